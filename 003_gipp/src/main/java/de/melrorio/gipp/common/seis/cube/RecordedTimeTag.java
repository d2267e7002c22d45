package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.geo.LatLonPoint;
import de.melrorio.gipp.common.string.StringUtils;
import de.melrorio.gipp.common.time.ExpiredLeapSecondInfoException;
import de.melrorio.gipp.common.time.InvalidLeapSecondInfoException;
import de.melrorio.gipp.common.time.LeapSecondInfo;
import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.io.File;
import java.io.Serializable;
import java.util.logging.Logger;

/**
 * Contains time information according to a recorded cube file.
 */
public class RecordedTimeTag extends BlockTag implements TimeTag, Serializable {

	/**
	 * Must change together with incompatible changes to the serialized fields.
	 */
	private static final long serialVersionUID = 2L;

	private final static transient Logger log = Logger.getLogger(RecordedTimeTag.class.getName());

	/**
	 * A time tag earlier than this is regarded invalid.
	 */
	private static final TimeMoment FIRST_VALID_TIME = new TimeMoment.Builder().date(2008, 1, 1).build();

	/**
	 * A time tag later than this is regarded invalid.
	 */
	private static final TimeMoment LAST_VALID_TIME = TimeSpan.add(TimeMoment.now(), new TimeSpan.Builder().addDays(1000).build());

	/**
	 * Samples with a delay below this span are regarded as recorded during the PPS signal and are ignored.
	 */
	private static TimeSpan MINIMUM_DELAY = new TimeSpan.Builder().addMicroSeconds(10).build();

	/**
	 * Compared by identity in newTag: only this exact instance skips the minimum-delay check. Any
	 * other block with a delay below 10 µs makes newTag return null, including another all-zero
	 * block.
	 */
	public static DelayBlock DUMMY_ZERO_DELAY_BLOCK = new DelayBlock(new int[] { 0, 0 });

	/**
	 * The sample time instant.
	 */
	private final TimeMoment time;

	/**
	 * The geographic position taken from the TAIP block. Can be {@code null}.
	 */
	private final LatLonPoint position;

	/**
	 * The elevation taken from the TAIP block. Can be {@code null} even if a valid {@link #time()} is available.
	 */
	private final Double elevation;

	/**
	 * Creates a time tag from the information of one or more (recorded) blocks.
	 * 
	 * @param sampleIndex The index of the block tag.
	 * @param cubeFile The file containing the tag and the timing blocks.
	 * @param fileOffset The byte offset of the tag (beginning of tagged block).
	 * @param taipBlock The valid GPS timing block (TAIP block).
	 * @param delayBlock A time delay block.
	 * @param filterDelay The delay caused by a filter chain that is logically "before" the time tag. Can be all zeros.
	 * @return {@code null} if the tag is ignored.
	 */
	public static RecordedTimeTag newTag(long sampleIndex, File cubeFile, long fileOffset, TaipBlock taipBlock, DelayBlock delayBlock,
			final TimeSpan filterDelay) {

		// Preliminary checks

		if (fileOffset < 0 || sampleIndex < 0)
			return null;
		// Missing inputs give null, the same result as an ignored tag, rather than an exception.
		if (taipBlock == null || delayBlock == null || filterDelay == null)
			return null;

		TimeMoment taggedTime = null;

		try {
			// isUpToDate() is a Boolean with three states. Null means the fix age is unknown,
			// false means the fix is stale, and true lets parsing proceed.
			if (taipBlock.isUpToDate() == null) {

				log.fine("Time tag (file '" + cubeFile.getName() + "', offset 0x" + StringUtils.toHexString(fileOffset, 8) + ", sample #" + sampleIndex
						+ ") ignored! Age of GPS fix is unknown!");
				return null;
			}
			else if (taipBlock.isUpToDate() == false) {

				log.fine("Time tag (file '" + cubeFile.getName() + "', offset 0x" + StringUtils.toHexString(fileOffset, 8) + ", sample #" + sampleIndex
						+ ") ignored! GPS fix is older than 10 seconds!");
				return null;
			}
			else {

				// -- Ignore samples recorded during the PPS signal (delay
				// below the minimum)

				if (delayBlock != DUMMY_ZERO_DELAY_BLOCK && delayBlock.getDelay().compareTo(MINIMUM_DELAY) == -1) {

					log.fine("Time tag (file '" + cubeFile.getName() + "', offset 0x" + StringUtils.toHexString(fileOffset, 8) + ", sample #" + sampleIndex
							+ ") ignored! Sample was recorded during PPS signal.");
					return null;
				}

				// The TAIP time is GPS time, and subtracting the GPS-UTC offset gives UTC.
				// Example: with an offset of 18 s, a GPS time of 12:00:18 becomes 12:00:00 UTC.
				final TimeMoment gpsTime = TimeMoment.parse(taipBlock.getGpsDateTimeInfo());

				// -- Get GPS-UTC offset in seconds

				final int offset = LeapSecondInfo.getGpsUtcOffset(taipBlock.getGpsDateTimeInfo());

				final TimeMoment utcTime = TimeSpan.subtract(gpsTime, TimeSpan.SECOND.multiply(offset));

				// -- Add lag time but subtract filter-group delay at the end.

				final TimeMoment adjustedTagTime = TimeSpan.add(utcTime, delayBlock.getDelay());

				// Tag time = UTC + recorded delay − filter delay. Example: a 250 µs delay and a 1
				// ms filter delay give a time 0.75 ms before the UTC instant.
				taggedTime = TimeSpan.subtract(adjustedTagTime, filterDelay);
			}
		}
		catch (IntegrityException e) {

			log.warning("Time tag (file '" + cubeFile.getName() + "', offset 0x" + StringUtils.toHexString(fileOffset, 8) + ", sample #" + sampleIndex
					+ ") ignored! Failed to parse (TAIP) message ('" + StringUtils.escapeControlCodes(taipBlock.toString()) + "').");
			return null;
		}
		catch (InvalidLeapSecondInfoException e) {

			log.warning("Time tag (file '" + cubeFile.getName() + "', offset 0x" + StringUtils.toHexString(fileOffset, 8) + ", sample #" + sampleIndex
					+ ") ignored! Leap second is invalid or missing!");
			return null;
		}
		catch (ExpiredLeapSecondInfoException e) {

			log.warning("Time tag (file '" + cubeFile.getName() + "', offset 0x" + StringUtils.toHexString(fileOffset, 8) + ", sample #" + sampleIndex
					+ ") ignored! Used leap second table does not provide information for '" + taipBlock.getGpsDateTimeInfo() + "'.");
			return null;
		}
		catch (TimeException e) {

			log.warning("Time tag (file '" + cubeFile.getName() + "', offset 0x" + StringUtils.toHexString(fileOffset, 8) + ", sample #" + sampleIndex
					+ ") ignored! Failed to parse (TAIP) time information ('" + taipBlock.getGpsDateTimeInfo() + "').");
			return null;
		}

		// -- Block sanity checks --------------------- //

		if (taggedTime.before(FIRST_VALID_TIME) || taggedTime.after(LAST_VALID_TIME)) {

			// LAST_VALID_TIME was fixed when the class was initialized, as 1000 days after that
			// moment, not after this call.
			log.warning("Time tag (file '" + cubeFile.getName() + "', offset 0x" + StringUtils.toHexString(fileOffset, 8) + ", sample #" + sampleIndex
					+ ") ignored! A time of '" + taggedTime.toDateTimeString() + "' is outside the valid range.");
			return null;
		}

		LatLonPoint location = null;
		Double height = null;

		try {

			// Optional: the position can fail to parse without invalidating the time.
			location = taipBlock.getPosition();
			height = taipBlock.getElevation();
		}
		catch (IntegrityException e) {
			log.warning("Failed to parse geographic position from TAIP message (" + StringUtils.escapeControlCodes(taipBlock.toString())
					+ ") for time tag (file '" + cubeFile.getName() + "', offset 0x" + StringUtils.toHexString(fileOffset, 8) + ", sample #" + sampleIndex
					+ "). Time information however, is OK!");
			// Both are cleared, so a parsed position is dropped too if only the elevation fails.
			location = null;
			height = null;
		}

		return new RecordedTimeTag(sampleIndex, cubeFile, fileOffset, taggedTime, location, height);
	}

	/**
	 * Creates a time tag from a text-file-like string. <p> Allowed input formats are: <br>
	 * {@code blockIndex time} <br>
	 * 6 or 7 whitespace separated columns with the block index in the first, the microseconds in the fifth and the full-second time in the sixth column. <br>
	 * The returned instance refers to a dummy file with offset zero and has no position or elevation.<br>
	 * Lines beginning with "#" are regarded as comments and ignored. Leading and trailing whitespace and inline comments (separated by {@code '#'}) including the comment
	 * identifier symbol itself are removed.<br>
	 * 
	 * @param line The text line to parse.
	 * @return {@code null} in case the line is empty, begins with an "#" indicating a comment, or cannot be parsed.
	 */
	public static RecordedTimeTag newTagFromString(final String line) {

		final File dummyFile = new File("dummy.cube");
		final long dummyOffset = 0;
		final LatLonPoint dummyPosition = null;
		final Double dummyElevtion = null;
		
		try {

			// line must not be null. Only TimeException and NumberFormatException are caught
			// below.
			String textLine = line.trim();

			if (textLine.length() == 0)
				return null; // Ignore empty lines.

			// Everything from the first '#' on is a comment, so data columns cannot contain '#'.
			int commentPos = textLine.indexOf('#');
			if (commentPos == 0)
				return null; // Ignore full-line comments

			if (commentPos > 0)
				textLine = textLine.substring(0, commentPos); // Remove inline-comments

			// Splits on runs of whitespace. The trim above keeps the first column non-empty.
			String[] column = textLine.split("\\s+");

			long tagIndex = -1;
			TimeMoment tagTime = null;

			switch (column.length) {

			case 2:
				tagIndex = Long.parseLong(column[0]);
				tagTime = TimeMoment.parse(column[1]);
				return new RecordedTimeTag(tagIndex, dummyFile, dummyOffset, tagTime, dummyPosition, dummyElevtion);

			case 6:
			// Columns 5 and 6 (indices 4 and 5) hold microseconds and the full-second time; a
			// seventh column is ignored. Example: full seconds plus 250000 µs gives a time 0.25 s
			// later.
			case 7: // Intentional fall through
				tagIndex = Long.parseLong(column[0]);
				final TimeMoment fullSeconds = TimeMoment.parse(column[5]);
				final long microSeconds = Long.parseLong(column[4]);
				tagTime = TimeSpan.add(fullSeconds, TimeSpan.MICROSECOND.multiply(microSeconds));
				return new RecordedTimeTag(tagIndex, dummyFile, dummyOffset, tagTime, dummyPosition, dummyElevtion);

			default:
				log.warning("Unknown input format. Expected 2, 6 or 7 columns but got '" + line + "'");
				return null;
			}
		}
		catch (TimeException e) {
			log.warning("Time tag ignored! Could not parse time ('" + line + "').");
		}
		catch (NumberFormatException e) {
			log.warning("Time tag ignored! Could not parse sample index ('" + line + "').");
		}
		// Reached only after a caught parse failure; every other path returns inside the switch.
		return null;
	}

	/**
	 * 
	 * Constructor for the public factory methods.
	 * 
	 * @param number The block tag number.
	 * @param file The file containing the tag.
	 * @param offset The byte offset of the tag.
	 * @param time {@link #time}
	 * @param position {@link #position}
	 * @param elevation {@link #elevation}
	 */
	private RecordedTimeTag(long number, File file, long offset, TimeMoment time, LatLonPoint position, Double elevation) {
		super(number, file, offset);
		// Checked only when assertions are enabled; time() relies on a non-null time.
		assert (time != null);
		this.time = time;
		this.position = position;
		this.elevation = elevation;
	}

	@Override
	public String toString() {
		return super.toString() + " at " + time().toString();
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals(). Both must change together so that equal tags hash
		// alike.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((this.time == null) ? 0 : this.time.hashCode());
		result = prime * result + ((this.position == null) ? 0 : this.position.hashCode());
		result = prime * result + ((this.elevation == null) ? 0 : this.elevation.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Tags that BlockTag.equals considers equal still differ when time, position or elevation
		// differ.
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof RecordedTimeTag))
			return false;
		final RecordedTimeTag other = (RecordedTimeTag) obj;
		if (this.time == null) {
			if (other.time != null)
				return false;
		}
		else if (!this.time.equals(other.time))
			return false;
		if (this.position == null) {
			if (other.position != null)
				return false;
		}
		else if (!this.position.equals(other.position))
			return false;
		if (this.elevation == null) {
			if (other.elevation != null)
				return false;
		}
		else if (!this.elevation.equals(other.elevation))
			return false;
		return true;
	}

	public TimeMoment time() {
		assert (this.time != null) : "The time tag contains no time information!";
		return this.time;
	}

	public LatLonPoint position() {
		return this.position;
	}

	public Double elevation() {
		return this.elevation;
	}
}
