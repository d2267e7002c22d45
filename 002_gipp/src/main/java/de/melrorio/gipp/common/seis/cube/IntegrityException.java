/*
 * Signals that Cube data is missing, malformed or breaks an expected byte layout, optionally
 * carrying the underlying cause.
 */
package de.melrorio.gipp.common.seis.cube;

/**
 * Exception for Cube integrity problems.
 */
public class IntegrityException extends CubeException {
	private static final long serialVersionUID = 1L;
	
	public IntegrityException(String message) {
		super(message);
	}

	public IntegrityException(String message, Throwable cause) {
		super(message, cause);
	}
}
