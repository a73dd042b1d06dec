/*
 * Exposes a fixed Java array to guest languages as a read-only interop array. InsightObject and
 * ContextObject return one when a script asks for their member names, and a script sees it as a
 * list of strings.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

/**
 * A read-only array of the values it is given, such as the member names of the objects handed to
 * a script.
 */
@ExportLibrary(InteropLibrary.class)
final class ArrayObject implements TruffleObject {
    /**
     * Kept as the very array passed in; varargs callers get a fresh one per call.
     */
    private final Object[] values;

    ArrayObject(Object... values) {
        this.values = values;
    }

    @ExportMessage
    boolean hasArrayElements() {
        return true;
    }

    @ExportMessage
    long getArraySize() {
        return values.length;
    }

    @ExportMessage
    boolean isArrayElementReadable(long index) {
        return index >= 0 && index < values.length;
    }

    @ExportMessage
    Object readArrayElement(long index) throws InvalidArrayIndexException {
        // Bounds are checked before the int cast, so a large index such as 1L << 32 cannot wrap to
        // 0. With one value, both index 1 and index -1 throw here.
        if (!isArrayElementReadable(index)) {
            throw InvalidArrayIndexException.create(index);
        }
        return values[(int) index];
    }
}
