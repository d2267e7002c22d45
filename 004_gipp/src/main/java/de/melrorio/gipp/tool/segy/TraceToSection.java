package de.melrorio.gipp.tool.segy;

import de.melrorio.gipp.common.cmdline.CmdLineBoolean;
import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.geo.Ellipsoid;
import de.melrorio.gipp.common.seis.EquallySpacedTimeSeries;
import de.melrorio.gipp.common.seis.segy.SegyException;
import de.melrorio.gipp.common.seis.segy.SegyFile;
import de.melrorio.gipp.common.seis.segy.SeismicUnix;
import de.melrorio.gipp.common.seis.segy.StandardSegy;
import de.melrorio.gipp.common.time.ParserException;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;
import de.melrorio.gipp.tool.GippToolsApplication;
import de.melrorio.gipp.tool.GippToolsCommonOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.util.InputMismatchException;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

/**
 * The {@code TraceToSection} class serves as an abstract base class for applications converting traces into seismic
 * sections (shot or receiver gathers). It introduces many commonly used concepts and classes.
 *
 */
public abstract class TraceToSection extends GippToolsApplication {

    /**
     * The default trace length (one minute).
     */
    private static final TimeSpan DEFAULT_TRACE_LENTHG = new TimeSpan.Builder().addMinutes(1).build();

    /**
     * The operation using the gather concept.
     */
    protected enum GatherMode {
        /**
         * Select the shot gather mode.
         */
        SHOT,
        /**
         * Select the receiver gather mode.
         */
        RECEIVER
    }

    /**
     * The file format used for writing seismic sections.
     */
    protected enum SeismicSectionFormat {

        /**
         * The "Standard SEG-Y, revision 1" format.
         */
        STANDARD_SEGY,
        /**
         * The "Seismic Unix (native byte order)" format.
         */
        SEISMIC_UNIX_NATIVE,
        /**
         * The "Seismic Unix (XDR/ big-endian)" format.
         */
        SEISMIC_UNIX_XDR;
    }

    /**
     * The currently selected section file format.
     */
    protected SeismicSectionFormat sectionFormat;

    /**
     * The currently gather mode.
     */
    protected GatherMode gatherMode;

    /**
     * The gather selector.
     */
    protected Selection<Integer> gatherSelection;

    /**
     * Read a trace information entry.
     *
     * @param information information record of the trace that should be read
     * @return {@code EquallySpacedTimeSeries} containing sample values with sampling rate, or {@code null} if no matching
     *         data can be found
     */
    protected abstract EquallySpacedTimeSeries readTrace(GatherEntry information);

    /**
     * Produce a new shot gather information list for a particular shot point.
     *
     * @param shot information about the shot
     * @param receivers list of all available receiver points/channels
     * @param velocity approximate velocity of sound in the subsoil [meters per seconds]
     * @param length trace length [time span]
     * @param offset shift the trace begin [seconds], negative values mean earlier time
     * @return sorted list of trace information entries
     */
    protected static SortedSet<GatherEntry> shotGather(ShotPoint shot, SortedSet<ReceiverPoint> receivers,
            double velocity, TimeSpan length, double offset) {
        // One trace window is built per receiver for this shot. With reduction, each window starts
        // at the trigger time plus the travel time over the WGS84 distance at the given velocity.
        // A velocity of exactly 0 turns reduction off, which also avoids dividing by zero.
        assert shot != null : "Argument 'shot' must not be null!";
        assert receivers != null : "Argument 'receivers' must not be null!";
        // The TreeSet orders entries by GatherEntry's natural ordering, and only the first of two
        // entries that compare equal is kept.
        SortedSet<GatherEntry> gather = new TreeSet<>();
        // loop over the list of receivers
        for (ReceiverPoint r : receivers) {
            // initialize the trace start
            TimeMoment traceStart = shot.getTriggerTime();
            // calculate time relative to shot point time
            if (velocity != 0.0) {
                // Example: a receiver 3000 m from the shot at 6000 m/s gives a 0.5 s shift, so its
                // window starts half a second after the trigger.
                TimeSpan redShift = new TimeSpan.Builder()
                        .addSeconds(Ellipsoid.WGS84.distance(shot.getPosition(), r.getPosition()) / velocity).build();
                traceStart = TimeSpan.add(traceStart, redShift);
            }
            // apply time offset
            if (offset > 0.0) {
                // A positive offset moves the window start later. An offset of exactly 0 leaves
                // the start untouched.
                traceStart = TimeSpan.add(traceStart, new TimeSpan.Builder().addSeconds(offset).build());
            } else if (offset < 0.0) {
                traceStart = TimeSpan.subtract(traceStart, new TimeSpan.Builder().addSeconds(offset).build());
            }
            // calculate the trace stop
            TimeMoment traceStop = TimeSpan.add(traceStart, length);
            // only create trace information entries if the trace is inside the time span of the recorded data
            if (traceStop.after(r.getRecorderStart()) && traceStart.before(r.getRecorderStop())) {
                // Both tests are strict, so a window is kept if it overlaps the recording period
                // at all, even partly. A window that only touches the period at an endpoint is
                // dropped. Example: for a recording from 10:00 to 11:00, the window 09:59:30 to
                // 10:00:30 is kept, and the missing part is padded when written.
                gather.add(new GatherEntry(shot, r, traceStart, traceStop));
            }
        }
        // This may be empty when no receiver was recording during the window. The writers then
        // write no trace and create no file for this gather.
        return gather;
    }

    /**
     * Produce a new receiver gather information list for a particular receiver point.
     *
     * @param receiver information about the receiver
     * @param shots list of all available shot points
     * @param velocity approximate velocity of sound in the subsoil [meters per seconds]
     * @param length trace length [time span]
     * @param offset shift the trace begin [seconds], negative values mean earlier time
     * @return sorted list of trace information entries
     */
    protected static SortedSet<GatherEntry> receiverGather(ReceiverPoint receiver, SortedSet<ShotPoint> shots,
            double velocity, TimeSpan length, double offset) {
        // This mirrors shotGather with the roles swapped: one window per shot as seen by this
        // single receiver, under the same reduction, offset and overlap rules.
        assert shots != null : "Argument 'shots' must not be null!";
        assert receiver != null : "Argument 'receiver' must not be null!";
        SortedSet<GatherEntry> gather = new TreeSet<>();
        // loop over all shots in the project
        for (ShotPoint s : shots) {
            // initialize the trace start
            TimeMoment traceStart = s.getTriggerTime();
            // calculate time relative to shot point time
            if (velocity != 0.0) {
                TimeSpan redShift = new TimeSpan.Builder()
                        .addSeconds(Ellipsoid.WGS84.distance(s.getPosition(), receiver.getPosition()) / velocity).build();
                traceStart = TimeSpan.add(traceStart, redShift);
            }
            // apply time offset
            if (offset > 0.0) {
                traceStart = TimeSpan.add(traceStart, new TimeSpan.Builder().addSeconds(offset).build());
            } else if (offset < 0.0) {
                traceStart = TimeSpan.subtract(traceStart, new TimeSpan.Builder().addSeconds(offset).build());
            }
            // calculate the trace stop
            TimeMoment traceStop = TimeSpan.add(traceStart, length);
            // only create trace information entries if the trace is inside the time span of the recorded data
            if (traceStop.after(receiver.getRecorderStart()) && traceStart.before(receiver.getRecorderStop())) {
                gather.add(new GatherEntry(s, receiver, traceStart, traceStop));
            }
        }
        return gather;
    }

    /**
     * Check the parameters of a set of shot points.
     *
     * @param list shot point list
     * @throws IllegalArgumentException if the parameters cannot be used
     */
    protected static void checkShotList(SortedSet<ShotPoint> list) throws IllegalArgumentException {
        // Nothing is checked beyond the null assertion. A shot that compares equal to one already
        // in the set is rejected by the set itself when parseProjectFile adds it.
        assert list != null : "Argument 'list' must not be null!";
        // check the list of shots (NOTE: uniqueness is already checked when inserting elements to the set!)
    }

    /**
     * Check the parameters of a set of receiver points.
     *
     * @param list check whether two entries are recorded at the same time by the same seismograph
     * @throws IllegalArgumentException if the parameters cannot be used
     */
    protected static void checkReceiverList(SortedSet<ReceiverPoint> list) throws IllegalArgumentException {
        // The check runs in two passes. First, each receiver's own period must not be inverted.
        // Then no two receivers that share recorder name and channel may have overlapping periods.
        assert list != null : "Argument 'list' must not be null!";
        // check whether the last recording time is later than the first one
        for (ReceiverPoint rp : list) {
            // Equal start and stop pass, and only a stop strictly before the start is rejected.
            // This pass runs first because the overlap test below assumes start is not after stop.
            if (rp.getRecorderStop().before(rp.getRecorderStart())) {
                throw new IllegalArgumentException("Impossible values! The recording of " + rp + " was started ("
                        + rp.getRecorderStart().toDateTimeString() + ") after (!) it was already stopped ("
                        + rp.getRecorderStop().toDateTimeString() + ").");
            }
        }
        // compare every entry to each other one
        for (ReceiverPoint rp1 : list) {
            // Every pair is visited twice (rp1/rp2 and rp2/rp1), so the cost grows with the square
            // of the list size.
            for (ReceiverPoint rp2 : list) {
                // An entry is never compared with itself, nor with any entry that equals() it.
                if (rp1.equals(rp2)) {
                    // NOP
                } else if (rp1.getRecorderName().equals(rp2.getRecorderName())
                        && rp1.getRecorderChannel().equals(rp2.getRecorderChannel())) {
                    // Oh Oh! The same recorder records two different data channels...
                    if (rp1.getRecorderStop().before(rp2.getRecorderStart())
                            || rp1.getRecorderStart().after(rp2.getRecorderStop())) {
                        // NOP => Recording periods do not overlap, everything is fine!
                    } else {
                        // Periods that merely touch, such as one stop equal to the other start,
                        // count as overlapping because both tests are strict.
                        throw new IllegalArgumentException("Impossible values! The unit '" + rp1.getRecorderName()
                                + "' records simultaneously at " + rp1 + " and " + rp2 + "!");
                    }
                } else {
                    // NOP => Different seismograph names / channel ids are fine!
                }
            }
        }
    }

    /*
     * Command line options that should common to all file conversion tools.
     */

    /**
     * The name of the shot gather mode option.
     */
    protected final CmdLineString shotGatherOption = new CmdLineString("shot-gather",
            // help text
            "Write seismic sections organized by shot gather. "
                    + "If no 'FFID' range is specified, the program will try to write shot gathers "
                    + "for all 'FFID's found in the projects (geometry) configuration file.\n"
                    + "Example: To produce seismic sections of the shots with 'FFID' 1, 4, 5 and 6 "
                    + "you would use \"--shot-gather=1,4..6\". (Note: No spaces around the FFID numbers!)\n"
                    + "Only one of the gather options (\"--shot-gather\" or "
                    + "\"--receiver-gather\") may be used at a time!");

    /**
     * The name of the receiver gather mode option.
     */
    protected final CmdLineString receiverGatherOption = new CmdLineString("receiver-gather",
            // help text
            "Write seismic sections organized by receiver gather. "
                    + "If no 'channel' range is specified, the program will try to write receiver gathers "
                    + "for all 'channel's found in the projects (geometry) configuration file.\n"
                    + "Example: To produce seismic sections for receivers with the 'channel' id 1, 4, 5 and 6 "
                    + "you would use \"--receiver-gather=1,4..6\". (Note: No spaces around the channel numbers!)\n"
                    + "Only one of the gather options (\"--shot-gather\" or "
                    + "\"--receiver-gather\") may be used at a time!");

    /**
     * The name of the project (master/geometry) file.
     */
    protected final CmdLineString projectOption = new CmdLineString("project",
            "Use this option to indicate the file describing the experiment layout.\n"
                    + "Note: Sometimes, this file is also called the  \"master\" or the \"geometry\" file.");

    /**
     * The name of the seismic section format option.
     */
    protected final CmdLineString sectionFormatOption = new CmdLineString("segy-format",
            // help text
            "Select the seismic section file format used for writing files. Pick one of the following:\n" + "  "
                    + "SEGY" + " ... "
                    + "SEG-Y revision 1 format (default)" + "\n  "
                    + "SUOLD" + " .. "
                    + "Seismic Unix  (old) native binary format" + "\n  "
                    + "SUXDR" + " .. "
                    + "Seismic Unix  platform independent XDR format",
            new String[] { "SEGY", "SUOLD", "SUXDR" });

    /**
     * The directory used for writing segy files.
     */
    protected File outputDir;

    /**
     * The name of the output directory option.
     */
    protected final CmdLineString outputDirOption = GippToolsCommonOptions.newOutputDirectoryOption();

    /**
     * {@code true} if already existing files should be overwritten.
     */
    protected boolean forceOverwrite;

    /**
     * Name of the option for allowing to overwrite already existing files.
     */
    protected final CmdLineBoolean forceOverwriteOption = GippToolsCommonOptions.newForceOverwriteOption();

    /**
     * {@code true} if all gathers should be written into a single SEG-Y file.
     */
    private boolean forceConcatenate;

    /**
     * Name of the option for concatenating all gathers into a single file.
     */
    private final CmdLineBoolean forceConcatenateOption = new CmdLineBoolean("force-concat",
            "Concatenate the resulting shot/receiver gathers into a single file.\n"
                    + "By default however, a new output file is created for every single gather.");

    /**
     * The trace length.
     */
    protected TimeSpan traceLength;

    /**
     * Option used for setting the trace length.
     */
    protected final CmdLineString traceLengthOption = new CmdLineString("trace-length",
            "Length of the traces in the resulting seismic section. The input format is \"SS.ssssss\" and is given in seconds.\n"
                    + "Example: To extract 2 minutes of data use \"--trace-length=120\".\n"
                    + "If no trace length is given, the program will default to " + DEFAULT_TRACE_LENTHG + " length.");

    /**
     * Utility used for optionally shifting the beginning of traces.
     */
    protected double traceOffset;

    /**
     * Option used for shifting the beginning of traces.
     */
    protected final CmdLineString traceOffsetOption = new CmdLineString("trace-offset",
              "Use this option to shift the start time of the traces in the seismic section relative to the trigger time of the shot."
            + " The input format is \"SS.ssssss\" and is given in seconds.\n"
            + "Example: To start the seismic section 2 seconds before the shot time use \"--trace-offset=-2\". (Note the minus sign! No spaces!)\n"
            + "If no time offset is given, the program will default to begin the trace precisely at the shot time.");

    /**
     * Reduction velocity used for the seismic cross section.
     */
    protected double reductionVelocity;

    /**
     * Option used for setting the reduction velocity.
     */
    protected final CmdLineString reductionVelocityOption = new CmdLineString("reduction-velocity",
            "Reduction velocity used for the seismic section in meters per second.");

    /**
     * List of known shot points.
     */
    protected final SortedSet<ShotPoint> shotList;

    /**
     * List of known receiver points.
     */
    protected final SortedSet<ReceiverPoint> receiverList;

    /**
     * Minimal constructor used by derived classes.
     *
     * @param cmdLineArgsAll command line arguments from the {@code main()} function
     */
    protected TraceToSection(String[] cmdLineArgsAll) {
        // initialize the base class
        super(cmdLineArgsAll);
        // initialize defaults
        outputDir = null;
        // These defaults stay in force unless handleGatherOptions or handleOutputOptions change
        // them: SEG-Y output, shot gathers, no overwrite, one file per gather, one-minute traces,
        // no offset and no reduction.
        sectionFormat = SeismicSectionFormat.STANDARD_SEGY;
        gatherMode = GatherMode.SHOT;
        forceOverwrite = false;
        forceConcatenate = false;
        traceLength = DEFAULT_TRACE_LENTHG;
        traceOffset = 0.0;
        // The value 0.0 means no reduction; shotGather and receiverGather skip the distance term
        // for exactly this value.
        reductionVelocity = 0.0;
        // handleGatherOptions replaces this selection or calls selectEverything on it.
        gatherSelection = new Selection<>();
        shotList = new TreeSet<>();
        receiverList = new TreeSet<>();
        // register all common options
        cmdLineParser.registerOption(outputDirOption);
        cmdLineParser.registerOption(forceOverwriteOption);
        cmdLineParser.registerOption(forceConcatenateOption);
        cmdLineParser.registerOption(sectionFormatOption);
        cmdLineParser.registerOption(shotGatherOption);
        cmdLineParser.registerOption(receiverGatherOption);
        cmdLineParser.registerOption(projectOption);
        cmdLineParser.registerOption(traceLengthOption);
        cmdLineParser.registerOption(traceOffsetOption);
        cmdLineParser.registerOption(reductionVelocityOption);
    }

    /**
     * Get an new file using the standard settings.
     *
     * @param prefix filename prefix
     * @param id running identification number
     * @return handle for the new file
     * @throws FileNotFoundException
     * @throws IOException
     */
    protected SegyFile getSegyFile(String prefix, int id) throws FileNotFoundException, IOException {
        // The base name is the prefix followed by the id. For example, "csp_" and 7 give "csp_7"
        // with extension "su" or "segy". Whether an existing file may be replaced follows
        // forceOverwrite.
        SegyFile file;
        switch (sectionFormat) {
        case SEISMIC_UNIX_NATIVE:
            // Native order follows the machine running the tool, so the same data can give
            // different bytes on different platforms. The XDR variant below is always big-endian.
            file = new SeismicUnix(getOutputFile(outputDir, prefix + id, "su", forceOverwrite), ByteOrder.nativeOrder());
            break;
        case SEISMIC_UNIX_XDR:
            file = new SeismicUnix(getOutputFile(outputDir, prefix + id, "su", forceOverwrite), ByteOrder.BIG_ENDIAN);
            break;
        case STANDARD_SEGY:
            file = new StandardSegy(getOutputFile(outputDir, prefix + id, "segy", forceOverwrite));
            break;
        default:
            // NOTE: This should be unreachable code. Defensive programming...
            throw new AssertionError("Illegal or unexpected seismic section file format.");
        }
        return file;
    }

    /**
     * Get an new file using the standard settings.
     *
     * @param prefix filename prefix
     * @param range ID selection used for determination of the suffix
     * @return handle for the new file
     * @throws FileNotFoundException
     * @throws IOException
     */
    protected SegyFile getSegyFile(String prefix, Selection<Integer> range) throws FileNotFoundException, IOException {
        // automatic filename creation
        StringBuilder basename = new StringBuilder(prefix);
        // The base name is built from the selection's text. Control characters, space characters
        // and the platform's File.separatorChar are dropped from it.
        for (char ch : range.getSelection().toCharArray()) {
            if (Character.isISOControl(ch)) {
                // NOP
            } else if (Character.isSpaceChar(ch)) {
                // NOP
            } else if (ch == File.separatorChar) {
                // NOP
            } else {
                basename.append(ch);
            }
        }
        // The format mapping is the same as in getSegyFile(String, int); only the base name
        // differs.
        switch (sectionFormat) {
        case SEISMIC_UNIX_NATIVE:
            return new SeismicUnix(getOutputFile(outputDir, basename.toString(), "su", forceOverwrite),
                    ByteOrder.nativeOrder());
        case SEISMIC_UNIX_XDR:
            return new SeismicUnix(getOutputFile(outputDir, basename.toString(), "su", forceOverwrite),
                    ByteOrder.BIG_ENDIAN);
        case STANDARD_SEGY:
            return new StandardSegy(getOutputFile(outputDir, basename.toString(), "segy", forceOverwrite));
        default:
            // NOTE: This should be unreachable code. Defensive programming...
            throw new AssertionError("Illegal or unexpected seismic section file format.");
        }
    }

    /**
     * Parse a String that contains a list of integer number ranges
     *
     * @param rangeList string to be parsed
     * @return a selection containing all integer specified in the given String
     */
    protected Selection<Integer> parseIntegerRange(String rangeList) {
        // Syntax: comma-separated items, each either one integer or two integers joined by two or
        // more dots. For example, "1,4..6" selects 1, 4, 5 and 6, and "4...6" is the same range as
        // "4..6". Empty items such as the middle of "1,,2" are skipped.
        Selection<Integer> select = new Selection<>();
        // an empty/null string directly returns a select all
        if ((rangeList == null) || (rangeList.length() == 0)) {
            // A missing or empty value selects every number. An option given without a value
            // relies on this.
            select.selectEverything();
        } else {
            // split into parts
            for (String str : rangeList.split(",")) {
                // check whether the particular string is not empty
                if (str.length() == 0) {
                    // NOP
                } else {
                    // try to parse a single gather element
                    try {
                        // String.split drops trailing empty parts, so "5.." yields one item and
                        // selects just 5. In contrast, "..5" keeps an empty first item, fails to
                        // parse and is skipped with a warning.
                        String[] item = str.split("\\.{2,}");
                        switch (item.length) {
                        case 1: // just a number
                            // Integer.valueOf accepts a sign, so "-3" works. Blanks are not
                            // trimmed, so " 4" fails and is skipped.
                            select.add(Integer.valueOf(item[0]));
                            break;
                        case 2: // two numbers
                            // Both ends are passed in the order written, so "6..4" reaches
                            // addRange as 6 then 4.
                            select.addRange(Integer.valueOf(item[0]), Integer.valueOf(item[1]));
                            break;
                        default: // ERROR
                            // Three or more numbers, such as "1..2..3", reject only that item; the
                            // other items still count.
                            log.warning("Could not completely parse the string \"" + rangeList + "\". "
                                    + "Expected one or two numbers separated by two dots while processing the \"" + str
                                    + "\" part (but found " + item.length + " integers instead). Ignoring \"" + str
                                    + "\".");
                            break;
                        }
                    } catch (NumberFormatException e) {
                        // A bad item is only logged and parsing continues, so a partly wrong list
                        // still selects its valid items.
                        log.warning("Could not completely parse the string \"" + rangeList + "\". "
                                + "The problematic part is \"" + str + "\", which will be ignored!");
                    }
                }
            }
        }
        // The result is never null. If every item fails, it is the selection as freshly
        // constructed, without selectEverything applied.
        return select;
    }

    /**
     * Using the values of {@link #projectOption}, find and open the project file. Then parse the entries and collect
     * geometry information. Using this information, fill up the lists of known shots and receivers. The program exits
     * when the {@link #projectOption} is missing, when the file could not be read or when its content is invalid.
     *
     * @throws IOException if an i/o problem occurs
     */
    protected void parseProjectFile() throws IOException {
        // check whether the file option is given
        if (!projectOption.isMatched()) {
            // if not, bail out
            log.severe("No information about the (geometric) setup of the recording was given! "
                    + "Please use the '--project=FILE' option to supply the required parameter file. ");
            // The process ends with status 64 before any file is opened.
            System.exit(64);
        }
        // attach to the configuration file
        File configFile = new File(projectOption.getValue());
        // The reader is declared outside the try so that finally can close whichever reader was
        // opened. It is still null if opening failed.
        BufferedReader configReader = null;
        // This counts raw file lines, including blank and comment lines, so logged and error line
        // numbers match the file.
        int lineNumber = 0;
        // now parse every line
        log.fine("Project (geometry) set-up file is \"" + configFile.getName() + "\".");
        try {
            // check whether the file is compressed
            if (configFile.getName().toLowerCase().endsWith(".gz")) {
                log.info("Decompressing the gzipped project setup file.");
                // Compression is chosen by file name suffix only, ignoring case. All three readers
                // decode with the platform default charset.
                configReader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(configFile))));
            } else if (configFile.getName().toLowerCase().endsWith(".zip")) {
                log.info("Decompressing the zipped project setup file.");
                // Only the first archive entry is read; any later entries are ignored.
                ZipInputStream zipStream = new ZipInputStream(new FileInputStream(configFile));
                configReader = new BufferedReader(new InputStreamReader(zipStream));
                // position the stream at the first archive entry
                zipStream.getNextEntry();
            } else {
                log.fine("Opening the project setup file.");
                configReader = new BufferedReader(new FileReader(configFile));
            }
            log.info("Parsing the project setup file..");
            String line;
            while ((line = configReader.readLine()) != null) {
                lineNumber++;
                log.fine(" Line #" + lineNumber + "  Analyzing \"" + line + "\"");
                // clean whitespace
                line = line.trim();
                // do not interpret empty lines
                if (line.length() == 0) {
                    // NOP
                } else {
                    // check for comments
                    int commentPos = line.indexOf('#');
                    // The line is already trimmed, so an indented '#' line is also skipped as a
                    // whole. A '#' later in the line cuts off everything after it.
                    if (commentPos == 0) {
                        // complete comment line, ignore it
                        // NOP
                    } else {
                        // only evaluate the left part of the line
                        if (commentPos > 0) {
                            // Since commentPos > 0 and the line was trimmed, the kept text starts
                            // with a non-blank character, so charAt(0) below always has a
                            // character to read.
                            line = line.substring(0, commentPos);
                        }
                        // decide between shot vs. receiver line
                        if (line.charAt(0) == 's' || line.charAt(0) == 'S') {
                            // got a shot line, parse
                            ShotPoint shot = ShotPoint.parseProjectFileLine(line);
                            // try to add to the shot list
                            if (shotList.add(shot)) {
                                log.info(" Line #" + lineNumber + "  Added shot point " + shot);
                            } else {
                                // A failed add means the set already holds an entry that compares
                                // equal. The earlier line wins, and the later one is only logged.
                                log.warning(
                                        " Line #" + lineNumber + "  Could not add " + shot + " to the shot point list.");
                            }
                        } else if (line.charAt(0) == 'r' || line.charAt(0) == 'R') {
                            // got a receiver line, parse
                            ReceiverPoint receiver = ReceiverPoint.parseProjectFileLine(line);
                            // try to add to receiver list
                            if (receiverList.add(receiver)) {
                                log.info(" Line #" + lineNumber + "  Added receiver point " + receiver);
                            } else {
                                log.warning(" Line #" + lineNumber + "  Could not add " + receiver
                                        + " to the receiver list.");
                            }
                        } else if (line.charAt(0) == 'c' || line.charAt(0) == 'C') {
                            // found something about a control list, currently ignore
                            log.severe(" Line #" + lineNumber
                                    + "  Unsupported configuration setting! The line will be ignored!");
                        } else {
                            // The line type is chosen by the first character alone. Lines not
                            // starting with s, r or c (in either case) end up here and are
                            // skipped.
                            log.warning(" Line #" + lineNumber
                                    + "  Unknown format! The line will be ignored and skipped!");
                        }
                    }
                }
            }
            // validate the parsed information
            checkShotList(shotList);
            // Validation runs only after the whole file is read, so an inverted or overlapping
            // receiver period is reported without a line number.
            checkReceiverList(receiverList);
        } catch (FileNotFoundException e) {
            log.severe("Cannot open the file \"" + projectOption.getValue() + "\" for reading."
                            + " Please verify that the file exist and is it readable!");
            // Open and read failures both end the process with status 66. FileNotFoundException
            // must be caught before its superclass IOException.
            System.exit(66);
        } catch (IOException e) {
            log.severe("An i/o problem occurred while reading from \"" + configFile.getAbsolutePath() + "\".");
            System.exit(66);
        } catch (InputMismatchException e) {
            // An InputMismatchException from the line parsers is reported with the line number
            // reached and ends the process with status 78.
            log.severe("File \"" + configFile.getName() + "\" Line #" + lineNumber + "  " + e.getMessage());
            System.exit(78);
        } catch (IllegalArgumentException e) {
            // This also catches NumberFormatException, a subclass, as well as the exceptions
            // thrown by checkShotList and checkReceiverList. The status is 78.
            log.severe("File \"" + configFile.getName() + "\" " + e.getMessage());
            System.exit(78);
        } finally {
            // close input file
            FileUtils.flushClose(configReader);
        }
        // dump statistics of geometry setup
        log.info("Found " + shotList.size() + " shot and " + receiverList.size() + " receiver points.");
    }

    /**
     * Handle gather modes and related options ({@code --shot-gather}, {@code --receiver-gather},
     * {@code --reduction-velocity}, {@code --trace-offset}, and {@code --trace-length}).
     *
     * @throws ParserException
     * @throws NumberFormatException
     */
    protected void handleGatherOptions() throws ParserException, NumberFormatException {
        // sum how many gather modes were selected
        int modeCounter = 0;
        // Both options are counted so that giving both is rejected, instead of silently preferring
        // shot gathers.
        if (shotGatherOption.isMatched()) {
            modeCounter++;
        }
        if (receiverGatherOption.isMatched()) {
            modeCounter++;
        }
        // make sure only one gather mode is used
        if (modeCounter > 1) {
            log.severe(
                    "This program can only run in \"shot\" OR \"receiver gather\" mode. Please decide for one mode only and then try again.");
            // The process ends with status 64.
            System.exit(64);
        }
        // check for shot gather option
        if (shotGatherOption.isMatched()) {
            gatherMode = GatherMode.SHOT;
            // An option given with an empty value selects all FFIDs through parseIntegerRange.
            gatherSelection = parseIntegerRange(shotGatherOption.getValue());
            log.info("Switching to \"shot gather\" mode, processing FFID: " + gatherSelection);
        } else if (receiverGatherOption.isMatched()) {
            gatherMode = GatherMode.RECEIVER;
            gatherSelection = parseIntegerRange(receiverGatherOption.getValue());
            log.info("Switching to \"receiver gather\" mode, processing the channel: " + gatherSelection);
        } else {
            // Without either option, the default shot mode processes every shot.
            gatherSelection.selectEverything();
            log.fine("Using the default \"" + gatherMode.toString().toLowerCase() + " gather\" mode.");
        }
        // check for a reduction velocity
        if (reductionVelocityOption.isMatched()) {
            // The value is in meters per second, and 0 turns reduction off. A malformed value
            // surfaces to the caller as NumberFormatException.
            reductionVelocity = Double.parseDouble(reductionVelocityOption.getValue());
            log.info("The reduction velocity is: " + reductionVelocity + " meters/s");
        } else {
            log.fine("Using the default reduction velocity (" + reductionVelocity + " meters/s).");
        }
        // check whether the user wants an time offset
        if (traceOffsetOption.isMatched()) {
            // The value is in seconds and may be negative. It is handed unchanged to shotGather
            // and receiverGather.
            traceOffset = Double.parseDouble(traceOffsetOption.getValue());
            log.info("The beginning of the trace will be shifted by " + traceOffset + " seconds relative to the shot time.");
        } else {
            log.fine("Using the default start time offset of " + traceOffset + " seconds.");
        }
        // select the trace length
        if (traceLengthOption.isMatched()) {
            // This length later fixes the samples per trace. For example, 120 s at a 0.004 s
            // period gives 30000 samples.
            traceLength = TimeSpan.parse(traceLengthOption.getValue());
            log.fine("The trace length is: " + traceLength);
        } else {
            log.fine("Will use the default SEG-Y trace length (" + traceLength + ").");
        }
    }

    /**
     * Handle options used for defining the output.
     *
     * @throws CmdLineException if the output directory is not writable or the seismic section format is unknown
     */
    protected void handleOutputOptions() {
        // get the output directory, if given
        if (outputDirOption.isMatched()) {
            // null here means the sections go to the current working directory.
            outputDir = new File(outputDirOption.getValue());
            if (outputDir.isDirectory() && outputDir.canWrite()) {
                // ok
                log.info("Resulting seismic sections will be written to the \"" + outputDir.getAbsolutePath() + "\" directory.");
            } else {
                // The field is reset before throwing so a rejected directory is not kept.
                outputDir = null;
                throw new CmdLineException("Cannot write seismic sections to \"" + outputDirOption.getValue()
                        + "\". Does this directory exist and if yes, is it writable?");
            }
        } else {
            log.fine("Seismic sections will be written to the current working directory.");
        }
        // check whether files can be overwritten
        if (forceOverwriteOption.isMatched()) {
            forceOverwrite = true;
            log.info("Already existing files will be overwritten!");
        } else {
            forceOverwrite = false;
            log.fine("Already existing files will NOT be overwritten.");
        }
        // check whether all gathers go into a single file
        if (forceConcatenateOption.isMatched()) {
            forceConcatenate = true;
            log.info("All gathers will be written into a single output file.");
        } else {
            forceConcatenate = false;
            log.fine("A separate file will be created for each gather.");
        }
        // check whether the default seismic section format has been changed
        if (sectionFormatOption.isMatched()) {
            String pattern = sectionFormatOption.getValue();
            // Names match case-insensitively, each with aliases: SUOLD or Seismic_Unix_Old; SUXDR,
            // SUNEW or Seismic_Unix_XDR; SEGY, REV1 or Standard_SEGY.
            if (pattern.equalsIgnoreCase("SUOLD")
                    || pattern.equalsIgnoreCase("Seismic_Unix_Old")) {
                sectionFormat = SeismicSectionFormat.SEISMIC_UNIX_NATIVE;
                log.info("Switching to  \"Seismic Unix (native binary)\"  output format.");
            } else if (pattern.equalsIgnoreCase("SUXDR")
                    || pattern.equalsIgnoreCase("SUNEW")
                    || pattern.equalsIgnoreCase("Seismic_Unix_XDR")) {
                sectionFormat = SeismicSectionFormat.SEISMIC_UNIX_XDR;
                log.info("Switching to  \"Seismic Unix (XDR)\"  output format.");
            } else if (pattern.equalsIgnoreCase("SEGY")
                    || pattern.equalsIgnoreCase("REV1")
                    || pattern.equalsIgnoreCase("Standard_SEGY")) {
                sectionFormat = SeismicSectionFormat.STANDARD_SEGY;
                log.info("Switching to  \"SEG-Y (Revision 1)\"  output format.");
            } else {
                // An unknown name throws rather than falling back, and sectionFormat keeps its
                // previous value.
                throw new CmdLineException("Unknown SEG-Y variant \""
                        + sectionFormatOption.getValue() + "\". "
                        + "Please see help for supported seismic section formats.");
            }
        } else {
            log.fine("Using the default output format (" + sectionFormat.toString() + ").");
        }
    }

    /**
     * Write seismic sections.
     *
     * @see #shotGather(ShotPoint, SortedSet, double, TimeSpan, double)
     * @see #writeShotGather()
     * @see #receiverGather(ReceiverPoint, SortedSet, double, TimeSpan, double)
     * @see #writeReceiverGather()
     */
    protected void writeSections() {
        // check whether the shot point list is empty
        if (shotList.size() == 0) {
            // If either list is empty, no gather can hold a trace. Nothing is written, and the
            // closing log line is skipped.
            log.severe("The shot point list is empty! Cannot process any gathers.");
            return;
        } else if (receiverList.size() == 0) {
            log.severe("The receiver point list is empty! Cannot process any gathers.");
            return;
        } else {
            // decide between shot vs. receiver gather
            switch (gatherMode) {
            case SHOT: {
                writeShotGather();
                break;
            }
            case RECEIVER: {
                writeReceiverGather();
                break;
            }
            default: {
                // NOTE: This should be unreachable code. Defensive programming...
                throw new AssertionError("Illegal or unexpected gather mode.");
            }
            }
        }
        // finish
        log.info("Finally done!");
    }

    /**
     * Write seismic sections for every single shot gather.
     */
    protected void writeShotGather() {
        // The file is held outside the loop so a concatenated file stays open across gathers, and
        // so finally can close whatever is still open after an exception.
        SegyFile sectionFile = null;
        try {
            // copy required cross-section information (from project dataset)
            log.info("Begin processing shot gathers.");
            for (ShotPoint sp : shotList) {
                // Shot gathers are selected by FFID.
                if (!gatherSelection.contains(sp.getFfid())) {
                    log.fine("FFID #" + sp.getFfid() + " This shot was not mentioned in the '--shot-gather=...'"
                            + " command line option. Skipping to next shot.");
                } else {
                    // get all traces related to the current shot
                    SortedSet<GatherEntry> gather = shotGather(sp, receiverList, reductionVelocity, traceLength,
                            traceOffset);
                    log.info("FFID #" + sp.getFfid() + " -- begin conversion --");
                    log.info("FFID #" + sp.getFfid() + " Expecting " + gather.size() + " traces for this shot gather.");
                    // These are reset for each gather. The first trace with data fixes the sample
                    // period and target length, for the rest of this gather only.
                    TimeSpan expectedPeriod = null;
                    int numOfSamples = -1;
                    // loop over traces
                    for (GatherEntry traceInfo : gather) {
                        // copy seismic data
                        log.info("FFID #" + sp.getFfid() + " Processing receiver channel #" + traceInfo.getChannel() + ".");
                        log.fine("FFID #" + sp.getFfid() + " Reading data (" + traceInfo + ").");
                        // null means no data for this entry. The trace is skipped, and later
                        // entries are still processed.
                        EquallySpacedTimeSeries traceData = readTrace(traceInfo);
                        // make sure there is some data to write to the file...
                        if (traceData == null) {
                            log.severe("FFID #" + sp.getFfid() + " Could not find/read any seismic data for channel #"
                                    + traceInfo.getChannel() + " in the input data (" + traceInfo
                                    + " is missing).");
                        } else {
                            // make sure that the time series is padded / trimmed as required
                            if (expectedPeriod == null) {
                                // remember sampling period
                                expectedPeriod = traceData.getSamplePeriod();
                                // calculate the how many samples we expect
                                numOfSamples = (int) Math.round(traceLength.divide(expectedPeriod));
                            } else if (!expectedPeriod.equals(traceData.getSamplePeriod())) {
                                // sampling periods are different => bail out
                                log.severe("FFID #" + sp.getFfid() + " Sample rate mismatch! The first trace in the"
                                        + " seismic section uses a sample period of " + expectedPeriod + " and"
                                        + " the current trace uses a sample rate of "
                                        + traceData.getSamplePeriod() + ". Ignoring trace!");
                                // Only this trace is dropped; expectedPeriod still holds the first
                                // trace's value.
                                continue;
                            }
                            // make sure the time series has the right length
                            if (traceData.getNumberOfSamples() > numOfSamples) {
                                // longer
                                log.warning("FFID #" + sp.getFfid() + " Read trace is longer than expected ("
                                        + traceData.getNumberOfSamples() + " samples)! Channel # "
                                        + traceInfo.getChannel() + " will be trimmed to " + numOfSamples
                                        + " samples length!");
                                // Trimming and padding are anchored at the window start of the
                                // gather entry, so each trace is aligned to its computed start
                                // time.
                                traceData = EquallySpacedTimeSeries.trim(traceData, traceInfo.getStartTime(),
                                        numOfSamples);
                            } else if (traceData.getNumberOfSamples() < numOfSamples) {
                                // shorter
                                log.warning("FFID #" + sp.getFfid() + " Read trace is shorter than expected"
                                        + "(" + traceData.getNumberOfSamples() + " samples)! Channel #"
                                        + traceInfo.getChannel() + " will be padded to " + numOfSamples
                                        + " samples length!");
                                traceData = EquallySpacedTimeSeries.pad(traceData, traceInfo.getStartTime(),
                                        numOfSamples);
                            } else {
                                // correct
                                log.fine("FFID #" + sp.getFfid() + " Read " + traceData.getNumberOfSamples()
                                        + " samples for channel #" + traceInfo.getChannel() + ".");
                            }
                            // check whether we already have a seismic section file
                            if (sectionFile == null) {
                                // create a new SEG-Y file
                                if (forceConcatenate) {
                                    // With concatenation, the file is named after the whole
                                    // selection and created once. Otherwise there is one file per
                                    // FFID. The file is created on the first trace with data, so a
                                    // gather without data leaves no file.
                                    sectionFile = getSegyFile("csp_", gatherSelection);
                                } else {
                                    sectionFile = getSegyFile("csp_", sp.getFfid());
                                }
                                log.info("FFID #" + sp.getFfid() + " Writing to file \""
                                        + sectionFile.getFileName() + "\".");
                            } else {
                                // NOP => Reuse the already open file
                                log.fine("FFID #" + sp.getFfid() + " Appending trace to file '"
                                        + sectionFile.getFileName() + "'.");
                            }
                            // collect all required information for the current trace
                            sectionFile.setTraceChannel(traceInfo.getChannel());
                            sectionFile.setTraceFFID(traceInfo.getFFID());
                            // The call passes the shot time, the requested window start and the
                            // data start after trimming or padding. The data start may differ from
                            // the window start.
                            sectionFile.setTraceTiming(
                                    traceInfo.getShotTime(),
                                    traceInfo.getStartTime(),
                                    traceData.getStartTime());
                            sectionFile.setTraceGeomety(
                                    traceInfo.getShot().getPosition(),
                                    traceInfo.getShot().getElevation(),
                                    traceInfo.getReceiver().getPosition(),
                                    traceInfo.getReceiver().getElevation());
                            // The optional header values come from the shot.
                            sectionFile.setTraceOptional(traceInfo.getShot().getOptionalValues());
                            // Only the first channel of the series is written.
                            sectionFile.setTraceData(traceData.getValuesOfChannel(0), traceData.getSamplePeriod());
                            // and write everything to the disk
                            sectionFile.appendTraceToFile();
                        }
                    }
                    // check whether the file has to be closed (by default if the force-concat option is NOT used)
                    if (!forceConcatenate && (sectionFile != null)) {
                        // Without concatenation, each gather closes its own file. Resetting to
                        // null lets the next gather open a new one.
                        sectionFile.closeFile();
                        sectionFile = null;
                    }
                }
            }
        } catch (SegyException e) {
            // catch inaccurate SEG-Y data
            log.severe(e.getMessage());
        } catch (FileNotFoundException e) {
            // catch creating seismic section file errors
            log.severe("Could not open SEG-Y file for writing.");
        } catch (IOException e) {
            // catch writing to seismic section errors
            log.severe("An error occurred while writing to the SEG-Y file.");
        } finally {
            // check whether we have to close a file that is still open
            if (sectionFile != null) {
                // Any SegyException or I/O error ends all remaining gathers, but the open file is
                // still closed here.
                sectionFile.closeFile();
                sectionFile = null;
            }
        }

    }

    /**
     * Write seismic sections for every single receiver gather.
     */
    protected void writeReceiverGather() {
        SegyFile sectionFile = null;
        try {
            // copy required cross-section information (from project dataset)
            log.info("Begin processing receiver gathers.");
            for (ReceiverPoint rp : receiverList) {
                // Receiver gathers are selected by SEG-Y channel.
                if (!gatherSelection.contains(rp.getSegyChannel())) {
                    log.fine("Channel #" + rp.getSegyChannel() + " This receiver was not mentioned in the"
                            + " '--receiver-gather=...' command line option. Skipping to next receiver.");
                } else {
                    // get all traces related to the current receiver
                    SortedSet<GatherEntry> gather = receiverGather(rp, shotList, reductionVelocity, traceLength,
                            traceOffset);
                    log.info("Channel #" + rp.getSegyChannel() + " -- begin conversion --");
                    log.info("Channel #" + rp.getSegyChannel() + " Expecting " + gather.size()
                            + " traces for this receiver gather.");
                    // These are reset for each receiver, with the same first-trace rule as in
                    // writeShotGather.
                    TimeSpan expectedPeriod = null;
                    int numOfSamples = -1;
                    // loop over traces
                    for (GatherEntry traceInfo : gather) {
                        // copy seismic data
                        log.info("Channel #" + rp.getSegyChannel() + " Processing shot FFID #"
                                + traceInfo.getFFID() + ".");
                        log.fine("Channel #" + rp.getSegyChannel() + " Reading data (" + traceInfo + ").");
                        EquallySpacedTimeSeries traceData = readTrace(traceInfo);
                        // make sure this trace has some input data to write...
                        if (traceData == null) {
                            log.severe("Channel #" + rp.getSegyChannel()
                                    + " Could not find/read any seismic data for FFID #"
                                    + traceInfo.getFFID() + " (" + traceInfo + " is missing).");
                        } else {
                            // make sure that the time series is padded / trimmed as required
                            if (expectedPeriod == null) {
                                // remember sampling period
                                expectedPeriod = traceData.getSamplePeriod();
                                // calculate how many samples we expect
                                numOfSamples = (int) Math.round(traceLength.divide(expectedPeriod));
                            } else if (!expectedPeriod.equals(traceData.getSamplePeriod())) {
                                // sampling periods are different => bail out
                                log.severe("Channel #" + rp.getSegyChannel()
                                        + " Sample rate mismatch! The first trace in the"
                                        + " seismic section uses a sample period of " + expectedPeriod + " and"
                                        + " the current trace uses a sample rate of "
                                        + traceData.getSamplePeriod() + ". Ignoring this trace!");
                                continue;
                            }
                            // make sure the time series has the right length
                            if (traceData.getNumberOfSamples() > numOfSamples) {
                                // longer => trim
                                log.warning("Channel #" + rp.getSegyChannel()
                                        + " Read trace is longer than expected(" + traceData.getNumberOfSamples()
                                        + " samples)! The FFID # " + traceInfo.getFFID()
                                        + " will be trimmed to " + numOfSamples + " samples length!");
                                // Trimming and padding are anchored at the window start, as in
                                // writeShotGather.
                                traceData = EquallySpacedTimeSeries.trim(traceData, traceInfo.getStartTime(),
                                        numOfSamples);
                            } else if (traceData.getNumberOfSamples() < numOfSamples) {
                                // shorter => pad
                                log.warning("Channel #" + rp.getSegyChannel()
                                        + " Read trace is shorter than expected(" + traceData.getNumberOfSamples()
                                        + " samples)! The FFID #" + traceInfo.getFFID()
                                        + " will be padded to " + numOfSamples + " samples length!");
                                traceData = EquallySpacedTimeSeries.pad(traceData, traceInfo.getStartTime(),
                                        numOfSamples);
                            } else {
                                // correct
                                log.fine("Channel #" + rp.getSegyChannel() + " Read " + traceData.getNumberOfSamples()
                                        + " samples for FFID #" + traceInfo.getFFID() + ".");
                            }
                            // check whether we already have a seismic section file
                            if (sectionFile == null) {
                                // create a new SEG-Y file
                                if (forceConcatenate) {
                                    // With concatenation, one "crp_" file is named after the whole
                                    // selection. Otherwise there is one file per SEG-Y channel,
                                    // created on the first trace with data.
                                    sectionFile = getSegyFile("crp_", gatherSelection);
                                } else {
                                    sectionFile = getSegyFile("crp_", rp.getSegyChannel());
                                }
                                log.info("Channel #" + rp.getSegyChannel() + " Writing to file \""
                                        + sectionFile.getFileName() + "\".");
                            } else {
                                // NOP => Reuse the already open file
                                log.fine("Channel #" + rp.getSegyChannel() + " Appending trace to file '"
                                        + sectionFile.getFileName() + "'.");
                            }
                            // collect all required information for the current trace
                            sectionFile.setTraceChannel(traceInfo.getChannel());
                            sectionFile.setTraceFFID(traceInfo.getFFID());
                            sectionFile.setTraceTiming(
                                    traceInfo.getShotTime(),
                                    traceInfo.getStartTime(),
                                    traceData.getStartTime());
                            sectionFile.setTraceGeomety(
                                    traceInfo.getShot().getPosition(),
                                    traceInfo.getShot().getElevation(),
                                    traceInfo.getReceiver().getPosition(),
                                    traceInfo.getReceiver().getElevation());
                            // Even in receiver gathers, the optional header values come from the
                            // shot of each trace.
                            sectionFile.setTraceOptional(traceInfo.getShot().getOptionalValues());
                            sectionFile.setTraceData(traceData.getValuesOfChannel(0), traceData.getSamplePeriod());
                            // and write everything to the disk
                            sectionFile.appendTraceToFile();
                        }
                    }
                    // check whether the file has to be closed (by default if the force-concat option is NOT used)
                    if (!forceConcatenate && (sectionFile != null)) {
                        sectionFile.closeFile();
                        sectionFile = null;
                    }
                }
            }
        } catch (SegyException e) {
            // catch inaccurate SEG-Y data
            log.severe(e.getMessage());
        } catch (FileNotFoundException e) {
            // catch creating seismic section file errors
            log.severe("Could not open SEG-Y file for writing.");
        } catch (IOException e) {
            // catch writing to seismic section errors
            log.severe("An i/o error occurred while writing to the SEG-Y file");
        } finally {
            // check whether we have to close a file that is still open
            if (sectionFile != null) {
                // Any SegyException or I/O error ends all remaining receivers, but the open file
                // is still closed here.
                sectionFile.closeFile();
                sectionFile = null;
            }
        }
    }

}
