package de.melrorio.gipp.common.time;

/**
 * A stop watch which can format the measured time in a human readable fashion.
 * 
 */
public class Stopwatch {
	private long startNanos;

	public Stopwatch() {
		startNanos = System.nanoTime();
	}

	/**
	 * Sets the stop watch again to the current time.
	 */
	public void restart() {
		startNanos = System.nanoTime();
	}

	/**
	 * Returns the time difference in seconds between creation/restart and the
	 * call of this method without further interrupting the stop watch.
	 * 
	 * @return the time in seconds since start or last restart
	 */
	public double elapsed() {
		// nanoTime only measures intervals within one JVM and is unaffected by wall-clock changes.
		// Subtracting the two values stays correct even if the counter wraps.
		long diff = System.nanoTime() - startNanos;
		// The double literal forces floating-point division, so 1_500_000_000 ns gives 1.5.
		return diff / (1000 * 1000 * 1000d);
	}

	/**
	 * Formats the time difference between creation/restart and the call of this
	 * method without further interrupting the stop watch. For differences of at
	 * least a day, the days followed by "d " are shown in front of hh:mm.
	 * Durations of at least a minute will be formatted as hh:mm:ss. If the
	 * difference is less than a minute, it will be shown as s.mmm s. If it is less
	 * than a second, milliseconds or microseconds with one decimal digit, or
	 * nanoseconds, will be shown. Time parts will be zero padded while the
	 * leading part of shorter durations will have leading spaces.
	 * 
	 * @return a string containing the time difference since start or last restart
	 */
	@Override
	public String toString() {
		long diff = System.nanoTime() - startNanos;
		long nanos = diff;
		// Units are split off by repeated division and subtraction. For example,
		// 90_061_001_002_003 ns gives 1 d, 1 h, 1 min, 1 s, 1 ms, 2 us and 3 ns, which prints as
		// "1d 01:01".
		long days = nanos / 1000 / 1000 / 1000 / 60 / 60 / 24;
		nanos = nanos - (days * 24 * 1000 * 1000 * 1000 * 60 * 60);
		long hours = nanos / 1000 / 1000 / 1000 / 60 / 60;
		// The long count must stay the leftmost factor so that the products are computed in long;
		// the int literals alone would overflow.
		nanos = nanos - (hours * 1000 * 1000 * 1000 * 60 * 60);
		long minutes = nanos / 1000 / 1000 / 1000 / 60;
		nanos = nanos - (minutes * 1000 * 1000 * 1000 * 60);
		long seconds = nanos / 1000 / 1000 / 1000;
		nanos = nanos - (seconds * 1000 * 1000 * 1000);
		long millis = nanos / 1000 / 1000;
		nanos = nanos - (millis * 1000 * 1000);
		long micros = nanos / 1000;
		nanos = nanos - (micros * 1000);
		
		StringBuilder result = new StringBuilder();
		if (days > 0) {
			result.append(days).append("d ");
			if (hours < 10) result.append('0');
			result.append(hours).append(':');
			if (minutes < 10) result.append('0');
			result.append(minutes);
		} else if (minutes > 0 || hours > 0) {
			if (hours < 10) result.append('0');
			result.append(hours).append(':');
			if (minutes < 10) result.append('0');
			result.append(minutes).append(':');
			if (seconds < 10) result.append('0');
			result.append(seconds);
		} else if (seconds > 0) {
			if (seconds < 10) result.append(' ');
			result.append(seconds).append('.');
			if (millis < 100) result.append('0');
			if (millis < 10) result.append('0');
			result.append(millis).append(" s");
		} else if (millis > 0) {
			if (millis < 100) result.append(' ');
			if (millis < 10) result.append(' ');
			result.append(millis).append('.');
			// micros here is 0..999, so dividing by 100 gives the tenths digit. For example, 12 ms
			// 345 us prints as "12.3 ms".
			result.append(micros / 100).append(" ms");
		} else if (micros > 0) {
			if (micros < 100) result.append(' ');
			if (micros < 10) result.append(' ');
			result.append(micros).append('.');
			result.append(nanos / 100).append(" us");
		} else {
			// Two spaces plus three padded digits match the width of the "ddd.d" ms and us forms.
			result.append("  ");
			if (nanos < 100) result.append(' ');
			if (nanos < 10) result.append(' ');
			result.append(nanos).append(" ns");
		}
		return result.toString();
	}
}
