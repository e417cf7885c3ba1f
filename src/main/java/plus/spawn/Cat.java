/*
 * Copies named inputs, or standard input, to a wrapped writer, optionally numbering lines,
 * squeezing runs of blank lines and showing tabs as ^I. The constructor turns the arguments into
 * flags and a queue of inputs. main pipes standard input through only when that queue is empty,
 * and close drains the queue through write. write forwards text whole or, under -s, -n or -b,
 * splits it into lines for writeln.
 */
package plus.spawn;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import plus.io.Device;
import plus.io.Io;
import plus.io.IoHelper;
import plus.spawn.system.UtilInterface;

/**
 * cat - concatenate FILE(s), or standard input, to standard output
 */
@SuppressWarnings("CallToThreadDumpStack")
public final class Cat extends FilterWriter implements UtilInterface {
    private static final Pattern RX_TAB = Pattern.compile("\t");
    private static final String USAGE =
        "Usage: cat [OPTION] [FILE]...\n"
        + "Concatenate FILE(s), or standard input, to standard output.\n\n"
        + "  -b    number nonblank output lines\n"
        + "  -n    number all output lines\n"
        + "  -s    never more than one single blank line\n"
        + "  -T    display TAB characters as ^I\n"
        + "  -u    The output is not buffered.\n"
        + "      --help      display this help and exit (should be alone)\n\n"
        + "With no FILE, or when FILE is -, read standard input.";
    private final boolean hasAutoFlush, hasNumberNonblank, hasShowTab;
    private final AtomicBoolean hasBlankLine;
    /**
     * Non-null only with -b or -n; one counter spans every input, so numbering continues from one
     * file into the next.
     */
    private final AtomicInteger hasNumberLines;
    private final ConcurrentLinkedQueue<String> inputFiles =
            new ConcurrentLinkedQueue<>();

    public Cat(String[] args, Writer output) {
        super(output);
        StringBuilder flags = new StringBuilder();
        // A lone "-" queues standard input, other dash arguments pool their letters so "-ns"
        // equals "-n -s", and anything else is queued as a file.
        for (String arg: args) {
            char c = arg.charAt(0);
            if ('-' == c) {
                if (1 == arg.length()) {
                    inputFiles.add("-");
                } else {
                    flags.append(arg.substring(1));
                }
            } else {
                inputFiles.add(Helper.filename(arg));
            }
        }
        hasNumberNonblank = 0 <= flags.indexOf("b");
        hasNumberLines = (hasNumberNonblank || 0 <= flags.indexOf("n"))
            ? new AtomicInteger() : null;
        hasBlankLine = 0 <= flags.indexOf("s") ? new AtomicBoolean(false) : null;
        hasShowTab = 0 <= flags.indexOf("T");
        hasAutoFlush = 0 <= flags.indexOf("u");
        // -v echoes the parsed flags and the input queue to standard error.
        if (0 <= flags.indexOf("v")) {
            StringBuilder sb = new StringBuilder("`cat");
            if (0 < flags.length()) sb.append(" -").append(flags);
            if (!inputFiles.isEmpty()) sb.append(' ').append(inputFiles);
            System.err.println(sb.append('`'));
        }
    }

    public static void main(String[] args) throws IOException {
        if ((0 != args.length) && args[0].startsWith("--help")) {
            System.out.println(USAGE);
        } else {
            UtilInterface me = new Cat(args, Device.openOutput("", "/dev/stdout"));
            if (me.hasInput()) {
                IoHelper.copyline("/dev/stdin", (Writer) me);
            }
            me.close();
        }
    }

    @Override // UtilInterface
    public void close() throws IOException {
        try {
            // Polling empties the queue, so a second close copies nothing again; the finally still
            // closes the wrapped writer if a copy fails.
            for (String input = inputFiles.poll(); null != input; input = inputFiles.poll()) {
                IoHelper.copyline(input, this);
            }
        } finally {
            Io.close(out);
        }
    }

    @Override // UtilInterface
    public int exitValue() {
        return 0;
    }

    @Override // UtilInterface
    public boolean hasInput() {
        // True when nothing was queued, which tells main to feed standard input through this
        // writer.
        return inputFiles.isEmpty();
    }

    @Override
    public void write(@NotNull String x) throws IOException {
        String xx = hasShowTab ? RX_TAB.matcher(x).replaceAll("^I") : x;
        if (null == hasBlankLine && null == hasNumberLines) {
            super.write(xx);
            if (hasAutoFlush) super.flush();
        } else {
            String[] arr = Helper.split(xx);
            for (String line: arr) writeln(line);
        }
    }

    private void writeln(String x) throws IOException {
        boolean isSpace = x.isEmpty();
        // getAndSet stores this line's emptiness and returns the previous line's, so only a blank
        // following a blank is dropped, and a dropped line takes no number.
        boolean hasSpace = (null != hasBlankLine) && hasBlankLine.getAndSet(isSpace);
        if (isSpace && hasSpace) return;
        StringBuilder sb = new StringBuilder(x);
        // Example: lines "a", "", "b" print as "     1\ta", "", "     2\tb" under -b, while under
        // -n the blank gets 2 and "b" gets 3.
        if ((null != hasNumberLines) && !(isSpace && hasNumberNonblank)) {
            Integer lno = hasNumberLines.incrementAndGet();
            sb.insert(0, String.format("%6d\t", lno));
        }
        IoHelper.writeln(out, sb, hasAutoFlush);
    }
}
