package de.melrorio.gipp.common.cmdline;

/** Boolean parameters are command line options, that do not have any arguments.
 *
 * <p>In software development boolean parameters are implemented as a special type of function arguments.
 * These can only have a value of <code>true</code> or <code>false</code>.
 * The reason to use boolean parameters are the so called switches. A very prominent example is the
 * command line argument <code>-h</code> that can be used with many programs to output an online summary
 * of help information. One might call this the <i>help-mode switch</i>.</p>
 *
 * <p>Under the unix operating systems boolean parameters will be active, if they appear on the command
 * line and inactive otherwise.</p>
 *
 * @see CmdLineOption
 */
public class CmdLineBoolean extends CmdLineOption
{

	/** Create a command line helper instance for boolean parameters.
	 *
	 * @param longName The name used with a double dash.
	 * @param shortName The character used with a single dash.
	 * @param description The text description of the option.
	 */
	public CmdLineBoolean(String longName, char shortName, String description)
	{

		// Boolean options accept no value; only their presence is counted.
		super(longName, shortName, description);

	}


	/** Create a command line helper instance for boolean parameters. The short name will be inactive.
	 *
	 * @param longName The name used with a double dash.
	 * @param description The text description of the option.
	 */
	public CmdLineBoolean(String longName, String description)
	{

		// '-' is the marker CmdLineOption.hasShortName treats as "no short name".
		super(longName, '-', description);

	}


	/** Parse the command line argument and react on its content, if possible.
	 *
	 * @param argumentName A single argument of the command line.
	 * @return True if the command line argument is recognized (and processed) by this object, false otherwise.
	 */
	@Override
	public boolean parse(String argumentName) {

		// Exact, case-sensitive match on the name without its leading "--"; "--verbose=1" would
		// not match "verbose".
		if (longName.equals(argumentName))
			return true;
		else
			return false;

	}


	/** Parse the short name of the command line argument and react on its content, if possible.
	 *
	 * @param argumentName A single character of a known command line argument.
	 * @return True if the command line argument is recognized (and processed) by this object, false otherwise.
	 */
	@Override
	public boolean parse(char argumentName) {

		// Called once per character of a grouped short argument, e.g. 'v' then 'h' for "-vh".
		if (shortName == argumentName)
			return true;
		else
			return false;

	}

}
