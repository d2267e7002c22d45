package de.melrorio.gipp.common.seis.miniseed;

/**
 * The miniSEED data uses a feature that is not supported, e.g. an unknown encoding.
 */
public class UnsupportedException extends MiniseedException {
	private static final long serialVersionUID = 1L;

	public UnsupportedException(String message) {
		super(message);
	}

	public UnsupportedException(String message, Throwable cause) {
		super(message, cause);
	}
}
