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
import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.regex.Pattern;

/**
 * Note: Implementation does not support fragmentation which resulted in TAIP string "fragments"
 * as defined in the TAIP specification, i.e. fragments greater than 160 byte.
 */
public class TaipBlock extends InfoBlock {

    /** Version code for serialization/deserialization. */
    private static final long serialVersionUID = 3L;

    /** CSAC tick resolution: 57600 ticks per second. */
    private static final TimeSpan CSAC_TICK = TimeSpan.SECOND.divide(57600d);

    /**
     * Pattern to match TAIP time messages of the CSAC.
     * The pattern is case sensitive, but using the "in-line flags expression" (?i)
     * we can make it case insensitive if we need to.
     */
    private static final Pattern ATM_PATTERN = Pattern.compile(">ATM.*?<", Pattern.DOTALL);

    /**
     * Pattern to match TAIP time messages of the Trimble NetRS receivers.
     * The pattern is case sensitive, but using the "in-line flags expression" (?i)
     * we can make it case insensitive if we need to.
     */
    private static final Pattern MTM_PATTERN = Pattern.compile(">MTM.*?<", Pattern.DOTALL);

    /**
     * Pattern to match TAIP time messages of the Trimble GPS receiver TAIP message RTM.
     * The pattern is case sensitive, but using the "in-line flags expression" (?i)
     * we can make it case insensitive if we need to.
     */
    private static final Pattern RTM_PATTERN = Pattern.compile(">RTM.*?<", Pattern.DOTALL);

    /**
     * Pattern to match TAIP time messages of the Trimble GPS receiver TAIP message TTM.
     * The pattern is case sensitive, but using the "in-line flags expression" (?i)
     * we can make it case insensitive if we need to.
     */
    private static final Pattern TTM_PATTERN = Pattern.compile(">TTM.*?<", Pattern.DOTALL);

    /**
     * Pattern to match TAIP time messages of the Trimble GPS receiver TAIP message ZTM.
     * The pattern is case sensitive, but using the "in-line flags expression" (?i)
     * we can make it case insensitive if we need to.
     */
    private static final Pattern ZTM_PATTERN = Pattern.compile(">ZTM.*?<", Pattern.DOTALL);

    /**
     * Pattern to match TAIP position message APV of the CSAC.
     */
    private static final Pattern APV_PATTERN = Pattern.compile(">APV.*?<", Pattern.DOTALL);

    /**
     * Pattern to match TAIP position message MPV of the Trimble NetRS receivers.
     */
    private static final Pattern MPV_PATTERN = Pattern.compile(">MPV.*?<", Pattern.DOTALL);

    /**
     * Pattern to match TAIP position messages of the Trimble GPS receiver TAIP message RPV.
     * The pattern is case sensitive, but using the "in-line flags expression" (?i)
     * we can make it case insensitive if we need to.
     */
    private static final Pattern RPV_PATTERN = Pattern.compile(">RPV.*?<", Pattern.DOTALL);

    /**
     * Pattern to match TAIP position messages of the Trimble GPS receiver TAIP message TPV.
     * The pattern is case sensitive, but using the "in-line flags expression" (?i)
     * we can make it case insensitive if we need to.
     */
    private static final Pattern TPV_PATTERN = Pattern.compile(">TPV.*?<", Pattern.DOTALL);

    /**
     * Pattern to match TAIP position messages of the Trimble GPS receiver TAIP message XPV.
     * The pattern is case sensitive, but using the "in-line flags expression" (?i)
     * we can make it case insensitive if we need to.
     */
    private static final Pattern XPV_PATTERN = Pattern.compile(">XPV.*?<", Pattern.DOTALL);

    /**
     * Pattern to match TAIP position messages of the Trimble GPS receiver TAIP message ZPV.
     * The pattern is case sensitive, but using the "in-line flags expression" (?i)
     * we can make it case insensitive if we need to.
     */
    private static final Pattern ZPV_PATTERN = Pattern.compile(">ZPV.*?<", Pattern.DOTALL);
    /**
     * Flag indicating if the position and velocity portion of the content has been parsed.
     */
    transient boolean pvParsed;

    /**
     * Flag indicating if the time portion of the content has been parsed.
     */
    transient boolean tmParsed;

    /**
     * Cached values.
     */
    private transient TimeMoment utcTime;
    private transient String gpsTime;
    private transient Integer sourceGpsUtcOffset;
    private transient Integer appliedGpsUtcOffset;
    private transient LatLonPoint cubePosition;
    private transient Double cubeElevation;
    private transient Boolean isFresh;
    private transient Integer satellitesUsed;
    private transient String clockSource;
    private transient Double cubeTemperature;
    private transient Integer ubloxStatus1;
    private transient Integer ubloxStatus2;
    private transient Long csacUseTime;
    private transient Short csacMode;
    private transient Byte csacStatus;
    private transient Short csacAlarm;
    private transient TimeSpan csacPpsShift;

    /**
     * Both caches start out empty, so the first getter triggers a parse.
     */
    public TaipBlock() {
        resetCacheTM();
        resetCachePV();
    }

    protected TaipBlock(String message) {
        super(message);
        resetCacheTM();
        resetCachePV();
    }

    /**
     * 160 is the fragment length limit named in the class note.
     */
    @Override
    public int write(DataOutput stream) throws IOException {
        // Note: if we ever need to write fragments of the string we need to
        // deduct the number of fragments from the length of the string prior
        // to computing the checksum!
        return write(stream, 160);
    }

    /**
     * Verifies if a TAIP string is complete and if it is valid by performing a checksum test.
     * If no checksum is given we regard the message as valid.
     * @param msg TAIP message.
     * @return True, if we regard the message as valid. False otherwise.
     */
    protected static boolean verifyTrimbleMessage(String msg) {
        if (msg == null) return false;
        // Messages of five characters or fewer are rejected before any framing or checksum test.
        if (msg.length() <= 5) return false;
        if (!msg.startsWith(">")) return false;
        if (!msg.endsWith("<")) return false;
        // Only the first ";*" counts. Without that marker the message is accepted as long as its
        // framing is right.
        int checkPos = msg.indexOf(";*");
        if (checkPos != -1) {
            byte actual = 0;
            // The checksum is the XOR of every character from the leading '>' through the ";*"
            // marker itself. Example: for ">AB;*2C<", 0x3E ^ 0x41 ^ 0x42 ^ 0x3B ^ 0x2A = 0x2C,
            // which matches the two hex digits after the marker.
            for (int i = 0; i < checkPos + 2; ++i)
                actual ^= msg.charAt(i) & 0xFF;
            // Both sides are signed bytes, so a checksum of "FF" parses to 255 and becomes -1, the
            // same value the XOR loop produces for 0xFF. Non-hex digits throw
            // NumberFormatException.
            byte expected = (byte) Integer.parseInt(msg.substring(checkPos + 2, checkPos + 4), 16);
            return (actual == expected);
        } else
            return true;
    }

    /**
     * Adds the offset to the seconds field and carries overflow or underflow up through minute,
     * hour, day, month and year. Example: 2016-12-31 23:59:50 with offset 18 gives second 68,
     * which carries all the way up to "2017-01-01T00:00:08". With an offset of 0, valid input is
     * formatted unchanged.
     */
    public static String buildGpsDateTimeString(int year, int month, int day, int hour, int minute, int second, int offsetUtcGps) {
        second += offsetUtcGps;
        while (second > 59) {
            second -= 60;
            ++minute;
        }
        while (second < 0) {
            second += 60;
            --minute;
        }
        while (minute > 59) {
            minute -= 60;
            ++hour;
        }
        while (minute < 0) {
            minute += 60;
            --hour;
        }
        while (hour > 23) {
            hour -= 24;
            ++day;
        }
        while (hour < 0) {
            hour += 24;
            --day;
        }
        // The month length comes from the incoming year and month, before any carry into the month
        // has happened.
        int daysInMonth = TimeMoment.getNumberOfDaysInMonth(year, month);
        while (day > daysInMonth) {
            day -= daysInMonth;
            ++month;
        }
        while (day < 1) {
            day += daysInMonth;
            --month;
        }
        while (month > 12) {
            month -= 12;
            ++year;
        }
        while (month < 1) {
            month += 12;
            --year;
        }
        // Now all parts should be within valid range.
        return StringUtils.FOUR_DIGITS.format(year) + '-' +
               StringUtils.TWO_DIGITS.format(month) + '-' +
               StringUtils.TWO_DIGITS.format(day) + 'T' +
               StringUtils.TWO_DIGITS.format(hour) + ':' +
               StringUtils.TWO_DIGITS.format(minute) + ':' +
               StringUtils.TWO_DIGITS.format(second);
    }

    /**
     * Clears the time-derived cache and its flag so that the next time getter parses again. The
     * position cache is left alone.
     */
    void resetCacheTM() {
        tmParsed = false;
        utcTime = null;
        gpsTime = null;
        sourceGpsUtcOffset = null;
        appliedGpsUtcOffset = null;
        satellitesUsed = null;
        clockSource = null;
        ubloxStatus1 = null;
        ubloxStatus2 = null;
    }

    /**
     * Clears the position-derived cache and its flag, independently of the time cache.
     */
    void resetCachePV() {
        pvParsed = false;
        isFresh = null;
        cubePosition = null;
        cubeElevation = null;
        cubeTemperature = null;
        csacUseTime = null;
        csacMode = null;
        csacStatus = null;
        csacAlarm = null;
        csacPpsShift = null;
    }

    /**
     * 1 means the last update is older than 5 s and 2 means it is 5 s old or less. Any other code
     * returns null, meaning unknown.
     */
    private Boolean convertDataAgeIndicator(int ageIndicator) {
        switch (ageIndicator) {
            case 1:
                return Boolean.FALSE;    // The GNSS or simulator time since last engine update is greater than 5 seconds.
            case 2:
                return Boolean.TRUE;    // The GNSS or simulator time since last engine update is 5 seconds or less.
            default:
                return null;
        }
    }

    /**
     * Fix types 6 and 8 omit the source name. Any code not listed here yields "unknown".
     */
    private String convertGnssFixType(int fixType, String fixSource) {
        switch (fixType) {
            case 0:
                return "2D-" + fixSource;
            case 1:
                return "3D-" + fixSource;
            case 2:
                return "2D-differential-" + fixSource;
            case 3:
                return "3D-differential-" + fixSource;
            case 6:
                return "DR";
            case 8:
                return "degraded-DR";
            default:
                return "unknown";
        }
    }

    /**
     * Fixed columns: a 10-digit decimal count, 4 hex digits of mode, one decimal digit of status,
     * 4 hex digits of alarm, a 5-digit PPS shift in CSAC ticks, 5 characters of unused comment,
     * then the age digit.
     */
    private void parseAPV(String msg)
            throws NumberFormatException {
        resetCachePV();
        long count = Long.parseLong(msg.substring(4, 14));
        short mode = (short) Integer.parseInt(msg.substring(14, 18), 16);
        byte status = Byte.parseByte(msg.substring(18, 19));
        short alarm = (short) Integer.parseInt(msg.substring(19, 23), 16);
        int shift = Integer.parseInt(msg.substring(23, 28));
        String comment = msg.substring(28, 33);
        int age = Integer.parseInt(msg.substring(33, 34));
        // The assert only fires when assertions are enabled. Otherwise an age of 1 simply yields a
        // freshness value of false.
        assert (age == 2) : "Atomic clock claims that it is not up-to-date!";
        this.isFresh = convertDataAgeIndicator(age);
        this.csacUseTime = count;
        this.csacMode = mode;
        this.csacStatus = status;
        this.csacAlarm = alarm;
        // The shift is counted in 1/57600 s ticks. Example: 288 ticks gives 5 ms, and the largest
        // 5-digit value, 99999, gives about 1.736 s.
        this.csacPpsShift = CSAC_TICK.multiply(shift);
        pvParsed = true;
    }

    private void parseMPV(String msg)
            throws NumberFormatException, IntegrityException {
        resetCachePV();
        double temp = Double.parseDouble(msg.substring(4, 9));
        // Latitude carries five implied decimals. Example: "+5238210" gives 52.38210 degrees.
        // Longitude uses 9 characters, so "+01306280" gives 13.06280 degrees.
        double lat = Double.parseDouble(msg.substring(9, 17)) / 100000d;
        double lon = Double.parseDouble(msg.substring(17, 26)) / 100000d;
        double height = Double.parseDouble(msg.substring(26, 32));
        int solType = Integer.parseInt(msg.substring(32, 33));
        int age = Integer.parseInt(msg.substring(33, 34));
        // Range checks run only after all fields have parsed, and before any cache field is
        // assigned.
        if (lat > 90 || lat < -90)
            throw new IntegrityException("Impossible latitude value! (" + lat + " degree)");
        if (lon > 180 || lon < -180)
            throw new IntegrityException("Impossible longitude value! (" + lon + " degree)");
        this.isFresh = convertDataAgeIndicator(age);
        this.cubeTemperature = temp;
        this.cubePosition = new LatLonPoint(lat, lon);
        this.cubeElevation = height;
        pvParsed = true;
    }

    private void parseRPV(String msg)
            throws IntegrityException, NumberFormatException {
        resetCachePV();
        double temp = Integer.parseInt(msg.substring(4, 9));
        double lat = Double.parseDouble(msg.substring(9, 17)) / 100000d;
        double lon = Double.parseDouble(msg.substring(17, 26)) / 100000d;
        // Integer division truncates, but both axes are discarded anyway.
        int minorAxis = Integer.parseInt(msg.substring(26, 29)) / 10;
        int majorAxis = Integer.parseInt(msg.substring(29, 32)) / 10;
        int solType = Integer.parseInt(msg.substring(32, 33));
        int age = Integer.parseInt(msg.substring(33, 34));
        if (lat > 90 || lat < -90)
            throw new IntegrityException("Impossible latitude value! (" + lat + " degree)");
        if (lon > 180 || lon < -180)
            throw new IntegrityException("Impossible longitude value! (" + lon + " degree)");
        this.isFresh = convertDataAgeIndicator(age);
        this.cubePosition = new LatLonPoint(lat, lon);
        pvParsed = true;
        // Ignore temperature, minor/major axis, and solution type.
    }

    /**
     * Only the data age is stored from this message.
     */
    private void parseTPV(String msg)
            throws NumberFormatException {
        resetCachePV();
        String targetId = msg.substring(4, 32);
        int elevationOffset = Integer.parseInt(msg.substring(32, 33));
        int age = Integer.parseInt(msg.substring(33, 34));
        assert (age == 2) : "GNSS simulator claims it is not up-to-date!";
        this.isFresh = convertDataAgeIndicator(age);
        pvParsed = true;
    }

    private void parseXPV(String msg)
            throws NumberFormatException, IntegrityException {
        resetCachePV();
        double temp = Double.parseDouble(msg.substring(4, 9));
        double lat = Double.parseDouble(msg.substring(9, 17)) / 100000d;
        double lon = Double.parseDouble(msg.substring(17, 26)) / 100000d;
        double height = Double.parseDouble(msg.substring(26, 32));
        int solType = Integer.parseInt(msg.substring(32, 33));
        int age = Integer.parseInt(msg.substring(33, 34));
        if (lat > 90 || lat < -90)
            throw new IntegrityException("Impossible latitude value! (" + lat + " degree)");
        if (lon > 180 || lon < -180)
            throw new IntegrityException("Impossible longitude value! (" + lon + " degree)");
        this.isFresh = convertDataAgeIndicator(age);
        this.cubeTemperature = temp;
        this.cubePosition = new LatLonPoint(lat, lon);
        this.cubeElevation = height;
        pvParsed = true;
    }

    /**
     * Only the age digit is read, so the message must still be at least 34 characters long.
     */
    private void parseZPV(String msg)
            throws NumberFormatException {
        resetCachePV();
        int age = Integer.parseInt(msg.substring(33, 34));
        this.isFresh = convertDataAgeIndicator(age);
        pvParsed = true;
    }

    /**
     * The first message type that is both found and verified wins, in the order XPV, MPV, RPV,
     * APV, TPV, ZPV. A found message that fails verification falls through to the next type.
     */
    private void parsePositionMessage() throws IntegrityException {
        String msg = null;

        try {
            if ((msg = getContent(XPV_PATTERN)) != null && verifyTrimbleMessage(msg)) {
                parseXPV(msg);
            } else if ((msg = getContent(MPV_PATTERN)) != null && verifyTrimbleMessage(msg)) {
                parseMPV(msg);
            } else if ((msg = getContent(RPV_PATTERN)) != null && verifyTrimbleMessage(msg)) {
                parseRPV(msg);
            } else if ((msg = getContent(APV_PATTERN)) != null && verifyTrimbleMessage(msg)) {
                parseAPV(msg);
            } else if ((msg = getContent(TPV_PATTERN)) != null && verifyTrimbleMessage(msg)) {
                parseTPV(msg);
            } else if ((msg = getContent(ZPV_PATTERN)) != null && verifyTrimbleMessage(msg)) {
                parseZPV(msg);
            } else {
                resetCachePV();
                throw new IntegrityException("Could not find valid \"position\" message in TAIP string " +
                        "'" + content + "'.");
            }
        } catch (NumberFormatException e) {
            resetCachePV();
            throw new IntegrityException("Could not parse TAIP message '" + msg + "'!");
        }
    }

    /**
     * Requires the UTC flag to be 1. The source offset and the applied offset are both the
     * message's own offset.
     */
    private void parseATM(String msg)
            throws NumberFormatException, IntegrityException {
        resetCacheTM();
        int hour = Integer.parseInt(msg.substring( 4,  6));
        int minute = Integer.parseInt(msg.substring( 6,  8));
        int second = Integer.parseInt(msg.substring( 8, 10));
        int timeOfDay = Integer.parseInt(msg.substring(10, 13)); // ignored
        int day = Integer.parseInt(msg.substring(13, 15));
        int month = Integer.parseInt(msg.substring(15, 17));
        int year = Integer.parseInt(msg.substring(17, 21));
        int offset = Integer.parseInt(msg.substring(21, 23));
        int dateFlag = Integer.parseInt(msg.substring(23, 24)); // ignored
        int dateFlags = Integer.parseInt(msg.substring(24, 26)); // ignored
        int utcFlag = Integer.parseInt(msg.substring(26, 27));
        int timeFlag = Integer.parseInt(msg.substring(27, 32)); // ignored

        if (utcFlag != 1)
            throw new IntegrityException("Atomic clock is not UTC based! Synchronization problem?");

        this.utcTime = new TimeMoment.Builder().date(year, month, day).time(hour, minute, second).build();
        this.sourceGpsUtcOffset = offset;
        this.appliedGpsUtcOffset = offset;
        this.clockSource = "chip-scale-atomic-clock";
        tmParsed = true;
    }

    private void parseMTM(String msg)
            throws NumberFormatException, IntegrityException {
        resetCacheTM();
        int hour = Integer.parseInt(msg.substring( 4,  6));
        int minute = Integer.parseInt(msg.substring( 6,  8));
        int second = Integer.parseInt(msg.substring( 8, 10));
        int timeOfDay = Integer.parseInt(msg.substring(10, 13)); // ignored
        int day = Integer.parseInt(msg.substring(13, 15));
        int month = Integer.parseInt(msg.substring(15, 17));
        int year = Integer.parseInt(msg.substring(17, 21));
        int offset = Integer.parseInt(msg.substring(21, 23));
        int dateFlags = Integer.parseInt(msg.substring(23, 24));
        int count = Integer.parseInt(msg.substring(24, 26));
        int utcFlag = Integer.parseInt(msg.substring(26, 27));
        char board = msg.charAt(27);
        String timeFlag = msg.substring(28, 30); // ignored
        // Keeps the low 8 bits of each status character, so each value lies in 0..255 as
        // getUbloxStatus asserts.
        int ublox1 = msg.charAt(30) & 0xFF;
        int ublox2 = msg.charAt(31) & 0xFF;

        if (utcFlag != 1)
            throw new IntegrityException("GNSS receiver returned an unexpected non-UTC based time!");
        this.utcTime = new TimeMoment.Builder().date(year, month, day).time(hour, minute, second).build();
        this.sourceGpsUtcOffset = offset;
        this.appliedGpsUtcOffset = offset;
        this.satellitesUsed = count;
        this.ubloxStatus1 = ublox1;
        this.ubloxStatus2 = ublox2;
        // The board letter is matched case-insensitively. 'S' and any unknown letter fall back to
        // a plain "GNSS" source.
        switch (Character.toUpperCase(board)) {
            case 'E':
                this.clockSource = convertGnssFixType(dateFlags, "GNSS-external-antenna");
                break;
            case 'I':
                this.clockSource = convertGnssFixType(dateFlags, "GNSS-internal-antenna");
                break;
            case 'S':
            default:
                this.clockSource = convertGnssFixType(dateFlags, "GNSS");
                break;
        }
        tmParsed = true;
    }

    private void parseRTM(String msg)
            throws NumberFormatException, InvalidLeapSecondInfoException, ExpiredLeapSecondInfoException,
            InvalidDateException, ParserException {
        resetCacheTM();
        int hour = Integer.parseInt(msg.substring( 4,  6));
        int minute = Integer.parseInt(msg.substring( 6,  8));
        int second = Integer.parseInt(msg.substring( 8, 10));
        int timeOfDay = Integer.parseInt(msg.substring(10, 13)); // ignored, redundant
        int day = Integer.parseInt(msg.substring(13, 15));
        int month = Integer.parseInt(msg.substring(15, 17));
        int year = Integer.parseInt(msg.substring(17, 21));
        int offset = Integer.parseInt(msg.substring(21, 23));
        int dateFlags = Integer.parseInt(msg.substring(23, 24));
        int count = Integer.parseInt(msg.substring(24, 26));
        int utcFlag = Integer.parseInt(msg.substring(26, 27));
        int timeFlag = Integer.parseInt(msg.substring(27, 32)); // ignored, redundant

        // A UTC flag of 1 means the message time is UTC, so the offset is added to get GPS time.
        // Any other flag means the time is already GPS time.
        if (utcFlag == 1) {
            this.gpsTime = buildGpsDateTimeString(year, month, day, hour, minute, second, offset);
        } else {
            this.gpsTime = buildGpsDateTimeString(year, month, day, hour, minute, second, 0);
        }
        // UTC is recomputed from the leap second table rather than from the message's offset, so
        // the applied offset can differ from the source offset. Example: UTC 12:00:00 with offset
        // 18 gives GPS 12:00:18, and a table offset of 18 gives UTC 12:00:00 again.
        int iersOffset = LeapSecondInfo.getGpsUtcOffset(this.gpsTime);
        this.utcTime = TimeSpan.subtract(TimeMoment.parse(this.gpsTime), TimeSpan.SECOND.multiply(iersOffset));
        this.clockSource = convertGnssFixType(dateFlags, "GPS");
        this.sourceGpsUtcOffset = offset;
        this.appliedGpsUtcOffset = iersOffset;
        this.satellitesUsed = count;
        tmParsed = true;
    }

    private void parseTTM(String msg)
            throws IntegrityException, NumberFormatException {
        resetCacheTM();
        int hour = Integer.parseInt(msg.substring(4, 6));
        int minute = Integer.parseInt(msg.substring(6, 8));
        int second = Integer.parseInt(msg.substring(8, 10));
        int timeOfDay = Integer.parseInt(msg.substring(10, 13)); // ignored
        int day = Integer.parseInt(msg.substring(13, 15));
        int month = Integer.parseInt(msg.substring(15, 17));
        int year = Integer.parseInt(msg.substring(17, 21));
        int offset = Integer.parseInt(msg.substring(21, 23));
        int utcFlag = Integer.parseInt(msg.substring(26, 27));

        if (utcFlag != 1)
            throw new IntegrityException("GNSS simulator time is not UTC based!");
        this.utcTime = new TimeMoment.Builder().date(year, month, day).time(hour, minute, second).build();
        this.sourceGpsUtcOffset = offset;
        this.clockSource = "gnss-simulator";
        tmParsed = true;
    }

    private void parseZTM(String msg)
            throws NumberFormatException, InvalidLeapSecondInfoException, ExpiredLeapSecondInfoException,
            InvalidDateException, ParserException {
        resetCacheTM();
        int hour = Integer.parseInt(msg.substring(4, 6));
        int minute = Integer.parseInt(msg.substring(6, 8));
        int second = Integer.parseInt(msg.substring(8, 10));
        int day = Integer.parseInt(msg.substring(13, 15));
        int month = Integer.parseInt(msg.substring(15, 17));
        int year = Integer.parseInt(msg.substring(17, 21));
        int offset = Integer.parseInt(msg.substring(21, 23));
        int utcFlag = Integer.parseInt(msg.substring(26, 27));

        // Four cases. With offset 0 and a GPS time, UTC is derived from the leap second table.
        // With offset 0 and a UTC time, the time is taken as is and both offset fields stay null.
        // With a nonzero offset and a GPS time, the message's own offset is subtracted. With a
        // nonzero offset and a UTC time, the time is taken as is and the offset is recorded. A UTC
        // flag other than 0 or 1 matches no case, so only the clock source is set.
        if (offset == 0 && utcFlag == 0) {
            this.gpsTime = buildGpsDateTimeString(year, month, day, hour, minute, second, 0);
            int iersOffset = LeapSecondInfo.getGpsUtcOffset(this.gpsTime);
            this.utcTime = TimeSpan.subtract(TimeMoment.parse(this.gpsTime), TimeSpan.SECOND.multiply(iersOffset));
            this.sourceGpsUtcOffset = offset;
            this.appliedGpsUtcOffset = iersOffset;
        } else if (offset == 0 && utcFlag == 1) {
            this.utcTime = new TimeMoment.Builder().date(year, month, day).time(hour, minute, second).build();
        } else if (offset != 0 && utcFlag == 0) {
            this.gpsTime = buildGpsDateTimeString(year, month, day, hour, minute, second, 0);
            this.utcTime = TimeSpan.subtract(TimeMoment.parse(this.gpsTime), TimeSpan.SECOND.multiply(offset));
            this.sourceGpsUtcOffset = offset;
            this.appliedGpsUtcOffset = offset;
        } else if (offset != 0 && utcFlag == 1) {
            this.utcTime = new TimeMoment.Builder().date(year, month, day).time(hour, minute, second).build();
            this.sourceGpsUtcOffset = offset;
            this.appliedGpsUtcOffset = offset;
        }
        this.clockSource = "experimental";
        tmParsed = true;
    }

    /**
     * Time messages are tried in the order RTM, MTM, ATM, TTM, ZTM. A found message that fails
     * verification falls through to the next type.
     */
    private void parseTimeMessage() throws IntegrityException, TimeException {
        String msg = null;

        try {
            if ((msg = getContent(RTM_PATTERN)) != null && verifyTrimbleMessage(msg)) {
                parseRTM(msg);
            } else if ((msg = getContent(MTM_PATTERN)) != null && verifyTrimbleMessage(msg)) {
                parseMTM(msg);
            } else if ((msg = getContent(ATM_PATTERN)) != null && verifyTrimbleMessage(msg)) {
                parseATM(msg);
            } else if ((msg = getContent(TTM_PATTERN)) != null && verifyTrimbleMessage(msg)) {
                parseTTM(msg);
            } else if ((msg = getContent(ZTM_PATTERN)) != null && verifyTrimbleMessage(msg)) {
                parseZTM(msg);
            } else {
                resetCacheTM();
                throw new IntegrityException("Could not find valid \"time/date\" message in TAIP string " +
                        "'" + content + "'.");
            }
        } catch (NumberFormatException e) {
            resetCacheTM();
            throw new IntegrityException("Could not parse TAIP message '" + msg + "'!");
        }
    }

    /**
     * The caches are cleared before new content is loaded, so no values from the previous block
     * survive.
     */
    @Override
    public int read(ByteBuffer buffer) throws BufferUnderflowException {
        resetCacheTM();
        resetCachePV();
        return super.read(buffer);
    }

    /**
     * Cleared for the same reason as the ByteBuffer variant.
     */
    @Override
    public int read(DataInput source) throws IOException {
        resetCacheTM();
        resetCachePV();
        return super.read(source);
    }

    /**
     * Parses lazily on first use. After a failed parse the flag stays false, so every later call
     * parses and throws again.
     */
    public TimeMoment getTime() throws IntegrityException, TimeException {
        if (!tmParsed)
            parseTimeMessage();
        return utcTime;
    }

    public String getGpsDateTimeInfo() throws IntegrityException, TimeException {
        if (!tmParsed)
            parseTimeMessage();
        return gpsTime;
    }

    public Integer getSourceOffset() throws IntegrityException, TimeException {
        if (!tmParsed)
            parseTimeMessage();
        return sourceGpsUtcOffset;
    }

    public Integer getAppliedOffset() throws IntegrityException, TimeException {
        if (!tmParsed)
            parseTimeMessage();
        return appliedGpsUtcOffset;
    }

    /**
     * Parses lazily. Position message types that carry no coordinates leave this null.
     */
    public LatLonPoint getPosition() throws IntegrityException {
        if (!pvParsed)
            parsePositionMessage();
        return cubePosition;
    }

    public Double getElevation() throws IntegrityException {
        if (!pvParsed)
            parsePositionMessage();
        return cubeElevation;
    }

    public Boolean isUpToDate() throws IntegrityException {
        if (!pvParsed)
            parsePositionMessage();
        return isFresh;
    }

    public Integer getNumOfSatellites() throws IntegrityException, TimeException {
        if (!tmParsed)
            parseTimeMessage();
        return satellitesUsed;
    }

    /**
     * This calls both parsers, so it can throw for either message. An unknown or stale data age is
     * invalid, and a known satellite count of 0 is invalid.
     */
    public boolean isValid() throws IntegrityException, TimeException {
        if (isUpToDate() == null || !isUpToDate()) {
            // If data age is unknown or indicated to exceed 5 s we do not regard GPS position as valid.
            return false;
        } else if (getNumOfSatellites() == null || getNumOfSatellites() > 0) {
            // If the number of satellites is unknown or positive, we regard GPS position as valid.
            return true;
        }
        return false;
    }

    public String getClockSource() throws IntegrityException, TimeException {
        if (!tmParsed)
            parseTimeMessage();
        return clockSource;
    }

    public Double getTemperature() throws IntegrityException {
        if (!pvParsed)
            parsePositionMessage();
        return cubeTemperature;
    }

    public String getUbloxStatus() throws IntegrityException, TimeException {
        if (!tmParsed)
            parseTimeMessage();
        if (ubloxStatus1 != null && ubloxStatus2 != null) {
            assert (0 <= ubloxStatus1 && ubloxStatus1 <= 255);
            assert (0 <= ubloxStatus2 && ubloxStatus2 <= 255);
            return StringUtils.toHexString(ubloxStatus1, 2) + '-' + StringUtils.toHexString(ubloxStatus2, 2);
        }
        return null;
    }

    public Long getCsacUseTime() throws IntegrityException {
        if (!pvParsed)
            parsePositionMessage();
        return csacUseTime;
    }

    public Short getCsacMode() throws IntegrityException {
        if (!pvParsed)
            parsePositionMessage();
        return csacMode;
    }

    public Byte getCsacStatus() throws IntegrityException {
        if (!pvParsed)
            parsePositionMessage();
        return csacStatus;
    }

    public Short getCsacAlarm() throws IntegrityException {
        if (!pvParsed)
            parsePositionMessage();
        return csacAlarm;
    }

    public TimeSpan getCsacPpsShift() throws IntegrityException {
        if (!pvParsed)
            parsePositionMessage();
        return csacPpsShift;
    }

}
