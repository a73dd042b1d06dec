/*
 * Runs a fixed JavaScript program under the instrument with different agent scripts and compares
 * what it prints. The run helper writes the agent to agent.js in a temporary directory and builds
 * a context whose output goes to a buffer. It passes the file under the given option name, or no
 * option when that name is null. It then evaluates the program and returns the printed text. Most
 * tests go through run; the last one starts the example launcher as a separate JVM on the current
 * module path.
 */
package com.oracle.truffle.tools.agentscript.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Source;
import org.graalvm.tools.insight.Insight;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InsightTest {
    /**
     * outer(1) sets x to 2, the block adds z = 5 to make 7, and inner(7) returns 14 + 7 = 21, so
     * an unhooked run prints result 21.
     */
    private static final String PROGRAM = String.join("\n",
                    "var g = 1;",
                    "function outer(a) {",
                    "    let x = a + 1;",
                    "    function inner(b) { let y = b * 2; return y + x; }",
                    "    { let z = 5; x = x + z; }",
                    "    return inner(x);",
                    "}",
                    "print('result ' + outer(1));");

    @TempDir Path dir;

    private String run(String option, String agent) throws Exception {
        Path file = dir.resolve("agent.js");
        Files.writeString(file, agent);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Context.Builder builder = Context.newBuilder().out(out).option("engine.WarnInterpreterOnly", "false");
        if (option != null) {
            builder.option(option, file.toString());
        }
        try (Context context = builder.build()) {
            context.eval(Source.create("js", PROGRAM));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void foundUnderBothNamesEachWithItsOption() throws Exception {
        try (Engine engine = Engine.newBuilder().option("engine.WarnInterpreterOnly", "false").build()) {
            for (String id : new String[]{Insight.ID, "agentscript"}) {
                // Each instrument's descriptor is named by its own id, as InsightInstrument builds
                // it from the id it was given.
                assertNotNull(engine.getInstruments().get(id).getOptions().get(id), id);
            }
        }
        // Without the option the agent file is written but never read, so its throw cannot fire
        // and the program prints normally.
        assertEquals("result 21\n", run(null, "throw new Error('never run');"));
    }

    @Test
    void enterRootsHookSeesEachCallWithOnlyItsVariables() throws Exception {
        String agent = "insight.on('enter', (ctx, frame) => print(ctx.name + ' ' + ctx.line + ' ' + Object.keys(frame)), {roots: true});";
        // The roots entered are the program, outer and inner. Each frame lists only its own
        // scope's variables, so inner shows b and y but not outer's x.
        String expected = ":program 1 this\nouter 2 a,inner,this\ninner 4 b,y,this\nresult 21\n";
        assertEquals(expected, run(Insight.ID, agent));
        // The second name must print the same lines, because both providers create the same class.
        assertEquals(expected, run("agentscript", agent));
    }

    @Test
    void statementHooksReadAndWriteLocals() throws Exception {
        String agent = String.join("\n",
                        "insight.on('return', (ctx, frame) => { if (ctx.line === 5) print(Object.keys(frame) + '=' + frame.z); }, {statements: true});",
                        "insight.on('enter', (ctx, frame) => { if (ctx.name === 'inner' && ctx.line === 4) frame.y = 100; }, {statements: true});");
        assertEquals("z=5\nz=5\nresult 107\n", run(Insight.ID, agent));
    }

    @Test
    void membersAreListedAsReadOnlyArrays() throws Exception {
        String agent = "print(Object.keys(insight)); insight.on('enter', ctx => print(Object.keys(ctx)), {roots: true});";
        // The keys come from ArrayObject: on for insight, then name,line for the first root's ctx.
        assertTrue(run(Insight.ID, agent).startsWith("on\nname,line\n"));
        ArrayObject array = new ArrayObject("on");
        assertEquals("on", InteropLibrary.getUncached().readArrayElement(array, 0));
        // Index 1 is one past the end and -1 is negative; both must throw instead of reaching the
        // Java array.
        assertThrows(InvalidArrayIndexException.class, () -> InteropLibrary.getUncached().readArrayElement(array, 1));
        assertThrows(InvalidArrayIndexException.class, () -> InteropLibrary.getUncached().readArrayElement(array, -1));
    }

    @Test
    void mistakesFailNamingThem() {
        PolyglotException unknown = assertThrows(PolyglotException.class, () -> run(Insight.ID, "insight.on('leave', () => {}, {roots: true});"));
        // The message from the InsightException quotes the unknown event, and it reaches the host
        // as a PolyglotException.
        assertTrue(unknown.getMessage().contains("'leave'"), unknown.getMessage());
        PolyglotException missing = assertThrows(PolyglotException.class, () -> {
            // Building and evaluating both sit inside the lambda, so the failure is caught
            // whenever language initialization happens.
            try (Context context = Context.newBuilder().option(Insight.ID, "no-such-agent.js").option("engine.WarnInterpreterOnly", "false").build()) {
                context.eval("js", "1");
            }
        });
        // The message comes from InsightInstrument's catch, which puts the path right after Cannot
        // evaluate.
        assertTrue(missing.getMessage().contains("no-such-agent.js"), missing.getMessage());
    }

    @Test
    void exampleRunsAsTheReadmeStartsIt() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Runs Main.java in source-file mode on a fresh JVM with the current module path, using
        // the same command line that starts the example.
        Process process = new ProcessBuilder(java, "-p", System.getProperty("jdk.module.path"), "--add-modules", "ALL-MODULE-PATH",
                        "example/Main.java", "--insight=example/agent.js", "example/program.js").redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 0 is required, and the combined output is attached to any failure message.
        assertEquals(0, process.waitFor(), out);
        // Checks one hook line and the final line. The agent and program files are resolved
        // against the working directory.
        assertTrue(out.contains("enter fib at line 1, variables: n, this\n") && out.endsWith("fib(3) = 2\n"), out);
    }
}
