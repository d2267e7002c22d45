package de.melrorio.gipp.common.seis.miniseed;

import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.seis.EquallySpacedTimeSeries;
import de.melrorio.gipp.common.seis.TraceWriter;
import de.melrorio.gipp.common.seis.cube.BlockTag;
import de.melrorio.gipp.common.seis.cube.TraceInfo;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeWindow;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * Buffers samples per channel, encodes them into miniSEED records, and writes each channel to its
 * own stream. With an output directory, a new file begins at every split time.
 */
public class MiniseedTraceWriter extends TraceWriter
{
  /**
   * Encoding during append keeps this many samples unencoded in each channel buffer.
   */
  private static final int SAMPLE_BUFFER_LIMIT = 10000;
  /**
   * Buffered records are written until this many remain, so the last record stays available for
   * continuing the sequence number and compression.
   */
  private static final int RECORD_BUFFER_LOW = 1;
  /**
   * Writing of buffered records is triggered once this many records have accumulated.
   */
  private static final int RECORD_BUFFER_HIGH = 64;

  private static final Logger log = Logger.getLogger(MiniseedTraceWriter.class.getName());

  private boolean isClosed;

  private final List<EquallySpacedTimeSeries> sampleBufferList;
  private final List<SortedSet<Record>> recordBufferList;
  private final List<OutputStream> outputStreamList;

  private final List<String> stationIdList;
  private final List<String> channelIdList;
  private final List<String> networkIdList;
  private final List<String> locationIdList;

  /** Time window to cut time series to if they overlap with this window, else nothing is written */
  private final TimeWindow timeWindow;

  /**
   * next file starts at this time and in front of this time [start, end), all written data go to the same file if no
   * nextFileTime is specified nextFileTime is set to infinity
   */
  private TimeMoment nextFileTime;

  /**
   * time of splits (for example points in time when a four channel cube begins) usually date boundaries (using typical
   *  parameters generateDayFileTimes() and timeWindow), but requests from an EventServer can also contain times when
   * the data recording cube switched from one station to the next one
   */
  private final LinkedList<TimeMoment> splitTimes;

  /** Output directory, or 'null' if this writer writes to the console */
  private final File outputDir;

  /**
   * if true this is the expected behavior: overwrite files (there should actually occur no "file already exists"
   * message) if false files aren't overwritten, instead a new file is created with a counter in it
   */
  private final boolean forceOverwrite;

  /**
   * A value of 0 or less here, or null for the two fields below, means buffered records are not
   * recoded for that aspect.
   */
  private int outputRecordSize;

  private ByteOrder outputByteOrder;

  private EncodingFormat outputCodec;

  /**
   * Returns a sorted list of TimeMoments that denotes when a new miniSEED file begins using the file header start
   * time of a cube file as the starting point and ending at the starting time of the following cube file
   */
  public static LinkedList<TimeMoment> generateCubeFileTimes(TraceInfo cubeTrace)
  {
    LinkedList<TimeMoment> result = new LinkedList<>();

    File currentFile = null;
    for (BlockTag tag : cubeTrace.getIndex())
    {
      // Files are compared by reference, so a new entry starts whenever the tag returns a
      // different File object than the previous tag.
      if (currentFile != tag.file())
      {
        TimeMoment time = cubeTrace.getApproximateTimeAt(tag.number());
        // A file whose start time cannot be determined contributes no split time.
        if (time != null)
        {
          result.add(time);
        }
        currentFile = tag.file();
      }
    }
    return result;
  }


  /**
   * Returns the file reference for this miniSEED record.
   *
   *
   * @param record data record
   */


  private File getFilename( Record record )
  {
    String temp = record.getStationId();
    String stationId;
    if (temp == null || temp.length() == 0)
    {
      stationId = "xyz";
    }
    else
    {
      stationId = temp.toLowerCase();
    }
    temp = record.getChannelId();
    String channelId;
    if (temp == null || temp.length() == 0)
    {
      channelId = "xyz";
    }
    else if (temp.matches("^p\\d$"))
    {
      channelId = "pri" + temp.charAt(1);
    }
    else if (temp.matches("^s\\d$"))
    {
      channelId = "sec" + temp.charAt(1);
    }
    else
    {
      channelId = temp.toLowerCase();
    }
    String timeStamp = record.getStartTime().toMinimalString();
    int copyCount = 0;
    // Example name: station "abc", a time stamp and channel "pri3" give "abc<stamp>.pri3". A copy
    // is named "abc<stamp>.1.pri3".
    File outPath = new File(outputDir, stationId + timeStamp + "." + channelId);
    if (this.forceOverwrite)
    {
      if (outPath.exists())
      {
        log.warning("The file \"" + outPath.getPath() + "\" already exists and will be overwritten!");
      }
    }
    else
    {
      // Counts upward until an unused name is found. The chosen file does not exist yet when the
      // stream is opened.
      while (outPath.exists())
      {
        log.warning("The file \"" + outPath.getName() + "\" already exists!");
        outPath = new File(outputDir, stationId + timeStamp + "." + (++copyCount) + "." + channelId);
      }
    }
    return outPath;
  }

  /**
   * Encodes data samples in the sample buffer of the specified channel into miniSEED data records and appends them to respective record buffer. Stops before
   * additional data values would exceed the specified number of values (if any). Almost all samples in the buffer will
   * be removed, only a few samples of the last recording portion may remain (possibly zero) samples).
   *
   * @param channel recording channel index (zero-based)
   * @param limit if positive, this number of samples remains in the buffer
   * @throws IntegrityException if building the miniSEED records fails - this should not happen for default input
   * @throws IOException
   */
  private void encodeSampleBuffer(int channel, int limit) throws IntegrityException, IOException
  {
    assert channel >= 0 : "Channel number must be a small positive integer!";
    assert channel < this.sampleBufferList.size() : "This recording channel does not exist!";

    // abort, if buffer is empty
    if (this.sampleBufferList.get(channel) == null || this.sampleBufferList.get(channel).getNumberOfSamples() == 0)
    {
      return;
    }

    // assert, that there is only one sample(!) per time
    assert this.sampleBufferList.get(channel).getNumberOfChannels() == 1 : "Expected a time series with exactly one channel!";

    int index = 0;
    // Records are built while more than 'limit' samples are still unencoded. A record may consume
    // past that threshold, so fewer than 'limit' samples can remain. Example: with 25000 buffered
    // samples and a limit of 10000, encoding stops once index reaches 15000 or more.
    while (this.sampleBufferList.get(channel).getNumberOfSamples() - limit > index)
    {
      int sequenceNumber;
      double lastValue;
      if (this.recordBufferList.get(channel).size() > 0)
      {
        // The sequence number and the last value continue from the highest buffered record. This
        // is why writes leave RECORD_BUFFER_LOW records in the buffer: it lets the next record
        // continue both the numbering and the difference compression.
        sequenceNumber = this.recordBufferList.get(channel).last().getSequenceNumber() + 1;
        lastValue = this.recordBufferList.get(channel).last().lastSampleValue();

        // The miniSEED sequence number field holds six digits, so numbering wraps from 999999 back
        // to 1.
        if (sequenceNumber <= 0 || sequenceNumber >= 1000000)
        {
          // Start over
          sequenceNumber = 1;
        }
      }
      else
      {
        sequenceNumber = 1;
        // With no previous record, difference compression starts from 0.0.
        lastValue = 0.0; // Required for STEIM compression
      }

      // Save a new miniSEED record to the record buffer (sequence number and station properties)
      Record record = new Record(this.outputRecordSize, this.outputByteOrder, this.outputCodec, true);
      record.setSequenceNumber(sequenceNumber);

      record.setStationId(this.stationIdList.get(channel));
      record.setChannelId(this.channelIdList.get(channel));
      record.setNetworkId(this.networkIdList.get(channel));
      record.setLocationId(this.locationIdList.get(channel));
      record.setSamplePeriod(this.sampleBufferList.get(channel).getSamplePeriod().getSeconds());
      record.setStartTime(this.sampleBufferList.get(channel).getSampleAtIndex(index).getTime());
      // putSampleData returns the number of samples it consumed, and the index advances by exactly
      // that amount.
      index += record.putSampleData(this.sampleBufferList.get(channel).getValuesOfChannel(0), index, lastValue);

      // A record that takes no samples would leave the index unchanged and the loop would never
      // end, so this case aborts instead.
      if (record.getSampleCount() <= 0)
      {
        throw new MiniseedException("Failed to inject samples into miniSEED record!");
      }

      this.recordBufferList.get(channel).add(record);

      // if there are enough records to expect linear decrease of miniSEED file size, write them
      if (this.recordBufferList.get(channel).size() > RECORD_BUFFER_HIGH)
      {
        this.writeRecordBuffer(channel, RECORD_BUFFER_LOW, false);
      }
    }

    // Unencoded samples are rebuilt as a new series starting at the time of the first sample not
    // yet used. A negative count means a record claimed more samples than the buffer held.
    int remainingSampleCount = this.sampleBufferList.get(channel).getNumberOfSamples() - index;
    if (remainingSampleCount > 0)
    {
      double[] values = new double[remainingSampleCount];
      System.arraycopy(this.sampleBufferList.get(channel).getValuesOfChannel(0), index, values, 0, remainingSampleCount);
      this.sampleBufferList.set(channel, new EquallySpacedTimeSeries(this.sampleBufferList.get(channel).getTimeAtIndex(index),
                                                                     this.sampleBufferList.get(channel).getSamplePeriod(), new double[][] { values }));
    }
    else if (remainingSampleCount == 0)
    {
      // A null buffer counts as empty for the early return at the top of this method.
      this.sampleBufferList.set(channel, null);
    }
    else {
      throw new ArrayIndexOutOfBoundsException(remainingSampleCount + " samples (!) remain in the sample buffer of channel #"
                                               + channel + "?!?");
    }
  }

  /**
   * Writes part of the data record buffer of one recording channel to console/file, stops as soon as less than the specified number of data
   * records remain in the buffer.
   *
   *
   * @param channel recording channel index (zero-based)
   * @param remaining number of data records that should remain in the buffer
   * @param reencode should re-encoding be forced?
   * @throws IntegrityException if re-encoding a data record buffer failed
   * @throws IOException if the file cannot be opened or written
   */
  private void writeRecordBuffer( int channel, int remaining, boolean reencode )
    throws IntegrityException, IOException
  {
    assert channel >= 0 : "Channel number must be a small positive integer!";
    assert channel < this.sampleBufferList.size() : "This recording channel does not exist!";
    assert remaining >= 0 : "The argument 'remaining' must be non-negative!";

    if (this.recordBufferList.get(channel).size() == 0)
    {
      return;
    }

    // if compression algorithm of at least one record differs from the one of the others, recode all
    this.reencodeRecordBuffer(channel, reencode);

    // open the output stream if necessary
    if (this.outputStreamList.get(channel) == null)
    {
      if (this.outputDir == null)
      {
        this.outputStreamList.set(channel, new BufferedOutputStream(System.out));
        log.fine("(Re-)opening console for writing miniSEED data");
      }
      else
      {
        // The file name comes from the first buffered record, which sets the station, the channel
        // and the start time in the name.
        File mseedFile = this.getFilename(this.recordBufferList.get(channel).first());
        this.outputStreamList.set(channel, new FileOutputStream(mseedFile));
        log.info("Writing to file '" + mseedFile.getName() + "'");
      }
    }

    // write records in ascending order (guaranteed by the TreeSet) until there are less than the specified number of them in the internal buffer
    while (this.recordBufferList.get(channel).size() > remaining)
    {
      Record record = this.recordBufferList.get(channel).first();
      record.write(this.outputStreamList.get(channel));
      // The record is removed only after a successful write, so a record whose write throws stays
      // buffered.
      this.recordBufferList.get(channel).remove(record);
    }
  }

  /**
   * Recodes all data records in the record buffer of the specified channel to compression format, record size, and
   * byte order of the data records in this miniSEED writer. Does nothing if all records to not deviate in any
   * aspect from the format specified for this writer.
   *
   * @param channel recording channel index (zero-based)
   * @param encodingForced if true, encoding will be unconditionally triggered
   */
  private void reencodeRecordBuffer(int channel, boolean encodingForced)
  {
    assert channel >= 0 : "Channel number must be a small positive integer!";
    assert channel < this.sampleBufferList.size() : "This recording channel does not exist!";
    assert this.recordBufferList.get(channel) != null : "The record buffer of channel #" + channel + " is 'null'!";

    if (this.recordBufferList.get(channel).size() == 0)
    {
      return; // simply skip empty record buffers
    }

    // check if at least one record must be recoded
    boolean encodingRequired = false;
    for (Record record : this.recordBufferList.get(channel))
    {
      // A null codec, a null byte order or a non-positive size disables the comparison for that
      // aspect.
      if ((this.outputCodec != null && this.outputCodec != record.getCodec()) ||
          (this.outputByteOrder != null &&  this.outputByteOrder != record.getByteOrder()) ||
          (this.outputRecordSize > 0 && this.outputRecordSize != record.size())
          )
      {
        // compression algorithm of this record differs -> record buffer must be recoded
        encodingRequired = true;
        break;
      }
    }

    if(encodingForced || encodingRequired)
    {
      Trace before = new Trace(this.recordBufferList.get(channel));
      Trace after = before.recode(this.outputRecordSize, this.outputByteOrder, this.outputCodec, null);
      // The whole set is replaced by the recoded records.
      this.recordBufferList.set(channel, after.getAllRecords());
    }
  }

  /**
   * Creates a new TraceWriter endpoint that writes all miniSEED records to a StdOut or some other (already open)
   * stream.
   * The time window of this writer is set to [LONG_AGO, FAR_FUTURE). This is the default value to use if no time
   * window restriction is appropriate.
   *
   * @param outStream the OutputStream to which the miniSEED data should be written
   * @param stationId the station id field to be used by all outgoing records
   * @param channelId the channel id field to be used by all outgoing records
   * @param networkId the network id field to be used by all outgoing records
   * @param locationID the location id field to be used by all outgoing records
   * @return a new 'TraceWriter' that writes the miniSEED data to the given stream.
   */
  static public MiniseedTraceWriter newStreamWriter( OutputStream outStream,
                                                     String stationId,
                                                     String channelId,
                                                     String networkId,
                                                     String locationID )
   {
     TimeWindow largeWindow = new TimeWindow ( TimeMoment.LONG_AGO, TimeMoment.FAR_FUTURE );
     final int numberOfChannels = 1;
     ArrayList<String> stationIds = new ArrayList<>( numberOfChannels );
     ArrayList<String> channelIds = new ArrayList<>( numberOfChannels );
     ArrayList<String> networkIds = new ArrayList<>( numberOfChannels );
     ArrayList<String> locationIds = new ArrayList<>( numberOfChannels );
     // Placeholder ids are used when an argument is null.
     stationIds.add( stationId != null ? stationId : "GIPP" );
     channelIds.add( channelId != null ? channelId : "EX1" );
     networkIds.add( networkId != null ? networkId : "SY" );
     locationIds.add( locationID != null ? locationID : "" );

     // 4096 byte records with STEIM_1 compression
     MiniseedTraceWriter writer = new MiniseedTraceWriter ( null, false, largeWindow, null, numberOfChannels, stationIds, channelIds,
       networkIds, locationIds, 4096, ByteOrder.nativeOrder(), EncodingFormat.STEIM_1 );

     // Without outStream, outputDir is also null, so the console is opened lazily on the first
     // write.
     if ( outStream != null )
     {
       writer.outputStreamList.set( 0, outStream );
       // Only file output ever splits, so clearing the split times here mainly keeps nextFileTime
       // from blocking the skip loop in append.
       writer.nextFileTime = TimeMoment.MAX_VALUE; // prevents any negative effects of automatic actions
       writer.splitTimes.clear( ); // prevents any negative effects of automatic actions
     }
     return writer;
   }

  /**
   * Creates a new TraceWriter endpoint with properties similar to an existing miniSEED record: station, channel,
   * network and location ids, record size, byte order and encoding are taken from the record.
   * The time window of this writer is set to [LONG_AGO, FAR_FUTURE). This is the default value to use if no
   * time window restriction is appropriate.
   *
   * @param miniseedRecord miniSEED record that shall act as template
   * @param outputDir the directory where the output file(s) are placed
   * @param forceOverwrite if -- unexpectedly -- a file already exists, the file is overwritten -- while focing overwrite is
   *   unexpected default behavior, it unveils potential issues with file name generation.
   * @return a new 'TraceWriter' that writes the miniSEED data.
   */
  static public MiniseedTraceWriter newFromMiniseed( Record miniseedRecord, File outputDir, boolean forceOverwrite )
  {
    if (miniseedRecord == null )
    {
      throw new IllegalArgumentException("MiniSEED record argument must not be 'null'!");
    }

    TimeWindow largeWindow = new TimeWindow ( TimeMoment.LONG_AGO, TimeMoment.FAR_FUTURE );
    final int numberOfChannels = 1;
    ArrayList<String> stationIds = new ArrayList<>( numberOfChannels );
    ArrayList<String> channelIds = new ArrayList<>( numberOfChannels );
    ArrayList<String> networkIds = new ArrayList<>( numberOfChannels );
    ArrayList<String> locationIds = new ArrayList<>( numberOfChannels );
    stationIds.add( miniseedRecord.getStationId() );
    channelIds.add( miniseedRecord.getChannelId() );
    networkIds.add( miniseedRecord.getNetworkId() );
    locationIds.add( miniseedRecord.getLocationId() );

    // record size, byte order and compression are copied from the template record
    return new MiniseedTraceWriter ( outputDir, forceOverwrite, largeWindow, null, numberOfChannels, stationIds, channelIds,
        networkIds, locationIds, miniseedRecord.size(), miniseedRecord.getByteOrder(), miniseedRecord.getCodec() );
  }

  /**
   * Creates a new TraceWriter endpoint with properties similar to a cube trace. This TraceWriter will create one
   * file for each day of the requested time window.
   *
   * @param cubeTraceInfo information about a particular trace in the cube
   * @param outputDir where to output the miniSEED results
   * @param forceOverwrite if -- unexpectedly -- a file already exists, the file is overwritten -- while focing overwrite is
   *   unexpected default behavior, it unveils potential issues with file name generation.
   * @param requestWindow the requested time window of the miniSEED results
   * @return a new 'TraceWriter' that writes the miniSEED data.
   */
  static public MiniseedTraceWriter newFromCube( TraceInfo cubeTraceInfo, File outputDir, boolean forceOverwrite,
    TimeWindow requestWindow )
  {
    if (cubeTraceInfo == null)
    {
      throw new IllegalArgumentException("Cube trace info argument must not be 'null'!");
    }
    if (requestWindow == null)
    {
      throw new IllegalArgumentException("Request window argument must not be 'null'!");
    }

    final int numberOfChannels = cubeTraceInfo.getNumberOfChannels();
    assert numberOfChannels > 0 : "Impossible number of recording channels (" + numberOfChannels + ").";

    ArrayList<String> stationIds = new ArrayList<>( numberOfChannels );
    ArrayList<String> channelIds = new ArrayList<>( numberOfChannels );
    ArrayList<String> networkIds = new ArrayList<>( numberOfChannels );
    ArrayList<String> locationIds = new ArrayList<>( numberOfChannels );

    for (int channel = 0; channel < numberOfChannels; ++channel)
    {
      // Pads or cuts the name to exactly five characters: "AB" becomes "AB   " and "ABCDEFG"
      // becomes "ABCDE".
      stationIds.add( (cubeTraceInfo.getCubeName() + "     ").substring( 0, 5 ) ); // fill till 5 characters
      // Pads or cuts to three characters: channel 0 gives "p0 " and channel 12 gives "p12".
      channelIds.add( ("p" + channel + "   ").substring( 0, 3 ) ); // fill till 3 characters
      networkIds.add( "" );
      locationIds.add( "" );
    }

    LinkedList<TimeMoment> startFilesAtList = generateDayFileTimes(requestWindow);

    // 4096 byte records with STEIM_1 compression
    return new MiniseedTraceWriter ( outputDir, forceOverwrite, requestWindow, startFilesAtList, numberOfChannels, stationIds, channelIds,
        networkIds, locationIds, 4096, ByteOrder.nativeOrder(), EncodingFormat.STEIM_1 );
  }

  /** Private constructor, use one of the static factory methods. */
  private MiniseedTraceWriter ( File outputDir, boolean forceOverwrite, TimeWindow requestWindow,
    LinkedList<TimeMoment> splitTimes, int numberOfChannels, List<String> stationIds, List<String> channelIds,
    List<String> networkIds, List<String> locationIds, int recordSize, ByteOrder recordByteOrder, EncodingFormat recordEncoding )
  {
    assert numberOfChannels > 0 : "Number of channels to write must be positive.";
    assert stationIds.size() == numberOfChannels : "Unexpected number miniSEED station ids.";
    assert channelIds.size() == numberOfChannels : "Unexpected number miniSEED channel ids.";
    assert networkIds.size() == numberOfChannels : "Unexpected number miniSEED network ids.";
    assert locationIds.size() == numberOfChannels : "Unexpected number miniSEED location ids.";

    // The per-channel lists are parallel: index i always refers to recording channel i. Streams
    // and sample buffers start as null and are created lazily.
    this.outputStreamList = new ArrayList<>( numberOfChannels );
    this.recordBufferList = new ArrayList<>( numberOfChannels );
    this.sampleBufferList = new ArrayList<>( numberOfChannels );
    for (int channel = 0; channel < numberOfChannels; ++channel)
    {
      this.outputStreamList.add( null );
      this.recordBufferList.add( new TreeSet<Record>() );
      this.sampleBufferList.add( null );
    }

    // The id lists are kept by reference.
    this.stationIdList = stationIds;
    this.channelIdList = channelIds;
    this.networkIdList = networkIds;
    this.locationIdList = locationIds;

    if (requestWindow != null)
    {
      this.timeWindow = requestWindow;
    }
    else
    {
      this.timeWindow = new TimeWindow ( TimeMoment.LONG_AGO, TimeMoment.FAR_FUTURE );
    }

    if (splitTimes != null)
    {
      // The list is kept, not copied, and split times are polled from it, so the caller's list is
      // emptied as writing proceeds.
      this.splitTimes = splitTimes;
    }
    else
    {
      this.splitTimes = new LinkedList<>( );
    }
    if (this.splitTimes.size() > 0)
    {
      // The earliest split time becomes the first boundary, and the rest stay queued in order.
      this.nextFileTime = this.splitTimes.poll();
    }
    else
    {
      this.nextFileTime = TimeMoment.MAX_VALUE;
    }

    this.outputDir = outputDir;
    this.forceOverwrite = forceOverwrite;
    this.isClosed = false;

    // format used to encode outgoing records
    this.outputRecordSize = recordSize;
    this.outputByteOrder = recordByteOrder;
    this.outputCodec = recordEncoding;
  }

  /**
   * Flushes the remaining contents of the sample and record buffers, but keeps the result streams open. You must
   * call 'close()' to close the associated output stream(s) after calling this method.
   *
   * @throws IOException if the final result cannot be flushed to disk or if a resource is closed too early
   */
  public void flush() throws IOException
  {
    assert this.outputStreamList != null : "The list with the associated output streams was never initialized!";

    // If this writer is already closed, skip this call
    if (this.isClosed)
    {
      return; // silently ignore
    }

    // Write all remaining samples and records from the buffers and flush the stream(s)
    for (int channel = 0; channel < this.outputStreamList.size(); ++channel)
    {
      // A limit of 0 encodes every buffered sample, and a remaining count of 0 writes every
      // record. Afterwards both buffers are empty, so the next encoded record restarts at sequence
      // number 1 with a previous value of 0.0.
      this.encodeSampleBuffer(channel, 0);
      this.writeRecordBuffer(channel, 0, false);
      if (this.outputStreamList.get(channel) != null)
      {
        this.outputStreamList.get(channel).flush( );
      }
    }
  }

 /**
   * Flushes the remaining contents of the sample and record buffers and *closes* the result streams. Further calls
   * of this method are ignored, every call to append *after* calling this method throws an IOException.
   *
   * @throws IOException if the final result cannot be flushed to / closed on disk
   */
  public void close() throws IOException
  {
    assert this.outputStreamList != null : "The list with the associated output streams was never initialized!";

    // if this writer is already closed, skip this call
    if (this.isClosed)
    {
      return; // silently ignore
    }

    // Must run before isClosed is set, because flush() returns immediately on a closed writer.
    this.flush(); // the above code uses the writer, which is not closed at this point

    // close open streams; we do *not* close system streams like stdout
    for (int channel = 0; channel < this.outputStreamList.size(); ++channel)
    {
      // Only file streams are closed. The console stream and a stream passed to newStreamWriter
      // both have outputDir == null, so they are flushed but left open.
      if (this.outputStreamList.get(channel) != null && this.outputDir != null)
      {
        FileUtils.flushClose (this.outputStreamList.get(channel));
        this.outputStreamList.set(channel, null);
      }
    }

    this.isClosed = true;
  }

   /**
   * Appends a slice time series to miniSEED data records. Buffer a few miniSEED records until there are enough data
   * to sequentially write to the associated file.
   *
   * @param samples slice of the time series
   * @return 'true' normally, 'false' if an inconsistency occurs or if there are no samples in the time window
   * @throws IOException if this writer is closed or if the data cannot be written
   * @throws IntegrityException if the encoding of the final result failed severely
   * @throws IllegalArgumentException if the number of recording channels does not match
   */
  @Override
  public boolean append(EquallySpacedTimeSeries samples) throws IOException, IntegrityException, IllegalArgumentException
  {
    assert this.sampleBufferList != null : "Internal 'Sample' buffer is not initialized!";
    assert this.recordBufferList != null : "Internal 'record' buffer is not initialized!";
    assert this.sampleBufferList.size() == this.recordBufferList.size() : "Different number of recording channels!";
    assert this.splitTimes != null : "Internal 'split time' list is not initialized!";

    // if this writer is already closed, forget appending
    if (this.isClosed)
    {
      throw new IOException(this.getClass( ).getSimpleName( ) + " was already closed.");
    }

    // crop samples to region of interest (do not abort abruptly)
    EquallySpacedTimeSeries timeSeries;
    if (this.timeWindow != null)
    {
      // Samples outside the time window are dropped. An empty result returns false below.
      timeSeries = EquallySpacedTimeSeries.trim(samples, this.timeWindow);
    }
    else
    {
      timeSeries = samples;
    }

    // Abort encoding if there are no samples - some trace writers may rely on this method returning
    // 'false' when the time series is empty
    if (timeSeries == null || timeSeries.getNumberOfSamples() <= 0)
    {
      return false;
    }

    // Check number of recording channels
    if (timeSeries.getNumberOfChannels() != this.sampleBufferList.size())
    {
      throw new IllegalArgumentException("Unexpected number of recording channels" +
        " (trace writer expected " + this.sampleBufferList.size() +
        " but got " + timeSeries.getNumberOfChannels() + " instead).");
    }

    // Check if file splitting is required *before* the start time of the incoming time series, skip
    // irrelevant file splitting points, if any
    while (nextFileTime.beforeOrAt(timeSeries.getStartTime()))
    {
      // Buffered samples precede this split time, so they finish the current file
      if (outputDir != null)
      {
        for (int channelNumber = 0; channelNumber < this.sampleBufferList.size(); ++channelNumber)
        {
          this.encodeSampleBuffer(channelNumber, 0);
          this.writeRecordBuffer(channelNumber, 0, false);
          if (this.outputStreamList.get(channelNumber) != null)
          {
            FileUtils.flushClose(this.outputStreamList.get(channelNumber));
            this.outputStreamList.set(channelNumber, null);
          }
        }
      }
      if (splitTimes.isEmpty())
      {
        nextFileTime = TimeMoment.MAX_VALUE; // No need to split any more
      }
      else
      {
        nextFileTime = splitTimes.poll();
      }
    }

    // Find out all splitting points in the incoming time series and write the output file of each
    // completed part. The samples after the last splitting point are kept in the internal buffer.
    int startIndex = 0;
    int stopIndex = 0;
    for (; stopIndex < timeSeries.getNumberOfSamples(); ++stopIndex)
    {
      // Splitting happens only for file output; console and stream writers never split. The check
      // stopIndex > startIndex keeps a boundary at the first sample from producing an empty part.
      // Example: with a start at 0 s, a period of 1 s and a boundary at 5 s, samples 0..4 finish
      // the current file and sample 5 begins the next.
      if (outputDir != null && timeSeries.getTimeAtIndex(stopIndex).afterOrAt(nextFileTime) && stopIndex > startIndex)
      {
        // We received enough samples to write an output file - flush all channels that reached
        // this end of file (usually all channels):
        for (int channelNumber = 0; channelNumber < timeSeries.getNumberOfChannels(); ++channelNumber)
        {
          // Copies the samples in [startIndex, stopIndex), all of which precede the boundary.
          double[] values = new double[stopIndex - startIndex];
          System.arraycopy(timeSeries.getValuesOfChannel(channelNumber), startIndex, values, 0, values.length);
          EquallySpacedTimeSeries newSamples = new EquallySpacedTimeSeries(timeSeries.getTimeAtIndex(startIndex), timeSeries.getSamplePeriod(), new double[][] {values});
          EquallySpacedTimeSeries combinedSamples = EquallySpacedTimeSeries.concatenate(this.sampleBufferList.get(channelNumber), newSamples);
          if (combinedSamples == null)
          {
            return false; // catches internal inconsistency
          }
          this.sampleBufferList.set(channelNumber, combinedSamples);

          // encode and write all buffered samples of this channel, then close the file
          this.encodeSampleBuffer(channelNumber, 0);
          this.writeRecordBuffer(channelNumber, 0, false);
          // Closing and clearing the stream makes the next writeRecordBuffer open a new file,
          // named after its own first record.
          FileUtils.flushClose(this.outputStreamList.get(channelNumber));
          this.outputStreamList.set(channelNumber, null);
        }
        startIndex = stopIndex;

        // Only one boundary is taken per sample index, and later boundaries are checked at the
        // following samples.
        if (splitTimes.isEmpty())
        {
          nextFileTime = TimeMoment.MAX_VALUE; // No file splitting in the rest of the time series
        }
        else
        {
          nextFileTime = splitTimes.poll();
        }
      }
    }

    // Catch the remaining data not copied in the above code!

    if (stopIndex > startIndex)
    {
      for (int channelNumber = 0; channelNumber < timeSeries.getNumberOfChannels(); ++channelNumber)
      {
        double[] values = new double[stopIndex - startIndex];
        System.arraycopy(timeSeries.getValuesOfChannel(channelNumber), startIndex, values, 0, values.length);
        EquallySpacedTimeSeries remainingSamples = new EquallySpacedTimeSeries(timeSeries.getTimeAtIndex(startIndex), timeSeries.getSamplePeriod(), new double[][]{values});
        EquallySpacedTimeSeries combinedSamples = EquallySpacedTimeSeries.concatenate(this.sampleBufferList.get(channelNumber), remainingSamples);
        if (combinedSamples == null)
        {
          return false; // catches internal inconsistency
        }
        this.sampleBufferList.set(channelNumber, combinedSamples);

        // Create new miniSEED records, if more than 10000 samples are in the *channel* buffer
        if (this.sampleBufferList.get(channelNumber).getNumberOfSamples() > SAMPLE_BUFFER_LIMIT)
        {
          this.encodeSampleBuffer(channelNumber, SAMPLE_BUFFER_LIMIT);
        }
        // Write miniSEED records if at least 64 records are in the buffer, keeping one
        if (this.recordBufferList.get(channelNumber).size() >= RECORD_BUFFER_HIGH)
        {
          // This writes until RECORD_BUFFER_LOW records remain, keeping the last record for
          // continuation.
          this.writeRecordBuffer(channelNumber, RECORD_BUFFER_LOW, false);
        }
      }
    }
    return true;
  }

  /**
   * Appends a single miniSEED data record. Writes several records at once for best performance.
   *
   * @param record which shall be written
   * @return 'true' normally, 'false' if 'record' is null or does not fit to any channel
   * @throws IOException if this writer is closed or if the data cannot be written to / flushed
   * @throws IntegrityException if the encoding of the final result failed severely
   */
  public boolean append( Record record ) throws IOException, IntegrityException
  {
    assert this.sampleBufferList != null : "Internal 'Sample' buffer is not initialized!";
    assert this.recordBufferList != null : "Internal 'record' buffer is not initialized!";
    assert this.sampleBufferList.size() == this.recordBufferList.size() : "Different number of recording channels!";

    // If this writer is already closed, forget appending
    if (this.isClosed)
    {
      throw new IOException(this.getClass( ).getSimpleName( ) + " was already closed.");
    }

    // Null records are rejected, empty records are silently ignored
    if (record == null)
    {
      return false;
    }
    else if (record.getSampleCount() == 0)
    {
      return true;
    }

    // Similar to append(Samples):
    for (int channel = 0; channel < this.recordBufferList.size(); ++channel)
    {
      // Check for pending procedures, that must have finished to continue with this method
      this.encodeSampleBuffer(channel, 0);

      if (this.recordBufferList.get(channel).size() >= RECORD_BUFFER_HIGH)
      {
        this.writeRecordBuffer(channel, RECORD_BUFFER_LOW, false);
      }

      // The record joins the first channel whose buffer is empty or that it continues at either
      // end, and the method returns at once. Channels after the match are not encoded in this
      // call.
      if (this.recordBufferList.get(channel).size() == 0 ||
          Record.isContinuous(this.recordBufferList.get(channel).last(), record) ||
          Record.isContinuous(record, this.recordBufferList.get(channel).first()))
      {
        this.recordBufferList.get(channel).add(record);
        return true;
      }
    }
    return false;
  }

  /**
   * Appends a miniSEED data trace. Writes several records at once for best performance.
   *
   * @param trace which shall be written
   * @return 'true' normally, 'false' if 'trace' is null or a record could not be appended
   * @throws IOException if this writer is closed or if the data cannot be written to / flushed
   * @throws IntegrityException if the encoding of the final result failed severely
   */
  public boolean append(Trace trace) throws IOException, IntegrityException
  {
    assert this.sampleBufferList != null : "Internal 'Sample' buffer is not initialized!";
    assert this.recordBufferList != null : "Internal 'record' buffer is not initialized!";
    assert this.sampleBufferList.size() == this.recordBufferList.size() : "Different number of recording channels!";

    // If this writer is already closed, forget appending
    if (this.isClosed)
    {
      throw new IOException(this.getClass( ).getSimpleName( ) + " was already closed.");
    }

    // Null traces are rejected, empty traces are silently ignored
    if (trace == null)
    {
      return false;
    }
    else if (trace.getRecordCount() == 0)
    {
      return true;
    }

    // Do nothing if there is no list of output streams
    if (this.outputStreamList == null)
    {
      return false;
    }

    // Similar to append(Samples):
    for (Record record : trace.getAllRecords())
    {
      // Stops at the first record that fits no channel. Records placed before it stay buffered.
      if (!this.append(record))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Method that sets the default output record size.
   *
   * @param size of miniSEED records in bytes
   */
  public void setRecordSize ( int size )
  {
    // Applies to records built later. Records already buffered are recoded to this size at the
    // next write.
    this.outputRecordSize = size;
  }

  /**
   * Method that sets the default byte order; useful if the receiver has problems to determine the byte order
   * automatically
   *
   * @param byteOrder either ByteOrder.BIG_ENDIAN or ByteOrder.LITTLE_ENDIAN
   */
  public void setByteOrder ( ByteOrder byteOrder )
  {
    // Buffered records in another byte order are recoded at the next write. Null disables that
    // check.
    this.outputByteOrder = byteOrder;
  }

  /**
   * Method that sets the default compression method.
   *
   * @param encoding miniSEED compression algorithm (STEIM-? / integer)
   *
   * @see EncodingFormat
   */
  public void setEncoding( EncodingFormat encoding )
  {
    // Buffered records with another codec are recoded at the next write. Null disables that check.
    this.outputCodec = encoding;
  }
}
