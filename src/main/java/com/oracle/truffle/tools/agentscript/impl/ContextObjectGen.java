/*
 * Supplies ContextObject's InteropLibrary implementation. A LibraryExport registered in the static
 * block hands out one shared library node for both cached and uncached use. That node casts each
 * receiver and forwards hasMembers, getMembers, isMemberReadable and readMember to the matching
 * ContextObject method. Interop messages it does not override keep InteropLibrary's default
 * behaviour.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.UnadoptableNode;

/**
 * Written by hand in the shape of the DSL's output, as the annotation processor does not run.
 */
@GeneratedBy(ContextObject.class)
@SuppressWarnings("javadoc")
final class ContextObjectGen {

    /**
     * Never instantiated; the class matters only for its nested export and static registration.
     */
    private ContextObjectGen() {
    }

    @GeneratedBy(ContextObject.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // Binds this export to InteropLibrary for receivers of class ContextObject.
            super(InteropLibrary.class, ContextObject.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // The assertion only states the contract; with assertions off, a wrong receiver would
            // fail later at the cast inside Shared.
            assert receiver instanceof ContextObject;
            return SHARED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof ContextObject;
            // No state is tied to a receiver, so the cached case shares the same instance.
            return SHARED;
        }

        /**
         * One stateless node serves every receiver, which is why Shared is unadoptable and may not
         * be replaced inside an AST.
         */
        private static final InteropLibrary SHARED = new Shared();

        @DenyReplace
        @GeneratedBy(ContextObject.class)
        private static final class Shared extends InteropLibrary implements UnadoptableNode {

            @Override
            public boolean accepts(Object this_) {
                // The instanceof test is the whole acceptance rule, so any ContextObject is
                // accepted whatever event context it holds.
                return this_ instanceof ContextObject;
            }

            @Override
            public boolean hasMembers(Object this_) {
                assert accepts(this_) : "Invalid library usage. Library does not accept given receiver.";
                return ((ContextObject) this_).hasMembers();
            }

            /**
             * The member messages run behind a boundary, out of compiled code; hasMembers, which
             * returns a constant, does not.
             */
            @Override
            @TruffleBoundary
            public Object getMembers(Object this_, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(this_) : "Invalid library usage. Library does not accept given receiver.";
                return ((ContextObject) this_).getMembers(includeInternal);
            }

            @Override
            @TruffleBoundary
            public boolean isMemberReadable(Object this_, String member) {
                assert accepts(this_) : "Invalid library usage. Library does not accept given receiver.";
                return ((ContextObject) this_).isMemberReadable(member);
            }

            @Override
            @TruffleBoundary
            public Object readMember(Object this_, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(this_) : "Invalid library usage. Library does not accept given receiver.";
                return ((ContextObject) this_).readMember(member);
            }

        }

    }

    static {
        // Runs once, when this class is initialized, tying the export above to ContextObject.
        LibraryExport.register(ContextObject.class, new InteropLibraryExports());
    }

}
