package de.melrorio.gipp.common.seis.cube;

/**
 * The timing quality is not sufficient for accurate data.
 */
public class TimingQualityException extends CubeException {

	/**
	 * Serial version for this exception's serialized form.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Throws a new {@code TimingQualityException} with a detailed error
	 * message.
	 * @param message Error message with detailed text about the nature of the
	 * problem.
	 */
	public TimingQualityException(String message) {
		// Passes the message unchanged to CubeException.
		super(message);
	}

}
