/*
 * Represents an elapsed time as a whole-second count plus a nanosecond remainder, and provides
 * construction, arithmetic, comparison, parsing and formatting for it. Instances are immutable:
 * operations return new spans, except divide by exactly 1.0, which returns the same one. Most
 * results pass through a protected constructor that carries nanoseconds of one second or more into
 * the seconds and takes the magnitude of the seconds. A nested Builder accumulates absolute unit
 * amounts and hands them to a private constructor for the same carry. Static and instance forms of
 * multiply, divide and modulo share their formulas, and diff, add and subtract work with
 * TimeMoment through its second and nanosecond counts.
 */
package de.melrorio.gipp.common.time;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TimeSpan is an elapsed time measured as an exact number of seconds and nanoseconds.
 */
public class TimeSpan implements Comparable<TimeSpan>, Serializable {

	private static final long serialVersionUID = 2L;
	
	private static final long NANOSEC_PER_SECOND = 1000000000L;
	
	/**
	 * Floored remainder whose result takes the sign of y, so for y = 1000000000 a negative x lands
	 * in 0..999999999; e.g. x = -1 gives -1 - 1000000000 * floor(-1e-9) = 999999999.
	 */
	private static long modulus(final long x, final long y) {
	    return x - y * Math.round(Math.floor((double)x / y)); 
	}
	  
	/**
	 * Floored quotient matching modulus, so quotient(x, y) * y + modulus(x, y) equals x; e.g.
	 * quotient(-1, 1000000000) is -1, where integer division would give 0.
	 */
	private static long quotient(final long x, final long y) {
	    return Math.round(Math.floor((double)x / y)); 
	}
	
	/**
	 * Accumulates a span unit by unit. Every add method takes the absolute value of its argument,
	 * so negative inputs count like positive ones, and nanoseconds may exceed one second until
	 * build() carries them. Each call returns the same builder, so calls can be chained in any
	 * order.
	 */
	public static class Builder
	{
		private long seconds = 0L;
		private long nanosecs = 0L;
		
		public Builder addDays(final long days)
		{
			this.seconds += Math.abs(days) * 60L * 60L * 24L;
			return this;
		}
		
		public Builder addHours(final long hours)
		{
			this.seconds += Math.abs(hours) * 60L * 60L;
			return this;
		}
		
		public Builder addMinutes(final long minutes)
		{
			this.seconds += Math.abs(minutes) * 60L;
			return this;
		}
		
		public Builder addSeconds(final long seconds)
		{
			this.seconds += Math.abs(seconds);
			return this;
		}
		
		/**
		 * Splits the magnitude into whole seconds and a fraction rounded to the nearest
		 * nanosecond; e.g. -1.5 adds 1 second and 500000000 nanoseconds. Rounding can give exactly
		 * 1000000000 nanoseconds, e.g. for 0.9999999999, which build() carries into the seconds.
		 */
		public Builder addSeconds(final double seconds)
		{
			final long fullSeconds = (long)Math.floor(Math.abs(seconds));
			final long fracSeconds = Math.round((Math.abs(seconds) - fullSeconds) * 1000000000.0);
			this.seconds += fullSeconds;
			this.nanosecs += fracSeconds;
			return this;
		}
		
		/**
		 * Milli-, micro- and nanosecond amounts only feed the nanosecond accumulator; e.g. 2500 ms
		 * adds 2500000000 nanoseconds, which build() turns into 2 s and 500000000 ns.
		 */
		public Builder addMilliSeconds(final long millis)
		{
			this.nanosecs += Math.abs(millis) * 1000L * 1000L;
			return this;
		}
		
		public Builder addMicroSeconds(final long micros)
		{
			this.nanosecs += Math.abs(micros) * 1000L;
			return this;
		}
		
		public Builder addNanoSeconds(final long nanos)
		{
			this.nanosecs += Math.abs(nanos);
			return this;
		}
		
		/**
		 * Normalization happens in the private constructor and leaves the builder's fields
		 * unchanged, so build() can be called again for an equal span.
		 */
		public TimeSpan build()
		{
			final TimeSpan span = new TimeSpan(this);
			return span;
		}
	}
	
	/** the zeroth time span */
	public static final TimeSpan ZERO = new TimeSpan(0L, 0L);
	/**
	 * The nanosecond part is the highest value below one second, so the protected constructor
	 * stores both parts as given; parse quotes this value when it rejects too large input.
	 */
	public static final TimeSpan MAX_VALUE = new TimeSpan(Long.MAX_VALUE, 999999999L);
	public static final TimeSpan NANOSECOND = new Builder().addNanoSeconds(1L).build();
	public static final TimeSpan MICROSECOND = new Builder().addMicroSeconds(1L).build();
	public static final TimeSpan TICK = new Builder().addMicroSeconds(100L).build();
	public static final TimeSpan MILLISECOND = new Builder().addMilliSeconds(1L).build();
	public static final TimeSpan SECOND = new Builder().addSeconds(1L).build();
	public static final TimeSpan MINUTE = new Builder().addMinutes(1L).build();
	public static final TimeSpan HOUR = new Builder().addHours(1L).build();
	public static final TimeSpan DAY = new Builder().addDays(1L).build();
	public static final TimeSpan WEEK = new Builder().addDays(7L).build();
	/**
	 * 7168 days, i.e. 7168 * 86400 = 619315200 seconds.
	 */
	public static final TimeSpan GPS_EPOCH = new Builder().addDays(7168L).build();
	
	/**
	 * Returns the span in microseconds: whole seconds times one million plus the nanoseconds
	 * rounded to the nearest microsecond; e.g. 2 s and 1500 ns give 2000000 + round(1.5) =
	 * 2000002.
	 */
	@Deprecated
	public long getCounts() {
		final long micros = this.secondCount * 1000000L + Math.round((double)this.nanoCount / 1000.0);
		return micros;
	}
	
	/**
	 * Exact total in nanoseconds, e.g. 3 s and 5 ns give 3000000005; getApproximateString compares
	 * and divides these totals.
	 */
	public BigInteger getBigCount() {
		final BigInteger bigIntCount = 
			BigInteger.valueOf(this.secondCount).multiply(BigInteger.valueOf(NANOSEC_PER_SECOND)).add(BigInteger.valueOf(this.nanoCount));
		return bigIntCount;
	}

	/**
	 * Returns the absolute difference of two spans, whichever is longer; null arguments are
	 * rejected before compareTo is reached.
	 */
	public static TimeSpan diff(final TimeSpan first, final TimeSpan second) throws IllegalArgumentException {
		if (first == null)
			throw new IllegalArgumentException("The 'first' time moment argument is null!");
		if (second == null)
			throw new IllegalArgumentException("The 'second' time moment argument is null!");
		assert first.nanoCount >= 0L && first.nanoCount < NANOSEC_PER_SECOND;
		assert second.nanoCount >= 0L && second.nanoCount < NANOSEC_PER_SECOND;
		final TimeSpan larger = first.compareTo(second) >= 0 ? first : second;
		final TimeSpan smaller = larger == first ? second : first;
		// Subtracting the parts separately can leave deltaNanos negative; e.g. 5 s 100 ns minus 3
		// s 900 ns gives -800 ns and 2 s, which the borrow below turns into 1 s and 999999200 ns.
		long deltaNanos = larger.nanoCount - smaller.nanoCount;
		long deltaSeconds = larger.secondCount - smaller.secondCount;
		// borrow one second if the nanosecond part went negative
		if (deltaNanos < 0L) {
			deltaSeconds -= 1L;
			deltaNanos += NANOSEC_PER_SECOND;
		}
		return new TimeSpan(deltaSeconds, deltaNanos);
	}
	
	/**
	 * Computes the absolute distance between two TimeMoments as a span, throwing
	 * ArithmeticException when the difference of their second counts would leave the long range.
	 */
	public static TimeSpan diff(final TimeMoment first, final TimeMoment second)
			throws IllegalArgumentException, ArithmeticException 
	{
		if (first == null)
			throw new IllegalArgumentException("The 'first' time moment argument is null!");
		if (second == null)
			throw new IllegalArgumentException("The 'second' time moment argument is null!");
		assert first.getNanoCount() >= 0 && first.getNanoCount() < NANOSEC_PER_SECOND;
		assert second.getNanoCount() >= 0 && second.getNanoCount() < NANOSEC_PER_SECOND;
		final long deltaNanos;
		final long deltaSeconds;
		// With equal second counts only the nanosecond parts differ, so their absolute difference
		// is the whole result.
		if (first.getSecondCount() == second.getSecondCount() ) {
			deltaNanos = Math.abs(second.getNanoCount() - first.getNanoCount());
			deltaSeconds = 0L;
		}
		else if (first.getSecondCount() > second.getSecondCount()) {
			// check whether 'second' moment count < 0 (i.e. negative numeric operation),
			// if so, we want to ensure no overflow of the underlying numeric type
			if ( (second.getSecondCount() > 0L ? 
									(first.getSecondCount() < Long.MIN_VALUE + second.getSecondCount()) 
									: (first.getSecondCount() > Long.MAX_VALUE + second.getSecondCount()) ) )
			{
				// Reached when first minus second would pass below Long.MIN_VALUE (for a positive
				// second count) or above Long.MAX_VALUE (otherwise).
				throw new ArithmeticException(
						"Integer ('long') overflow while calculating time span between '" 
						+ first + "' and '" + second + "'!");
			}
			// One second is borrowed up front, so deltaNanos lies between 1 and 1999999999 and the
			// constructor carries any excess; e.g. first 10 s 200 ns and second 7 s 500 ns give
			// 999999700 ns and 3 - 1 = 2 s, i.e. 2.9999997 s.
			deltaNanos = first.getNanoCount() + NANOSEC_PER_SECOND - second.getNanoCount(); 
			deltaSeconds = Math.abs(first.getSecondCount() - second.getSecondCount()) - 1;
		}
		else {
			// check whether 'second' moment count < 0 (i.e. negative numeric operation),
			// if so, we want to ensure no overflow of the underlying numeric type
			if ( (second.getSecondCount() > 0L ? 
					(first.getSecondCount() < Long.MIN_VALUE + second.getSecondCount()) 
					: (first.getSecondCount() > Long.MAX_VALUE + second.getSecondCount()) ) )
			{
				// Same test on first minus second as in the branch above.
				throw new ArithmeticException(
						"Integer ('long') overflow while calculating time span between '" 
						+ first + "' and '" + second + "'!");
			}
			// Mirror of the borrow above with the roles swapped, since here second has the larger
			// second count.
			deltaNanos = second.getNanoCount() + NANOSEC_PER_SECOND - first.getNanoCount(); 
			deltaSeconds = Math.abs(second.getSecondCount() - first.getSecondCount()) - 1;
		}
		return new TimeSpan(deltaSeconds, deltaNanos);
	}
	
	/**
	 * Same absolute distance as diff, returned as seconds in a double, without the overflow test;
	 * null arguments are checked only by the asserts, which run only when assertions are enabled.
	 */
	public static double diffAsDoubleValue(final TimeMoment first, final TimeMoment second) {
		assert(first != null);
		assert(second != null);
		assert first.getNanoCount() >= 0 && first.getNanoCount() < NANOSEC_PER_SECOND;
		assert second.getNanoCount() >= 0 && second.getNanoCount() < NANOSEC_PER_SECOND;
		final long deltaNanos;
		final long deltaSeconds;
		if (first.getSecondCount() == second.getSecondCount() ) {
			deltaNanos = Math.abs(second.getNanoCount() - first.getNanoCount());
			deltaSeconds = 0L;
		}
		else if (first.getSecondCount() > second.getSecondCount() ) {
			deltaNanos = first.getNanoCount() + NANOSEC_PER_SECOND - second.getNanoCount(); 
			deltaSeconds = Math.abs(first.getSecondCount() - second.getSecondCount()) - 1;
		}
		else {
			deltaNanos = second.getNanoCount() + NANOSEC_PER_SECOND - first.getNanoCount(); 
			deltaSeconds = Math.abs(second.getSecondCount() - first.getSecondCount()) - 1;
		}
		// E.g. 2 s and 999999700 ns give 2.9999997; a double holds about 15 to 16 significant
		// digits, so large second counts lose nanosecond detail.
		return deltaSeconds + ((double)deltaNanos) / (double)NANOSEC_PER_SECOND;
	}
	
	/**
	 * Adds all non-null spans; null elements are skipped, so an array of only nulls yields ZERO,
	 * while a null or empty array throws NullPointerException.
	 */
	public static TimeSpan sum(final TimeSpan...spans) {
		if (spans == null || spans.length == 0) {
			throw new NullPointerException("The time span array is 'null' or empty!");
		}
		TimeSpan total = TimeSpan.ZERO;
		for (final TimeSpan addend : spans) {
			if (addend != null) {
				// Each step passes the raw nanosecond sum to the constructor, which carries it;
				// e.g. 0.6 s + 0.7 s gives 1300000000 ns, stored as 1 s and 300000000 ns.
				total = new TimeSpan(
						total.secondCount + addend.secondCount, 
						total.nanoCount + addend.nanoCount
					);
			}
		}
		return total;
	}
	
	/**
	 * Shifts a moment forward by a span; seconds and nanoseconds are summed separately and the
	 * nanosecond sum, which can exceed one second, is handed as is to the TimeMoment constructor.
	 */
	public static TimeMoment add(final TimeMoment time, final TimeSpan span) 
			throws NullPointerException 
	{
		if (time == null)
			throw new NullPointerException("The TimeMoment argument is 'null'!");
		if (span == null)
			throw new NullPointerException("The TimeSpan argument is 'null'!");
		final TimeMoment timeMoment = new TimeMoment(
				time.getSecondCount() + span.secondCount, 
				time.getNanoCount() + span.nanoCount
			);
		return timeMoment;
	}
	
	/**
	 * Shifts a moment back by a span; the nanosecond difference can be negative, e.g. 5.2 s minus
	 * 0.5 s gives -300000000 ns, and is passed as is to the TimeMoment constructor. Null arguments
	 * throw IllegalArgumentException here, unlike add.
	 */
	public static TimeMoment subtract(final TimeMoment time, final TimeSpan span) 
			throws IllegalArgumentException 
	{
		if (time == null)
			throw new IllegalArgumentException("The TimeMoment argument is 'null'!");
		if (span == null)
			throw new IllegalArgumentException("The TimeSpan argument is 'null'!");
		return new TimeMoment(
				time.getSecondCount() - span.secondCount, 
				time.getNanoCount() - span.nanoCount
			);
	}
	
	/**
	 * Scales in three parts: the floor of seconds times factor, the leftover fraction of that
	 * product truncated to nanoseconds, and the nanosecond part times factor rounded. E.g. 3.5 s
	 * times 1.5: 4.5 floors to 4 s, the fraction gives 500000000, 500000000 * 1.5 gives 750000000,
	 * and 1250000000 ns is carried to 5 s and 250000000 ns.
	 */
	public static TimeSpan multiply(final TimeSpan span, final double factor) 
			throws NullPointerException, IllegalArgumentException 
	{
		if (span == null)
			throw new NullPointerException("The TimeSpan argument is 'null'!");
		if (factor < 0.0)
			throw new IllegalArgumentException(
					"You cannot multiply a time span by a negative number!"
				);
		final long seconds = Math.round(Math.floor(span.secondCount * factor));
		final long nanos = (long)( (span.secondCount * factor - seconds) * NANOSEC_PER_SECOND) + 
							Math.round(span.nanoCount * factor);
		return new TimeSpan(seconds, nanos);
	}
	
	/**
	 * Same formula as the static multiply, applied to this span; a factor of 0 yields a zero span.
	 */
	public TimeSpan multiply(final double factor) {
		if (factor < 0.0)
			throw new IllegalArgumentException(
					"You cannot multiply a time span by a negative number!"
				);
		final long seconds = Math.round(Math.floor(this.secondCount * factor));
		final long nanos = (long)((this.secondCount * factor - seconds) * NANOSEC_PER_SECOND) + 
							Math.round(this.nanoCount * factor);
		return new TimeSpan(seconds, nanos);
	}
	
	/**
	 * Divides by a positive number with the same three-part formula as multiply; e.g. 5 s / 2
	 * gives floor(2.5) = 2 s plus 500000000 ns from the fraction. A divisor of exactly 1.0 returns
	 * the argument itself.
	 */
	public static TimeSpan divide(final TimeSpan span, final double divisor) 
			throws NullPointerException, IllegalArgumentException, ArithmeticException 
	{
		if (span == null)
			throw new NullPointerException("The TimeSpan argument is 'null'!");
		if (divisor == 0.0)
			throw new ArithmeticException("The divisor is 'zero'!");
		if (divisor < 0.0)
			throw new IllegalArgumentException(
					"You cannot divide a time span by a negative number!"
				);
		if (divisor == 1.0)
			return span;
		final long seconds = Math.round(Math.floor(span.secondCount / divisor));
		final long nanos = (long)( (span.secondCount / divisor - seconds) * NANOSEC_PER_SECOND) + 
							Math.round(span.nanoCount / divisor);
		return new TimeSpan(seconds, nanos);
	}
	
	/**
	 * Instance form of the division above; a divisor of 1.0 returns this.
	 */
	public TimeSpan divide(final double divisor) throws ArithmeticException {
		if (divisor == 0.0)
			throw new ArithmeticException("The divisor is 'zero'!");
		if (divisor < 0.0)
			throw new IllegalArgumentException(
					"You cannot divide a time span by a negative number!"
				);
		if (divisor == 1.0)
			return this;
		final long seconds = Math.round(Math.floor(this.secondCount / divisor));
		final long nanos = (long)((this.secondCount / divisor - seconds) * NANOSEC_PER_SECOND) + 
							Math.round(this.nanoCount / divisor);
		return new TimeSpan(seconds, nanos);
	}
	
	/**
	 * Ratio of two spans as a double, e.g. 1 s / 3 s gives 0.333333333.
	 */
	public static double divide(final TimeSpan dividend, final TimeSpan divisor) 
			throws NullPointerException, ArithmeticException
	{
		if (dividend == null || divisor == null)
			throw new NullPointerException("a TimeSpan argument is 'null'!");
		if (divisor.secondCount == 0 && divisor.nanoCount == 0)
			throw new ArithmeticException(
					"The divisor is 'zero'!"
				);
		final BigDecimal dividendCount = BigDecimal.valueOf(dividend.secondCount).add(
											BigDecimal.valueOf(dividend.nanoCount, 9));
		final BigDecimal divisorCount = BigDecimal.valueOf(divisor.secondCount).add(
											BigDecimal.valueOf(divisor.nanoCount, 9));
		// Each operand is an exact decimal with scale 9, and divide with only a rounding mode
		// keeps the dividend's scale, so the ratio is rounded half up to nine decimals before the
		// conversion to double.
		return dividendCount.divide(divisorCount, RoundingMode.HALF_UP).doubleValue();
	}
	
	/**
	 * Instance form of the span ratio, with the same nine-decimal rounding.
	 */
	public double divide(final TimeSpan divisor) throws NullPointerException, ArithmeticException
	{
		if (divisor == null)
			throw new NullPointerException("The divisor argument is 'null'!");
		if (divisor.secondCount == 0 && divisor.nanoCount == 0)
			throw new ArithmeticException(
					"The divisor is 'zero'!"
				);
		final BigDecimal dividendCount = BigDecimal.valueOf(this.secondCount).add(
											BigDecimal.valueOf(this.nanoCount, 9));
		final BigDecimal divisorCount = BigDecimal.valueOf(divisor.secondCount).add(
											BigDecimal.valueOf(divisor.nanoCount, 9));
		return dividendCount.divide(divisorCount, RoundingMode.HALF_UP).doubleValue();
	}
	
	/**
	 * Remainder of one span divided by another, computed exactly; e.g. 7.5 s modulo 2 s leaves
	 * 1.5, i.e. 1500000000 ns, stored by the BigInteger constructor as 1 s and 500000000 ns.
	 */
	public static TimeSpan modulo(final TimeSpan dividend, final TimeSpan divisor) 
			throws NullPointerException, ArithmeticException
	{
		if (dividend == null || divisor == null)
			throw new NullPointerException("a TimeSpan argument is 'null'!");
		if (divisor.secondCount == 0 && divisor.nanoCount == 0)
			throw new ArithmeticException(
					"The divisor is 'zero'!"
				);
		final BigDecimal dividendCount = BigDecimal.valueOf(dividend.secondCount).add(
											BigDecimal.valueOf(dividend.nanoCount, 9));
		final BigDecimal divisorCount = BigDecimal.valueOf(divisor.secondCount).add(
											BigDecimal.valueOf(divisor.nanoCount, 9));
		// Both operands have nine fractional digits, so the remainder does too and its product
		// with 1000000000 is a whole number; toBigInteger drops nothing.
		return new TimeSpan(dividendCount
						.remainder(divisorCount)
						.multiply(BigDecimal.valueOf(NANOSEC_PER_SECOND))
						.toBigInteger());
	}
	
	/**
	 * Instance form of modulo with this span as the dividend.
	 */
	public TimeSpan modulo(final TimeSpan divisor) throws NullPointerException, ArithmeticException
	{
		if (divisor == null)
			throw new NullPointerException("The divisor argument is 'null'!");
		if (divisor.secondCount == 0 && divisor.nanoCount == 0)
			throw new ArithmeticException(
					"The divisor is 'zero'!"
				);
		final BigDecimal dividendCount = BigDecimal.valueOf(this.secondCount).add(
											BigDecimal.valueOf(this.nanoCount, 9));
		final BigDecimal divisorCount = BigDecimal.valueOf(divisor.secondCount).add(
											BigDecimal.valueOf(divisor.nanoCount, 9));
		return new TimeSpan(dividendCount
						.remainder(divisorCount)
						.multiply(BigDecimal.valueOf(NANOSEC_PER_SECOND))
						.toBigInteger());
	}
	
	/**
	 * Matches one whitespace-delimited number token: optional sign, digits, optionally one
	 * separator ('-', ':', ',' or '.') with more digits, and an optional exponent. Tokens with
	 * separators other than '.' still match, then fail in BigDecimal, and parse reports them with
	 * specific messages.
	 */
	private static final Pattern TIMESPAN_PATTERN = 
			Pattern.compile("(?:^|(?<=\\s))([-+]?\\d+([-:,\\.]\\d+)?([eE][+-]?\\d+)?)(?:$|(?=\\s))");
	
	/**
	 * Reads the first numeric token of text as seconds; e.g. 'wait 2.5e-1 s' yields the token
	 * 2.5e-1, i.e. 0 s and 250000000 ns.
	 */
	public static TimeSpan parse(final String text) throws ParserException {
		if (text == null || text.length() == 0) 
			throw new ParserException("The time span string was 'null' or empty!");	
		String value = null;
		try {
			final Matcher matcher = TIMESPAN_PATTERN.matcher(text);
			if ( ! matcher.find())
				throw new ParserException(
						"The string '" + text + "' did not contain a time span!"
					);
			value = matcher.group(1);
			if (value == null)
				throw new ParserException(
						"The string '" + text + "' did not contain a parsable time span!"
					);
			
			// FIXME when/how to convert to TimeSpan
			//
			// Should we:
			// a) parse the absolute value ?
			// b) parse the absolute value *and interpret leading '+' or '-' sign as plus/minus weight ?
			// c) differentiate based on context ?
		
			final int FRACTION_DIGITS = 9;
			// Rounds to nine decimals, half up, so digits below a nanosecond are rounded rather
			// than cut; e.g. 1.0000000005 becomes 1.000000001.
			final BigDecimal big = new BigDecimal(value)
						.setScale(FRACTION_DIGITS, RoundingMode.HALF_UP);
			// Negative values are rejected, while '-0' compares equal to zero and passes.
			if (big.compareTo(BigDecimal.ZERO) < 0)
				throw new ParserException(
						"All time spans must be positive! (But input (sub-)string was '" 
						+ value + "'.)"
					);		
			// Values of Long.MAX_VALUE + 1 seconds or more are rejected, so the integer part taken
			// below fits a long.
			if (big.compareTo(new BigDecimal(Long.MAX_VALUE).add(BigDecimal.ONE)) >= 0)
				throw new ParserException(
						"Time span too large! (" + value + " > " 
						+ MAX_VALUE.getFullString() + ")"
					);
			
			// longValue drops the fraction; remainder(ONE) keeps only the fraction, and scaling by
			// 10^9 turns e.g. 0.250000000 into 250000000 nanoseconds, below one second.
			final long secs = big.longValue();
			final long nanos = big
							.remainder(BigDecimal.ONE)
							.scaleByPowerOfTen(FRACTION_DIGITS)
							.longValue();
			return new Builder()
						.addSeconds(secs)
						.addNanoSeconds(nanos)
						.build();					
		} 
		catch (NumberFormatException exp) {
			// Tokens such as '1,5', '12:30' or '3-4' pass the pattern but not BigDecimal. The
			// separators are tested in this order, so a token with several gets the comma message.
			if (value.contains(",")) {
				throw new ParserException("Unexpected character! The (sub-)string '" 
						+ value 
						+ "' contains a comma (','). Did you mean to use a decimal point?", 
	                     exp
	                    );
			}
			else if (value.contains(":")) {
				throw new ParserException("Unexpected character! The (sub-)string '" 
						+ value 
						+ "' contains a colon (':').", exp);
			}
			else if (value.contains("-")) {
				throw new ParserException("Unexpected character! The (sub-)string '" 
						+ value 
						+ "' contains a minus ('-').", exp);
			}
			else {
				// Remaining conversion failures get a generic message naming the token.
				throw new ParserException("Unexpected character! " +	
									"Expected a floating point value but found (sub-)string '" 
									+ value + "' instead.", exp);
			}
		}
	}
	
	/** In the constructors we split the incoming time values into seconds and
	 * nanoseconds. The 'seconds' field stores the integer count of seconds,
	 * and the 'nanoseconds' field will contain the fractional seconds.
	 * <br>
	 * This means that 'nanoseconds' &lt; 1 second.
	 */
	private final long secondCount;
	/**
	 * Fractional part in nanoseconds; the Builder constructor asserts it stays within
	 * 0..999999999, and compareTo, lessThan and moreThan depend on that range.
	 */
	private final long nanoCount;
	
	/**
	 * Splits a total nanosecond count, e.g. 1500000000 gives 1 s and 500000000 ns.
	 * divideAndRemainder truncates toward zero, so a negative count gives non-positive parts, e.g.
	 * -1500000000 gives -1 s and -500000000 ns; modulo builds its results here.
	 */
	public TimeSpan(final BigInteger nanoCount) {
		final BigInteger NANOSECONDS_PER_SECOND = BigInteger.valueOf(NANOSEC_PER_SECOND);
		BigInteger[] result = nanoCount.divideAndRemainder(NANOSECONDS_PER_SECOND);
		this.secondCount = result[0].longValue();
		this.nanoCount = result[1].longValue();
	}
	
	/**
	 * Excess nanoseconds are carried, e.g. (1, 2500000000) gives 3 s and 500000000 ns; negative
	 * nanoseconds borrow, e.g. (5, -300000000) gives |5 - 1| = 4 s and 700000000 ns; negative
	 * seconds alone are made positive, e.g. (-3, 0) gives 3 s.
	 */
	protected TimeSpan(final long seconds, final long nanos) {
		// first move nanoseconds to seconds if needed
		if (nanos >= NANOSEC_PER_SECOND) {
			this.secondCount = Math.abs(seconds) + quotient(nanos, NANOSEC_PER_SECOND);
			this.nanoCount = modulus(nanos, NANOSEC_PER_SECOND); // must be < 1000000000
		}
		else if (nanos < 0L) {
			this.secondCount = Math.abs(seconds + quotient(nanos, NANOSEC_PER_SECOND));
			this.nanoCount = modulus(nanos, NANOSEC_PER_SECOND); // must be < 1000000000
		}
		else {
			this.secondCount = Math.abs(seconds);
			this.nanoCount = nanos;
		}
	}
	
	/**
	 * Applies the same carry to the builder's accumulated values, e.g. 1 s and 1500000000 ns give
	 * 2 s and 500000000 ns; the asserts check the stored ranges when assertions are enabled.
	 */
	private TimeSpan(final Builder builder) {
		// first move nanoseconds to seconds if needed
		if (builder.nanosecs >= NANOSEC_PER_SECOND) {
			this.secondCount = Math.abs(builder.seconds) + quotient(builder.nanosecs, NANOSEC_PER_SECOND);
			this.nanoCount = modulus(builder.nanosecs, NANOSEC_PER_SECOND); // must be < 1000000000
		}
		else if (builder.nanosecs < 0L) {
			this.secondCount = Math.abs(builder.seconds - quotient(builder.nanosecs, NANOSEC_PER_SECOND));
			this.nanoCount = modulus(builder.nanosecs, NANOSEC_PER_SECOND); // must be < 1000000000
		}
		else {
			this.secondCount = Math.abs(builder.seconds);
			this.nanoCount = builder.nanosecs;
		}
		assert this.secondCount >= 0;
		assert this.nanoCount >= 0;
		assert this.nanoCount < NANOSEC_PER_SECOND;
	}

	/**
	 * The raw parts are reachable only from the package and subclasses; other callers see the span
	 * through getSeconds, getBigCount and the string forms.
	 */
	protected long getSecondCount() {
		return this.secondCount;
	}

	protected long getNanoCount() {
		return this.nanoCount;
	}
	
	/**
	 * Folds each long into an int by XORing its upper and lower halves and combines them with 31,
	 * hashing the same two fields that equals compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = (int) (this.secondCount ^ (this.secondCount >>> 32));
		result = prime * result + (int) (this.nanoCount ^ (this.nanoCount >>> 32));
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		// instanceof admits subclasses, so a subclass instance with the same parts compares equal.
		if (!(obj instanceof TimeSpan))
			return false;
		final TimeSpan other = (TimeSpan) obj;
		if (this.secondCount != other.secondCount)
			return false;
		if (this.nanoCount != other.nanoCount)
			return false;
		return true;
	}

	/**
	 * @param other the other/second time span 
	 * @return int value of comparison: +1 if <i>this</i> time span is 
	 * longer (i.e. &gt;) than 'other', -1 if shorter, and 0 if same. 
	 * @see Comparable
	 * @throws IllegalArgumentException if 'other' is null
	 */
	public int compareTo(final TimeSpan other) throws IllegalArgumentException {
		if (other == null)
			throw new IllegalArgumentException(
					"The 'other' time span argument is 'null'!"
				);
		// Ordering by seconds first and by nanoseconds only on a tie matches numeric order because
		// the nanosecond part stays below one second.
		if (this.secondCount > other.secondCount)
			return +1;
		if (this.secondCount < other.secondCount)
			return -1;
		if (this.nanoCount > other.nanoCount)
			return +1;
		if (this.nanoCount < other.nanoCount)
			return -1;
		return 0;
	}
	
	/** Checks whether this time span has a length of zero. */
	public boolean isZeroLength() {
		return this.secondCount == 0 && this.nanoCount == 0;
	}
	
	/**
	 * Strict comparison in the same seconds-then-nanoseconds order as compareTo, so equal spans
	 * give false; moreThan below is its mirror.
	 */
	public boolean lessThan(final TimeSpan other) throws IllegalArgumentException {
		if (other == null)
			throw new IllegalArgumentException(
					"The 'other' time span argument is 'null'!"
				);
		if (this.secondCount < other.secondCount)
			return true;
		if (this.secondCount > other.secondCount)
			return false;
		return this.nanoCount < other.nanoCount;
	}
	
	public boolean moreThan(final TimeSpan other) throws IllegalArgumentException {
		if (other == null)
			throw new IllegalArgumentException(
					"The 'other' time span argument is 'null'!"
				);
		if (this.secondCount > other.secondCount)
			return true;
		if (this.secondCount < other.secondCount)
			return false;
		return this.nanoCount > other.nanoCount;
	}
	
	/**
	 * E.g. 2 s and 500000000 ns give 2.5; with about 15 to 16 significant digits in a double,
	 * large second counts round away part of the nanoseconds.
	 */
	public double getSeconds() {
		return this.secondCount + ((double)this.nanoCount) / (double)NANOSEC_PER_SECOND;
	}
	
	@Override
	public String toString() {
		// Uses the double from getSeconds, e.g. '2.5 seconds'; getFullString gives the exact
		// value.
		final StringBuilder txt = new StringBuilder();
		txt.append(getSeconds());
		txt.append(" seconds");
		return txt.toString();
	}
	
	/** Gets the 'full' string representation, in the form 
	 * [fullSeconds].[nanoseconds]
	 */
	public String getFullString() {
		final StringBuilder span = new StringBuilder();
		span.append(getSecondCount());
		span.append('.');
		// Pads the nanoseconds to nine digits so the fraction reads correctly, e.g. 3 s and 5000
		// ns give '3.000005000'.
		span.append(String.format("%09d", getNanoCount()));
		return span.toString();
	}
	
	/** Describes the time span roughly in the largest fitting unit
	 * (nanoseconds up to years).
	 * @return the string encoded time span, approximately. 
	 */
	public String getApproximateString() {
		
		// Negative totals, e.g. from the BigInteger constructor given a negative count, are
		// reported as invalid.
		if ( this.getBigCount().compareTo(BigInteger.ZERO) < 0 ) {
			return "invalid time span";
		}
		if ( this.getBigCount().compareTo(BigInteger.ZERO) == 0 ) {
			return "zero";
		}
		// Thresholds are tested from smallest to largest, so each branch knows the span reaches
		// the previous unit; e.g. 999 ns gives 'about 999 nanoseconds'.
		if ( this. lessThan(TimeSpan.MICROSECOND) ) {
			return "about " + ( this.getBigCount().toString() ) + (" nanoseconds");
		}
		if ( this. lessThan(TimeSpan.MILLISECOND) ) {
			// Dividing by 1000 always terminates, so the exact quotient is rounded to one decimal
			// afterwards; e.g. 1500 ns gives 'about 1.5 microseconds'.
			return "about " + ( 	
								new BigDecimal(getBigCount()).divide(new BigDecimal(TimeSpan.MICROSECOND.getBigCount())).setScale(1, RoundingMode.HALF_UP) ) 
								+ (" microseconds");
		}
		if ( this. lessThan(TimeSpan.SECOND) ) {
			// From here on the division itself rounds to one decimal, half up; e.g. 2500000 ns
			// gives 'about 2.5 milliseconds'.
			return "about " + ( 	
								new BigDecimal(getBigCount()).divide(new BigDecimal(TimeSpan.MILLISECOND.getBigCount()),1,RoundingMode.HALF_UP) ) 
								+ (" milliseconds");
		}
		if ( this. lessThan(TimeSpan.MINUTE) ) {
			return "about " + ( 	
								new BigDecimal(getBigCount()).divide(new BigDecimal(TimeSpan.SECOND.getBigCount()),1,RoundingMode.HALF_UP) ) 
								+ (" seconds");
		}
		// E.g. 90 s gives 90000000000 / 60000000000, i.e. 'about 1.5 minutes'.
		if ( this. lessThan(TimeSpan.HOUR) ) {
			return "about " + ( 	
								new BigDecimal(getBigCount()).divide(new BigDecimal(TimeSpan.MINUTE.getBigCount()),1,RoundingMode.HALF_UP) ) 
								+ (" minutes");
		}
		if ( this. lessThan(TimeSpan.DAY) ) {
			return "about " + ( 	
								new BigDecimal(getBigCount()).divide(new BigDecimal(TimeSpan.HOUR.getBigCount()),1,RoundingMode.HALF_UP) ) 
								+ (" hours");
		}
		// Spans of one day up to under 30 days are given in days, e.g. 36 hours as 'about 1.5
		// days'.
		if ( this. lessThan(multiply(TimeSpan.DAY,30)) ) {
			return "about " + ( 	
								new BigDecimal(getBigCount()).divide(new BigDecimal(TimeSpan.DAY.getBigCount()),1,RoundingMode.HALF_UP) ) 
								+ (" days");
		}
		// A month counts as 30 days, so spans from 30 to under 365 days are given in months, e.g.
		// 45 days as 'about 1.5 months'; longer spans fall through to years of 365 days.
		if ( this. lessThan(multiply(TimeSpan.DAY,365)) ) {
			return "about " + ( 	
								new BigDecimal(getBigCount()).divide(new BigDecimal(TimeSpan.DAY.multiply(30).getBigCount()),1,RoundingMode.HALF_UP) ) 
								+ (" months");
		}
		
		// more than a year, we assume 365 days, precision 1 decimal place
		return "about " + ( 	
							new BigDecimal(getBigCount()).divide(new BigDecimal(TimeSpan.DAY.multiply(365).getBigCount()),1,RoundingMode.HALF_UP) ) 
							+ (" years");
	}
	

}
