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

/**
 * TraceReader implementation for CUBE streams.
 */
public class CubeTraceReader extends TraceReader
{
	/**
	 * The maximum number of samples returned per read() call.
	 */
	private static final int DEFAULT_CHUNK_SIZE = 1024*1024;
	
	/**
	 * Sets up a CubeTraceReader for a given instance of TraceInfo.
	 *
	 * @param traceInfo which gives information about the trace source.
	 * @param startTime which is the start time of the request time series.
	 * @param sampleCount which is the number of requested samples.
	 * @note This method may fail if a trace source is shorter than specified
	 * by the arguments. It will return 'null' in this case!
	 * @note If a trace source is longer than request CubeTraceReader objects
	 * produced by this method will return samples in, one or more chunks of
	 * maximum DEFAULT_CHUNK_SIZE samples per call.
	 */
	public static CubeTraceReader newFromTrace(final TraceInfo traceInfo,
		final TimeMoment startTime, final long sampleCount)
	{
		if (traceInfo == null)
		{
			throw new IllegalArgumentException("The trace info argument must not be 'null'!");
		}
		
		if (startTime == null)
		{
			throw new IllegalArgumentException("A 'null' start time was requested!");
		}
		
		if (sampleCount <= 0)
		{
			throw new IllegalArgumentException("The number of samples to be read must "
				+ "be a positive number!");
		}
		
		final TimeTag first = traceInfo.getFirstTimeTag();
		final TimeTag last = traceInfo.getLastTimeTag();
		
		// Is the requested start time within trace boundaries?
		if (startTime.beforeOrAt(last.time()))
		{
			// Yes, it is. Now find the closest index, but start looking at the
			// first time. So, widen the left window margin if start is past the
			// margin.
			final TimeMoment begin = TimeMoment.last(first.time(), startTime);
			long startIndex = 0L;
			
			if (begin.beforeOrAt(first.time()))
			{
				startIndex = first.number();
			}
			else
			{
				startIndex = traceInfo.getClosestIndex(startTime);
			}
			
			// Clamped to the last tag. Example: startIndex 100 and sampleCount 50 give 149, unless
			// the last tag number is smaller.
			final long stopIndex = Math.min(startIndex + sampleCount - 1, last.number());
			
			return new CubeTraceReader(traceInfo, startIndex, stopIndex);
		}
		
		// The requested start time is past the last time tag
		return null;
	}
	
	/**
	 * Sets up a CubeTraceReader for a given instance of TraceInfo.
	 *
	 * @param traceInfo which gives information about the trace source.
	 * @param requestWindow to be built.
	 * @throws IllegalArgumentException if an argument is 'null'.
	 * @note This method may fail if a trace source is shorter than specified
	 * by the arguments. It will return 'null' in this case!
	 */
	public static CubeTraceReader newFromTrace(final TraceInfo traceInfo,
		final TimeWindow requestWindow) throws IllegalArgumentException
	{
		if (traceInfo == null)
		{
			throw new IllegalArgumentException("The trace info argument must not be 'null'!");
		}
		
		if (requestWindow == null)
		{
			throw new IllegalArgumentException("A 'null' time window was requested!");
		}
		
		final TimeTag first = traceInfo.getFirstTimeTag();
		final TimeTag last = traceInfo.getLastTimeTag();
		
		// Is the requested scope even within trace boundaries?
		if (requestWindow.getStart().beforeOrAt(last.time()))
		{
			// Yes, it is. Now find the closest index that is if start is not
			// before the first time tag.
			final TimeMoment begin = TimeMoment.last(first.time(),
				requestWindow.getStart());
			long startIndex = 0L;
			
			if (begin.before(first.time()))
			{
				startIndex = first.number();
			}
			else
			{
				startIndex = traceInfo.getLastIndexBefore(begin, true);
			}
			
			// Is the time span actually reaching the trace?
			if (requestWindow.getStop().afterOrAt(first.time()))
			{
				// Yes, it did. Now find the closest index, but start looking at the
				// last time. So, narrow the right window margin if end is past the
				// margin.
				final TimeMoment end = TimeMoment.first(last.time(),
					requestWindow.getStop());
				long stopIndex = 0L;
				
				if (end.after(last.time()))
				{
					stopIndex = last.number();
				}
				else
				{
					stopIndex = traceInfo.getFirstIndexAfter(end, true);
				}
				
				return new CubeTraceReader(traceInfo, startIndex, stopIndex);
			}
			
			// End tag lies before the trace
			return null;
		}
		
		// Time scope lies past the trace
		return null;
	}
	
	/**
	 * Constructor initializes basic variables.
	 *
	 * @param traceInfo which provides information about the data stream that
	 * is being read.
	 * @param firstSample is the global index number of the first read sample.
	 * @param lastSample is the global index number of the last read sample.
	 */
	private CubeTraceReader(final TraceInfo traceInfo, final long firstSample,
		final long lastSample)
	{
		assert traceInfo != null : "The trace info argument must not be null!";
		// These bounds are guaranteed by the factory methods, the only callers.
		assert firstSample >= traceInfo.getFirstTimeTag().number() :
			"Cannot read samples from before the first time tag!";
		assert lastSample <= traceInfo.getLastTimeTag().number() :
			"Cannot read samples past last the time tag!";
		
		this.traceInfo = traceInfo;
		this.isClosed = false;
		
		this.nextIndex = firstSample;
		this.stopIndex = lastSample;
	}

	/**
	 * Reads a set of samples at once.
	 *
	 * @note We can restrict the number of samples returned by this method by
	 * calling {@link #read(int)} instead.
	 */
	@Override
	public UnevenlySpacedTimeSeries read() throws IntegrityException, FileNotFoundException, IOException
	{
		return read(DEFAULT_CHUNK_SIZE);
	}

	/**
	 * Reads a set of samples at once, but it is guaranteed that the returned
	 * time series does not contain more than "maxSamples" samples.
	 *
	 * @param maxSamples which is the maximum number of samples to be returned
	 * by this method.
	 */
	public UnevenlySpacedTimeSeries read(final int maxSamples) throws
		IllegalArgumentException, IntegrityException, FileNotFoundException, IOException
	{
		assert traceInfo != null : "No information about the trace available!";
		assert nextIndex >= 0 : "The sample index number must not be negative!";
		
		// Input sanity check
		if (maxSamples <= 0)
		{
			throw new IllegalArgumentException("The number or requested samples must "
				+ "be a positive integer and greater than zero!");
		}
		
		// Nothing left to read.
		if (isClosed || nextIndex > stopIndex)
		{
			return null;
		}
		
		// Data container for subsequent conversion into a time series
		final List<Sample> dataPoints = new ArrayList<Sample>(maxSamples);
		BufferedInputStream cubeStream = null;
		
		try
		{
			BlockTag anchorTag = null; // This is the tag that is closest before or at the search index
			TimeTag leftTag = null; // Time tag to the left of the search index
			TimeTag rightTag = null; // Time tag to the right of the search index
			final Iterator<BlockTag> iter = traceInfo.getIndex().iterator();
			
			// Find the previous and next time tag along with the previous sample block
			while (iter.hasNext())
			{
				final BlockTag tag = iter.next();
				
				if (tag.number() <= nextIndex)
				{
					anchorTag = tag;
					
					if (anchorTag instanceof TimeTag)
					{
						leftTag = (TimeTag)tag;
					}
				}
				else
				{
					if (tag instanceof TimeTag)
					{
						rightTag = (TimeTag)tag;
						// Breaking here leaves iter just past rightTag, so later advancing resumes
						// from there.
						break;
					}
					
					// Find the first time tag following the search index
					while (iter.hasNext())
					{
						BlockTag conTag = iter.next();
						
						if (conTag instanceof TimeTag)
						{
							rightTag = (TimeTag)conTag;
							break;
						}
					}
					
					break;
				}
			}
			
			assert anchorTag != null : "The 'anchor' tag must not be 'null'.";
			assert leftTag != null : "The 'left' tag must not be 'null'.";
			assert rightTag != null : "The 'right' tag must not be 'null'.";
			assert leftTag.number() <= anchorTag.number() : "The 'left' tag must come before the 'anchor' tag.";
			assert anchorTag.number() <= rightTag.number() : "The 'anchor' tag must come before the 'right' tag.";
			assert anchorTag.offset() > 0 : "The 'anchor' tag offset must not be zero.";
			
			cubeStream = new BufferedInputStream(
				new FileInputStream(anchorTag.file()));
			
			// Position the stream on the block flag of the anchor tag.
			final long skipped = cubeStream.skip(anchorTag.offset() - 1);
			assert skipped == anchorTag.offset() - 1 :
				"Failed to forward to the 'anchor tag'!";
			
			int blockFlag = cubeStream.read() & 0xFF;
			assert blockFlag > 127 : "Expected a block flag (i.e value > 127) but got " + blockFlag + " instead!";
			
			// Read blocks until the stop index, EOF or the sample limit is reached.
			long currentIndex = anchorTag.number();
			final int expectedChannels = traceInfo.getNumberOfChannels();
			final DataRecorderSampleBlock dataRecorderSample = new DataRecorderSampleBlock();
			final EventRecorderSampleBlock eventRecorderSample = new EventRecorderSampleBlock();
			SampleBlock sample = null;
			
			// Stops at stopIndex, at EOF (-1), or once maxSamples samples are collected.
			while (currentIndex <= stopIndex && blockFlag != -1 && dataPoints.size() < maxSamples)
			{
				switch (blockFlag)
				{ 
					case BlockType.RECORDER_SAMPLE:
					case BlockType.EVENT_SAMPLE:
					case BlockType.RECORDER_SAMPLE_PPS:
					case BlockType.EVENT_SAMPLE_PPS:
						if (currentIndex < nextIndex || currentIndex > stopIndex)
						{
							// skip() returns the next flag, which drives the loop.
							blockFlag = Block.skip(cubeStream);
							break;
						}

						if (blockFlag == BlockType.RECORDER_SAMPLE || blockFlag == BlockType.RECORDER_SAMPLE_PPS)
						{
							// Both sample block objects are reused for every sample, and each read
							// refills them.
							blockFlag = dataRecorderSample.read(cubeStream);
							sample = dataRecorderSample;
						}
						else if (blockFlag == BlockType.EVENT_SAMPLE || blockFlag == BlockType.EVENT_SAMPLE_PPS)
						{
							blockFlag = eventRecorderSample.read(cubeStream);
							sample = eventRecorderSample;
						}
						else
						{
							throw new CubeException("Oops! Unknown sample block (id=" + blockFlag + ").");
						}

						TimeMoment time = null;
						
						// A sample that sits on a time tag gets its exact time. Reaching rightTag
						// moves the interpolation window on to the next TimeTag in the index.
						if (currentIndex == leftTag.number())
						{
							time = leftTag.time();
						}
						else if (currentIndex == rightTag.number())
						{
							time = rightTag.time();
							
							// If no further TimeTag exists, the tags stay put, and later samples
							// get fraction > 1, i.e. linear extrapolation.
							while (iter.hasNext())
							{
								final BlockTag tag = iter.next();
								
								if (tag instanceof TimeTag)
								{
									leftTag = rightTag;
									rightTag = (TimeTag)tag;
									break;
								}
							}
						}
						else
						{
							// Linear approximation
							final long diffIndices = rightTag.number() - leftTag.number();
							// Example: left #100 at t, right #200 at t+1 s, so sample #150 gets
							// fraction 0.5, which is t+0.5 s.
							final double fraction = (currentIndex - leftTag.number()) / (double)diffIndices;
							time = TimeSpan.add(leftTag.time(), TimeSpan.multiply(
								TimeSpan.diff(rightTag.time(), leftTag.time()), fraction));
						}
						
						if (sample.getNumberOfChannels() != expectedChannels)
						{
							throw new IntegrityException("Bad sample block at approximately "
								+ time.toLogString() + "! Expected "
								+ expectedChannels + " channel(s) of data but got "
								+ sample.getNumberOfChannels() + " channel(s) instead.");
						}
						
						// Queue next sample in the current time series
						dataPoints.add(new Sample(time, sample.getAllValues()));
						break;
					case BlockType.TAIP: // TAIP block
					case BlockType.INFO: // INFO block
					case BlockType.BATTERY: // Battery block
					case BlockType.AUXILIARY: // Auxiliary block
					case BlockType.TRIGGER_EVENT: // Trigger event marker
					case BlockType.DELAY: // Delay block
					case BlockType.TRAILER: // Trailer block
					case BlockType.EOF: // End of file block
					default:
						// continue bypasses the index increment below.
						blockFlag = Block.skip(cubeStream);
						continue;
				}
				
				// Only sample blocks advance the sample index.
				currentIndex++;
			}
			
			// Start next time from this position...
			nextIndex = currentIndex;
		}
		finally
		{
			// Runs even on exceptions. Each read() call reopens the file and rescans the tag index
			// from nextIndex.
			FileUtils.flushClose(cubeStream);
		}
		
		if (dataPoints.isEmpty())
		{
			// No samples is reported as null, the same as end of data.
			return null;
		}
		
		return new UnevenlySpacedTimeSeries(dataPoints);
	}
	
	@Override
	public void close() throws IOException
	{
		// Only sets the flag, since no stream stays open between read() calls.
		isClosed = true;
	}

	private boolean isClosed;
	private final TraceInfo traceInfo;
	
	/**
	 * This is the limit for which a closest tag will be searched.
	 */
	private final long stopIndex;
	
	/**
	 * This is the index of the next sample to read.
	 */
	private long nextIndex;
}
