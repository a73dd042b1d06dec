/*
 * Registers a second provider under the id agentscript. It creates an AgentScriptInstrument, so
 * the same script-running instrument also answers to an option of that name.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.instrumentation.TruffleInstrument;

/** Registers the instrument under its second name, "agentscript". */
@TruffleInstrument.Registration(id = AgentScriptInstrument.ID, name = "Agent Script")
public final class AgentScriptInstrumentProvider extends InsightInstrumentProvider {

    @Override
    protected String getInstrumentClassName() {
        return AgentScriptInstrument.class.getName();
    }

    @Override
    protected Object create() {
        return new AgentScriptInstrument();
    }
}
