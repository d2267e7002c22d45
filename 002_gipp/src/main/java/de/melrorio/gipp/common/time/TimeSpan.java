package de.melrorio.gipp.common.time;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**  An immutable object representing a time span.
  * <p>
  * The time span is internally represented as a number of whole
  * seconds plus a number of remaining nanoseconds.
  * <p>
  * The public constants included in this class can be used to represent
  * common time span periods such as seconds, minutes and hours.
  * </p>
  */
public class TimeSpan implements Comparable<TimeSpan>, Serializable {

    /**
     * Changing this value makes serialized instances from before the change fail to deserialize.
     */
    private static final long serialVersionUID = 2L;
    private static final long NANOSEC_PER_SECOND = 1000000000L;

    /** Gives the remainder of x/y, with the quotient rounded down to the nearest smaller integer.
      */
    private static long modulus(long x, long y) {
        // The quotient is rounded towards negative infinity, so the result is never negative for a
        // positive y. For example, modulus(-1, 1_000_000_000) gives 999_999_999, where the %
        // operator would give -1.
        return (long) (x - (y * Math.floor(((double) x) / y)));
    }


    /** Gives the nearest smaller integer number of x/y.
      */
    private static long quotient(long x, long y) {
        // Rounds towards negative infinity, unlike integer division. For example, quotient(-1,
        // 1_000_000_000) is -1 and quotient(2_500_000_000, 1_000_000_000) is 2.
        return (long) Math.floor(((double) x) / y);
    }


    /**
     * Every add method takes the absolute value of its argument, so addDays(-1) adds 86_400 s.
     * Nanoseconds accumulate without normalisation until build().
     */
    public static class Builder {

        private long seconds = 0;
        private long nanosecs = 0;

        public Builder addDays(long days) {
            this.seconds += Math.abs(days) * 60*60*24;
            return this;
        }

        public Builder addHours(long hours) {
            this.seconds += Math.abs(hours) * 60*60;
            return this;
        }

        public Builder addMinutes(long minutes) {
            this.seconds += Math.abs(minutes) * 60;
            return this;
        }

        public Builder addSeconds(long seconds) {
            this.seconds += Math.abs(seconds);
            return this;
        }

        public Builder addSeconds(double seconds) {
            // The value is split into whole seconds and rounded nanoseconds, so 1.25 gives 1 s
            // plus 250_000_000 ns. The rounding can reach exactly 1_000_000_000, for example with
            // 0.9999999999. The constructor carries that into the seconds.
            long fullSeconds = (long) Math.floor(Math.abs(seconds));
            long fracSeconds = Math.round((Math.abs(seconds) - fullSeconds) * TimeSpan.NANOSEC_PER_SECOND);
            this.seconds += fullSeconds;
            this.nanosecs += fracSeconds;
            return this;
        }

        public Builder addMilliSeconds(long millis) {
            // One millisecond is 1_000_000 ns. The value is kept in nanoseconds and carried into
            // seconds only by build().
            this.nanosecs += Math.abs(millis) * 1000*1000;
            return this;
        }

        public Builder addMicroSeconds(long micros) {
            this.nanosecs += Math.abs(micros) * 1000;
            return this;
        }

        public Builder addNanoSeconds(long nanos) {
            this.nanosecs += Math.abs(nanos);
            return this;
        }

        /**
         * The constructor carries the accumulated nanoseconds into seconds, so the result keeps
         * nanoCount below one second.
         */
        public TimeSpan build() {
            TimeSpan span = new TimeSpan(this);
            return span;
        }

    } // class Builder


    /** A null time span with length zero.
      */
    public static final TimeSpan ZERO = new TimeSpan(BigInteger.ZERO);

    /** A time span of one nanosecond.
     */
    public static final TimeSpan NANOSECOND = new TimeSpan.Builder().addNanoSeconds(1).build();

    /** A time span of one microsecond.
      */
    public static final TimeSpan MICROSECOND = new TimeSpan.Builder().addMicroSeconds(1).build();

    /** A time span of 100 microseconds.
      */
    public static final TimeSpan TICK = new TimeSpan.Builder().addMicroSeconds(100).build();

    /** A time span of one millisecond.
      */
    public static final TimeSpan MILLISECOND = new TimeSpan.Builder().addMilliSeconds(1).build();

    /** A time span of one second.
      */
    public static final TimeSpan SECOND = new TimeSpan.Builder().addSeconds(1).build();

    /** A time span of 1 minute, i.e. 60 seconds.
      */
    public static final TimeSpan MINUTE = new TimeSpan.Builder().addMinutes(1).build();

    /** A time span of one hour, i.e. 60 minutes.
      */
    public static final TimeSpan HOUR = new TimeSpan.Builder().addHours(1).build();

    /** A time span of one day, i.e. 24 hours.
      */
    public static final TimeSpan DAY = new TimeSpan.Builder().addDays(1).build();

    /** A time span of one week, i.e. 7 days.
     */
    public static final TimeSpan WEEK = new TimeSpan.Builder().addDays(7).build();

    /**
     * The pattern is anchored at both ends, so it matches only a whole string of plain decimal
     * seconds with at most one dot and at least one digit after it. "2.5" and ".5" match, while
     * "5.", "-1", "1e3" and surrounding blanks do not.
     */
    private static final Pattern TIMESPAN_PATTERN = Pattern.compile("^(\\d*\\.?\\d+)$"); // TODO: maybe accept number with units too, not only seconds, with e.g. the format: "\\d:\\d:\\d\\.\\d"

    /** The number of elapsed seconds since then in this time span.
      */
    private final long secondCount; // should be '>= 0'
    private final long nanoCount; // should be: '>= 0' and '< NANOSEC_PER_SECOND'


    /** Returns the counts of this time span.
      */
    @Deprecated
    public long getCounts() {
        final long micros = this.secondCount * 1000000 + Math.round(this.nanoCount / 1000.0);
        // silently overflows if the elapsed time span is
        // more than about 292471 years:
        // TODO: implement unit tests to check the overflow case!
        return micros;
    }


    /** Returns the counts of this time span.
      */
    public BigInteger getBigCount() {
        // The result is exact and cannot overflow. For example, 2 s 5 ns gives 2_000_000_005.
        BigInteger bigIntCount = BigInteger.valueOf(this.secondCount)
            .multiply(BigInteger.valueOf(TimeSpan.NANOSEC_PER_SECOND))
            .add(BigInteger.valueOf(this.nanoCount));
        return bigIntCount;
    }


    /** Gives the time span between two <i>Time Moments</i>.
      * <p>
      * @param first  An object representing a time moment.
      * @param second An object representing another time moment. This second time moment
      *        <i>does not need to be later</i> than the first one.
      * @return The time span between the two Time Moments.
      * @throws ArithmeticException  If an integer ('long') overflow occurs while
      *         calculating the time span between the two Time Moments.</p>
      */
    public static TimeSpan diff(TimeMoment first, TimeMoment second) throws IllegalArgumentException, ArithmeticException {

        if (first == null) {
            throw new IllegalArgumentException("The 'first' time moment argument is null!");
        }
        if (second == null) {
            throw new IllegalArgumentException("The 'second' time moment argument is null!");
        }

        assert first.getNanoCount() >= 0   &&   first.getNanoCount() < NANOSEC_PER_SECOND;
        assert second.getNanoCount() >= 0   &&   second.getNanoCount() < NANOSEC_PER_SECOND;

        long deltaNanos;
        long deltaSeconds;

        // With equal seconds, only the nanoseconds differ, and the absolute value makes the
        // argument order irrelevant.
        if (first.getSecondCount() == second.getSecondCount()) {
            deltaNanos = Math.abs(second.getNanoCount() - first.getNanoCount());
            deltaSeconds = 0;
        }
        else if (first.getSecondCount() > second.getSecondCount()) {
            if (second.getSecondCount() > 0  ?  first.getSecondCount() < Long.MIN_VALUE + second.getSecondCount() : first.getSecondCount() > Long.MAX_VALUE + second.getSecondCount()) {
                throw new ArithmeticException(new StringBuilder()
                    .append("Integer ('long') overflow while calculating time span between '").append(first).append("' and '").append(second).append("'!")
                    .toString())
                ;
            }

            // One second is borrowed so that deltaNanos cannot go negative. It lies between 1 and
            // 1_999_999_999, and the constructor carries any excess. For example, first (10 s, 100
            // ns) and second (8 s, 900 ns) give 999_999_200 ns plus 1 s.
            deltaNanos = (first.getNanoCount() + NANOSEC_PER_SECOND) - second.getNanoCount();

            deltaSeconds = Math.abs(first.getSecondCount() - second.getSecondCount()) - 1;
        }
        else {
            if (second.getSecondCount() > 0  ?  first.getSecondCount() < Long.MIN_VALUE + second.getSecondCount() : first.getSecondCount() > Long.MAX_VALUE + second.getSecondCount()) {
                throw new ArithmeticException(new StringBuilder()
                    .append("Integer ('long') overflow while calculating time span between '").append(first).append("' and '").append(second).append("'!")
                    .toString())
                ;
            }

            // This mirrors the branch above with the roles swapped, so the result is the same
            // whichever argument is later.
            deltaNanos = (second.getNanoCount() + NANOSEC_PER_SECOND) - first.getNanoCount();

            deltaSeconds = Math.abs(second.getSecondCount() - first.getSecondCount()) - 1;
        }

        return new TimeSpan(deltaSeconds, deltaNanos);
    }


    /** Gives the time span between two <i>Time Moments</i> as a double float value
      * given in seconds.
      * <p>
      * @param first  An object representing a time moment.
      * @param second An object representing another time moment. This second time moment
      *        <i>does not need to be later</i> than the first one.</p>
      */
    public static double diffAsDoubleValue(TimeMoment first, TimeMoment second) {

        // These are assertions only. With assertions disabled, a null argument fails with a
        // NullPointerException at the first getter call.
        assert first  != null;
        assert second != null;

        assert first.getNanoCount() >= 0   &&   first.getNanoCount() < NANOSEC_PER_SECOND;
        assert second.getNanoCount() >= 0   &&   second.getNanoCount() < NANOSEC_PER_SECOND;

        long deltaNanos;
        long deltaSeconds;

        if (first.getSecondCount() == second.getSecondCount()) {
            deltaNanos = Math.abs(second.getNanoCount() - first.getNanoCount());
            deltaSeconds = 0;
        }
        else if (first.getSecondCount() > second.getSecondCount()) {
            deltaNanos = (first.getNanoCount() + NANOSEC_PER_SECOND) - second.getNanoCount();

            deltaSeconds = Math.abs(first.getSecondCount() - second.getSecondCount()) - 1;
        }
        else {
            deltaNanos = (second.getNanoCount() + NANOSEC_PER_SECOND) - first.getNanoCount();

            deltaSeconds = Math.abs(second.getSecondCount() - first.getSecondCount()) - 1;
        }

        // This is the same borrow scheme as in diff(), but there is no overflow check. The
        // nanoseconds are added as a fraction of a second.
        return deltaSeconds + (((double) deltaNanos) / NANOSEC_PER_SECOND);
    }


    /** Adds a time span to the time moment.
      * @param time  The time moment to add this time span to.
      * @param span  This time span.
      * @return a new Time Moment that is the time span later than (i.e. the sum of) this Time Moment.
     * @throws java.lang.NullPointerException  if the 'time moment' argument is null.
     * @throws java.lang.NullPointerException  if the 'time span' argument is null.</p>
      */
    public static TimeMoment add(TimeMoment time, TimeSpan span) throws NullPointerException {

        if (time == null) {
            throw new NullPointerException("The TimeMoment argument is 'null'!");
        }
        if (span == null) {
            throw new NullPointerException("The TimeSpan argument is 'null'!");
        }

        // The nanosecond sum can reach 1_999_999_998. It is handed to the TimeMoment constructor
        // without being normalised here.
        return new TimeMoment(time.getSecondCount() + span.secondCount, time.getNanoCount() + span.nanoCount);
    }


    /** Subtracts a time span from the time moment.
      * @param time  The time moment to subtract this time span from.
      * @param span  This time span.
      * @return a new Time Moment that is the time span 'span' earlier than (i.e. the difference of) this Time Moment.
      * @throws java.lang.IllegalArgumentException  if the 'time moment' argument is null.
      * @throws java.lang.IllegalArgumentException  if the 'time span' argument is null.</p>
      */
    public static TimeMoment subtract(TimeMoment time, TimeSpan span) throws IllegalArgumentException {

        if (time == null) {
            throw new IllegalArgumentException("The TimeMoment argument is 'null'!");
        }
        if (span == null) {
            throw new IllegalArgumentException("The TimeSpan argument is 'null'!");
        }

        // The nanosecond difference can be as low as -999_999_999. It is handed to the TimeMoment
        // constructor without being normalised here.
        return new TimeMoment(time.getSecondCount() - span.secondCount, time.getNanoCount() - span.nanoCount);
    }


    /** Multiply the time span with factor for scaling.
      *
      * @throws java.lang.NullPointerException  if the 'time span' argument is null.
      * @throws java.lang.IllegalArgumentException  if the 'factor' is negative.</p>
      */
    public static TimeSpan multiply(TimeSpan span, double factor) throws NullPointerException, IllegalArgumentException {

        if (span == null) {
            throw new NullPointerException("The TimeSpan argument is 'null'!");
        }
        if (factor < 0.0) {
            throw new IllegalArgumentException("You cannot multiply a time span by a negative number!");
        }

        // The scaled seconds are split into whole seconds and a fractional part, and the fraction
        // is turned into nanoseconds. For example, 3 s times 0.5 gives 1 s plus 500_000_000 ns.
        // The scaled nanoCount can exceed one second, and the constructor carries it: 1 s
        // 600_000_000 ns times 2 gives 3 s 200_000_000 ns.
        long seconds = (long) Math.floor(span.secondCount * factor);
        long nanos = (long) ((span.secondCount * factor - seconds) * NANOSEC_PER_SECOND) + Math.round(span.nanoCount * factor);
        return new TimeSpan(seconds, nanos);
    }


    /** Multiply the time span with factor for scaling.
      *
      * @throws java.lang.IllegalArgumentException  if the 'factor' is negative.</p>
      */
    public TimeSpan multiply(double factor) {

        if (factor < 0.0) {
            throw new IllegalArgumentException("You cannot multiply a time span by a negative number!");
        }

        // This follows the same split as the static multiply(TimeSpan, double).
        long seconds = (long) Math.floor(this.secondCount * factor);
        long nanos = (long) ((this.secondCount * factor - seconds) * NANOSEC_PER_SECOND) + Math.round(this.nanoCount * factor);
        return new TimeSpan(seconds, nanos);
    }


    /** Divide the time span by divisor for scaling.
      *
      * @throws java.lang.NullPointerException  if the 'time span' argument is null.
      * @throws java.lang.ArithmeticException  if the 'divisor' argument is 'zero'.
      * @throws java.lang.IllegalArgumentException  if the 'divisor' is negative.</p>
      */
    public static TimeSpan divide(TimeSpan span, double divisor) throws NullPointerException, IllegalArgumentException, ArithmeticException {

        if (span == null) {
            throw new NullPointerException("The TimeSpan argument is 'null'!");
        }
        if (divisor == 0.0) {
            throw new ArithmeticException("The divisor is 'zero'!");
        }
        if (divisor < 0.0) {
            throw new IllegalArgumentException("You cannot divide a time span by a negative number!");
        }
        // Returning the same instance is possible because a TimeSpan is immutable.
        if (divisor == 1.0) {
            return span;
        }

        // The split works the same way as in multiply. For example, 3 s divided by 2 gives 1 s
        // plus 500_000_000 ns.
        long seconds = (long) Math.floor(span.secondCount / divisor);
        long nanos = (long) ((span.secondCount / divisor - seconds) * NANOSEC_PER_SECOND) + Math.round(span.nanoCount / divisor);
        return new TimeSpan(seconds, nanos);
    }


    /** Divide this time span by divisor for scaling.
      *
      * @throws java.lang.ArithmeticException if the 'divisor' argument is 'zero'.
      * @throws java.lang.IllegalArgumentException  if the 'divisor' is negative.</p>
      */
    public TimeSpan divide(double divisor) throws ArithmeticException {

        if (divisor == 0.0) {
            throw new ArithmeticException("The divisor is 'zero'!");
        }
        if (divisor < 0.0) {
            throw new IllegalArgumentException("You cannot divide a time span by a negative number!");
        }
        if (divisor == 1.0) {
            return this;
        }

        long seconds = (long) Math.floor(this.secondCount / divisor);
        long nanos = (long) ((this.secondCount / divisor - seconds) * NANOSEC_PER_SECOND) + Math.round(this.nanoCount / divisor);
        return new TimeSpan(seconds, nanos);
    }


    /** Divides a time span and returns the quotient as double float value.
      * <p>
      * @param dividend The time span to be divided (the dividend = Zähler).
      * @param divisor The time span to divide through (the divisor = Nenner).
      * @return The quotient as floating point value.
      * @throws java.lang.NullPointerException  if one of the TimeSpan arguments is null.
      * @throws java.lang.ArithmeticException   if the divisor is zero, i.e. when the divisor time span has length zero.
      */
    public static double divide(TimeSpan dividend, TimeSpan divisor) throws NullPointerException, ArithmeticException {

        if (dividend == null   ||   divisor == null) {
            throw new NullPointerException("a TimeSpan argument is 'null'!");
        }

        if (divisor.secondCount == 0   &&   divisor.nanoCount == 0) {
            throw new ArithmeticException("The divisor is 'zero'!");
        }

        // valueOf(nanoCount, 9) reads the nanoseconds as a fraction of a second with scale 9. For
        // example, 1 s 500_000_000 ns becomes 1.500000000.
        final BigDecimal dividendCount = BigDecimal.valueOf(dividend.secondCount).add(BigDecimal.valueOf(dividend.nanoCount,9)); // TODO: implement TimeSpan to BigInteger conversion!
        final BigDecimal divisorCount  = BigDecimal.valueOf(divisor.secondCount).add(BigDecimal.valueOf(divisor.nanoCount,9));

        // divide() with only a RoundingMode keeps the dividend's scale of 9. The quotient is
        // therefore rounded half-up to nine decimals, so 1 s / 3 s gives 0.333333333.
        return dividendCount.divide(divisorCount, RoundingMode.HALF_UP).doubleValue();
    }


    /** Divides this time span through another time span and returns the quotient as double float value.
      * <p>
      * @param divisor The time span to divide through.
      * @return The quotient as floating point value.
      * @throws java.lang.NullPointerException  if the TimeSpan argument is null.
      * @throws java.lang.ArithmeticException   if the divisor is zero, i.e. when the divisor time span has length zero.
      */
    public double divide(TimeSpan divisor) throws NullPointerException, ArithmeticException {

        if (divisor == null) {
            throw new NullPointerException("The divisor argument is 'null'!");
        }

        if (divisor.secondCount == 0   &&   divisor.nanoCount == 0) {
            throw new ArithmeticException("The divisor is 'zero'!");
        }

        final BigDecimal dividendCount = BigDecimal.valueOf(this.secondCount).add(BigDecimal.valueOf(this.nanoCount,9)); // TODO: implement TimeSpan to BigInteger conversion!
        final BigDecimal divisorCount  = BigDecimal.valueOf(divisor.secondCount).add(BigDecimal.valueOf(divisor.nanoCount,9));

        return dividendCount.divide(divisorCount, RoundingMode.HALF_UP).doubleValue();
    }


    /** Calculates the 'modulo' operation for two time spans and returns the remainder time span.
      * <p>
      * @param dividend The time span to be divided (the dividend = Zähler).
      * @param divisor The time span to divide through (the divisor = Nenner).
      * @return The remainder time span left over after division, i.e. the original dividend from which the maximal integral
      *         multiple of the divisor has been subtracted. This means, the result time span cannot be time span longer
      *         than the divisor.
      * @throws java.lang.NullPointerException  if one of the TimeSpan arguments is null.
      * @throws java.lang.ArithmeticException   if the divisor is zero, i.e. when the divisor time span has length zero.
      */
    public static TimeSpan modulo(TimeSpan dividend, TimeSpan divisor) throws NullPointerException, ArithmeticException {

        if (dividend == null   ||   divisor == null) {
            throw new NullPointerException("a TimeSpan argument is 'null'!");
        }

        if (divisor.secondCount == 0   &&   divisor.nanoCount == 0) {
            throw new ArithmeticException("The divisor is 'zero'!");
        }

        final BigDecimal dividendCount = BigDecimal.valueOf(dividend.secondCount).add(BigDecimal.valueOf(dividend.nanoCount,9)); // TODO: implement TimeSpan to BigInteger conversion!
        final BigDecimal divisorCount  = BigDecimal.valueOf(divisor.secondCount).add(BigDecimal.valueOf(divisor.nanoCount,9));

        // Both counts are non-negative, so the remainder is non-negative as well. With scale 9,
        // multiplying by NANOSEC_PER_SECOND gives an exact integer count. For example, 10.5 s mod
        // 3 s gives 1.5 s, which becomes 1_500_000_000 ns, which becomes 1 s 500_000_000 ns.
        return new TimeSpan(dividendCount.remainder(divisorCount).multiply(BigDecimal.valueOf(TimeSpan.NANOSEC_PER_SECOND)).toBigInteger());
    }


    /** Calculates the 'modulo' operation together with another time span and returns the remainder time span.
      * <p>
      * @param divisor The time span to be multiple of together with this time span, i.e. this time span is divided by 'divisor'.
      *                The remainder of the division is returned as result.
      * @return The remainder time span left over after division, i.e. the original dividend from which the maximal integral
      *         multiple of the divisor has been subtracted. This means, the result time span cannot be time span longer
      *         than the divisor.
      * @throws java.lang.NullPointerException  if one the TimeSpan argument is null.
      * @throws java.lang.ArithmeticException   if the divisor is zero, i.e. when the divisor time span has length zero.
      */
    public TimeSpan modulo(TimeSpan divisor) throws NullPointerException, ArithmeticException {

        if (divisor == null) {
            throw new NullPointerException("The divisor argument is 'null'!");
        }

        if (divisor.secondCount == 0   &&   divisor.nanoCount == 0) {
            throw new ArithmeticException("The divisor is 'zero'!");
        }

        final BigDecimal dividendCount = BigDecimal.valueOf(this.secondCount).add(BigDecimal.valueOf(this.nanoCount,9)); // TODO: implement TimeSpan to BigInteger conversion!
        final BigDecimal divisorCount  = BigDecimal.valueOf(divisor.secondCount).add(BigDecimal.valueOf(divisor.nanoCount,9));

        // This uses the same conversion as the static modulo(TimeSpan, TimeSpan).
        return new TimeSpan(dividendCount.remainder(divisorCount).multiply(BigDecimal.valueOf(TimeSpan.NANOSEC_PER_SECOND)).toBigInteger());
    }


    /** Create a time span from a String.
      *
     * @throws ParserException
      */
    public static TimeSpan parse(String text) throws ParserException {
        // TODO: allow also units in the string, like "2 days, 20:01:3.2" or "2 weeks, 3:00" or "1 week, 2 days" or "2 days" etc.. Implement this using regular expressions!
        // TODO: TimeSpan shall be able to parse java.util.Duration values!

        if (text == null  ||  text.length() == 0) {
            throw new ParserException("The time span string was 'null' or empty!");
        }

        try {

            Matcher matcher = TIMESPAN_PATTERN.matcher(text);
            if (!matcher.find()) {
                throw new ParserException("The input '" + text + "' could not be parsed as time span!");
            }

            long secs = 0;
            long nanos = 0;

            // Group 1 is not optional, so it is never null once find() has succeeded.
            String value = matcher.group(1);
            if (value != null) {
                final int FRACTION_DIGITS = 9;
                // Rounding to nine decimals happens before the split, so digits beyond nanoseconds
                // are rounded half-up. For example, "0.0000000005" gives 1 ns.
                BigDecimal big = new BigDecimal(value).setScale(FRACTION_DIGITS, RoundingMode.HALF_UP);
                secs = big.longValue(); // TODO: throw ParserException adequately!
                // After setScale(9), the fractional part scaled by 10^9 is an exact integer below
                // 1_000_000_000, so intValue() cannot lose digits. For example, "2.5" gives secs 2
                // and nanos 500_000_000.
                nanos = big.remainder(BigDecimal.ONE).scaleByPowerOfTen(9).intValue(); // rounds to integer nanoseconds only
            }

            return new Builder()
                .addSeconds(secs)
                .addNanoSeconds(nanos)
                .build();
        }
        catch (NumberFormatException e) {
            throw new ParserException("The (sub-)field '" + text + "' could not be converted to a number!", e);
        }
    }


    public TimeSpan(BigInteger nanoCount) {
        BigInteger NANOSECONDS_PER_SECOND = BigInteger.valueOf(TimeSpan.NANOSEC_PER_SECOND);
        // divideAndRemainder truncates towards zero. For a non-negative count such as
        // 1_500_000_000, it yields 1 s and 500_000_000 ns. A null argument throws a
        // NullPointerException here.
        BigInteger[] result = nanoCount.divideAndRemainder(NANOSECONDS_PER_SECOND);
        this.secondCount = result[0].longValue();
        this.nanoCount = result[1].longValue();
    }


    /** Constructs a new time span of the length <i>s + n</i> nanoseconds,
      * where <i>s</i> is the number of whole seconds in the argument given for 'seconds'
      * and <i>n</i> is the number of remaining nanoseconds.
      * @param seconds  the number of seconds; its absolute value is used
      * @param nanos  the number of nanoseconds; normalised into whole seconds and remaining nanoseconds</p>
      */
    protected TimeSpan(long seconds, long nanos) {

        // A nanosecond value of one second or more is carried into the seconds. For example, (5,
        // 2_500_000_000) becomes 7 s and 500_000_000 ns, which keeps nanoCount below
        // NANOSEC_PER_SECOND.
        if (nanos >= NANOSEC_PER_SECOND) {
            this.secondCount = Math.abs(seconds) + quotient(nanos, TimeSpan.NANOSEC_PER_SECOND);
            this.nanoCount = modulus(nanos, TimeSpan.NANOSEC_PER_SECOND);
        }
        else if (nanos < 0) {
            this.secondCount = Math.abs(seconds + quotient(nanos, TimeSpan.NANOSEC_PER_SECOND));
            this.nanoCount = modulus(nanos, TimeSpan.NANOSEC_PER_SECOND);
        }
        else {
            // When no carry is needed, the sign of 'seconds' is dropped, so (-3, 0) gives the same
            // span as (3, 0).
            this.secondCount = Math.abs(seconds);
            this.nanoCount = nanos;
        }
    }


    /** Constructs a new time span from the seconds and nanoseconds
      * collected by the given builder.
      * @param builder  the builder holding the seconds and nanoseconds</p>
      */
    private TimeSpan(Builder builder) {

        // This carry step matches the TimeSpan(long, long) constructor.
        if (builder.nanosecs >= NANOSEC_PER_SECOND) {
            this.secondCount = Math.abs(builder.seconds) + quotient(builder.nanosecs, TimeSpan.NANOSEC_PER_SECOND);
            this.nanoCount = modulus(builder.nanosecs, TimeSpan.NANOSEC_PER_SECOND);
        }
        else if (builder.nanosecs < 0) {
            this.secondCount = Math.abs(builder.seconds - quotient(builder.nanosecs, TimeSpan.NANOSEC_PER_SECOND));
            this.nanoCount = modulus(builder.nanosecs, TimeSpan.NANOSEC_PER_SECOND);
        }
        else {
            this.secondCount = Math.abs(builder.seconds);
            this.nanoCount = builder.nanosecs;
        }

        // These assertions document the normalised form that compareTo, lessThan, moreThan and
        // equals rely on.
        assert this.secondCount >= 0;
        assert this.nanoCount >= 0;
        assert this.nanoCount < TimeSpan.NANOSEC_PER_SECOND;
    }


    @Override
    public int hashCode() {
        // Both fields are folded the same way as Long.hashCode. The hash depends on exactly the
        // fields that equals compares, so equal spans hash alike.
        int result = (int) (this.secondCount ^ (this.secondCount >>> 32));
        result = 31 * result + (int) (this.nanoCount ^ (this.nanoCount >>> 32));
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof TimeSpan == false) {
            return false;
        }
        final TimeSpan other = (TimeSpan) obj;

        // A field-by-field comparison is valid only because every instance is normalised.
        // Otherwise 1 s 0 ns and 0 s 1_000_000_000 ns would differ.
        if (this.secondCount != other.secondCount) {
            return false;
        }
        if (this.nanoCount != other.nanoCount) {
            return false;
        }

        return true;
    }

    /** Compares this time span to another time span object.
      * <p>
      * @param other Another time span object to compare to.
      * @return zero if the time spans are equal;<br>
      *         greater than zero, if this time span is greater than the
      *         other time span;<br>
      *         less than zero, if this time span is less than the
      *         other time span.
      * @throws IllegalArgumentException  if the 'other' time span argument is null.</p>
      */
    @Override
    public int compareTo(TimeSpan other) throws IllegalArgumentException {

        if (other == null) {
            throw new IllegalArgumentException("The 'other' time span argument is 'null'!");
        }

        // The seconds are compared first. The nanoseconds decide only on a tie, which is correct
        // because nanoCount is always below one second.
        if (this.secondCount > other.secondCount) {
            return 1;
        }
        if (this.secondCount < other.secondCount) {
            return -1;
        }
        if (this.nanoCount > other.nanoCount) {
            return 1;
        }
        if (this.nanoCount < other.nanoCount) {
            return -1;
        }

        return 0;
    }


    public boolean isZeroLength() {
        if (this.secondCount == 0   &&   this.nanoCount == 0) {
            return true;
        }
        else {
            return false;
        }
    }


    /** Returns whether this time span object is less than another time span object.
      * <p>
      * @param other Another time span object to compare to.
      * @return true if this time span is less than the other time span; otherwise false is returned.
      * @throws IllegalArgumentException  if the 'other' time span argument is null.</p>
      */
    public boolean lessThan(TimeSpan other) throws IllegalArgumentException {

        if (other == null) {
            throw new IllegalArgumentException("The 'other' time span argument is 'null'!");
        }

        // This gives the same ordering as compareTo(other) < 0.
        if (this.secondCount < other.secondCount) {
            return true;
        }
        if (this.secondCount > other.secondCount) {
            return false;
        }
        if (this.nanoCount < other.nanoCount) {
            return true;
        }

        return false;
    }


    /** Returns whether this time span object is longer than another time span object.
      * <p>
      * @param other Another time span object to compare to.
      * @return true if this time span is longer than the other time span; otherwise false is returned.
      * @throws IllegalArgumentException  if the 'other' time span argument is null.</p>
      */
    public boolean moreThan(TimeSpan other) throws IllegalArgumentException {

        if (other == null) {
            throw new IllegalArgumentException("The 'other' time span argument is 'null'!");
        }

        // This gives the same ordering as compareTo(other) > 0.
        if (this.secondCount > other.secondCount) {
            return true;
        }
        if (this.secondCount < other.secondCount) {
            return false;
        }
        if (this.nanoCount > other.nanoCount) {
            return true;
        }

        return false;
    }


    /** Gives the total length of the time span expressed as a floating-point
      * number of seconds.
      */
    public double getSeconds() {
        // A double carries about 53 bits, so nanosecond resolution is lost for spans above roughly
        // 104 days.
        double seconds = this.secondCount + (((double) this.nanoCount) / NANOSEC_PER_SECOND);
        return seconds;
    }


    /** Gives a string that lists the time interval in seconds.
      */
    @Override
    public String toString() {
        // The text is always in seconds and comes from getSeconds(), so the same precision limits
        // apply.
        return new StringBuilder().append(getSeconds()).append(" seconds").toString(); // TODO: set the unit to the time interval (nanoseconds, microseconds, milliseconds, seconds, minutes, hours, days, weeks, month, years)
    }


    /** A String object hinting at the approximate size and unit of this time span.
      */
    public String getApproximateString() {

        // TODO: consider that TimeSpan can actually be negative (less than zero) !

        if (getBigCount().compareTo(BigInteger.ZERO) < 0) {
            return "invalid time span";
        }

        if (getBigCount().compareTo(BigInteger.ZERO) == 0) {
            return "zero";
        }

        // Below one microsecond, the count is an exact whole number from 1 to 999 ns.
        if (lessThan(TimeSpan.MICROSECOND)) {
            return new StringBuilder().append("about ").append(getBigCount().toString()).append(" nanoseconds ").toString();
        }
        if (lessThan(TimeSpan.MILLISECOND)) {
            // A divide() without a scale is exact here, because dividing by 1000 always gives a
            // terminating decimal. The result is then rounded to one decimal.
            return new StringBuilder()
                .append("about ").append(new BigDecimal(getBigCount()).divide(new BigDecimal(TimeSpan.MICROSECOND.getBigCount()))
                .setScale(1, RoundingMode.HALF_UP)).append(" microseconds")
                .toString();
        }
        if (lessThan(TimeSpan.SECOND)) {
            return new StringBuilder()
                .append("about ").append(new BigDecimal(getBigCount()).divide(new BigDecimal(TimeSpan.MILLISECOND.getBigCount()), 1, RoundingMode.HALF_UP)).append(" milliseconds")
                .toString();
        }
        if (lessThan(TimeSpan.MINUTE)) {
            return new StringBuilder()
                .append("about ").append(new BigDecimal(getBigCount()).divide(new BigDecimal(TimeSpan.SECOND.getBigCount()), 1, RoundingMode.HALF_UP)).append(" seconds")
                .toString();
        }
        if (lessThan(TimeSpan.HOUR)) {
            return new StringBuilder()
                .append("about ").append(new BigDecimal(getBigCount()).divide(new BigDecimal(TimeSpan.MINUTE.getBigCount()), 1, RoundingMode.HALF_UP)).append(" minutes")
                .toString();
        }
        if (lessThan(TimeSpan.DAY)) {
            return new StringBuilder()
                .append("about ").append(new BigDecimal(getBigCount()).divide(new BigDecimal(TimeSpan.HOUR.getBigCount()), 1, RoundingMode.HALF_UP)).append(" hours")
                .toString();
        }
        // For this text, a month counts as 30 days.
        if (lessThan(TimeSpan.multiply(TimeSpan.DAY,30.0))) {
            return new StringBuilder()
                .append("about ").append(new BigDecimal(getBigCount()).divide(new BigDecimal(TimeSpan.DAY.getBigCount()), 1, RoundingMode.HALF_UP)).append(" days")
                .toString();
        }
        // For this text, a year counts as 365 days, and spans from 30 up to 365 days are shown in
        // months.
        if (lessThan(TimeSpan.multiply(TimeSpan.DAY,365.0))) {
            return new StringBuilder()
                .append("about ").append(new BigDecimal(getBigCount()).divide(new BigDecimal(TimeSpan.DAY.multiply(30).getBigCount()), 1, RoundingMode.HALF_UP)).append(" months")
                .toString();
        }
        else {
            return new StringBuilder()
                .append("about ").append(new BigDecimal(getBigCount()).divide(new BigDecimal(TimeSpan.DAY.multiply(365.0).getBigCount()), 1, RoundingMode.HALF_UP)).append(" years")
                .toString();
        }
    }

}
