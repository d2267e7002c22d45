package de.melrorio.gipp.common.time;

/**
 * The leap second information could not be loaded or does not verify.
 */
public class InvalidLeapSecondInfoException extends TimeException {
    private static final long serialVersionUID = 1L;

    public InvalidLeapSecondInfoException(String message) {
        super(message);
    }

    public InvalidLeapSecondInfoException(String message, Throwable cause) {
        super(message, cause);
    }
}
