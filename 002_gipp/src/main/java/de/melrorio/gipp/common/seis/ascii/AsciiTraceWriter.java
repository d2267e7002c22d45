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
 * This class provides functionality to store seismic trace data in a simple,
 * human-readable columnar ASCII format suitable for post-processing with other
 * software packages. The trace name is used to create a unique file name. Data
 * are formatted with a maximum precision of 15 decimal places, and time stamps
 * precise to milliseconds.<br>
 * <br>
 * The header may contain one or more ASCII text lines starting with '#'.
 * <br>
 * <code>
 * # station: 'CI.EAEAE', first sample: 2016-06-10 07:03:04.190, sample rate: 200 sps<br/>
 * # comment line 1<br/>
 * # comment line 2<br/>
 * <br>
 * 2016/06/13  12:06:26.660     2847  -24768  -25855  -20450<br>
 * 2016/06/13  12:06:26.665     2054  -24740  -25826  -20450<br>
 * 2016/06/13  12:06:26.670     1771  -24749  -25841  -20450<br>
 * :<br>
 * 2016/06/14  00:00:00.000     1771  -22748  -25841  -20450
 * </code>
 * <br>
 * The time series is stored in content-based chunks with a maximum time span of
 * one calendar day starting at midnight (optional). To adjust the file content,
 * either {@link #enableAllColumns()} (all columns contain the samples sequence)
 * or {@link #addOutputChannels(int...)} with a list of column (channel) numbers
 * can be used. Invalid numbers are replaced with 'n/a' in the output. This
 * feature might be useful to replace some channels with zeros or to re-sort
 * input channels. Additionally a header "as is" can be added with
 * {@link #addHeaderLine(String)}.<br>
 * <br>
 * If no header is specified, a default single-line header with leading '#'
 * is used by default containing maximum information on the time series:<br>
 * <br>
 * <code># station: 'CI.EAEAE', first sample: 2016-06-10 07:03:04.190, sample rate: 200 sps</code><br>
 * <br>
 * To have full control of time series values, the static method
 * {@link #newStreamWriter(OutputStream, int)} creates a class instance suited
 * to write data to an arbitrary byte stream (with a given block size) when
 * calling {@link #append(TimeSeries)}.<br>
 * <br>
 * A more advanced method of data extraction can be achieved through an
 * {@link AsciiTraceWriter} object created by
 * {@link #newFromCube(TraceInfo, File, boolean, TimeWindow)}, which splits the
 * output into day files.
 *
 * @see AsciiTraceReader
 */
public class AsciiTraceWriter extends TraceWriter {

	// Constants
	private static final int DEFAULT_CHUNK_SIZE = 16384;
	private static final int MAX_DECIMAL_PLACES = 15;
	private static final Locale OUTPUT_LOCALE = Locale.ENGLISH; // to show dot as separator
	// Logger
	private static final Logger log = Logger.getLogger(AsciiTraceWriter.class.getName());

	/**
	 * Local variables
	 */
	private final LinkedList<Sample> sampleBuffer; // no internal synchronization available
	/**
	 * Split times are taken from the head by poll, one per file switch.
	 */
	private final LinkedList<TimeMoment> splitTimes; // no internal synchronization available
	private final TimeWindow timeWindow;
	private final File outputDir; // for files
	private final String traceName;
	private final boolean forceOverwrite;
	private int chunkSize;
	private PrintWriter printWriter;
	private boolean isClosed;
	private TimeMoment nextFileTime;
	private TimeSpan traceSamplePeriod;
	/**
	 * Null means default header. A non-null empty list means no header.
	 */
	private List<String> traceHeader;
	/**
	 * Null prints every channel. A non-null empty list prints no values, because
	 * printSampleColumns returns early without writing a line.
	 */
	private List<Integer> printChannels;

	/**
	 * Prints a default single-line ASCII header with a leading '#' comment
	 * character describing the trace name, the first sample time and the
	 * sample rate. The sample rate is rounded to 6 decimal places.
	 *
	 * @param out
	 *            the PrintWriter output stream (must not be 'null')
	 * @param traceID
	 *            the trace name
	 * @param startTime
	 *            the time of the first sample in this file
	 * @param samplePeriod
	 *            the period between two subsequent samples
	 */
	private static void printDefaultHeader(PrintWriter out, String traceID, TimeMoment startTime, TimeSpan samplePeriod) {
		assert (out != null) : "The 'out' PrintWriter must not be null!";
		// fill optional values
		final String station;
		if (traceID != null && traceID.length() > 0) {
			station = traceID;
		}
		else {
			station = "unknown";
		}
		final String start;
		if (startTime != null) {
			start = startTime.toDateTimeString();
		}
		else {
			start ="unknown";
		}
		final String rate;
		// The zero check avoids dividing by zero. The rate is the reciprocal of the period, e.g. a
		// period of 0.005 s gives 200 sps.
		if (samplePeriod != null && samplePeriod.getSeconds() != 0) {
			rate = StringUtils.roundedNumber(1 / samplePeriod.getSeconds(), 0, 6);
		}
		else {
			rate = "unknown";
		}
		// format and print header
		out.format(OUTPUT_LOCALE, "# station: '%s', first sample: %s, sample rate: %s sps%n", station, start, rate);
		out.flush();
	}

	/**
	 * Prints a given static ASCII header text to the output stream - if not
	 * 'null'.
	 *
	 * @param out
	 *            the PrintWriter output stream (must not be 'null')
	 * @param headerLines
	 *            the header lines (with leading '#' characters)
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
	 * Writes the sample date, time, and all values to the output stream. The
	 * line is finished by a OS-specific new line character.
	 * 
	 * @param out
	 *            the PrintWriter output stream (must not be 'null')
	 * @param sample
	 *            a time series containing one or more channels of samples
	 */
	private static void printFullSampleData(PrintWriter out, Sample sample) {
		assert out != null : "Argument 'out' must not be null.";
		// concatenate all samples
		StringBuilder values = new StringBuilder();
		if (sample.getNumberOfChannels() == 0) {
			values = new StringBuilder();
		}
		else if (sample.getNumberOfChannels() == 1) {
			values = new StringBuilder(StringUtils.roundedNumber(sample.getValue(0), 0, MAX_DECIMAL_PLACES));
		}
		else {
			values = new StringBuilder(StringUtils.roundedNumber(sample.getValue(0), 0, MAX_DECIMAL_PLACES));
			for (int channel = 1; channel < sample.getNumberOfChannels(); channel++) {
				values.append("  ");
				values.append(StringUtils.roundedNumber(sample.getValue(channel), 0, MAX_DECIMAL_PLACES));
			}
		}
		// print date + all samples
		out.format(OUTPUT_LOCALE, "%s  %s  %s%n", sample.getTime().getDate(), sample.getTime().getTime(), values.toString());
	}

	/**
	 * Writes the specified channel numbers to the output stream. The numbers are
	 * separated by double white space. Invalid numbers appear as 'n/a' in the
	 * output. The line is finished by a OS-specific new line character.
	 *
	 * @param out
	 *            the PrintWriter output stream (must not be 'null')
	 * @param channelList
	 *            the list of channel numbers (≥ 0)
	 * @param sample
	 *            a sample of one or more channels
	 */
	private static void printSampleColumns(PrintWriter out, List<Integer> channelList, Sample sample) {
		assert out != null : "Argument 'out' must not be null.";
		assert channelList != null : "Channel list must not be null.";
		if (channelList.size() == 0) {
			return; // success, but nothing to do
		}
		StringBuilder values = new StringBuilder();
		// column 0
		if (channelList.get(0) >= 0 && channelList.get(0) < sample.getNumberOfChannels()) {
			values.append(StringUtils.roundedNumber(sample.getValue(channelList.get(0)), 0, MAX_DECIMAL_PLACES));
		}
		else {
			values.append("n/a");
		}
		// append column 1 to size()
		if (channelList.size() > 1) {
			for (int channel = 1; channel < channelList.size(); channel++) {
				values.append("  "); // column separator
				int index = channelList.get(channel);
				if (index >= 0 && index < sample.getNumberOfChannels()) {
					values.append(StringUtils.roundedNumber(sample.getValue(index), 0, MAX_DECIMAL_PLACES));
				}
				else {
					values.append("n/a"); // invalid number to align columns
				}
			}
		}
		// print selected samples
		out.format(OUTPUT_LOCALE, "%s%n", values.toString());
	}

	/**
	 * Creates a trace writer which generates output file names from data within
	 * a given GIPP-CUBE input data sequence. The file will be written to the
	 * provided output directory.
	 * 
	 * @param cubeTraceInfo
	 *            the field recorder trace descriptor (must not be 'null')
	 * @param outputDir
	 *            the data output directory (must exist and can be 'null' for
	 *            console output)
	 * @param forceOverwrite
	 *            if 'true' then overwrite existing output files
	 * @param requestWindow
	 *            the time interval of interest (must not be 'null')
	 * @return a new writer instance
	 */
	public static AsciiTraceWriter newFromCube(TraceInfo cubeTraceInfo, File outputDir,
			boolean forceOverwrite, TimeWindow requestWindow) {
		if (cubeTraceInfo == null) {
			throw new IllegalArgumentException("Cube trace info argument must not be 'null'!");
		}
		if (requestWindow == null) {
			throw new IllegalArgumentException("Request window argument must not be 'null'!");
		}
		// get list of file time points
		LinkedList<TimeMoment> startFilesAtList = generateDayFileTimes(requestWindow);
		// The constructor takes over this list and consumes it by polling.
		return new AsciiTraceWriter(outputDir, forceOverwrite, requestWindow, startFilesAtList,
				cubeTraceInfo.getCubeName());
	}
	
	/**
	 * Creates a trace writer that writes all data to an arbitrary output stream
	 * instead of a text file. The output is not split into several parts.
	 * <p>
	 * The caller is responsible for separate closing of the output stream and
	 * may prevent calling {@link AsciiTraceWriter#close()}.
	 * </p>
	 * 
	 * @param outStream
	 *            the byte output stream
	 * @param blockSize
	 *            the number of buffered samples per write (ignored if not
	 *            positive)
	 * @return the configured writer
	 */
	public static AsciiTraceWriter newStreamWriter(OutputStream outStream, int blockSize) {
		final TimeWindow largeWindow = new TimeWindow(TimeMoment.LONG_AGO, TimeMoment.FAR_FUTURE);
		// A null outputDir marks stream or console output, which writeBuffer never splits. The
		// unbounded window lets every sample through.
		AsciiTraceWriter writer = new AsciiTraceWriter(null, false, largeWindow, null, null);
		if (blockSize > 0) {
			writer.chunkSize = blockSize;
		}
		// If outStream is null, printWriter stays null and the first write opens System.out
		// instead, because outputDir is null.
		if (outStream != null) {
			writer.printWriter = new PrintWriter(outStream);
			writer.nextFileTime = TimeMoment.MAX_VALUE;
			writer.splitTimes.clear();
		}
		return writer;
	}

	/**
	 * Private constructor of the AsciiTraceWriter. If a non-empty list of times
	 * is given, then samples are stored in multiple output files that are split
	 * at these points in time.
	 *
	 * @param outputDir
	 *            the data output directory (can be 'null' for console output)
	 * @param forceOverwrite
	 *            if 'true' then overwrite existing output files
	 * @param requestWindow
	 *            the time interval of interest
	 * @param splitTimes
	 *            cube recorder changes or similar events with splits time
	 * @param stationName
	 *            the name of the trace if known (can be 'null')
	 */
	private AsciiTraceWriter(File outputDir, boolean forceOverwrite, TimeWindow requestWindow,
			LinkedList<TimeMoment> splitTimes, String stationName) {
		assert requestWindow != null : "Parameter 'requestWindow' must not be null!";
		sampleBuffer = new LinkedList<Sample>();
		chunkSize = DEFAULT_CHUNK_SIZE;
		printWriter = null; // internal output stream: only access from thread
		isClosed = false;
		traceName = stationName;
		this.outputDir = outputDir;
		this.forceOverwrite = forceOverwrite;
		traceHeader = null; // default header
		printChannels = null; // default channel writing without gaps
		traceSamplePeriod = null; // unknown sample period
		 // set time frame
		if (requestWindow != null) {
			timeWindow = requestWindow;
		}
		else {
			// Only reached when assertions are disabled. It falls back to an unbounded window.
			timeWindow = new TimeWindow(TimeMoment.LONG_AGO, TimeMoment.FAR_FUTURE);
		}
		// set list of splitting points
		if (splitTimes != null) {
			this.splitTimes = splitTimes;
		}
		else {
			this.splitTimes = new LinkedList<TimeMoment>();
		}
		// set time for first file split
		if (this.splitTimes.size() > 0) {
			// The first split time is removed here and writeBuffer polls the rest, so the list
			// passed in is emptied as files are split.
			nextFileTime = this.splitTimes.poll();
		}
		else {
			nextFileTime = TimeMoment.MAX_VALUE;
		}
	}
	
	/**
	 * Clears the header definition. When calling this method before writing an
	 * output file, no header line will be written at all. If this method was
	 * not called, a default header with trace name (file name), first sample
	 * time and sample rate (calculated) will be printed in front of the data
	 * block.
	 * 
	 * @return the modified instance
	 */
	public AsciiTraceWriter clearStaticHeader() {
		if (traceHeader == null) {
			// An empty, non-null list is what suppresses the default header, so null must not be
			// restored here.
			traceHeader = new ArrayList<String>(0);
		}
		else {
			traceHeader.clear();
		}
		return this;		
	}

	/**
	 * Enables a dynamically created default header. Calling this method clears
	 * all existing header content defined previously by
	 * {@link #addHeaderLine(String)}.
	 * 
	 * @return the modified instance
	 */
	public AsciiTraceWriter enableDefaultHeader() {
		if (traceHeader != null) {
			traceHeader.clear();
			// Null is what selects the default header when a file is opened.
			traceHeader = null;
		}
		return this;
	}
	
	/**
	 * Adds a text line to the output file header. The line will be complemented
	 * by a leading hash ("#") character, if there is non. If a previous call to
	 * {@link #enableDefaultHeader()} has deleted all header content, then a new
	 * header definition can be started with this call.
	 * <br>
	 * <br>
	 * A 'null' parameter is no abort condition, but will result in an empty
	 * header line reduced to a single hash character.
	 * 
	 * @param text the text line text (can be 'null')
	 *            
	 * @return the modified instance
	 */
	public AsciiTraceWriter addHeaderLine(String text) {
		if (traceHeader == null) {
			traceHeader = new ArrayList<String>(0);
		}
		// Null or "" becomes "#", "abc" becomes "# abc", and "#abc" is kept as is.
		if (text == null || text.length() == 0) {
			traceHeader.add("#");
		}
		else if (text.startsWith("#")) {
			traceHeader.add(text);
		}
		else {
			traceHeader.add("# " + text);
		}
		return this;
	}
	
	/**
	 * Adds a single line describing the trace information derived from a
	 * {@link TraceInfo} instance.
	 * 
	 * @param traceInfo
	 *            the trace information to write to the file header
	 * @return the modified instance
	 */
	public AsciiTraceWriter addMinimalCubeHeader(TraceInfo traceInfo) {
		if (traceHeader == null) {
			traceHeader = new ArrayList<String>(0);
		}
		StringBuilder channelList = new StringBuilder();
		for (int i = 0; i < traceInfo.getNumberOfChannels(); i++) {
			// Each channel name is preceded by one space, so the names follow "Channels:"
			// space-separated.
			channelList.append(' ').append(CubeUtils.channelNumberToGippName(i));
		}
		traceHeader.add("# Recorder: " + traceInfo.getCubeName()
				+ ", Channels:" + channelList.toString()
				+ ", Rate: " + traceInfo.getSampleRate() + " sps"
				+ ", Gain: " + traceInfo.getGainSetting());
		return this;
	}

	/**
	 * Adds a multi-line header describing the trace information derived from a
	 * {@link TraceInfo} instance.
	 * 
	 * @param traceInfo
	 *            the trace information to write to the file header
	 * @return the modified instance
	 */
	public AsciiTraceWriter addFullCubeHeader(TraceInfo traceInfo) {
		if (traceHeader == null) {
			traceHeader = new ArrayList<String>(0);
		}
		StringBuilder channelList = new StringBuilder();
		for (int i = 0; i < traceInfo.getNumberOfChannels(); i++) {
			// Each channel name is followed by one space, leaving a trailing space in the header
			// line.
			channelList.append(CubeUtils.channelNumberToGippName(i)).append(' ');
		}
		traceHeader.add("# ------------------------------------------------------------------------");
		traceHeader.add("#          experiment name:  " + traceInfo.getExperimentName());
		traceHeader.add("# ------------------------------------------------------------------------");
		traceHeader.add("#           recording unit:  " + traceInfo.getCubeName());
		traceHeader.add("#        recorded channels:  " + channelList.toString());
		traceHeader.add("#              sample rate:  " + traceInfo.getSampleRate() + " samples per second");
		traceHeader.add("#     amplification factor:  " + traceInfo.getGainSetting());
		traceHeader.add("# ------------------------------------------------------------------------");
		return this;
	}
	
	/**
	 * Enables the output of all samples in a sequence of columns without gaps.
	 * 
	 * @return the modified instance
	 */
	public AsciiTraceWriter enableAllColumns() {
		if (printChannels != null) {
			printChannels.clear();
			// Setting null, not just clearing, is what restores full output. An empty list would
			// print nothing.
			printChannels = null;
		}
		return this;		
	}

	/**
	 * Adds a channel number to the list of channels which will be printed in
	 * the file. For example, this can be used to re-sort or selectively remove
	 * channel information. The channel number is a 0-based index which is
	 * increased automatically for each next column in the file . When not
	 * adding any columns, then all channels will be printed. By default, no
	 * columns will be selected and all samples will be printed. The method
	 * {@link #enableAllColumns()} is used to reset this selection and to enable
	 * the output of all input samples.
	 * 
	 * @param channels
	 *            the index of the next output column
	 *            
	 * @return the modified instance
	 */
	public AsciiTraceWriter addOutputChannels(int... channels) {
		if (printChannels == null) {
			// The list is created even when no usable channel is given, so calling this with no
			// arguments or only negative numbers leaves an empty list and suppresses all data
			// lines.
			printChannels = new ArrayList<Integer>(8);
		}
		// skip empty list argument
		if (channels == null || channels.length <= 0) {
			return this;
		}
		// add all channels to internal list (except negative indices)
		for (int channel : channels) {
			// Negative indices are dropped here. Indices at or above a sample's channel count are
			// kept and print "n/a".
			if (channel >= 0) {
				printChannels.add(channel);
			}
		}
		return this;
	}
	
	/**
	 * Generates an output file name to store the trace data.
	 * 
	 * @param traceId
	 *            the trace identifier
	 * @param startTime
	 *            a certain time during of the output time series (can be null)
	 * @return a file name object
	 */
	private File getOutputFilename(String traceId, TimeMoment startTime) {
		final String name;
		if (traceId == null || traceId.length() == 0) {
			name = "unknown";
		} else {
			name = traceId.toLowerCase();
		}
		final String time;
		if (startTime == null) {
			time = "999999999999"; // sorts last alphanumerically
		}
		else {
			time = startTime.toMinimalString();
		}
		// initial preparations
		File outPath = new File(outputDir, name + time + ".txt");
		int copyCount = 0;
		// keep or replace existing files
		if (!forceOverwrite) {
			// choose a numbered file name if already existing
			while (outPath.exists()) {
				log.warning("The file \"" + outPath.getName() + "\" already exists!");
				copyCount++;
				outPath = new File(outputDir, name + time + "." + copyCount + ".txt");
			}
		}
		else if (outPath.exists()) {
			log.warning("The file \"" + outPath.getPath()+ "\" already exists and will be overwritten!");
		}
		return outPath;
	}

	/**
	 * Writes a given number of samples from the internal output buffer to the
	 * current print writer. If the output directory is defined, then all 
	 * sample dates and times will be compared to the next file split time.
	 * At each split time a new print writer will be created.
	 * 
	 * @param numOfSamples
	 *            the number of samples to send to the output file
	 * @throws IOException
	 *             in case of I/O problems writing into the file
	 */
	private void writeBuffer(int numOfSamples) throws IOException {
		if (sampleBuffer == null || numOfSamples == 0) {
			return;
		}
		if (numOfSamples < 0) {
			throw new IllegalArgumentException("Cannot write() a negative number of samples.");
		}
		// write points with continuous file handling
		final int maxCount = Math.min(numOfSamples, sampleBuffer.size());
		for (int i = 0; i < maxCount; i++) {
			// fetch sample from buffer
			Sample sample = sampleBuffer.poll();
			assert sample != null : "Failed to read the next sample from the output sample buffer!";
			assert nextFileTime != null;
			// split files only for a non-console output stream
			if (outputDir != null && sample.getTime().afterOrAt(nextFileTime)) {
				// current print writer open?
				FileUtils.flushClose(printWriter);
				printWriter = null;
				// prepare for the next output file, skipping split times already passed
				do {
					if (splitTimes.isEmpty()) {
						nextFileTime = TimeMoment.MAX_VALUE;
					} else {
						nextFileTime = splitTimes.poll();
					}
				} while (nextFileTime != TimeMoment.MAX_VALUE && sample.getTime().afterOrAt(nextFileTime));
			}
			// new print writer?
			if (printWriter == null) {
				if (outputDir == null) {
					// The console writer flushes automatically on each line.
					printWriter = new PrintWriter(System.out, true);
					log.fine("(Re-)opening console for writing.");
				}
				else {
					File asciiFile = getOutputFilename(traceName, sample.getTime());
					printWriter = new PrintWriter(asciiFile);
					log.info("Writing to file '" + asciiFile.getName() + "'");
				}
				// print header
				if (traceHeader == null) { // no defined header: use default
					printDefaultHeader(printWriter, traceName, sample.getTime(), traceSamplePeriod);
				} else { // use defined header lines
					printStaticHeader(printWriter, traceHeader);
				}
			}
			// print selected or all samples
			if (printChannels == null) {
				printFullSampleData(printWriter, sample);
			} else {
				printSampleColumns(printWriter, printChannels, sample);
			}
		}
		// empty the print buffer
		printWriter.flush();
	}

	/**
	 * Flushes the internal sample buffer by writing the data to the file.
	 */
	public void flush() throws IOException {
		if (isClosed) {
			return;
		}
		if (sampleBuffer != null && sampleBuffer.size() > 0) {
			// This writes the whole buffer regardless of chunkSize.
			writeBuffer(sampleBuffer.size());
		}
		if (printWriter != null) {
			printWriter.flush();
		}
	}
	
	/**
	 * Closes the output file after flushing all samples in the internal buffer.
	 * This method should be called before the object goes out of scope.
	 */
	public void close() throws IOException {
		// Repeated close calls are ignored. Append after close throws IOException, while flush
		// returns quietly.
		if (isClosed) {
			return;
		}
		// Flushing first writes any buffered samples, which may open a file, before the writer is
		// closed.
		flush();
		FileUtils.flushClose(printWriter);
		printWriter = null;
		isClosed = true;
	}

	/**
	 * Appends one or more equally spaced intervals with trace samples to the
	 * file defined for the current day. Quite probably data gaps will exist
	 * between the different time series parts.
	 * <p>
	 * The data block will be limited to the time period given in the constructor
	 * of this class.
	 * 
	 * @param samples the equally spaced trace data interval
	 * 
	 * @return always 'true'
	 */
	@Override
	public boolean append(EquallySpacedTimeSeries samples) throws  IOException {
		assert (sampleBuffer != null) : "Internal 'Sample' buffer is not initialized!";
		if (isClosed) {
			throw new IOException(getClass().getSimpleName() + " was already closed.");
		}
		// update sample period
		if (traceSamplePeriod == null && samples != null) {
			traceSamplePeriod = samples.getSamplePeriod();
		}
		// copy time series points selectively to buffer
		if (samples != null && samples.getNumberOfSamples() > 0) {
			for (int i = 0; i < samples.getNumberOfSamples(); i++) {
				// use points within the time frame of interest only
				if (timeWindow.contains(samples.getTimeAtIndex(i))) {
					sampleBuffer.addLast(samples.getSampleAtIndex(i));
				}
				// buffer full?
				while (sampleBuffer.size() >= chunkSize) {
					writeBuffer(chunkSize);
				}
			}
		}
		return true;
	}
	
	/**
	 * Appends a time series with arbitrary time intervals and length to the
	 * file defined for the current day. Quite probably data gaps will exist
	 * between the different time series parts.
	 * <p>
	 * The sample data block will be limited to the time period given in the
	 * constructor of this class.
	 * 
	 * @param samples the time series data, not necessarily equally spaced
	 * 
	 * @return always 'true'
	 */
	public boolean append(TimeSeries samples) throws IOException {
		assert (sampleBuffer != null) : "Internal 'Sample' buffer is not initialized!";
		if (isClosed) {
			throw new IOException(getClass().getSimpleName() + " was already closed.");
		}
		// set sample period to  "unknown" in default header
		traceSamplePeriod = null;
		// copy time series points selectively to buffer
		if (samples != null && samples.getNumberOfSamples() > 0) {
			for (int i = 0; i < samples.getNumberOfSamples(); i++) {
				// use points within the time frame of interest only
				if (timeWindow.contains(samples.getTimeAtIndex(i))) {
					sampleBuffer.addLast(samples.getSampleAtIndex(i));
				}
				// buffer full?
				while (sampleBuffer.size() >= chunkSize) {
					writeBuffer(chunkSize);
				}
			}
		}
		return true;
	}

}
