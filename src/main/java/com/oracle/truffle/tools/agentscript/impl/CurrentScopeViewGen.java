/*
 * Connects CurrentScopeView to InteropLibrary by delegation. CurrentScopeView itself answers only
 * hasMembers and getMembers, and every other interop message goes to the object in its scope
 * field. On each request, the export registered at class load builds a fresh Uncached or Cached
 * library and wraps it with createDelegate. The wrapper uses ENABLED_MESSAGES to decide which
 * messages stay local, and readDelegateExport plus getDelegateExportLibrary to route the rest.
 * getMembers is handed two libraries: one for the view's scope and a second one not bound to any
 * receiver. The cached variant creates that second library on its first getMembers call and reuses
 * it afterwards.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.UnadoptableNode;
import com.oracle.truffle.api.utilities.FinalBitSet;

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(CurrentScopeView.class)
@SuppressWarnings("javadoc")
final class CurrentScopeViewGen {

    /**
     * Supplies the scope library, the second library handed to getMembers, and the message names
     * in ENABLED_MESSAGES.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);
    /**
     * Used only in the accepts assertions, to check that a CurrentScopeView receiver declares no
     * dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private CurrentScopeViewGen() {
    }

    @GeneratedBy(CurrentScopeView.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, CurrentScopeView.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof CurrentScopeView;
            // A new Uncached is built on every request, and createDelegate wraps it so that
            // messages outside ENABLED_MESSAGES reach the scope's library.
            return createDelegate(INTEROP_LIBRARY_, new Uncached());
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof CurrentScopeView;
            // Cached needs the receiver because its constructor builds a library specialized for
            // that receiver's scope value.
            return createDelegate(INTEROP_LIBRARY_, new Cached(receiver));
        }

        /**
         * The messages this export handles itself; createMessageBitSet turns the names into bits,
         * and a message whose bit is clear is handed to the delegate.
         */
        static final FinalBitSet ENABLED_MESSAGES = createMessageBitSet(INTEROP_LIBRARY_, "hasMembers", "getMembers");

        /**
         * Shared-use slow-path library that cannot be adopted or replaced in a caller's tree.
         */
        @DenyReplace
        @GeneratedBy(CurrentScopeView.class)
        private static final class Uncached extends InteropLibrary implements DelegateExport, UnadoptableNode {

            protected Uncached() {
            }

            @Override
            public FinalBitSet getDelegateExportMessages() {
                return ENABLED_MESSAGES;
            }

            @Override
            public Object readDelegateExport(Object this_) {
                // The delegate is read from the given receiver on every call, so each message goes
                // to whatever scope that receiver holds at that moment.
                return ((CurrentScopeView) this_).scope;
            }

            @Override
            public Library getDelegateExportLibrary(Object delegate) {
                // Looks up an uncached library for the specific delegate on every call.
                return INTEROP_LIBRARY_.getUncached(delegate);
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object this_) {
                assert !(this_ instanceof CurrentScopeView) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(this_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // The type test alone decides acceptance for the uncached variant, because it
                // keeps no receiver-specific library.
                return this_ instanceof CurrentScopeView;
            }

            @Override
            @TruffleBoundary
            public boolean hasMembers(Object this_) {
                assert accepts(this_) : "Invalid library usage. Library does not accept given receiver.";
                return ((CurrentScopeView) this_).hasMembers();
            }

            @Override
            @TruffleBoundary
            public Object getMembers(Object this_, boolean internal) throws UnsupportedMessageException {
                assert accepts(this_) : "Invalid library usage. Library does not accept given receiver.";
                CurrentScopeView castReceiver = (CurrentScopeView) this_;
                // Passes an uncached library for this view's scope plus a generic uncached library
                // that dispatches on whatever object it is given.
                return castReceiver.getMembers(internal, INTEROP_LIBRARY_.getUncached(castReceiver.scope), INTEROP_LIBRARY_.getUncached());
            }

        }

        /**
         * Bound at creation to one receiver's scope through receiverScopeInteropLibrary_, so a
         * later receiver can use it only while accepts also holds for that receiver's scope.
         */
        @GeneratedBy(CurrentScopeView.class)
        private static final class Cached extends InteropLibrary implements DelegateExport {

            @Node.Child private InteropLibrary receiverScopeInteropLibrary_;

            protected Cached(Object receiver) {
                CurrentScopeView castReceiver = (CurrentScopeView) receiver;
                // The scope library is fixed to the scope of the receiver seen at creation; later
                // receivers rely on accepts to confirm it fits their scope too.
                this.receiverScopeInteropLibrary_ = INTEROP_LIBRARY_.create(castReceiver.scope);
            }

            @Override
            public FinalBitSet getDelegateExportMessages() {
                return ENABLED_MESSAGES;
            }

            @Override
            public Object readDelegateExport(Object this_) {
                return ((CurrentScopeView) this_).scope;
            }

            @Override
            public Library getDelegateExportLibrary(Object delegate) {
                return receiverScopeInteropLibrary_;
            }

            @Override
            public boolean accepts(Object this_) {
                assert !(this_ instanceof CurrentScopeView) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(this_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Acceptance takes two checks: the receiver's type, then whether the scope library
                // built for the first receiver also accepts this receiver's scope. A view whose
                // scope that library rejects returns false, so the framework must obtain a
                // different library for it.
                if (!(this_ instanceof CurrentScopeView)) {
                    return false;
                } else if (!(receiverScopeInteropLibrary_.accepts(((CurrentScopeView) this_).scope))) {
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public boolean hasMembers(Object this_) {
                // Only the type is asserted here, not the full accepts; assertAdopted requires
                // this node to sit in a tree, because its children are nodes.
                assert this_ instanceof CurrentScopeView : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                return ((CurrentScopeView) this_).hasMembers();
            }

            @Override
            public Object getMembers(Object this_, boolean internal) throws UnsupportedMessageException {
                assert this_ instanceof CurrentScopeView : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                CurrentScopeView castReceiver = (CurrentScopeView) this_;
                // Fast path: bit 0 of state_0_ records that the second library was installed, and
                // the field is still read into a local and null-checked before use.
                if (state_0_ != 0) {
                    InteropLibrary parentScopeLib__getMembers_cachedLib__ = getMembersNode__getMembers_parentScopeLib_;
                    if (parentScopeLib__getMembers_cachedLib__ != null) {
                        return castReceiver.getMembers(internal, receiverScopeInteropLibrary_, parentScopeLib__getMembers_cachedLib__);
                    }
                }
                // Reaching here means no second library exists yet, so compiled code that assumed
                // otherwise is invalidated and the rest runs in the interpreter to install it.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return getMembersNode_AndSpecialize(castReceiver, internal);
            }

            private Object getMembersNode_AndSpecialize(CurrentScopeView castReceiver, boolean internal) throws UnsupportedMessageException {
                // insert adopts the new library as a child of this node; createDispatched(5)
                // caches up to 5 receiver kinds before falling back to uncached dispatch.
                InteropLibrary parentScopeLib__getMembers_cachedLib__ = this.insert(INTEROP_LIBRARY_.createDispatched(5));
                Objects.requireNonNull(parentScopeLib__getMembers_cachedLib__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // The store-store fence orders the library's construction before the field write
                // that publishes it, so a thread that reads the field sees a fully built node.
                VarHandle.storeStoreFence();
                getMembersNode__getMembers_parentScopeLib_ = parentScopeLib__getMembers_cachedLib__;
                // The state bit is set only after the field, matching the order in which the fast
                // path tests bit, then field.
                state_0_ = state_0_ | 0b1 /* add-active getMembers(CurrentScopeView, boolean, InteropLibrary, InteropLibrary) */;
                return castReceiver.getMembers(internal, receiverScopeInteropLibrary_, parentScopeLib__getMembers_cachedLib__);
            }

            /**
             * The second library for getMembers; it stays null until the first getMembers call
             * specializes.
             */
            @Node.Child private InteropLibrary getMembersNode__getMembers_parentScopeLib_;
            /**
             * Compilation-final so that compiled code treats the specialization bit as a constant
             * and is invalidated when it changes.
             */
            @CompilerDirectives.CompilationFinal private int state_0_;

        }

    }

    static {
        // Runs when this class is initialized, making the delegating export known to
        // LibraryFactory lookups for CurrentScopeView.
        LibraryExport.register(CurrentScopeView.class, new InteropLibraryExports());
    }

}
