package de.melrorio.gipp.common.cmdline;

import de.melrorio.gipp.common.string.PrintStreamFormatter;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A class for command line parsing. It is responsible to handle all command line arguments.
 *
 * <p>This class takes an input command line, attempts to parse it against the known
 * options and collects all remaining arguments.</p>
 *
 * <p>Unix distinguishes between long form parameters and short form parameters. Long form
 * parameters look like <code>--version</code> and short form parameters like
 * <code>-v</code>. Short form parameters are composed from a single character. So many
 * of these can be put behind a single dash
 * <code>&nbsp;-vh&nbsp;</code> <=>
 * <code>&nbsp;-v&nbsp;-h&nbsp;</code>.</p>
 *
 * <p>All information about the known/allowed command line options must be passed to the
 * command line parser before it is run by passing a command line option descriptor. The
 * descriptor objects are automatically added to the internal list thereby. The returned
 * {@link CmdLineOption} may then be asked about a match. See {@link CmdLineOption#isMatched()}.
 * The command line is parsed on the first such request.</p>
 */
public class CmdLineParser
{

	 /** A unix command line option that is read as a single character. Its appearance is indicated with a single dash.
	 */
	protected static final char SHORT_OPTION_MARKER = '-';


	/** A unix command line option has a longer name form, which is indicated with a double dash.
	 */
	protected static final String LONG_OPTION_MARKER = "--";


	/** A command line argument may have a value attached. Then the argument is separated from the value with an equal sign. Example:
	 * <code>--top=5</code>.
	 */
	protected static final String VALUE_MARKER = "=";


	/** Command line arguments are expected in this list. It is filled in the constructor and processed as soon as
	 * {@link #parse()} is run.
	 */
	private final List<String> argumentList;


	/** Indicates whether the command line parser has been run already.
	 */
	private boolean alreadyParsed;


	/** Contains all known command line options that may appear within the command line.
	 */
	private final SortedSet<CmdLineOption> knownOptions;


	private final List<String> nonOptionArgs;

	/** The name of the program.
	 */
	 private String programName;


	 private String programDescription;


	 private String programArguments;


	/** The release string including version and name.
	 */
	 private String programRelease;


	/** These licenses apply to the program.
	 */
	 private String programLicense;


	/** The attribute holds the copyright information string.
	 */
	private String programCopyright;


	/** Construct a new command line parser object.
	 *
	 * @param args The command line arguments given to the program.
	 */
	public CmdLineParser(String[] args) {

		// Allocate memory for intermediate arguments, that will be generated,
		// if command line arguments become passed to the constructor.
		argumentList = new ArrayList<String>(args.length);
		// Ordered by compareTo, that is by the index installOption assigns.
		knownOptions = new TreeSet<CmdLineOption>();
		nonOptionArgs = new ArrayList<String>();

		// The arguments are copied into the list, so later changes to args do not affect parsing.
		// A null args fails above at args.length.
		Collections.addAll(argumentList, args);
		alreadyParsed = false;
		// These setters turn null into "" or ignore it. Starting every field at "" lets the print
		// methods call length() without null checks.
		setProgramName("");
		setProgramArguments("");
		setProgramDescription("");
		setReleaseInfo("");
		setLicenseInfo("");
		setCopyrightInfo("");

	}


	public CmdLineParser(String[] args, String name, String release) {

		// Allocate memory for intermediate arguments, that will be generated,
		// if command line arguments become passed to the constructor.
		argumentList = new ArrayList<String>(args.length);
		knownOptions = new TreeSet<CmdLineOption>();
		nonOptionArgs = new ArrayList<String>();

		Collections.addAll(argumentList, args);
		alreadyParsed = false;
		setProgramName(name);
		setProgramArguments("");
		setProgramDescription("");
		setReleaseInfo(release == null ? "" : release);
		setLicenseInfo("");
		setCopyrightInfo("");

	}

	/**
	 * Null is ignored and keeps the previous value.
	 */
	public void setLicenseInfo(String license) {

		if (license != null)
			programLicense = license;

	}

	public void setCopyrightInfo(String copyright) {

		if (copyright != null)
			programCopyright = copyright;

	}

	/**
	 * Null is stored as "" so length checks in the print methods stay valid.
	 */
	public void setProgramName(String program) {

		if (program == null)
			programName = "";
		else
			programName = program;

	}

	public void setProgramArguments(String argumentInfo) {

		if (argumentInfo == null)
			programArguments = "";
		else
			programArguments = argumentInfo;

	}

	public void setProgramDescription(String description) {

		if (description == null)
			programDescription = "";
		else
			programDescription = description;

	}

	/**
	 * Null is ignored and keeps the previous value.
	 */
	public void setReleaseInfo(String release) {

		if (release != null)
			programRelease = release;

	}

	/** Store the release information (program <=> version <=> build). This helper method filters
	 * the build number from <code>build</code> and constructs a full release information string
	 * along with the other two arguments.
	 *
	 * @param pkgName Name of release.
	 * @param pkgRelease
	 * @param build
	 */
	public void setReleaseInfo(String pkgName, String pkgRelease, String build) {

		//
		// Filter the build number from input text.
		//
		Pattern buildPattern = Pattern.compile("\\b(\\d+\\.*)+\\b");
	      // Takes the first run of digits and dots as the build number; e.g. "gipp", "1.0", "rev
	      // 42" gives "gipp-1.0  (build 42)". A null build throws here.
	      Matcher buildMatcher = buildPattern.matcher(build);

	      StringBuilder temp = new StringBuilder();

	      // Assemble all information into a formatted text block.
	      if (pkgName != null) {
	         temp.append(pkgName);
	      }

	      if (pkgRelease != null) {
	    	  temp.append("-").append(pkgRelease);
	      }

	      if (buildMatcher.find()) {
	    	  temp.append("  ").append(("(build ")).append(buildMatcher.group()).append(")");
	      }

	      // Replaces any release string set earlier, even when all three parts are null.
	      this.programRelease = temp.toString();

	}


	/** Print a formatted text block containing the name of the program, release information
	 * (version & name) and license of the program.
	 *
	 * @param prt The output print stream.
	 */
	public void printReleaseInfo(PrintStream	prt)
	{

		// Only non-empty fields are printed. Each block is preceded by a blank line from the
		// no-text printWrapped overload and indented by 2.
		if ( (programName.length() > 0) && (programRelease.length() > 0) ) {
			PrintStreamFormatter.printWrapped(prt);
			PrintStreamFormatter.printWrapped(prt, 2, programName + "   Release: " + programRelease);
		}

		else if ( (programName.length() > 0) ) {
			PrintStreamFormatter.printWrapped(prt);
			PrintStreamFormatter.printWrapped(prt, 2, programName);
		}

		else if ( (programRelease.length() > 0) ) {
			PrintStreamFormatter.printWrapped(prt);
			PrintStreamFormatter.printWrapped(prt, 2, "Release " + programRelease);
		}

		if (programCopyright.length() > 0) {
	      PrintStreamFormatter.printWrapped(prt);
	      PrintStreamFormatter.printWrapped(prt, 2, programCopyright);
		}

		if (programLicense.length() > 0) {
	      PrintStreamFormatter.printWrapped(prt);
	      PrintStreamFormatter.printWrapped(prt, 2, programLicense);
		}

		PrintStreamFormatter.printWrapped(prt);

	}


	/** Output a formatted text block containing everything you need to know about the current program.
	 *
	 * @param prt 	The output print stream.
	 */
	public void printOnlineHelp(PrintStream	prt)
	{

		if ( (programName.length() > 0) && (programDescription.length() > 0) ) {
			PrintStreamFormatter.printWrapped(prt);
			PrintStreamFormatter.printWrapped(prt, 2, "Name:");
			PrintStreamFormatter.printWrapped(prt);
			PrintStreamFormatter.printWrapped(prt, 4, programName + " -- " + programDescription);
		}

		if (programName.length() > 0) {
			String syntax;
			if (knownOptions.size() > 0)
				syntax = programName + "  [OPTIONS]  " + programArguments;
			else
				syntax = programName + "  " + programArguments;

			PrintStreamFormatter.printWrapped(prt);
			PrintStreamFormatter.printWrapped(prt, 2, "Usage:");
			PrintStreamFormatter.printWrapped(prt);
			// trim drops the trailing spaces left when programArguments is empty.
			PrintStreamFormatter.printWrapped(prt, 4, syntax.trim());
		}

		if (knownOptions.size() > 0) {
			PrintStreamFormatter.printWrapped(prt);
			PrintStreamFormatter.printWrapped(prt, 2, "Options:");
			PrintStreamFormatter.printWrapped(prt);
			for (CmdLineOption option : knownOptions) {

				// Hidden options are skipped, but they still count toward knownOptions.size()
				// above.
				if (option.visibility == CmdLineOption.Visibility.HIDDEN)
					continue;

				if ( option.hasShortName() && option.hasLongName() )
					PrintStreamFormatter.printWrapped(prt, 4, option.getShortSyntax() + ", " + option.getLongSyntax());

				else if ( option.hasShortName() )
					PrintStreamFormatter.printWrapped(prt, 4, option.getShortSyntax());

				else if ( option.hasLongName() )
					PrintStreamFormatter.printWrapped(prt, 4, option.getLongSyntax());

				PrintStreamFormatter.printWrapped(prt, 8, option.getDescription());
				PrintStreamFormatter.printWrapped(prt);

			}
			PrintStreamFormatter.printWrapped(prt, 2, "For further and more detailed information about this program please see the manual.");
			PrintStreamFormatter.printWrapped(prt);
		}
	}


	/** Add a new command line option sub class object to the list of known options.
	 *
	 * @param	descriptor	An instance of a concrete command line option class.
	 *
	 * @throws	CmdLineException	The internal parsing system has already been run once and allows no more registration of
	 * options.
	 * @throws	CmdLineException A <code>null</code> object was added to the command line parser.
	 */
	public CmdLineOption installOption(CmdLineOption descriptor)
	{

		// Options must be installed before the first isMatched, matchCount or getArgumentList
		// call, since any of these runs the parser.
		if (alreadyParsed) throw new CmdLineException("You cannot add more command line options after the command line was already parsed.");
		if (descriptor == null) throw new CmdLineException("A 'null' command line option does not make any sense.");

		descriptor.registerParser(this);
		// The index must be set before add, because the TreeSet places the element by compareTo on
		// insertion. The first option gets 10, the second 20.
		descriptor.registerIndex( (knownOptions.size() + 1) * 10 );
        if (!knownOptions.add(descriptor))
			throw new CmdLineException("The command line option is already in the list of know options.");

        return descriptor;

	}


	public boolean isAlreadyParsed()
	{
		return alreadyParsed;
	}


	/** Use the known parameter list to parse the command line agruments.
	 * After this method is called {@link #isAlreadyParsed()} will return true.
	 *
	 * @throws CmdLineException The command line parser analysed faulty command line input.
	 */
	protected void parse()
		throws CmdLineException
	{

		// Parsing runs at most once, so match counts are never added twice.
		if ( isAlreadyParsed() ) return;

		// Analyse all arguments from the command line that were appended to the standard args string.
		for ( String currArg : argumentList ) {

			//
			// Analyse the option in long form.
			//
			if ( currArg.startsWith(LONG_OPTION_MARKER) ) { // <name>
				// Get argument name by stripping of the '--' characters.
				String argName = currArg.substring(LONG_OPTION_MARKER.length());

				// Match the name against everything that was passed in the initialization section.
				boolean found = false;
				// Options are tried in installation order, and the first one that accepts the name
				// wins.
				for (CmdLineOption option : knownOptions) {
					if (option.parse(argName)) {
						found = true;
						// The count is written directly because the parser and the options share a
						// package.
						option.matchCount++;
						break;
					}
				}

				// One unknown long option aborts the whole parse.
				if (!found)
					throw new CmdLineException("Unknown command line option '" + currArg + "'!  Try option '--help' for "
						+ "a short description of all available options." );

			}

			//
			// Analyse the short form of a command line option.
			//
			else if ( !currArg.isEmpty() && currArg.charAt(0) == SHORT_OPTION_MARKER ) { // -<name>
				// -<opt1><opt2>...<optn>
				// Since multiple short form options may be launched, we must loop here.
				for (int i = 1; i < currArg.length(); ++i) {

					// The current argument character is matched against a registered short string.
					char tempArg = currArg.charAt(i);

					boolean found = false;
					for (CmdLineOption option : knownOptions) {
						if (option.parse(tempArg)) {
							found = true;
							option.matchCount++;
							break;
						}
					}

					// Throw exception if current token was not recognized.
					if (!found)
						throw new CmdLineException("Unknown command line option '-" + tempArg + "' found in '" + currArg + "'!  Try option '-h' for a short "
								+ "description of all available options.");

				}

			}

			//
			// The current argument token is not part of cmd line options. Add it to the non option arguments list.
			//
			else {
				// Only arguments not starting with '-' land here, empty strings included, in
				// command-line order. A lone "-" goes through the short-option branch with no
				// characters and is dropped.
				nonOptionArgs.add(currArg);

			}

		}


		/* ---------------------------------------------------------------------
		 * Check the number of occurrences of every known option.
		 */

		for (CmdLineOption cmdLineOption : knownOptions) {

			// Occurrence limits are checked only after every argument has been counted.
			switch( cmdLineOption.multiplicity ) {
			case ZERO_OR_ONCE :
				// Rejects the second and later occurrences of a once-only option, e.g. "-v -v" or
				// "-vv".
				if ( (cmdLineOption.matchCount == 0) || (cmdLineOption.matchCount == 1) )
					continue;
				else
					throw new CmdLineException("The optional command line argument '" + (cmdLineOption.hasLongName() ? LONG_OPTION_MARKER + cmdLineOption.longName : cmdLineOption.getShortSyntax()) + "' may only be given once. (But "
							+ "the command line contained it " + cmdLineOption.matchCount + " times)");
			default :
				if ( cmdLineOption.matchCount < 0 )
					throw new CmdLineException("Internal command line parser error! Command line parameter '" + LONG_OPTION_MARKER + cmdLineOption.longName + "' was found incredible "
							+ cmdLineOption.matchCount + " times. What is going on here ???");
			}

		}

		// Set only after all arguments and counts passed. A thrown CmdLineException leaves it
		// false.
		alreadyParsed = true;

	}


	/**
	 * Runs the parser if needed and returns the arguments that are not options, in order. The
	 * returned list is the parser's own list, not a copy.
	 */
	public List<String> getArgumentList() {

		if (!isAlreadyParsed())
			parse();

		return nonOptionArgs;

	}

}
