package de.melrorio.gipp.common.cmdline;

/**
 * This abstract class represents one command line option. The methods are to be extended for implementing a special
 * kind of argument, such as "string", "int", etc..
 */
public abstract class CmdLineOption implements Comparable<CmdLineOption> {
    /** The long name of an option starts with '=' if the option has no long name. */
    protected final String longName;
    /** The short name of an option is '-' if the option has no short name. */
    protected final char shortName;
    /** A text which describes this option. */
    protected final String description;
    /** A value affecting if this option is visible in the help text. */
    protected Visibility visibility;
    /** An option can occur zero or once, exactly once, ... */
    protected Occurrence multiplicity;
    /** A counter for all occurring values. */
    protected int matchCount;

    /** The order of the options known to a parser is given by the sort index. */
    protected int sortIndex;
    /** A reference to the parser which has added this option to its list of known options. */
    protected CmdLineParser parser;

    /** Indicates how often this option will occur. */
    public static enum Occurrence {
        /** zero or once */
        ZERO_OR_ONCE,
        /** zero or more times */
        ZERO_OR_MORE,
        /** exactly once */
        EXACTLY_ONCE,
        /** one or more times */
        ONCE_OR_MORE
    }

    /**
     * Indicates whether an option is to be listed by its corresponding parser when printing a help or usage message.
     * Options which are involved in maintenance tasks are usually those which you do not wish to list in usage or help
     * texts.
     */
    public static enum Visibility {
        /** The option is not listed by a parser for usage or help messages. */
        HIDDEN,
        /** The option is listed by a parser for usage or help messages. */
        VISIBLE
    }

    /**
     * Creates a new option, initially being in {@link Visibility#VISIBLE} visibility and occurring zero or once.
     * Options which do not need a long name should use '=' for the long name.
     * @param optionLongName new long name of this option or '=' if the option has no long name
     * @param optionShortName new short name of this option or '-' if the option has no short name
     * @param optionDescription new description of this option
     */
    protected CmdLineOption(String optionLongName, char optionShortName, String optionDescription) {
        // Every option starts visible, optional and unregistered. isMatched and matchCount
        // dereference parser, so registerParser must run before either is queried.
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
     * Sets the occurrence value and returns a reference to this object.
     * @param multiplicity indication of how often this option must occur
     * @return a reference to this object
     */
    public CmdLineOption set(Occurrence multiplicity) {
        // Both setters return this so calls can be chained, e.g.
        // set(Occurrence.EXACTLY_ONCE).set(Visibility.HIDDEN).
        this.multiplicity = multiplicity;
        return this;
    }

    /**
     * Sets the visibility value and returns a reference to this object.
     * @param visibility indication about whether to be visible or hidden
     * @return a reference to this object
     */
    public CmdLineOption set(Visibility visibility) {
        this.visibility = visibility;
        return this;
    }

    /** Returns whether or not the corresponding option has occurred. */
    public boolean isMatched() {
        // Parsing happens on the first query only. Later queries reuse matchCount until the parser
        // reports itself unparsed again.
        if(!parser.isAlreadyParsed())
            parser.parse();
        return matchCount > 0;
    }

    /** Returns how often the corresponding option has occurred. */
    public int matchCount() {
        // Same lazy parse as isMatched, so the count is never read before the command line was
        // processed.
        if(!parser.isAlreadyParsed())
            parser.parse();
        return matchCount;
    }

    /**
     * Registers a reference to the parser which has added this option to its list of known options.
     * @param parser parser holding this option
     */
    void registerParser(final CmdLineParser parser) {
        this.parser = parser;
    }

    /**
     * This index is used by the {@link #compareTo(CmdLineOption)} method.
     * @param index new sort index of this option
     */
    void setSortIndex(final int index) {
        sortIndex = index;
    }

    /** Returns whether this option has an associated short name. */
    public boolean hasShortName() {
        // '-' is the marker for no short name, so '-' itself can never be used as a short option.
        return (shortName != '-');
    }

    /** Returns whether this option has an associated long name. */
    public boolean hasLongName() {
        // Any long name beginning with '=' counts as absent, e.g. "=" as well as "=x".
        return !longName.startsWith("=");
    }

    /**
     * Returns an empty string, if the corresponding option is hidden or has no short name either, or returns the short
     * option name with one hyphen, e.g., "-h", otherwise.
     */
    public String getShortSyntax() {
        // A hidden option yields "" even when it has a short name, which keeps it out of usage
        // texts.
        if(hasShortName() && visibility == Visibility.VISIBLE)
            return "-" + shortName;
        return "";
    }

    /**
     * Returns an empty string, if the corresponding option is hidden or has no long name either, or returns the long
     * option name with two hyphens, e.g., "--help", otherwise.
     */
    public String getLongSyntax() {
        // Hidden options yield "" here too, whatever their long name.
        if(hasLongName() && visibility == Visibility.VISIBLE)
            return "--" + longName;
        return "";
    }

    /**
     * Returns the description as it has been given on creating this option or an empty string if the option is hidden.
     */
    public String getDescription() {
        // The description is blanked for hidden options so help output stays consistent with the
        // syntax getters.
        if(visibility == Visibility.VISIBLE)
            return description;
        return "";
    }

    /**
     * Identity is the long name alone. Short name, sort index and visibility are ignored, so two
     * options both named "=" are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        if( !(obj instanceof CmdLineOption) )
            return false;
        final CmdLineOption other = (CmdLineOption)obj;
        return longName.equals(other.longName);
    }

    /**
     * Kept in step with equals so hash-based collections agree with it.
     */
    @Override
    public int hashCode() {
        return longName.hashCode();
    }

    /** Sorts command line options by their {@link #sortIndex} or, if they are equal, by their {@link #longName}. */
    @Override
    public int compareTo(CmdLineOption other) {
        // Null is rejected explicitly as Comparable requires, rather than relying on a later
        // dereference.
        if(other == null)
            throw new NullPointerException();
        long diff = this.sortIndex - other.sortIndex;
        if(diff > 0)
            return 1;
        else if(diff < 0)
            return -1;
        // Equal sort indices fall back to long name order, so options registered with the same
        // index still sort deterministically.
        return longName.compareTo(other.longName);
    }

    /**
     * An implementation producing a value from a string, e.g, converting a string into an integer value.
     * @param value a text to be converted by the subclass
     * @return true if the given value represents a correct option, false otherwise
     */
    public abstract boolean parse(String value);

    /**
     * An implementation producing a value from a single character, e.g, converting '1' into logical YES.
     * @param value a character to be converted by the subclass
     * @return true if the given value represents a correct option, false otherwise
     */
    public abstract boolean parse(char value);
}
