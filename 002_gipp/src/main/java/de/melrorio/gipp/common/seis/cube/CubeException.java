package de.melrorio.gipp.common.seis.cube;

/**
 * Base of all problems with Cube data. It is thrown from methods without a throws clause, so it is unchecked.
 */
public class CubeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CubeException(String message) {
		super(message);
	}

	public CubeException(String message, Throwable cause) {
		super(message, cause);
	}
}
