package de.melrorio.gipp.common.seis;

import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for samples of an unevenly spaced time series. Each sample consists of a timestamp and
 * a vector of sensor values.
 * 
 */
public class UnevenlySpacedTimeSeries implements TimeSeries {

	/**
	 * The samples stored in this container. Always sorted by timestamp.
	 */
	private final List<Sample> dataPoints;


	/**
	 * Concatenate two time series. No average or interpolation is done. Simply all samples from
	 * the first time series and then all samples of the second time series are appended. Order in
	 * time is maintained.
	 */
	public static UnevenlySpacedTimeSeries concatenate(UnevenlySpacedTimeSeries left, UnevenlySpacedTimeSeries right) {
		//
		// Sanity checks on the input.
		// Note: a null time series is valid and ignored.
		//
		if ((left != null) && (right == null)) {
			// The input instance itself is returned, not a copy.
			return left;
		} else if ((left == null) && (right != null)) {
			return right;
		} else if ((left == null) && (right == null)) {
			return null;
		}
		// The constructors refuse empty input, so these only fail for a series built some other
		// way.
		assert left.getNumberOfSamples() > 0 : "left time series contains not a single sample.";
		assert right.getNumberOfSamples() > 0 : "right time series contains not a single sample.";
		// The number of channels must match, because getNumberOfChannels reads only the first
		// sample.
		if (left.getNumberOfChannels() != right.getNumberOfChannels()) {
			throw new IllegalArgumentException("Cannot concatenate time series with different number of channels (" +
							left.getNumberOfChannels() +
							" and " +
							right.getNumberOfChannels() +
							" channels).");
		}
		//
		// Since the input is valid, we can perform the actual computations.
		//
		if (left.getStopTime().before(right.getStartTime())) {
			// The combined list goes through the constructor again, so ordering and channel count
			// are checked once more.
			List<Sample> combined = new ArrayList<>(left.getNumberOfSamples() + right.getNumberOfSamples());
			combined.addAll(left.dataPoints);
			combined.addAll(right.dataPoints);
			return new UnevenlySpacedTimeSeries(combined);
		} else if (right.getStopTime().before(left.getStartTime())) {
			List<Sample> combined = new ArrayList<>(left.getNumberOfSamples() + right.getNumberOfSamples());
			combined.addAll(right.dataPoints);
			combined.addAll(left.dataPoints);
			return new UnevenlySpacedTimeSeries(combined);
		} else {
			/*
			 * Since both time series are not empty, there is some overlap, or one is the duration of the other, or
			 * somehow close together. Either way: no concatenation output is generated.
			 */
			return null;
		}
	}

	/**
	 * Shift a time series by the given offset, in seconds.
	 * Note: Shifting something by a non-multiple of the sample rate does not make sense.
	 * 
	 * @param timeSeries
	 * 		The time series to be shifted.
	 * @param offset
	 * 		The time offset by which the time series is to be shifted relative to the wall clock time.
	 * 		A positive value delays the time series while a negative value forwards the time series.
	 * @return
	 * 		A new time series, built from the shifted source time series.
	 */
	public static UnevenlySpacedTimeSeries shift(UnevenlySpacedTimeSeries timeSeries, double offset) {
		ArrayList<Sample> newDataPoints = new ArrayList<>(timeSeries.getNumberOfSamples());
		TimeSpan span = new TimeSpan.Builder().addSeconds(offset).build();
		for (Sample s : timeSeries.getAllSamples()) {
			TimeMoment time = (offset < 0) ? TimeSpan.subtract(s.getTime(), span) : TimeSpan.add(s.getTime(), span);
			newDataPoints.add(new Sample(time, s.getAllValues()));
		}
		// The constructor rechecks the order of the shifted samples and throws if they are no
		// longer strictly ascending.
		return new UnevenlySpacedTimeSeries(newDataPoints);
	}


	/**
	 * Create a time series container. The samples must be already sorted at ascending timestamps. Each sample must have
	 * the same number of channels. Otherwise, the initialization will be refused.
	 * 
	 * @param samples
	 *            The samples for which the time series shall be initialized.
	 */
	public UnevenlySpacedTimeSeries(Sample... samples) {
		if (samples == null) {
			throw new IllegalArgumentException("Initialization with a 'null' argument.");
		} else if (samples.length == 0) {
			throw new IllegalArgumentException("Initialization with an empty array of samples.");
		}
		dataPoints = new ArrayList<>(samples.length);
		int channels = samples[0].getNumberOfChannels();
		// The first sample must also lie after this initial moment.
		TimeMoment lastSampleTime = new TimeMoment();
		for (int i = 0; i < samples.length; i++) {
			Sample value = samples[i];
			// Check if the point has the same number of dimensions as the previous point.
			if (channels != value.getNumberOfChannels()) {
				throw new IllegalArgumentException("Samples with a different number of channels cannot be added to the same time series.");
			}
			// Check if the time points are in the correct order, i.e., each next point is after the previous one.
			if (!lastSampleTime.before(value.getTime())) {
				throw new IllegalArgumentException("Samples were not measured at successive points in time.");
			}
			// Here i always equals the current size, so this appends. The list is new, but the
			// Sample objects are shared with the caller.
			dataPoints.add(i, value);
			lastSampleTime = value.getTime();
		}
	}

	/**
	 * Create a time series container. The samples must be already sorted at ascending timestamps. Each sample must have
	 * the same number of channels. Otherwise, the initialization will be refused.
	 * 
	 * @param samples
	 *            The samples for which the time series shall be initialized.
	 * @throws IllegalArgumentException
	 *             when the time series is not well formed.
	 */
	public UnevenlySpacedTimeSeries(List<Sample> samples) throws IllegalArgumentException {
		if (samples == null) {
			throw new IllegalArgumentException("Initialization with a 'null' argument.");
		} else if (samples.size() == 0) {
			throw new IllegalArgumentException("Initialization with an empty list of samples.");
		}
		dataPoints = new ArrayList<>(samples.size());
		int channels = samples.get(0).getNumberOfChannels();
		TimeMoment lastSampleTime = new TimeMoment();
		for (int i = 0; i < samples.size(); i++) {
			Sample value = samples.get(i);
			// Check if the point has the same number of dimensions as the previous point.
			if (channels != value.getNumberOfChannels()) {
				throw new IllegalArgumentException("Samples with a different number of channels cannot be added to the same time series.");
			}
			// Check if the sampleTime points are in the correct order, i.e., each next point is after the previous one.
			if (!lastSampleTime.before(value.getTime())) {
				throw new IllegalArgumentException("Samples were not measured at successive points in time.");
			}
			// Copying into a new list means later changes to the caller's list do not affect this
			// series.
			dataPoints.add(i, value);
			lastSampleTime = value.getTime();
		}
	}

	/**
	 * Create a time series container from another time series. Samples must be already sorted at ascending timestamps.
	 * Each sample must have the same number of channels. Otherwise, the initialization will be refused.
	 *
	 * @param timeSeries
	 *            The time series for which the time series shall be initialized.
	 * @throws IllegalArgumentException
	 *             when the time series is not well formed.
	 */
	public UnevenlySpacedTimeSeries(TimeSeries timeSeries) throws IllegalArgumentException {
		if (timeSeries == null) {
			throw new IllegalArgumentException("Initialization with a 'null' argument.");
		} else if (timeSeries.getNumberOfSamples() == 0) {
			throw new IllegalArgumentException("Initialization with an empty time series.");
		}
		dataPoints = new ArrayList<>(timeSeries.getNumberOfSamples());
		TimeMoment lastSampleTime = new TimeMoment();
		for (int i = 0; i < timeSeries.getNumberOfSamples(); i++) {
			Sample sample = timeSeries.getSampleAtIndex(i);
			// Check if the point has the same number of dimensions as the previous point.
			if (timeSeries.getNumberOfChannels() != sample.getNumberOfChannels()) {
				throw new IllegalArgumentException("Samples with a different number of channels cannot be added to the same time series.");
			}
			// Check if the sampleTime points are in the correct order, i.e., each next point is after the previous one.
			if (!lastSampleTime.before(sample.getTime())) {
				throw new IllegalArgumentException("Samples were not measured at successive points in time.");
			}
			dataPoints.add(i, sample);
			lastSampleTime = sample.getTime();
		}
	}

	/**
	 * A text version of the time series, for debugging.
	 *
     */
	@Override
	public String toString() {
		// This needs at least one sample, which every constructor guarantees.
		StringBuilder info = new StringBuilder();
		info.append(this.getClass().getSimpleName()).append(": ");
		info.append(getStartTime()).append(" to ");
		info.append(getStopTime()).append(", ");
		info.append(getNumberOfSamples()).append(" samples, ");
		info.append(getNumberOfChannels()).append(" channels");
		return info.toString();
	}

	@Override
	public int getNumberOfChannels() {
		assert dataPoints != null : "The trace does not contain any samples.";
		assert dataPoints.size() >= 1 : "The trace must contain at least one sample.";
		// Only the first sample is read; the constructors make every sample's channel count match
		// it.
		return dataPoints.get(0).getNumberOfChannels();
	}

	@Override
	public int getNumberOfSamples() {
		assert dataPoints != null : "The trace does not contain any samples.";
		return dataPoints.size();
	}

	@Override
	public TimeMoment getStartTime() {
		assert dataPoints != null : "The trace does not contain any samples.";
		assert dataPoints.size() >= 1 : "The trace must contain at least one sample.";
		return dataPoints.get(0).getTime();
	}

	@Override
	public TimeMoment getStopTime() {
		assert dataPoints != null : "The trace does not contain any samples.";
		assert dataPoints.size() >= 1 : "The trace must contain at least one sample.";
		// With a single sample, the start and stop times are the same moment.
		if (dataPoints.size() == 1) {
			return getStartTime();
		} else {
			return dataPoints.get(dataPoints.size() - 1).getTime();
		}
	}

	@Override
	public Sample getSampleAtIndex(final int index) throws IndexOutOfBoundsException {
		assert dataPoints != null : "The trace does not contain any samples.";
		assert dataPoints.size() >= 1 : "The trace must contain at least one sample.";
		return dataPoints.get(index);
	}

	@Override
	public TimeMoment getTimeAtIndex(int index) throws IndexOutOfBoundsException {
		assert dataPoints != null : "The trace does not contain any samples.";
		assert dataPoints.size() >= 1 : "The trace must contain at least one sample.";
		return dataPoints.get(index).getTime();
	}

	@Override
	public double getValueAtIndex(int index, int channel) throws IndexOutOfBoundsException {
		assert dataPoints != null : "The trace does not contain any samples.";
		assert dataPoints.size() >= 1 : "The trace must contain at least one sample.";
		return dataPoints.get(index).getValue(channel);
	}

	/**
	 * The internal list itself is returned. The sort and channel rules hold only while callers
	 * leave it unchanged.
	 */
	public List<Sample> getAllSamples() {
		return dataPoints;
	}

	@Override
	public double[] getValuesOfChannel(int channel) throws IndexOutOfBoundsException {
		assert dataPoints != null : "The trace does not contain any samples.";
		assert dataPoints.size() >= 1 : "The trace must contain at least one sample.";
		// Holds one value per sample, in ascending time order.
		double[] result = new double[dataPoints.size()];
		for (int i = 0; i < dataPoints.size(); i++) {
			result[i] = dataPoints.get(i).getValue(channel);
		}
		return result;
	}
}
