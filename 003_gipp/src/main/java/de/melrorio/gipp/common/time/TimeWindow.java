package de.melrorio.gipp.common.time;

import java.io.Serializable;

/**
 * Defines a time window, i.e. a start and a stop time point.
 * 
 * <p>The time window is immutable.</p>
 * 
 * <p>The interface allows to define a time window by start and stop point, by start time point and length or by
 *  stop time point and length. How the boundaries of the window are treated depends on the type of the window:
 *  a start/stop window includes both boundaries, a start/length window includes the start but not the stop time
 *  point, and a length/stop window includes the stop but not the start time point.</p>
 * 
 * @see TimeMoment
 * @see TimeSpan
 * 
 */
public class TimeWindow implements Serializable, Comparable<TimeWindow> {
	private static final long serialVersionUID = 2L;
	
	/** Known types of time windows */
	public static enum TimeWindowType {
		/**
		 * The type only decides which boundaries are included. Start and stop are always stored as
		 * absolute moments, so a START_LENGTH window keeps no length of its own.
		 */
		START_STOP,			// window is defined by a start and stop time point
		START_LENGTH,		// window is defined by a start time point and a window length
		LENGTH_STOP			// window is defined by a stop time point and a window length
	}
	
	/** The type of time window used. See {@link TimeWindowType} for definition and details. */
	private final TimeWindowType type;
	
	/** The start time point of the window. (See {@link TimeWindowType} for how this time point is interpreted.) */
	private final TimeMoment start;
	
	/** The stop time point of the window. (See {@link TimeWindowType} for how this time point is interpreted.) */
	private final TimeMoment stop;

	
	/**
	 * Defines a time window between a start and a stop time point.
	 * 
	 * @param start		first time point of the window
	 * @param stop		time point of the end of the window
	 */
	public TimeWindow(final TimeMoment start, final TimeMoment stop) {
		this(TimeWindowType.START_STOP, start, stop);
	}
	
	/**
	 * Defines a time window between a start time point and a start time point after the specified time window length.
	 * 
	 * @param start		first time point of the window
	 * @param length	length of the window interval
	 */
	public TimeWindow(final TimeMoment start, final TimeSpan length) {
		// The stop point is derived once here. For example, a start of 10:00 and a length of one
		// hour store a stop of 11:00, which this window type itself excludes.
		this(TimeWindowType.START_LENGTH, start, TimeSpan.add(start, length));
	}
	
	/**
	 * Defines a time window between the stop time point of the window minus a specified length and the specified 
	 * stop time moment.
	 * 
	 * @param length	time window length
	 * @param stop		time point of the end of the window
	 */
	public TimeWindow(final TimeSpan length, final TimeMoment stop) {
		// The start point is derived once here. For example, a stop of 11:00 and a length of one
		// hour store a start of 10:00, which this window type excludes.
		this(TimeWindowType.LENGTH_STOP, TimeSpan.subtract(stop, length), stop);
	}

	/**
	 * Defines a time window between the the specified start and stop time points. Start and stop times will be used 
	 * as specified with no additional check or adaption.
	 * 
	 * @param windowType	the type of the time window
	 * @param windowStart	time point of the start of the time window
	 * @param windowStop	time point of the end of the time window
	 */
	private TimeWindow(final TimeWindowType windowType, final TimeMoment windowStart, final TimeMoment windowStop) {
		// No ordering check is made, so a stop before the start is stored as given.
		type = windowType;
		start = windowStart;
		stop = windowStop;
	}
	
	/**
	 * @return a human readable representation of the time window of the form 
	 * <code>'from 2008-11-06 23:33:45+00:00 to 2008-11-06 23:33:45+00:00'</code>
	 */
	public String toString() {
		return "from "+start.toDateTimeString()+" to "+stop.toDateTimeString();
	}
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((start == null) ? 0 : start.hashCode());
		result = prime * result + ((stop == null) ? 0 : stop.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TimeWindow other = (TimeWindow) obj;
		// The type is never null, since every constructor passes an enum constant. Windows with
		// equal start and stop but different types are not equal.
		if (!type.equals(other.type))
			return false;
		if (start == null) {
			if (other.start != null)
				return false;
		} else if (!start.equals(other.start))
			return false;
		if (stop == null) {
			if (other.stop != null)
				return false;
		} else if (!stop.equals(other.stop))
			return false;
		return true;
	}


	/**
	 * Compare times windows by their start time (first) and stop time (second).
	 * 
	 * @param   other the {@link TimeWindow} object to be compared.
	 * @return  a negative integer, zero, or a positive integer as this object
	 *		is less than, equal to, or greater than the specified object.
	 * @throws NullPointerException if other is <code>null</code>
	 */
	public int compareTo(TimeWindow other) {
		if (other == null) throw new NullPointerException();

		// The type is not compared, so two windows that differ only in type compare as 0 while
		// equals() reports them as different.
		if (!this.start.equals(other.start)) {
			return this.start.compareTo(other.start);
		} else {	
			return this.stop.compareTo(other.stop);
		}
	}

	/**
	 * @return the time window type (e.g. start/stop, start/length or length/stop) that is used for the definition
	 * of the time window.
	 */
	public TimeWindowType getType() {
		return type;
	}
	
	/**
	 * @return the time point at the beginning of the time window
	 */
	public TimeMoment getStart() {
		return start;
	}
	
	/**
	 * @return the time point at the end of the time window
	 */
	public TimeMoment getStop() {
		return stop;
	}
	
	/**
	 * @return the time duration between the beginning and the end of the window
	 */
	public TimeSpan getLength() throws ArithmeticException {
		// Computed from the stored start and stop, whatever the window type.
		return TimeSpan.diff(stop, start);
	}
	
	/**
	 * This method tests if the specified time point is located within the time window.
	 * Whether time points exactly at the boundaries are inside depends on the type of the time window.
	 *
	 * @param   time	the {@link TimeMoment}s to be tested
	 * @return  <code>true</code> if the specified time point is inside the time window; 
	 * <code>false</code> if not
	 */
	public boolean contains(TimeMoment time) {
		// Example for a 10:00 to 11:00 window: START_STOP contains both ends, START_LENGTH
		// contains 10:00 but not 11:00, and LENGTH_STOP contains 11:00 but not 10:00.
		switch (type) {
		case START_STOP:
			return (!time.before(start) && !time.after(stop));
		case START_LENGTH:
			return (!time.before(start) && !time.afterOrAt(stop));
		case LENGTH_STOP:
			return (!time.after(stop) && !time.beforeOrAt(start));
		}
		// Reached only if an enum constant has no case in the switch above.
		throw new UnsupportedOperationException("Unsupported time window type!");
	}
	
	/**
	 * Tests if this time window ends before the specified time point.
	 * 
	 * @param   time	the {@link TimeMoment}s to be tested
	 * @return  <code>true</code> if the time point is behind the end of the time window; <code>false</code> if not
	 */
	public boolean before(TimeMoment time) {
		// A window ends before a moment once that moment lies past every point it contains.
		// Because START_LENGTH excludes its stop, a 10:00 to 11:00 window of that type is already
		// before 11:00.
		switch (type) {
		case START_STOP:
			return stop.before(time);
		case START_LENGTH:
			return stop.beforeOrAt(time);
		case LENGTH_STOP:
			return stop.before(time);
		}
		throw new UnsupportedOperationException("Unknown time window type!");	
	}
	
	/**
	 * Tests if this time window starts after the specified time point.
	 * 
	 * @param   time	the {@link TimeMoment}s to be tested
	 * @return  <code>true</code> if the time point is before the start of the time window; <code>false</code> if not
	 */
	public boolean after(TimeMoment time) {
		// Mirror of before(): LENGTH_STOP excludes its start, so a 10:00 to 11:00 window of that
		// type is after 10:00, while the other two types are not.
		switch (type) {
		case START_STOP:
			return start.after(time);
		case START_LENGTH:
			return start.after(time);
		case LENGTH_STOP:
			return start.afterOrAt(time);
		}
		throw new UnsupportedOperationException("Unknown time window type!");	
	}
}
