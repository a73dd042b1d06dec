/*
 * Registers the instrument under the id insight and creates an InsightInstrument with its default
 * id. The class is public and not final because AgentScriptInstrumentProvider extends it to
 * register the second name.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.instrumentation.TruffleInstrument;
import com.oracle.truffle.api.instrumentation.provider.TruffleInstrumentProvider;
import java.util.Collection;
import java.util.List;
import org.graalvm.tools.insight.Insight;

/** Registers the instrument under its name, {@link Insight#ID}. */
@TruffleInstrument.Registration(id = Insight.ID, name = "Insight")
public class InsightInstrumentProvider extends TruffleInstrumentProvider {

    @Override
    protected String getInstrumentClassName() {
        return InsightInstrument.class.getName();
    }

    @Override
    protected Object create() {
        return new InsightInstrument();
    }

    @Override
    protected Collection<String> getServicesClassNames() {
        // The instrument publishes no services through this provider.
        return List.of();
    }
}
