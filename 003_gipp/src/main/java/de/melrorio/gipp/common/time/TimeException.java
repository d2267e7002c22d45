package de.melrorio.gipp.common.time;

/**
 * Base of all problems with times, dates and time spans.
 */
public class TimeException extends Exception {
    private static final long serialVersionUID = 1L;

    public TimeException(String message) {
        super(message);
    }

    public TimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
