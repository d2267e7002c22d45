/*
 * Exception type, extending TimeException, that carries only a message.
 */
package de.melrorio.gipp.common.time;

public class InvalidDateException extends TimeException {
	private static final long serialVersionUID = 1L;

	public InvalidDateException(String message) {
		super(message);
	}
}
