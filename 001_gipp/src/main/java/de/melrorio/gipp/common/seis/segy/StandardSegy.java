package de.melrorio.gipp.common.seis.segy;

import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.geo.Ellipsoid;
import de.melrorio.gipp.common.geo.LatLonPoint;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Writes standard SEG-Y: a 3200-byte textual header and a 400-byte binary header, then traces made
 * of a 240-byte header and IBM floats, all big-endian. BinaryHeader offsets include
 * TextHeader.SIZE, because both headers share one buffer.
 */
public class StandardSegy implements SegyFile {
    /** SEG-Y file header data */
    private final ByteBuffer fileHeader;
    /** trace header data */
    private final ByteBuffer traceHeader;
    /** trace data */
    private ByteBuffer traceData;
    /** SEG-Y file */
    private final RandomAccessFile segyFile;
    /** SEG-Y file name */
    private final String segyName;

    /** Data values for the textual file header */
    private static class TextHeader {
        /** Number of lines in the SEG-Y textual header */
        public static final int NUMBER_OF_CARDS = 40;

        /** Size of one textual card */
        public static final int CARD_SIZE = 80;

        /** Size of the whole textual header */
        public static final int SIZE = CARD_SIZE * NUMBER_OF_CARDS;
    } // class StandardSegy.TextHeader


    /**
     * Data values for the binary file header. Numeric data is formatted
     * according to the "Big Endian" coding scheme. This means that the most
     * significant byte comes first.
     */
    private static class BinaryHeader {
        /** Size of the binary file header */
        public static final int SIZE = 400;
        /** Number of data traces per record */
        public static final int NUMBER_OF_DATA_TRACES = TextHeader.SIZE + 12;
        /** Number of auxiliary traces per record */
        public static final int NUMBER_OF_AUX_TRACES = NUMBER_OF_DATA_TRACES + 2;
        /** Sample Interval in microseconds for this reel */
        public static final int SAMPLE_PERIOD = NUMBER_OF_AUX_TRACES + 2;
        /** Number of samples per data trace for this reel */
        public static final int NUMBER_OF_SAMPLES = SAMPLE_PERIOD + 4;
        /** Data sample format */
        public static final int DATA_SAMPLE_FORMAT = NUMBER_OF_SAMPLES + 4;
        /** Measurement system code */
        public static final int MEASUREMENT_SYSTEM = DATA_SAMPLE_FORMAT + 30;
    } // class StandardSegy.BinaryHeader


    /**
     * Here is the definition of the trace header (240 bytes. Integers are in
     * the "Big Endian" format.
     */
    private static class TraceHeader {
        /** Size of the trace header */
        public static final int SIZE = 240;

        /** Trace sequence number within line */
        public static final int TRACE_SEQUENCE_NUMBER_LINE = 0;
        /** Trace sequence number within reel */
        public static final int TRACE_SEQUENCE_NUMBER_REEL = TRACE_SEQUENCE_NUMBER_LINE + 4;
        /** Original field record number */
        public static final int FFID = TRACE_SEQUENCE_NUMBER_REEL + 4;
        /** Channel number */
        public static final int CHANNEL = FFID + 4;
        /** Trace identification code */
        public static final int TRACE_ID = CHANNEL + 16;
        /** Distance from center of source point to center of receiver group */
        public static final int SHOT_RECEIVER_DISTANCE = TRACE_ID + 8;
        /** Receiver group elevation */
        public static final int RECEIVER_ELEVATION = SHOT_RECEIVER_DISTANCE + 4;
        /** Surface elevation at source */
        public static final int SHOT_ELEVATION = RECEIVER_ELEVATION + 4;
        /** Scalar for elevations and depths */
        public static final int ELEVATION_SCALAR = SHOT_ELEVATION + 24;
        /** Scalar for E and N coordinates */
        public static final int COORDINATE_SCALAR = ELEVATION_SCALAR + 2;
        /** Source coordinate, east */
        public static final int SHOT_LONGITUDE = COORDINATE_SCALAR + 2;
        /** Source coordinate, north */
        public static final int SHOT_LATITUDE = SHOT_LONGITUDE + 4;
        /** Receiver coordinate, east */
        public static final int RECEIVER_LONGITUDE = SHOT_LATITUDE + 4;
        /** Receiver coordinate, north */
        public static final int RECEIVER_LATITUDE = RECEIVER_LONGITUDE + 4;
        /** Coordinate units */
        public static final int COORDINATE_SYSTEM = RECEIVER_LATITUDE + 4;
        /** Lag time A */
        public static final int LAG_TIME_A = COORDINATE_SYSTEM + 16;
        /** Delay recording [ms] */
        public static final int RECORDING_DELAY = LAG_TIME_A + 4;
        /** Number of samples in this trace */
        public static final int SAMPLE_COUNT = RECORDING_DELAY + 6;
        /** Sample interval, in microseconds */
        public static final int SAMPLE_PERIOD = SAMPLE_COUNT + 2;
        /** 4 digit year, e.g. 1999 */
        public static final int SHOTTIME_YEAR = SAMPLE_PERIOD + 40;
        /** Day of year (1..366) */
        public static final int SHOTTIME_DOY = SHOTTIME_YEAR + 2;
        /** 0..23 hours */
        public static final int SHOTTIME_HOUR = SHOTTIME_DOY + 2;
        /** 0..59 minutes */
        public static final int SHOTTIME_MINUTE = SHOTTIME_HOUR + 2;
        /** 0..59 seconds */
        public static final int SHOTTIME_SECONDS = SHOTTIME_MINUTE + 2;
        /** Time basis code */
        public static final int TIME_BASE = SHOTTIME_SECONDS + 2;
        /** Scalar for time and lag times: positive multiplies, negative divides */
        public static final int TIMING_SCALAR = TIME_BASE + 48;
    } // class StandardSegy.TraceHeader


    public StandardSegy(File segyFileHandle) throws FileNotFoundException, IOException {
        // Allocate the space for the file header and set the byte-order
        this.fileHeader = ByteBuffer.allocate(TextHeader.SIZE + BinaryHeader.SIZE);
        // SEG-Y headers and samples are big-endian, whatever the platform order.
        this.fileHeader.order(ByteOrder.BIG_ENDIAN);

        // Allocate space for the trace header.
        this.traceHeader = ByteBuffer.allocate(TraceHeader.SIZE);
        this.traceHeader.order(ByteOrder.BIG_ENDIAN);

        // Initialize SEG-Y trace preferences:
        // -- Open the file for reading and writing.
        this.segyFile = new RandomAccessFile(segyFileHandle, "rwd");
        this.segyName = segyFileHandle.getName();
        // A new file gets its 3600-byte header at once, so the first trace starts at byte 3600.
        if (this.segyFile.length() == 0) {
            // -- A new file gets a default file header and the trace header
            //    defaults.
            this.initFileHeader();
            this.initTraceHeader();

            // -- Write the temporary ByteBuffer content into the new file header
            this.segyFile.write(this.fileHeader.array());
        }
        else {
            // -- An existing file keeps its file header.
            this.segyFile.seek(0);
            // For an existing file, the trace counter in its binary header is kept, so sequence
            // numbers continue from it.
            this.segyFile.read(this.fileHeader.array());
            // Positions the file after the file header.
            this.segyFile.seek(this.fileHeader.capacity());
            this.initTraceHeader();
        }
        // -- The trace data space is allocated per trace
        this.traceData = null;
    } // StandardSegy(File)


    /**
     * Closes the file if closeFile() was never called.
     */
    @Override protected void finalize () throws Throwable {
        try { if (this.segyFile != null) { this.segyFile.close(); } } finally { super.finalize(); }
    } // finalize ()


    @Override public void closeFile() { FileUtils.flushClose(this.segyFile); }


    @Override public void appendTraceToFile() throws IOException {
        // Write the current trace to the SEG-Y file handle.
        // -- Move to the end of the file (to append).
        this.segyFile.seek(this.segyFile.length());
        // -- Write the trace header and the trace data
        segyFile.write(traceHeader.array(), 0, TraceHeader.SIZE);
        // setTraceData() must have run first, because traceData is null until then. The trace
        // header is reused, so fields not set again keep their previous values.
        segyFile.write(traceData.array());
        // -- At last, rewrite the updated file header
        long fPos = this.segyFile.getFilePointer();
        this.segyFile.seek(0);
        // The file header is rewritten after every trace so the trace count and sample settings on
        // disk match what has been written. The file pointer is then restored to the end.
        this.segyFile.write(this.fileHeader.array(), 0, TextHeader.SIZE + BinaryHeader.SIZE);
        this.segyFile.seek(fPos);
    } // appendTraceToFile ()


    private void initFileHeader () {
        // We will create a default file header:
        // Printable Header
        for (int line = 1; line < TextHeader.NUMBER_OF_CARDS; ++line) {
            // Relative puts advance from position 0. Cards 1 to 39 are blank and card 40 is the
            // end marker, and 40 cards of 80 bytes fill the 3200-byte text header. The binary
            // fields below use absolute puts, so they do not depend on this position.
            fileHeader.put(SegyUtils.textToCard(line, ""));
        }
        fileHeader.put(SegyUtils.textToCard(
            TextHeader.NUMBER_OF_CARDS, "END TEXTUAL HEADER"
        ));

        // Binary header:
        // -- number of auxiliary trace records
        fileHeader.putShort(BinaryHeader.NUMBER_OF_AUX_TRACES, (short)0);
        // -- set measurement system to meters
        fileHeader.putShort(BinaryHeader.MEASUREMENT_SYSTEM, (short)1);
        // -- data sample content format
        fileHeader.putShort(BinaryHeader.DATA_SAMPLE_FORMAT, (short)1);
    } // initFileHeader ()


    private void initTraceHeader () {
        // Set default value for TRACE_ID and TIME_BASE
        traceHeader.putShort(TraceHeader.TRACE_ID, (short)1);
        // These defaults are written only once per instance and are never reset between traces.
        traceHeader.putShort(TraceHeader.TIME_BASE, (short)4);
    } // initTraceHeader ()


    @Override public String getFileName () {
        if (this.segyName != null) { return this.segyName; } else { return ""; }
    } // getFileName ()


    @Override public int maxTraceLength () {
        // The sample count is written as a signed short into both headers.
        return Short.MAX_VALUE;
    } // maxTraceLength ()


    @Override public void setTraceFFID (int ffid) {
        this.traceHeader.putInt(TraceHeader.FFID, ffid);
    } // setTraceFFID (int)


    @Override public void setTraceChannel (int ch) {
        this.traceHeader.putInt(TraceHeader.CHANNEL, ch);
    } // setTraceChannel (int)


    @Override public void setTraceTiming (
            TimeMoment shot, TimeMoment trigger, TimeMoment data
    ) {
        assert (shot != null) : "Argument 'triggerTime' must not be null!";
        assert (trigger != null) : "Argument 'recordingStart' must not be null!";
        assert (data != null) : "Argument 'firstSample' must not be null!";

        // Write the trigger time to the header as year, day of year and
        // daily time values.
        this.traceHeader.putShort(TraceHeader.SHOTTIME_YEAR, (short)shot.getYear());
        this.traceHeader.putShort(TraceHeader.SHOTTIME_DOY, (short)shot.getDayOfYear());
        this.traceHeader.putShort(TraceHeader.SHOTTIME_HOUR, (short)shot.getHour());
        this.traceHeader.putShort(TraceHeader.SHOTTIME_MINUTE, (short)shot.getMinute());
        this.traceHeader.putShort(TraceHeader.SHOTTIME_SECONDS, (short)shot.getSecond());

        // Calculate the delay between the point of shot and the start of data
        // recording (the shot may be after the recording start, so the signum
        // has to be changed)
        double msecDelay;
        // The delay is positive when the shot comes before the trigger.
        if (shot.before(trigger)) {
            msecDelay = TimeSpan.diff(shot, trigger).getSeconds() * 1000;
        }
        else {
            msecDelay = -TimeSpan.diff(shot, trigger).getSeconds() * 1000;
        }
        // Calculate the lag time A between the start of recording and the first trace sample
        double msecLagA;
        if (trigger.before(data)) {
            msecLagA = TimeSpan.diff(trigger, data).getSeconds() * 1000;
        }
        else {
            msecLagA = -TimeSpan.diff(trigger, data).getSeconds() * 1000;
        }

        // No data values
        if ((msecDelay == 0) && (msecLagA == 0)) {
            this.traceHeader.putShort(TraceHeader.TIMING_SCALAR, (short)0);
            this.traceHeader.putShort(TraceHeader.LAG_TIME_A, (short)0);
            this.traceHeader.putShort(TraceHeader.RECORDING_DELAY, (short)0);
            return;
        }

        // Write the lag time values to the trace header. Since the lag time
        // value is a signed short value, we have to check if we have to use a
        // multiplicator or divisor

        // Check if we can use the Standard Segy's decadic delay time
        // multiplicator.
        short[] scalingFactors
                = new short[]{ -1000, -100, -10, 1, 10, 100, 1000, 10000 };
        // The scalars are tried from the finest resolution to the coarsest, and the first that
        // fits both values wins. A negative scalar stores the value multiplied by the scalar's
        // magnitude. Example: 12.345 ms with -1000 stores 12345. For 100000 ms, scalars -1000 to 1
        // overflow, so 10 stores 10000. If even 10000 overflows, nothing is written.
        for (short scalar : scalingFactors) {
            // Calculate the value that can be written into the data field
            double delay, lagA;
            delay = (scalar > 0) ? msecDelay / scalar : msecDelay * -scalar;
            lagA = (scalar > 0) ? msecLagA / scalar : msecLagA * -scalar;

            // The scalar is fine if all delay times fit into the header
            if (!(delay > Short.MAX_VALUE)
                    && !(delay < Short.MIN_VALUE)
                    && !(lagA > Short.MAX_VALUE) && !(lagA < Short.MIN_VALUE)) {
                // Write the found scalar to the header
                this.traceHeader.putShort(TraceHeader.TIMING_SCALAR, scalar);

                // Write the value to the header
                this.traceHeader.putShort(TraceHeader.LAG_TIME_A, (short)Math.round(lagA));
                this.traceHeader.putShort(TraceHeader.RECORDING_DELAY, (short)Math.round(delay));

                break;
            }
        }
    } // setTraceTiming (TimeMoment, TimeMoment, TimeMoment)


    @Override public void setTraceGeomety (
            LatLonPoint shotGeo, double shotElev,
            LatLonPoint recGeo, double recElev
    ) {
        assert (shotGeo != null) : "Argument 'shotLatLon' must not be null!";
        assert (recGeo != null) : "Argument 'receiverLatLon' must not be null!";

        // Write the coordinate system code into the trace header.
        this.traceHeader.putShort(TraceHeader.COORDINATE_SYSTEM, (short)4);

        // Write the two coordinate values into the SEG-Y header as integer
        // (32-Bit signed) values in the "DDDMMSS.SS" format, with a coordinate
        // scalar of -100 for the two digits after the seconds point.
        //
        // Negative values (like a negative longitude value) will be written
        // with a negative sign.
        this.traceHeader.putShort(TraceHeader.COORDINATE_SCALAR, (short)-100);
        // With a scalar of 1, elevations are stored as whole rounded units.
        this.traceHeader.putShort(TraceHeader.ELEVATION_SCALAR, (short)1);

        // A scalar of -100 divides by 100, so 12.5 degrees, stored as 12300000, reads as 123000.00
        // (DDDMMSS.SS).
        this.traceHeader.putInt(
            TraceHeader.SHOT_LONGITUDE, SegyUtils.toSegyDMS(shotGeo.getLongitude())
        );
        this.traceHeader.putInt(
            TraceHeader.SHOT_LATITUDE, SegyUtils.toSegyDMS(shotGeo.getLatitude())
        );
        this.traceHeader.putInt(TraceHeader.SHOT_ELEVATION, (int)Math.round(shotElev));
        this.traceHeader.putInt(
            TraceHeader.RECEIVER_LONGITUDE, SegyUtils.toSegyDMS(recGeo.getLongitude())
        );
        this.traceHeader.putInt(
            TraceHeader.RECEIVER_LATITUDE, SegyUtils.toSegyDMS(recGeo.getLatitude())
        );
        this.traceHeader.putInt(TraceHeader.RECEIVER_ELEVATION, (int)Math.round(recElev));

        // Write the distance between shot and recording point
        double shotDistance = Math.abs(Ellipsoid.WGS84.distance(shotGeo, recGeo));
        // Clamps so the int conversion below never exceeds the 32-bit field.
        if (shotDistance >= Integer.MAX_VALUE) {
            // Integer is the maximum value for a SEG-Y file. If the shot
            // receiver distance is larger than this value, we will write the
            // maximum value to the file.
            this.traceHeader.putInt(TraceHeader.SHOT_RECEIVER_DISTANCE, Integer.MAX_VALUE);
        }
        else {
            this.traceHeader.putInt(
                TraceHeader.SHOT_RECEIVER_DISTANCE, (int)Math.round(shotDistance)
            );
        }
    } // setTraceGeometry (LatLonPoint, double, LatLonPoint, double)


    @Override public void setTraceOptional (List<Float> data) {
        // Store the values at the end of the trace header, working backwards
        // with 4 bytes per float.
        final int BYTES_PER_FLOAT = Float.SIZE / Byte.SIZE;
        for (int i = 0; i < data.size(); ++i) {
            // The list fills the header from the end backwards: entry 0 at byte 236, entry 1 at
            // 232, and so on. Long lists overwrite the fixed fields. More than 60 entries give a
            // negative index, which throws IndexOutOfBoundsException.
            int address = TraceHeader.SIZE - (i + 1) * BYTES_PER_FLOAT;
            this.traceHeader.putFloat(address, data.get(i));
        }
    } // setTraceOptional (List<Float>)


    @Override public void setTraceData (double[] seisSamples, TimeSpan samplePeriod) {
        assert (seisSamples != null) : "Argument 'samples' must not be null!";

        // Security exception for too long traces
        if (seisSamples.length > this.maxTraceLength()) {
            throw new SegyException("The trace is to long ("
                + seisSamples.length + "samples) for the SEG-Y format! At"
                + " most " + maxTraceLength() + " samples can be stored."
            );
        }
        if (samplePeriod.getSeconds() * 1000000 > Short.MAX_VALUE) {
            throw new SegyException("The sample period is to long ("
                + samplePeriod.getSeconds() + " s) for the SEG-Y format! At"
                + " most " + Short.MAX_VALUE + " microseconds can be stored."
            );
        }

        // Create the SEG-Y trace sequence number
        int segyTraceSeqNum = 1 + this.fileHeader.getShort(BinaryHeader.NUMBER_OF_DATA_TRACES);

        // Write the number of samples and the sample period to the headers
        this.fileHeader.putShort(
            BinaryHeader.NUMBER_OF_SAMPLES, (short)seisSamples.length
        );
        // The binary header always holds the sample count and period of the most recent trace.
        traceHeader.putShort(TraceHeader.SAMPLE_COUNT, (short)seisSamples.length);
        // -- Number of microseconds
        fileHeader.putShort(
            BinaryHeader.SAMPLE_PERIOD,
            (short)(samplePeriod.getSeconds() * 1000000)
        );
        traceHeader.putShort(
            TraceHeader.SAMPLE_PERIOD,
            (short)(samplePeriod.getSeconds() * 1000000)
        );
        // -- Write number of traces
        this.fileHeader.putShort(
            BinaryHeader.NUMBER_OF_DATA_TRACES, (short)segyTraceSeqNum
        );
        // -- Write the sequence number within line and reel
        traceHeader.putInt(TraceHeader.TRACE_SEQUENCE_NUMBER_LINE, segyTraceSeqNum);
        traceHeader.putInt(TraceHeader.TRACE_SEQUENCE_NUMBER_REEL, segyTraceSeqNum);

        // One trace value needs 32 bits/4 Bytes as IBM real value
        final int BYTES_PER_FLOAT = Float.SIZE / Byte.SIZE; // == 4
        // Samples go from double to float to IBM bits, so precision is lost. Values outside the
        // IBM exponent range are written as 0.
        this.traceData = ByteBuffer.allocate(seisSamples.length * BYTES_PER_FLOAT);
        this.traceData.order(ByteOrder.BIG_ENDIAN);
        for (double value : seisSamples) {
            this.traceData.putInt(SegyUtils.floatToIbmRealBits((float)value));
        }
    } // setTraceData (double[], TimeSpan)
} // class StandardSegy
