package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

/**
 * The frame a hook sees: a view of a scope that lists only the innermost scope's variables. Every
 * other message, such as reading or writing a variable, goes to the scope itself.
 */
@ExportLibrary(value = InteropLibrary.class, delegateTo = "scope")
final class CurrentScopeView implements TruffleObject {
    /**
     * The field that delegateTo names; messages not exported here are forwarded to it.
     */
    final Object scope;

    CurrentScopeView(Object scope) {
        this.scope = scope;
    }

    @ExportMessage
    boolean hasMembers() {
        return true;
    }

    @ExportMessage
    Object getMembers(boolean internal,
                    @CachedLibrary("this.scope") InteropLibrary scopeLib,
                    @CachedLibrary(limit = "5") InteropLibrary parentScopeLib) throws UnsupportedMessageException {
        Object allKeys = scopeLib.getMembers(scope, internal);
        if (!scopeLib.hasScopeParent(scope)) {
            // With no parent, every member is the innermost scope's.
            return allKeys;
        }
        Object parentKeys = parentScopeLib.getMembers(scopeLib.getScopeParent(scope), internal);
        // A scope lists its own members first, then those of its parents.
        long size = InteropLibrary.getUncached().getArraySize(allKeys) - InteropLibrary.getUncached().getArraySize(parentKeys);
        // The keys are read lazily from allKeys; nothing is copied here.
        return new SubtractedKeys(allKeys, size);
    }

    /**
     * The first keys of a scope's members: those that are not its parent scope's.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class SubtractedKeys implements TruffleObject {
        final Object allKeys;
        private final long size;

        SubtractedKeys(Object allKeys, long size) {
            this.allKeys = allKeys;
            this.size = size;
        }

        @ExportMessage
        boolean hasArrayElements() {
            return true;
        }

        @ExportMessage
        long getArraySize() {
            return size;
        }

        @ExportMessage
        boolean isArrayElementReadable(long index, @CachedLibrary("this.allKeys") InteropLibrary interop) {
            // Bounded by size first, so the parent's keys, though present in allKeys, count as
            // unreadable.
            return index >= 0 && index < size && interop.isArrayElementReadable(allKeys, index);
        }

        @ExportMessage
        Object readArrayElement(long index, @CachedLibrary("this.allKeys") InteropLibrary interop) throws InvalidArrayIndexException, UnsupportedMessageException {
            if (index < 0 || index >= size) {
                // The same bound as isArrayElementReadable, so the two never disagree.
                throw InvalidArrayIndexException.create(index);
            }
            return interop.readArrayElement(allKeys, index);
        }
    }
}
