/*
 * Reads its file option when the instrument is created and listens for context events only if a
 * path was given. Each time a language context is initialized, it compares the file's detected
 * language with that language. On a match it reads the file and parses it through the instrument
 * environment with a single parameter named insight. It then calls the parsed code with a new
 * InsightObject. The id given to the constructor names the option, so each registration reads its
 * own file.
 */
package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.TruffleContext;
import com.oracle.truffle.api.instrumentation.ContextsListener;
import com.oracle.truffle.api.instrumentation.TruffleInstrument;
import com.oracle.truffle.api.nodes.LanguageInfo;
import com.oracle.truffle.api.source.Source;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.graalvm.options.OptionCategory;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionStability;
import org.graalvm.tools.insight.Insight;

/**
 * Evaluates the script named by its option once in each context, as soon as the script's
 * language is initialized there, with one argument: the {@code insight} object.
 */
class InsightInstrument extends TruffleInstrument implements ContextsListener {
    private final String id;
    /**
     * The default is empty, which onCreate treats as no script at all.
     */
    private final OptionKey<String> script = new OptionKey<>("");
    /**
     * Set in onCreate and read later by the listener callbacks, which are not handed the Env.
     */
    private Env env;
    private String path;

    InsightInstrument() {
        this(Insight.ID);
    }

    InsightInstrument(String id) {
        this.id = id;
    }

    @Override
    protected OptionDescriptors getOptionDescriptors() {
        return OptionDescriptors.create(List.of(OptionDescriptor.newBuilder(script, id).category(OptionCategory.USER).stability(OptionStability.STABLE).usageSyntax("<file>").help(
                        "Use provided file as an insight script").build()));
    }

    @Override
    protected void onCreate(Env newEnv) {
        this.env = newEnv;
        this.path = newEnv.getOptions().get(script);
        if (!path.isEmpty()) {
            // The true flag also reports contexts that were already active when the listener is
            // attached.
            newEnv.getInstrumenter().attachContextsListener(this, true);
        }
    }

    @Override
    public void onLanguageContextInitialized(TruffleContext context, LanguageInfo language) {
        try {
            // Read from the host's file system: the script is the host's choice, not the program's.
            Path file = Path.of(path);
            // The language is detected from the file, for example js for agent.js. Initializations
            // of any other language return here, so the script runs only for its own language.
            if (!language.getId().equals(Source.findLanguage(file.toUri().toURL()))) {
                return;
            }
            // The path also serves as the source's name.
            Source source = Source.newBuilder(language.getId(), Files.readString(file), path).build();
            // The single argument name makes the object passed to call visible to the script as
            // insight.
            env.parse(source, "insight").call(new InsightObject(env, source));
        } catch (IOException ex) {
            // Only the exception's simple class name follows the path, so a missing file yields a
            // message beginning Cannot evaluate no-such-agent.js.
            throw new InsightException("Cannot evaluate " + path + ": " + ex.getClass().getSimpleName());
        }
    }

    @Override
    public void onContextCreated(TruffleContext context) {
    }

    @Override
    public void onLanguageContextCreated(TruffleContext context, LanguageInfo language) {
    }

    @Override
    public void onLanguageContextFinalized(TruffleContext context, LanguageInfo language) {
    }

    @Override
    public void onLanguageContextDisposed(TruffleContext context, LanguageInfo language) {
    }

    @Override
    public void onContextClosed(TruffleContext context) {
    }
}
