package plus.exception;

/**
 * Thrown by <code>return</code>; carries the return value.
 */
public final class ReturnException extends RuntimeException {

    private final Object value;

    public ReturnException(Object value) {
        // No stack trace, because the exception only unwinds to the call.
        super(null, null, false, false);
        this.value = value;
    }

    /** the return value. */
    public Object value() {
        return value;
    }
}
