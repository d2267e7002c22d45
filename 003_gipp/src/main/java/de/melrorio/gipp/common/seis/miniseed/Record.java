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
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;

/**
 * Wrapper for a miniSEED record. The blockettes 100, 1000 and 1001 are
 * supported by dedicated get and set methods. All other information (the fixed
 * header and all blockettes) remains available through the underlying byte
 * buffer.
 */
public class Record implements Comparable<Record>
{
	/** The smallest possible size for a miniSEED record is 64 bytes */
	private static final int MINIMUM_RECORD_SIZE = 64;
	/** The default miniSEED record size is 4096 bytes */
	public static final int DEFAULT_RECORD_SIZE  = 4096;
	/** There are 100 microseconds in a tick */
	private static final int MICROSECONDS_PER_TICK = 100;
	/** There are 100000 nanoseconds in a tick */
	private static final int NANOSECEONDS_PER_TICK = 100000;

	/** The entire miniSEED record (fixed header, blockettes and data). */
	protected ByteBuffer buffer;
	// Cached positions of the blockettes 100, 1000 and 1001. A value of 0
	// means the position has not been looked up yet, -1 means the blockette
	// does not exist.
	private int beginBlockette100;
	private int beginBlockette1000;
	private int beginBlockette1001;

	/**
	 * Each "Field" within the miniSEED record (e.g. value in fixed header or
	 * within a blockette) has one of these types. Only the value for
	 * Blockette 100 holds a "floating point" number.
	 */
	private enum FieldType
	{
		ASCII_CHAR, ASCII_NUMBER, SIGNED_INTEGER, UNSIGNED_INTEGER, FLOATING_POINT
	}

	/**
	 * Struct for all information in the "fixed header" (first 48 bytes) of a
	 * miniSEED record.
	 */
	protected enum FixedHeader
	{
		SEQUENCE_NO(0, FieldType.ASCII_NUMBER, 6),
		DATA_INDICATOR(6, FieldType.ASCII_CHAR, 1),
		SPACE(7, FieldType.ASCII_CHAR, 1),
		STATION_ID(8, FieldType.ASCII_CHAR, 5),
		LOCATION_ID(13, FieldType.ASCII_CHAR, 2),
		CHANNEL_ID(15, FieldType.ASCII_CHAR, 3),
		NETWORK_ID(18, FieldType.ASCII_CHAR, 2),
		TIME_YEAR(20, FieldType.UNSIGNED_INTEGER, 2),
		TIME_DAYOFYEAR(22, FieldType.UNSIGNED_INTEGER, 2),
		TIME_HOUR(24, FieldType.UNSIGNED_INTEGER, 1),
		TIME_MINUTE(25, FieldType.UNSIGNED_INTEGER, 1),
		TIME_SECOND(26, FieldType.UNSIGNED_INTEGER, 1),
		PADDING(27, FieldType.ASCII_CHAR, 1),
		TIME_TICKS(28, FieldType.UNSIGNED_INTEGER, 2),
		SAMPLE_COUNT(30, FieldType.UNSIGNED_INTEGER, 2),
		SAMPLE_FACTOR(32, FieldType.SIGNED_INTEGER, 2),
		SAMPLE_MULTIPLIER(34, FieldType.SIGNED_INTEGER, 2),
		ACTIVITY_FLAG(36, FieldType.UNSIGNED_INTEGER, 1),
		IO_AND_CLOCK_FLAG(37, FieldType.UNSIGNED_INTEGER, 1),
		DATA_QUALITY_FLAG(38, FieldType.UNSIGNED_INTEGER, 1),
		BLOCKETTES(39, FieldType.UNSIGNED_INTEGER, 1),
		TICK_CORRECTION(40, FieldType.SIGNED_INTEGER, 4),
		BEGIN_DATA(44, FieldType.UNSIGNED_INTEGER, 2),
		BEGIN_BLOCKETTE(46, FieldType.UNSIGNED_INTEGER, 2);

		private final int offset;
		private final FieldType type;
		private final int length;

		FixedHeader(final int offset, final FieldType type, final int length)
		{
			this.offset = offset;
			this.type = type;
			this.length = length;
		}

		public int offset()
		{
			return offset;
		}

		public FieldType type()
		{
			return type;
		}

		public int length()
		{
			return length;
		}

		/**
		 * @return the size (number of bytes) of the entire fixed header.
		 */
		public static int totalSize()
		{
			return 48;
		}
	}

	/**
	 * Struct for the first two fields of "data only" blockettes (e.g. blockette
	 * "100" and "1000").
	 */
	private enum DataBlockette
	{
		BLOCKETTE_ID(0, FieldType.UNSIGNED_INTEGER, 2),
		NEXT_BLOCKETTE(2, FieldType.UNSIGNED_INTEGER, 2);

		private final int offset;
		private final FieldType type;
		private final int length;

		DataBlockette(final int offset, final FieldType type, final int length)
		{
			this.offset = offset;
			this.type = type;
			this.length = length;
		}

		public int offset()
		{
			return offset;
		}

		public FieldType type()
		{
			return type;
		}

		public int length()
		{
			return length;
		}
	}

	/**
	 * Struct for all fields in blockette "100" (provides the sample rate).
	 */
	private enum Blockette100
	{
		BLOCKETTE_ID(0, FieldType.UNSIGNED_INTEGER, 2),
		NEXT_BLOCKETTE(2, FieldType.UNSIGNED_INTEGER, 2),
		SAMPLE_RATE(4, FieldType.FLOATING_POINT, 4),
		FLAG(8, FieldType.ASCII_CHAR, 1),
		PADDING(9, FieldType.ASCII_CHAR, 3);

		private final int offset;
		private FieldType type;
		private int length;

		Blockette100(final int offset, final FieldType type, final int length)
		{
			this.offset = offset;
			this.type = type;
			this.length = length;
		}

		public int offset()
		{
			return offset;
		}

		public FieldType type()
		{
			return type;
		}

		public int length()
		{
			return length;
		}

		/**
		 * @return the size (number of bytes) of this blockette.
		 */
		public static int totalSize()
		{
			return 12;
		}
	}

	/**
	 * Struct for all fields in blockette "1000" (data encoding and miniSEED
	 * record size.)
	 */
	private enum Blockette1000
	{
		BLOCKETTE_ID(0, FieldType.UNSIGNED_INTEGER, 2),
		NEXT_BLOCKETTE(2, FieldType.UNSIGNED_INTEGER, 2),
		DATA_FORMAT(4, FieldType.UNSIGNED_INTEGER, 1),
		BYTE_ORDER(5, FieldType.UNSIGNED_INTEGER, 1),
		RECORD_LENGTH(6, FieldType.UNSIGNED_INTEGER, 1),
		PADDING(7, FieldType.ASCII_CHAR, 1);

		private final int offset;
		private FieldType type;
		private int length;

		Blockette1000(final int offset, final FieldType type, final int length)
		{
			this.offset = offset;
			this.type = type;
			this.length = length;
		}

		public int offset()
		{
			return offset;
		}

		public FieldType type()
		{
			return type;
		}

		public int length()
		{
			return length;
		}

		/**
		 * @return the size (number of bytes) of this blockette.
		 */
		public static int totalSize()
		{
			return 8;
		}
	}

	/**
	 * Struct for all fields in blockette "1001" (timing quality and precise
	 * timing).
	 */
	private enum Blockette1001
	{
		BLOCKETTE_ID(0, FieldType.UNSIGNED_INTEGER, 2),
		NEXT_BLOCKETTE(2, FieldType.UNSIGNED_INTEGER, 2),
		TIMING_QUALITY(4, FieldType.UNSIGNED_INTEGER, 1),
		TIME_MICROSECOND(5, FieldType.SIGNED_INTEGER, 1),
		PADDING(6, FieldType.ASCII_CHAR, 1),
		DATA_FRAMES(7, FieldType.UNSIGNED_INTEGER, 1);

		private final int offset;
		private final FieldType type;
		private final int length;

		Blockette1001(final int offset, final FieldType type, final int length)
		{
			this.offset = offset;
			this.type = type;
			this.length = length;
		}

		public int offset()
		{
			return offset;
		}

		public FieldType type()
		{
			return type;
		}

		public int length()
		{
			return length;
		}

		/**
		 * @return the size (number of bytes) of this blockette.
		 */
		public static int totalSize()
		{
			return 8;
		}
	}

	/**
	 * Removes control characters and path separators from the given text,
	 * replaces any other white space character by a space and strips leading
	 * and trailing spaces.
	 * 
	 * @param dirty
	 *            the string to sanitize
	 * @return a harmless string representation of the argument
	 */
	private static String sanitizeText(String dirty)
	{
		assert(dirty != null) : "Cannot sanitize a 'null' string!";
		final char[] result = new char[dirty.length()];
		int count = 0;
		for (final char code : dirty.toCharArray())
		{
			if (!Character.isISOControl(code) && (code != File.separatorChar))
			{
				if (Character.isWhitespace(code))
				{
					result[count++] = ' ';
				}
				else
				{
					result[count++] = code;
				}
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
	 * Puts an ASCII string into the header. The string is padded with spaces.
	 * 
	 * @param offset
	 *            position in the record of where the string shall be put
	 * @param length
	 *            length of the text field (see offset). At most "length" bytes
	 *            are filled in from the given string.
	 * @param text
	 *            the string
	 * @throws IllegalArgumentException
	 *             if the text is 'null' or the string is longer than the
	 *             maximum allowed "length" bytes.
	 */
	private void pokeText(final int offset, final int length, final String text) throws IllegalArgumentException
	{
		assert(length >= 0) : "Negative text length!";
		if (text == null)
		{
			throw new IllegalArgumentException("No text given (got 'null').");
		}
		if (text.length() > length)
		{
			throw new IllegalArgumentException("Text string \"" + text + "\" is longer than the allowed " + length
					+ " bytes.");
		}
		byte[] array;
		try
		{
			array = text.getBytes("US-ASCII");
			final byte blank = 32;
			for (int i = 0; i < length; i++)
			{
				if (i < text.length())
				{
					buffer.put(offset + i, array[i]);
				}
				else
				{
					buffer.put(offset + i, blank);
				}
			}
		}
		catch (final UnsupportedEncodingException e)
		{
			// should never happen -- "US-ASCII" is a standard charset of every JRE
			throw new RuntimeException(e);
		}
	}

	/**
	 * Small helper function which adds an information about the activation of
	 * a particular bit in a bit mask.
	 * 
	 * @param textLine
	 *            a list of info texts for flagged bits. New entries are added
	 *            to the list. Can be 'null' or empty to start a new line.
	 * @param flag
	 *            the entire bit mask
	 * @param bitMask
	 *            the bit to test. The info is only added to the given
	 *            list when the bit is set.
	 * @param bitDescription
	 *            the information about the flag (must not be 'null').
	 * @return the list of bit info texts.
	 */
	private String appendBitMaskInfo(final StringBuilder textLine, final int flag, final int bitMask,
			final String bitDescription)
	{
		assert(bitDescription != null) : "Calling this method with a 'null' description makes no sense!";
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
	 * Decides whether an arbitrary, yet non empty, sequence of miniSEED records
	 * all belong to the same data stream (i.e. have the same station name,
	 * channel id, network id ...).
	 * 
	 * @param records
	 *            the records to test
	 * @return false if any of the given records is 'null'.
	 */
	public static boolean isSameStream(final Record... records)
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
			else if (!(records[i].getNetworkId().equals(records[i - 1].getNetworkId())
					&& records[i].getLocationId().equals(records[i - 1].getLocationId())
					&& records[i].getStationId().equals(records[i - 1].getStationId())
					&& records[i].getChannelId().equals(records[i - 1].getChannelId()) && records[i]
					.getSampleRate() == records[i - 1].getSampleRate()))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Decides whether an arbitrary, yet non empty, collection of miniSEED
	 * records all belong to the same data stream (i.e. have the same station
	 * name, channel id, network id ...).
	 * 
	 * @param records
	 *            The set of records to test.
	 * @return false if the collection is empty.
	 */
	public static boolean isSameStream(final Collection<Record> records)
	{
		if (records.isEmpty())
		{
			return false;
		}
		if (records.size() == 1)
		{
			return true;
		}
		final Iterator<Record> iter = records.iterator();
		final Record reference = iter.next();
		while (iter.hasNext())
		{
			final Record current = iter.next();
			if (!(reference.getNetworkId().equals(current.getNetworkId())
					&& reference.getLocationId().equals(current.getLocationId())
					&& reference.getStationId().equals(current.getStationId())
					&& reference.getChannelId().equals(current.getChannelId()) && reference.getSampleRate() == current
					.getSampleRate()))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Decides whether an arbitrary, yet non empty, sequence of miniSEED records
	 * forms a contiguous, uninterrupted section in a data stream. The result is
	 * 'false', when any of the records is 'null'.
	 * <p>
	 * The continuity condition is satisfied, if all records belong to the same
	 * data stream and each record starts not more than 1/4 sample period
	 * (of the first record) apart from the expected end of the previous record.
	 * 
	 * @param records
	 *            the records to examine
	 * @return true if all given records are in the same data stream and
	 *         continuous, false otherwise.
	 */
	public static boolean isContinuous(final Record... records)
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
		final TimeSpan epsilon = new TimeSpan.Builder().addSeconds(records[0].getSamplePeriod() / 4.0).build();
		return isContinuous(epsilon, records);
	}

	/**
	 * Decides whether an arbitrary, yet non empty, sequence of miniSEED records
	 * forms a contiguous, uninterrupted section in a data stream. The outcome
	 * also depends on the given measure for the accuracy.
	 * <p>
	 * The continuity condition is satisfied, if all records belong to the same
	 * data stream and each record starts not more than the given time span
	 * apart from the expected end of the previous record.
	 * 
	 * @param epsilon
	 *            the maximum allowed distance between the expected and the
	 *            real start of the next record.
	 * @param records
	 *            the miniSEED records to examine (must not be 'null')
	 * @return 'true' if all given records are in the same data stream and
	 *         continuous, 'false' otherwise.
	 */
	public static boolean isContinuous(final TimeSpan epsilon, final Record... records)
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
		if (!isSameStream(records))
		{
			return false;
		}
		for (int i = 1; i < records.length; i++)
		{
			if (records[i] == null)
			{
				return false;
			}
			final TimeMoment expected = records[i - 1].getTimeAt(records[i - 1].getSampleCount());
			final TimeMoment real = records[i].getStartTime();
			if (TimeSpan.diff(expected, real).compareTo(epsilon) == 1)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Decides whether an arbitrary, yet non empty, sorted set of miniSEED
	 * records forms a contiguous, uninterrupted section in a data stream. The
	 * allowed distance is 1/4 sample period of the first record.
	 * 
	 * @param records
	 *            the records to examine
	 * @return 'true' if all given records are in the same data stream and
	 *         continuous, 'false' otherwise.
	 */
	public static boolean isContinuous(final SortedSet<Record> records)
	{
		if (records.isEmpty())
		{
			return false;
		}
		if (records.size() == 1)
		{
			return true;
		}
		final TimeSpan epsilon = new TimeSpan.Builder().addSeconds(records.first().getSamplePeriod() / 4.0).build();
		return isContinuous(epsilon, records);
	}

	/**
	 * Decides whether an arbitrary, yet non empty, sorted set of miniSEED
	 * records forms a contiguous, uninterrupted section in a data stream. The
	 * outcome also depends on the given measure for the accuracy.
	 * 
	 * @param epsilon
	 *            the maximum allowed distance between the expected and the
	 *            real start of the next record.
	 * @param records
	 *            the records to examine
	 * @return true if all given records are in the same data stream and
	 *         continuous, false otherwise.
	 */
	public static boolean isContinuous(final TimeSpan epsilon, final SortedSet<Record> records)
	{
		if (records.isEmpty())
		{
			return false;
		}
		if (records.size() == 1)
		{
			return true;
		}
		if (!isSameStream(records))
		{
			return false;
		}
		final Iterator<Record> iter = records.iterator();
		Record current = null;
		Record previous = iter.next();
		while (iter.hasNext())
		{
			current = iter.next();
			final TimeMoment expected = previous.getTimeAt(previous.getSampleCount());
			final TimeMoment real = current.getStartTime();
			previous = current;
			if (TimeSpan.diff(expected, real).compareTo(epsilon) == 1)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Generates a new Record instance which is an exact duplicate of the given
	 * record. As the new record uses an independent byte array, both versions
	 * do not share data.
	 * 
	 * @param source
	 *            the original Record (must not be 'null')
	 * @return a new instance.
	 */
	public static Record duplicate(final Record source)
	{
        assert(source.size() > MINIMUM_RECORD_SIZE) : "MiniSEED record to small!";
        final byte[] buf = new byte[source.size()];
        System.arraycopy(source.buffer.array(), 0, buf, 0, source.size());
        return new Record(buf);
    }

	/**
	 * Searches the blockette chain for a particular blockette and returns the
	 * begin position of its first occurrence. Found blockettes 100, 1000 and
	 * 1001 are cached.
	 * 
	 * @param id
	 *            the "blockette ID" to look for
	 * @param limit
	 *            upper limit of the buffer to be searched. When searching the
	 *            entire record, use buffer.capacity() as limit.
	 * @return the offset of the first matching blockette from the begin of the
	 *         record or -1 if the blockette is not present.
	 * @throws IndexOutOfBoundsException
	 *             if the chain of blockettes runs beyond the given limit or
	 *             points to a position before the end of the fixed header.
	 */
	private int findBlockette(final int id, final int limit) throws IndexOutOfBoundsException
	{
		assert(limit <= buffer.capacity()) : "Search limit may not exceed buffer capacity!";
		short blocketteId = 0, blocketteStart;

		if ((id == 1000) && (beginBlockette1000 != 0))
		{
			return beginBlockette1000;
		}
		if ((id == 1001) && (beginBlockette1001 != 0))
		{
			return beginBlockette1001;
		}
		if ((id == 100) && (beginBlockette100 != 0))
		{
			return beginBlockette100;
		}

		blocketteStart = buffer.getShort(FixedHeader.BEGIN_BLOCKETTE.offset());
		while (blocketteStart != 0)
		{
			if ((blocketteStart >= FixedHeader.totalSize()) && (blocketteStart <= limit))
			{
				blocketteId = buffer.getShort(blocketteStart + DataBlockette.BLOCKETTE_ID.offset());
			}
			else
			{
				// position out of range -- try the reverse byte order
				blocketteStart = Short.reverseBytes(blocketteStart);
				
				if ((blocketteStart < FixedHeader.totalSize()) || (blocketteStart > limit))
				{
					 throw new IndexOutOfBoundsException("The blockette chain extends beyond the " + limit
								+ " bytes limit given as argument.");
				}
				else
				{
					blocketteId = Short.reverseBytes(buffer.getShort(blocketteStart
							+ DataBlockette.BLOCKETTE_ID.offset()));
				}
			}
			
			
			switch (blocketteId)
			{
			case 100:
				beginBlockette100 = blocketteStart;
				if (beginBlockette100 + Blockette100.totalSize() > limit)
				{
					throw new IndexOutOfBoundsException("Blockette 100 partly extends beyond the " + limit
							+ " bytes limit given as argument.");
				}
				break;
			case 1000:
				beginBlockette1000 = blocketteStart;
				if (beginBlockette1000 + Blockette1000.totalSize() > limit)
				{
					throw new IndexOutOfBoundsException("Blockette 1000 partly extends beyond the " + limit
							+ " bytes limit given as argument.");
				}
				break;
			case 1001:
				beginBlockette1001 = blocketteStart;
				if (beginBlockette1001 + Blockette1001.totalSize() > limit)
				{
					throw new IndexOutOfBoundsException("Blockette 1001 partly extends beyond the " + limit
							+ " bytes limit given as argument.");
				}
				break;
			}
			if (id == blocketteId)
			{
				return blocketteStart;
			}
			else
			{
				blocketteStart = buffer.getShort(blocketteStart + DataBlockette.NEXT_BLOCKETTE.offset());
			}
		}
		
		if (id == 1000)
		{
			beginBlockette1000 = -1;
		}
		else if (id == 1001)
		{
			beginBlockette1001 = -1;
		}
		else if (id == 100)
		{
			beginBlockette100 = -1;
		}

		return -1;
	}

	/**
	 * Helper function that adds an empty blockette 1001 immediately after the
	 * last blockette, but only if
	 * 1. there is not yet a blockette 1001,
	 * 2. the last blockette in the chain is #100 or #1000
	 * 3. there is enough space between the last blockette in the chain and the
	 * begin of the actual data.
	 * 
	 * @return 'true' if and only if the blockette was added.
	 */
	private boolean injectBlockett1001()
	{
		// #1001 is appended at the end of the blockette chain
		
		int nextBlocketteStart = buffer.getShort(FixedHeader.BEGIN_BLOCKETTE.offset());
		int lastBlocketteStart = 0;
		short lastBlocketteId = 0, lastBlocketteSize;

		while (nextBlocketteStart != 0)
		{
			lastBlocketteStart = nextBlocketteStart;
			lastBlocketteId = buffer.getShort(lastBlocketteStart + DataBlockette.BLOCKETTE_ID.offset());
			if (lastBlocketteId == 1001)
			{
				return false;
			}
			nextBlocketteStart = buffer.getShort(lastBlocketteStart + DataBlockette.NEXT_BLOCKETTE.offset());
		}

		// size in bytes of the last blockette; only #100 and #1000 are known
		
		switch (lastBlocketteId)
		{
		case 100:
			lastBlocketteSize = (short) Blockette100.totalSize();
			break;
		case 1000:
			lastBlocketteSize = (short) Blockette1000.totalSize();
			break;
		default:
			
			return false;
		}

		final int beginData = buffer.getShort(FixedHeader.BEGIN_DATA.offset());
		final int available = beginData - (lastBlocketteStart + lastBlocketteSize);
		if (available >= Blockette1001.totalSize())
		{
			// found free space -- inject #1001
			
			final int start = lastBlocketteStart + lastBlocketteSize;
			buffer.putShort(lastBlocketteStart + DataBlockette.NEXT_BLOCKETTE.offset(), (short) start);
			buffer.putShort(start + Blockette1001.BLOCKETTE_ID.offset(), (short) 1001);
			
			// #1001 is the last blockette in the chain now
			
			buffer.putShort(start + Blockette1001.NEXT_BLOCKETTE.offset(), (short) 0);	
			buffer.put(start + Blockette1001.TIMING_QUALITY.offset(), (byte) 0);
			buffer.put(start + Blockette1001.TIME_MICROSECOND.offset(), (byte) 0);
			buffer.put(start + Blockette1001.DATA_FRAMES.offset(), (byte) 0);
			
			beginBlockette1001 = start; // update location of #1001
			buffer.put(FixedHeader.BLOCKETTES.offset(), (byte) (buffer.get(FixedHeader.BLOCKETTES.offset()) + 1));
			return true;
		}
		else
		{
			// there is no room for the new blockette
			
			return false;
		}
	}

	/**
	 * Simple constructor. Generates an empty miniSEED record with the default
	 * record size (4096 bytes, STEIM 1 encoding and native byte-order).
	 */
	public Record()
	{
		this(Record.DEFAULT_RECORD_SIZE, ByteOrder.nativeOrder(), EncodingFormat.STEIM_1, false);
	}

	/**
	 * Constructs a new (empty) miniSEED Record. All required blockettes are
	 * injected already, so the new record is an empty "no data" record. To
	 * make it a "data record" all missing information (like time-stamps) and
	 * of course data samples must be injected.
	 * 
	 * @param recordSize
	 *            requested size of the space (in bytes) allocated for this
	 *            miniSEED record. It must be at least 64 bytes and is rounded
	 *            up to the next power of two.
	 *            A reasonable default constant for this is
	 *            Record.DEFAULT_RECORD_SIZE
	 * @param byteOrder
	 *            the byte order for encoding numbers in the miniSEED record.
	 * @param dataCodec
	 *            The data encoding for the miniSEED record to be generated.
	 *            Use EncodingFormat.STEIM_1 as default.
	 * @param useBlockett1001
	 *            'true' if the new miniSEED record shall include "Blockette
	 *            #1001". Only in this case, it is possible to encode time
	 *            information with a precision in microseconds.
	 * @throws IllegalArgumentException
	 *             if the record size is out of range or the byte order is
	 *             unknown.
	 */
	public Record(final int recordSize, final ByteOrder byteOrder, final EncodingFormat dataCodec,
			final boolean useBlockett1001) throws IllegalArgumentException
	{
		// the record length is stored as exponent of 2 in blockette #1000
		
		final byte exponent = (byte) (int) Math.round(Math.ceil(Math.log(recordSize) / Math.log(2.0)));
		if (exponent < 6)
		{
			throw new IllegalArgumentException("A miniSEED record must be at least 64 bytes long (only " + recordSize
					+ "bytes were requested).");
		}
		if (exponent > 31)
		{
			throw new IllegalArgumentException("A miniSEED record may not be larger than 2147483646 bytes ( "+ recordSize
					+ " bytes were requested).");
		}
		buffer = ByteBuffer.allocate(1 << exponent);
		beginBlockette1000 = FixedHeader.totalSize(); // #1000 follows fixed header
		if (useBlockett1001)
		{
			// #1001 immediately follows #1000
			
			beginBlockette1001 = beginBlockette1000 + Blockette1000.totalSize();
		}
		else
		{
			beginBlockette1001 = -1;
		}

		// required fields in fixed header
		
		setByteOrder(byteOrder);
		if (!useBlockett1001)
		{
			buffer.put(FixedHeader.DATA_INDICATOR.offset(), (byte) 'D');
			buffer.put(FixedHeader.SPACE.offset(), (byte) ' ');
			buffer.putShort(FixedHeader.BEGIN_DATA.offset(), (short) 64);
			buffer.put(FixedHeader.BLOCKETTES.offset(), (byte) 1);
			buffer.putShort(FixedHeader.BEGIN_BLOCKETTE.offset(),
					(short) findBlockette(1000, buffer.capacity()));

			// blockette #1000 (required for miniSEED)
			
			buffer.putShort(
					findBlockette(1000, buffer.capacity()) + Blockette1000.BLOCKETTE_ID.offset(),
					(short) 1000);
			buffer.putShort(
					findBlockette(1000, buffer.capacity()) + Blockette1000.NEXT_BLOCKETTE.offset(),
					(short) 0);
			buffer.put(
					findBlockette(1000, buffer.capacity()) + Blockette1000.DATA_FORMAT.offset(),
					dataCodec.getCode());
			buffer.put(
					findBlockette(1000, buffer.capacity()) + Blockette1000.RECORD_LENGTH.offset(),
					exponent);
		}
		else
		{
			buffer.put(FixedHeader.DATA_INDICATOR.offset(), (byte) 'D');
			buffer.put(FixedHeader.SPACE.offset(), (byte) ' ');
			buffer.putShort(FixedHeader.BEGIN_DATA.offset(), (short) 64);
			buffer.put(FixedHeader.BLOCKETTES.offset(), (byte) 2);
			buffer.putShort(FixedHeader.BEGIN_BLOCKETTE.offset(),
					(short) findBlockette(1000, buffer.capacity()));

			// blockette #1000 (required for miniSEED)
			
			buffer.putShort(
					findBlockette(1000, buffer.capacity()) + Blockette1000.BLOCKETTE_ID.offset(),
					(short) 1000);
			buffer.putShort(
					findBlockette(1000, buffer.capacity()) + Blockette1000.NEXT_BLOCKETTE.offset(),
					(short) findBlockette(1001, buffer.capacity()));
			buffer.put(
					findBlockette(1000, buffer.capacity()) + Blockette1000.DATA_FORMAT.offset(),
					dataCodec.getCode());
			buffer.put(
					findBlockette(1000, buffer.capacity()) + Blockette1000.RECORD_LENGTH.offset(),
					exponent);

			// optional: blockette #1001 (needed for precise time)
			
			buffer.putShort(
					findBlockette(1001, buffer.capacity()) + Blockette1001.BLOCKETTE_ID.offset(),
					(short) 1001);
			buffer.putShort(
					findBlockette(1001, buffer.capacity()) + Blockette1001.NEXT_BLOCKETTE.offset(),
					(short) 0);
			buffer.put(
					findBlockette(1001, buffer.capacity()) + Blockette1001.TIMING_QUALITY.offset(),
					(byte) 0);
			buffer.put(
					findBlockette(1001, buffer.capacity()) + Blockette1001.TIME_MICROSECOND.offset(),
					(byte) 0);
			buffer.put(
					findBlockette(1001, buffer.capacity()) + Blockette1001.DATA_FRAMES.offset(),
					(byte) 0);
		}
	}

	/**
	 * Creates a new miniSEED Record object that simply wraps a byte-array. A
	 * few expectations must be fulfilled:
	 * <li><b>array</b> must not be 'null'
	 * <li><b>array</b> must have at least 64 bytes of length, each containing a
	 * valid fixed header field
	 * 
	 * @param array
	 *            Byte array with the miniSEED header information and data
	 * @throws IntegrityException
	 *             if the given array does not begin with a six digit number
	 *             followed by the character 'D', 'R', 'Q' or 'M' and a space
	 *             character (e.g. 123456D ).
	 * @throws IntegrityException
	 *             if the array is smaller than 64 bytes size
	 */
	public Record(final byte[] array)
	{
		if (array.length < MINIMUM_RECORD_SIZE)
		{
			throw new IntegrityException(
					"MiniSEED record is to short! An empty, \"no data\" record is at least 64 Bytes long.");
		}

		beginBlockette100 = 0;
		beginBlockette1000 = 0;
		beginBlockette1001 = 0;
		buffer = ByteBuffer.wrap(array);
		if (!beginsWithMagicNumber())
		{
			throw new IntegrityException(
					"MiniSEED record does not begin with a six digit number followed by the character 'D', 'R', 'Q' or 'M' and a space character (e.g. '123456D ').");
		}
		buffer.order(getByteOrder());
	}

	/**
	 * Calculates a hash code for this miniSEED record over all bytes of the
	 * record. Two records with the same data samples but a
	 * different encoding, byte-order or header content get different hash
	 * codes.
	 * 
	 * @return a hash code calculated over all bytes of the miniSEED record.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		for (int i = 0; i < size(); i++)
		{
			result = prime * result + buffer.get(i);
		}
		return result;
	}

	/**
	 * Tests if two miniSEED records are absolutely identical. This is the case,
	 * if the bytes of both records are equal. Two records with the same
	 * data samples may have different encoding (Steim-1 vs Steim-2), byte-order
	 * (big endian vs little endian) or details of the fixed header. They all
	 * make the byte arrays differ.
	 * 
	 * @param obj
	 *            the object to test for equality
	 * @return 'true' if and only if 'obj' is a miniSEED record
	 *         and both records have the same binary representation.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final Record other = (Record) obj;
		return (size() == other.size())
				&& ByteBuffer.wrap(buffer.array(), 0, size()).equals(ByteBuffer.wrap(other.buffer.array(), 0, other.size()));
	}

	/**
	 * Orders miniSEED records by network ID, then location ID, then station ID,
	 * then channel ID and finally by start time.
	 * 
	 * @param that
	 *            the record to compare against (must not be 'null')
	 * @return a negative value, zero or a positive value if this record comes
	 *         before, equal to or after the given one.
	 */
    public int compareTo(final Record that)
    {
        assert(that != null);
        if (!this.getNetworkId().equals(that.getNetworkId()))
        	return this.getNetworkId().compareTo(that.getNetworkId());
        if (!this.getLocationId().equals(that.getLocationId()))
        	return this.getLocationId().compareTo(that.getLocationId());
        if (!this.getStationId().equals(that.getStationId()))
            return this.getStationId().compareTo(that.getStationId());
        if (!this.getChannelId().equals(that.getChannelId()))
            return this.getChannelId().compareTo(that.getChannelId());

        // all meta information is identical at this point
        
        return this.getStartTime().compareTo(that.getStartTime());
    }

	/**
	 * Calculates the message digest of the complete miniSEED record, using the
	 * given algorithm.
	 * 
	 * @param digestAlgorithm
	 *            a MessageDigest that can be used to compute a hash over the
	 *            entire miniSEED record.
	 * @return the digest or 'null' if the algorithm parameter was 'null'.
	 */
	public byte[] digest(MessageDigest digestAlgorithm)
	{
		if (digestAlgorithm == null)
		{
			return null;
		}
		digestAlgorithm.update(buffer.array(), 0, size());
		return digestAlgorithm.digest();
	}

	/**
	 * Checks if the record begins with a six digit number followed by the
	 * character 'D', 'R', 'Q' or 'M' and a space character (e.g. '123456D ').
	 * 
	 * @return 'true', if record begins with a six digit number followed by the
	 *         character 'D', 'R', 'Q' or 'M' and a space character, 'false' if
	 *         not.
	 */
	public boolean beginsWithMagicNumber()
	{
		for (int i = 0; i < FixedHeader.SEQUENCE_NO.length(); i++)
		{
			final byte number = buffer.get(FixedHeader.SEQUENCE_NO.offset() + i);
			switch (number)
			{
			case 0: // zero bytes are accepted as padding
			case 32:// spaces are accepted as padding
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				break;
			default:
				return false;
			}
		}
		final byte indicator = buffer.get(FixedHeader.DATA_INDICATOR.offset());
		if ((indicator != 'D') && (indicator != 'R') && (indicator != 'Q') && (indicator != 'M'))
		{
			return false;
		}
		if (buffer.get(FixedHeader.SPACE.offset()) != ' ')
		{
			return false;
		}
		return true;
	}

	/**
	 * Reads one miniSEED record from the given stream. Each call to this
	 * method overwrites the previous record contents. The internal buffer is
	 * enlarged if the record does not fit into it.
	 * 
	 * @param inStream
	 *            the input stream from which the record will be read
	 * @return the length of the miniSEED record in bytes or -1 if the end of
	 *         stream is reached
	 * @throws IntegrityException
	 *             if the given array does not begin with a six digit number
	 *             followed by the character 'D', 'R', 'Q' or 'M' and a space
	 *             character (e.g. '123456D ') or the record is invalid.
	 * @throws EOFException
	 *             if less than the expected number of bytes could be read
	 *             from the given input stream.
	 * @throws IllegalStateException
	 *             if the internal ByteBuffer has no accessible array or is too
	 *             small to hold even a minimal miniSEED header
	 * @throws IOException 
	 *             if reading from the stream fails
	 */
	public int read(final InputStream inStream) throws IntegrityException, EOFException, IllegalStateException, IOException
	{
		if (!buffer.hasArray())
		{
			throw new IllegalStateException(
					"The internal ByteBuffer of the 'Record' is not backed by an accessible (i.e. writable) byte array.");
		}
		if (buffer.capacity() < MINIMUM_RECORD_SIZE)
		{
			throw new IllegalStateException(
					"The capacity of the internal ByteBuffer is not high enough to read even a minimal miniSEED header (64 bytes).");
		}
		
		buffer.clear(); 
		beginBlockette100 = 0;
		beginBlockette1000 = 0;
		beginBlockette1001 = 0;

		// read the first 64 bytes of this miniSEED record at first
		
		int count = inStream.read(buffer.array(), 0, MINIMUM_RECORD_SIZE);
		if (count == -1) {
			return -1;
		}
		while (count < MINIMUM_RECORD_SIZE)
		{
			final int received = inStream.read(buffer.array(), count, MINIMUM_RECORD_SIZE - count);
			if (received <= 0)
			{
				break;
			}
			count += received;
		}
		buffer.position(count);
		if (!(count == MINIMUM_RECORD_SIZE))
		{
			throw new EOFException("Could not completely read the first part of the miniSEED header. (Only got " + count
					+ " of expected " + MINIMUM_RECORD_SIZE + " bytes .)");
		}
		if (!beginsWithMagicNumber())
		{
			throw new IntegrityException(
							"Invalid file format! MiniSEED record does not begin with a six digit number followed by "
									+ "the character 'D', 'R', 'Q' or 'M' and a space character (e.g. '123456D ').");
		}
		
		// blockette #1000 must be in the buffer to know the record size; as
		// long as the blockette chain extends beyond the bytes read so far,
		// double the amount of data read
		
		while (beginBlockette1000 == 0)
		{
			try
			{
				if (findBlockette(1000, count) == -1)
				{
					throw new IntegrityException(
							"MiniSEED record does not contain the mandatory blockette #1000.");
				}
			}
			catch (final IndexOutOfBoundsException e)
			{
				final int doubledSize = count * 2;
				if (buffer.capacity() < doubledSize)
				{
					final ByteBuffer largerBuffer = ByteBuffer.allocate(doubledSize);
					largerBuffer.order(buffer.order());
					largerBuffer.put(buffer.array(), 0, count);
					buffer = largerBuffer;
				}

				// read a little more -- and add this to the internal buffer
				
				while (count < doubledSize)
				{
					final int received = inStream.read(buffer.array(), count, doubledSize - count);
					if (received <= 0)
					{
						break;
					}
					count += received;
				}
				if (count != doubledSize)
				{
					throw new EOFException("Could not completely read the miniSEED record. (Only got the first " + count
							+ " of expected " + doubledSize + " bytes.)");
				}
				
				buffer.position(count);
			}
		}

		// adjust the byte order, so the rest of the header can be read correctly
				
		buffer.order(getByteOrder());
		fixByteOrder();
		
		if (size() < MINIMUM_RECORD_SIZE)
		{
			if (size() == 0)
			{
				throw new IntegrityException("Invalid miniSEED! There is no \"record size\" information given.");
			}
			else
			{
				throw new IntegrityException(
						"Invalid miniSEED! The smallest possible miniSEED record size is 64 bytes but a size of "
								+ size() + " bytes was given.");
			}
		}
		
		// read the rest of the record; the buffer is enlarged step by step
		// as data arrives, so it never grows far beyond the bytes received
		
		final int recordSize = size();
		while (count < recordSize)
		{
			if (buffer.capacity() <= count)
			{
				final ByteBuffer newBuffer = ByteBuffer.allocate((int) Math.min((long) recordSize, 2L * count));
				newBuffer.order(buffer.order());
				newBuffer.put(buffer.array(), 0, count);
				buffer = newBuffer;
			}
			final int received = inStream.read(buffer.array(), count, Math.min(buffer.capacity(), recordSize) - count);
			if (received <= 0)
			{
				break;
			}
			count += received;
		}
		if (count != size())
		{
			throw new EOFException("Could not completely read the miniSEED record. (Only got the first " + count
					+ " of expected " + size() + " bytes.)");
		}
		
		buffer.rewind();
		return count;
	}

	/**
	 * Writes this entire record to the given output stream. For most streams,
	 * it is a good idea to use a BufferedOutputStream.
	 * 
	 * @param outStream
	 *            the stream to which this record shall be written
	 * @throws IOException
	 *             if any problem is encountered while writing the result
	 * @throws IntegrityException
	 *             if "buffer" does not begin with a six digit number followed
	 *             by the character 'D', 'R', 'Q' or 'M' and a space character
	 *             (e.g. 123456D )
	 */
	public void write(final OutputStream outStream) throws IOException, IntegrityException
	{
		if (!beginsWithMagicNumber())
		{
			throw new IntegrityException(
					"MiniSEED record does not begin with a six digit number followed by the character 'D', 'R', 'Q' or 'M' and a space character (e.g. '123456D ').");
		}
		outStream.write(buffer.array(), 0, size());
	}

	/**
	 * Short one-line excerpt of this miniSEED record. It contains the sequence
	 * number, station ID, channel ID, start time and number of samples.
	 * 
	 * @return a text summary of this miniSEED record's content
	 */
	@Override
	public String toString()
	{
		return "#" + getSequenceString() + ": " + getStationId() + ", " + getChannelId() + ", " + getStartTime() + ", "
				+ StringUtils.FOUR_DIGITS.format(getSampleCount()) + " samples";
	}

	/**
	 * Acquires the total number of bytes of this miniSEED record.
	 * 
	 * @return the size of this miniSEED record, according to the record length
	 *         exponent in blockette 1000, or 0 if the exponent is 0.
	 */
	public int size()
	{
		final int exponent = 0xff & (int) buffer.get(
				findBlockette(1000, buffer.capacity()) + Blockette1000.RECORD_LENGTH.offset());
		if (exponent == 0)
		{
			return 0;
		}
		else
		{
			return 1 << exponent;
		}
	}

	/**
	 * Test if this miniSEED record does have a particular blockette.
	 * 
	 * @param id
	 *            "blockette ID" to test for
	 * @return 'true' if and only if the given blockette is present.
	 */
	public boolean hasBlockette(final int id)
	{
		if (findBlockette(id, buffer.capacity()) > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Acquires the miniSEED record sequence number as a string, right padded
	 * with spaces to six characters.
	 * 
	 * @return a string that holds the sequence number as text.
	 */
	public String getSequenceString()
	{
		final String PADDING = "      ";
		try
		{
			final String buf = sanitizeText(new String(buffer.array(), FixedHeader.SEQUENCE_NO.offset(),
					FixedHeader.SEQUENCE_NO.length(), "ISO-8859-1"));
			return (buf + PADDING).substring(0, 6);
		}
		catch (final Exception e)
		{
			// failed to read the text -- return blanks instead
			
			return PADDING;
		}
	}

	/**
	 * Acquires the miniSEED record sequence number. This is simply the numeric
	 * interpretation (see function getSequenceString).
	 * 
	 * @return the value of the sequence number field, or "-1" if this field
	 *         is not numeric.
	 */
	public int getSequenceNumber()
	{
		int result;
		try
		{
			result = Integer.parseInt(new String(buffer.array(), FixedHeader.SEQUENCE_NO.offset(),
					FixedHeader.SEQUENCE_NO.length(), "ISO-8859-1"));
		}
		catch (final Exception e)
		{
			result = -1;
		}
		return result;
	}

	/**
	 * Puts a sequence number into the miniSEED record. The allowed value range
	 * is between 1 and 999999 (including the boundaries).
	 * 
	 * @param number
	 *            the sequence number.
	 * @return 'this' such that more setters can sequentially be appended
	 * @throws IllegalArgumentException
	 *             in case the argument is out of range
	 */
	public Record setSequenceNumber(final int number) throws IllegalArgumentException
	{
		if ((number < 1) || (number > 999999))
		{
			throw new IllegalArgumentException(
					"The \"sequence number\" must be a positive number in the range from 1 to 999999 (but was "
							+ number + ").");
		}
		final String text = StringUtils.SIX_DIGITS.format(number);
		pokeText(FixedHeader.SEQUENCE_NO.offset(), FixedHeader.SEQUENCE_NO.length(), text);
		
		return this;
	}

	/**
	 * Acquires the station ID (five bytes in the fixed header).
	 * 
	 * @return the station id, trimmed of any whitespace.
	 */
	public String getStationId()
	{
		String station;
		try
		{
			station = new String(buffer.array(), FixedHeader.STATION_ID.offset(), FixedHeader.STATION_ID.length(),
					"ISO-8859-1");
			station = sanitizeText(station);
		}
		catch (final UnsupportedEncodingException e)
		{
			// implies there is something wrong with the JRE
			
			throw new RuntimeException(e);
		}
		return station;
	}

	/**
	 * Sets the station ID (five bytes in the fixed header).
	 * 
	 * @param station
	 *            the station ID (must not be longer than 5 characters)
	 * @return self
	 * @throws IllegalArgumentException
	 *             in case 'station' is longer than five characters.
	 */
	public Record setStationId(final String station) throws IllegalArgumentException
	{
		if (station.length() > FixedHeader.STATION_ID.length())
		{
			throw new IllegalArgumentException("The \"station id\" is longer than the allowed "
					+ FixedHeader.STATION_ID.length() + " characters.");
		}
		pokeText(FixedHeader.STATION_ID.offset(), FixedHeader.STATION_ID.length(), station);
		return this;
	}

	/**
	 * Acquires the location ID.
	 * 
	 * @return the location id, trimmed of any whitespace characters.
	 */
	public String getLocationId()
	{
		String location;
		try
		{
			location = new String(buffer.array(), FixedHeader.LOCATION_ID.offset(), FixedHeader.LOCATION_ID.length(),
					"ISO-8859-1");
			location = sanitizeText(location);
		}
		catch (final UnsupportedEncodingException e)
		{
			// implies there is something wrong with the JRE
			
			throw new RuntimeException(e);
		}
		return location;
	}

	/**
	 * Sets the location ID.
	 * 
	 * @param location
	 *            the location ID (must not be longer than 2 characters)
	 * @return self
	 * @throws IllegalArgumentException
	 *             in case 'location' is longer than two characters.
	 */
	public Record setLocationId(final String location) throws IllegalArgumentException
	{
		if (location.length() > FixedHeader.LOCATION_ID.length())
		{
			throw new IllegalArgumentException("The \"location id\" is longer than the allowed "
					+ FixedHeader.LOCATION_ID.length() + " characters.");
		}
		pokeText(FixedHeader.LOCATION_ID.offset(), FixedHeader.LOCATION_ID.length(), location);
		return this;
	}

	/**
	 * Acquires the channel ID.
	 * 
	 * @return the channel id, trimmed of any whitespace characters.
	 */
	public String getChannelId()
	{
		String channel;
		try
		{
			channel = new String(buffer.array(), FixedHeader.CHANNEL_ID.offset(), FixedHeader.CHANNEL_ID.length(),
					"ISO-8859-1");
			channel = sanitizeText(channel);
		}
		catch (final UnsupportedEncodingException e)
		{
			// implies there is something wrong with the JRE
			
			throw new RuntimeException(e);
		}
		return channel;
	}

	/**
	 * Sets the channel ID.
	 * 
	 * @param channel
	 *            the channel ID (must not be longer than 3 characters)
	 * @return self
	 * @throws IllegalArgumentException
	 *             in case 'channel' is longer than three characters.
	 */
	public Record setChannelId(final String channel) throws IllegalArgumentException
	{
		if (channel.length() > FixedHeader.CHANNEL_ID.length())
		{
			throw new IllegalArgumentException("The \"channel id\" is longer than the allowed "
					+ FixedHeader.CHANNEL_ID.length() + " characters.");
		}
		pokeText(FixedHeader.CHANNEL_ID.offset(), FixedHeader.CHANNEL_ID.length(), channel);
		return this;
	}

	/**
	 * Acquires the network ID.
	 * 
	 * @return the network id, trimmed to remove any whitespace characters.
	 */
	public String getNetworkId()
	{
		String network;
		try
		{
			network = new String(buffer.array(), FixedHeader.NETWORK_ID.offset(), FixedHeader.NETWORK_ID.length(),
					"ISO-8859-1");
			network = sanitizeText(network);
		}
		catch (final UnsupportedEncodingException e)
		{
			// implies there is something wrong with the JRE
			
			throw new RuntimeException(e);
		}
		return network;
	}

	/**
	 * Sets the network ID.
	 * 
	 * @param network
	 *            the network ID (must not be longer than 2 characters)
	 * @return self
	 * @throws IllegalArgumentException
	 *             in case 'network' is longer than two characters.
	 */
	public Record setNetworkId(final String network) throws IllegalArgumentException
	{
		if (network.length() > FixedHeader.NETWORK_ID.length())
		{
			throw new IllegalArgumentException("The \"network id\" is longer than the allowed "
					+ FixedHeader.LOCATION_ID.length() + " characters.");
		}
		pokeText(FixedHeader.NETWORK_ID.offset(), FixedHeader.NETWORK_ID.length(), network);
		return this;
	}

	/**
	 * Acquires the start time of this miniSEED record, i.e. the time of the
	 * first sample. The tick correction of the fixed header is applied unless
	 * the "time correction applied" flag is set, and the microseconds of
	 * blockette 1001 are added if present.
	 * 
	 * @return the start time, or 'null' if all time fields are 0.
	 */
	public TimeMoment getStartTime()
    {
        int tickCorrection, usecCorrection;
        tickCorrection = usecCorrection = 0;

        final int year = buffer.getShort(FixedHeader.TIME_YEAR.offset());
        final int doy = buffer.getShort(FixedHeader.TIME_DAYOFYEAR.offset());
        final int hour = buffer.get(FixedHeader.TIME_HOUR.offset());
        final int min = buffer.get(FixedHeader.TIME_MINUTE.offset());
        final int sec = buffer.get(FixedHeader.TIME_SECOND.offset());
        final int tick = buffer.getShort(FixedHeader.TIME_TICKS.offset());

        if ((year == 0) && (doy == 0) && (hour == 0) && (min == 0) && (sec == 0) && (tick == 0))
        {
            // no time given at all

            return null;
        }

        // check time values at first

        assert(year >= 0) : "Bad year (" + year +") in fixed header";
        assert((doy >= 1) && (doy <= 366)) : "Bad day-of-year (" + doy + ") in fixed header!";
        assert((hour >= 0) && (hour <= 23)) : "Bad hour (" + hour + ") in fixed header!";
        assert((min >= 0) && (min <= 59)) : "Bad minutes (" + min + ") in fixed header!";
        assert((sec >= 0) && (sec <= 60)) : "Bad seconds (" + sec + ") in fixed header!";
        assert((tick >= 0) && (tick <= 9999)) : "Bad ticks (" + tick + ") in fixed header!";

        final int activity = 0xff & buffer.get(FixedHeader.ACTIVITY_FLAG.offset());
        if ((activity & 0x02) == 0)
        {
            // time correction not yet applied
            
            tickCorrection = buffer.getInt(FixedHeader.TICK_CORRECTION.offset());
        }
        else
        {
            // the "time correction applied" flag is set -- tick correction
            // cannot be applied (again)

            tickCorrection = 0;
        }
        if (hasBlockette(1001))
        {
            usecCorrection = (int) buffer.get(findBlockette(1001, buffer.capacity())
                    + Blockette1001.TIME_MICROSECOND.offset());
        }
        final int usec = (tick + tickCorrection) * MICROSECONDS_PER_TICK + usecCorrection;
        return new TimeMoment.Builder().dayOfYear(year, doy).time(hour, min, sec).microsec(usec).build();
    }

    /**
     * Sets the start time of the data stored in this miniSEED record without
     * a time correction.
     * 
     * @param time
     *            the time of the first sample in this record.
     * @return self
     * @throws UnsupportedException
     *             if the time has a microsecond part but blockette 1001 is
     *             neither present nor can be added.
     */
    public Record setStartTime(final TimeMoment time)
    {
        return setStartTime(time, 0);
    }

    /**
     * Sets the start time of the data stored in this miniSEED record. The
     * "time correction applied" flag is cleared.
     * 
     * @param time
     *            the time of the first sample in this record.
     * @param correction
     *            the number of 100us ticks (signed, 32 bit) that still have to
     *            be applied to the given time in order to correct for a known
     *            timing offset.
     * @return self
     * @throws UnsupportedException
     *             if the time has a microsecond part but blockette 1001 is
     *             neither present nor can be added.
     */
    public Record setStartTime(final TimeMoment time, final int correction) throws UnsupportedException
    {
        // extract all information from the given time to be used in the miniSEED header

        final int year = time.getYear();
        final int doy = time.getDayOfYear();
        final int hour = time.getHour();
        final int min = time.getMinute();
        final int sec = time.getSecond();
        final long frac = time.getNanoSecond();

        assert((year >= 0) && (year <= 65535)) : "Bad year value (" + year + ") for fixed header!";
        assert((doy >= 1) && (doy <= 366)) : "Bad doy value (" + doy + ") for fixed header!";
        assert((hour >= 0) && (hour <= 23)) : "Bad hour value (" + hour + ") for fixed header!";
        assert((min >= 0) && (min <= 59)) : "Bad min value (" + min + ") for fixed header!";
        assert((sec >= 0) && (sec <= 60)) : "Bad sec value (" + sec + ") for fixed header!";

        // whole ticks go into the fixed header, the remaining microseconds
        // into blockette #1001

        final int tick = (int) (frac / NANOSECEONDS_PER_TICK);
        final int usec = (int) Math.round(frac % NANOSECEONDS_PER_TICK / 1000.0);

        assert((tick >= 0) && (tick <= 9999)) : "Bad tick value (" + tick + ") for fixed header!";
        assert((usec >= -MICROSECONDS_PER_TICK / 2) && (usec <= MICROSECONDS_PER_TICK - 1)) : "Bad microsecond count ("
                + usec + ") for blockette #1001!";
        
        buffer.putShort(FixedHeader.TIME_YEAR.offset(), (short) year);
        buffer.putShort(FixedHeader.TIME_DAYOFYEAR.offset(), (short) doy);
        buffer.put(FixedHeader.TIME_HOUR.offset(), (byte) hour);
        buffer.put(FixedHeader.TIME_MINUTE.offset(), (byte) min);
        buffer.put(FixedHeader.TIME_SECOND.offset(), (byte) sec);
        buffer.putShort(FixedHeader.TIME_TICKS.offset(), (short) tick);
        final byte oldFlag = buffer.get(FixedHeader.ACTIVITY_FLAG.offset());
        final byte newFlag = (byte) (oldFlag & ~0x02);
        buffer.put(FixedHeader.ACTIVITY_FLAG.offset(), newFlag);
        buffer.putInt(FixedHeader.TICK_CORRECTION.offset(), correction);

        if (hasBlockette(1001))
        {
            buffer.put(findBlockette(1001, buffer.capacity()) + Blockette1001.TIME_MICROSECOND.offset(), (byte) usec);
        }
        else if ((usec != 0) && (injectBlockett1001()))
        {
            buffer.put(findBlockette(1001, buffer.capacity()) + Blockette1001.TIME_MICROSECOND.offset(), (byte) usec);
        }
        else if (usec != 0)
            throw new UnsupportedException(
                    "Failed to add a new blockette #1001 to the miniSEED record and hence cannot store start time with microsecond precision ('"
                            + time + "').");

        return this;
    }

	/**
	 * Acquires the time of the last sample in this miniSEED record.
	 * 
	 * @return the time of the last sample, the start time if there are no
	 *         samples, or 'null' if there is no start time.
	 * @see getStartTime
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
		else
		{
			return getTimeAt(getSampleCount() - 1);
		}
	}

	/**
	 * Acquires the encoding format used in this miniSEED record. If an
	 * encoding format byte is found that does not have a corresponding enum
	 * value, "null" is returned.
	 * 
	 * @return the encoding of this record's data
	 */
	public EncodingFormat getCodec()
	{
		final byte code = buffer.get(findBlockette(1000, buffer.capacity()) + Blockette1000.DATA_FORMAT.offset());
		for (final EncodingFormat codec : EncodingFormat.values())
		{
			if (codec.getCode() == code)
			{
				return codec;
			}
		}

		return null;
	}

	/**
	 * Sets the encoding format used in this miniSEED record (blockette 1000).
	 * 
	 * @param encoding
	 *            the encoding format to use for this record
	 * @return self
	 * @throws NullPointerException
	 *             if the encoding is 'null'.
	 */
	public Record setCodec(final EncodingFormat encoding)
	{
		if (encoding == null)
		{
			throw new NullPointerException("The given miniSEED encoding is 'null'!");

		}
		buffer.put(findBlockette(1000, buffer.capacity()) + Blockette1000.DATA_FORMAT.offset(), encoding.getCode());
		
		return this;
	}

	/**
	 * Acquires the number of samples in this miniSEED record.
	 * 
	 * @return the number of samples, as given by the fixed header field
	 *         "SAMPLE_COUNT".
	 */
	public int getSampleCount()
	{
		return (int) buffer.getShort(FixedHeader.SAMPLE_COUNT.offset());
	}

    Record setSampleCount(final int samples) throws IllegalArgumentException
    {
        if (samples < 0) throw new IllegalArgumentException("Negative number of samples.");

        buffer.putShort(FixedHeader.SAMPLE_COUNT.offset(), (short) samples);
        return this;
    }
	

	/**
	 * Acquires the period between two samples in this miniSEED record (in
	 * seconds). The value of blockette #100 is used if present and positive;
	 * otherwise it is calculated from the sample rate factor and multiplier
	 * in the fixed header.
	 * 
	 * @return the sample period in seconds
	 * @throws IntegrityException
	 *             if the factor or the multiplier in the fixed header is 0.
	 * @see getTimeAt(long)
	 */
	public double getSamplePeriod() throws IntegrityException
	{
		double samplePeriod = -1;
		if (hasBlockette(100))
		{
			final float rate = buffer.getFloat(findBlockette(100, buffer.capacity()) + Blockette100.SAMPLE_RATE.offset());
			if (rate != 0.0f)
			{
				samplePeriod = 1.0 / rate;
			}
			assert (samplePeriod >= 0.0) : "Sample period in blockette #100 is negative!";
		}
		if (samplePeriod <= 0.0)
		{
			final short factor = buffer.getShort(FixedHeader.SAMPLE_FACTOR.offset());
			final short multiplier = buffer.getShort(FixedHeader.SAMPLE_MULTIPLIER.offset());

			assert (factor != 0) : "Sample rate factor in fixed header is 0!";
			assert (multiplier != 0) : "Sample rate multiplier in fixed header is 0!";

			if ((factor > 0) && (multiplier == 1))
			{
				samplePeriod = 1.0 / factor;
			}
			else if ((factor > 0) && (multiplier > 0))
			{
				samplePeriod = 1.0 / ((double) factor * multiplier);
			}
			else if ((factor > 0) && (multiplier < 0))
			{
				samplePeriod = (-1.0 * multiplier / factor);
			}
			else if ((factor < 0) && (multiplier > 0))
			{
				samplePeriod = (-1.0 * factor / multiplier);
			}
			else if ((factor < 0) && (multiplier < 0))
			{
				samplePeriod = (double) factor * multiplier;
			}
			else
			{
				throw new IntegrityException("Invalid sampling rate definition. (factor=" + factor + ", multiplier="
						+ multiplier + ")");
			}
		}
		return samplePeriod;
	}

	/**
	 * Sets the period between two samples in this miniSEED record. The sample
	 * rate (or, for periods longer than one second, the negative period) is
	 * stored as integer factor (with multiplier 1) in the fixed header; the
	 * exact rate is stored in blockette #100, if present.
	 * 
	 * @param samplePeriod
	 *            number of seconds between two samples.
	 * @return self
	 */
	public Record setSamplePeriod(final double samplePeriod)
	{
		assert (samplePeriod > 0.0) : "Sample period must be positive!";
		final double rate = 1 / samplePeriod;
		final short sampleRate = (short) ((rate >= 1.0) ? Math.round(rate) : -Math.round(samplePeriod));
		buffer.putShort(FixedHeader.SAMPLE_FACTOR.offset(), sampleRate);
		buffer.putShort(FixedHeader.SAMPLE_MULTIPLIER.offset(), (short) 1);
		if (hasBlockette(100))
		{
			buffer.putFloat(findBlockette(100, buffer.capacity()) + Blockette100.SAMPLE_RATE.offset(), (float) rate);
		}
		
		return this;
	}

	/**
	 * Acquires the number of samples per second in this miniSEED record. The
	 * value of blockette #100 is used if present and positive; otherwise it is
	 * calculated from the sample rate factor and multiplier in the fixed
	 * header.
	 * 
	 * @return the number of samples per second
	 * @throws IntegrityException
	 *             if the factor or the multiplier in the fixed header is 0.
	 * @see getSamplePeriod
	 */
	public double getSampleRate() throws IntegrityException
	{
		double sampleRate = -1;
		if (hasBlockette(100))
		{
			sampleRate = buffer.getFloat(findBlockette(100, buffer.capacity()) + Blockette100.SAMPLE_RATE.offset());
			assert (sampleRate >= 0.0) : "Sample rate in blockette #100 is negative!";
		}
		if (sampleRate <= 0.0)
		{
			final short factor = buffer.getShort(FixedHeader.SAMPLE_FACTOR.offset());
			final short multiplier = buffer.getShort(FixedHeader.SAMPLE_MULTIPLIER.offset());
			
			assert (factor != 0) : "Sample rate factor in fixed header is 0!";
			assert (multiplier != 0) : "Sample rate multiplier in fixed header is 0!";

			if ((factor > 0) && (multiplier == 1))
			{
				sampleRate = (double) factor;
			}
			else if ((factor > 0) && (multiplier > 0))
			{
				sampleRate = (double) factor * multiplier;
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
				sampleRate = 1.0 / ((double) multiplier * factor);
			}
			else
			{
				throw new IntegrityException("Invalid sampling rate definition. (factor=" + factor + ", multiplier="
						+ multiplier + ")");
			}
		}
		return sampleRate;
	}

	/**
	 * Returns the time of the sample with the given index, relative to the
	 * start time of this record (index 0). The sample rate is taken from the
	 * factor and multiplier in the fixed header.
	 * 
	 * @param index
	 *            the sample index.
	 * @return the corresponding time stamp for the given sample.
	 * @throws IntegrityException
	 *             if the sample rate factor or multiplier in the fixed header
	 *             is 0.
	 * @see getSamplePeriod
	 */
	public TimeMoment getTimeAt(final long index) throws IntegrityException
	{

		final short factor = buffer.getShort(FixedHeader.SAMPLE_FACTOR.offset());
		final short multiplier = buffer.getShort(FixedHeader.SAMPLE_MULTIPLIER.offset());

		// offset of the sample from the start time

		TimeSpan offset;

		if ((factor > 0) && (multiplier == 1))
			offset = new TimeSpan.Builder().addSeconds((double) (index) / factor).build();
		else if ((factor > 0) && (multiplier > 0))
			offset = new TimeSpan.Builder().addSeconds((double) (index) / (factor * multiplier)).build();
		else if ((factor > 0) && (multiplier < 0))
			offset = new TimeSpan.Builder().addSeconds((double) (index) * (-multiplier) / factor).build();
		else if ((factor < 0) && (multiplier > 0))
			offset = new TimeSpan.Builder().addSeconds((double) (index) * (-factor) / multiplier).build();
		else if ((factor < 0) && (multiplier < 0))
			offset = new TimeSpan.Builder().addSeconds((double) (index) * factor * multiplier).build();
		else
			throw new IntegrityException("The 'sample factor' and / or 'sample multiplier' are 0, which is undefined. "
					+ "Cannot determine the sample rate of this miniSEED record.");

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
	 * Returns the index of the last sample before a given time.
	 * 
	 * @param time
	 *            the time reference point
	 * @param including
	 *            'true' if a sample matching the given time exactly shall be
	 *            returned (otherwise the index of the sample before is
	 *            returned).
	 * @return the index of the last sample before the given time.
	 * @throws IntegrityException
	 *             if the sample rate information in the miniSEED header is
	 *             invalid.
	 * @throws IndexOutOfBoundsException
	 *             if the index cannot be represented by a 'long'.
	 */
	public long getLastIndexBefore(final TimeMoment time, final boolean including)
	{
		assert (time != null) : "Argument 'time' must not be null.";
		double index = TimeSpan.diff(time, getStartTime()).divide(
				new TimeSpan.Builder().addSeconds(getSamplePeriod()).build());
		if ((index > Long.MAX_VALUE) || (index < Long.MIN_VALUE))
		{
			throw new IndexOutOfBoundsException("Index of the next sample before time " + time + " is #" + index
					+ ", which cannot be represented by a 'long' variable!");
		}
		if (getStartTime().before(time))
		{
			if (including || (index != Math.floor(index)))
			{
				return Math.round(Math.floor(index));
			}
			else
				return Math.round(Math.floor(index)) - 1;
		}
		else
		{
			// the time lies before the start time

			if (including || (index != Math.floor(index)))
			{
				return Math.round(Math.floor(-index));
			}
			else
			{
				return Math.round(Math.floor(-index)) - 1;
			}
		}
	}

	/**
	 * Returns the index of the first sample after a given time.
	 * 
	 * @param time
	 *            the time reference point
	 * @param including
	 *            'true' if a sample matching the given time exactly shall be
	 *            returned (otherwise the index of the sample after it is
	 *            returned).
	 * @return the index of the first sample after the given time.
	 * @throws IntegrityException
	 *             if the sample rate information in the miniSEED header is
	 *             invalid.
	 * @throws IndexOutOfBoundsException
	 *             if the index cannot be represented by a 'long'.
	 */
	public long getFirstIndexAfter(final TimeMoment time, final boolean including)
	{
		assert (time != null) : "Argument 'time' must not be null.";
		double index = TimeSpan.diff(time, getStartTime()).divide(
				new TimeSpan.Builder().addSeconds(getSamplePeriod()).build());
		if ((index > Long.MAX_VALUE) || (index < Long.MIN_VALUE))
		{
			throw new IndexOutOfBoundsException("Index of the next sample after time " + time + " is #" + index
					+ ", which cannot be represented by a 'long' variable!");
		}
		if (getStartTime().before(time))
		{
			if (including || (index != Math.ceil(index)))
				return Math.round(Math.ceil(index));
			else
				return Math.round(Math.ceil(index)) + 1;
		}
		else
		{
			// the time lies before the start time
			
			if (including || index != Math.ceil(index))
				return Math.round(Math.ceil(-index));
			else
				return Math.round(Math.ceil(-index)) + 1;
		}
	}

	/**
	 * Acquires the index of the sample closest to the given point in time.
	 * 
	 * @param time
	 *            the time reference point
	 * @return the index of the closest sample around the given time.
	 * @throws IntegrityException
	 *             if the sample rate information in the miniSEED header is
	 *             invalid.
	 * @throws IndexOutOfBoundsException
	 *             if the index cannot be represented by a 'long'.
	 */
	public long getClosestIndex(final TimeMoment time)
	{
		assert (time != null) : "Argument 'time' must not be null.";
		double index = TimeSpan.diff(time, getStartTime()).divide(
				new TimeSpan.Builder().addSeconds(getSamplePeriod()).build());
		if ((index > Long.MAX_VALUE) || (index < Long.MIN_VALUE))
		{
			throw new IndexOutOfBoundsException("Index of the sample closest to time " + time + " is #" + index
					+ ", which cannot be represented by a 'long' variable!");
		}
		if (getStartTime().before(time))
		{
			return Math.round(index);
		}
		else
		{
			// the time lies before the start time
			
			return Math.round(-index);
		}
	}

	/**
	 * Acquires the byte order (endianness) of this miniSEED record as given in
	 * blockette 1000.
	 * 
	 * @return ByteOrder.BIG_ENDIAN or ByteOrder.LITTLE_ENDIAN, or the byte
	 *         order of the buffer if there is no blockette 1000.
	 * @throws IntegrityException
	 *             if blockette #1000 has an unknown value for "byte order".
	 */
	public ByteOrder getByteOrder() throws IntegrityException
	{
		if (hasBlockette(1000))
		{
			final byte flag = buffer.get(findBlockette(1000, buffer.capacity()) + Blockette1000.BYTE_ORDER.offset());
			if (flag == (byte) 1)
				return ByteOrder.BIG_ENDIAN;
			else if (flag == (byte) 0)
				return ByteOrder.LITTLE_ENDIAN;
			else
			{
				throw new IntegrityException("Illegal \"byte order\" flag (" + flag
						+ "). Only 1 (big endian) and 0 (little endian) are allowed.");
			}
		}
		else
		{
			// no #1000 -- use the byte order of the buffer
			
			return buffer.order();
		}
	}

	/**
	 * Acquires the byte order (endianness) of this miniSEED record.
	 * 
	 * @return human-readable textual description of the byte order, i.e.
	 *         "little endian" or "big endian".
	 */
	public String getByteOrderString()
	{
		try
		{
			final ByteOrder order = getByteOrder();
			if (order.equals(ByteOrder.LITTLE_ENDIAN))
				return "little endian";
			else if (order.equals(ByteOrder.BIG_ENDIAN))
				return "big endian";
			else
				return "UNKNOWN BYTE ORDER";
		}
		catch (final IntegrityException e)
		{
			return "ILLEGAL BYTE ORDER";
		}
	}

	/**
	 * Sets the byte order (endianness) of this miniSEED record in blockette
	 * 1000 and in the underlying buffer.
	 * 
	 * @param byteOrder
	 *            ByteOrder.BIG_ENDIAN or ByteOrder.LITTLE_ENDIAN
	 * @throws IllegalArgumentException
	 *             if an unknown or 'null' byte-order is given.
	 */
	private void setByteOrder(final ByteOrder byteOrder) throws IllegalArgumentException
	{
		if (byteOrder == ByteOrder.BIG_ENDIAN)
			buffer.put(findBlockette(1000, buffer.capacity()) + Blockette1000.BYTE_ORDER.offset(), (byte) 1);
		else if (byteOrder == ByteOrder.LITTLE_ENDIAN)
			buffer.put(findBlockette(1000, buffer.capacity()) + Blockette1000.BYTE_ORDER.offset(), (byte) 0);
		else
		{
			throw new IllegalArgumentException("Unknown byte order (" + byteOrder + "). Only "
					+ ByteOrder.BIG_ENDIAN + " and " + ByteOrder.LITTLE_ENDIAN
					+ " are allowed.");
		}
		buffer.order(byteOrder);
	}

	/**
	 * Checks the byte order of the header fields by means of the recording
	 * year and swaps the bytes of the header fields if needed.
	 */
	private void fixByteOrder()
	{
		short swappedYear;
		final short originalYear = buffer.getShort(FixedHeader.TIME_YEAR.offset());

		// local constant
		final int MIN_YEAR = 1900;
		final int MAX_YEAR = 2055;

		// a plausible year means the byte order is right
		
		if (((originalYear >= MIN_YEAR) && (originalYear <= MAX_YEAR)) || originalYear == 0)
		{
			return;
		}
		else
		{
			swappedYear = Short.reverseBytes(originalYear);
			if (((swappedYear >= MIN_YEAR) && (swappedYear <= MAX_YEAR)) || swappedYear == 0)
			{
				IOUtils.swapShort(buffer.array(), FixedHeader.TIME_YEAR.offset());
				IOUtils.swapShort(buffer.array(), FixedHeader.TIME_DAYOFYEAR.offset());
				IOUtils.swapShort(buffer.array(), FixedHeader.TIME_TICKS.offset());
				IOUtils.swapShort(buffer.array(), FixedHeader.SAMPLE_COUNT.offset());
				IOUtils.swapShort(buffer.array(), FixedHeader.SAMPLE_FACTOR.offset());
				IOUtils.swapShort(buffer.array(), FixedHeader.SAMPLE_MULTIPLIER.offset());
				IOUtils.swapInt(buffer.array(), FixedHeader.TICK_CORRECTION.offset());
				IOUtils.swapShort(buffer.array(), FixedHeader.BEGIN_DATA.offset());
				IOUtils.swapShort(buffer.array(), FixedHeader.BEGIN_BLOCKETTE.offset());
				int beginBlockette = buffer.getShort(FixedHeader.BEGIN_BLOCKETTE.offset());
				while (beginBlockette > 0)
				{
					// swap the common blockette fields and the sample rate of #100

					IOUtils.swapShort(buffer.array(), beginBlockette + DataBlockette.BLOCKETTE_ID.offset());
					IOUtils.swapShort(buffer.array(), beginBlockette + DataBlockette.NEXT_BLOCKETTE.offset());
					final int blocketteId = (int) buffer.getShort(beginBlockette + DataBlockette.BLOCKETTE_ID.offset());
					switch (blocketteId)
					{
					case 100:
						IOUtils.swapInt(buffer.array(), beginBlockette + Blockette100.SAMPLE_RATE.offset());
						break;
					}
					beginBlockette = buffer.getShort(beginBlockette + DataBlockette.NEXT_BLOCKETTE.offset());
				}
				return ;
			}
			else
			{
				throw new IntegrityException("Strange recording year in miniSEED record (" + originalYear
						+ "). Expected something between " + MIN_YEAR + " and " + MAX_YEAR + ".");
			}
		}
	}

	/**
	 * Gives the location of the begin of the data. If the fixed header value
	 * is 0 or negative, 64 is returned.
	 * 
	 * @return the begin of the data
	 */
	private int getBeginOfData()
	{
		final int begin = buffer.getShort(FixedHeader.BEGIN_DATA.offset());
		if (begin <= 0)
		{
			return 64;
		}
		else
		{
			return begin;
		}
	}

	/**
	 * Gets all sampled values of this record as a new array.
	 * 
	 * @return the decoded samples
	 */
	public double[] sampleArray()
	{
		return sampleArray(null, 0, 0, getSampleCount());
	}

	/**
	 * Decodes the samples of this record and copies a part of them into an
	 * array.
	 * 
	 * @param dest
	 *            the array into which the values will be written, or 'null'
	 *            to get a new array
	 * @param destPos
	 *            the first element of the "dest" region to be written.
	 * @param srcPos
	 *            index of the first sample to obtain. This must be greater than
	 *            or equal to zero.
	 * @param length
	 *            the number of samples to copy.
	 * @return the given array "dest" or a new array if "dest" was 'null'.
	 * @throws UnsupportedException
	 *             if the data encoding is unknown or unsupported.
	 * @throws IntegrityException
	 *             if the number of decoded samples differs from the number of
	 *             samples given in the fixed header.
	 * @see injectData
	 */
	public double[] sampleArray(double[] dest, final int destPos, final int srcPos, final int length) throws IllegalArgumentException,
			UnsupportedException, IntegrityException
	{
		assert (length >= 0) : "Cannot obtain a negative number of values.";
		assert (srcPos >= 0) : "Index of first sample to decode must be positive.";
		assert (srcPos + length <= getSampleCount()) : "There are not enough samples in the record.";

		final double[] allSamples = new double[getSampleCount()];
		final EncodingFormat format = getCodec();

		// check for "unknown" codec!
		
		if (format == null)
			throw new UnsupportedException("Data encoding format #"
					+ buffer.get(findBlockette(1000, buffer.capacity()) + Blockette1000.DATA_FORMAT.offset())
					+ " is unknown! "
					+ "Currently, only 'Steim-1', 'Steim-2', '32 bit plain integer', 'IEEE float' "
					+ "and 'IEEE double floating point' are supported.");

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
			throw new UnsupportedException("Unsupported data encoding (format #" + format
					+ "). Currently, only 'Steim-1', 'Steim-2', '32 bit plain integer', 'IEEE float' "
					+ "and 'IEEE double floating point' are supported.");
		}
		final int count = codec.decodeSamples(buffer, getBeginOfData(), allSamples, 0, allSamples.length);
		if (count != allSamples.length)
			throw new IntegrityException("Decoded " + count + " values but expected " + length + " samples!");
		if (dest == null)
		{
			if ((destPos == 0) && (length == allSamples.length))
				return allSamples;
			else
			{
				dest = new double[destPos + length];
				System.arraycopy(allSamples, srcPos, dest, destPos, length);
			}
		}
		else
			System.arraycopy(allSamples, srcPos, dest, destPos, length);
		return dest;
	}

	/**
	 * Injects all samples from the given position on into this miniSEED
	 * record, encoded with the current data codec.
	 * 
	 * @param src
	 *            the source array
	 * @param srcPos
	 *            index of the first of the samples in src that shall be placed
	 *            in the data
	 * @param bias
	 *            offset passed to the codec
	 * @return the number of samples that could be injected into the data
	 *         section of this miniSEED record
	 * @throws UnsupportedException
	 *             if the data encoding is unknown or unsupported.
	 * @see sampleArray
	 */
	public int injectData(final double[] src, final int srcPos, final double bias)
			throws UnsupportedException
	{
		return injectData(src, srcPos, src.length - srcPos, bias);
	}

	/**
	 * Injects samples into this miniSEED record, encoded with the current data
	 * codec. The number of samples in the fixed header is updated.
	 * 
	 * @param src
	 *            the source array
	 * @param srcPos
	 *            index of the first of the samples in src that shall be placed
	 *            in the data
	 * @param maxLength
	 *            the maximum number of samples to inject. If
	 *            src.length < (srcPos+maxLength), then an
	 *            IllegalArgumentException is thrown.
	 * @param bias
	 *            offset passed to the codec
	 * @return the number of samples that could be injected into the data
	 *         section of this miniSEED record
	 * @throws UnsupportedException
	 *             if the data encoding is unknown or unsupported.
	 * @see sampleArray
	 */
	public int injectData(final double[] src, final int srcPos, final int maxLength, final double bias)
			throws UnsupportedException
	{
		final EncodingFormat format = getCodec();

		if (src.length < srcPos + maxLength)
			throw new IllegalArgumentException("There are not enough samples in the array!");
		if (format == null)
			throw new UnsupportedException("Data encoding format #"
					+ buffer.get(findBlockette(1000, buffer.capacity()) + Blockette1000.DATA_FORMAT.offset())
					+ " is unknown! "
					+ "Currently, only 'Steim-1', 'Steim-2', '32 bit plain integer', 'IEEE float' "
					+ "and 'IEEE double floating point' are supported.");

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
			throw new UnsupportedException("Unsupported data encoding (format #" + format
					+ "). Currently, only 'Steim-1', 'Steim-2', '32 bit plain integer', 'IEEE float' "
					+ "and 'IEEE double floating point' are supported.");
		}
		final int count = codec.encodeSamples(src, srcPos, buffer, getBeginOfData(), maxLength, bias);
		setSampleCount(count);
		return count;
	}

	/**
	 * Removes all samples from this miniSEED record and clears all data space.
	 * The rest of the miniSEED header and the blockette chain remain untouched.
	 */
	protected void clearData()
	{
		for (int i = getBeginOfData(); i < size(); i++)
			buffer.put(i, (byte) 0);
		setSampleCount(0);
	}

	/**
	 * Obtains the first data value of this record.
	 * 
	 * @return the first sample.
	 * @throws UnsupportedException
	 *             if the data encoding is unknown or unsupported.
	 */
	public double firstDataValue()
	{
		final EncodingFormat format = getCodec();

		if (format == null)
			throw new UnsupportedException("Data encoding format #"
					+ buffer.get(findBlockette(1000, buffer.capacity()) + Blockette1000.DATA_FORMAT.offset())
					+ " is unknown! "
					+ "Currently, only 'Steim-1', 'Steim-2', '32 bit plain integer', 'IEEE float' and 'IEEE double floating point' are supported.");

		MiniseedCodec codec;

		// Check whether the data encoding is supported by this tool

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
					+ "Currently, only 'Steim-1', 'Steim-2', '32 bit plain integer', 'IEEE float' "
					+ "and 'IEEE double floating point' are supported.");
		}
		return codec.getFirstSample(buffer, getBeginOfData());
	}

	/**
	 * Obtains the last data value of this record.
	 * 
	 * @return the last sample.
	 * @throws UnsupportedException
	 *             if the data encoding is unknown or unsupported.
	 */
	public double lastDataValue()
	{
		final EncodingFormat format = getCodec();

		// Check whether the data encoding is supported by this tool

		if (format == null)
		{
			throw new UnsupportedException("Data encoding format #"
					+ buffer.get(findBlockette(1000, buffer.capacity()) + Blockette1000.DATA_FORMAT.offset())
					+ " is unknown! "
					+ "Currently, only 'Steim-1', 'Steim-2', '32 bit plain integer', 'IEEE float' and 'IEEE double floating point' are supported.");
		}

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
					+ "Currently, only 'Steim-1', 'Steim-2', '32 bit plain integer', 'IEEE float' "
					+ "and 'IEEE double floating point' are supported.");
		}

		return codec.getLastSample(buffer, getBeginOfData(), getSampleCount());
	}

	/**
	 * Acquires the activity flags of the fixed header.
	 * 
	 * @return the value of the activity flags (0 to 255).
	 * @see getActivityInfo
	 */
	public int getActivityFlag()
	{
		return 0xff & (int) buffer.get(FixedHeader.ACTIVITY_FLAG.offset());
	}

	/**
	 * Acquires a description of the activity flags and the time correction.
	 * 
	 * @return the hexadecimal value of the activity flags, followed by a list
	 *         of the meanings of the set bits.
	 */
	public String getActivityInfo()
	{
		final int flag = getActivityFlag();
		final int tickCorrection = buffer.getInt(FixedHeader.TICK_CORRECTION.offset());
		if ((flag == 0) && (tickCorrection == 0))
		{
			return "0x" + StringUtils.toHexString(flag, 2);
		}
		else
		{
			final StringBuilder info = new StringBuilder();

			appendBitMaskInfo(info, flag, 0x01, "calibration signals present");
			if (tickCorrection != 0)
			{
				if (info.length() > 0)
				{
					info.append(", ");
				}
				if ((flag & 0x02) == 0x02)
				{
					info.append("time correction of " + ((double) tickCorrection / 10000) + " seconds was applied");
				}
				else
				{
					info.append("time correction of " + ((double) tickCorrection / 10000)
							+ " seconds was not yet applied");
				}
			}
			else
			{
				appendBitMaskInfo(info, flag, 0x02, "time correction was applied");
			}
			appendBitMaskInfo(info, flag, 0x04, "beginning of an event, station trigger");
			appendBitMaskInfo(info, flag, 0x08, "end of the event, station de-triggers");
			appendBitMaskInfo(info, flag, 0x10, "a positive leap second happened during this record");
			appendBitMaskInfo(info, flag, 0x20, "a negative leap second happened during this record");
			appendBitMaskInfo(info, flag, 0x40, "event in progress");

			return "0x" + StringUtils.toHexString(flag, 2) + " (" + info.toString() + ")";
		}
	}

	/**
	 * Acquires the I/O and clock flags in the fixed header of the miniSEED
	 * record.
	 * 
	 * @return the value of the I/O and clock flags (0 to 255).
	 * @see getIoAndClockInfo()
	 */
	public int getIoAndClockFlag()
	{
		return 0xff & (int) buffer.get(FixedHeader.IO_AND_CLOCK_FLAG.offset());
	}

	/**
	 * Acquires a description of the I/O and clock flags.
	 * 
	 * @return the hexadecimal value of the flags, followed by a list of the
	 *         meanings of the set bits.
	 */
	public String getIoAndClockInfo()
	{
		final int flag = getIoAndClockFlag();

		if (flag == 0)
		{
			return "0x" + StringUtils.toHexString(flag, 2);
		}
		else
		{
			final StringBuilder info = new StringBuilder();

			appendBitMaskInfo(info, flag, 0x01, "station volume parity error");
			appendBitMaskInfo(info, flag, 0x02, "long record read");
			appendBitMaskInfo(info, flag, 0x04, "short record read");
			appendBitMaskInfo(info, flag, 0x08, "start of time series");
			appendBitMaskInfo(info, flag, 0x10, "end of time series");
			appendBitMaskInfo(info, flag, 0x20, "clock locked");

			return "0x" + StringUtils.toHexString(flag, 2) + " (" + info.toString() + ")";
		}
	}

	/**
	 * Acquires the data quality flags.
	 * 
	 * @return the value of the data quality flags (0 to 255).
	 */
	public int getDataQualityFlag()
	{
		return 0xff & (int) buffer.get(FixedHeader.DATA_QUALITY_FLAG.offset());
	}

	/**
	 * Acquires a description of the data quality flags.
	 * 
	 * @return the hexadecimal value of the flags, followed by a list of the
	 *         meanings of the set bits.
	 */
	public String getDataQualityInfo()
	{
		final int flag = getDataQualityFlag();
		if (flag == 0)
		{
			return "0x" + StringUtils.toHexString(flag, 2);
		}
		else
		{
			final StringBuilder info = new StringBuilder();

			appendBitMaskInfo(info, flag, 0x01, "amplifier saturation detected");
			appendBitMaskInfo(info, flag, 0x02, "digitizer clipping detected");
			appendBitMaskInfo(info, flag, 0x04, "spikes detected");
			appendBitMaskInfo(info, flag, 0x08, "glitches detected");
			appendBitMaskInfo(info, flag, 0x10, "missing/padded data present");
			appendBitMaskInfo(info, flag, 0x20, "telemetry synchronization error");
			appendBitMaskInfo(info, flag, 0x40, "digital filter may be charging");
			appendBitMaskInfo(info, flag, 0x80, "questionable time tag");

			return "0x" + StringUtils.toHexString(flag, 2) + " (" + info.toString() + ")";
		}
	}

	/**
	 * Acquires the timing quality content of blockette 1001.
	 * 
	 * @return the timing quality from blockette 1001, or "-1" if blockette 1001
	 *         is not present.
	 * @see getTimingQualityInfo()
	 */
	public int getTimingQualityValue()
	{
		if (hasBlockette(1001))
		{
			final byte quality = buffer.get(findBlockette(1001, buffer.capacity())
					+ Blockette1001.TIMING_QUALITY.offset());

			return (0xff & (int) quality);
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Acquires the timing quality content of blockette 1001.
	 * 
	 * @return the timing quality of blockette 1001, or "N/A" if the blockette
	 *         is not present.
	 */
	public String getTimingQualityInfo()
	{
		if (hasBlockette(1001))
		{
			final byte quality = buffer.get(findBlockette(1001, buffer.capacity())
					+ Blockette1001.TIMING_QUALITY.offset());

			return String.valueOf(0xff & (int) quality);
		}
		else
		{
			return "N/A";
		}
	}

}
