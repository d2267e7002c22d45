package de.melrorio.gipp.common.time;

import de.melrorio.gipp.common.string.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Models a moment in time.
 * No leap seconds.
 */
public class TimeMoment implements Comparable<TimeMoment>, Serializable {
    /** For serialization. */
    private static final long serialVersionUID = 2L;

    private static final long SECONDS_PER_DAY = 60*60*24;
    private static final long MILISEC_PER_SECOND = 1000l;
    private static final long MICROSEC_PER_SECOND = 1000*1000l;
    private static final long NANOSEC_PER_SECOND = 1000*1000*1000l;


    //
    // Inner helper class
    //

    /**
     * Builder pattern to create TimeMoment instances.
     */
    public static class Builder {
        /**
         * If no setter is called, year 1, month 1, day 0 counts to second 0, the same moment as
         * EPOCH.
         */
        private long year = 1;
        private long month = 1;
        private long day = 0;
        private long hour = 0;
        private long minute = 0;
        private long second = 0;
        private long nanosec = 0;

        public Builder date(int theYear, int theMonth, int theDay) {
            this.year = theYear;
            this.month = theMonth;
            this.day = theDay;
            return this;
        }

        public Builder dayOfYear(int theYear, int theDoy) {
            this.year = theYear;
            this.month = 1;
            // The day of year is passed as a day of January. calculateSecondCount lets it run past
            // month ends, so doy 32 is February 1.
            this.day = theDoy;
            return this;
        }

        public Builder year(int theYear) {
            this.year = theYear;
            return this;
        }

        public Builder month(int theMonth) {
            this.month = theMonth;
            return this;
        }

        public Builder day(int theDay) {
            this.day = theDay;
            return this;
        }

        public Builder time(int theHour, int theMinute, int theSecond) {
            this.hour = theHour;
            this.minute = theMinute;
            this.second = theSecond;
            return this;
        }

        public Builder hour(int theHour) {
            this.hour = theHour;
            return this;
        }

        public Builder minute(int theMinute) {
            this.minute = theMinute;
            return this;
        }

        public Builder second(int theSecond) {
            this.second = theSecond;
            return this;
        }

        public Builder millisec(long theMilliSeconds) {
            if(theMilliSeconds < MILISEC_PER_SECOND && theMilliSeconds >= 0) {
                // Less than a second, no base one increment
                this.nanosec = theMilliSeconds * MICROSEC_PER_SECOND;
            } else {
                // More than a second, or invalid, need to use base one normalization
                long s = theMilliSeconds / MILISEC_PER_SECOND;
                long n = theMilliSeconds % MILISEC_PER_SECOND;

                // The whole seconds are added onto the current second field, so set time() or
                // second() before millisec(); a later second() call drops the carry. Java's / and
                // % truncate, so -1500 gives -1 s and -500,000,000 ns, and the constructor folds
                // the negative rest with floor division.
                this.second += s;
                this.nanosec = n * MICROSEC_PER_SECOND;
            }
            return this;
        }

        public Builder microsec(long theMicroSeconds) {
            if(theMicroSeconds < MICROSEC_PER_SECOND && theMicroSeconds >= 0) {
                // Less than a second, no base one increment
                this.nanosec = theMicroSeconds * MILISEC_PER_SECOND;
            } else {
                // More than a second, or invalid, need to use base one normalization
                long s = theMicroSeconds / MICROSEC_PER_SECOND;
                long n = theMicroSeconds % MICROSEC_PER_SECOND;

                // Same carry as millisec(): 1,500,000 µs adds 1 to second and leaves 500,000,000
                // ns.
                this.second += s;
                this.nanosec = n * MILISEC_PER_SECOND;
            }
            return this;
        }

        public Builder nanosec(long theNanoSeconds) {
            if(theNanoSeconds < NANOSEC_PER_SECOND && theNanoSeconds >= 0) {
                // Less than a second, no base one increment
                this.nanosec = theNanoSeconds;
            } else {
                // More than a second, or invalid, need to use base one normalization
                long s = theNanoSeconds / NANOSEC_PER_SECOND;
                long n = theNanoSeconds % NANOSEC_PER_SECOND;

                // Same carry: 2,500,000,000 ns adds 2 to second and leaves 500,000,000 ns.
                this.second += s;
                this.nanosec = n;
            }
            return this;
        }

        public TimeMoment build() {
            TimeMoment time = new TimeMoment(this);
            return time;
        }
    }


    //
    // Static part
    //

    // Whole seconds
    private final long secondCount;

    // Extra nanoseconds
    private final long nanoCount;


    //
    // Parsing
    //

    /** Pattern for the parser. Month and day may have one or two digits; the date separator must be the same twice. */
    private static final Pattern ISO_PATTERN = Pattern.compile(
            "^(\\d{4})([-/\\.])([1-9]|0[1-9]|1[012])\\2([1-9]|0[1-9]|[12][0-9]|3[01])(?:[ _;T]+([01]?[0-9]|2[0-3]):([0-5]?[0-9])(?::((?:[0-5]?[0-9]|60)(?:\\.\\d+)?)?)?)?$");

    /**
     * Parses a string containing a date and time and creates a TimeMoment object.
     * @param text should resemble the IsoString format
     * @return the time moment (time and date) parsed from the string in UTC.
     * @throws InvalidDateException if the y/m/d combination in the text is invalid, i.e. the date does not exist
     * @throws ParserException if the string could not be parsed
     */
    public static TimeMoment parse(String text) throws InvalidDateException, ParserException {
        if(text == null || text.length() == 0) {
            throw new ParserException("The date/time input string was 'null' or empty!");
        }

        // The pattern is anchored with ^ and $, so find() must match the whole trimmed string.
        // Group 2 is the date separator, and \2 forces the same one between month and day.
        Matcher m = ISO_PATTERN.matcher(text.trim());
        if( ! m.find()) {
            throw new ParserException("The input '" + text + "' could not be parsed as date/time!");
        }

        // Init
        int year = 0;
        int month = 0;
        int day = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;
        int nano = 0;

        try {
            // Get strings from regex matcher
            // Warning: group 0 is the whole match, the groups enumerated in the
            // constructor like this (...) start at 1
            String value;

            // Date
            value = m.group(1);     // _Y_-mm-dd
            if(value != null) {
                year = Integer.valueOf(value);
            }

            value = m.group(3);     // yyyy-_m_-dd
            if(value != null) {
                month = Integer.valueOf(value);
            }

            value = m.group(4);     // yyyy-mm-_dd_
            if(value != null) {
                day = Integer.valueOf(value);
            }

            // Time
            value = m.group(5);     // yyyy-mm-dd _h_:mm:ss[.f]*
            if(value != null) {
                hour = Integer.valueOf(value);
            }

            value = m.group(6);     // yyyy-mm-dd hh:_m_m:ss[.f]*
            if(value != null) {
                minute = Integer.valueOf(value);
            }

            value = m.group(7);     // yyyy-mm-dd hh:mm:_ss_[.f]*
            if(value != null) {
                // Treat as decimal
                final int FRACTION_DIGITS = 9;
                // HALF_UP at nine digits can round up to a whole second: "59.9999999996" becomes
                // 60.000000000, i.e. second 60 and nano 0. "12.5" gives second 12 and nano
                // 500,000,000.
                BigDecimal big = new BigDecimal(value).setScale(FRACTION_DIGITS, RoundingMode.HALF_UP); // Round to nanoseconds
                second = big.intValue();
                nano = (int) big.remainder(BigDecimal.ONE).scaleByPowerOfTen(9).intValue();
            }
        } catch(NumberFormatException e) {
            throw new ParserException("One of the (sub-)fields in '" + text + "' could not be converted to a number!", e);
        }

        // Create and validate
        // An invalid date is normalized by the Builder, so the fields differ afterwards
        TimeMoment moment = new TimeMoment.Builder().date(year, month, day).time(hour, minute, second).nanosec(nano).build();
        // Second 60, which the pattern allows, carries into the next minute. Only a carry past
        // midnight changes the date and is rejected below.
        moment.updateGreg();
        // Only the date is compared, since the pattern already bounds hour and minute. An
        // impossible date such as 2021-02-29 rolls over to March 1 and fails here.
        if(moment.getYear() != year || moment.getMonth() != month || moment.getDay() != day) {
            throw new InvalidDateException("The date '" + text + "' does not exist!");
        }

        return moment;
    }


    //
    // Helper
    //

    // Modulus with floor division, non-negative for positive y
    private static long modulus(long x, long y) {
        // Floor-based remainder: modulus(-1, 1000) is 999 and quotient(-1, 1000) is -1, where
        // Java's % gives -1 and / gives 0. Negative nanoseconds and moments before day 0 rely on
        // this.
        return x - y * Math.round(Math.floor((double) x / (double) y));
    }

    /**
     * Floor division, paired with modulus so that x == quotient(x, y) * y + modulus(x, y) within
     * double precision.
     */
    private static long quotient(long x, long y) {
        return Math.round(Math.floor((double) x / (double) y));
    }


    //
    // Serialization
    //

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        // The cached calendar fields are transient and come back as zeros, so they must be
        // recomputed on first access.
        dirty = true;
    }


    //
    // Special values
    //

    /**
     * Maximum value of a TimeMoment.
     */
    public static final TimeMoment MAX_VALUE = new TimeMoment(Long.MAX_VALUE, NANOSEC_PER_SECOND - 1);

    /** A moment far in the future (9999/9/9). */
    public static final TimeMoment FAR_FUTURE = new TimeMoment.Builder().date(9999, 9, 9).time(0, 0, 0).build();

    /**
     * Second 0 in this count is 0000-12-31 00:00, not the Unix epoch; UNIX_EPOCH holds 1970.
     */
    public static final TimeMoment EPOCH = new TimeMoment(0, 0);

    /** A moment long ago (1000/1/1). */
    public static final TimeMoment LONG_AGO = new TimeMoment.Builder().date(1000, 1, 1).time(0, 0, 0).build();

    /** Minimum value of a TimeMoment. */
    public static final TimeMoment MIN_VALUE = new TimeMoment(Long.MIN_VALUE, 0);

    // Timestamps for different systems

    /** Time stamp for the NTP (1900/1/1 UTC) */
    public static final TimeMoment NTP_EPOCH = new TimeMoment.Builder().date(1900, 1, 1).time(0, 0, 0).build();

    /** Time stamp for Unix & Posix (1970/1/1 UTC) */
    public static final TimeMoment UNIX_EPOCH = new TimeMoment.Builder().date(1970, 1, 1).time(0, 0, 0).build();

    /** Time stamp for the GPS (1980/1/6 UTC) */
    public static final TimeMoment GPS_EPOCH = new TimeMoment.Builder().date(1980, 1, 6).time(0, 0, 0).build();

    /** Time stamp for Galileo (1999/8/22) */
    public static final TimeMoment GALILEO_EPOCH = new TimeMoment.Builder().date(1999, 8, 22).time(0, 0, 0).build();

    /** Time stamp for Beidou (2006/1/1 UTC) */
    public static final TimeMoment BEIDOU_EPOCH = new TimeMoment.Builder().date(2006, 1, 1).time(0, 0, 0).build();


    /**
     * Returns a time moment from the current system time.
     * @return a time moment with a time from now (i.e. when this method is called)
     */
    public static TimeMoment now() {
        // Since the system time does not have leap seconds we can safely convert the time this way.

        // Java uses millisecond ticks counting from 1.1.1970
        long secondsUntilJan1970 = 62135683200l;
        long millisSinceJan1970 = System.currentTimeMillis();
        // 62135683200 is 719163 days * 86400 s, the second count of 1970-01-01 00:00 in this
        // scheme, so it equals UNIX_EPOCH. Floor division keeps the nanoseconds non-negative for
        // times before 1970.
        return new TimeMoment(secondsUntilJan1970 + quotient(millisSinceJan1970, MILISEC_PER_SECOND), modulus(millisSinceJan1970, MILISEC_PER_SECOND) * MICROSEC_PER_SECOND);
    }



    //
    // Date logic
    //

    /**
     * Tests if a specified year is a leap year.
     * @param year the year to check.
     * @return true if the specified year is a leap year, false if it is not.
     */
    public static boolean isLeapYear(long year) {
        // Gregorian calendar
        return (year % 400 == 0) || (year % 4 == 0 && year % 100 != 0);
    }

    /**
     * Gets the number of days in the specified year
     * @param year
     * @return 366 for leap years, 365 otherwise
     */
    public static int getNumberOfDaysInYear(long year) {
        if(isLeapYear(year)) {
            return 366;
        }
        return 365;
    }

    /**
     * Gets the number of days in the specified month
     * @param year
     * @param month in range [1...12]
     * @return the number of days in this month
     */
    public static int getNumberOfDaysInMonth(long year, int month) {
        int[] daysInNonLeapYears = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int[] daysInLeapYears =    {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        assert month > 0 && month < 13 : "Month must be in range [1..12]!";
        if(isLeapYear(year)) {
            // The index is month - 1. With assertions disabled, a month outside [1, 12] surfaces
            // as ArrayIndexOutOfBoundsException.
            return daysInLeapYears[month - 1];
        }

        return daysInNonLeapYears[month - 1];
    }

    /**
     * Check if a date is valid.
     * @param year
     * @param month
     * @param day
     * @return true if the date is valid, false if not
     */
    public static boolean isValidDate(int year, int month, int day) {
        // Init and normalize
        TimeMoment testDate = new TimeMoment.Builder().date(year, month, day).build();
        // Normalization moves an impossible date, e.g. 2023-02-30 becomes 2023-03-02, so any
        // changed field means the date does not exist.
        testDate.updateGreg();

        // Check if values have changed
        if(testDate.getYear() == year &&
                testDate.getMonth() == month &&
                testDate.getDay() == day) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Method for conversion equations. Years are whole numbers (not year 0, however).
     *
     * Months 1-12 are Jan-Dec. No 0 or 13.
     *
     * Full second count.
     *
     * @param year whole year number
     * @param month month of year in range [1-12]
     * @param day day of month
     * @param hour hour of day
     * @param minute minute of hour
     * @param second second of minute
     * @return a continuous second count
     */
    private long calculateSecondCount(long year, long month, long day, long hour, long minute, long second) {
        // Counts days so that 0001-01-01 is day 1 and day 0 is 0000-12-31, which makes secondCount
        // 0 midnight of day 0. The term quotient(367*month - 362, 12) gives 0, 31 and 61 for
        // months 1, 2 and 3. The -1/-2 term then trims March onward to the real February length,
        // so March 1 of a common year is 61 - 2 + 1 = 60. Fields outside their usual range are not
        // rejected: day 32 of January lands on February 1, and second 60 lands on the next minute.
        long numOfDays = 365 * (year - 1) + quotient(year - 1, 4) - quotient(year - 1, 100) + quotient(year - 1, 400) + quotient(367*month - 362, 12) + (month <= 2 ? 0 : isLeapYear(year) ? -1 : -2) + day;
        long numOfSeconds = ((numOfDays*24 + hour)*60 + minute)*60 + second;
        return numOfSeconds;
    }

    /**
     * Calculate year, month, day of month, hour, minute, second from secondCount.
     */
    private void updateGreg() {
        // Warning: The Julian calendar does not skip a leap year in every multiple of 100!

        // Number of full days and the seconds left over
        long fullDays = quotient(secondCount, SECONDS_PER_DAY);
        // Because quotient floors, fractDay is in [0, 86399] even for a negative secondCount, so
        // the hour/minute/second split below stays non-negative.
        long fractDay = secondCount - fullDays * SECONDS_PER_DAY;

        long d0, n400, d1, n100, d2, n4, d3, n1;
        long tempYear;

        // Shift by one so that 0001-01-01 (day 1) becomes offset 0 of a 400-year cycle of 146097
        // days. Then peel off 100-year (36524), 4-year (1461) and single-year (365) blocks.
        d0 = fullDays - 1;
        n400  = quotient(d0, 146097);
        d1 = modulus(d0, 146097);
        n100  = quotient(d1, 36524);
        d2 = modulus(d1, 36524);
        n4    = quotient(d2, 1461);
        d3 = modulus(d2, 1461);
        n1    = quotient(d3, 365);

        tempYear = 400 * n400 + 100 * n100 + (4 * n4 + n1);
        // n100 or n1 reaches 4 only on the last day of a leap cycle, e.g. d1 = 146096 or d3 =
        // 1460. That day still belongs to the year just counted, so there is no +1.
        if(n100 == 4 || n1 == 4) {
            cachedYear = (int) (tempYear);
        } else {
            cachedYear = (int) (tempYear + 1);
        }

        //
        // Month
        //

        // Compute days before this one in the year, and March first of the given year as reference.

        // compare with getDayOfYear()
        long beginJanuary = calculateSecondCount(cachedYear, 1, 1, 0,0,0);
        // The Correction below uses this boundary to tell January and February apart from the
        // later months.
        long beginMarch = calculateSecondCount(cachedYear, 3, 1, 0,0,0);
        long priorDays = quotient(secondCount-beginJanuary, SECONDS_PER_DAY);

        // For months January, February: No correction.
        // For months March ... December: add one / two days
        long Correction = (secondCount < beginMarch) ? 0 : (isLeapYear(cachedYear) ? 1 : 2);
        // Maps the day index, with February padded to 30 days by Correction, to a month number.
        // Examples: priorDays 0 gives 373 / 367 = 1, and priorDays 31 gives 745 / 367 = 2. March 1
        // of a common year gives 12 * (59 + 2) + 373 = 1105, so 3.
        cachedMonth = (int) quotient(12 * (priorDays + Correction) + 373, 367);

        //
        // Day
        //
        long beginMonth = 0;
        beginMonth = calculateSecondCount(cachedYear, cachedMonth, 1, 0,0,0);
        cachedDay = (int) (quotient(secondCount-beginMonth, SECONDS_PER_DAY) + 1);


        // Time, value of second only
        cachedHour = (int) (fractDay / (60*60));
        fractDay -= cachedHour * 60 * 60;
        cachedMinute = (int) (fractDay / 60);
        fractDay -= cachedMinute * 60;
        cachedSecond = (int) (fractDay);
        fractDay -= cachedSecond;

        assert(fractDay == 0);
    }


    //
    // Dynamic part
    //

    // Temp variables for easier computations
    private transient boolean dirty;
    private transient int cachedYear;
    private transient int cachedMonth;
    private transient int cachedDay;
    private transient int cachedHour;
    private transient int cachedMinute;
    private transient int cachedSecond;


    /**
     * Default constructor.
     */
    public TimeMoment() {
        this.secondCount = 0;
        this.nanoCount = 0;

        // Time, value of second only
        cachedYear = 0;
        // These values match secondCount 0, i.e. 0000-12-31 00:00, which is why dirty can start as
        // false.
        cachedMonth = 12;
        cachedDay = 31; // given in day of month
        cachedHour = 0;
        cachedMinute = 0;
        cachedSecond = 0;

        // No conversion necessary
        dirty = false;
    }

    /**
     * Constructs a moment object from a builder.
     * @param builder custom builder
     */
    private TimeMoment(Builder builder) {
        // The setters keep |nanosec| below one second. A negative rest is carried here with floor
        // division, e.g. -500,000,000 becomes -1 s and +500,000,000 ns.
        if( ! (builder.nanosec <= NANOSEC_PER_SECOND && builder.nanosec >= 0)) {
            // More than a second, or invalid, need to use base one normalization
            long s = quotient(builder.nanosec, NANOSEC_PER_SECOND);
            long n = modulus(builder.nanosec, NANOSEC_PER_SECOND);

            this.secondCount = s + calculateSecondCount(builder.year, builder.month, builder.day, builder.hour, builder.minute, builder.second);
            this.nanoCount = n;
        } else {
            // Less than a second, no base one increment
            this.secondCount = calculateSecondCount(builder.year, builder.month, builder.day, builder.hour, builder.minute, builder.second);
            this.nanoCount = builder.nanosec;
        }

        dirty = true;
    }

    /**
     * Constructs a moment object from seconds and nanoseconds.
     * Nanoseconds outside [0..10^9 - 1] are carried over into the seconds.
     * @param seconds the number of seconds
     * @param nanos  the number of nanoseconds
     */
    public TimeMoment(long seconds, long nanos) {
        // Keeps nanoCount in [0, 999,999,999]: (10, 1,500,000,000) becomes (11, 500,000,000), and
        // (10, -1) becomes (9, 999,999,999). add() and subtract() depend on this carry.
        if(nanos < NANOSEC_PER_SECOND && nanos >= 0) {
            // Less than a second, no base one increment
            this.secondCount = seconds;
            this.nanoCount = nanos;
        } else {
            // More than a second, or invalid, need to use base one normalization
            long s = quotient(nanos, NANOSEC_PER_SECOND);
            long n = modulus(nanos, NANOSEC_PER_SECOND);

            this.secondCount = seconds + s;
            this.nanoCount = n;
        }

        dirty = true;
    }

    /**
     * Create a TimeMoment instance from an existing BigInteger. Please call getBigCount() to find out what's stored in BigInteger.
     * @param bigCount total number of nanoseconds
     */
    public TimeMoment(BigInteger bigCount) {
        final BigInteger NANOSECONDS_PER_SECOND = BigInteger.valueOf(NANOSEC_PER_SECOND);

        // Extract second and nanoseconds
        BigInteger nanos = bigCount.mod(NANOSECONDS_PER_SECOND);
        this.secondCount = bigCount.subtract(nanos).divide(NANOSECONDS_PER_SECOND).longValue();
        this.nanoCount = nanos.longValue();
        dirty = true;
    }

    /**
     * Create a TimeMoment instance from an existing byte array. Note that the values should stem from toByteArray().
     * @param byteArray second count and nanosecond count as two big-endian longs.
     */
    public TimeMoment(byte[] byteArray) {
        final int   expectedLength = 16;
        // Takes exactly the 16 bytes written by toByteArray(): the second count, then the
        // nanosecond count, both big-endian.
        if (byteArray.length != expectedLength) {
            throw new IllegalArgumentException("Expected an array of length " + expectedLength + " but got " + byteArray.length + " bytes!");
        }

        ByteBuffer   byteBuffer = ByteBuffer.wrap(byteArray).order(ByteOrder.BIG_ENDIAN);
        LongBuffer   longBuffer = byteBuffer.asLongBuffer();

        this.secondCount = longBuffer.get(0);
        this.nanoCount = longBuffer.get(1);
        dirty = true;
    }


    //
    // Methods
    //

    /**
     * Returns the number of whole seconds.
     * @return the second count
     */
    protected long getSecondCount() {
        return secondCount;
    }

    /**
     * Get the nanoseconds part.
     * @return nanoseconds in the range [0..1000*1000*1000 - 1]
     */
    protected long getNanoCount() {
        return nanoCount;
    }

    /**
     * Returns the total number of microseconds.
     * @return the microsecond count
     */
    @Deprecated
    public long getCounts() {
        // Nanoseconds round half up to whole microseconds, e.g. 1,500 ns adds 2 µs.
        long micros = (secondCount * 1000*1000) + Math.round(nanoCount / 1000.0);
        return micros;
    }

    /**
     * Get a big integer containing the total nanoseconds.
     * @return seconds * 10^9 + nanoseconds
     */
    public BigInteger getBigCount() {
        final BigInteger NANOSECONDS_PER_SECOND = BigInteger.valueOf(NANOSEC_PER_SECOND);

        BigInteger bigIntCount = BigInteger.valueOf(secondCount).multiply(NANOSECONDS_PER_SECOND).add(BigInteger.valueOf(nanoCount));
        return bigIntCount;
    }

    /**
     * In big-endian mode.
     * @return each long as 8 big endian bytes in a byte array.
     */
    public byte[] toByteArray() {
        // Layout read back by TimeMoment(byte[]): bytes 0-7 hold secondCount and bytes 8-15 hold
        // nanoCount, most significant byte first.
        return new byte[] {
            (byte)(secondCount >> 56),
            (byte)(secondCount >> 48),
            (byte)(secondCount >> 40),
            (byte)(secondCount >> 32),
            (byte)(secondCount >> 24),
            (byte)(secondCount >> 16),
            (byte)(secondCount >> 8),
            (byte)secondCount,
            (byte)(nanoCount >> 56),
            (byte)(nanoCount >> 48),
            (byte)(nanoCount >> 40),
            (byte)(nanoCount >> 32),
            (byte)(nanoCount >> 24),
            (byte)(nanoCount >> 16),
            (byte)(nanoCount >> 8),
            (byte)nanoCount
            };
    }

    /**
     * @return the year
     */
    public int getYear() {
        // The calendar fields are computed lazily, once per instance; all getters share this dirty
        // flag.
        if(dirty) {
            updateGreg();
            dirty = false;
        }

        return cachedYear;
    }

    /**
     * @return the month in [1..12]
     */
    public int getMonth() {
        if(dirty) {
            updateGreg();
            dirty = false;
        }

        return cachedMonth;
    }

    /**
     * @return the day of month in [1..31]
     */
    public int getDay() {
        if(dirty) {
            updateGreg();
            dirty = false;
        }

        return cachedDay;
    }

    /**
     * Get the day of week, 0 for Monday.
     * @return number [0..6]
     */
    public int getWeekday() {
        long fullDays = quotient(secondCount, SECONDS_PER_DAY);
        // Day 0 (a Sunday) maps to 6, and day 719163 (1970-01-01, a Thursday) maps to 3. modulus
        // keeps the result in [0, 6] for moments before day 0 as well.
        long dayOfWeek = modulus(fullDays + 6, 7);
        return (int) dayOfWeek;
    }

    /**
     * @return day of the year (some number above zero)
     */
    public int getDayOfYear() {
        if(dirty) {
            updateGreg();
            dirty = false;
        }

        // Days elapsed since January 1 of the cached year, plus one, so January 1 is 1 and
        // December 31 of a leap year is 366.
        long dayOfYear = 1 + quotient(secondCount - calculateSecondCount(cachedYear, 1, 1, 0,0,0), SECONDS_PER_DAY);
        return (int) dayOfYear;
    }

    /**
     * @return the hour of a 0-based day in [0-23]
     */
    public int getHour() {
        if(dirty) {
            updateGreg();
            dirty = false;
        }

        return cachedHour;
    }

    /**
     * @return the minute of the last hour in [0-59]
     */
    public int getMinute() {
        if(dirty) {
            updateGreg();
            dirty = false;
        }

        return cachedMinute;
    }

    /**
     * @return the second of the last minute in [0-59]
     */
    public int getSecond() {
        if(dirty) {
            updateGreg();
            dirty = false;
        }

        return cachedSecond;
    }

    /**
     * @return the 0-based second of a 0-based day in [0-86399]
     */
    public int getSecondOfDay() {
        if(dirty) {
            updateGreg();
            dirty = false;
        }

        // Calculate local time
        long secondOfDay = secondCount - calculateSecondCount(cachedYear, cachedMonth, cachedDay, 0, 0, 0);

        // Subtracting midnight of the cached date leaves the seconds since midnight, in [0,
        // 86399].
        assert(secondOfDay >= 0);
        assert(secondOfDay < SECONDS_PER_DAY);

        return (int) secondOfDay;
    }

    /**
     * @return nanoseconds
     */
    public long getNanoSecond() {
        if(dirty) {
            updateGreg();
            dirty = false;
        }

        return nanoCount;
    }

    @Override
    public String toString() {
        return StringUtils.FOUR_DIGITS.format(getYear()) + '-'
                + StringUtils.TWO_DIGITS.format(getMonth()) + '-'
                + StringUtils.TWO_DIGITS.format(getDay()) + ' '
                + StringUtils.TWO_DIGITS.format(getHour()) + ':'
                + StringUtils.TWO_DIGITS.format(getMinute()) + ':'
                + StringUtils.TWO_DIGITS.format(getSecond()) + '.'
                + StringUtils.NINE_DIGITS.format(getNanoSecond());
    }

    /**
     * Render a date/time string.
     * Format: 1977-02-01 00:24:13.506000
     * Also: COPY of toIsoString()
     * @return string with year-month-day hour:minute:second.microsecond
     */
    public String toDateTimeString() {
        // Rounding reaches 1,000,000 when nanoCount is 999,999,500 or more. The copy below is then
        // built with 1,000,000,000 ns, which the constructor carries into the next second, so the
        // recursion stops after one level with microsec 0.
        long microsec = Math.round(getNanoCount() / 1000.0);
        assert(microsec >= 0 && microsec <= 1E6);

        if(microsec < 1E6) {
            return StringUtils.FOUR_DIGITS.format(getYear()) + '-'
                    + StringUtils.TWO_DIGITS.format(getMonth()) + '-'
                    + StringUtils.TWO_DIGITS.format(getDay()) + ' '
                    + StringUtils.TWO_DIGITS.format(getHour()) + ':'
                    + StringUtils.TWO_DIGITS.format(getMinute()) + ':'
                    + StringUtils.TWO_DIGITS.format(getSecond()) + '.'
                    + StringUtils.SIX_DIGITS.format(microsec);
        }

        // Carry over the microsecond to seconds
        TimeMoment temp = new TimeMoment(this.secondCount, microsec * 1000);
        return temp.toDateTimeString();
    }

    /**
     * Render an ISO string.
     * Format: 1977-02-01T00:24:13.506000
     * @return string with year-month-dayThour:minute:second.microsecond
     */
    public String toIsoString() {
        // Same rounding and one-level carry as toDateTimeString().
        long microsec = Math.round(getNanoCount() / 1000.0);
        assert(microsec >= 0 && microsec <= 1E6);

        if(microsec < 1E6) {
            return StringUtils.FOUR_DIGITS.format(getYear()) + '-'
                    + StringUtils.TWO_DIGITS.format(getMonth()) + '-'
                    + StringUtils.TWO_DIGITS.format(getDay()) + 'T'
                    + StringUtils.TWO_DIGITS.format(getHour()) + ':'
                    + StringUtils.TWO_DIGITS.format(getMinute()) + ':'
                    + StringUtils.TWO_DIGITS.format(getSecond()) + '.'
                    + StringUtils.SIX_DIGITS.format(microsec);
        }

        // Carry over the microsecond to seconds
        TimeMoment temp = new TimeMoment(this.secondCount, microsec * 1000);
        return temp.toIsoString();
    }

    /**
     * Render an IRIS string
     * Format: 1977,032;23:45:40.000000
     * @return string with year,doy;hour:minute:second.microsecond
     */
    public String toIrisString() {
        // Same rounding and one-level carry as toDateTimeString().
        long microsec = Math.round(getNanoCount() / 1000.0);
        assert(microsec >= 0 && microsec <= 1E6);

        if(microsec < 1E6) {
            return StringUtils.FOUR_DIGITS.format(getYear()) + ',' +
                    StringUtils.THREE_DIGITS.format(getDayOfYear()) +
                    ';' +
                    StringUtils.TWO_DIGITS.format(getHour()) + ':' +
                    StringUtils.TWO_DIGITS.format(getMinute()) + ':' +
                    StringUtils.TWO_DIGITS.format(getSecond()) + '.' +
                    StringUtils.SIX_DIGITS.format(microsec);
        }

        // Carry over the microsecond to seconds
        TimeMoment temp = new TimeMoment(this.secondCount, microsec * 1000);
        return temp.toIrisString();
    }

    /**
     * Render a day-of-year string.
     * Format: 1977-032 00:24:13
     * @return string with year-doy hour:minute:second and NO milliseconds.
     */
    public String toDoyString() {
        return StringUtils.FOUR_DIGITS.format(getYear()) + '-' +
                StringUtils.THREE_DIGITS.format(getDayOfYear()) + ' ' +
                StringUtils.TWO_DIGITS.format(getHour()) + ':' +
                StringUtils.TWO_DIGITS.format(getMinute()) + ':' +
                StringUtils.TWO_DIGITS.format(getSecond());
    }

    /**
     * Render a log string.
     * Format: 1977-03-11 00:24:13
     * @return string with year-month-day hour:minute:second and NO milliseconds.
     */
    public String toLogString() {
        return StringUtils.FOUR_DIGITS.format(getYear()) + '-'
                + StringUtils.TWO_DIGITS.format(getMonth()) + '-'
                + StringUtils.TWO_DIGITS.format(getDay()) + ' '
                + StringUtils.TWO_DIGITS.format(getHour()) + ':'
                + StringUtils.TWO_DIGITS.format(getMinute()) + ':'
                + StringUtils.TWO_DIGITS.format(getSecond());
    }

    /**
     * Render a file name part.
     * Format: 770201002413
     * @return string with two-digit year, month, day, hour, minute, second and NO '-', ' ', or ':'. This is OK for file names.
     */
    public String toMinimalString() {
        return StringUtils.TWO_DIGITS.format(getYear() % 100)
                + StringUtils.TWO_DIGITS.format(getMonth())
                + StringUtils.TWO_DIGITS.format(getDay())
                + StringUtils.TWO_DIGITS.format(getHour())
                + StringUtils.TWO_DIGITS.format(getMinute())
                + StringUtils.TWO_DIGITS.format(getSecond());
    }

    /**
     * Render an ISO string with milliseconds.
     * Format: 1977-02-01T00:24:13.506
     * @return string with year-month-dayThour:minute:second.millisecond (truncated)
     */
    public String toIsoShortString() {
        return StringUtils.FOUR_DIGITS.format(getYear()) + '-'
                + StringUtils.TWO_DIGITS.format(getMonth()) + '-'
                + StringUtils.TWO_DIGITS.format(getDay()) + 'T'
                + StringUtils.TWO_DIGITS.format(getHour()) + ':'
                + StringUtils.TWO_DIGITS.format(getMinute()) + ':'
                + StringUtils.TWO_DIGITS.format(getSecond()) + '.'
                + StringUtils.THREE_DIGITS.format(getNanoSecond() / 1000000);
    }

    /**
     * Render a file name part.
     * Format: 19770201T002413
     * @return string with year, month, day, 'T', hour, minute, second and NO '-', ' ', or ':'. This is OK for file names.
     */
    public String toFilesystemString() {
        return StringUtils.FOUR_DIGITS.format(getYear())
                + StringUtils.TWO_DIGITS.format(getMonth())
                + StringUtils.TWO_DIGITS.format(getDay()) + 'T'
                + StringUtils.TWO_DIGITS.format(getHour())
                + StringUtils.TWO_DIGITS.format(getMinute())
                + StringUtils.TWO_DIGITS.format(getSecond());
    }

    /**
     * Render a date string.
     * Format: 1977-02-01
     * @return string with year-month-day
     */
    public String toDateString() {
        return StringUtils.FOUR_DIGITS.format(getYear()) + '-'
                + StringUtils.TWO_DIGITS.format(getMonth()) + '-'
                + StringUtils.TWO_DIGITS.format(getDay());
    }

    /**
     * Render a time string.
     * Format: 00:24:13.506000
     * @return string with hour:minute:second.microsecond
     */
    public String toTimeString() {
        // Same rounding and one-level carry as toDateTimeString().
        long microsec = Math.round(getNanoCount() / 1000.0);
        assert(microsec >= 0 && microsec <= 1E6);

        if(microsec < 1E6) {
            return StringUtils.TWO_DIGITS.format(getHour()) + ':'
                    + StringUtils.TWO_DIGITS.format(getMinute()) + ':'
                    + StringUtils.TWO_DIGITS.format(getSecond()) + '.'
                    + StringUtils.SIX_DIGITS.format(microsec);
        }

        // Carry over the microsecond to seconds
        TimeMoment temp = new TimeMoment(this.secondCount, microsec * 1000);
        return temp.toTimeString();
    }

    /**
     * Gets a hash code for this object.
     * @return a hash code for this object
     */
    @Override
    public int hashCode() {
        // Consistent with equals(): based on secondCount and nanoCount
        int result = (int) (secondCount ^ (secondCount >>> 32));
        // Uses exactly the two fields compared in equals(), so equal moments hash alike. The
        // cached calendar fields are left out.
        result = 31 * result + (int) (nanoCount ^ (nanoCount >>> 32));
        return result;
    }

    /**
     * Checks if the specified object represents the same value.
     * @param obj  the object to compare to this
     * @return true if the objects are equal
     */
    @Override
    public boolean equals(Object obj) {
        // Check for equality with self
        if(this == obj) {
            return true;
        }

        // Check for null
        if(obj == null) {
            return false;
        }

        // Ensure that the other object is of the same class
        if( ! (obj instanceof TimeMoment)) {
            return false;
        }

        // Cast the other object to this class
        TimeMoment other = (TimeMoment) obj;

        // Check all relevant sub state
        if(this.secondCount != other.secondCount) {
            return false;
        }
        if(this.nanoCount != other.nanoCount) {
            return false;
        }

        return true;
    }

    /**
     *
     * @param other an object that it to be compared with this TimeMoment
     * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object
     * @throws NullPointerException if the specified object is null
     */
    @Override
    public int compareTo(TimeMoment other) throws NullPointerException {

        if(other == null) {
            throw new NullPointerException();
        } else if(this.secondCount < other.secondCount) {
            return -1;
        } else if(this.secondCount > other.secondCount) {
            return 1;
        } else if(this.nanoCount < other.nanoCount) {
            return -1;
        } else if(this.nanoCount > other.nanoCount) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Test if this moment is before <code>other</code>.
     * @param other the other moment to compare to this
     * @return true if this moment happens before <code>other</code>
     * @throws NullPointerException if <code>other</code> is null
     * @see #compareTo(de.melrorio.gipp.common.time.TimeMoment)
     */
    public boolean before(TimeMoment other) {
        // Relies on compareTo returning exactly -1, 0 or 1. Any other negative or positive value
        // would make before() and after() false.
        return compareTo(other) == -1;
    }

    /**
     * Test if this moment is before or at the same time as <code>other</code>.
     * @param other the other moment to compare to this
     * @return true if this moment happens before or at <code>other</code>
     * @throws NullPointerException if <code>other</code> is null
     * @see #compareTo(de.melrorio.gipp.common.time.TimeMoment)
     */
    public boolean beforeOrAt(TimeMoment other) {
        return compareTo(other) <= 0;
    }

    /**
     * Test if this moment is after <code>other</code>.
     * Returns false if <code>other</code> happens at the exact same time.
     * @param other the other moment to compare to this
     * @return true if this moment happens after <code>other</code>
     * @throws NullPointerException if <code>other</code> is null
     * @see #compareTo(de.melrorio.gipp.common.time.TimeMoment)
     */
    public boolean after(TimeMoment other) {
        return compareTo(other) == 1;
    }

    /**
     * Test if this moment is after or at the same time as <code>other</code>.
     * Note that this will return true if <code>other</code> happens at exactly the same time as this.
     * @param other the other moment to compare to this
     * @return true if this moment happens after or at <code>other</code>
     * @throws NullPointerException if <code>other</code> is null
     * @see #compareTo(de.melrorio.gipp.common.time.TimeMoment)
     */
    public boolean afterOrAt(TimeMoment other) {
        return compareTo(other) >= 0;
    }

    /**
     * Finds the earlier of two moments.
     * @param left the left moment
     * @param right the right moment
     * @return the earlier of the two moments, null if both arguments are null
     */
    public static TimeMoment first(TimeMoment left, TimeMoment right) {
        if(left == null && right == null) {
            return null;
        } else if(left != null && right == null) {
            return left;
        } else if(left == null && right != null) {
            return right;
        }

        // On equal moments both first() and last() return right.
        if(left.secondCount < right.secondCount) {
            return left;
        } else if(left.secondCount > right.secondCount) {
            return right;
        } else if(left.nanoCount < right.nanoCount) {
            return left;
        } else {
            return right;
        }
    }

    /**
     * Finds the later of two moments.
     * @param left the left moment
     * @param right the right moment
     * @return the later of the two moments, null if both arguments are null
     */
    public static TimeMoment last(TimeMoment left, TimeMoment right) {
        if(left == null && right == null) {
            return null;
        } else if(left != null && right == null) {
            return left;
        } else if(left == null && right != null) {
            return right;
        }

        // On equal moments this returns right, as first() does.
        if(left.secondCount > right.secondCount) {
            return left;
        } else if(left.secondCount < right.secondCount) {
            return right;
        } else if(left.nanoCount > right.nanoCount) {
            return left;
        } else {
            return right;
        }
    }


    /**
     * Adds the specified time span to this moment.
     * @param span the time span to add
     * @return a new time moment at span after this moment
     *
     * @throws NullPointerException if span is null
     */
    public TimeMoment add(TimeSpan span) throws NullPointerException {
        if(span == null) {
            throw new NullPointerException("The TimeSpan argument is 'null'!");
        }
        // The nanosecond sum may exceed one second; the constructor carries the excess into the
        // seconds.
        return new TimeMoment(this.secondCount + span.getSecondCount(), this.nanoCount + span.getNanoCount());
    }

    /**
     * Subtracts the specified time span from this moment.
     * @param span the time span to subtract
     * @return a new time moment at span before this moment
     * @throws IllegalArgumentException if span is null
     */
    public TimeMoment subtract(TimeSpan span) throws IllegalArgumentException {
        if(span == null) {
            throw new IllegalArgumentException("The TimeSpan argument is 'null'!");
        }
        // A negative nanosecond difference borrows a second in the constructor. For example, 0.2 s
        // minus 0.5 s gives nanos -300,000,000, stored as -1 s plus 700,000,000 ns.
        return new TimeMoment(this.secondCount - span.getSecondCount(), this.nanoCount - span.getNanoCount());
    }

}
