package com.oracle.truffle.tools.agentscript.impl;

/**
 * The same instrument under its second registration name, with the option --agentscript=FILE.
 */
final class AgentScriptInstrument extends InsightInstrument {
    /**
     * Also the name of its option, so --agentscript reaches this instance and not the "insight"
     * one.
     */
    static final String ID = "agentscript";

    AgentScriptInstrument() {
        super(ID);
    }
}
