package de.melrorio.gipp.common.geo;

/**
 * A geographic value is out of range or cannot be computed.
 */
public class GeographicException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public GeographicException(String message) {
		super(message);
	}
}
