package de.melrorio.gipp.common.seis.miniseed;

import de.melrorio.gipp.common.io.IOUtils;
import de.melrorio.gipp.common.string.StringUtils;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;

/**
 * This class represents a <i>miniSEED</i> record. It allows the caller to read
 * and write the header information as well as the data block of a miniSEED
 * record.
 * <p>
 * The class reads/writes information from/to a byte buffer thereby providing
 * very limited <i>bounds checking</i> for the integrity of the data and the
 * accessibility of certain fields in the header. No checks are performed on
 * the content of some fields. Text fields are converted using the ISO-8859-1
 * character set when read and US-ASCII when written.
 */
public class Record implements Comparable<Record> {

	/**
	 * The minimum size (in Bytes) of a miniSEED record (and / or its first part
	 * to identify the endianness). This is the sum of the total size of a
	 * <i>"fixed header"</i> and a <i>blockette (1000)</i>.
	 */
	public static final int MINIMUM_HEADER_SIZE =
			FixedHeader.totalSize() + Blockette1000.totalSize();

	/**
	 * The default size for a "miniSEED record".
	 */
	public static final int DEFAULT_RECORD_SIZE = 4096;

	/**
	 * Number of microseconds represented by one unit in the
	 * <code>TIME_TICKS</code> field.
	 */
	private static final int MICROSEC_PER_TIC = 100;

	/**
	 * Helper function to eliminate non-printable characters in a given
	 * (ASCII?-) string.
	 * 
	 * @param dirty
	 *            The string which may contain non-printable characters
	 * @return A clean copy of the string which contains only printable
	 *         characters.
	 */
	private static String sanitizeText(final String dirty) {
		// Control characters and the platform's file separator are dropped, other whitespace
		// becomes a blank, and the result is trimmed. A blank-padded station field 'ABC  '
		// therefore becomes 'ABC'.
		assert dirty != null : "Cannot sanitize a 'null' string!";
		char[] result = new char[dirty.length()];
		int count = 0;
		
		for (char code : dirty.toCharArray()) {
			if (!Character.isISOControl(code) && code != File.separatorChar) {
				if (Character.isWhitespace(code)) {
					result[count++] = ' ';
				} else {
					result[count++] = code;
				}
			}
		}
		
		if (count == dirty.length()) {
			return dirty.trim();
		} else {
			return new String(result, 0, count).trim();
		}
	}

	/**
	 * All fields of the fixed header of a miniSEED record are defined as
	 * immutable elements of this enumeration using their relative position in
	 * the record and their length in Bytes.
	 */
	protected enum FixedHeader {
		// --- fixed header
		SEQUENCE_NO(0, FieldType.ASCII_NUMBER, 6), DATA_INDICATOR(6,
				FieldType.ASCII_CHAR, 1), SPACE(7, FieldType.ASCII_CHAR, 1),
		// --- station information
		STATION_ID(8, FieldType.ASCII_CHAR, 5), LOCATION_ID(13,
				FieldType.ASCII_CHAR, 2), CHANNEL_ID(15, FieldType.ASCII_CHAR,
				3), NETWORK_ID(18, FieldType.ASCII_CHAR, 2),
		// --- time stamp
		TIME_YEAR(20, FieldType.UNSIGNED_INT, 2), TIME_DAYOFYEAR(22,
				FieldType.UNSIGNED_INT, 2), TIME_HOUR(24,
				FieldType.UNSIGNED_INT, 1), TIME_MINUTE(25,
				FieldType.UNSIGNED_INT, 1), TIME_SECOND(26,
				FieldType.UNSIGNED_INT, 1), PADDING(27, FieldType.ASCII_CHAR, 1),
		/**
		 * <code>TIME_TICKS</code> is a relative time offset to the beginning of
		 * the second. Each tick represents 100 microseconds.
		 */
		TIME_TICKS(28, FieldType.UNSIGNED_INT, 2),
		// --- other data about the beginning of the record
		SAMPLE_COUNT(30, FieldType.UNSIGNED_INT, 2), SAMPLE_FACTOR(32,
				FieldType.SIGNED_INT, 2), SAMPLE_MULTIPLIER(34,
				FieldType.SIGNED_INT, 2), ACTIVITY_FLAG(36,
				FieldType.UNSIGNED_INT, 1), IO_AND_CLOCK_FLAG(37,
				FieldType.UNSIGNED_INT, 1), DATA_QUALITY_FLAG(38,
				FieldType.UNSIGNED_INT, 1), BLOCKETTES(39,
				FieldType.UNSIGNED_INT, 1), TICK_CORRECTION(40,
				FieldType.SIGNED_INT, 4), BEGIN_DATA(44,
				FieldType.UNSIGNED_INT, 2), BEGIN_BLOCKETTE(46,
				FieldType.UNSIGNED_INT, 2);

		/**
		 * The offset of the field from the beginning of the record.
		 */
		private final int offset;

		/**
		 * The type of the field
		 */
		private final FieldType type;

		/**
		 * The length of the field in Bytes.
		 */
		private final int length;

		private FixedHeader(final int offset, final FieldType type,
				final int length) {
			this.offset = offset;
			this.type = type;
			this.length = length;
		}

		/* --- getters / setters --------------------------------- */
		public int offset() {return offset;}

		public FieldType type() {return type;}

		public int length() {return length;}

		/**
		 * 48 is the end of the last field, BEGIN_BLOCKETTE (offset 46, 2 bytes). This value must
		 * follow the field table if that changes.
		 */
		public static int totalSize() {return 48;}
	};

	/**
	 * The <code>DataBlockette</code> class represents those fields in the
	 * blockettes that are common to each blockette.
	 */
	private enum DataBlockette {
		/**
		 * The first two Bytes in each blockette must provide the blockette type
		 * identifier.
		 */
		BLOCKETTE_ID(0, FieldType.UNSIGNED_INT, 2),
		/**
		 * The second two Bytes in each blockette contain the position of the
		 * next blockette. A value of zero (0) signals the end of the chain.
		 */
		NEXT_BLOCKETTE(2, FieldType.UNSIGNED_INT, 2),;

		/**
		 * The offset of the field from the beginning of the blockette.
		 */
		private final int offset;

		/**
		 * The data type of the field.
		 */
		private final FieldType type;

		/**
		 * Length of the field.
		 */
		private final int length;

		private DataBlockette(final int offset, final FieldType type,
				final int length) {
			this.offset = offset;
			this.type = type;
			this.length = length;
		}

		/* --- getters / setters --------------------------------- */
		public int offset() {return offset;}

		public FieldType type() {return type;}

		public int length() {return length;}
	}

	/**
	 * The <code>Blockette1000</code> (<i>Data-Only SEED Blockette</i>) class
	 * represents the fields in an associated blockette.
	 */
	private enum Blockette1000 {
		/**
		 * The standardized type for this blockette instance. According to the
		 * SEED definition, a value of 1000 must be stored for this blockette
		 * type.
		 */
		BLOCKETTE_ID(0, FieldType.UNSIGNED_INT, 2),
		/**
		 * The second two Bytes in each blockette contain the position of the
		 * next blockette. A value of zero (0) signals the end of the chain.
		 */
		NEXT_BLOCKETTE(2, FieldType.UNSIGNED_INT, 2),
		/**
		 * The code (id) for the <i>encoding schema</i> of the data part of this
		 * record.
		 */
		DATA_FORMAT(4, FieldType.UNSIGNED_INT, 1),
		/*
		 * The "endianness" of the record: '1' stands for big endian, '0' for
		 * little endian.
		 */
		BYTE_ORDER(5, FieldType.UNSIGNED_INT, 1),
		/**
		 * A "power of two" exponent defining the record length.
		 */
		RECORD_LENGTH(6, FieldType.UNSIGNED_INT, 1),
		/**
		 * Padding. To fill the Blockette 1000 to a multiple of 4 Bytes.
		 */
		PADDING(7, FieldType.ASCII_CHAR, 1),;

		/**
		 * The offset of the field from the beginning of the blockette.
		 */
		private final int offset;

		/**
		 * The data type of the field.
		 */
		private FieldType type;

		/**
		 * Length of the field.
		 */
		private int length;

		private Blockette1000(final int offset, final FieldType type,
				final int length) {
			this.offset = offset;
			this.type = type;
			this.length = length;
		}

		/* --- getters / setters --------------------------------- */
		public int offset() {return offset;}

		public FieldType type() {return type;}

		public int length() {return length;}

		/**
		 * 8 is the end of PADDING (offset 7, 1 byte), which makes MINIMUM_HEADER_SIZE 48 + 8 = 56.
		 */
		public static int totalSize() {return 8;}
	};

	/**
	 * The <code>Blockette1001</code> (<i>Data Extension SEED Blockette</i>)
	 * class represents the fields in an associated blockette.
	 */
	private enum Blockette1001 {
		/**
		 * The standardized type for this blockette instance. According to the
		 * SEED definition, a value of 1001 must be stored for this blockette
		 * type.
		 */
		BLOCKETTE_ID(0, FieldType.UNSIGNED_INT, 2),
		/**
		 * The second two Bytes in each blockette contain the position of the
		 * next blockette. A value of zero (0) signals the end of the chain.
		 */
		NEXT_BLOCKETTE(2, FieldType.UNSIGNED_INT, 2),
		/*
		 * This timing QUALITY is defined as a "percentage of possible
		 * degradation". It is defined to be in the range of 0 .. 100, however,
		 * this is not enforced in this wrapper class (leaving that up to the
		 * using code).
		 */
		TIMING_QUALITY(4, FieldType.UNSIGNED_INT, 1),
		/*
		 * This is a value to be added to the time as microseconds, in addition
		 * to the value contained in the fixed header. The valid range for this
		 * signed value is '-50 .. 99'.
		 */
		TIME_MICROSECOND(5, FieldType.SIGNED_INT, 1),
		/**
		 * Padding byte.
		 */
		PADDING(6, FieldType.ASCII_CHAR, 1),
		/*
		 * The count of 64-Byte data frames in the data section.
		 */
		DATA_FRAMES(7, FieldType.UNSIGNED_INT, 1),;

		/**
		 * The offset of the field from the beginning of the blockette.
		 */
		private final int offset;

		/**
		 * The data type of the field.
		 */
		private final FieldType type;

		/**
		 * Length of the field.
		 */
		private final int length;

		private Blockette1001(final int offset, final FieldType type,
				final int length) {
			this.offset = offset;
			this.type = type;
			this.length = length;
		}

		/* --- getters / setters --------------------------------- */
		public int offset() {return offset;}

		public FieldType type() {return type;}

		public int length() {return length;}

		/**
		 * 8 is the end of DATA_FRAMES (offset 7, 1 byte), so a blockette 1001 placed after
		 * blockette 1000 ends at byte 64.
		 */
		public static int totalSize() {return 8;}
	};

	/**
	 * The enumeration <code>FieldType</code> lists all possible types of fields
	 * in the miniSEED format.
	 */
	private enum FieldType {ASCII_CHAR, ASCII_NUMBER, SIGNED_INT, UNSIGNED_INT,}

	/**
	 * A <code>ByteBuffer</code> which keeps the private representation of the
	 * binary miniSEED record.
	 */
	protected ByteBuffer buffer;

	/**
	 * Cached value for the offset to blockette 1000 (from beginning of the
	 * record). A value of zero or less means that no blockette 1000 was yet
	 * "seen" in this miniSEED record.
	 */
	private int beginBlockette1000;

	/**
	 * Cached value for the offset to blockette 1001 (from beginning of the
	 * record). A value of zero or less means that no blockette 1001 was yet
	 * "seen" in this miniSEED record.
	 */
	private int beginBlockette1001;

	/**
	 * Helper method to write a text into a fixed-length ASCII field of this
	 * record. The remaining positions of the field are filled with blanks.
	 * 
	 * @param offset
	 *            The position of the field in the record.
	 * @param length
	 *            The length of the field in Bytes.
	 * @param text
	 *            The text to store.
	 * @throws IllegalArgumentException
	 *             if the text is '<code>null</code>' or longer than the field.
	 */
	private void pokeText(final int offset, final int length, final String text)
			throws IllegalArgumentException {
		// The text is padded with blanks to the full field length. For example, 'AB' in the 5-byte
		// station field is stored as 'AB' followed by three blanks.
		assert length >= 0 : "Negative text length!";

		if (text == null) {
			throw new IllegalArgumentException("No text given (got 'null').");
		}

		if (text.length() > length) {
			throw new IllegalArgumentException("Text string \"" + text
					+ "\" is longer than the allowed " + length + " bytes.");
		}

		try {
			final byte[] array = text.getBytes("US-ASCII");
			final byte blank = ' ';

			for (int i = 0; i < length; i++) {
				if (i < text.length()) {
					this.buffer.put(offset + i, array[i]);
				} else {
					this.buffer.put(offset + i, blank);
				}
			}

		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Helper method that appends a String describing one feature of a bit mask
	 * to another String.
	 * 
	 * @param textLine
	 *            The string to which this information should be appended. If
	 *            this value is '<code>null</code>' (not to be confused with
	 *            '<code>"null"</code>'), a new <code>StringBuilder</code> will
	 *            be created.
	 * @param flag
	 *            The complete bit mask (byte).
	 * @param bitMask
	 *            The feature of interest.
	 * @param bitDescription
	 *            The description of the queried feature. The caller has to
	 *            ensure manually that this text matches the actual value of the
	 *            interesting part of the bit flag.
	 * @return The content of the updated (or, alternatively the newly created)
	 *         <code>StringBuilder</code> as a String.
	 */
	private String appendBitMaskInfo(StringBuilder textLine, final int flag,
			final int bitMask, final String bitDescription) {
		assert bitDescription != null : "Calling this method with a 'null' "
				+ "description makes no sense!";
		final StringBuilder builder;

		// Callers pass their own builder and ignore the returned string, so the description lands
		// in that builder. With a null builder the text exists only in the returned string.
		if (textLine == null) {
			builder = new StringBuilder();
		} else {
			builder = textLine;
		}

		// All bits of bitMask must be set. For the one-bit masks used in this class, that is a
		// single flag test.
		if ((flag & bitMask) == bitMask) {
			if (builder.length() > 0) {
				builder.append(", ");
			}

			builder.append(bitDescription);
		}

		return builder.toString();
	}

	/* ----------------------------------------------------------- */
	/*- static functions -------------------------------------------------*/
	/* ----------------------------------------------------------- */

	/**
	 * Helper method to check whether a set of miniSEED records belongs to the
	 * same stream.
	 * 
	 * @param records
	 *            The set of records (at least one is required)
	 * @return '<code>false</code>' if and only if not all passed records have
	 *         the same stream identifiers (station, location, channel,
	 *         network), the same sampling rate, or if at least one of the
	 *         records is '<code>null</code>'
	 */
	public static boolean isSameStream(final Record... records) {
		// Each record is compared with its predecessor; since equality carries over, this checks
		// all records against the first. An empty argument list or any null record gives false.
		if (records.length <= 0) {
			return false;
		}
		if (records[0] == null) {
			return false;
		}
		// one record is always in the same stream
		if (records.length == 1) {
			return true;
		}
		for (int i = 1; i < records.length; i++) {
			if (records[i] == null) {
				return false;
			}
			if (!records[i].getNetworkId().equals(records[i - 1].getNetworkId())
					|| !records[i].getLocationId().equals(
							records[i - 1].getLocationId())
					|| !records[i].getStationId().equals(
							records[i - 1].getStationId())
					|| !records[i].getChannelId().equals(
							records[i - 1].getChannelId())
					|| records[i].getSampleRate() != records[i - 1]
							.getSampleRate()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Helper method to check whether a set of miniSEED records belongs to the
	 * same stream. Convenience version of
	 * <code>isSameStream(Record...records)</code>.
	 * 
	 * @param records
	 *            The set of records (at least one is required)
	 * @return '<code>false</code>' if and only if not all passed records have
	 *         the same stream identifiers (station, location, channel,
	 *         network), the same sampling rate or if 'records' is empty.
	 */
	public static boolean isSameStream(final Collection<Record> records) {
		if (records.isEmpty()) {
			return false;
		}
		// one record is always in the same stream
		if (records.size() == 1) {
			return true;
		}
		Iterator<Record> iter = records.iterator();
		// Every further record is compared with the first one.
		Record reference = iter.next(), current;
		while (iter.hasNext()) {
			current = iter.next();
			if (!reference.getNetworkId().equals(current.getNetworkId())
					|| !reference.getLocationId().equals(current.getLocationId())
					|| !reference.getStationId().equals(current.getStationId())
					|| !reference.getChannelId().equals(current.getChannelId())
					|| reference.getSampleRate() != current.getSampleRate()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks whether a set of records completely covers the time range from the
	 * first to the last contained sample. The start of each record may be off
	 * by a quarter of a sample period. To specify a different time tolerance,
	 * use <code>isContinuous(TimeSpan epsilon, Record...records)</code>. The
	 * records must be passed in time order and they must all belong to the
	 * same stream. To simply check whether the records belong to the same
	 * stream, use <code>isSameStream(Record...records)</code>.
	 * 
	 * @param record
	 *            The list of records to check. For a continuous segment, at
	 *            least one record is required.
	 * @return '<code>true</code>' if and only if the set of records represents
	 *         a continuous segment.
	 * @see #isContinuous(TimeSpan, Record...)
	 */
	public static boolean isContinuous(final Record... record) {
		if (record.length <= 0) {
			return false;
		}
		if (record[0] == null) {
			return false;
		}
		// one record is always continuous
		if (record.length == 1) {
			return true;
		}

		// The default tolerance is a quarter of the first record's sample period, for example 2.5
		// ms at 100 Hz (period 0.01 s).
		final TimeSpan epsilon = new TimeSpan.Builder().addSeconds(record[0]
				.getSamplePeriod() / 4.0).build();
		return isContinuous(epsilon, record);
	}

	/**
	 * Checks whether a set of records completely covers the time range from the
	 * first to the last contained sample when the start of each record may be
	 * off from the expected time by up to the given time span. This
	 * corresponds to calling {@link #isContinuous(Record...)} with a different
	 * tolerance. The records must be passed in time order and they must all
	 * belong to the same stream. To simply check whether the records belong to
	 * the same stream, use <code>isSameStream(Record...records)</code>.
	 * 
	 * @param epsilon
	 *            Maximum sample jitter allowed to consider records continuous.
	 * @param record
	 *            The list of records to check. For a continuous segment, at
	 *            least one record is required.
	 * @return '<code>true</code>' If and only if the set of records represents
	 *         a continuous stream.
	 * @see #isContinuous(Record[])
	 */
	public static boolean isContinuous(final TimeSpan epsilon,
			final Record... record) {
		if (record.length <= 0) {
			return false;
		}
		if (record[0] == null) {
			return false;
		}
		// one record is always "continuous"
		if (record.length == 1) {
			return true;
		}

		// Records from different streams or with different sample rates are never continuous.
		if (!isSameStream(record)) {
			return false;
		}
		// assume records in correct order
		TimeMoment expected, real;

		for (int i = 1; i < record.length; i++) {
			if (record[i] == null) {
				return false;
			}
			// The expected start of the next record is the time of sample index sampleCount, one
			// period after the previous record's last sample. For example, 100 samples at 100 Hz
			// starting at 12:00:00.00 lead to an expected start of 12:00:01.00.
			expected = record[i - 1].getTimeAt(record[i - 1].getSampleCount());
			real = record[i].getStartTime();
			// Only a difference greater than epsilon fails. The order of the records is taken as
			// given, not checked.
			if (TimeSpan.diff(expected, real).compareTo(epsilon) == 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks whether a set of time ordered records completely covers the time
	 * range from the first to the last contained sample with at most a quarter
	 * of a sample period of time distance from the expected start of each
	 * record. Convenience version of <code>isContinuous(Record... record)</code>
	 * with pre-ordered records.
	 * 
	 * @param records
	 *            Ascending ordered miniSEED records with correct times.
	 * @return '<code>true</code>' If and only if the set of records represents
	 *         a continuous stream.
	 * @see #isContinuous(Record[])
	 */
	public static boolean isContinuous(final SortedSet<Record> records) {
		if (records.isEmpty()) {
			return false;
		}
		// one record is always "continuous"
		if (records.size() == 1) {
			return true;
		}

		// This uses the same quarter-period default as the array version.
		final TimeSpan epsilon = new TimeSpan.Builder().addSeconds(records
				.first().getSamplePeriod() / 4.0).build();
		return isContinuous(epsilon, records);
	}

	/**
	 * Checks whether a set of time ordered records completely covers the time
	 * range from the first to the last contained sample with a given tolerance
	 * for the time distance between individual records. Convenience version of
	 * <code>isContinuous(TimeSpan epsilon, Record... record)</code> with
	 * pre-ordered records.
	 * 
	 * @param records
	 *            Ascending time ordered miniSEED records.
	 * @return '<code>true</code>' if and only if the set of records represents
	 *         a continuous stream.
	 * @see #isContinuous(TimeSpan, Record[])
	 */
	public static boolean isContinuous(final TimeSpan epsilon,
			final SortedSet<Record> records) {
		if (records.isEmpty()) {
			return false;
		}
		// one record is always "continuous"
		if (records.size() == 1) {
			return true;
		}
		if (!isSameStream(records)) {
			return false;
		}

		// assume records in correct order
		Iterator<Record> iter = records.iterator();
		// A SortedSet of records is ordered by compareTo. After the same-stream check above, that
		// ordering reduces to start time, so neighbouring elements are neighbours in time.
		Record current = null, previous = iter.next();
		TimeMoment expected, real;

		while (iter.hasNext()) {
			current = iter.next();
			expected = previous.getTimeAt(previous.getSampleCount());
			real = current.getStartTime();
			previous = current;

			if (TimeSpan.diff(expected, real).compareTo(epsilon) == 1) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Helper method to create a new independent copy of the given
	 * <code>miniSEED</code> record.
	 * 
	 * @param source
	 *            The original record which should be copied
	 * @return A byte-for-byte copy of the specified record
	 */
	public static Record duplicate(final Record source) {
		// Only size() bytes are copied, so extra capacity is not carried over. The copy is then
		// checked like any wrapped array and gets its own blockette caches.
		byte[] buf = new byte[source.size()];
		System.arraycopy(source.buffer.array(), 0, buf, 0, source.size());
		return new Record(buf);
	}

	/**
	 * Finds the beginning of a particular blockette. If the blockette isn't
	 * present, a '<code>0</code>' is returned. If the record contains garbage,
	 * a negative value is returned.
	 * 
	 * @param blocketteId
	 *            The id (type) of the blockette to find.
	 * @return The offset of the blockette from the beginning of the record.
	 */
	private int findBlockette(final int blocketteId) {
		short currentId, nextPosition;

		// check for cached values
		if ((blocketteId == 1000) && (beginBlockette1000 > 0)) {
			return beginBlockette1000;

		} else if ((blocketteId == 1001) && (beginBlockette1001 > 0)) {
			return beginBlockette1001;
		}

		nextPosition = this.buffer.getShort(FixedHeader.BEGIN_BLOCKETTE
				.offset());
		currentId = 0;

		// The walk starts at BEGIN_BLOCKETTE. A next position of 0 ends it, and the method then
		// returns 0 (not found). Offsets are read as signed shorts.
		while (nextPosition != 0) {
			// An offset inside the fixed header or beyond the buffer cannot be right in the
			// current order, so it is tried byte-swapped below.
			if ((nextPosition >= FixedHeader.totalSize())
					&& (nextPosition <= buffer.capacity())) {
				// we use the "byte order" flag if the next blockette position
				// seems to be useful.
				currentId = this.buffer.getShort(nextPosition
						+ DataBlockette.BLOCKETTE_ID.offset());

			} else {
				// otherwise try the swapped byte order
				nextPosition = Short.reverseBytes(nextPosition);

				// The swapped offset is accepted only within 48 to 4096 (DEFAULT_RECORD_SIZE), and
				// the id at that place is swapped as well. Anything else counts as garbage and
				// gives -1.
				if ((nextPosition >= FixedHeader.totalSize())
						&& (nextPosition <= Record.DEFAULT_RECORD_SIZE)) {
					currentId = Short.reverseBytes(this.buffer.getShort(nextPosition
							+ DataBlockette.BLOCKETTE_ID.offset()));

				} else {
					return -1;
				}
			}

			// The found offset is cached for 1000 and 1001, so later header accesses skip the
			// walk.
			if (blocketteId == currentId) {
				if (blocketteId == 1000) {
					beginBlockette1000 = nextPosition;

				} else if (blocketteId == 1001) {
					beginBlockette1001 = nextPosition;
				}

				return nextPosition;
			}

			nextPosition = this.buffer.getShort(nextPosition
					+ DataBlockette.NEXT_BLOCKETTE.offset());
		}

		return 0;
	}

	public Record() {
		this(Record.DEFAULT_RECORD_SIZE, ByteOrder.nativeOrder(),
				EncodingFormat.STEIM_1, false);
	}

	/**
	 * Creates a new general miniSEED record which is initialized (handled) as a
	 * "no data" record. The fixed header of this record contains the
	 * <code>'D'</code> for "data record" in the corresponding field
	 * (<code>Record.FixedHeader.DATA_INDICATOR</code>) and the blockette 1000
	 * (and optionally the blockette 1001). In order to be a valid miniSEED
	 * record, some additional data must be set.
	 * 
	 * @param length
	 *            The length of the miniSEED record which is represented by this
	 *            instance. This value is rounded up to the next power of two
	 *            and sets the size of the internal byte buffer.
	 * @param order
	 *            The byte order of this record.
	 * @param codec
	 *            The <code>EncodingFormat</code> which should be stored in the
	 *            <code>Blockette1000.DATA_FORMAT</code> field.
	 * @param addBlockette1001
	 *            Whether a blockette 1001 should be added to this record.
	 * @throws IllegalArgumentException
	 *             if the miniSEED record is shorter than 64 Bytes or larger
	 *             than 2^31 Bytes.
	 * @see Record#setByteOrder(ByteOrder)
	 */
	public Record(final int length, final ByteOrder order,
			final EncodingFormat codec, final boolean addBlockette1001)
			throws IllegalArgumentException {
		// The exponent is log2 of the requested length, rounded up. For example, 5000 requested
		// bytes give 13 and an 8192-byte buffer, which size() later reports.
		final byte recordLengthExponent;

		// According to the definition, we have to declare the record length
		// using the exponent 2^N (where N \in [6;31]).
		recordLengthExponent = (byte) Math.ceil(Math.log(length)
				/ Math.log(2.0));

		// Check, that this record is at least 64 bytes long to make sure that
		// any instance of Record (and Blockette1000) obeys the minimum
		// requirements for a standard miniSEED record.
		if (recordLengthExponent < 6) {
			// Zero or negative lengths also end here. Their logarithm is NaN or negative infinity,
			// which the byte cast turns into 0.
			throw new IllegalArgumentException("A miniSEED record must be at "
					+ "least 64 bytes long (only " + length
					+ "bytes were requested).");
		}

		if (recordLengthExponent > 31) {
			throw new IllegalArgumentException("A miniSEED record may not be "
					+ "larger than 2147483646 bytes ( " + length
					+ " bytes " + "were requested).");
		}

		// allocate the buffer with the "adjusted" length, so that it can hold
		// exactly 2^N bytes.
		this.buffer = ByteBuffer.allocate(1 << recordLengthExponent);

		// ... and initialize the cached blockette positions in this buffer.
		this.beginBlockette1000 = FixedHeader.totalSize();

		// The cached offsets (48 for blockette 1000 and, if wanted, 56 for blockette 1001) are set
		// before any findBlockette call here. The fresh buffer is all zero, so a chain walk would
		// find no blockette; setByteOrder and every put below rely on these cached values instead.
		if (addBlockette1001) {
			this.beginBlockette1001 = this.beginBlockette1000
					+ Blockette1000.totalSize();

		} else {
			this.beginBlockette1001 = 0;
		}

		// The byte order is stored in blockette 1000 and determines how all
		// following values are written.
		this.setByteOrder(order);

		// DATA_INDICATOR has one fixed value for all miniSEED records ('D' for
		// "data record")
		if (!addBlockette1001) {
			// header with blockette 1000 only, data begins at byte 64
			this.buffer.put(FixedHeader.DATA_INDICATOR.offset(), (byte) 'D');
			// With only blockette 1000 the header ends at byte 56 (48 + 8). Data still begin at
			// 64, so bytes 56 to 63 remain zero.
			this.buffer.put(FixedHeader.SPACE.offset(), (byte) 0x20);
			// Every multi-byte field from here on is written in the order chosen by setByteOrder
			// above, so that call has to stay ahead of these writes.
			this.buffer.putShort(FixedHeader.BEGIN_DATA.offset(), (short) 64);
			// number of blockettes
			this.buffer.put(FixedHeader.BLOCKETTES.offset(), (byte) 1);
			// blockette 1000
			this.buffer.putShort(FixedHeader.BEGIN_BLOCKETTE.offset(),
					(short) findBlockette(1000));
			// findBlockette(1000) returns the cached 48 here, so BEGIN_BLOCKETTE points at the
			// byte right after the fixed header.
			this.buffer.putShort(findBlockette(1000)
					+ Blockette1000.BLOCKETTE_ID.offset(), (short) 1000);
			this.buffer.putShort(findBlockette(1000)
					+ Blockette1000.NEXT_BLOCKETTE.offset(), (short) 0);
			this.buffer.put(
					findBlockette(1000) + Blockette1000.DATA_FORMAT.offset(),
					codec.getCode());
			this.buffer.put(findBlockette(1000)
					+ Blockette1000.RECORD_LENGTH.offset(), recordLengthExponent);

		} else {
			// header with blockettes 1000 and 1001, data begins at byte 64
			this.buffer.put(FixedHeader.DATA_INDICATOR.offset(), (byte) 'D');
			this.buffer.put(FixedHeader.SPACE.offset(), (byte) 0x20);
			// 48 bytes fixed header + 8 bytes blockette 1000 + 8 bytes blockette 1001 = 64, so the
			// data start directly after the second blockette.
			this.buffer.putShort(FixedHeader.BEGIN_DATA.offset(), (short) 64);
			// number of blockettes
			this.buffer.put(FixedHeader.BLOCKETTES.offset(), (byte) 2);
			// blockette 1000
			this.buffer.putShort(FixedHeader.BEGIN_BLOCKETTE.offset(),
					(short) findBlockette(1000));
			this.buffer.putShort(findBlockette(1000)
					+ Blockette1000.BLOCKETTE_ID.offset(), (short) 1000);
			// Blockette 1000 links to blockette 1001 at offset 56. Blockette 1001's own next
			// position (below) is 0 and ends the chain.
			this.buffer.putShort(findBlockette(1000)
					+ Blockette1000.NEXT_BLOCKETTE.offset(),
					(short) findBlockette(1001));
			this.buffer.put(
					findBlockette(1000) + Blockette1000.DATA_FORMAT.offset(),
					codec.getCode());
			this.buffer.put(findBlockette(1000)
					+ Blockette1000.RECORD_LENGTH.offset(), recordLengthExponent);
			// blockette 1001
			this.buffer.putShort(findBlockette(1001)
					+ Blockette1001.BLOCKETTE_ID.offset(), (short) 1001);
			this.buffer.putShort(findBlockette(1001)
					+ Blockette1001.NEXT_BLOCKETTE.offset(), (short) 0);
			this.buffer.put(findBlockette(1001)
					+ Blockette1001.TIMING_QUALITY.offset(), (byte) 0x00);
			this.buffer.put(findBlockette(1001)
					+ Blockette1001.TIME_MICROSECOND.offset(), (byte) 0x00);
			this.buffer.put(
					findBlockette(1001) + Blockette1001.DATA_FRAMES.offset(),
					(byte) 0x00);
		}
	}

	public Record(final byte[] recordBuffer) {
		if (recordBuffer.length < MINIMUM_HEADER_SIZE) {
			throw new IntegrityException("MiniSEED record is to short! An "
					+ "empty, \"no data\" record is at least "
					+ Record.MINIMUM_HEADER_SIZE + " Bytes long.");
		}

		// The array is wrapped, not copied, so later changes to it show up in this record and vice
		// versa. Unlike read, no header fields are byte-swapped here.
		this.buffer = ByteBuffer.wrap(recordBuffer);

		// check this first, because only then we can try to guess the
		// endianness of the record.
		if (!this.beginsWithMagicNumber()) {
			throw new IntegrityException(
					"MiniSEED record does not begin with a six digit number "
							+ "followed by the character 'D', 'R', 'Q' or 'M' "
							+ "and a space character (e.g. '123456D ').");
		}

		// The buffer takes the order given by the flag in blockette 1000. The stored bytes
		// themselves stay as they are.
		this.buffer.order(this.getByteOrder());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;

		// The hash covers the whole backing array, not just size() bytes, matching equals. Two
		// records with equal content but different buffer capacity are therefore unequal.
		byte[] bytes = this.buffer.array();
		for (byte element : bytes) {
			final int intValue = element;
			result = prime * result + intValue;
		}

		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (this.getClass() != obj.getClass()) {
			return false;
		}

		// This compares the complete backing arrays, including the data part and any bytes past
		// size().
		return Arrays.equals(this.buffer.array(), ((Record) obj).buffer.array());
	}

	/**
	 * Ordering uses only network, location, station, channel and start time, in that order.
	 * Records that differ in anything else compare as 0, so a SortedSet keeps only one of them.
	 */
	public int compareTo(final Record otherRecord) {
		assert otherRecord != null;

		if (!this.getNetworkId().equals(otherRecord.getNetworkId())) {
			return this.getNetworkId().compareTo(otherRecord.getNetworkId());

		} else if (!this.getLocationId().equals(otherRecord.getLocationId())) {
			return this.getLocationId().compareTo(otherRecord.getLocationId());

		} else if (!this.getStationId().equals(otherRecord.getStationId())) {
			return this.getStationId().compareTo(otherRecord.getStationId());

		} else if (!this.getChannelId().equals(otherRecord.getChannelId())) {
			return this.getChannelId().compareTo(otherRecord.getChannelId());
		}

		return this.getStartTime().compareTo(otherRecord.getStartTime());
	}

	/**
	 * Digits, blanks and zero bytes are accepted in the sequence field. A record built by a
	 * constructor, whose sequence field is still all zero bytes, passes just like '000042'.
	 */
	public boolean beginsWithMagicNumber() {
		byte number;
		for (int index = 0; index < FixedHeader.SEQUENCE_NO.length(); index++) {
			number = this.buffer.get(FixedHeader.SEQUENCE_NO.offset() + index);
			switch (number) {
				case 0x00:
				case 0x20:
				case 0x30:
				case 0x31:
				case 0x32:
				case 0x33:
				case 0x34:
				case 0x35:
				case 0x36:
				case 0x37:
				case 0x38:
				case 0x39:
					break;

				default:
					return false;
			}
		}

		// little-endian formats (and even more garbage) might contain almost
		// everything, so we also check some more fields before we return
		// "true".
		byte indicator = this.buffer.get(FixedHeader.DATA_INDICATOR.offset());
		// An accepted start looks like '000001D ': six digits, an indicator of D, R, Q or M, and a
		// blank at byte 7.
		if ((indicator != 'D') && (indicator != 'R') && (indicator != 'Q')
				&& (indicator != 'M')) {
			return false;
		}

		if (this.buffer.get(FixedHeader.SPACE.offset()) != 0x20) {
			return false;
		}

		return true;
	}

	/* ----------------------------------------------------------- */
	/*- I/O functions ----------------------------------------------------*/
	/* ----------------------------------------------------------- */

	private static int readFully(final InputStream in, final byte[] array,
			final int offset, final int length) throws IOException {
		int total = 0;
		while (total < length) {
			final int count = in.read(array, offset + total, length - total);
			if (count < 0) {
				break;
			}
			total += count;
		}
		return total;
	}

	public int read(final InputStream inStream) throws IntegrityException,
			EOFException, IllegalStateException, IOException {
		int currentBytes;
		ByteBuffer secondBuffer;

		// Reading writes straight into the backing array, so a buffer without one cannot be
		// filled.
		if (!this.buffer.hasArray()) {
			throw new IllegalStateException("The internal ByteBuffer of the "
					+ "'Record' is not backed by an accessible (i.e. "
					+ "writable) byte array.");
		}

		// The first read needs room for 56 bytes before the real record length is known.
		if (this.buffer.capacity() < MINIMUM_HEADER_SIZE) {
			throw new IllegalStateException("The capacity of the internal "
					+ "ByteBuffer is not high enough to read even a minimal "
					+ "miniSEED header (" + Record.MINIMUM_HEADER_SIZE
					+ " bytes).");
		}

		// clear() only resets position and limit. Bytes of a previous record stay in the array
		// until they are overwritten.
		buffer.clear();
		this.beginBlockette1000 = 0;
		this.beginBlockette1001 = 0;

		// The first 56 bytes (fixed header plus blockette 1000) are read before the record length
		// is known. If the stream ended before a new record began, -1 is passed on.
		currentBytes = readFully(inStream, this.buffer.array(), 0, Record.MINIMUM_HEADER_SIZE);
		if (currentBytes == 0) {
			return -1;
		}
		// A stream that ends after fewer than 56 bytes is treated as a truncated record.
		if (currentBytes != Record.MINIMUM_HEADER_SIZE) {
			throw new EOFException("Could not completely read the first part "
					+ "of the miniSEED header. (Only got " + currentBytes + " of"
					+ " expected " + Record.MINIMUM_HEADER_SIZE + " bytes .)");
		}

		if (!this.beginsWithMagicNumber()) {
			throw new IntegrityException("Invalid file format! MiniSEED record "
					+ "does not begin with a six digit number followed by the "
					+ "character 'D', 'R', 'Q' or 'M' and a space character "
					+ "(e.g. '123456D ').");
		}

		// The byte order from blockette 1000 has to be set on the buffer before fixByteOrder and
		// findBlockette, which read multi-byte fields in that order.
		this.buffer.order(this.getByteOrder());
		this.fixByteOrder();

		final byte lengthExponent = this.buffer.get(this.findBlockette(1000)
				+ Blockette1000.RECORD_LENGTH.offset());
		// Accepted record lengths run from 2^6 = 64 up to 2^30 bytes. For example, exponent 12
		// means a 4096-byte record.
		if ((lengthExponent < 6) || (lengthExponent > 30)) {
			throw new IntegrityException("Invalid record length exponent ("
					+ lengthExponent + ") in miniSEED header. Expected a "
					+ "value between 6 and 30.");
		}

		/*
		 * Enlarge the buffer if it is smaller than the size read from the
		 * record header before reading the rest of the miniSEED record.
		 */
		if (this.buffer.capacity() < this.size()) {
			// The larger buffer keeps the byte order and the header bytes already read, so reading
			// can continue at byte 56.
			secondBuffer = ByteBuffer.allocate(this.size());
			secondBuffer.order(this.buffer.order());
			secondBuffer.put(this.buffer.array(), 0, currentBytes);
			this.buffer = secondBuffer;
		}

		/*
		 * Read the missing part of the current miniSEED record ( = "size" minus
		 * the bytes which were already obtained for the minimum header) from
		 * the given stream.
		 */
		currentBytes += readFully(inStream, this.buffer.array(),
				Record.MINIMUM_HEADER_SIZE, this.size()
						- Record.MINIMUM_HEADER_SIZE);

		// The header bytes plus the remaining read must add up to size(), for example 56 + 4040 =
		// 4096 for a 4096-byte record.
		if (currentBytes != this.size()) {
			throw new EOFException("Could not completely read the miniSEED "
					+ "record. (Only got the first " + currentBytes + " of "
					+ "expected " + this.size() + " bytes.)");
		}

		// re-position the cursor for the buffer at the beginning
		this.buffer.rewind();

		return currentBytes;
	}

	public void write(final OutputStream outStream) throws IOException,
			IntegrityException {
		// A record that fails the start check is not written at all.
		if (!this.beginsWithMagicNumber()) {
			throw new IntegrityException("MiniSEED record does not begin with"
					+ " a six digit number followed by the character 'D', 'R',"
					+ " 'Q' or 'M' and a space character (e.g. '123456D ').");
		}

		// Exactly size() bytes are written, so any capacity beyond that stays out of the stream.
		outStream.write(this.buffer.array(), 0, this.size());
	}

	@Override
	public String toString() {
		return "#" + this.getSequenceString() + ": " + this.getStationId()
				+ ", " + this.getChannelId() + ", " + this.getStartTime() + ", "
				+ StringUtils.FOUR_DIGITS.format(this.getSampleCount()) + " samples";
	}

	/* ----------------------------------------------------------- */
	/*- general public functions -----------------------------------------*/
	/* ----------------------------------------------------------- */

	/**
	 * Returns the size of the <i>miniSEED record</i>.
	 * 
	 * @return The number of Bytes which this miniSEED record occupies.
	 */
	public int size() {
		final byte recordLengthExponent = this.buffer.get(this
				.findBlockette(1000) + Blockette1000.RECORD_LENGTH.offset());

		// For example, an exponent of 9 gives 512 bytes. The value comes from blockette 1000, not
		// from the buffer capacity.
		return 1 << recordLengthExponent;
	}

	/**
	 * Checks, if this <i>miniSEED record</i> includes a blockette of a
	 * particular <i>type</i>.
	 * 
	 * @param type
	 *            The blockette type to look for in this miniSEED record.
	 * @return '<code>true</code>' if and only if the miniSEED record contains a
	 *         blockette of the specified type.
	 */
	public boolean hasBlockette(final int type) {
		if (this.findBlockette(type) > 0) {
			return true;

		} else {
			return false;
		}
	}

	/* ----------------------------------------------------------- */
	/*- getter / setter --------------------------------------------------*/
	/* ----------------------------------------------------------- */

	/**
	 * Returns the sequence number of this miniSEED record as sanitized ASCII
	 * string, padded with blanks to six characters.
	 * 
	 * @return A String representing this miniSEED record's sequence number,
	 *         or six blanks if it cannot be read.
	 */
	public String getSequenceString() {
		final String PADDING = "      ";
		
		try {
			String buf = sanitizeText(new String(this.buffer.array(),
					FixedHeader.SEQUENCE_NO.offset(), FixedHeader.SEQUENCE_NO
							.length(), "ISO-8859-1"));
			// The result is blank-padded to exactly six characters, because sanitizing may have
			// removed characters or trailing blanks.
			return (buf + PADDING).substring(0, 6);
			
		} catch (Exception e) {
			return PADDING;
		}
	}

	/**
	 * Parses the <i>sequence number</i> field of this miniSEED record as an
	 * integer.
	 * 
	 * @return The integer representation of the sequence number associated with
	 *         this miniSEED record, or '<code>-1</code>' if the
	 *         "sequence number" cannot be parsed.
	 * @see #getSequenceString()
	 */
	public int getSequenceNumber() {
		try {
			// Only a field of digits parses. Blanks or zero bytes (as in a new record) give -1, so
			// '000042' gives 42 but ' 42   ' gives -1.
			return Integer.parseInt(new String(this.buffer.array(), FixedHeader.SEQUENCE_NO
					.offset(), FixedHeader.SEQUENCE_NO.length(), "ISO-8859-1"));
			
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Changes the <i>sequence number</i> in this <code>miniSEED</code> record.
	 * 
	 * @param number
	 *            The new "sequence number" for this <code>miniSEED</code>
	 *            record.
	 * @return A reference to this <code>Record</code> instance which has
	 *         been changed.
	 * @throws IllegalArgumentException
	 *             if the "sequence number" is not between 1 and 999999
	 */
	public Record setSequenceNumber(final int number)
			throws IllegalArgumentException {
		// Six ASCII digits limit the value to 999999.
		if ((number < 1) || (number > 999999)) {
			throw new IllegalArgumentException("The \"sequence number\" "
					+ "must be a positive number in the range from 1 to "
					+ "999999 (but was " + number + ").");
		}

		String text = StringUtils.SIX_DIGITS.format(number);
		this.pokeText(FixedHeader.SEQUENCE_NO.offset(), FixedHeader.SEQUENCE_NO
				.length(), text);

		return this;
	}

	/**
	 * Returns the unique identifier for an instrument, a permanently
	 * deployed seismic station, or a temporarily deployed seismic station as
	 * trimmed ASCII string.
	 * 
	 * @return A String that identifies the instrument or station from which
	 *         this data came.
	 */
	public String getStationId() {
		try {
			String station = new String(this.buffer.array(), FixedHeader.STATION_ID
					.offset(), FixedHeader.STATION_ID.length(), "ISO-8859-1");
			return sanitizeText(station);
			
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Helper method to replace the <i>station identifier</i> in a miniSEED
	 * record.
	 * 
	 * @param station
	 *            The new <i>station identifier</i> for this miniSEED record.
	 * @return A reference to this <code>Record</code> instance which has
	 *         been changed.
	 */
	public Record setStationId(final String station)
			throws IllegalArgumentException {
		// A null id fails here with a NullPointerException, before pokeText's own null check.
		if (station.length() > FixedHeader.STATION_ID.length()) {
			throw new IllegalArgumentException("The \"station id\" is " +
					"longer than the allowed " + FixedHeader.STATION_ID.length()
					+ " characters.");
		}
		
		pokeText(FixedHeader.STATION_ID.offset(),
				FixedHeader.STATION_ID.length(), station);
		
		return this;
	}

	/**
	 * Returns the optional location identifier as trimmed ASCII string. This
	 * string may be empty.
	 * 
	 * @return A (<code>String</code>) identifier to further refine the
	 *         <i>station name</i> of this instrument or station (this feature
	 *         may be <i>blank</i>, but if not, it should be used to differentiate 
	 *         between identical instruments at the same station.)
	 */
	public String getLocationId() {
		try {
			String location = new String(this.buffer.array(),
					FixedHeader.LOCATION_ID.offset(),
					FixedHeader.LOCATION_ID.length(), "ISO-8859-1");
			return sanitizeText(location);
			
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Helper method for changing the <i>location</i> attribute of this miniSEED
	 * record.
	 * 
	 * @param location
	 *            The new <i>location</i> text for this record.
	 * @return A reference to this <code>Record</code> instance which has
	 *         been changed.
	 */
	public Record setLocationId(final String location)
			throws IllegalArgumentException {
		if (location.length() > FixedHeader.LOCATION_ID.length()) {
			throw new IllegalArgumentException("The \"location id\" is " +
					"longer than the allowed " + FixedHeader.LOCATION_ID.length()
					+ " characters.");
		}
		
		pokeText(FixedHeader.LOCATION_ID.offset(),
				FixedHeader.LOCATION_ID.length(), location);
		
		return this;
	}

	/**
	 * Returns the <i>channel identifier</i> of this miniSEED record. This is an
	 * encoded three-letter name for the INSTRUMENT code from which this data
	 * came.
	 * 
	 * @return A String identifying the "channel" of this record.
	 */
	public String getChannelId() {
		try {
			String channel = new String(this.buffer.array(),
					FixedHeader.CHANNEL_ID.offset(), FixedHeader.CHANNEL_ID
							.length(), "ISO-8859-1");
			return sanitizeText(channel);
			
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Helper method to change the <i>channel identifier</i> of this miniSEED
	 * record.
	 * 
	 * @param channel
	 *            The new <i>channel identifier</i> of this record.
	 * @return A reference to this <code>Record</code> instance which has
	 *         been changed.
	 */
	public Record setChannelId(final String channel)
			throws IllegalArgumentException {
		if (channel.length() > FixedHeader.CHANNEL_ID.length()) {
			throw new IllegalArgumentException("The \"channel id\" is " +
					"longer than the allowed " + FixedHeader.CHANNEL_ID.length() 
					+ " characters.");
		}
		
		pokeText(FixedHeader.CHANNEL_ID.offset(), FixedHeader.CHANNEL_ID
				.length(), channel);
		
		return this;
	}

	/**
	 * Returns the <i>network code</i>, or identification code, of the network
	 * which sent this miniSEED record as trimmed ASCII string.
	 * 
	 * @return A String representing the originating network of this miniSEED record.
	 */
	public String getNetworkId() {
		try {
			String network = new String(this.buffer.array(),
					FixedHeader.NETWORK_ID.offset(),
					FixedHeader.NETWORK_ID.length(), "ISO-8859-1");
			return sanitizeText(network);
			
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Helper method to change the internal representation of the
	 * <i>network id</i> of this miniSEED record.
	 * 
	 * @param network
	 *            The new <i>network id</i> for this miniSEED record.
	 * @return A reference to this <code>Record</code> instance which has
	 *         been changed.
	 */
	public Record setNetworkId(final String network)
			throws IllegalArgumentException {
		if (network.length() > FixedHeader.NETWORK_ID.length()) {
			throw new IllegalArgumentException("The \"network id\" is " +
					"longer than the allowed " + FixedHeader.LOCATION_ID.length() 
					+ " characters.");
		}
		
		pokeText(FixedHeader.NETWORK_ID.offset(), FixedHeader.NETWORK_ID
				.length(), network);
		
		return this;
	}

	/**
	 * Returns the start <code>TimeMoment</code> of this miniSEED record, or
	 * '<code>null</code>' if all time fields of the header are zero.
	 */
	public TimeMoment getStartTime() {
		int ticks, correction = 0, microsec = 0;
		int year, dayOfYear, hour, minute, second;

		// read values, but make a quick validity check
		year = this.buffer.getShort(FixedHeader.TIME_YEAR.offset());
		dayOfYear = this.buffer.getShort(FixedHeader.TIME_DAYOFYEAR.offset());
		hour = this.buffer.get(FixedHeader.TIME_HOUR.offset());
		minute = this.buffer.get(FixedHeader.TIME_MINUTE.offset());
		second = this.buffer.get(FixedHeader.TIME_SECOND.offset());
		ticks = this.buffer.getShort(FixedHeader.TIME_TICKS.offset());

		// If everything in the time stamp is zero, no start time was set.
		if ((year == 0) && (dayOfYear == 0) && (hour == 0) && (minute == 0)
				&& (second == 0) && (ticks == 0)) {
			// A record whose time fields were never set (all zero) has no start time. getStopTime
			// checks for this null before using it.
			return null;
		}

		// These range checks only run with assertions enabled. Without them, out-of-range values
		// go straight to the TimeMoment builder.
		assert (year >= 0) : "Bad year (" + year + ") in fixed header";
		assert ((dayOfYear >= 1) && (dayOfYear <= 366)) : "Bad day-of-year ("
				+ dayOfYear + ") in fixed header!";
		assert ((hour >= 0) && (hour <= 23)) : "Bad hour (" + hour
				+ ") in fixed header!";
		assert ((minute >= 0) && (minute <= 59)) : "Bad minutes (" + minute
				+ ") in fixed header!";
		assert ((second >= 0) && (second <= 60)) : "Bad seconds (" + second
				+ ") in fixed header!";
		assert ((ticks >= 0) && (ticks <= 9999)) : "Bad ticks (" + ticks
				+ ") in fixed header!";

		// correction and microseconds
		final int activity = Record.FixedHeader.ACTIVITY_FLAG.type()
				.equals(FieldType.UNSIGNED_INT) ? 0xFF & this.buffer
				.get(FixedHeader.ACTIVITY_FLAG.offset()) : this.buffer
				.get(FixedHeader.ACTIVITY_FLAG.offset());
		// Bit 0x02 set means the correction is already contained in the time fields.
		// TICK_CORRECTION (in ticks of 100 microseconds) is added only when the bit is clear.
		if ((activity & 0x02) == 0x00) {
			// the time correction was not yet applied
			correction = this.buffer.getInt(FixedHeader.TICK_CORRECTION
					.offset());
		}

		if (this.hasBlockette(1001)) {
			microsec = this.buffer.get(findBlockette(1001)
					+ Blockette1001.TIME_MICROSECOND.offset());
		}

		// create time, adjust microseconds
		ticks = (ticks + correction) * Record.MICROSEC_PER_TIC + microsec;

		return new TimeMoment.Builder().dayOfYear(year, dayOfYear).time(hour, minute,
				second).nanosec(ticks * 1000).build();
	}

	/**
	 * Sets the time stamp of this record, e.g. the time of the first recorded
	 * sample in this miniSEED record. This is equivalent to call
	 * <code>setStartTime(TimeMoment input, int correction = 0)</code>.
	 * 
	 * @param time
	 *            The new time of the first recorded sample.
	 * @return A reference to this <code>Record</code> instance which has
	 *         been changed.
	 * @see #setStartTime(TimeMoment, int)
	 */
	public Record setStartTime(final TimeMoment time) {
		return this.setStartTime(time, 0);
	}

	/**
	 * Changes the start time of this miniSEED record. The time of the first
	 * recorded sample is stored in 'broken' form, thus the input time is taken
	 * apart and stored in pieces. The <code>"correction"</code> given to this
	 * method is written into the record header and marked as not yet applied,
	 * but no further re-adjustment of the time stamp is done.
	 * 
	 * @param time
	 *            The new <i>time stamp</i> of the first recorded sample of this
	 *            miniSEED record.
	 * @param correction
	 *            The correction value for the time stamp (in ticks of 100
	 *            microseconds).
	 * @return A reference to this <code>Record</code> instance which has
	 *         been changed.
	 * @throws UnsupportedException
	 *             if the time has a microsecond part below the tick resolution
	 *             but the record contains no blockette 1001.
	 */
	public Record setStartTime(final TimeMoment time, final int correction)
			throws UnsupportedException {
		int year, doy, hour, minute, second, microSec, ticks;

		year = time.getYear();
		doy = time.getDayOfYear();
		hour = time.getHour();
		minute = time.getMinute();
		second = time.getSecond();
		microSec = time.getMicroSecond();

		assert ((year >= 0) && (year <= 65535)) : "Bad year value (" + year + ") for fixed header!";
		assert ((doy >= 1) && (doy <= 366)) : "Bad doy value (" + doy + ") for fixed header!";
		assert ((hour >= 0) && (hour <= 23)) : "Bad hour value (" + hour + ") for fixed header!";
		assert ((minute >= 0) && (minute <= 59)) : "Bad min value (" + minute
				+ ") for fixed header!";
		assert ((second >= 0) && (second <= 60)) : "Bad sec value (" + second
				+ ") for fixed header!";

		// The fixed header holds 100-microsecond ticks, and the remainder goes to blockette 1001.
		// For example, 123456 microseconds give 1234 ticks and 56 microseconds.
		ticks = microSec / Record.MICROSEC_PER_TIC;
		microSec = microSec % Record.MICROSEC_PER_TIC;
		
		assert ((ticks >= 0) && (ticks <= 9999)) : "Bad tick value (" + ticks
				+ ") for fixed header!";
		assert ((microSec >= -50) && (microSec <= 99)) : "Bad microsecond "
				+ "count (" + microSec + ") for blockette #1001!";

		// Write the time fields of the fixed header, then mark the correction
		// as not yet applied and store it.
		this.buffer.putShort(FixedHeader.TIME_YEAR.offset(), (short) year);
		this.buffer.putShort(FixedHeader.TIME_DAYOFYEAR.offset(), (short) doy);
		this.buffer.put(FixedHeader.TIME_HOUR.offset(), (byte) hour);
		this.buffer.put(FixedHeader.TIME_MINUTE.offset(), (byte) minute);
		this.buffer.put(FixedHeader.TIME_SECOND.offset(), (byte) second);
		this.buffer.putShort(FixedHeader.TIME_TICKS.offset(), (short) ticks);

		final byte oldFlag = this.buffer.get(FixedHeader.ACTIVITY_FLAG.offset());
		// Clearing bit 0x02 marks the correction as not yet applied, so getStartTime adds it when
		// reading. A time t written with correction c reads back as t plus c times 100
		// microseconds.
		final byte newFlag = (byte) (oldFlag & ~0x02);
		this.buffer.put(FixedHeader.ACTIVITY_FLAG.offset(), newFlag);
		this.buffer.putInt(FixedHeader.TICK_CORRECTION.offset(), correction);

		// ... and write the microseconds "below" the ticks.
		if (this.findBlockette(1001) <= 0) {
			if (microSec != 0) {
				throw new UnsupportedException("No blockette #1001 in miniSEED "
						+ "record. Cannot store start time with microsecond "
						+ "precision ('" + time + "') without using a blockette"
						+ " #1001.");
			}

		} else {
			this.buffer.put(this.findBlockette(1001)
					+ Blockette1001.TIME_MICROSECOND.offset(), (byte) microSec);
		}

		return this;
	}

	/**
	 * Returns the stop <code>TimeMoment</code> of this miniSEED record.
	 */
	public TimeMoment getStopTime() {
		if (this.getStartTime() == null) {
			return null;
		}
		
		if (this.getSampleCount() == 0) {
			return this.getStartTime();
		}
		
		// For example, 100 samples at 100 Hz starting at 0 s stop at 0.99 s, one period before the
		// next record's expected start. A record without samples stops where it starts.
		return this.getTimeAt(this.getSampleCount() - 1);
	}

	/**
	 * Returns the <i>encoding</i>, or compression codec, which is used for this
	 * miniSEED record.
	 * 
	 * @return An instance of the enumeration <code>EncodingFormat</code>,
	 *         describing which codec should be used to decode this miniSEED
	 *         record, or '<code>null</code>' if the code is unknown.
	 */
	public EncodingFormat getCodec() {
		byte code = this.buffer.get(findBlockette(1000)
				+ Blockette1000.DATA_FORMAT.offset());

		// Unknown codes give null, and the data methods below turn that into an
		// UnsupportedException.
		for (EncodingFormat codec : EncodingFormat.values()) {
			if (codec.getCode() == code) {
				return codec;
			}
		}
		
		return null;
	}

	/**
	 * Changes the <i>encoding</i>, or compression codec, which is used for this
	 * miniSEED record.
	 * 
	 * @param format
	 *            An instance of the enumeration <code>EncodingFormat</code>,
	 *            describing which codec should be used to decode this miniSEED
	 *            record.
	 * @return A reference to this <code>Record</code> instance which has
	 *         been changed.
	 */
	public Record setCodec(final EncodingFormat format) {
		if (format == null) {
			throw new NullPointerException("The given miniSEED encoding is "
					+ "'null'!");
		}

		this.buffer.put(findBlockette(1000) + Blockette1000.DATA_FORMAT.offset(),
				format.getCode());

		return this;
	}

	/**
	 * Returns the number of <i>samples</i>, or data values, in this miniSEED
	 * record.
	 * 
	 * @return The number of sampled data values.
	 */
	public int getSampleCount() {
		return this.buffer.getShort(FixedHeader.SAMPLE_COUNT.offset());
	}

	/**
	 * Sets the number of <i>samples</i>, or data values, represented by this
	 * miniSEED record. This number is implicitly adjusted by a
	 * <code>injectData</code> call.
	 * 
	 * @param number
	 *            The new number of sampled values for this miniSEED record.
	 * @return A reference to this <code>Record</code> instance which has
	 *         been changed.
	 */
	Record setSampleCount(final int number) throws IllegalArgumentException {
		if (number < 0) {
			throw new IllegalArgumentException("Negative number of samples.");
		}

		this.buffer.putShort(FixedHeader.SAMPLE_COUNT.offset(), (short) number);

		return this;
	}

	/**
	 * Returns the <i>sample period</i> of this miniSEED record (the inverse of
	 * the <i>sample rate</i>). The "sample rate" is stored in the header
	 * using the fields <code>Record.FixedHeader.SAMPLE_FACTOR</code>
	 * and <code>Record.FixedHeader.SAMPLE_MULTIPLIER</code>. This
	 * function decodes them and returns the time between two samples in
	 * seconds.
	 * 
	 * @return The time between two samples in seconds.
	 * @throws IntegrityException
	 *             if the miniSEED header does not contain a valid sampling rate
	 *             value (at least one of the related fields is 0).
	 */
	public double getSamplePeriod() throws IntegrityException {
		// A positive factor or multiplier means samples per second; a negative one means seconds
		// per sample. For example, F=100, M=1 gives 0.01 s; F=-10, M=1 gives 10 s; F=1, M=-10
		// gives 10 s.
		int factor = this.buffer.getShort(FixedHeader.SAMPLE_FACTOR.offset());
		int multiplier = this.buffer.getShort(FixedHeader.SAMPLE_MULTIPLIER
				.offset());

		// These zero checks only run with assertions enabled. Without them, a zero factor or
		// multiplier reaches the IntegrityException at the end.
		assert (factor != 0) : "Sample rate factor in fixed header is 0!";
		assert (multiplier != 0) : "Sample rate multiplier in fixed header is 0!";

		if ((factor > 0) && (multiplier == 1)) {
			return 1.0 / factor;

		} else if ((factor > 0) && (multiplier > 0)) {
			return 1.0 / ((double) factor * multiplier);

		} else if ((factor > 0) && (multiplier < 0)) {
			return (-1.0 * multiplier) / factor;

		} else if ((factor < 0) && (multiplier > 0)) {
			return (-1.0 * factor) / multiplier;

		} else if ((factor < 0) && (multiplier < 0)) {
			return (double) factor * multiplier;

		} else {
			throw new IntegrityException("Invalid sampling rate definition. "
					+ "(factor=" + factor + ", multiplier=" + multiplier + ")");
		}
	}

	/**
	 * Sets the <i>sample period</i> of this miniSEED record (the inverse of the
	 * <i>sample rate</i>). The "sample rate" is stored in the header using
	 * the fields <code>Record.FixedHeader.SAMPLE_FACTOR</code> and
	 * <code>Record.FixedHeader.SAMPLE_MULTIPLIER</code>. This
	 * function simply sets the multiplier field to 1 and the factor to the
	 * (truncated) number of samples per second, or, for periods longer than
	 * one second, to the negated (truncated) number of seconds per sample.
	 * 
	 * @param samplePeriod
	 *            The time between two samples in seconds.
	 * @return This <code>Record</code> instance after the sample period was updated.
	 */
	public Record setSamplePeriod(final double samplePeriod) {
		assert (samplePeriod > 0) : "Sample period must be positive!";
		// The factor is the truncated rate. For example, a period of 0.01 s gives factor 100, and
		// 0.003 s gives 333 (333.3 Hz truncated).
		final short rate = (samplePeriod > 1) ? (short) -samplePeriod
				: (short) (1 / samplePeriod);
		
		this.buffer.putShort(FixedHeader.SAMPLE_FACTOR.offset(), rate);
		this.buffer.putShort(FixedHeader.SAMPLE_MULTIPLIER.offset(), (short) 1);

		return this;
	}

	/**
	 * Returns the <i>sampling rate</i> of this miniSEED record (the inverse of
	 * the "sample period"). The "sample rate" is stored in the header using
	 * the fields <code>Record.FixedHeader.SAMPLE_FACTOR</code> and
	 * <code>Record.FixedHeader.SAMPLE_MULTIPLIER</code>. This
	 * function decodes them and returns the frequency in Hz.
	 * 
	 * @return The number of samples per second.
	 * @throws IntegrityException
	 *             if the miniSEED header does not contain a valid sampling rate
	 *             value (at least one of the related fields is 0).
	 */
	public double getSampleRate() throws IntegrityException {
		// This is the inverse of getSamplePeriod with the same sign rules. For example, F=100, M=2
		// gives 200 Hz, and F=-10, M=1 gives 0.1 Hz.
		int factor = this.buffer.getShort(FixedHeader.SAMPLE_FACTOR.offset());
		int multiplier = this.buffer.getShort(FixedHeader.SAMPLE_MULTIPLIER
				.offset());

		assert (factor != 0) : "Sample rate factor in fixed header is 0!";
		assert (multiplier != 0) : "Sample rate multiplier in fixed header is 0!";

		if ((factor > 0) && (multiplier == 1)) {
			return factor;

		} else if ((factor > 0) && (multiplier > 0)) {
			return (double) factor * multiplier;

		} else if ((factor > 0) && (multiplier < 0)) {
			return (-1.0 * factor) / multiplier;

		} else if ((factor < 0) && (multiplier > 0)) {
			return (-1.0 * multiplier) / factor;

		} else if ((factor < 0) && (multiplier < 0)) {
			return 1.0 / ((double) multiplier * factor);

		} else {
			throw new IntegrityException("Invalid sampling rate definition. "
					+ "(factor=" + factor + ", multiplier=" + multiplier + ")");
		}
	}

	/**
	 * Computes the absolute time of the specified sample.
	 * 
	 * @param sampleIndex
	 *            The index of the data value to compute the time stamp for. The
	 *            index starts with zero (0) for the first sample in the record.
	 * @return The absolute time of the specified sample
	 * @throws IntegrityException
	 *             if a valid time stamp cannot be computed (e.g. because the
	 *             related fields in the <code>miniSEED</code> header are zero).
	 */
	public TimeMoment getTimeAt(final long sampleIndex) throws IntegrityException {
		// With factor 100 and multiplier 1, index 50 lies 0.5 s after the start time. Index 0
		// returns the start time itself.
		final int factor = buffer.getShort(FixedHeader.SAMPLE_FACTOR.offset());
		final int multiplier = buffer.getShort(FixedHeader.SAMPLE_MULTIPLIER.offset());
		TimeSpan offset;

		// NOTE: The conversion to double may lose some precision.
		if ((factor > 0) && (multiplier == 1)) {
			offset = new TimeSpan.Builder().addSeconds((double) sampleIndex / factor).build();

		} else if ((factor > 0) && (multiplier > 0)) {
			offset = new TimeSpan.Builder().addSeconds((double) sampleIndex
					/ (factor * multiplier)).build();

		} else if ((factor > 0) && (multiplier < 0)) {
			offset = new TimeSpan.Builder().addSeconds((double) sampleIndex
					* (-multiplier) / factor).build();

		} else if ((factor < 0) && (multiplier > 0)) {
			offset = new TimeSpan.Builder().addSeconds((double) sampleIndex
					* (-factor) / multiplier).build();

		} else if ((factor < 0) && (multiplier < 0)) {
			offset = new TimeSpan.Builder().addSeconds((double) sampleIndex
					* factor * multiplier).build();

		} else {
			throw new IntegrityException("The 'sample factor' and / or 'sample"
					+ " multiplier' are 0, which is undefined. Cannot "
					+ "determine the sample rate of this miniSEED record.");
		}

		if (sampleIndex > 0) {
			return TimeSpan.add(getStartTime(), offset);

		} else {
			return TimeSpan.subtract(getStartTime(), offset);
		}
	}

	/**
	 * Computes the index of the last sample at or before a given time stamp,
	 * where the first sample in this record has index zero (0).
	 * 
	 * @param time
	 *            The <code>TimeMoment</code> of interest (may also be before the
	 *            start of this miniSEED record.
	 * @param including
	 *            Include the sample at the given time with the returned result.
	 * @return The index of the last sample at or before the passed time. Zero
	 *         (0) indicates the first sample.
	 * @throws IndexOutOfBoundsException
	 *             if the index cannot be represented by a 'long' value.
	 */
	public long getLastIndexBefore(final TimeMoment time, boolean including) {
		assert (time != null) : "Argument 'time' must not be null.";
		final TimeSpan dist = TimeSpan.diff(time, this.getStartTime());
		final TimeSpan period = new TimeSpan.Builder().addSeconds(
				this.getSamplePeriod()).build();
		// With the time 25 ms after the start at 100 Hz, the ratio is 2.5. The last index before
		// is then 2, the first after is 3, and the closest is 3.
		double index = dist.divide(period);
		
		// This range check guards the later cast to long, which would otherwise clamp silently.
		if ((index > Long.MAX_VALUE) || (index < Long.MIN_VALUE)) {
			throw new IndexOutOfBoundsException("Index of the next sample "
					+ "before time " + time + " is #" + index + ", which"
					+ " cannot be represented by a 'long' variable!");
		}

		if (this.getStartTime().before(time)) {
			// For an exact hit such as a ratio of 3.0, excluding the sample steps back to index 2,
			// while including it returns 3.
			if (!including && (index == Math.floor(index))) {
				return (long) Math.floor(index) - 1;

			} else {
				return (long) Math.floor(index);
			}

		} else {
			if (!including && (index == Math.floor(index))) {
				return (long) Math.floor(-index) - 1;

			} else {
				return (long) Math.floor(-index);
			}
		}
	}

	/**
	 * Computes the index of the first sample at or after a given time stamp,
	 * where the first sample in this record has index zero (0).
	 * 
	 * @param time
	 *            The <code>TimeMoment</code> of interest (may also be after
	 *            the start of this miniSEED record.
	 * @param including
	 *            Include the sample at the given time with the returned result.
	 * @return The index of the first sample at or after the passed time. Zero
	 *         (0) indicates the first sample.
	 * @throws IndexOutOfBoundsException
	 *             if the index cannot be represented by a 'long' value.
	 */
	public long getFirstIndexAfter(final TimeMoment time, boolean including) {
		assert (time != null) : "Argument 'time' must not be null.";
		final TimeSpan dist = TimeSpan.diff(time, this.getStartTime());
		final TimeSpan period = new TimeSpan.Builder().addSeconds(
				this.getSamplePeriod()).build();
		double index = dist.divide(period);

		if ((index > Long.MAX_VALUE) || (index < Long.MIN_VALUE)) {
			throw new IndexOutOfBoundsException("Index of the next sample "
					+ "after time " + time + " is #" + index + ", which"
					+ " cannot be represented by a 'long' variable!");
		}

		if (this.getStartTime().before(time)) {
			// For an exact hit such as a ratio of 3.0, excluding the sample gives 4, while
			// including it gives 3.
			if (!including && (index == Math.ceil(index))) {
				return (long) Math.ceil(index) + 1;

			} else {
				return (long) Math.ceil(index);
			}

		} else {
			if (!including && (index == Math.ceil(index))) {
				return (long) Math.ceil(-index) + 1;

			} else {
				return (long) Math.ceil(-index);
			}
		}
	}

	/**
	 * Computes the index of the sample closest to a given time stamp.
	 * 
	 * @param time
	 *            The <code>TimeMoment</code> of interest (may also be before or
	 *            after the start of this miniSEED record).
	 * @return The index of the sample closest to the passed time. A value of
	 *         zero (0) indicates the first sample.
	 * @throws IndexOutOfBoundsException
	 *             if the index cannot be represented by a 'long' value.
	 */
	public long getClosestIndex(TimeMoment time) {
		assert (time != null) : "Argument 'time' must not be null.";
		final TimeSpan dist = TimeSpan.diff(time, this.getStartTime());
		final TimeSpan period = new TimeSpan.Builder().addSeconds(
				this.getSamplePeriod()).build();
		double index = dist.divide(period);

		if ((index > Long.MAX_VALUE) || (index < Long.MIN_VALUE)) {
			throw new IndexOutOfBoundsException("Index of the sample closest "
					+ "to time " + time + " is #" + index + ", which"
					+ " cannot be represented by a 'long' variable!");
		}

		if (this.getStartTime().before(time)) {
			// Math.round rounds halves up, so a ratio of 2.5 gives index 3.
			return (long) Math.round(index);

		} else {
			return (long) Math.round(-index);
		}
	}

	/**
	 * Returns the "byte order" of the miniSEED record representation.
	 * 
	 * @return <ul>
	 *         <li><code>ByteOrder.BIG_ENDIAN</code> if the data values are
	 *         stored in canonical big endian order, or</li>
	 *         <li><code>ByteOrder.LITTLE_ENDIAN</code> if the data values are
	 *         stored in little endian order.</li>
	 *         </ul>
	 *         If the blockette 1000 is missing, the current order of the
	 *         internal buffer is returned.
	 * @throws IntegrityException
	 *             If the blockette 1000 contains an invalid "byte order" flag
	 *             (neither <code>1</code> nor <code>0</code>).
	 */
	public ByteOrder getByteOrder() throws IntegrityException {
		// without blockette 1000 there is no "byte order" flag
		if (findBlockette(1000) <= 0) {
			// Without blockette 1000 there is no flag, so whatever order the buffer has is
			// reported.
			return (ByteOrder) this.buffer.order();
		}

		byte flag = this.buffer.get(findBlockette(1000)
				+ Blockette1000.BYTE_ORDER.offset());

		if (flag == 1) {
			return ByteOrder.BIG_ENDIAN;

		} else if (flag == 0) {
			return ByteOrder.LITTLE_ENDIAN;

		} else {
			throw new IntegrityException("Illegal \"byte order\" flag (" + flag
					+ "). Only 1 (big endian) " + "and 0 (little endian) are "
					+ "allowed.");
		}
	}

	/**
	 * Returns the byte order used in the storage of values for this
	 * <code>Record</code> as readable String for logging / debugging purposes.
	 * 
	 * @return The String '<code>little endian</code>', if the values are
	 *         encoded little endian, or '<code>big endian</code>' if the
	 *         encoding is big endian. If the "byte order" flag contains an
	 *         invalid value, the String '<code>ILLEGAL BYTE ORDER</code>' is
	 *         returned.
	 */
	public String getByteOrderString() {
		try {
			final ByteOrder order = this.getByteOrder();

			if (order.equals(ByteOrder.LITTLE_ENDIAN)) {
				return "little endian";

			} else if (order.equals(ByteOrder.BIG_ENDIAN)) {
				return "big endian";

			} else {
				return "UNKNOWN BYTE ORDER";
			}

		} catch (IntegrityException e) {
			// An invalid flag is reported as text instead of thrown, for logging.
			return "ILLEGAL BYTE ORDER";
		}
	}

	/**
	 * Changes the "byte order" flag in the blockette 1000 of this miniSEED
	 * record. Be sure, that you know what you're doing! The data values will
	 * not be changed automatically on this call.
	 */
	private void setByteOrder(ByteOrder order)
			throws IllegalArgumentException {
		if (order == ByteOrder.BIG_ENDIAN) {
			this.buffer.put(
					findBlockette(1000) + Blockette1000.BYTE_ORDER.offset(),
					(byte) 1);

		} else if (order == ByteOrder.LITTLE_ENDIAN) {
			this.buffer.put(findBlockette(1000)
					+ Blockette1000.BYTE_ORDER.offset(), (byte) 0);

		} else {
			throw new IllegalArgumentException("Unknown byte order ("
					+ order + "). Only " + ByteOrder.BIG_ENDIAN + " and "
					+ ByteOrder.LITTLE_ENDIAN + " are allowed.");
		}

		// From here on, every multi-byte read and write uses this order. Bytes already stored are
		// not converted.
		this.buffer.order(order);
	}

	/**
	 * Corrects the endianness of the multi-Byte fields in the fixed header and
	 * of the common fields (id and next position) of all blockettes of this
	 * <i>miniSEED</i> record if the "recording year" field does not look
	 * plausible in the current byte order. The data part is not changed.
	 * 
	 * @throws IntegrityException
	 *             if the year is neither between 1900 and 2055 (or 0) in the
	 *             current nor in the swapped byte order.
	 */
	private void fixByteOrder() {
		// check the "recording year" field in the fixed header. When reading
		// the bytes in the "wrong" endianness, this field contains strange
		// values.
		final short originalYear = this.buffer.getShort(FixedHeader.TIME_YEAR
				.offset());
		// A year from 1900 to 2055, or 0 for an unset time stamp, counts as already readable in
		// the buffer's current order, and nothing is swapped.
		if (((originalYear >= 1900) && (originalYear <= 2055))
				|| (originalYear == 0)) {
			return;
		}

		// For example, year 2010 is stored as 0x07 0xDA. Read the other way round it gives 0xDA07,
		// which is -9721 as a signed short and outside the range, while the swapped value is 2010
		// again.
		final short swappedYear = Short.reverseBytes(originalYear);

		// this check is a "necessary" condition (but not a sufficient one).
		if (((swappedYear >= 1900) && (swappedYear <= 2055))
				|| (swappedYear == 0)) {
			// Only the multi-byte fields of the fixed header are swapped. The one-byte fields
			// (hour, minute, second, flags, blockette count) read the same in either order.
			IOUtils
					.swapShort(this.buffer.array(), FixedHeader.TIME_YEAR.offset());
			IOUtils.swapShort(this.buffer.array(), FixedHeader.TIME_DAYOFYEAR
					.offset());
			IOUtils
					.swapShort(this.buffer.array(), FixedHeader.TIME_TICKS.offset());

			IOUtils.swapShort(this.buffer.array(),
					FixedHeader.SAMPLE_COUNT.offset());
			IOUtils.swapShort(this.buffer.array(), FixedHeader.SAMPLE_FACTOR
					.offset());
			IOUtils.swapShort(this.buffer.array(),
					FixedHeader.SAMPLE_MULTIPLIER.offset());

			IOUtils.swapInt(this.buffer.array(), FixedHeader.TICK_CORRECTION
					.offset());

			IOUtils.swapShort(this.buffer.array(), FixedHeader.BEGIN_DATA
					.offset());
			IOUtils.swapShort(this.buffer.array(), FixedHeader.BEGIN_BLOCKETTE
					.offset());

			// from this point on, the blockette chain has "correct ordering" for
			// us.
			int currentBeginning = this.buffer.getShort(FixedHeader.BEGIN_BLOCKETTE
					.offset());

			// BEGIN_BLOCKETTE was swapped above, so the first offset read is already usable. Each
			// blockette's id and next position are swapped before the next position is read, so
			// the walk always follows corrected offsets. Bytes after these first four in each
			// blockette keep their stored order.
			while (currentBeginning != 0) {
				IOUtils.swapShort(this.buffer.array(), currentBeginning
						+ Record.DataBlockette.BLOCKETTE_ID.offset());
				IOUtils.swapShort(this.buffer.array(), currentBeginning
						+ Record.DataBlockette.NEXT_BLOCKETTE.offset());

				final short currentType = this.buffer.getShort(currentBeginning
						+ Record.DataBlockette.BLOCKETTE_ID.offset());

				switch (currentType) {
					default:
						break;
				}

				currentBeginning = this.buffer.getShort(currentBeginning
						+ Record.DataBlockette.NEXT_BLOCKETTE.offset());
			}

		} else {
			// Neither order yields a plausible year, so the record cannot be interpreted and
			// reading stops here.
			throw new IntegrityException("Strange recording year in miniSEED "
					+ "record (" + originalYear + "). Expected something "
					+ "between 1900 and 2055.");
		}
	}

	/**
	 * Returns the address of the first encoded <i>data byte</i> in this record.
	 * If the header does not contain a positive value, 64 is returned.
	 * 
	 * @return The start address of the data payload in the contained byte array.
	 */
	private int getBeginOfData() {
		final int offset = buffer.getShort(FixedHeader.BEGIN_DATA.offset());

		// A missing (0) or negative data offset falls back to 64, the data start used by the
		// constructors.
		if (offset <= 0) {
			return 64;
		} else {
			return offset;
		}
	}

	/**
	 * Decodes all data samples of this miniSEED record into a new array.
	 * 
	 * @return A double array that holds the data values of this record.
	 * @throws IntegrityException
	 *             if the number of decoded values does not match the sample
	 *             count of the header.
	 * @throws UnsupportedException 
	 * 			   if the data encoding format of this record is not supported
	 * @see MiniseedCodec
	 */
	public double[] sampleArray() {
		return this.sampleArray(null, 0, 0, this.getSampleCount());
	}

	/**
	 * Returns a new array of 'double' values or copies a specified subset of
	 * the samples of this miniSEED record into an existing array of values. If
	 * 'dest' is 'null', a new array of size 'destPos + length' is created and
	 * the samples are copied to it starting at 'destPos'.
	 * 
	 * @param dest
	 *            The array to receive the data values. This may be '
	 *            <code>null</code>' to indicate that an array with appropriate
	 *            size should be returned.
	 * @param destPos
	 *            The start position in the 'dest' array.
	 * @param srcPos
	 *            The index of the first sample to copy.
	 * @param length
	 *            The number of samples to obtain.
	 * @return A reference to the passed 'dest' array (if appropriate) or a
	 *         newly created one.
	 * @throws IntegrityException
	 *             if the number of decoded values does not match the sample
	 *             count of the header.
	 * @throws UnsupportedException 
	 * 			  if the data encoding format of this record is not supported
	 * @see MiniseedCodec
	 */
	public double[] sampleArray(final double[] dest, final int destPos,
			final int srcPos, final int length) throws IllegalArgumentException,
			UnsupportedException, IntegrityException {
		final double[] allSamples;
		final EncodingFormat format;
		final MiniseedCodec codec;
		int count;

		assert (length >= 0) : "Cannot obtain a negative number of values.";
		assert (srcPos >= 0) : "Index of first sample to decode must be "
				+ "positive.";
		assert (srcPos + length <= this.getSampleCount()) : "There are not "
				+ "enough samples in the record.";

		// The whole record is decoded even when only a slice is wanted, and the slice is copied
		// afterwards.
		allSamples = new double[this.getSampleCount()];
		format = this.getCodec();

		if (format == null) {
			throw new UnsupportedException("Data encoding format #"
				+ this.buffer
					.get(findBlockette(1000) + Blockette1000.DATA_FORMAT.offset())
				+ " is unknown! " + "Currently, only 'Steim-1', 'Steim-2', '32 bit "
				+ "plain integer', 'IEEE float' and 'IEEE double "
				+ "floating point' are supported.");
		}

		// The codec is chosen anew on each call from the DATA_FORMAT field; no codec is kept in
		// the record.
		switch (this.getCodec()) {
			case INT_32:
				codec = new IntegerCodec();
				break;

			case IEEE_FLOAT:
				codec = new IeeeFloatCodec();
				break;

			case IEEE_DOUBLE:
				codec = new IeeeDoubleCodec();
				break;

			case STEIM_1:
				codec = new SteimOneCodec();
				break;

			case STEIM_2:
				codec = new SteimTwoCodec();
				break;

			default:
				throw new UnsupportedException("Unsupported data encoding "
					+ "(format #" + format + "). "
					+ "Currently, only 'Steim-1', 'Steim-2', '32 bit "
					+ "plain integer', 'IEEE float' and 'IEEE double "
					+ "floating point' are supported.");
		}

		// Use the codec to decode all values stored in this miniSEED record
		// into a temporary array.
		count = codec.decodeSamples(this.buffer, this.getBeginOfData(),
				allSamples, 0, allSamples.length);

		// The decoded count must match SAMPLE_COUNT exactly. Fewer or more values mean the header
		// and the data disagree.
		if (count != allSamples.length) {
			throw new IntegrityException("Decoded "
					+ count + " values but " + "expected " + allSamples.length + " samples!");
		}

		if (dest == null) {
			// The full decode array is returned as is when the whole record, placed at position 0,
			// is wanted.
			if ((destPos == 0) && (length == allSamples.length)) {
				return allSamples;

			} else {
				final double[] result;

				// For example, dest null, destPos 2, srcPos 10 and length 5 give a new 7-element
				// array whose elements 0 and 1 stay 0.0.
				result = new double[destPos + length];
				System.arraycopy(allSamples, srcPos, result, destPos, length);

				return result;
			}

		} else {
			System.arraycopy(allSamples, srcPos, dest, destPos, length);
			return dest;
		}
	}

	/**
	 * Injects the samples from the <code>src</code> buffer into the
	 * <code>Record</code> according to the encoding format. This call
	 * is equivalent to:
	 * <code>injectData(src, srcPos, src.length - srcPos, bias)</code>.
	 * This method returns the number of samples actually written into the
	 * miniSEED record.
	 * 
	 * @param src
	 *            The sample values to encode.
	 * @param srcPos
	 *            The start position in the passed array.
	 * @param bias
	 *            The value passed to the codec for encoding.
	 * @return The number of samples that were actually encoded.
	 * @throws UnsupportedException 
	 * 			   If the data encoding format is not supported.
	 * @see #injectData(double[], int, int, double)
	 */
	public int injectData(final double[] src, final int srcPos, final double bias)
			throws UnsupportedException {
		// All values from srcPos to the end of the array are offered to the codec.
		return this.injectData(src, srcPos, src.length - srcPos, bias);
	}

	/**
	 * Injects the samples from the <code>src</code> buffer into the
	 * <code>Record</code> according to the encoding format. This method
	 * returns the number of samples actually written into the miniSEED record
	 * and stores it as the sample count.
	 * 
	 * @param src
	 *            An array of values to encode.
	 * @param srcPos
	 *            The start position in the passed array.
	 * @param maxLength
	 *            The maximum number of values to encode.
	 * @param bias
	 *            The value passed to the codec for encoding.
	 * @return The number of samples that were actually encoded.
	 * @throws IllegalArgumentException
	 *             if there are not at least 'maxLength' samples in the array.
	 * @throws UnsupportedException 
	 * 			   If the data encoding format is not supported.
	 * @see MiniseedCodec
	 */
	public int injectData(final double[] src, final int srcPos,
			final int maxLength, final double bias) throws UnsupportedException {
		final int count;
		final EncodingFormat format = this.getCodec();
		final MiniseedCodec codec;

		// For example, 100 values from srcPos 20 need an array of at least 120 elements.
		if (src.length < srcPos + maxLength) {
			throw new IllegalArgumentException("There are not enough samples in"
					+ " the array!");
		}

		if (format == null) {
			throw new UnsupportedException("Data encoding format #"
					+ this.buffer
						.get(findBlockette(1000) + Blockette1000.DATA_FORMAT.offset())
					+ " is unknown! " + "Currently, only 'Steim-1', 'Steim-2', '32 bit "
					+ "plain integer', 'IEEE float' and 'IEEE double "
					+ "floating point' are supported.");
		}

		switch (this.getCodec()) {
		case INT_32:
			codec = new IntegerCodec();
			break;

		case IEEE_FLOAT:
			codec = new IeeeFloatCodec();
			break;

		case IEEE_DOUBLE:
			codec = new IeeeDoubleCodec();
			break;

		case STEIM_1:
			codec = new SteimOneCodec();
			break;

		case STEIM_2:
			codec = new SteimTwoCodec();
			break;

		default:
			throw new UnsupportedException("Unsupported data encoding "
					+ "(format #" + format + "). "
					+ "Currently, only 'Steim-1', 'Steim-2', '32 bit "
					+ "plain integer', 'IEEE float' and 'IEEE double "
					+ "floating point' are supported.");
		}

		// Encode the values of the given array into the internal buffer of the
		// miniSEED record.
		count = codec.encodeSamples(src, srcPos, this.buffer, this.getBeginOfData(),
				maxLength, bias);

		// The header count follows what the codec actually encoded, not maxLength.
		this.setSampleCount(count);
		
		return count;
	}

	/**
	 * Resets all data bytes in the miniSEED record to zero(0) and sets the
	 * sample count to zero, but does not change the record length or the
	 * "data format" field.
	 * 
	 * @see Record#setCodec(EncodingFormat)
	 */
	protected void clearData() {
		// Only the data part, from the begin-of-data offset up to size(), is zeroed; header and
		// blockettes stay.
		for (int index = this.getBeginOfData(); index < this.size(); index++) {
			this.buffer.put(index, (byte) 0x00);
		}

		this.setSampleCount(0);
	}

	/**
	 * Returns the data value in this miniSEED record which was recorded first.
	 * 
	 * @return The value of the first sample in this miniSEED record according
	 *         to the <code>data encoding format</code> field in blockette
	 *         #1000.
	 * @throws UnsupportedException
	 *             If the data encoding format is not supported.
	 */
	public double firstDataValue() {
		final EncodingFormat format = this.getCodec();
		final MiniseedCodec codec;

		if (format == null) {
			throw new UnsupportedException("Data encoding format #"
					+ this.buffer
						.get(findBlockette(1000) + Blockette1000.DATA_FORMAT.offset())
					+ " is unknown! " + "Currently, only 'Steim-1', 'Steim-2', '32 bit "
					+ "plain integer', 'IEEE float' and 'IEEE double "
					+ "floating point' are supported.");
		}

		switch (this.getCodec()) {
		case INT_32:
			codec = new IntegerCodec();
			break;

		case IEEE_FLOAT:
			codec = new IeeeFloatCodec();
			break;

		case IEEE_DOUBLE:
			codec = new IeeeDoubleCodec();
			break;

		case STEIM_1:
			codec = new SteimOneCodec();
			break;

		case STEIM_2:
			codec = new SteimTwoCodec();
			break;

		default:
			throw new UnsupportedException("Unsupported data encoding "
					+ "(format #" + format + "). "
					+ "Currently, only 'Steim-1', 'Steim-2', '32 bit "
					+ "plain integer', 'IEEE float' and 'IEEE double "
					+ "floating point' are supported.");
		}

		return codec.getFirstSample(this.buffer, this.getBeginOfData());
	}

	/**
	 * Returns the data value in this miniSEED record which was recorded last.
	 * 
	 * @return The value of the last sample in this miniSEED record according to
	 *         the <code>data encoding format</code> field in blockette
	 *         #1000.
	 * @throws UnsupportedException
	 *             If the data encoding format is not supported.
	 */
	public double lastDataValue() {
		final EncodingFormat format = this.getCodec();
		final MiniseedCodec codec;

		if (format == null) {
			throw new UnsupportedException("Data encoding format #"
					+ this.buffer
						.get(findBlockette(1000) + Blockette1000.DATA_FORMAT.offset())
					+ " is unknown! " + "Currently, only 'Steim-1', 'Steim-2', '32 bit "
					+ "plain integer', 'IEEE float' and 'IEEE double "
					+ "floating point' are supported.");
		}

		switch (this.getCodec()) {
			case INT_32:
				codec = new IntegerCodec();
				break;

			case IEEE_FLOAT:
				codec = new IeeeFloatCodec();
				break;

			case IEEE_DOUBLE:
				codec = new IeeeDoubleCodec();
				break;

		case STEIM_1:
			codec = new SteimOneCodec();
			break;

		case STEIM_2:
			codec = new SteimTwoCodec();
			break;

		default:
			throw new UnsupportedException("Unsupported data encoding "
					+ "(format #" + format + "). "
					+ "Currently, only 'Steim-1', 'Steim-2', '32 bit "
					+ "plain integer', 'IEEE float' and 'IEEE double "
					+ "floating point' are supported.");
		}

		return codec.getLastSample(this.buffer, this.getBeginOfData(), this.getSampleCount());
	}

	/**
	 * Returns the <i>activity</i> flags for this miniSEED record.
	 * 
	 * @return The full <i>activity</i> flags byte (bit mask)
	 */
	public int getActivityFlag() {
		// ACTIVITY_FLAG is declared unsigned, so the byte is masked to 0..255 instead of being
		// sign-extended. Byte 0x80 gives 128, not -128.
		return FixedHeader.ACTIVITY_FLAG.type().equals(FieldType.UNSIGNED_INT)
				? 0xFF & this.buffer.get(FixedHeader.ACTIVITY_FLAG.offset())
				: this.buffer.get(FixedHeader.ACTIVITY_FLAG.offset());
	}

	/**
	 * This is a human-readable, and therefore simplified interpretation of the
	 * <i>activity flags</i> byte.
	 * 
	 * @return A human readable (English) String describing the individual
	 *         <i>activity flags</i>.
	 */
	public String getActivityInfo() {
		final int flag = this.getActivityFlag();
		// The correction is read even when bit 0x02 is clear, so it can be reported together with
		// that bit.
		final int correction = this.buffer.getInt(FixedHeader.TICK_CORRECTION
				.offset());
		final StringBuilder info;

		// With no flag set and no correction, only the hex value is returned, without a list.
		if ((flag == 0) && (correction == 0)) {
			return "0x" + StringUtils.toHexString(flag, 2);
		}

		info = new StringBuilder();

		// The returned string is ignored here, because the text goes straight into info.
		this.appendBitMaskInfo(info, flag, 0x01, "calibration signals present");

		if (correction != 0) {
			if (info.length() > 0) {
				info.append(", ");
			}

			if ((flag & 0x02) == 0x02) {
				// Ticks are 100 microseconds, so 10000 ticks make a second. For example, a
				// correction of 25 is 0.0025 seconds.
				info.append("time correction of " + (correction / 10000.0)
						+ " seconds was applied");

			} else {
				info.append("time correction of " + (correction / 10000.0)
						+ " seconds was not yet applied");
			}

		} else {
			// Without a correction value, bit 0x02 is reported on its own.
			this.appendBitMaskInfo(info, flag, 0x02, "time correction "
					+ "was applied");
		}

		this.appendBitMaskInfo(info, flag, 0x04, "beginning of an event, "
				+ "station trigger");
		this.appendBitMaskInfo(info, flag, 0x08, "end of the event, station "
				+ "de-triggers");
		this.appendBitMaskInfo(info, flag, 0x10, "a positive leap second "
				+ "happened during this record");

		this.appendBitMaskInfo(info, flag, 0x20, "a negative leap second "
				+ "happened during this record");
		this.appendBitMaskInfo(info, flag, 0x40, "event in progress");

		return "0x" + StringUtils.toHexString(flag, 2) + " (" + info.toString() + ")";
	}

	/**
	 * Returns the <i>I/O and clock</i> flags for this miniSEED record. This is
	 * an unsigned byte value.
	 * 
	 * @return Returns the full <i>I/O and clock</i> flags byte (bit mask)
	 */
	public int getIoAndClockFlag() {
		return FixedHeader.IO_AND_CLOCK_FLAG.type().equals(FieldType.UNSIGNED_INT)
				? 0xFF & this.buffer.get(FixedHeader.IO_AND_CLOCK_FLAG.offset())
				: this.buffer.get(FixedHeader.IO_AND_CLOCK_FLAG.offset());
	}

	/**
	 * This is a human-readable, and therefore simplified interpretation of the
	 * <i>I/O and clock flags</i> byte.
	 * 
	 * @return A human readable (English) String describing the individual
	 *         <i>I/O and clock flags</i>.
	 */
	public String getIoAndClockInfo() {
		final int flag = this.getIoAndClockFlag();
		final StringBuilder info;

		if (flag == 0) {
			return "0x" + StringUtils.toHexString(flag, 2);
		}

		info = new StringBuilder();

		this.appendBitMaskInfo(info, flag, 0x01, "station volume parity error");
		this.appendBitMaskInfo(info, flag, 0x02, "long record read");
		this.appendBitMaskInfo(info, flag, 0x04, "short record read");
		this.appendBitMaskInfo(info, flag, 0x08, "start of time series");
		this.appendBitMaskInfo(info, flag, 0x10, "end of time series");
		this.appendBitMaskInfo(info, flag, 0x20, "clock locked");

		return "0x" + StringUtils.toHexString(flag, 2) + " (" + info.toString() + ")";
	}

	/**
	 * Returns the <i>data quality</i> flags for this miniSEED record.
	 * 
	 * @return Returns the full <i>data quality</i> flags byte (bit mask)
	 */
	public int getDataQualityFlag() {
		return FixedHeader.DATA_QUALITY_FLAG.type().equals(
				FieldType.UNSIGNED_INT) ? 0xFF & this.buffer
				.get(FixedHeader.DATA_QUALITY_FLAG.offset()) : this.buffer
				.get(FixedHeader.DATA_QUALITY_FLAG.offset());
	}

	/**
	 * This is a human-readable, and therefore simplified interpretation of the
	 * <i>data quality flags</i> byte.
	 * 
	 * @return A human readable (English) String describing the individual
	 *         <i>data quality flags</i>.
	 */
	public String getDataQualityInfo() {
		final int flag = this.getDataQualityFlag();
		final StringBuilder info;

		if (flag == 0) {
			return "0x" + StringUtils.toHexString(flag, 2);
		}

		info = new StringBuilder();

		this.appendBitMaskInfo(info, flag, 0x01, "amplifier saturation "
				+ "detected");
		this.appendBitMaskInfo(info, flag, 0x02, "digitizer clipping detected");
		this.appendBitMaskInfo(info, flag, 0x04, "spikes detected");
		this.appendBitMaskInfo(info, flag, 0x08, "glitches detected");
		this.appendBitMaskInfo(info, flag, 0x10, "missing/padded data present");
		this.appendBitMaskInfo(info, flag, 0x20, "telemetry synchronization "
				+ "error");
		this.appendBitMaskInfo(info, flag, 0x40, "digital filter may be "
				+ "charging");
		this.appendBitMaskInfo(info, flag, 0x80, "questionable time tag");

		return "0x" + StringUtils.toHexString(flag, 2) + " (" + info.toString() + ")";
	}

	/**
	 * Returns the timing quality of this miniSEED record as numeric value.
	 * Values <code>> 100</code> are not filtered out.
	 * 
	 * @return An integer value describing the timing quality. If blockette 1001
	 *         is not present, <code>-1</code> is returned.
	 */
	public int getTimingQualityValue() {
		if (this.hasBlockette(1001)) {
			final byte quality = this.buffer.get(this.findBlockette(1001)
					+ Blockette1001.TIMING_QUALITY.offset());
			// Masking reads the quality as 0..255, and values above 100 are passed through.
			return quality & 0xFF;

		} else {
			return -1;
		}
	}

	/**
	 * Returns the timing quality of this miniSEED record as String value.
	 * 
	 * @return A String describing the timing quality value, or
	 *         '<code>N/A</code>' if blockette 1001 is not present.
	 */
	public String getTimingQualityInfo() {
		if (this.hasBlockette(1001)) {
			final byte quality = this.buffer.get(this.findBlockette(1001)
					+ Blockette1001.TIMING_QUALITY.offset());
			return String.valueOf(quality & 0xFF);
			
		} else {
			return "N/A";
		}
	}

}
