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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;

public class Record implements Comparable<Record>
{
	/**
	 * The smallest possible miniSEED record is 64 Bytes long.
	 */
	private static final int MINIMUM_RECORD_SIZE = 64;

	/**
	 * The default size of a miniSEED is 4096 Bytes.
	 *
	 */
	public static final int DEFAULT_RECORD_SIZE = 4096;

	/**
	 * Conversion factor to compute the number of microseconds from the two digit fixed header time ticks
	 * (which are multiples of 100 microseconds).
	 *
	 */
	private static final int MICROSECONDS_PER_TICK = 100;

	/**
	 * Conversion factor to compute the number of nanoseconds from the two digit fixed header time ticks
	 * (which are multiples of 100 microseconds).
	 *
	 */
	private static final int NANOSECONDS_PER_TICK = MICROSECONDS_PER_TICK * 1000;

	/**
	 * Type identifiers of the different fields of the fixed header and of the data blockettes.
	 *
	 */
	private enum FieldType
	{
		ASCII_CHAR,
		ASCII_NUMBER, 
		SIGNED_INTEGER, 
		UNSIGNED_INTEGER, 
		FLOATING_POINT;
	}

	/**
	 * Byte offset, data type and length description for all fields contained in the 48 Byte "fixed header" (starting at byte position 0
	 * of every miniSEED data record).
	 *
	 */
	public enum FixedHeader
	{
		/*
		 * This enum documents the format of the fixed header and is used internally to access the different
		 * numeric and string fields of the fixed header by their byte offset and length.
		 */
		/**
		 * The six digit sequence number. Leading 0's can be omitted, but digits should be right justified.
		 */
		SEQUENCE_NO(0, FieldType.ASCII_NUMBER, 6),
		/** The data header indicator, one of 'D', 'R', 'Q' or 'M'. It is followed by a space character. */
		DATA_INDICATOR(6, FieldType.ASCII_CHAR, 1),
		/** Reserved byte, a space character (ASCII 32). */
		SPACE(7, FieldType.ASCII_CHAR, 1),
		/**
		 * Station identifier, left justified.
		 */
		STATION_ID(8, FieldType.ASCII_CHAR, 5),
		/**
		 * Location identifier, left justified.
		 */
		LOCATION_ID(13, FieldType.ASCII_CHAR, 2),
		/**
		 * Channel identifier, a fixed three character string that identifies the channel.
		 */
		CHANNEL_ID(15, FieldType.ASCII_CHAR, 3),
		/**
		 * Network code, a fixed two character string that identifies the network.
		 */
		NETWORK_ID(18, FieldType.ASCII_CHAR, 2),
		/**
		 * Year, the four-digit year number at the beginning of the record (UTC time is always specified
		 * for the start of the record).
		 */
		TIME_YEAR(20, FieldType.UNSIGNED_INTEGER, 2),
		/** Day of year, the day of the year, Jan 1 is day 1. */
		TIME_DAYOFYEAR(22, FieldType.UNSIGNED_INTEGER, 2),
		/** Hour, the hour of the day, 0-23. */
		TIME_HOUR(24, FieldType.UNSIGNED_INTEGER, 1),
		/** Minutes, the minutes past the hour, 0-59. */
		TIME_MINUTE(25, FieldType.UNSIGNED_INTEGER, 1),
		/** Seconds, the seconds past the minute defined as 0-59, 60 should be used for a leap-second. */
		TIME_SECOND(26, FieldType.UNSIGNED_INTEGER, 1),
		/** Padding for byte alignment. */
		PADDING(27, FieldType.ASCII_CHAR, 1),
		/**
		 * Ticks, the tenths of a millisecond from 0-9999 (scale 0.0001 seconds).
		 */
		TIME_TICKS(28, FieldType.UNSIGNED_INTEGER, 2),
		/** Number of samples in this miniSEED record. */
		SAMPLE_COUNT(30, FieldType.UNSIGNED_INTEGER, 2),
		/** Sample Rate Factor, decimal factor used to determine the sampling rate. */
		SAMPLE_FACTOR(32, FieldType.SIGNED_INTEGER, 2),
		/** Sample Rate Multiplier, decimal multiplier used to determine the sampling rate. */
		SAMPLE_MULTIPLIER(34, FieldType.SIGNED_INTEGER, 2),
		/**
		 * The Activity Flag is an 8-bit (1 byte) field.
		 * The bits can be represented as a bitmask with the least significant bit having a decimal value of 1.
		 *
		 <pre>
Bit0: Calibration signals present.
Bit1: Time correction applied.
Bit2: Beginning of an event, station trigger.
Bit3: The end of the event, station detrigger.
Bit4: A positive leap second happened during this record.
Bit5: A negative leap second happened during this record.
Bit6: An event is in progress.
		 </pre>
		 */
		ACTIVITY_FLAG(36, FieldType.UNSIGNED_INTEGER, 1),
		/**
		 * The I/O and clock flags is a 1-byte field. 
		 *
		 <pre>
Bit0: Station volume parity error possibly present.
Bit1: Long record read
Bit2: Short record read
Bit3: Start of time series
Bit4: End of time series
Bit5: Clock locked
		 </pre>
		 */
		IO_AND_CLOCK_FLAG(37, FieldType.UNSIGNED_INTEGER, 1),
		/**
		 * The data quality flags is comprised of a collection of 8-bit flags (single byte).
		 * The bits can be represented as a bitmask with the least significant bit having a decimal value of 1.
		 *
		 <pre>
Bit0: Amplifier saturation detected
Bit1: Digitizer clipping detected
Bit2: Spikes detected
Bit3: Glitches detected
Bit4: Missing/padded data present
Bit5: Telemetry synchronization error
Bit6: A digital filter may be charging
Bit7: Questionable time tag
		 </pre>
		 */
		DATA_QUALITY_FLAG(38, FieldType.UNSIGNED_INTEGER, 1),
		/** The number of following blockettes (0 - 255). */
		BLOCKETTES(39, FieldType.UNSIGNED_INTEGER, 1),
		/** Time correction for the starting time of this record in ticks. */
		TICK_CORRECTION(40, FieldType.SIGNED_INTEGER, 4),
		/** Beginning of data, the byte offset to the beginning of data (relative from beginning of this record). */
		BEGIN_DATA(44, FieldType.UNSIGNED_INTEGER, 2),
		/** Beginning of Blockette, the byte offset to the first data blockette within this record. */
		BEGIN_BLOCKETTE(46, FieldType.UNSIGNED_INTEGER, 2);

		private final int offset;
		private final FieldType type;
		private final int length;

		private FixedHeader(int offset, FieldType type, int length)
		{
			this.offset = offset;
			this.type = type;
			this.length = length;
		}

		/**
		 * Obtain the offset of this field in the fixed header. 
		 * @return The offset of this field in the fixed header in number of Bytes.
		 */
		public int offset()
		{
			return this.offset;
		}

		/**
		 * Obtain the type of this field in the fixed header. 
		 * @return The data type of this field in the fixed header.
		 */
		public FieldType type()
		{
			return this.type;
		}

		/**
		 * Obtain the length of this field in the fixed header. 
		 * @return The length of this field in the fixed header in number of Bytes.
		 */
		public int length()
		{
			return this.length;
		}

		/**
		 * Obtain the length of the fixed header (always 48 Bytes). 
		 * @return The length of the fixed header in number of Bytes.
		 */
		public static int totalSize()
		{
			return 48;
		}
	}


	/**
	 * Byte offset, data type and length description for the fields common to all SEED data blockettes.
	 *
	 */
	private enum DataBlockette
	{
		/** The type of the blockette (this is an unsigned 2-Byte integer). */
		BLOCKETTE_ID(0, FieldType.UNSIGNED_INTEGER, 2),
		/** The byte offset to the next blockette (0 if no more blockettes follow). */
		NEXT_BLOCKETTE(2, FieldType.UNSIGNED_INTEGER, 2);

		private final int offset;
		private final FieldType type;
		private final int length;

		private DataBlockette(int offset, FieldType type, int length)
		{
			this.offset = offset;
			this.type = type;
			this.length = length;
		}

		/**
		 * Obtain the offset of this field in a data blockette. 
		 * @return The offset of this field in a data blockette in number of Bytes.
		 */
		public int offset()
		{
			return this.offset;
		}

		/**
		 * Obtain the type of this field in a data blockette. 
		 * @return The data type of this field in a data blockette.
		 */
		public FieldType type()
		{
			return this.type;
		}

		/**
		 * Obtain the length of this field in a data blockette. 
		 * @return The length of this field in a data blockette in number of Bytes.
		 */
		public int length()
		{
			return this.length;
		}
	}


	/**
	 * Byte offset, data type and length description for all fields contained in SEED blockette #100 "Sample Rate".
	 *
	 */
	private enum Blockette100
	{
		/** Blockette type. */
		BLOCKETTE_ID(0, FieldType.UNSIGNED_INTEGER, 2),
		/** Byte offset to the next blockette. */
		NEXT_BLOCKETTE(2, FieldType.UNSIGNED_INTEGER, 2),
		/**
		 * Actual sample rate as 32-bit IEEE floating point value; overrides the value given in the fixed header.
		 */
		SAMPLE_RATE(4, FieldType.FLOATING_POINT, 4),
		/** Flags. */
		FLAG(8, FieldType.ASCII_CHAR, 1),
		/** Padding, not used. */
		PADDING(9, FieldType.ASCII_CHAR, 3);

		private final int offset;
		private final FieldType type;
		private final int length;

		private Blockette100(int offset, FieldType type, int length)
		{
			this.offset = offset;
			this.type = type;
			this.length = length;
		}

		/**
		 * Obtain the offset of this field in a data blockette. 
		 * @return The offset of this field in a data blockette in number of Bytes.
		 */
		public int offset()
		{
			return this.offset;
		}

		/**
		 * Obtain the type of this field in a data blockette. 
		 * @return The data type of this field in a data blockette.
		 */
		public FieldType type()
		{
			return this.type;
		}

		/**
		 * Obtain the length of this field in a data blockette. 
		 * @return The length of this field in a data blockette in number of Bytes.
		 */
		public int length()
		{
			return this.length;
		}

		/**
		 * Obtain the total length of this data blockette. 
		 * @return The total length of a data blockette in number of Bytes.
		 */
		public static int totalSize()
		{
			return 12;
		}
	}


	/**
	 * Byte offset, data type and length description for all fields contained in SEED blockette #1000 "Data Only SEED Blockette".
	 *
	 */
	private enum Blockette1000
	{
		/** Blockette type. */
		BLOCKETTE_ID(0, FieldType.UNSIGNED_INTEGER, 2),
		/** Byte offset to the next blockette. */
		NEXT_BLOCKETTE(2, FieldType.UNSIGNED_INTEGER, 2),
		/** Encoding format of the data. */
		DATA_FORMAT(4, FieldType.UNSIGNED_INTEGER, 1),
		/** Word order, 1 byte (1 = big endian, 0 = little endian). */
		BYTE_ORDER(5, FieldType.UNSIGNED_INTEGER, 1),
		/** Record length, 1 byte, the logical record length is 2<sup>N</sup> bytes. */
		RECORD_LENGTH(6, FieldType.UNSIGNED_INTEGER, 1),
		/** Reserved, 1 byte, not used. */
		PADDING(7, FieldType.ASCII_CHAR, 1);

		private final int offset;
		private final FieldType type;
		private final int length;

		private Blockette1000(int offset, FieldType type, int length)
		{
			this.offset = offset;
			this.type = type;
			this.length = length;
		}

		/**
		 * Obtain the offset of this field in a data blockette. 
		 * @return The offset of this field in a data blockette in number of Bytes.
		 */
		public int offset()
		{
			return this.offset;
		}

		/**
		 * Obtain the type of this field in a data blockette. 
		 * @return The data type of this field in a data blockette.
		 */
		public FieldType type()
		{
			return this.type;
		}

		/**
		 * Obtain the length of this field in a data blockette. 
		 * @return The length of this field in a data blockette in number of Bytes.
		 */
		public int length()
		{
			return this.length;
		}

		/**
		 * Obtain the total length of this data blockette. 
		 * @return The total length of a data blockette in number of Bytes.
		 */
		public static int totalSize()
		{
			return 8;
		}
	}


	/**
	 * Byte offset, data type and length description for all fields contained in SEED blockette #1001 "Data Extension Blockette".
	 *
	 */
	private enum Blockette1001
	{
		/** Blockette type. */
		BLOCKETTE_ID(0, FieldType.UNSIGNED_INTEGER, 2),
		/** Byte offset to the next blockette. */
		NEXT_BLOCKETTE(2, FieldType.UNSIGNED_INTEGER, 2),
		/**
		 * Timing quality in percent (from 0 to 100%).
		 */
		TIMING_QUALITY(4, FieldType.UNSIGNED_INTEGER, 1),
		/**
		 * Signed microsecond offset that is added to the start time given in the fixed header.
		 */
		TIME_MICROSECOND(5, FieldType.SIGNED_INTEGER, 1),
		/** Padding, not used. */
		PADDING(6, FieldType.ASCII_CHAR, 1),
		/** The number of data frames in this record. */
		DATA_FRAMES(7, FieldType.UNSIGNED_INTEGER, 1);

		private final int offset;
		private final FieldType type;
		private final int length;

		private Blockette1001(int offset, FieldType type, int length)
		{
			this.offset = offset;
			this.type = type;
			this.length = length;
		}

		/**
		 * Obtain the offset of this field in a data blockette. 
		 * @return The offset of this field in a data blockette in number of Bytes.
		 */
		public int offset()
		{
			return this.offset;
		}

		/**
		 * Obtain the type of this field in a data blockette. 
		 * @return The data type of this field in a data blockette.
		 */
		public FieldType type()
		{
			return this.type;
		}

		/**
		 * Obtain the length of this field in a data blockette. 
		 * @return The length of this field in a data blockette in number of Bytes.
		 */
		public int length()
		{
			return this.length;
		}

		/**
		 * Obtain the total length of this data blockette. 
		 * @return The total length of a data blockette in number of Bytes.
		 */
		public static int totalSize()
		{
			return 8;
		}
	}


	/** The buffer containing this miniSEED data record. */
	protected ByteBuffer buffer;

	/**
	 * Cached byte offset of blockette #100 ("Sample Rate"); 0 if not searched yet, -1 if not present.
	 */
	private int beginBlockette100;

	/**
	 * Cached byte offset of blockette #1000 ("Data Only SEED Blockette"), which describes the length of the data record, the encoding
	 * format and the byte order; 0 if not searched yet, -1 if not present.
	 */
	private int beginBlockette1000;

	/**
	 * Cached byte offset of blockette #1001 ("Data Extension Blockette"), which holds the timing quality and a microsecond value added to
	 * the start time given in the header; 0 if not searched yet, -1 if not present.
	 */
	private int beginBlockette1001;

	/**
	 * Create an empty miniSEED data record (of size 4 KiByte) with an empty header and no data at all (sample count = 0).
	 * 
	 * <p>
	 * The station name, time stamp etc. are not set and have to be filled in by the programmer. The record uses the native byte order of
	 * the host system and Steim-1 encoding.
	 * </p>
	 *
	 * @see #Record(int, ByteOrder, EncodingFormat, boolean) 
	 */
	public Record()
	{
		this(DEFAULT_RECORD_SIZE, ByteOrder.nativeOrder(), EncodingFormat.STEIM_1, false);
	}


	/**
	 * Create an empty miniSEED data record with an empty header and no data at all (sample count = 0).
	 * 
	 * <p>
	 * The produced miniSEED record has the given <tt>size</tt> (rounded up to the next power of 2) and uses the given <tt>byteOrder</tt>
	 * and data <tt>codec</tt>. Optionally a blockette #1001 ("Data extension blockette") is added after blockette #1000, so that the
	 * header can contain microsecond timing information.
	 * </p>
	 * <p>
	 * The station name, time stamp etc. are not set and have to be filled in by the programmer.
	 * </p>
	 * 
	 * @param size Size of the data record in Bytes. It is rounded up to the next power of 2 and must be at least 64 Bytes and at most
	 *             2147483646 Bytes. Undefined areas of the record are filled with 0.
	 * @param byteOrder The byte order of the data fields in the miniSEED record; must be big or little endian.
	 * @param codec The encoding format used for the data.
	 * @param useBlockette1001 If {@code true}, a blockette #1001 ("Data extension blockette") is added to the header.
	 * 
	 * @throws IllegalArgumentException If the argument <tt>size</tt> is illegal, i.e. <tt>size &lt; 64</tt>, or <tt>size > 2147483646</tt>,
	 *                                  or if the byte order is neither big nor little endian.
	 *                                  Note that any <tt>size</tt> argument gets rounded up to the next power of 2 number, so that, for example,
	 *                                  an argument of 63 Bytes causes the constructor to fail while an argument of 65 Bytes does not.
	 * 
	 * @see #Record()
	 */
	public Record(int size, ByteOrder byteOrder, EncodingFormat codec, boolean useBlockette1001) throws IllegalArgumentException
	{
		byte recordLen = (byte)Math.round(Math.ceil(Math.log(size) / Math.log(2)));

		if (recordLen < 6) 
		{
			throw new IllegalArgumentException("A miniSEED record must be at least 64 bytes "
			                                 + "long (only " + size + "bytes were requested).");
		}

		if (recordLen > 31) 
		{
			throw new IllegalArgumentException("A miniSEED record may not be larger than 2147483646 bytes "
			                                 + "( " + size + " bytes were requested).");
		}

		this.buffer = ByteBuffer.allocate(1 << recordLen);

		// Blockette #1000 directly follows the fixed header
		this.beginBlockette1000 = FixedHeader.totalSize();

		if (useBlockette1001)
		{
			this.beginBlockette1001 = this.beginBlockette1000 + Blockette1000.totalSize();
		}
		else
		{
			this.beginBlockette1001 = -1;
		}


		//
		// Setup the header
		//

		setByteOrder(byteOrder);

		if (useBlockette1001 == false)
		{
			// Fixed header followed by blockette #1000 ("Data Only SEED Blockette") only
			this.buffer.put(FixedHeader.DATA_INDICATOR.offset(), (byte)'D');
			this.buffer.put(FixedHeader.SPACE.offset(),          (byte)' ');
			this.buffer.putShort(FixedHeader.BEGIN_DATA.offset(),                    (short)64); // there is just a single blockette #1000...
			this.buffer.put(FixedHeader.BLOCKETTES.offset(), (byte)1);                   // ...of only 8 Bytes size in the header,
			this.buffer.putShort(FixedHeader.BEGIN_BLOCKETTE.offset(),               (short)findBlockette(1000, this.buffer.capacity()));
			this.buffer.putShort(findBlockette(1000, this.buffer.capacity()) + Blockette1000.BLOCKETTE_ID.offset(),     (short)1000);
			this.buffer.putShort(findBlockette(1000, this.buffer.capacity()) + Blockette1000.NEXT_BLOCKETTE.offset(),   (short)0);    // (no more blockettes)
			this.buffer.put(findBlockette(1000, this.buffer.capacity()) + Blockette1000.DATA_FORMAT.offset(),     codec.getCode());
			this.buffer.put(findBlockette(1000, this.buffer.capacity()) + Blockette1000.RECORD_LENGTH.offset(),   recordLen);
		}
		else
		{
			// Fixed header followed by blockette #1000 and blockette #1001 ("Data Extension Blockette")
			this.buffer.put(FixedHeader.DATA_INDICATOR.offset(), (byte)'D');
			this.buffer.put(FixedHeader.SPACE.offset(),          (byte)' ');
			this.buffer.putShort(FixedHeader.BEGIN_DATA.offset(),                    (short)64); // we have two blockettes,...
			this.buffer.put(FixedHeader.BLOCKETTES.offset(), (byte)2);                           // ...summing up to 16 Bytes here,

			// ... chained using the first blockette (#1000, which has size 8 Bytes)...
			this.buffer.putShort(FixedHeader.BEGIN_BLOCKETTE.offset(),               (short)findBlockette(1000, this.buffer.capacity()));
			this.buffer.putShort(findBlockette(1000, this.buffer.capacity()) + Blockette1000.BLOCKETTE_ID.offset(),     (short)1000);
			this.buffer.putShort(findBlockette(1000, this.buffer.capacity()) + Blockette1000.NEXT_BLOCKETTE.offset(),   (short)findBlockette(1001, this.buffer.capacity()));
			this.buffer.put(findBlockette(1000, this.buffer.capacity()) + Blockette1000.DATA_FORMAT.offset(),     codec.getCode());
			this.buffer.put(findBlockette(1000, this.buffer.capacity()) + Blockette1000.RECORD_LENGTH.offset(),   recordLen);

			// ...to this Blockette (#1001, which has size 8 Bytes) - the second and last one)
			this.buffer.putShort(findBlockette(1001, this.buffer.capacity()) + Blockette1001.BLOCKETTE_ID.offset(),       (short)1001);
			this.buffer.putShort(findBlockette(1001, this.buffer.capacity()) + Blockette1001.NEXT_BLOCKETTE.offset(),     (short)0);  // ("no more blockettes")
			this.buffer.put(findBlockette(1001, this.buffer.capacity()) + Blockette1001.TIMING_QUALITY.offset(),     (byte)0);
			this.buffer.put(findBlockette(1001, this.buffer.capacity()) + Blockette1001.TIME_MICROSECOND.offset(),   (byte)0);
			this.buffer.put(findBlockette(1001, this.buffer.capacity()) + Blockette1001.DATA_FRAMES.offset(),         (byte)0);
		}
	}


	/**
	 * Create a miniSEED data record object backed by an already existing byte array (<u>without</u> cloning the data).
	 *
	 * @param data The byte array holding the miniSEED data record (i.e. SEED header plus data). It must at least be 64 Bytes long and
	 *             must begin with a six digit number followed by the character 'D', 'R', 'Q' or 'M' and a space character
	 *             (e.g. '123456D').
	 * 
	 * @throws IntegrityException If the argument <tt>data</tt> is shorter than 64 Bytes or does not begin as described above.
	 */
	public Record(byte[] data)
	{
		if (data.length < MINIMUM_RECORD_SIZE)
		{
			throw new IntegrityException("MiniSEED record is to short! An empty, \"no data\" record is at least "
			                           + MINIMUM_RECORD_SIZE + " Bytes long.");
		}

		this.beginBlockette100 = 0; // reset the cached offsets, so that the blockettes are searched anew
		this.beginBlockette1000 = 0;
		this.beginBlockette1001 = 0;

		this.buffer = ByteBuffer.wrap(data);

		if (beginsWithMagicNumber() == false)
		{
			throw new IntegrityException("MiniSEED record does not begin with a six digit number followed by "
			                           + "the character 'D', 'R', 'Q' or 'M' and a space character (e.g. '123456D').");
		}
		
		this.buffer.order(getByteOrder());
	}


	/**
	 * Clean up a text field: ISO control characters and file separator characters are removed, other whitespace characters are
	 * replaced by spaces, and leading and trailing spaces are trimmed. If the text only consists of spaces, the empty string is returned.
	 *
	 * @param dirty The text to clean up; must not be {@code null}.
	 * 
	 * @return The passed-in string without control characters, leading and trailing spaces.
	 */
	private static String sanitizeText(String dirty)
	{
		assert dirty != null : "Cannot sanitize a 'null' string!";

		char[] result = new char[dirty.length()];
		int count = 0;

		for (char code : dirty.toCharArray())
		{
			if (Character.isISOControl(code) || (code == File.separatorChar))
			{
				continue;
			}
			else if (Character.isWhitespace(code))
			{
				result[count++] = ' ';
			}
			else
			{
				result[count++] = code;
			}
		}

		if (count == dirty.length())
		{
			return dirty.trim();
		}
		else
		{
			return new String(result, 0, count).trim();
		}
	}


	/**
	 * Change the value of a text field in the record (this is a convenience method for methods denoted as {@code setXXX}).
	 * 
	 * <p>
	 * Shorter texts <u>fill up</u> the field with spaces at the end.
	 * </p>
	 * 
	 * @param position The position in the miniSEED record (buffer) where to start writing.
	 * @param maxLength The length of the field in Bytes.
	 * @param text The string to write to the miniSEED record, must be non-null.
	 * 
	 * @throws IllegalArgumentException If the text is {@code null} or longer than {@code maxLength}.
	 */
	private void pokeText(int position, int maxLength, String text) throws IllegalArgumentException
	{
		assert maxLength >= 0 : "Negative text length!";

		if (text == null)
		{
			throw new IllegalArgumentException("No text given (got 'null').");
		}

		if (text.length() > maxLength)
		{
			throw new IllegalArgumentException("Text string \"" + text + "\" is longer than the allowed "
			                                 + maxLength + " bytes.");
		}

		byte[] allBytes = text.getBytes(StandardCharsets.US_ASCII);
		byte padding = (byte)' ';

		for (int i = 0; i < maxLength; i++)
		{
			if (i < text.length())
			{
				this.buffer.put(position + i, allBytes[i]);
			}
			else
			{
				this.buffer.put(position + i, padding);
			}
		}
	}


	/**
	 * Compute the maximum number of blockettes that can be chained within the given number of Bytes, i.e. the number of steps after
	 * which a blockette chain must have revisited an earlier position.
	 *
	 * @param limit The number of Bytes available for the blockette chain.
	 *
	 * @return The maximum number of blockettes in a chain of the given size.
	 */
	private static int maxChainLength(int limit)
	{
		return limit / (DataBlockette.NEXT_BLOCKETTE.offset() + DataBlockette.NEXT_BLOCKETTE.length());
	}


	/**
	 * Append the description of a bit to an existing text if the bit mask is set in the given flag.
	 * 
	 * @param textLine Optional (i.e. may be {@code null}) text to append to. If it is not empty, "{@code ", "}" is added before the
	 *                 description.
	 * @param flag The bit flag to check.
	 * @param bitMask The bit mask to check against.
	 * @param bitDescription The string to append if the given bit mask is set; must not be {@code null}.
	 * 
	 * @return The text with the newly added description (if the bit mask is set).
	 */
	private String appendBitMaskInfo(StringBuilder textLine, int flag, int bitMask, String bitDescription)
	{
		assert bitDescription != null : "Calling this method with a 'null' description makes no sense!";

		StringBuilder builder;

		if (textLine == null)
		{
			builder = new StringBuilder();
		}
		else
		{
			builder = textLine;
		}

		if ((flag & bitMask) == bitMask)
		{
			if (builder.length() > 0)
			{
				builder.append(", ");
			}

			builder.append(bitDescription);
		}

		return builder.toString();
	}


	/**
	 * Test if all the given records belong to the very same stream, i.e. have the same network, location, station and channel
	 * identifiers and the same sample rate. Each record is compared with its predecessor in the argument list.
	 * 
	 * @param records One or more miniSEED records.
	 * 
	 * @return {@code true} if all given records belong to one and the same stream, {@code false} if any record differs or is
	 *         {@code null}, or if no record is given.
	 * @see #isSameStream(Collection) 
	 * @see #isContinuous
	 */
	public static boolean isSameStream(Record... records)
	{
		if (records.length <= 0)
		{
			return false;
		}

		if (records[0] == null)
		{
			return false;
		}

		if (records.length == 1)
		{
			return true;
		}

		for (int i = 1; i < records.length; i++)
		{
			if (records[i] == null)
			{
				return false;
			}

			if (!records[i].getNetworkId().equals(records[i - 1].getNetworkId()) 
			 || !records[i].getLocationId().equals(records[i - 1].getLocationId()) 
			 || !records[i].getStationId().equals(records[i - 1].getStationId()) 
			 || !records[i].getChannelId().equals(records[i - 1].getChannelId()) 
			 || (records[i].getSampleRate() != records[i - 1].getSampleRate()))
			{
				return false;
			}
		}

		return true;
	}


	/**
	 * Test if all the given records belong to the very same stream, i.e. have the same network, location, station and channel
	 * identifiers and the same sample rate as the first record of the collection.
	 * 
	 * @param records Collection of miniSEED records.
	 * 
	 * @return {@code true} if all given records belong to one and the same stream, {@code false} otherwise or if the collection is empty.
	 * @see #isSameStream(Record...) 
	 * @see #isContinuous
	 */
	public static boolean isSameStream(Collection<Record> records)
	{
		if (records.isEmpty())
		{
			return false;
		}

		if (records.size() == 1)
		{
			return true;
		}

		Iterator<Record> iter = records.iterator();
		Record reference = iter.next();
		Record current;

		while (iter.hasNext())
		{
			current = iter.next();

			if (!reference.getNetworkId().equals(current.getNetworkId()) 
			 || !reference.getLocationId().equals(current.getLocationId()) 
			 || !reference.getStationId().equals(current.getStationId()) 
			 || !reference.getChannelId().equals(current.getChannelId()) 
			 || (reference.getSampleRate() != current.getSampleRate()))
			{
				return false;
			}
		}

		return true;
	}


	/**
	 * Quick check if all given records form a continuous stream. "Continuous" means that the start time of a record differs from the
	 * expected time after the last sample of its predecessor by at most a quarter of the sampling period of the first record.
	 * 
	 * @param records One or more miniSEED records in temporal order.
	 * 
	 * @return {@code boolean} indicating if all given records belong to a continuous stream. 
	 * @see #isContinuous(TimeSpan, Record...)
	 * @see #isContinuous(SortedSet)
	 * @see #isContinuous(TimeSpan, SortedSet)
	 */
	public static boolean isContinuous(Record... records)
	{
		if (records.length <= 0)
		{
			return false;
		}

		if (records[0] == null)
		{
			return false;
		}

		if (records.length == 1)
		{
			return true;
		}

		TimeSpan epsilon = new TimeSpan.Builder().addSeconds(records[0].getSamplePeriod() / 4.0).build();

		return isContinuous(epsilon, records);
	}


	/**
	 * Quick check if all given records form a continuous stream. "Continuous" means that the start time of a record differs from the
	 * expected time after the last sample of its predecessor by <em>at most</em> the specified {@code maxEpsilon}.
	 * 
	 * @param maxEpsilon Maximum allowed time difference between the expected start time of a record and its real start time.
	 * @param records Expected miniSEED records. Note that <b>the relative order of the records is important</b>.
	 * 
	 * @return {@code boolean} indicating if all given records belong to a continuous stream. 
	 * @see #isContinuous(Record...)
	 * @see #isContinuous(SortedSet)
	 * @see #isContinuous(TimeSpan, SortedSet)
	 */
	public static boolean isContinuous(TimeSpan maxEpsilon, Record... records)
	{
		if (records.length <= 0)
		{
			return false;
		}

		if (records[0] == null)
		{
			return false;
		}

		if (records.length == 1)
		{
			return true;
		}

		if (!Record.isSameStream(records))
		{
			return false;
		}

		for (int i = 1; i < records.length; ++i)
		{
			if (records[i] == null)
			{
				return false;
			}

			TimeMoment expected = records[i - 1].getTimeAt(records[i - 1].getSampleCount());
			TimeMoment real = records[i].getStartTime();

			if (TimeSpan.diff(expected, real).compareTo(maxEpsilon) > 0)
			{
				return false;
			}
		}

		return true;
	}


	/**
	 * Quick check if all records of a sorted set form a continuous stream. "Continuous" means that the start time of a record differs
	 * from the expected time after the last sample of its predecessor by at most a quarter of the sampling period of the first record.
	 * 
	 * @param records Sorted set of miniSEED {@link Record}s.
	 * 
	 * @return {@code boolean} indicating if all given records belong to a continuous stream. 
	 * @see #isSameStream(Record...)
	 * @see #isSameStream(Collection)
	 * @see #isContinuous(TimeSpan, Record...)
	 * @see #isContinuous(Record...)
	 * @see #isContinuous(TimeSpan, SortedSet)
	 */
	public static boolean isContinuous(SortedSet<Record> records)
	{
		if (records.isEmpty())
		{
			return false;
		}

		if (records.size() == 1)
		{
			return true;
		}

		TimeSpan epsilon = new TimeSpan.Builder().addSeconds(records.first().getSamplePeriod() / 4.0).build();

		return isContinuous(epsilon, records);
	}


	/**
	 * Quick check if all records of a sorted set form a continuous stream. "Continuous" means that the start time of a record differs
	 * from the expected time after the last sample of its predecessor by <em>at most</em> the specified {@code maxEpsilon}.
	 * 
	 * @param maxEpsilon Maximum allowed time difference between the expected start time of a record and its real start time.
	 * @param records Sorted set of miniSEED {@link Record}s.
	 * 
	 * @return {@code boolean} indicating if all given records belong to a continuous stream. 
	 * @see #isSameStream(Record...)
	 * @see #isSameStream(Collection)
	 * @see #isContinuous(TimeSpan, Record...)
	 * @see #isContinuous(Record...)
	 * @see #isContinuous(SortedSet)
	 */
	public static boolean isContinuous(TimeSpan maxEpsilon, SortedSet<Record> records)
	{
		if (records.isEmpty())
		{
			return false;
		}

		if (records.size() == 1)
		{
			return true;
		}

		if (!Record.isSameStream(records))
		{
			return false;
		}

		Iterator<Record> iter = records.iterator();
		Record previous = iter.next();
		Record current;

		while (iter.hasNext())
		{
			current = iter.next();
			TimeMoment expected = previous.getTimeAt(previous.getSampleCount());
			TimeMoment real = current.getStartTime();

			previous = current;

			if (TimeSpan.diff(expected, real).compareTo(maxEpsilon) > 0)
			{
				return false;
			}
		}

		return true;
	}


	/**
	 * Duplicate a miniSEED {@link Record} by allocating a new buffer and copying
	 * the data from the passed-in record into it.
	 *
	 * @param source Record to clone.
	 * 
	 * @return A record object containing the same data as {@code source}.
	 */
	public static Record duplicate(Record source)
	{
		assert source.size() > 64 : "MiniSEED record to small!";

		byte[] buf = new byte[source.size()];

		System.arraycopy(source.buffer.array(), 0, buf, 0, source.size());

		return new Record(buf);
	}


	/**
	 * Find the start byte offset of a blockette in this miniSEED record by following the blockette chain. The offsets of blockettes
	 * #100, #1000 and #1001 are cached, so that later calls for these return immediately.
	 *
	 * @param type Type of blockette to search.
	 * @param maxSize Search limit, i.e. the number of valid Bytes in the buffer.
	 * 
	 * @return The start position (byte offset) of the desired blockette. In case the blockette cannot be found, -1 is returned.
	 * @throws IndexOutOfBoundsException If the blockette chain or a known blockette extends beyond the search limit.
	 */
	private int findBlockette(int type, int maxSize) throws IndexOutOfBoundsException
	{
		assert (maxSize <= this.buffer.capacity()) : "Search limit may not exceed buffer capacity!";

		if ((type == 1000) && (this.beginBlockette1000 != 0))
		{
			return this.beginBlockette1000;
		}
		else if ((type == 1001) && (this.beginBlockette1001 != 0))
		{
			return this.beginBlockette1001;
		}
		else if ((type == 100) && (this.beginBlockette100 != 0))
		{
			return this.beginBlockette100;
		}

		short blocketteByte = this.buffer.getShort(FixedHeader.BEGIN_BLOCKETTE.offset());
		short blocketteId;
		short nextBlocketteByte;
		int commonFieldsSize = DataBlockette.NEXT_BLOCKETTE.offset() + DataBlockette.NEXT_BLOCKETTE.length();
		int steps = 0;

		// Follow the blockette chain
		while (blocketteByte != 0)
		{
			if (++steps > maxChainLength(maxSize))
			{
				throw new IntegrityException("The blockette chain of the miniSEED record refers back to itself.");
			}

			// Guess the byte order
			if ((blocketteByte >= FixedHeader.totalSize()) && (blocketteByte + commonFieldsSize <= maxSize))
			{
				// Offset is plausible in the byte order of the buffer
				blocketteId = this.buffer.getShort(blocketteByte + DataBlockette.BLOCKETTE_ID.offset());
			}
			else
			{
				// Try the swapped byte order and check again
				blocketteByte = Short.reverseBytes(blocketteByte);

				if ((blocketteByte >= FixedHeader.totalSize()) && (blocketteByte + commonFieldsSize <= maxSize))
				{
					blocketteId = Short.reverseBytes(this.buffer.getShort(blocketteByte + DataBlockette.BLOCKETTE_ID.offset()));
				}
				else
				{
					throw new IndexOutOfBoundsException("The blockette chain extends beyond the " + maxSize + " bytes limit given as argument.");
				}
			}

			switch (blocketteId)
			{
				case 100:
					this.beginBlockette100 = blocketteByte;
					if (this.beginBlockette100 + Blockette100.totalSize() > maxSize)
					{
						throw new IndexOutOfBoundsException("Blockette 100 partly extends beyond the " + maxSize + " bytes limit given as argument.");
					}
					break;
				case 1000:
					this.beginBlockette1000 = blocketteByte;
					if (this.beginBlockette1000 + Blockette1000.totalSize() > maxSize)
					{
						throw new IndexOutOfBoundsException("Blockette 1000 partly extends beyond the " + maxSize + " bytes limit given as argument.");
					}
					break;
				case 1001:
					this.beginBlockette1001 = blocketteByte;
					if (this.beginBlockette1001 + Blockette1001.totalSize() > maxSize)
					{
						throw new IndexOutOfBoundsException("Blockette 1001 partly extends beyond the " + maxSize + " bytes limit given as argument.");
					}
					break;
				default:
					// Other blockettes are not cached
			}

			if (type == blocketteId)
			{
				return blocketteByte;
			}

			// Read the next offset in the byte order of the buffer
			nextBlocketteByte = this.buffer.getShort(blocketteByte + DataBlockette.NEXT_BLOCKETTE.offset());

			blocketteByte = nextBlocketteByte;
		}

		if (type == 1000)
		{
			this.beginBlockette1000 = -1; // remember that the blockette does not exist
		}
		else if (type == 1001)
		{
			this.beginBlockette1001 = -1;
		}
		else if (type == 100)
		{
			this.beginBlockette100 = -1;
		}

		return -1;
	}


	/**
	 * Add an empty blockette #1001 after the last blockette of the header, if it fits before the beginning of the data. This method is
	 * used internally if setting timing quality or start time with microsecond precision. The new blockette contains zeros only.
	 *
	 * @return {@code true} if the blockette was added, {@code false} if it is already present, the size of the last blockette is
	 *         unknown or there is not enough space.
	 */
	private boolean injectBlockette1001()
	{
		int blocketteOffset = this.buffer.getShort(FixedHeader.BEGIN_BLOCKETTE.offset());
		int lastBlocketteOffset = 0;
		short lastBlocketteType = 0;
		int steps = 0;

		// Start with first
		while (blocketteOffset != 0)
		{
			if (++steps > maxChainLength(this.buffer.capacity()))
			{
				throw new IntegrityException("The blockette chain of the miniSEED record refers back to itself.");
			}

			lastBlocketteOffset = blocketteOffset;
			lastBlocketteType = this.buffer.getShort(lastBlocketteOffset + DataBlockette.BLOCKETTE_ID.offset());

			if (lastBlocketteType == 1001)
			{
				// Already present
				return false;
			}

			blocketteOffset = this.buffer.getShort(blocketteOffset + DataBlockette.NEXT_BLOCKETTE.offset());
		}

		short lastBlocketteSize;

		switch (lastBlocketteType)
		{
			case 1000:
				lastBlocketteSize = (short)Blockette1000.totalSize();
				break;
			case 100:
				lastBlocketteSize = (short)Blockette100.totalSize();
				break;
			default:
				// Size of the last blockette is unknown
				return false;
		}

		// Place at the end of the previous blockette.
		int beginData = (int)this.buffer.getShort(FixedHeader.BEGIN_DATA.offset());
		int remaining = beginData - (lastBlocketteOffset + lastBlocketteSize);

		// Check that it fits into the miniSEED header
		if (remaining >= Blockette1001.totalSize())
		{
			int newBlocketteStart = lastBlocketteOffset + lastBlocketteSize;

			// Chain the previous blockette to the new one
			this.buffer.putShort(lastBlocketteOffset + DataBlockette.NEXT_BLOCKETTE.offset(), (short)newBlocketteStart);
			this.buffer.put(FixedHeader.BLOCKETTES.offset(), (byte)(this.buffer.get(FixedHeader.BLOCKETTES.offset()) + 1));

			this.buffer.putShort(newBlocketteStart + Blockette1001.BLOCKETTE_ID.offset(), (short)1001);
			this.buffer.putShort(newBlocketteStart + Blockette1001.NEXT_BLOCKETTE.offset(), (short)0);
			this.buffer.put(newBlocketteStart + Blockette1001.TIMING_QUALITY.offset(), (byte)0);
			this.buffer.put(newBlocketteStart + Blockette1001.TIME_MICROSECOND.offset(), (byte)0);
			this.buffer.put(newBlocketteStart + Blockette1001.DATA_FRAMES.offset(), (byte)0);

			this.beginBlockette1001 = newBlocketteStart;

			return true;
		}

		return false;
	}


	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;

		final byte[] data = buffer.array();
		final int length = Math.min(size(), data.length);

		for (int i = 0; i < length; i++)
		{
			result = prime * result + data[i];
		}

		return result;
	}


	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other)
	{
		// Shortcut
		if (this == other)
		{
			return true;
		}

		if (other == null)
		{
			return false;
		}

		if (getClass() != other.getClass())
		{
			return false;
		}

		Record that = (Record)other;

		return ByteBuffer.wrap(this.buffer.array(), 0, Math.min(this.size(), this.buffer.capacity()))
		       .equals(ByteBuffer.wrap(that.buffer.array(), 0, Math.min(that.size(), that.buffer.capacity())));
	}


	/**
	 * A string representation of the miniSEED data record, displaying metadata information only.
	 * Records containing ASCII encoded data mention the number of characters instead of samples.
	 * Note that the output format is intended for logging purposes only.
	 *
	 * @return The metadata of the miniSEED record.
	 */
	@Override
	public String toString()
	{
		if (getCodec() == EncodingFormat.ASCII)
		{
			switch (getSampleCount())
			{
				case 0:
					return "#" + getSequenceString() + ": " + getStationId() + ", " + getChannelId() + ", "
					     + getStartTime().toLogString();
				case 1:
					return "#" + getSequenceString() + ": " + getStationId() + ", " + getChannelId() + ", "
					     + getStartTime().toLogString() + ", " + getSampleCount() + " character";
				default:
					return "#" + getSequenceString()+ ": " + getStationId() + ", " + getChannelId() + ", "
					     + getStartTime().toLogString() + ", " + getSampleCount() + " characters";
			}
		}
		else
		{
			return "#" + getSequenceString() + ": " + getStationId() + ", " + getChannelId() + ", " + getStartTime()
			     + ", " + getSampleCount() + " samples";
		}
	}


	/**
	 * Order records by network, location, station and channel identifier and finally by start time.
	 * 
	 * @param obj A miniSEED record to compare this one with.
	 * 
	 * @return A negative value, zero or a positive value if this record is ordered before, equal to or after the given one.
	 */
	@Override
	public int compareTo(Record obj)
	{
		assert obj != null;

		if (!this.getNetworkId().equals(obj.getNetworkId()))
		{
			return this.getNetworkId().compareTo(obj.getNetworkId());
		}
		else if (!this.getLocationId().equals(obj.getLocationId()))
		{
			return this.getLocationId().compareTo(obj.getLocationId());
		}
		else if (!this.getStationId().equals(obj.getStationId()))
		{
			return this.getStationId().compareTo(obj.getStationId());
		}
		else if (!this.getChannelId().equals(obj.getChannelId()))
		{
			return this.getChannelId().compareTo(obj.getChannelId());
		}
		else
		{
			return this.getStartTime().compareTo(obj.getStartTime());
		}
	}


	/**
	 * Calculate a message digest over the whole miniSEED record (the first {@link #size()} Bytes of the buffer).
	 *
	 * @param digestAlgorithm The message digest algorithm to use.
	 * 
	 * @return A byte array containing the digest, or {@code null} if no digest algorithm was given.
	 */
	public byte[] digest(MessageDigest digestAlgorithm)
	{
		if (digestAlgorithm == null)
		{
			return null;
		}

		digestAlgorithm.update(this.buffer.array(), 0, this.size());

		return digestAlgorithm.digest();
	}


	/**
	 * Check if the record begins with a six digit sequence number followed by the character 'D', 'R', 'Q' or 'M' and a space character.
	 * 
	 * @return Result of the magic check (also refer to javadoc of constructor {@link #Record(byte[])}).
	 */
	public boolean beginsWithMagicNumber()
	{
		byte number = 0;

		// Test vs. possible six digit file numbers
		for (int i = 0; i < FixedHeader.SEQUENCE_NO.length(); ++i)
		{
			number = buffer.get(FixedHeader.SEQUENCE_NO.offset() + i);

			// Digits, spaces and zero bytes are allowed
			switch (number)
			{
				case 0:
				case (byte)'0':
				case (byte)' ':
				case (byte)'1':
				case (byte)'2':
				case (byte)'3':
				case (byte)'4':
				case (byte)'5':
				case (byte)'6':
				case (byte)'7':
				case (byte)'8':
				case (byte)'9':
					// OK, do nothing
					break;
				default:
					return false;
			}
		}

		// Data header indicator
		number = buffer.get(FixedHeader.DATA_INDICATOR.offset());

		switch (number)
		{
			case (byte)'Q':
			case (byte)'D':
			case (byte)'R':
			case (byte)'M':
				// OK, do nothing
				break;
			default:
				return false;
		}

		return (buffer.get(FixedHeader.SPACE.offset()) == (byte)' ');
	}


	/**
	 * Read a miniSEED record from a stream. First the beginning of the header is read to find blockette #1000 (the buffer is enlarged if
	 * needed), then the rest of the record according to its record length.
	 *
	 * @param inStream An already opened input stream for raw binary data.
	 * 
	 * @return The number of Bytes read from the stream and copied to the internal (possibly re-allocated) byte array buffer of this
	 *         miniSEED data record, or -1 if the end of the stream was reached before reading anything.
	 * @throws IntegrityException If the argument <tt>inStream</tt> does not point to a miniSEED record (e.g. the "magic" number was not
	 *                            found in the respective place).
	 * 
	 * @throws EOFException If too few bytes could be read from the stream.
	 * @throws IllegalStateException If the internal buffer is not backed by an accessible array or is too small.
	 * @throws IOException If the underlying call to {@link InputStream#read InputStream.read(byte[], int, int)} throws an I/O error.
	 * 
	 * @see #write
	 */
	public int read(InputStream inStream) throws IntegrityException, EOFException, IllegalStateException, IOException
	{
		if (this.buffer.hasArray() == false)
		{
			throw new IllegalStateException("The internal ByteBuffer of the 'Record' is not backed by an accessible (i.e. writable) byte array.");
		}

		if (this.buffer.capacity() < MINIMUM_RECORD_SIZE)
		{
			throw new IllegalStateException("The capacity of the internal ByteBuffer is not high enough to read even a minimal miniSEED header "
			                                + "(" + MINIMUM_RECORD_SIZE + " bytes).");
		}

		this.buffer.clear();

		this.beginBlockette100 = 0;
		this.beginBlockette1000 = 0;
		this.beginBlockette1001 = 0;

		// Read the first part from the input stream (we do not know if there are more blockettes)
		int readCount = inStream.read(this.buffer.array(), 0, MINIMUM_RECORD_SIZE);

		if (readCount == -1)
		{
			return -1;
		}

		readCount += inStream.readNBytes(this.buffer.array(), readCount, MINIMUM_RECORD_SIZE - readCount);

		this.buffer.position(readCount);

		if (readCount != MINIMUM_RECORD_SIZE)
		{
			throw new EOFException("Could not completely read the first part of the miniSEED header. (Only got " + readCount + " of expected "
			                       + MINIMUM_RECORD_SIZE + " bytes .)");
		}

		if (beginsWithMagicNumber() == false)
		{
			throw new IntegrityException("Invalid file format! MiniSEED record does not begin with a six digit number followed by "
					                   + "the character 'D', 'R', 'Q' or 'M' and a space character (e.g. '123456D').");
		}

		// Read until blockette #1000 is found completely
		while (this.beginBlockette1000 == 0)
		{
			try
			{
				if (findBlockette(1000, readCount) == -1)
				{
					throw new IntegrityException("MiniSEED record does not contain the mandatory blockette #1000.");
				}
			}
			catch (IndexOutOfBoundsException e)
			{
				int doubledSize = 2 * readCount;

				// Increase the buffer capacity if needed
				if (this.buffer.capacity() < doubledSize)
				{
					ByteBuffer largerBuffer = ByteBuffer.allocate(doubledSize);
					largerBuffer.order(this.buffer.order());

					largerBuffer.put(this.buffer.array(), 0, readCount);

					this.buffer = largerBuffer;
				}

				// Read as many bytes again as were read so far
				readCount += inStream.readNBytes(this.buffer.array(), readCount, doubledSize - readCount);

				if (readCount != doubledSize)
				{
					throw new EOFException("Could not completely read the miniSEED record. (Only got the first "
					                       + readCount + " of expected " + doubledSize + " bytes.)");
				}

				this.buffer.position(readCount);
			}
		}

		// The record size can only be read with the right byte order
		this.buffer.order(getByteOrder());

		// Swap the header fields if they are stored in the other byte order
		fixByteOrder();

		if (size() < MINIMUM_RECORD_SIZE)
		{
			if (size() == 0)
			{
				throw new IntegrityException("Invalid miniSEED! There is no \"record size\" information given.");
			}
			else
			{
				throw new IntegrityException("Invalid miniSEED! The smallest possible miniSEED record size is "
				                             + MINIMUM_RECORD_SIZE + " bytes but a size of " + size() + " bytes was given.");
			}
		}

		// Allocate the new buffer if necessary
		if (this.buffer.capacity() < size())
		{
			ByteBuffer newBuffer = ByteBuffer.allocate(size());
			newBuffer.order(this.buffer.order());

			// Copy data that was already read
			newBuffer.put(this.buffer.array(), 0, readCount);

			this.buffer = newBuffer;
		}

		// Read the remaining bytes of the record
		readCount += inStream.readNBytes(this.buffer.array(), readCount, size() - readCount);

		if (readCount != size())
		{
			throw new EOFException("Could not completely read the miniSEED record. (Only got the first " + readCount + " of expected "
			                       + size() + " bytes.)");
		}

		this.buffer.rewind();

		return readCount;
	}


	/**
	 * Write the current miniSEED record into a stream.
	 *
	 * @param out Output stream to write data to.
	 * 
	 * @throws IOException If an I/O error occurs.
	 * @throws IntegrityException If the stored data does not represent a miniSEED record, i.e. the 'magic' number is missing.
	 * 
	 * @see #read
	 */
	public void write(OutputStream out) throws IOException, IntegrityException
	{
		if (beginsWithMagicNumber() == false)
		{
			throw new IntegrityException("MiniSEED record does not begin with a six digit number followed by the character 'D', 'R', 'Q' or 'M' and a space character (e.g. '123456D').");
		}

		out.write(buffer.array(), 0, size());
	}


	/**
	 * Determine the size of the whole miniSEED record in Bytes, derived as 2 raised to the power of the record length value in
	 * blockette #1000.
	 *
	 * @return The size of the whole miniSEED record (both header and data) in Bytes, or 0 if the record length is not set.
	 */
	public int size()
	{
		int recordLen = 0;

		recordLen = (0xFF & (buffer.get(findBlockette(1000, buffer.capacity()) + Blockette1000.RECORD_LENGTH.offset())));

		if (recordLen == 0)
		{
			return 0;
		}

		return 1 << recordLen;
	}


	/**
	 * Checks whether the specified blockette is present in this miniSEED data record.
	 *
	 * @param type The type of the requested blockette (e.g. 1000, 1001 or 100).
	 *  
	 * @return {@code true} if the given blockette <u>type</u> is present
	 *         in this miniSEED record, {@code false} otherwise.
	 */
	public boolean hasBlockette(int type)
	{
		return findBlockette(type, buffer.capacity()) > 0;
	}


	/**
	 * Get the six digit sequence number of the record as text.
	 *
	 * @return The sequence number in <u>human readable</u> form, padded with spaces to six characters (six spaces if it cannot be read).
	 */
	public String getSequenceString()
	{
		final String PADDING = "      ";

		try
		{
			String buf = sanitizeText(new String(this.buffer.array(),
			                                     FixedHeader.SEQUENCE_NO.offset(),
			                                     FixedHeader.SEQUENCE_NO.length(),
			                                     StandardCharsets.ISO_8859_1));

			return (buf + PADDING).substring(0, FixedHeader.SEQUENCE_NO.length());
		}
		catch (Exception e)
		{
			return PADDING;
		}
	}


	/**
	 * Get the six digit sequence number of the record as number.
	 * 
	 * @return The sequence number in <u>machine readable</u> form, or -1 if the field cannot be parsed as a number.
	 * @see #getSequenceString()
	 */
	public int getSequenceNumber()
	{
		try
		{
			return Integer.parseInt(new String(this.buffer.array(),
			                                   FixedHeader.SEQUENCE_NO.offset(),
			                                   FixedHeader.SEQUENCE_NO.length(),
			                                   StandardCharsets.ISO_8859_1));
		}
		catch (Exception e)
		{
			return -1;
		}
	}


	/**
	 * Set the six digit sequence number of the record. It is stored with leading zeros (e.g. {@code 1} becomes {@code "000001"}).
	 *
	 * @param sequenceNo The six digit sequence number as Java {@code int} value. Must be in the range [1, 999999].
	 *  
	 * @return This modified data record, for convenience when calling multiple methods in a row.
	 * @throws IllegalArgumentException If the given argument is outside the allowed range.
	 * 
	 * @see #getSequenceNumber()
	 * @see #getSequenceString()
	 */
	public Record setSequenceNumber(int sequenceNo) throws IllegalArgumentException
	{
		if ((sequenceNo < 1) || (sequenceNo > 999999))
		{
			throw new IllegalArgumentException("The \"sequence number\" must be a positive number in the range "
			                                 + "from 1 to 999999 (but was " + sequenceNo + ").");
		}

		String text = StringUtils.SIX_DIGITS.format(sequenceNo); // Transforms the given int from [1, 999999] to ["000001", "999999"]

		pokeText(FixedHeader.SEQUENCE_NO.offset(), FixedHeader.SEQUENCE_NO.length(), text);

		return this;
	}


	/**
	 * Get the station identifier, a five character field of the fixed header.
	 * 
	 * @return The trimmed station name (or an <i>empty string</i>, if the identifier only consists of spaces).
	 * 
	 * @see #setStationId(String)
	 */
	public String getStationId()
	{
		String station = new String(this.buffer.array(),
		                            FixedHeader.STATION_ID.offset(),
		                            FixedHeader.STATION_ID.length(),
		                            StandardCharsets.ISO_8859_1);

		return sanitizeText(station);
	}


	/**
	 * Set the <u>station identifier</u>, a five character field of the fixed header. Shorter names are padded with spaces.
	 * 
	 * @param station The string identifying the station.
	 * @return This data record, for convenience when calling multiple methods in a row.
	 * @throws IllegalArgumentException If the identifier is longer than five characters.
	 * 
	 * @see #getStationId()
	 */
	public Record setStationId(String station) throws IllegalArgumentException
	{
		if (station.length() > FixedHeader.STATION_ID.length())
		{
			throw new IllegalArgumentException("The \"station id\" is longer than the allowed " + FixedHeader.STATION_ID.length() + " characters.");
		}

		pokeText(FixedHeader.STATION_ID.offset(), FixedHeader.STATION_ID.length(), station);

		return this;
	}


	/**
	 * Get the location identifier, a two character field of the fixed header (e.g., "00" or "04").
	 * 
	 * @return The trimmed location (or an <i>empty string</i>, if the identifier only consists of spaces).
	 * 
	 * @see #setLocationId(String)
	 */
	public String getLocationId()
	{
		String location = new String(this.buffer.array(),
		                             FixedHeader.LOCATION_ID.offset(),
		                             FixedHeader.LOCATION_ID.length(),
		                             StandardCharsets.ISO_8859_1);

		return sanitizeText(location);
	}


	/**
	 * Set the <u>location identifier</u>, a two character field of the fixed header. Shorter identifiers are padded with spaces.
	 *
	 * @param location The location identifier.
	 * @return This data record, for convenience when calling multiple methods in a row.
	 * @throws IllegalArgumentException If the identifier is longer than two characters.
	 * 
	 * @see #getLocationId()
	 */
	public Record setLocationId(String location) throws IllegalArgumentException
	{
		if (location.length() > FixedHeader.LOCATION_ID.length())
		{
			throw new IllegalArgumentException("The \"location id\" is longer than the allowed " + FixedHeader.LOCATION_ID.length() + " characters.");
		}

		pokeText(FixedHeader.LOCATION_ID.offset(), FixedHeader.LOCATION_ID.length(), location);

		return this;
	}


	/**
	 * Get the <u>channel identifier</u>, a three character field of the fixed header (e.g., "BHZ").
	 * 
	 * @return The trimmed channel name (or an <i>empty string</i>, if the identifier only consists of spaces).
	 * 
	 * @see #setChannelId(String)
	 */
	public String getChannelId()
	{
		String channel = new String(this.buffer.array(),
		                            FixedHeader.CHANNEL_ID.offset(),
		                            FixedHeader.CHANNEL_ID.length(),
		                            StandardCharsets.ISO_8859_1);

		return sanitizeText(channel);
	}


	/**
	 * Set the <u>channel identifier</u>, a three character field of the fixed header. Shorter identifiers are padded with spaces.
	 *
	 * @param channel The channel identifier.
	 * @return This data record, for convenience when calling multiple methods in a row.
	 * @throws IllegalArgumentException If the identifier is longer than three characters.
	 * 
	 * @see #getChannelId()
	 */
	public Record setChannelId(String channel) throws IllegalArgumentException
	{
		if (channel.length() > FixedHeader.CHANNEL_ID.length())
		{
			throw new IllegalArgumentException("The \"channel id\" is longer than the allowed " + FixedHeader.CHANNEL_ID.length() + " characters.");
		}

		pokeText(FixedHeader.CHANNEL_ID.offset(), FixedHeader.CHANNEL_ID.length(), channel);

		return this;
	}


	/**
	 * Get the network code, a two character field of the fixed header.
	 * 
	 * @return The trimmed network name (or an <i>empty string</i>, if the identifier only consists of spaces).
	 * 
	 * @see #setNetworkId(String)
	 */
	public String getNetworkId()
	{
		String network = new String(this.buffer.array(), FixedHeader.NETWORK_ID.offset(), FixedHeader.NETWORK_ID.length(),
		                            StandardCharsets.ISO_8859_1);

		return sanitizeText(network);
	}


	/**
	 * Set the <u>network code</u>, a two character field of the fixed header. Shorter codes are padded with spaces.
	 *
	 * @param network The string encoding the network name.
	 *                
	 * @return This modified data record, for convenience when calling multiple methods in a row.
	 * @throws IllegalArgumentException If the code is longer than two characters.
	 * @see #getNetworkId()
	 */
	public Record setNetworkId(String network) throws IllegalArgumentException
	{
		if (network.length() > FixedHeader.NETWORK_ID.length())
		{
			throw new IllegalArgumentException("The \"network id\" is longer than the allowed " + FixedHeader.LOCATION_ID.length() + " characters.");
		}

		pokeText(FixedHeader.NETWORK_ID.offset(), FixedHeader.NETWORK_ID.length(), network);

		return this;
	}


	/**
	 * Get the start time (time of the first sample) of this miniSEED record as {@link TimeMoment TimeMoment}.
	 * 
	 * <p>
	 * The time correction of the fixed header is added unless the activity flag states that it was already applied, and the microsecond
	 * value of blockette #1001 (if present) is added as well.
	 * </p>
	 * 
	 * @return The UTC time of the first sample, <tt>null</tt> if no start time seems to have been set.
	 * @see #setStartTime(TimeMoment) 
	 */
	public TimeMoment getStartTime()
	{
		int usecCorrection = 0;

		int year = buffer.getShort(FixedHeader.TIME_YEAR.offset());
		int doy = buffer.getShort(FixedHeader.TIME_DAYOFYEAR.offset());
		int hour = buffer.get(FixedHeader.TIME_HOUR.offset());
		int min = buffer.get(FixedHeader.TIME_MINUTE.offset());
		int sec = buffer.get(FixedHeader.TIME_SECOND.offset());
		int tick = buffer.getShort(FixedHeader.TIME_TICKS.offset());

		// If not set yet...
		if ((year == 0) && (doy == 0) && (hour == 0) && (min == 0) && (sec == 0) && (tick == 0))
		{
			return null;
		}

		assert (year >= 0)         : "Bad year ("        + year + ") in fixed header";
		assert (doy >= 1)          : "Bad day-of-year (" + doy  + ") in fixed header!";
		assert (hour >= 0)         : "Bad hour ("        + hour + ") in fixed header!";
		assert (min >= 0)          : "Bad minutes ("     + min  + ") in fixed header!";
		assert (sec >= 0)          : "Bad seconds ("     + sec  + ") in fixed header!";
		assert (tick >= 0)         : "Bad ticks ("       + tick + ") in fixed header!";
		assert (doy <= 366)        : "Bad day-of-year (" + doy  + ") in fixed header!";
		assert (hour <= 23)        : "Bad hour ("        + hour + ") in fixed header!";
		assert (min <= 59)         : "Bad minutes ("     + min  + ") in fixed header!";
		assert (sec <= 60)         : "Bad seconds ("     + sec  + ") in fixed header!";
		assert (tick <= 9999)      : "Bad ticks ("       + tick + ") in fixed header!";

		// Do we need to apply a time correction?
		int activity = (0xFF & buffer.get(FixedHeader.ACTIVITY_FLAG.offset()));
		int tickCorrection;

		if ((activity & 0x02) == 0)
		{
			tickCorrection = buffer.getInt(FixedHeader.TICK_CORRECTION.offset());
		}
		else
		{
			tickCorrection = 0;
		}

		if (hasBlockette(1001))
		{
			// Signed microsecond offset of blockette #1001
			usecCorrection = buffer.get(findBlockette(1001, buffer.capacity()) + Blockette1001.TIME_MICROSECOND.offset());
		}

		// Microseconds past the full second
		int usec = (tick + tickCorrection) * MICROSECONDS_PER_TICK + usecCorrection;

		return (new TimeMoment.Builder()).dayOfYear(year, doy).time(hour, min, sec).microsec(usec).build();
	}


	/**
	 * Set the start time of this miniSEED record (time of the first sample) without time correction. Microseconds beyond the tick
	 * precision are stored in blockette #1001, which is added to the header if needed.
	 * 
	 * @param time The time of the first sample of the record.
	 * 
	 * @return This modified data record, for convenience when calling multiple methods in a row.
	 * 
	 * @see #setStartTime(TimeMoment, int, boolean)
	 * @see #getStartTime()
	 */
	public Record setStartTime(TimeMoment time)
	{
		return setStartTime(time, 0, true);
	}


	/**
	 * Set the start time of this miniSEED record (time of the first sample). Microseconds beyond the tick precision are stored in
	 * blockette #1001, which is added to the header if needed.
	 * 
	 * @param time The time of the first sample of the record.
	 * @param correction The time correction in ticks (0.0001 seconds), stored in the fixed header.
	 * @param doApply If {@code true}, the correction is marked as not yet applied (so it is added when reading the start time); if
	 *                {@code false}, it is marked as already applied.
	 * @return This modified data record, for convenience when calling multiple methods in a row.
	 * 
	 * @throws UnsupportedException If the required Blockette #1001 is not present and could <i>not</i> be added.
	 * 
	 * @see #setStartTime(TimeMoment)
	 * @see #getStartTime()
	 */
	public Record setStartTime(TimeMoment time, int correction, boolean doApply) throws UnsupportedException
	{
		// Decompose the given time stamp
		int year = time.getYear();
		int doy = time.getDayOfYear();
		int hour = time.getHour();
		int min = time.getMinute();
		int sec = time.getSecond();
		long frac = time.getNanoSecond();

		assert ((year >= 0) && (year <= 65535)) : ("Bad year value ("        + year + ") for fixed header!");
		assert ((doy >= 1)  && (doy  <= 366))   : ("Bad doy value ("         + doy  + ") for fixed header!");
		assert ((hour >= 0) && (hour <= 23))    : ("Bad hour value ("        + hour + ") for fixed header!");
		assert ((min >= 0)  && (min  <= 59))    : ("Bad min value ("         + min  + ") for fixed header!");
		assert ((sec >= 0)  && (sec  <= 60))    : ("Bad sec value ("         + sec  + ") for fixed header!");  // 60 for leap seconds

		// Split the fraction of the second into ticks and the remaining microseconds
		int tick = (int)(frac / NANOSECONDS_PER_TICK);
		int usec = (int)Math.round((frac % NANOSECONDS_PER_TICK) / 1000.0);

		assert ((tick >= 0)   && (tick   <= 9999)) : ("Bad tick value ("        + tick + ") for fixed header!");
		assert ((usec >= -50) && (usec   <= 99))   : ("Bad microsecond count (" + usec + ") for blockette #1001!");

		this.buffer.putShort(FixedHeader.TIME_YEAR.offset(), (short)year);
		this.buffer.putShort(FixedHeader.TIME_DAYOFYEAR.offset(), (short)doy);
		this.buffer.put(FixedHeader.TIME_HOUR.offset(), (byte)hour);
		this.buffer.put(FixedHeader.TIME_MINUTE.offset(), (byte)min);
		this.buffer.put(FixedHeader.TIME_SECOND.offset(), (byte)sec);
		this.buffer.putShort(FixedHeader.TIME_TICKS.offset(), (short)tick);

		byte oldFlag = this.buffer.get(FixedHeader.ACTIVITY_FLAG.offset());
		byte newFlag = (byte)(doApply ? oldFlag & 0xFD : oldFlag | 0x02); // Set second LSB to 1 if 'correction' is *not* to be applied.

		this.buffer.put(FixedHeader.ACTIVITY_FLAG.offset(), newFlag);
		this.buffer.putInt(FixedHeader.TICK_CORRECTION.offset(), correction);

		// Blockette #1001 may not have been created with the record, so try to add it if microseconds have to be stored
		if (hasBlockette(1001) || ((usec != 0) && injectBlockette1001()))
		{
			this.buffer.put(findBlockette(1001, buffer.capacity()) + Blockette1001.TIME_MICROSECOND.offset(), (byte)usec);
		}
		else if (usec != 0)
		{
			throw new UnsupportedException("Failed to add a new blockette #1001 to the miniSEED record and hence cannot store start time with "
			                             + "microsecond precision ('" + time + "').");
		}

		return this;
	}


	/**
	 * Get the time of the last sample of this record.
	 * 
	 * @return The time of the last sample, the start time if the record has no samples, or {@code null} if no start time is set.
	 * @see #getStartTime()
	 * @see #getLastIndexBefore(TimeMoment, boolean)
	 */
	public TimeMoment getStopTime()
	{
		if (getStartTime() == null)
		{
			return null;
		}

		if (getSampleCount() == 0)
		{
			return getStartTime();
		}

		return getTimeAt(getSampleCount() - 1);
	}


	/**
	 * Get the data encoding format of the miniSEED record (e.g. STEIM1 or IEEE float).
	 * 
	 * @return Data encoding format of the miniSEED record, or {@code null} if the format code is unknown.
	 * @see EncodingFormat 
	 */
	public EncodingFormat getCodec()
	{
		byte code = buffer.get(findBlockette(1000, buffer.capacity()) + Blockette1000.DATA_FORMAT.offset());

		for (EncodingFormat codec : EncodingFormat.values())
		{
			if (codec.getCode() == code)
			{
				return codec;
			}
		}

		return null;
	}


	/**
	 * Set the data encoding format (e.g. STEIM1 or IEEE float) in blockette #1000.
	 * 
	 * <p>
	 * <b>Caution:</b><br>
	 * The data is not re-encoded by this method! Do <u>not</u> change the encoding format if the data section of the record is filled
	 * already, otherwise the data can no longer be decoded properly.
	 * </p>
	 * 
	 * @param codec Data encoding format of the miniSEED record (e.g. STEIM1 or IEEE float).
	 * 
	 * @return This data record, for convenience when calling multiple methods in a row.
	 * @throws NullPointerException If the value <tt>"codec"</tt> is <tt>null</tt>.
	 * 
	 * @see EncodingFormat
	 */
	public Record setCodec(EncodingFormat codec)
	{
		if (codec == null)
		{
			throw new NullPointerException("The given miniSEED encoding is 'null'!");
		}

		buffer.put(findBlockette(1000, this.buffer.capacity()) + Blockette1000.DATA_FORMAT.offset(), codec.getCode());

		return this;
	}


	/**
	 * Get the number of samples in <em>this</em> miniSEED record.
	 * 
	 * @return The sample count of the miniSEED record (which may be a different number from the total number of samples of the trace this
	 *         record belongs to).
	 * @see #setSampleCount(int) 
	 */
	public int getSampleCount()
	{
		return buffer.getShort(FixedHeader.SAMPLE_COUNT.offset());
	}


	/**
	 * Set the number of samples in <em>this</em> miniSEED record.
	 * 
	 * @param count Number of samples to store in the miniSEED record header.
	 * @return This data record, for convenience when calling multiple methods in a row.
	 * 
	 * @see #getSampleCount() 
	 * @throws IllegalArgumentException If the argument <tt>count</tt> is negative.
	 */
	Record setSampleCount(int count) throws IllegalArgumentException
	{
		if (count < 0)
		{
			throw new IllegalArgumentException("Negative number of samples.");
		}

		buffer.putShort(FixedHeader.SAMPLE_COUNT.offset(), (short)count);

		return this;
	}


	/**
	 * Get the <em>sampling period</em>, i.e. the time between two samples in seconds.
	 * 
	 * <p>
	 * ASCII encoded records have a sampling period of 0. Otherwise the sample rate of blockette #100 is used if present and positive,
	 * else the period is computed from the sample rate factor and multiplier of the fixed header.
	 * </p>
	 * 
	 * @return The sampling period of the miniSEED data record in seconds.
	 *  
	 * @throws IntegrityException If the sample rate factor and multiplier of the fixed header are invalid.
	 * 
	 * @see #getSampleRate()
	 * @see #setSamplePeriod(double)
	 * @see #getCodec()
	 */
	public double getSamplePeriod() throws IntegrityException
	{
		// First, look into blockette #100 (field)
		double samplePeriod = -1.0;

		if (hasBlockette(100))
		{
			final float rate = buffer.getFloat(findBlockette(100, buffer.capacity()) + Blockette100.SAMPLE_RATE.offset());
			// A zero rate leaves the period to the fixed header
			samplePeriod = (rate != 0.0f) ? 1.0 / rate : -1.0;
			assert (samplePeriod >= 0.0 || rate == 0.0f) : "Sample period in blockette #100 is negative!";
		}

		if (EncodingFormat.ASCII == getCodec())
		{
			// ASCII data has no sample rate
			return 0.0;
		}

		if (samplePeriod <= 0)
		{
			// If blockette #100 data is not available or incomplete, let's look into the fixed header
			// part starting at byte #32.
			short factor = buffer.getShort(FixedHeader.SAMPLE_FACTOR.offset());
			short multiplier = buffer.getShort(FixedHeader.SAMPLE_MULTIPLIER.offset());

			assert (factor != 0)     : "Sample rate factor in fixed header is 0!";
			assert (multiplier != 0) : "Sample rate multiplier in fixed header is 0!";

			if ((factor > 0) && (multiplier == 1))
			{
				samplePeriod = 1.0 / factor;
			}
			else if ((factor > 0) && (multiplier > 0))
			{
				samplePeriod = 1.0 / (factor * multiplier);
			}
			else if ((factor > 0) && (multiplier < 0))
			{
				samplePeriod = -1.0 * multiplier / factor;
			}
			else if ((factor < 0) && (multiplier > 0))
			{
				samplePeriod = -1.0 * factor / multiplier;
			}
			else if ((factor < 0) && (multiplier < 0))
			{
				samplePeriod = (double)factor * multiplier;
			}
			else
			{
				throw new IntegrityException("Invalid sampling rate definition. (factor=" + factor + ", multiplier=" + multiplier + ")");
			}
		}

		return samplePeriod;
	}


	/**
	 * Set the duration of an individual sample as <em>sampling period</em>. The sample rate (or, for periods longer than one second, the
	 * period) is truncated to an integer and stored in the
	 * fixed header (with multiplier 1) and, if present, in blockette #100.
	 * 
	 * @param period The duration (in seconds) of an individual sample of this miniSEED record; must be positive.
	 * 
	 * @return This modified data record, for convenience when calling multiple methods in a row.
	 * 
	 * @see #getSamplePeriod()
	 */
	public Record setSamplePeriod(double period)
	{
		assert period > 0.0 : "Sample period must be positive!";

		short sampleRate = (period > 1d) ? (short)(-period) : (short)(1d / period );

		buffer.putShort(FixedHeader.SAMPLE_FACTOR.offset(), sampleRate);
		buffer.putShort(FixedHeader.SAMPLE_MULTIPLIER.offset(), (short)1);

		if (hasBlockette(100))
		{
			buffer.putFloat(findBlockette(100, buffer.capacity()) + Blockette100.SAMPLE_RATE.offset(), (sampleRate > 0) ? sampleRate : -1f / sampleRate);
		}

		return this;
	}


	/**
	 * Get the <em>sample rate</em> in Hz.
	 * 
	 * <p>
	 * ASCII encoded records have a sample rate of 0. Otherwise the sample rate of blockette #100 is used if present and positive,
	 * else the rate is computed from the sample rate factor and multiplier of the fixed header.
	 * </p>
	 * 
	 * @return The sample rate of the miniSEED data record.
	 *  
	 * @throws IntegrityException If the sample rate factor and multiplier of the fixed header are invalid.
	 * 
	 * @see #getSamplePeriod()
	 * @see #getCodec()
	 */
	public double getSampleRate() throws IntegrityException
	{
		// First, look into blockette #100 (field)
		double sampleRate = -1.0;

		if (hasBlockette(100))
		{
			sampleRate = buffer.getFloat(findBlockette(100, buffer.capacity()) + Blockette100.SAMPLE_RATE.offset());
			assert (sampleRate >= 0.0) : "Sample rate in blockette #100 is negative!";
		}

		if (EncodingFormat.ASCII == getCodec())
		{
			// ASCII data has no sample rate
			return 0.0;
		}

		if (sampleRate <= 0)
		{
			// If blockette #100 data is not available or incomplete, let's look into the fixed header
			// part starting at byte #32.
			short factor = buffer.getShort(FixedHeader.SAMPLE_FACTOR.offset());
			short multiplier = buffer.getShort(FixedHeader.SAMPLE_MULTIPLIER.offset());

			assert (factor != 0)     : "Sample rate factor in fixed header is 0!";
			assert (multiplier != 0) : "Sample rate multiplier in fixed header is 0!";

			if ((factor > 0) && (multiplier == 1))
			{
				sampleRate = factor;
			}
			else if ((factor > 0) && (multiplier > 0))
			{
				sampleRate = 1.0 * factor * multiplier;
			}
			else if ((factor > 0) && (multiplier < 0))
			{
				sampleRate = -1.0 * factor / multiplier;
			}
			else if ((factor < 0) && (multiplier > 0))
			{
				sampleRate = -1.0 * multiplier / factor;
			}
			else if ((factor < 0) && (multiplier < 0))
			{
				sampleRate = 1.0 / ((double)multiplier * factor);
			}
			else
			{
				throw new IntegrityException("Invalid sampling rate definition. (factor=" + factor + ", multiplier=" + multiplier + ")");
			}
		}

		return sampleRate;
	}


	/**
	 * Compute the time of the sample with the given index, relative to the start time of this record, using the sample rate factor and
	 * multiplier of the fixed header.
	 * 
	 * @param index The sample index of interest.
	 *  
	 * @return The time of the sample with the given index.
	 * @throws IntegrityException Thrown if {@code factor} or {@code multiplier} is 0 and the record is not ASCII encoded.
	 */
	public TimeMoment getTimeAt(long index) throws IntegrityException
	{
		TimeSpan offset;
		short factor = buffer.getShort(FixedHeader.SAMPLE_FACTOR.offset());
		short multiplier = buffer.getShort(FixedHeader.SAMPLE_MULTIPLIER.offset());

		if ((factor > 0) && (multiplier == 1))
		{
			offset = (new TimeSpan.Builder()).addSeconds(index / (double)factor).build();
		}
		else if ((factor > 0) && (multiplier > 0))
		{
			offset = (new TimeSpan.Builder()).addSeconds(index / ((double)factor * multiplier)).build();
		}
		else if ((factor > 0) && (multiplier < 0))
		{
			offset = (new TimeSpan.Builder()).addSeconds((double)index * (-multiplier) / factor).build();
		}
		else if ((factor < 0) && (multiplier > 0))
		{
			offset = (new TimeSpan.Builder()).addSeconds((double)index * (-factor) / multiplier).build();
		}
		else if ((factor < 0) && (multiplier < 0))
		{
			offset = (new TimeSpan.Builder()).addSeconds((double)index *  factor * multiplier).build();
		}
		else
		{
			if (EncodingFormat.ASCII == getCodec())
			{
				offset = TimeSpan.ZERO;
			}
			else
			{
				throw new IntegrityException("The 'sample factor' and / or 'sample multiplier' are 0, which is undefined. "
				                             + "Cannot determine the sample rate of this miniSEED record.");
			}
		}

		if (index > 0)
		{
			return TimeSpan.add(getStartTime(), offset);
		}
		else
		{
			return TimeSpan.subtract(getStartTime(), offset);
		}
	}


	/**
	 * Compute the index of the last sample at or before the given time, relative to the start time of this record.
	 * 
	 * @param time The time point of interest; must not be {@code null}.
	 * @param inclusive If {@code true}, a sample exactly at the given time is included; otherwise the index before it is returned.
	 * 
	 * @return The sample index.
	 * 
	 * @throws IndexOutOfBoundsException If the computed index cannot be represented by a {@code long} value.
	 * @see #getFirstIndexAfter(TimeMoment, boolean)
	 * @see #getClosestIndex(TimeMoment)
	 * @see #getStartTime()
	 * @see #getStopTime()
	 */
	public long getLastIndexBefore(TimeMoment time, boolean inclusive)
	{
		assert (time != null) : "Argument 'time' must not be null.";

		double index = TimeSpan.diff(time, getStartTime()).divide((new TimeSpan.Builder()).addSeconds(getSamplePeriod()).build());

		if ((index > Long.MAX_VALUE) || (index < Long.MIN_VALUE))
		{
			throw new IndexOutOfBoundsException("Index of the next sample before time " + time + " is #"
			                                    + index + ", which cannot be represented by a 'long' variable!");
		}

		if (getStartTime().before(time))
		{
			if ( ! inclusive && (index == Math.floor(index)))
			{
				return Math.round(Math.floor(index)) - 1;
			}
			else
			{
				return Math.round(Math.floor(index));
			}
		}
		else
		{
			if ( ! inclusive && (index == Math.floor(index)))
			{
				return Math.round(Math.floor(-index)) - 1;
			}
			else
			{
				return Math.round(Math.floor(-index));
			}
		}
	}


	/**
	 * Compute the index of the first sample at or after the given time, relative to the start time of this record.
	 * 
	 * @param time The time point of interest; must not be {@code null}.
	 * @param inclusive If {@code true}, a sample exactly at the given time is included; otherwise the index after it is returned.
	 * 
	 * @return The sample index.
	 *         
	 * @throws IndexOutOfBoundsException If the computed index cannot be represented by a {@code long} value.
	 *                                  
	 * @see #getLastIndexBefore(TimeMoment, boolean)
	 * @see #getClosestIndex(TimeMoment)
	 * @see #getStartTime()
	 * @see #getStopTime()
	 */
	public long getFirstIndexAfter(TimeMoment time, boolean inclusive)
	{
		assert (time != null) : "Argument 'time' must not be null.";

		double index = TimeSpan.diff(time, getStartTime()).divide((new TimeSpan.Builder()).addSeconds(getSamplePeriod()).build());

		if ((index > Long.MAX_VALUE) || (index < Long.MIN_VALUE))
		{
			throw new IndexOutOfBoundsException("Index of the next sample after time " + time + " is #"
			                                    + index + ", which cannot be represented by a 'long' variable!");
		}

		if (getStartTime().before(time))
		{
			if ( ! inclusive && (index == Math.ceil(index)))
			{
				return Math.round(Math.ceil(index)) + 1;
			}
			else
			{
				return Math.round(Math.ceil(index));
			}
		}
		else
		{
			if ( ! inclusive && (index == Math.ceil(index)))
			{
				return Math.round(Math.ceil(-index)) + 1;
			}
			else
			{
				return Math.round(Math.ceil(-index));
			}
		}
	}


	/**
	 * Compute the index of the sample closest to the given time, relative to the start time of this record.
	 * 
	 * @param time The time for which to find the closest sample index. Must not be {@code null}.
	 * 
	 * @exception IndexOutOfBoundsException If the computed index exceeds the range of 64 bit integers.
	 *  
	 * @return The sample index.
	 *         
	 * @see #getFirstIndexAfter(TimeMoment, boolean)
	 * @see #getLastIndexBefore(TimeMoment, boolean)
	 * @see #getStartTime()
	 * @see #getStopTime()
	 */
	public long getClosestIndex(TimeMoment time)
	{
		assert time != null : "Argument 'time' must not be null.";

		double index = TimeSpan.diff(time, getStartTime()).divide((new TimeSpan.Builder()).addSeconds(getSamplePeriod()).build());

		if ((index > Long.MAX_VALUE) || (index < Long.MIN_VALUE))
		{
			throw new IndexOutOfBoundsException("Index of the sample closest to time " + time + " is #"
			                                    + index + ", which cannot be represented by a 'long' variable!");
		}

		if (getStartTime().before(time))
		{
			return Math.round(index);
		}
		else
		{
			return Math.round(-index);
		}
	}


	/**
	 * Get the byte order of the miniSEED record. If blockette #1000 is present, the byte order is read from the respective field therein,
	 * otherwise the byte order of the internal buffer is returned.
	 * 
	 * @return The byte order used in this miniSEED record (either {@linkplain ByteOrder#BIG_ENDIAN big}
	 *         or {@linkplain ByteOrder#LITTLE_ENDIAN little endian}).
	 * @throws IntegrityException If the byte order flag is neither 0 nor 1.
	 * 
	 * @see #setByteOrder(ByteOrder)
	 * @see #getByteOrderString()
	 */
	public ByteOrder getByteOrder() throws IntegrityException
	{
		if (hasBlockette(1000))
		{
			byte flag = buffer.get(findBlockette(1000, buffer.capacity()) + Blockette1000.BYTE_ORDER.offset());

			if (flag == 1)
			{
				return ByteOrder.BIG_ENDIAN;
			}
			else if (flag == 0)
			{
				return ByteOrder.LITTLE_ENDIAN;
			}
			throw new IntegrityException("Illegal \"byte order\" flag (" + flag + "). Only 1 (big endian) "
			                           + "and 0 (little endian) are allowed.");
		}
		else
		{
			return buffer.order();
		}
	}


	/**
	 * Set the byte order of the miniSEED record: the flag in blockette #1000 is written and the internal buffer is switched to the given
	 * byte order. Data already in the buffer is not converted.
	 * 
	 * @param byteOrder A byte order, must be {@link ByteOrder#BIG_ENDIAN BIG_ENDIAN} or
	 *                  {@link ByteOrder#LITTLE_ENDIAN LITTLE_ENDIAN} byte order.
	 * @throws IllegalArgumentException If the byte order is neither big nor little endian.
	 *                  
	 * @see #getByteOrder()
	 * @see #getByteOrderString()
	 * @see #fixByteOrder()
	 */
	private void setByteOrder(ByteOrder byteOrder) throws IllegalArgumentException
	{
		if (byteOrder == ByteOrder.BIG_ENDIAN)
		{
			buffer.put(findBlockette(1000, this.buffer.capacity()) + Blockette1000.BYTE_ORDER.offset(), (byte)1);
		}
		else if (byteOrder == ByteOrder.LITTLE_ENDIAN)
		{
			buffer.put(findBlockette(1000, this.buffer.capacity()) + Blockette1000.BYTE_ORDER.offset(), (byte)0);
		}
		else
		{
			throw new IllegalArgumentException("Unknown byte order (" + byteOrder + "). Only " + ByteOrder.BIG_ENDIAN
			                                 + " and " + ByteOrder.LITTLE_ENDIAN + " are allowed.");
		}

		buffer.order(byteOrder);
	}


	/**
	 * Convenience method to get the byte order of the miniSEED record in plain text instead of an enumeration of type {@link java.nio.ByteOrder}.
	 * 
	 * @return A string describing the byte order used in this miniSEED file (either {@code "big endian"} or {@code "little endian"}).
	 *
	 * @see #getByteOrder()
	 */
	public String getByteOrderString()
	{
		try
		{
			ByteOrder order = getByteOrder();

			if (order.equals(ByteOrder.LITTLE_ENDIAN))
			{
				return "little endian";
			}
			else if (order.equals(ByteOrder.BIG_ENDIAN))
			{
				return "big endian";
			}
			else
			{
				return "UNKNOWN BYTE ORDER";
			}
		}
		catch (IntegrityException e)
		{
			return "ILLEGAL BYTE ORDER";
		}
	}


	/**
	 * Check if the fields of the miniSEED header are stored in the other byte order than the buffer uses and, if so, swap them.
	 * 
	 * <p>
	 * The recording year is used for the check: it is expected to be 0 or between 1900 and 2055. If it is only plausible with swapped
	 * bytes, the numeric fields of the fixed header and of the blockette chain are swapped.
	 * </p>
	 *
	 * @throws IntegrityException If the year is not plausible in either byte order.
	 * 
	 * @see #Record(int, ByteOrder, EncodingFormat, boolean)
	 * @see #setByteOrder(ByteOrder)
	 * @see #getByteOrder()
	 * @see #getByteOrderString()
	 */
	private void fixByteOrder()
	{
		short originalYear = buffer.getShort(FixedHeader.TIME_YEAR.offset());

		if (       (originalYear >= 1900) && (originalYear <= 2055)
		        || (originalYear == 0))
		{
			// Everything is OK
			return;
		}

		// Try the swapped byte order
		short swappedYear = Short.reverseBytes(originalYear);

		if (       (swappedYear >= 1900) && (swappedYear <= 2055)
		        || (swappedYear == 0))
		{
			// Fixed header fields
			IOUtils.swapShort(buffer.array(), FixedHeader.TIME_YEAR.offset());
			IOUtils.swapShort(buffer.array(), FixedHeader.TIME_DAYOFYEAR.offset());
			IOUtils.swapShort(buffer.array(), FixedHeader.TIME_TICKS.offset());

			IOUtils.swapShort(buffer.array(), FixedHeader.SAMPLE_COUNT.offset());
			IOUtils.swapShort(buffer.array(), FixedHeader.SAMPLE_FACTOR.offset());
			IOUtils.swapShort(buffer.array(), FixedHeader.SAMPLE_MULTIPLIER.offset());

			IOUtils.swapInt(buffer.array(), FixedHeader.TICK_CORRECTION.offset());
			IOUtils.swapShort(buffer.array(), FixedHeader.BEGIN_DATA.offset());
			IOUtils.swapShort(buffer.array(), FixedHeader.BEGIN_BLOCKETTE.offset());

			// Blockettes
			int blocketteOffset = buffer.getShort(FixedHeader.BEGIN_BLOCKETTE.offset());
			int steps = 0;

			while (blocketteOffset > 0)
			{
				if (++steps > maxChainLength(buffer.capacity()))
				{
					throw new IntegrityException("The blockette chain of the miniSEED record refers back to itself.");
				}

				IOUtils.swapShort(buffer.array(), blocketteOffset + DataBlockette.BLOCKETTE_ID.offset()  );
				IOUtils.swapShort(buffer.array(), blocketteOffset + DataBlockette.NEXT_BLOCKETTE.offset());

				// Blockette specific fields
				switch (buffer.getShort(blocketteOffset + DataBlockette.BLOCKETTE_ID.offset()))
				{
					case 100:
						IOUtils.swapInt(buffer.array(), blocketteOffset + Blockette100.SAMPLE_RATE.offset());
						break;
					default:
						;
				}

				// Next
				blocketteOffset = buffer.getShort(blocketteOffset + DataBlockette.NEXT_BLOCKETTE.offset());
			}

			return;
		}

		throw new IntegrityException("Strange recording year in miniSEED record (" + originalYear + "). Expected something between 1900 and 2055.");
	}


	/**
	 * Get the starting position of the <em>miniSEED data section</em> in bytes.
	 * 
	 * @return Starting position of the miniSEED data section in the buffer (read from miniSEED header, or 64 if not set).
	 * 
	 * @see #size()
	 */
	private int getBeginOfData()
	{
		int begin = (int)this.buffer.getShort(FixedHeader.BEGIN_DATA.offset());

		if (begin <= 0)
		{
			begin = 64; // default begin of data
		}

		return begin;
	}


	/**
	 * Decode all samples of this miniSEED record into a new array.
	 * 
	 * @return A new double array with all sample values contained in the miniSEED record.
	 */
	public double[] getSampleData()
	{
		return getSampleData(null, 0, 0, getSampleCount());
	}


	/**
	 * Decode the samples of this miniSEED record and copy a range of them into an array.
	 * 
	 * @param target A Java array of type double values where the samples should be copied into (optional argument). It
	 *               <u>must not</u> be too small(!), otherwise an exception is thrown.
	 * @param targetPos Start index in the target array where to begin the storage of values.
	 * @param sourcePos Index of the first sample of this miniSEED record to copy.
	 * @param sampleCount The number of samples to copy.
	 * @return A double array with the requested samples, stored beginning at <tt>targetPos</tt>. If <tt>target</tt> is not
	 *         <tt>null</tt>, it is returned, otherwise a new array (or, if all samples are requested at position 0, the
	 *         array of all decoded samples).
	 * @throws UnsupportedException Thrown if the encoding format of the miniSEED record is unknown or not supported.
	 * @throws IntegrityException Thrown if the number of decoded samples does not match the sample count of the record.
	 * 
	 * @see #getSampleCount()
	 */
	public double[] getSampleData(double[] target, int targetPos, int sourcePos, int sampleCount)
	                                                                    throws IllegalArgumentException,
	                                                                           UnsupportedException,
	                                                                           IntegrityException
	{
		assert (sampleCount >= 0) : "Cannot obtain a negative number of values.";
		assert (sourcePos >= 0)   : "Index of first sample to decode must be positive.";
		assert (sourcePos + sampleCount <= getSampleCount()) : "There are not enough samples in the record.";

		double[] allSamples = new double[getSampleCount()];
		EncodingFormat format = getCodec();

		if (format == null)
		{
			throw new UnsupportedException("Data encoding format #" + buffer.get(findBlockette(1000, buffer.capacity()) + Blockette1000.DATA_FORMAT.offset()) +
			                               " is unknown! Currently, only 'Steim-1', 'Steim-2', '32-bit plain integer', "
			                               + "'IEEE float' and 'IEEE double floating point' are supported.");
		}

		// Get the right codec class for the encoding format
		MiniseedCodec codec;

		switch (format)
		{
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
				throw new UnsupportedException("Unsupported data encoding ('" + format + "'). "
				                               + "Currently, only 'Steim-1', 'Steim-2', '32 bit plain integer', 'IEEE float' "
				                               + "and 'IEEE double floating point' are supported.");
		}

		// Decode all samples of the record
		int count = codec.decodeSamples(buffer, getBeginOfData(), allSamples, 0, allSamples.length);

		if (count != allSamples.length) 
		{
			throw new IntegrityException("Decoded " + count + " values but expected " + sampleCount + " samples!");
		}

		if (target == null)
		{
			if ((targetPos == 0) && (sampleCount == allSamples.length))
			{
				// Exact match
				return allSamples;
			}

			double[] result = new double[targetPos + sampleCount];
			System.arraycopy(allSamples, sourcePos, result, targetPos, sampleCount);

			return result;
		}
		else
		{
			System.arraycopy(allSamples, sourcePos, target, targetPos, sampleCount);

			return target;
		}
	}


	/**
	 * Copy the complete raw (undecoded) data section of this miniSEED record, i.e. all bytes from the beginning of the data to the end
	 * of the buffer, into a new array.
	 * 
	 * @return A new byte array with the raw data.
	 *          
	 * @see #getRawData(byte[], int, int, int)
	 * @see #getSampleData()
	 * @see #getSampleData(double[], int, int, int)
	 */
	public byte[] getRawData()
	{
		return getRawData(null, 0, 0, 0);
	}


	/**
	 * Copy a range of the raw (undecoded) data section of this miniSEED record into an array.
	 * 
	 * @param target A Java array where binary (undecoded) data should be copied into or {@code null}, if a new array should be returned.
	 * @param targetPos Starting position in the target array where values from miniSEED buffer are inserted, <u>not</u>
	 *                  validated for the given array.
	 * @param sourcePos Offset of the first raw data byte, relative to the beginning of the data section.
	 * @param byteCount The number of bytes to copy. If set to 0, all bytes from <tt>sourcePos</tt> to the end of the buffer
	 *                  are copied.
	 * @return The <tt>target</tt> array filled with the raw data, or a new array containing it if <tt>target</tt> is {@code null}.
	 *          
	 * @see #getSampleData()
	 * @see #getSampleData(double[], int, int, int)
	 */
	public byte[] getRawData(byte[] target, int targetPos, int sourcePos, int byteCount)
	{
		assert (sourcePos >= 0) : "Source index must be positive.";
		assert (targetPos >= 0) : "Destination index must be positive.";

		buffer.position(getBeginOfData() + sourcePos);

		int numOfBytes;

		if (byteCount > 0)
		{
			assert (byteCount <= buffer.remaining()) : "Requested more data than available in record.";
			numOfBytes = byteCount;
		}
		else
		{
			numOfBytes = buffer.remaining();
		}

		if (target != null)
		{
			buffer.get(target, targetPos, numOfBytes);

			return target;
		}
		else
		{
			byte[] result = new byte[numOfBytes];
			buffer.get(result, 0, numOfBytes);

			return result;
		}
	}


	/**
	 * Encode samples into the data section of this miniSEED record, using all samples from <tt>sourcePos</tt> to the end of the array.
	 * 
	 * @param source A Java array containing the samples to encode.
	 * @param sourcePos Index of the first sample in <tt>source</tt> to encode.
	 * @param bias Bias value passed to the encoder.
	 *             
	 * @return Number of encoded samples, which is also stored as sample count of this record.
	 *                
	 * @see #getSampleData
	 * @see #getCodec()
	 * @see #putSampleData(double[], int, int, double) 
	 */
	public int putSampleData(double[] source, int sourcePos, double bias) throws UnsupportedException
	{
		return putSampleData(source, sourcePos, source.length - sourcePos, bias);
	}


	/**
	 * Encode samples into the data section of this miniSEED record, using the encoding format of the record.
	 * 
	 * @param source A Java array containing the samples to encode.
	 * @param sourcePos Index of the first sample in <tt>source</tt> to encode.
	 * @param maxSampleCount Maximum number of samples to encode.
	 * @param bias Bias value passed to the encoder.
	 *             
	 * @return Number of encoded samples (may be less than {@code maxSampleCount} if the record is full), which is also stored as
	 *         sample count of this record.
	 * @throws IllegalArgumentException If the array does not contain enough samples.
	 * @throws UnsupportedException If the encoding format of the record is unknown or not supported.
	 *                
	 * @see #getSampleData
	 * @see #getCodec()
	 * @see #putSampleData(double[], int, double)
	 */
	public int putSampleData(double[] source, int sourcePos, int maxSampleCount, double bias) throws UnsupportedException
	{
		EncodingFormat format = getCodec();

		if (source.length < sourcePos + maxSampleCount)
		{
			throw new IllegalArgumentException("There are not enough samples in the array!");
		}

		if (format == null)
		{
			throw new UnsupportedException("Data encoding format #" + buffer.get(findBlockette(1000, buffer.capacity()) + Blockette1000.DATA_FORMAT.offset()) +
			                               " is unknown! Currently, only 'Steim-1', 'Steim-2', '32-bit plain integer', "
			                               + "'IEEE float' and 'IEEE double floating point' are supported.");
		}

		// Get the right codec class for the encoding format
		MiniseedCodec codec;

		switch (getCodec())
		{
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
				throw new UnsupportedException("Unsupported data encoding (format #" + format + "). "
				                               + "Currently, only 'Steim-1', 'Steim-2', '32-bit plain integer', "
				                               + "'IEEE float' and 'IEEE double floating point' are supported.");
		}

		// Writes the data from the beginning of the data section
		int count = codec.encodeSamples(source, sourcePos, buffer, getBeginOfData(), maxSampleCount, bias);

		// Store the number of encoded samples in the header
		setSampleCount(count);

		return count;
	}


	/**
	 * Remove the sample data of this miniSEED record by filling the data section with zeros and resetting the sample count to 0.
	 * 
	 * @see #getSampleData
	 * @see #getCodec()
	 * @see #putSampleData(double[], int, double)
	 */
	protected void clearData()
	{
		// Set empty data
		for (int i = getBeginOfData(); i < size(); i++)
		{
			this.buffer.put(i, (byte)0);
		}

		setSampleCount(0);
	}


	/**
	 * Decode the first sample value of this miniSEED record.
	 * 
	 * @return The value of the first data sample of the miniSEED record.
	 * @throws UnsupportedException If the encoding format of the record is unknown or not supported.
	 */
	public double firstSampleValue()
	{
		EncodingFormat format = getCodec();

		if (format == null)
		{
			throw new UnsupportedException("Data encoding format #" + buffer.get(findBlockette(1000, buffer.capacity()) + Blockette1000.DATA_FORMAT.offset()) +
			                               " is unknown! Currently, only 'Steim-1', 'Steim-2', '32-bit plain integer', "
			                               + "'IEEE float' and 'IEEE double floating point' are supported.");
		}

		// Get the right codec class for the encoding format
		MiniseedCodec codec;

		switch (getCodec())
		{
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
				throw new UnsupportedException("Unsupported data encoding (format #" + format + "). "
				                               + "Currently, only 'Steim-1', 'Steim-2', '32-bit plain integer', "
				                               + "'IEEE float' and 'IEEE double floating point' are supported.");
		}

		return codec.getFirstSample(buffer, getBeginOfData());
	}


	/**
	 * Decode the last sample value of this miniSEED record.
	 * 
	 * @return The value of the last data sample of the miniSEED record.
	 * @throws UnsupportedException If the encoding format of the record is unknown or not supported.
	 */
	public double lastSampleValue()
	{
		EncodingFormat format = getCodec();

		if (format == null)
		{
			throw new UnsupportedException("Data encoding format #" + buffer.get(findBlockette(1000, buffer.capacity()) + Blockette1000.DATA_FORMAT.offset()) +
			                               " is unknown! Currently, only 'Steim-1', 'Steim-2', '32-bit plain integer', "
			                               + "'IEEE float' and 'IEEE double floating point' are supported.");
		}

		// Get the right codec class for the encoding format
		MiniseedCodec codec;

		switch (getCodec())
		{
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
				throw new UnsupportedException("Unsupported data encoding (format #" + format + "). "
				                               + "Currently, only 'Steim-1', 'Steim-2', '32-bit plain integer', "
				                               + "'IEEE float' and 'IEEE double floating point' are supported.");
		}

		return codec.getLastSample(buffer, getBeginOfData(), getSampleCount());
	}


	/**
	 * Get the "activity flag" of this miniSEED record.
	 * 
	 * @return The bit mask containing <u>all</u> the possible state flags for an "activity flag"; possible values are:
	 *
	 <pre>
	 * bit0 - calibration signal present
	 * bit1 - time correction applied
	 * bit2 - beginning of an event (station trigger)
	 * bit3 - end of an event (station detrigger)
	 * bit4 - positive leap second happened
	 * bit5 - negative leap second happened
	 * bit6 - event in progress
	 </pre>
	 *         
	 *         Note that an unsigned byte has to be stored in a <tt>signed</tt> <tt>int</tt> of Java.
	 */
	public int getActivityFlag()
	{
		return 0xFF & buffer.get(FixedHeader.ACTIVITY_FLAG.offset());
	}


	/**
	 * Return a human readable explanation of the "activity flag" and the time correction.
	 * None, one, or several flags may be set.
	 * 
	 * @see #getActivityFlag() 
	 * @return The flag as hexadecimal number, followed by a comma separated description of the set bits in parentheses (if any bit is
	 *         set or a time correction is given).
	 */
	public String getActivityInfo()
	{
		int flag = getActivityFlag();
		int tickCorrection = buffer.getInt(FixedHeader.TICK_CORRECTION.offset());

		if ((flag == 0) && (tickCorrection == 0))
		{
			return "0x" + StringUtils.toHexString(flag, 2);
		}

		// Now, wrap the text
		StringBuilder info = new StringBuilder();

		appendBitMaskInfo(info, flag, 0x01, "calibration signals present");

		if (tickCorrection != 0)
		{
			if (info.length() > 0)
			{
				info.append(", ");
			}

			// Is the "Bit1" (time correction applied) set?
			if ((flag & 0x02) == 0x02)
			{
				info.append("contains a time correction of ").append(tickCorrection / 10000.0).append(" seconds");
			}
			else
			{
				info.append("time correction of ").append(tickCorrection / 10000.0).append(" seconds will be applied");
			}
		}
		else
		{
			appendBitMaskInfo(info, flag, 0x02, "time correction was applied");
		}

		appendBitMaskInfo(info, flag, 0x04, "beginning of an event (station trigger)");
		appendBitMaskInfo(info, flag, 0x08, "end of the event (station de-triggers)");
		appendBitMaskInfo(info, flag, 0x10, "positive leap second happened during this record");
		appendBitMaskInfo(info, flag, 0x20, "negative leap second happened during this record");
		appendBitMaskInfo(info, flag, 0x40, "event in progress");

		return "0x" + StringUtils.toHexString(flag, 2) + " (" + info + ")";
	}


	/**
	 * Get the "I/O and clock flag" of this miniSEED record.
	 * 
	 * @return The bit mask containing <u>all</u> the possible state flags for an "I/O and clock flag"; possible values are:
	 * 
	 <pre>
	 * bit0 - station volume parity error possibly present
	 * bit1 - long record read
	 * bit2 - short record read
	 * bit3 - start of time series
	 * bit4 - end of time series
	 * bit5 - clock locked
	 </pre>
	 *         
	 *         Note that an unsigned byte has to be stored in a <tt>signed</tt> <tt>int</tt> of Java.
	 */
	public int getIoAndClockFlag()
	{
		return 0xFF & buffer.get(FixedHeader.IO_AND_CLOCK_FLAG.offset());
	}


	/**
	 * Return a human readable explanation of the "I/O and clock flag".
	 * None, one, or several flags may be set.
	 * 
	 * @see #getIoAndClockFlag() 
	 * @return The flag as hexadecimal number, followed by a comma separated description of the set bits in parentheses (if any bit is set).
	 */
	public String getIoAndClockInfo()
	{
		int flag = getIoAndClockFlag();

		if (flag == 0)
		{
			return "0x" + StringUtils.toHexString(flag, 2);
		}

		// Now, wrap the text
		StringBuilder info = new StringBuilder();

		appendBitMaskInfo(info, flag, 0x01, "station volume parity error");
		appendBitMaskInfo(info, flag, 0x02, "long record read");
		appendBitMaskInfo(info, flag, 0x04, "short record read");
		appendBitMaskInfo(info, flag, 0x08, "start of time series");
		appendBitMaskInfo(info, flag, 0x10, "end of time series");
		appendBitMaskInfo(info, flag, 0x20, "clock locked");

		return "0x" + StringUtils.toHexString(flag, 2) + " (" + info + ")";
	}


	/**
	 * Get the "data quality flag" of this miniSEED record.
	 * 
	 * @return The bit mask containing <u>all</u> the possible state flags for a "data quality flag"; possible values are:
	 *
	 <pre>
	 * bit0 - amplifier saturation detected
	 * bit1 - digitizer clipping detected
	 * bit2 - spikes detected
	 * bit3 - glitches detected
	 * bit4 - missing/padded data present
	 * bit5 - telemetry synchronization error
	 * bit6 - digital filter may be charging
	 * bit7 - questionable time tag
	 </pre>
	 *         
	 *         Note that an unsigned byte has to be stored in a <tt>signed</tt> <tt>int</tt> of Java.
	 */
	public int getDataQualityFlag()
	{
		return 0xFF & buffer.get(FixedHeader.DATA_QUALITY_FLAG.offset());
	}


	/**
	 * Return a human readable explanation of the "data quality flag".
	 * None, one, or several flags may be set.
	 * 
	 * @see #getDataQualityFlag()
	 * @return The flag as hexadecimal number, followed by a comma separated description of the set bits in parentheses (if any bit is set).
	 */
	public String getDataQualityInfo()
	{
		int flag = getDataQualityFlag();

		if (flag == 0)
		{
			return "0x" + StringUtils.toHexString(flag, 2);
		}

		// Now, wrap the text
		StringBuilder info = new StringBuilder();

		appendBitMaskInfo(info, flag, 0x01, "amplifier saturation detected");
		appendBitMaskInfo(info, flag, 0x02, "digitizer clipping detected");
		appendBitMaskInfo(info, flag, 0x04, "spikes detected");
		appendBitMaskInfo(info, flag, 0x08, "glitches detected");
		appendBitMaskInfo(info, flag, 0x10, "missing/padded data present");
		appendBitMaskInfo(info, flag, 0x20, "telemetry synchronization error");
		appendBitMaskInfo(info, flag, 0x40, "digital filter may be charging");
		appendBitMaskInfo(info, flag, 0x80, "questionable time tag");

		return "0x" + StringUtils.toHexString(flag, 2) + " (" + info + ")";
	}


	/**
	 * Get the <i>timing quality</i> as an integer from data blockette #1001.
	 * 
	 * @return The timing quality of the miniSEED record in percent (from 0 to 100). If blockette #1001 is not present,
	 *         -1 is returned.
	 * @see #getTimingQualityInfo() 
	 */
	public int getTimingQualityValue()
	{
		// Make sure we have *unsigned* byte data around here
		if (hasBlockette(1001))
		{
			byte quality = buffer.get(findBlockette(1001, buffer.capacity()) + Blockette1001.TIMING_QUALITY.offset());

			return (((int)quality) & 0xFF);
		}

		return -1;
	}


	/**
	 * Set the timing quality in percent in blockette #1001; the blockette is added to the header if it is not present yet.
	 * 
	 * @param quality Timing quality in percent, from 0 to 100.
	 * 
	 * @return This data record, for convenience when calling multiple methods in a row.
	 * @throws IllegalArgumentException If the value <tt>quality</tt> is outside the range from 0 to 100.
	 * @throws UnsupportedException If blockette #1001 is not present and could not be added.
	 * 
	 * @see #getTimingQualityValue()
	 */
	public Record setTimingQualityValue(byte quality)
	{
		if ((quality < 0) || (quality > 100))
		{
			throw new IllegalArgumentException("The timing quality is expected as a percentage from 0 to 100% maximum accuracy! "
			                                 + "(But was '" + quality + "'.)");
		}

		if (hasBlockette(1001) || injectBlockette1001())
		{
			buffer.put(findBlockette(1001, buffer.capacity()) + Blockette1001.TIMING_QUALITY.offset(), quality);
		}
		else
		{
			throw new UnsupportedException("Could not add a new blockette #1001 to the miniSEED record (#" + getSequenceString()
			                               + "' of station '" + getStationId() + "', channel '" + getChannelId()
			                               + "' at approx. " + getStartTime().toLogString()
			                               + ") and hence cannot set timing quality value ('" + quality + "').");
		}

		return this;
	}


	/**
	 * Get the "timing quality" information from data blockette #1001 of a miniSEED record. If not set, "N/A" is returned.
	 * 
	 * @return A string describing the timing quality as a percentage from 0 to 100%.
	 * @see #getTimingQualityValue() 
	 */
	public String getTimingQualityInfo()
	{
		// Make sure we have *unsigned* byte data around here
		if (hasBlockette(1001))
		{
			byte quality = buffer.get(findBlockette(1001, buffer.capacity()) + Blockette1001.TIMING_QUALITY.offset());

			return String.valueOf(((int)quality) & 0xFF);
		}

		return "N/A";
	}
}
