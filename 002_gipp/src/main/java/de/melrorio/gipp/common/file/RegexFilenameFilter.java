package de.melrorio.gipp.common.file;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Class which implements both FileFilter and FilenameFilter interface to filter
 * all files or filenames based on regular expressions provided to th eprogram.
 */
public class RegexFilenameFilter implements FileFilter, FilenameFilter {

    /**
     * This is a list of filters used to check if a filename string matches the current filter. This
     * list is mainly used internally and get's only accessed via the public accept() method.
     */
    private final List<Pattern> filterList = new ArrayList<Pattern>();

    /**
     * Add a regular expression to the filter set. The added regex is added to the internal
     * filter list which is used by the accept methods later.
     * @param regex A regular expression, e.g. <tt>.+\.cube</tt>.
     * @return whether element could be added or not.
     */
    public boolean addRegex(final String regex) {
        // Null or empty patterns are refused with false. An invalid pattern throws
        // PatternSyntaxException from Pattern.compile.
        if ((regex == null) || (regex.length() == 0)) {
            return false;
        }

        // Patterns are alternatives: a name is accepted when any one of them matches.
        return filterList.add(Pattern.compile(regex));
    }

    /**
     * Add a filename globbing, e.g. "*.cube" instead of ".*\.cube" to
     * work in some way more simple but naturally less powerful than general regex expressions.
     *
     * @param globbing A globbing string containing special "wildcards" like the '*' sign or a
     *      question mark. Globbing wildcards are converted to the equivalent regular expressions.
     * @return true supplied globbing argument could be added to internal filter list, otherwise
     *      it returns false.
     */
    public boolean addGlobbing(final String globbing) {
        if ((globbing == null) || (globbing.length() == 0)) {
            return false;
        } else {
            // Example: "*.cube" becomes ".*\.cube", and "data?.txt" becomes "data.\.txt".
            return addRegex(convertWildcards(globbing));
        }
    }

    /**
     * Helper method to convert file globbing to equivalent implementation in Java-Regex terms.
     * @param wildcardRegex The globbing input string to convert to regex.
     * @return The string with converted globbing expressions.
     */
    private static String convertWildcards(final String wildcardRegex) {
        StringBuilder buffer = new StringBuilder();
        // A backslash is escaped like the other special characters, so a globbing cannot use it to
        // escape a wildcard.
        for (char c : wildcardRegex.toCharArray()) {
            switch (c) {
                case '*' :
                    buffer.append(".*");
                    break;
                case '?' :
                    buffer.append(".");
                    break;
                // Fall through to escape/quote the following characters.
                case '+' :
                case '.' :
                case '\\':
                case '(' :
                case ')' :
                case '{' :
                case '}' :
                case '[' :
                case ']' :
                case '|' :
                case '^' :
                case '$' :
                    // Escape any (potential) regex character to quote it as literal constant.
                    buffer.append('\\').append(c);
                    break;
                // Letters and characters such as '-' need no escaping, since '[' is always escaped
                // and no character class can be opened.
                default:
                    // Character is no special regex char, just append it as-is.
                    buffer.append(c);
                    break;
            }
        }
        return buffer.toString();
    }

    /**
     * This code allows this class to be used as filter for <code>File.listFiles</code>.
     *
     * @see java.io.FileFilter#accept(java.io.File)
     */
    @Override
    public boolean accept(final File pathname) {
        for (Pattern p : filterList) {
            // Only the last name component is tested, never the directory part. matches() requires
            // the whole name to match. With no patterns added, every file is rejected.
            if (p.matcher(pathname.getName()).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * This code allows this class to be used as filter for <code>File.list</code> method.
     *
     * @see java.io.FilenameFilter#accept(java.io.File, String)
     */
    @Override
    public boolean accept(final File file, final String filename) {
        for (Pattern p : filterList) {
            // The same rule applies here, and the directory argument is not consulted.
            if (p.matcher(filename).matches()) {
                return true;
            }
        }
        return false;
    }
}
