package plus.exception;

import plus.util.NumHelper;

/**
 * Thrown by <code>exit</code>; carries the exit value.
 */
public final class ExitException extends RuntimeException {

    public final Object value;

    public ExitException(Object value) {
        // No stack trace, because the exception only ends the run.
        super(null, null, false, false);
        this.value = value;
    }

    /** the exit status. */
    public int value() {
        // Whatever value exit was given is converted by NumHelper.intValue.
        return NumHelper.intValue(value);
    }
}
