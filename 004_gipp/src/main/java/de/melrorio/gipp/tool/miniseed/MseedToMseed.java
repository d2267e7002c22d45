/*
 * Reads miniSEED records from the files or directories named on the command line, or from standard
 * input when none are named, edits their header fields through an ordered list of condition/action
 * rules, and writes them out again as miniSEED. main fixes the call order: shared options, then
 * the rule file, then the single command-line rule, which is inserted ahead of the file rules,
 * then output and input options, and finally run. The option handlers store their results in
 * instance fields. run reads those fields while it applies every rule to each record and hands the
 * record to a MiniseedTraceWriter, which is replaced whenever a record cannot be appended. main
 * turns failures into distinct process exit codes.
 */
package de.melrorio.gipp.tool.miniseed;

import de.melrorio.gipp.common.cmdline.CmdLineBoolean;
import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineOption;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.file.GippFilenameFilter;
import de.melrorio.gipp.common.file.RegexFilenameFilter;
import de.melrorio.gipp.common.file.SortByExtension;
import de.melrorio.gipp.common.file.SortedFileSet;
import de.melrorio.gipp.common.seis.miniseed.EncodingFormat;
import de.melrorio.gipp.common.seis.miniseed.IntegrityException;
import de.melrorio.gipp.common.seis.miniseed.MiniseedException;
import de.melrorio.gipp.common.seis.miniseed.MiniseedTraceWriter;
import de.melrorio.gipp.common.seis.miniseed.Record;
import de.melrorio.gipp.common.seis.miniseed.UnsupportedException;
import de.melrorio.gipp.common.time.InvalidDateException;
import de.melrorio.gipp.common.time.ParserException;
import de.melrorio.gipp.common.time.Stopwatch;
import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;
import de.melrorio.gipp.tool.GippToolsApplication;
import de.melrorio.gipp.tool.GippToolsCommonOptions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance lives for the whole run. The constructor registers options with the inherited
 * cmdLineParser, the handle methods turn matched options into fields and into EditingRule objects
 * in jobList, and run consumes them, so the handlers must be called before run.
 */
public class MseedToMseed extends GippToolsApplication {

    // Condition and Action Fields
    protected enum Key {
        /**
         * Names the record header field that a Condition tests or an Action changes; the rule
         * builders below pass one of these together with the option or rule-file column that
         * supplies the value.
         */
        RECORD_NUMBER,

        STATION, //          --match-station, --set-station
        CHANNEL, //          --match-channel, --set-channel
        NETWORK, //          --match-network, --set-network
        LOCATION, //         --match-location, --set-location

        SAMPLE_RATE, //      --equals-sample-rate
        SAMPLE_PERIOD, //    --equals-sample-period
        TIMING_QUALITY, //   --equals-timing-quality, --less-than-timing-quality, --more-than-timing-quality, --set-timing-quality

        START_TIME, //       --before-time, --after-time, --shift-time, --bugfix-edr-start-time
        STOP_TIME,
    }

    // ValueMatch conditions
    protected enum Operator {
        /**
         * Comparison chosen when a numeric or time condition is built. addNumericCondition accepts
         * only EQUALS, SMALLER and GREATER, and addTimingCondition only the four time operators;
         * any other value makes them throw UnsupportedOperationException.
         */
        MATCH, //-- REGEX match text
        EQUALS, //-- "== X"
        GREATER, //-- "> X"
        SMALLER, //-- "< X"
        BEFORE, //-- "< Time" ("--before-time")
        BEFORE_OR_AT, //-- "<= Time"
        AFTER, //-- "> Time"
        AFTER_OR_AT, //-- ">= Time" ("--after-time")
    }

    /**
     * In the rule file, a condition column holding this string adds no condition, so that field is
     * not tested for the rule.
     */
    private static final String WILDCARD_CONDITION = "*";
    /**
     * In the rule file, an action column holding this string leaves the field unchanged; it has
     * the same text as the wildcard, but in the action columns it is checked only after
     * RESET_ACTION.
     */
    private static final String NOP_ACTION = "*";
    /**
     * Compared case-insensitively, so reset or Reset also work, both in rule-file action columns
     * and in the set-station, set-channel, set-network, set-location and set-timing-quality
     * options; it produces an Action.Reset for that field.
     */
    private static final String RESET_ACTION = "RESET";

    // define command line options for MseedToMseed
    private final CmdLineString outputDirOption = GippToolsCommonOptions.newOutputDirectoryOption();
    private final CmdLineBoolean forceOverwriteOption = GippToolsCommonOptions.newForceOverwriteOption();

    /** Concatenate miniSEED output files to as few files as possible. */
    private final CmdLineBoolean forceConcatenateOption = new CmdLineBoolean(
            "force-concat", "Concatenate the miniSEED output creating as few "
                    + "new files as possible. This means that a new miniSEED "
                    + "output file is only started when there is a (data) "
                    + "discontinuity in the miniSEED input. "
                    + "Without discontinuity the converted data is simply "
                    + "appended to the current file.\n"
                    + "By default however, a new miniSEED output file is "
                    + "created for every single input file as well as "
                    + "in the case of a discontinuity.");

    /**
     * handleOutputOptions upper-cases this value and tests only its prefix, so BIG-ENDIAN and BIG
     * both give big endian; NATIVE becomes ByteOrder.nativeOrder() of the running JVM.
     */
    private final CmdLineString outputByteOrderOption = new CmdLineString(
            "byte-order", "Set the byte order of the miniSEED output. "
                    + "Use the values BIG-ENDIAN or LITTLE-ENDIAN to use the "
                    + "respective byte order. The argument NATIVE automatically "
                    + "changes the byte order to the byte order of the currently "
                    + "used platform (e.g. little endian on Intel PCs and big "
                    + "endian on Sun SPARC machines).\n"
                    + "Note: This command line option always applies to all "
                    + "records at the same time!",
                    new String[] { "BIG-ENDIAN", "LITTLE-ENDIAN", "NATIVE" });

    /**
     * handleOutputOptions reads this as a long and rounds it up to the next power of two, e.g.
     * 1000 becomes 1024 with a warning.
     */
    private final CmdLineString outputRecordSizeOption = new CmdLineString(
            "record-size", "Set the record size of the miniSEED output. "
                    + "The record size is given in bytes and must be a power of "
                    + "two value (e.g. 512, 1024, 2048, ...)\n"
                    + "Note: This command line option always applies to all records "
                    + "at the same time!");

    /**
     * handleOutputOptions maps the upper-cased value: FLOAT-32 to IEEE_FLOAT, FLOAT-64 to
     * IEEE_DOUBLE and the others to the EncodingFormat of the same name.
     */
    private final CmdLineString outputEncodingOption = new CmdLineString(
            "encoding", "Set the encoding scheme of the miniSEED output.\n"
                    + "Note: This command line option always applies to all records "
                    + "at the same time!",
                    new String[] { "STEIM-1", "STEIM-2", "INT-32", "FLOAT-32", "FLOAT-64" });

    /**
     * Registered to allow repeats. Each occurrence adds one glob pattern, and the word GIPP in any
     * letter case adds the predefined filename pattern instead.
     */
    private final CmdLineString inputFilterOption = GippToolsCommonOptions.newMiniseedInputFilterOption();

    /**
     * With this set, run still reads every record and applies all rules, but creates no writer,
     * writes nothing and counts no records or samples.
     */
    private final CmdLineBoolean dryRunOption = new CmdLineBoolean(
            "dry-run", "Perform a trial run with no changes and modifications "
                    + "made to the file system whatsoever "
                    + "(and, of course, no miniSEED output).\n"
                    + "Hint: This command line option is used best in conjunction "
                    + "with the '--verbose' option, so you can see what would "
                    + "happen if it were not a trial run.");

    /**
     * The named file supplies one rule per ten-column line, parsed by parseRuleFile; these rules
     * run after the command-line rule.
     */
    private final CmdLineString ruleFileOption = new CmdLineString(
            "rules", "Use the table contained in the given file to define "
                    + "additional editing rules. "
                    + "Please see the manual for a description of the table layout.");

    // matching conditions
    private final CmdLineString matchStationOption = new CmdLineString(
            "match-station", "Condition. "
                    + "Only modify miniSEED records with matching "
                    + "\"station id\".");

    private final CmdLineString matchChannelOption = new CmdLineString(
            "match-channel", "Condition. "
                    + "Only modify miniSEED records with matching "
                    + "\"channel id\".");

    private final CmdLineString matchLocationOption = new CmdLineString(
            "match-location", "Condition. "
                    + "Only modify miniSEED records with matching "
                    + "\"location id\".");

    private final CmdLineString matchNetworkOption = new CmdLineString(
            "match-network", "Condition. "
                    + "Only modify miniSEED records with matching "
                    + "\"network id\".");

    /**
     * Like the other numeric conditions, this value goes through Integer.parseInt, so only whole
     * numbers are accepted; a value such as 0.5 is rejected as a command-line error.
     */
    private final CmdLineString equalsSampleRateOption = new CmdLineString(
            "equals-sample-rate", "Condition. "
                    + "Only modify miniSEED records of the given \"sampling rate\" "
                    + "(given in samples per second).\n"
                    + "(Hint: Use '--equals-sample-period' for cases where the "
                    + "sample rate is smaller than one sample per second.)");

    private final CmdLineString equalsSamplePeriodOption = new CmdLineString(
            "equals-sample-period", "Condition. "
                    + "Only modify miniSEED records of the given "
                    + "\"sampling period\" (given in seconds between samples).\n"
                    + "(Hint: Use '--equals-sample-rate' in cases where the time "
                    + "between samples is smaller than one second.)");


    /**
     * The three timing-quality conditions are parsed as integers with no range check, and all
     * three may be given together; each adds its own condition to the same rule.
     */
    private final CmdLineString equalsTimingQualityOption = new CmdLineString(
            "equals-timing-quality", "Condition. "
                    + "Only modify miniSEED records with "
                    + "\"timing quality\" equaling the given value "
                    + "(range 0 to 100).");
    private final CmdLineString lessThanTimingQualityOptions = new CmdLineString(
            "less-than-timing-quality", "Condition. "
                    + "Only modify miniSEED records with "
                    + "\"timing quality\" less than the given value "
                    + "(range 0 to 100).");
    private final CmdLineString moreThanTimingQualityOptions = new CmdLineString(
            "more-than-timing-quality", "Condition. "
                    + "Only modify miniSEED records with "
                    + "\"timing quality\" more than the given value "
                    + "(range 0 to 100).");

    /**
     * handleRuleOptions builds a strict BEFORE condition on START_TIME from this value.
     */
    private final CmdLineString beforeTimeOption = new CmdLineString(
            "before-time", "Condition. "
                    + "Only modify miniSEED records with a \"start time\" before "
                    + "or at precisely the given value.");

    /**
     * handleRuleOptions builds an AFTER_OR_AT condition on START_TIME from this value, so a record
     * starting exactly at the given time matches.
     */
    private final CmdLineString afterTimeOption = new CmdLineString(
            "after-time", "Condition. "
                    + "Only modify miniSEED records with a \"start time\""
                    + " after the given value.");

    // set value actions
    private final CmdLineString setStationOption = new CmdLineString(
            "set-station", "Action. "
                    + "Set the \"station id\". (Up to five characters long!)");

    private final CmdLineString setChannelOption = new CmdLineString(
            "set-channel", "Action. "
                    + "Set the \"channel id\". (Up to three characters long!)");

    private final CmdLineString setLocationOption = new CmdLineString(
            "set-location", "Action. "
                    + "Set the \"location id\". (Up to two characters long!)");

    private final CmdLineString setNetworkOption = new CmdLineString(
            "set-network", "Action. "
                    + "Set the \"network id\". (Up to two characters long!)");

    /**
     * Besides RESET, addSetTimingQualityAction accepts BAD, stored as 1, GOOD, stored as 100, and
     * otherwise a whole number from 0 to 100.
     */
    private final CmdLineString setTimingQualityOption = new CmdLineString(
            "set-timing-quality", "Action. "
                    + "Set the \"timing quality\" value. (Range 0..100)");

    // value modifiers
    private final CmdLineString shiftStartTimeOption = new CmdLineString(
            "shift-time", "Action. "
                    + "Shift the \"start time\" of the miniSEED record by the "
                    + "given time span. The time shift is given in seconds. "
                    + "Negative numbers will shift the start time towards "
                    + "earlier times.)");

    /**
     * Both bug-fix options take no argument and are registered with HIDDEN visibility. When
     * present, each adds one fixed Action to the command-line rule.
     */
    private final CmdLineBoolean bugfixStartTimeOption = new CmdLineBoolean(
            "bugfix-edr-start-time", "Action. "
                    + "Correct possibly erroneous \"start times\" of miniSEED "
                    + "records that were recorded by EDRs running a buggy firmware. "
                    + "See program documentation for more details!\n"
                    + "WARNING !!! It is not save at all to apply this \"BugFix Action\" "
                    + "to data that is not affected by the (historic) EDR firmware bug! "
                    + "It probably will irreversible screw up your start times!");

    private final CmdLineBoolean bugfixWeekNumberRolloverOption = new CmdLineBoolean(
            "bugfix-gps-epoch", "Action. "
                    + "Correct possibly erroneous \"start times\" of miniSEED "
                    + "records that were caused by an unhandled GPS week number "
                    + "rollover. See documentation for more details!\n"
                    + "WARNING !!! It is not save at all to apply this \"BugFix "
                    + "Action\" to data that is not affected by the GPS week "
                    + "number rollover problem! It possibly will screw up your "
                    + "start times!");

    /**
     * Ordered rules applied to every record in run. Rule-file rules are appended in file order,
     * and the single command-line rule is inserted at index 0, so it executes first and later
     * rules see its changes.
     */
    List<EditingRule> jobList = new ArrayList<EditingRule>();
    /**
     * null when no output directory is given; it is then passed as null to
     * MiniseedTraceWriter.newFromMiniseed, and handleOutputOptions reports output to standard
     * output in that case.
     */
    private File outputDir;
    private boolean forceOverwrite;
    private boolean forceConcatenate;
    /**
     * null means setByteOrder is never called on a new writer.
     */
    private ByteOrder outputByteOrder;
    /**
     * -1, or any value not above zero, means setRecordSize is never called on a new writer;
     * otherwise holds a power of two.
     */
    private int outputRecordSize;
    /**
     * null means setEncoding is never called on a new writer.
     */
    private EncodingFormat outputEncoding;
    /**
     * null means every input path is accepted; otherwise holds the glob and GIPP patterns from the
     * include option.
     */
    private RegexFilenameFilter inputFilter;
    private boolean dryRun = false;

    /**
     * Sets the output fields to their do-not-change defaults and registers every option with the
     * inherited parser; no argument is examined until main calls the handle methods.
     */
    public MseedToMseed(String[] cmdLineArgs) {
        super(cmdLineArgs);

        outputDir = null;
        forceOverwrite = false;
        forceConcatenate = false;
        outputByteOrder = null;
        outputRecordSize = -1;
        outputEncoding = null;
        inputFilter = null;

        // register input/output command line options
        cmdLineParser.registerOption(dryRunOption);
        cmdLineParser.registerOption(outputDirOption);
        cmdLineParser.registerOption(forceOverwriteOption);
        cmdLineParser.registerOption(forceConcatenateOption);
        cmdLineParser.registerOption(outputByteOrderOption);
        cmdLineParser.registerOption(outputRecordSizeOption);
        cmdLineParser.registerOption(outputEncodingOption);
        // Allowing zero or more occurrences is what lets getValues() in handleInputOptions return
        // several patterns.
        cmdLineParser.registerOption(inputFilterOption).set(CmdLineOption.Occurrence.ZERO_OR_MORE);

        // register editing rule command line options
        cmdLineParser.registerOption(ruleFileOption);
        cmdLineParser.registerOption(matchChannelOption);
        cmdLineParser.registerOption(matchStationOption);
        cmdLineParser.registerOption(matchNetworkOption);
        cmdLineParser.registerOption(matchLocationOption);
        cmdLineParser.registerOption(equalsSampleRateOption);
        cmdLineParser.registerOption(equalsSamplePeriodOption);
        cmdLineParser.registerOption(lessThanTimingQualityOptions);
        cmdLineParser.registerOption(equalsTimingQualityOption);
        cmdLineParser.registerOption(moreThanTimingQualityOptions);
        cmdLineParser.registerOption(afterTimeOption);
        cmdLineParser.registerOption(beforeTimeOption);
        cmdLineParser.registerOption(setStationOption);
        cmdLineParser.registerOption(setChannelOption);
        cmdLineParser.registerOption(setNetworkOption);
        cmdLineParser.registerOption(setLocationOption);
        cmdLineParser.registerOption(setTimingQualityOption);
        cmdLineParser.registerOption(shiftStartTimeOption);
        cmdLineParser.registerOption(bugfixStartTimeOption).set(CmdLineOption.Visibility.HIDDEN);
        cmdLineParser.registerOption(bugfixWeekNumberRolloverOption).set(CmdLineOption.Visibility.HIDDEN);

        cmdLineParser.setProgramName("mseed2mseed");
        cmdLineParser.setProgramDescription("modify miniSEED header fields");
        cmdLineParser.setProgramArguments("[miniSEED-FILE|DIRECTORY]...");
    }

    /**
     * Entry point: runs the handlers in a fixed order and then run, turning any exception into a
     * logged message and an exit code.
     */
    public static void main(String[] args) {
        MseedToMseed mseed2mseed = new MseedToMseed(args);
        try {
            mseed2mseed.handleCommonOptions();
            mseed2mseed.handleGippToolOptions();
            // parseRuleFile must come before handleRuleOptions, because the latter inserts its
            // rule at index 0 of the list the former fills. handleInputOptions must come before
            // run, because run reads inputFilter.
            mseed2mseed.parseRuleFile();
            mseed2mseed.handleRuleOptions();
            mseed2mseed.handleOutputOptions();
            mseed2mseed.handleInputOptions();
            mseed2mseed.run();
        } catch (CmdLineException e) {
            mseed2mseed.logThrowable(e);
            // Exit codes: 64 for command-line errors, 65 for integrity and time errors, 74 for I/O
            // errors, 70 when memory runs out and 99 for anything else. Some handlers also call
            // System.exit(64) or System.exit(65) themselves.
            System.exit(64);
        } catch (IntegrityException | TimeException e) {
            mseed2mseed.logThrowable(e);
            System.exit(65);
        } catch (IOException e) {
            mseed2mseed.logThrowable(e);
            System.exit(74);
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; the final
            // catch would not see it.
            mseed2mseed.log.severe("Ran out of memory! Please reduce the amount of "
                    + "miniSEED input to process or (better) increase the JRE heap space.");
            System.exit(70);
        } catch (Exception e) {
            // Catch all "unexpected" errors
            mseed2mseed.logThrowable(e);
            System.exit(99);
        }
    }

    /**
     * Adds a MatchText condition that holds the raw option value as the pattern for the given
     * field. Returns the result of List.add when the option was given and false otherwise; the
     * callers ignore the result.
     */
    private boolean addTextMatchCondition(List<Condition> conditions,
            CmdLineString option, Key headerField) {
        // matching conditions add...
        if (option.isMatched()) {
            String regex = option.getValue();
            Condition condition = new Condition.MatchText(headerField, regex);
            log.fine("Found condition: '" + condition + "'");
            return conditions.add(condition);
        }
        return false;
    }

    /**
     * Parses the option value as an int and wraps it in EqualNumber, SmallerNumber or LargerNumber
     * according to comparison. A value that is not an integer, such as 12.5, is rethrown as a
     * CmdLineException naming the option, which main turns into exit code 64.
     */
    private boolean addNumericCondition(List<Condition> conditions,
            CmdLineString option, Key headerField, Operator comparison) {
        // matching conditions add...
        if (option.isMatched()) {
            try {
                int value = Integer.parseInt(option.getValue());
                Condition condition;
                switch (comparison) {
                case EQUALS:
                    condition = new Condition.EqualNumber(headerField, value);
                    break;
                case SMALLER:
                    condition = new Condition.SmallerNumber(headerField, value);
                    break;
                case GREATER:
                    condition = new Condition.LargerNumber(headerField, value);
                    break;
                default:
                    throw new UnsupportedOperationException("Comparison operator "
                            + comparison + " was not implemented yet!");
                }
                log.fine("Found condition: '" + condition + "'");
                return conditions.add(condition);
            } catch (NumberFormatException e) {
                throw new CmdLineException("The argument ('" + option.getValue()
                        + "') that was given in option '"
                        + option.getLongSyntax()
                        + "' must be an integer number!", e);
            }
        }
        return false;
    }

    /**
     * Parses the value with TimeMoment.parse and builds one of the four time conditions. A
     * TimeException from parsing becomes a CmdLineException that shows an example of the expected
     * format.
     */
    private boolean addTimingCondition(List<Condition> conditions,
            CmdLineString option, Key headerField, Operator comparison) {
        // matching conditions add...
        if (option.isMatched()) {
            try {
                TimeMoment time = TimeMoment.parse(option.getValue());
                // The 1950 cutoff only triggers a warning; the condition is built from the given
                // time either way.
                if (time.before(new TimeMoment.Builder().date(1950, 1, 1).build())) {
                    log.warning("The given time is before 1 Jan 1950, "
                            + "which is probably not what you want! "
                            + "Typing error? Anyway, your wish is my command...");
                }
                Condition condition;
                switch (comparison) {
                case BEFORE:
                    condition = new Condition.BeforeTime(headerField, time);
                    break;
                case BEFORE_OR_AT:
                    condition = new Condition.BeforeOrAtTime(headerField, time);
                    break;
                case AFTER:
                    condition = new Condition.AfterTime(headerField, time);
                    break;
                case AFTER_OR_AT:
                    condition = new Condition.AfterOrAtTime(headerField, time);
                    break;
                default:
                    throw new UnsupportedOperationException("Comparison operator "
                            + comparison + " was not implemented yet!");
                }
                log.fine("Found condition: '" + condition + "'");
                return conditions.add(condition);
            } catch (TimeException e) {
                throw new CmdLineException("Invalid time argument ('"
                        + option.getValue()
                        + "'). Please use a correctly formatted and existing "
                        + "date/time string (e.g. \"2007-03-27T13:00:00\").", e);
            }
        }
        return false;
    }

    /**
     * Turns the option value into Action.Reset when it is RESET in any letter case, and otherwise
     * into Action.SetText with the value as typed; this method does no length check.
     */
    private boolean addSetTextAction(List<Action> actions,
            CmdLineString option, Key headerField) {
        if (option.isMatched()) {
            String value = option.getValue();
            Action action;
            if (value.equalsIgnoreCase(RESET_ACTION)) {
                action = new Action.Reset(headerField);
            } else {
                action = new Action.SetText(headerField, value);
            }
            log.fine("Found    action: '" + action + "'");
            return actions.add(action);
        }
        return false;
    }

    /**
     * Maps the set-timing-quality value to an action: RESET gives Reset, BAD gives 1, GOOD gives
     * 100, and anything else must parse as a byte in 0..100.
     */
    private boolean addSetTimingQualityAction(List<Action> actions) {
        if (setTimingQualityOption.isMatched()) {
            Action action;
            if (setTimingQualityOption.getValue().equalsIgnoreCase(RESET_ACTION)) {
                action = new Action.Reset(Key.TIMING_QUALITY);
            } else if (setTimingQualityOption.getValue().equalsIgnoreCase("BAD")) {
                action = new Action.SetTimingQuality((byte) 1);
            } else if (setTimingQualityOption.getValue().equalsIgnoreCase("GOOD")) {
                action = new Action.SetTimingQuality((byte) 100);
            } else {
                byte value;
                try {
                    // Byte.parseByte rejects anything outside -128..127, so 150 fails here, while
                    // 101 parses and is caught by the range test below; both paths report the same
                    // message.
                    value = Byte.parseByte(setTimingQualityOption.getValue());
                } catch (NumberFormatException e) {
                    throw new CmdLineException("Invalid timing quality value ('"
                            + setTimingQualityOption.getValue()
                            + "'). Timing quality must be in the range from 0 "
                            + "(bad) to 100 (maximum accuracy).", e);
                }
                if (value < 0 || value > 100) {
                    throw new CmdLineException("Invalid timing quality value ('"
                            + setTimingQualityOption.getValue()
                            + "'). Timing quality must be in the range from 0 "
                            + "(bad) to 100 (maximum accuracy).");
                }
                action = new Action.SetTimingQuality(value);
            }
            log.fine("Found    action: '" + action + "'");
            return actions.add(action);
        }
        return false;
    }

    /**
     * Builds a ShiftTime action from a sign and a TimeSpan. A leading '+' or '-' is stripped and
     * becomes the sign (+1 or -1) before the rest is parsed, and a value with no sign counts as
     * positive. A TimeException is rethrown as a CmdLineException.
     */
    private boolean addTimeActions(List<Action> actions) {
        if (shiftStartTimeOption.isMatched()) {
            try {
                String value = shiftStartTimeOption.getValue();
                Action action;
                // Example: '-2.5' becomes ShiftTime(-1, TimeSpan.parse("2.5")), while '2.5' and
                // '+2.5' both become ShiftTime(+1, TimeSpan.parse("2.5")).
                switch (value.charAt(0)) {
                case '+':
                    action = new Action.ShiftTime(+1, TimeSpan.parse(value.substring(1)));
                    break;
                case '-':
                    action = new Action.ShiftTime(-1, TimeSpan.parse(value.substring(1)));
                    break;
                default:
                    action = new Action.ShiftTime(+1, TimeSpan.parse(value));
                    break;
                }
                log.fine("Found    action: '" + action + "'");
                return actions.add(action);
            } catch (TimeException e) {
                throw new CmdLineException("Invalid '--shift-time' argument. "
                        + e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * The caller creates the action instance whether or not the option was given; it is added to
     * the list only when the option matched.
     */
    private boolean addBugFixActions(List<Action> actionList,
            CmdLineOption cmdLineOption, Action bugfixAction) {
        if (cmdLineOption.isMatched()) {
            log.fine("Found    action: '" + bugfixAction + "'");
            return actionList.add(bugfixAction);
        }
        return false;
    }

    /**
     * Validates the include patterns and builds inputFilter, which handleFileArguments later hands
     * to SortedFileSet.
     */
    private void handleInputOptions() {
        // --- Handle input options ---

        // Make sure that we do not read from STDIN *and* filter
        // files based on their names...
        if (cmdLineParser.getArgumentList().isEmpty() && inputFilterOption.isMatched()) {
            // With no arguments, run reads standard input, which has no file names for a filter to
            // test, so this combination is refused.
            throw new CmdLineException(
                            "Cannot apply the '--include-pattern' option when "
                            + "reading from standard input! "
                            + "Please give at least one miniSEED file or "
                            + "directory as argument to read from or drop the "
                            + "'--include-pattern' option altogether.");
        }

        // Handle filter options
        if (inputFilterOption.isMatched()) {
            inputFilter = new RegexFilenameFilter();
            for (String pattern : inputFilterOption.getValues()) {
                // The word GIPP in any letter case is a keyword, not a glob; any other value is
                // added as a globbing pattern, and several patterns can be combined in one filter.
                if (pattern.equalsIgnoreCase("GIPP")) {
                    GippFilenameFilter.addMseedFilenameFilter(inputFilter);
                    log.info("Processing files with a filename matched by the predefined "
                            + "\"GIPP miniSEED filename\" pattern.");
                } else {
                    inputFilter.addGlobbing(pattern);
                    log.info("Processing files with a filename "
                            + "that matches the '" + pattern + "' pattern.");
                }
            }
        } else {
            // do not filter file names
            inputFilter = null;
            log.fine("No (include) filename pattern is applied.");
        }
    }

    /**
     * Checks option combinations, then fills dryRun, forceOverwrite, forceConcatenate, outputDir,
     * outputByteOrder, outputRecordSize and outputEncoding. Invalid byte order, record size or
     * encoding values end the program here with System.exit(64) rather than by throwing.
     */
    private void handleOutputOptions() {
        // Make sure the '--force-overwrite' and '--force-concatenate' options
        // are only used in conjunction with the '--output-dir' option.
        if (!outputDirOption.isMatched()) {
            // Overwriting and concatenating only concern files in an output directory, so without
            // --output-dir either flag is a command-line error.
            if (forceOverwriteOption.isMatched()) {
                throw new CmdLineException("The '--force-overwrite' option is "
                        + "only allowed in conjunction with the "
                        + "'--output-dir=DIR' option.");
            } else if (forceConcatenateOption.isMatched()) {
                throw new CmdLineException("The '--force-concat' option is "
                        + "only allowed in conjunction with the "
                        + "'--output-dir=DIR' option.");
            }
        }

        // --- Handle output options ---

        // Special processing for "trial run" options...
        if (dryRunOption.isMatched()) {
            dryRun = true;
            log.info("Running in \"trial mode\". "
                    + "No changes or modifications will be made whatsoever!");
        }

        // Setup output directory
        if (forceOverwriteOption.isMatched()) {
            forceOverwrite = true;
            log.info("Already existing files will be overwritten!");
        } else {
            forceOverwrite = false;
            log.fine("Already existing files will NOT be overwritten.");
        }

        if (forceConcatenateOption.isMatched()) {
            forceConcatenate = true;
            log.info("Concatenate the miniSEED output in as few files as possible.");
        } else {
            forceConcatenate = false;
            log.fine("Create a new miniSEED output file for every single input file.");
        }

        if (outputDirOption.isMatched()) {
            outputDir = new File(outputDirOption.getValue());
            // The directory must already exist and be writable; it is not created here. outputDir
            // is set back to null before throwing.
            if (!outputDir.isDirectory() || !outputDir.canWrite()) {
                outputDir = null;
                throw new CmdLineException("Cannot write miniSEED files to '"
                        + outputDirOption.getValue()
                        + "'. Does this directory exist and if yes, is it writable?");
            } else {
                log.info("All resulting miniSEED files will be written to the '"
                        + outputDir.getPath() + "' directory.");
            }
        } else {
            outputDir = null;
            log.fine("All results will be written to \"standard output\" (console).");
        }

        // setup miniSEED output byte order
        if (outputByteOrderOption.isMatched()) {
            String order = outputByteOrderOption.getValue().toUpperCase();
            if (order.startsWith("BIG")) {
                outputByteOrder = ByteOrder.BIG_ENDIAN;
            } else if (order.startsWith("LITTLE")) {
                outputByteOrder = ByteOrder.LITTLE_ENDIAN;
            } else if (order.startsWith("NATIVE")) {
                outputByteOrder = ByteOrder.nativeOrder();
            } else {
                log.severe("Unknown byte order format '"
                        + order
                        + "'. Please use one of \"BIG-ENDIAN\", \"LITTLE-ENDIAN\" "
                        + "or \"NATIVE\" instead.");
                // Exits at once, so the log line below is never reached with a null
                // outputByteOrder.
                System.exit(64);
            }
            log.info("The miniSEED output will be in " + outputByteOrder.toString() + " byte order.");
        } else {
            outputByteOrder = null;
            log.fine("MiniSEED byte order will not be changed.");
        }

        // setup miniSEED output record size
        if (outputRecordSizeOption.isMatched()) {
            // A non-numeric value makes Long.parseLong throw NumberFormatException, which is not
            // caught or converted here, so main reports it through its general catch with exit
            // code 99.
            long size = Long.parseLong(outputRecordSizeOption.getValue());
            // Rounds up to the next power of two through the base-2 logarithm: for 1000, log2 is
            // about 9.97, the ceiling is 10, and the record size becomes 1 << 10 = 1024, which
            // logs the warning below.
            byte exponent = (byte) Math.round(Math.ceil(Math.log(size) / Math.log(2)));
            outputRecordSize = (1 << exponent);

            // The range checks run after the rounding but test the raw size. Only values from 65
            // up to 2^30 pass; anything else ends the program with exit code 64.
            if (size <= 64) {
                log.severe("A MiniSEED record must be at least 64 bytes long.");
                System.exit(64);
            }
            if (size > (1 << 30)) {
                log.severe("Cannot allocate memory for a MiniSEED record of this size. "
                        + "Please use a smaller record size.");
                System.exit(64);
            }
            // Compares the rounded size with the raw value, so any size that is not already a
            // power of two is reported as increased.
            if (outputRecordSize != size) {
                log.warning("The miniSEED record size must be a power of two. "
                        + "Increasing record size to " + outputRecordSize
                        + " bytes for all output!");
            } else {
                log.info("The miniSEED output will use " + outputRecordSize
                        + " byte long records.");
            }
        } else {
            outputRecordSize = -1;
            log.fine("MiniSEED record size will not be changed.");
        }

        // setup miniSEED output encoding format
        if (outputEncodingOption.isMatched()) {
            String codec = outputEncodingOption.getValue().toUpperCase();
            // The switch runs on the upper-cased value, so lower-case spellings such as steim-2
            // are accepted too.
            switch (codec) {
            case "STEIM-1":
                outputEncoding = EncodingFormat.STEIM_1;
                break;
            case "STEIM-2":
                outputEncoding = EncodingFormat.STEIM_2;
                break;
            case "INT-32":
                outputEncoding = EncodingFormat.INT_32;
                break;
            case "FLOAT-32":
                outputEncoding = EncodingFormat.IEEE_FLOAT;
                break;
            case "FLOAT-64":
                outputEncoding = EncodingFormat.IEEE_DOUBLE;
                break;
            default:
                log.severe("Unknown encoding format '"
                        + codec
                        + "'. Please use one of \"STEIM-1\", \"STEIM-2\", "
                        + "\"INT-32\", \"FLOAT-32\" or \"FLOAT-64\" instead.");
                System.exit(64);
                break;
            }
            log.info("The miniSEED output will use " + outputEncoding + ".");
        } else {
            outputEncoding = null;
            log.fine("MiniSEED data encoding will not be changed.");
        }
    }

    /**
     * Gathers every condition and action option from the command line into the two lists of one
     * EditingRule. No rule is added when neither list has entries; a rule with only conditions or
     * only actions is still added.
     */
    private void handleRuleOptions() throws CmdLineException {
        // Add single/additional job from command line
        log.fine("Searching command line for additional miniSEED editing rule.");
        List<Action> actionList = new ArrayList<Action>();
        List<Condition> conditionList = new ArrayList<Condition>();

        // matching conditions
        addTextMatchCondition(conditionList, matchStationOption, Key.STATION);
        addTextMatchCondition(conditionList, matchChannelOption, Key.CHANNEL);
        addTextMatchCondition(conditionList, matchNetworkOption, Key.NETWORK);
        addTextMatchCondition(conditionList, matchLocationOption, Key.LOCATION);
        addNumericCondition(conditionList, equalsSampleRateOption, Key.SAMPLE_RATE, Operator.EQUALS);
        addNumericCondition(conditionList, equalsSamplePeriodOption, Key.SAMPLE_PERIOD, Operator.EQUALS);
        addNumericCondition(conditionList, equalsTimingQualityOption, Key.TIMING_QUALITY, Operator.EQUALS);
        addNumericCondition(conditionList, lessThanTimingQualityOptions, Key.TIMING_QUALITY, Operator.SMALLER);
        addNumericCondition(conditionList, moreThanTimingQualityOptions, Key.TIMING_QUALITY, Operator.GREATER);
        // On the command line the lower time bound uses AFTER_OR_AT and the upper one strict
        // BEFORE, so a start time equal to the after-time value passes and one equal to the
        // before-time value does not.
        addTimingCondition(conditionList, afterTimeOption, Key.START_TIME, Operator.AFTER_OR_AT);
        addTimingCondition(conditionList, beforeTimeOption, Key.START_TIME, Operator.BEFORE);

        // actions
        addSetTextAction(actionList, setStationOption, Key.STATION);
        addSetTextAction(actionList, setChannelOption, Key.CHANNEL);
        addSetTextAction(actionList, setNetworkOption, Key.NETWORK);
        addSetTextAction(actionList, setLocationOption, Key.LOCATION);
        addSetTimingQualityAction(actionList);
        addTimeActions(actionList);

        // bug fixes
        addBugFixActions(actionList, bugfixStartTimeOption, new Action.FixEdrStartTime());
        addBugFixActions(actionList, bugfixWeekNumberRolloverOption, new Action.FixGpsEpoch());

        // Prepending a new Job at the front of the list ensures that this job
        // is processed first before the Jobs read from the rule file(s).
        if (conditionList.isEmpty() && actionList.isEmpty()) {
            log.fine("No miniSEED header modification was defined at the command line.");
        } else {
            EditingRule job = new EditingRule(conditionList, actionList);
            log.info("Prepending editing rule '" + job + "' to the to-do list.");
            // Index 0 puts this rule ahead of every rule from the rule file, which parseRuleFile
            // has already appended by the time this runs. The logged rule and the stored one are
            // separate objects built from the same two lists.
            jobList.add(0, new EditingRule(conditionList, actionList));
        }
    }

    /**
     * Reads the rule file line by line and appends one EditingRule per valid line to jobList, in
     * file order. A time column that cannot be parsed ends the whole parse by propagating the
     * parser's exception. A missing file becomes a CmdLineException, and other read errors
     * propagate as IOException.
     */
    private void parseRuleFile() throws IOException, CmdLineException,
            ParserException, InvalidDateException {
        // Handle rule file
        if (!ruleFileOption.isMatched()) {
            log.fine("No rule file is used.");
            return;
        }
        BufferedReader ruleReader = null;
        try {
            // Try to open rule file
            File ruleFile = new File(ruleFileOption.getValue());
            ruleReader = new BufferedReader(new FileReader(ruleFile));
            log.fine("Rule file is '" + ruleFile.getAbsolutePath() + "'.");

            // Parse lines from the rule file
            int lineNumber = 0;
            String line;
            while ((line = ruleReader.readLine()) != null) {
                lineNumber++;
                log.fine("Line #" + lineNumber + "  Analyzing '" + line + "'");
                // eliminate space-only and comment lines
                line = line.trim();
                // trim runs first, so whitespace-only lines are empty here, and spaces before a
                // leading '#' still mark a comment line.
                if (line.isEmpty()) {
                    // skip empty line
                    continue;
                }
                // Everything from the first '#' on is dropped, so a field cannot contain '#'; for
                // example 'ABC * * * * * XYZ * * * # note' keeps only the ten fields.
                int commentPos = line.indexOf('#');
                if (commentPos == 0) {
                    // skip comment line
                    continue;
                } else if (commentPos > 0) {
                    // cut off trailing part of commented line
                    line = line.substring(0, commentPos);
                }
                // Splitting on runs of whitespace lets any mix of spaces and tabs separate
                // columns. Whitespace left at the end after cutting a comment adds no extra
                // column, because String.split drops trailing empty strings.
                String column[] = line.split("\\s+");
                // A rule needs all ten columns, with '*' in unused ones; a line with nine or
                // eleven columns is skipped.
                if (column.length != 10) {
                    log.warning("Line #" + lineNumber
                            + "  Unknown format! Ten columns are expected. "
                            + "This line will be ignored and skipped!");
                } else {
                    // Column layout: 0 to 3 match station, channel, network and location, 4 and 5
                    // bound the start time, and 6 to 9 set station, channel, network and location.
                    // For example 'ABC * * * * * XYZ * * *' gives one MatchText(STATION, ABC)
                    // condition and one SetText(STATION, XYZ) action.
                    List<Condition> conditionList = new ArrayList<Condition>();
                    List<Action> actionList = new ArrayList<Action>();
                    // Convert rule file string items to conditions and actions...
                    if (!column[0].equalsIgnoreCase(WILDCARD_CONDITION)) {
                        conditionList.add(new Condition.MatchText(Key.STATION, column[0]));
                    } //else ignore this entry...
                    if (!column[1].equalsIgnoreCase(WILDCARD_CONDITION)) {
                        conditionList.add(new Condition.MatchText(Key.CHANNEL, column[1]));
                    } //else ignore this entry...
                    if (!column[2].equalsIgnoreCase(WILDCARD_CONDITION)) {
                        conditionList.add(new Condition.MatchText(Key.NETWORK, column[2]));
                    } //else ignore this entry...
                    if (!column[3].equalsIgnoreCase(WILDCARD_CONDITION)) {
                        conditionList.add(new Condition.MatchText(Key.LOCATION, column[3]));
                    } //else ignore this entry...
                    if (!column[4].equalsIgnoreCase(WILDCARD_CONDITION)) {
                        // Columns 4 and 5 build strict AfterTime and BeforeTime conditions,
                        // whereas --after-time on the command line builds AfterOrAtTime.
                        conditionList.add(new Condition.AfterTime(Key.START_TIME, TimeMoment.parse(column[4])));
                    } //else ignore this entry...
                    if (!column[5].equalsIgnoreCase(WILDCARD_CONDITION)) {
                        conditionList.add(new Condition.BeforeTime(Key.START_TIME, TimeMoment.parse(column[5])));
                    } //else ignore this entry...
                    // RESET is tested before the no-op '*', and any other text becomes a SetText
                    // with the column value as written.
                    if (column[6].equalsIgnoreCase(RESET_ACTION)) {
                        actionList.add(new Action.Reset(Key.STATION));
                    } else if (!column[6].equalsIgnoreCase(NOP_ACTION)) {
                        actionList.add(new Action.SetText(Key.STATION, column[6]));
                    } //else ignore this entry...
                    if (column[7].equalsIgnoreCase(RESET_ACTION)) {
                        actionList.add(new Action.Reset(Key.CHANNEL));
                    } else if (!column[7].equalsIgnoreCase(NOP_ACTION)) {
                        actionList.add(new Action.SetText(Key.CHANNEL, column[7]));
                    } //else ignore this entry...
                    if (column[8].equalsIgnoreCase(RESET_ACTION)) {
                        actionList.add(new Action.Reset(Key.NETWORK));
                    } else if (!column[8].equalsIgnoreCase(NOP_ACTION)) {
                        actionList.add(new Action.SetText(Key.NETWORK, column[8]));
                    } //else ignore this entry...
                    if (column[9].equalsIgnoreCase(RESET_ACTION)) {
                        actionList.add(new Action.Reset(Key.LOCATION));
                    } else if (!column[9].equalsIgnoreCase(NOP_ACTION)) {
                        actionList.add(new Action.SetText(Key.LOCATION, column[9]));
                    } //else ignore this entry...

                    // Add the read rule to the rest of this program's job list
                    EditingRule rule = new EditingRule(conditionList, actionList);
                    log.fine("Line #" + lineNumber + "  Adding rule '" + rule + "'.");
                    // Appending keeps file order, which is the order in which run applies these
                    // rules after the command-line rule.
                    jobList.add(new EditingRule(conditionList, actionList));
                }
            }
        } catch (FileNotFoundException e) {
            // rethrow exception...
            throw new CmdLineException("Cannot find the file '"
                    + ruleFileOption.getValue() + "'. "
                    + "Please verify that the file exist and is it readable?", e);
        } finally {
            // Make sure the rule read is always closed
            FileUtils.flushClose(ruleReader);
        }
        // Counts only rule-file rules, because handleRuleOptions has not yet added the
        // command-line rule when this line runs.
        log.info("Finished reading the rule file. Found " + jobList.size() + " editing rules.");
    }

    /**
     * Builds the set of inputs, sorted by SortByExtension and filtered by inputFilter, which may
     * be null. An empty result is logged as severe but still returned, so run then processes
     * nothing and logs zero totals.
     */
    private SortedFileSet handleFileArguments() {
        SortedFileSet inputList = new SortedFileSet(new SortByExtension(), inputFilter);
        if (cmdLineParser.getArgumentList().isEmpty()) {
            // Read from STDIN
            log.info("Reading miniSEED data from \"standard input\".");
            // run tells this entry apart from real files by comparing it with the same token.
            inputList.add(SortedFileSet.STANDARD_INPUT_TOKEN);
        } else {
            // Read from file(s)...
            log.info("Building list of input files..");
            for (String name : cmdLineParser.getArgumentList()) {
                File file = new File(name);
                // Names that do not exist are skipped with a warning rather than failing, so one
                // typo does not stop the other inputs.
                if (file.exists()) {
                    inputList.add(file);
                } else {
                    log.warning("File or directory '" + name + "' given at the "
                            + "command line does not exist! Maybe a typing error?");
                }
            }
        }
        if (inputList.isEmpty()) {
            log.severe("No suitable input files found.");
        } else {
            log.info("Found " + inputList.size() + " file(s) to process.");
        }

        return inputList;
    }

    /**
     * Processes the inputs in set order, record by record: drop empty data records, apply all
     * rules, and, unless in dry-run mode, append the record to the current writer, opening a new
     * writer when needed. A MiniseedException or IOException on one file is logged and processing
     * continues with the next file. An UnsupportedException ends the program with exit code 65.
     */
    @Override
    protected void run() throws IOException {
        // start the total runtime stopwatch
        Stopwatch totalRunTime = new Stopwatch();
        long totalSampleCount = 0;
        long totalRecordCount = 0;

        InputStream inStream = null;

        MiniseedTraceWriter outWriter = null;

        // current is replaced only after a record has been handed to a writer and counted; dropped
        // records and dry-run records leave it to be filled again by the next read.
        Record current = new Record();

        // Go through the file list and start processing miniSEED record by
        // record...
        SortedFileSet inputList = handleFileArguments();
        for (File inFile : inputList) {
            try {
                // Standard input is used directly without extra buffering, while each real file is
                // checked for readability and non-zero length before it is opened.
                if (inFile.equals(SortedFileSet.STANDARD_INPUT_TOKEN)) {
                    inStream = System.in;
                } else {
                    if (!inFile.canRead()) {
                        log.warning("File '" + inFile.getName() + "' is not "
                                + "readable! File permissions?");
                        continue;
                    }
                    if (inFile.length() == 0) {
                        log.warning("File '" + inFile.getName()
                                + "' is zero bytes long!");
                        continue;
                    }
                    // open file for reading
                    inStream = new BufferedInputStream(new FileInputStream(inFile));
                }

                // Without --force-concat the previous writer is closed at every new input file, so
                // records from two input files never share an output file, even when the data
                // would be continuous.
                if (!forceConcatenate) {
                    // Start a new output not concatenated to a previous result
                    FileUtils.flushClose(outWriter);
                    outWriter = null;
                }
                // read returns -1 at end of stream, which ends this input; decoding problems
                // surface as the exceptions caught below.
                while (current.read(inStream) != -1) {
                    log.fine("Processing record '" + current + "'.");

                    // The zero-sample test leaves ASCII records alone, so only data records
                    // without samples are dropped, and they are dropped before any rule runs on
                    // them.
                    if (current.getCodec() != EncodingFormat.ASCII && current.getSampleCount() == 0) {
                        log.warning("Discarding empty record " + current);
                        continue;
                    }

                    // Execute all rules in the job list on the current
                    // miniSEED record.
                    for (EditingRule rule : jobList) {
                        // Rules run in jobList order on the same record, so a later rule sees, and
                        // can overwrite, header values changed by an earlier one.
                        if (rule.execute(current)) {
                            log.fine("Applied  '" + rule + "'");
                        } else {
                            log.fine("Skipped  '" + rule + "'");
                        }
                    }

                    // Dry-run stops here, after the rules have run, so no writer is created and
                    // the totals stay at zero.
                    if (dryRun) {
                        continue;
                    }

                    // Start a new output file if there is no writer yet or the
                    // current record cannot be appended to the current output.
                    if (outWriter == null || !outWriter.append(current)) {
                        // append returning false means the record cannot continue the current
                        // output, so the old writer is flushed and closed before a replacement is
                        // opened.
                        FileUtils.flushClose(outWriter);

                        // The new writer is created from the already edited record, with outputDir
                        // null when no directory was given and forceOverwrite deciding about
                        // existing files.
                        outWriter = MiniseedTraceWriter.newFromMiniseed(current, outputDir, forceOverwrite);

                        // The output format overrides are set on each new writer before the first
                        // record is appended to it.
                        if (outputRecordSize > 0) {
                            outWriter.setRecordSize(outputRecordSize);
                        }
                        if (outputByteOrder != null) {
                            outWriter.setByteOrder(outputByteOrder);
                        }
                        if (outputEncoding != null) {
                            outWriter.setEncoding(outputEncoding);
                        }

                        // The record is appended again, this time to the new writer; the return
                        // value is not checked.
                        outWriter.append(current);
                    }
                    // Determine overall totalRecordCount of processed miniSEED records.
                    totalRecordCount += 1;
                    totalSampleCount += current.getSampleCount();
                    current = new Record();
                }
            } catch (UnsupportedException e) {
                // something went wrong decoding the current miniSEED record...
                log.severe("Failed to process file '" + inFile.getAbsolutePath()
                        + "'! " + e.getMessage());
                // Closes the current output before exiting, so records already appended are
                // written out; the remaining input files are not processed.
                FileUtils.flushClose(outWriter);
                System.exit(65);
            } catch (MiniseedException e) {
                // something was wrong (with the content) at the miniSEED input...
                if (outWriter != null) {
                    // For these read errors the writer is flushed but kept open. With
                    // --force-concat the next file may continue the same output; without it, the
                    // writer is closed when the next file starts.
                    outWriter.flush();
                }
                log.severe("Could not read a miniSEED record from file '"
                        + inFile.getAbsolutePath() + "'! " + e.getMessage());
                log.warning("Converted output for this miniSEED file is probably incomplete!");
            } catch (FileNotFoundException e) {
                // hmm, this should never happen...
                if (outWriter != null) {
                    outWriter.flush();
                }
                log.severe("File '" + inFile.getPath()
                        + "' has disappeared from the filesystem!");
            } catch (IOException e) {
                // something went wrong at filesystem level...
                if (outWriter != null) {
                    outWriter.flush();
                }
                log.severe("Filesystem input/output error while reading miniSEED "
                        + "record from file '" + inFile.getAbsolutePath()
                        + "'! " + e.getMessage());
                log.warning("Converted output for this miniSEED file is probably incomplete!");
            } finally {
                // Always close every single input file
                FileUtils.flushClose(inStream);
            }
        }

        // The last writer is still open after the loop, so it is flushed and closed here.
        FileUtils.flushClose(outWriter);

        // The totals cover only records that were written; dropped empty records and every record
        // in dry-run mode are not counted.
        log.info("Converted " + totalRecordCount + " records containing " + totalSampleCount + " samples.");
        log.info("Finished in " + totalRunTime);
    }
}
