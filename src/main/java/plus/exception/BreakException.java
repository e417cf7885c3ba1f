package plus.exception;

/**
 * Thrown by <code>break</code>; one shared instance without a stack trace.
 */
public final class BreakException extends RuntimeException {

    public static final BreakException THIS = new BreakException();

    private BreakException() {
        // No message, no cause, no suppression, no stack trace: throwing the shared instance is
        // cheap.
        super(null, null, false, false);
    }
}
