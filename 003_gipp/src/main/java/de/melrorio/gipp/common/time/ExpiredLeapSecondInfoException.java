package de.melrorio.gipp.common.time;

/**
 * The leap second information does not cover the time asked for.
 */
public class ExpiredLeapSecondInfoException extends TimeException {
    private static final long serialVersionUID = 1L;

    public ExpiredLeapSecondInfoException(String message) {
        super(message);
    }

    public ExpiredLeapSecondInfoException(String message, Throwable cause) {
        super(message, cause);
    }
}
