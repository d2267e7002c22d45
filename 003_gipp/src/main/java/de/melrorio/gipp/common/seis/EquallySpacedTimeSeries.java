package de.melrorio.gipp.common.seis;

import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;
import de.melrorio.gipp.common.time.TimeWindow;

import java.util.Arrays;

/**
 * A class that represents a time series of equally spaced (= regularly) sampled values.
 * In other words, for a given moment in time, all data channels have exactly either one
 * floating point value or no value at all (undefined or failed measurement). The time
 * series is therefore represented by an array of arrays of double values plus additional
 * time attributes like sample period, start time and so on.
 * 
 * The values are stored in an array for each channel, where the order of the channel
 * data array is irrelevant. 
 */
public class EquallySpacedTimeSeries implements TimeSeries {
	private final double[][] sampleValues;
	private final TimeMoment sampleStart;
	private final TimeSpan samplePeriod;
	
	/**
	 * Concatenate two an equally spaced time series. It is assumed that the
	 * time series are both in correct order and that they represent a continuous
	 * series of values without any gaps in time. In order to avoid false
	 * concatenations, the time of the first sample of each channel of the
	 * right time series is tested for being separated from the last sample of
	 * each channel of the left time series by one sample period, plus an
	 * epsilon of a quarter of the sample period, and vice versa.<br><br>
	 * 
	 * If the left time series is 'best', that is, earlier than the right
	 * time series, the values of the right series will be appended to the
	 * values of the left series.<br><br>
	 * 
	 * If the right time series is 'best', that is, earlier than the left
	 * time series, the values of the left series will be appended to the
	 * values of the right series.<br><br>
	 * 
	 * If one of the two input time series is not given (=null) but the other one
	 * it, the other one the the return value.<br><br>
	 * 
	 * If there is an overlap of the two time series or if there is a gap of a
	 * quarter of a sampling period or more between the two series, then no
	 * concatenation will be done, and null is returned.<br><br>
	 * 
	 * @param left the left time series
	 * @param right the right time series
	 * @return a new, concatenated time series or the the given best single time
	 * series or null if neither the left nor the right time series are given.
	 * @throws IllegalArgumentException if the two time series have different
	 * sampling periods or a different number of channels
	 */
	public static EquallySpacedTimeSeries concatenate(EquallySpacedTimeSeries left, EquallySpacedTimeSeries right) throws IllegalArgumentException {
		// check if only one of the input time series was given
		if (left != null && right == null) {
			// the left time series is 'best' because the right one is missing
			return left;
		}
		// Reached only when left is null, since a non-null left with a null right has already
		// returned.
		if (left == null && right != null) {
			// the right time series is 'best' because the left one is missing
			return right;
		}
		if (left == null && right == null) {
			// can't concatenate two missing time series
			return null;
		}

		// test if not single time series is empty
		assert left.getNumberOfSamples() > 0 :
			"Left time series contains not a single sample.";
		// These checks run only when assertions are enabled; otherwise an empty series goes on
		// unchecked.
		assert right.getNumberOfSamples() > 0 :
			"Right time series contains not a single sample.";

		// check if both time series have the same sampling period
		if (!left.getSamplePeriod().equals(right.getSamplePeriod())) {
			// Periods must match exactly by equals; there is no tolerance here, unlike the gap
			// test below.
			throw new IllegalArgumentException("Cannot concatenate time series with different sampling periods ("
					+ left.getSamplePeriod() + " and " + right.getSamplePeriod() + ").");
		}

		if (left.getNumberOfChannels() != right.getNumberOfChannels()) {
			throw new IllegalArgumentException("Cannot concatenate time series with different number of channels ("
					+ left.getNumberOfChannels() + " and " + right.getNumberOfChannels() + " channels).");
		}
		
		// calculate an 'epsilon' of a quarter of the sampling period
		TimeSpan epsilon = TimeSpan.divide(left.getSamplePeriod(), 4.0);
		
		// The earlier-starting series always goes first in the result, whichever argument it was
		// passed as.
		if (left.getStartTime().before(right.getStartTime())) {
			// the left time series starts before the right one; check if there is an overlap
			TimeMoment expected = TimeSpan.add(left.getStopTime(), left.getSamplePeriod());
			TimeMoment real = right.getStartTime();
			// Accept the right series only if its first sample lies within epsilon of the slot
			// right after the left series' last sample. For a 0.01 s period, that slot is the left
			// stop time plus 0.01 s, and the tolerance is 0.0025 s.
			if (TimeSpan.diff(expected, real).compareTo(epsilon) == -1 /* t1 < t2 */) {
				// no overlap detected, concatenate
				double[][] combined = new double[left.getNumberOfChannels()][]; 
				for (int channel = 0; channel < left.getNumberOfChannels(); channel++) {
					// Each channel gets its own new array, so the result shares no storage with
					// either input.
					double[] buffer = new double[left.getNumberOfSamples() + right.getNumberOfSamples()];
					System.arraycopy(left.getValuesOfChannel(channel), 0, buffer, 0, left.getNumberOfSamples());
					System.arraycopy(right.getValuesOfChannel(channel), 0, buffer, left.getNumberOfSamples(), right.getNumberOfSamples());
					combined[channel] = buffer;
				}
				// The result takes the left start time and drops the right series' own start, so
				// an offset below epsilon is absorbed into the regular sample grid.
				return new EquallySpacedTimeSeries(left.getStartTime(), left.getSamplePeriod(), combined);
			}
		} else if (left.getStartTime().after(right.getStartTime())) {
			// the right time series starts before the left one; check if there is an overlap
			TimeMoment expected = TimeSpan.add(right.getStopTime(), right.getSamplePeriod());
			TimeMoment real = left.getStartTime();
			// Mirror of the test above with the roles swapped: the left series must begin one
			// period after the right series' last sample.
			if (TimeSpan.diff(expected, real).compareTo(epsilon) == -1 /* t1 < t2 */) {
				// no overlap detected, concatenate
				double[][] combined = new double[left.getNumberOfChannels()][]; 
				for (int channel = 0; channel < left.getNumberOfChannels(); channel++) {
					double[] buffer = new double[right.getNumberOfSamples() + left.getNumberOfSamples()];
					System.arraycopy(right.getValuesOfChannel(channel), 0, buffer, 0, right.getNumberOfSamples());
					System.arraycopy(left.getValuesOfChannel(channel), 0, buffer, right.getNumberOfSamples(), left.getNumberOfSamples());
					combined[channel] = buffer;
				}
				// The result starts at the earlier (right) series' start time.
				return new EquallySpacedTimeSeries(right.getStartTime(), right.getSamplePeriod(), combined);
			}
		}
		// Reached when both start times are equal (neither branch runs) or when the gap test fails
		// in either branch.
		return null;
	}
	
	/**
	 * Create a new (shorter) time series with the given absolute time window.
	 * If the time window starts before the time series or stops after the time
	 * series ended, the new time series will also be shorter. If the beginning
	 * and the end of the time window do no correspond to the exact beginning
	 * or end of a sample, the first or last sample of the new time series will be
	 * the one closest to but before (if start time only) of after (if stop time
	 * only) of the original time series.
	 * 
	 * @param series the original time series
	 * @param window the absolute time window
	 * @return a new (shorter) time series or null if the time window does not
	 * overlap with the given time series.
	 * @throws IllegalArgumentException if the time window is null
	 * @throws UnsupportedOperationException if the time window argument is neither
	 * of type start-stop-, start-length- or length-stop-window
	 */
	public static EquallySpacedTimeSeries trim(EquallySpacedTimeSeries series, TimeWindow window) throws IllegalArgumentException, UnsupportedOperationException {
		// check for missing or weird arguments
		if (window == null) {
			throw new IllegalArgumentException("No time window argument was given.");
		}
		if (series == null) {
			// null time series doesn't needs trimming
			return null;
		}
		
		// test if time series is no empty
		assert series.getNumberOfSamples() > 0 :
			"Input time series contains not a single sample.";
		
		// determine the start and stop indices of the sub-series 
		double start = window.getStart().compareTo(series.getStartTime()) *
			TimeSpan.diff(window.getStart(), series.getStartTime()).divide(series.getSamplePeriod());
		// Start and stop are fractional sample positions counted from the series start in units of
		// the period. The compareTo factor supplies the sign, and a window edge exactly at the
		// series start gives 0.
		double stop = window.getStop().compareTo(series.getStartTime()) *
			TimeSpan.diff(window.getStop(), series.getStartTime()).divide(series.getSamplePeriod());
		long startIndex, stopIndex;
		switch (window.getType()) {
		case START_STOP:
			// start at the next sample after the start time, stop at the one before the stop time 
			startIndex = Math.round(Math.ceil(start));
			// Example: period 1 s, series start 0, window 2.3 s to 5.7 s gives start 2.3, so index
			// 3, and stop 5.7, so index 5.
			stopIndex = Math.round(Math.floor(stop));
			break;
		case START_LENGTH:
			// start at the next sample after the start time
			startIndex = Math.round(Math.ceil(start));
			// stop at the last sample of the time window; if the stop time is an exact
			// integer multiple of the sampling period, the last sample in the trimmed
			// time series would end right at the stop time, because 't1 does not contain
			// t2' is already true when t1 and t2 just touch each other
			if (stop == Math.floor(stop)) {
				// Example: stop exactly 6.0 gives index 5, so the sample that would begin right at
				// the stop time is excluded.
				stopIndex = Math.round(Math.floor(stop)) - 1;
			} else {
				stopIndex = Math.round(Math.floor(stop));
			}
			break;
		case LENGTH_STOP:
			// start at the first sample of the time window; if the start time is an exact
			// integer multiple of the sampling period, the first sample of the trimmed
			// time series would start right at the start time, because 't1 contains t2'
			// is still true when t1 and t2 just touch each other
			if (start == Math.ceil(start)) {
				// Example: start exactly 2.0 gives index 3, so the sample lying right at the start
				// time is excluded.
				startIndex = Math.round(Math.ceil(start)) + 1;
			} else {
				startIndex = Math.round(Math.ceil(start));
			}
			// stop at the sample before the stop time
			stopIndex = Math.round(Math.floor(stop));
			break;
		default:
			// Only the three window types above are handled; any other type ends here.
			throw new UnsupportedOperationException("Unknown time window type!");
		}
		
		// check if the time window does overlap with the time series
		if (stopIndex < 0 || startIndex > series.getNumberOfSamples() - 1 || startIndex > stopIndex) {
			// Indices may still reach outside the series here; partial overlap is clamped by the
			// index-based trim, so the result can be shorter than the window.
			return null;
		} else { 
			// pass the real documented behavior to a new responsible method
			return trim(series, startIndex, stopIndex);
		}
	}
	
	/**
	 * Create a new (shorter or equal) time series with the given start time and length.
	 * If the time series does not overlap the given time span, null will be returned.
	 * If the given start time does not match exactly the start time of a sample, a
	 * sub-series will be created with the sample nearest to the start time as first sample.
	 * 
	 * @param series the original time series
	 * @param newStart the start time of the desired sub-series
	 * @param newLength the length of the desired sub-series, measured in sample values
	 * in all channels (not recording channels)
	 * @return a new (shorter) time series or null if the time window does not
	 * overlap with the given time series.
	 * @throws IllegalArgumentException if the length is shorter than one sample or if
	 * the start time is null
	 */
	public static EquallySpacedTimeSeries trim(EquallySpacedTimeSeries series, TimeMoment newStart, int newLength) throws IllegalArgumentException {
		// check for missing or weird arguments
		if (newLength < 1) {
			// Checked before the null series test, so a length below one throws even when the
			// series is null.
			throw new IllegalArgumentException("A time series must contain at least one sample.");
		}
		if (newStart == null) {
			throw new IllegalArgumentException("No start time for the trimmed time series was given.");
		}
		if (series == null) {
			// null time series doesn't needs trimming
			return null;
		}
		
		// test if time series is no empty
		assert series.getNumberOfSamples() > 0 :
			"Input time series contains not a single sample.";
		
		// determine the start and stop indices of the sub-series
		long startIndex = Math.round(newStart.compareTo(series.getStartTime()) *
			(TimeSpan.diff(series.getStartTime(), newStart).divide(series.getSamplePeriod())));
		// the stop index is easy from here
		long stopIndex = startIndex + newLength - 1;
		
		// check if the time window does overlap with the time series
		if (stopIndex < 0 || startIndex > series.getNumberOfSamples() - 1) {
			// The length counts samples, so start index 4 with length 10 asks for indices 4 to 13.
			// With no overlap, null is returned. A partial overlap is clamped later, which can
			// yield fewer than newLength samples.
			return null;
		} else { 
			// pass the real documented behavior to a new responsible method
			return trim(series, startIndex, stopIndex);
		}
	}
	
	/**
	 * Create a new (shorter or equal) time series with the given start index and stop index.
	 * The indices are clamped to the range of the time series. If the time series is null,
	 * null will be returned.
	 * 
	 * @param series the original time series
	 * @param newStart the start index of the desired sub-series
	 * @param newStop the stop index of the desired sub-series
	 * @return a new (shorter) time series, the original time series if the indices
	 * cover all of it, or null if the time series is null.
	 * @throws IllegalArgumentException if the start index comes after the stop index
	 */
	public static EquallySpacedTimeSeries trim(EquallySpacedTimeSeries series, long newStart, long newStop) throws IllegalArgumentException {
		// check for missing or weird arguments
		if (newStart > newStop) {
			// Checked before the null test. Equal indices are allowed and select a single sample.
			throw new IllegalArgumentException("The 'newStart' index must come before the 'newStop' index.");
		}
		if (series == null) {
			// null time series doesn't needs trimming
			return null;
		}
		
		// test if time series is no empty
		assert series.getNumberOfSamples() > 0 :
			"Input time series contains not a single sample.";
		
		// determine the true start and stop indices of the resulting series
		long startIndex = Math.max(newStart, 0);
		// Example: 10 samples with indices -3 to 12 are clamped to 0 to 9, which covers everything
		// and returns the input as is.
		long stopIndex = Math.min(newStop, series.getNumberOfSamples() - 1);
		
		// determine if we can use the input time series as output time series
		// without actually copying or trimming the values
		if (startIndex == 0 && stopIndex == series.getNumberOfSamples() - 1) {
			// The same instance is returned, not a copy.
			return series;
		}
		
		// create a copy of all values on all channels
		double[][] trimmed = new double[series.getNumberOfChannels()][];
		for (int channel = 0; channel < series.getNumberOfChannels(); channel++) {
			// After clamping, the length is at most the sample count, which fits in an int.
			double[] buffer = new double[(int)(stopIndex - startIndex + 1)];
			System.arraycopy(series.getValuesOfChannel(channel), (int)startIndex, buffer, 0, buffer.length);
			trimmed[channel] = buffer;
		}

		// The new start moves forward by startIndex periods. Example: index 3 at 0.5 s moves it by
		// 1.5 s.
		TimeMoment realStart = TimeSpan.add(series.getStartTime(),
				TimeSpan.multiply(series.getSamplePeriod(), startIndex));

		// create the new time series
		return new EquallySpacedTimeSeries(realStart, series.getSamplePeriod(), trimmed);
	}
	
	/**
	 * Create a new (longer or equal) time series with the given start time and length.
	 * The values of the additional/new samples are being initialized to the arithmetic
	 * mean value of the original time series' channel values; this makes the preprended
	 * or appended ramps invisible on measurements with a high signal-to-noise ratio.
	 * If the input time series is null, null is returned.
	 * 
	 * @param series the original time series
	 * @param newStart the start time of the resulting time series
	 * @param newLength the (minimum) sample length of the new, padded time series
	 * @return a new (longer) time series, initialized to the mean of the original and
	 * appended as a padding.
	 * @throws IllegalArgumentException if the time window length is shorter then one sample
	 * or if the time window's start is null
	 */
	public static EquallySpacedTimeSeries pad(EquallySpacedTimeSeries series, TimeMoment newStart, int newLength) throws IllegalArgumentException {
		// Must come before getArithmeticMeans, which is called on the series.
		if (series == null) {
			// null time series doesn't needs padding
			return null;
		}
		// Each channel is padded with its own mean. Computing the means can throw
		// ArithmeticException on overflow.
		return pad(series, newStart, newLength, series.getArithmeticMeans());
	}
	
	/**
	 * Create a new (longer or equal) time series with the given start time and length.
	 * Time intervals before or after the original time series will be initialized to the
	 * values of the passed array.
	 * 
	 * @param series the original time series
	 * @param newStart the start time of the resulting time series
	 * @param newLength the (minimum) sample length of the new, padded time series
	 * @param padValues the padding value for each channel
	 * @return a new (longer) time series, padded with the given values per channel.
	 * @throws IllegalArgumentException if the time window length is shorter then one sample,
	 * if the time window's start is null, or if the padding values are missing or do not
	 * match the number of channels
	 */
	public static EquallySpacedTimeSeries pad(EquallySpacedTimeSeries series, TimeMoment newStart, int newLength, double ... padValues) throws IllegalArgumentException {
		// check for missing or weird arguments
		if (series == null) {
			// null time series doesn't needs padding
			return null;
		}
		if (newLength < 1) {
			throw new IllegalArgumentException("A time series must contain at least one sample.");
		}
		if (newStart == null) {
			throw new IllegalArgumentException("No start time for the trimmed time series was given.");
		}
		if (padValues == null) {
			throw new IllegalArgumentException("No values were given to initialize the padded samples");
		}
		// One padding value per channel, matched by position.
		if (padValues.length != series.getNumberOfChannels()) {
			throw new IllegalArgumentException("The number of padding values from the number of channels contained in the time series ("
					+ padValues.length + " and " + series.getNumberOfChannels() + " channels).");
		}
		
		// test if time series is no empty
		assert series.getNumberOfSamples() > 0 :
			"input time series contains not a single sample.";
		
		// determine the true start and stop indices of the resulting series
		long startIndex = Math.round(newStart.compareTo(series.getStartTime()) *
				(TimeSpan.diff(series.getStartTime(), newStart).divide(series.getSamplePeriod())));
		long stopIndex = startIndex + newLength - 1;
		
		// determine if we can use the input time series because there's no padding needed
		if (startIndex >= 0 && stopIndex <= series.getNumberOfSamples() - 1) {
			// A requested range lying fully inside the series returns the original instance; pad
			// never shortens a series.
			return series;
		}
		
		// ensure correct min max values of the start index and the stop index
		startIndex = Math.min(startIndex, 0);
		// After this, the range always includes all original samples: startIndex is at most 0 and
		// stopIndex at least the last original index. Example: 100 samples, startIndex -5, length
		// 120 gives stop 114. That means a 120-value buffer with the original at offset 5, 5
		// leading pad values and 15 trailing ones.
		stopIndex = Math.max(stopIndex, series.getNumberOfSamples() - 1);
		
		// create a new padded values array for each channel and fill with the padding value
		double[][] padded = new double[series.getNumberOfChannels()][];
		for (int channel = 0; channel < series.getNumberOfChannels(); channel++) {
			// Leading padding is the first |startIndex| slots. The original data follows, and
			// trailing padding fills the rest.
			double[] buffer = new double[(int)(stopIndex - startIndex + 1)];
			
			// fill the padding at the beginning with the padding value
			Arrays.fill(buffer, 0, (int)Math.abs(startIndex), padValues[channel]);
			
			// fill the padding at the end with the padding value
			Arrays.fill(buffer, (int)Math.abs(startIndex) + series.getNumberOfSamples(), buffer.length, padValues[channel]);
			
			// copy the values of the original time series
			System.arraycopy(series.getValuesOfChannel(channel), 0, buffer, (int)Math.abs(startIndex), series.getNumberOfSamples());

			// store the padded values array
			padded[channel] = buffer;
		}

		// determine the new start time of the resulting series
		TimeMoment realStart;
		if (startIndex > 0) {
			realStart = TimeSpan.add(series.getStartTime(),
				TimeSpan.multiply(series.getSamplePeriod(), startIndex));
		} else if (startIndex < 0) {
			// A negative index moves the start back by that many periods. Example: -5 at 0.01 s
			// starts 0.05 s earlier.
			realStart = TimeSpan.subtract(series.getStartTime(),
				TimeSpan.multiply(series.getSamplePeriod(), -startIndex));
		} else {
			// No leading padding, so the start time stays unchanged.
			realStart = series.getStartTime();
		}

		// create the new time series
		return new EquallySpacedTimeSeries(realStart, series.getSamplePeriod(), padded);
	}
	
	/**
	 * Create a new time series with the values of the input time series, but where
	 * all values are added by the given offset. This is useful to reverse the
	 * demeaning of a time series, for example. The output time series will be the
	 * same length as as the original time series.
	 * 
	 * @param series the time series whose values to shift
	 * @param offset the value to add to each time series sample value
	 * @return the time series with shifted values
	 */
	public static EquallySpacedTimeSeries shift(EquallySpacedTimeSeries series, double offset) {
		// create values
		double[][] buffer = new double[series.getNumberOfChannels()][series.getNumberOfSamples()];
		for (int channel = 0; channel < series.getNumberOfChannels(); channel++) {
			for (int i = 0; i < series.getNumberOfSamples(); i++) {
				// Every value is copied into a new array; the input series stays unchanged.
				buffer[channel][i] = series.getValueAtIndex(i, channel) + offset;
			}
		}
		
		// create new time series
		return new EquallySpacedTimeSeries(series.getStartTime(), series.getSamplePeriod(), buffer);
	}
	
	/**
	 * Create a new equally-spaced time series with the given floating-point values. The
	 * array should contain a one-dimensional array for each channel of the time series.
	 * 
	 * @param start the start time of the time series
	 * @param period the period between two consecutive samples
	 * @param samples the sample values for the individual channels
	 * @throws IllegalArgumentException if the array doesn't contain at least one channel
	 * or if the arrays do not contain values
	 */
	public EquallySpacedTimeSeries(TimeMoment start, TimeSpan period, double[] ... samples) throws IllegalArgumentException {
		if (start == null) {
			throw new IllegalArgumentException("A time series must have a 'start time '.");
		}
		if (period == null) {
			throw new IllegalArgumentException("A time series must have a 'sample period'.");
		}
		// A null or empty varargs array means there are no channels at all.
		if (samples == null || samples.length < 1) {
			throw new IllegalArgumentException("The time series must contain at least one channel.");
		}
		// ensure that all channels do contain the same number of samples
		for (int channel = 1; channel < samples.length; channel++) {
			// All channels must match channel 0, so channel 0's length stands for every channel
			// afterwards.
			if (samples[channel].length != samples[0].length) {
				throw new IllegalArgumentException("Channel #0 and #" + channel +" contain a different number of sample values ("
						+ samples[0].length + " and " + samples[channel].length + " samples).");
			}
		}
		// check if a time series with no values has been given
		if (samples[0].length < 1) {
			// Checked after the equal-length loop, so one check on channel 0 rejects an empty
			// series in every channel.
			throw new IllegalArgumentException("The time series must contain at least one sample value.");
		}
		
		// store values (no swapping of arrays, new array creation for each channel)
		this.sampleValues = new double[samples.length][]; 
		this.sampleStart = start;
		this.samplePeriod = period;
		// Each channel is copied, so later writes to the caller's arrays do not reach this series.
		for (int channel = 0; channel < samples.length; channel++) {
			double[] buffer = new double[samples[channel].length];
			System.arraycopy(samples[channel], 0, buffer, 0, samples[channel].length);
			this.sampleValues[channel] = buffer;
		}
	}
	
	/**
	 * Create a new equally-spaced time series with the given integer values. The
	 * array should contain a one-dimensional array for each channel of the time series.
	 * 
	 * @param start the start time of the time series
	 * @param period the period between two consecutive samples
	 * @param samples the sample values for the individual channels
	 * @throws IllegalArgumentException if the array doesn't contain at least one channel
	 * or if the arrays do not contain values
	 */
	public EquallySpacedTimeSeries(TimeMoment start, TimeSpan period, int[] ... samples) throws IllegalArgumentException {
		if (start == null) {
			throw new IllegalArgumentException("A time series must have a 'start time '.");
		}
		if (period == null) {
			throw new IllegalArgumentException("A time series must have a 'sample period'.");
		}
		if (samples == null || samples.length < 1) {
			throw new IllegalArgumentException("The time series must contain at least one channel.");
		}
		// ensure that all channels do contain the same number of samples
		for (int channel = 1; channel < samples.length; channel++) {
			if (samples[channel].length != samples[0].length) {
				throw new IllegalArgumentException("Channel #0 and #" + channel +" contain a different number of sample values ("
						+ samples[0].length + " and " + samples[channel].length + " samples).");
			}
		}
		// check if a time series with no values has been given
		if (samples[0].length < 1) {
			throw new IllegalArgumentException("The time series must contain at least one sample value.");
		}
		
		// store values (no swapping of arrays, new array creation for each channel)
		this.sampleValues = new double[samples.length][]; 
		this.sampleStart = start;
		this.samplePeriod = period;
		for (int channel = 0; channel < samples.length; channel++) {
			double[] buffer = new double[samples[channel].length];
			for (int index = 0; index < samples[channel].length; index++) {
				// Each int widens to double exactly, so no value changes.
				buffer[index] = samples[channel][index];
			}
			this.sampleValues[channel] = buffer;
		}
	}
    
    /* (non-Javadoc)
	 * @see de.melrorio.gipp.common.seis.TimeSeries#toString()
	 */
    @Override
    public String toString() {
    	StringBuilder info = new StringBuilder();
    	// The stop time shown is the time of the last sample.
    	info.append(this.getClass().getSimpleName()).append(": ");
    	info.append(this.getStartTime()).append(" to ");
    	info.append(this.getStopTime()).append(", ");
    	info.append(this.getNumberOfSamples()).append(" samples, ");
    	info.append(this.getNumberOfChannels()).append(" channels, T=");
    	info.append(this.getSamplePeriod());
    	return info.toString();
    }
	
    /* (non-Javadoc)
     * @see de.melrorio.gipp.common.seis.TimeSeries#getNumberOfChannels()
     */
    public int getNumberOfChannels() {
    	assert sampleValues != null : "The time series does not contain any channels.";
    	return sampleValues.length;
    }

    /* (non-Javadoc)
     * @see de.melrorio.gipp.common.seis.TimeSeries#getNumberOfSamples()
     */
    public int getNumberOfSamples() {
    	assert sampleValues != null : "The time series does not contain any channels.";
    	// The constructor guarantees at least one channel and equal channel lengths, so channel 0
    	// gives the sample count.
    	assert sampleValues.length >= 1 :
    		"The time series must contain at least one recording channel.";
    	assert sampleValues[0] != null : "The first channel does not contain any samples.";
    	return sampleValues[0].length;
    }

    /* (non-Javadoc)
     * @see de.melrorio.gipp.common.seis.TimeSeries#getStartTime()
     */
    public TimeMoment getStartTime() {
    	assert sampleStart != null : "The time series does not have a start time.";
    	return sampleStart;
    }

    /* (non-Javadoc)
     * @see de.melrorio.gipp.common.seis.TimeSeries#getStopTime()
     */
    public TimeMoment getStopTime() {
    	assert sampleStart != null : "The time series does not have a start time.";
    	assert samplePeriod != null : "The time series does not have a sampling period.";
    	assert sampleValues != null : "The time series does not contain any channels.";
    	assert sampleValues.length >= 1 :
    		"The time series must contain at least one recording channel.";
    	assert sampleValues[0].length >= 1 : "The time series must contain at least one sample.";
    	// The stop time is the time of the last sample, not the end of its period. Example: 100
    	// samples at 0.01 s stop 0.99 s after the start. Concatenate adds one period to this
    	// value.
    	if (sampleValues[0].length == 1) {
	    	return sampleStart;
    	} else {
	    	return TimeSpan.add(sampleStart, TimeSpan.multiply(samplePeriod, sampleValues[0].length - 1));
    	}
    }

    /* (non-Javadoc)
     * @see de.melrorio.gipp.common.seis.TimeSeries#getSamplePeriod()
     */
    public TimeSpan getSamplePeriod() {
    	assert samplePeriod != null : "The time series does not have a sampling period.";
    	return samplePeriod;
    }

    /* (non-Javadoc)
     * @see de.melrorio.gipp.common.seis.TimeSeries#getSampleAtIndex(int)
     */
    public Sample getSampleAtIndex(int index) throws IndexOutOfBoundsException {
    	assert sampleValues != null : "The time series does not contain any channels.";
    	assert sampleValues.length >= 1 :
    		"The time series must contain at least one recording channel.";
    	// Bounds are checked against channel 0, which holds for all channels by the constructor's
    	// length rule.
    	if (index >= 0 && index < sampleValues[0].length) {
        	// A new values array is built, so the returned Sample does not share storage with this
        	// series.
        	double[] values = new double[this.getNumberOfChannels()];
        	for (int channel = 0; channel < this.getNumberOfChannels(); channel++) {
        		values[channel] = sampleValues[channel][index];
        	}
        	Sample result = new Sample(this.getTimeAtIndex(index), values);
        	return result;
    	} else {
	    	throw new IndexOutOfBoundsException("There is no sample at index #" + index + " in the time series.");
    	}
    }
	
    /* (non-Javadoc)
     * @see de.melrorio.gipp.common.seis.TimeSeries#getTimeAtIndex(int)
     */
	public TimeMoment getTimeAtIndex(int index) {
    	assert sampleStart != null : "The time series does not have a start time.";
    	assert samplePeriod != null : "The time series does not have a sampling period.";
    	// Negative indices give times before the start by subtracting a positive multiple of the
    	// period.
    	if (index >= 0) {
    		return TimeSpan.add(sampleStart, TimeSpan.multiply(samplePeriod, index));
    	} else {
       		return TimeSpan.subtract(sampleStart, TimeSpan.multiply(samplePeriod, -index));
    	}
	}

    /* (non-Javadoc)
     * @see de.melrorio.gipp.common.seis.TimeSeries#getValueAtIndex(int, int)
     */
    public double getValueAtIndex(int index, int channel) throws IndexOutOfBoundsException {
    	assert sampleValues != null : "The time series does not contain any channels.";
    	assert sampleValues.length >= 1 :
    		"The time series must contain at least one recording channel.";
    	if (channel >= 0 && channel < sampleValues.length) {
        	if (index >= 0 && index < sampleValues[0].length) {
            	return sampleValues[channel][index];
        	} else {
    	    	throw new IndexOutOfBoundsException("There is no sample at index #" + index + " in the time series.");
        	}
    	} else {
	    	throw new IndexOutOfBoundsException("The time series does not contain a channel #" + channel);
    	}
    }
    
    /* (non-Javadoc)
     * @see de.melrorio.gipp.common.seis.TimeSeries#getValuesOfChannel(int)
     */
    public double[] getValuesOfChannel(int channel) throws IndexOutOfBoundsException {
    	assert sampleValues != null : "The time series does not contain any channels.";
    	assert sampleValues.length >= 1 :
    		"The time series must contain at least one recording channel.";
    	if (channel >= 0 && channel < sampleValues.length) {
    		// This returns the internal array itself, not a copy; writes to it change this series.
    		// Concatenate and trim copy out of it.
    		return sampleValues[channel];
    	} else {
	    	throw new IndexOutOfBoundsException("The time series does not contain a channel #" + channel);
    	}
    }

	/* (non-Javadoc)
	 * @see de.melrorio.gipp.common.seis.TimeSeries#getArithmeticMean(int)
	 */
	public double getArithmeticMean(int channel) throws IndexOutOfBoundsException {
    	assert sampleValues != null : "The time series does not contain any channels.";
    	assert sampleValues.length >= 1 :
    		"The time series must contain at least one recording channel.";
    	if (channel >= 0 && channel < sampleValues.length) {
        	// calculate the arithmetic mean; use double precision for calculation
        	double sum = 0.0; // double!
        	for (double value : sampleValues[channel]) {
        		// Throws ArithmeticException when adding value would push the sum past
        		// Double.MAX_VALUE, instead of letting it become infinite.
        		if (sum > Double.MAX_VALUE - value) {
        			throw new ArithmeticException("Number overflow while calculating arithmetic mean.");
        		}
				sum += value;
			}
        	// Every channel has at least one sample by the constructor's rule, so the divisor is
        	// never zero.
        	return sum / sampleValues[channel].length;
    	} else {
	    	throw new IndexOutOfBoundsException("The time series does not contain a channel #" + channel);
    	}
	}

	/* (non-Javadoc)
	 * @see de.melrorio.gipp.common.seis.TimeSeries#getArithmeticMeans()
	 */
	public double[] getArithmeticMeans() {
    	assert sampleValues != null : "The time series does not contain any channels.";
    	assert sampleValues.length >= 1 :
    		"The time series must contain at least one recording channel.";
		double[] meanValues = new double[this.getNumberOfChannels()];
		for (int channel = 0; channel < getNumberOfChannels(); channel++) {
			// Means are stored in channel order, matching the padding values expected by pad.
			meanValues[channel] = getArithmeticMean(channel);
		}
		return meanValues;
	}

	/* (non-Javadoc)
	 * @see de.melrorio.gipp.common.seis.TimeSeries#getQuadraticMean(int)
	 */
	public double getQuadraticMean(int channel) throws IndexOutOfBoundsException {
    	assert sampleValues != null : "The time series does not contain any channels.";
    	assert sampleValues.length >= 1 :
    		"The time series must contain at least one recording channel.";
    	if (channel >= 0 && channel < sampleValues.length) {
        	// calculate the quadratic mean; use double precision for calculation
        	double sum = 0.0; // double!
        	for (double value : sampleValues[channel]) {
        		// The same guard as the arithmetic mean, applied to the squared value before it is
        		// added.
        		if (sum > Double.MAX_VALUE - (value * value)) {
        			throw new ArithmeticException("Number overflow while calculating quadratic mean.");
        		}
				sum += (value * value);
			}
			// The result is the root of the mean of squares. Example: values 3 and 4 give
			// sqrt(12.5), about 3.54.
			return Math.sqrt(sum / sampleValues[channel].length);
    	} else {
	    	throw new IndexOutOfBoundsException("The time series does not contain a channel #" + channel);
    	}
	}

	/* (non-Javadoc)
	 * @see de.melrorio.gipp.common.seis.TimeSeries#getQuadraticMeans()
	 */
	public double[] getQuadraticMeans() {
    	assert sampleValues != null : "The time series does not contain any channels.";
    	assert sampleValues.length >= 1 :
    		"The time series must contain at least one recording channel.";
		double[] meanValues = new double[this.getNumberOfChannels()];
		for (int channel = 0; channel < getNumberOfChannels(); channel++) {
			meanValues[channel] = getQuadraticMean(channel);
		}
		return meanValues;
	}
	
}
