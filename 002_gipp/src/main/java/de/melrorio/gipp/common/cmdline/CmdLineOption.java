package de.melrorio.gipp.common.cmdline;

/** An abstract descriptor for a command line parameter.
 */
public abstract class CmdLineOption implements Comparable<CmdLineOption>
{

	/** This enum describes the minimum and maximum number of occurrences within the command line.
	 */
		public enum Occurrence {
			/**
			 * Default for every new option; the parser rejects a count above one.
			 */
			ZERO_OR_ONCE,	// No value is required, but it may appear within the command line.
			ZERO_OR_MORE,	// No values are required, but command line option may appear multiple times within the command line.
			EXACTLY_ONCE, 	// One value is required.
			ONCE_OR_MORE	// At least one value is required, but the command line option may appear multiple times within the command line.
		}

		/** Whether the option is shown in the online help.
		 */
		public enum Visibility {
			HIDDEN,
			VISIBLE
		}


		/** The long name of the command line parameter. This name/identifier is denoted with two dashes <code>--</code>.
	 */
	protected final String longName;


	/** The short name of the command line parameter. This name/identifier is denoted with a single dash <code>-</code>.
	 */
	protected final char shortName;


	/**
	 * Shown in the online help unless the option is hidden.
	 */
	protected final String description;

	/**
	 * HIDDEN leaves the option out of the help and blanks its syntax and description getters.
	 */
	protected Visibility visibility;

	protected Occurrence multiplicity;

	/** The number of times this option was found within the command line.
	 *
	 * <p>The attribute may only be read after the command line parser is run, see {@link #matchCount()}.
	 */
	protected int matchCount;


	/**
	 * Set by installOption to 10, 20, 30, ... in installation order; it decides the TreeSet and
	 * help order.
	 */
	protected int sortIndex;

	/**
	 * Null until installOption registers a parser; isMatched and matchCount dereference it.
	 */
	protected CmdLineParser parser;


	/** Construct a command line option descriptor.
	 *
	 * @param optionLongName The name tag of the argument in common double dash <code>--</code> format.
	 * @param optionShortName The single character name of the argument, or <code>'-'</code> if there is none.
	 * @param optionDescription The text description of the option.
	 */
	protected CmdLineOption(String optionLongName, char optionShortName, String optionDescription)
	{

		longName = optionLongName;
		shortName = optionShortName;
		description = optionDescription;

		visibility = Visibility.VISIBLE;
		// Options are visible and allowed at most once unless changed through set().
		multiplicity = Occurrence.ZERO_OR_ONCE;
		parser = null;
		sortIndex = 0;
		matchCount = 0;

	}


	/** Allows to define how often the same argument my be given on command line.
	 *
	 * @param multiplicity The number of occurrences.
	 * @return The command line option well be returned, that this method was called on.
	 */
	public CmdLineOption set(Occurrence multiplicity)
	{

		this.multiplicity = multiplicity;

		return this;

	}


	/** Allows to define the visibility of this option when printing the online help.
	 *
	 * @param visibility Visibility/secrecy of the option.
	 * @return The command line option well be returned, that this method was called on.
	 */
	public CmdLineOption set(Visibility visibility)
	{

		this.visibility = visibility;

		return this;

	}


	/** Check for appearance of this option for command line arguments.
	 *
	 * <p>If this function is called before the command line parser was run, the command line parser
	 * will be run before the argument is matched and results returned here.</p>
	 *
	 * @return True if option appeared within the command line, false otherwise.
	 */
	public boolean isMatched()
	{

		// Parse of the command line may not be already done.
		if (!parser.isAlreadyParsed())
			parser.parse();

		// Any count of one or more means present.
		if (matchCount > 0)
			return true;
		else
			return false;

	}


	/** Check for appearance of this option for command line arguments.
	 *
	 * <p>If this function is called before the command line parser was run, the command line parser
	 * will be run before the argument is matched and results returned here.</p>
	 *
	 * @return The number of matches found in the command line argument list.
	 */
	public int matchCount()
	{

		// Parse of the command line may not be already done.
		if (!parser.isAlreadyParsed())
			parser.parse();

		return matchCount;

	}


	/** Register a command line parser that will be responsible for this command line option.
	 *
	 * @param newParser The responsible command line parser.
	 */
	protected void registerParser(CmdLineParser newParser)
	{

		parser = newParser;

	}


	/** Register the index position for sorting this command line option.
	 *
	 * @param index Position index.
	 */
	protected void registerIndex(int index)
	{

		sortIndex = index;

	}


	/** Check whether a short form (single character) ID is available.
	 *
	 * @return True if a single dash <code>-</code> form exists, false otherwise.
	 */
	public boolean hasShortName()
	{

		// A missing short name will be identified by a minus sign '-', that is used to denote the short name.
		if (shortName != '-')
			return true;
		else
			return false;

	}


	/** Check whether a long form (ID string) is available.
	 *
	 * @return True if a dual dash <code>--</code> form exists, false otherwise.
	 */
	public boolean hasLongName()
	{

		// A missing long name will be identified by the fact that the long name starts with a single minus sign '-'.
		return (!longName.startsWith("-"));

	}


	/** Returns the printable short option syntax as a string.
	 *
	 * @return Return <code>-x</code> if <code>x</code> is the logical short name of the command line option.
	 * Return the empty string <code>""</code> if no short name is defined or the option is hidden.
	 */
	public String getShortSyntax()
	{

		// Hidden options yield "" even when a short name exists.
		if ( hasShortName() && (visibility == Visibility.VISIBLE) )
			return "-" + shortName;
		else
			return "";

	}

	/**
	 * Returns "--name", or "" when no long name exists or the option is hidden.
	 */
	public String getLongSyntax()
	{

		if ( hasLongName() && (visibility == Visibility.VISIBLE) )
			return "--" + longName;
		else
			return "";

	}


	/** A small helper method to return the description with correct visibility.
	 *
	 * @return The description, if the option is visible, otherwise the empty string <code>""</code>.
	 */
	public String getDescription() {

		if (visibility == Visibility.VISIBLE)
			return description;
		else
			return "";

	}


	/**
	 * Equality and hash use only the long name, while sorting in the parser's TreeSet goes through
	 * compareTo.
	 */
	@Override
	public boolean equals(Object obj)
	{

		if (this == obj) return true;
		if (!(obj instanceof CmdLineOption)) return false;

		CmdLineOption other = (CmdLineOption) obj;

		return longName.equals(other.longName);

	}


	@Override
	public int hashCode()
	{

		return longName.hashCode();

	}


	/** Comparison is done against the position index in the sorted set and, if this is equal,
	 * against the long option name.
	 *
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(CmdLineOption other)
	{

		// Check for corner case.
		if (other == null) throw new NullPointerException();

		// 1.) If the indices are not identical we may return this result.
		long diff = (sortIndex - other.sortIndex);
		// A lower index sorts first, which keeps installation order.
		if (diff > 0) return 1;
		if (diff < 0) return -1;

		// 2.) Otherweise return a comparison with long names.
		return longName.compareTo(other.longName);

	}


	/** Parse the command line argument and react on its content, if possible.
	 *
	 * @param argumentName Name of the option.
	 * @return True if the command line argument is recognized (and processed) by this object, false otherwise.
	 */
	public abstract boolean parse(String argumentName);


	/** Parse the command line argument and react on its content, if possible.
	 *
	 * @param shortArgumentName Single character name of the option.
	 * @return True if the command line argument is recognized (and processed) by this object, false otherwise.
	 */
	public abstract boolean parse(char shortArgumentName);

}
