package de.melrorio.gipp.common.seis;

import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds at least one sample, all with the same number of channels and with strictly increasing
 * time stamps. All three constructors enforce these rules, and the accessors below rely on them.
 */
public class UnevenlySpacedTimeSeries implements TimeSeries {

    private final List<Sample> dataPoints;


    /**
     * Concatenates two time series to a single time series object.
     * <p>
     * Note that the two traces must not overlap in time. However, either parameters
     * may be null if only one trace exists.
     *
     * @param left the left part of the concatenation
     * @param right the right part of the concatenation
     * @return a single time series object containing both input time series, or null if both are null or if the
     *          two time series overlap in time
     * @throws IllegalArgumentException in case both traces are not null, but have a different number of channels
     */
    public static UnevenlySpacedTimeSeries concatenate(UnevenlySpacedTimeSeries left, UnevenlySpacedTimeSeries right) {
        // With only one side given, that same instance is returned as it is, without building a
        // new series.
        if (left != null && right == null) {
            return left;
        }
        else if (left == null && right != null) {
            return right;
        }
        else if (left == null && right == null) {
            return null;
        }

        // These checks run only when assertions are enabled. The constructors already reject empty
        // series, so they hold for any instance built here.
        assert left.getNumberOfSamples() > 0 : "left time series contains not a single sample.";
        assert right.getNumberOfSamples() > 0 : "right time series contains not a single sample.";

        if (left.getNumberOfChannels() != right.getNumberOfChannels()) {
            throw new IllegalArgumentException("Cannot concatenate time series with different number of channels (" +
                    left.getNumberOfChannels() + " and " + right.getNumberOfChannels() + " channels).");
        }

        // The comparison is strict, so a left series whose last sample is at the same moment as
        // the right series' first sample counts as overlapping and yields null.
        if (left.getStopTime().before(right.getStartTime())) {
            List<Sample> combined = new ArrayList<Sample>(left.getNumberOfSamples() + right.getNumberOfSamples());
            combined.addAll(left.dataPoints);
            combined.addAll(right.dataPoints);
            // The constructor checks the combined list again for channel count and strictly
            // increasing times.
            return new UnevenlySpacedTimeSeries(combined);
        }
        else if (right.getStopTime().before(left.getStartTime())) {
            List<Sample> combined = new ArrayList<Sample>(left.getNumberOfSamples() + right.getNumberOfSamples());
            combined.addAll(right.dataPoints);
            combined.addAll(left.dataPoints);
            return new UnevenlySpacedTimeSeries(combined);
        }
        else {
            // the two time series overlap in time
            return null;
        }
    }


    /**
     * Shifts the time stamps of all samples by the given amount of seconds.
     * <p>
     * The parameter <i>offset</i> must be the number of seconds to be added to each time stamps of the samples in the
     * given time series. A positive number moves the samples to the future, a negative number moves them to the past.
     *
     * @param series the time series to be shifted
     * @param offset the number of seconds to be added to the time stamps of the time series samples
     * @return the given time series with all time stamps being shifted by the given number of seconds
     */
    public static UnevenlySpacedTimeSeries shift(UnevenlySpacedTimeSeries series, double offset) {
        // Builds a new series from shifted samples. The constructor re-checks their order, which a
        // uniform offset keeps unchanged.
        ArrayList<Sample> newDataPoints = new ArrayList<Sample>(series.getNumberOfSamples());
        final TimeSpan span = new TimeSpan.Builder().addSeconds(offset).build();
        for (Sample s : series.getAllSamples()) {
            final TimeMoment time = (offset < 0) ? TimeSpan.subtract(s.getTime(), span) : TimeSpan.add(s.getTime(), span);
            newDataPoints.add(new Sample(time, s.getAllValues()));
        }
        return new UnevenlySpacedTimeSeries(newDataPoints);
    }


    /**
     * Creates an unevenly spaced time series from a list of unevenly spaced time samples.
     * <p>
     * This constructor creates a time series only consisting of that very specific set of samples given.
     * <p>
     * A given list of samples must not be empty, contain at least one sample and should contain samples of the same
     * number of channels (it is not possible to add and extract channels from samples in another step).
     *
     * @param samples a variable number of samples
     * @throws IllegalArgumentException if 'null' is given or the array is empty, or if the samples contain a different
     *          number of channels
     */
    public UnevenlySpacedTimeSeries(Sample... samples) {
        if (samples == null)
            throw new IllegalArgumentException("Initialization with a 'null' argument.");
        if (samples.length == 0)
            throw new IllegalArgumentException("Initialization with an empty array of samples.");

        this.dataPoints = new ArrayList<Sample>(samples.length);
        int channels = samples[0].getNumberOfChannels();

        // The first sample must also lie strictly after this default-constructed moment, or
        // construction fails.
        TimeMoment lastSampleTime = new TimeMoment();

        for (int i=0; i<samples.length; i++) {
            Sample value = samples[i];
            if (channels != value.getNumberOfChannels())
                throw new IllegalArgumentException(
                        "Samples with a different number of channels cannot be added to the same time series.");
            // Times must strictly increase, so two samples with the same time stamp are rejected
            // just like out-of-order ones.
            if (!lastSampleTime.before(value.getTime()))
                throw new IllegalArgumentException("Samples were not measured at successive points in time.");

            // Here i always equals the current list size, so this simply appends.
            this.dataPoints.add(i, value);
            lastSampleTime = value.getTime();
        }
    }


    /**
     * Creates an unevenly spaced time series from a list of unevenly spaced time samples.
     * <p>
     * This constructor creates a time series only consisting of that very specific set of samples given.
     * <p>
     * A given list of samples must not be empty, contain at least one sample and should contain samples of the same
     * number of channels (it is not possible to add and extract channels from samples in another step).
     *
     * @param samples the samples of the time series, in chronological order
     * @throws IllegalArgumentException if 'null' or an empty list is given, if the samples contain a different number
     *          of channels or if they are not in successive points in time
     */
    public UnevenlySpacedTimeSeries(List<Sample> samples) throws IllegalArgumentException {
        if (samples == null)
            throw new IllegalArgumentException("Initialization with a 'null' argument.");
        if (samples.size() == 0)
            throw new IllegalArgumentException("Initialization with an empty list of samples.");

        this.dataPoints = new ArrayList<Sample>(samples.size());
        // The first sample sets the channel count that every other sample must match.
        int channels = samples.get(0).getNumberOfChannels();

        TimeMoment lastSampleTime = new TimeMoment();

        for (int i=0; i<samples.size(); i++) {
            Sample value = samples.get(i);
            if (channels != value.getNumberOfChannels())
                throw new IllegalArgumentException(
                        "Samples with a different number of channels cannot be added to the same time series.");
            if (!lastSampleTime.before(value.getTime()))
                throw new IllegalArgumentException("Samples were not measured at successive points in time.");

            this.dataPoints.add(i, value);
            lastSampleTime = value.getTime();
        }
    }


    /**
     * Creates an unevenly spaced time series from an existing time series.
     *
     * @param timeSeries an existing time series to create a copy of
     * @throws IllegalArgumentException in case 'null' or an empty time series is given, or if its samples contain a
     *          different number of channels or are not in successive points in time
     */
    public UnevenlySpacedTimeSeries(TimeSeries timeSeries) throws IllegalArgumentException {
        if (timeSeries == null)
            throw new IllegalArgumentException("Initialization with a 'null' argument.");
        if (timeSeries.getNumberOfSamples() == 0)
            throw new IllegalArgumentException("Initialization with an empty time series.");

        this.dataPoints = new ArrayList<Sample>(timeSeries.getNumberOfSamples());
        TimeMoment lastSampleTime = new TimeMoment();

        for (int i=0; i<timeSeries.getNumberOfSamples(); i++) {
            Sample sample = timeSeries.getSampleAtIndex(i);
            // The reference channel count comes from the source series itself, not from its first
            // sample.
            if (timeSeries.getNumberOfChannels() != sample.getNumberOfChannels())
                throw new IllegalArgumentException(
                        "Samples with a different number of channels cannot be added to the same time series.");
            if (!lastSampleTime.before(sample.getTime()))
                throw new IllegalArgumentException("Samples were not measured at successive points in time.");

            this.dataPoints.add(i, sample);
            lastSampleTime = sample.getTime();
        }
    }


    /**
     * Gets a String with some information of the time series.
     * <p>
     * This method returns a string representing this object, however, the string is just some kind of subjective
     * simplification. There are no guarantees or rules about the correctness of the String or it's formatting.
     *
     * @return a string representation of this object for debugging or logging purposes of this object or the data
     */
    @Override
    public String toString() {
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


    /**
     * Returns the time of the last sample of this trace.
     * <p>
     * In case this trace only contains a single sample, the sample time of this sample is returned.
     * <p>
     * In other words, this method returns the latest time stamp o feither the last sample included in this trace, or
     * returns the time stamp of the only sample included in the trace (for traces of size 1).
     *
     * @return the time stamp of the last sample in this trace
     */
    @Override
    public TimeMoment getStopTime() {
        assert dataPoints != null : "The trace does not contain any samples.";
        assert dataPoints.size() >= 1 : "The trace must contain at least one sample.";
        // With a single sample, start and stop are the same moment.
        if (dataPoints.size() == 1) {
            return getStartTime();
        }
        return dataPoints.get(dataPoints.size() - 1).getTime();
    }


    @Override
    public Sample getSampleAtIndex(int index) throws IndexOutOfBoundsException {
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
     * Returns the list of all samples contained in the time series.
     *
     * @return a list of samples of this time series
     */
    public List<Sample> getAllSamples() {
        // Returns the backing list itself. Changes made through it are not checked against the
        // ordering or channel rules.
        return dataPoints;
    }


    /**
     * Returns the values of the given channel for all samples of this time series.
     *
     * @param channel the channel to read the values from
     * @return an array with one value per sample
     */
    public double[] getValuesOfChannel(int channel) throws IndexOutOfBoundsException {
        assert dataPoints != null : "The trace does not contain any samples.";
        assert dataPoints.size() >= 1 : "The trace must contain at least one sample.";
        // One entry per sample, in time order. An invalid channel fails in Sample.getValue.
        double[] result = new double[dataPoints.size()];
        for (int i=0; i<dataPoints.size(); i++) {
            result[i] = dataPoints.get(i).getValue(channel);
        }
        return result;
    }

}
