package de.melrorio.gipp.tool.cube;

import de.melrorio.gipp.common.cmdline.CmdLineBoolean;
import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineOption;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.file.GippFilenameFilter;
import de.melrorio.gipp.common.file.RegexFilenameFilter;
import de.melrorio.gipp.common.file.SortedFileSet;
import de.melrorio.gipp.common.seis.TraceReader;
import de.melrorio.gipp.common.seis.TraceWriter;
import de.melrorio.gipp.common.seis.cube.CubeException;
import de.melrorio.gipp.common.seis.cube.CubeTraceReader;
import de.melrorio.gipp.common.seis.cube.CubeUtils;
import de.melrorio.gipp.common.seis.cube.FringeSampleUtils;
import de.melrorio.gipp.common.seis.cube.IntegrityException;
import de.melrorio.gipp.common.seis.cube.TimingQualityUtils;
import de.melrorio.gipp.common.seis.cube.TraceInfo;
import de.melrorio.gipp.common.seis.cube.WnroUtil;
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
import de.melrorio.gipp.tool.GippToolsApplication;
import de.melrorio.gipp.tool.GippToolsCommonOptions;
import de.melrorio.gipp.tool.GippToolsConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Abstract base class for tools that convert Cube data into
 * different output formats.
 * Contains code to handle command line input, the conversion
 * itself, and allows derived classes to configure the data
 * writer.
 *
 * Input (raw Cube) files or directories must be passed as command
 * line arguments. An optional filename pattern can be used to
 * select only some of the files.
 *
 */
public abstract class CubeToOther extends GippToolsApplication {

    /**
     * Default trace length, used when a time window is defined
     * by only a start or a stop time.
     */
    private static final TimeSpan DEFAULT_TRACE_LENGTH = GippToolsConfig.getDefaultTraceLength();

    /**
     * Default trace time offset.
     */
    private static final double DEFAULT_TRACE_OFFSET = GippToolsConfig.getDefaultTraceOffset();

    /**
     * Default sinc filter length.
     */
    private static final int DEFAULT_SINC_FILTER_LENGTH = 25;

    /**
     * A filename filter that will be used to select files for
     * processing.
     */
    private RegexFilenameFilter inputFilter;
    /**
     * This option can be used to select only some files to be
     * processed based on a given filename pattern.
     */
    private final CmdLineString inputFilterOption = GippToolsCommonOptions.newCubeInputFilterOption();

    /**
     * List of user defined time windows.
     *
     * @see TimeWindow
     */
    private final List<TimeWindow> windowList;

    /**
     * The algorithm used for the timing quality control.
     *
     * @see TimingQualityUtils.QualityControlAlgorithm
     */
    private TimingQualityUtils.QualityControlAlgorithm timingControl;

    /**
     * Enumeration with different time window methods.
     */
    private enum CroppingMode {
        /**
         * No time window was defined.
         */
        NONE,
        /**
         * Relative to the given start time.
         */
        START_LENGTH,
        /**
         * Relative to the given stop time.
         */
        LENGTH_STOP,
        /**
         * Derived from two absolute times.
         */
        START_STOP
    }

    /**
     * Select on how to do timing quality control.
     *
     * @see TimingQualityUtils.QualityControlAlgorithm
     */
    private final CmdLineString timingControlOption = new CmdLineString("timing-control",
            "Select an algorithm to quality control the timing information contained in the Cube input data.\n" +
                    " LLS .... Use a \"local least squares\" (LLS) approximation to\n" +
                    "          detect outliers and other suspicious time information.\n" +
                    "          (Default)\n" +
                    " RULE ... Do a rule-based evaluation. The rules are predefined\n" +
                    "          and were determined by trial and error.\n" +
                    " NONE ... Skip quality control altogether! This will use any\n" +
                    "          available (GPS) timing information without further\n" +
                    "          qualification.\n" +
                    "Please see the documentation for more details about the quality" +
                    " control of the timing information recorded by the Cube.", null);

    /**
     * Decide how to treat fringe samples (before first or
     * after last working GPS time fix).
     *
     * @see FringeSampleUtils.FringeSampleTreatment
     */
    private FringeSampleUtils.FringeSampleTreatment fringeSamples;

    /**
     * Instruct how to use/process fringe samples.
     */
    private final CmdLineString fringeSampleOption = new CmdLineString("fringe-samples",
            "Decide how to treat samples that were recorded before the first GPS" +
                    " time fix or after the last GPS time fix taken by the Cube unit." +
                    " Determining the precise recording time of these \"fringe samples\"" +
                    " is problematic because without a second time tag on the other" +
                    " side of the sample the precise sampling rate cannot be computed." +
                    " However, sometimes it might be beneficial to use fringe samples" +
                    " for further processing anyhow." +
                    " Valid options are:\n" +
                    " SKIP ....... Exclude all samples without good time control\n" +
                    "              from the conversion. (Default)\n" +
                    " NOMINAL .... Include samples assuming a perfect nominal (as\n" +
                    "              configured) sample rate.\n" +
                    " CONSTANT ... Include samples assuming a constant clock drift\n" +
                    "              over the whole recording.\n" +
                    "Please see the documentation for more details about fringe sample treatment.", null);

    /**
     * List with supported resample algorithms.
     *
     * @see ResampleAlgorithm
     */
    private enum Resampler {
        /**
         * Resample using a windowed 'sinc' function.
         */
        SINC,

        /**
         * Linear interpolation.
         */
        LINEAR,

        /**
         * No resampling at all.
         */
        NONE
    }

    /**
     * This option selects from a list of predefined resampling
     * algorithms, that will be used to resample the Cube data.
     *
     * @see Resampler
     * @see #getReader
     */
    private final CmdLineString resamplerOption = new CmdLineString("resample", "Change the used resample algorithm. Pick one of the following:\n" +
            " SINC ..... Resample using a windowed 'sinc' function. (Default)\n" +
            " LINEAR ... Linear interpolation.\n" +
            " NONE ..... No resampling at all.\n" +
            "Please see the documentation for more details.", null);

    /**
     * Typ of resampling algorithm to use.
     */
    private Resampler resampleAlgorithmTyp;

    /**
     * Length of the input data window. Expected in number of
     * samples (SINC resampling).
     */
    private int resampleWindowLength;

    /**
     * Put all converted time series data in this directory. If
     * 'null' then standard output will be used.
     */
    protected File outputDir;

    /**
     * Set the output directory.
     */
    private final CmdLineString outputDirOption = GippToolsCommonOptions.newOutputDirectoryOption();

    /**
     * Convert data also in case of conflict with an already
     * existing file with the same name.
     */
    protected boolean forceOverwrite;

    /**
     * Option to enable overwriting of existing output files.
     */
    private final CmdLineBoolean forceOverwriteOption = GippToolsCommonOptions.newForceOverwriteOption();

    /**
     * Read time windows from an (event) file.
     *
     * @see #parseEventFile
     */
    private final CmdLineString eventFileOption = new CmdLineString("events", "Use an event file to convert more than one time window per program run." +
            " Each line in the event file contains the start (optionally" +
            " also length and offset) of a time window that should be converted." +
            "\nPlease see the manual for a more detailed description of the table layout.");

    /**
     * Extract only a trace beginning at this time.
     */
    private final CmdLineString traceStartOption = GippToolsCommonOptions.newTraceStartOption();

    /**
     * Extract only a trace ending at this time.
     */
    private final CmdLineString traceStopOption = GippToolsCommonOptions.newTraceStopOption();

    /**
     * Extract only this much time.
     */
    private final CmdLineString traceLengthOption = GippToolsCommonOptions.newTraceLengthOption(DEFAULT_TRACE_LENGTH);

    /**
     * Shift start/stop time by this many seconds towards earlier
     * (negative value) or later (positive value) times.
     */
    private final CmdLineString traceOffsetOption = GippToolsCommonOptions.newTraceOffsetOption(DEFAULT_TRACE_OFFSET);

    /**
     * Correct the GPS week number rollover (WNRO) by a given number of weeks.
     */
    private final CmdLineString wnroCorrectionOption = GippToolsCommonOptions.newWnroCorrectionOption();

    /**
     * The WNRO correction applied to each trace, or <code>null</code> to use the Cube header or detection.
     */
    private TimeSpan wnroCorrection = null;

    /**
     * Initialize a data reader for a given input window.
     *
     * @param traceInfo Information about the input traces available in a station.
     * @param window The requested time span of data.
     *
     * @return A data reader that is initialized for the window.
     */
    protected TraceReader getReader(TraceInfo traceInfo, TimeWindow window) {
        // Callers must pass non-null arguments; the assertions check this only when assertions are
        // enabled.
        assert (traceInfo != null): "Variable 'traceInfo' must not be 'null'!";
        assert (window != null): "Variable 'requestWindow' must not be 'null'!";

        TraceReader reader;

        // resampleWindowLength is 25 by default or the value given with SINC, 1 for LINEAR and 0
        // for NONE, so it is never negative once the options are handled.
        assert (resampleWindowLength >= 0): "The window length of the resampler must not be negative!";
        // The read window is the request widened on both sides by (window length + 1) sample
        // periods, so the resampler has input beyond both edges of the requested window. Example:
        // a 10 ms sample period with the default SINC length of 25 adds 26 × 10 ms = 260 ms before
        // the start and after the stop. LINEAR adds 2 periods and NONE adds 1.
        TimeSpan extraWidth = traceInfo.getSamplePeriod().multiply(resampleWindowLength + 1);
        TimeWindow largerWindow = new TimeWindow(TimeSpan.subtract(window.getStart(), extraWidth), TimeSpan.add(window.getStop(), extraWidth));
        reader = CubeTraceReader.newFromTrace(traceInfo, largerWindow);
        // A null reader makes convertTrace skip this window and go on with the next one.
        if (reader == null) {
            log.warning("Cannot read from Cube trace for the time window " + window.toString() + "!");
        } else {
            log.fine("Successfully initialized a new Cube trace reader.");
        }

        return reader;
    }

    /**
     * Initialize a data writer for a given output window.
     *
     * @param traceInfo Information about the input traces available in a station.
     * @param window The requested time span of data.
     *
     * @return A data writer that is initialized for the output window.
     */
    protected abstract TraceWriter getWriter(TraceInfo traceInfo, TimeWindow window);

    /**
     * Handle command line options related to input data.
     *
     * Filters will be used to select only those files that match
     * the pattern.
     *
     * @see GippFilenameFilter
     */
    protected void handleInputOptions() {
        // The option may be given several times, and every pattern is added to the same filter.
        if (inputFilterOption.isMatched()) {
            inputFilter = new RegexFilenameFilter();
            for (String pattern : inputFilterOption.getValues()) {
                // The keyword GIPP is matched ignoring case. It adds the predefined Cube filename
                // pattern instead of being used as a glob.
                if (pattern.equalsIgnoreCase("GIPP")) {
                    GippFilenameFilter.addCubeFilenameFilter(inputFilter);
                    log.info("Processing files with a filename matched by the predefined \"GIPP Cube filename\" pattern.");
                } else {
                    inputFilter.addGlobbing(pattern);
                    log.info("Processing files with a filename that matches the \"" + pattern + "\" pattern.");
                }
            }

        } else {
            // Without a pattern inputFilter is null, and run passes it unchanged to
            // CubeUtils.buildCubeFileList.
            inputFilter = null;
            log.fine("No (include) filename pattern is applied.");
        }
    }

    /**
     * Handle command line options related to output results.
     */
    protected void handleOutputOptions() {
        /*
         * Check, if an already existing output file can be overwritten.
         */
        if (forceOverwriteOption.isMatched()) {
            forceOverwrite = true;
            log.info("Already existing output files will be overwritten!");
        } else {
            forceOverwrite = false;
            log.fine("Already existing output files will NOT be overwritten.");
        }

        /*
         * Check the given output directory. It must be an existing
         * writable directory. Without it, conversion results are written
         * to standard output.
         */
        if (outputDirOption.isMatched()) {
            // outputDir is reset to null before the exception, so a rejected path never stays set.
            outputDir = new File(outputDirOption.getValue());
            if (!outputDir.isDirectory() || !outputDir.canWrite()) {
                outputDir = null;
                throw new CmdLineException("Cannot write resulting files to \""
                        + outputDirOption.getValue() + "\". Does this directory exist and if yes, is it writable?");
            }
            log.info("All output files will be written to the \"" + outputDir.getPath() + "\" directory.");
        } else {
            // A null outputDir selects standard output for the results.
            outputDir = null;
            log.fine("The resulting output files will be written to \"standard output\" (console).");
        }
    }

    /**
     * Evaluate the options for the quality of the recorded data.
     */
    protected void handleDataQualityOptions() {
        wnroCorrection = GippToolsCommonOptions.evalWnroCorrectionOption(log, wnroCorrectionOption);
    }

    /**
     * Configure the converter using various command line options.
     */
    protected void handleConversionOptions() {
    	// handle sample resampling options
        if (resamplerOption.isMatched()) {
            // The value is upper-cased and only its first three letters are compared, so "sinc",
            // "Sin" and "SINCX" all select SINC.
            String format = resamplerOption.getValue().toUpperCase();
            if (format.startsWith(Resampler.SINC.toString().substring(0,3))) {
                resampleAlgorithmTyp = Resampler.SINC;
                // A window length may follow a comma, e.g. "sinc,31" splits into ["SINC","31"] and
                // gives 31. Without a comma the default of 25 applies. Text after a second comma
                // is ignored. A non-numeric length makes Integer.parseInt throw
                // NumberFormatException out of this method.
                String params[] = format.split(",");
                if (params.length == 1)
                    resampleWindowLength = DEFAULT_SINC_FILTER_LENGTH;
                else
                    resampleWindowLength = Integer.parseInt(params[1]);
                // Zero or negative lengths end the program, which keeps the window length that
                // getReader asserts non-negative.
                if (resampleWindowLength <= 0) {
                    log.severe("Resampler window length must be a positive integer!");
                    System.exit(64);
                }
                log.info("Switching to '" + resampleAlgorithmTyp.toString()
                        + "' resample algorithm (window length " + resampleWindowLength + ").");
            } else if (format.startsWith(Resampler.LINEAR.toString().substring(0,3))) {
                resampleAlgorithmTyp = Resampler.LINEAR;
                // LINEAR and NONE fix the window length at 1 and 0, and getReader widens by that
                // length + 1 sample periods.
                resampleWindowLength = 1;
                log.info("Switching to '" + resampleAlgorithmTyp.toString() + "' resample algorithm.");
            } else if (format.startsWith(Resampler.NONE.toString().substring(0,3))) {
                resampleAlgorithmTyp = Resampler.NONE;
                resampleWindowLength = 0;
                log.info("Switching to '" + resampleAlgorithmTyp.toString() + "' resample algorithm.");
            } else {
                log.severe("Unknown resample algorithm '" + format + "\". Please use one of "
                        + Arrays.toString(Resampler.values()) + " instead.");
                System.exit(64);
            }
        } else {
            // resampleAlgorithmTyp is non-null here because the constructor sets SINC before any
            // option is handled.
            log.fine("Using the default resample algorithm ('" + resampleAlgorithmTyp.toString() + "').");
        }
        
        // This option has to be handled before the timing control option, because the FAKE check
        // below reads fringeSamples. It uses the same three-letter prefix match as the resampler
        // option.
        if (fringeSampleOption.isMatched()) {
            String temp = fringeSampleOption.getValue().toUpperCase();
            if (temp.startsWith(FringeSampleUtils.FringeSampleTreatment.SKIP.toString().substring(0,3))) {
                fringeSamples = FringeSampleUtils.FringeSampleTreatment.SKIP;
                log.info("All samples before the first and after the last GPS time fix will be ignored.");
            }
            else if (temp.startsWith(FringeSampleUtils.FringeSampleTreatment.NOMINAL.toString().substring(0,3))) {
                fringeSamples = FringeSampleUtils.FringeSampleTreatment.NOMINAL;
                log.info("Sample before the first and after the last GPS time fix will be processed assuming the nominal sampling rate.");
            }
            else if (temp.startsWith(FringeSampleUtils.FringeSampleTreatment.CONSTANT.toString().substring(0,3))) {
                fringeSamples = FringeSampleUtils.FringeSampleTreatment.CONSTANT;
                log.info("Samples before the first and after the last GPS time fix will be processed assuming a constant clock drift over the whole recording.");
            }
            else {
                log.severe("Unknown fringe sample treatment method '" + temp + "'. Please use one of "
                        + Arrays.toString(FringeSampleUtils.FringeSampleTreatment.values()) + " instead.");
                System.exit(64);
            }
        }
        else
            log.fine("Using the default fringe sample treatment method ('" + fringeSamples.toString() + "').");
            
        // Matching is by prefix only. Any value starting with "NO" selects NONE.
        if (timingControlOption.isMatched()) {
            String qc = timingControlOption.getValue().toUpperCase();
            if (qc.startsWith("RUL")) {
                timingControl = TimingQualityUtils.QualityControlAlgorithm.RULE_BASED;
                log.info("Switching to 'rule based' timing quality control.");
            } else if (qc.startsWith("LLS")) {
                timingControl = TimingQualityUtils.QualityControlAlgorithm.LOCAL_LEAST_SQUARES;
                log.info("Switching to 'local least squares' fitting for timing quality control.");
            } else if (qc.startsWith("NO")) {
                timingControl = TimingQualityUtils.QualityControlAlgorithm.NONE;
                log.info("Disabling any timing quality control! Every time tag will be used no matter the quality.");
            } else if (qc.startsWith("FAKE")) {
                // FAKE is accepted although the option help does not list it.
                timingControl = TimingQualityUtils.QualityControlAlgorithm.FAKE_TIME;
                log.info("Replacing all (recorded) time information by a new, made-up \"fake\" time!");
                // fringeSamples holds the value chosen above or the SKIP default, so FAKE without
                // --fringe-samples=NOMINAL always ends the program.
                if (fringeSamples != FringeSampleUtils.FringeSampleTreatment.NOMINAL) {
                    log.severe("Selecting the \"fake\" time algorithm requires the '--fringe-samples=" + FringeSampleUtils.FringeSampleTreatment.NOMINAL.toString() + "' command line option to be given as well.");
                    System.exit(64);
                }
            }
            else {
                log.severe("Unknown timing quality control method '" + qc +
                        "'. Please use one of \"LLS\" (Local Least Squares fitting), \"RULE\", \"NONE\" or \"FAKE\" instead.");
                System.exit(64);
            }
        } else {
            // timingControl defaults to LOCAL_LEAST_SQUARES from the constructor, so it is
            // non-null here.
            log.fine("Using the default timing quality control method ('" + timingControl.toString() + "').");
        }
    }

    /**
     * Parse and handle command line options related to cropping
     * the created traces.
     */
    protected void handleCroppingOptions() {
        CroppingMode cropMode = null;

        // Any TimeException from parsing start, stop or length ends up in the catch at the bottom
        // and exits with status 64.
        try {
            /*
             * There are various methods to clip a time window. At most two
             * options may be selected as it does not make sense to use all
             * three options at the same time (for example "Take start,
             * take this long, use that stop time").
             */
            if (traceLengthOption.isMatched() && traceStartOption.isMatched() && traceStopOption.isMatched()) {
                // All three options together are rejected. Start with stop, start with length,
                // stop with length, and start or stop alone are accepted.
                log.severe("At most two of the command line options \"--trace-start\", \"--trace-stop\" or \"--trace-length\""
                        + " may be used at the same time.");
                System.exit(64);
            } else if (traceLengthOption.isMatched() && !traceStartOption.isMatched() && !traceStopOption.isMatched()) {
                // A length alone gives no point in time to anchor the window.
                log.severe("Using the \"--trace-length\" command line option makes" + " only sense if one of the \"--trace-start\" or \"--trace-stop\""
                        + " options is used as well!");
                System.exit(64);
            } else if (traceStartOption.isMatched() && traceStopOption.isMatched()) {
                log.fine("Using a time window base on a start and a stop time definition.");
                cropMode = CroppingMode.START_STOP;
            } else if (traceStartOption.isMatched()) {
                log.fine("Using a time window based on a start time and a time span definition.");
                cropMode = CroppingMode.START_LENGTH;
            } else if (traceStopOption.isMatched()) {
                log.fine("Using a time window base on a time span and a stop time definition.");
                cropMode = CroppingMode.LENGTH_STOP;
            } else {
                log.fine("No time window was defined at the command line.");
                cropMode = CroppingMode.NONE;
                // Returning here skips the offset parsing, so --trace-offset has no effect without
                // a start or stop time.
                return;
            }

            /*
             * The offset is used to shift start and/or stop time.
             */
            double traceOffset = DEFAULT_TRACE_OFFSET;
            if (traceOffsetOption.isMatched()) {
                try {
                    // A malformed offset is logged and ends the program with status 64.
                    traceOffset = Double.parseDouble(traceOffsetOption.getValue());
                    log.info("The time window will be shifted by " + traceOffset + " seconds relative to the given start/stop time.");
                } catch (NumberFormatException exp) {
                    log.severe("Cannot understand \"" + traceOffsetOption.getValue()
                            + "\". Please use a correctly formatted trace length value (e.g. \"-10.0\"" + " to shift by ten seconds towards earlier times).");
                    System.exit(64);
                }
            } else {
                log.fine("Using the default trace offset of " + traceOffset + " seconds.");
            }

            /*
             * Parse the requested start time and warn about suspiciously
             * early dates.
             */
            TimeMoment traceStart;
            if (traceStartOption.isMatched()) {
                traceStart = TimeMoment.parse(traceStartOption.getValue());

                if (traceStart.before(new TimeMoment.Builder().date(1950, 1, 0).build()))
                    log.warning("Your start time is before 1-Jan-1950, which is probably not what you want!" + " Typing error? Forgot the century? Anyway, your wish is my command...");

                /*
                 * Shift the start time by the trace offset.
                 */
                if (traceOffset > 0.0) {
                    // The same offset is applied to start and stop, so a START_STOP window keeps
                    // its length. An offset of exactly 0.0 leaves the time unchanged.
                    traceStart = TimeSpan.add(traceStart, new TimeSpan.Builder().addSeconds(traceOffset).build());
                } else if (traceOffset < 0.0) {
                    traceStart = TimeSpan.subtract(traceStart, new TimeSpan.Builder().addSeconds(traceOffset).build());
                }

                log.fine("Begin of time window: " + traceStart + " (including trace offset)");
            } else {
                traceStart = null;
                log.fine("No start time for the time window was given.");
            }

            /*
             * Parse the requested stop time.
             */
            TimeMoment traceStop;
            if (traceStopOption.isMatched()) {
                traceStop = TimeMoment.parse(traceStopOption.getValue());

                if (traceStop.before(new TimeMoment.Builder().date(1950, 1, 0).build()))
                    log.warning("Your stop time is before 1-Jan-1950, which is probably not what you want!"
                            + " Typing error? Forgot the century? Anyway, your wish is my command...");

                /*
                 * Shift the stop time by the trace offset.
                 */
                if (traceOffset > 0.0) {
                    traceStop = TimeSpan.add(traceStop, new TimeSpan.Builder().addSeconds(traceOffset).build());
                } else if (traceOffset < 0.0) {
                    traceStop = TimeSpan.subtract(traceStop, new TimeSpan.Builder().addSeconds(traceOffset).build());
                }

                log.fine(" End  of time window: " + traceStop + " (including trace offset)");
            } else {
                traceStop = null;
                log.fine("No stop  time for the time window was given.");
            }

            /*
             * Compute the trace length.
             */
            TimeSpan traceLength = DEFAULT_TRACE_LENGTH;
            if (traceLengthOption.isMatched()) {
                // TimeSpan.parse may also throw TimeException, which the outer catch turns into
                // exit status 64. A null result is handled here.
                traceLength = TimeSpan.parse(traceLengthOption.getValue());
                if (traceLength == null) {
                    log.severe("Cannot understand \"" + traceLengthOption.getValue() + "\". Please use a correctly formatted trace length value (e.g. \"120\" to" + " extract two minutes of data).");
                    System.exit(64);
                }
                if (traceLength.isZeroLength()) {
                    log.severe("A trace length of 0 seconds will never return any data!");
                    System.exit(64);
                }
                log.fine("Length of time window: " + traceLength);
            }

            /*
             * Inform user about used default trace length.
             */
            else if ((cropMode == CroppingMode.START_LENGTH) || (cropMode == CroppingMode.LENGTH_STOP))
                log.info("The trace length will be: " + traceLength + " (default)");
            else
                log.fine("No trace length for clipping was given.");

            // Validate the window and add it to the list of time windows.
            if ((cropMode == CroppingMode.START_STOP) && (!traceStart.before(traceStop))) {
                // Equal start and stop times are rejected as well, since start must come strictly
                // before stop. The offset cannot change the order because both times are shifted
                // alike.
                log.severe("Invalid time window! The given trace start time must always come before the trace stop time.");
                System.exit(64);
            }
            // cropMode is never null here, because every branch above sets it or exits. The
            // default case is not reached through NONE, which has already returned.
            switch (cropMode) {
                case START_STOP:
                    log.info("Adding time window from " + traceStart + " to " + traceStop);
                    // The command line adds at most one window. An event file adds more windows to
                    // the same list.
                    windowList.add(new TimeWindow(traceStart, traceStop));
                    break;
                case START_LENGTH:
                    log.info("Adding time window of " + traceLength + " beginning at " + traceStart);
                    // The length is the parsed value or DEFAULT_TRACE_LENGTH.
                    windowList.add(new TimeWindow(traceStart, traceLength));
                    break;
                case LENGTH_STOP:
                    log.info("Adding time window of " + traceLength + " ending at " + traceStop);
                    windowList.add(new TimeWindow(traceLength, traceStop));
                    break;
                default:
                    log.fine("No time window was given at the command line.");
                    break;
            }
        } catch (TimeException e) {
            log.severe(e.getMessage());
            System.exit(64);
        }
    }

    /**
     * Parse an event file. It contains the start, length, and
     * offset of multiple time windows that should be converted.
     *
     * @throws IOException
     */
    protected void parseEventFile() throws IOException {
        // Without --events the window list is left unchanged.
        if (!eventFileOption.isMatched()) {
            log.fine("No event file is used.");
            return;
        }

        File eventFile = null;
        BufferedReader eventReader = null;
        try {
            eventFile = new File(eventFileOption.getValue());
            eventReader = new BufferedReader(new FileReader(eventFile));
            log.fine("The event file is \"" + eventFile.getAbsolutePath() + "\".");
            String textLine = null;
            int lineNumber = 0;
            // Line numbers count every physical line, including blank and comment lines, so
            // warnings point at the right line of the file.
            while ((textLine = eventReader.readLine()) != null) {
                lineNumber++;
                log.fine("Line #" + lineNumber + "  Parsing \"" + textLine + "\"");

                // Remove leading and trailing whitespaces, zero length (after
                // whitespaces have been removed) lines will be ignored.
                //
                textLine = textLine.trim();
                if (textLine.length() == 0)
                    continue;

                // A hash always starts a comment, it and anything that follows
                // will be skipped. This also makes whole line comments possible.
                //
                int commentPos = textLine.indexOf('#');
                // After the trim, a '#' at position 0 means the whole line is a comment.
                if (commentPos == 0)
                    continue;
                // Cutting at '#' can leave trailing blanks, e.g. "start 300 # note" becomes "start
                // 300 ". split drops the trailing empty string, so this still gives two columns.
                // No leading empty column can appear because the line was trimmed.
                if (commentPos > 0)
                    textLine = textLine.substring(0, commentPos);

                // Whitespaces are used as delimiters between the individual
                // values. Must be at least one at maximum all three values.
                //
                String column[] = textLine.split("\\s+");
                TimeMoment start = null;
                TimeSpan length = null;
                // offset stays 0.0 when the third column is missing, which leaves the start
                // unchanged.
                double offset = 0.0;

                // Try to parse the string as time moment. If this fails, the
                // whole line will be skipped.
                //
                if (column.length > 0) {
                    try {
                        // A trimmed, non-empty line always gives at least one column, so the start
                        // is always parsed.
                        start = TimeMoment.parse(column[0]);
                    } catch (TimeException e) {
                        log.warning("Line #" + lineNumber + "  " + e.getMessage() + " The line will be ignored and skipped!");
                        continue;
                    }
                }

                // Try to parse the string. If this fails, the line will be
                // skipped.
                //
                if (column.length > 1) {
                    try {
                        length = TimeSpan.parse(column[1]);
                    } catch (TimeException e) {
                        log.warning("Line #" + lineNumber + "  " + e.getMessage() + " The line will be ignored and skipped!");
                        continue;
                    }
                }

                // If possible, try to parse the time offset. If this did not
                // work the whole line will be skipped.
                //
                if (column.length > 2) {
                    try {
                        offset = Double.parseDouble(column[2]);
                    } catch (NumberFormatException e) {
                        log.warning("Line #" + lineNumber + "  Problem parsing '" + column[2] + "' as valid time offset. The line will be ignored and skipped!");
                        continue;
                    }
                }

                // If there are more columns in the line, then this probably is
                // a wrong file. Better no processing than
                // converting the wrong data.
                //
                if (column.length > 3) {
                    // The column count is checked only after the first three columns have been
                    // parsed. A four-column line with an unreadable first column is therefore
                    // reported as a parse problem, not as a format problem.
                    log.warning("Line #" + lineNumber + "  Unknown format!" + " Expected one to three columns but detected " + column.length + " columns instead!" +
                            " The line will be ignored and skipped!");
                    continue;
                }

                // Adjust start time by offset value.
                //
                if (offset > 0.0)
                    start = TimeSpan.add(start, new TimeSpan.Builder().addSeconds(offset).build());
                else if (offset < 0.0)
                    start = TimeSpan.subtract(start, new TimeSpan.Builder().addSeconds(offset).build());

                // Without a length column a length of two minutes is used.
                //
                if (length == null)
                    length = new TimeSpan.Builder().addMinutes(2).build();

                // Create a new time window and add it to the list of already
                // configured time windows.
                //
                TimeWindow window = new TimeWindow(start, length);
                // Example: the line "start 300" gives a window of 300 seconds. Without a length
                // column the two minutes set above apply, independent of DEFAULT_TRACE_LENGTH.
                log.fine("Line #" + lineNumber + "  Adding time window starting at " + window.getStart() + " (" + window.getLength() + " long).");
                windowList.add(window);
            }
        } catch (FileNotFoundException e) {
            // Only a file that cannot be opened ends the program, with status 66. Other
            // IOExceptions raised while reading reach the caller after the finally block has
            // closed the reader.
            log.severe("Cannot find the file \"" + eventFileOption.getValue() + "\". Please verify that the file exist and is it readable?");
            System.exit(66);
        } finally {
            FileUtils.flushClose(eventReader);
        }

        // The count includes any window already in the list, such as one from the command line.
        log.info("Finished reading the event file. Marked " + windowList.size() + " time windows for processing.");
    }

    /**
     * Convert a whole trace into the selected format using the
     * configured resampler.
     *
     * @param traceInfo Information about the input traces available in a station.
     *
     * @see #getReader
     * @see TimingQualityUtils.QualityControlAlgorithm
     */
    private void convertTrace(TraceInfo traceInfo) {
        if (traceInfo == null)
            throw new java.lang.NullPointerException("Trace information is 'null'.");

        /*
         * Choose a resampler according to the current user preference.
         */
        ResampleAlgorithm resampler = null;
        // A new resampler is built for each trace because it takes that trace's sample period. The
        // default branch cannot be reached with the three Resampler values.
        switch (resampleAlgorithmTyp) {
            case SINC:
                // SINC uses the configured window length, the same value by which getReader widens
                // the read window.
                resampler = new SincResampler(traceInfo.getSamplePeriod(), resampleWindowLength, false);
                break;
            case LINEAR:
                resampler = new LinearResampler(traceInfo.getSamplePeriod());
                break;
            case NONE:
                resampler = new FixedClockResampler(traceInfo.getSamplePeriod());
                break;
            default:
                throw new java.lang.UnsupportedOperationException("Oops! The selected resample algorithm '"
                        + resampleAlgorithmTyp.toString() + "' was not implemented yet!" + " Pleas choose a different one.");
        }

        /*
         * Without user defined time windows the whole trace, from its first
         * to its last time tag, is converted.
         */
        List<TimeWindow> requestList;
        // With no windows, the whole trace from its first to its last time tag becomes a single
        // request. This list is local, so windowList stays empty and the next trace again uses its
        // own full span.
        if (windowList.size() == 0) {
            requestList = new ArrayList<TimeWindow>(1);
            requestList.add(new TimeWindow(traceInfo.getFirstTimeTag().time(), traceInfo.getLastTimeTag().time()));
        } else
            requestList = windowList;

        /*
         * Read the trace one window at a time. Convert each time window into a single
         * separate output file.
         */
        for (TimeWindow requestWindow : requestList) {
            // Each window gets its own reader and writer, so a failure is logged and the loop goes
            // on with the next window.
            TraceReader reader = null;
            TraceWriter writer = null;
            try {
                reader = getReader(traceInfo, requestWindow);
                // getWriter is abstract; a null writer skips the window just like a null reader.
                writer = getWriter(traceInfo, requestWindow);

                if ((reader != null) && (writer != null)) {
                    // An empty windowList means the single request covers the whole trace.
                    if (windowList.size() == 0)
                        log.info("Converting all found Cube files. This may take a while ...");
                    else
                        log.info("Converting " + requestWindow.getLength().toString() + " of Cube data beginning at " + requestWindow.getStart().toDateTimeString() + " ...");

                    // Re-sample the input data until the whole trace has
                    // been converted.
                    //
                    resampler.reset();
                    // The same resampler serves every window, so the reset() above clears state
                    // left from the previous window. Each pass reads a block, resamples it and
                    // appends the processed samples, until the resampler no longer reports ready.
                    while (resampler.isReady()) {
                        log.fine("  reading...");
                        resampler.appendSamples(reader.read());
                        log.fine("  resample...");
                        resampler.process();
                        log.fine("  writing...");
                        writer.append(resampler.getProcessedSamples());
                    }
                } else
                    log.info("Aborting current data conversion! Continue with next conversion request.");
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, which it extends; Java
                // rejects the catches in the other order.
                String reason = e.getMessage();
                if (reason != null)
                    log.severe("Cannot open file for writing! Reason: " + reason);
                else
                    log.severe("Cannot open file for writing!");
                log.info("Aborting current data conversion! Continue with next conversion request.");
            } catch (IOException e) {
                String reason = e.getMessage();
                if (reason != null)
                    log.severe("Cannot write converted data stream! Reason: " + reason);
                else
                    log.severe("Cannot write converted data stream!");
                log.info("Aborting current data conversion! Continue with next conversion request.");
            } catch (IntegrityException e) {
                log.severe("Cube file format problem! Reason: " + e.getMessage());
                log.info("Aborting current data conversion! Continue with next conversion request.");
            } catch (ArithmeticException e) {
                String reason = e.getMessage();
                if (reason != null)
                    log.severe("Calculations failed! Reason: " + reason);
                else
                    log.severe("Calculations failed!");
                log.info("Aborting current data conversion! Continue with next conversion request.");
            } finally {
                // Reader and writer are closed after every window, also when an exception ended it
                // early.
                FileUtils.flushClose(reader);
                FileUtils.flushClose(writer);
            }
        }
    }

    /**
     * Run processing based on the given input.
     *
     * Processing is split in two major parts: The first part
     * collects and orders information about input data. The second
     * part actually converts the chunk of raw Cube data.
     */
    protected void run() {
        Stopwatch totalRunTime = new Stopwatch();
        Stopwatch traceRunTime = new Stopwatch();
        long totalSize = 0;
        SortedFileSet listOfTraces = null;

        /*
         * At least one Cube file or directory is required. Build a sorted
         * list of all available Cube files, filtered by name if this is
         * requested by the user.
         */
        if (cmdLineParser.getArgumentList().size() != 0) {
            // If the filter leaves no files, the run ends quietly without converting anything.
            listOfTraces = CubeUtils.buildCubeFileList(cmdLineParser.getArgumentList(), inputFilter);
            if (listOfTraces.size() == 0)
                return;
        } else {
            log.severe("No input file was given. At least one Cube input file or directory containing one is required!");
            // No arguments end the program, so listOfTraces is non-null in the loop below.
            System.exit(64);
        }

        /*
         * Read all available Cube input files but process them as single
         * traces. This means, that a new trace will be detected, when there
         * is a gap in the input files.
         */
        TraceInfo traceInfo = new TraceInfo();
        long traceSize = 0;
        // The files come from a SortedFileSet, so consecutive files are checked for continuity in
        // their sorted order.
        for (File cubeFile : listOfTraces) {
            try {
                /*
                 * If the current Cube file is not a trace continuation, then try
                 * to convert the current trace. No matter how the conversion turns
                 * out for the previous trace we will continue with the current
                 * file and a new trace.
                 */
                if (!traceInfo.isContinuous(cubeFile)) {
                    // A file that does not continue the collected trace first triggers conversion
                    // of that trace. Only then is the file appended, so it starts the next trace.
                    log.info("End of trace detected");
                    // Quality control, fringe sample treatment and conversion run in this order on
                    // the same traceInfo, here and again after the loop.
                    try {
                        // Do the timing quality control for the whole trace.
                        //
                        WnroUtil.wnroCorrection(traceInfo, wnroCorrection);
                        TimingQualityUtils.qualityControl(traceInfo, timingControl);

                        // Treat the samples before the first and after the last
                        // GPS time fix as selected by the user.
                        // 
                        FringeSampleUtils.includeFringeSamples(traceInfo, fringeSamples);

                        // Convert the trace.
                        //
                        convertTrace(traceInfo);
                        log.info("Converted " + StringUtils.toShortIecByteCount(traceSize) + " in " + traceRunTime.toString());
                    } catch (CubeException | TimeException e) {
                        log.severe("Conversion of trace failed! Reason: " + e.getMessage());
                    } finally {
                        // traceInfo and the stopwatch are reset even when conversion failed, so a
                        // failed trace never merges into the next one.
                        traceInfo = new TraceInfo();
                        traceSize = 0;
                        traceRunTime.restart();
                    }
                }

                log.info("Scanning file '" + cubeFile.getName() + "'  (" + StringUtils.toShortIecByteCount(cubeFile.length()) + ")");

                // Files that cannot be processed with the available leap
                // second table are skipped.
                //
                if (CubeUtils.isLeapSecondListOutdated(cubeFile)) {
                    // The file is skipped before it is appended, so it belongs to no trace. The
                    // continuity check above has already run for it.
                    log.severe("The available leap second table is too old to process the file '" + cubeFile.getAbsolutePath() + "'! You need an update!!!");
                    continue;
                }

                // Only appended files add to totalSize.
                traceInfo.append(cubeFile);
                traceSize += cubeFile.length();
                totalSize += cubeFile.length();
            } catch (FileNotFoundException e) {
                // FileNotFoundException comes before IOException, its superclass, as Java
                // requires. Both are logged and the loop goes on with the next file.
                log.severe("File '" + cubeFile.getAbsolutePath() + "' disappeared!");
            } catch (IOException e) {
                log.severe("Couldn't read from file '" + cubeFile.getAbsolutePath() + "'! Permissions?");
            } catch (CubeException e) {
                // A CubeException here is only logged. The loop continues with the next file and
                // the same traceInfo.
                log.warning("Cube file format problem! Reason: " + e.getMessage());
                log.severe("Cube file '" + cubeFile.getName() + "' is corrupt! Trying to"
                        + " rescue/process as much data as possible but result will be incomplete!");
            }
        }

        /*
         * After the last file has been appended to the trace, we need to
         * finally convert the trace.
         */
        log.info("End of last trace detected");
        // No following file triggers conversion of the last trace, so it is converted here. This
        // also runs when the last file was skipped.
        try {
            WnroUtil.wnroCorrection(traceInfo, wnroCorrection);
            TimingQualityUtils.qualityControl(traceInfo, timingControl);
            FringeSampleUtils.includeFringeSamples(traceInfo, fringeSamples);
            convertTrace(traceInfo);
            log.info("Converted " + StringUtils.toShortIecByteCount(traceSize) + " in " + traceRunTime.toString());
        } catch (CubeException | TimeException e) {
            log.severe("Conversion of trace failed! Reason: " + e.getMessage());
        }

        log.info("Finished in " + totalRunTime.toString() + "  (processed " + StringUtils.toShortIecByteCount(totalSize) + " total)");
    }

    /**
     * Build a new Cube to some other format converter and register
     * its command line options.
     *
     * @param cmdLineArgs The command line arguments.
     *
     */
    protected CubeToOther(String[] cmdLineArgs) {
        super(cmdLineArgs);
        
        // initialize default processing options here to keep code
        // cleaner above...
        this.windowList = new ArrayList<TimeWindow>();
        // Defaults are set before the options are registered. The handle methods keep them when an
        // option is absent and log them, which needs them to be non-null.
        this.outputDir = null;
        this.forceOverwrite = false;
        // SINC with length 25 is what applies when --resample is not given.
        this.resampleAlgorithmTyp = Resampler.SINC;
        this.resampleWindowLength = DEFAULT_SINC_FILTER_LENGTH;
        this.timingControl = TimingQualityUtils.QualityControlAlgorithm.LOCAL_LEAST_SQUARES;
        this.fringeSamples = FringeSampleUtils.FringeSampleTreatment.SKIP;

        // Add command line configuration after values have already
        // been initialized with defaults.
        //
        cmdLineParser.registerOption(inputFilterOption).set(CmdLineOption.Occurrence.ZERO_OR_MORE);
        // Only the input filter option is registered as repeatable (ZERO_OR_MORE). The other
        // options keep the parser's default occurrence.
        cmdLineParser.registerOption(traceStartOption);
        cmdLineParser.registerOption(traceStopOption);
        cmdLineParser.registerOption(traceLengthOption);
        cmdLineParser.registerOption(traceOffsetOption);
        cmdLineParser.registerOption(eventFileOption);
        cmdLineParser.registerOption(timingControlOption);
        cmdLineParser.registerOption(fringeSampleOption);
        cmdLineParser.registerOption(wnroCorrectionOption).set(CmdLineOption.Visibility.HIDDEN);
        cmdLineParser.registerOption(resamplerOption);
        cmdLineParser.registerOption(outputDirOption);
        cmdLineParser.registerOption(forceOverwriteOption);
    }
}
