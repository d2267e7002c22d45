package de.melrorio.gipp.common.seis.segy;

/**
 * A trace cannot be stored in a SEG-Y file.
 */
public class SegyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SegyException(String message) {
		super(message);
	}
}
