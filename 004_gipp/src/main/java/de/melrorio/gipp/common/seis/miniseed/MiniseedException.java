package de.melrorio.gipp.common.seis.miniseed;

/**
 * Base of all problems with miniSEED data.
 */
public class MiniseedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MiniseedException(String message) {
		super(message);
	}

	public MiniseedException(String message, Throwable cause) {
		super(message, cause);
	}
}
