package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.geo.LatLonPoint;
import de.melrorio.gipp.common.string.StringUtils;
import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.io.File;
import java.io.Serializable;
import java.util.logging.Logger;

/**
 * This class represents a time tag placed a recorded time sample within a data
 * cube file.
 */
public class RecordedTimeTag extends BlockTag implements TimeTag, Serializable {

	private static final long serialVersionUID = 4L;

	private static final Logger log = Logger.getLogger(RecordedTimeTag.class
			.getName());

	/**
	 * Time tags earlier than this moment are rejected in newTag.
	 */
	private static final TimeMoment FIRST_VALID_TIME = new TimeMoment.Builder()
			.date(2005, 1, 1).build();
	/**
	 * Evaluated once when the class loads, as the load time plus 1000 days. The upper bound stays
	 * fixed for the life of the JVM and does not move with the clock.
	 */
	private static final TimeMoment LAST_VALID_TIME = TimeSpan.add(
			TimeMoment.now(),
			new TimeSpan.Builder().addDays(1000L).build());

	/**
	 * A sample whose DELAY-block delay is below 10 µs is treated as recorded while the PPS signal
	 * was present.
	 */
	private static final TimeSpan MINIMUM_DELAY = new TimeSpan.Builder()
			.addMicroSeconds(10L).build();

	// Zero delay block; tags using it are exempt from the minimum delay check.
	public static DelayBlock DUMMY_ZERO_DELAY_BLOCK = new DelayBlock(176,
			new int[] { 0, 0 });

	private final LatLonPoint position;
	private final Double elevation;
	private final Integer sourceOffset;
	private final Integer appliedOffset;
	/**
	 * Not final because time(TimeMoment) replaces it. hashCode and equals depend on it, so
	 * changing it alters the tag's hash.
	 */
	private TimeMoment time;

	/**
	 * Creates a time tag representing the relation between a specific data
	 * sample within a cube file and a related time moment.
	 */
	private RecordedTimeTag(long number, File file, long offset,
			TimeMoment time, Integer sourceGpsUtcOffset,
			Integer usedGpsUtcOffset, LatLonPoint position, Double elevation) {
		super(number, file, offset);
		// Only checked when assertions are enabled; otherwise a null time is stored unchecked.
		assert (time != null);
		this.time = time;
		this.sourceOffset = sourceGpsUtcOffset;
		this.appliedOffset = usedGpsUtcOffset;
		this.position = position;
		this.elevation = elevation;
	}

	/**
	 * Static factory that creates a new RecordedTimeTag object. Returns 'null'
	 * if the time tag could not be created. Time tags may be rejected if the
	 * taipBlock contained an invalid time or the delay of the sample relative
	 * to a PPS (pulse per second) signal was below the minimum delay (meaning
	 * that the sample was recorded <strong>while</strong> the associated PPS
	 * signal was present).
	 * 
	 * @param sampleIndex
	 *            The index of the tagged sample.
	 * @param cubeFile
	 *            The cube file containing the tagged sample.
	 * @param fileOffset
	 *            The position in the file (in Bytes) where the TAIP block
	 *            preceding the tagged sample starts.
	 * @param taipBlock
	 *            The TAIP block containing the time tag.
	 * @param delayBlock
	 *            The DELAY-block containing the sample/trigger delay
	 * 
	 * @param filterDelay
	 *            The delay to be subtracted from the GPS signal time in order
	 *            to synchronise recorded data with other data/sensors.
	 * @return A recorded time tag for the specified sample or 'null'.
	 */
	public static RecordedTimeTag newTag(long sampleIndex, File cubeFile,
			long fileOffset, TaipBlock taipBlock, DelayBlock delayBlock,
			TimeSpan filterDelay) {
		// Negative offsets or indices are rejected with null and no log entry.
		if ((fileOffset < 0) || (sampleIndex < 0)) {
			// TODO Log an exception or something (Currently this error is
			// swallowed without informing the user about the issue ...)
			return null;
		}
		if (taipBlock == null || delayBlock == null || filterDelay == null) {
			// TODO Log an exception or something (Currently this error is
			// swallowed without informing the user about the issue ...)
			return null;
		}
		TimeMoment time;
		Integer srcOffset;
		Integer usedOffset;
		try {
			// Validity alone decides rejection. The branches below only pick the log message.
			if (!taipBlock.isValid()) {
				// Log warning if this is a somewhat "expected" problem (i.e.
				// it's an invalid time tag and not a problem with the data's
				// integrity!)
				if (taipBlock.isUpToDate() == null) {
					// isUpToDate() returns a Boolean where null means unknown age. It is tested
					// first because unboxing null in the next branch would throw a
					// NullPointerException.
					log.fine("Ignoring invalid time tag! "
							+ "Age of GPS fix is unknown!" + " (File '"
							+ cubeFile.getName() + "', " + "offset 0x"
							+ StringUtils.toHexString(fileOffset, 8) + ", "
							+ "sample #" + sampleIndex + ")");
				} else if (!taipBlock.isUpToDate()) {
					log.fine("Ignoring invalid time tag! "
							+ "GPS fix is older than 10 seconds!" + " (File '"
							+ cubeFile.getName() + "', " + "offset 0x"
							+ StringUtils.toHexString(fileOffset, 8) + ", "
							+ "sample #" + sampleIndex + ")");
				} else if ((taipBlock.getNumOfSatellites() != null)
						&& (taipBlock.getNumOfSatellites().intValue() <= 0)) {
					log.fine("Ignoring invalid time tag! "
							+ "Number of satellites used for GPS fix is zero!"
							+ " (File '" + cubeFile.getName() + "', "
							+ "offset 0x"
							+ StringUtils.toHexString(fileOffset, 8) + ", "
							+ "sample #" + sampleIndex + ")");
				} else {
					log.fine("Ignoring invalid/bad time tag! " + "(File '"
							+ cubeFile.getName() + "', " + "offset 0x"
							+ StringUtils.toHexString(fileOffset, 8) + ", "
							+ "sample #" + sampleIndex + ")");
				}
				return null;
			}
			// Don't use delays below MINIMUM_DELAY according to the
			// DELAY-block (the DUMMY_ZERO_DELAY_BLOCK is exempt)
			if ((delayBlock != DUMMY_ZERO_DELAY_BLOCK)
					&& (delayBlock.getDelay().compareTo(MINIMUM_DELAY) < 0)) {
				log.fine("Time tag (file '" + cubeFile.getName() + "', "
						+ "offset 0x"
						+ StringUtils.toHexString(fileOffset, 8) + ", "
						+ "sample #" + sampleIndex + ") ignored! "
						+ "Sample was recorded during PPS signal.");
				return null;
			}

			TimeMoment utcTime = taipBlock.getTime();
			// time = GPS time + sample delay - filter delay. Example: 12:00:00.000000 + 250 µs -
			// 1000 µs = 11:59:59.999250.
			time = TimeSpan.subtract(
					TimeSpan.add(utcTime, delayBlock.getDelay()), filterDelay);
			srcOffset = taipBlock.getSourceOffset();
			usedOffset = taipBlock.getAppliedOffset();
		} catch (IntegrityException e) {
			log.warning("Time tag (file '" + cubeFile.getName() + "', "
					+ "offset 0x"
					+ StringUtils.toHexString(fileOffset, 8) + ", "
					+ "sample #" + sampleIndex + ") ignored! "
					+ "Failed to parse (TAIP) message ('"
					+ StringUtils.escapeControlCodes(taipBlock.toString())
					+ "').");
			return null;
		} catch (TimeException e) {
			log.warning("Time tag (file '" + cubeFile.getName() + "', "
					+ "offset 0x"
					+ StringUtils.toHexString(fileOffset, 8) + ", "
					+ "sample #" + sampleIndex + ") ignored! "
					+ e.getMessage());
			return null;
		}
		// The range check runs after the delays are applied, so a large filterDelay alone can push
		// a tag out of range.
		if (time.before(FIRST_VALID_TIME) || time.after(LAST_VALID_TIME)) {
			log.warning("Time tag (file '" + cubeFile.getName() + "', "
					+ "offset 0x"
					+ StringUtils.toHexString(fileOffset, 8) + ", "
					+ "sample #" + sampleIndex + ") ignored! "
					+ "A time of '" + time.toDateTimeString() + "' "
					+ "is outside the valid range.");
			return null;
		}
		LatLonPoint position;
		Double elevation;
		// A position parse failure keeps the tag. Position and elevation both become null, even if
		// only one failed.
		try {
			position = taipBlock.getPosition();
			elevation = taipBlock.getElevation();
		} catch (IntegrityException e) {
			log.warning("Failed to parse geographic position "
					+ "from TAIP message ("
					+ StringUtils.escapeControlCodes(taipBlock.toString())
					+ ") for time tag (file '" + cubeFile.getName() + "', "
					+ "offset 0x"
					+ StringUtils.toHexString(fileOffset, 8) + ", "
					+ "sample #" + sampleIndex + "). Time information "
					+ "however, is OK!");
			position = null;
			elevation = null;
		}
		RecordedTimeTag tag = new RecordedTimeTag(sampleIndex, cubeFile,
				fileOffset, time, srcOffset, usedOffset, position, elevation);
		return tag;
	}

	/**
	 * (Non cube related STATIC factory)
	 * 
	 * Creates a RecordedTimeTag object from a line of text.
	 * 
	 * @param line
	 *            A line either containing two columns: <code>
	 * sampleIndex</code> and <code>time</code> or six or seven columns where
	 *            the first column is the sample index, the fifth column the
	 *            microseconds and the sixth column the time in full seconds.
	 *            Input lines starting with a '#' character are comments;
	 *            anything behind a '#' character is ignored.
	 * @return A RecordedTimeTag object or 'null' if the line could not be
	 *         parsed.
	 */
	public static RecordedTimeTag newTagFromString(String line) {
		// Every tag built from text gets this same file, offset 0, GPS-UTC offsets of 0, and no
		// position or elevation.
		File file = new File("dummy.cube");
		long offset = 0;
		LatLonPoint position = null;
		Double elevation = null;
		try {
			// line must not be null. The resulting NullPointerException is not caught here.
			String textLine = line.trim();
			if (textLine.isEmpty()) {
				return null;
			}
			// The check runs after trimming, so a '#' preceded only by whitespace also marks a
			// whole-line comment.
			int startOfComment = textLine.indexOf('#');
			if (startOfComment == 0) {
				return null;
			} else if (startOfComment > 0) {
				// Remove all characters behind the comment symbol
				textLine = textLine.substring(0, startOfComment);
			}
			// Trailing whitespace left before a removed comment produces no extra column, because
			// split drops trailing empty strings.
			String[] column = textLine.split("\\s+");
			switch (column.length) {
			// Columns 2 to 4 and the seventh column are read but not used.
			case 7: // Allow additional elevation column
			case 6: // Old style files
				long samples = Long.parseLong(column[0]);
				TimeMoment fullSeconds = TimeMoment.parse(column[5]);
				long microSeconds = Long.parseLong(column[4]);
				// Example: a microseconds column of 250000 adds 0.25 s to the parsed full-second
				// time.
				TimeMoment time = TimeSpan.add(fullSeconds,
						TimeSpan.MICROSECOND.multiply(microSeconds));
				return new RecordedTimeTag(samples, file, offset, time, 0, 0,
						position, elevation);
			case 2:
				samples = Long.parseLong(column[0]);
				time = TimeMoment.parse(column[1]);
				return new RecordedTimeTag(samples, file, offset, time, 0, 0,
						position, elevation);
			// Falls through to the final return null.
			default:
				log.warning("Unknown input format. Expected 2, 6 or 7 columns"
						+ " but got '" + line + "'");
			}
		} catch (TimeException e) {
			log.warning("Time tag ignored! Could not parse time" + " ('" + line
					+ "').");
		} catch (NumberFormatException e) {
			log.warning("Time tag ignored! Could not parse sample index"
					+ " ('" + line + "').");
		}
		return null;
	}

	@Override
	public String toString() {
		// time() asserts a non-null time when assertions are enabled.
		return super.toString() + " at " + this.time();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((time == null) ? 0 : time.hashCode());
		result = prime * result
				+ ((sourceOffset == null) ? 0 : sourceOffset.hashCode());
		result = prime * result
				+ ((appliedOffset == null) ? 0 : appliedOffset.hashCode());
		result = prime * result
				+ ((position == null) ? 0 : position.hashCode());
		result = prime * result
				+ ((elevation == null) ? 0 : elevation.hashCode());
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
		if (!super.equals(obj)) {
			return false;
		}
		// Reached only after super.equals has accepted obj.
		if (!(obj instanceof RecordedTimeTag)) {
			return false;
		}
		RecordedTimeTag other = (RecordedTimeTag) obj;
		if (this.time == null) {
			if (other.time != null) {
				return false;
			}
		} else if (!time.equals(other.time)) {
			return false;
		}
		if (this.sourceOffset == null) {
			if (other.sourceOffset != null) {
				return false;
			}
		} else if (!sourceOffset.equals(other.sourceOffset)) {
			return false;
		}
		if (this.appliedOffset == null) {
			if (other.appliedOffset != null) {
				return false;
			}
		} else if (!appliedOffset.equals(other.appliedOffset)) {
			return false;
		}
		if (this.position == null) {
			if (other.position != null) {
				return false;
			}
		} else if (!position.equals(other.position)) {
			return false;
		}
		if (this.elevation == null) {
			if (other.elevation != null) {
				return false;
			}
		} else if (!elevation.equals(other.elevation)) {
			return false;
		}
		return true;
	}

	@Override
	public TimeMoment time() {
		assert (this.time != null) : "The time tag contains no time information!";
		return this.time;
	}

	/**
	 * Returns this for chaining. This changes hashCode, so it should not be called while the tag
	 * sits in a hash-based collection.
	 */
	public RecordedTimeTag time(TimeMoment newTime) {
		assert(newTime != null): "Cannot set a 'null' time!";
		this.time = newTime;
		return this;
	}

	public Integer getSourceGpsUtcOffset() {
		return this.sourceOffset;
	}

	public Integer getAppliedGpsUtcOffset() {
		return this.appliedOffset;
	}

	public LatLonPoint position() {
		return this.position;
	}

	public Double elevation() {
		return this.elevation;
	}

}
