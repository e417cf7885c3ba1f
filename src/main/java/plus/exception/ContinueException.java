package plus.exception;

/**
 * Thrown by <code>continue</code>; one shared instance without a stack trace.
 */
public final class ContinueException extends RuntimeException {

    public static final ContinueException THIS = new ContinueException();

    private ContinueException() {
        // No message, no cause, no suppression, no stack trace: throwing the shared instance is
        // cheap.
        super(null, null, false, false);
    }
}
