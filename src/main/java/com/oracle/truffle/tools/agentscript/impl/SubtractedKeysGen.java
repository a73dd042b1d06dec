/*
 * Connects CurrentScopeView.SubtractedKeys to InteropLibrary so it can be read as an array.
 * hasArrayElements and getArraySize forward directly. readArrayElement and isArrayElementReadable
 * also pass an InteropLibrary for the receiver's allKeys field, which SubtractedKeys uses to work
 * with that value. The uncached path shares one instance and looks up a library for allKeys on
 * every call. The cached path builds a new instance per request that holds a library made for the
 * first receiver's allKeys, and it accepts a later receiver only if that library also accepts the
 * later receiver's allKeys.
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
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.UnadoptableNode;

@GeneratedBy(CurrentScopeView.SubtractedKeys.class)
@SuppressWarnings("javadoc")
final class SubtractedKeysGen {

    /**
     * Used only in the accepts assertions, to check that a SubtractedKeys receiver declares no
     * dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);
    /**
     * Source of the allKeys libraries passed to readArrayElement and isArrayElementReadable.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    private SubtractedKeysGen() {
    }

    @GeneratedBy(CurrentScopeView.SubtractedKeys.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, CurrentScopeView.SubtractedKeys.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof CurrentScopeView.SubtractedKeys;
            // A single uncached instance serves every receiver, because it fetches the allKeys
            // library per call instead of storing one.
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof CurrentScopeView.SubtractedKeys;
            // Each cached request gets its own instance, since the constructor binds a library to
            // this receiver's allKeys.
            return new Cached(receiver);
        }

        /**
         * Built once during class initialization and shared by all callers.
         */
        private static final InteropLibrary UNCACHED = new Uncached();

        @DenyReplace
        @GeneratedBy(CurrentScopeView.SubtractedKeys.class)
        private static final class Uncached extends InteropLibrary implements UnadoptableNode {

            protected Uncached() {
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object this_) {
                assert !(this_ instanceof CurrentScopeView.SubtractedKeys) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(this_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // The type test alone decides acceptance here, because the uncached variant holds
                // no allKeys library to check.
                return this_ instanceof CurrentScopeView.SubtractedKeys;
            }

            @Override
            @TruffleBoundary
            public boolean hasArrayElements(Object this_) {
                assert accepts(this_) : "Invalid library usage. Library does not accept given receiver.";
                return ((CurrentScopeView.SubtractedKeys) this_).hasArrayElements();
            }

            @Override
            @TruffleBoundary
            public long getArraySize(Object this_) throws UnsupportedMessageException {
                assert accepts(this_) : "Invalid library usage. Library does not accept given receiver.";
                return ((CurrentScopeView.SubtractedKeys) this_).getArraySize();
            }

            @Override
            @TruffleBoundary
            public Object readArrayElement(Object this_, long index) throws InvalidArrayIndexException, UnsupportedMessageException {
                assert accepts(this_) : "Invalid library usage. Library does not accept given receiver.";
                CurrentScopeView.SubtractedKeys castReceiver = (CurrentScopeView.SubtractedKeys) this_;
                // An uncached library is looked up for this receiver's allKeys on each read;
                // exceptions from SubtractedKeys.readArrayElement propagate unchanged.
                return castReceiver.readArrayElement(index, INTEROP_LIBRARY_.getUncached(castReceiver.allKeys));
            }

            @Override
            @TruffleBoundary
            public boolean isArrayElementReadable(Object this_, long index) {
                assert accepts(this_) : "Invalid library usage. Library does not accept given receiver.";
                CurrentScopeView.SubtractedKeys castReceiver = (CurrentScopeView.SubtractedKeys) this_;
                // Same per-call lookup as readArrayElement, so both messages act on the same
                // allKeys value of the given receiver.
                return castReceiver.isArrayElementReadable(index, INTEROP_LIBRARY_.getUncached(castReceiver.allKeys));
            }

        }

        /**
         * Holds a child library fixed to one allKeys value; it is not unadoptable because that
         * child must be adopted into a tree.
         */
        @GeneratedBy(CurrentScopeView.SubtractedKeys.class)
        private static final class Cached extends InteropLibrary {

            /**
             * Library created for the allKeys of the receiver seen at construction and reused for
             * every later receiver that passes accepts.
             */
            @Node.Child private InteropLibrary receiverAllKeysInteropLibrary_;

            protected Cached(Object receiver) {
                CurrentScopeView.SubtractedKeys castReceiver = (CurrentScopeView.SubtractedKeys) receiver;
                // The library is specialized for this first receiver's allKeys; a later receiver
                // is served only if accepts confirms that the library also takes that receiver's
                // allKeys.
                this.receiverAllKeysInteropLibrary_ = INTEROP_LIBRARY_.create(castReceiver.allKeys);
            }

            @Override
            public boolean accepts(Object this_) {
                assert !(this_ instanceof CurrentScopeView.SubtractedKeys) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(this_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Two checks: the receiver's type, then whether the stored allKeys library accepts
                // this receiver's allKeys; failing either returns false, so the framework looks
                // for a different library.
                if (!(this_ instanceof CurrentScopeView.SubtractedKeys)) {
                    return false;
                } else if (!(receiverAllKeysInteropLibrary_.accepts(((CurrentScopeView.SubtractedKeys) this_).allKeys))) {
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public boolean hasArrayElements(Object this_) {
                // Only the type is asserted here; the allKeys check was already made by accepts
                // before the call.
                assert this_ instanceof CurrentScopeView.SubtractedKeys : "Invalid library usage. Library does not accept given receiver.";
                return ((CurrentScopeView.SubtractedKeys) this_).hasArrayElements();
            }

            @Override
            public long getArraySize(Object this_) throws UnsupportedMessageException {
                assert this_ instanceof CurrentScopeView.SubtractedKeys : "Invalid library usage. Library does not accept given receiver.";
                return ((CurrentScopeView.SubtractedKeys) this_).getArraySize();
            }

            @Override
            public Object readArrayElement(Object this_, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert this_ instanceof CurrentScopeView.SubtractedKeys : "Invalid library usage. Library does not accept given receiver.";
                // Reuses the stored allKeys library instead of looking one up, which is why the
                // accepts check on allKeys must have passed first.
                return ((CurrentScopeView.SubtractedKeys) this_).readArrayElement(index, receiverAllKeysInteropLibrary_);
            }

            @Override
            public boolean isArrayElementReadable(Object this_, long index) {
                assert this_ instanceof CurrentScopeView.SubtractedKeys : "Invalid library usage. Library does not accept given receiver.";
                return ((CurrentScopeView.SubtractedKeys) this_).isArrayElementReadable(index, receiverAllKeysInteropLibrary_);
            }

        }

    }

    static {
        // Runs when this class is initialized, making the export known to LibraryFactory lookups
        // for SubtractedKeys.
        LibraryExport.register(CurrentScopeView.SubtractedKeys.class, new InteropLibraryExports());
    }

}
