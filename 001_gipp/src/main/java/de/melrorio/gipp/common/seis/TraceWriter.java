package de.melrorio.gipp.common.seis;

import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;
import de.melrorio.gipp.common.time.TimeWindow;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Base for writers that take equally spaced time series and can be flushed and closed.
 */
public abstract class TraceWriter implements Flushable, Closeable {

	/**
	 * Write a time series into the output.
	 *
	 * @param timeSeries
	 * 		The time series to be written.
	 * @return
	 * 		true if the time series was written correctly.
	 * @throws IOException
	 * 		when failing to write the time series into the output.
	 */
	public abstract boolean append(EquallySpacedTimeSeries timeSeries) throws IOException;

	/**
	 * Generate a list of virtual day file times, to simulate timely spaced output files.
	 * The list always contains an starting point, followed by a number of sequential
	 * endpoints separated by one day each.
	 * The timeWindow must be larger than one day to produce a non-empty result.
	 *
	 * @param timeWindow
	 * 		The time window to be covered.
	 * @return
	 * 		The list of times. Each time is an artificial, virtual time start. It is immediately past (now or later) the
	 * 		previous one (if any) and at exact days from each other. The list will be empty if the timeWindow
	 * 		is not larger than one day.
	 */
	protected static LinkedList<TimeMoment> generateDayFileTimes(TimeWindow timeWindow) {
		LinkedList<TimeMoment> dayTimes = new LinkedList<>();
		// The window must be strictly longer than one day; a window of exactly one day yields an
		// empty list.
		if (timeWindow.getLength().moreThan(TimeSpan.DAY)) {
			// The first entry is built from the year and day of year of the window start alone, so
			// it does not depend on the start's time of day.
			TimeMoment dayTime = new TimeMoment.Builder().dayOfYear(timeWindow.getStart().getYear(), timeWindow.getStart().getDayOfYear()).build();
			dayTimes.addLast(dayTime);
			// One more day is added after the last entry at or before the stop, so the final entry
			// always lies past the stop.
			while (dayTime.beforeOrAt(timeWindow.getStop())) {
				dayTime = new TimeMoment.Builder().dayOfYear(dayTimes.getLast().getYear(), dayTimes.getLast().getDayOfYear() + 1).build();
				dayTimes.addLast(dayTime);
			}
		}
		assert dayTimes != null;
		return dayTimes;
	}
}
