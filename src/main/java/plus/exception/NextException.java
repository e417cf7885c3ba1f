package plus.exception;

/**
 * Thrown by <code>next</code>; one shared instance without a stack trace.
 */
public final class NextException extends RuntimeException {

    public static final NextException THIS = new NextException();

    private NextException() {
        // No message, no cause, no suppression, no stack trace: throwing the shared instance is
        // cheap.
        super(null, null, false, false);
    }
}
