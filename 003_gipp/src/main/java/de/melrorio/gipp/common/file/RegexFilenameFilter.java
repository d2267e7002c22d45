package de.melrorio.gipp.common.file;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This filter accepts or rejects files which are matching a filename-regex. It can be used for listing files easily.
 */
public class RegexFilenameFilter implements FileFilter, FilenameFilter {

    /**
     * Transforms a wildcard expression with only '*' and '?' into a regular expression, where '*' is replaced by
     * '.*' and '?' is replaced by '.'. Other special regex characters are escaped.
     */
    private static String convertWildcards(final String wildcardRegex) {
        // Example: "*.dat" becomes ".*\.dat" and "data?.txt" becomes "data.\.txt". Characters not
        // listed below, such as '-', pass through unchanged.
        final StringBuilder buffer = new StringBuilder();
        for(final char c: wildcardRegex.toCharArray())
            switch(c) {
                case '*':
                    buffer.append(".*");
                    break;
                case '?':
                    buffer.append(".");
                    break;
                // Special tokens that are to be escaped...
                case '+':
                case '[':
                case ']':
                case '{':
                case '}':
                case '(':
                case ')':
                case '.':
                case '\\':
                case '^':
                case '$':
                case '|':
                    // The backslash makes the regex treat the character literally, so a '.' in a
                    // file name matches only a dot.
                    buffer.append('\\').append(c);
                    break;
                // Otherwise: ordinary characters
                default:
                    buffer.append(c);
            }
        return buffer.toString();
    }

    /** A list of filters applied in a logical-OR like manner. */
    private final List<Pattern> filterList;

    /** Creates a list of filters. */
    public RegexFilenameFilter() {
        filterList = new ArrayList<Pattern>();
    }

    /** Adds a single filter given as a regular expression. */
    public boolean addRegex(String regex) {
        // Null or empty input is refused with false instead of adding a pattern. An invalid regex
        // makes Pattern.compile throw.
        if(regex == null || regex.length() == 0)
            return false;
        return filterList.add(Pattern.compile(regex));
    }

    /** Adds a single filter given in globbing style such as *.dat. */
    public boolean addGlobbing(String files) {
        if(files == null || files.length() == 0)
            return false;
        return addRegex(convertWildcards(files));
    }

    @Override
    public boolean accept(File pathname) {
        if(pathname == null)
            // reject a missing file
            return false;
        // matches() must cover the whole name, not a substring, and only the name is tested, not
        // the path. With no filters added every file is rejected.
        for(Pattern p: filterList)
            if(p.matcher(pathname.getName()).matches())
                // accept if at least one regex matches its name
                return true;
        // else reject on missing acceptance by all filters
        return false;
    }

    @Override
    public boolean accept(File parent, String filename) {
        if(filename == null)
            return false;
        // The parent directory plays no part. Only the bare file name is matched.
        for(Pattern p: filterList)
            if(p.matcher(filename).matches())
                // accept if at least one regex matches its name
                return true;
        // else reject on missing acceptance by all filters
        return false;
    }
}
