/*
 * Implements the object a script calls to register hooks. Each on call checks its three arguments
 * and turns the config's roots, statements and expressions flags into source tags. It then
 * attaches an execution event factory that builds a HookNode for each matching location. On the
 * chosen event, that node calls the script's function with a ContextObject and a CurrentScopeView
 * of the frame's scope. Every on call attaches one more factory, so hooks add up rather than
 * replace each other.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.frame.Frame;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.instrumentation.EventContext;
import com.oracle.truffle.api.instrumentation.ExecutionEventNode;
import com.oracle.truffle.api.instrumentation.SourceSectionFilter;
import com.oracle.truffle.api.instrumentation.StandardTags.ExpressionTag;
import com.oracle.truffle.api.instrumentation.StandardTags.RootTag;
import com.oracle.truffle.api.instrumentation.StandardTags.StatementTag;
import com.oracle.truffle.api.instrumentation.TruffleInstrument;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.NodeLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.source.Source;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@code insight} object handed to the script: {@code insight.on(event, fn, config)} calls
 * {@code fn(ctx, frame)} on 'enter' or 'return' of the program's locations that config selects.
 */
@ExportLibrary(InteropLibrary.class)
final class InsightObject implements TruffleObject {
    private final TruffleInstrument.Env env;
    /**
     * Compared with equals against each candidate source, so the hook filter can leave out the
     * script's own code.
     */
    private final Source script;

    InsightObject(TruffleInstrument.Env env, Source script) {
        this.env = env;
        this.script = script;
    }

    @ExportMessage
    boolean hasMembers() {
        return true;
    }

    @ExportMessage
    Object getMembers(@SuppressWarnings("unused") boolean includeInternal) {
        return new ArrayObject("on");
    }

    @ExportMessage
    boolean isMemberInvocable(String member) {
        return "on".equals(member);
    }

    @ExportMessage
    @TruffleBoundary
    Object invokeMember(String member, Object[] args) throws UnknownIdentifierException, ArityException, UnsupportedMessageException {
        // Any name but on fails here, matching what isMemberInvocable answers.
        if (!isMemberInvocable(member)) {
            throw UnknownIdentifierException.create(member);
        }
        if (args.length != 3) {
            // Exactly three arguments are needed, so on('enter', fn) without a config fails with
            // expected 3, got 2.
            throw ArityException.create(3, 3, args.length);
        }
        InteropLibrary interop = InteropLibrary.getUncached();
        // A non-string event makes asString throw UnsupportedMessageException, which invokeMember
        // declares.
        String event = interop.asString(args[0]);
        boolean enter = "enter".equals(event);
        // Only 'enter' and 'return' pass; 'leave' fails with a message that quotes it, as the test
        // checks.
        if (!enter && !"return".equals(event)) {
            throw new InsightException("Unknown event type '" + event + "'");
        }
        List<Class<?>> tags = new ArrayList<>();
        // Flags add up, so {roots: true, statements: true} selects both tags; a flag that is
        // absent counts as false.
        if (isSet(interop, args[2], "roots")) {
            tags.add(RootTag.class);
        }
        if (isSet(interop, args[2], "statements")) {
            tags.add(StatementTag.class);
        }
        if (isSet(interop, args[2], "expressions")) {
            tags.add(ExpressionTag.class);
        }
        // The script's own code is left alone: a hook on its own roots would call itself forever.
        SourceSectionFilter filter = SourceSectionFilter.newBuilder().tagIs(tags.toArray(new Class<?>[0])).sourceIs(source -> !source.equals(script)).includeInternal(false).build();
        Object fn = args[1];
        // The factory builds one HookNode per instrumented location, each holding the event kind
        // and the function. Returning this lets a script chain calls.
        env.getInstrumenter().attachExecutionEventFactory(filter, context -> new HookNode(context, enter, fn));
        return this;
    }

    private static boolean isSet(InteropLibrary interop, Object config, String member) throws UnknownIdentifierException, UnsupportedMessageException {
        // Short-circuits, so an absent member is never read; a present but non-boolean value makes
        // asBoolean throw UnsupportedMessageException.
        return interop.isMemberReadable(config, member) && interop.asBoolean(interop.readMember(config, member));
    }

    /** Calls a hook with the location's ctx and a view of its frame. */
    static final class HookNode extends ExecutionEventNode {
        private final EventContext context;
        private final boolean enter;
        private final Object fn;

        HookNode(EventContext context, boolean enter, Object fn) {
            this.context = context;
            this.enter = enter;
            this.fn = fn;
        }

        @Override
        protected void onEnter(VirtualFrame frame) {
            // Each node acts on one event only. A location hooked for both enter and return needs
            // two on calls, which make two nodes.
            if (enter) {
                // The frame is materialized because it escapes into a scope object that the hook
                // may keep and write through; a virtual frame must not leave the node.
                call(frame.materialize());
            }
        }

        @Override
        protected void onReturnValue(VirtualFrame frame, Object result) {
            if (!enter) {
                call(frame.materialize());
            }
        }

        @TruffleBoundary
        private void call(Frame frame) {
            Node node = context.getInstrumentedNode();
            try {
                Object scope = NodeLibrary.getUncached().getScope(node, frame, enter);
                // Writes through the view reach the real frame: the test's enter hook that sets y
                // to 100 changes the result from 21 to 107.
                InteropLibrary.getUncached().execute(fn, new ContextObject(context), new CurrentScopeView(scope));
            } catch (InteropException ex) {
                // Interop failures, such as a hook that is not executable, come back as an
                // InsightException carrying the interop message.
                throw new InsightException("Cannot call the hook: " + ex.getMessage());
            }
        }
    }
}
