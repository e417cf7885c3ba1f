package plus.spawn;

import java.util.Arrays;

/**
 * Helpers for the command utilities.
 */
final class Helper {
    private Helper() {
    }

    /** the path a command argument names, surrounding quotes removed. */
    static String filename(String arg) {
        // Only a matching pair is removed: 'a' gives a, but 'a" stays unchanged.
        return arg.replaceFirst("^(['\"])(.*)\\1$", "$2");
    }

    /** the lines of text, without a trailing empty line. */
    static String[] split(String text) {
        // Limit -1 keeps empty lines, and \r\n counts as one break.
        String[] arr = text.split("\r?\n", -1);
        // Example: "a\n\nb\n" gives [a, "", b]; "" gives [""].
        return text.endsWith("\n") ? Arrays.copyOf(arr, arr.length - 1) : arr;
    }

    /** "name arg ..." */
    static String mkString(String name, String[] args) {
        StringBuilder sb = new StringBuilder(name);
        // Arguments are joined with single spaces and are never quoted.
        for (String arg: args) sb.append(' ').append(arg);
        return sb.toString();
    }
}
