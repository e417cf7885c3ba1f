package plus.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

import plus.runtime.RegExp;

/**
 * Every line read is stored in `line` with "\n" appended, whatever terminator it had, including a
 * final line without one. Records are cut from this look-ahead.
 */
public final class TextReader extends BufferedReader {

    private static final String CRLF_SEPARATOR = "\r\n";
    private static final int DEFAULT_STRING_BUILDERSIZE = 509;
    /**
     * End of file, or -1.
     */
    private static final int EOF = -1;
    private static final char EOL = '\n';
    private static final int REGX_DEFAULT_CAPACITY = 4096;
    /**
     * The regex look-ahead starts at 4096 chars and doubles up to 1048576 before the whole buffer
     * is taken as the record.
     */
    private static final int REGX_MAX_CAPACITY = 1048576;

    private final boolean isCloseable;
    private final StringBuilder line = new StringBuilder(DEFAULT_STRING_BUILDERSIZE);
    private int capacity = REGX_DEFAULT_CAPACITY;
    private boolean isClosed;
    private String recTerm = "";

    /**
     * Creates a TextReader that reads from an input stream; closing the
     * TextReader does not close the stream.
     *
     * @param input the input stream
     */
    public TextReader(InputStream input) {
        // Bytes are decoded with the platform default charset.
        super(new InputStreamReader(input));
        isCloseable = false;
    }

    /**
     * Creates a TextReader that reads from a reader; closing the TextReader
     * closes the reader.
     *
     * @param input The reader
     */
    public TextReader(Reader input) {
        super(input, IoConstants.DEFAULT_BYTE_BUFFER_SIZE);
        isCloseable = true;
    }

    /**
     * charAt
     *
     * @param index Index
     * @return The character at <code>index</code>
     * @throws IOException If an IO error occurs
     */
    private int charAt(int index) throws IOException {
        while (line.length() <= index && !isClosed) {
            getBuffer();
        }
        // A negative index, or one past the end once input is exhausted, yields EOF.
        return 0 <= index && line.length() > index ? line.charAt(index) : EOF;
    }

    /*
     * Closes this TextReader and the underlying reader, if it was created from a reader.
     */
    @Override
    public void close() throws IOException {
        isClosed = true;
        if (isCloseable) {
            super.close();
        }
    }

    /**
     * getBuffer
     *
     * @throws IOException If an IO error occurs
     */
    private void getBuffer() throws IOException {
        if (!isClosed) {
            String lin = null;
            try {
                lin = super.readLine();
                if (null != lin) {
                    line.append(lin).append(EOL);
                }
            } finally {
                // The reader closes itself at end of input or on interrupt, so later calls serve
                // only buffered text.
                if (null == lin || Thread.currentThread().isInterrupted()) {
                    close();
                }
            }
        }
    }

    /**
     * Returns the Record Term Symbol after using <code>{@link #readLine(String)} </code>
     *
     * @return The record terminator found by the last readLine call,
     * or an empty string if there was none.
     */
    public String getRT() {
        return recTerm;
    }

    /**
     * hasNext
     *
     * @return <code>true</code> if there is more to read, else <code>false</code>
     * @throws IOException If an IO error occurs
     */
    private boolean hasNext() throws IOException {
        if (!isClosed && 0 == line.length()) {
            getBuffer();
        }
        // Stays true while buffered text remains, even after close.
        return 0 < line.length();
    }

    /**
     * indexOf
     *
     * @param str   String
     * @param index Index
     * @return index
     * @throws IOException If an IO error occurs
     */
    private int indexOf(String str, int index) throws IOException {
        int ix;
        // Keeps reading lines until str is found or input ends, in which case it returns -1.
        while (0 > (ix = line.indexOf(str, index)) && !isClosed) {
            getBuffer();
        }
        return ix;
    }

    /**
     * Reads the next record from the input.
     * <p>
     * If rs is "\n" or "\r\n" records are read line by line.
     * <p>
     * If rs is an empty string records are separated by blank lines.
     * <p>
     * Otherwise rs is used as a regular expression; if it starts with "^"
     * the rest of the input is read before matching.
     *
     * @param rs The input record separator
     * @return The next record without its terminator, or null if there is
     * no more text to read.
     * @throws IOException if an IO error occurs
     */
    public @Nullable String readLine(String rs) throws IOException {
        final boolean isCRLFRS = CRLF_SEPARATOR.equals(rs);
        // The buffer holds only "\n" terminators, so "\r\n" is matched as "\n" and getRT returns
        // "\n".
        final String rsep = isCRLFRS ? Character.toString(EOL) : rs;
        final boolean isNewlineRS = String.valueOf(EOL).equals(rsep);
        if (hasNext()) {
            final boolean isEmptyRS = rsep.isEmpty();
            int start = 0;
            int last, eol, end;
            if (isCRLFRS || isNewlineRS || isEmptyRS) {
                if (isEmptyRS) {
                    // Paragraph mode. For "\n\na\nb\n\n\nc\n", start is 2 and "\n\n" is found at
                    // 5. The record is "a\nb" and RT is "\n\n\n", ending at 8.
                    start = skipNL(start);
                    end = indexOf("\n\n", start);
                    if (0 <= end) {
                        eol = last = skipNL(end + 2);
                    } else {
                        // With no blank line left, trailing newlines are excluded from the record
                        // and returned as RT.
                        for (last = line.length(), eol = last; start < eol && EOL == charAt(eol - 1); eol--) {
                            ;
                        }
                        end = eol;
                    }
                } else {
                    end = indexOf(rsep, start);
                    if (0 <= end) {
                        eol = last = end + rsep.length();
                    } else {
                        // A final record without a separator has an empty RT.
                        eol = last = end = line.length();
                    }
                }
            } else {
                Pattern pattern = RegExp.compile(rsep);
                while (true) {
                    // Before each match, the buffer is filled to at least capacity chars or to end
                    // of input.
                    if (line.length() < capacity && !isClosed) {
                        getBuffer();
                        continue;
                    }
                    eol = last = end = line.length();
                    Matcher re = pattern.matcher(line);
                    if (re.find()) {
                        eol = last = re.end();
                        end = re.start();
                        // After a match, a pattern starting with "^" drains the rest of the input
                        // into the buffer. Match positions stay valid because text is only
                        // appended.
                        if ('^' == rsep.charAt(0)) {
                            while (!isClosed) {
                                getBuffer();
                            }
                        }
                        break;
                    }
                    // no match yet: widen the look-ahead up to the maximum
                    if (REGX_MAX_CAPACITY > capacity) {
                        // Doubles 4096, 8192, and so on up to 1048576. At the maximum, or at end
                        // of input, the whole buffer becomes the record with an empty RT.
                        capacity <<= 1;
                        if (!isClosed) {
                            continue;
                        }
                    }
                    break;
                }
            }
            recTerm = line.substring(end, eol);
            // A buffer holding only newlines in paragraph mode gives start == last; it is
            // discarded and null returned.
            if (0 < line.length() && start < last) {
                String ws = line.substring(start, end);
                // Only the record and its terminator are removed; the rest stays for the next
                // call.
                line.delete(0, last);
                return ws;
            }
            line.setLength(0);
        }
        return null;
    }

    /**
     * skipNL
     *
     * @param index The starting index
     * @return The position number after all blank lines from `index'.
     * @throws IOException If an IO error occurs
     */
    private int skipNL(int index) throws IOException {
        int i = index;
        // charAt returns EOF at the end of input, which stops the loop.
        while (EOL == charAt(i)) {
            i++;
        }
        return i;
    }
}
