package de.melrorio.gipp.common.seis;

import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;
import de.melrorio.gipp.common.time.TimeWindow;

import java.util.Arrays;

/**
 * This class implements a wave form which is defined by equally spaced samples.
 */
public class EquallySpacedTimeSeries implements TimeSeries {
	
	// - Class variables -------------------------------------------------------------------------
	
	/**
	 * This method concatenates two time series while preserving the equal spacing of samples.
	 * However, it is not checked if the 'merged' time series really depicts a continuous wave form.
	 * Usually, the ends of the ones time series should be within a time difference of the samples
	 * period of the begin of the other one.
	 * <p />
	 * An exception is thrown if the number of channels deviate.
	 * 
	 * @param	ts1	the 1st time series
	 * @param	ts2	the 2nd time series
	 * @return	a time series containing all the samples of both time series
	 * @throws IllegalArgumentException if the number of channels of both series is not the same
	 */
	public static EquallySpacedTimeSeries concatenate(EquallySpacedTimeSeries ts1,
			EquallySpacedTimeSeries ts2) throws IllegalArgumentException {
		
		// both signals must contain at least one sample
		if (ts1 != null && ts2 == null)
			return ts1;
		// A single non-null argument is returned as the same instance, not a copy.
		if (ts1 == null && ts2 != null)
			return ts2;
		// Equal start times match neither branch below, so they also end in null.
		if (ts1 == null && ts2 == null)
			return null;
		// The constructor already guarantees at least one sample; these asserts only run with
		// assertions enabled.
		assert ts1.getNumberOfSamples() > 0 : "Left time series contains not a single sample.";
		assert ts2.getNumberOfSamples() > 0 : "Right time series contains not a single sample.";
		
		// both signals must have the same sample period
		if ( !ts1.getSamplePeriod().equals(ts2.getSamplePeriod()) )
			throw new IllegalArgumentException("Cannot concatenate time series with " +
					"different sampling periods ("
					+ ts1.getSamplePeriod() + " and " + ts2.getSamplePeriod() + ").");
		
		// both signals must have the same number of channels
		if (ts1.getNumberOfChannels() != ts2.getNumberOfChannels())
			throw new IllegalArgumentException("Cannot concatenate time series with " +
					"different number of channels ("
					+ ts1.getNumberOfChannels() + " and " + ts2.getNumberOfChannels() +
					" channels).");
		
		// Tolerance of a quarter sample period; with a period of 0.01 s, the later series must
		// start within 0.0025 s of the earlier stop plus one period.
		TimeSpan eps = TimeSpan.divide(ts1.getSamplePeriod(), 4.0);
		
		// check if both signals are continuous
		if (ts1.getStartTime().before(ts2.getStartTime())
				&&
				TimeSpan.diff(
						TimeSpan.add(ts1.getStopTime(), ts1.getSamplePeriod()),
						ts2.getStartTime() ).compareTo(eps) == -1
			) {
			// ts1 comes first: each channel holds ts1's samples followed by ts2's. The result
			// starts at ts1's start time, so an offset of ts2 within eps is not kept.
			double[][] concatSignals = new double[ts1.getNumberOfChannels()][];
			for (int i = 0; i < ts1.getNumberOfChannels(); i++) {
				double[] channelSamples =
						new double[ts1.getNumberOfSamples() + ts2.getNumberOfSamples()];
				System.arraycopy(ts1.getValuesOfChannel(i), 0, channelSamples,
						0, ts1.getNumberOfSamples());
				System.arraycopy(ts2.getValuesOfChannel(i), 0, channelSamples,
						ts1.getNumberOfSamples(), ts2.getNumberOfSamples());
				concatSignals[i] = channelSamples;
			}
			
			// return concatenated signals
			return new EquallySpacedTimeSeries(ts1.getStartTime(), ts1.getSamplePeriod(),
					concatSignals);
		}
		else if (ts1.getStartTime().after(ts2.getStartTime())
				&&
				TimeSpan.diff(
						TimeSpan.add(ts2.getStopTime(), ts2.getSamplePeriod()),
						ts1.getStartTime() ).compareTo(eps) == -1
			) {
			// Mirror case with ts2 first; the result starts at ts2's start time.
			double[][] concatSignals = new double[ts1.getNumberOfChannels()][];
			for (int i = 0; i < ts1.getNumberOfChannels(); i++) {
				double[] channelSamples =
						new double[ts2.getNumberOfSamples() + ts1.getNumberOfSamples()];
				System.arraycopy(ts2.getValuesOfChannel(i), 0, channelSamples,
						0, ts2.getNumberOfSamples());
				System.arraycopy(ts1.getValuesOfChannel(i), 0,channelSamples,
						ts2.getNumberOfSamples(), ts1.getNumberOfSamples());
				concatSignals[i] = channelSamples;
			}
			
			// return concatenated signals
			return new EquallySpacedTimeSeries(ts2.getStartTime(), ts2.getSamplePeriod(),
					concatSignals);
		}
		
		// input signals do not continuously overlap
		return null;
	}
	
	/**
	 * This method returns a portion of a time series. The position and number of samples of the
	 * trimmed time series is determined by a given time window (see {@link TimeWindow}).
	 * Note that the length of the time window is not required to match the length of the time span
	 * spanned by the provided time series.
	 * 
	 * @param	signal the input time series
	 * @param	timeWin the time window defining he position and length of the trimmed time series
	 * @return	the trimmed time series
	 * @throws	IllegalArgumentException if specified time window is <code>null</code>
	 * @throws	UnsupportedOperationException if the type of the time window is unknown
	 */
	public static EquallySpacedTimeSeries trim(EquallySpacedTimeSeries signal, TimeWindow timeWin)
			throws IllegalArgumentException, UnsupportedOperationException {
		
		// The window is checked before the signal, so a null window throws even when the signal is
		// null.
		if (timeWin == null)
			throw new IllegalArgumentException("No time window argument was given.");
		if (signal == null)
			return null;
		
		assert signal.getNumberOfSamples() > 0 :
			"Input time series contains not a single sample.";
		
		// Fractional position of the window start in sample periods from the first sample,
		// negative when the window starts earlier; e.g. signal start 10.0 s, period 0.5 s, window
		// start 11.2 s gives 2.4.
		double startIndex =
				timeWin.getStart().compareTo( signal.getStartTime() ) *
				TimeSpan.diff( timeWin.getStart(), signal.getStartTime() ).
				divide( signal.getSamplePeriod() );
		
		// Same for the window stop; a stop at 12.95 s with the numbers above gives 5.9.
		double stopIndex =
				timeWin.getStop().compareTo( signal.getStartTime() ) *
				TimeSpan.diff( timeWin.getStop(), signal.getStartTime() ).
				divide( signal.getSamplePeriod() );
		
		// start and stop are inclusive sample indices and may lie outside the signal. Partial
		// overlap is clipped by trim(signal, long, long), and no overlap returns null. A window
		// falling between two samples (2.4 to 2.8 gives start 3, stop 2) also returns null.
		long start;
		long stop;
		switch (timeWin.getType()) {
			// both ends of the window are included
			case START_STOP:
				// Rounding start up and stop down keeps only samples lying inside the window: 2.4
				// becomes 3 and 5.9 becomes 5.
				start = Math.round( Math.ceil(startIndex) );
				stop = Math.round( Math.floor(stopIndex) );
				break;
			// a sample exactly at the stop of the window is excluded
			case START_LENGTH:
				start = Math.round( Math.ceil(startIndex) );
				// When the stop lies exactly on a sample, that sample is left out: a stopIndex of
				// 6.0 gives stop 5.
				if (stopIndex == Math.floor(stopIndex))
					stop = Math.round( Math.floor(stopIndex) ) - 1;
				else
					stop = Math.round( Math.floor(stopIndex) );
				break;
			// a sample exactly at the start of the window is excluded
			case LENGTH_STOP:
				// When the start lies exactly on a sample, that sample is left out: a startIndex
				// of 3.0 gives start 4.
				if (startIndex == Math.ceil(startIndex))
					start =
						Math.round( Math.ceil(startIndex) ) + 1;
				else
					start =
						Math.round( Math.ceil(startIndex) );
				stop = Math.round( Math.floor(stopIndex) );
				break;
			// this case should actually be never reached!
			default:
				throw new UnsupportedOperationException("Unknown time window type!");
		}
		
		// 'timeWin' does not contain any data
		if (stop < 0 || start > signal.getNumberOfSamples()-1 || start > stop)
			return null;
		
		// extract all data that is contained in the time window
		return trim(signal, start, stop);
	}
	
	/**
	 * This method returns a portion of a time series. The position and number of samples of the
	 * trimmed time series is determined by a given start time and number of samples.
	 * 
	 * @param	signal the input time series
	 * @param	start the start of the trimmed time series
	 * @param	length the length of the trimmed time series
	 * @return	the trimmed time series
	 * @throws	IllegalArgumentException if specified '<code>length</code>' is smaller than 1, if
	 * 	'<code>start</code>' is <code>null</code>
	 */
	public static EquallySpacedTimeSeries trim(EquallySpacedTimeSeries signal, TimeMoment start,
			int length) throws IllegalArgumentException {
		
		// Arguments are validated before the null signal check, so bad arguments throw even
		// without a signal.
		if (length < 1)
			throw new IllegalArgumentException("A time series must contain at least one sample.");
		if (start == null)
			throw new IllegalArgumentException("No start time for the " +
					"trimmed time series was given.");
		if (signal == null)
			return null;
		
		// The start is rounded to the nearest sample, so a start between samples moves by up to
		// half a period. E.g. 1.6 periods after the first sample gives index 2, and length 3 then
		// requests indices 2 to 4.
		assert signal.getNumberOfSamples() > 0 :
			"Input time series contains not a single sample.";
		
		// determine the index of the start
		long startIndex = Math.round(
				start.compareTo( signal.getStartTime() ) *
				TimeSpan.diff( signal.getStartTime(), start ).
				divide( signal.getSamplePeriod() ) );
		
		// determine the index of the stop
		long stopIndex = startIndex + length -1;
		
		// the requested range does not contain any data
		if (stopIndex < 0 || startIndex > signal.getNumberOfSamples()-1)
			return null;
		
		// extract all data that is contained in the requested range
		return trim(signal, startIndex, stopIndex);
	}
	
	/**
	 * This method returns a portion of a time series. The position and number of samples of the
	 * trimmed time series is determined by specified start and stop indices.
	 * Indices outside of the provided time series are clipped to its boundaries.
	 * 
	 * @param	signal the input time series
	 * @param	start the index of the first sample of the trimmed time series
	 * @param	stop the index of the last sample of the trimmed time series
	 * @return	the trimmed time series
	 * @throws	IllegalArgumentException if '<code>start</code>' comes after '<code>stop</code>'
	 */
	public static EquallySpacedTimeSeries trim(EquallySpacedTimeSeries signal, long start,
			long stop) throws IllegalArgumentException {
		
		// The order check runs before the null check, so reversed indices throw even for a null
		// signal.
		if (start > stop)
			throw new IllegalArgumentException("The 'newStart' index must come before the 'newStop' index.");
		if (signal == null)
			return null;
		
		assert signal.getNumberOfSamples() > 0 :
			"Input time series contains not a single sample.";
		
		// make sure the indices are within the boundaries of the input signal
		long startIndex = Math.max(start, 0);
		// Precondition: the range overlaps the signal. The two overloads above return null before
		// calling here otherwise, because with stop below 0 the array length would be negative.
		long stopIndex = Math.min(stop, signal.getNumberOfSamples()-1);
		
		// A range covering the whole signal returns the input instance itself rather than a copy.
		if (startIndex == 0 && stopIndex == signal.getNumberOfSamples()-1)
			return signal;
		
		// extract all data that is contained in the time window
		double[][] resultSignal = new double[signal.getNumberOfChannels()][];
		// Every channel is copied over the same index range. The new start moves by startIndex
		// periods; e.g. start 10.0 s, period 0.5 s and index 3 give 11.5 s.
		for (int i = 0; i < signal.getNumberOfChannels(); i++) {
			
			// create the new sample value array for the current channel
			double[] channelSamples = new double[(int)(stopIndex - startIndex + 1)];
			
			// get only the samples for the current channel which occur within the start and stop
			// index of the time window
			System.arraycopy(
					signal.getValuesOfChannel(i), (int)startIndex,
					channelSamples, 0, channelSamples.length);
			resultSignal[i] = channelSamples;
		}
		
		// calculate actual start time of the new time series
		TimeMoment newStart = TimeSpan.add( signal.getStartTime(),
				TimeSpan.multiply(signal.getSamplePeriod(), startIndex) );
		
		// return result
		return new EquallySpacedTimeSeries(newStart, signal.getSamplePeriod(), resultSignal);
	}
	
	/**
	 * Extends a time series so that it covers the given range. The added samples are set to the
	 * arithmetic mean of their channel.
	 * 
	 * @param	signal the input time series
	 * @param	start the start of the padded time series
	 * @param	length the length of the padded time series
	 * @return	the padded time series
	 * @throws	IllegalArgumentException if '<code>length</code>' is smaller than 1 or
	 * 	'<code>start</code>' is <code>null</code>
	 */
	public static EquallySpacedTimeSeries pad(EquallySpacedTimeSeries signal, TimeMoment start,
			int length) throws IllegalArgumentException {
		
		// The channel means are computed before the other arguments are checked, so an overflow in
		// getArithmeticMean surfaces here as ArithmeticException.
		if (signal == null)
			return null;
		
		return pad(signal, start, length, signal.getArithmeticMeans());
	}
	
	/**
	 * Extends a time series so that it covers the given range. The added samples are set to the
	 * given value of their channel.
	 * 
	 * @param	signal the input time series
	 * @param	start the start of the padded time series
	 * @param	length the length of the padded time series
	 * @param	padValues the value of the added samples for each channel
	 * @return	the padded time series
	 * @throws	IllegalArgumentException if '<code>length</code>' is smaller than 1,
	 * 	'<code>start</code>' or '<code>padValues</code>' is <code>null</code>, or the number of
	 * 	padding values differs from the number of channels
	 */
	public static EquallySpacedTimeSeries pad(EquallySpacedTimeSeries signal, TimeMoment start,
			int length, double... padValues) throws IllegalArgumentException {
		
		// Unlike trim, a null signal returns null before the other arguments are checked.
		if (signal == null)
			return null;
		if (length < 1)
			throw new IllegalArgumentException("A time series must contain at least one sample.");
		if (start == null)
			throw new IllegalArgumentException("No start time for the " +
					"trimmed time series was given.");
		if (padValues == null)
			throw new IllegalArgumentException("No values were given " +
					"to initialize the padded samples");
		// One padding value is needed per channel, used in channel order.
		if (padValues.length != signal.getNumberOfChannels())
			throw new IllegalArgumentException("The number of " +
					"padding values from the number of channels contained in " +
					"the time series (" + padValues.length + " " + "and " +
					signal.getNumberOfChannels() + " channels).");
		assert signal.getNumberOfSamples() > 0 :
			"input time series contains not a single sample.";
		
		// determine the indices of the requested range relative to the input signal
		long startIndex = Math.round(
				start.compareTo( signal.getStartTime() ) *
				TimeSpan.diff( signal.getStartTime(), start ).
				divide( signal.getSamplePeriod() ) );
		// stopIndex is inclusive. If the requested range already lies within the signal, the input
		// instance itself is returned and nothing is cut away.
		long stopIndex = startIndex + length -1;
		
		// input signal already has the range of the specified time window
		if (startIndex >= 0 && stopIndex <= signal.getNumberOfSamples()-1)
			return signal;
		
		// extend the range so that it covers the input signal and the requested range
		startIndex = Math.min(startIndex, 0);
		// The result spans the union of the signal and the requested range, so startIndex is at
		// most 0 and its absolute value is the number of leading padded samples. E.g. 5 samples,
		// startIndex -2 and length 4 give -2..4: 7 samples with 2 leading and no trailing padding.
		stopIndex = Math.max(stopIndex, signal.getNumberOfSamples()-1);
		double[][] resultSignal = new double[signal.getNumberOfChannels()][];
		for (int i = 0; i < signal.getNumberOfChannels(); i++) {
			
			// create the new sample value array for the current channel
			double[] channelSamples =
					new double[(int)(stopIndex - startIndex + 1)];
			
			// initialize padded samples with given padding value
			Arrays.fill(channelSamples, 0, (int)Math.abs(startIndex), padValues[i]);
			// Trailing padding starts right after the copied samples; with no trailing padding the
			// range is empty and nothing is filled.
			Arrays.fill(channelSamples, (int)Math.abs(startIndex) +
					signal.getNumberOfSamples(), channelSamples.length, padValues[i]);
			
			// copy all samples of the current channel behind the leading padding
			System.arraycopy(
					signal.getValuesOfChannel(i), 0,
					channelSamples, (int)Math.abs(startIndex),
					signal.getNumberOfSamples());
			resultSignal[i] = channelSamples;
		}
		
		// calculate actual start time of the new time series
		TimeMoment newStartTime;
		// With startIndex -2 and a period of 0.5 s, the start moves back 1.0 s.
		if (startIndex > 0)
			newStartTime = TimeSpan.add( signal.getStartTime(),
					TimeSpan.multiply(signal.getSamplePeriod(), startIndex) );
		else if (startIndex < 0)
			newStartTime = TimeSpan.subtract( signal.getStartTime(),
					TimeSpan.multiply(signal.getSamplePeriod(), -startIndex) );
		else
			newStartTime = signal.getStartTime();
		
		// return result
		return new EquallySpacedTimeSeries(newStartTime, signal.getSamplePeriod(), resultSignal);
	}
	
	/**
	 * Returns a shifted version of the input signal.
	 * 
	 * @param	signal the input signal
	 * @param	offset the shift amount
	 * @return	the shifted version of the input signal
	 */
	public static EquallySpacedTimeSeries shift(EquallySpacedTimeSeries signal, double offset) {
		
		// array to hold result of the operation
		final double[][] buffer =
				new double[signal.getNumberOfChannels()][signal.getNumberOfSamples()];
		
		// perform operation
		for (int ch = 0; ch < signal.getNumberOfChannels(); ch++)
			for (int s = 0; s < signal.getNumberOfSamples(); s++)
				buffer[ch][s] = signal.getValueAtIndex(s, ch) + offset;
		
		// return result of the operation
		return new EquallySpacedTimeSeries(signal.getStartTime(),
				signal.getSamplePeriod(), buffer);
	}
	
	// - Instance variables ----------------------------------------------------------------------
	
	/** array of the samples for the different channels of the signal */
	private final double[][] sampleValues;
	
	/** point in time of the first sample of the signal */
	private final TimeMoment sampleStart;
	
	/** recording time period between each sample */
	private final TimeSpan samplePeriod;
	
	// - Constructor -----------------------------------------------------------------------------
	
	/**
	 * Creates a new trace. The number of samples is determined by the length of sample value
	 * array
	 * 
	 * @param	start the time moment of the first sample
	 * @param	period the time span between each sample
	 * @param	samples the sample values for each channel of the trace
	 * @throws	IllegalArgumentException
	 */
	public EquallySpacedTimeSeries(TimeMoment start, TimeSpan period, double[]... samples)
			throws IllegalArgumentException {
		
		// validate input
		if (start == null)
			throw new IllegalArgumentException("A time series must have a 'start time '.");
		if (period == null)
			throw new IllegalArgumentException("A time series must have a 'sample period'.");
		if (samples == null || samples.length < 1)
			throw new IllegalArgumentException(
					"The time series must contain at least one channel.");
		// Every channel must have as many samples as channel 0; this is why later code uses
		// channel 0's length for all channels.
		for (int i = 1; i < samples.length; i++)
			if (samples[i].length != samples[0].length)
				throw new IllegalArgumentException("Channel #0 and #" + i +
						" contain a different number of sample values (" +
						samples[0].length + " and " + samples[i].length + " samples).");
		// Checked after the equal-length loop, so a single length check covers every channel.
		if (samples[0].length < 1)
			throw new IllegalArgumentException(
					"The time series must contain at least one sample value.");
		
		// allocate arrays
		this.sampleValues = new double[samples.length][];
		this.sampleStart = start;
		this.samplePeriod = period;
		
		// store values
		for (int i = 0; i < samples.length; i++) {
			// The values are copied, so later changes to the caller's arrays do not reach this
			// series.
			double[] channelSamples = new double[samples[i].length];
			System.arraycopy(samples[i], 0, channelSamples, 0, samples[i].length);
			this.sampleValues[i] = channelSamples;
		}
	}
	
	/**
	 * Creates a new trace. The number of samples is determined by the length of sample value
	 * array.
	 * 
	 * @param	start the time moment of the first sample
	 * @param	period the time span between each sample
	 * @param	samples the sample values for each channel of the trace
	 * @throws	IllegalArgumentException
	 */
	public EquallySpacedTimeSeries(TimeMoment start, TimeSpan period, int[]... samples)
			throws IllegalArgumentException {
		
		// validate input
		if (start == null)
			throw new IllegalArgumentException("A time series must have a 'start time '.");
		if (period == null)
			throw new IllegalArgumentException("A time series must have a 'sample period'.");
		if (samples == null || samples.length < 1)
			throw new IllegalArgumentException(
					"The time series must contain at least one channel.");
		for (int i = 1; i < samples.length; i++)
			if (samples[i].length != samples[0].length)
				throw new IllegalArgumentException("Channel #0 and #" + i +
						" contain a different number of sample values (" +
						samples[0].length + " and " + samples[i].length + " samples).");
		if (samples[0].length < 1)
			throw new IllegalArgumentException(
					"The time series must contain at least one sample value.");
		
		// allocate arrays
		this.sampleValues = new double[samples.length][];
		this.sampleStart = start;
		this.samplePeriod = period;
		
		// store values
		for (int i = 0; i < samples.length; i++) {
			// int values widen to double exactly.
			double[] channelSamples = new double[samples[i].length];
			for (int j = 0; j < samples[i].length; j++)
				channelSamples[j] = samples[i][j];
			this.sampleValues[i] = channelSamples;
		}
	}
	
	// - Methods ---------------------------------------------------------------------------------

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder info = new StringBuilder();
		info.append( this.getClass().getSimpleName() ).append(": ");
		info.append( getStartTime() ).append(" to ");
		info.append( getStopTime() ).append(", ");
		info.append( getNumberOfSamples() ).append(" samples, ");
		info.append( getNumberOfChannels() ).append(" channels, T=");
		info.append( getSamplePeriod() );
		return info.toString();
	}
	
	/**
	 * @see de.melrorio.gipp.common.seis.TimeSeries#getNumberOfChannels()
	 */
	public int getNumberOfChannels() {
		assert sampleValues != null : "The time series does not contain any channels.";
		return sampleValues.length;
	}
	
	/**
	 * @see de.melrorio.gipp.common.seis.TimeSeries#getNumberOfSamples()
	 */
	public int getNumberOfSamples() {
		assert sampleValues != null : "The time series does not contain any channels.";
		assert sampleValues.length >= 1 :
			"The time series must contain at least one recording channel.";
		assert sampleValues[0] != null : "The first channel does not contain any samples.";
		// Channel 0's length stands for all channels, because the constructors enforce equal
		// lengths.
		return sampleValues[0].length;
	}
	
	/**
	 * @see de.melrorio.gipp.common.seis.TimeSeries#getStartTime()
	 */
	public TimeMoment getStartTime() {
		assert sampleStart != null : "The time series does not have a start time.";
		return sampleStart;
	}
	
	/**
	 * @see de.melrorio.gipp.common.seis.TimeSeries#getStopTime()
	 */
	public TimeMoment getStopTime() {
		
		assert sampleStart != null : "The time series does not have a start time.";
		assert samplePeriod != null : "The time series does not have a sampling period.";
		assert sampleValues != null : "The time series does not contain any channels.";
		assert sampleValues.length >= 1 :
			"The time series must contain at least one recording channel.";
		assert sampleValues[0].length >= 1 : "The time series must contain at least one sample.";
		
		// note: (the -1 is needed to avoid off-by-one error), example:
		// suppose, we have one sample (there should be at least one),
		// its time stamp is the same as starting time,
		// so the stop time is also the same as starting time
		if (sampleValues[0].length == 1)
			return sampleStart;
		else
			return TimeSpan.add( sampleStart,
					TimeSpan.multiply( samplePeriod, (sampleValues[0].length-1) ) );
	}
	
	/**
	 * Returns the recording time period between each sample.
	 * 
	 * @return	the time period between each sample
	 */
	public TimeSpan getSamplePeriod() {
		assert samplePeriod != null : "The time series does not have a sampling period.";
		return samplePeriod;
	}
	
	/**
	 * @see de.melrorio.gipp.common.seis.TimeSeries#getSampleAtIndex(int)
	 */
	public Sample getSampleAtIndex(int index) throws IndexOutOfBoundsException {
		
		assert sampleValues != null : "The time series does not contain any channels.";
		assert sampleValues.length >= 1 :
			"The time series must contain at least one recording channel.";
		
		// Checking against channel 0 is valid for every channel, since all have the same length.
		if (index < 0 || index >= sampleValues[0].length)
			throw new IndexOutOfBoundsException("There is no sample at index #" +
					index + " in the time series.");
		
		// A new array is built for each call, so changes to the returned Sample do not reach this
		// series.
		double[] samples = new double[getNumberOfChannels()];
			for (int i = 0; i < getNumberOfChannels(); i++)
				samples[i] = sampleValues[i][index];
		
		Sample result = new Sample(getTimeAtIndex(index), samples);
		
		return result;
	}
	
	/**
	 * Returns the recording time of the sample <code>index</code>.
	 * 
	 * @param	index the index of the sample in the signal
	 * @return	the recording time of the sample <code>index</code>
	 */
	public TimeMoment getTimeAtIndex(int index) {
		
		assert sampleStart != null : "The time series does not have a start time.";
		assert samplePeriod != null : "The time series does not have a sampling period.";
		
		// Any index is accepted, including ones outside the signal, and the time is extrapolated.
		// A negative index subtracts a positive multiple, e.g. -2 with a period of 0.5 s gives 1.0
		// s before the start.
		if (index >= 0)
			return TimeSpan.add( sampleStart,
					TimeSpan.multiply(samplePeriod, index) );
		else
			return TimeSpan.subtract( sampleStart,
					TimeSpan.multiply(samplePeriod, -index) );
	}
	
	/**
	 * Returns the sample value for the specified index of the specified channel.
	 * 
	 * @param	index the index of the sample
	 * @param	channel the channel
	 * @return	the value for the specified index of the specified channel
	 * @throws	IndexOutOfBoundsException if the specified index or channel do not exist
	 */
	public double getValueAtIndex(int index, int channel) throws IndexOutOfBoundsException {
		
		assert sampleValues != null : "The time series does not contain any channels.";
		assert sampleValues.length >= 1 :
			"The time series must contain at least one recording channel.";
		
		if (channel < 0 || channel >= sampleValues.length)
			throw new IndexOutOfBoundsException("The time series does " +
					"not contain a channel #" + channel);
		
		if (index < 0 || index >= sampleValues[0].length)
			throw new IndexOutOfBoundsException("There is no sample at index #" +
					index + " in the time series.");
		
		return sampleValues[channel][index];
	}
	
	/**
	 * Returns all sample values of the specified channel.
	 * 
	 * @param	channel the channel whose values should be returned
	 * @return	all sample values of the specified channel
	 * @throws	IndexOutOfBoundsException if channel does not exist
	 */
	public double[] getValuesOfChannel(int channel) throws IndexOutOfBoundsException {
		
		assert sampleValues != null : "The time series does not contain any channels.";
		assert sampleValues.length >= 1 :
			"The time series must contain at least one recording channel.";
		
		if (channel < 0 || channel >= sampleValues.length)
			throw new IndexOutOfBoundsException("The time series does " +
					"not contain a channel #" + channel);
		
		// This returns the internal array, not a copy; writes by the caller change this series.
		return sampleValues[channel];
	}
	
	/**
	 * Returns the arithmetical mean of all samples in contained in the specified recording
	 * channel of the time series.
	 * 
	 * @param	channel the channel
	 * @return	the arithmetical mean of all samples in the specified channel
	 */
	public double getArithmeticMean(int channel) throws IndexOutOfBoundsException {
		
		assert sampleValues != null : "The time series does not contain any channels.";
		assert sampleValues.length >= 1 :
			"The time series must contain at least one recording channel.";
		
		if (channel < 0 || channel >= sampleValues.length)
			throw new IndexOutOfBoundsException("The time series does " +
					"not contain a channel #" + channel);
		
		double sum = 0;
		// Throws ArithmeticException instead of letting the running sum grow past
		// Double.MAX_VALUE.
		for (double value : sampleValues[channel])
			if (sum > Double.MAX_VALUE-value)
				throw new ArithmeticException(
						"Number overflow while calculating arithmetic mean.");
			else
				sum += value;
		// The constructor guarantees at least one sample, so the division is never by zero.
		return sum / sampleValues[channel].length;
	}
	
	/**
	 * Returns the arithmetical means of all samples in contained in the different recording
	 * channels of the time series.
	 * 
	 * @return	an array of the arithmetical means of the different sensors of the station
	 */
	public double[] getArithmeticMeans() {
		
		assert sampleValues != null : "The time series does not contain any channels.";
		assert sampleValues.length >= 1 :
			"The time series must contain at least one recording channel.";
		
		// Means are returned in channel order; any channel may throw ArithmeticException on
		// overflow.
		double[] meanValues = new double[getNumberOfChannels()];
		for (int i = 0; i < getNumberOfChannels(); i++)
			meanValues[i] = getArithmeticMean(i);
		
		return meanValues;
	}
	
	/**
	 * Returns the quadratic mean of all samples in contained in the specified recording channel
	 * of the time series.
	 * 
	 * @param	channel the channel
	 * @return	the quadratic mean of all samples in the specified channel
	 */
	public double getQuadraticMean(int channel) throws IndexOutOfBoundsException {
		
		assert sampleValues != null : "The time series does not contain any channels.";
		assert sampleValues.length >= 1 :
			"The time series must contain at least one recording channel.";
		
		if (channel < 0 || channel >= sampleValues.length)
			throw new IndexOutOfBoundsException("The time series does " +
					"not contain a channel #" + channel);
		
		double sum = 0;
		// The squares are summed and the root of their mean is taken; e.g. values 3 and 4 give
		// sqrt((9+16)/2), about 3.54.
		for (double value : sampleValues[channel])
			if (sum > Double.MAX_VALUE-value*value)
				throw new ArithmeticException(
						"Number overflow while calculating quadratic mean.");
			else
				sum += value*value;
		return Math.sqrt(sum / sampleValues[channel].length);
	}
	
	/**
	 * Returns the quadratic means of all samples in contained in the different recording channels
	 * of the time series.
	 * 
	 * @return	an array of the quadratic means of the different sensors of the station
	 */
	public double[] getQuadraticMeans() {
		
		assert sampleValues != null : "The time series does not contain any channels.";
		assert sampleValues.length >= 1 :
			"The time series must contain at least one recording channel.";
		
		double[] meanValues = new double[getNumberOfChannels()];
		for (int i = 0; i < getNumberOfChannels(); i++)
			meanValues[i] = getQuadraticMean(i);
		
		return meanValues;
	}
}
