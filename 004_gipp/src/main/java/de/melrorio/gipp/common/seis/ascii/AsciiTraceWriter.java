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
 * This class allows to gather 'Sample' points from seismic time series objects
 * ('EquallySpacedTimeSeries' or 'TimeSeries' instances) and write them as text,
 * either into files or to a stream. It also creates the header for this
 * output.
 * 
 * When writing files created via 'newFromCube', the data is split into
 * multiple files, each spanning a full day.
 * 
 * Use 'addOutputChannels' to restrict the channels to write, and 'TraceInfo'
 * instances to obtain the channel names and recorder gain settings for the
 * header.
 * 
 * The data is written as space-separated text columns. The amount of columns
 * matches the number of selected channels.
 */
public class AsciiTraceWriter extends TraceWriter {
	/**
	 * Essential, private static fields
	 */
	private static final Logger log = Logger.getLogger(AsciiTraceWriter.class
			.getName());
	/** Locale used for formatting the output text */
	private static final Locale OUTPUT_LOCALE = Locale.ENGLISH;
	/** The double value's output decimal places */
	private static final int MAX_DECIMAL_PLACES = 15;
	/** Number of buffered samples that triggers writing */
	private static final int DEFAULT_CHUNK_SIZE = 16384;

	/**
	 * @param out
	 *            Must not be null. The 'flush()' function of this 'PrintWriter'
	 *            will be called after successful completion.
	 * @param traceID
	 *            The traces station ID. If omitted or empty the string argument
	 *            "unknown" will be printed instead.
	 * @param startTime
	 *            The TimeMoment of the first sample. If omitted, e.g. falsely
	 *            'null', the value "unknown" will be printed instead.
	 * @param samplePeriod
	 *            The period between two samples. If omitted, e.g. falsely
	 *            'null', or zero the value "unknown" will be printed instead.
	 */
	private static void printDefaultHeader(PrintWriter out, String traceID,
			TimeMoment startTime, TimeSpan samplePeriod) {

		// The assert only runs with assertions enabled. Without it, a null 'out' fails later at
		// 'format'.
		assert (out != null) : "The 'out' PrintWriter must not be null!";

		String station;
		if ((traceID != null) && (traceID.length() > 0))
			station = traceID;
		else
			station = "unknown";

		String start;
		if (startTime != null)
			start = startTime.toDateTimeString();
		else
			start = "unknown";

		String rate;
		// The zero test keeps the rate from dividing by zero. For example, a period of 0.01 s
		// prints a rate of 100.
		if ((samplePeriod != null) && (samplePeriod.getSeconds() != 0))
			rate = StringUtils.roundedNumber(1 / samplePeriod.getSeconds(), 0,
					6);
		else
			rate = "unknown";

		out.format(OUTPUT_LOCALE,
				"# station: '%s', first sample: %s, sample rate: %s sps%n",
				station, start, rate);

		out.flush();
	}

	/**
	 * @param out
	 *            Must not be null. The 'flush()' function of this 'PrintWriter'
	 *            will be called after successful completion.
	 * @param headerLines
	 *            A list with recorder information. The lines are printed into
	 *            the header as-is in the order of the list. If 'headerLines' is
	 *            omitted, e.g. falsely 'null', or contains zero elements no
	 *            header will be printed.
	 */
	private static void printStaticHeader(PrintWriter out,
			List<String> headerLines) {

		// A null list returns before flushing. An empty list writes no lines but still flushes.
		if (headerLines == null)
			return;

		for (String line : headerLines)
			out.format(OUTPUT_LOCALE, "%s%n", line);

		out.flush();
	}

	/**
	 * @param out
	 *            Must not be null. Outputs the samples date, time, and all
	 *            data sample values. The 'flush()' function of this
	 *            'PrintWriter' will not be called.
	 * @param sample
	 *            A samples point. The date, time, and channel values will be
	 *            read and written.
	 */
	private static void printFullSampleData(PrintWriter out, Sample sample) {

		assert (out != null) : "Argument 'out' must not be null.";

		StringBuilder values = new StringBuilder();

		// Zero channels give an empty value text. The line still carries the date and time
		// followed by two blanks.
		if (sample.getNumberOfChannels() == 0) {
			values = new StringBuilder();
		}
		else if (sample.getNumberOfChannels() == 1) {
			values = new StringBuilder(StringUtils.roundedNumber(
					sample.getValue(0), 0, MAX_DECIMAL_PLACES));
		}
		else { // getNumberOfChannels() > 1
			values = new StringBuilder(StringUtils.roundedNumber(
					sample.getValue(0), 0, MAX_DECIMAL_PLACES));
			for (int channel = 1; channel < sample.getNumberOfChannels(); channel++) {
				values.append("  ");
				values.append(StringUtils.roundedNumber(
						sample.getValue(channel), 0, MAX_DECIMAL_PLACES));
			}
		}

		// Line layout: date, time, then values, all separated by two blanks.
		out.format(OUTPUT_LOCALE, "%s  %s  %s%n",
				sample.getTime().toDateString(),
				sample.getTime().toTimeString(), values.toString());
	}

	/**
	 * @param out
	 *            Must not be null. Outputs the samples' values of the
	 *            selected columns separated by blanks. The 'flush()' function
	 *            of this 'PrintWriter' will not be called.
	 * @param channelList
	 *            A non null list. Of all elements with value 'v' such that
	 *            (v >= 0) & (v < the number of input channels) their values
	 *            are written. Other values are replaced by the string "n/a"
	 *            (not available).
	 * @param sample
	 *            A samples point. The date is ignored, channel values will be
	 *            read and written.
	 */
	private static void printSampleColumns(PrintWriter out,
			List<Integer> channelList, Sample sample) {

		assert (out != null) : "Argument 'out' must not be null.";
		assert (channelList != null) : "Channel list must not be null.";

		// An empty selection writes nothing, not even a line break. For example,
		// 'addOutputChannels()' with no valid numbers suppresses every data line.
		if (channelList.size() == 0)
			return;

		StringBuilder values = new StringBuilder();
		// An out-of-range channel keeps its column as "n/a", so columns stay in selection order.
		// For example, the selection [0, 5] on a 3-channel sample gives a value and then "n/a".
		if ((channelList.get(0) >= 0)
				&& (channelList.get(0) < sample.getNumberOfChannels()))
			values.append(StringUtils.roundedNumber(
					sample.getValue(channelList.get(0)), 0, MAX_DECIMAL_PLACES));
		else
			values.append("n/a");

		if (channelList.size() > 1) {
			for (int column = 1; column < channelList.size(); column++) {
				values.append("  ");
				int channel = channelList.get(column);
				if ((channel >= 0) && (channel < sample.getNumberOfChannels()))
					values.append(StringUtils.roundedNumber(
							sample.getValue(channel), 0, MAX_DECIMAL_PLACES));
				else
					values.append("n/a");
			}
		}

		out.format(OUTPUT_LOCALE, "%s%n", values.toString());
	}

	/**
	 * Static factory for a writer that writes split day files named after the
	 * Cube recorder.
	 * 
	 * @param cubeTraceInfo
	 *            Must not be 'null'. Provides the recorder name.
	 * @param outputDir
	 *            The directory the files are written to.
	 * @param forceOverwrite
	 *            If 'true' existing files are overwritten, otherwise a new
	 *            numbered file name is chosen.
	 * @param requestWindow
	 *            Specifies the start and stop time for writing samples values.
	 *            Must not be 'null'.
	 */
	public static AsciiTraceWriter newFromCube(TraceInfo cubeTraceInfo,
			File outputDir, boolean forceOverwrite, TimeWindow requestWindow) {

		if (cubeTraceInfo == null)
			throw new IllegalArgumentException(
					"Cube trace info argument must not be 'null'!");

		if (requestWindow == null)
			throw new IllegalArgumentException(
					"Request window argument must not be 'null'!");

		// The constructor takes the head of this list as the first file boundary.
		LinkedList<TimeMoment> startFilesAtList = generateDayFileTimes(requestWindow);
		return new AsciiTraceWriter(outputDir, forceOverwrite, requestWindow,
				startFilesAtList, cubeTraceInfo.getCubeName());
	}
	
	/**
	 * Creates a writer for text output to a stream without splitting.
	 * 
	 * @param outStream
	 *            A stream for text output, e.g. System.out. If 'null', the
	 *            console is used once writing starts.
	 * @param blockSize 
	 * 			  The output block size will be set to this function parameter
	 * 			  if it is positive.
	 * @return The object is constructed but remains passive until 'append'
	 *         was called. A 'PrintWriter' write operation is triggered each
	 *         time 'blockSize' samples are buffered.
	 */
	public static AsciiTraceWriter newStreamWriter(
			OutputStream outStream, int blockSize) {

		// The unbounded window lets every appended sample pass the time filter. A null 'outputDir'
		// disables file naming and day splitting.
		TimeWindow largeWindow = new TimeWindow(TimeMoment.LONG_AGO,
				TimeMoment.FAR_FUTURE);
		AsciiTraceWriter writer = new AsciiTraceWriter(null, false,
				largeWindow, null, null);
		
		// A zero or negative block size keeps DEFAULT_CHUNK_SIZE.
		if (blockSize > 0)
			writer.chunkSize = blockSize;

		// A given stream is opened here, up front. 'nextFileTime' is set to MAX_VALUE and the
		// split queue is cleared, so this writer never splits. With a null stream, 'printWriter'
		// stays null and 'writeBuffer' opens System.out with auto-flush on the first sample.
		if (outStream != null) {
			writer.printWriter = new PrintWriter(outStream);
			writer.isHeaderPending = true;
			writer.nextFileTime = TimeMoment.MAX_VALUE;
			writer.splitTimes.clear();
		}

		return writer;
	}

	/**
	 * Constructs an AsciiTraceWriter instance in inactive state. Call
	 * 'append' with non-null samples for activation, and call 'close()' after
	 * the last data was added.
	 */
	private AsciiTraceWriter(File outputDir, boolean forceOverwrite,
			TimeWindow requestWindow, LinkedList<TimeMoment> splitTimes,
			String stationName) {

		super();
		assert (requestWindow != null) : "Parameter 'requestWindow' must not be null!";

		this.sampleBuffer = new LinkedList<Sample>();
		this.chunkSize = DEFAULT_CHUNK_SIZE;
		this.printWriter = null;
		this.isClosed = false;

		// these fields represent recorder properties
		this.traceName = stationName;
		this.outputDir = outputDir;
		this.forceOverwrite = forceOverwrite;
		// default header and all channels
		this.traceHeader = null;
		this.printChannels = null;
		this.traceSamplePeriod = null;

		if (requestWindow != null)
			this.timeWindow = requestWindow;
		else
			this.timeWindow = new TimeWindow(TimeMoment.LONG_AGO,
					TimeMoment.FAR_FUTURE);

		if (splitTimes != null)
			this.splitTimes = splitTimes;
		else
			this.splitTimes = new LinkedList<TimeMoment>();

		// The first split time is taken out of the queue at once. From then on 'splitTimes' holds
		// only the boundaries after 'nextFileTime'.
		if (this.splitTimes.size() > 0)
			this.nextFileTime = this.splitTimes.poll();
		else
			this.nextFileTime = TimeMoment.MAX_VALUE;
	}

	/**
	 * Removes all header lines. Call 'addHeaderLine' afterwards to replace this
	 * line sequence. Re-enable the default header if desired with
	 * 'enableDefaultHeader'.
	 * 
	 * @return The current, therein modified instance
	 */
	public AsciiTraceWriter clearStaticHeader() {

		// An empty non-null list, unlike null, suppresses the default header.
		if (this.traceHeader == null)
			this.traceHeader = new ArrayList<String>(0);
		else
			this.traceHeader.clear();

		return this;
	}

	/**
	 * Removes all header lines. The default header contains the station ID, the
	 * time of the first sample, and the sample rate.
	 * 
	 * @return The current, therein modified instance
	 */
	public AsciiTraceWriter enableDefaultHeader() {

		// Setting the list back to null is what makes 'writeBuffer' print the default header
		// again.
		if (this.traceHeader != null) {
			this.traceHeader.clear();
			this.traceHeader = null;
		}
		return this;
	}

	/**
	 * @param text
	 *            A single String without embedded line feed or tab characters;
	 *            it is inserted as such in a new data file output text line
	 *            somewhere near the top of the output text. If the text does
	 *            not start with an "#" character, then "# " is added in the
	 *            beginning of the inserted line. A null or empty text adds
	 *            the line "#".
	 * @return The current, therein modified instance of this object
	 */
	public AsciiTraceWriter addHeaderLine(String text) {

		// The first added line switches from the default header to the static header.
		if (this.traceHeader == null)
			this.traceHeader = new ArrayList<String>(0);

		if ((text == null) || (text.length() == 0))
			this.traceHeader.add("#");
		else {
			if (text.startsWith("#"))
				this.traceHeader.add(text);
			else
				this.traceHeader.add("# " + text);
		}

		return this;
	}

	/**
	 * Adds general and specific properties of the trace and its channels
	 * using a 'TraceInfo' instance.
	 */
	public AsciiTraceWriter addMinimalCubeHeader(TraceInfo traceInfo) {

		if (this.traceHeader == null)
			this.traceHeader = new ArrayList<String>(0);

		// Read the gain setting into a simple and expandable data structure
		List<Integer> gainList = traceInfo.getGainSetting();
		StringBuilder gainInfo = new StringBuilder();
		StringBuilder channelInfo = new StringBuilder();
		// The gain list must hold at least as many entries as there are channels, or 'get(i)'
		// throws.
		for (int i = 0; i < traceInfo.getNumberOfChannels(); i++) {
			channelInfo.append(' ').append(
					CubeUtils.channelNumberToGippName(i));
			gainInfo.append(' ').append(gainList.get(i));
		}

		this.traceHeader.add("# Recorder: " + traceInfo.getCubeName()
				+ ", Channels:" + channelInfo.toString() + ", Gains:"
				+ gainInfo.toString() + ", Rate: " + traceInfo.getSampleRate()
				+ " sps");

		return this;
	}

	/**
	 * Adds general and specific properties of the trace and its channels
	 * using a 'TraceInfo' instance.
	 */
	public AsciiTraceWriter addFullCubeHeader(TraceInfo traceInfo) {

		if (this.traceHeader == null)
			this.traceHeader = new ArrayList<String>(0);

		// Read the gain setting into a simple and expandable data structure
		List<Integer> gainList = traceInfo.getGainSetting();
		StringBuilder gainInfo = new StringBuilder();
		StringBuilder channelInfo = new StringBuilder();
		for (int i = 0; i < traceInfo.getNumberOfChannels(); i++) {
			// Padding names and gains to width 3 lines the two rows up column by column.
			// 'trimTrailing' then drops the last separator blank.
			channelInfo.append(String.format("%3s ", CubeUtils
					.channelNumberToGippName(i)));
			gainInfo.append(String.format("%3d ", gainList.get(i)));
		}

		this.traceHeader.add("# ------------------------------------------------------------------------");
		this.traceHeader.add("#          experiment name:  "
				+ traceInfo.getExperimentName());
		this.traceHeader.add("# ------------------------------------------------------------------------");
		this.traceHeader.add("#           recording unit:  "
				+ traceInfo.getCubeName());
		this.traceHeader.add("#        recorded channels: "
				+ StringUtils.trimTrailing(channelInfo.toString()));
		this.traceHeader.add("#     amplification factor: "
				+ StringUtils.trimTrailing(gainInfo.toString()));
		this.traceHeader.add("#              sample rate:  "
				+ traceInfo.getSampleRate() + " samples per second");
		this.traceHeader.add("# ------------------------------------------------------------------------");

		return this;
	}

	/**
	 * @return An instance in state of this objects construction, ready for
	 *         output of all channels.
	 */
	public AsciiTraceWriter enableAllColumns() {

		if (this.printChannels != null) {
			this.printChannels.clear();
			this.printChannels = null;
		}
		return this;
	}

	/**
	 * @param channels
	 *            A variable length list of channel numbers (zero-based) in any
	 *            order; negative numbers are ignored, unavailable channels are
	 *            written as "n/a".
	 */
	public AsciiTraceWriter addOutputChannels(int... channels) {

		// After any call, even one that adds no channels, column mode is active. Only
		// 'enableAllColumns' restores full output.
		if (this.printChannels == null)
			this.printChannels = new ArrayList<Integer>(8);

		if ((channels != null) && (channels.length > 0)) {
			for (int i : channels)
				if (i >= 0) // negative channel numbers are skipped
					printChannels.add(i);
		}

		return this;
	}

	/**
	 * Determines a file name for ASCII output. The filename is based on a
	 * trace name and a time instance. If the file already exists and
	 * overwriting is not forced, a numbered name (".1", ".2", ...) is chosen.
	 * 
	 * @param traceId
	 *            The station and/or experiment traces identification string. If
	 *            null, or empty the string "unknown" will be used as file name
	 *            prefix.
	 * @param startTime
	 *            A time instance, which is by convention read as the trace time
	 *            of the first sample.
	 * @return A File instance, which may be passed to a PrintWriter.
	 */
	private File getOutputFilename(String traceId, TimeMoment startTime) {

		String name;
		if ((traceId == null) || (traceId.length() == 0))
			name = "unknown";
		else
			name = traceId.toLowerCase();

		// The file will be named...
		String time;
		// A null start time uses a fixed placeholder so the name is still built.
		if (startTime == null)
			time = "999999999999";
		else
			time = startTime.toMinimalString();

		int copyCount = 0;
		// The name is the lower-cased trace id, then the time text, then ".txt".
		File outPath = new File(outputDir, name + time + ".txt");
		if (this.forceOverwrite) {
			if (outPath.exists())
				log.warning("The file " + "\"" + outPath.getPath()
						+ "\" already exists and will be overwritten!");
		}

		else { // if !this.forceOverwrite
			// Numbered copies are tried in order, ".1.txt" then ".2.txt", until a name is free.
			// The existence check happens when the file is opened, not when the writer is created.
			while (outPath.exists()) {
				// Suggest this ...
				log.warning("The file " + "\"" + outPath.getName()
						+ "\" already exists!");
				// ... and make the next attempt to return a valid name
				outPath = new File(outputDir, name + time + "." + (++copyCount)
						+ ".txt");
			}
		}

		return outPath;
	}

	/**
	 * private, called by append and flush to write buffered samples.
	 * 
	 * @param numOfSamples
	 *            The maximum number of samples to write.
	 * @throws IOException
	 */
	private void writeBuffer(int numOfSamples) throws IOException {

		// The if case can happen repeatedly
		if ((this.sampleBuffer == null) || (numOfSamples == 0))
			return;

		if (numOfSamples < 0)
			throw new IllegalArgumentException(
					"Cannot write() a negative number of samples.");

		// First, take samples' input ...
		int maxCount = Math.min(numOfSamples, this.sampleBuffer.size());
		for (int i = 0; i < maxCount; i++) {

			// 'poll' takes the head of the buffer, so samples are written in append order.
			Sample sample = this.sampleBuffer.poll();
			assert (sample != null): "Failed to read the next sample from the output sample buffer!";
			assert (this.nextFileTime != null);

			// Close the current file once the next split time is reached
			if ((this.outputDir != null) && 
					sample.getTime().afterOrAt(this.nextFileTime)) {
				FileUtils.flushClose(printWriter);
				this.printWriter = null;

				// Once the queue is empty, no further split happens and the last file takes all
				// remaining samples.
				while (sample.getTime().afterOrAt(this.nextFileTime)) {
					if (this.splitTimes.isEmpty()) {
						this.nextFileTime = TimeMoment.MAX_VALUE;
						break;
					}
					else
						this.nextFileTime = this.splitTimes.poll();
				}
			}

			// Open new file writer and write the initial stream header.
			if (this.printWriter == null) {

				if (outputDir == null) {
					this.printWriter = new PrintWriter(System.out, true);	
					log.fine("(Re-)opening console for writing.");
				}
				
				else {
					// If the file already exists (side effect) ...
					File asciiFile = getOutputFilename(this.traceName, sample
							.getTime());
					this.printWriter = new PrintWriter(asciiFile);
					log.info("Writing to file '" + asciiFile.getName() + "'");
				}

				this.isHeaderPending = true;
			}

			// The header is written once per opened file or stream. A null 'traceHeader' selects the
			// default header. An empty list selects the static header, which prints no lines.
			if (this.isHeaderPending) {
				this.isHeaderPending = false;
				if (traceHeader == null)
					printDefaultHeader(this.printWriter, this.traceName,
							sample.getTime(), traceSamplePeriod);
				else
					printStaticHeader(this.printWriter, this.traceHeader);
			}

			// ... and write sample values to stream.
			if (printChannels == null)
				printFullSampleData(this.printWriter, sample);
			else
				printSampleColumns(this.printWriter, printChannels, sample);
		}

		// Each written chunk is flushed, so a file holds every written sample before the next
		// chunk is built.
		this.printWriter.flush();
	}

	/**
	 * @see de.melrorio.gipp.common.seis.TraceWriter#flush()
	 * 
	 * Writes all non-flushed buffer samples to the output.
	 */
	@Override
	public void flush() throws IOException {

		// After 'close()', 'flush()' has no effect.
		if (this.isClosed)
			return;

		// writeBuffer() trusts us here to make clean method calls
		if (this.sampleBuffer != null && this.sampleBuffer.size() > 0)
			writeBuffer(this.sampleBuffer.size());

		if (this.printWriter != null)
			this.printWriter.flush();
	}

	/**
	 * After close was called calling it again has no effect, appending samples
	 * raises an IOException.
	 */
	@Override
	public void close() throws IOException {

		if (this.isClosed)
			return;

		// 'flush()' runs before 'isClosed' is set. Otherwise its closed check would skip the
		// remaining buffered samples.
		flush();
		// Flush & close closes its argument also
		FileUtils.flushClose(this.printWriter);
		// Clearing the writer and setting 'isClosed' makes a second 'close()' a no-op. From then
		// on, 'append' throws IOException.
		this.printWriter = null;
		this.isClosed = true;
	}

	/**
	 * Add - if within the former defined time window - the samples to this
	 * instance object. Buffered samples are written whenever a full chunk is
	 * available, and at the latest on 'flush()' or 'close()'.
	 * 
	 * @param samples
	 *            The samples to add; may be 'null'.
	 * @return Always true.
	 * @throws IOException
	 *             Writing failed, or this writer was already closed.
	 */
	@Override
	public boolean append(EquallySpacedTimeSeries samples) throws IOException {

		assert (this.sampleBuffer != null) : "Internal 'Sample' buffer is not initialized!";

		// The closed check comes before any buffering, so no samples are accepted after 'close()'.
		if (this.isClosed)
			throw new IOException(getClass().getSimpleName()
					+ " was already closed.");

		// Only the first non-null equally spaced series sets the period. Appending a 'TimeSeries'
		// resets it to null, so the next equally spaced series sets it again.
		if (traceSamplePeriod == null && samples != null)
			traceSamplePeriod = samples.getSamplePeriod();
			
		if (samples != null) {
			if (samples.getNumberOfSamples() > 0) {

				for (int i = 0; i < samples.getNumberOfSamples(); i++) {

					// Samples outside the request window are dropped without notice, and they do
					// not count toward a chunk.
					if (timeWindow.contains(samples.getTimeAtIndex(i))) {

						Sample sample = samples.getSampleAtIndex(i);
						this.sampleBuffer.addLast(sample);

						// Write full chunks as soon as they are available
						while (this.sampleBuffer.size() >= this.chunkSize)
							writeBuffer(this.chunkSize);
					}
				}
			}
		}

		return true;
	}

	/**
	 * Add - if within the former defined time window - the samples to this
	 * instance object. Buffered samples are written whenever a full chunk is
	 * available, and at the latest on 'flush()' or 'close()'. This
	 * implementation will not print the samples' period field.
	 * 
	 * @param samples
	 *            The samples to add; may be 'null'.
	 * @return Always true.
	 * @throws IOException
	 *             Writing failed, or this writer was already closed.
	 */
	public boolean append(TimeSeries samples) throws IOException {

		assert (this.sampleBuffer != null) : "Internal 'Sample' buffer is not initialized!";

		if (this.isClosed)
			throw new IOException(getClass().getSimpleName()
					+ " was already closed.");

		// Irregularly sampled data has no meaningful sample period.
		traceSamplePeriod = null;
		
		if (samples != null) {
			if (samples.getNumberOfSamples() > 0) {

				for (int i = 0; i < samples.getNumberOfSamples(); i++) {

					if (timeWindow.contains(samples.getTimeAtIndex(i))) {

						Sample sample = samples.getSampleAtIndex(i);
						this.sampleBuffer.addLast(sample);

						// Write full chunks as soon as they are available
						while (this.sampleBuffer.size() >= this.chunkSize)
							writeBuffer(this.chunkSize);
					}
				}
			}
		}

		return true;
	}

	/** Constructor arguments */
	// Output files are written here; 'null' means console or stream output
	private final File outputDir;
	
	/** If true existing files are overwritten */
	private final boolean forceOverwrite;
	// The station name or fixed file name body input
	private final String traceName;

	/**
	 * Only samples within this time window are written.
	 */
	private final TimeWindow timeWindow;
	
	/**
	 * The remaining times at which new output files are started.
	 */
	private final LinkedList<TimeMoment> splitTimes;

	/** Sample processing fields */
	private final LinkedList<Sample> sampleBuffer;

	// 'write' will be indirectly triggered at most as per this value (+ rest)
	// 'flush' writes all buffered samples to file.
	private int chunkSize;

	/** Program-generated header fields */
	// Specific-purpose, e.g. recorder channel and recording property, info
	private List<String> traceHeader;

	// If selected not all, but just a set of channels will be printed per line
	private List<Integer> printChannels;
	
	/** Property of the written trace */
	// The sample period of the first appended equally spaced series
	private TimeSpan traceSamplePeriod;

	/** Output properties */

	private PrintWriter printWriter;
	// True while the opened output still lacks its header
	private boolean isHeaderPending;
	// The time of the next output file creation, or 'TimeMoment.MAX_VALUE' if
	// no further files will be created for this object.
	private TimeMoment nextFileTime;
	private boolean isClosed;
}
