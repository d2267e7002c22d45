package de.melrorio.gipp.tool.cube;

import de.melrorio.gipp.common.cmdline.CmdLineBoolean;
import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineOption;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.file.GippFilenameFilter;
import de.melrorio.gipp.common.file.RegexFilenameFilter;
import de.melrorio.gipp.common.file.SortByExtension;
import de.melrorio.gipp.common.file.SortedFileSet;
import de.melrorio.gipp.common.seis.cube.Block;
import de.melrorio.gipp.common.seis.cube.BlockTag;
import de.melrorio.gipp.common.seis.cube.CubeException;
import de.melrorio.gipp.common.seis.cube.CubeUtils;
import de.melrorio.gipp.common.seis.cube.EventRecorderSampleBlock;
import de.melrorio.gipp.common.seis.cube.FringeSampleUtils;
import de.melrorio.gipp.common.seis.cube.HeaderBlock;
import de.melrorio.gipp.common.seis.cube.TimeTag;
import de.melrorio.gipp.common.seis.cube.TimingQualityUtils;
import de.melrorio.gipp.common.seis.cube.TraceInfo;
import de.melrorio.gipp.common.seis.cube.TriggerEventBlock;
import de.melrorio.gipp.common.seis.cube.VirtualTimeTag;
import de.melrorio.gipp.common.seis.cube.VoltageBlock;
import de.melrorio.gipp.common.seis.cube.WnroUtil;
import de.melrorio.gipp.common.time.Stopwatch;
import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;
import de.melrorio.gipp.tool.GippToolsApplication;
import de.melrorio.gipp.tool.GippToolsCommonOptions;
import de.melrorio.gipp.tool.GippToolsConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ListIterator;
import java.util.Locale;

/**
 * Lists events detected by a CUBE 'event recorder'.
 */
public class CubeEvent extends GippToolsApplication {

    /**
     * The size of the buffer in bytes.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Maximum age (in seconds) of the GPS information for an event to be
     * reported as "GPS ok".
     */
    private static final int MAXIMUM_GNSS_AGE_OK = 5;

    /**
     * The locale to be used for formatting (textual) outputs.
     */
    private static final Locale OUTPUT_LOCALE = Locale.ENGLISH;

    /**
     * The filter (pattern) that can be used to only process certain input
     * files.
     */
    protected final CmdLineString inputFilterOption =
            new CmdLineString("include-pattern",
                              "Only read data from \"event recorder\" files matching the "
                                      + "given pattern. "
                                      + "Files with names not matching the pattern will be "
                                      + "ignored.\n"
                                      + "Example: To process only files recorded by Recorder "
                                      + "#Q12 you could use \"--include-pattern='*.Q12'\". (Don't "
                                      + "forget the single quotes when using wildcard characters "
                                      + "at the command line!)\n"
                                      + "Hint: There is a predefined pattern for your convenience "
                                      + "(\"--include-pattern=GIPP\") that can be used to exclude"
                                      + " everything but \"event recorder\" data files "
                                      + "following the GIPP file naming convention for those "
                                      + "recorders.");

    /**
     * Option controlling the WNRO correction applied to the trace.
     */
    private final CmdLineString wnroCorrectionOption = GippToolsCommonOptions.newWnroCorrectionOption();

    /**
     * Without this option the output format stays at EVENTS.
     */
    private final CmdLineString outputFormatOption =
            new CmdLineString("format",
                              "Changes the output format. (The default is \"EVENTS\"):\n"
                                      + "EVENTS ... List recorded/triggered events.\n"
                                      + "REC ...... Sample values recorded while \"REC\" button "
                                      + "was pressed.\n"
                                      + "ALL ...... All recorded sample values.\n"
                                      + "BATTERY .. Battery voltage.\n",
                              null);

    /**
     * Optional directory to which the results are written.
     */
    private final CmdLineString outputDirOption = GippToolsCommonOptions.newOutputDirectoryOption();

    /**
     * Allows overwriting already existing output files.
     */
    private final CmdLineBoolean forceOverwriteOption = GippToolsCommonOptions.newForceOverwriteOption();

    /**
     * 'null' means no include pattern was given and every input file is processed.
     */
    protected RegexFilenameFilter inputFilter = null;
    private OutputFormat outFormat = OutputFormat.EVENTS;
    private File outputDir = null;
    private boolean forceOverwrite = false;
    private TimeSpan wnroCorrection = null;

    /**
     * Creates a CubeEvent instance and registers all command line options.
     */
    public CubeEvent(String[] cmdLineArgs) {
        super(cmdLineArgs);

        cmdLineParser.registerOption(inputFilterOption)
                .set(CmdLineOption.Occurrence.ZERO_OR_MORE);
        cmdLineParser.registerOption(wnroCorrectionOption)
                .set(CmdLineOption.Visibility.HIDDEN);
        cmdLineParser.registerOption(outputFormatOption);
        cmdLineParser.registerOption(outputDirOption);
        cmdLineParser.registerOption(forceOverwriteOption);

        cmdLineParser.setProgramName("cubeevent");
        cmdLineParser.setProgramDescription("list events captured by the \"event recorder\" "
                + "hardware");
        cmdLineParser.setProgramArguments("event-recorder-FILE|DIRECTORY ...");
        cmdLineParser.setCopyrightInfo(GippToolsConfig.getCopyright());
        cmdLineParser.setLicenseInfo(GippToolsConfig.getLicenseText());
    }

    /**
     * Writes some metadata about the supplied file to the given writer.
     * 
     * @param out
     *            print writer, must not be 'null'.
     * @param file
     *            may be 'null'; then only the recording unit is written.
     * @param traceInfo
     *            the trace information read from this file.
     */
    private static void printFileHeader(PrintWriter out, File file, TraceInfo traceInfo) {
        assert out != null : "Argument 'out' must not be null.";

        // An empty or null file gets the short header with only the recording unit.
        if (file != null && file.length() > 0) {
            out.format(OUTPUT_LOCALE,
                       "# ------------------------------------------------------------------------%n");
            out.format(OUTPUT_LOCALE,
                       "# recording unit:  %s                          file name:  %s%n",
                       traceInfo.getCubeName(),
                       file.getName());
            out.format(OUTPUT_LOCALE,
                       "# ------------------------------------------------------------------------%n");
        } else {
            out.format(OUTPUT_LOCALE,
                       "# ------------------------------------------------------------------------%n");
            out.format(OUTPUT_LOCALE, "# recording unit:  %s %n", traceInfo.getCubeName());
            out.format(OUTPUT_LOCALE,
                       "# ------------------------------------------------------------------------%n");
        }
    }

    /**
     * Writes a single sample and meta data such as the recording time and the
     * state of the recording buttons to the specified writer.
     * 
     * @param out
     *            must not be 'null'.
     * @param time
     *            the time of the sample.
     * @param data
     *            the two values (channels) of the one sample to be written.
     */
    private static void printSample(PrintWriter out, TimeMoment time, EventRecorderSampleBlock data) {
        assert out != null : "Argument 'out' must not be null.";
        assert time != null : "Argument 'time' must not be null.";
        assert data != null : "Argument 'data' must not be null.";
        assert data.getNumberOfChannels() == 2 : "Unexpected number of recording channels!";

        // The button and trigger states are written as 1 or 0 in the last two columns, after the
        // two channel values.
        char buttonPressed = data.isRecordButtonPressed() ? '1' : '0';
        char triggerEvent = data.isTriggerSample() ? '1' : '0';
        out.format(OUTPUT_LOCALE,
                   "%s  %6d  %6d  %c  %c%n",
                   time.toIsoString(),
                   data.getValue(0),
                   data.getValue(1),
                   buttonPressed,
                   triggerEvent);
    }

    /**
     * Writes a single battery voltage value to the supplied writer.
     * 
     * @param out
     *            must not be 'null'.
     * @param time
     *            the time of this voltage reading.
     * @param voltage
     *            the battery voltage to write.
     */
    private static void printBatteryVoltage(PrintWriter out, TimeMoment time, VoltageBlock voltage) {
        assert out != null : "Argument 'out' must not be null.";
        assert time != null : "Argument 'time' must not be null.";
        assert voltage != null : "Argument 'voltage' must not be null.";
        out.format(OUTPUT_LOCALE, "%s  battery  %s%n", time.toLogString(), voltage);
    }

    /**
     * Writes a short summary with the time information of an event.
     * 
     * @param out
     *            must not be 'null'.
     * @param eventTime
     *            the time of the event/trigger. Must not be 'null'.
     * @param eventIndex
     *            the number of the event, must be greater then zero.
     * @param gpsAge
     *            the age of the GPS information in seconds.
     */
    private static void printEvent(PrintWriter out, TimeMoment eventTime, long eventIndex, int gpsAge) {
        assert out != null : "Argument 'out' must not be null.";
        assert eventTime != null : "Argument 'eventTime' must not be null.";
        assert eventIndex > 0 : "Argument 'eventIndex' must be greater then zero.";

        // The comparison is strict: an age of exactly 5 seconds is already reported with its age.
        // Negative ages count as ok.
        if (gpsAge < MAXIMUM_GNSS_AGE_OK) {
            out.format(OUTPUT_LOCALE,
                       "Event #%-3d  %s   (GPS ok)%n",
                       eventIndex,
                       eventTime.toIsoString());
        } else {
            String ageInfo = TimeSpan.SECOND.multiply(gpsAge).getApproximateString();
            out.format(OUTPUT_LOCALE,
                       "Event #%-3d  %s   (GPS %s old)%n",
                       eventIndex,
                       eventTime.toIsoString(),
                       ageInfo);
        }
    }

    public static void main(String[] args) {
        CubeEvent cubeevent = new CubeEvent(args);

        // handle command line arguments
        try {
            // The option handlers must all run before run(): the input filter, output format and
            // output directory they set decide which files are read and where the results go.
            cubeevent.handleCommonOptions();
            cubeevent.handleGippToolOptions();
            cubeevent.handleInputOptions();
            cubeevent.handleDataQualityOptions();
            cubeevent.handleReportOptions();
            cubeevent.handleOutputOptions();

            // let's do our real job
            cubeevent.run();
        } catch (CmdLineException e) {
            cubeevent.logThrowable(e);
            // Exit codes: 64 for command-line errors, 70 for running out of memory, 99 for any
            // other failure.
            System.exit(64);
        } catch (OutOfMemoryError e) {
            cubeevent.log.severe("Ran out of memory! Please reduce the amount of \"event recorder\" "
                    + "input to process or increase the JRE heap space.");
            System.exit(70);
        } catch (Exception e) {
            cubeevent.logThrowable(e);
            System.exit(99);
        }
    }

    private void handleInputOptions() {
        if (inputFilterOption.isMatched()) {
            inputFilter = new RegexFilenameFilter();

            // All given patterns are added to one filter. The keyword GIPP (any case) adds the
            // predefined event recorder pattern instead of a glob, and it can be combined with
            // other patterns.
            for (String pattern : inputFilterOption.getValues()) {
                if (pattern.equalsIgnoreCase("GIPP")) {
                    GippFilenameFilter.addEventRecorderFilenameFilter(inputFilter);
                    log.info("Processing files with a filename matched by the predefined (GIPP) "
                            + "\"event recorder\" filename pattern.");
                } else {
                    inputFilter.addGlobbing(pattern);
                    log.info("Processing files with a filename that matches the '" + pattern
                            + "' pattern.");
                }
            }
        } else {
            inputFilter = null;
            log.fine("No (include) filename pattern is applied.");
        }
    }

    private void handleDataQualityOptions() {
        wnroCorrection = GippToolsCommonOptions.evalWnroCorrectionOption(log,
                                                                         wnroCorrectionOption);
    }

    private void handleReportOptions() {
        if (outputFormatOption.isMatched()) {
            // Matching is by the first three letters after upper-casing, so 'eve', 'Events' and
            // 'ALLX' are all accepted. DEBUG must match in full and is neither listed in the help
            // text nor in the error message.
            String format = outputFormatOption.getValue().toUpperCase();

            if (format.startsWith("EVE")) {
                outFormat = OutputFormat.EVENTS;
            } else if (format.startsWith("ALL")) {
                outFormat = OutputFormat.ALL_SAMPLES;
            } else if (format.startsWith("REC")) {
                outFormat = OutputFormat.REC_SAMPLES;
            } else if (format.startsWith("BAT")) {
                outFormat = OutputFormat.BATTERY;
            } else if (format.equalsIgnoreCase("DEBUG")) {
                outFormat = OutputFormat.DEBUG;
            } else {
                log.severe("Unknown output format '" + format + "'. "
                        + "Please use one of EVENTS, ALL, REC, BATTERY instead.");
                // Exit code 64 is the same one main uses for command-line errors.
                System.exit(64);
            }

            log.info("Switching to '" + outFormat + "' output format.");
        } else {
            log.fine("Using the default output mode ('" + outFormat.toString() + "').");
        }
    }

    private void handleOutputOptions() {
        if (forceOverwriteOption.isMatched()) {
            forceOverwrite = true;
            log.info("Already existing output files will be overwritten!");
        } else {
            forceOverwrite = false;
            log.fine("Already existing files will NOT be overwritten.");
        }

        if (outputDirOption.isMatched()) {
            outputDir = new File(outputDirOption.getValue());

            if (!outputDir.isDirectory() || !outputDir.canWrite()) {
                // Reset before throwing so no rejected directory stays in use. The directory must
                // already exist; it is never created.
                outputDir = null;
                throw new CmdLineException("Cannot write to '"
                        + outputDirOption.getValue()
                        + "'. Does this directory exist and if yes, is it writable?");
            } else {
                log.info("The requested information will be written to "
                        + "the '"
                        + outputDir.getPath()
                        + "' directory.");
            }
        } else {
            outputDir = null;
            log.fine("All results will be written to \"standard output\" (console).");
        }
    }

    /**
     * Creates a PrintWriter for the supplied file and opens this file.
     * 
     * @param eventLoggerFile
     *            the (input) event recorder file for which an print writer
     *            should be created
     * @return a print writer, results which were written to this writer will be
     *         written to a file with name based on the original file name of
     *         the event recorder file (or to standard output if no output
     *         directory was given)
     */
    private PrintWriter getWriter(File eventLoggerFile) throws FileNotFoundException {
        assert eventLoggerFile != null : "No file was given!";

        if (outputDir != null) {
            // Example: an input file 'data.Q12' in ALL output format gives the base name
            // 'data.Q12.all_samples', so each format gets its own output file.
            String basename =
                    eventLoggerFile.getName()
                            + "."
                            + outFormat.toString()
                                    .toLowerCase();
            File outFile =
                    getOutputFile(outputDir,
                                  basename,
                                  "txt",
                                  forceOverwrite);

            log.info("Creating a new file at '" + outFile.getPath() + "'.");
            return new PrintWriter(new FileOutputStream(outFile), true);
        } else {
            // Auto-flush is on, so the console output appears as each line is written.
            return new PrintWriter(System.out, true);
        }
    }

    /**
     * Closes the writer, closing the destined output file or at least flushing
     * all data.
     * 
     * @param outWriter
     *            the writer, must not be 'null'.
     */
    void freeWriter(PrintWriter outWriter) {
        // Closes the writer only when it writes to a file. Otherwise it wraps System.out, and
        // closing it would close standard output for every later file, so it is just flushed.
        assert outWriter != null : "Cannot free an 'null' print writer!";

        if (outputDir != null) {
            FileUtils.flushClose(outWriter);
        } else {
            outWriter.flush();
        }
    }

    /**
     * Writes all samples of a time window within the Cube file to an output
     * writer. The window is given as a start and end time tag.
     * 
     * <pre>
     * ------------------------------------|---------------------------X-----------------------------|-------->
     *                                   startTag <-- window -----> stopTag
     *                                           <-- to be written -->
     * </pre>
     * 
     * @param inChannel
     *            the input file from which the samples have to be read
     * @param outWriter
     *            the output writer to which the results should be written
     * @param samplePeriod
     *            the sample period
     * @param startTag
     *            the first time tag of the window
     * @param stopTag
     *            the last time tag of the window
     * @param eventCountOffset
     *            the number of events read before this time window; only
     *            required to "number" the events by order
     * @return the number of events read within this time window; If
     *         (eventCountOffset + result) is greater than zero at least 1 event
     *         was read (so far).
     * @throws IOException
     */
    private long writeTraceSegment(FileChannel inChannel,
                                   PrintWriter outWriter,
                                   TimeSpan samplePeriod,
                                   TimeTag startTag,
                                   TimeTag stopTag,
                                   long eventCountOffset) throws IOException {
        long sampleCount = 0;
        long eventCount = 0;

        EventRecorderSampleBlock sampleBlock = new EventRecorderSampleBlock();
        VoltageBlock voltageBlock = new VoltageBlock();
        TriggerEventBlock eventBlock = new TriggerEventBlock();

        TimeMoment currentTime = null;
        // Starts at -1 so the first time block in the segment brings it to 0. It serves both as
        // the seconds added to an event's time and as the age passed to printEvent, so an event
        // seen before any time block gets -1 for both.
        int taipCount = -1;

        ByteBuffer inBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);

        // read (max) n bytes from file into input buffer
        inChannel.position(startTag.offset());
        inChannel.read(inBuffer);
        inBuffer.flip(); // prepare buffer for reading

        // block header (first 1 byte); the segment starts with a sample block
        int blockFlag = 152;

        loop: for (;;) {
            try {
                // get ready to go back to the beginning of the currently read
                // data block (if required)
                inBuffer.mark();

                // Flags 136 and 152 are both decoded as sample blocks. Unknown flags are skipped,
                // so unrecognised blocks do not stop the listing.
                switch (blockFlag) {
                    case 136:
                    case 152:
                        // The stop check comes before the read, so the sample at the stop tag is
                        // left to the next segment, which starts at that tag. Example: start
                        // number 1000 and stop number 1100 write samples 1000 to 1099, i.e. 100
                        // samples.
                        if (startTag.number() + sampleCount >= stopTag.number()) {
                            break loop;
                        }
                        blockFlag = sampleBlock.read(inBuffer);
                        // The time is taken before sampleCount is incremented, so the first sample
                        // gets exactly the start tag's time. Example: with a 10 ms period, the
                        // fourth sample (count 3) is start + 30 ms.
                        currentTime =
                                TimeSpan.add(startTag.time(), samplePeriod.multiply(sampleCount));

                        ++sampleCount;

                        if (outFormat == OutputFormat.REC_SAMPLES
                                && sampleBlock.isRecordButtonPressed()) {
                            printSample(outWriter, currentTime, sampleBlock);
                        } else if ((outFormat == OutputFormat.ALL_SAMPLES)
                                || (outFormat == OutputFormat.DEBUG)) {
                            printSample(outWriter, currentTime, sampleBlock);
                        }

                        break;

                    case 160:
                        // count the time blocks seen within this segment
                        blockFlag = Block.skip(inBuffer);
                        taipCount++;
                        break;

                    case 200:
                        blockFlag = voltageBlock.read(inBuffer);

                        if ((outFormat == OutputFormat.BATTERY) || (outFormat == OutputFormat.DEBUG)) {
                            printBatteryVoltage(outWriter, currentTime, voltageBlock);
                        }
                        break;
                    case 184:
                        blockFlag = eventBlock.read(inBuffer);
                        // Incremented before printing, so the number passed to printEvent is at
                        // least 1, as its assertion requires.
                        ++eventCount;

                        if ((outFormat == OutputFormat.EVENTS)
                                || (outFormat == OutputFormat.DEBUG)) {
                            // the trigger lies the event's time offset before
                            // the segment start, shifted by the counted seconds
                            TimeMoment triggerTime =
                                    startTag.time()
                                            .subtract(eventBlock.timeOffset())
                                            .add(TimeSpan.SECOND.multiply(taipCount));

                            printEvent(outWriter,
                                       triggerTime,
                                       eventCount + eventCountOffset,
                                       taipCount);
                        }

                        break;
                    default:
                        blockFlag = Block.skip(inBuffer);
                }
            } catch (BufferUnderflowException e) {
                inBuffer.reset(); // go back to the beginning of the
                                  // current block
                inBuffer.compact(); // prepare to append more data to the buffer

                // Read returns -1 only at end of file, which is the only way out of the loop
                // besides reaching the stop tag. The events counted so far are still returned.
                if (inChannel.read(inBuffer) != -1) {
                    inBuffer.flip(); // prepare buffer for reading
                } else {
                    break loop; // we are done; event count is returned
                }
            }
        }

        return eventCount;
    }

    /**
     * Converts a single event recorder file from "binary wave format" into a
     * human and machine readable text format. The automatic time reconstruction
     * based on the time tags should have already taken place and the results
     * should be available in the {@code traceInfo} parameter.
     * 
     * @param eventFile
     *            the event file must be readable, the given {@code traceInfo}
     *            must match this event recorder file.
     * @param traceInfo
     *            trace info object for this file containing all time
     *            information.
     */
    private void convertEventRecorderFile(File eventFile, TraceInfo traceInfo) {
        PrintWriter outWriter = null;
        FileInputStream inStream = null;
        FileChannel inChannel = null;
        long eventCount = 0;

        try {
            outWriter = getWriter(eventFile);
            inStream = new FileInputStream(eventFile);
            inChannel = inStream.getChannel();
            printFileHeader(outWriter, eventFile, traceInfo);

            ListIterator<BlockTag> iter = traceInfo.getIndex().listIterator();
            TimeTag anchorTag = CubeUtils.getNextTimeTag(iter);
            // run only calls this after finding at least 2 time tags, so the first lookup is
            // expected to succeed.
            assert anchorTag != null : "Not a single time tag in the trace!";
            TimeTag nextTag;

            while ((nextTag = CubeUtils.getNextTimeTag(iter)) != null) {
                log.fine("Next sequence   start: " + anchorTag.time()
                        + ", stop: "
                        + nextTag.time());

                // The events found so far are passed as the offset, so event numbers keep counting
                // across segments instead of restarting at 1 in each one.
                eventCount +=
                        writeTraceSegment(inChannel,
                                          outWriter,
                                          traceInfo.getSamplePeriod(),
                                          anchorTag,
                                          nextTag,
                                          eventCount);

                anchorTag = nextTag;
            }

            // write the remaining samples (starting with last real TimeTag before index ends)
            TimeTag fakeTag =
                    new VirtualTimeTag(anchorTag.number() + eventFile.length() + 1,
                                       eventFile,
                                       anchorTag.number() + 1,
                                       anchorTag.time()
                                               .add(traceInfo.getSamplePeriod()));
            eventCount +=
                    writeTraceSegment(inChannel,
                                      outWriter,
                                      traceInfo.getSamplePeriod(),
                                      anchorTag,
                                      fakeTag,
                                      eventCount);

            log.info("Found " + eventCount + " events in file '" + eventFile.getName() + "'.");
        } catch (CubeException e) {
            log.severe(e.getMessage());
            // continue file loop
        } catch (FileNotFoundException e) {
            log.severe("Cannot open file for writing to directory '" + outputDir + "'");
            // continue file loop
        } catch (IOException e) {
            log.severe("Cannot write to file in directory '" + outputDir + "'");
            // continue with file loop
        } finally {
            freeWriter(outWriter);
            FileUtils.flushClose(inStream);
            FileUtils.flushClose(inChannel);
        }
    }

    protected void run() {
        Stopwatch totalRunTime = new Stopwatch();

        if (cmdLineParser.getArgumentList()
                         .isEmpty()) {
            log.severe("No path to a event recorder input file was given. "
                    + "At least one input file or directory is required!");
            System.exit(64);
        }

        log.info("Building list of input files..");
        // Files are processed in the set's order (sorted by extension), not in the order given on
        // the command line. The include filter is applied while the set is built.
        SortedFileSet inputList = new SortedFileSet(new SortByExtension(), inputFilter);

        for (String fileName : cmdLineParser.getArgumentList()) {
            inputList.add(fileName);
        }
        log.info("Found " + inputList.size() + " files to process.");

        for (File file : inputList) {
            RandomAccessFile raf = null;

            try {
                log.info("--- begin processing '" + file.getName() + "' ---");
                raf = new RandomAccessFile(file, "r");

                // check for file type (should be a Cube event recorder file)
                if (CubeUtils.isEventRecorderFile(raf)) {
                    // load header block
                    HeaderBlock header = CubeUtils.getHeader(raf);

                    if (header == null) {
                        log.severe("Could not read the 'header' block from the event recorder "
                                + "file! Cannot process this file.");
                        // The continue still passes through the finally block, so the file handle
                        // is closed.
                        continue; // continue with file loop
                    }

                    Stopwatch timer = null;
                    TraceInfo trace = new TraceInfo();

                    log.info("Reading all time tags from file..");
                    timer = new Stopwatch();
                    trace.append(file);

                    // Segments run from one time tag to the next, so fewer than 2 tags give
                    // nothing to convert.
                    if (trace.getTimeTagCount() >= 2) {
                        log.info(trace.getTimeTagCount() + " tags found in " + timer);
                        log.fine("First time tag: " + trace.getFirstTimeTag());
                        log.fine(" Last time tag: " + trace.getLastTimeTag());

                        // These steps change the trace's timing before conversion, and
                        // convertEventRecorderFile takes all sample and event times from the
                        // trace. So they must run first, in this order.
                        WnroUtil.wnroCorrection(trace, wnroCorrection);
                        TimingQualityUtils.qualityControl(trace,
                                TimingQualityUtils.QualityControlAlgorithm.LOCAL_LEAST_SQUARES);
                        FringeSampleUtils.includeFringeSamples(trace,
                                FringeSampleUtils.FringeSampleTreatment.NOMINAL);

                        timer = new Stopwatch();
                        convertEventRecorderFile(file, trace);
                        log.info("Finished converting file in " + timer);
                    } else {
                        log.severe("Need at least 2 reliable time tags! Cannot process this event recorder file.");
                    }

                } else {
                    if (CubeUtils.isCubeFile(raf)) {
                        log.severe("Although file '"
                                + file.getCanonicalPath()
                                + "' is a Cube file, it is not an event recorder file!");
                    } else {
                        log.severe("File '" + file.getCanonicalPath()
                                + "' is not an event recorder file!");
                    }
                }
            } catch (FileNotFoundException e) {
                log.severe("Cannot open '" + file.getAbsolutePath() + "' for reading.");
                // continue file loop
            } catch (IOException e) {
                log.severe("Error while reading from file " + file.getAbsolutePath());
                // continue file loop
            } catch (CubeException | TimeException e) {
                log.severe("Processing of trace failed! Reason: " + e.getMessage());
            } finally {
                FileUtils.flushClose(raf);
            }

        } // end file loop

        log.info("Finished in " + totalRunTime);
    }

    private enum OutputFormat {
        EVENTS, ALL_SAMPLES, REC_SAMPLES, BATTERY, DEBUG
    }
}
