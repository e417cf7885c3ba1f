/*
 * Acts as the date utility in a spawned pipeline. It takes no input, and closing it writes the
 * current time once to the output writer, then flushes and closes that writer.
 */
package plus.spawn;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import plus.io.Io;
import plus.io.IoHelper;
import plus.runtime.RunHelper;
import plus.spawn.system.UtilInterface;

/**
 * date - print the date and time, formatted by +FORMAT (java.text.SimpleDateFormat)
 */
public final class SimpleDate extends FilterWriter implements UtilInterface {
    private final String format;

    public SimpleDate(String[] args, Writer output) {
        super(output);
        String fmt = null;
        for (String arg: args) {
            // The last argument that starts with + wins; with none, the time is printed by
            // Date.toString.
            if (arg.startsWith("+")) fmt = arg.substring(1);
        }
        format = fmt;
    }

    @Override // UtilInterface
    public void close() throws IOException {
        // The time is read at close, not at construction.
        long now = System.currentTimeMillis();
        IoHelper.writeln(out, null == format ? new Date(now).toString() : RunHelper.strftime(format, now));
        out.flush();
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
}
