package de.melrorio.gipp.common.seis.segy;

import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.geo.Ellipsoid;
import de.melrorio.gipp.common.geo.LatLonPoint;
import de.melrorio.gipp.common.geo.UtmPoint;
import de.melrorio.gipp.common.geo.projection.UniversalTransverseMercator;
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
 * Writes Seismic Unix files: no file header, and each trace is a 240-byte header followed by
 * 4-byte IEEE floats, all in the byte order given at construction.
 */
public class SeismicUnix implements SegyFile {
    /** Size of the trace header in bytes */
    private static final int HEADER_SIZE = 240;
    /** byte order of the file data */
    ByteOrder byteOrder;
    /** SU file */
    private final RandomAccessFile suFile;
    /** SU file name */
    private final String suName;
    /** trace header data */
    private final ByteBuffer traceHeader;
    /** trace data */
    private ByteBuffer traceData;

    /**
     * And here is the trace header (240 bytes):
     */
    private static class TraceHeader {
        /** trace header size */
        public static final int SIZE = HEADER_SIZE;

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
    }


    /**
     * Existing content is kept and new traces are appended after it.
     */
    public SeismicUnix(File suFileHandle, ByteOrder byteOrder)
            throws FileNotFoundException, IOException {
        // Initialize SEG-Y trace preferences:
        // -- Open the file for reading and writing, positioned at its end.
        this.suFile = new RandomAccessFile(suFileHandle, "rwd");
        this.suName = suFileHandle.getName();
        if (this.suFile.length() != 0) { this.suFile.seek(suFile.length()); }
        this.byteOrder = byteOrder;

        // -- Allocate space for the trace header.
        this.traceHeader = ByteBuffer.allocate(HEADER_SIZE);
        // The order must be set before any put, so every header field uses the requested byte
        // order.
        this.traceHeader.order(this.byteOrder);
        this.initTraceHeader();
        // -- Allocate space for the traces themselves
        this.traceData = null;
    } // SeismicUnix(File)


    /**
     * Closes the file if closeFile() was never called.
     */
    @Override protected void finalize () throws Throwable {
        try { if (this.suFile != null) { this.suFile.close(); } } finally { super.finalize(); }
    } // finalize ()


    @Override public void closeFile() { FileUtils.flushClose(this.suFile); }


    /**
     * setTraceData() must have run first, because traceData is null until then. The header buffer
     * is reused, so any field not set for this trace keeps its value from the previous trace.
     */
    @Override public void appendTraceToFile() throws IOException {
        // Write the current trace to the SEG-Y file handle.
        // - Move to the end of the file (to append).
        this.suFile.seek(this.suFile.length());
        // - Write the trace header
        this.suFile.write(this.traceHeader.array(), 0, HEADER_SIZE);
        // - At last, save the trace data
        this.suFile.write(this.traceData.array());
    } // appendTraceToFile ()


    private void initTraceHeader () {
        // Set default value for TRACE_ID and TIME_BASE
        this.traceHeader.putShort(TraceHeader.TRACE_ID, (short)1);
        // These defaults are written only once per instance and are never reset between traces.
        this.traceHeader.putShort(TraceHeader.TIME_BASE, (short)4);
    } // initTraceHeader ()


    @Override public String getFileName () {
        if (this.suName != null) { return this.suName; } else { return ""; }
    } // getFileName ()


    @Override public int maxTraceLength () {
        // This matches the 16-bit sample count field, which setTraceData writes masked to 0xffff.
        return 65535;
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
        // These checks run only when assertions are enabled.
        assert (shot != null) :
                "Argument 'triggerTime' must not be null!";
        assert (trigger != null) :
                "Argument 'recordingStart' must not be null!";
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
        // The delay is positive when the shot comes before the trigger. Example: a shot 0.5 s
        // before the trigger gives 500 ms. It is clipped to the signed short range.
        if (shot.before(trigger)) {
            msecDelay = TimeSpan.diff(shot, trigger).getSeconds() * 1000;
            msecDelay = Math.min(msecDelay, 32767);
        }
        else {
            msecDelay = -TimeSpan.diff(shot, trigger).getSeconds(
                ) * 1000;
            msecDelay = Math.max(msecDelay, -32768);
        }
        // Calculate the lag time A between the start of recording and the first
        // trace sample
        double msecLagA;
        if (trigger.before(data)) {
            msecLagA = TimeSpan.diff(trigger, data).getSeconds(
                ) * 1000;
            msecLagA = Math.min(msecLagA, 32767);
        }
        else {
            msecLagA = -TimeSpan.diff(trigger, data).getSeconds(
                ) * 1000;
            msecLagA = Math.max(msecLagA, -32768);
        }

        // No data values
        if ((msecDelay == 0) && (msecLagA == 0)) {
            // When both values are zero, the lag and delay fields are cleared so no values of the
            // previous trace remain.
            this.traceHeader.putShort(TraceHeader.LAG_TIME_A, (short)0);
            this.traceHeader.putShort(TraceHeader.RECORDING_DELAY, (short)0);
            return;
        }

        // Write the lag time values, clipped to the signed short range above,
        // to the trace header
        this.traceHeader.putShort(TraceHeader.LAG_TIME_A, (short)Math.round(msecLagA));
        // The earlier clipping keeps the rounded values inside the short range, so the cast cannot
        // wrap.
        this.traceHeader.putShort(TraceHeader.RECORDING_DELAY, (short)Math.round(msecDelay));
    } // setTraceTiming (TimeMoment, TimeMoment, TimeMoment)

    @Override public void setTraceGeomety (
            LatLonPoint shotGeo, double shotElev,
            LatLonPoint recGeo, double recElev
    ) {
        assert (shotGeo != null) : "Argument 'shotLatLon' must not be null!";
        assert (recGeo != null) : "Argument 'receiverLatLon' must not be null!";

        // We will write all coordinates into the UTM WGS84 coordinate system.
        UniversalTransverseMercator utmProjection
                = new UniversalTransverseMercator(Ellipsoid.WGS84);

        // Write the two coordinate values into the SEG-Y header as UTM
        // values with the scale-factor 1.
        this.traceHeader.putShort(TraceHeader.COORDINATE_SYSTEM, (short)1);
        // With a scalar of 1, the projected UTM easting and northing are stored unscaled, as
        // 4-byte integers (whole metres) in the coordinate fields.
        this.traceHeader.putShort(TraceHeader.COORDINATE_SCALAR, (short)1);
        this.traceHeader.putShort(TraceHeader.ELEVATION_SCALAR, (short)1);
        UtmPoint utmCoord = utmProjection.project(shotGeo);
        this.traceHeader.putInt(TraceHeader.SHOT_LONGITUDE, (int)Math.round(utmCoord.getX()));
        this.traceHeader.putInt(TraceHeader.SHOT_LATITUDE, (int)Math.round(utmCoord.getY()));
        this.traceHeader.putInt(TraceHeader.SHOT_ELEVATION, (int)Math.round(shotElev));

        utmCoord = utmProjection.project(recGeo);
        this.traceHeader.putInt(TraceHeader.RECEIVER_LONGITUDE, (int)Math.round(utmCoord.getX()));
        this.traceHeader.putInt(TraceHeader.RECEIVER_LATITUDE, (int)Math.round(utmCoord.getY()));
        this.traceHeader.putInt(TraceHeader.RECEIVER_ELEVATION, (int)Math.round(recElev));

        // Write the distance between shot and recording point
        double shotDistance = Math.abs(Ellipsoid.WGS84.distance(shotGeo, recGeo));
        // Clamps so the int conversion below never exceeds the 32-bit field.
        if (shotDistance >= Integer.MAX_VALUE) {
            // Integer is the maximum value for a SEG-Y file. If the shot receiver distance is
            // larger than this value, we will write the maximum value to the file.
            this.traceHeader.putInt(TraceHeader.SHOT_RECEIVER_DISTANCE, Integer.MAX_VALUE);
        }
        else {
            this.traceHeader.putInt(TraceHeader.SHOT_RECEIVER_DISTANCE, (int)Math.round(shotDistance));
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
            int address = SeismicUnix.HEADER_SIZE - (i + 1) * BYTES_PER_FLOAT;
            this.traceHeader.putFloat(address, data.get(i));
        }
    } // setTraceOptional (List<Float>)

    @Override public void setTraceData (double[] seisSamples, TimeSpan samplePeriod) {
        assert (seisSamples != null) : "Argument 'samples' must not be null!";

        // Security exception for too long traces
        if (seisSamples.length > maxTraceLength()) {
            throw new SegyException("The trace is to long ("
                + seisSamples.length + "samples) for the SEG-Y format! At"
                + " most " + maxTraceLength() + " samples can be stored."
            );
        }

        // Create the SU trace sequence number from the number of traces in the
        // current file.
        int suTraceSeqNum = 0;
        try {
            // The file length divided by the size of one record (header plus samples) gives the
            // number of traces already written. This is correct only while every trace has the
            // same sample count. Example: two traces of 1000 samples make 8480 bytes; 8480 / 4240
            // = 2, so this trace is number 3.
            int sizeOfOneFile = (int)(suFile.length() / (HEADER_SIZE + seisSamples.length * 4));
            suTraceSeqNum = sizeOfOneFile + 1;
        }
        catch (IOException e) { throw (SegyException) new SegyException(e.getMessage()).initCause(e); }

        // Write the number of sample values per trace
        traceHeader.putShort(TraceHeader.SAMPLE_COUNT, (short) (seisSamples.length & 0xffff));
        // The sample interval is in microseconds, for example 0.001 s becomes 1000.
        traceHeader.putShort(TraceHeader.SAMPLE_PERIOD, (short)(samplePeriod.getSeconds() * 1000000));
        traceHeader.putInt(TraceHeader.TRACE_SEQUENCE_NUMBER_LINE, suTraceSeqNum);
        traceHeader.putInt(TraceHeader.TRACE_SEQUENCE_NUMBER_REEL, suTraceSeqNum);

        // transfer the double values to floats and write them to the data space
        final int BYTES_PER_FLOAT = Float.SIZE / Byte.SIZE; // == 4
        // A new buffer is made for each trace, sized to exactly this trace's samples.
        traceData = ByteBuffer.allocate(seisSamples.length * BYTES_PER_FLOAT);
        traceData.order(this.byteOrder);
        for (double value : seisSamples) { traceData.putFloat((float)value); }
    } // setTraceData (double[], TimeSpan)
} // class SeismicUnix
