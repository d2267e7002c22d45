package de.melrorio.gipp.common.cmdline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * String option class for command line parsing.
 */
public class CmdLineString extends CmdLineOption {

    /**
     * List of possible values for this CmdLineString. If the size of this list
     * is 0, then any string is allowed.
     */
    private final List<String> allowed;

    /**
     * List of read values for this option. The user can access the values but
     * must not add or remove elements!
     */
    private final List<String> values = new ArrayList<String>();

    /**
     * No list of valid values is passed, so any string is accepted, including an empty one.
     */
    public CmdLineString(final String longName, final String description) {
        this(longName, description, null);
    }

    /**
     * A null or empty valid array also allows any string. A non-empty array is wrapped by
     * Arrays.asList, so the list is fixed-size and backed by the caller's array.
     */
    public CmdLineString(final String longName, final String description, final String[] valid) {
        super(longName, '-', description);
        if ((valid != null) && (valid.length > 0)) {
            allowed = Arrays.asList(valid);
        } else {
            allowed = new ArrayList<String>();
        }
    }

    @Override
    public String getLongSyntax() {
        // Hidden options and options without a long name add nothing to the usage text.
        if (!hasLongName() || (visibility == Visibility.HIDDEN)) {
            return "";
        }

        // Example: longName "mode" with allowed {"fast", "slow"} gives "--mode=fast|slow". With no
        // allowed values it gives "--mode=VALUE".
        String syntax = "--" + longName + "=";
        if (allowed.size() == 0) {
            syntax += "VALUE";
        } else {
            // Print allowed values
            syntax += allowed.get(0);
            for (int i = 1; i < allowed.size(); i++) {
                syntax += "|" + allowed.get(i);
            }
        }

        return syntax;
    }

    @Override
    public boolean parse(final char argument) {
        // This option has no single-character form, so it never claims a short argument.
        return false;
    }

    @Override
    public boolean parse(final String argument) {
        String data;
        // The argument is expected to start with the long name itself, without the leading dashes.
        if (!argument.startsWith(longName)
                || (!longName.equals(argument) && !argument.startsWith(longName + "="))) {
            // Not responsible for this argument!
            return false;
        } else {
            if (!longName.equals(argument)) {
                String param = argument.substring(longName.length());
                if (!param.startsWith("=")) {
                    // Missing "=" char between parameter and data
                    throw new CmdLineException(
                            "Missing the '=' character between the \"--" + longName + "\" option "
                                    + "and the value part \""
                                    + argument.substring(longName.length()) + "\".");
                } else {
                    data = param.substring("=".length());
                }
            } else {
                // A bare option without "=" yields an empty value, which must still pass the
                // allowed-values check below.
                data = "";
            }
        }

        // Check this string data. The string must be in
        // the list of allowed values or the list of allowed
        // values has to be empty.
        if (allowed.size() > 0) {
            boolean valid = false;
            for (String s : allowed) {
                // Matching ignores case, but the value is stored as typed, not in the spelling of
                // the allowed list.
                if (data.equalsIgnoreCase(s)) {
                    valid = true;
                }
            }
            if (!valid) {
                throw new CmdLineException("The string '" + data
                        + "' is not allowed as value for the \"--" + longName
                        + "\" option. Please use a value from the following list instead: "
                        + allowed.toString());
            }
        }

        // Each occurrence of the option appends another value, and repeats are kept in order.
        values.add(data);
        return true;
    }

    /**
     * Get first value (if multiple values were allowed, e.g. because the size of the allowed
     * list was zero, then this returns the first value.)
     *
     * Notice that this force to parse this option if it was not already parsed!
     *
     * @return The parsed value
     */
    public String getValue() {
        return getValue(0);
    }

    /**
     * Return the i'th value (if multiple values were allowed, e.g. because the
     * size of the allowed list was zero.
     *
     * Notice that this force to parse this option if it was not already parsed!
     *
     * @return The i'th parsed value
     */
    public String getValue(final int index) {
        // If we are not parsed yet, then parse now and return
        // the parsed value
        if (!parser.isAlreadyParsed()) {
            parser.parse();
        }
        // This throws IndexOutOfBoundsException when fewer than index + 1 values were given, e.g.
        // getValue() for an option that never appeared.
        return values.get(index);
    }

    /**
     * Get all parsed values. This has nonsense in case of single value if the size of the
     * allowed list is not zero (it's only useful to avoid the size of 0 ;-)).
     *
     * Notice that this force to parse this option if it was not already parsed!
     *
     * @return Array of all String values
     */
    public String[] getValues() {
        // If we are not parsed yet, then parse now and return
        // the parsed values
        if (!parser.isAlreadyParsed()) {
            parser.parse();
        }
        // This returns a new array, which has length 0 when the option never appeared.
        return values.toArray(new String[0]);
    }
}
