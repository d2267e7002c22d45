package de.melrorio.gipp.common.time;

import de.melrorio.gipp.common.string.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date/Time without timezone specification.
 * <p>
 * A TimeMoment instance stores the date and time of a specific moment in history.
 * The used calendar system is the Proleptic Gregorian Calendar.
 * This means that the Gregorian Calendar's leap year rule is valid for all time
 * from the beginning of human history.
 */
public class TimeMoment implements Comparable<TimeMoment>, Serializable {

	/**
	 * Builder class for object creation with given initial values.
	 */
	public static class Builder {
		// Default values (year 1, month 1, day 0) give a second count of zero,
		// i.e. 0000-12-31T00:00:00.000000
		private long year = 1;
		private long month = 1;
		private long day = 0;
		private long hour = 0;
		private long minute = 0;
		private long second = 0;
		private long nanosec = 0;

		/**
		 * Fields are not range-checked; out-of-range values roll over through the day count.
		 * Example: date(2019, 2, 30) builds 2019-03-02.
		 */
		public Builder date(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
			return this;
		}

		/**
		 * Works because day is simply added to the day count of 1 January. Example:
		 * dayOfYear(2019, 60) is 2019-03-01.
		 */
		public Builder dayOfYear(int year, int doy) {
			this.year = year;
			this.month = 1;
			this.day = doy;
			return this;
		}

		public Builder year(int year) {
			this.year = year;
			return this;
		}

		public Builder month(int month) {
			this.month = month;
			return this;
		}

		public Builder day(int day) {
			this.day = day;
			return this;
		}

		public Builder time(int hour, int minute, int second) {
			this.hour = hour;
			this.minute = minute;
			this.second = second;
			return this;
		}

		public Builder hour(int hour) {
			this.hour = hour;
			return this;
		}

		public Builder minute(int minute) {
			this.minute = minute;
			return this;
		}

		public Builder second(int second) {
			this.second = second;
			return this;
		}

		/**
		 * Replaces any earlier sub-second value rather than adding to it. Whole seconds are
		 * carried into the second field, so call this after time() or second(), which would
		 * overwrite the carry. Example: 1500 adds one second and sets 500000000 ns. A negative
		 * value leaves a negative nanosec here, which the TimeMoment constructor folds back into
		 * [0, 1 s).
		 */
		public Builder millisec(long milli) {
			if(milli < 1000 && milli >= 0) {
				this.nanosec = milli * 1000 * 1000;
			}
			else {
				long s = milli / 1000;
				long n = milli % 1000;
				this.second += s;
				this.nanosec = n * 1000 * 1000;
			}
			return this;
		}

		/**
		 * Same carry rule as millisec: 2500000 microseconds adds 2 seconds and sets 500000000 ns.
		 */
		public Builder microsec(long micro) {
			if(micro < 1000000 && micro >= 0) {
				this.nanosec = micro * 1000;
			}
			else {
				long s = micro / (1000 * 1000);
				long n = micro % (1000 * 1000);
				this.second += s;
				this.nanosec = n * 1000;
			}
			return this;
		}

		/**
		 * Same carry rule as millisec; the truncating / and % can leave a negative remainder for
		 * the constructor to normalize.
		 */
		public Builder nanosec(long nano) {
			if(nano < NANOSEC_PER_SECOND && nano >= 0) {
				this.nanosec = nano;
			}
			else {
				long s = nano / NANOSEC_PER_SECOND;
				long n = nano % NANOSEC_PER_SECOND;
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

	//##########################################################################
	//# static fields
	//##########################################################################

	private static final long serialVersionUID = 2L;

	/**
	 * Group 2 captures the date separator and \2 forces the same one between month and day. Time
	 * needs hours and minutes; a trailing colon with no seconds also matches and leaves group 7
	 * null. Seconds may be 60 and carry any number of fraction digits.
	 */
	private static final Pattern ISO_PATTERN = Pattern.compile(
			"^(\\d{4})([-/\\.])" +                                                     // year and date separator
			"([1-9]|0[1-9]|1[012])\\2([1-9]|0[1-9]|[12][0-9]|3[01])" +                 // month and day
			"(?:[ _;T]+([01]?[0-9]|2[0-3]):([0-5]?[0-9])(?::((?:[0-5]?[0-9]|60)(?:\\.\\d+)?)?)?)?$");  // time(HH:mm:ss.xxx)

	/**
	 * Evaluated in int arithmetic; 10^9 fits, but another factor of 1000 would overflow before
	 * widening to long.
	 */
	private static final long NANOSEC_PER_SECOND = 1000 * 1000 * 1000;

	private static final long SECONDS_PER_DAY = 60L * 60L * 24L;

	//##########################################################################
	//# static methods
	//##########################################################################

	/**
	 * Parses a date/time string according to ISO 8601 and returns it as a TimeMoment object.
	 * <p>
	 * Compatible with four-digit year syntax (1970-01-01).
	 * <p>
	 * Parsed fields:
	 * <table border="1" summary="">
	 * <tr><td>date (required)</td><td><b>r</b></td><td>yyyy-MM-dd</td></tr>
	 * <tr><td>separator (date)</td><td>-/.</td><td>a single hyphen, slash or dot, the same one in both places</td></tr>
	 * <tr><td>time (optional)</td><td>t</td><td>HH:mm:ss.SSSSS (optionally)<br>
	 *     60 is a valid second value (case of leap second)</td></tr>
	 * </table>
	 * (<b>r</b> = required field)
	 *
	 *
	 * @param text date/time string according to ISO 8601, e.g. 2018-08-01T15:37:21.123456
	 * @return parsed date/time string as TimeMoment object
	 * @throws InvalidDateException input string contains an invalid date (e.g. 30th February)
	 * @throws ParserException problems parsing input string
	 */
	public static TimeMoment parse(String text) throws InvalidDateException, ParserException {
		if(text == null || text.length() == 0) {
			throw new ParserException("The date/time input string was 'null' or empty!");
		}

		// Parse input using regular pattern
		Matcher m = ISO_PATTERN.matcher(text.trim());
		// The pattern is anchored with ^ and $, so find() accepts only a full match of the trimmed
		// text.
		if(!m.find()) {
			throw new ParserException("The input '" + text + "' could not be parsed as date/time!");
		}

		// Declare fields...
		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		int minute = 0;
		int second = 0;
		int nano = 0;

		// ... and fill them with matcher input
		try {
			// Get date fields
			String value = m.group(1); // yyyy
			if(value != null) {
				year = Integer.valueOf(value);
			}
			value = m.group(3); // MM
			if(value != null) {
				month = Integer.valueOf(value);
			}
			value = m.group(4); // dd
			if(value != null) {
				day = Integer.valueOf(value);
			}

			// Get time fields
			value = m.group(5); // HH
			if(value != null) {
				hour = Integer.valueOf(value);
			}
			value = m.group(6); // mm
			if(value != null) {
				minute = Integer.valueOf(value);
			}
			value = m.group(7); // ss.SSSSS
			if(value != null) {
				final int FRACTION_DIGITS = 9; // this implementation use nanoseconds (9 digits)
				// Rounds the fraction half-up to nanoseconds. Example: "21.1234567895" becomes
				// 21.123456790.
				BigDecimal big = new BigDecimal(value).setScale(FRACTION_DIGITS, RoundingMode.HALF_UP);
				second = big.intValue();
				// remainder(ONE) keeps the fraction, e.g. 21.123456790 gives 0.123456790 and then
				// 123456790 ns. A second of 60 is stored as is and carries into the next minute
				// through the second count.
				nano = big.remainder(BigDecimal.ONE).scaleByPowerOfTen(FRACTION_DIGITS).intValue(); // fraction of a second as nanoseconds
			}
		}
		catch(NumberFormatException e) {
			throw new ParserException("One of the (sub-)fields in '" + text + "' could not be " +
					"converted to a number!", e);
		}

		// Build object with parsed fields
		TimeMoment moment = new Builder()
				.date(year, month, day) // yyyy-MM-dd
				.time(hour, minute, second) // HH:mm:ss
				.nanosec(nano) // .SSSSS
				.build();

		// Make sure the parsed date was a real one
		moment.updateGreg();
		// Out-of-range days roll over in the day count, so a mismatch after conversion reveals an
		// impossible date: 2019-02-29 comes back as 2019-03-01.
		if(!isValidDate(year, month, day)) {
			throw new InvalidDateException("The date '" + text + "' does not exist!");
		}

		return moment;
	}

	/**
	 * Modulus operator that works properly with negative values of x.
	 */
	private static long modulus(long x, long y) {
		// Floor-based, so the result has the sign of y: modulus(-1, 86400) is 86399, where -1 %
		// 86400 would give -1. The secondCount and nanoCount splits rely on this to keep the
		// remainder non-negative.
		return (long) (x - y * Math.floor((double) x / (double) y));
	}

	/**
	 * Quotient operator that works properly with negative values of x.
	 */
	private static long quotient(long x, long y) {
		// Rounds toward negative infinity: quotient(-1, 86400) is -1, where -1 / 86400 would give
		// 0. Moments before 0000-12-31 therefore fall on the previous day, not on day 0.
		return (long) Math.floor((double) x / (double) y);
	}

	/** Customized serialization using the default mechanism.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	/** Customized deserialization.
	 *
	 * Make sure that dirty field is set to 'true' in object inside JVM
	 * after reading it from stream!
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();

		// The cached calendar fields are transient and come back as zero, so they must be
		// recomputed on first access.
		this.dirty = true;
	}

	//##########################################################################
	//# Useful constants
	//##########################################################################

	/**
	 * Maximum value when using long value.
	 */
	public static final TimeMoment MAX_VALUE = new TimeMoment(Long.MAX_VALUE, 999999999);

	/**
	 * 9999-09-09T00:00:00.000000
	 */
	public static final TimeMoment FAR_FUTURE = new TimeMoment.Builder().date(9999, 9, 9).time(0, 0, 0).build();

	/**
	 * Zero second count: 0000-12-31T00:00:00.000000
	 */
	public static final TimeMoment EPOCH = new TimeMoment(0L, 0L);

	/**
	 * 1000-01-01T00:00:00.000000
	 */
	public static final TimeMoment LONG_AGO = new TimeMoment.Builder().date(1000, 1, 1).time(0, 0, 0).build();

	/**
	 * Minimum value when using long value.
	 */
	public static final TimeMoment MIN_VALUE = new TimeMoment(Long.MIN_VALUE, 0);

	//##########################################################################
	//# methods
	//##########################################################################

	/**
	 * Returns the system time as TimeMoment object.
	 *
	 * @return current system time (UTC)
	 */
	public static TimeMoment now() {
		// Seconds from 0000-12-31T00:00 to 1970-01-01T00:00: day 719163 times 86400.
		long secondsUntilJan1970 = 62135683200L;

		long millisSinceJan1970 = System.currentTimeMillis();

		// Floor division keeps the nanoseconds in [0, 999000000] even if the clock reports a time
		// before 1970.
		return new TimeMoment(
				secondsUntilJan1970 + quotient(millisSinceJan1970, 1000), // sec
				modulus(millisSinceJan1970, 1000) * 1000 * 1000);         // nanosec
	}

	public static boolean isLeapYear(long year) {
		// Also holds for zero and negative years, since -4 % 4 and -400 % 400 are 0.
		return (year % 400 == 0 || (year % 4 == 0 && year % 100 != 0));
	}

	/**
	 * Returns the total number of days in a year...
	 *
	 * @param year if year is a leap year
	 * @return number of days in the particular year
	 */
	public static int getNumberOfDaysInYear(long year) {
		if(isLeapYear(year)) {
			return 366;
		}
		else {
			return 365;
		}
	}

	/**
	 * Returns the total number of days in a month...
	 *
	 * @param year if year is a leap year
	 * @param month (of common year) [1...12]
	 * @return number of days in the particular month
	 */
	public static int getNumberOfDaysInMonth(long year, int month) {
		final int[] daysInNonLeapYears = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		final int[] daysInLeapYears = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

		// The assert runs only with -ea; without it a month outside 1..12 fails on the array index
		// instead.
		assert(month > 0 && month < 13):"Month must be in range [1..12]!";

		if(isLeapYear(year)) {
			return daysInLeapYears[month - 1];
		}
		else {
			return daysInNonLeapYears[month - 1];
		}
	}

	/**
	 * Checks if a certain date exists (e.g. 31th of April is not valid).
	 *
	 * @param year year in gregorian calendar
	 * @param month (of common year) [1...12]
	 * @param day (of month in common year) [1...31]
	 * @return true if date is valid, false otherwise
	 */
	public static boolean isValidDate(final int year, final int month, final int day) {
		// Create date and convert it back to ymd structure
		TimeMoment testDate = new TimeMoment.Builder().date(year, month, day).build();
		// Same round-trip test as in parse(): a rolled-over date no longer matches its input.
		testDate.updateGreg();

		// Return true if conversion returns the same result as input
		if(testDate.getYear() == year && testDate.getMonth() == month && testDate.getDay() == day) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Counts days with 0001-01-01 as day 1, so the second count of 0000-12-31T00:00 is zero.
	 * quotient(367 * month - 362, 12) gives the days before the month as if February had 30 days;
	 * the -1 or -2 corrects that from March on. Example: 1 March of year 1 gives 61 - 2 + 1 = 60,
	 * i.e. 31 + 28 days before it.
	 */
	private long calculateSecondCount(long year, long month, long day,
			long hour, long minute, long second) {
		// calculate number of days, where AD 0001-01-01
		// (first day in Gregorian calendar) is day 1
		long numOfDays = 365 * (year - 1) +
				quotient(year - 1, 4) - quotient(year - 1, 100) +
				quotient(year - 1, 400) + quotient(367 * month - 362, 12) +
				((month <= 2) ? 0
						: (isLeapYear(year)) ? -1 : -2)
				+ day;

		long numOfSeconds = (((numOfDays * 24 + hour) * 60 + minute) * 60) + second;

		return numOfSeconds;
	}

	private void updateGreg() {
		// count number of days
		long fullDays = quotient(secondCount, SECONDS_PER_DAY);
		// Because fullDays is floored, fractDay always lies in [0, 86399], even for negative
		// second counts.
		long fractDay = secondCount - fullDays * SECONDS_PER_DAY;

		// shift so that 0001-01-01 becomes day 0
		long d0 = fullDays - 1;

		// calculate n400 (multiple of 400 years = 146097 days)
		long n400 = quotient(d0, 146097);
		// Each step peels off whole cycles: 146097 days per 400 years, 36524 per 100 years, 1461
		// per 4 years, 365 per year.
		long d1 = modulus(d0, 146097);

		// calculate n100 (multiple of 100 years = 36524 days)
		long n100 = quotient(d1, 36524);
		long d2 = modulus(d1, 36524);

		// calculate n4 (multiple of 4 years = 1461 days)
		long n4 = quotient(d2, 1461);
		long d3 = modulus(d2, 1461);

		// calculate n1 (single year = 365 days)
		long n1 = quotient(d3, 365);

		// calculate year
		long tempYear = 400 * n400 + 100 * n100 + (4 * n4 + n1);
		// A day offset of 146096 (n100 == 4) or 1460 within a cycle (n1 == 4) is the last day of a
		// leap year, which has no following cycle, so the year is not incremented. Example: d0 =
		// 1460 gives n4 = 0, n1 = 4 and year 4, i.e. 0004-12-31.
		cachedYear = (int) (((n100 == 4) || (n1 == 4)) ? tempYear : tempYear + 1);

		// calculate seconds counts of begin of January and March per year
		long beginJanuary = this.calculateSecondCount(cachedYear, 1, 1, 0, 0, 0);
		long beginMarch = this.calculateSecondCount(cachedYear, 3, 1, 0, 0, 0);

		// number of days of actual year prior of date
		long priorDays = quotient((secondCount - beginJanuary), SECONDS_PER_DAY);

		// Days from March on need the same February correction that calculateSecondCount applies,
		// so the formula below sees a 30-day February.
		long Correction = (secondCount < beginMarch) ? 0 : (isLeapYear(cachedYear) ? 1 : 2);

		// The month formula treats February as 30 days, hence the Correction of 1 or 2 from March
		// on. Example: 1 March in a common year has priorDays 59, Correction 2, (12 * 61 + 373) /
		// 367 = 3; 1 January gives 373 / 367 = 1.
		cachedMonth = (int) quotient(12 * (priorDays + Correction) + 373, 367);
		long beginMonth = 0;
		beginMonth = this.calculateSecondCount(cachedYear, cachedMonth, 1, 0, 0, 0);
		// Day of month is the whole days since the first of that month plus one.
		cachedDay = (int) (quotient(secondCount - beginMonth, SECONDS_PER_DAY) + 1);

		cachedHour = (int) (fractDay / (60 * 60));
		fractDay -= cachedHour * 60 * 60;
		cachedMinute = (int) (fractDay / 60);
		fractDay -= cachedMinute * 60;
		cachedSecond = (int) fractDay;
		fractDay -= cachedSecond;

		// secondCount has no sub-second part, so the hours, minutes and seconds use up fractDay
		// exactly.
		assert fractDay == 0;
	}

	// counted seconds / nanoseconds since 0000-12-31T00:00:00.000000
	private final long secondCount, nanoCount;

	// buffered value for calculated Gregorian time fields
	private transient int cachedYear, cachedMonth, cachedDay;
	private transient int cachedHour, cachedMinute, cachedSecond;
	private transient boolean dirty;

	/**
	 * Creates the moment with a second count of zero (0000-12-31T00:00:00.000000).
	 */
	public TimeMoment() {
		// The cached fields are preset to the values for count zero, so dirty can start false.
		secondCount = nanoCount = 0;
		cachedYear = 0; cachedMonth = 12; cachedDay = 31;
		cachedHour = 0; cachedMinute = 0; cachedSecond = 0;
		dirty = false;
	}

	/**
	 * Constructor invoked by Builder class.
	 *
	 * @param builder builder object with initial values
	 */
	private TimeMoment(Builder builder) {
		// Handle cases where builder.nanosec is invalid
		// (nanosec > 1 sec, nanosec < 0).
		if(builder.nanosec <= 1000 * 1000 * 1000 && builder.nanosec >= 0) {
			// A nanosec in range needs no carry, so the builder fields go straight into the second
			// count.
			this.secondCount = this.calculateSecondCount(builder.year, builder.month, builder.day, builder.hour, builder.minute, builder.second);
			this.nanoCount = builder.nanosec;
		}
		else {
			// Floor division folds a negative or too large nanosec into whole seconds, e.g.
			// -1000000 ns becomes -1 s plus 999000000 ns.
			long s = quotient(builder.nanosec, NANOSEC_PER_SECOND);
			long n = modulus(builder.nanosec, NANOSEC_PER_SECOND);
			this.secondCount = s + this.calculateSecondCount(builder.year, builder.month, builder.day, builder.hour, builder.minute, builder.second);
			this.nanoCount = n;
		}

		this.dirty = true;
	}

	/**
	 * Creates a moment from a second count and a nanosecond count.
	 */
	public TimeMoment(final long seconds, final long nanos) {
		// Let secondCount and nanoCount be valid
		// (nanoCount < 1 sec, nanoCount >= 0).
		if(nanos < NANOSEC_PER_SECOND && nanos >= 0) {
			// Keeps 0 <= nanoCount < 10^9 so that each moment has one representation; equals,
			// hashCode and compareTo compare the two fields directly.
			this.secondCount = seconds;
			this.nanoCount = nanos;
		}
		else {
			// Example: (5, -1) becomes (4, 999999999) and (5, 1500000000) becomes (6, 500000000).
			long s = quotient(nanos, NANOSEC_PER_SECOND);
			long n = modulus(nanos, NANOSEC_PER_SECOND);
			this.secondCount = seconds + s;
			this.nanoCount = n;
		}

		this.dirty = true;
	}

	/**
	 * Creates a moment from a total nanosecond count.
	 */
	public TimeMoment(final BigInteger bigCount) {
		final BigInteger NANOSECONDS_PER_SECOND = BigInteger.valueOf(NANOSEC_PER_SECOND);
		final BigInteger[] result = bigCount.divideAndRemainder(NANOSECONDS_PER_SECOND);
		if(result[1].signum() < 0) {
			result[0] = result[0].subtract(BigInteger.ONE);
			result[1] = result[1].add(NANOSECONDS_PER_SECOND);
		}

		this.secondCount = result[0].longValue();
		this.nanoCount = result[1].longValue();

		this.dirty = true;
	}

	/**
	 * Returns the second count.
	 *
	 * @return second count
	 */
	protected long getSecondCount() {
		return this.secondCount;
	}

	protected long getNanoCount() {
		return this.nanoCount;
	}

	/**
	 * Calculates the counted microseconds.
	 * NOTE: Rounding is implemented using Math.round().
	 *
	 * @return counted microseconds
	 */
	@Deprecated
	public long getCounts() {
		// The nanoseconds are rounded half-up to microseconds, so 999999500 ns adds 1000000 µs,
		// which is a full second.
		long micros = this.secondCount * 1000000L + Math.round(this.nanoCount / 1000.0d);

		return micros;
	}

	/**
	 * Converts second and nanosecond counter to a BigInteger.
	 *
	 * @return BigInteger value with counted nanoseconds
	 */
	public BigInteger getBigCount() {
		BigInteger bigIntCount = BigInteger.valueOf(this.secondCount)
				.multiply(BigInteger.valueOf(NANOSEC_PER_SECOND))
				.add(BigInteger.valueOf(this.nanoCount));

		return bigIntCount;
	}

	/**
	 * Returns year field.
	 */
	public int getYear() {
		// The calendar fields are computed lazily from secondCount on first access and cached
		// until the object is deserialized again.
		if(this.dirty) {
			updateGreg();
			this.dirty = false;
		}

		return cachedYear;
	}

	/**
	 * Returns month field.
	 */
	public int getMonth() {
		if(this.dirty) {
			updateGreg();
			this.dirty = false;
		}

		return cachedMonth;
	}

	/**
	 * Returns day field.
	 */
	public int getDay() {
		if(this.dirty) {
			updateGreg();
			this.dirty = false;
		}

		return cachedDay;
	}

	/**
	 * Returns the weekday field.
	 * The weekday is returned as an integer value. The last (saturday) has the
	 * value 6 and the first day (sunday) 0.
	 *
	 */
	public int getWeekday() {
		// Day 0 (0000-12-31) is a Sunday because 0001-01-01 is a Monday in the proleptic Gregorian
		// calendar, so the value mod 7 maps directly to 0 = Sunday. Example: 1970-01-01 is day
		// 719163, and 719163 mod 7 = 4, a Thursday.
		long fullDays = quotient(secondCount, SECONDS_PER_DAY);

		long dayOfWeek = modulus(fullDays, 7L);

		return (int) dayOfWeek;
	}

	public int getDayOfYear() {
		if(this.dirty) {
			updateGreg();
			this.dirty = false;
		}

		// Example: for 1 March in a common year, 59 whole days have passed since 1 January, giving
		// day 60.
		long dayOfYear = 1 + quotient(secondCount - this.calculateSecondCount(cachedYear, 1, 1, 0, 0, 0), SECONDS_PER_DAY);

		return (int) dayOfYear;
	}

	/**
	 * Returns hour field.
	 */
	public int getHour() {
		if(this.dirty) {
			updateGreg();
			this.dirty = false;
		}

		return cachedHour;
	}

	/**
	 * Returns minute field.
	 */
	public int getMinute() {
		if(this.dirty) {
			updateGreg();
			this.dirty = false;
		}

		return cachedMinute;
	}

	/**
	 * Returns second field.
	 */
	public int getSecond() {
		if(this.dirty) {
			updateGreg();
			this.dirty = false;
		}

		return cachedSecond;
	}

	/**
	 * Returns milliseconds value without seconds field.
	 * Example: if this.nanosec field is set to 018000000, this method will return the int
	 * value [18].
	 */
	public int getMilliSecond() {
		if(this.dirty) {
			updateGreg();
			this.dirty = false;
		}

		// Example: 18500000 ns rounds to 19 ms.
		long millis = Math.round(this.nanoCount / 1000000.0);
		if(millis < 0 || millis > Integer.MAX_VALUE) {
			throw new IllegalStateException("The microsecond value is not a positive integer number!");
		}

		return (int) millis;
	}

	/**
	 * Returns microseconds value without seconds field.
	 * Example: if the nanosecond value is 018005259, this method will return the int
	 * value [18005].
	 */
	public int getMicroSecond() {
		if(this.dirty) {
			updateGreg();
			this.dirty = false;
		}

		long micros = Math.min(Math.round(this.nanoCount / 1000.0), 999999L);
		if(micros < 0 || micros > Integer.MAX_VALUE) {
			throw new IllegalStateException("The microsecond value is not a positive integer number!");
		}

		return (int) micros;
	}

	/**
	 * Returns nanoseconds value without seconds field.
	 * Example: if the nanosecond value is 018005259, this method will return the long
	 * value [018005259].
	 */
	public long getNanoSecond() {
		if(this.dirty) {
			updateGreg();
			this.dirty = false;
		}

		return this.nanoCount;
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append(StringUtils.FOUR_DIGITS.format(this.getYear()))
				.append('-')
				.append(StringUtils.TWO_DIGITS.format(this.getMonth()))
				.append('-')
				.append(StringUtils.TWO_DIGITS.format(this.getDay()))
				.append(' ')
				.append(StringUtils.TWO_DIGITS.format(this.getHour()))
				.append(':')
				.append(StringUtils.TWO_DIGITS.format(this.getMinute()))
				.append(':')
				.append(StringUtils.TWO_DIGITS.format(this.getSecond()))
				.append('.')
				.append(StringUtils.NINE_DIGITS.format(this.getNanoSecond()))
				.toString();
	}

	/**
	 * Returns the date/time representation as a string (format: yyyy-MM-dd HH:mm:ss.SSSSSS).
	 *
	 * @return date/time representation of TimeMoment object
	 */
	public String toDateTimeString() {
		return new StringBuilder()
				.append(StringUtils.FOUR_DIGITS.format(this.getYear()))
				.append('-')
				.append(StringUtils.TWO_DIGITS.format(this.getMonth()))
				.append('-')
				.append(StringUtils.TWO_DIGITS.format(this.getDay()))
				.append(' ')
				.append(StringUtils.TWO_DIGITS.format(this.getHour()))
				.append(':')
				.append(StringUtils.TWO_DIGITS.format(this.getMinute()))
				.append(':')
				.append(StringUtils.TWO_DIGITS.format(this.getSecond()))
				.append('.')
				.append(StringUtils.SIX_DIGITS.format(this.getMicroSecond()))
				.toString();
	}

	/**
	 * Returns the date/time representation as a string (format: yyyy-MM-ddTHH:mm:ss.SSSSSS).
	 *
	 * @return date/time representation of TimeMoment object
	 */
	public String toIsoString() {
		return new StringBuilder()
				.append(StringUtils.FOUR_DIGITS.format(this.getYear()))
				.append('-')
				.append(StringUtils.TWO_DIGITS.format(this.getMonth()))
				.append('-')
				.append(StringUtils.TWO_DIGITS.format(this.getDay()))
				.append('T')
				.append(StringUtils.TWO_DIGITS.format(this.getHour()))
				.append(':')
				.append(StringUtils.TWO_DIGITS.format(this.getMinute()))
				.append(':')
				.append(StringUtils.TWO_DIGITS.format(this.getSecond()))
				.append('.')
				.append(StringUtils.SIX_DIGITS.format(this.getMicroSecond()))
				.toString();
	}

	/**
	 * Returns the date/time representation as a string (format: yyyy,DDD;HH:mm:ss.SSSSSS).
	 *
	 * @return date/time representation of TimeMoment object
	 */
	public String toIrisString() {
		return new StringBuilder()
				.append(StringUtils.FOUR_DIGITS.format(this.getYear()))
				.append(',')
				.append(StringUtils.THREE_DIGITS.format(this.getDayOfYear()))
				.append(';')
				.append(StringUtils.TWO_DIGITS.format(this.getHour()))
				.append(':')
				.append(StringUtils.TWO_DIGITS.format(this.getMinute()))
				.append(':')
				.append(StringUtils.TWO_DIGITS.format(this.getSecond()))
				.append('.')
				.append(StringUtils.SIX_DIGITS.format(this.getMicroSecond()))
				.toString();
	}

	/**
	 * Returns the date/time representation as a string (format: yyyy-DDD HH:mm:ss).
	 *
	 * @return date/time representation of TimeMoment object
	 */
	public String toDoyString() {
		return new StringBuilder()
				.append(StringUtils.FOUR_DIGITS.format(this.getYear()))
				.append('-')
				.append(StringUtils.THREE_DIGITS.format(this.getDayOfYear()))
				.append(' ')
				.append(StringUtils.TWO_DIGITS.format(this.getHour()))
				.append(':')
				.append(StringUtils.TWO_DIGITS.format(this.getMinute()))
				.append(':')
				.append(StringUtils.TWO_DIGITS.format(this.getSecond()))
				.toString();
	}

	/**
	 * Returns the date/time representation as a string (format: yyyy-MM-dd HH:mm:ss).
	 *
	 * @return date/time representation of TimeMoment object
	 */
	public String toLogString() {
		return new StringBuilder()
				.append(StringUtils.FOUR_DIGITS.format(this.getYear()))
				.append('-')
				.append(StringUtils.TWO_DIGITS.format(this.getMonth()))
				.append('-')
				.append(StringUtils.TWO_DIGITS.format(this.getDay()))
				.append(' ')
				.append(StringUtils.TWO_DIGITS.format(this.getHour()))
				.append(':')
				.append(StringUtils.TWO_DIGITS.format(this.getMinute()))
				.append(':')
				.append(StringUtils.TWO_DIGITS.format(this.getSecond()))
				.toString();
	}

	/**
	 * Returns minimalistic date/time string for file output
	 * (format: yyMMddhhmmss, e.g. 130214163000)
	 *
	 */
	public String toMinimalString() {
		return new StringBuilder()
				.append(StringUtils.TWO_DIGITS.format(this.getYear() % 100))  // Note: only the last two digits of the year
				.append(StringUtils.TWO_DIGITS.format(this.getMonth()))
				.append(StringUtils.TWO_DIGITS.format(this.getDay()))
				.append(StringUtils.TWO_DIGITS.format(this.getHour()))
				.append(StringUtils.TWO_DIGITS.format(this.getMinute()))
				.append(StringUtils.TWO_DIGITS.format(this.getSecond()))
				.toString();
	}

	/**
	 * Returns date representation of TimeMoment object.
	 *
	 * @return date
	 */
	public String getDate() {
		return new StringBuilder()
				.append(StringUtils.FOUR_DIGITS.format(this.getYear()))
				.append('-')
				.append(StringUtils.TWO_DIGITS.format(this.getMonth()))
				.append('-')
				.append(StringUtils.TWO_DIGITS.format(this.getDay()))
				.toString();
	}

	/**
	 * Returns time representation of TimeMoment object.
	 *
	 * @return time
	 */
	public String getTime() {
		return new StringBuilder()
				.append(StringUtils.TWO_DIGITS.format(this.getHour()))
				.append(':')
				.append(StringUtils.TWO_DIGITS.format(this.getMinute()))
				.append(':')
				.append(StringUtils.TWO_DIGITS.format(this.getSecond()))
				.append('.')
				.append(StringUtils.SIX_DIGITS.format(this.getMicroSecond()))
				.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Folds each 64-bit count into 32 bits the same way Long.hashCode does, so moments equal
		// under equals() hash alike.
		int result = (int) (secondCount ^ (secondCount >>> 32));
		result = prime * result + (int) (nanoCount ^ (nanoCount >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		if(!(obj instanceof TimeMoment)) {
			return false;
		}
		TimeMoment other = (TimeMoment) obj;

		if(secondCount != other.secondCount) {
			return false;
		}

		if(nanoCount != other.nanoCount) {
			return false;
		}
	
		return true;
	}

	@Override
	public int compareTo(TimeMoment other) throws NullPointerException {
		// check if argument is null
		if(other == null) {
			// Comparable requires a NullPointerException for a null argument.
			throw new NullPointerException();
		}

		// compare counts
		if(this.secondCount < other.secondCount) {
			return -1;
		}
		if(this.secondCount > other.secondCount) {
			return 1;
		}
		if(this.nanoCount < other.nanoCount) {
			return -1;
		}
		if(this.nanoCount > other.nanoCount) {
			return 1;
		}

		return 0;
	}

	/**
	 * Returns true if this TimeMoment object is before the parameter TimeMoment.
	 *
	 * @return occurrence result
	 */
	public boolean before(TimeMoment other) {
		// Depends on compareTo returning exactly -1 or 1; a compareTo returning other signed
		// values would break before() and after().
		if(this.compareTo(other) == -1) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean beforeOrAt(TimeMoment other) {
		if(this.compareTo(other) <= 0) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean after(TimeMoment other) {
		if(this.compareTo(other) == 1) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean afterOrAt(TimeMoment other) {
		if(this.compareTo(other) >= 0) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * A null argument is ignored; for equal moments the right one is returned.
	 */
	public static TimeMoment first(TimeMoment left, TimeMoment right) {
		if(left == null && right == null) {
			return null;
		}
		else if(left != null && right == null) {
			return left;
		}
		else if(left == null && right != null) {
			return right;
		}
		else if(left.secondCount < right.secondCount) {
			return left;
		}
		else if(left.secondCount > right.secondCount) {
			return right;
		}
		else if(left.nanoCount < right.nanoCount) {
			return left;
		}
		else {
			return right;
		}
	}

	/**
	 * A null argument is ignored; for equal moments the right one is returned.
	 */
	public static TimeMoment last(TimeMoment left, TimeMoment right) {
		if(left == null && right == null) {
			return null;
		}
		else if(left != null && right == null) {
			return left;
		}
		else if(left == null && right != null) {
			return right;
		}
		else if(left.secondCount > right.secondCount) {
			return left;
		}
		else if(left.secondCount < right.secondCount) {
			return right;
		}
		else if(left.nanoCount > right.nanoCount) {
			return left;
		}
		else {
			return right;
		}
	}

}
