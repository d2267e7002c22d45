package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.geo.LatLonPoint;
import de.melrorio.gipp.common.string.StringUtils;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.io.DataInput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Trimble TAIP messages held in the INFO block text. Values are parsed only when a
 * getter first asks for them and are then cached in transient fields, so they are never serialized
 * and are rebuilt from the content after deserialization.
 */
public class TaipBlock extends InfoBlock {

	/**
	 * Serial ID for object serialization.
	 */
	private static final long serialVersionUID = 2L;
	
	//the tick duration of the CSAC clock
	private static final TimeSpan CSAC_TICK =
			TimeSpan.SECOND.divide(57600.0);
	
	/**
	 * Regexp for search of Trimble TAIP message "real time message".
	 */
	private static final Pattern RTM_PATTERN = Pattern.compile(">RTM.*?<");

	/**
	 * Regexp for search of Trimble TAIP message "atomic time message".
	 */
	private static final Pattern ATM_PATTERN = Pattern.compile(">ATM.*?<");
	
	/**
	 * Regexp for search of Trimble TAIP message "reference oscillator
	 * feedback".
	 */
	private static final Pattern RPV_PATTERN = Pattern.compile(">RPV.*?<");

	/**
	 * Regexp for search of Trimble TAIP message "extended reference
	 * oscillator feedback".
	 */
	private static final Pattern XPV_PATTERN = Pattern.compile(">XPV.*?<");

	/**
	 * Regexp for search of Trimble TAIP message "APPLANIX modified
	 * extended reference oscillator feedback".
	 */
	private static final Pattern APV_PATTERN = Pattern.compile(">APV.*?<");
	
	
	/**
	 * Date and time as delivered by next GPS transmission.
	 */
	private transient String gpsTime;
	
	/**
	 * Count of GPS leap seconds.
	 */
	private transient Integer gpsLeapSecondCount;

	/**
	 * Position as delivered by next GPS transmission.
	 */
	private transient LatLonPoint cubePosition;
	
	/**
	 * Cube elevation in meters above WGS84 ellipsoid.
	 */
	private transient Integer cubeElevation;

	/**
	 * Indicates freshness of position information.
	 */
	private transient Boolean isFresh;
	
	/**
	 * Number of satellites used for current position estimate of GPS receiver.
	 */
	private transient Integer satellitesUsed;

	/**
	 * Mode of time information origin.
	 */
	private transient String timeSource;

	/**
	 * Temperature of air in cube box. For external temperature see TOC block.
	 */
	private transient Double cubeTemperature;
	
	/**
	 * CSAC second counter.
	 */
	private transient Long secondCount;

	/**
	 * CSAC Mode:
	 *  0 =  98 -> AGIN_TEMP    (Check rate after temp. change)
	 *  1 =  99 -> LDROPOUT     (GPS antenna problem)
	 *  2 = 100 -> FS_SEARCH    (waiting for GPS fix)
	 *  3 = 101 -> TRK_LOCK     (Tracking GPS)
	 *  4 = 102 -> TRK_HOLD     (Short-term H maser holdover)
	 *  5 = 103 -> TRK_HRELEASE (Long-term H maser holdover)
	 *  6 = 104 -> XRCI         (clock failure, no tracking)
	 *  7 = 105 -> TRK_NOTRACK  (tracking aborted)
	 *  8 = 106 -> TRK_XREF     (temperature corrections applied)
	 */
	private transient Short csacMode;
	
	/**
	 * CSAC Status:
	 *  0 =  89 -> GTStatus                (factory use)
	 *  1 =  90 -> GPSTrack                (GPS tracking)
	 *  2 =  91 -> ADEVstate               (factory use)
	 *  3 =  92 -> PrimaryReferencerLocked (always 1)
	 *  4 =  93 -> BackupReferenceLocked   (always 1)
	 *  5 =  94 -> PrimaryReferenceActive  (0 during GPS startup, else 1)
	 *  6 =  95 -> secondsReset            (0 within 1 after pwron)
	 *  7 =  96 -> highVoltage             (factory use)
	 *  8 =  97 -> oven cold               (high power consumption)
	 */
	private transient Byte csacStatus;
	
	/**
	 * CSAC Alarm:
	 *  0 =  81 -> No lock to GPS
	 *  1 =  82 -> No lock to Lx High Voltage
	 *  2 =  83 -> No lock to Lx RF
	 *  3 =  84 -> Primary Reference Failed
	 *  4 =  85 -> Backup Reference Failed
	 *  5 =  86 -> 1 PPS Failed
	 *  6 =  87 -> System Halted
	 *  7 =  88 -> Factory Related
	 */
	private transient Short csacAlarm;
	
	/**
	 * CSAC PPS Shift (derived from clock ticks).
	 */
	private transient TimeSpan csacPpsShift;
	
	/**
	 * Constructs a new (empty) metadata object underlying to {@code INFO}
	 * blocks.
	 */
	public TaipBlock() {
		// A null field means "not parsed yet". The getters parse on demand while the field that
		// guards them is null.
		gpsTime = null;
		cubePosition = null;
		cubeElevation = null;
		satellitesUsed = null;
		cubeTemperature = null;
		secondCount = null;
		csacMode = null;
		csacStatus = null;
		csacAlarm = null;
		csacPpsShift = null;
	}

	/**
	 * Constructs a new metadata object with given content.
	 * @param message Desired block content.
	 */
	protected TaipBlock(String message) {
		super(message);
		
		gpsTime = null;
		cubePosition = null;
		cubeElevation = null;
		satellitesUsed = null;
		cubeTemperature = null;
		secondCount = null;
		csacMode = null;
		csacStatus = null;
		csacAlarm = null;
		csacPpsShift = null;
	}

	/**
	 * Returns a Trimble TAIP message from content of this block. Left trimmed
	 * message or {@code null} is returned.
	 * @param taipPattern pattern of the desired message
	 * @return the first matching message or {@code null}
	 */
	private String getTrimbleMessage(Pattern taipPattern) {
		assert taipPattern != null: "Search pattern must not be null!";
		
		if (content == null)
			return null;
		// The reluctant ".*?" ends the match at the first '<', so exactly one message from '>' to
		// its own '<' is returned. Only the first occurrence counts.
		Matcher m = taipPattern.matcher(content);
		return m.find() ? m.group() : null;
	}
	
	/**
	 * Verifies starting and ending characters and computes checksum, if
	 * available, for given message. Returns false if one of these is incorrect.
	 * @param msg left trimmed trimble message
	 * @return whether the message is valid
	 */
	private boolean verifyTrimbleMessage(String msg) {
		if (msg == null)
			return false;
		// At least six characters: '>', a three letter id, one payload character and '<'.
		if (msg.length() <= 5)
			return false;
		if (!msg.startsWith(">"))
			return false;
		if (!msg.endsWith("<"))
			return false;
		
		// The checksum is optional. When ";*" is present, the XOR over every character from '>'
		// through '*' must equal the two hex digits that follow it.
		int checkPos = msg.indexOf(";*");
		if (checkPos != -1) {
			byte actual = 0;
			for (int i = 0; i < (checkPos + 2); i++)
				actual ^= msg.charAt(i) & 0x00ff;
			byte expected = Byte.parseByte(
					msg.substring(checkPos + 2, checkPos + 4), 16);
			if (actual != expected)
				return false;
		
		}

		return true;
	}
	
	/**
	 * Tries XPV, then RPV, then APV, and takes the first message that passes verification. If none
	 * is found, every position and CSAC field is cleared and IntegrityException is thrown, so the
	 * calling getter throws instead of returning null.
	 */
	private void parsePositionMessage() {
		String msg = null;
		
		if (((msg = getTrimbleMessage(XPV_PATTERN)) != null) &&
				verifyTrimbleMessage(msg)) {
			//extended feedback:
			try {
				// Fixed columns: temperature at 4-9, latitude at 9-17, longitude at 17-26, height
				// at 26-32 and an age digit at 33. Column 32 is not read.
				double temp = Double.parseDouble(msg.substring(4, 9));
				// Coordinates come in units of 1e-5 degree, so "+5234567" gives 52.34567.
				double lat = Double.parseDouble(msg.substring(9, 17)) / 100000;
				double lon = Double.parseDouble(msg.substring(17, 26)) / 100000;
				int height = Integer.parseInt(msg.substring(26, 32));

				int age = Integer.parseInt(msg.substring(33, 34));

				cubeTemperature = temp;
				cubePosition = new LatLonPoint(lat, lon);
				cubeElevation = height;
				
				// Age 2 is fresh, 1 is too old, and 0 or any other digit leaves freshness unknown
				// (null).
				switch (age) {
				case 0:
					isFresh = null; //not applicable
					break;
				case 1:
					isFresh = Boolean.FALSE; //too old
					break;
				case 2:
					isFresh = Boolean.TRUE; //fresh data
					break;
				default:
					isFresh = null; //garbled data
					break;
				}

				return;

			} catch (NumberFormatException e) {
				// Fields are reset so nothing from a failed parse is cached. The next getter call
				// parses again.
				cubePosition = null;
				cubeElevation = null;
				isFresh = null;
				cubeTemperature = null;
				throw new IntegrityException("Could not parse TAIP message '"
						+ msg + "'!");
			}

		} else if ((((msg = getTrimbleMessage(RPV_PATTERN)) != null)) &&
				verifyTrimbleMessage(msg)) {
			//standard feedback (not includes temperature):
			try {
				// Uses the same columns as XPV, but temperature and height are not read. Elevation
				// and temperature stay unset even when a position is returned.
				double lat = Double.parseDouble(msg.substring(9, 17)) / 100000;
				double lon = Double.parseDouble(msg.substring(17, 26)) / 100000;

				int age = Integer.parseInt(msg.substring(33, 34));

				cubePosition = new LatLonPoint(lat, lon);

				switch (age) {
				case 0:
					isFresh = null; //not applicable
					break;
				case 1:
					isFresh = Boolean.FALSE; //too old
					break;
				case 2:
					isFresh = Boolean.TRUE; //fresh data
					break;
				default:
					isFresh = null; //garbled data
					break;
				}

				return;

			} catch (NumberFormatException e) {
				cubePosition = null;
				isFresh = null;
				throw new IntegrityException("Could not parse TAIP message '"
						+ msg + "'!");
			}
		} else if ((((msg = getTrimbleMessage(APV_PATTERN)) != null)) &&
				verifyTrimbleMessage(msg)) {
			//CSAC message
			try {
				// Columns: second counter at 4-14 (decimal), mode at 14-18 (hex), status at 18
				// (one decimal digit), alarm at 19-23 (hex) and PPS shift in ticks at 23-28
				// (decimal).
				long count = Long.parseLong(msg.substring(4, 14));
				short mode = Short.parseShort(msg.substring(14, 18), 16);
				byte status = Byte.parseByte(msg.substring(18, 19));
				short alarm = Short.parseShort(msg.substring(19, 23), 16);
				int shift = Integer.parseInt(msg.substring(23, 28));
				
				secondCount = count;
				csacMode = mode;
				csacStatus = status;
				csacAlarm = alarm;
				// One tick is 1/57600 s, so a shift of 576 ticks is 10 ms.
				csacPpsShift = CSAC_TICK.multiply(shift);
				
				// This branch leaves cubePosition null. Every getter guarded by cubePosition
				// therefore parses the message again on each call.
				isFresh = Boolean.TRUE;

				return;

			} catch (NumberFormatException e) {
				isFresh = null;
				secondCount = null;
				csacMode = null;
				csacStatus = null;
				csacAlarm = null;
				csacPpsShift = null;
				throw new IntegrityException("Could not parse TAIP message '"
						+ msg + "'!");
			}

		} else {
			isFresh = null;
			cubePosition = null;
			cubeElevation = null;
			cubeTemperature = null;
			secondCount = null;
			csacMode = null;
			csacStatus = null;
			csacAlarm = null;
			csacPpsShift = null;
			throw new IntegrityException(
					"Could not find \"position/velocity solution\" in TAIP message!");
		}
	}

	/**
	 * Prefers RTM over ATM. If neither verifies, the time fields are cleared and
	 * IntegrityException is thrown.
	 */
	private void parseTimeMessage() {
		String msg = null;
		
		if (((msg = getTrimbleMessage(RTM_PATTERN)) != null) &&
				verifyTrimbleMessage(msg)) {
			//current GPS time
			try {
				// Columns: hour, minute and second at 4-10, day, month and year at 13-21, leap
				// seconds at 21-23, fix type at 23, satellite count at 24-26 and the UTC flag at
				// 26. Columns 10-13 are not read.
				int hour = Integer.parseInt(msg.substring(4, 6));
				int minute = Integer.parseInt(msg.substring(6, 8));
				int second = Integer.parseInt(msg.substring(8, 10));
				int day = Integer.parseInt(msg.substring(13, 15));
				int month = Integer.parseInt(msg.substring(15, 17));
				int year = Integer.parseInt(msg.substring(17, 21));
				int offset = Integer.parseInt(msg.substring(21, 23));
				int gpsFix = Integer.parseInt(msg.substring(23, 24));
				int satCount = Integer.parseInt(msg.substring(24, 26));
				int utcFlag = Integer.parseInt(msg.substring(26, 27));

				// The leap second offset is added to the clock time only when the flag is 1. The
				// count itself is stored either way.
				if (utcFlag == 1) {
					gpsTime = buildGpsDateTimeString(year, month, day,
							hour, minute, second, offset);
					
				} else {
					gpsTime = buildGpsDateTimeString(year, month, day,
							hour, minute, second, 0); //assuming 0 if unknown
				}
				
				gpsLeapSecondCount = offset;
				satellitesUsed = satCount;
				// Fix codes 0-3, 6 and 8 are mapped; any other code becomes "unknown".
				switch (gpsFix) {
				case 0:
					timeSource = "2D-GPS";
					break;
				case 1:
					timeSource = "3D-GPS";
					break;
				case 2:
					timeSource = "2D-DGPS";
					break;
				case 3:
					timeSource = "3D-DGPS";
					break;
				case 6:
					timeSource = "DR";
					break;
				case 8:
					timeSource = "degraded-DR";
					break;
				default:
					timeSource = "unknown";
					break;
				}

				return;

			} catch (NumberFormatException e) {
				gpsTime = null;
				gpsLeapSecondCount = null;
				satellitesUsed = null;
				timeSource = null;
				throw new IntegrityException("Could not parse TAIP message '"
						+ msg + "'!");
			}

		} else if ((((msg = getTrimbleMessage(ATM_PATTERN)) != null)) &&
				verifyTrimbleMessage(msg)) {
			//external reference clock time
			try {
				// Same layout as RTM, except that fix type and satellite count are not read.
				// satellitesUsed is left as it was.
				int hour = Integer.parseInt(msg.substring(4, 6));
				int minute = Integer.parseInt(msg.substring(6, 8));
				int second = Integer.parseInt(msg.substring(8, 10));
				int day = Integer.parseInt(msg.substring(13, 15));
				int month = Integer.parseInt(msg.substring(15, 17));
				int year = Integer.parseInt(msg.substring(17, 21));
				int offset = Integer.parseInt(msg.substring(21, 23));
				int utcFlag = Integer.parseInt(msg.substring(26, 27));

				if (utcFlag == 1) {
					gpsTime = buildGpsDateTimeString(year, month, day,
							hour, minute, second, offset);
					
				} else {
					gpsTime = buildGpsDateTimeString(year, month, day,
							hour, minute, second, 0); //assuming 0 if unknown
				}
				
				gpsLeapSecondCount = offset;
				timeSource = "atomic-clock";

				return;

			} catch (NumberFormatException e) {
				gpsTime = null;
				gpsLeapSecondCount = null;
				timeSource = null;
				throw new IntegrityException("Could not parse TAIP message '"
						+ msg + "'!");
			}

		} else {
			gpsTime = null;
			gpsLeapSecondCount = null;
			satellitesUsed = null;
			timeSource = null;
			throw new IntegrityException(
					"Could not find \"time/date\" information in TAIP message!");
		}
	}

	/**
	 * Adds the offset to the seconds and carries the overflow upwards through minutes, hours,
	 * days, months and years. For example, 23:59:50 with an offset of 18 becomes 00:00:08 of the
	 * next day, rolling the month and year when needed.
	 */
	private String buildGpsDateTimeString(int year, int month, int day,
			int hour, int minute, int second, int offsetUtcGps) {
		
		//adding seconds to offset correct their deviation from UTC
		second += offsetUtcGps;
		
		//re-calendarize:
		
		while (second > 59) {
			second -= 60;
			minute += 1;
		}
		while (second < 0) {
			second += 60;
			minute -= 1;
		}
		
		while (minute > 59) {
			minute -= 60;
			hour += 1;
		}
		while (minute < 0) {
			minute += 60;
			hour -= 1;
		}
		
		while (hour > 23) {
			hour -= 24;
			day += 1;
		}
		while (hour < 0) {
			hour += 24;
			day -= 1;
		}
		
		// Days are carried before months are folded into years, so the month may pass 12 inside
		// this loop until the year fold below.
		while (day > TimeMoment.getNumberOfDaysInMonth(year, month)) {
			day -= TimeMoment.getNumberOfDaysInMonth(year, month);
			month += 1;
		}
		while (day < 1) {
			day += TimeMoment.getNumberOfDaysInMonth(year, month);
			month -= 1;
		}
		
		while (month > 12) {
			month -= 12;
			year += 1;
		}
		while (month < 1) {
			month += 12;
			year -= 1;
		}
		
		// Produces zero padded "yyyy-MM-ddTHH:mm:ss" with no zone suffix.
		return StringUtils.FOUR_DIGITS.format(year) + '-' +
				StringUtils.TWO_DIGITS.format(month) + '-' +
				StringUtils.TWO_DIGITS.format(day) + 'T' +
				StringUtils.TWO_DIGITS.format(hour) + ':' +
				StringUtils.TWO_DIGITS.format(minute) + ':' +
				StringUtils.TWO_DIGITS.format(second);
	}

	
	/**
	 * Clearing gpsTime and cubePosition makes the getters parse the newly read content instead of
	 * returning values cached from the previous block.
	 */
	@Override
	public int read(ByteBuffer buffer) throws BufferUnderflowException {
		//invalidate transient data:
		gpsTime = null;
		cubePosition = null;
		cubeElevation = null;
		isFresh = null;
		satellitesUsed = null;
		timeSource = null;
		cubeTemperature = null;
		secondCount = null;
		csacMode = null;
		csacStatus = null;
		csacAlarm = null;
		csacPpsShift = null;
		//read super class data and return underlying number of read bytes:
		return super.read(buffer);
	}

	/**
	 * Same invalidation as the ByteBuffer variant, for the same reason.
	 */
	@Override
	public int read(DataInput source) throws IOException {
		//invalidate transient data:
		gpsTime = null;
		cubePosition = null;
		cubeElevation = null;
		isFresh = null;
		satellitesUsed = null;
		timeSource = null;
		cubeTemperature = null;
		secondCount = null;
		csacMode = null;
		csacStatus = null;
		csacAlarm = null;
		csacPpsShift = null;
		//read super class data and return underlying number of read bytes:
		return super.read(source);
	}
	

	/**
	 * Returns time moment of last valid TAIP message.
	 * @return Date and time as ISO 8601 formatted date-time-string or null, if
	 * not available
	 */
	public String getGpsDateTimeInfo() {
		// gpsTime guards every value that comes from a time message.
		if (gpsTime == null) {
			parseTimeMessage();
		}
		return gpsTime;
	}

	/**
	 * Returns the number of leap seconds as issued by GPS signal.
	 * @return Number of seconds GPS is ahead of UTC.
	 * {@code null} if not available.
	 */
	public Integer getGpsLeapSecondCount() {
		if (gpsTime == null) {
			parseTimeMessage();
		}
		return gpsLeapSecondCount;
	}
	
	/**
	 * Returns cube position as last available WGS84 latitude/longitude
	 * estimate.
	 * @return The (last) known cube position or null, if not available.
	 */
	public LatLonPoint getPosition() {
		// cubePosition guards every value that comes from a position or CSAC message. A failed
		// parse throws IntegrityException from here.
		if (cubePosition == null) {
			parsePositionMessage(); }
		return cubePosition;
	}

	/**
	 * Returns the elevation of signal reception as last available WGS84
	 * elevation estimate.
	 * Note that this value may be not available even if {@link #getPosition()}
	 * returns non-{@code null}!
	 * @return The (last known) orthometric height of reception in meters above
	 * WGS84 reference ellipsoid or {@code null}, if not available.
	 */
	public Integer getElevation() {
		// Triggers the same parse as getPosition. Elevation is only set from an XPV message.
		if (cubePosition == null) {
			parsePositionMessage(); }
		return cubeElevation;
	}

	/**
	 * Returns whether the reported signal reception position is due to a fresh
	 * estimation. A new estimate may not be available for some GPS loss seconds
	 * during which there would be returned {@code false} as well.
	 * @return {@code true}, if reported position has been determined by signal
	 * reception of the instant the value has been received. {@code null} if
	 * position is not available at all.
	 */
	public Boolean isUpToDate() {
		if (cubePosition == null) {
			parsePositionMessage(); }
		return isFresh;
	}

	/**
	 * Returns the sum of satellites used for deriving position from GPS
	 * signal.
	 * Note that for deriving accurate time signal, position, and also velocity,
	 * at least four satellites must be tracked. A fewer number is not
	 * necessarily sufficient for deriving time only.
	 * @return The number of incoming signals employed for last position estimate
	 * or {@code null}, if not available.
	 */
	public Integer getNumOfSatellites() {
		// Satellite count is only set from an RTM message.
		if (gpsTime == null) {
			parseTimeMessage();
		}
		return satellitesUsed;
	}

	/**
	 * Returns the mode of current GPS time information supply.
	 * Recognizeable Values are:
	 * <ul>
	 *  <li>"unknown": GPS reception disabled or not yet aligned</li>
	 *  <li>"atomic-clock": GPS reception disabled and synchronized to atomic
	 *  clock</li>
	 *  <li>"2D-GPS": Acceptable position fix received (3 satellites or worse)</li>
	 *  <li>"3D-GPS": Good position fix received (4 up to 7 satellites)</li>
	 *  <li>"2D-DGPS": Very accurate position fix with differential correction (3
	 *  satellites or worse)</li>
	 *  <li>"3D-DGPS": Over-determined position fix with differential correction
	 *  (4 or more satellites)</li>
	 *  <li>"DR": Dead-reckoning. If present during longer time period (&gt; several
	 *  minutes) means "antenna failure".</li>
	 *  <li>"degraded-DR": Degraded dead-reckoning where only alternative
	 *  time/space signal sources could be used</li>
	 * </ul>
	 * @return The changing time source information in unrestricted textual form.
	 * {@code null}, if not specified (therefore not available).
	 */
	public String getTaipSource() {
		if (gpsTime == null) {
			parseTimeMessage();
		}
		return timeSource;
	}
	
	/**
	 * Returns the temperature of air inside cube box. For external air
	 * temperature you have to consult the according TOC block value.
	 * @return The temperature of air inside cube box in degrees Celsius or
	 * {@code null}, if not available.
	 */
	public Double getTemperature() {
		// Temperature is only set from an XPV message.
		if (cubePosition == null) {
			parsePositionMessage(); }
		return cubeTemperature;
	}
	
	/**
	 * Returns the current second counter value of CSAC. This is the supplied
	 * time value of the last GPIB query (process "csackeep").
	 * @return The (last known) value of the second counter of CSAC or
	 * {@code null}, if not available;
	 */
	public Long getSecondCount() {
		// CSAC values are only set from an APV message.
		if (cubePosition == null) {
			parsePositionMessage(); }
		return secondCount;
	}
	
	/**
	 * Returns the CSAC Mode. This is the supplied mode value of the last GPIB
	 * query (process "csackeep").
	 * @return CSAC Mode:&#x0000;
	 *  0 =  98 -&gt; AGIN_TEMP    (Check rate after temp. change)&#x0000;
	 *  1 =  99 -&gt; LDROPOUT     (GPS antenna problem)&#x0000;
	 *  2 = 100 -&gt; FS_SEARCH    (waiting for GPS fix)&#x0000;
	 *  3 = 101 -&gt; TRK_LOCK     (Tracking GPS)&#x0000;
	 *  4 = 102 -&gt; TRK_HOLD     (Short-term H maser holdover)&#x0000;
	 *  5 = 103 -&gt; TRK_HRELEASE (Long-term H maser holdover)&#x0000;
	 *  6 = 104 -&gt; XRCI         (clock failure, no tracking)&#x0000;
	 *  7 = 105 -&gt; TRK_NOTRACK  (tracking aborted)&#x0000;
	 *  8 = 106 -&gt; TRK_XREF     (temperature corrections applied)&#x0000;
	 */
	public Short getCsacMode() {
		if (cubePosition == null) {
			parsePositionMessage(); }
		return csacMode;
	}
	
	/**
	 * Returns the CSAC Status. This is the supplied status value of the last
	 * GPIB query (process "csackeep").
	 * @return CSAC Status:&#x0000;
	 *  0 =  89 -&gt; GTStatus                (factory use)&#x0000;
	 *  1 =  90 -&gt; GPSTrack                (GPS tracking)&#x0000;
	 *  2 =  91 -&gt; ADEVstate               (factory use)&#x0000;
	 *  3 =  92 -&gt; PrimaryReferencerLocked (always 1)&#x0000;
	 *  4 =  93 -&gt; BackupReferenceLocked   (always 1)&#x0000;
	 *  5 =  94 -&gt; PrimaryReferenceActive  (0 during GPS startup, else 1)&#x0000;
	 *  6 =  95 -&gt; secondsReset            (0 within 1 after pwron)&#x0000;
	 *  7 =  96 -&gt; highVoltage             (factory use)&#x0000;
	 *  8 =  97 -&gt; oven cold               (high power consumption)
	 */
	public Byte getCsacStatus() {
		if (cubePosition == null) {
			parsePositionMessage(); }
		return csacStatus;
	}
	
	
	/**
	 * Returns the CSAC Alarm. This is the supplied alarm value of the last
	 * GPIB query (process "csackeep").
	 * @return  CSAC Alarm:&#x0000;
	 *  0 =  81 -&gt; No lock to GPS&#x0000;
	 *  1 =  82 -&gt; No lock to Lx High Voltage&#x0000;
	 *  2 =  83 -&gt; No lock to Lx RF&#x0000;
	 *  3 =  84 -&gt; Primary Reference Failed&#x0000;
	 *  4 =  85 -&gt; Backup Reference Failed&#x0000;
	 *  5 =  86 -&gt; 1 PPS Failed&#x0000;
	 *  6 =  87 -&gt; System Halted&#x0000;
	 *  7 =  88 -&gt; Factory Related
	 */
	public Short getCsacAlarm() {
		if (cubePosition == null) {
			parsePositionMessage(); }
		return csacAlarm;
	}
	
	/**
	 * Returns the CSAC PPS Shift. This is the supplied shift value of the last
	 * GPIB query (process "csackeep").
	 * @return  CSAC PPS Shift or {@code null}, if not available.
	 */
	public TimeSpan getCsacPpsShift() {
		if (cubePosition == null) {
			parsePositionMessage(); }
		return csacPpsShift;
	}
}
