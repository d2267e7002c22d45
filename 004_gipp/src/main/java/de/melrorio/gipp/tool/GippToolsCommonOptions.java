/*
 * Builds the command line options that several tools share, each with its name and help text.
 * After parsing, a tool passes the WNRO option back to evalWnroCorrectionOption, which turns its
 * text into a TimeSpan or null. No state is kept between calls, so a tool can register its own
 * copy of any option.
 */
package de.melrorio.gipp.tool;

import de.melrorio.gipp.common.cmdline.CmdLineBoolean;
import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.time.TimeSpan;

import java.util.logging.Logger;

/**
 * Factories of the command line options that several tools share. Each call returns a new option.
 */
public class GippToolsCommonOptions {

    /**
     * Only static factories are offered, so no instance is needed.
     */
    private GippToolsCommonOptions() {
    }

    public static CmdLineString newOutputDirectoryOption() {
        return new CmdLineString("output-dir",
                "Write results to files in this directory instead of the standard output (console).");
    }

    public static CmdLineBoolean newForceOverwriteOption() {
        return new CmdLineBoolean("force-overwrite",
                "If this flag is set, already existing files will be overwritten without mercy!\n"
                + "The default behavior however is NOT to overwrite! Instead an additional copy with "
                + "slightly modified filename will be created.");
    }

    public static CmdLineString newCubeInputFilterOption() {
        // Uses the same name as newMiniseedInputFilterOption; only the help text differs, and it
        // refers to Cube files.
        return new CmdLineString("include-pattern",
                "Only read data from Cube files matching the given pattern. "
                + "Files with names not matching the pattern will be ignored.\n"
                + "Example: To process only files recorded by Cube #123 you could use "
                + "\"--include-pattern='*.123'\". (Don't forget the single quotes when using wildcard "
                + "characters at the command line!)\n"
                + "Hint: There is a predefined pattern for your convenience (\"--include-pattern=GIPP\") "
                + "that can be used to exclude all files not following the common GIPP naming "
                + "convention for Cube files.");
    }

    public static CmdLineString newMiniseedInputFilterOption() {
        // Uses the same name as newCubeInputFilterOption; only the help text differs, and it
        // refers to miniSEED files.
        return new CmdLineString("include-pattern",
                "Only read data from miniSEED files matching the given pattern. "
                + "Files with names not matching the pattern will be ignored.\n"
                + "Example: To process only files with vertical component data you could use "
                + "\"--include-pattern='*.pri0'\". (Don't forget the single quotes when using wildcard "
                + "characters at the command line!)\n"
                + "Hint: There is a predefined pattern for your convenience (\"--include-pattern=GIPP\") "
                + "that can be used to exclude all files not following the common GIPP naming "
                + "convention for miniSEED files.");
    }

    public static CmdLineString newSelectStationOption() {
        return new CmdLineString("select-station",
                "Only process records of stations matching the given name. The wildcards '*' and '?' "
                + "may be used. The option can be given more than once.");
    }

    public static CmdLineString newSelectChannelOption() {
        return new CmdLineString("select-channel",
                "Only process records of channels matching the given name. The wildcards '*' and '?' "
                + "may be used. The option can be given more than once.");
    }

    /**
     * The time format in the help text is only described here; parsing the value is left to the
     * tool that reads it.
     */
    public static CmdLineString newTraceStartOption() {
        return new CmdLineString("trace-start",
                "Begin extracting samples at this time. The format for the time string is "
                + "\"YYYY-MM-DD'T'HH:MM:SS.ssssss\".\n"
                + "Example: To begin reading samples at 1pm on March 27th, 2007 use "
                + "\"--trace-start=2007-03-27T13:00:00\".");
    }

    public static CmdLineString newTraceStopOption() {
        return new CmdLineString("trace-stop",
                "Stop extracting samples at this time. The format for the time string is the same as "
                + "for the \"--trace-start\" option (\"YYYY-MM-DD'T'HH:MM:SS.ssssss\").");
    }

    /**
     * The default appears only in the help text, through its string form, and is not given to the
     * option, so the calling tool must apply it when the option is not matched.
     */
    public static CmdLineString newTraceLengthOption(final TimeSpan defaultLength) {
        return new CmdLineString("trace-length",
                "Stop extracting samples after this time span. The input format is \"SS.ssssss\" and "
                + "is given in seconds. (The default is " + defaultLength + ".)\n"
                + "Example: To extract 5 minutes of data use \"--trace-length=300\".");
    }

    /**
     * As with the trace length, the default offset is only printed in the help text; a default of
     * 0 appears as "0.0".
     */
    public static CmdLineString newTraceOffsetOption(final double defaultOffset) {
        return new CmdLineString("trace-offset",
                "Use this option to shift the beginning of the conversion relative to the start/stop "
                + "time of the requested time window. The input format is \"SS.ssss\" and is given in "
                + "seconds. (The default is " + defaultOffset + ".) The length of the time window is "
                + "not changed.\n"
                + "Example: To convert data beginning 2 seconds before a given trace start time use "
                + "\"--trace-offset=-2\". (Note the minus sign!)");
    }

    public static CmdLineString newWnroCorrectionOption() {
        return new CmdLineString("wnro-correction",
                "Correct the GPS week number rollover (WNRO) by the given number of weeks: 0 for no "
                + "correction, 1024 for one rollover. By default the correction noted in the Cube "
                + "header is used, or it is detected from the GPS time information.");
    }

    /**
     * Evaluates the WNRO correction option.
     *
     * @param log The log of the calling tool.
     * @param option The option as created by {@link #newWnroCorrectionOption()}.
     * @return The correction, or <code>null</code> if it is not given.
     * @throws CmdLineException If the value is not a number of weeks.
     */
    public static TimeSpan evalWnroCorrectionOption(final Logger log, final CmdLineString option)
            throws CmdLineException {
        // Returning null for an unmatched option keeps "not given" apart from an explicit 0, which
        // yields TimeSpan.ZERO.
        if (!option.isMatched()) {
            log.fine("The WNRO correction is taken from the Cube header or detected.");
            return null;
        }

        final long weeks;
        try {
            // Surrounding blanks are trimmed, so " 1024 " is read as 1024; a sign is accepted, so
            // "-1024" gives a negative correction, while "1024.0" fails.
            weeks = Long.parseLong(option.getValue().trim());
        } catch (NumberFormatException e) {
            // The message holds the untrimmed text as the user gave it.
            throw new CmdLineException("The WNRO correction \"" + option.getValue()
                    + "\" is not a number of weeks!");
        }

        // The log entry is written only after the value has parsed, so a value that fails produces
        // no log entry.
        log.info("Applying a WNRO correction of " + weeks + " weeks.");
        // WnroUtil tells the constants apart by identity.
        if (weeks == 0) {
            // Zero weeks maps to the shared ZERO constant rather than a new span.
            return TimeSpan.ZERO;
        }
        // One rollover of 1024 weeks maps to the GPS_EPOCH constant instead of WEEK times 1024,
        // even if both spans are equal.
        if (weeks == 1024) {
            return TimeSpan.GPS_EPOCH;
        }
        // Other counts are scaled from one week. For example, 2048 gives WEEK multiplied by 2048,
        // a new span that matches neither constant by identity.
        return TimeSpan.WEEK.multiply(weeks);
    }
}
