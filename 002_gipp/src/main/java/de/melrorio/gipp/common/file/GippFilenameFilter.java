/*
 * Adds fixed, case-insensitive filename patterns to a RegexFilenameFilter the caller supplies.
 * Each static method adds one pattern and returns the same filter, so calls can be chained to
 * accept several GIPP file types at once. Since accept uses matches(), each pattern must match the
 * whole name.
 */
package de.melrorio.gipp.common.file;

/**
 * Filename filters for GIPP file types.
 */
public class GippFilenameFilter extends RegexFilenameFilter {
    /**
     * One of c, e or r, then sixteen digits, a dot, "pri" or "sec" and one digit, e.g.
     * "c1234123456789012.pri0".
     */
    private static final String GIPP_MSEED_REGEX = "(?i)(c|e|r)\\d{4}\\d{12}\\.(pri|sec)\\d$";
    /**
     * Eight digits, a dot and three digits, e.g. "12345678.123".
     */
    private static final String GIPP_CUBE_REGEX  = "(?i)\\d{8}\\.\\d{3}$";
    /**
     * Eight digits, a dot, a letter and two digits, e.g. "12345678.Q12".
     */
    private static final String GIPP_EVENT_RECORDER_REGEX = "(?i)\\d{8}\\.[a-z]\\d{2}$";

    private GippFilenameFilter() { }

    public static RegexFilenameFilter addCubeFilenameFilter(final RegexFilenameFilter filter) {
        // The assert only runs when assertions are enabled; otherwise a null filter throws
        // NullPointerException at addRegex.
        assert filter != null : "Filename filter argument must not be 'null'!";

        filter.addRegex(GIPP_CUBE_REGEX);
        return filter;
    }

    public static RegexFilenameFilter addEventRecorderFilenameFilter(final RegexFilenameFilter filter) {
        assert filter != null : "Filename filter argument must not be 'null'!";

        filter.addRegex(GIPP_EVENT_RECORDER_REGEX);
        return filter;
    }

    public static RegexFilenameFilter addMseedFilenameFilter(final RegexFilenameFilter filter) {
        assert filter != null : "Filename filter argument must not be 'null'!";

        filter.addRegex(GIPP_MSEED_REGEX);
        return filter;
    }
}
