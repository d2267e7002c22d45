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
 * Provides access to seismic traces stored in the SEG-Y format.
 */
public class StandardSegy implements SegyFile {

	/** Stores values to enable generation textual headers in the SEG-Y format. */
	private static class TextHeader {
		public static final int NUMBER_OF_CARDS = 40;
		public static final int CARD_SIZE = 80;
		public static final int SIZE = NUMBER_OF_CARDS * CARD_SIZE;
	}

	/** Stores fixed offsets to binary values in the binary header of a SEG-Y file. */
	private static class BinaryHeader {
		public static final int SIZE = 400;

		public static final int NUMBER_OF_DATA_TRACES = 3212; // short
		public static final int NUMBER_OF_AUX_TRACES = 3214; // short

		public static final int SAMPLE_PERIOD = 3216; // short
		public static final int NUMBER_OF_SAMPLES = 3220; // short

		public static final int DATA_SAMPLE_FORMAT = 3224; // short

		public static final int MEASUREMENT_SYSTEM = 3254; // short
	}

	/** Stores fixed offsets to binary values in the trace header of a SEG-Y file. */
	private static class TraceHeader {
		public static final int SIZE = 240;

		public static final int TRACE_SEQUENCE_NUMBER_LINE = 0; // int
		public static final int TRACE_SEQUENCE_NUMBER_REEL = 4; // int

		public static final int FFID = 8; // int

		public static final int CHANNEL = 12; // int

		public static final int TRACE_ID = 28; // short

		public static final int SHOT_RECEIVER_DISTANCE = 36; // int
		public static final int RECEIVER_ELEVATION = 40;
		public static final int SHOT_ELEVATION = 44;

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

		public static final int TIMING_SCALAR = 214; // short
	}


	private final ByteBuffer fileHeader;
	/**
	 * One trace header buffer is reused for all traces, so fields persist until a setter
	 * overwrites them.
	 */
	private final ByteBuffer traceHeader;
	private ByteBuffer traceData; // only referenced not created non-permanently

	private final RandomAccessFile segyFile;
	private final String segyName;

	/**
	 * Initialize a new StandardSegy instance.
	 * An existing file is continued using its stored file header.
	 * 
	 * @param file The path for the output file.
	 * @throws FileNotFoundException	If the file cannot be opened
	 * 									or created for some reason.
	 * @throws IOException				If the file header cannot be read or written.
	 */
	public StandardSegy(final File file) throws FileNotFoundException, IOException {
		// Holds the 3200-byte text header plus the 400-byte binary header. BinaryHeader offsets
		// are absolute in this buffer, e.g. the data trace count at 3212 = 3200 + 12.
		fileHeader = ByteBuffer.allocate(BinaryHeader.SIZE + TextHeader.SIZE);
		// holds both the textual and the binary header
		fileHeader.order(ByteOrder.BIG_ENDIAN);
		traceHeader = ByteBuffer.allocate(TraceHeader.SIZE);
		// Both headers are big-endian whatever the platform order.
		traceHeader.order(ByteOrder.BIG_ENDIAN);

		segyFile = new RandomAccessFile(file, "rwd");
		segyName = file.getName();

		// initialize the headers and write them out
		if (segyFile.length() == 0) {
			initFileHeader();

			initTraceHeader();

			// write out the file header
			segyFile.write(fileHeader.array());
		} else {
			// read the old file header
			segyFile.seek(0);
			segyFile.read(fileHeader.array());
			// Leaves the pointer just past the 3600-byte file header.
			segyFile.seek(fileHeader.capacity());

			initTraceHeader();
		}

		// dummy data buffer
		traceData = null;
	}


	/**
	 * Forcefully close the file if something went wrong while writing data to it.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			if (segyFile != null) segyFile.close();
		} finally {
			super.finalize();
		}
	}


	/**
	 * Flush pending data to the file and close it.
	 */
	@Override
	public void closeFile() {
		FileUtils.flushClose(segyFile);
	}


	@Override
	public void appendTraceToFile() throws IOException {
		// get at the end of the file
		segyFile.seek(segyFile.length());

		// no checksum to update

		// header
		segyFile.write(traceHeader.array(), 0, TraceHeader.SIZE);

		// data
		segyFile.write(traceData.array());

		// rewrite the file header and return to the previous position
		long pos = segyFile.getFilePointer();
		// Rewriting the header after each trace keeps the trace count, sample count and period on
		// disk in line with the traces written. The pointer then returns to the end of the file.
		segyFile.seek(0);
		segyFile.write(fileHeader.array(), 0, BinaryHeader.SIZE + TextHeader.SIZE);
		segyFile.seek(pos);
	}


	private void initFileHeader() {
		// the textual header
		for (int idx = 1; idx < TextHeader.NUMBER_OF_CARDS; idx++) {
			// These relative puts fill cards 1 to 39, then card 40 follows. The binary header
			// offsets assume the 40 cards take exactly 3200 bytes.
			fileHeader.put(SegyUtils.textToCard(idx, ""));
		}
		fileHeader.put(SegyUtils.textToCard(TextHeader.NUMBER_OF_CARDS, "END TEXTUAL HEADER"));

		// the binary header
		fileHeader.putShort(BinaryHeader.NUMBER_OF_AUX_TRACES, (short) 0);
		fileHeader.putShort(BinaryHeader.MEASUREMENT_SYSTEM, (short) 1); // meters
		fileHeader.putShort(BinaryHeader.DATA_SAMPLE_FORMAT, (short) 1); // 4-byte IBM float
	}


	private void initTraceHeader() {
		traceHeader.putShort(TraceHeader.TRACE_ID, (short) 1);
		traceHeader.putShort(TraceHeader.TIME_BASE, (short) 4);
	}


	@Override
	public String getFileName() {
		if (segyName != null) {
			return segyName;
		} else {
			return "";
		}
	}


	@Override
	public int maxTraceLength() {
		// Sample counts are stored as signed shorts here, so 32767 is the limit.
		return Short.MAX_VALUE;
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
		if (triggerTime.before(recordingStart))
			msecDelay = TimeSpan.diff(triggerTime, recordingStart).getSeconds() * 1000;
		else
			msecDelay = -TimeSpan.diff(triggerTime, recordingStart).getSeconds() * 1000;

		// +: lower
		double msecLagA;
		if (recordingStart.before(firstSample))
			msecLagA = TimeSpan.diff(recordingStart, firstSample).getSeconds() * 1000;
		else
			msecLagA = -TimeSpan.diff(recordingStart, firstSample).getSeconds() * 1000;

		// If both values are zero, the scalar, delay and lag fields are reset to zero.
		if (!(msecDelay == 0 && msecLagA == 0)) {
			// use the first (finest) timing scalar at which both values fit into a short
			final short[] scales = new short[] { -1000, -100, -10, 1, 10, 100, 1000, 10000 };
			// A negative scale multiplies and a positive one divides. For example, a 50.5 ms delay
			// gives 50500 at -1000, which does not fit, and 5050 at -100, so scalar -100 and delay
			// 5050 are stored. If even scale 10000 does not fit, none of the three fields is
			// written.
			for (final short scale : scales) {
				final double factoredDelay = (scale > 0) ? msecDelay / scale : msecDelay * -scale;
				final double factoredLagA = (scale > 0) ? msecLagA / scale : msecLagA * -scale;
				if (factoredDelay > Short.MAX_VALUE || factoredDelay < Short.MIN_VALUE) continue;
				if (factoredLagA > Short.MAX_VALUE || factoredLagA < Short.MIN_VALUE) continue;
				traceHeader.putShort(TraceHeader.TIMING_SCALAR, scale);
				traceHeader.putShort(TraceHeader.LAG_TIME_A, (short) Math.round(factoredLagA));
				traceHeader.putShort(TraceHeader.RECORDING_DELAY, (short) Math.round(factoredDelay));
				break;
			}
		} else {
			traceHeader.putShort(TraceHeader.TIMING_SCALAR, (short) 0);
			traceHeader.putShort(TraceHeader.LAG_TIME_A, (short) 0);
			traceHeader.putShort(TraceHeader.RECORDING_DELAY, (short) 0);
		}
	}


	@Override
	public void setTraceGeomety(
		final LatLonPoint shotLatLon, final double shotElevation,
		final LatLonPoint receiverLatLon, final double receiverElevation) {

		assert(shotLatLon != null): "Argument 'shotLatLon' must not be null!";
		assert(receiverLatLon != null): "Argument 'receiverLatLon' must not be null!";

		// With coordinate system 4 and scalar -100, the stored integers are divided by 100 when
		// read.
		traceHeader.putShort(TraceHeader.COORDINATE_SYSTEM, (short) 4);
		traceHeader.putShort(TraceHeader.COORDINATE_SCALAR, (short) -100);
		traceHeader.putShort(TraceHeader.ELEVATION_SCALAR, (short) 1);

		// Store coordinates in DMS format using a scale of 10^{-2}
		traceHeader.putInt(TraceHeader.SHOT_LONGITUDE, SegyUtils.toSegyDMS(shotLatLon.getLongitude()));
		traceHeader.putInt(TraceHeader.SHOT_LATITUDE, SegyUtils.toSegyDMS(shotLatLon.getLatitude()));
		traceHeader.putInt(TraceHeader.SHOT_ELEVATION, (int) Math.round(shotElevation));

		traceHeader.putInt(TraceHeader.RECEIVER_LONGITUDE, SegyUtils.toSegyDMS(receiverLatLon.getLongitude()));
		traceHeader.putInt(TraceHeader.RECEIVER_LATITUDE, SegyUtils.toSegyDMS(receiverLatLon.getLatitude()));
		traceHeader.putInt(TraceHeader.RECEIVER_ELEVATION, (int) Math.round(receiverElevation));

		double dist = Math.abs(Ellipsoid.WGS84.distance(shotLatLon, receiverLatLon));
		// Clamps before rounding so the cast to int cannot wrap.
		if (dist >= Integer.MAX_VALUE)
			traceHeader.putInt(TraceHeader.SHOT_RECEIVER_DISTANCE, Integer.MAX_VALUE);
		else
			traceHeader.putInt(TraceHeader.SHOT_RECEIVER_DISTANCE, (int) Math.round(dist));
	}


	@Override
	public void setTraceOptional(final List<Float> optional) {
		final int bytesPerFloat = 4;
		// optional values are stored backwards from the end of the trace header
		int idx = 0;
		for (final float value : optional) {
			idx++;
			// Offsets run 236, 232, ... The seventh value would land at 212 and overlap
			// TIMING_SCALAR at 214.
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

		// The trace count kept in the binary header drives numbering from 1. For an existing file
		// it continues from the stored count.
		final int seqNumber = 1 + (fileHeader.getShort(BinaryHeader.NUMBER_OF_DATA_TRACES) & 0xFFFF);
		// The binary header's sample count and period always reflect the most recently set trace.
		fileHeader.putShort(BinaryHeader.NUMBER_OF_SAMPLES, (short) samples.length);
		traceHeader.putShort(TraceHeader.SAMPLE_COUNT, (short) samples.length);
		// Sample period in microseconds, e.g. 0.001 s becomes 1000.
		fileHeader.putShort(BinaryHeader.SAMPLE_PERIOD, (short) (period.getSeconds() * 1000000));
		traceHeader.putShort(TraceHeader.SAMPLE_PERIOD, (short) (period.getSeconds() * 1000000));

		// sequence numbers
		fileHeader.putShort(BinaryHeader.NUMBER_OF_DATA_TRACES, (short) seqNumber);
		traceHeader.putInt(TraceHeader.TRACE_SEQUENCE_NUMBER_LINE, seqNumber);
		traceHeader.putInt(TraceHeader.TRACE_SEQUENCE_NUMBER_REEL, seqNumber);

		// data
		traceData = ByteBuffer.allocate(samples.length * 32 / 8);
		traceData.order(ByteOrder.BIG_ENDIAN);
		for (final double value : samples) {
			traceData.putInt(SegyUtils.floatToIbmRealBits((float) value));
		}
	}
}
