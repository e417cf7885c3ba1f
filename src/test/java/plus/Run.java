/*
 * Starts a fresh JVM on the compiled classes, feeds it a string as standard input, and captures
 * its exit status and both output streams as strings. The plus and awk helpers narrow java to the
 * plus.Plus main class; awk also demands exit status 0 and keeps only standard output.
 */
package plus;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class in its own JVM, as a user runs it from the repository root.
 */
public final class Run {
    public final int status;
    public final String out;
    public final String err;

    private Run(int status, String out, String err) {
        this.status = status;
        this.out = out;
        this.err = err;
    }

    /** java plus.Plus ARGS, with stdin as its standard input. */
    public static Run plus(String stdin, String... args) throws Exception {
        return java(stdin, "plus.Plus", args);
    }

    /** the standard output of <code>-e PROGRAM</code>, which must end with status 0. */
    public static String awk(String stdin, String program) throws Exception {
        Run r = plus(stdin, "-e", program);
        if (0 != r.status) throw new AssertionError(r.status + ": " + r.err);
        return r.out;
    }

    public static Run java(String stdin, String mainClass, String... args) throws Exception {
        // The child uses the test's own Java installation and UTF-8 as its default encoding, and
        // the class path is resolved against the working directory, so tests must run from the
        // repository root.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-cp", new File("target/classes").getAbsolutePath(), mainClass));
        cmd.addAll(Arrays.asList(args));
        // Output goes to temporary files rather than pipes, so a child that writes a lot cannot
        // stall on a full pipe while this thread waits.
        File out = File.createTempFile("awkplus", ".out");
        File err = File.createTempFile("awkplus", ".err");
        Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
        // Closing stdin after the write gives the child end of input; a script that reads stdin
        // would otherwise hang until the timeout.
        try (OutputStream in = p.getOutputStream()) {
            in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        if (!p.waitFor(30, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("timeout: " + cmd);
        }
        // The files are read only after the process has ended, so they hold its complete output.
        Run r = new Run(p.exitValue(), Files.readString(out.toPath()), Files.readString(err.toPath()));
        out.delete();
        err.delete();
        return r;
    }
}
