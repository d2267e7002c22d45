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
 * An instance of this class will contain all header information and an index over all trace data. 
 * It does not store the actual quake recordings, though.
 * TraceInfo is suitable for sorting those Cube file segments that actually contain data, that is.
 * 
 * TODO: implement a "cutting" function that removes all samples and blocks before a given sample number or time tag number
 * TODO: refactor into a container that has no state except for the header, tag index and the last file name
 * TODO: create a new class that contains the functionality of the current TraceInfo, i.e. tailored to the
 *       task of cutting, splitting and joining data traces.
 *
 */
public class TraceInfo implements Comparable<TraceInfo>, Serializable {
    
    /**
     * Instances of an older serialized form fail to deserialize unless this value is kept in step
     * with the fields.
     */
    private static final long serialVersionUID = 2L;
    
    /**
     * The size of the buffer used to read a Cube file.
     */
    private final static int FILE_BUFFER_SIZE = 8 * 1024 * 1024; // 8 MB
    
    /**
     * The permitted relative deviation of the number of samples between two PPS sample blocks
     * from the nominal sample rate.
     */
    private final static double PPS_TOLERANCE = 0.05;
    
    /**
     * A place to send log messages.
     */
    private static final Logger log = Logger.getLogger(TraceInfo.class.getName());
    
    
    
    /**
     * Header information about the cube file.
     */
    private HeaderBlock traceHeader = null;
    
    /**
     * Trace index listing all the relevant samples and time tags in the trace.
     */
    private List<BlockTag> traceIndex;
    
    /**
     * Number of the last Cube file segment we have data for.
     * This turns out to be useful when sorting Cube file segments.
     */
    private int lastCubeFileNumber = -1; // not a valid Cube file segment number
    
    
    
    /**
     * The default constructor. Just creates the empty list.
     */
    public TraceInfo() {
        // append() and the index queries rely on insertion order, and on get(i) and set(i) for the
        // first and last entries.
        this.traceIndex = new ArrayList<BlockTag>();
    }
   
    
    
    /**
     * Checks whether the candidate header represents the beginning of a data stream that
     * begins right after this trace.
     * @param candidate The file to test for.
     * @return {@code true} if the file continues this trace (or this trace is still empty), {@code false} otherwise.
     * @throws FileNotFoundException 
     */
    public boolean isContinuous(File candidate) throws FileNotFoundException {
        
        // an empty trace info object by definition appends 'seamlessly' to the candidate data stream
        if (this.traceHeader == null) {
            return true;
        }
        
        // read in and evaluate the header of the next file
        RandomAccessFile raf = null;
        try {
            
            // The file is opened read-only; a missing file throws FileNotFoundException before any
            // comparison.
            raf = new RandomAccessFile(candidate, "r");
            HeaderBlock fileHeader = CubeUtils.getHeader(raf);
            
            // An unreadable header counts as a break, not as an error.
            if (fileHeader == null) {
                return false;
            }
            
            // check the skipped file counter and the settings of both files
            return    this.traceHeader.cubeName().equals(fileHeader.cubeName())
                   && this.traceHeader.approxRecorderStartup().equals(fileHeader.approxRecorderStartup())
                   && this.traceHeader.enabledChannels() == fileHeader.enabledChannels()
                   && this.traceHeader.channelGains().equals(fileHeader.channelGains())
                   && (this.lastCubeFileNumber + 1) == fileHeader.fileNumber();
        
        } finally {
            
            FileUtils.flushClose(raf);
        }
    }
    
    /**
     * Appends the contents of the specified Cube file to this trace.
     * This procedure analyzes all Cube blocks found in the file and extracts the following information: 
     * <ul>
     *   <li>the first Cube header block found, which is assigned to this trace; any further header block
     *       must continue the trace, otherwise an error is raised</li>
     *   <li>all recorded time tags, together with their TAIP and delay blocks</li>
     *   <li>the first and the last sample block of the file</li>
     * </ul> 
     * @param next The data file to append to the current trace.
     * @return This trace.
     * @throws IllegalArgumentException If the given file is {@code null}.
     * @throws FileNotFoundException
     * @throws IntegrityException 
     */
    public TraceInfo append(File next) throws IllegalArgumentException, FileNotFoundException, IntegrityException, IOException {
        
        assert this.traceIndex != null : "Uninitialized 'traceIndex'!";
        
        if (next == null) {
            throw new IllegalArgumentException("Cube file argument must not be 'null'!");
        }
        
        // file position of the beginning of the buffer
        long streamOffset = 0;
        
        // stream to read the next cube file
        FileInputStream inStream = null;
        FileChannel inChannel = null;
        
        // Cube block instances that we create locally
        TaipBlock     taip = null;
        DelayBlock    delay = null;
        HeaderBlock header = null;
        
        // current sample and last pps time tag's sample numbers
        long sampleCounter = this.getNumberOfSamples();
        // These -1 values are per call, so a time tag is never completed with blocks from another
        // file. The first time tag block of each file passes -1 as its predecessor's sample number
        // and offset.
        long lastTtSampleNo = -1; // sample number belonging to the  last time tag fetched
        long lastTtOffset = -1;   // file offset of the last time tag fetched
        
        // position of the last sample (see below)
        long lastSampleOffset = -1;
        
        try {
            
            // Every block must fit into this 8 MB buffer; larger blocks are rejected below.
            ByteBuffer buffer = ByteBuffer.allocateDirect(FILE_BUFFER_SIZE);
            inStream = new FileInputStream(next);
            inChannel = inStream.getChannel();
            
            // read in the first chunk of data 
            inChannel.position(0);
            inChannel.read(buffer);
            buffer.flip();
            
            // whether the first sample block has already been indexed
            boolean sampleBlockFound = false;
            
            // Every read() and skip() returns the type byte of the following block. blockType
            // therefore always describes the block whose body starts at the buffer position. This
            // first get() is outside the underflow handler, so an empty file throws
            // BufferUnderflowException out of append().
            int blockType = buffer.get() & 0xff;
            assert blockType >= 128; // every block type has the most significant bit set
            
            while (true) {
                
                try {
                    
                    // The mark sits just after the block type byte, which was consumed by the
                    // previous read or skip. On underflow the buffer is reset here, and blockType
                    // is still held in the variable. After the refill the same switch case is
                    // entered again, so the block is parsed once more from its start.
                    buffer.mark();
                    
                    switch (blockType) {
                    
                        // Plain sample blocks only take part in the sample accounting after the
                        // switch.
                        case 128:
                        case 136: {
                            // plain sample blocks
                            break;
                        }
                        
                        // There is no break here on purpose: a 152 block is handled like a 144
                        // block, except that the time tag it completes uses a zero delay block.
                        // Any delay block read since the previous time tag is replaced.
                        case 152: {
                            
                            // we need a zero offset delay block that we can use to extend the recorded time tag block.
                            delay = RecordedTimeTag.DUMMY_ZERO_DELAY_BLOCK;
                        }
                        
                        case 144: {
                        
                            // Each time tag block completes the previous time tag, using the TAIP
                            // and delay blocks collected since then. A tag is only indexed when
                            // the next 144/152 block arrives, so the last time tag of each file
                            // never reaches the index. The FIR filter delay comes from the header
                            // of this file, so a 240 block must come before the first time tag in
                            // every appended file.
                            assert(header != null);
                            // the TAIP and delay blocks read so far belong to the previous time tag
                            RecordedTimeTag recTimeTag = RecordedTimeTag.newTag(lastTtSampleNo, next, lastTtOffset, taip, delay, header.firFilterDelay());
                            
                            // discard time tags that could not be constructed
                            if (recTimeTag != null) {
                                
                                // Two time tags in a stream cannot be temporally far away from each other
                                // for integrity reasons, so a time tag that lies more than the tolerance
                                // before the previous one breaks the trace.
                                TimeTag lastTimeTag = this.getLastTimeTag();
                                // Only backward jumps of more than one hour are rejected. Forward
                                // jumps and backward jumps up to one hour are indexed as they are.
                                // maxTolerance is never null here.
                                TimeSpan maxTolerance = TimeSpan.HOUR;
                                if (lastTimeTag != null
                                        && lastTimeTag.time().after(recTimeTag.time())
                                        && maxTolerance != null
                                        && TimeSpan.diff(recTimeTag.time(), lastTimeTag.time()).compareTo(maxTolerance) > 0) {
                                    
                                    throw new IntegrityException("The time tag at file position #" + recTimeTag.offset() + " claims to be recorded at " + recTimeTag.time()
                                                                 + ", which is " + TimeSpan.diff(recTimeTag.time(), lastTimeTag.time()) + " before (!) the previous time tag at " 
                                                                 + lastTimeTag.time() + ".");
                                }
                                
                                // add the new tag to the index
                                this.traceIndex.add(recTimeTag);
                            }
                            
                            // prepare for the next time tag
                            lastTtSampleNo = sampleCounter;
                            // This records the file position just after the type byte of the
                            // current time tag block, and the current sample number. The next
                            // 144/152 block uses them to build this tag.
                            lastTtOffset = streamOffset + buffer.position();
                            taip = null;
                            delay = null;
                            break;
                        } // end of 'record time tag' handling
                            
                        case 160: {
                        
                            assert traceHeader != null: "We need to have a header at this point (sample rate)!";
                            
                            // Only TAIP blocks that arrive about one second after the last PPS
                            // sample are kept. The sample count since the last time tag must lie
                            // within sampleRate * (1 +/- PPS_TOLERANCE); at 100 Hz that is 95 to
                            // 105 samples. Before the first time tag of a file, lastTtSampleNo is
                            // -1, so in any file after the first this test fails and the block is
                            // skipped.
                            if (sampleCounter - lastTtSampleNo > traceHeader.sampleRate() * (1 + PPS_TOLERANCE) ||
                                sampleCounter - lastTtSampleNo < traceHeader.sampleRate() * (1 - PPS_TOLERANCE)) {
                                
                                taip = null;
                                // Clearing taip also drops an earlier TAIP block accepted in the
                                // same PPS interval.
                                blockType = Block.skip(buffer);
                                log.fine("Unexpected number of samples between the current  TAIP block and the previous PPS sample block. (Found " + (sampleCounter - lastTtSampleNo) + " samples instead of " + traceHeader.sampleRate() + " samples.) Skipping  TAIP block in the vicinity of file '" + next.getName() + "' sample #" + sampleCounter + "!");
                            
                            } else {
                            
                                // read in the TAIP block
                                taip = new TaipBlock();
                                blockType = taip.read(buffer);
                            }
                            
                            // continue bypasses the sample accounting, so TAIP, delay, event,
                            // header and unknown blocks never increase sampleCounter.
                            continue;
                        } // end of 'TAIP message' handling
                        
                        case 176:
                        case 177: {
                            
                            assert traceHeader != null: "We need to have a header at this point (sample rate)!";
                            
                            // This is the same +/- 5 % window as for TAIP blocks, e.g. 95 to 105
                            // samples at 100 Hz. A delay block outside it is skipped and its value
                            // dropped.
                            if (sampleCounter - lastTtSampleNo > traceHeader.sampleRate() * (1 + PPS_TOLERANCE) ||
                                sampleCounter - lastTtSampleNo < traceHeader.sampleRate() * (1 - PPS_TOLERANCE)) {
                                
                                delay = null;
                                blockType = Block.skip(buffer);
                                log.fine("Unexpected number of samples between the current delay block and the previous PPS sample block. (Found " + (sampleCounter - lastTtSampleNo) + " samples instead of " + traceHeader.sampleRate() + " samples.) Skipping delay block in the vicinity of file '" + next.getName() + "' sample #" + sampleCounter + "!");
                            
                            } else {
                            
                                // read in the delay block
                                delay = new DelayBlock(blockType);
                                blockType = delay.read(buffer);
                            }
                            
                            continue;
                        } // end of 'delay' handling
                        
                        case 192: {
                            
                            SystemEventBlock eventBlock = new SystemEventBlock();
                            blockType = eventBlock.read(buffer);
                            // A ring buffer overrun means samples are missing inside the file, and
                            // sample numbering would no longer match time. The whole append is
                            // aborted instead.
                            if (eventBlock.ringBufferOverrunIsOn() == true) {
                                throw new IntegrityException("Detected a \"ring buffer overflow\" error at file offset #" + (streamOffset + buffer.position()) + ". Approximately " + eventBlock.numberOfMissingSamples() + " samples are missing!");
                            }
                            continue;
                        } // end of 'event' handling
                    
                        case 240: {
                            
                            // parse the header
                            header = new HeaderBlock();
                            blockType = header.read(buffer);
                            
                            // check whether the header has been read out properly
                            if (header.isPartiallyRead()) {
                            
                                throw new IntegrityException("The Cube header block found at offset #" + (streamOffset + buffer.position()) + " is corrupt or incomplete! At least one mandatory header field is missing! Did you by any chance use non-ASCII characters in the 'Config.txt' file? Maybe for the experiment name?");
                            }
                            
                            /* The first header block initializes this trace. Every further header block
                             * must continue the trace, otherwise an error is raised.
                             */
                            if (this.traceHeader == null) {
                                
                                // we have to fill the variable now
                                this.traceHeader = header;
                                // The first header accepted fixes the cube name, startup time,
                                // channels and gains that all later headers are compared with. Its
                                // sampleRate also drives the PPS checks above.
                                this.lastCubeFileNumber = header.fileNumber();
                            
                            } else {
                                
                                // These criteria must match those in isContinuous(). Otherwise a
                                // file accepted there is rejected here. The file number must grow
                                // by exactly one, so appending the same file twice or skipping a
                                // segment throws.
                                if (    this.traceHeader.cubeName().equals(header.cubeName())
                                     && this.traceHeader.approxRecorderStartup().equals(header.approxRecorderStartup())
                                     && this.traceHeader.enabledChannels() == header.enabledChannels()
                                     && this.traceHeader.channelGains().equals(header.channelGains())
                                     && (this.lastCubeFileNumber + 1) == header.fileNumber()) {
                                    
                                    // seems to be ok
                                    this.lastCubeFileNumber = header.fileNumber();
                                    
                                } else {
                                    
                                    // traceHeader and lastCubeFileNumber are left unchanged. The
                                    // tags indexed so far from this file remain, as described at
                                    // the finally block.
                                    throw new IntegrityException("An additional Cube header block indicating a discontinuity in the trace was found at offset #" + (streamOffset + buffer.position()) + ".");
                                }
                            }
                            
                            continue;
                        } // end of 'Cube header' handling
                        
                        default: {
                            
                            // Unknown block types are skipped without being counted as samples or
                            // indexed.
                            blockType = Block.skip(buffer);
                            continue;
                        }
                            
                    } // end of switch
                    
                    // in the case of the first sample, create a block tag for it
                    if (!sampleBlockFound) {
                        
                        // sampleBlockFound is local to this call, so each appended file
                        // contributes its own start tag. Together with the end tag from the
                        // finally block, the index holds, per file, the start tag, the time tags
                        // and the end tag.
                        BlockTag startTag = new BlockTag(sampleCounter, next, streamOffset + buffer.position());
                        this.traceIndex.add(startTag);
                        sampleBlockFound = true;
                    }
                    
                    // remember the position of the last sample
                    lastSampleOffset = streamOffset + buffer.position();
                    
                    // skip the sample data
                    blockType = Block.skip(buffer);
                    
                    // one more sample block successfully read
                    sampleCounter++;
                    
                } catch (BufferUnderflowException bue) {
                    
                    // The current block reaches beyond the end of the buffer, so go back
                    // to its beginning and refill the buffer.
                    buffer.reset();
                    
                    // a block that does not fit into the whole buffer can never be read
                    if (buffer.position() == 0) {
                        throw new IntegrityException("Cube block is larger than the read buffer (" + StringUtils.toShortSiByteCount(buffer.limit()) + ")!");
                    }
                    
                    // streamOffset always holds the file offset of buffer index 0. compact() moves
                    // the bytes from the mark onward to the start, so the offset advances by
                    // exactly the discarded prefix. Every recorded offset (streamOffset +
                    // position) is therefore the file position just after a block's type byte.
                    streamOffset += buffer.position();
                    
                    // keep the unread rest of the buffer and read in the next chunk of the cube file
                    buffer.compact();

                    // stop if there is no more data
                    if (inChannel.read(buffer) == -1) {
                        
                        // nothing left in our data file, give up and return
                        return this;
                    }
                    
                    // The loop leaves only through the return on end of file or through an
                    // exception. Bytes of an incomplete last block that remain in the buffer at
                    // end of file are never indexed.
                    buffer.flip();
                }
            }
            
        } finally {
            
            // This also runs when an IntegrityException or I/O error aborts the file. The tags
            // already added, the header and the file number stay in this trace, plus an end tag
            // for the last complete sample block. Example: samples 1000..1999 read before a ring
            // buffer overrun leave an end tag numbered 1999.
            if (lastSampleOffset >= 0) {
                
                // Append a tag indicating the last sample block regardless of the actual presence of any trailing time tags.
                // If the last tag is a recorded time tag with the last sample in the recording, there will be two indexes of the last sample.
                BlockTag endTag = new BlockTag(sampleCounter - 1, next, lastSampleOffset);
                this.traceIndex.add(endTag);
            }
            
            // The channel is closed before the stream it was obtained from.
            FileUtils.flushClose(inChannel);
            FileUtils.flushClose(inStream);
        }
    }
    
    /**
     * Trace index listing all the relevant samples and time tags in the trace.
     * @return The trace index list itself.
     */
    public List<BlockTag> getIndex() {
        
        // The live list is returned, so changes by the caller alter this trace and its hash code.
        assert this.traceIndex != null : "Uninitialized 'traceIndex'!";
        return this.traceIndex;
    }
    
    /**
     * Use this method to change the (time) index related to this trace.
     * @param newIndex the new block offset index.
     */
    public void setIndex(List<BlockTag> newIndex) {
        
        if (newIndex == null) {
            
            throw new IllegalArgumentException("Thd new tag index must not be 'null'.");
        }
        
        // The given list is stored itself; later appends and timetag calls modify the caller's
        // list.
        this.traceIndex = newIndex;
    }
    
    /**
     * Returns the number of time tags in the {@link #getIndex() index}.
     * @return The number of time tags, or zero if there is no index.
     */
    public int getTimeTagCount() {
        
        // The index is scanned linearly on every call.
        if (this.traceIndex == null) {
            return 0;
        }
        
        int result = 0;
        for (BlockTag tag: this.traceIndex) {
            if (tag instanceof TimeTag) {
                result++;
            }
        }
        
        return result;
    }
    
    
    /**
     * Returns the block tag of the first sample in the trace.
     * @return A block tag pointing to the first sample recorded.
     */
    public BlockTag getFirstSample() {
        
        // Entry 0 is the start tag of the first appended file, or its virtual replacement.
        if (this.traceIndex == null || this.traceIndex.isEmpty()) {
            return null;
        } else {
            return this.traceIndex.get(0);
        }
    }
    
    /**
     * Returns the first time tag in the trace.
     * Note that it cannot be guaranteed that there will be a time tag near the beginning of the trace
     * @return The first time tag in the trace or {@code null} if the data set does not contain any time tag.
     */
    public TimeTag getFirstTimeTag() {
        
        if (this.traceIndex == null) {
            return null;
        }
        
        for (BlockTag tag: this.traceIndex) {
            if (tag instanceof TimeTag) {
                return (TimeTag) tag;
            }
        }
        
        return null;
    }
    
    /**
     * Returns the block tag of the last sample in the trace.
     * @return A block tag pointing to the last sample recorded.
     */
    public BlockTag getLastSample() {
   
        // The last entry is normally the end tag added by append(), which may share its sample
        // number with a time tag.
        if (this.traceIndex == null || this.traceIndex.isEmpty()) {
            return null;
        } else {
            return this.traceIndex.get(this.traceIndex.size() - 1);
        }
    }
    
    /**
     * Returns the last time tag in the trace.
     * Note that it cannot be guaranteed that there will be a time tag near the end of the trace.
     * @return The last time tag in the trace or {@code null} if the data set does not contain any time tag.
     */
    public TimeTag getLastTimeTag() {
        
        // With assertions disabled, an empty index returns null.
        assert (!this.traceIndex.isEmpty()) : "No trace index available. BlockTag list is empty!";
        
        for (int i = this.traceIndex.size() - 1 ; i >= 0; i--) {
            if (this.traceIndex.get(i) instanceof TimeTag) {
                return (TimeTag) this.traceIndex.get(i);
            }
        }
        
        return null;

    }
    
    /**
     * Timetags a sample block at the very beginning of a trace and returns {@code true}.
     * If the trace already starts with a time tag block, then this operation has no effect and {@code false} is returned.
     * 
     * That feature is not intended to replace real time tag blocks, though.
     * As the time stamps created in that way cannot be entirely correct, the method is a bit picky regarding its deployment.
     * 
     * @param period The overall time period covered by the data file taken as a whole.
     * @param samples The total number of samples in the data file taken as a whole.
     * @return {@code true} if the action succeeded.
     * @throws IllegalArgumentException If the length of the time period is zero or if the number of samples is less than one.
     */
    public boolean timetagFirstSample(TimeSpan period, long samples) {
        
        assert this.traceIndex != null : "Trace index is not initialized!";
        
        if (period == null || period.isZeroLength()) {
            throw new IllegalArgumentException("No or zero length time span given. Can't compute a sampling rate!");
        }
        
        if (samples <= 0) {
            throw new IllegalArgumentException("Invalid number of recorded samples given (" + samples + "). Can't compute a sampling rate!");
        }
        
        BlockTag startTag = this.getFirstSample();
        TimeTag firstTag = this.getFirstTimeTag();
        
        if (startTag == null || firstTag == null) {
            return false;
        }
        
        if (startTag.equals(firstTag)) {
            return false;
        }
        
        // extrapolate the time of the first sample back from the first time tag
        TimeSpan offset = TimeSpan.multiply(period, firstTag.number() - startTag.number()).divide(samples);
        // Example: period 10 s, samples 1000 and the first time tag at sample 250 give 10 s * 250
        // / 1000 = 2.5 s before that tag.
        TimeMoment approxFirstTime = TimeSpan.subtract(firstTag.time(), offset);
        
        TimeTag newFirstTag = new VirtualTimeTag(startTag.number(), startTag.file(), startTag.offset(), approxFirstTime);
        // After this, getFirstTimeTag() returns the virtual tag, so later interpolation starts
        // from the estimated time.
        this.traceIndex.set(0, (BlockTag) newFirstTag);
        
        return true;
    }
    
    /**
     * Timetags a sample block at the very end of a trace and returns {@code true}.
     * If the trace already end with a time tag block, then this operation has no effect and {@code false} is returned.
     * 
     * That feature is not intended to replace real time tag blocks, though.
     * As the time stamps created in that way cannot be entirely correct, the method is a bit picky regarding its deployment.
     * 
     * @param period The overall time period covered by the data file taken as a whole.
     * @param samples The total number of samples in the data file taken as a whole.
     * @return {@code true} if the action succeeded.
     * @throws IllegalArgumentException If the length of the time period is zero or if the number of samples is less than one.
     */
    public boolean timetagLastSample(TimeSpan period, long samples) {
        
        assert this.traceIndex != null : "Trace index is not initialized!";
        
        if (period == null || period.isZeroLength()) {
            throw new IllegalArgumentException("No or zero length time span given. Can't compute a sampling rate!");
        }
        
        if (samples <= 0) {
            throw new IllegalArgumentException("Invalid number of recorded samples given (" + samples + "). Can't compute a sampling rate!");
        }
        
        BlockTag endTag = this.getLastSample();
        TimeTag lastTag = this.getLastTimeTag();
        
        if (endTag == null || lastTag == null) {
            return false;
        }
        
        if (endTag.equals(lastTag)) {
            return false;
        }
        
        // compute the time of the last sample as the time of the last PPS plus the number of samples until the last sample times the sample interval 
        TimeSpan offset = TimeSpan.multiply(period, endTag.number() - lastTag.number()).divide(samples);
        // Example: period 10 s, samples 1000, last time tag at sample 4000 and last sample 4099
        // give 1 s after that tag.
        TimeMoment approxLastTime = TimeSpan.add(lastTag.time(), offset);
        
        TimeTag newLastTag = new VirtualTimeTag(endTag.number(), endTag.file(), endTag.offset(), approxLastTime);
        // The end tag is replaced, so getLastSample() and getLastTimeTag() both return the virtual
        // tag afterwards.
        this.traceIndex.set(this.traceIndex.size() - 1, (BlockTag) newLastTag);
        
        return true;
    }
    
    /**
     * Returns the time window spanning this whole trace, i.e from the {@link #getFirstTimeTag() first} to 
     * the following {@link #getLastTimeTag() last} time tag.
     * @return the time window from the first to the last time tag, or {@code null} if there are not two distinct time tags
     */
    public TimeWindow getMaximumTimeWindow() {
        
        // A single time tag gives no window, because start and stop would be the same tag.
        assert (!this.traceIndex.isEmpty()) : "No trace index available. BlockTag list is empty!";
        
        TimeTag start = this.getFirstTimeTag();
        TimeTag stop  = this.getLastTimeTag();
        
        if (start == null || stop == null) {
            return null;
        }
        
        if(start.equals(stop)) {
            return null;
        }
        
        return new TimeWindow(start.time(), stop.time());
    }
    
    /**
     * Returns the {@link BlockTag} representing the last time tag at or before the given time.
     * @param time the time to look for
     * @return a block tag representing that location in the data stream 
     *         or {@code null} if there is no time tag after the given time
     */
    @Deprecated
    private BlockTag getSampleLocation(TimeMoment time) {
        
        // The result is null when the first time tag already lies after the time. It is also null
        // when no time tag lies after it, even if an earlier one matched.
        assert (!this.traceIndex.isEmpty()) : "No trace index available. BlockTag list is empty!";
        
        TimeTag lastFix = null;
        for (BlockTag tag: this.traceIndex) {
            
            // only take time tags into account
            if (tag instanceof TimeTag) {
                
                TimeTag gpsFix = (TimeTag) tag;
                
                // we cannot interpolate backwards
                if (gpsFix.time().before(time) || gpsFix.time().equals(time)) {
                    
                    lastFix = gpsFix;
                    
                } else {
                    
                    return (BlockTag) lastFix;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Returns the {@link BlockTag} representing the last sample or time tag at or before the given number.
     * @param number the number of the sample to look for
     * @return a block tag representing that location in the data stream
     *         or {@code null} if there is no tag after the given number
     */
    @Deprecated
    private BlockTag getSampleLocation(long number) {
        
        // The result is null when the index has no tag with a larger sample number, even if
        // earlier tags matched.
        assert (!this.traceIndex.isEmpty()) : "No trace index available. BlockTag list is empty!";
        
        BlockTag lastTag = null;
        for (BlockTag tag: this.traceIndex) {
            
            // we cannot interpolate backwards
            if (tag.number() <= number) {
                
                lastTag = tag;
            }
            else {
                
                return lastTag;
            }
        }
        
        return null;
    }
    
    /**
     * Returns the approximate time when the given sample was recorded.
     * 
     * Implementation note: The implementation uses linear interpolation based on the sample (not message!)
     * number between the last time tag before and the last time tag of the trailing run of time tags
     * at or after the given sample.
     * 
     * @param number The ordinal number of the sample to interpolate.
     * @return The approximate time the given sample was recorded, or {@code null} if there is no time tag
     *         before or none at or after the given sample.
     */
    public TimeMoment getApproximateTimeAt(long number) {
        
        // Example: time tags at sample 0 (t = 0 s) and sample 1000 (t = 10 s) give t = 2.5 s for
        // sample 250. A tag exactly at the sample returns its time directly. The divisor is never
        // zero, because first lies before the sample and last at or after it.
        TimeTag first = null;
        TimeTag last = null;
        
        // find the last time tag with a sample number smaller than the given number
        for (BlockTag tag: this.traceIndex) {
        
            if (tag instanceof TimeTag == false) {
                continue;
            }
            
            if (tag.number() < number) {
                
                first = (TimeTag) tag;
                
            } else if (tag.number() == number) {
                
                return ((TimeTag)tag).time();
            
            } else { // tag.number() > number
            
                break;
            }
        }
        
        // no time tag before the given sample
        if (first == null) {
            return null;
        }
        
        /*
         *  Search from the end for the earliest time tag of the trailing run of time tags
         *  at or after the given sample.
         */
        for (int i = this.traceIndex.size() - 1 ; i >= 0 ; i--) {

            if (this.traceIndex.get(i) instanceof TimeTag == false) {
                continue;
            }
            
            // The scan runs back from the end of the index and stops at the first time tag below
            // the sample. last ends up as the earliest tag of that trailing run.
            if (this.traceIndex.get(i).number() >= number) {
            
                last = (TimeTag) this.traceIndex.get(i);
            
            } else { // tag.number() < number
            
                break;
            }
        }
        
        // no time tag after the given sample
        if (last == null) {
            return null;
        }
        
        // linear interpolation
        return TimeSpan.add(first.time(), TimeSpan.multiply(TimeSpan.diff(last.time(), first.time()), (double) (number - first.number()) / (last.number() - first.number())));
    }
    
    /**
     * Returns the index of the last data record before (including if specified) the given time.
     * TODO write unit test for this method
     * @param time The time specifier.
     * @param including Whether the return value must be smaller than (soft search) or smaller or equal to (soft search) the given time argument.
     * @return The index of the last sample that lies before (hard search) or before or on (soft search) the given time. 
     *         The index is counted from the beginning of the data trace on. (The first sample in the trace has index 0.) 
     *         The index may be negative if the given time lies before the first data record available in data set.
     * @throws IllegalStateException If there are not enough {@link TimeTag}s available in the trace index
     *                               to do the fitting.
     * @throws IndexOutOfBoundsException If the computed index cannot be represented by a {@code long}.
     */
    public long getLastIndexBefore(TimeMoment time, boolean including) throws IllegalStateException, IndexOutOfBoundsException {
        
        assert time != null : "Argument 'time' must not be null.";
        assert (!this.traceIndex.isEmpty()) : "No trace index available. BlockTag list is empty!";
        
        TimeTag lastFix = null;
        TimeTag nextFix = null;
        double index = 0;
        
        // find the last time tag that precedes (or equals) the time argument given
        for (BlockTag blockTag: this.traceIndex) {
            
            // only take time tags into account
            if (blockTag instanceof TimeTag == false) {
                continue;
            }
            
            TimeTag tag = (TimeTag) blockTag;
            
            // The forward scan stops at the first later tag, so lastFix is the last tag of the
            // leading run at or before the time.
            if (tag.time().before(time) || tag.time().equals(time)) {
                
                lastFix = tag;
                
            } else {
                
                break;
            }
        }
        
        // there were only time tags after the time argument given,
        // hence we cannot interpolate it
        if (lastFix == null) {
            throw new IllegalStateException("Trace index contains not enough time information!");
        }
        
        // search from the end for the earliest time tag of the trailing run of time tags at or after the time argument
        for (int i = this.traceIndex.size() - 1 ; i >= 0 ; i--) {

            if (this.traceIndex.get(i) instanceof TimeTag) {
            
                TimeTag tag = (TimeTag) this.traceIndex.get(i);
                
                if (tag.time().after(time) || tag.time().equals(time)) {
                    
                    nextFix = tag;
                    
                } else {
                    
                    break;
                }
            }
        }
        
        if (nextFix == null) {
            throw new IllegalStateException("Trace index contains not enough time information!");
        }
        
        // the time argument coincides with a time tag
        if (lastFix.equals(nextFix)) {
            
            // With one tag both at and after the time, that tag's sample is the answer: inclusive
            // returns it, exclusive returns the one before.
            if (including) {
                
                return lastFix.number();
                
            } else {
                
                return lastFix.number() - 1;
            }
        }  
        
        // compute the index of before: linear interpolation of the index from the time difference
        index = TimeSpan.divide(TimeSpan.diff(time, lastFix.time()), TimeSpan.diff(nextFix.time(), lastFix.time())) * (nextFix.number() - lastFix.number()) + lastFix.number();

        // check whether that index spans within a 64 bit definition
        if (index > Long.MAX_VALUE || index < Long.MIN_VALUE) {
            throw new IndexOutOfBoundsException("Ordinal number of the last sample before time " + time + " is #" + index + ", which cannot be represented by a 'long' variable!");
        }

        // 'including' means 'nextFix' in (hard search) or not in (soft search) the result set
        // Direction of timeline matters.
        // TODO: whether this separation is necessary at all needs to be checked!
        if (this.getFirstTimeTag().time().before(time)) {
            
            // index = (time - lastFix.time) / (nextFix.time - lastFix.time) * (sample difference)
            // + lastFix.number. Example: tags at sample 0 (0 s) and 1000 (10 s) with time 2.5 s
            // give 250.0. That returns 249 when exclusive and 250 when inclusive; 250.4 returns
            // 250 either way.
            if (including == false && index == Math.ceil(index)) {

                return Math.round(Math.floor(index)) - 1;
            
            } else {
                
                return Math.round(Math.floor(index));
            }
            
        } else {
            
            if (including == false && index == Math.ceil(index)) {

                return Math.round(Math.floor(-index)) - 1;
            
            } else {
                
                return Math.round(Math.floor(-index));
            }
            
        }
    }
    
    /**
     * Returns the index of the first data record after (including if specified) the given time.
     * @param time The time specifier.
     * @param including Whether the return value must be greater than (soft search) or 
     *                  greater or equal to (hard search) the given time argument.
     * @return The index of the first sample that lies after (hard search) or after or on (soft search) the given time. 
     *         The index is counted from the beginning of the data trace on. (The first sample in the trace has index 0.)
     *         The index may be negative if the given time lies before the first data record available in data set.
     * @throws IllegalStateException If there are not enough time tags available in the trace index to do the fitting.
     * @throws IndexOutOfBoundsException If the computed index cannot be represented by a {@code long}.
     */
    public long getFirstIndexAfter(TimeMoment time, boolean including) throws IllegalStateException, IndexOutOfBoundsException {
        
        assert time != null : "Argument 'time' must not be null.";
        assert (!this.traceIndex.isEmpty()) : "No trace index available. BlockTag list is empty!";
        
        TimeTag lastFix = null;
        TimeTag nextFix = null;
        double index = 0;
        
        // find the last time tag that precedes (or equals) the time argument given
        for (BlockTag blockTag: this.traceIndex) {
            
            // only take time tags into account
            if (blockTag instanceof TimeTag == false) {
                continue;
            }
            
            TimeTag tag = (TimeTag) blockTag;
            
            if (tag.time().before(time) || tag.time().equals(time)) {
                
                lastFix = tag;
                
            } else {
            
                break;
            }
        }
        
        // there were only time tags after the time argument given,
        // hence we cannot interpolate it
        if (lastFix == null) {
            throw new IllegalStateException("Trace index contains not enough time information!");
        }
        
        // search from the end for the earliest time tag of the trailing run of time tags at or after the time argument
        for (int i = this.traceIndex.size() - 1 ; i >= 0 ; i--) {

            if (this.traceIndex.get(i) instanceof TimeTag) {
                
                TimeTag tag = (TimeTag) this.traceIndex.get(i);
                
                if (tag.time().after(time) || tag.time().equals(time)) {
                    
                    nextFix = tag;
                    
                } else {
                    
                    break;
                }
            }
        }
        
        if (nextFix == null) {
            throw new IllegalStateException("Trace index contains not enough time information!");
        }
        
        // the time argument coincides with a time tag
        if (lastFix.equals(nextFix)) {
            
            // A tag exactly at the time returns its sample when inclusive, and the next sample
            // otherwise.
            if (including) {
                
                return lastFix.number();
                
            } else {
                
                return lastFix.number() + 1;
            }
        }
        
        // compute the approximate index: linear interpolation of the index from the time difference
        index = TimeSpan.divide(TimeSpan.diff(time, lastFix.time()), TimeSpan.diff(nextFix.time(), lastFix.time())) * (nextFix.number() - lastFix.number()) + lastFix.number();
        
        // check whether that index spans within a 64 bit definition
        if (index > Long.MAX_VALUE || index < Long.MIN_VALUE) {
            throw new IndexOutOfBoundsException("Ordinal number of the next sample after time " + time + " is #" + index + ", which cannot be represented by a 'long' variable!");
        }

        // 'including' means 'nextFix' in (hard search) or not in (soft search) the result set
        // Direction of timeline matters.
        // TODO: whether this separation is necessary at all needs to be checked!
        if (this.getFirstTimeTag().time().before(time)) {
            
            // Ceil rounds up to the next sample. Example: 250.2 returns 251 either way, while an
            // exact 250.0 returns 251 when exclusive and 250 when inclusive.
            if (including == false && index == Math.ceil(index)) {

                return Math.round(Math.ceil(index)) + 1;
            
            } else {

                return Math.round(Math.ceil(index));
            }
            
        } else {
            
            if (including == false && index == Math.ceil(index)) {
                
                return Math.round(Math.ceil(-index)) + 1;

            } else {

                return Math.round(Math.ceil(-index));
            }
            
        }
    }
    
    /**
     * Returns the index of the data record closest to the given time.
     * @param time The time specifier.
     * @return The index of the sample closest in time to the given time argument. 
     *         The index is counted from the beginning of the data trace on. (The first sample in the trace has index 0.)
     *         The index may be negative if the given time lies before the first data record available in data set.
     * @throws IllegalStateException If there are not enough time tags available in the trace index to do the fitting.
     * @throws IndexOutOfBoundsException If the computed index cannot be represented by a {@code long}.
     */
    public long getClosestIndex(TimeMoment time) throws IllegalStateException, IndexOutOfBoundsException {
        
        assert time != null : "Argument 'time' must not be null.";
        assert (!this.traceIndex.isEmpty()) : "No trace index available. BlockTag list is empty!";
        
        TimeTag lastFix = null;
        TimeTag nextFix = null;
        double index = 0;
        
        // find the last time tag that precedes (or equals) the time argument given
        for (BlockTag blockTag: this.traceIndex) {
            
            // only take time tags into account
            if (blockTag instanceof TimeTag == false) {
                continue;
            }
            
            TimeTag tag = (TimeTag) blockTag;
            
            if (tag.time().before(time) || tag.time().equals(time)) {
                
                lastFix = tag;
                
            } else {
            
                break;
            }
        }
        
        // there were only time tags after the time argument given,
        // hence we cannot interpolate it
        if (lastFix == null) {
            throw new IllegalStateException("Trace index contains not enough time information!");
        }
        
        // search from the end for the earliest time tag of the trailing run of time tags at or after the time argument
        for (int i = this.traceIndex.size() - 1 ; i >= 0 ; i--) {

            if (this.traceIndex.get(i) instanceof TimeTag) {
                
                TimeTag tag = (TimeTag) this.traceIndex.get(i);
                
                if (tag.time().after(time) || tag.time().equals(time)) {
                    
                    nextFix = tag;
                    
                } else {
                    
                    break;
                }
            }
        }
        
        if (nextFix == null) {
            throw new IllegalStateException("Trace index contains not enough time information!");
        }
        
        // the time argument coincides with a time tag
        if (lastFix.equals(nextFix)) {
            
            // An exact match with a time tag returns its sample without interpolation.
            return lastFix.number();
        }
        
        // compute the approximate index: linear interpolation of the index from the time difference
        index = TimeSpan.divide(TimeSpan.diff(time, lastFix.time()), TimeSpan.diff(nextFix.time(), lastFix.time())) * (nextFix.number() - lastFix.number()) + lastFix.number();
        
        // check whether that index spans within a 64 bit definition
        if (index > Long.MAX_VALUE || index < Long.MIN_VALUE) {
            throw new IndexOutOfBoundsException("Ordinal number of the sample closest to time " + time + " is #" + index + ", which cannot be represented by a 'long' variable!");
        }

        // Direction of timeline matters.
        if (this.getFirstTimeTag().time().before(time)) {
            
            // Math.round() rounds halves up. Example: 250.5 returns 251 and 250.49 returns 250.
            return Math.round(index);
            
        } else {
            
            return Math.round(-index);
        }
    }
    
    
    /**
     * @return For more details see the {@link #traceHeader variable description} and {@link HeaderBlock#firmwareVersionInfo()}.
     */
    public String getCubeFirmwareInfo() {
        
        // The header getters need at least one appended file with a header. With assertions
        // disabled, an empty trace throws a NullPointerException instead.
        assert(this.traceHeader != null);
        return this.traceHeader.firmwareVersionInfo();
    }
    
    /**
     * @return For more details see the {@link #traceHeader variable description} and {@link HeaderBlock#experimentName()}.
     */
    public String getExperimentName() {
        
        assert(this.traceHeader != null);
        return this.traceHeader.experimentName();
    }
    
    /**
     * @return For more details see the {@link #traceHeader variable description} and {@link HeaderBlock#cubeName()}.
     */
    public String getCubeName() {
        
        assert(this.traceHeader != null);
        return this.traceHeader.cubeName();
    }
    
    /**
     * @return For more details see the {@link #traceHeader variable description} and {@link de.melrorio.gipp.common.seis.cube.HeaderBlock#wnroCorrection()}.
     */
    public TimeSpan getWnroCorrection() {
        
        assert(this.traceHeader != null);
        return this.traceHeader.wnroCorrection();
    }
    
    /**
     * @return For more details also see the {@link #traceHeader variable description} and the {@link HeaderBlock#channelGains()}.
     */
    public List<Integer> getGainSetting() {
        
        assert(this.traceHeader != null);
        return this.traceHeader.channelGains();
    }
    
    /**
     * @return A time span representing the nominal sampling interval.
     */
    public TimeSpan getSamplePeriod() {
        
        assert(this.traceHeader != null);
        // Example: 100 Hz gives a period of 0.01 s.
        return new TimeSpan.Builder().addSeconds(1.0 / this.traceHeader.sampleRate()).build();
    }
    
    /**
     * @return The sampling rate read from the Cube data header.
     */
    public int getSampleRate() {
        
        assert(this.traceHeader != null);
        return this.traceHeader.sampleRate();
    }
    
    /**
     * @return The number of enabled channels as read from the Cube data header.
     */
    public int getNumberOfChannels() {
        
        assert this.traceHeader != null : "Uninitialized 'traceHeader' variable!";
        return this.traceHeader.enabledChannels();
    }
    
    /**
     * @return The number of samples from the first to the last sample in the data trace inclusive. Gaps are not considered at all.
     */
    public long getNumberOfSamples() {
        
        assert this.traceIndex != null : "Uninitialized 'traceIndex'!";
        
        if (this.traceIndex.isEmpty()) {
            return 0;
        }
        
        // Gaps are ignored: with a first tag at 0 and an end tag at 1999 this gives 2000, even if
        // samples are missing between them.
        return this.traceIndex.get(this.traceIndex.size() - 1).number() - this.traceIndex.get(0).number() + 1;
    }
    
    
    
    @Override
    public String toString() {
        
        if (this.traceHeader == null) {
            
            return "empty / no data";
        
        } else {
        
            // Only header data and counts are printed, not the index entries.
            return "Cube '" + this.getCubeName() + "', last file segment '" + this.lastCubeFileNumber + "', time tags #" + this.getTimeTagCount() + ", samples #" + this.getNumberOfSamples();
        }
    }
    
    
    
    @Override
    public int hashCode() {
        
        final int prime = 31;
        int result = 1;
        // The hash covers the mutable header, index and file number. A trace that is appended to
        // or re-indexed while in a hash-based collection can no longer be found there.
        result = prime * result + this.lastCubeFileNumber;
        result = prime * result + ((this.traceHeader == null) ? 0 : this.traceHeader.hashCode());
        result = prime * result + ((this.traceIndex == null) ? 0 : this.traceIndex.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if ((obj instanceof TraceInfo) == false) {
            return false;
        }
        
        TraceInfo other = (TraceInfo) obj;
        if (this.lastCubeFileNumber != other.lastCubeFileNumber) {
            return false;
        }
        if (this.traceHeader == null) {

            if (other.traceHeader != null) {
                return false;
            }
            
        } else if (this.traceHeader.equals(other.traceHeader) == false) {
            return false;
        }
        
        if (this.traceIndex == null) {

            if (other.traceIndex != null) {
                return false;
            }
            
        } else {
            // List equality is order-sensitive, so the same tags in another order make traces
            // unequal.
            return this.traceIndex.equals(other.traceIndex);
        }
        
        return true;
    }
    
    /**
     * Compares this trace information object with another.
     * @return The result of the case-sensitive comparison of the Cube names in both traces; if these are equal,
     *         the result of comparing the times of the first time tags, and if these are equal as well,
     *         the result of comparing the times of the last time tags.
     */
    @Override
    public int compareTo(TraceInfo other) {
        
        // This follows the Comparable contract, which requires a NullPointerException for null.
        if (other == null) {
            throw new NullPointerException();
        }
        
        // first compare the cube names, even when the first sample of one trace comes before the other
        if (this.getCubeName().equals(other.getCubeName()) == false) {
            
            // Different cubes sort by name first, so traces of one cube stay together regardless
            // of their times.
            return this.getCubeName().compareTo(other.getCubeName());
        }
        
        // then compare the time of the first time tag
        if (this.getFirstTimeTag().time().equals(other.getFirstTimeTag().time()) == false) {
            
            // Both traces need a header and at least one time tag. Otherwise getCubeName() or
            // getFirstTimeTag().time() fails. A zero result only means equal names and first and
            // last tag times, not that equals() is true.
            return this.getFirstTimeTag().time().compareTo(other.getFirstTimeTag().time());
        }
        
        // finally compare the time of the last time tag
        return this.getLastTimeTag().time().compareTo(other.getLastTimeTag().time());
    }

}
