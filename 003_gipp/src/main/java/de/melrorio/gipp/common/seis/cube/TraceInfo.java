package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.string.StringUtils;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;
import de.melrorio.gipp.common.time.TimeWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * This class represents an index of all the different blocks of data found on a SEIS Cube's recorded
 * seismic data.
 */
public class TraceInfo implements Comparable<TraceInfo>, Serializable {
  
  
  /**
   * A unique serialization identifier
   */
  private static final long serialVersionUID = 2L;
  
  /**
   * The size of the raw trace data memory buffer (default is 8 MB)
   */
  private static final int FILE_BUFSIZE = 8 * 1024 * 1024;
  
  /**
   * The tolerance range when indexing the vicinity of a PPS sample block. This value is used to
   * finetune the sensitivity of the automatic reconstruction process of time information for
   * regions without 100% reliable TAIP time information.
   */
  private static final double PPS_TOLERANCE = 0.10; // 10%
  
  /**
   * The logger instance used for logging all error messages.
   */
  private static final Logger log = Logger.getLogger(TraceInfo.class.getName());
  
  /**
   * This is the header information with the most basic technical parameters of the recorded data
   * (e.g., number of channels, sampling rate). It is parsed from the first header block found while
   * sequentially traversing through the trace data.
   * <p>
   * NOTE: While traversing through the SEIS Cubes trace data, this variable is used to identify
   * discontinuities in the trace.
   */
  private HeaderBlock traceHeader = null;
  
  /**
   * The list of all samples and overwritten time tags. This is the index we use to locate samples
   * by their number.
   */
  private List<BlockTag> traceIndex = null;
  
  /**
   * The last parsed Cube file's number.
   * <p>
   * NOTE: While traversing through the SEIS Cubes trace data, this variable is used to identify
   * discontinuities in the trace.
   */
  private int lastCubeFileNumber = -1;
  
  /**
   * Creates a new inactive {@link TraceInfo} instance.
   */
  public TraceInfo() {
    // Starts with an empty index and no header. Both are filled by the first append.
    this.traceIndex = new ArrayList<>();
  }
  
  /**
   * Indicates whether this trace is a logical continuation of the last segment represented by this
   * {@link TraceInfo} object.
   * <p>
   * NOTE: The result of this method is not necessarily safe. Internally, the
   * {@link TraceInfo#traceHeader} object and the {@link TraceInfo#lastCubeFileNumber} are only
   * updated after at least one block of data has been processed and indexed.
   * 
   * @param cubeFile
   *          The next consecutive trace file.
   * @return <b>true</b> if the file is continuous (i.e. contains no gaps) with another file for
   * which this object represents the trace information.
   * @throws FileNotFoundException
   *           if the file was already deleted.
   */
  public boolean isContinuous(File cubeFile) throws FileNotFoundException {
    // A fresh instance has no reference header yet, so any file counts as continuous.
    if (traceHeader == null) // Should only be the case for a
      return true; // completely fresh and empty 'TraceInfo'
    // instance created by {@link
    // TraceInfo#TraceInfo()}
    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(cubeFile, "r");
      HeaderBlock fileHeader = CubeUtils.getHeader(raf);
      if (fileHeader == null) // File has no header at all ...
        return false; // (pretty weird)
        
      // These five checks match the continuity rule applied to header blocks in append. Both
      // places must change together.
      if (!traceHeader.cubeName().equals(fileHeader.cubeName())
          || !traceHeader.approxRecorderStart().equals(fileHeader.approxRecorderStart())
          || traceHeader.numberOfChannels() != fileHeader.numberOfChannels()
          || traceHeader.amplificationFactor() != fileHeader.amplificationFactor()
          || lastCubeFileNumber + 1 != fileHeader.fileNumber())
        return false;
      return true;
    } finally {
      // The file is closed on every path, including the early false return.
      FileUtils.flushClose(raf);
    }
    
  }
  
  /**
   * Appends a Cube file to this {@link TraceInfo}'s internal sample index.
   * <p>
   * NOTE: The trace is automatically checked for a discontinuity. If a header block indicating
   * such a discontinuity is detected, an {@link IntegrityException} is thrown.
   * 
   * @param cubeFile
   *          The file.
   * @return The resulting extended {@link TraceInfo} object (for convenience only -- identical to
   * this object).
   * @throws FileNotFoundException
   *           if the file cannot be opened.
   */
  public TraceInfo append(File cubeFile) throws IllegalArgumentException, FileNotFoundException,
      IOException {
    assert traceIndex != null : "Uninitialized 'traceIndex'!";
    
    if (cubeFile == null)
      throw new IllegalArgumentException("Cube file argument must not be 'null'!");
    
    FileInputStream inStream = null;
    ByteBuffer inBuffer = null;
    FileChannel inChannel = null;
    
    try {
      // Get an input buffer and read into it
      inBuffer = ByteBuffer.allocateDirect(FILE_BUFSIZE);
      
      inStream = new FileInputStream(cubeFile);
      inChannel = inStream.getChannel();
      // Reads at most FILE_BUFSIZE bytes up front. The rest of a larger file is read when a block
      // runs past the buffer end.
      inChannel.position(0);
      inChannel.read(inBuffer); // Read as much as possible
      inBuffer.flip();
      
      // Initialize
      long inOffset = 0;
      // Sample numbers continue from the samples already indexed, so numbering runs on across
      // appended files. It starts at 0 for an empty index.
      long sampleNumber = getNumberOfSamples();
      TaipBlock taip = null;
      DelayBlock delay = null;
      HeaderBlock header = null;
      // The first byte of the file is the first block flag. This read is outside the underflow
      // handler, so an empty file returns here and adds nothing to the index.
      if (!inBuffer.hasRemaining())
        return this;
      int blockFlag = (inBuffer.get() & 0xff); // get & store block type
      long lastTimeTagNumber = -1;
      long lastTimeTagOffset = -1;
      long lastSampleOffset = -1;
      boolean firstSample = true;
      while (true) {
        try {
          // The mark sits just after the current block's flag byte, because that byte was already
          // read into blockFlag. On underflow, reset() returns here and the loop resumes with the
          // same blockFlag, so the flag is never read twice.
          inBuffer.mark(); // Mark the current position in case we
          // need to go back here
          switch (blockFlag) {
            // Deliberate fall-through. 0x98 gets a zero delay block and then runs the 0x90 time
            // tag code. 0x90 in turn falls into the sample block code, so every PPS block is also
            // counted and indexed as a sample.
            case 0x98: // 1001 1000
              delay = RecordedTimeTag.DUMMY_ZERO_DELAY_BLOCK;
            case 0x90: // 1001 0000
              // The new tag gets the number and offset of the previous PPS block, plus the TAIP
              // and delay blocks gathered since then. It uses the header read in this call, so
              // each file must carry a header block before its first PPS block.
              RecordedTimeTag nextTimeTag =
                RecordedTimeTag.newTag(lastTimeTagNumber, cubeFile, lastTimeTagOffset, taip, delay,
                  header.filterDelay());
              // A null tag adds nothing to the index, but the PPS position below is still
              // recorded.
              if (nextTimeTag != null) {
                TimeTag lastKnownTime = getLastTimeTag();
                
                // Do some checks
                if (lastKnownTime != null && lastKnownTime.time().after(nextTimeTag.time()))
                  throw new IntegrityException("Impossible jump backwards in time at file offset #"
                      + nextTimeTag.offset() + ". Previous time tag: "
                      + lastKnownTime.time().toDateTimeString() + ", current time: "
                      + nextTimeTag.time().toDateTimeString() + ".");
                else if (lastKnownTime != null && lastKnownTime.time().equals(nextTimeTag.time()))
                  throw new IntegrityException("Impossible frozen time in at file offset #"
                      + nextTimeTag.offset() + ". Two time tags report the same time: "
                      + nextTimeTag.time().toDateTimeString() + ".");
                
                // Add the new time tag
                traceIndex.add(nextTimeTag);
              }
              // Clearing taip and delay means the next time tag only uses blocks read after this
              // PPS block.
              lastTimeTagNumber = sampleNumber;
              lastTimeTagOffset = inOffset + inBuffer.position();
              taip = null;
              delay = null;
              // A PPS block is indexed as a sample block as well
            case 0x80: // One data frame for all channels
            case 0x88: // Last sample
              // Only the first sample block of each appended file goes into the index. Together
              // with the final tag, each file adds its first sample, its time tags and its last
              // sample.
              if (firstSample) {
                BlockTag firstSampleBlock =
                  new BlockTag(sampleNumber, cubeFile, inOffset + inBuffer.position());
                traceIndex.add(firstSampleBlock);
                firstSample = false;
              }
              
              // Remember (new) last sample block position and ordinal number 
              lastSampleOffset = inOffset + inBuffer.position();
              
              // Skip over current sample block
              blockFlag = Block.skip(inBuffer); // Skip over any data
              sampleNumber++;
              break;
            case 0xA0: // 1010 0000
              assert traceHeader != null;
              // A TAIP block is used only if the sample count since the last PPS block lies within
              // 10% of the sample rate. At 100 Hz that is 90 to 110 samples. Before the first PPS
              // block in a call, lastTimeTagNumber is -1, so the count is sampleNumber + 1.
              if (sampleNumber - lastTimeTagNumber > traceHeader.sampleRate() * (1 + PPS_TOLERANCE)
                  || sampleNumber - lastTimeTagNumber < traceHeader.sampleRate()
                      * (1 - PPS_TOLERANCE)) {
                taip = null;
                blockFlag = Block.skip(inBuffer); // Skip over unknown block type
                log.fine("Unexpected number of samples between the current "
                    + " TAIP block and the previous PPS sample block. (Found "
                    + (sampleNumber - lastTimeTagNumber) + " samples instead of "
                    + traceHeader.sampleRate() + " samples.) " + "Skipping " + " TAIP block in "
                    + "the vicinity of file /'" + cubeFile.getName() + "' sample #" + sampleNumber
                    + "!");
                break;
              }
              
              taip = new TaipBlock();
              blockFlag = taip.read(inBuffer);
              continue;
            case 0xB0: // 1011 0000
              assert traceHeader != null;
              // Same 10% window as for TAIP blocks, for example 90 to 110 samples at 100 Hz.
              if (sampleNumber - lastTimeTagNumber > traceHeader.sampleRate() * (1 + PPS_TOLERANCE)
                  || sampleNumber - lastTimeTagNumber < traceHeader.sampleRate()
                      * (1 - PPS_TOLERANCE)) {
                delay = null;
                blockFlag = Block.skip(inBuffer); // Skip over unknown block type
                log.fine("Unexpected number of samples between the current "
                    + "delay block and the previous PPS sample block. (Found "
                    + (sampleNumber - lastTimeTagNumber) + " samples instead of "
                    + traceHeader.sampleRate() + " samples.) " + "Skipping " + "delay block in "
                    + "the vicinity of file /'" + cubeFile.getName() + "' sample #" + sampleNumber
                    + "!");
                break;
              }
              
              delay = new DelayBlock();
              blockFlag = delay.read(inBuffer);
              continue;
            case 0xf0: // 1111 0000, Global header
              header = new HeaderBlock();
              blockFlag = header.read(inBuffer);
              
              // A partially read header stops indexing with an exception, before it can become the
              // reference header.
              if (header.isPartiallyRead())
                throw new IntegrityException(
                  "The Cube header block found at offset #"
                      + (inOffset + inBuffer.position()) + "is corrupt or incomplete! "
                      + "At least one mandatory header field is missing! "
                      + "Did you by any chance use non-ASCII characters "
                      + "in the 'Config.txt' file? Maybe for the experiment name?");
                      
              // The first header ever parsed becomes the reference for the whole trace. Later
              // headers only advance lastCubeFileNumber, and only if they match it and carry the
              // next file number.
              if (traceHeader == null) {
                traceHeader = header; // Initialize trace header
                lastCubeFileNumber = header.fileNumber();
              } else if (traceHeader.cubeName().equals(header.cubeName())
                  && traceHeader.approxRecorderStart().equals(header.approxRecorderStart())
                  && traceHeader.numberOfChannels() == header.numberOfChannels()
                  && traceHeader.amplificationFactor() == header.amplificationFactor()
                  && lastCubeFileNumber + 1 == header.fileNumber()) {
                // New header is just the continuing of the same trace
                lastCubeFileNumber = header.fileNumber();
              } else
                // Header is not part of the current trace ...
                throw new IntegrityException(
                  "A Cube header block indicating a discontinuity in the "
                      + "trace was found at offset #" + (inOffset + inBuffer.position()) + ".");
              break;
            default: // Don't handle anything 
              blockFlag = Block.skip(inBuffer);         
          }
        }
        /*
         * The block extends the recorded data buffer. This can be an indicator for datapacket
         * corruption, but also lead to incomplete conversions in cases of prematurely finished Cube
         * files or files that are still open!
         */
        catch (BufferUnderflowException e) {
          // Back to the start of the block that did not fit. A position of 0 means the block would
          // not fit even into an empty 8 MB buffer, so no refill can help; what was indexed so far
          // is kept.
          inBuffer.reset();
          if (inBuffer.position() == 0) {
            log.warning("Impossible block length ("
                + StringUtils.toShortSiByteCount(inBuffer.limit()) + ") detected.");
            log.severe("Cube file '" + cubeFile.getName()
                + "' is corrupt! Trying to rescue/process as much data as "
                + "possible but result will be incomplete!");
          } else {
            // After compact() the unread bytes move to the buffer start. Adding the consumed count
            // to inOffset keeps inOffset + position() equal to the absolute file offset.
            inOffset += inBuffer.position();
            inBuffer.compact();
            // read() returns -1 only at end of file. Then parsing ends and the last sample tag is
            // added below.
            if (inChannel.read(inBuffer) != -1) {
              inBuffer.flip();
              continue;
            }
          }
  
          // Add block tag for the last remaining sample block
          BlockTag lastSampleBlock =
            new BlockTag(sampleNumber - 1, cubeFile, lastSampleOffset);
          traceIndex.add(lastSampleBlock);
          
          return this;
        }
      }
    } finally {
      // Close input/output channels
      FileUtils.flushClose(inChannel);      
      FileUtils.flushClose(inStream);
    }
  }
  
  /**
   * Sets this trace info's internal {@link BlockTag} index list to the given one.
   * 
   * @param newIndex
   *          The trace index to be used by this trace info object.
   */
  public void setIndex(List<BlockTag> newIndex) {
    if (newIndex == null)
      throw new IllegalArgumentException("");
    // The list is stored by reference, so later changes by the caller show up in this trace.
    this.traceIndex = newIndex;
  }
  
  /**
   * Returns the complete index of all the trace's blocks. This is the complete parsed sequential
   * list of all processed blocks beginning from the first indexed header/sample byte.
   * 
   * @return A list of pairs of all time tags and blocks found in the trace.
   */
  public List<BlockTag> getIndex() {
    assert traceIndex != null : "Uninitialized 'traceIndex'!";
    // Returns the live list, not a copy.
    return traceIndex;
  }
  
  /**
   * Returns the total number of (overwritten and recorded) time tags found inside this trace and it
   * index.
   * 
   * @return The number of bundled overwritten and recorded time tags.
   */
  public int getTimeTagCount() {
    // Linear scan over the whole index on every call.
    if (traceIndex == null)
      return 0;
    
    int count = 0;
    for (BlockTag tag : traceIndex)
      if (tag instanceof TimeTag)
        count++;
    
    return count;
  }
  
  /**
   * Returns the {@link BlockTag} object of the stored trace's first sample block. This value is
   * updated whenever a new trace segment is attached via {@link #append(File)} method.
   * 
   * @return The first valid {@link BlockTag} object.
   */
  public BlockTag getFirstSample() {
    if (this.traceIndex == null || this.traceIndex.size() == 0)
      return null;
    return this.traceIndex.get(0);
  }
  
  /**
   * Returns the {@link TimeTag} object of the calendar time of the stored trace's very first sample
   * block. This value is updated whenever a new trace segment is attached via {@link #append(File)}
   * method.
   * 
   * @return The first valid {@link TimeTag} object.
   */
  public TimeTag getFirstTimeTag() {
    // Returns the first TimeTag by position in the index. It may be a virtual tag set by
    // timetagFirstSample.
    if (this.traceIndex == null)
      return null;
    
    for (int i = 0; i < this.traceIndex.size(); i++)
      if (this.traceIndex.get(i) instanceof TimeTag)
        return (TimeTag) this.traceIndex.get(i);
    
    return null;
  }
  
  /**
   * Returns the latest {@link BlockTag} object of the stored trace's last sample block. This value
   * is updated whenever a new trace segment is attached via {@link #append(File)} method.
   * 
   * @return The latest valid {@link BlockTag} object.
   */
  public BlockTag getLastSample() {
    if (this.traceIndex == null || this.traceIndex.size() == 0)
      return null;
    
    return this.traceIndex.get(this.traceIndex.size() - 1);
  }
  
  /**
   * Returns the latest {@link TimeTag} object of the calendar time of the stored trace's very last
   * sample. This value is updated whenever a new trace segment is attached via {@link #append(File)}
   * method.
   * 
   * @return The last known {@link TimeTag} object.
   */
  public TimeTag getLastTimeTag() {
    // Searches from the end, so a virtual tag set by timetagLastSample is found first.
    assert this.traceIndex.size() > 0 : "No trace index available. " + "BlockTag list is empty!";
    
    for (int i = traceIndex.size() - 1; i >= 0; i--)
      if (traceIndex.get(i) instanceof TimeTag)
        return (TimeTag) traceIndex.get(i);
    
    return null;
  }
  
  /**
   * Replaces the calendar time of the trace's first overwritten time tag with an computed virtual
   * time tag. The used time span between this trace segments' first and second time tag is
   * approximated to a time span between the virtual and second time tag. The proportion of this
   * approximated time span to the number of samples between both tags is then used to step
   * backwards in time for the number of samples between trace's first time tag and the start of the
   * trace.
   * <p>
   * This is the correct and most accurate way of estimating the first time tag in the largest
   * majority of trace representations.
   * <p>
   * If this {@link TraceInfo} object contains no 'real' overwritten time tag, then this method will
   * do nothing and return <b>false</b> !
   * <p>
   * <b>CAUTION:</b> The passed <em>timePeriod</em> parameter must always span the space between the
   * first and last overwritten TAIP time tag found within this trace!
   * 
   * @param timePeriod
   *          The total time span between the first and the last time tag of this SEIS Cube trace.
   * @param numberOfTotalSamples
   *          The total number of uninterrupted samples within this SEIS Cube trace.
   * @return Whether this TraceInfo's first TimeTag has been revised.
   */
  public boolean timetagFirstSample(TimeSpan timePeriod, long numberOfTotalSamples) {
    assert traceIndex != null : "Trace index is not initialized!";
    
    if (timePeriod == null || timePeriod.isZeroLength())
      throw new IllegalArgumentException("No or zero length time span given. "
          + "Can't compute a sampling rate!");
      
    if (numberOfTotalSamples <= 0)
      throw new IllegalArgumentException("Invalid number of recorded samples given ("
          + numberOfTotalSamples + "). Can't compute a sampling rate!");
          
    BlockTag firstSample = getFirstSample();
    TimeTag firstTimeTag = getFirstTimeTag();
    
    if (firstSample == null || firstTimeTag == null)
      return false;
      
    // Nothing to estimate when the first sample already carries the first time tag.
    if (firstSample.equals(firstTimeTag))
      return false; // Abort
      
    // Compute time difference between first sample time and first time tag
    TimeSpan delta =
      TimeSpan.multiply(timePeriod, firstTimeTag.number() - firstSample.number()).divide(
        numberOfTotalSamples);
        
    // Calculate the first sample's virtual time tag
    TimeMoment timeOfFirstSample = TimeSpan.subtract(firstTimeTag.time(), delta);
    TimeTag newTimeTag =
      new VirtualTimeTag(firstSample.number(), firstSample.file(), firstSample.offset(),
        timeOfFirstSample);
        
    // The virtual tag replaces the first index entry in place. It keeps that entry's number, file
    // and offset, and getFirstTimeTag then returns it.
    this.traceIndex.set(0, (BlockTag) newTimeTag);
    return true;
  }
  
  /**
   * Replaces the calendar time of the trace's last overwritten time tag with an computed virtual
   * time tag. The used time span between this trace segments' last and second last time tag is
   * approximated to a time span between the virtual and second last time tag. The proportion of
   * this approximated time span to the number of samples between both tags is then used to step
   * forwards in time for the number of samples between trace's last time tag and the end of the
   * trace.
   * <p>
   * This is the correct and most accurate way of estimating the last time tag in the largest
   * majority of trace representations.
   * <p>
   * If this {@link TraceInfo} object contains no 'real' overwritten time tag, then this method will
   * do nothing and return <b>false</b> !
   * <p>
   * <b>CAUTION:</b> The passed <em>timePeriod</em> parameter must always span the space between the
   * first and last overwritten TAIP time tag found within this trace!
   * 
   * @param timePeriod
   *          The total time span between the first and the last time tag of this SEIS Cube trace.
   * @param numberOfTotalSamples
   *          The total number of uninterrupted samples within this SEIS Cube trace.
   * @return Whether this TraceInfo's last TimeTag has been revised.
   */
  public boolean timetagLastSample(TimeSpan timePeriod, long numberOfTotalSamples) {
    assert traceIndex != null : "Trace index is not initialized!";
    
    if (timePeriod == null || timePeriod.isZeroLength())
      throw new IllegalArgumentException("No or zero length time span given. "
          + "Can't compute a sampling rate!");
          
    if (numberOfTotalSamples <= 0)
      throw new IllegalArgumentException("Invalid number of recorded samples given ("
          + numberOfTotalSamples + "). Can't compute a sampling rate!");
          
    BlockTag lastSample = getLastSample();
    TimeTag lastTimeTag = getLastTimeTag();
    
    if (lastSample == null || lastTimeTag == null)
      return false;
      
    if (lastSample.equals(lastTimeTag))
      return false; // Abort
      
    // Compute time difference between last sample time and last time tag
    TimeSpan delta =
      TimeSpan.multiply(timePeriod, lastSample.number() - lastTimeTag.number()).divide(
        numberOfTotalSamples);
        
    // Calculate the last sample's virtual time tag
    TimeMoment timeOfLastSample = TimeSpan.add(lastTimeTag.time(), delta);
    TimeTag newTimeTag =
      new VirtualTimeTag(lastSample.number(), lastSample.file(), lastSample.offset(), timeOfLastSample);
      
    // Replaces the last index entry, which append always makes the last sample tag of the latest
    // file.
    this.traceIndex.set(this.traceIndex.size() - 1, (BlockTag) newTimeTag);
    return true;
  }
  
  /**
   * Computes the largest theoretical time window that can be covered by all the data indexed by
   * this {@link TraceInfo} object. This window is the period beginning with the very first sample
   * to the very last sample of the entire trace index.
   * <p>
   * The maximum time window estimated by this method is not meant to be taken as the absolute time
   * span between this trace's very first and very last sample, but rather the maximum time span
   * between the first and last known/reliable (GNSS/TAIP) time tags.<br>
   * <p>
   * {@link #timetagFirstSample(TimeSpan, long)} and {@link #timetagLastSample(TimeSpan, long)}
   * would correct these time tags, but might distort the correct absolute position of the very
   * first and last trace sample in time! (Depending on how accurate the recorder's real-time clock
   * is.)
   * 
   * @return A time window representing this trace's first and last calendar sample moment.
   * <b>null</b> if the first and last known time tag of the trace refer to the very same sample.
   */
  public TimeWindow getMaximumTimeWindow() {
    assert this.traceIndex.size() > 0 : "No trace index available. " + "BlockTag list is empty!";
    
    TimeTag start = this.getFirstTimeTag();
    TimeTag stop = this.getLastTimeTag();
    if (start == null || stop == null)
      return null;
      
    // A single time tag cannot span a window.
    if (start.equals(stop))
      return null;
      
    return new TimeWindow(start.time(), stop.time());
  }
  
  /**
   * Returns the last time tag at or before a certain point in time, provided that a later time tag
   * exists in this trace's index.
   * 
   * @param time
   *          The point of time.
   * @return The last time tag at or before <em>time</em>, or <b>null</b> if there is none or no
   * time tag after <em>time</em> follows.
   */
  @Deprecated
  @SuppressWarnings("unused")
  private BlockTag getSampleLocation(TimeMoment time) {
    assert this.traceIndex.size() > 0 : "No trace index available. " + "BlockTag list is empty!";

    TimeTag lastFix = null;
    
    // Scan forwards in the list of block tags to find the respective time ...
    for (BlockTag tag : traceIndex)
      if (tag instanceof TimeTag) {
        TimeTag gpsFix = (TimeTag) tag;
        // Returns null when every time tag lies at or before time.
        if (gpsFix.time().before(time) || gpsFix.time().equals(time))
          lastFix = gpsFix;
        else
          return (BlockTag) lastFix;
      }
    
    return null;
  }
  
  /**
   * Returns the last block tag before the approximate sample, based on this trace's sample time
   * information at this location. This method returns any block tag as long as its actual sample
   * number is less or equal to the provided/searched sample number and a block tag with a larger
   * sample number follows.
   * <p>
   * The datatype of the block tag being returned is identical to the type of the block tag at the
   * beginning of the actual sample block.
   * 
   * @param number
   *          The traversed samples to come as according the trace information
   * @return The last known/detected block tag before that sample, or <b>null</b> if no block tag
   * with a larger sample number follows.
   */
  @Deprecated
  @SuppressWarnings("unused")
  private BlockTag getSampleLocation(long number) {
    assert this.traceIndex.size() > 0 : "No trace index available. " + "BlockTag list is empty!";

    BlockTag result = null;
    
    // Scan forwards in the list of block tags to find the respective time ...
    for (BlockTag tag : traceIndex) {
      // Relies on ascending sample numbers. The result is the last tag at or below number, and
      // null if no higher-numbered tag follows.
      if (tag.number() > number)
        return result;
      result = tag;
    }
    
    return null;
  }
  
  /**
   * Computes and returns the approximate point in time, when this particular sample was recorded
   * based on the given time information found in this {@link TraceInfo TraceInfo's} internal
   * trace/sample block tag index. This time estimate will usually be surprisingly accurate, unless
   * the passed sample number is out of this trace's original reach or the recorder's real-time
   * internal clock was seriously fumbling during sampling.
   * <p>
   * If the relevant trace information cannot be found in the internal trace index (e.g., because
   * there are not enough time information within this trace), the return value is <b>null</b> .
   * 
   * @param number
   *          The sample number of which we want to estimate the recording time
   * @return The calendar time when the sample <em>number</em> was recorded.
   * Can be <b>null</b> if there was not enough relevant GNSS/TAIP information within the trace.
   */
  @Deprecated
  public TimeMoment getApproximateTimeAt(long number) {
    TimeTag left = null;
    TimeTag right = null;
    
    // Scan forwards in the list of block tags to find the respective time ...
    for (int i = 0; i < traceIndex.size(); i++)
      if (traceIndex.get(i) instanceof TimeTag)
        if (traceIndex.get(i).number() < number)
          left = (TimeTag) traceIndex.get(i);
        else if (traceIndex.get(i).number() == number)
          return ((TimeTag) traceIndex.get(i)).time();
        else
          break;
          
    if (left == null)
      return null;
    
    // Scan backwards in the list of time tag pairs to find the next one
    for (int i = traceIndex.size() - 1; i >= 0; i--)
      if (traceIndex.get(i) instanceof TimeTag)
        if (traceIndex.get(i).number() >= number)
          right = (TimeTag) traceIndex.get(i);
        else
          break;
          
    if (right == null)
      return null;
    
    // Example: left #100 at t, right #200 at t+1 s, number 150 gives t+0.5 s.
    TimeMoment time =
      TimeSpan.add(left.time(),
        TimeSpan.multiply(TimeSpan.diff(right.time(), left.time()),
          (double) (number - left.number()) / (right.number() - left.number())));
          
    return time;
  }
  
  /**
   * Returns the approximate zero-based sample number before the calendar time of a certain point
   * in time, based on this trace's time tag index information. This means that this index mostly
   * refers to the very last sample being recorded before the named point in time.
   * <p>
   * The estimation is generally carried out by simple (but very precise) triangulation between the
   * timely most distant overwritten and most distant recorded time tags to simulate an approximate
   * higher grade (pulse-per-second) GPS-receiver matching the desired moment in time.
   * 
   * @param time
   *          The point of time.
   * @param including
   *          Whether the result should refer to the most recent sample before the argument time
   * (<b>exclusive</b>; i.e., the returned integer refers to the sample before <em>time</em> ) or
   * the first sample after the argument time (<b>inclusive</b>; i.e., the returned integer refers
   * to the last sample before <em>time</em> ).
   * @return The received approximation for the zero-based ordinal number of the last sample before
   * the named moment in time.
   * @throws IllegalStateException
   *           if the trace information is insufficient.
   * @throws IndexOutOfBoundsException
   *           if the sample number is too large to be represented by a valid long type value.
   */
  public long getLastIndexBefore(TimeMoment time, boolean including) throws IllegalStateException,
      IndexOutOfBoundsException {
    assert time != null : "Argument 'time' must not be null.";
    assert this.traceIndex.size() > 0 : "No trace index available. " + "BlockTag list is empty!";
    
    TimeTag lastFix = null;
    
    // Scan forwards in the list of block tags to find the respective time ...
    for (int i = 0; i < traceIndex.size(); i++)
      if (traceIndex.get(i) instanceof TimeTag) {
        TimeTag tag = (TimeTag) traceIndex.get(i);
        // Times must rise along the index for these scans; append rejects time tags that go
        // backwards or repeat. The forward scan ends on the last tag at or before time, and the
        // backward scan on the first tag at or after it.
        if (tag.time().before(time) || tag.time().equals(time))
          lastFix = tag;
        else
          break;
      }
    if (lastFix == null)
      throw new IllegalStateException("Trace index contains not enough " + "time information!");
      
    TimeTag nextFix = null;
    
    // Scan backwards in the list of time tag pairs to find the next one
    for (int i = traceIndex.size() - 1; i >= 0; i--)
      if (traceIndex.get(i) instanceof TimeTag) {
        TimeTag tag = (TimeTag) traceIndex.get(i);
        if (tag.time().after(time) || tag.time().equals(time))
          nextFix = tag;
        else
          break;
      }
      
    if (nextFix == null)
      throw new IllegalStateException("Trace index contains not enough " + "time information!");
      
    // Both scans stop on the same tag only when time equals that tag's time exactly. Then no
    // interpolation is needed.
    if (lastFix.equals(nextFix)) {
      if (including)
        return lastFix.number(); // Inclusive
      else
        return lastFix.number() - 1; // Exclusive
    }
    
    // Linear interpolation between the surrounding time tags. Example: tags #100 at t and #200 at
    // t+1 s, with time t+0.25 s, give index 125.0.
    double index =
      (TimeSpan.divide(TimeSpan.diff(time, lastFix.time()),
        TimeSpan.diff(nextFix.time(), lastFix.time())))
          * (nextFix.number() - lastFix.number()) + lastFix.number();
          
    // The calculated index exceeds the capacity of the 'long' datatype
    if (index > Long.MAX_VALUE || index < Long.MIN_VALUE)
      throw new IndexOutOfBoundsException("Ordinal number of the last sample before " + "time "
          + time + " is #" + index + ", which cannot be " + "represented by a "
          + "'long' variable!");
    
    // Recalculate samples before the first time fix
    if (getFirstTimeTag().time().before(time))
      if (including || index != Math.ceil(index))
        return Math.round(Math.floor(index)); // Inclusive
      else
        return Math.round(Math.floor(index)) - 1; // Exclusive
    else if (including || index != Math.ceil(index))
      return Math.round(Math.floor(-index)); // Inclusive
    else
      return Math.round(Math.floor(-index)) - 1; // Exclusive
  }
  
  /**
   * Returns the approximate zero-based sample number after the time of a certain point 
   * in time, based on this trace's time tag index information.  This means that this index mostly
   * refers to the very first sample being recorded after the named point in time.
   * <p>
   * The estimation is generally carried out by simple (but very precise) triangulation between the
   * timely most distant overwritten and most distant recorded time tags to simulate an approximate
   * higher grade (pulse-per-second) GPS-receiver matching the desired moment in time.
   * 
   * @param time
   *          The point of time.
   * @param including
   *          Whether the result should refer to the most recent sample before the argument time
   * (<b>exclusive</b>; i.e., the returned integer refers to the sample before <em>time</em> ) or
   * the first sample after the argument time (<b>inclusive</b>; i.e., the returned integer refers
   * to the sample just after <em>time</em> ).
   * @return The received approximation for the zero-based ordinal number for the sample
   * right after the named moment in time.
   * @throws IllegalStateException
   *           if the trace information is insufficient.
   * @throws IndexOutOfBoundsException
   *           if the sample number is too large to be represented by a valid long type value.
   */
  public long getFirstIndexAfter(TimeMoment time, boolean including)
      throws IllegalStateException, IndexOutOfBoundsException {
    assert time != null : "Argument 'time' must not be null.";
    assert this.traceIndex.size() > 0 : "No trace index available. " + "BlockTag list is empty!";

    TimeTag lastFix = null;
    
    // Scan forwards in the list of block tags to find the respective time ...
    for (int i = 0; i < traceIndex.size(); i++)
      if (traceIndex.get(i) instanceof TimeTag) {
        TimeTag tag = (TimeTag) traceIndex.get(i);
        if (tag.time().before(time) || tag.time().equals(time))
          lastFix = tag;
        else
          break;
      }
    if (lastFix == null)
      throw new IllegalStateException("Trace index contains not enough " + "time information!");
      
    TimeTag nextFix = null;
    
    // Scan backwards in the list of time tag pairs to find the next one
    for (int i = traceIndex.size() - 1; i >= 0; i--)
      if (traceIndex.get(i) instanceof TimeTag) {
        TimeTag tag = (TimeTag) traceIndex.get(i);
        if (tag.time().after(time) || tag.time().equals(time))
          nextFix = tag;
        else
          break;
      }
      
    if (nextFix == null)
      throw new IllegalStateException("Trace index contains not enough " + "time information!");
      
    // An exact hit on a tag's time gives that tag's number when inclusive, and the next sample
    // when exclusive.
    if (lastFix.equals(nextFix)) {
      if (including)
        return lastFix.number(); // Inclusive
      else
        return lastFix.number() + 1; // Exclusive
    }
    
    double index =
      (TimeSpan.divide(TimeSpan.diff(time, lastFix.time()),
        TimeSpan.diff(nextFix.time(), lastFix.time())))
          * (nextFix.number() - lastFix.number()) + lastFix.number();
          
    // The calculated index exceeds the capacity of the 'long' datatype
    if (index > Long.MAX_VALUE || index < Long.MIN_VALUE)
      throw new IndexOutOfBoundsException("Ordinal number of the next sample after time "
          + time + " is #" + index + ", which cannot be represented by a 'long' variable!");
    
    // Recalculate samples before the first time fix
    if (getFirstTimeTag().time().before(time))
      if (including || index != Math.ceil(index))
        return Math.round(Math.ceil(index)); // Inclusive
      else
        return Math.round(Math.ceil(index)) + 1; // Exclusive
    else if (including || index != Math.ceil(index))
      return Math.round(Math.ceil(-index)); // Inclusive
    else
      return Math.round(Math.ceil(-index)) + 1; // Exclusive
  }
  
  /**
   * Returns the approximate sample number which was recorded closest to the named moment in time.
   * <p>
   * The estimation is generally carried out by simple (but very precise) triangulation between the
   * timely most distant overwritten and most distant recorded time tags to simulate an approximate
   * higher grade (pulse-per-second) GPS-receiver matching the desired moment in time.
   * 
   * @param time
   *          The point of time.
   * @return The received approximation for the zero-based ordinal number of the nearest sample
   * relative to the argument time.
   * @throws IllegalStateException
   *           if the trace information is insufficient.
   * @throws IndexOutOfBoundsException
   *           if the sample number is too large to be represented by a valid long type value.
   */
  public long getClosestIndex(TimeMoment time) throws IllegalStateException,
      IndexOutOfBoundsException {
    assert time != null : "Argument 'time' must not be null.";
    assert this.traceIndex.size() > 0 : "No trace index available. " + "BlockTag list is empty!";
    
    TimeTag lastFix = null;
    
    // Scan forwards in the list of block tags to find the respective time ...
    for (int i = 0; i < traceIndex.size(); i++)
      if (traceIndex.get(i) instanceof TimeTag) {
        TimeTag tag = (TimeTag) traceIndex.get(i);
        if (tag.time().before(time) || tag.time().equals(time))
          lastFix = tag;
        else
          break;
      }
    if (lastFix == null)
      throw new IllegalStateException("Trace index contains not enough " + "time information!");
      
    TimeTag nextFix = null;
    
    // Scan backwards in the list of time tag pairs to find the next one
    for (int i = traceIndex.size() - 1; i >= 0; i--)
      if (traceIndex.get(i) instanceof TimeTag) {
        TimeTag tag = (TimeTag) traceIndex.get(i);
        if (tag.time().after(time) || tag.time().equals(time))
          nextFix = tag;
        else
          break;
      }
      
    if (nextFix == null)
      throw new IllegalStateException("Trace index contains not enough " + "time information!");
      
    if (lastFix.equals(nextFix))
      return lastFix.number();
      
    double index =
      (TimeSpan.divide(TimeSpan.diff(time, lastFix.time()),
        TimeSpan.diff(nextFix.time(), lastFix.time())))
          * (nextFix.number() - lastFix.number()) + lastFix.number();
          
    // The calculated index exceeds the capacity of the 'long' datatype
    if (index > Long.MAX_VALUE || index < Long.MIN_VALUE)
      throw new IndexOutOfBoundsException("Ordinal number of the sample closest to time "
          + time + " is #" + index + ", which cannot be represented by a 'long' variable!");
    
    // Recalculate samples before the first time fix
    if (getFirstTimeTag().time().before(time))
      return Math.round(index);
    else
      return Math.round(-index);
  }
  
  /**
   * Returns the SEIS Cube's firmware version of this trace's first accessible header block.
   * 
   * @return The firmware version information. May return null!
   */
  public String getCubeFirmwareInfo() {
    assert traceHeader != null;
    return traceHeader.firmwareVersionInfo();
  }
  
  /**
   * Returns the experiment name as found in this trace's first accessible header block. 
   * 
   * @return The experiment name. May return null!
   */
  public String getExperimentName() {
    assert traceHeader != null;
    return traceHeader.experimentName();
  }
  
  /**
   * Returns the Cube name of this trace's first accessible header block.
   * 
   * @return The Cube name. May be null!
   */
  public String getCubeName() {
    assert traceHeader != null;
    return traceHeader.cubeName();
  }
  
  /**
   * Returns the gain setting as found in this trace's first accessible header block.
   * 
   * @return The gain setting configured in the recorder's config file.
   */
  public int getGainSetting() {
    assert traceHeader != null;
    return traceHeader.amplificationFactor();
  }
  
  /**
   * Returns the sampling period of this trace.
   * 
   * @return The time span between two consecutive samples.
   */
  public TimeSpan getSamplePeriod() {
    assert traceHeader != null;
      // Example: 100 samples per second give a period of 0.01 s.
      TimeSpan period =
        new TimeSpan.Builder().addSeconds(1.0 / traceHeader.sampleRate()).build();
    return period;
  }
  
  /**
   * Returns the number of samples per second of this trace as found in its header blocks.
   * 
   * @return The number of samples per second.
   */
  public int getSampleRate() {
    assert traceHeader != null;
    return traceHeader.sampleRate();
  }

  /**
   * Returns the number of channels converted per sample block.
   * 
   * @return The number of channels.
   */
  public int getNumberOfChannels() {
    assert traceHeader != null : "Uninitialized 'traceHeader' variable!";
    return traceHeader.numberOfChannels();
  }
  
  /**
   * Returns the total number of all trace samples found. This is the count of samples from the very
   * first sample, which has been parsed from the regarded file, to the last parsed sample block.
   * 
   * @return The number of the trace's samples.
   */
  public long getNumberOfSamples() {
    assert traceIndex != null : "Uninitialized 'traceIndex'!";
    if (traceIndex.size() == 0)
      return 0;
    
    // Counts the span of sample numbers, not the number of entries. Example: first #1000 and last
    // #1499 give 500.
    return traceIndex.get(traceIndex.size() - 1).number()
        - traceIndex.get(0).number() + 1;
  }
  
  @Override
  public String toString() {
    // Without a header no cube name is known, so a fixed text is returned.
    if (traceHeader == null)
      return "empty / no data";
    
    return "Cube '" + getCubeName() + "'" + ", last file segment '" + lastCubeFileNumber
        + "', time tags #" + getTimeTagCount() + ", samples #" + getNumberOfSamples();
  }
  
  /**
   * Uses the same three fields as equals, so equal objects hash alike.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (int) (lastCubeFileNumber ^ (lastCubeFileNumber >>> 32));
    result = prime * result + ((traceHeader == null) ? 0 : traceHeader.hashCode());
    result = prime * result + ((traceIndex == null) ? 0 : traceIndex.hashCode());
    return result;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof TraceInfo))
      return false;
    TraceInfo other = (TraceInfo) obj;
    if (lastCubeFileNumber != other.lastCubeFileNumber)
      return false;
    if (traceHeader == null) {
      if (other.traceHeader != null)
        return false;
    }
    else if (!traceHeader.equals(other.traceHeader))
      return false;
    if (traceIndex == null) {
      if (other.traceIndex != null)
        return false;
    }
    else if (!traceIndex.equals(other.traceIndex))
      return false;
    return true;
  }
  
  /**
   * Orders by cube name, then the first time tag, then the last time tag. Both traces need a
   * header and at least one time tag.
   */
  @Override
  public int compareTo(TraceInfo other) {
    if (other == null)
      throw new NullPointerException();
    if (!getCubeName().equals(other.getCubeName()))
      return getCubeName().compareTo(other.getCubeName());
    
    if (!getFirstTimeTag().time().equals(other.getFirstTimeTag().time()))
      return getFirstTimeTag().time().compareTo(other.getFirstTimeTag().time());
    
    return getLastTimeTag().time().compareTo(other.getLastTimeTag().time());
  }
  
}
