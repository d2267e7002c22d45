package de.melrorio.gipp.common.cmdline;

/**
 * Base class for all kinds of command line options.
 *
 */
public abstract class CmdLineOption implements Comparable<CmdLineOption> {

    public enum Occurrence {

        ZERO_OR_ONCE, ZERO_OR_MORE, EXACTLY_ONCE, ONCE_OR_MORE;
    }

    public enum Visibility {

        HIDDEN, VISIBLE;
    }

    /**
     * A long name starting with "=" means "no long name". The long name is also the identity used
     * by equals and hashCode.
     */
    protected final String longName;

    /**
     * The value '-' means "no short name"; see hasShortName.
     */
    protected final char shortName;

    protected final String description;

    protected Visibility visibility;

    protected Occurrence multiplicity;

    /**
     * CmdLineParser.parse increments this directly for each matching argument.
     */
    protected int matchCount;

    /**
     * The parser sets this on registration. It orders the options in the parser's sorted set and
     * in the help output.
     */
    protected int sortIndex;

    protected CmdLineParser parser;

    /**
     * Initialise the super class with collected data. This super class is only responsible for
     * storing the data.
     * 
     * @param optionLongName The name of this option's long option name.
     * @param optionShortName The name of this option's short option name.
     * @param optionDescription The description string for this option.
     */
    protected CmdLineOption(String optionLongName, char optionShortName, String optionDescription) {

        longName = optionLongName;
        shortName = optionShortName;
        description = optionDescription;

        visibility = Visibility.VISIBLE;
        multiplicity = Occurrence.ZERO_OR_ONCE;
        parser = null;
        sortIndex = 0;
        matchCount = 0;
    }

    /**
     * Returns this, so the call can be chained after registerOption.
     */
    public CmdLineOption set(Occurrence multiplicity) {
        this.multiplicity = multiplicity;

        return this;
    }

    public CmdLineOption set(Visibility visibility) {
        this.visibility = visibility;

        return this;
    }

    /**
     * Test if this command line option was matched by the command line.
     * 
     * @return True if this option appeared on the command line, otherwise false.
     */
    public boolean isMatched() {

        // Parsing is lazy: the first query parses the whole command line. The option must be
        // registered first, because parser stays null until then.
        if (!parser.isAlreadyParsed()) {
            parser.parse();
        }

        return matchCount > 0;
    }

    /**
     * Give the number of matches for this option on the command line.
     * 
     * @return Number of matches on the command line.
     */
    public int matchCount() {

        if (!parser.isAlreadyParsed()) {
            parser.parse();
        }

        return matchCount;
    }

    void registerParser(CmdLineParser parser) {
        this.parser = parser;
    }

    void setSortIndex(int index) {
        this.sortIndex = index;
    }

    public boolean hasShortName() {
        return shortName != '-';
    }

    public boolean hasLongName() {
        return !longName.startsWith("=");
    }

    /**
     * Hidden options yield empty syntax and an empty description.
     */
    public String getShortSyntax() {

        if (hasShortName() && (visibility == Visibility.VISIBLE)) {
            return "-" + shortName;
        }

        return "";
    }

    public String getLongSyntax() {

        if (hasLongName() && (visibility == Visibility.VISIBLE)) {
            return "--" + longName;
        }

        return "";
    }

    public String getDescription() {

        if (visibility == Visibility.VISIBLE) {
            return description;
        }

        return "";
    }

    /**
     * Process the white space separated list of parameters on the command line.
     * 
     * @param argument The command line parameter text (without "--" prefix)
     * @return True if the argument was processed by this instance; Otherwise false.
     */
    public abstract boolean parse(String argument);

    /**
     * Process the white space separated list of parameters on the command line.
     * 
     * @param argument The command line parameter text (without "-" prefix)
     * @return True if the argument was processed by this instance; Otherwise false.
     */
    public abstract boolean parse(char argument);

    @Override
    public boolean equals(Object obj) {

        if (this == obj) return true;
        if (!(obj instanceof CmdLineOption)) return false;

        CmdLineOption other = (CmdLineOption) obj;

        // Both objects will always have a unique long option name. So we can
        // safely use this identifier for testing for flat out equality.

        return longName.equals(other.longName);
    }

    @Override
    public int hashCode() {
        return longName.hashCode();
    };

    @Override
    public int compareTo(CmdLineOption other) {

        if (other == null) {
            throw new NullPointerException();
        }

        // Options are ordered by sort index, then by long name. The parser's TreeSet uses this
        // order both for iteration and for detecting duplicates.
        long diff = sortIndex - other.sortIndex;

        if (diff > 0) {
            return 1;
        } else if (diff < 0) {
            return -1;
        } {
            // The sort index is identical. So lets just sort by the long option names.
            // Since the long names must be unique, it is guaranteed to get a proper result out of
            // it.

            return longName.compareTo(other.longName);
        }
    }

}
