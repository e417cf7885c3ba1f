/*
 * Shared constants for the package's I/O: charset names, buffer sizes, the platform line separator
 * and the pattern that marks /inet/ names.
 */
package plus.io;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

final class IoConstants {

    static final String CHARSET_DEFAULT_NAME = Charset.defaultCharset().name();
    static final String CHARSET_UTF8_NAME = "UTF-8";
    /**
     * Default byte buffer size, 8k.
     */
    static final int DEFAULT_BYTE_BUFFER_SIZE = 8 * 1024;
    static final int DEFAULT_CHAR_BUFFER_SIZE = 4 * 1024;
    static final String PLATFORM_LINE_SEPARATOR = System.getProperty("line.separator");
    static final String SCHEME_URL_FILE = "file";
    static final Pattern START_WITH_INET_URL = Pattern.compile("^(file://)*/inet/");

    private IoConstants() {
    }
}
