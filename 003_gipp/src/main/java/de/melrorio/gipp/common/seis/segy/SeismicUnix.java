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
 * Provides access to seismic traces stored in the SEISMIC UNIX format (*.SU).
 */
public class SeismicUnix implements SegyFile {

	/** Stores fixed offsets to binary values in the trace header of a SU trace. */
	private static class TraceHeader {
		public static final int SIZE = 240;

		public static final int TRACE_SEQUENCE_NUMBER_LINE = 0; // int
		public static final int TRACE_SEQUENCE_NUMBER_REEL = 4; // int

		public static final int FFID = 8; // int

		public static final int CHANNEL = 12; // int

		public static final int TRACE_ID = 28; // short

		public static final int SHOT_RECEIVER_DISTANCE = 36; // int
		public static final int RECEIVER_ELEVATION = 40; // int
		public static final int SHOT_ELEVATION = 44; // int

		public static final int ELEVATION_SCALAR = 68; // short
		public static final int COORDINATE_SCALAR = 70; // short
		public static final int SHOT_LONGITUDE = 72; // int
		public static final int SHOT_LATITUDE = 76; // int
		public static final int RECEIVER_LONGITUDE = 80; // int
		public static final int RECEIVER_LATITUDE = 84; // int

		public static final int COORDINATE_SYSTEM = 88; // short

		public static final int LAG_TIME_A = 104; // short
		public static final int RECORDING_DELAY = 108; // short

		public static final int SAMPLE_COUNT = 114; // short
		public static final int SAMPLE_PERIOD = 116; // short

		public static final int SHOTTIME_YEAR = 156; // short
		public static final int SHOTTIME_DOY = 158; // short
		public static final int SHOTTIME_HOUR = 160; // short
		public static final int SHOTTIME_MINUTE = 162; // short
		public static final int SHOTTIME_SECONDS = 164; // short

		public static final int TIME_BASE = 166; // short
	}

	ByteOrder byteOrder;

	/** The SU output file. */
	private final RandomAccessFile suFile;
	private final String suName;

	/**
	 * One header buffer is reused for every trace, so a field keeps its value for later traces
	 * until a setter overwrites it.
	 */
	private final ByteBuffer traceHeader;
	private ByteBuffer traceData; // only referenced not created non-permanently

	/**
	 * Initialize a new SeismicUnix instance. Traces are appended to an existing file.
	 * 
	 * @param file The path for the output file.
	 * @param order The byte order used for the trace headers and data.
	 * @throws FileNotFoundException	If the file cannot be opened
	 * 									or created for some reason.
	 * @throws IOException				If the file length cannot be determined
	 * 									or the file cannot be positioned.
	 */
	public SeismicUnix(final File file, final ByteOrder order) throws FileNotFoundException, IOException {
		// Mode "rwd" writes file content to the storage device synchronously on every write.
		suFile = new RandomAccessFile(file, "rwd");
		suName = file.getName();

		// get to append position
		if (suFile.length() != 0) suFile.seek(suFile.length());

		byteOrder = order;

		// initialize the trace header
		traceHeader = ByteBuffer.allocate(TraceHeader.SIZE);
		// Header and data share the caller's byte order, so byteOrder must be set before this line
		// and before setTraceData.
		traceHeader.order(byteOrder);
		initTraceHeader();

		// dummy data buffer
		traceData = null;
	}

	/**
	 * Forcefully close the file if something went wrong while writing data to it.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			if (suFile != null) suFile.close();
		} finally {
			super.finalize();
		}
	}


	/**
	 * Flush pending data to the file and close it.
	 */
	@Override
	public void closeFile() {
		FileUtils.flushClose(suFile);
	}


	/**
	 * setTraceData must have run first, or traceData is null. The header is written as it stands,
	 * so all fields must be set before this call.
	 */
	@Override
	public void appendTraceToFile() throws IOException {
		// get at the end of the file
		suFile.seek(suFile.length());

		// no checksum to update

		// header
		suFile.write(traceHeader.array(), 0, TraceHeader.SIZE);

		// data
		suFile.write(traceData.array());
	}


	private void initTraceHeader() {
		traceHeader.putShort(TraceHeader.TRACE_ID, (short) 1);
		traceHeader.putShort(TraceHeader.TIME_BASE, (short) 4);
	}


	@Override
	public String getFileName() {
		if (suName != null) {
			return suName;
		} else {
			return "";
		}
	}


	@Override
	public int maxTraceLength() {
		// The sample count is written as an unsigned 16-bit value, so 65535 is the largest count.
		return 65535;
	}


	@Override
	public void setTraceFFID(final int ffid) {
		traceHeader.putInt(TraceHeader.FFID, ffid);
	}


	@Override
	public void setTraceChannel(final int channel) {
		traceHeader.putInt(TraceHeader.CHANNEL, channel);
	}


	@Override
	public void setTraceTiming(
		final TimeMoment triggerTime, final TimeMoment recordingStart, final TimeMoment firstSample) {
			
		assert(triggerTime != null): "Argument 'triggerTime' must not be null!";
		assert(recordingStart != null): "Argument 'recordingStart' must not be null!";
		assert(firstSample != null): "Argument 'firstSample' must not be null!";

		traceHeader.putShort(TraceHeader.SHOTTIME_YEAR, (short) triggerTime.getYear());
		traceHeader.putShort(
			TraceHeader.SHOTTIME_DOY, (short) triggerTime.getDayOfYear());
		traceHeader.putShort(
			TraceHeader.SHOTTIME_HOUR, (short) triggerTime.getHour());
		traceHeader.putShort(
			TraceHeader.SHOTTIME_MINUTE, (short) triggerTime.getMinute());
		traceHeader.putShort(
			TraceHeader.SHOTTIME_SECONDS, (short) triggerTime.getSecond());

		// +: lower, -: higher
		double msecDelay;
		// Positive when the trigger precedes recording start, clamped to the short range. A
		// trigger 40 s early gives 40000 ms, which is stored as 32767.
		if (triggerTime.before(recordingStart))
			msecDelay = Math.min(TimeSpan.diff(triggerTime, recordingStart).getSeconds() * 1000, Short.MAX_VALUE);
		else
			msecDelay = Math.max(-TimeSpan.diff(triggerTime, recordingStart).getSeconds() * 1000, Short.MIN_VALUE);

		// +: lower
		double msecLagA;
		// Positive when the first sample follows recording start, and clamped in the same way.
		if (recordingStart.before(firstSample))
			msecLagA = Math.min(TimeSpan.diff(recordingStart, firstSample).getSeconds() * 1000, Short.MAX_VALUE);
		else
			msecLagA = Math.max(-TimeSpan.diff(recordingStart, firstSample).getSeconds() * 1000, Short.MIN_VALUE);

		// The delay and lag fields are written for every trace, so no value of the previous trace
		// remains.
		traceHeader.putShort(TraceHeader.RECORDING_DELAY, (short) Math.round(msecDelay));
		traceHeader.putShort(TraceHeader.LAG_TIME_A, (short) Math.round(msecLagA));
	}


	@Override
	public void setTraceGeomety(
		final LatLonPoint shotLatLon, final double shotElevation,
		final LatLonPoint receiverLatLon, final double receiverElevation) {

		assert(shotLatLon != null): "Argument 'shotLatLon' must not be null!";
		assert(receiverLatLon != null): "Argument 'receiverLatLon' must not be null!";

		final UniversalTransverseMercator map = new UniversalTransverseMercator(Ellipsoid.WGS84);

		// With coordinate system 1 and scalar 1, the longitude and latitude slots hold unscaled
		// UTM easting and northing in whole metres, not angles.
		traceHeader.putShort(TraceHeader.COORDINATE_SYSTEM, (short) 1);
		traceHeader.putShort(TraceHeader.COORDINATE_SCALAR, (short) 1);
		traceHeader.putShort(TraceHeader.ELEVATION_SCALAR, (short) 1);

		// coordinates are stored as UTM easting and northing
		UtmPoint utm;

		utm = map.project(shotLatLon);
		traceHeader.putInt(TraceHeader.SHOT_LONGITUDE, (int) Math.round(utm.getX()));
		traceHeader.putInt(TraceHeader.SHOT_LATITUDE, (int) Math.round(utm.getY()));
		traceHeader.putInt(TraceHeader.SHOT_ELEVATION, (int) Math.round(shotElevation));

		utm = map.project(receiverLatLon);
		traceHeader.putInt(TraceHeader.RECEIVER_LONGITUDE, (int) Math.round(utm.getX()));
		traceHeader.putInt(TraceHeader.RECEIVER_LATITUDE, (int) Math.round(utm.getY()));
		traceHeader.putInt(TraceHeader.RECEIVER_ELEVATION, (int) Math.round(receiverElevation));

		final double dist = Math.abs(Ellipsoid.WGS84.distance(shotLatLon, receiverLatLon));
		// Clamps before rounding, because casting an out-of-range long from Math.round to int
		// would wrap.
		if (dist >= Integer.MAX_VALUE) {
			traceHeader.putInt(TraceHeader.SHOT_RECEIVER_DISTANCE, Integer.MAX_VALUE);
		} else {
			traceHeader.putInt(TraceHeader.SHOT_RECEIVER_DISTANCE, (int) Math.round(dist));
		}
	}

	@Override
	public void setTraceOptional(final List<Float> optional) {
		final int bytesPerFloat = 4;
		// optional values are stored backwards from the end of the trace header
		int idx = 0;
		for (final float value : optional) {
			idx++;
			// The n-th value goes to offset 240 - 4n (236, 232, ...). From the 19th value on, the
			// offsets reach 164 and below, into the shot time fields. Whichever setter runs last
			// wins.
			traceHeader.putFloat(TraceHeader.SIZE - bytesPerFloat*idx, value);
		}
	}


	@Override
	public void setTraceData(final double[] samples, final TimeSpan period) {
		assert(samples != null) : "Argument 'samples' must not be null!";

		if (samples.length > maxTraceLength()) {
			throw new SegyException("The trace is to long (" + samples.length + "samples)" +
					" for the SEG-Y format! At most " + maxTraceLength() +" samples can be stored.");
		}

		int sampleSize = 4;

		// sequence number not set yet, counting the number of traces in the file assuming equal trace lengths
		int numTraces = 0;
		try {
			// Counts the traces already in the file from its length. For example, a 10240-byte
			// file with 1000-sample traces holds 10240 / (240 + 4000) = 2 traces, so this trace
			// gets number 3. The count holds only if every earlier trace had this sample count.
			numTraces = (int) (suFile.length() / (TraceHeader.SIZE + samples.length * sampleSize));
		} catch (final IOException e) {
			throw new SegyException("");
		}


		// Keeps the low 16 bits so counts up to 65535 survive as an unsigned value. For example,
		// 40000 is written as the bit pattern of -25536.
		traceHeader.putShort(TraceHeader.SAMPLE_COUNT, (short) (samples.length & 0xffff));
		// Sample period in microseconds, e.g. 0.002 s becomes 2000.
		traceHeader.putShort(TraceHeader.SAMPLE_PERIOD, (short) (period.getSeconds() * 1000000));

		traceHeader.putInt(TraceHeader.TRACE_SEQUENCE_NUMBER_LINE, numTraces + 1); // counting traces beginning with 1
		traceHeader.putInt(TraceHeader.TRACE_SEQUENCE_NUMBER_REEL, numTraces + 1);

		// data
		traceData = ByteBuffer.allocate(samples.length * sampleSize);
		traceData.order(byteOrder);
		for (final double value : samples) {
			traceData.putFloat((float) value);
		}
	}
}
