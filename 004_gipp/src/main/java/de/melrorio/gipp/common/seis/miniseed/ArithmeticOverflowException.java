package de.melrorio.gipp.common.seis.miniseed;

/**
 * A value does not fit into the range of the target encoding.
 */
public class ArithmeticOverflowException extends MiniseedException {
	private static final long serialVersionUID = 1L;

	public ArithmeticOverflowException(String message) {
		super(message);
	}

	public ArithmeticOverflowException(String message, Throwable cause) {
		super(message, cause);
	}
}
