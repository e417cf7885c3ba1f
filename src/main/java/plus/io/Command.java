package plus.io;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import plus.spawn.system.Util;

/**
 * Runs a command line as a pipeline: commands are separated by <code>|</code>, words by blanks,
 * and '...' or "..." quote a word.
 */
public final class Command {

    private Command() {
    }

    /**
     * Example: "sort -r | head" gives [[sort, -r], [head]], and a'b c'd gives one word "ab cd".
     */
    static List<List<String>> split(final String command) {
        final List<List<String>> pipeline = new ArrayList<>();
        List<String> cmd = new ArrayList<>();
        StringBuilder word = null;
        char quote = 0;
        for (final char c : command.toCharArray()) {
            // Inside quotes everything is literal, including | and blanks, until the same quote
            // character comes again.
            if (0 != quote) {
                if (quote == c) quote = 0;
                else word.append(c);
            } else if ('\'' == c || '"' == c) {
                quote = c;
                // Opening a quote starts a word, so '' yields an empty word.
                if (null == word) word = new StringBuilder();
            } else if ('|' == c || Character.isWhitespace(c)) {
                // A run of blanks adds nothing; only a started word is added.
                if (null != word) cmd.add(word.toString());
                word = null;
                // An empty command is still added, so "a||b" yields [[a], [], [b]].
                if ('|' == c) {
                    pipeline.add(cmd);
                    cmd = new ArrayList<>();
                }
            } else {
                if (null == word) word = new StringBuilder();
                word.append(c);
            }
        }
        // An unclosed quote keeps the rest of the line as the last word.
        if (null != word) cmd.add(word.toString());
        // The last command is always added, so "" yields [[]].
        pipeline.add(cmd);
        return pipeline;
    }

    /**
     * @return the pipeline's input side, whose output goes to standard output
     */
    public static Writer processWriter(final String command) throws IOException {
        return Util.spawn(split(command), new PrintWriter(System.out));
    }

    /**
     * @return the pipeline's output, read after its input side is closed
     */
    public static Reader processReader(final String command) throws IOException {
        final PipedWriter output = new PipedWriter();
        // The input side is closed at once, so the pipeline gets no input and its output is
        // collected.
        Util.spawn(split(command), output).close();
        return output.getReader();
    }
}
