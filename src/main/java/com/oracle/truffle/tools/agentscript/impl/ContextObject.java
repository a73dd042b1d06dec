/*
 * Gives a hook a read-only view of the location that fired, with two members, name and line. Both
 * are computed from the event context on every read rather than stored. getMembers,
 * isMemberReadable and readMember each spell out the same two names, so adding a member means
 * changing all three.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.instrumentation.EventContext;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

/**
 * The {@code ctx} a hook gets: {@code name} is the enclosing function's name, {@code line} the
 * location's first line.
 */
@ExportLibrary(InteropLibrary.class)
final class ContextObject implements TruffleObject {
    private final EventContext context;

    ContextObject(EventContext context) {
        this.context = context;
    }

    @ExportMessage
    boolean hasMembers() {
        return true;
    }

    @ExportMessage
    Object getMembers(@SuppressWarnings("unused") boolean includeInternal) {
        return new ArrayObject("name", "line");
    }

    @ExportMessage
    boolean isMemberReadable(String member) {
        return "name".equals(member) || "line".equals(member);
    }

    @ExportMessage
    Object readMember(String member) throws UnknownIdentifierException {
        switch (member) {
            case "name":
                // The root node encloses the instrumented node, so a statement hook inside inner
                // still reports inner; top-level code in the test reports :program.
                return context.getInstrumentedNode().getRootNode().getName();
            case "line":
                // The section's first line, counted from 1, so the test's outer function reports
                // 2.
                return context.getInstrumentedSourceSection().getStartLine();
            default:
                // Reached only for names the two cases miss, the same names isMemberReadable
                // answers false for.
                throw UnknownIdentifierException.create(member);
        }
    }
}
