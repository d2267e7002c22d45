package de.melrorio.gipp.common.seis.ascii;

import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.seis.EquallySpacedTimeSeries;
import de.melrorio.gipp.common.seis.Sample;
import de.melrorio.gipp.common.seis.TimeSeries;
import de.melrorio.gipp.common.seis.TraceWriter;
import de.melrorio.gipp.common.seis.cube.CubeUtils;
import de.melrorio.gipp.common.seis.cube.TraceInfo;
import de.melrorio.gipp.common.string.StringUtils;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;
import de.melrorio.gipp.common.time.TimeWindow;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Buffers appended samples and writes them as text lines, one chunk at a time. It writes either to
 * files in outputDir, switching to a new file at each split time, or to a stream or the console
 * when outputDir is null.
 */
public class AsciiTraceWriter extends TraceWriter {

    /**
     * Counted in samples, not bytes: 16 * 1024 = 16384 samples are buffered before a write.
     */
    private static final int DEFAULT_CHUNK_SIZE = 16 * 1024;
    private static final int MAX_DECIMAL_PLACES = 15;
    /**
     * A fixed locale keeps the output independent of the JVM's default locale.
     */
    private static final Locale OUTPUT_LOCALE = Locale.ENGLISH;

    private static final Logger log = Logger.getLogger(AsciiTraceWriter.class.getName());


    /**
     * Prints the default header line of an ASCII table text file to the given stream.
     *
     * @param out a PrintWriter to use for this file
     * @param traceID the name of the trace that will be referenced in the file header
     * @param startTime the time of the first sample
     * @param samplePeriod the sample period, or null if unknown
     */
    private static void printDefaultHeader(PrintWriter out, String traceID, TimeMoment startTime,
                                           TimeSpan samplePeriod) {
        assert out != null : "The 'out' PrintWriter must not be null!";

        String station;
        // Both a null and an empty trace ID are printed as "unknown".
        if (traceID == null || traceID.length() <= 0) {
            station = "unknown";
        }
        else {
            station = traceID;
        }

        String start;
        if (startTime == null) {
            start = "unknown";
        }
        else {
            start = startTime.toDateTimeString();
        }

        String rate;
        // A zero period would give an infinite rate, so it is reported as "unknown". For example,
        // a period of 0.004 s prints 1 / 0.004 = 250 sps.
        if (samplePeriod == null || samplePeriod.getSeconds() == 0) {
            rate = "unknown";
        }
        else {
            rate = StringUtils.roundedNumber((1d / samplePeriod.getSeconds()), 0, 6);
        }

        out.format(OUTPUT_LOCALE,
                "# station: '%s', first sample: %s, sample rate: %s sps%n", station, start, rate);
        out.flush();
    }

    /**
     * Prints the given static header lines to the given stream.
     *
     * @param out a PrintWriter to use for this file
     * @param headerLines a List of strings to be printed as a static header of the file
     */
    private static void printStaticHeader(PrintWriter out, List<String> headerLines) {
        if (headerLines == null) {
            return;
        }
        for (String line : headerLines) {
            out.format(OUTPUT_LOCALE, "%s%n", line);
        }
        out.flush();
    }

    /**
     * Prints out a single line of the file.
     *
     * @param out a PrintWriter to use for this file
     * @param sample the sample to print to the file
     */
    private static void printFullSampleData(PrintWriter out, Sample sample) {
        assert out != null : "Argument 'out' must not be null.";

        StringBuilder values = new StringBuilder();
        // With no channels, the line holds only the date and time followed by the two-space
        // separator.
        if (sample.getNumberOfChannels() == 0) {
            values = new StringBuilder();
        }
        else if (sample.getNumberOfChannels() == 1) {
            values = new StringBuilder(StringUtils.roundedNumber(sample.getValue(0), 0, MAX_DECIMAL_PLACES));
        }
        else {
            values = new StringBuilder(StringUtils.roundedNumber(sample.getValue(0), 0, MAX_DECIMAL_PLACES));
            for (int channel = 1; channel < sample.getNumberOfChannels(); channel++) {
                values.append("  ").append(
                        StringUtils.roundedNumber(sample.getValue(channel), 0, MAX_DECIMAL_PLACES));
            }
        }
        // Columns are separated by two spaces: date, time, then the channel values.
        out.format(OUTPUT_LOCALE, "%s  %s  %s%n", sample.getTime().toDateString(),
                sample.getTime().toTimeString(), values.toString());
    }


    /**
     * Prints the values of the selected channels of a single sample as one line.
     *
     * @param out a PrintWriter to use for this file
     * @param channelList the channels to print, in column order
     * @param sample the sample to print to the file
     */
    private static void printSampleColumns(PrintWriter out, List<Integer> channelList, Sample sample) {
        assert out != null : "Argument 'out' must not be null.";
        assert channelList != null : "Channel list must not be null.";

        // An empty channel list prints nothing for the sample, not even a line break.
        if (channelList.size() == 0) {
            return;
        }
        StringBuilder values = new StringBuilder();
        // A channel the sample does not have is printed as "n/a", so every line keeps the same
        // number of columns.
        if (channelList.get(0) < 0 || channelList.get(0) >= sample.getNumberOfChannels()) {
            values.append("n/a");
        }
        else {
            values.append(StringUtils.roundedNumber(sample.getValue(channelList.get(0)), 0, MAX_DECIMAL_PLACES));
        }
        if (channelList.size() > 1) {
            for (int channel = 1; channel < channelList.size(); channel++) {
                values.append("  ");
                int selected = channelList.get(channel);
                if (selected < 0 || selected >= sample.getNumberOfChannels()) {
                    values.append("n/a");
                }
                else {
                    values.append(
                            StringUtils.roundedNumber(sample.getValue(selected), 0, MAX_DECIMAL_PLACES));
                }
            }
        }
        out.format(OUTPUT_LOCALE, "%s%n", values.toString());
    }


    /**
     * Creates a new AsciiTraceWriter writing one file per day of the given request window to the given directory.
     *
     * @param cubeTraceInfo the CUBE file infos
     * @param outputDir the directory to write the *.txt files to
     * @param forceOverwrite a flag indicating whether existing output files should be overwritten
     * @param requestWindow the start and stop time of the data to write out
     * @return the new AsciiTraceWriter
     */
    public static AsciiTraceWriter newFromCube(TraceInfo cubeTraceInfo, File outputDir, boolean forceOverwrite,
                                               TimeWindow requestWindow) {
        if (cubeTraceInfo == null) {
            throw new IllegalArgumentException("Cube trace info argument must not be 'null'!");
        }
        if (requestWindow == null) {
            throw new IllegalArgumentException("Request window argument must not be 'null'!");
        }

        // Each day boundary in the window becomes a file switch time, so output is split into one
        // file per day.
        LinkedList<TimeMoment> startFilesAtList = generateDayFileTimes(requestWindow);
        return new AsciiTraceWriter(outputDir, forceOverwrite, requestWindow,
                startFilesAtList, cubeTraceInfo.getCubeName());
    }


    /**
     * Creates a new, fully initialized AsciiTraceWriter based on the given arguments.
     *
     * @param outStream the stream to print output to, or null for a console output
     * @param blockSize the (minimal) block size for writing chunks of trace data to the stream/file
     * @return the new AsciiTraceWriter
     */
    public static AsciiTraceWriter newStreamWriter(OutputStream outStream, int blockSize) {
        // This window accepts every sample, so nothing is filtered by time.
        TimeWindow largeWindow = new TimeWindow(TimeMoment.LONG_AGO, TimeMoment.FAR_FUTURE);
        // A null outputDir selects stream or console mode, where no file switching happens.
        AsciiTraceWriter writer = new AsciiTraceWriter(null, false, largeWindow, null, null);

        // A non-positive block size keeps the default chunk size.
        if (blockSize > 0) {
            writer.chunkSize = blockSize;
        }

        // Setting the switch time to MAX_VALUE and clearing the split times means the given stream
        // is never replaced. Without a stream, the first write opens System.out.
        if (outStream != null) {
            writer.printWriter = new PrintWriter(outStream);
            writer.nextFileTime = TimeMoment.MAX_VALUE;
            writer.splitTimes.clear();
        }

        return writer;
    }


    private final boolean forceOverwrite;
    private final File outputDir;
    private final TimeWindow timeWindow;
    private final String traceName;
    private List<String> traceHeader;
    private List<Integer> printChannels;


    private final LinkedList<Sample> sampleBuffer;
    private int chunkSize;

    private final LinkedList<TimeMoment> splitTimes;
    private TimeMoment nextFileTime;
    private PrintWriter printWriter;
    private TimeSpan traceSamplePeriod;

    private boolean isClosed;


    /**
     * Creates a new ASCII trace writer for the given output dir.
     *
     * @param outputDir the directory to write the *.txt files to
     * @param forceOverwrite a flag indicating whether existing output files should be overwritten
     * @param requestWindow the start and stop time of the data to write out
     * @param splitTimes a list of date/times to be used as the start times/file switch times
     * @param stationName the station name, in case the first header line must be generated
     */
    private AsciiTraceWriter(File outputDir, boolean forceOverwrite, TimeWindow requestWindow,
                             LinkedList<TimeMoment> splitTimes, String stationName) {
        assert requestWindow != null : "Parameter 'requestWindow' must not be null!";

        this.sampleBuffer = new LinkedList<Sample>();
        this.chunkSize = DEFAULT_CHUNK_SIZE;
        this.printWriter = null;
        this.isClosed = false;

        this.traceName = stationName;
        this.outputDir = outputDir;
        this.forceOverwrite = forceOverwrite;
        this.traceHeader = null;
        this.printChannels = null;
        this.traceSamplePeriod = null;

        // The fallback window applies only when assertions are disabled and null is passed.
        if (requestWindow != null) {
            this.timeWindow = requestWindow;
        }
        else {
            this.timeWindow = new TimeWindow(TimeMoment.LONG_AGO, TimeMoment.FAR_FUTURE);
        }

        if (splitTimes != null) {
            // The list is stored, not copied, and polled below, so the caller's list is consumed.
            this.splitTimes = splitTimes;
        }
        else {
            this.splitTimes = new LinkedList<TimeMoment>();
        }
        if (this.splitTimes.size() > 0) {
            // The first split time is taken out at once and becomes the first moment at which the
            // current file is closed.
            this.nextFileTime = this.splitTimes.poll();
        }
        else {
            this.nextFileTime = TimeMoment.MAX_VALUE;
        }

    }

    //
    // Fluent Interface (configuration methods)
    //

    /**
     * Clears the static header, so that no header is written to the text files.
     * <p>
     * Any previous settings like from calls to addHeaderLine() are erased in the process.
     */
    public AsciiTraceWriter clearStaticHeader() {
        // A non-null empty list means a static header with no lines, so files get no header at
        // all. Null means the default header.
        if (this.traceHeader == null) {
            this.traceHeader = new ArrayList<String>(0);
        }
        else {
            this.traceHeader.clear();
        }
        return this;
    }

    /**
     * Enables the default header for text files.
     * <p>
     * Any previous settings like from calls to clearStaticHeader() or addHeaderLine() are erased in the process.
     */
    public AsciiTraceWriter enableDefaultHeader() {
        // Setting the list to null is what switches back to the generated default header.
        if (this.traceHeader != null) {
            this.traceHeader.clear();
            this.traceHeader = null;
        }
        return this;
    }

    /**
     * Adds the given String as an additional line to an optional, static header, which replaces the default header.
     *
     * @param text the text to add to the static header
     * @return this AsciiTraceWriter for chaining of additional commands
     */
    public AsciiTraceWriter addHeaderLine(String text) {
        if (this.traceHeader == null) {
            this.traceHeader = new ArrayList<String>(0);
        }
        // Each header line is made into a comment: empty text becomes "#", and other text without
        // a leading "#" gets "# " prepended.
        if (text == null || text.length() == 0) {
            this.traceHeader.add("#");
        }
        else if (text.startsWith("#")) {
            this.traceHeader.add(text);
        }
        else {
            this.traceHeader.add("# " + text);
        }
        return this;
    }

    /**
     * Adds a header with minimal information from the given TraceInfo instance, similar to the headers found in e.g. an
     * *.idx file associated with a CUBE file. The fields in the line are being separated by commas.
     *
     * @param traceInfo the CUBE file infos
     * @return this AsciiTraceWriter for chaining of additional commands
     */
    public AsciiTraceWriter addMinimalCubeHeader(TraceInfo traceInfo) {
        if (this.traceHeader == null) {
            this.traceHeader = new ArrayList<String>(0);
        }
        StringBuilder channelList = new StringBuilder();
        for (int i = 0; i < traceInfo.getNumberOfChannels(); i++) {
            // In the minimal header each channel name is preceded by a space. In the full header
            // below, each name is followed by one.
            channelList.append(' ').append(CubeUtils.channelNumberToGippName(i));
        }
        this.traceHeader.add("# Recorder: " + traceInfo.getCubeName() + ", Channels:" + channelList.toString() +
                ", Rate: " + traceInfo.getSampleRate() + " sps, Gain: " + traceInfo.getGainSetting());
        return this;
    }

    /**
     * Adds a header with most of the provided infos from the given TraceInfo instance, similar to the headers found in
     * e.g. an *.idx file associated with a CUBE file.
     *
     * @param traceInfo the CUBE file infos
     * @return this AsciiTraceWriter for chaining of additional commands
     */
    public AsciiTraceWriter addFullCubeHeader(TraceInfo traceInfo) {
        if (this.traceHeader == null) {
            this.traceHeader = new ArrayList<String>(0);
        }

        StringBuilder channelList = new StringBuilder();
        for (int i = 0; i < traceInfo.getNumberOfChannels(); i++) {
            channelList.append(CubeUtils.channelNumberToGippName(i)).append(' ');
        }
        this.traceHeader.add("# ------------------------------------------------------------------------");
        this.traceHeader.add("#          experiment name:  " + traceInfo.getExperimentName());
        this.traceHeader.add("# ------------------------------------------------------------------------");
        this.traceHeader.add("#           recording unit:  " + traceInfo.getCubeName());
        this.traceHeader.add("#        recorded channels:  " + channelList.toString());
        this.traceHeader.add("#              sample rate:  " + traceInfo.getSampleRate() + " samples per second");
        this.traceHeader.add("#     amplification factor:  " + traceInfo.getGainSetting());
        this.traceHeader.add("# ------------------------------------------------------------------------");
        return this;
    }

    /**
     * Enables all available channels of each recording.
     * <p>
     * This method is the default setting for a new AsciiTraceWriter instance.
     *
     * @return this AsciiTraceWriter for chaining of additional commands
     */
    public AsciiTraceWriter enableAllColumns() {
        // A null channel list means every channel of each sample is printed.
        if (this.printChannels != null) {
            this.printChannels.clear();
            this.printChannels = null;
        }
        return this;
    }

    /**
     * Adds the given channels as output columns of the AsciiTraceWriter. Negative channel numbers are ignored.
     *
     * @param channels the channels to add to the output columns
     * @return this AsciiTraceWriter for chaining of additional commands
     */
    public AsciiTraceWriter addOutputChannels(int... channels) {
        // Even a call with no usable channels leaves a non-null list. That turns off full-sample
        // output, and an empty list then prints no sample lines.
        if (this.printChannels == null) {
            this.printChannels = new ArrayList<Integer>(8);
        }
        if (channels == null || channels.length <= 0) {
            return this;
        }
        for (int i : channels) {
            if (i < 0) {
                continue;
            }
            this.printChannels.add(i);
        }
        return this;
    }

    //
    // Internal Methods
    //

    /**
     * Generates a file name based on the trace ID and start time.
     * The name should be unique across a single experiment or recording session, but the uniqueness heavily depends on
     * the uniqueness of the trace ID.
     *
     * @param traceId the identifier string (e.g. trace unit or GIPP name) of this trace
     * @param startTime the start time, used as the date-/time-based units of the filename
     * @return a File object with the path to a text file suitable for writing out a text representation of the trace
     */
    private File getOutputFilename(String traceId, TimeMoment startTime) {
        String name;
        if ((traceId == null) || (traceId.length() == 0)) {
            name = "unknown";
        }
        else {
            name = traceId.toLowerCase();
        }

        String time;
        if (startTime == null) {
            // A fixed placeholder replaces the time part of the name when no start time is known.
            time = "999999999999";
        }
        else {
            time = startTime.toMinimalString();
        }

        int copyCount = 0;
        File outPath = new File(this.outputDir, name + time + ".txt");
        // When overwriting, the name is kept and only a warning is logged. Otherwise a counter is
        // inserted until the name is free, e.g. "x<time>.txt", then "x<time>.1.txt",
        // "x<time>.2.txt".
        if (this.forceOverwrite) {
            if (outPath.exists()) {
                log.warning("The file \"" + outPath.getPath() + "\" already exists and will be overwritten!");
            }
        }
        else {
            while (outPath.exists()) {
                log.warning("The file \"" + outPath.getName() + "\" already exists!");
                copyCount++;
                outPath = new File(this.outputDir, name + time + "." + copyCount + ".txt");
            }
        }

        return outPath;
    }


    /**
     * Writes a number of samples from the internal buffer to the current print writer / output file.
     *
     * @param numOfSamples the number of samples to write out
     */
    private void writeBuffer(int numOfSamples) throws IOException {
        // A request for zero samples returns before the final flush below.
        if ((sampleBuffer == null) || (numOfSamples == 0)) {
            return;
        }
        if (numOfSamples < 0) {
            throw new IllegalArgumentException("Cannot write() a negative number of samples.");
        }
        // Asking for more samples than are buffered writes only those in the buffer.
        int maxCount = Math.min(numOfSamples, sampleBuffer.size());

        // Step 1: Take the next sample from the buffer
        for (int i = 0; i < maxCount; i++) {
            Sample sample = sampleBuffer.poll();
            assert sample != null : "Failed to read the next sample from the output sample buffer!";
            assert nextFileTime != null;

            // Step 2: Check if a new file/new print writer must be created (for text files)
            if (this.outputDir != null) { // i.e. we are not writing to a stream instance
                // A sample exactly at the switch time already goes into the new file. All split
                // times up to and including the sample time are consumed.
                if (sample.getTime().afterOrAt(this.nextFileTime)) {
                    FileUtils.flushClose(printWriter);
                    printWriter = null;
                    while (sample.getTime().afterOrAt(this.nextFileTime)) {
                        if (this.splitTimes.isEmpty()) {
                            this.nextFileTime = TimeMoment.MAX_VALUE;
                            break;
                        }
                        else {
                            this.nextFileTime = this.splitTimes.poll();
                        }
                    }
                }
            }

            // Step 3: Check if a new file has to be created, in fact re-open (for stream writers)
            // This is an independent if() block (not an else branch to the previous one)
            if (printWriter == null) {
                if (outputDir == null) {
                    printWriter = new PrintWriter(System.out, true);
                    log.fine("(Re-)opening console for writing.");
                }
                else {
                    // Each new file is named after the time of the first sample written to it.
                    File asciiFile = getOutputFilename(this.traceName, sample.getTime());
                    printWriter = new PrintWriter(asciiFile);
                    log.info("Writing to file '" + asciiFile.getName() + "'");
                }

                // The header is repeated at the top of every newly opened file, using that file's
                // first sample time and the sample period in effect at that moment.
                if (traceHeader == null) {
                    printDefaultHeader(printWriter, traceName, sample.getTime(), this.traceSamplePeriod);
                }
                else {
                    printStaticHeader(printWriter, traceHeader);
                }
            }

            // Step 4: Print the sample
            if (printChannels == null) {
                printFullSampleData(printWriter, sample);
            }
            else {
                printSampleColumns(printWriter, printChannels, sample);
            }
        }

        printWriter.flush();
    }


    //
    // Implementation of interfaces
    //

    public void flush() throws IOException {
        // After close, flushing does nothing.
        if (isClosed) {
            return;
        }

        if ((sampleBuffer != null) && (sampleBuffer.size() > 0)) {
            writeBuffer(sampleBuffer.size());
        }

        if (printWriter != null) {
            printWriter.flush();
        }
    }


    @Override
    public void close() throws IOException {
        if (isClosed) {
            return;
        }

        // Buffered samples are written out before the writer is closed, so no data is lost on
        // close.
        flush();
        FileUtils.flushClose(printWriter);
        printWriter = null;
        isClosed = true;
    }


    @Override
    public boolean append(EquallySpacedTimeSeries samples) throws IOException {
        assert sampleBuffer != null : "Internal 'Sample' buffer is not initialized!";

        if (isClosed) {
            throw new IOException(this.getClass().getSimpleName() + " was already closed.");
        }

        // Only the first equally spaced series sets the sample period. Later series do not change
        // it.
        if (this.traceSamplePeriod == null && samples != null) {
            this.traceSamplePeriod = samples.getSamplePeriod();
        }

        if (samples != null && samples.getNumberOfSamples() > 0) {
            for (int i = 0; i < samples.getNumberOfSamples(); i++) {
                // Samples outside the request window are dropped without notice.
                if (timeWindow.contains(samples.getTimeAtIndex(i))) {
                    sampleBuffer.addLast(samples.getSampleAtIndex(i));
                    // Samples are added one at a time, so a chunk is written as soon as the buffer
                    // reaches chunkSize. The buffer never holds more than chunkSize samples.
                    while (sampleBuffer.size() >= chunkSize) {
                        writeBuffer(chunkSize);
                    }
                }
            }
        }
        // Always reports success. Write errors surface only as an IOException.
        return true;
    }


    @Override
    public boolean append(TimeSeries samples) throws IOException {
        assert sampleBuffer != null : "Internal 'Sample' buffer is not initialized!";

        if (isClosed) {
            throw new IOException(this.getClass().getSimpleName() + " was already closed.");
        }

        // A series without a fixed spacing clears the sample period, so headers written later show
        // the rate as "unknown".
        this.traceSamplePeriod = null;

        if (samples != null && samples.getNumberOfSamples() > 0) {
            for (int i = 0; i < samples.getNumberOfSamples(); i++) {
                if (timeWindow.contains(samples.getTimeAtIndex(i))) {
                    sampleBuffer.addLast(samples.getSampleAtIndex(i));
                    while (sampleBuffer.size() >= chunkSize) {
                        writeBuffer(chunkSize);
                    }
                }
            }
        }
        return true;
    }

}
