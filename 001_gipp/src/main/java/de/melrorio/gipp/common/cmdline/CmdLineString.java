package de.melrorio.gipp.common.cmdline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A long-only option taking its value as --name=value, optionally limited to a fixed list of
 * values. It may occur several times, and each value is kept in order.
 */
public class CmdLineString extends CmdLineOption {

    private final List<String> values;

    private final List<String> allowed;

    public CmdLineString(String longName, String description) {
        this(longName, description, null);
    }

    public CmdLineString(String longName, String description, String[] valid) {
        // Passing the short marker as the short name makes hasShortName false.
        super(longName, CmdLineParser.SHORT_OPTION_MARKER, description);

        values = new ArrayList<String>();

        if ((valid != null) && (valid.length > 0)) {
            // This is a fixed-size view backed by the caller's array.
            allowed = Arrays.asList(valid);
        } else {
            allowed = new ArrayList<String>();
        }

    }

    @Override
    public String getLongSyntax() {

        if (hasLongName() && (visibility != CmdLineOption.Visibility.HIDDEN)) {
            String syntax = CmdLineParser.LONG_OPTION_MARKER + longName + CmdLineParser.VALUE_MARKER;

            // For example, name "mode" with allowed values {"a", "b"} shows "--mode=a|b".
            if (allowed.size() == 0) {
                syntax += "VALUE";
            } else {
                syntax += allowed.get(0);

                for (int i = 1; i < allowed.size(); i++) {
                    syntax += "|" + allowed.get(i);
                }
            }

            return syntax;
        }

        return "";
    }

    @Override
    public boolean parse(String argument) {

        if (!argument.startsWith(longName)) {
            return false;
        }

        String data;

        // A bare --name is accepted with an empty value. If a list is set, that empty value must
        // also be in it.
        if (longName.equals(argument)) {
            data = "";
        } else {
            String param = argument.substring(longName.length());

            // Text after the name must start with "=". Otherwise this throws instead of returning
            // false, so no later option is offered the argument.
            if (!param.startsWith(CmdLineParser.VALUE_MARKER)) {
                throw new CmdLineException("Missing the '" + CmdLineParser.VALUE_MARKER + "' character between the \""
                + CmdLineParser.LONG_OPTION_MARKER + longName + "\" option and the value part \""
                + argument.substring(longName.length()) + "\".");
            }

            data = param.substring(CmdLineParser.VALUE_MARKER.length());
        }

        if (allowed.size() > 0) {
            boolean valid = false;

            for (String s : allowed) {
                // The check ignores case, but the value is stored as typed, so callers see the
                // user's casing.
                if (data.equalsIgnoreCase(s)) {
                    valid = true;
                }
            }

            if (!valid) {
                throw new CmdLineException("The string '" + data + "' is not allowed as value for the \""
                    + CmdLineParser.LONG_OPTION_MARKER + longName + "\" option."
                    + " Please use a value from the following list instead: " + allowed.toString());
            }
        }

        values.add(data);

        return true;
    }

    @Override
    public boolean parse(char argument) {
        return false;
    }

    /**
     * Retrieve the first value of the command line parameter.
     * If this parameter appears more than once on the command line, all following parameter values
     * can be accessed with the getValue(int valueIndex) methode.
     * 
     * @return The first parameter value from the command line.
     */
    public String getValue() {
        return getValue(0);
    }

    /**
     * @param index The zero based index of the value to return.
     * @return The index-th parameter value from the command line.
     */
    public String getValue(int index) {

        if (!parser.isAlreadyParsed()) {
            parser.parse();
        }

        // This throws IndexOutOfBoundsException when the option occurred fewer than index + 1
        // times. getValue() therefore needs at least one occurrence.
        return values.get(index);
    }

    /**
     * Retrieve all values of the command line parameter.
     * If this parameter appears only once on the command line, the parameter value can be accessed
     * with the getValue() or getValue(0) methode.
     * 
     * @return All parameter values at all appearances on the command line.
     */
    public String[] getValues() {

        if (!parser.isAlreadyParsed()) {
            parser.parse();
        }

        // Each call returns a new array.
        return values.toArray(new String[0]);
    }

}
