package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.geo.LatLonPoint;
import de.melrorio.gipp.common.string.StringUtils;
import de.melrorio.gipp.common.time.ExpiredLeapSecondInfoException;
import de.melrorio.gipp.common.time.InvalidDateException;
import de.melrorio.gipp.common.time.InvalidLeapSecondInfoException;
import de.melrorio.gipp.common.time.LeapSecondInfo;
import de.melrorio.gipp.common.time.ParserException;
import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.io.DataInput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.regex.Pattern;

// -------------------------------------------------------------------------------------------------------
// TaipBlock
// -------------------------------------------------------------------------------------------------------

/**
 * A TAIP message (Trimble Advanced Interface Protocol) parser.
 * Cube core block containing "time/date" and "position" messages from a Trimble unit.
 * Parsed values are cached lazily and invalidated when new data is read.
 */
public class TaipBlock
extends InfoBlock
{
	// -----------------------------------------------------------------------------------------------
	// member variables
	// -----------------------------------------------------------------------------------------------

	private static final long serialVersionUID = 3L;

	// regex for TAIP data fields
	private static final Pattern ATM_PATTERN    = Pattern.compile(">ATM.*?<", Pattern.DOTALL);
	/**
	 * The reluctant ".*?" stops at the first '<' after the tag, so each pattern captures one
	 * message only. DOTALL lets a match span line breaks.
	 */
	private static final Pattern MTM_PATTERN    = Pattern.compile(">MTM.*?<", Pattern.DOTALL);
	private static final Pattern RTM_PATTERN    = Pattern.compile(">RTM.*?<", Pattern.DOTALL);
	private static final Pattern TTM_PATTERN    = Pattern.compile(">TTM.*?<", Pattern.DOTALL);
	private static final Pattern ZTM_PATTERN    = Pattern.compile(">ZTM.*?<", Pattern.DOTALL);
	private static final Pattern APV_PATTERN    = Pattern.compile(">APV.*?<", Pattern.DOTALL);
	private static final Pattern MPV_PATTERN    = Pattern.compile(">MPV.*?<", Pattern.DOTALL);
	private static final Pattern RPV_PATTERN    = Pattern.compile(">RPV.*?<", Pattern.DOTALL);
	private static final Pattern TPV_PATTERN    = Pattern.compile(">TPV.*?<", Pattern.DOTALL);
	private static final Pattern XPV_PATTERN    = Pattern.compile(">XPV.*?<", Pattern.DOTALL);
	private static final Pattern ZPV_PATTERN    = Pattern.compile(">ZPV.*?<", Pattern.DOTALL);

	// internal helpers :

	/** <p>Duration of one CSAC (atomic clock) tick: 1/57600 s.</p> */
	private static final TimeSpan CSAC_TICK = TimeSpan.SECOND.divide(57600.0);
	
	// >> depending on Cached info : time information from "tm" messages
	/** Time parsed, in UTC. */
	private transient TimeMoment     utcTime            = null;
	/** GPS date/time as string, built from the tm entry. */
	private transient String         gpsTime            = null;
	/** GPS time/UTC time offset in seconds as read from tm entry. */
	private transient Integer        gpsLeapSecondCount = null;
	/** helper flag indicating if time message was already parsed. */
	transient boolean                tmParsed;
	// << depending on Cached info : time information from "tm" messages

	// >> depending on Cached info : type of position in "pv" messages
	private transient LatLonPoint cubePosition = null;
	/**
	 * All caches are transient. After deserialization the flags read false and the references are
	 * null, so the first getter parses the content again.
	 */
	private transient Double      cubeElevation = null;
	/**
	 * Null both before parsing and when the age indicator is 0 or an unknown value.
	 */
	private transient Boolean     isFresh = null;
	// << depending on Cached info : type of position in "pv" messages

	// >> depending on Cached info : type of receiver as seen from time/date messages
	private transient Integer     satellitesUsed = null;
	private transient String      timeSource = null;     // e.g. atomic clock, GNSS simulator or GNSS fix type
	private transient Double      cubeTemperature = null;
	private transient Integer     ubloxStatus1 = null;
	private transient Integer     ubloxStatus2 = null;
	// << depending on Cached info : type of receiver as seen from time/date messages
	private transient Long        csacUseTime = null;
	private transient Short       csacMode = null;
	private transient Byte        csacStatus = null;
	private transient Short       csacAlarm = null;
	private transient TimeSpan    csacPpsShift = null;
	
	/** helper flag indicating if position message was already parsed. */
	transient boolean pvParsed;

	// -----------------------------------------------------------------------------------------------
	// Constructor methods
	// -----------------------------------------------------------------------------------------------
	/**
	 * Creates an empty block.
	 */
	public TaipBlock()
	{
		// Both parsed flags start false, so the first getter call triggers parsing of the content.
		resetCacheTM();
		resetCachePV();
	}
	
	/**
	 * Creates a block holding the given TAIP message string.
	 * @param msg String that represents a TAIP datagram.
	 */
	protected TaipBlock(String msg) {
		// The raw content kept by the superclass is what getContent searches for the TAIP
		// messages.
		super(msg);
		resetCacheTM();
		resetCachePV();
	}
	
	/**
	 *  Invalidates the parsed time information (but not the raw data string). */
	void resetCacheTM () {
		// With the flag false, the next time getter parses the content again instead of returning
		// stale values.
		tmParsed          = false;
		utcTime           = null;
		gpsTime           = null;
		gpsLeapSecondCount= null;
		satellitesUsed    = null;
		timeSource        = null;
	}
	/**
	 *  Invalidates the parsed position information (but not the raw data string). */
	void resetCachePV () {
		// Temperature and the CSAC fields are cleared here too, because they come from position
		// messages.
		pvParsed      = false;
		isFresh       = null;
		cubePosition  = null;
		cubeElevation = null;
		cubeTemperature = null;
		csacUseTime   = null;
		csacMode      = null;
		csacStatus    = null;
		csacAlarm     = null;
		csacPpsShift  = null;
	}
	
	/**
	 * Verifies a given String to contain a checksum valid TAIP message.
	 * The message has to start with '&gt;' and end with '&lt;'. If a check field ";*" is present,
	 * the XOR of all chars up to and including ";*" has to match the two hex digits following it.
	 * @param msg TAIP string containing a TAIP message.
	 * @return True if it is a valid TAIP message and false if not.
	 */
	protected static boolean verifyTrimbleMessage(String msg) {
		// safety prerequesites
		if (msg == null)          return false;
		// A string of five characters or fewer is rejected, so the shortest accepted message has
		// six characters.
		if (msg.length() <= 5)    return false;
		if (!msg.startsWith(">")) return false;
		if (!msg.endsWith("<"))      return false;
		// check for check field, if no check field given, return trivially true
		int checkPos = msg.indexOf(";*");
		// Without a ";*" check field the message is accepted without any checksum test.
		if (checkPos != -1)
		{
			byte actual = 0;
			// The XOR runs from the leading '>' through both characters of ";*". The two
			// characters after it are read as hex, e.g. ";*1A" expects 0x1A.
			for (int i = 0; i < checkPos + ";*".length(); i++)
				actual = (byte) (actual ^ (byte) (msg.charAt(i) & 0xff));
			byte expected = Byte.parseByte(msg.substring(checkPos + ";*".length(), checkPos + ";*".length() + 2), 16);
			return (actual == expected);
		} else {
			return true;
		}
	}

	// -----------------------------------------------------------------------------------------------
	// template implementations / overrides
	// -----------------------------------------------------------------------------------------------
	/**
	 * Invalidates parsed time and position information and reloads data bytes with new values.
	 * @param buffer New data to replace current data.
	 */
	@Override
	public int read(ByteBuffer buffer) throws BufferUnderflowException
	{
		// The caches are cleared before new bytes are loaded, so they are already invalid even if
		// super.read throws.
		resetCachePV();
		resetCacheTM();
		return super.read(buffer);
	}
	/**
	 * Invalidates parsed time and position information and reloads data bytes with new values.
	 * @param source New data to replace current data.
	 */
	@Override
	public int read(DataInput source) throws IOException
	{
		// Same order as the ByteBuffer variant: invalidate first, then load.
		resetCachePV();
		resetCacheTM();
		return super.read(source);
	}

	// -----------------------------------------------------------------------------------------------
	// parsing methods
	// -----------------------------------------------------------------------------------------------
	/** Converts the data age indicator: 1 = old, 2 = fresh, anything else unknown. */
    private Boolean convertDataAgeIndicator(int value)
    {
    	// Both 0 and any code other than 1 or 2 map to null, which means "unknown".
    	switch(value)
    	{
    		case 0 : return null;
    		case 1 : return Boolean.FALSE;
    		case 2 : return Boolean.TRUE;
    		default : return null;
    	}
    }
    /** Converts the GNSS fix type code to a readable time source description. */
    private String convertGnssFixType(int value, String sourceName)
    {
    	// Codes 0 to 3 are prefixed to the source name. Codes 6 and 8 ignore the source name, and
    	// every other code gives "unknown".
    	switch(value)
    	{
    		case 0: return "2D-"+sourceName;
    		case 1: return "3D-"+sourceName;
    		case 2: return "2D-Differential-"+sourceName;
    		case 3: return "3D-Differential-"+sourceName;
    		case 6: return "DR";
    		case 8: return "degraded-DR";
    		default: return "unknown";
    	}
    }
    /** Adds the offset in seconds and returns a "YYYY-MM-DDThh:mm:ss" string with
     *  4-digit year and 2-digit month, day, hour, minute and second. */
    private String buildGpsDateTimeString(int year, int month, int day, int hour, int minute, int second, int offsetUtcGps) {
		// Adds the offset and then carries each unit into the next larger one. Example:
		// 2006-12-31T23:59:50 plus 14 gives second 64, which becomes 04 with minute 60. That
		// becomes 00 with hour 24, then 00 with day 32, which becomes 1 with month 13. The result
		// is 1 with year 2007, so "2007-01-01T00:00:04".
		second += offsetUtcGps;
		while (second > 59) {
			second -= 60;
			minute++;
		}
		// A negative offset borrows in the same way, e.g. second -4 becomes 56 and the minute
		// drops by one.
		while (second < 0) {
			second += 60;
			minute--;
		}
		while (minute > 59) {
			minute -= 60;
			hour++;
		}
		while (minute < 0) {
			minute += 60;
			hour--;
		}
		while (hour > 23) {
			hour -= 24;
			day++;
		}
		while (hour < 0) {
			hour += 24;
			day--;
		}
		// The month length is computed once, for the year and month as passed in, and is used for
		// both the overflow and the underflow loop.
		int daysInMonth = TimeMoment.getNumberOfDaysInMonth(year, month);
		while (day > daysInMonth) {
			day -= daysInMonth;
			month++;
		}
		while (day < 1) {
			day += daysInMonth;
			month--;
		}
		while (month > 12) {
			month -= 12;
			year++;
		}
		while (month < 1) {
			month += 12;
			year--;
		}
		return StringUtils.FOUR_DIGITS.format(year) + '-' + StringUtils.TWO_DIGITS.format(month) + '-'
			+ StringUtils.TWO_DIGITS.format(day) + 'T' + StringUtils.TWO_DIGITS.format(hour) + ':'
			+ StringUtils.TWO_DIGITS.format(minute) + ':' + StringUtils.TWO_DIGITS.format(second);
    }

	/**
	 * Parses the atomic clock PV message (CSAC use time, mode, status, alarm and pps shift)
	 * and fills in the parser caches.
	 * @param msg Specific position message substring.
	 * @throws NumberFormatException
	 */
	private void parseAPV(String msg)
	throws NumberFormatException
	{
		// remains empty after a message that can not be parsed
		resetCachePV();
		// Fixed column layout: index 0 is '>' and 1 to 3 are the tag, so fields start at index 4.
		// The count is in columns 4 to 13.
		long count    = Long.parseLong   (msg.substring(4, 14));
		// Mode and alarm are hexadecimal fields and are parsed with radix 16.
		short  mode   = (short) Integer.parseInt (msg.substring(14, 18),16); // hex
		byte   status = Byte.parseByte  (msg.substring(18, 19));
		short  alarm  = (short) Integer.parseInt (msg.substring(19, 23),16); // hex
		// The shift is counted in CSAC ticks, e.g. 576 ticks × 1/57600 s = 10 ms.
		int    shift  = Integer.parseInt(msg.substring(23, 28)); // CSAC ticks
		// Reserved columns 28 to 32 are not evaluated.
		msg.substring(28, 33); // reserved, skip
		int  age      = Integer.parseInt(msg.substring(33, 34));
         // This check runs only with assertions enabled. Otherwise a non-fresh age is stored like
         // any other value.
         assert(age == 2) : "Atomic clock claims that it is not up-to-date!";
		isFresh = convertDataAgeIndicator(age);
		// parsing finished, now convert
		csacUseTime = count;
		csacMode = mode;
		csacStatus = status;
		csacAlarm = alarm;
		csacPpsShift = CSAC_TICK.multiply(shift);
		// The flag is set only after every field has parsed. A NumberFormatException earlier
		// leaves pvParsed false.
		pvParsed      = true;
	}

	/**
	 * Parses the standard PV message and fills in the parser caches.
	 * @param msg Specific position message substring.
	 * @throws NumberFormatException
	 * @throws IntegrityException If position is longitude or latitude is impossible.
	 */
	private void parseMPV(String msg)
	throws NumberFormatException, IntegrityException
	{
        // remains empty after a message that can not be parsed
		resetCachePV();
		// Columns 4 to 8 hold the temperature, 9 to 16 the latitude and 17 to 25 the longitude,
		// both in 1/100000 degree. Example: "+5238000" gives 52.38. Columns 26 to 31 hold the
		// elevation.
		double temperature = Double.parseDouble(msg.substring(4, 9));
		double latitude    = Double.parseDouble(msg.substring(9, 17)) / 100000.;
		double longitude   = Double.parseDouble(msg.substring(17, 26)) / 100000.;
		double elevation   = Double.parseDouble(msg.substring(26, 32));
		// The result is discarded. The parse only makes a non-numeric column fail with
		// NumberFormatException.
		Integer.parseInt(msg.substring(32, 33)); // reserved
		int  age      = Integer.parseInt(msg.substring(33, 34));
		// check for out of range values :

		if (latitude > 90.0 || latitude < -90.0)
			throw new IntegrityException("Impossible latitude value! (" + latitude + " degree)");
		// The range checks run before any cache field is assigned, so a rejected position leaves
		// all caches empty.
		if (longitude > 180.0 || longitude < -180.0)
			throw new IntegrityException("Impossible longitude value! (" + longitude + " degree)");
		isFresh = convertDataAgeIndicator(age);
		cubeTemperature = temperature;
		cubePosition  = new LatLonPoint(latitude, longitude);
		cubeElevation = elevation;
		pvParsed      = true;
	}

	/**
	 * Parses the Remote GNSS receiver PV message and fills in the parser caches.
	 * @param msg Specific position message substring.
	 * @throws NumberFormatException
	 * @throws IntegrityException If position is longitude or latitude is impossible.
	 */
	private void parseRPV(String msg)
	throws NumberFormatException
	{
		// remains empty after a message that can not be parsed
		resetCachePV();
		// Columns 4 to 8 are parsed only as a format check. No temperature is stored for RPV, so
		// getTemperature returns null.
		Integer.parseInt(msg.substring(4,9));
		double latitude    = (double)Double.parseDouble(    msg.substring(9,17)) / 100000.;
		double longitude   = (double)Double.parseDouble(    msg.substring(17,26)) / 100000.;
		Integer.parseInt(    msg.substring(26,29)); // reserved
		Integer.parseInt(    msg.substring(29,32)); // mode
		Integer.parseInt(    msg.substring(32,33)); // reserved
		int  age         =           Integer.parseInt(    msg.substring(33,34));

		// Same range rule as MPV: latitude within ±90 and longitude within ±180 degrees.
		if (latitude > 90.0 || latitude < -90.0)
			throw new IntegrityException("Impossible latitude value! (" + latitude + " degree)");
		if (longitude > 180.0 || longitude < -180.0)
			throw new IntegrityException("Impossible longitude value! (" + longitude + " degree)");

		isFresh = convertDataAgeIndicator(age);
		// RPV leaves elevation, temperature and the CSAC fields null.
		cubePosition  = new LatLonPoint(latitude, longitude);
		// no elevations in RPV messages
		pvParsed      = true;
	}
	
	
	/**
	 * Parses the GNSS simulator PV message and fills in the parser caches.
	 * @param msg Specific position message substring.
	 * @throws NumberFormatException
	 */
	private void parseTPV(String msg) throws NumberFormatException {
		// remains empty after a message that can not be parsed
		resetCachePV();
		// Columns 4 to 31 are not evaluated. Only the data age is read from a TPV message.
		msg.substring(4, 32);
		Integer.parseInt(msg.substring(32, 33));
		int age = Integer.parseInt(msg.substring(33, 34));
        // This check runs only with assertions enabled, as in parseAPV.
        assert(age==2) : "GNSS simulator claims it is not up-to-date!";
		isFresh = convertDataAgeIndicator(age);
		// After TPV, position, elevation and temperature stay null. Only isFresh is set.
		pvParsed      = true;
	}
	
	
	/**
	 * Parses the extended PV message and fills in the parser caches.
	 * @param msg Specific position message substring.
	 * @throws NumberFormatException
	 * @throws IntegrityException If position is longitude or latitude is impossible.
	 */
	private void parseXPV(String msg) throws NumberFormatException, IntegrityException {
		// remains empty after a message that can not be parsed
		resetCachePV();
		// same format as in parseMPV
		double temperature = Double.parseDouble(msg.substring(4, 9));
		// Same columns and scaling as MPV: latitude and longitude are divided by 100000 to get
		// degrees.
		double latitude    = Double.parseDouble(msg.substring(9, 17)) / 100000.;
		double longitude   = Double.parseDouble(msg.substring(17, 26)) / 100000.;
		double elevation   = Double.parseDouble(msg.substring(26, 32));
		Integer.parseInt(msg.substring(32, 33)); // reserved
		int  age      = Integer.parseInt(msg.substring(33, 34));
		// check for out of range values :

		if (latitude > 90.0 || latitude < -90.0)
			throw new IntegrityException("Impossible latitude value! (" + latitude + " degree)");
		// The range checks come before any assignment, so a failure leaves the caches empty.
		if (longitude > 180.0 || longitude < -180.0)
			throw new IntegrityException("Impossible longitude value! (" + longitude + " degree)");
		isFresh = convertDataAgeIndicator(age);
		cubeTemperature = temperature;
		cubePosition  = new LatLonPoint(latitude, longitude);
		cubeElevation = elevation;
		pvParsed      = true;
	}


	/**
	 * Parses the ZPV message; only the data age indicator is evaluated.
	 * @param msg Specific position message substring.
	 * @throws NumberFormatException
	 */
	private void parseZPV(String msg) throws NumberFormatException {
        // remains empty after a message that can not be parsed
		resetCachePV();
		// Only column 33, the age indicator, is read. All other ZPV columns are ignored.
		int age = Integer.parseInt(msg.substring(33, 34));
		isFresh = convertDataAgeIndicator(age);
		pvParsed      = true;
	}
	
	
	/**
	 * Parses the first valid position message found in the block content.
	 */
	private void parsePositionMessage()
	throws IntegrityException
	{
		// msg is declared outside the try so that the error message can name the substring that
		// failed.
		String msg = null;
		try {
			// Order of preference: XPV, MPV, RPV, APV, TPV, ZPV. A message that is present but
			// fails the checksum falls through to the next type.
			if (((msg = getContent(XPV_PATTERN)) != null) && verifyTrimbleMessage(msg))
				parseXPV(msg);
			else if (((msg = getContent(MPV_PATTERN)) != null) && verifyTrimbleMessage(msg))
				parseMPV(msg);
			else if (((msg = getContent(RPV_PATTERN)) != null) && verifyTrimbleMessage(msg))
				parseRPV(msg);
			else if (((msg = getContent(APV_PATTERN)) != null) && verifyTrimbleMessage(msg))
				parseAPV(msg);
			else if (((msg = getContent(TPV_PATTERN)) != null) && verifyTrimbleMessage(msg))
				parseTPV(msg);
			else if (((msg = getContent(ZPV_PATTERN)) != null) && verifyTrimbleMessage(msg))
				parseZPV(msg);
			else
			{
				// No usable position message: the caches stay cleared and pvParsed stays false, so
				// every later getter throws again.
				resetCachePV();
				throw new IntegrityException ("Could not find valid \"position\" message in TAIP string '" +
					this.content + "'.");
			}
		} catch (NumberFormatException e) {
			// Only NumberFormatException is wrapped. IntegrityException from the range checks
			// passes through unchanged.
			resetCachePV();
			throw new IntegrityException ("Could not parse TAIP message '" + msg + "'!");
		}
	}


	/**
 	 * Parses the atomic TM message and fills in the parser caches.
	 * @param msg Specific time message substring.
	 * @throws NumberFormatException
	 * @throws IntegrityException If the time is not UTC based.
	 */
	private void parseATM(String msg)
	throws NumberFormatException
	{
		// remains empty after a message that can not be parsed
		resetCacheTM();
		// Columns 4 to 9 are hhmmss and 13 to 20 are DDMMYYYY. Other columns are parsed only to
		// reject non-numeric content.
		int hour   = Integer.parseInt(msg.substring(4,6));
		int minute = Integer.parseInt(msg.substring(6,8));
		int second = Integer.parseInt(msg.substring(8,10));

		Integer.parseInt(msg.substring(10,13));
		int day    = Integer.parseInt(msg.substring(13,15));
		int month  = Integer.parseInt(msg.substring(15,17));
		int year   = Integer.parseInt(msg.substring(17,21));
		Integer.parseInt(msg.substring(21,23));
		Integer.parseInt(msg.substring(23,24));
		Integer.parseInt(msg.substring(24,26));
		int utcFlag   =   Integer.parseInt(msg.substring(26,27));
		Integer.parseInt(msg.substring(27,32));

		// parsing finished, now convert
		if (utcFlag != 1)
			throw new IntegrityException("Atomic clock is not UTC based! Synchronization problem?");
		
		// The GPS time string, leap second count and satellite count stay null for ATM.
		utcTime =
			new TimeMoment.Builder().date(year, month, day).time(hour, minute, second).build();
	    timeSource = "atomic-clock";
		tmParsed = true;
	}
	
	/**
	 * Parses the monitoring message and fills in the parser caches.
	 * @param msg Specific time message substring.
	 * @throws NumberFormatException
	 * @throws IntegrityException If the time is not UTC based.
	 */
	private void parseMTM(String msg)
	throws NumberFormatException
	{
		// remains empty after a message that can not be parsed
		resetCacheTM();
		int hour   = Integer.parseInt(msg.substring(4,6));
		int minute = Integer.parseInt(msg.substring(6,8));
		int second = Integer.parseInt(msg.substring(8,10));

		Integer.parseInt(msg.substring(10,13)); // reserved
		int day    = Integer.parseInt(msg.substring(13,15));
		int month  = Integer.parseInt(msg.substring(15,17));
		int year   = Integer.parseInt(msg.substring(17,21));
		int utcGpsOffset = Integer.parseInt(msg.substring(21,23));
		int fixType      = Integer.parseInt(msg.substring(23,24));
		int numSats   = Integer.parseInt(msg.substring(24,26));
		int utcFlag   = Integer.parseInt(msg.substring(26,27));
		Integer.parseInt(msg.substring(27,30)); // reserved
		// Columns 30 and 31 are taken as raw character codes (low 8 bits), not parsed as digits.
		int unknownExclusiveSourceThatIsProbablyTheInstalledGPSUnit =  msg.charAt(30)&0xff;
		int unknownExclusiveSourceThatIsProbablyTheInstalledSignWaveGPSUnit = msg.charAt(31)&0xff;

		// parsing finished, now convert, only UTC based time is accepted
		if (utcFlag != 1)
			throw new IntegrityException("GNSS receiver returned an unexpected non-UTC based time!");

		// Time is taken as UTC directly. The reported offset is stored but not used for the
		// conversion.
		utcTime =
			new TimeMoment.Builder().date(year, month, day).time(hour, minute, second).build();
	    timeSource = convertGnssFixType(fixType, "GNSS");
		// The offset is kept exactly as the receiver reported it.
		gpsLeapSecondCount = utcGpsOffset;
		satellitesUsed    = numSats;
	    ubloxStatus1 = unknownExclusiveSourceThatIsProbablyTheInstalledGPSUnit;
	    ubloxStatus2 = unknownExclusiveSourceThatIsProbablyTheInstalledSignWaveGPSUnit;
		tmParsed = true;
	}


	/**
	 * Parses the Remote GPS Sensor TM (Time Message) and fills in the parser caches.
	 * @param msg Specific time message substring.
	 * @throws NumberFormatException
	 * @throws InvalidLeapSecondInfoException If leap second info cant be parsed for GPS/UTC delta.
	 * @throws ExpiredLeapSecondInfoException If leap second info not updated (see LeapSecondInfo).
	 * @throws InvalidDateException If date in combination doesnt exist (february 31st?).
	 * @throws ParserException  If date time string can not be parsed.
	 */
	private void parseRTM(String msg)
		throws NumberFormatException, InvalidLeapSecondInfoException, ExpiredLeapSecondInfoException, InvalidDateException, ParserException
	{
		// remains empty after a message that can not be parsed
		resetCacheTM();		
		int hour   = Integer.parseInt(msg.substring(4,6));
		int minute = Integer.parseInt(msg.substring(6,8));
		int second = Integer.parseInt(msg.substring(8,10));

		Integer.parseInt(msg.substring(10,13)); // reserved
		int day    = Integer.parseInt(msg.substring(13,15));
		int month  = Integer.parseInt(msg.substring(15,17));
		int year   = Integer.parseInt(msg.substring(17,21));
		int utcGpsOffset = Integer.parseInt(msg.substring(21,23));
		int fixType      = Integer.parseInt(msg.substring(23,24));
		int numSats   = Integer.parseInt(msg.substring(24,26));
		int utcFlag   = Integer.parseInt(msg.substring(26,27));
		Integer.parseInt(msg.substring(27,32)); // reserved

        // parsing finished, now convert to GPS time
        if (utcFlag == 1) { // time is UTC, add the reported offset
    		// Flag 1 means UTC, so adding the reported offset gives GPS time. Any other flag value
    		// is treated as GPS time already.
    		gpsTime = buildGpsDateTimeString(year,month,day,hour,minute,second, utcGpsOffset);
        } else { // time is already GPS time
    		gpsTime = buildGpsDateTimeString(year,month,day,hour,minute,second, 0);
        }
		// UTC is derived from GPS time using the leap second table, not the reported offset
		int realLeapSecondCount = LeapSecondInfo.getGpsUtcOffset(gpsTime);
		// Example: if the table gives 18 for GPS 2017-01-01T00:00:18, UTC is 2017-01-01T00:00:00.
		utcTime = TimeSpan.subtract(TimeMoment.parse(gpsTime), TimeSpan.SECOND.multiply(realLeapSecondCount));
	    timeSource = convertGnssFixType(fixType, "GPS");
		// The reported offset is stored even when it differs from the table value used above.
		gpsLeapSecondCount = utcGpsOffset;
		satellitesUsed    = numSats;
		tmParsed = true;
	}


	/**
	 * Parses the GNSS simulator TTM message and fills in the parser caches.
	 * @param msg Specific time message substring.
	 * @throws NumberFormatException
	 * @throws IntegrityException If the time is not UTC based.
	 */
	private void parseTTM(String msg)
	throws NumberFormatException
	{
		// remains empty after a message that can not be parsed
		resetCacheTM();
		int hour   = Integer.parseInt(msg.substring(4,6));
		int minute = Integer.parseInt(msg.substring(6,8));
		int second = Integer.parseInt(msg.substring(8,10));

		Integer.parseInt(msg.substring(10,13)); // reserved
		int day    = Integer.parseInt(msg.substring(13,15));
		int month  = Integer.parseInt(msg.substring(15,17));
		int year   = Integer.parseInt(msg.substring(17,21));
		// Only the date, the time and the UTC flag in column 26 are read. Columns 21 to 25 are not
		// checked.
		int utcFlag   = Integer.parseInt(msg.substring(26,27));

		// parsing finished, now convert
		if (utcFlag != 1)
			throw new IntegrityException("GNSS simulator time is not UTC based!");
		
		utcTime =
			new TimeMoment.Builder().date(year, month, day).time(hour, minute, second).build();
	    timeSource = "gnss-simulator";
		tmParsed = true;
	}


	/**
	 * Parses the ZTM message and fills in the parser caches.
	 * Depending on the reported UTC/GPS offset and the UTC flag the time is either taken as UTC
	 * or converted from GPS time.
	 * @param msg Specific time message substring.
	 * @throws NumberFormatException
	 * @throws InvalidLeapSecondInfoException If leap second info cant be parsed for GPS/UTC delta.
	 * @throws ExpiredLeapSecondInfoException If leap second info not updated (see LeapSecondInfo).
	 * @throws InvalidDateException If date in combination doesnt exist (february 31st?).
	 * @throws ParserException  If date time string can not be parsed.
	 */
	private void parseZTM(String msg)
		throws NumberFormatException, InvalidLeapSecondInfoException, ExpiredLeapSecondInfoException, InvalidDateException, ParserException
	{
		// remains empty after a message that can not be parsed
		resetCacheTM();
		int hour   = Integer.parseInt(msg.substring(4,6));
		int minute = Integer.parseInt(msg.substring(6,8));
		int second = Integer.parseInt(msg.substring(8,10));

		int day    = Integer.parseInt(msg.substring(13,15));
		int month  = Integer.parseInt(msg.substring(15,17));
		int year   = Integer.parseInt(msg.substring(17,21));
		// An offset of 0 is treated as "no offset reported" rather than as a real zero difference.
		int utcGpsOffset = Integer.parseInt(msg.substring(21,23));
		int utcFlag   = Integer.parseInt(msg.substring(26,27));

		if (utcGpsOffset == 0) { // no offset reported
			if (utcFlag == 0) { // GPS time, convert using the leap second table
				gpsTime = buildGpsDateTimeString(year,month,day,hour,minute,second, 0);
				int realLeapSecondCount = LeapSecondInfo.getGpsUtcOffset(gpsTime);
				// Same conversion as RTM: the offset comes from the leap second table.
				utcTime = TimeSpan.subtract(TimeMoment.parse(gpsTime), TimeSpan.SECOND.multiply(realLeapSecondCount));
			} else if (utcFlag == 1) { // UTC time
				utcTime =
					new TimeMoment.Builder().date(year, month, day).time(hour, minute, second).build();
			}
		} else { // offset reported
			if (utcFlag == 0) { // GPS time, convert using the reported offset
				gpsTime = buildGpsDateTimeString(year,month,day,hour,minute,second, 0);
				// Example: GPS 12:00:18 with reported offset 18 gives UTC 12:00:00.
				utcTime = TimeSpan.subtract(TimeMoment.parse(gpsTime), TimeSpan.SECOND.multiply(utcGpsOffset));
			} else if (utcFlag == 1) { // UTC time, GPS time derived using the reported offset
				utcTime =
					new TimeMoment.Builder().date(year, month, day).time(hour, minute, second).build();
				// Example: UTC 12:00:00 with reported offset 18 gives the GPS string ...T12:00:18.
				gpsTime = buildGpsDateTimeString(year,month,day,hour,minute,second, utcGpsOffset);
			}
		}
    	// The flag is set even when the UTC flag is neither 0 nor 1. utcTime and gpsTime then stay
    	// null, and getTime returns null without parsing again.
    	tmParsed = true;
	}

	
	/**
	 * Parses the first valid time message found in the block content.
	 */
	private void parseTimeMessage()
	throws IntegrityException, TimeException
	{
		String msg = null;
		try {
			// Order of preference: RTM, MTM, ATM, TTM, ZTM. Leap-second and date exceptions from
			// RTM and ZTM are not caught here and reach the caller.
			if ((msg = getContent(RTM_PATTERN)) != null && verifyTrimbleMessage(msg)) {
				parseRTM(msg);
			} else if (((msg = getContent(MTM_PATTERN)) != null) && verifyTrimbleMessage(msg)) {
				parseMTM(msg);
			} else if ((msg = getContent(ATM_PATTERN)) != null && verifyTrimbleMessage(msg)) {
				parseATM(msg);
			} else if ((msg = getContent(TTM_PATTERN)) != null && verifyTrimbleMessage(msg)) {
				parseTTM(msg);
			} else if ((msg = getContent(ZTM_PATTERN)) != null && verifyTrimbleMessage(msg)) {
				parseZTM(msg);
			} else {
				// No usable time message: tmParsed stays false, so each later time getter tries
				// again and throws again.
				resetCacheTM();
				throw new IntegrityException ("Could not find valid \"time/date\" message in TAIP string '" +
					this.content + "'.");
			}
		} catch (NumberFormatException e) {
			resetCacheTM();
			// The parse methods set tmParsed only at their end, so after a format error the next
			// getter parses again.
			throw new IntegrityException ("Could not parse TAIP message '" + msg + "'!");
		}
	}

	
	// -----------------------------------------------------------------------------------------------
	// public getter / info access methods - pv : position information -
	// -----------------------------------------------------------------------------------------------
	/**
	 * Gives the atomic clock use time if available.
	 * @return CSAC use time or null.
	 * @throws IntegrityException If position can not be parsed due to bad format.
	 */
	public Long getCsacUseTime() throws IntegrityException {
		 // Lazy parsing: the first call parses, and later calls reuse the cache until read()
		 // clears it.
		 if (!pvParsed)
			 parsePositionMessage();
		 // Null unless the parsed position message was APV.
		 return csacUseTime;
	}

	/**
	 * Gives the atomic clock mode if available.
	 * @return CSAC mode or null.
	 * @throws IntegrityException If position can not be parsed due to bad format.
	 */
	public Short getCsacMode() throws IntegrityException {
		 if (!pvParsed)
			 parsePositionMessage();
		 return csacMode;
	}


	/**
	 * Gives the atomic clock status if available.
	 * @return CSAC status or null.
	 * @throws IntegrityException If position can not be parsed due to bad format.
	 */
	public Byte getCsacStatus() throws IntegrityException {
		 if (!pvParsed)
			 parsePositionMessage();
		 return csacStatus;
	}
	

	/**
	 * Gives the atomic clock alarm if available.
	 * @return CSAC alarm or null.
	 * @throws IntegrityException If position can not be parsed due to bad format.
	 */
	public Short getCsacAlarm() throws IntegrityException {
		 if (!pvParsed)
			 parsePositionMessage();
		 return csacAlarm;
	}


	/**
	 * Gives the atomic clock pps shift if available.
	 * @return CSAC pps shift or null.
	 * @throws IntegrityException If position can not be parsed due to bad format.
	 */
	public TimeSpan getCsacPpsShift() throws IntegrityException {
		 if (!pvParsed)
			 parsePositionMessage();
		 return csacPpsShift;
	}

	
	// -----------------------------------------------------------------------------------------------
	// public getter / info access methods - pv : position information -
	// -----------------------------------------------------------------------------------------------
	/**
	 * Gives the temperature information if available.
	 * @return Temperature or null.
	 * @throws IntegrityException If position can not be parsed due to bad format.
	 */
	public Double getTemperature()
	throws IntegrityException
	{
		 if (!pvParsed)
			 parsePositionMessage();
		 // Only MPV and XPV carry a temperature. After other position messages this is null.
		 return cubeTemperature;
	}
	
	// -----------------------------------------------------------------------------------------------
	// public getter / info access methods - pv : position information -
	// -----------------------------------------------------------------------------------------------
	/**
	 * Parses the position message if necessary; the u-blox status is not provided.
	 * @return Always null.
	 */
	public String getUbloxStatus()
	{
		 // Position parsing is triggered only for its effect on the caches. The u-blox values
		 // filled by parseMTM are not returned here.
		 if (!pvParsed)
			 parsePositionMessage();
		return null;
	}

	// -----------------------------------------------------------------------------------------------
	// public getter / info access methods - pv : position information -
	// -----------------------------------------------------------------------------------------------
	/**
	 * Gives the position if available.
	 * @return Position information in its own double lat, lon specification.
	 * @throws IntegrityException If position can not be parsed due to bad format.
	 */
	public LatLonPoint getPosition()
	throws IntegrityException
	{
		 if (!pvParsed)
			 parsePositionMessage();
		 // Null after APV, TPV or ZPV, which carry no position.
		 return cubePosition;
	}
	
	// -----------------------------------------------------------------------------------------------
	// public getter / info access methods - pv : position information -
	// -----------------------------------------------------------------------------------------------
    /**
	 * Gives the elevation if available.
	 * @return Elevation or null.
	 * @throws IntegrityException If position can not be parsed due to bad format.
     */
    public Double getElevation()
    throws IntegrityException
    {
		 if(!pvParsed)
			 parsePositionMessage();
		 // Only MPV and XPV provide an elevation.
		 return cubeElevation;
    }

	// -----------------------------------------------------------------------------------------------
	// public getter / info access methods -pv : position information -
	// -----------------------------------------------------------------------------------------------
    /**
	 * Gets the data age indicator from the position message.
	 * @return <b>false</b> old data,
	 * <b>true</b> fresh data,
	 * <b>null</b> unknown.
	 * @throws IntegrityException If position can not be parsed in PV.
	 */
	public Boolean isUpToDate()
	throws IntegrityException
	{
		 if (!pvParsed)
			 parsePositionMessage();
		 // Comes from whichever position message was parsed first in the preference order.
		 return isFresh;
	}
	
	// -----------------------------------------------------------------------------------------------
	// public getter / info access methods - tm : time information -
	// -----------------------------------------------------------------------------------------------
	/**
	 * Returns the time of the time message.
	 * @return Time in UTC.
	 * @throws IntegrityException If Time can not be parsed due to bad format.
	 * @throws TimeException  If time can not be converted.
	 */
	public TimeMoment getTime()
	throws IntegrityException, TimeException
	{
		if (!tmParsed)
			parseTimeMessage();
		// May be null after a ZTM message whose UTC flag is neither 0 nor 1.
		return utcTime;
	}

	// -----------------------------------------------------------------------------------------------
	// public getter / info access methods - tm : time information -
	// -----------------------------------------------------------------------------------------------
	/**
	 * Raw GPS time as string in the format YYYY-MM-DDThh:mm:ss,
	 * e.g. 2006-10-20T14:23:31.
	 * The character 'T' delimits the date from the time.
	 * @return GPS date/time string or null if not available.
	 * @throws IntegrityException If Time can not be parsed due to bad format.
	 * @throws TimeException If time can not be converted.
	 */
	public String getGpsDateTimeInfo()
	throws IntegrityException, TimeException
	{
		if (!tmParsed)
			parseTimeMessage();
		// Only RTM and ZTM set the GPS string. ZTM with UTC flag 1 and offset 0 leaves it null.
		return gpsTime;
	}
	
	// -----------------------------------------------------------------------------------------------
	// public getter / info access methods - tm : time information -
	// -----------------------------------------------------------------------------------------------
	/**
	 * GPS / UTC offset as reported in the time message.
	 * @return The GPS / UTC offset entry in seconds or null if not available.
	 * @throws IntegrityException If Time can not be parsed due to bad format.
	 * @throws TimeException If time can not be converted.
	 */
	public Integer getGpsLeapSecondCount()
	throws IntegrityException, TimeException
	{
		if (!tmParsed)
			parseTimeMessage();
		// Set only by MTM and RTM. Other time messages leave it null.
		return gpsLeapSecondCount;
	}

	// -----------------------------------------------------------------------------------------------
	// public getter / info access methods - tm : time information -
	// -----------------------------------------------------------------------------------------------
	/**
	 * The number of satellites that this receiver used.
	 * @return Number of used satellites or null if not available.
	 * @throws IntegrityException If Time can not be parsed due to bad format.
	 * @throws TimeException If time can not be converted.
	 */
	public Integer getNumOfSatellites()
	throws IntegrityException, TimeException
	{
		if (!tmParsed)
			parseTimeMessage();
		// Set only by MTM and RTM.
		return satellitesUsed;
	}

	// -----------------------------------------------------------------------------------------------
	// public getter / info access methods - tm : time information -
	// -----------------------------------------------------------------------------------------------
	/**
	 * The time source used by the time receiver.
	 * @return Description of the TAIP time source or null.
     * @throws IntegrityException If Time can not be parsed due to bad format.
     * @throws TimeException If time can not be converted.
	 */
	public String getTaipSource()
	throws IntegrityException, TimeException
	{
		if (!tmParsed)
			parseTimeMessage();
		// E.g. "3D-GPS" from RTM, "3D-GNSS" from MTM, "atomic-clock", "gnss-simulator", or null
		// after ZTM.
		return timeSource;
	}

}
