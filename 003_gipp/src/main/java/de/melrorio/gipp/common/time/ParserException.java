package de.melrorio.gipp.common.time;

/**
 * A text could not be parsed as a time or time span.
 */
public class ParserException extends TimeException {
    private static final long serialVersionUID = 1L;

    public ParserException(String message) {
        super(message);
    }

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
