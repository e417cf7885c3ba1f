/*
 * Builds one line of text from the arguments in the constructor, logs the parsed command to
 * standard error, and writes the line to the wrapped writer when closed. With -e it decodes escape
 * sequences, and with -n it leaves off the newline. It reads no input, so main just constructs and
 * closes it.
 */
package plus.spawn;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.atomic.AtomicReference;

import plus.io.Device;
import plus.io.Io;
import plus.io.IoHelper;
import plus.spawn.system.UtilInterface;
import plus.util.Escape;

/**
 * echo - display a line of text
 */
public final class Echo extends FilterWriter implements UtilInterface {
    private static final String USAGE =
        "Usage: echo [OPTION]... [STRING]...\n"
        + "  -n    do not output the trailing newline\n"
        + "  -e    enable interpolation of some sequences in STRINGs\n"
        + "      --help      display this help and exit (should be alone)\n\n"
        + "With -e, the following sequences are recognized and interpolated:\n"
        + "  \\a alert (BEL)\n  \\b backspace\n  \\f form feed\n  \\n new line\n"
        + "  \\r carriage return\n  \\t horizontal tab\n  \\v vertical tab\n"
        + "  \\\\ backslash\n  \\uFEFF UNICODE\n  \\xFF Hex decimal"
        + "\n  \\0777 Octal decimal";
    private final boolean hasDecode, hasNewLine;
    private final AtomicReference<String> outputText =
            new AtomicReference<>();

    public Echo(String[] args, Writer output) {
        super(output);
        StringBuilder flags = new StringBuilder();
        StringBuilder txt = new StringBuilder();
        boolean isTop = true;
        for (String arg: args) {
            char c = arg.charAt(0);
            // Only leading arguments that are exactly -n, -e or -E count as flags; the first other
            // argument ends flag parsing, so a later "-n" is printed as text.
            if (isTop && ('-' == c) && (2 == arg.length())
                    && (0 <= "neE".indexOf(arg.charAt(1)))) {
                flags.append(arg.substring(1));
            } else {
                // The remaining arguments are joined with single spaces, e.g. a, b, c gives "a b
                // c".
                if (0 != txt.length()) txt.append(' ');
                txt.append(arg);
                isTop = false;
            }
        }
        hasNewLine = 0 > flags.indexOf("n");
        // -E is accepted as a flag, but only the letter e turns decoding on.
        hasDecode = 0 <= flags.indexOf("e");
        outputText.set(txt.toString());
        StringBuilder sb = new StringBuilder("`echo");
        if (0 < flags.length()) sb.append(" -").append(flags);
        sb.append(' ').append(outputText);
        System.err.println(sb.append('`'));
    }

    public static void main(String[] args) throws IOException {
        if ((0 != args.length) && args[0].startsWith("--help")) {
            System.out.println(USAGE);
        } else {
            new Echo(args, Device.openOutput("", "/dev/stdout")).close();
        }
    }

    @Override // UtilInterface
    public void close() throws IOException {
        // getAndSet(null) hands the text out once, so closing twice writes the line only once,
        // while the wrapped writer is still closed.
        String x = outputText.getAndSet(null);
        if (null != x) {
            writeln(x);
            super.flush();
        }
        Io.close(out);
    }

    @Override // UtilInterface
    public int exitValue() {
        return 0;
    }

    @Override // UtilInterface
    public boolean hasInput() {
        return false;
    }

    private void writeln(String x) throws IOException {
        // With -e, decoding happens at output time through Escape.outputFilter; without -n the
        // line goes through IoHelper.writeln, otherwise the text is written with no line ending.
        String txt = hasDecode ? Escape.outputFilter(x) : x;
        if (hasNewLine) IoHelper.writeln(out, txt);
        else super.write(txt);
    }
}
