/*
 * Connects ArrayObject to Truffle's InteropLibrary protocol, so interop callers can ask whether it
 * has array elements, get its size, check an index and read an element. The static initializer
 * registers an export object when the class loads. For any ArrayObject receiver, that object
 * returns one shared uncached library and one shared cached library, since neither holds anything
 * about a particular receiver. Each library checks the receiver with accepts and then forwards the
 * four array messages straight to the ArrayObject method of the same name. The uncached variant
 * marks each call as a compilation boundary, while the cached one lets the calls be inlined.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.UnadoptableNode;

@GeneratedBy(ArrayObject.class)
@SuppressWarnings("javadoc")
final class ArrayObjectGen {

    /**
     * Resolved once and used only inside the accepts assertions, to confirm that an ArrayObject
     * receiver does not also declare dynamic dispatch, which would make this statically bound
     * export the wrong one.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private ArrayObjectGen() {
    }

    /**
     * Export registered for ArrayObject; the framework asks it for a library through
     * createUncached or createCached, passing the receiver.
     */
    @GeneratedBy(ArrayObject.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // The flags say the export is neither a default nor prepared ahead of time, and the
            // zero is its ahead-of-time priority.
            super(InteropLibrary.class, ArrayObject.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // The receiver is only checked here; the returned instance serves every ArrayObject
            // because the library keeps no per-receiver state.
            assert receiver instanceof ArrayObject;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof ArrayObject;
            return CACHE;
        }

        /**
         * Both instances are built once during class initialization and shared by all receivers
         * and callers.
         */
        private static final InteropLibrary UNCACHED = new Uncached();
        private static final InteropLibrary CACHE = new Cached();

        /**
         * Used for slow-path and one-off calls; DenyReplace and UnadoptableNode keep this shared
         * node from being adopted into or rewritten within any caller's tree.
         */
        @DenyReplace
        @GeneratedBy(ArrayObject.class)
        private static final class Uncached extends InteropLibrary implements UnadoptableNode {

            protected Uncached() {
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object this_) {
                // The assertion runs only with assertions enabled; the type test alone decides
                // acceptance, so any ArrayObject is accepted and every other value is rejected.
                assert !(this_ instanceof ArrayObject) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(this_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return this_ instanceof ArrayObject;
            }

            @Override
            @TruffleBoundary
            public Object readArrayElement(Object this_, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                // Callers must check accepts first; with assertions off, a wrong receiver fails at
                // the cast with ClassCastException instead.
                assert accepts(this_) : "Invalid library usage. Library does not accept given receiver.";
                // Any UnsupportedMessageException or InvalidArrayIndexException thrown by
                // ArrayObject.readArrayElement reaches the caller unchanged.
                return ((ArrayObject) this_).readArrayElement(index);
            }

            @Override
            @TruffleBoundary
            public boolean hasArrayElements(Object this_) {
                assert accepts(this_) : "Invalid library usage. Library does not accept given receiver.";
                return ((ArrayObject) this_).hasArrayElements();
            }

            @Override
            @TruffleBoundary
            public boolean isArrayElementReadable(Object this_, long index) {
                assert accepts(this_) : "Invalid library usage. Library does not accept given receiver.";
                return ((ArrayObject) this_).isArrayElementReadable(index);
            }

            @Override
            @TruffleBoundary
            public long getArraySize(Object this_) throws UnsupportedMessageException {
                assert accepts(this_) : "Invalid library usage. Library does not accept given receiver.";
                return ((ArrayObject) this_).getArraySize();
            }

        }

        /**
         * Forwards exactly like Uncached but without TruffleBoundary, so the ArrayObject calls can
         * be inlined into compiled code; it holds no child nodes, which lets one instance be
         * shared.
         */
        @GeneratedBy(ArrayObject.class)
        private static final class Cached extends InteropLibrary implements UnadoptableNode {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object this_) {
                assert !(this_ instanceof ArrayObject) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(this_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return this_ instanceof ArrayObject;
            }

            @Override
            public Object readArrayElement(Object this_, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(this_) : "Invalid library usage. Library does not accept given receiver.";
                return ((ArrayObject) this_).readArrayElement(index);
            }

            @Override
            public boolean hasArrayElements(Object this_) {
                assert accepts(this_) : "Invalid library usage. Library does not accept given receiver.";
                return ((ArrayObject) this_).hasArrayElements();
            }

            @Override
            public boolean isArrayElementReadable(Object this_, long index) {
                assert accepts(this_) : "Invalid library usage. Library does not accept given receiver.";
                return ((ArrayObject) this_).isArrayElementReadable(index);
            }

            @Override
            public long getArraySize(Object this_) throws UnsupportedMessageException {
                assert accepts(this_) : "Invalid library usage. Library does not accept given receiver.";
                return ((ArrayObject) this_).getArraySize();
            }

        }

    }

    static {
        // Runs when this class is initialized, making the export known to LibraryFactory lookups
        // for ArrayObject.
        LibraryExport.register(ArrayObject.class, new InteropLibraryExports());
    }

}
