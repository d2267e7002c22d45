package de.melrorio.gipp.common.seis;

import de.melrorio.gipp.common.time.TimeMoment;

/**
 * A series of samples, each with a time stamp and one value per channel, in order of time.
 */
public interface TimeSeries {

    /** @return the number of channels of each sample */
    int getNumberOfChannels();

    /** @return the number of samples in this time series */
    int getNumberOfSamples();

    /** @return the time stamp of the first sample */
    TimeMoment getStartTime();

    /** @return the time stamp of the last sample */
    TimeMoment getStopTime();

    /**
     * @param index the index of the sample, beginning at 0
     * @return the sample at this index
     * @throws IndexOutOfBoundsException if there is no sample at this index
     */
    Sample getSampleAtIndex(int index) throws IndexOutOfBoundsException;

    /**
     * @param index the index of the sample, beginning at 0
     * @return the time stamp of the sample at this index
     * @throws IndexOutOfBoundsException if there is no sample at this index
     */
    TimeMoment getTimeAtIndex(int index) throws IndexOutOfBoundsException;

    /**
     * @param index the index of the sample, beginning at 0
     * @param channel the channel, beginning at 0
     * @return the value of the given channel of the sample at this index
     * @throws IndexOutOfBoundsException if there is no sample at this index
     */
    double getValueAtIndex(int index, int channel) throws IndexOutOfBoundsException;
}
