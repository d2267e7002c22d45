package de.melrorio.gipp.common.seis.miniseed;

/**
 * Two pieces of miniSEED data do not follow on each other.
 */
public class DiscontinuityException extends MiniseedException {
	private static final long serialVersionUID = 1L;

	public DiscontinuityException(String message) {
		super(message);
	}

	public DiscontinuityException(String message, Throwable cause) {
		super(message, cause);
	}
}
