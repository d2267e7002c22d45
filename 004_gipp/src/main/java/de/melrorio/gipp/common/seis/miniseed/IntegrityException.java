package de.melrorio.gipp.common.seis.miniseed;

/**
 * The miniSEED data is damaged or inconsistent.
 */
public class IntegrityException extends MiniseedException {
	private static final long serialVersionUID = 1L;

	public IntegrityException(String message) {
		super(message);
	}

	public IntegrityException(String message, Throwable cause) {
		super(message, cause);
	}
}
