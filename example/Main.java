import java.io.File;
import java.util.Arrays;
import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Source;

/**
 * The host's part: builds a polyglot Context with the --name=value options given, such as
 * --insight=FILE, and runs the program file given last.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        // The warning printed when no optimizing compiler is available is turned off, so output
        // holds only the program's own.
        Context.Builder builder = Context.newBuilder().option("engine.WarnInterpreterOnly", "false");
        // Every argument but the last is an option: "--insight=agent.js" sets option "insight" to
        // "agent.js", dropping the two leading dashes.
        for (String arg : Arrays.copyOf(args, args.length - 1)) {
            int eq = arg.indexOf('=');
            builder.option(arg.substring(2, eq), arg.substring(eq + 1));
        }
        File program = new File(args[args.length - 1]);
        try (Context context = builder.build()) {
            context.eval(Source.newBuilder(Source.findLanguage(program), program).build());
        }
    }
}
