package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.seis.Sample;
import de.melrorio.gipp.common.seis.TraceReader;
import de.melrorio.gipp.common.seis.UnevenlySpacedTimeSeries;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;
import de.melrorio.gipp.common.time.TimeWindow;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Reader of Cube traces.
 */
public class CubeTraceReader extends TraceReader {

	// ============================================================================================= PRIVATE CONSTANTS

	/** The default amount of samples in a requested chunk of data. */
	private static final int DEFAULT_CHUNK_SIZE = 1024 * 1024;

	// ================================================================================================= STATIC METHODS

	/** Use this factory method to establish a new trace reader given a time tag to start reading from and a desired number of samples to read.
	 *  @param traceInfo Information about the trace.
	 *  @param startTime The start time of the chunk of data the caller wants to read.
	 *  @param sampleCount The desired number of samples to read.
	 *  @return The new trace reader. 'null' if no data could be read.
	 *  @throws IllegalArgumentException if you forget to pass any time information.
	 */
	public static CubeTraceReader newFromTrace(TraceInfo traceInfo, TimeMoment startTime, long sampleCount)
	{
		// Every time argument is checked before any lookup, so a null never reaches the trace
		// info.
		if (traceInfo == null)
			throw new IllegalArgumentException("The trace info argument must not be 'null'!");
		if (startTime == null)
			throw new IllegalArgumentException("A 'null' start time was requested!");
		if (sampleCount <= 0)
			throw new IllegalArgumentException("The number of samples to be read must be a positive number!");
		TimeTag first = traceInfo.getFirstTimeTag();
		TimeTag last = traceInfo.getLastTimeTag();
		// A start after the last time tag can yield no sample, so no reader is built and null is
		// returned.
		if (startTime.beforeOrAt(last.time())) {
			// The later of the first time tag and the requested start, so a request from before
			// the trace begins starts at the first tag.
			TimeMoment begin = TimeMoment.last(first.time(), startTime);	// start time is limited to first time tag
			long startIndex;
			if (begin.beforeOrAt(first.time()))
				startIndex = first.number();
			else
				startIndex = traceInfo.getClosestIndex(startTime);
			// The stop index is inclusive and capped at the last tag, e.g. start 100 with 50
			// samples gives stop 149 unless the last tag number is lower.
			long stopIndex = Math.min(startIndex + sampleCount - 1, last.number());
			return new CubeTraceReader(traceInfo, startIndex, stopIndex);
		}
		return null;
	}

	/** Use this factory method to establish a new trace reader given a time window it will be confined to.
	 *  @param traceInfo Information about the trace.
	 *  @param requestWindow The time window the caller wants samples from.
	 *  @return The new trace reader. 'null' if trace is completely before or after the requested time window.
	 *  @throws IllegalArgumentException if you forget to pass any time window or trace information.
	 */
	public static CubeTraceReader newFromTrace(TraceInfo traceInfo, TimeWindow requestWindow)
		throws IllegalArgumentException
	{
		if (traceInfo == null)
			throw new IllegalArgumentException("The trace info argument must not be 'null'!");
		if (requestWindow == null)
			throw new IllegalArgumentException("A 'null' time window was requested!");
		TimeTag first = traceInfo.getFirstTimeTag();
		TimeTag last = traceInfo.getLastTimeTag();
		// A window starting after the last time tag cannot overlap the trace.
		if (requestWindow.getStart().beforeOrAt(last.time())) {
			// determine global start and stop index from global time information
			TimeMoment begin = TimeMoment.last(first.time(), requestWindow.getStart());
			long startIndex;
			if (begin.before(first.time()))
				startIndex = first.number();
			else
				startIndex = traceInfo.getLastIndexBefore(begin, true);
			// A window ending before the first time tag cannot overlap the trace either.
			if (requestWindow.getStop().afterOrAt(first.time())) {
				// The earlier of the last time tag and the window stop.
				TimeMoment end = TimeMoment.first(last.time(), requestWindow.getStop());
				long stopIndex;
				if (end.after(last.time()))
					stopIndex = last.number();
				else
					stopIndex = traceInfo.getFirstIndexAfter(end, true);
				return new CubeTraceReader(traceInfo, startIndex, stopIndex);
			}
			else
				return null;
		}
		else
			return null;
	}

	// ================================================================================================ OBJECT PROTOCOL

	/** Establish a new trace reader.
	 *  This private constructor can only be driven by the static factory methods and requires the a trace information object.
	 *  @param traceInfo Information about the trace.
	 *  @param firstSample The starting index of the first sample to be read.
	 *  @param lastSample The index of the last sample to be read.
	 */
	private CubeTraceReader(TraceInfo traceInfo, long firstSample, long lastSample) {
		assert traceInfo != null : "The trace info argument must not be null!";
		assert firstSample >= traceInfo.getFirstTimeTag().number() : "Cannot read samples from before the first time tag!";
		assert lastSample <= traceInfo.getLastTimeTag().number() : "Cannot read samples past last the time tag!";
		this.traceInfo = traceInfo;
		this.isClosed = false;
		this.nextIndex = firstSample;
		this.stopIndex = lastSample;
	}

	// ========================================================================================= PROPERTIES & QUERIES

	private final TraceInfo traceInfo;

	/**
	 * Set only by close(); read() then returns null.
	 */
	private boolean isClosed;

	/** The index of the first sample the next read operation will attempt to read. */
	private long nextIndex;

	/** The index of the last sample this trace reader is allowed to read. */
	private final long stopIndex;

	// ======================================================================================== INTERFACE: TraceReader

	/** Read the next chunk of data.
	 *  @return The data as an unevenly spaced time series.
	 *  @throws IntegrityException If there was something wrong with the data.
	 *  @throws IOException If the referenced file could not be accessed or an I/O error occurred.
	 *  @see #read(int)
	 *  @see #close()
	 */
	@Override
	public UnevenlySpacedTimeSeries read()
		throws IntegrityException, FileNotFoundException, IOException
	{
		return read(DEFAULT_CHUNK_SIZE);
	}

	/** Reads a chunk of data from the physical trace and returns it as a time series with unevenly spaced data.
	 *  @param maxSamples The desired number of samples in the chunk.
	 *  @return The data as an unevenly spaced time series.
	 *  @throws IllegalArgumentException If the number of requested samples isn't a positive integer greater than zero.
	 *  @throws IntegrityException If there was something wrong with the data.
	 *  @throws IOException If an I/O error occurred.
	 *  @see #read()
	 *  @see #close()
	 */
	public UnevenlySpacedTimeSeries read(int maxSamples)
		throws IllegalArgumentException, IntegrityException, FileNotFoundException, IOException
	{
		assert traceInfo != null : "No information about the trace available!";
		assert nextIndex >= 0 : "The sample index number must not be negative!";
		if (maxSamples <= 0)
			throw new IllegalArgumentException("The number or requested samples must be a positive integer and greater than zero!");
		// A closed or exhausted reader returns null, the same result as a chunk that found no
		// samples.
		if (isClosed || nextIndex > stopIndex)
			return null;

		List<Sample> dataPoints = new ArrayList<Sample>(maxSamples);
		BufferedInputStream cubeStream = null;
		try {
			// find 'right' index and preceding 'left' time tag
			BlockTag anchorTag = null;
			TimeTag leftTag = null;
			TimeTag rightTag = null;
			// The iterator stays open after this search and the interpolation below advances it
			// further, so both must walk the same index in order.
			Iterator<BlockTag> iter = traceInfo.getIndex().iterator();
			search:
			while (iter.hasNext()) {	// find the very latest time tag that occurs before the 'next' sample
				BlockTag tag = iter.next();
				// The anchor is the last block tag at or before the next sample, and leftTag is
				// the last time tag among those tags.
				if (tag.number() <= nextIndex) {
					anchorTag = tag;
					if (anchorTag instanceof TimeTag)
						leftTag = (TimeTag) tag;
					continue;
				}
				else {
					// rightTag is the first time tag after the anchor, so the next sample lies
					// between leftTag and rightTag.
					while (! (tag instanceof TimeTag)) {	// find the very first time tag that starts the interval containing the 'next' sample
						if (!iter.hasNext())
							break search;
						tag = iter.next();
					}
					rightTag = (TimeTag) tag;
					break;	// found the 'left and 'right' neighbours that contain the desired sample 'anchor tag'
				}
			}
			assert anchorTag != null : "The 'anchor' tag must not be 'null'.";
			assert leftTag != null : "The 'left' tag must not be 'null'.";
			assert rightTag != null : "The 'right' tag must not be 'null'.";
			assert leftTag.number() <= anchorTag.number() : "The 'left' tag must come before the 'anchor' tag.";
			assert anchorTag.number() <= rightTag.number() : "The 'anchor' tag must come before the 'right' tag.";
			assert anchorTag.offset() > 0 : "The 'anchor' tag offset must not be zero.";

			// position the cube input stream at the beginning of the next index entry
			cubeStream = new BufferedInputStream(new FileInputStream(anchorTag.file()));
			// The offset is one-based: an offset of 1 skips nothing and the first byte of the file
			// is read as the block flag.
			long skipped = cubeStream.skip(anchorTag.offset() - 1);
			assert skipped == anchorTag.offset() - 1 : "Failed to forward to the 'anchor tag'!";

			// read the one and only flag byte -- for safety's sake
			int blockFlag = cubeStream.read() & 0xff;
			assert blockFlag > 0x7f : "Expected a block flag (i.e value > 127) but got " + blockFlag + " instead!";
			// Counting starts at the anchor, so the sample blocks between the anchor and nextIndex
			// are read past but still counted.
			long currentIndex = anchorTag.number();
			// Every sample block must have this many channels or the whole chunk is rejected.
			int expectedChannels = traceInfo.getNumberOfChannels();

			DataRecorderSampleBlock dataRecorderSample = new DataRecorderSampleBlock();
			EventRecorderSampleBlock eventRecorderSample = new EventRecorderSampleBlock();
			SampleBlock sample = null;

			// read on until the desired amount of samples is read -- or end of block list
			while (	   (currentIndex <= stopIndex)
					&& (blockFlag != -1)
					&& (dataPoints.size() < maxSamples))
			{
				// Only these four flags are sample blocks and advance the sample index; 0x80 and
				// 0x90 are data recorder samples, 0x88 and 0x98 event recorder samples.
				switch (blockFlag) {
					case 0x80:
					case 0x88:
					case 0x90:
					case 0x98:
						if (	   (currentIndex >= nextIndex)
								&& (currentIndex <= stopIndex))
						{
							if (blockFlag == 0x80 || blockFlag == 0x90) {
								// Each block read returns the flag byte of the following block,
								// which drives the next pass of the loop.
								blockFlag = dataRecorderSample.read(cubeStream);
								sample = dataRecorderSample;
							}
							else if (blockFlag == 0x88 || blockFlag == 0x98) {
								blockFlag = eventRecorderSample.read(cubeStream);
								sample = eventRecorderSample;
							}
							else
								throw new CubeException("Oops! Unknown sample block (id=" + blockFlag + ").");

							TimeMoment time = null;
							findTime: {
								// A sample on a time tag takes the tag's time; one between tags is
								// interpolated linearly, e.g. tags 100 at T and 200 at T+1 s put
								// sample 150 at T+0.5 s.
								if (currentIndex == leftTag.number())
									time = leftTag.time();
								else if (currentIndex == rightTag.number()) {
									time = rightTag.time();
									// find next time tag
									BlockTag tag;
									// On reaching the right tag the interval moves one time tag
									// on; with no further time tag the old boundaries stay.
									do {
										if (!iter.hasNext())
											break findTime;	// no further time tag, keep the current boundaries
										tag = iter.next();
									} while (! (tag instanceof TimeTag));
									// set new boundaries
									leftTag = rightTag;
									rightTag = (TimeTag) tag;
								}
								else	// in-between left and right boundary
									time = TimeSpan.add(
											leftTag.time(),
											TimeSpan.multiply(
													TimeSpan.diff(rightTag.time(), leftTag.time()),
													(double)(currentIndex - leftTag.number()) / (double)(rightTag.number() - leftTag.number())
													)
											);
							}

							// A channel mismatch throws before nextIndex is updated, so the
							// samples gathered so far are dropped and the next call reads the same
							// range again.
							if (sample.getNumberOfChannels() == expectedChannels)
								dataPoints.add(new Sample(time, sample.getAllValues()));
							else
								throw new IntegrityException(
										"Bad sample block at approximately " + time.toLogString() + "! "
										+ "Expected " + expectedChannels + " channel(s) of data but got "
										+ sample.getNumberOfChannels() + " channel(s) instead."
										);
						}	// if-current-index-within-desired range
						else
							blockFlag = Block.skip(cubeStream);	// sample outside the desired range
						// Samples skipped before nextIndex are counted too, keeping currentIndex
						// equal to the global sample number.
						currentIndex++;
						continue;
					case -1:	// hit the end of the Cube stream
						// The while condition sees the -1 flag and ends the loop.
						continue;	// should break out of main 'while' loop
					default:
						// Non-sample blocks are skipped without advancing the sample index.
						blockFlag = Block.skip(cubeStream);	// time interval tag, serial stream or other irrelevant block
						continue;
				}
			}	// while-there-is-more-Cube-index-data

			// update index for next time around
			nextIndex = currentIndex;
		} finally {
			// The file is opened and closed on every call, so no stream stays open between reads.
			FileUtils.flushClose(cubeStream);	// close the Cube stream
		}

		// classic edge condition: trace reader hit EOF there may be or is even no data to be read yet
		if (dataPoints.isEmpty())	// empty
			return null;
		else	// non-empty
			return new UnevenlySpacedTimeSeries(dataPoints);
	}

	/** Attempts an orderly cleanup.
	 *  @throws IOException If an I/O error occurred.
	 *  @see #read(int)
	 *  @see #read()
	 */
	public void close()
		throws IOException
	{
		// Only marks the reader closed; there is no open stream to release.
		isClosed = true;
	}

}
