package de.melrorio.gipp.common.seis.cube;

// ------------------------------------------------------------------------------------------------------
// TimingQualityException
// ------------------------------------------------------------------------------------------------------

/**
 * Exception for timing quality problems.
 */
public class TimingQualityException
extends CubeException
{
	/**
	 * The explicit version keeps serialized instances compatible as long as this value is
	 * unchanged.
	 */
	private static final long serialVersionUID = 0x0001L;
	
	/**
	 * Standard constructor, stores message.
	 * @param s Message to be stored.
	 */
	public TimingQualityException (String s) {
		super(s);
	}

	/**
	 * Attaches an existing exception as cause parameter.
	 * @param s Message to be set to the exception.
	 * @param cause The exception to be attached as cause parameter.
	 */
	public TimingQualityException (String s, Throwable cause) {
		// The cause is kept, so the original failure and its stack trace stay available.
		super(s,cause);
	}
	
}
