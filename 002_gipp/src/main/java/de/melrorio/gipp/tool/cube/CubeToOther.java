package de.melrorio.gipp.tool.cube;

import de.melrorio.gipp.common.cmdline.CmdLineApplication;
import de.melrorio.gipp.common.cmdline.CmdLineBoolean;
import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineOption;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.file.GippFilenameFilter;
import de.melrorio.gipp.common.file.RegexFilenameFilter;
import de.melrorio.gipp.common.file.SortByCubeStream;
import de.melrorio.gipp.common.file.SortedFileSet;
import de.melrorio.gipp.common.seis.TraceReader;
import de.melrorio.gipp.common.seis.TraceWriter;
import de.melrorio.gipp.common.seis.cube.BlockTagFilter;
import de.melrorio.gipp.common.seis.cube.CubeException;
import de.melrorio.gipp.common.seis.cube.CubeTraceReader;
import de.melrorio.gipp.common.seis.cube.CubeUtils;
import de.melrorio.gipp.common.seis.cube.IntegrityException;
import de.melrorio.gipp.common.seis.cube.RuleBasedBlockTagFilter;
import de.melrorio.gipp.common.seis.cube.TimingQualityException;
import de.melrorio.gipp.common.seis.cube.TraceInfo;
import de.melrorio.gipp.common.seis.resample.FixedClockResampler;
import de.melrorio.gipp.common.seis.resample.LinearResampler;
import de.melrorio.gipp.common.seis.resample.ResampleAlgorithm;
import de.melrorio.gipp.common.seis.resample.SincResampler;
import de.melrorio.gipp.common.string.StringUtils;
import de.melrorio.gipp.common.time.Stopwatch;
import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;
import de.melrorio.gipp.common.time.TimeWindow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The base class for all Cube conversion programs.
 * 
 */
public abstract class CubeToOther extends CmdLineApplication {

    /**
     * Parsing in handleConversionOptions matches on three-letter prefixes (SKI, NOM, CON), so new
     * constants need a distinct prefix.
     */
    private static enum FringeSampleTreatment {
        SKIP, NOMINAL, CONSTANT
    };
    /**
     * Matched by the prefixes SIN, LIN and NON, so new constants need a distinct three-letter
     * prefix.
     */
    private static enum Resampler { SINC, LINEAR, NONE };
    /**
     * The type of the resampler that should be used for processing the
     * Cube data.
     */    
    // Default explicitly given to avoid NULL Pointer Exceptions later.
    // defaults to Windowed SINC Resampling with a window of 25 samples.
    private Resampler resampleAlgorithmTyp = Resampler.SINC;
    /**
     * The length of the resampler window (in samples).
     */
    private int resampleWindowLength = 25;
    /**
     * If set to {@code true} existing files will always be
     * deleted and overwritten without mercy.
     * Default is {@code false}, which means never overwrite existing files! 
     */
    protected boolean forceOverwrite = false;

    /**
     * @param traceInfo
     * @param requestWindow
     * @return a {@link TraceReader} for the requested {@link TimeWindow}
     */
    protected TraceReader getReader(TraceInfo traceInfo,
                                    TimeWindow requestWindow)
    {
        // These asserts run only with assertions enabled (-ea). Without them, a null fails at the
        // first dereference instead.
        assert(traceInfo != null) : "Variable 'traceInfo' must not be 'null'!";
        assert(requestWindow != null) :"Variable 'requestWindow' must not be 'null'!";
        
        // handleConversionOptions sets 0 for NONE, 1 for LINEAR and at least 1 for SINC.
        assert(resampleWindowLength >= 0) : "The window length of the resampler must not be negative!";
        // Padding is one sample period more than the resampler window on each side. Example: at
        // 100 Hz (10 ms period) with the SINC default of 25, the padding is 26 × 10 ms = 260 ms
        // per side, so a 120 s request reads 120.52 s. LINEAR (length 1) pads 2 periods and NONE
        // (length 0) pads 1 period.
        TimeSpan extraWidth = traceInfo.getSamplePeriod()
            .multiply(resampleWindowLength + 1);
        TimeWindow largerWindow = new TimeWindow(
                TimeSpan.subtract(requestWindow.getStart(), extraWidth),
                TimeSpan.add(requestWindow.getStop(), extraWidth));
        
        // The reader covers the padded window so the resampler has input on both sides of the
        // requested start and stop.
        CubeTraceReader reader = CubeTraceReader.newFromTrace(
                traceInfo, largerWindow);

        // A null reader is handed back to convertTrace, which then skips this window.
        if   (reader == null) {
            log.warning("Cannot read from Cube trace for the time window "
                    + requestWindow.toString() + "!");
        } else {
            log.fine("Successfully initialized a new Cube trace reader.");
        }

        return (reader);
    }

    /**
     * Returns a {@link TraceWriter} for the requested {@link TimeWindow}
     * based on the given {@link TraceInfo} meta data.
     * 
     * The actual {@link TraceWriter} object depends on the selected
     * output file format.
     * 
     * @param traceInfo
     * @param requestWindow
     * @return a {@link TraceWriter} for the requested {@link TimeWindow}.
     */
    protected abstract TraceWriter getWriter(TraceInfo traceInfo,
                                             TimeWindow requestWindow);

    ////////////////////////////////////////////////////////////////////////////
    // Include filename filter
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Name of the file filter only files with matching filenames will
     * be used for conversion.
     */
    private RegexFilenameFilter inputFilter;

    /**
     * List of file filters. File names passing at least one of the file
     * name filters will be considered as potential Cube data files.
     */
    private final CmdLineString inputFilterOption = new CmdLineString(
            "include-pattern",
            "Only read data from Cube files matching the given pattern. " +
            "Files with names not matching the pattern will be ignored.\n" +
            "Example: To process only files recorded by Cube #123 you could " +
            "use \"--include-pattern='*.123'\". (Don't forget the single " +
            "quotes when using wildcard characters at the command line!)\n" +
            "Hint: There is a predefined pattern for your convenience " +
            "(\"--include-pattern=GIPP\") that can be used exclude all files " +
            "not following the common GIPP naming convention for Cube files.");

    /**
     * Builds the input filename filter from the given include patterns.
     */
    protected void handleInputOptions() {
        if (inputFilterOption.isMatched() == true) {
            // Include by file name filters
            inputFilter = new RegexFilenameFilter();
            // The include option may be given several times, and each pattern is added to the one
            // filter.
            for (String pattern : inputFilterOption.getValues())
            {
                // The keyword GIPP is matched case-insensitively and is never treated as a glob.
                if (pattern.equalsIgnoreCase("GIPP") == true) {
                    GippFilenameFilter.addCubeFilenameFilter(inputFilter);
                    log.info("Processing files with a filename matched by " +
                            "the predefined \"GIPP Cube filename\" pattern.");
                } else {
                    inputFilter.addGlobbing(pattern);
                    log.info("Processing files with a filename that " +
                            "matches the \"" + pattern  + "\" pattern.");
                }
            }
        }
        else {
           // null means no filename pattern was given, and it is passed to buildCubeFileList as
           // is.
           inputFilter = null;
           log.fine("No (include) filename pattern is applied.");
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Output options
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Target directory for the output files.
     * Default is {@code null}, which means result will be written to
     * standard output, i.e. the screen. 
     */
    protected File outputDir = null;

    /**
     * Switch whether existing output file will be overwritten or not.
     */
    private final CmdLineBoolean forceOverwriteOption = new CmdLineBoolean(
            "force-overwrite",
            "If this flag is set, already existing files, will be " +
            "overwritten without mercy!\n" +
            "The default behavior however is NOT to overwrite! Instead " +
            "an additional copy with slightly modified filename will be " +
            "created.");

    /**
     * Target directory for the output files.
     */
    private final CmdLineString outputDirOption = new CmdLineString(
            "output-dir",
            "Write result to files in this directory instead of the standard " +
            "output (console).");
    
    /**
     * Analyzes all output options and take according steps.
     */
    protected void handleOutputOptions() {
        // Should existing files be overwritten or not?
        if (forceOverwriteOption.isMatched() == true) {
            // The flag is assigned on both paths, so it reflects only the current options.
            forceOverwrite = true;
            log.info("Already existing output files will be overwritten!");
        }
        else {
            forceOverwrite = false;
            log.fine("Already existing output files will NOT be overwritten.");
        }

        // Target directory for all output files.
        if (outputDirOption.isMatched() == true) {
            outputDir = new File(outputDirOption.getValue());
            // The path must be an existing directory that can be written to. A regular file is
            // rejected.
            if (   (outputDir.isDirectory() == false)
                || (outputDir.canWrite()    == false)) {
                // The field is reset before throwing, so a caller that catches the exception still
                // writes to standard output, not to the rejected path.
                outputDir = null;
                throw new CmdLineException("Cannot write resulting " +
                        "files to \"" + outputDirOption.getValue() + 
                        "\". Does this directory exist and if yes, " +
                        "is it writable?");
            }
            log.info("All output files will be written to the \"" +
                    outputDir.getPath() + "\" directory.");
        }
        else {
            outputDir = null;
            log.fine("The resulting output files will be written to " +
            		"\"standard output\" (console).");
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // Conversion options
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Default trace length when using {@link #traceStartOption} option.
     */
    private static final TimeSpan DEFAULT_TRACE_LENGTH =
        new TimeSpan.Builder().addSeconds(2 * 60).build();
    /**
     * Default trace offset.
     */
    private static final double DEFAULT_TRACE_OFFSET = 0.0;
    /**
     * Default SINC filter window length.
     */
    private static final int DEFAULT_SINC_FILTER_LENGTH = 25;
    /**
     * See {@link #handleCroppingOptions()} to understand the background of that
     * implementation.
     * 
     *  The fields are in order from 'LEAST data' to 'MOST data'.
     */
    private static enum CroppingMode
    {
        /** No cropping */
        NONE,
        /** Begin of trace window, length of window */
        START_LENGTH,
        /** Length of trace window, end of window */
        LENGTH_STOP,
        /** Begin of trace window, end of window*/
        START_STOP
    };
    /**
     * List of time windows to be processed.
     * If this list is empty, the whole data set will be processed.
     */
    private final List<TimeWindow> windowList =
            new ArrayList<TimeWindow>();
    /**
     * Available timing quality controls.
     */
    private static enum TimingQualityControl {
        /**
         * Primitive quality control, just use pre-defined rules.
         */
        RULE_BASED,
        /**
         * Don't do any quality control at all.
         */
        NONE
    };

    /**
     * See {@link #timingControlOption} for available options.
     */
    private TimingQualityControl timingControl;
    /**
     * Allow the user to choose which quality control mechanism he wants
     * to apply for selecting only good timing information.
     */
    private final CmdLineString timingControlOption = new CmdLineString(
            "timing-control",
            "Change the used timing quality control algorithm. Pick one of " +
            "the following:\n" +
            " RULE_BASED ... Use build-in, pre-defined rules." +
            " NONE ......... No quality control! Use all available GPS\n" + 
            "                timing information without further qualification.\n" +
            "Please see the documentation for more details about the quality "+
            "control of the GPS timing information recorded by the Cube.",
            null);

    /**
     * See {@link #fringeSampleOption} for available options.
     */
    private FringeSampleTreatment fringeSamples;
    /**
     * Control the usage of Cube samples that either occurred outside
     * the precision timing period or that occurred during broken timing
     * periods.
     */
    private final CmdLineString fringeSampleOption = new CmdLineString(
            "fringe-samples",
            "Decide how to treat samples that were recorded before the first " +
            "GPS time fix or after the last GPS time fix taken by the Cube " +
            "unit. Determining the precise recording time of these " +
            "\"fringe samples\" is problematic because without a second " +
            "time tag on the other side of the sample the precise sampling " +
            "rate cannot be computed. However, sometimes it might be " +
            "beneficial to use fringe samples for further processing anyhow. " +
            "Valid options are:\n" +
            " SKIP ....... Exclude all samples without good time control\n" +
            "              from the conversion. (Default)\n" + 
            " NOMINAL .... Include samples assuming a perfect nominal (as\n" +
            "              configured) sample rate.\n" +
            " CONSTANT ... Include samples assuming a constant clock drift\n" +
            "              over the whole recording.\n" +
            "Please see the documentation for more details about fringe " +
            "sample treatment.",
            null);

    /**
     * Analyze all resampler related command line options and take according
     * steps.
     */
    protected void handleConversionOptions() {
        // Switch to other resampling algorithm?
        if (resamplerOption.isMatched() == true) {
            String format = resamplerOption.getValue().toUpperCase();
            // Options are matched on the first three letters after upper-casing, so "sinc",
            // "Sinc,50" and "SINCERE" all select SINC. Each constant of Resampler,
            // TimingQualityControl and FringeSampleTreatment needs a distinct three-letter prefix,
            // or the earlier branch wins.
            if   (format.startsWith(Resampler.SINC.toString().substring(0, 3)))   {
                resampleAlgorithmTyp = Resampler.SINC;
                // "SINC,50" gives ["SINC","50"] and a length of 50. "SINC," gives one element
                // because split drops trailing empty strings, so the default of 25 applies.
                // Anything after a second comma is ignored.
                String[] params = format.split(",");
                if (params.length == 1) {
                    resampleWindowLength = DEFAULT_SINC_FILTER_LENGTH;
                } else {
                    // Integer.parseInt does not trim, so "SINC, 50" or "SINC,abc" throws
                    // NumberFormatException out of this method instead of reaching the check
                    // below.
                    resampleWindowLength = Integer.parseInt(params[1]);
                }
                // Zero and negative lengths end the program. This keeps the non-negative assertion
                // in getReader true for SINC.
                if (resampleWindowLength <= 0) {
                    log.severe("Resampler window length must be a positive integer!");
                    System.exit(64);
                }
                log.info("Switching to '" + resampleAlgorithmTyp.toString() +
                        "' resample algorithm " +
                        "(window length " + resampleWindowLength + ").");
            }
            else if (format.startsWith(Resampler.LINEAR.toString().substring(0, 3)))   {
                resampleAlgorithmTyp = Resampler.LINEAR;
                // To keep linear interpolation working we have to read (and later
                // drop!) two samples before/after the requested time window.
                resampleWindowLength = 1;
                log.info("Switching to '" + resampleAlgorithmTyp.toString() +
                        "' resample algorithm.");
            }
            else if (format.startsWith(Resampler.NONE.toString().substring(0, 3)))   {
                resampleAlgorithmTyp = Resampler.NONE;
                // A length of 0 still makes getReader pad one sample period per side, because the
                // padding uses length + 1.
                resampleWindowLength = 0;
                log.info("Switching to '" + resampleAlgorithmTyp.toString() +
                        "' resample algorithm.");
            }
            else {
                log.severe("Unknown resample algorithm '" +
                        format + "\". Please use one of " +
                        Arrays.toString( Resampler.values() ) +
                        " instead.");
                System.exit(64);
            }
        }
        else {
            log.fine("Using the default resample algorithm ('" +
                    resampleAlgorithmTyp.toString() + "').");
        }

        // Change the timing control method?
        if (timingControlOption.isMatched()) {
            String qc = timingControlOption.getValue().toUpperCase();
            if   (qc.startsWith(TimingQualityControl.RULE_BASED.toString().substring(0, 3)))    {
                timingControl = TimingQualityControl.RULE_BASED;
            }
            else if (qc.startsWith(TimingQualityControl.NONE.toString().substring(0, 3))) {
                timingControl = TimingQualityControl.NONE;
            }
            else {
                log.severe("Unknown timing quality control method '" +
                        qc + "'. Please use one of " +
                        Arrays.toString( TimingQualityControl.values() ) +
                        " instead.");
                System.exit(64);
            }
            // This is reached only after a known method matched, since the other branch exits.
            log.info("Switching to '" + timingControl.toString() +
                    "' timing quality control method.");
        }
        else {
            log.fine("Using the default timing quality control method ('" +
                    timingControl.toString() + "').");
        }

        // Change the treatment of fringe samples?
        if (fringeSampleOption.isMatched() == true) {
            String temp = fringeSampleOption.getValue().toUpperCase();
            if   (temp.startsWith(FringeSampleTreatment.SKIP.toString().substring(0, 3)))    {
                fringeSamples = FringeSampleTreatment.SKIP;
                log.info("All samples before the first and after the last GPS time fix " +
                         "will be ignored.");
            }
            else if (temp.startsWith(FringeSampleTreatment.NOMINAL.toString().substring(0, 3))) {
                fringeSamples = FringeSampleTreatment.NOMINAL;
                log.info("Sample before the first and after the last GPS time fix " +
                         "will be processed assuming the nominal sampling rate.");
            }
            else if   (temp.startsWith(FringeSampleTreatment.CONSTANT.toString().substring(0, 3)))    {
                fringeSamples = FringeSampleTreatment.CONSTANT;
                log.info("Samples before the first and after the last GPS time fix " +
                         "will be processed assuming a constant clock drift over " +
                         "the whole recording.");
            }
            else {
                log.severe("Unknown fringe sample treatment method '" +
                        temp + "'. Please use one of " +
                        Arrays.toString( FringeSampleTreatment.values() ) +
                        " instead.");
                System.exit(64);
            }
        } else {
            log.fine("Using the default fringe sample treatment method ('" +
                    fringeSamples.toString() + "').");
        }
    }

    /**
     * Choose the resample algorithm used for the conversion.
     */
    private final CmdLineString resamplerOption = new CmdLineString(
        "resample",
        "Change the used resample algorithm. Pick one of the following:\n" +
        " SINC ..... Resample using a windowed 'sinc' function. (Default)\n" +
        " LINEAR ... Linear interpolation.\n" +
        " NONE ..... No resampling at all.\n" +
        "Please see the documentation for more details.",
        null);

    /**
     * Determines a start time for the requested time window.
     */
    private final CmdLineString traceStartOption = new CmdLineString(
            "trace-start",
            "Begin extracting samples at this time. The format for the time " +
            "string is \"YYYY-MM-DD'T'HH:MM:SS.ssssss\".\n" +
            "Example: To begin reading samples at 1pm on March 27th, 2007 use " +
            "\"--trace-start=2007-03-27T13:00:00\".");

    /**
     * Determines a stop time for the requested time window.
     */
    private final CmdLineString traceStopOption = new CmdLineString(
            "trace-stop",
            "Stop extracting samples at this time. The format for the time " +
            "string is the same as for the \"--trace-start\" option " +
            "(\"YYYY-MM-DD'T'HH:MM:SS.ssssss\").");

    /**
     * Alternatively define a trace length for the requested time window.
     */
    private final CmdLineString traceLengthOption = new CmdLineString(
            "trace-length",
            "Stop extracting samples after this time span. The input format " +
            "is \"SS.ssssss\" and is given in seconds. " +
            "(The default is " + DEFAULT_TRACE_LENGTH + ".)\n" +
            "Example: To extract 5 minutes of data use " +
            "\"--trace-length=300\".");

    /**
     * Adjust the time window requested at the command line.
     */
    private final CmdLineString traceOffsetOption = new CmdLineString(
            "trace-offset",
            "Use this option to shift the beginning of the Cube conversion " +
            "relative to the start/stop time of the requested time window. " +
            "The input format is \"SS.ssss\" and is given in seconds. " +
            "The length of the time window is not changed.\n" +
            "Example: To convert data beginning 2 seconds before a given " +
            "trace start time use \"--trace-offset=-2\".  (Note the minus sign!)");

    /**
     * Analyze all command line options related to the selection of the
     * time range to process and take according steps.
     */
    protected void handleCroppingOptions() {
        // A TimeException from any of the parse calls below lands in the outer catch and exits
        // with 64, the status used throughout for bad command-line input.
        try {
            // See how to the time window is defined.
            CroppingMode cropMode = null;
            // The checks run in order. All three options together are rejected, and so is a length
            // alone. Start and stop together give START_STOP. Start alone or start with a length
            // gives START_LENGTH, and stop alone or stop with a length gives LENGTH_STOP.
            if (    (traceLengthOption.isMatched() == true)
                 && (traceStartOption.isMatched()  == true)
                 && (traceStopOption.isMatched()   == true)) {
                log.severe("At most two of the command line options \"--trace-start\", " +
                        "\"--trace-stop\" or \"--trace-length\" may be used at the same time.");
                System.exit(64);
            }
            else if (   (traceLengthOption.isMatched() == true)
                     && (traceStartOption.isMatched()  == false)
                     && (traceStopOption.isMatched()   == false)) {
                log.severe("Using the \"--trace-length\" command line option makes only sense " +
                        "if one of the \"--trace-start\" or \"--trace-stop\" options is " +
                        "used as well!");
                System.exit(64);
            }
            else if (   (traceStartOption.isMatched() == true)
                     && (traceStopOption.isMatched()  == true)) {
                log.fine("Using a time window base on a start and a stop time definition.");
                cropMode = CroppingMode.START_STOP;
            }
            else if (traceStartOption.isMatched() == true) {
                log.fine("Using a time window based on a start time and a time span definition.");
                cropMode = CroppingMode.START_LENGTH;
            }
            else if (traceStopOption.isMatched() == true) {
                log.fine("Using a time window base on a time span and a stop time definition.");
                cropMode = CroppingMode.LENGTH_STOP;
            }
            else {
                log.fine("No time window was defined at the command line.");
                cropMode = CroppingMode.NONE;
                // Returning here skips the offset entirely, so "--trace-offset" without a start or
                // stop has no effect, and windowList stays as it was.
                return;
            }

            // Determine adjustment to the defined time window.
            double traceOffset = DEFAULT_TRACE_OFFSET;
            if   (traceOffsetOption.isMatched() == true) {
                try {
                    // When this parse fails, the message is logged, the offset stays 0.0 and the
                    // method goes on.
                    traceOffset = Double.parseDouble(traceOffsetOption.getValue());
                    log.info("The time window will be shifted by " + traceOffset +
                            " seconds relative to " + "the given start/stop time.");
                }
                catch (NumberFormatException exp) {
                    log.severe("Cannot understand \"" + traceOffsetOption.getValue() + "\". Please use " +
                            "a correctly formatted trace length value (e.g. \"-10.0\" to shift by ten " +
                            "seconds towards earlier times).");
                }
            }
            else {
                log.fine("No additional shift will be applied to the time window.");
            }

            // Parse/determine start time of the time window
            TimeMoment traceStart = null;
            if   (traceStartOption.isMatched() == true) {
                traceStart = TimeMoment.parse(traceStartOption.getValue());
                
                // This is only a warning, and the parsed time is used as given.
                if (traceStart.before(new TimeMoment.Builder().date(1950, 1, 0).build()) == true) {
                    log.warning("Your start time is before 1-Jan-1950, which is probably " +
                            "not what you want! Typing error? Forgot the century? Anyway, your " +
                            "wish is my command...");
                }
                // The same shift is applied to start and stop, so a START_STOP window keeps its
                // length. Example: start 13:00:00 with offset 2 becomes 13:00:02.
                if (traceOffset > 0.0) {
                    traceStart = TimeSpan.add(traceStart,
                            new TimeSpan.Builder().addSeconds(traceOffset).build());
                } else if (traceOffset < 0.0) {
                    traceStart = TimeSpan.subtract(traceStart,
                            new TimeSpan.Builder().addSeconds(traceOffset).build());
                    
                }
                log.fine("Begin of time window: " + traceStart +
                        " (including trace offset)");
            }
            else {
                log.fine("No start time for the time window was given.");
            }

            // Parse/determine stop time of the time window
            TimeMoment traceStop = null;
            if   (traceStopOption.isMatched() == true) {
                traceStop = TimeMoment.parse(traceStopOption.getValue());
                if (traceStop.before(new TimeMoment.Builder().date(1950, 1, 0).build()) == true) {
                    log.warning("Your stop time is before 1-Jan-1950, which is probably " +
                            "not what you want! Typing error? Forgot the century? Anyway, your " +
                            "wish is my command...");
                }
                if (traceOffset > 0.0) {
                    traceStop = TimeSpan.add(traceStop,
                            new TimeSpan.Builder().addSeconds(traceOffset).build());
                } else if (traceOffset < 0.0) {
                    traceStop = TimeSpan.subtract(traceStop,
                            new TimeSpan.Builder().addSeconds(traceOffset).build());
                }
                log.fine(" End  of time window: " + traceStop +
                        " (including trace offset)");
            }
            else {
                log.fine("No stop  time for the time window was given.");
            }

            // Parse/determine length of the time window
            TimeSpan traceLength = DEFAULT_TRACE_LENGTH;
            if   (traceLengthOption.isMatched() == true) {
                traceLength = TimeSpan.parse(traceLengthOption.getValue());
                // A null result and a thrown TimeException both end with exit status 64. The first
                // is handled here, the second by the outer catch.
                if   (traceLength == null) {
                    log.severe("Cannot understand \"" + traceLengthOption.getValue() + "\". Please use " +
                            "a correctly formatted trace length value (e.g. \"120\" to extract two " +
                            "minutes of data).");
                    System.exit(64);
                }
                // A zero length is rejected because the resulting window could never hold a
                // sample.
                if   (traceLength.isZeroLength() == true) {
                    log.severe("A trace length of 0 seconds will never return any data!");
                    System.exit(64);
                }
                log.fine("Length of time window: " + traceLength);
            }
            else if (   (cropMode == CroppingMode.START_LENGTH) 
                     || (cropMode == CroppingMode.LENGTH_STOP)) {
                log.info("The trace length will be: " + traceLength + " (default)");
            }
            else {
                log.fine("No trace length for clipping was given.");
            }

            // Start must always come before the stop time
            if (   (cropMode == CroppingMode.START_STOP)
                && (traceStart.before(traceStop) == false)) {
                // traceStart and traceStop are both non-null here, because START_STOP is chosen
                // only when both options matched.
                log.severe("Invalid time window! The given trace start time must always " +
                        "come before the trace stop time.");
                System.exit(64);
            }
            
            // Finally we have the time window sorted out. :-)
            switch   (cropMode/* ===> START_LENGTH, LENGTH_STOP, START_STOP */) {
            // We know the start time and the length of the time window,
            // so we can immediately calculate the stop time -> no need to
            // dump all values from traceStart and traceLength and create a
            // separate TimeMoment variable!
            case START_LENGTH:
                log.info("Adding time window of " + traceLength + " beginning at " + traceStart);
                // The argument order selects the TimeWindow constructor: start plus length here,
                // length ending at stop below, and start to stop for START_STOP.
                windowList.add(new TimeWindow(traceStart, traceLength));
                break;

            // We know the stop time and the length of the time window,
            // so we can immediately calculate the start time -> no need to
            // dump all values from traceStop and traceLength and create a
            // separate TimeMoment variable!
            case LENGTH_STOP:
                log.info("Adding time window of " + traceLength + " ending at " + traceStop);
                windowList.add(new TimeWindow(traceLength, traceStop));
                break;

            // We know the start AND the stop time of the time window...?
            case START_STOP:
                log.info("Adding time window from " + traceStart + " to " + traceStop);
                windowList.add(new TimeWindow(traceStart, traceStop));
                break;

            // There is no time window to be added!
            case NONE:
            /* fall through */
            default:
                // NONE never gets here because of the early return above.
                log.fine("No time window was given at the command line.");
                break;
            }
        }
        catch (TimeException e) {
            log.severe(e.getMessage());
            System.exit(64);
        }
    }

    /**
     * Event file that can be used to select a list of time windows that
     * should be processed within a single program run.
     */
    private final CmdLineString eventFileOption = new CmdLineString(
            "events",
            "Use an event file to convert more than one time window per " +
            "program run. Each line in the event file contains the start " +
            "(optionally also length and offset) of a time window that " +
            "should be converted.\n" +
            "Please see the manual for a more detailed description of the " +
            "table layout.");

    /**
     * Reads a list of time windows from a table file and adds all of them
     * to {@link #windowList}.
     * 
     * @throws IOException
     */
    protected void parseEventFile() throws IOException {
        if (eventFileOption.isMatched() == false) {
            log.fine("No event file is used.");
            return;
        }

        File eventFile = null;
        BufferedReader eventReader = null;
        try {
            eventFile = new File(eventFileOption.getValue());
            // FileReader decodes with the platform default charset.
            eventReader = new BufferedReader(new FileReader(eventFile));
            log.fine("The event file is \"" +
                    eventFile.getAbsolutePath() + "\".");

            String textLine  = null;  int lineNumber = 0;
            while ((textLine = eventReader.readLine()) != null) {
                // Start reading from file...
                lineNumber++;
                log.fine("Line #" + lineNumber + "  Parsing \"" +
                                 textLine + "\"");

                // Remove trailing and leading spaces.
                textLine = textLine.trim();

                // Skip empty lines.
                if   (textLine.length() == 0) {
                    continue;
                }
                // Anything starting with the '#' character is treated as
                // a comment.
                int commentPos = textLine.indexOf('#');
                // A '#' in column one drops the whole line, and a later '#' cuts off the rest.
                // Example: "2007-03-27T13:00:00 300 # shot" keeps two columns, because split drops
                // the trailing empty string.
                if (commentPos == 0) {
                    continue;
                } else if (commentPos > 0) {
                    textLine = textLine.substring(0, commentPos);
                }

                // The event file has either one, two or three columns.
                String[] column = textLine.split("\\s+");
                
                // Fill in default values
                TimeMoment start = null;
                TimeSpan   length = null;
                double     offset = 0.0;
                // Column 1: time window start
                if (column.length > 0) {
                    // The line is trimmed, non-empty and does not start with '#', so column 0
                    // always holds text and start is never null after this block.
                    try {
                        start = TimeMoment.parse(column[0]);
                    }
                    catch (TimeException e) {
                        log.warning("Line #" + lineNumber + "  " +
                                e.getMessage() + " The line will be " +
                                "ignored and skipped!");
                        continue;
                    }
                }
                // Column 2: time window length
                if (column.length > 1) {
                    try {
                        length = TimeSpan.parse(column[1]);
                    }
                    catch (TimeException e) {
                        log.warning("Line #" + lineNumber + "  " +
                                e.getMessage() + " The line will be " +
                                "ignored and skipped!");
                        continue;
                    }
                }
                // Column 3: time window offset
                if (column.length > 2) {
                    try {
                        offset = Double.parseDouble(column[2]);
                    }
                    catch (NumberFormatException e) {
                        log.warning("Line #" + lineNumber + "  " +
                                "Problem parsing '" + column[2] + "' as " +
                                "valid time offset. The line will be " +
                                "ignored and skipped!");
                        continue;
                    }
                }
                // The column count is checked only after the first three columns parsed. A line
                // with four or more columns is skipped either way.
                if (column.length > 3) {
                    log.warning("Line #" + lineNumber + "  " +
                            "Unknown format! Expected one to three columns " +
                            "but detected " + column.length + " columns instead! " +
                            "The line will be ignored and skipped!");
                    continue;
                }

                // Sort out the time offset that shift the time window
                // start point.
                if (offset > 0.0) {
                    // The offset moves only the start, so the window length is unchanged.
                    start = TimeSpan.add(start,
                            new TimeSpan.Builder().addSeconds(offset).build());
                } else if (offset < 0.0) {
                    start = TimeSpan.subtract(start,
                            new TimeSpan.Builder().addSeconds(offset).build());
                }
                // This two-minute default is written separately from DEFAULT_TRACE_LENGTH, which
                // is also 120 s. Changing one does not change the other.
                if (length == null) {
                    // There was no length given, extract a default number of
                    // minutes of data.
                    length = new TimeSpan.Builder().addMinutes(2).build();
                }

                TimeWindow window = new TimeWindow(start, length);
                log.fine("Line #" + lineNumber + "  " +
                         "Adding time window starting at " + window.getStart() +
                         " (" + window.getLength() + " long).");
                // Windows are appended to the same list that handleCroppingOptions fills, and
                // neither method clears it. Duplicate lines therefore give duplicate windows.
                windowList.add(window);
            }

        }
        catch (FileNotFoundException e) {
            log.severe("Cannot find the file \"" + eventFileOption.getValue() +
                    "\". Please verify that the file exist and is it readable?");
            // A missing event file exits with 66, not the 64 used for bad options. Other
            // IOExceptions propagate to the caller after finally has run.
            System.exit(66);
        } finally {
            // This runs whether or not opening succeeded. eventReader is still null when
            // FileReader could not open the file.
            FileUtils.flushClose(eventReader);
        }
        log.info("Finished reading the event file. Marked " +
                windowList.size() + " time windows for processing.");
    }


    ////////////////////////////////////////////////////////////////////////////
    // Restore the original time line
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a {@link List} of Cube files sorted by recorder number,
     * channel name and Cube time (file sequence number).
     * It verifies that all files passed into this method are actual
     * Cube files. If a file is not a Cube file then it is skipped and
     * an error message is returned to the screen.
     * 
     * @see CubeUtils#isCubeFile(RandomAccessFile)
     * 
     * @param pathNameList is a list of path and file names.
     * @param fileNameFilter is a filter that is used to reject some of
     * the given files (e.g. no {@code dir.inf} files here) based on
     * their filename.
     * @return a sorted list of Cube file names exist in the file system and
     * only include those files that are really Cube files.
     */
    private SortedFileSet buildCubeFileList(List<String> pathNameList,
                                            FileFilter fileNameFilter) {
        assert(pathNameList != null) : "The pathname list must not be 'null'!";
        Stopwatch runTime = new Stopwatch();

        // This set is built with the filename filter from handleInputOptions, which may be null.
        SortedFileSet allFilesList = new SortedFileSet(fileNameFilter);
        // The accepted files are collected in a set ordered by SortByCubeStream, and run relies on
        // that order to detect trace breaks.
        SortedFileSet cubeFileList = new SortedFileSet(new SortByCubeStream());

        // Make sure that there was something available for us...
        if   (cmdLine.getArgumentList().size() != 0) {
            log.info("Searching for Cube input files. " +
                    "This may take a while...");

            // Put all found files into the list
            for (String fileName : pathNameList) {
                allFilesList.add(fileName);
            }
        }
        else {
            log.severe("No input file was given. " +
                    "At least one Cube input file or directory " +
            "containing one is required!");
            System.exit(64);
        }

        // Check that found files are really Cube files
        RandomAccessFile raf = null;
        for   (File file : allFilesList) {
            try {
                // Only from readable file we can take something...
                if   (file.canRead() == false) {
                    log.warning("File '" + file.getName() + "' " +
                            "is not readable! File permissions?");
                    continue;
                }

                // There can't be anything inside this file...
                if   (file.length() == 0) {
                    // Empty files are skipped before they are opened for the header check.
                    log.warning("File '" + file.getName() + "' " +
                            "is zero bytes long!");
                    continue;
                }

                // Check the cube header
                raf = new RandomAccessFile(file, "r");
                // Only files whose header passes CubeUtils.isCubeFile are kept. The rest are
                // logged and left out.
                if   (CubeUtils.isCubeFile(raf) == true) {
                    // Seems to be a real Cube file, so add it...
                    cubeFileList.add(file);
                    log.fine("Found Cube file '" + file.getName() + "'.");
                }
                else {
                    log.severe("File '" + file.getAbsolutePath() + "' " +
                            "was ignored! Not a Cube data file!");
                }
            }
            catch (FileNotFoundException e) {
                log.severe("File '" + file.getAbsolutePath() + "' disappeared!");
            }
            catch (IOException e) {
                log.severe("File '" + file.getAbsolutePath() + "' could not be read!");
            }
            finally {
                FileUtils.flushClose(raf);
            }
        }

        // Do we have any proper Cube file at all?
        if (cubeFileList.isEmpty() == true) {
            // An empty set is still returned, and run stops on it without converting anything.
            log.severe("Not a single valid Cube input file was found!");
        }
        else {
            log.info("Found " + cubeFileList.size() +
                    " Cube files in " + runTime);
        }

        return(cubeFileList);
    }
    
    /**
     * Apply timing quality control to the list of recorded time tags.
     * 
     * @param traceInfo
     * @throws NullPointerException
     * @throws IllegalStateException
     * @throws TimingQualityException
     * @throws UnsupportedOperationException
     */
    private void qualityControl(TraceInfo traceInfo) {
        if   (traceInfo == null) {
            throw new NullPointerException("Trace information is 'null'.");
        }
        
        // The position of default among the cases has no effect. It is reached only for a constant
        // added without a case here.
        switch (timingControl) {
        default:
            throw new UnsupportedOperationException("Oops! The" +
                    " timing quality control method '" + timingControl.toString() +
                    "' was not " + "implemented yet! Pleas choose a different one.");
        case RULE_BASED:
            log.info("Starting with \"rule base\" quality control of the recorded time information.");
            BlockTagFilter ruleBasedFilter = new RuleBasedBlockTagFilter();
            // The filtered index replaces the original one, so later steps see only the tags that
            // passed the rules.
            traceInfo.setIndex(ruleBasedFilter.process(traceInfo.getIndex()));
            break;
        case NONE:
            log.info("Skipping quality control of the recorded time information.");
            break;
        }
        
        // At least two tags must remain after filtering, because a sampling rate needs a tag on
        // each side of a sample. One or zero tags stops this trace with TimingQualityException. A
        // negative count cannot come from a well-formed TraceInfo.
        int tagCount = traceInfo.getTimeTagCount();
        if      (tagCount >= 2) {
            log.info("Overall " + String.format("%8d", tagCount) +
                    " time tags remain.");
        }
        else if (tagCount == 1) {
            log.warning("   Only " + String.format("%8d", tagCount) +
                    "  time tag remains.");
            throw new TimingQualityException("Need at least 2" +
                    " reliable time tags! Cannot process this Cube trace.");
        }
        else if (tagCount == 0) {
            log.warning("Not a single time tag remains.");
            throw new TimingQualityException("Need at least 2" +
                    " reliable time tags! Cannot process this Cube trace.");
        }
        else {
            throw new IllegalStateException("Impossible time tag count (" +
                    tagCount + ")!");
        }
    }
    
    /**
     * Adjust the time tag information of the given {@link TraceInfo} instance
     * based on the given fringe sample treatment method.
     * 
     * @param traceInfo
     * @throws NullPointerException
     * @throws TimingQualityException
     * @throws UnsupportedOperationException
     */
    private void includeFringeSamples(TraceInfo traceInfo)
            throws NullPointerException, TimingQualityException,
            UnsupportedOperationException {
        if   (traceInfo == null) {
            throw new NullPointerException("Trace information is 'null'.");
        }
        
        switch (fringeSamples) {
        // SKIP leaves the tags untouched, so samples outside the first and last tag stay
        // unreachable.
        case SKIP:
            log.fine("Discard samples before the first and after the last GPS (time) fix!");
            // The Block tag has NOT moved and has NOT changed, so
            // TraceInfo is happy with that! :-)
            break;
        case NOMINAL:
            // When called from run, qualityControl has already ensured at least two tags, so this
            // check only matters for other callers.
            if (traceInfo.getTimeTagCount() < 1) {
                throw new TimingQualityException("Not enough time information " +
                        "available to use fringe samples! Need at least one valid time tag.");
            }

            // A span of 1 s and the nominal sample rate give the nominal sample spacing. Example:
            // at 100 Hz it is 100 samples per second, i.e. 10 ms.
            final TimeSpan deltaT = new TimeSpan.Builder().addSeconds(1).build();
            final long deltaN = traceInfo.getSampleRate();
            // Fake a partial time tag by adjusting the nominal sample number
            // value of the first and last time tag.
            traceInfo.timetagFirstSample(deltaT, deltaN);
            traceInfo.timetagLastSample(deltaT, deltaN);
            log.info("Enable access to samples before the first and after the last" +
                    " GPS (time) fix (assuming a perfect sample rate of" + 
                    traceInfo.getSampleRate() + " Hz).");
            break;
        case CONSTANT:
            // With fewer than two tags the sample span would be zero, and no rate could be formed.
            if (traceInfo.getTimeTagCount() < 2) {
                throw new TimingQualityException("Not enough time information " +
                        " available to use fringe samples! Need at least two valid time tags.");
            }

            // The drift rate is measured between the first and last tag. Example: tags 3600 s
            // apart and 360 036 samples apart give 100.01 samples per second, which is then used
            // beyond both ends.
            final TimeSpan deltaTa = TimeSpan.diff(
            		traceInfo.getLastTimeTag().time(),
            		traceInfo.getFirstTimeTag().time());
            final long deltaNa = traceInfo.getLastTimeTag().number()
            		- traceInfo.getFirstTimeTag().number();
            // Fake a partial time tag by adjusting the nominal sample number
            // value of the first and last time tag.
            traceInfo.timetagFirstSample(deltaTa, deltaNa);
            traceInfo.timetagLastSample(deltaTa, deltaNa);
            log.info("Enable access to samples before the first and after the last" +
                    " GPS (time) fix (assuming a constant time drift over the whole recording).");
            break;
        default:
            throw new UnsupportedOperationException("Oops! The" +
                    " fringe sample treatment method '" + fringeSamples.toString() +
                    "' was not " + "implemented yet! Pleas choose a different one.");
        }
    }
    
    /**
     * Convert a single trace consisting of several files.
     * If the {@link #windowList} is empty, the whole trace will be
     * converted. Otherwise, only the requested time windows will be
     * converted and saved.
     * 
     * @param traceInfo
     */
    private void convertTrace(TraceInfo traceInfo) {
        if   (traceInfo == null) {
            throw new NullPointerException("Trace information is 'null'.");
        }
        
        // Initialize resampling algorithm...
        ResampleAlgorithm resampler = null;
        // A resampler is built per trace because the sample period comes from this trace.
        switch (resampleAlgorithmTyp) {
        case SINC:
            resampler = new SincResampler(traceInfo.getSamplePeriod(),
                    resampleWindowLength, false);
            break;
        case LINEAR:
            resampler = new LinearResampler(traceInfo.getSamplePeriod());
            break;
        case NONE:
            resampler = new FixedClockResampler(traceInfo.getSamplePeriod());
            break;
        default:
            throw new UnsupportedOperationException("Oops! The" +
                    " selected resample algorithm '" + resampleAlgorithmTyp.toString() +
                    "' was not " + "implemented yet! Pleas choose a different one.");
        }

        // There may be more time windows to be processed.
        // Construct a loop to handle them all one after the other.
        List<TimeWindow> requestList;
        // With no requested windows, one window spans the first to last time tag. Those tags are
        // as left by includeFringeSamples, so fringe samples are included when that step moved the
        // tags.
        if   (windowList.size() == 0) {
            requestList = new ArrayList<TimeWindow>(1);
            requestList.add(new TimeWindow(traceInfo.getFirstTimeTag().time(),
                    traceInfo.getLastTimeTag().time()));
        }
        else {
            // The same window list is used for every trace. A window outside this trace's data
            // leads to a null reader, and the window is skipped.
            requestList = windowList;
        }
        for (TimeWindow requestWindow : requestList) {
            TraceReader reader = null;
            TraceWriter writer = null;
            try {
                // The writer is requested even when the reader is null, and both are closed in
                // finally.
                reader = getReader(traceInfo, requestWindow);
                writer = getWriter(traceInfo, requestWindow);
                
                // Only continue processing if there is both,
                // a trace reader and a trace writer!
                if   ((reader != null) && (writer != null)) {
                    // Only the empty window list is a default window, which
                    // includes the whole trace.
                    if   (windowList.size() == 0) {
                        log.info("Converting all found Cube files. This may take a while ...");
                    }
                    else {
                        log.info("Converting " + requestWindow.getLength().toString() +
                                " of Cube data " + "beginning at " + requestWindow.getStart().toDateTimeString() +
                                " ...");
                    }
                    
                    // Start the resample/transformation loop.
                    // It will be aborted when there are no more samples to read.
                    resampler.reset();
                    // The reset above keeps resampler state from carrying over between windows.
                    // The loop ends when the resampler reports it is no longer ready.
                    while(resampler.isReady() == true) {
                        // read ...
                        log.fine("  reading...");
                        resampler.appendSamples(reader.read());
    
                        // resample ...
                        log.fine("  resample...");
                        resampler.process();
    
                        // write ...
                        log.fine("  writing...");
                        writer.append(resampler.getProcessedSamples());
                    }
                }
                else {
                    log.info("Aborting current data conversion! " +
                            "Continue with next conversion request.");
                }
                
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass, and Java rejects the reverse order. Each catch abandons only this
                // window, and the loop goes on with the next one.
                String reason = e.getMessage();
                if   (reason != null) {
                    log.severe("Cannot open file for writing! Reason: " + reason);
                }
                else {
                    log.severe("Cannot open file for writing!");
                }
                log.info("Aborting current data conversion! " +
                        "Continue with next conversion request.");
            }
            catch (IOException e) {
                String reason = e.getMessage();
                if   (reason != null) {
                    log.severe("Cannot write converted data stream! Reason: " + reason);
                }
                else {
                    log.severe("Cannot write converted data stream!");
                }
                log.info("Aborting current data conversion! " +
                        "Continue with next conversion request.");
            }
            catch (IntegrityException e) {
                log.severe("Cube file format problem! Reason: " + e.getMessage());
                log.info("Aborting current data conversion! " +
                        "Continue with next conversion request.");
            }
            catch (ArithmeticException e) {
                String reason = e.getMessage();
                if   (reason != null) {
                    log.severe("Calculations failed! Reason: " + reason);
                }
                else {
                    log.severe("Calculations failed!");
                }
                log.info("Aborting current data conversion! " +
                        "Continue with next conversion request.");
            }
            finally {
                // Both are closed after every window, whether it succeeded, failed or was skipped.
                FileUtils.flushClose(reader);
                FileUtils.flushClose(writer);
            }
        }
    }

    /**
     * Main part of the program.
     * 
     * The trace reader, the resampler and the trace writer combine to the
     * basic signal processing pipeline that changes Cube trace into
     * continuous time series.
     */
    protected void run() {
        // A stopwatch to measure the total execution time.
        Stopwatch totalRunTime = new Stopwatch();
        // This stopwatch is restarted for every trace, while totalRunTime covers the whole run.
        Stopwatch traceRunTime = new Stopwatch();
        
        // Total counter for statistics.
        long traceSize = 0;
        long totalSize = 0;
        
        // Scan all command line arguments for possible Cube files.
        SortedFileSet fileList = buildCubeFileList(cmdLine.getArgumentList(),
                inputFilter);
        // buildCubeFileList has already logged why nothing was found.
        if (fileList.size() == 0) {
        	return;
        }

        // Load all selected Cube files.
        // Files are visited in "Cube time" order, so the timetags of the
        // Cube file with the lowest sequence number will be found first.
        TraceInfo traceInfo = new TraceInfo();
        for (File cubeFile : fileList) {
            try {
                // Files arrive in SortByCubeStream order. When the next file does not continue the
                // accumulated trace, that trace is converted first, and the current file then
                // starts a fresh TraceInfo below.
                if   (traceInfo.isContinuous(cubeFile) == false) {
                	log.info("End of trace detected");
                	// Not continuous anymore...
                	// So convert the current buffer of Cube files.
                    try {
                        // The order matters. Quality control prunes the time tags first, fringe
                        // treatment then adjusts the surviving first and last tags, and
                        // convertTrace takes its default window from those adjusted tags.
                        qualityControl(traceInfo);
                        includeFringeSamples(traceInfo);
                        convertTrace(traceInfo);
                        log.info("Converted " + StringUtils.toShortIecByteCount(traceSize) + " in " + traceRunTime.toString());
                    }
                    catch (CubeException e) {
                        log.severe("Conversion of trace failed! Reason: " + e.getMessage());
                    }
                    finally {
                        // Clean up the entire TraceInfo buffer, since the Cube files following
                        // the detected time discontinuity start a new trace.
                        traceInfo = new TraceInfo();
                        // This runs in finally, so a failed conversion still starts a fresh trace.
                        // Otherwise the files of the failed trace would be merged into the next
                        // one.
                        traceRunTime.restart();
                        traceSize = 0;
                    }
                }

                //  Now, we add the new file to the current trace.
                log.info("Scanning file '" + cubeFile.getName() + "'  (" +
                        StringUtils.toShortIecByteCount(cubeFile.length()) + ")");
                // The sizes are added only after append returns, so a file that fails to append is
                // not counted.
                traceInfo.append(cubeFile);
                traceSize += cubeFile.length();
                totalSize += cubeFile.length();
            }
            catch (FileNotFoundException e) {
                // A failing file is skipped and logged, and the current trace keeps accumulating
                // the files that follow.
                log.severe("File '" + cubeFile.getAbsolutePath() +
                        "' disappeared!");
            }
            catch (IOException e) {
                log.severe("Couldn't read from file '" + cubeFile.getAbsolutePath() +
                        "'! Permissions?");
            }
            catch (CubeException e) {
                log.severe("Cube file format problem! Reason: " + e.getMessage());
            }
        }

        // Handle end of data
        log.info("End of last trace detected");
        // The loop converts a trace only when a break is found, so the last accumulated trace is
        // always converted here. This also covers the case of a single continuous trace.
        try {
            qualityControl(traceInfo);
            includeFringeSamples(traceInfo);
            convertTrace(traceInfo);
            log.info("Converted " + StringUtils.toShortIecByteCount(traceSize) + " in " + traceRunTime.toString());
        }
        catch (CubeException e) {
            log.severe("Conversion of trace failed! Reason: " + e.getMessage());
        }

        // All done...
        log.info("Finished in " + totalRunTime +
                "  (processed " + StringUtils.toShortIecByteCount(totalSize) + " total)");
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////////////////
    /**
     * Basic initialization.
     *
     * @param cmdLineArgs is the list of all command line arguments.
     */
    protected CubeToOther(String[] cmdLineArgs) {
        // The defaults set below must exist before handleConversionOptions runs. Its fallback
        // branches call toString on timingControl and fringeSamples and would throw
        // NullPointerException on null.
        super(cmdLineArgs);

        // By default use the rule based timing quality control.
        timingControl = TimingQualityControl.RULE_BASED;
        
        // By default ignore any samples outside the well
        // controlled time range (= before the first and after the
        // last GPS time fix) since the time information of these
        // samples cannot be corrected.
        fringeSamples = FringeSampleTreatment.SKIP;
        
        // Scan for Cube files...
        cmdLine.installOption(inputFilterOption).
            set(CmdLineOption.Occurrence.ZERO_OR_MORE);

        // Options to select the time window...
        cmdLine.installOption(traceStartOption);
        cmdLine.installOption(traceStopOption);
        cmdLine.installOption(traceLengthOption);
        cmdLine.installOption(traceOffsetOption);
        cmdLine.installOption(eventFileOption);
        // The option is hidden from the help text but is still accepted on the command line.
        cmdLine.installOption(timingControlOption).set(CmdLineOption.Visibility.HIDDEN);
        cmdLine.installOption(fringeSampleOption);
        cmdLine.installOption(resamplerOption);

        // General output options
        cmdLine.installOption(outputDirOption);
        cmdLine.installOption(forceOverwriteOption);
    }
}
