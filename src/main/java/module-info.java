/**
 * Dynamic instrumentation of the Truffle stack. The module re-exports
 * {@link org.graalvm.word the word module}.
 */
@SuppressWarnings("requires-transitive-automatic")
module org.graalvm.tools.insight {
    // Only this package is exported, so the implementation packages stay hidden and are reached
    // solely through the instrument providers registered below.
    exports org.graalvm.tools.insight;
    requires org.graalvm.polyglot;
    requires org.graalvm.truffle;
    requires transitive org.graalvm.word;
    requires org.graalvm.collections;
    requires jdk.unsupported;

    // Both providers are listed so the instrument is found under either registration name.
    provides com.oracle.truffle.api.instrumentation.provider.TruffleInstrumentProvider with
                    com.oracle.truffle.tools.agentscript.impl.InsightInstrumentProvider,
                    com.oracle.truffle.tools.agentscript.impl.AgentScriptInstrumentProvider;
}
