package de.melrorio.gipp.common.cmdline;

/** Used for all command line related cases.
 *
 * <p>Use the {@link #getMessage()} method to receive a description about the problem.</p>
 */
public class CmdLineException extends RuntimeException
{

	/**
	 * Unchecked, so parsing failures need no throws clause up the call chain.
	 */
	private static final long serialVersionUID = 1L;


	/** Construct a new command line exception.
	 *
	 * @param message The description of this exception.
	 */
	public CmdLineException(String message)
	{
		super(message);
	}


	/** Construct a new command line exception with the problem that caused it.
	 *
	 * @param message The description of this exception.
	 * @param cause The cause of this exception.
	 */
	public CmdLineException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
