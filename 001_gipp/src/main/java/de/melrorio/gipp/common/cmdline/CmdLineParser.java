package de.melrorio.gipp.common.cmdline;

import de.melrorio.gipp.common.string.PrintStreamFormatter;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Splits the command line into option matches and plain arguments, and prints the help and release
 * texts. Parsing runs at most once, on the first query.
 */
public class CmdLineParser {

    /**
     * Options also use this character as their "no short name" value.
     */
    protected static final char SHORT_OPTION_MARKER = '-';

    protected static final String LONG_OPTION_MARKER = "--";

    protected static final String VALUE_MARKER = "=";

    private final List<String> argumentList;

    private boolean alreadyParsed;

    /**
     * Iteration follows sort index, then long name. The same order decides which option claims an
     * argument.
     */
    private final SortedSet<CmdLineOption> knownOptions;

    /**
     * Arguments that are not options, kept in command-line order.
     */
    private final List<String> nonOptionArgs;

    private String programName;

    private String programDescription;

    private String programArguments;

    private String programRelease;

    private String programLicense;

    private String programCopyright;

    /**
     * Creates a new instance to parse a command line.
     * Initially the short and long name descriptions for the program as well
     * as its release and copyright information will be empty string.
     * 
     * @param args The command line of this program.
     */
    public CmdLineParser(String[] args) {
        argumentList = new ArrayList<String>(args.length);
        knownOptions = new TreeSet<CmdLineOption>();
        nonOptionArgs = new ArrayList<String>();
        Collections.addAll(argumentList, args);

        alreadyParsed = false;

        setProgramName("");
        setProgramArguments("");
        setProgramDescription("");
        setReleaseInfo("");
        setLicenseInfo("");
        setCopyrightInfo("");
    }

    /**
     * Creates a new instance to parse a command line.
     * Initially the full description for the program as well as all
     * copyright and license information will be still empty strings.
     * 
     * @param args The command line of this program.
     * @param name Long name of this program as string.
     * @param release Text describing the version of the program.
     */
    public CmdLineParser(String[] args, String name, String release) {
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
     * Register or update the text describing the license under which the program's code is
     * distributed.
     * 
     * @param license The text describing the license.
     */
    public void setLicenseInfo(String license) {

        if (license == null) {
            programLicense = "";
        } else {
            programLicense = license;
        }
    }

    /**
     * Register or update the text describing the copyright of the program's code.
     * 
     * @param copyright The text describing the copyright.
     */
    public void setCopyrightInfo(String copyright) {

        if (copyright == null) {
            programCopyright = "";
        } else {
            programCopyright = copyright;
        }
    }

    public void setProgramName(String program) {

        if (program == null) {
            programName = "";
        } else {
            programName = program;
        }
    }

    public void setProgramArguments(String argumentInfo) {

        if (argumentInfo == null) {
            programArguments = "";
        } else {
            programArguments = argumentInfo;
        }
    }

    /**
     * Register or update the text describing the short description of the program.
     * 
     * @param description The text describing the program.
     */
    public void setProgramDescription(String description) {

        if (description == null) {
            programDescription = "";
        } else {
            programDescription = description;
        }
    }

    /**
     * Register or update the text describing the release or version of the
     * program's code.
     * 
     * @param release The text describing the release.
     */
    public void setReleaseInfo(String release) {

        // A null leaves the previous value in place, unlike the other setters, which fall back to
        // "".
        if (release != null) {
            programRelease = release;
        }
    }

    /**
     * Register or update the text describing the release or version of the
     * program's code.
     * 
     * @param pkgName The name of the program package which contains this program.
     * @param pkgRelease The release or version of the full program package.
     */
    public void setReleaseInfo(String pkgName, String pkgRelease) {

        // The name and release are joined with a dash: "tool" and "2.0" give "tool-2.0", and a
        // null name with "2.0" gives "-2.0".
        StringBuilder temp = new StringBuilder();

        if (pkgName != null) {
            temp.append(pkgName);
        }

        if (pkgRelease != null) {
            temp.append("-").append(pkgRelease);
        }

        programRelease = temp.toString();
    }

    /**
     * Get a text describing the release or version of the current program.
     * 
     * @return A text describing the release or version of the current program.
     */
    public String getReleaseInfo() {

        assert programRelease != null : "The release information must not be 'null'!";

        return programRelease;
    }

    /**
     * Write all available version and legal information about this program.
     * The content written to the print stream will be framed with an extra
     * newline before and after the actual body text.
     * 
     * @param prt The print stream to write the release information to.
     */
    public void printReleaseInfo(PrintStream prt) {

        if ((programName.length() > 0) && (programRelease.length() > 0)) {
            PrintStreamFormatter.printWrapped(prt);
            PrintStreamFormatter.printWrapped(prt, 2, programName + "   Release: " + programRelease);
        } else if (programName.length() > 0) {
            PrintStreamFormatter.printWrapped(prt);
            PrintStreamFormatter.printWrapped(prt, 2, programName);
        } else if (programRelease.length() > 0) {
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

    /**
     * Write a short description of all command line options known to this
     * instance.
     * The format of the text is a documentation style layout. The content
     * written to the print stream will be framed with an extra newline before
     * and after the actual body text.
     * 
     * @param prt The print stream to write the release information to.
     */
    public void printOnlineHelp(PrintStream prt) {

        if ((programName.length() > 0) && (programDescription.length() > 0)) {
            PrintStreamFormatter.printWrapped(prt);
            PrintStreamFormatter.printWrapped(prt, 2, "Name:");
            PrintStreamFormatter.printWrapped(prt);
            PrintStreamFormatter.printWrapped(prt, 4, programName + " -- " + programDescription);
        }

        if (programName.length() > 0) {
            String syntax;

            if (knownOptions.size() > 0) {
                syntax = programName + "  [OPTIONS]  " + programArguments;
            } else {
                syntax = programName + " " + programArguments;
            }

            PrintStreamFormatter.printWrapped(prt);
            PrintStreamFormatter.printWrapped(prt, 2, "Usage:");
            PrintStreamFormatter.printWrapped(prt);
            // trim drops the trailing spaces left when no argument text was set.
            PrintStreamFormatter.printWrapped(prt, 4, syntax.trim());
        }

        if (knownOptions.size() > 0) {
            PrintStreamFormatter.printWrapped(prt);
            PrintStreamFormatter.printWrapped(prt, 2, "Options:");
            PrintStreamFormatter.printWrapped(prt);

            // The list of known options is sorted by their sort index values. As a result we can
            // now print the options in much the same order as they
            // where added to this instance.

            for (CmdLineOption option : knownOptions) {

                if (option.visibility == CmdLineOption.Visibility.HIDDEN) {
                    continue;
                }

                if (option.hasShortName() && option.hasLongName()) {
                    PrintStreamFormatter.printWrapped(prt, 4, option.getShortSyntax() + ", " + option.getLongSyntax());
                } else if (option.hasShortName()) {
                    PrintStreamFormatter.printWrapped(prt, 4, option.getShortSyntax());
                } else if (option.hasLongName()) {
                    PrintStreamFormatter.printWrapped(prt, 4, option.getLongSyntax());
                }

                PrintStreamFormatter.printWrapped(prt, 8, option.getDescription());
                PrintStreamFormatter.printWrapped(prt);
            }

            PrintStreamFormatter.printWrapped(prt, 2,
                "For further and more detailed information about this program please see the manual.");
            PrintStreamFormatter.printWrapped(prt);
        }
    }

    /**
     * Add a new option to this command line instance.
     * 
     * @param option The new option to add to this instance. A 'null' value is not allowed!
     */
    public CmdLineOption registerOption(CmdLineOption option) {

        // Default indexes continue after the explicit ones: with four options already known, the
        // next one gets 150. If two indexes collide, the options are ordered by long name.
        int defaultSortIndex = 100 + (knownOptions.size() + 1) * 10;

        return registerOption(option, defaultSortIndex);
    }

    /**
     * Add a new option to this command line instance.
     * 
     * @param option The new option to add to this instance. A 'null' value is not allowed!
     * @param sortIndex A sort key for the add option. Options are sorted in increasing order
     *            according to this index value in all messages to the user.
     */
    public CmdLineOption registerOption(CmdLineOption option, int sortIndex) {

        // Options added after parsing would never see the arguments, so registration is refused.
        if (alreadyParsed) {
            throw new CmdLineException(
                "You cannot add more command line options after the command line was already parsed.");
        }

        if (option == null) {
            throw new CmdLineException("A 'null' command line option does not make any sense.");
        }

        option.registerParser(this);
        // The index must be set before add, because the TreeSet places and compares options by it.
        option.setSortIndex(sortIndex);

        // add returns false when an option with the same sort index and long name is already
        // known.
        if (!knownOptions.add(option)) {
            throw new CmdLineException("The command line option is already in the list of know options.");
        }

        return option;
    }

    public boolean isAlreadyParsed() {
        return alreadyParsed;
    }

    /**
     * Find all valid options and all other arguments in the current command line.
     * 
     * @throws CmdLineException Thrown, if an unknown argument was found on the command line or a
     *             known option was given multiple times.
     */
    protected void parse() throws CmdLineException {

        if (isAlreadyParsed()) {
            // A simple optimisation in the case this command line instance
            // already has parsed the command line.

            return;
        }

        for (String arg : argumentList) {
            // First we are looking for long name command line options and their
            // value parts.

            if (arg.startsWith(LONG_OPTION_MARKER)) {
                // The argument, without its "--", is offered to each option in sort order. The
                // first option whose parse returns true takes it.
                boolean processed = false;
                String stripped = arg.substring(LONG_OPTION_MARKER.length());

                for (CmdLineOption option : knownOptions) {
                    if (option.parse(stripped)) {
                        processed = true;
                        option.matchCount++;
                        break;
                    }
                }

                if (!processed) {
                    throw new CmdLineException("Unknown command line option '" + arg
                        + "'!  Try option '--help' for a short description of all available options.");
                }

                continue;
            }

            // A single "-" groups short flags, so "-vh" counts as -v plus -h. Every character must
            // be claimed by some option, or parsing fails.
            if (arg.length() > 0 && arg.charAt(0) == SHORT_OPTION_MARKER) {
                for (int offset = 1; offset < arg.length(); offset++) {
                    boolean processed = false;
                    char tag = arg.charAt(offset);

                    for (CmdLineOption option : knownOptions) {
                        if (option.parse(tag)) {
                            processed = true;
                            option.matchCount++;
                            break;
                        }
                    }

                    if (!processed) {
                        throw new CmdLineException("Unknown command line option '-" + tag + "' found in '" + arg
                            + "'!  Try option '-h' for a short description of all available options.");
                    }
                }

                continue;
            }

            // Everything else hasn't been recognised by the options. So it
            // must be one of the extra parameters to the program.

            nonOptionArgs.add(arg);
        }

        // Check the number of occurrence for each option. Detect "forbidden"
        // multiple occurrences.

        for (CmdLineOption option : knownOptions) {
            // Only ZERO_OR_ONCE limits the count here. Every other occurrence kind accepts any
            // non-negative count, including zero.
            switch (option.multiplicity) {
            case ZERO_OR_ONCE:
                if ((option.matchCount == 0) || (option.matchCount == 1)) {
                    break;
                }

                throw new CmdLineException("The optional command line argument '" + LONG_OPTION_MARKER
                    + option.longName + "' may only be given once."
                    + " (But the command line contained it " + option.matchCount + " times)");

            default:
                if (option.matchCount >= 0) {
                    break;
                }

                throw new CmdLineException("Internal command line parser error!"
                    + " Command line parameter '" + LONG_OPTION_MARKER + option.longName
                    + "' was found incredible " + option.matchCount
                    + " times. What is going on here ???");
            }
        }

        // This is set only after every check has passed, so an exception leaves the parser marked
        // as unparsed.
        alreadyParsed = true;
    }

    /**
     * Returns the list of command line parameters that were not valid command line options.
     * The ordering of the strings corresponds to the order in which they appeared
     * on the command line.
     * 
     * @return The list of command line parameters that were not valid command line options.
     *         The ordering of the strings corresponds to the order in which they appeared
     *         on the command line.
     */
    public List<String> getArgumentList() {

        if (!isAlreadyParsed()) {
            parse();
        }

        // This returns the internal list, so changes made by a caller are seen by later calls.
        return nonOptionArgs;
    }

}
