package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;
import de.melrorio.gipp.common.time.TimeWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Retrieves and stores relevant
 * information concerning a trace and provides some
 * methods for accessing and evaluating this information.
 *  <p>&nbsp;</p>
 * A trace consists of all data collected during one uninterrupted recording session.
 * It may span multiple .CUBE files of consecutive number.
 * <p>&nbsp;</p>
 * Every trace is characterized by very basic values as the recording sampling rate, the gain setting and
 * a nominal (!) <em>sample period</em> (the latter being one over the sampling rate) and is originated
 * by exactly one cube present in at least one file.
 * <p><b>IMPORTANT</b>: {@link TraceInfo} instances do not read in any <em>samples</em>,
 * they just retrieve information of the <em>related cube file(s)</em> required to access the samples
 * (as the samples' file and in-file offset location, time tag block, etc.).</p>
 */
public class TraceInfo {
	private static final Logger log = Logger.getLogger(TraceInfo.class.getName());
  /** Maximum number of bytes to read from disk in one IO transaction. */
	private static final int FILE_BUFSIZE = 1024 *1024 *8;
  /** Relative tolerance of the number of samples between two time tags before a time tag is not considered reliable.  */
	private static final double PPS_TOLERANCE = 0.1;
  /**
   * Set from the first header block appended. Every later header block, in this or any other file,
   * must match its cube name, approximate start, channel count and gain.
   */
  private HeaderBlock traceHeader = null;
  /** Sorted list of time tags for the given trace, including
   * the first and last sample location. */
  private List<BlockTag> traceIndex;
  /** Stores the CUBE file number of the last cube header block found */
	private int lastCubeFileNumber = -1;
	// TODO value of recorder's stop time should be stored
	// TODO a trace without ANY timetag should be considered corrupt


  /** Creates a new and empty trace */
  public TraceInfo() {
    super();
    this.traceIndex = new ArrayList<>();
	}


  /**
   * Determines whether a given cube file would contribute to this
   * trace in continuous fashion. If this trace has no header yet, any file is considered continuous.
   * @param cubeFile a .CUBE file (not necessarily containing any data)
   * @return <code>true</code> if the trace is continuous (precisely: if it can be continued in continuous fashion with the
   * given file), <code>false</code> otherwise
   * @throws FileNotFoundException if the given file does not (more) exist or is otherwise not
   * accessible
 */
public boolean isContinuous(File cubeFile) throws FileNotFoundException {
  // Without a header, any file can begin the trace.
  if (traceHeader == null) return true;

	RandomAccessFile raf = null;
	try {
		raf = new RandomAccessFile(cubeFile, "r");
		HeaderBlock fileHeader = CubeUtils.getHeader(raf);

		// These are the same criteria that append() enforces on header blocks. Files must come in
		// ascending number: after file 3, only file 4 continues the trace. A file without a
		// readable header never continues it.
		if ((fileHeader == null) ||
				(traceHeader.cubeName().equals(fileHeader.cubeName()) == false) ||
				(traceHeader.approxRecorderStart().equals(fileHeader.approxRecorderStart()) == false) ||
				(traceHeader.numberOfChannels() != fileHeader.numberOfChannels()) ||
				(traceHeader.amplificationFactor() != fileHeader.amplificationFactor()) 	||
				(lastCubeFileNumber +1 != fileHeader.fileNumber())
		) return false;

		return true;
	} finally { FileUtils.flushClose(raf);}
}

  /**
   * Appends the data location information stored in the given trace file onto
   * the index of this trace.
   * Use {@link #isContinuous(File) } for a continuity check before calling this method.
   * @param cubeFile the cube file from which to read and append the header and traceIndex
   * @return this trace
   * @throws IllegalArgumentException if the given file instance is <code>null</code>
   * @throws FileNotFoundException If the given file does not exist or can otherwise not be opened for reading
   * @throws IOException In case of any error (especially reading errors) on the underlying channel and buffer
*/
public TraceInfo append(File cubeFile) throws IllegalArgumentException, FileNotFoundException, IOException {
	assert(traceIndex != null) : "Uninitialized 'traceIndex'!";
	if (cubeFile == null) throw new IllegalArgumentException("Cube file argument must not be 'null'!");

	FileInputStream inStream = null;
	ByteBuffer inBuffer = null;
	FileChannel inChannel = null;

	try {
		// Direct buffer of FILE_BUFSIZE bytes. The file is read in chunks by the loop below, not
		// in one go.
		inBuffer = ByteBuffer.allocateDirect(FILE_BUFSIZE);
		inStream = new FileInputStream(cubeFile);
		inChannel = inStream.getChannel();

		inChannel.position(0);
		inChannel.read(inBuffer);
		inBuffer.flip();

		// File offset of buffer position 0. It grows each time compact() drops consumed bytes, so
		// bufferStart + position() gives an absolute file offset.
		long bufferStart = 0;
		// Sample numbers continue across appended files: after a first file with samples #0..#999,
		// the next file starts at #1000. This holds only while the first index entry is #0.
		long sampleCount = this.getNumberOfSamples(); // pseudo-index of the next sample
		TaipBlock taip = null;
		DelayBlock delay = null;
		HeaderBlock header = null;
		BlockTag tag = null;
		// Masking yields the unsigned value 0..255; without it, flags of 128 and above would be
		// negative and match no case. Each read() or skip() below consumes its block and returns
		// the flag of the next one.
		int blockFlag = inBuffer.get() & 0xFF; // Extract the next block tag
		long timeTagOffset = -1; // File offset of last timetag
		long timeTagIndex = -1;  // pseudo-index of last timetag
		long lastSampleOffset = -1; // Keep track of the last sample location
		// Local to each call, so every appended file adds its own first-sample and last-sample
		// entries.
		boolean isFirstSample = true;

		while (true) {
			try {
				// The mark sits just after the flag byte. On underflow the block body is reread
				// from here, while blockFlag still holds the flag.
				inBuffer.mark();

				switch (blockFlag) {
					case 240: header = new HeaderBlock(); // Header block
						blockFlag = header.read(inBuffer);
						// The first header of the whole trace defines the reference values and the
						// starting file number.
						if (traceHeader == null) {
							traceHeader = header;
							lastCubeFileNumber = header.fileNumber();
						} else if ((traceHeader.cubeName().equals(header.cubeName()) == false)	||
								(traceHeader.approxRecorderStart().equals(header.approxRecorderStart()) == false) ||
								(traceHeader.numberOfChannels() != header.numberOfChannels()) ||
								(traceHeader.amplificationFactor() != header.amplificationFactor()) 	||
								(lastCubeFileNumber +1 != header.fileNumber())) {
							// The reported offset is absolute within the file, via bufferStart.
							throw new IntegrityException("A Cube header block indicating a discontinuity in the trace was found in file '"+
									cubeFile +"'" +" at offset #" + (bufferStart + inBuffer.position()) +".");
						} else lastCubeFileNumber = header.fileNumber();
						break;
					case 160: // Taip block
						assert(traceHeader != null);  // Meaningless if no header block has been encountered so far
						// TAIP data is kept only if the samples since the last time tag are within
						// PPS_TOLERANCE of one second's worth. Otherwise it is skipped, so no time
						// tag is built from it. While timeTagIndex is still -1, the difference is
						// sampleCount + 1.
						if ((sampleCount - timeTagIndex > traceHeader.sampleRate() * (1 + PPS_TOLERANCE)) ||
								sampleCount - timeTagIndex < traceHeader.sampleRate() * (1 - PPS_TOLERANCE)) {
							taip = null;
							blockFlag = Block.skip(inBuffer); // Skip the time information block
						} else {
							taip = new TaipBlock();
							blockFlag = taip.read(inBuffer);
						}
						break;
					case 176: // Delay block
						assert(traceHeader != null);  // Meaningless if no header block has been encountered so far
						// Same plausibility rule as for TAIP blocks.
						if ((sampleCount - timeTagIndex > traceHeader.sampleRate() * (1 + PPS_TOLERANCE)) ||
								sampleCount - timeTagIndex < traceHeader.sampleRate() * (1 - PPS_TOLERANCE)) {
							delay = null;
							blockFlag = Block.skip(inBuffer);
						} else {
							delay = new DelayBlock();
							blockFlag = delay.read(inBuffer);
						}
						break;
					case 144: // Recorded time tag, counted as a sample as well
						// The entry built here belongs to the previous time tag (its index and
						// offset) together with the TAIP and delay blocks that followed it. It is
						// completed when the next time tag or the end of file appears. A null from
						// newTag is dropped. Uses the filter delay of the latest header read in this file.
						tag = RecordedTimeTag.newTag(timeTagIndex, cubeFile, timeTagOffset, taip, delay, header.filterDelay());
						if (tag != null) traceIndex.add(tag);
						// Remember this time tag. Its offset points just past the flag byte.
						timeTagIndex = sampleCount;
						timeTagOffset = bufferStart + inBuffer.position();
						// TAIP and delay data must follow the time tag they describe, so they are
						// cleared here.
						taip = null;
						delay = null;
					// Case 144 falls through on purpose: a time tag block is counted as a sample
					// too.
					case 128: // Data block
						// The first data or time tag block of this file gets a plain BlockTag
						// entry.
						if (isFirstSample) {
							tag = new BlockTag(sampleCount, cubeFile, bufferStart + inBuffer.position());
							traceIndex.add(tag);
							isFirstSample = false;
						}
						lastSampleOffset = bufferStart + inBuffer.position();
						blockFlag = Block.skip(inBuffer); // Skip the data block
						sampleCount++;
						break;
					default:
						blockFlag = Block.skip(inBuffer); // Skip any other block
						break;
				} // switch
			} catch (BufferUnderflowException exc) {
				// The buffer probably is not full nor the CUBE file read until its end

				inBuffer.reset();
				// compact() discards the bytes before the mark, so their count moves into
				// bufferStart.
				bufferStart += inBuffer.position();
				inBuffer.compact();
				// At end of file, any incomplete trailing bytes are ignored, the pending time tag
				// is added and, if the file holds samples, a closing entry for the last sample
				// (#sampleCount-1) is added. This is the only normal exit from the loop.
				if (inChannel.read(inBuffer) == -1) { // There are no bytes left to be read from the channel
					if (timeTagIndex != -1) {
						tag = RecordedTimeTag.newTag(timeTagIndex, cubeFile, timeTagOffset, taip, delay, header.filterDelay());
						if (tag != null) traceIndex.add(tag);
					}
					if (!isFirstSample) {
						tag = new BlockTag(sampleCount-1, cubeFile, lastSampleOffset);
						traceIndex.add(tag);
					}
					return this;
				} else {
					inBuffer.flip();
				} 
			} // catch
		}	// while(true)

	} finally {
		FileUtils.flushClose(inChannel);
		FileUtils.flushClose(inStream);
	}
} // append()


/*
 * Overwrites the existing list of samples/timetags with the given list.
 * TODO Mutator methods should check whether all entries of the given list are consistent and a valid representation of a trace.
 * This includes conformance with the known trace header (if any).
 * 
 * @param newIndex
 */
public void setIndex(List<BlockTag> newIndex) {
	// Stores the given list itself, not a copy, so later appends add to the caller's list.
	if (newIndex == null) throw new IllegalArgumentException("");
	this.traceIndex = newIndex;
}

// TODO getter semantics are probably not good. Rather add a trace/list merge operation than providing the whole
// index as a public list.
public List<BlockTag> getIndex() {
	assert(traceIndex != null) : "Uninitialized 'traceIndex'!"; 
	// Returns the live list; changes made by the caller change this trace.
	return traceIndex;
}

  /**
   * Returns the number of time tags found in this trace. It does <b><em>not</em></b> check
   * for validity of the time tags nor for appropriate continuity. Note that this field is directly
   * related to trace quality, but does <em>not</em> represent it.
   * @return the number of time tags found for this trace, or <code>0</code> if no tag is found
   */
  public int getTimeTagCount() {
    if (traceIndex == null) return 0;
    int count = 0;
    for (BlockTag tag:traceIndex) {
	    // VirtualTimeTag entries made by timetagFirstSample/timetagLastSample are TimeTags as well
	    // and are counted.
	    if (tag instanceof TimeTag) count++;
    }
    return count;
  }

/**
 * Retrieves a reference to the first sample location.
 * Note, that a reference is not a copy and therefore denotes to the
 * "real world" data stored in this object.
 * @return a reference to the first sample location, or <code>null</code> if this trace is empty
 */
public BlockTag getFirstSample() {
	if ((traceIndex == null) || (traceIndex.size() == 0)) return null;
	return traceIndex.get(0);
} //getFirstSample()


/**
 * Retrieves a reference to the first time tag.
 * Note, that a reference is not a copy and therefore denotes to the
 * "real world" data stored in this object.
 * @return a reference to the first time tag, or <code>null</code> if this trace contains no time tag
 * @see  #getMaximumTimeWindow()
*/
public TimeTag getFirstTimeTag() {
	if (traceIndex == null) return null;
	for(int i=0; i < traceIndex.size(); i++) {
    if (traceIndex.get(i) instanceof TimeTag) return (TimeTag)traceIndex.get(i);
	}
  return null;
} //getFirstTimeTag()


/**
 * Retrieves a reference to the tag marking the last sample of this trace,
 * which may not be a genuine time tag. 
 * This constitutes an index operation which is constant in time.
 * <p>
 * Note, that a reference is not a copy and therefore denotes to the
 * "real world" data stored in this object.
 * @return a reference to the last sample location in this trace, or <code>null</code> if this trace is empty
 */
public BlockTag getLastSample() {
	if ((traceIndex == null) || (traceIndex.size() == 0)) return null;
	return traceIndex.get(traceIndex.size() -1);
} //getLastSample()


/**
 * Retrieves a reference to the last (in time) timetag (a {@link TimeTag} instance)
 * contained in this trace.
 * <p>
 * Note, that a reference is not a copy and therefore denotes to the
 * "real world" data stored in this object.
 * @return a reference to the last time tag in this trace, or <code>null</code> if this trace contains no time tag
 */
public TimeTag getLastTimeTag() {
	// This is only an assertion. With assertions disabled, an empty index yields null.
	assert(traceIndex.size() > 0) : "No trace index available. BlockTag list is empty!";
	for(int i = traceIndex.size() -1; i >=0; i--)	{
		if (traceIndex.get(i) instanceof TimeTag) return (TimeTag)traceIndex.get(i);
	}
	return null;
} //getLastTimeTag()


/**
 * Extrapolates the last time tag to the last available sample of this trace
 * and replaces the last index entry with the resulting new time tag.<p>
 * Intended to target the following problem: A trace terminates
 * with a time tag earlier in time than the last available sample.
 * @param timePeriod the time period represented by 'x' recorded samples.
 * Required to compute the sample rate. See {@link #timetagFirstSample(TimeSpan, long) }
 * for similar information.
 * @param sampleCount the total number of data samples x associated with the given time, i.e.<br>
 * <code>x = time / samplePeriod</code><br>
 * <p>See {@link #timetagFirstSample(TimeSpan, long) }
 * for similar information.</p>
 * @return <code>true</code> if the last timetag could successfully extrapolated, <code>false</code> otherwise. If, however,
 * the last sample already has a timetag, the return is <code>false</code>, too.
 * @throws IllegalArgumentException If the given investigation period or sample count does not allow to
 * interpolate a sampling rate of the trace.
 */
public boolean timetagLastSample(TimeSpan timePeriod, long sampleCount) {
	assert(traceIndex != null) : "Trace index is not initialized!";
	if ((timePeriod == null) || (timePeriod.isZeroLength() == true)) {
		throw new IllegalArgumentException("No or zero length time span given. Can't compute " +
			"a sampling rate!");
	} 

	if (sampleCount <= 0) {
		throw new IllegalArgumentException("Invalid number of recorded samples given (" + sampleCount +
			"). Can't compute a sampling rate!");
	}

	BlockTag lastSample = this.getLastSample();
	TimeTag lastTimeTag = this.getLastTimeTag();
	if ((lastSample == null) || (lastTimeTag == null)) return false;

	// The last sample is already time tagged, so there is nothing to extrapolate.
	if (lastSample.equals(lastTimeTag) == true) {
		return false;
	}

	// The rate comes from the caller, not from the header. Example: timePeriod 1 s, sampleCount
	// 100, last time tag #500 and last sample #550 give 0.5 s after the last time tag.
	TimeSpan delta = TimeSpan.multiply(timePeriod, lastSample.number() - lastTimeTag.number()).divide(sampleCount);
	TimeMoment timeOfLastSample = TimeSpan.add(lastTimeTag.time(), delta);

	TimeTag newTimeTag = new VirtualTimeTag(lastSample.number(), lastSample.file(),
		lastSample.offset(), timeOfLastSample);
	// Replaces the closing entry, keeping its number, file and offset.
	traceIndex.set(traceIndex.size()-1, (BlockTag)newTimeTag);
	return true;

} // timetagLastSample()


/**
 * Extrapolates the first time tag to the first available sample of this trace
 * and replaces the first index entry with the resulting new time tag.<p>
 * Intended to target the following problem: A trace does not
 * start with a time tag and therefore the first available sample
 * would be ignored.
 *
 * @param timePeriod the time period represented by 'x' recorded samples.<br>
 * Required to compute the sample rate.
 * @param sampleCount the total number of data samples x associated with the given time.<br>
 * <code>x = time / samplePeriod</code><br>
 * @return <code>true</code> if the first time tag could successfully
 * extrapolated, <code>false</code> otherwise (also if the first sample already has a time tag)
 * @throws IllegalArgumentException If the given investigation period or sample count does not allow to
 * interpolate a sampling rate of the trace.
 */
public boolean timetagFirstSample(TimeSpan timePeriod, long sampleCount) {
	assert(traceIndex != null) : "Trace index is not initialized!";
	if ((timePeriod == null) || (timePeriod.isZeroLength() == true)) {
		throw new IllegalArgumentException("No or zero length time span given. Can't compute " +
			"a sampling rate!");
	} 

	if (sampleCount <= 0) {
		throw new IllegalArgumentException("Invalid number of recorded samples given (" + sampleCount +
			"). Can't compute a sampling rate!");
	}
	BlockTag firstSample = this.getFirstSample();
	TimeTag firstTimeTag = this.getFirstTimeTag();
	if ((firstSample == null) || (firstTimeTag == null)) return false;

	if (firstSample.equals(firstTimeTag) == true) {
		return false;
	}

	// Example: timePeriod 1 s, sampleCount 100, first sample #0 and first time tag #20 give 0.2 s
	// before the first time tag.
	TimeSpan delta = TimeSpan.multiply(timePeriod, firstTimeTag.number() - firstSample.number()).divide(sampleCount);
	TimeMoment timeOfFirstSample = TimeSpan.subtract(firstTimeTag.time(), delta);

	TimeTag	newTimeTag = new VirtualTimeTag(firstSample.number(), firstSample.file(),
		firstSample.offset(), timeOfFirstSample);
	// Replaces the first-sample entry, keeping its number, file and offset.
	traceIndex.set(0, (BlockTag)newTimeTag);
	return true;

} // timetagFirstSample()


/**
 * Computes the time span between the first time tag and the last time tag
 * in this trace.<p>
 * The time span is taken independently from the actual data and does not reflect
 * the "real" trace quality in terms of data coverage. For example a trace
 * with a time tag <em>interruption</em> would result in a {@link TimeWindow} spanning
 * this whole interval.
 *
 * @return the time span between the first and last time tag in this
 * trace or <code>null</code> if
 * <ul><li>it contains only a single time tag</li>
 * <li>if the first or last time tag could not be determined</li></ul>
 * @see #getFirstTimeTag()
 * @see #getLastTimeTag()
 */
public TimeWindow getMaximumTimeWindow() {
	assert(traceIndex.size()>0) : "No trace index available. BlockTag list is empty!";
	TimeTag start = getFirstTimeTag();
	TimeTag stop = getLastTimeTag();
	// A single time tag (first equals last) gives no window.
	if ((start==null) || (stop==null)|| (start.equals(stop))) return null;
	return new TimeWindow(start.time(), stop.time());
} // getMaximumTimeWindow().


// TODO Check consistency of time tags, or otherwise throwing an exception, trying to bypass a regular TimeTag


@Deprecated
private BlockTag getSampleLocation(TimeMoment time) {
	assert(traceIndex.size() > 0) : "No trace index available. BlockTag list is empty!";
	TimeTag lastFix = null;
	for (BlockTag tag:traceIndex) {
    if (tag instanceof TimeTag) {
			TimeTag gpsFix = (TimeTag)tag;
			if (gpsFix.time().before(time) || gpsFix.time().equals(time)) {
					lastFix = gpsFix;
			} else return (BlockTag)lastFix;
		}
	}
  return null;

} //getSampleLocation()


@Deprecated
private BlockTag getSampleLocation(long number) {
	assert(traceIndex.size() > 0) : "No trace index available. BlockTag list is empty!";
	BlockTag result = null;
	for (BlockTag tag:traceIndex) {
    if (tag.number() > number) return result;
		else result = tag;
	}
  return null;
} //getSampleLocation()


/**
 * Computes the approximate time of the sample with the given index by linear interpolation
 * between the nearest time tags on the left and on the right.
 * @param index the ordinal number of the sample for which
 * the time is to be computed.
 * @return the interpolated time of the sample with the given index, or <code>null</code>
 * if no left or right neighbouring time tag is found.
 * @see TimeSpan
 */
@Deprecated
public TimeMoment getApproximateTimeAt(long index) {
	TimeTag left = null;
	TimeTag right = null;

	// Search the last time tag before the given index
	for(int i=0; i < traceIndex.size(); i++) {
		if (traceIndex.get(i) instanceof TimeTag) {
			// The scan stops at the first time tag at or beyond index. An exact hit returns its
			// time without interpolation.
			if (traceIndex.get(i).number() >= index) {
				if (traceIndex.get(i).number() == index) return ((TimeTag)traceIndex.get(i)).time();
				break;
			} else left = (TimeTag)traceIndex.get(i);
		}
	}
	if (left == null) return null;

	// Search the first time tag at or after the given index
	for(int i= traceIndex.size()-1; i >=0; i--)	{
		if (traceIndex.get(i) instanceof TimeTag) {
			if (traceIndex.get(i).number() < index) break;
			else right = (TimeTag)traceIndex.get(i);
		}
	}
	if (right == null) return null;

	// Example: left #100 at t, right #200 at t + 1 s and index 150 give t + 0.5 s.
	TimeMoment time = TimeSpan.add(
		left.time(),
		TimeSpan.multiply(
			TimeSpan.diff(right.time(), left.time()),
			((double)(index - left.number()))/
			((double)(right.number() - left.number())))
	);

	return time;

} // getApproximateTimeAt()


/**
 * Computes the index of the <b>last sample before</b> the given point in time, according to the
 * contiguous time definition by the trace index of this trace.
 * See {@link #getClosestIndex(TimeMoment)}

 * @param time the point where to compute the last preceding sample index
 * @param including include the given time in the search. If an index (sample number)
 * exactly corresponding to the given time is found, the return index will be this sample number if this parameter is set,
 * and the sample number just before otherwise.
 * @return the index of the last sample before (or equal) the given time
 * @throws IllegalStateException if not enough time information can be retrieved from the trace
 * index to compute an index (left and right neighbours of the given time were not found)
 * @throws IndexOutOfBoundsException if the computed index is larger or smaller than
 * the maximum/minimum representable number of samples (in this trace)
 * @see #getFirstIndexAfter(TimeMoment, boolean)
*/
public long getLastIndexBefore(TimeMoment time, boolean including)
	throws	IllegalStateException, IndexOutOfBoundsException {

	assert(time != null) : "Argument 'time' must not be null.";
	assert(traceIndex.size() > 0) : "No trace index available. BlockTag list is empty!";
	TimeTag lastFix = null;
	// lastFix becomes the latest time tag at or before time. The scan stops at the first later
	// tag, so time tags are expected in ascending time.
	for (int i=0; i < traceIndex.size(); i++) {
    if (traceIndex.get(i) instanceof TimeTag) {
			TimeTag tag = (TimeTag)traceIndex.get(i);
			if (tag.time().before(time) || tag.time().equals(time)) {
					lastFix = tag;
			} else break;
		}
	}
	if (lastFix == null) throw new IllegalStateException("Trace index contains not enough time information!");

	TimeTag nextFix = null;
	// nextFix becomes the earliest time tag at or after time, scanning from the end.
	for (int i = traceIndex.size() -1; i >= 0; i--) {
		if (traceIndex.get(i) instanceof TimeTag) {
			TimeTag tag = (TimeTag)traceIndex.get(i);
			if (tag.time().after(time) || tag.time().equals(time)) {
				nextFix = tag;
			} else break;
		}
	}

	if (nextFix == null) throw new IllegalStateException("Trace index contains not enough time information!");
	// time falls exactly on a time tag.
	if (lastFix.equals(nextFix)) {
		if (including) return lastFix.number();
		else return lastFix.number() - 1;
	}
	// index = lastFix.number() +(nextFix.number() - lastFix.number()) * [(time - lastFix.timeOfSegment) / (nextFix.timeOfSegment - lastFix.timeOfSegment)]
	// TODO: What happens when inflating "the contiguous time", if multiple segments with different samplerates have to be connected?
	double index = lastFix.number() +(nextFix.number() - lastFix.number()) *
		TimeSpan.divide( 	TimeSpan.diff(time, lastFix.time()),
			TimeSpan.diff(nextFix.time(), lastFix.time()));

	// The cast would clamp a double outside the long range, so such values are rejected instead.
	if (index > (double)Long.MAX_VALUE || index < (double)Long.MIN_VALUE) {
		throw new IndexOutOfBoundsException("Ordinal number of the last sample before time " +
			time + " is #" +	index +", which cannot be represented by a 'long' variable!");
	} else {
		if (this.getFirstTimeTag().time().before(time)) {
			// index == ceil(index) tests for a whole number. 1025.0 gives 1024 when exclusive and
			// 1025 when inclusive; 1025.4 gives 1025 either way.
			if (!including && index == Math.ceil(index)) return (long)Math.floor(index) -1;
			else return (long)Math.floor(index);
		} else { // The case for exactly reversed given time (e.g. negative TimeSpan)
			if (!including && index == Math.ceil(index)) return (long)Math.floor(-index) -1;
			else return (long)Math.floor(-index);
		}
	}
}


/**
 * Computes the index immediately <b>after</b> the given point in time, according to the
 * contiguous time definition by the trace index of this trace.
 * See {@link #getClosestIndex(TimeMoment)}
 * @param time the point where to compute the exact sample index
 * @param including include the given time in the search. If an index (sample number)
 * exactly corresponding to the given time is found, the return index will be this sample number if this parameter is set,
 * and the sample number directly after otherwise.
 * @return the next index after (or equal to) the given time instant
 * @throws IllegalStateException if not enough time information can be retrieved from the trace
 * index to compute an index (left and right neighbours of the given time were not found)
 * @throws IndexOutOfBoundsException if the computed index is larger or smaller than
 * the maximum/minimum representable number of samples (in this trace)
 * @see #getLastIndexBefore(TimeMoment, boolean)
*/
public long getFirstIndexAfter(TimeMoment time, boolean including)
	throws	IllegalStateException, IndexOutOfBoundsException {

	assert(time != null) : "Argument 'time' must not be null.";
	assert(traceIndex.size() > 0) : "No trace index available. BlockTag list is empty!";
	TimeTag lastFix = null;

	for (int i=0; i < traceIndex.size(); i++) {
		if (traceIndex.get(i) instanceof TimeTag) {
			TimeTag tag = (TimeTag)traceIndex.get(i);
			if (tag.time().before(time) || tag.time().equals(time)) {
				lastFix = tag;
			} else break;
		}
	}
	if (lastFix == null) throw new IllegalStateException("Trace index contains not enough time information!");

	TimeTag nextFix = null;
	for (int i = traceIndex.size() -1; i >= 0; i--) {
		if (traceIndex.get(i) instanceof TimeTag) {
			TimeTag tag = (TimeTag)traceIndex.get(i);
			if (tag.time().after(time) || tag.time().equals(time)) {
				nextFix = tag;
			} else break;
		}
	}
	if (nextFix == null) throw new IllegalStateException("Trace index contains not enough time information!");

	if (lastFix.equals(nextFix)) {
		if (including) return lastFix.number();
		else return lastFix.number()+1;
	}
	// Same interpolation as in getLastIndexBefore.
	double index = lastFix.number() +(nextFix.number() - lastFix.number()) *
		TimeSpan.divide( 	TimeSpan.diff(time, lastFix.time()),
			TimeSpan.diff(nextFix.time(), lastFix.time()));

	if (index > (double)Long.MAX_VALUE || index < (double)Long.MIN_VALUE) {
		throw new IndexOutOfBoundsException("Ordinal number of the next sample after time " +
			time + " is #" +	index +", which cannot be represented by a 'long' variable!");
	} else {
		if (this.getFirstTimeTag().time().before(time)) {
			// 1025.0 gives 1026 when exclusive and 1025 when inclusive; 1025.4 gives 1026 either
			// way.
			if (!including && index == Math.ceil(index)) return (long)Math.ceil(index) + 1;
			else return (long)Math.ceil(index);
		} else { // The case for exactly reversed given time (e.g. negative TimeSpan)
			if (!including && index == Math.ceil(index)) return (long)Math.ceil(-index) + 1;
			else return (long)Math.ceil(-index);
		}
	}
}


/**
 * Computes the sample, which has to be considered
 * accessible at precisely the given point in time in a contiguous trace,
 * according to the <em>contiguous time</em> definition and therefore the
 * trace index of this trace.
 * @param time the point at which to compute the sample number
 * @return the number of the closest accessible sample
 * @throws IllegalStateException if not enough time information can be retrieved from the trace
 * to compute a location/index (i.e. left and right neighbours of the given time).
 * @throws IndexOutOfBoundsException if the computed index is larger or smaller than
 * the maximum/minimum representable number of samples (in this trace)
 * @see #getFirstIndexAfter(TimeMoment, boolean)
 * @see #getLastIndexBefore(TimeMoment, boolean)
*/
public long getClosestIndex(TimeMoment time)
	throws	IllegalStateException, IndexOutOfBoundsException {

	assert(time != null) : "Argument 'time' must not be null.";
	assert(traceIndex.size() > 0) : "No trace index available. BlockTag list is empty!";
	TimeTag lastFix = null;
	for (int i=0; i < traceIndex.size(); i++) {
		if (traceIndex.get(i) instanceof TimeTag) {
			TimeTag tag = (TimeTag)traceIndex.get(i);
			if (tag.time().before(time) || tag.time().equals(time)) {
				lastFix = tag;
			} else break;
		}
	}
	if (lastFix == null) throw new IllegalStateException("Trace index contains not enough time information!");

	TimeTag nextFix = null;
	for (int i = traceIndex.size() -1; i >= 0; i--) {
		if (traceIndex.get(i) instanceof TimeTag) {
			TimeTag tag = (TimeTag)traceIndex.get(i);
			if (tag.time().after(time) || tag.time().equals(time)) {
				nextFix = tag;
			} else break;
		}
	}
	if (nextFix == null) throw new IllegalStateException("Trace index contains not enough time information!");
	if (lastFix.equals(nextFix)) {
		return lastFix.number();
	} else {
		double index = lastFix.number() +(nextFix.number() - lastFix.number()) *
			TimeSpan.divide( 	TimeSpan.diff(time, lastFix.time()),	TimeSpan.diff(nextFix.time(), lastFix.time()));

		// The cast would clamp a double outside the long range, so such values are rejected
		// instead.
		if (index > (double)Long.MAX_VALUE || index < (double)Long.MIN_VALUE) {
			throw new IndexOutOfBoundsException("Ordinal number of the sample closest to time " +
				time + " is #" +	index +", which cannot be represented by a 'long' variable!");
		} else {
			if (this.getFirstTimeTag().time().before(time)) {
				// Math.round rounds halves up: 1025.5 gives 1026, and 1025.49 gives 1025.
				return (long)Math.round(index);
			} else { // The case for exactly reversed given time (e.g. negative TimeSpan)
				return (long)Math.round(-index);
			}
		}
	}
} // getClosestIndex()


/**
 * Extracts/reads the recorder experiment name as saved in this trace
 * @return the name of the experiment which recorded the trace
 */
  public String getExperimentName() {
		assert(traceHeader != null);
		return traceHeader.experimentName();
	}


/**
 * Extracts/reads the recorder cube name as saved in this trace
 * @return the name of the cube which recorded the trace
 */
  public String getCubeName() {
		assert(traceHeader != null);
		return traceHeader.cubeName();
  }


/**
 * Returns the Gain setting of the amplifier with which the trace was recorded
 * @return The amplification factor of the trace
 */
  public int getGainSetting() {
		assert(traceHeader != null);
		return traceHeader.amplificationFactor();
  }
	
	

	/**
	 * Returns the <em>nominal</em> sample period as indicated by the trace's sampling rate.
	 * The sample period is one over the nominal
	 * sampling rate (i.e. the number of data samples recorded per second).
	 * @return the nominal period between two subsequent samples contained in this trace
	 */
	public TimeSpan getSamplePeriod() {
	  assert(traceHeader != null);
    // 1.0 forces floating-point division: a rate of 250 gives 0.004 s.
    TimeSpan period = new TimeSpan.Builder().addSeconds(1.0/traceHeader.sampleRate()).build();
 		return period;
	}


	/**
	 * Returns the recording rate of the related recorder without checking its validity.
	 * Corresponds to the nominal rate saved in a {@link HeaderBlock}. This is, the number of
	 * data samples which should be recorded per second. See {@link #getSamplePeriod()}
	 * @return the <b>nominal</b> number of samples per second
	 */
	public int getSampleRate() {
	  assert(traceHeader != null);
		return this.traceHeader.sampleRate();
	}


/**
 * Returns the number of recorded/available channels for this trace
 * @return the number of channels of this trace
 */
  public int getNumberOfChannels() {
		assert(traceHeader != null) : "Uninitialized 'traceHeader' variable!";
		return traceHeader.numberOfChannels();
  }

  /**
   * Returns the total number of samples in this trace
   * @return the total number of data samples in this trace
   */
  private long getNumberOfSamples() {
  	assert(traceIndex != null) : "Uninitialized 'traceIndex'!";
  	if (traceIndex.size() == 0) return 0;
    // Counts from the first to the last entry inclusive: #0 to #999 gives 1000.
    return traceIndex.get(traceIndex.size()-1).number() - traceIndex.get(0).number() + 1;
  }

} // TraceInfo
