package de.melrorio.gipp.common.seis.resample;

import de.melrorio.gipp.common.seis.EquallySpacedTimeSeries;
import de.melrorio.gipp.common.seis.Sample;
import de.melrorio.gipp.common.seis.TimeSeries;
import de.melrorio.gipp.common.seis.UnevenlySpacedTimeSeries;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * This time series resampling class spreads input samples for continuous time series evenly between the first and last sample in time.
 * 
 */
public class SpreadEvenlyResampler implements ResampleAlgorithm {

  private List<Sample> inBuffer = null;
  private EquallySpacedTimeSeries outBuffer = null;
  private boolean endOfTimeSeries = false;

  
  /**
   * Creates a new 'SpreadEvenlyResampler' instance with the first output sample aligned to the first existing sample in the internal queue of
   * available unevenly spaced samples.
   */
  public SpreadEvenlyResampler() {
    reset();
  }

  
  /**
   * Resets this resampler, and previously stored samples are discarded.
   */
  @Override
  public void reset() {
    inBuffer = null;
    outBuffer = null;
    endOfTimeSeries = false;
  }

  
  @Override
  public String toString() {
    StringBuilder info = new StringBuilder("spread evenly resampler");
    if (inBuffer != null)
      info.append(", input buffer " + inBuffer.size() + " samples");
    if (outBuffer != null)
      info.append(", output buffer " + outBuffer.getNumberOfSamples() + " samples");
    return info.toString();
  }

  
  /**
   * Returns true, if this resampler has some data available for processing, or processed data is available.
   * 
   * @return true if data is available
   */
  @Override
  public boolean isReady() {
    return (inBuffer != null && inBuffer.size() > 0) || (outBuffer != null && outBuffer.getNumberOfSamples() > 0) || !endOfTimeSeries;
  }

  
  /**
   * Appends evenly spaced samples from the argument to the internal queue for processing.
   * 
   * @param timeSeries
   *          the time series or null if no more samples can be expected
   */
  @Override
  public void appendSamples(TimeSeries timeSeries) {
    if ((timeSeries == null) || (timeSeries.getNumberOfSamples() == 0))
      endOfTimeSeries = true;
    else {
      if (inBuffer == null)
        inBuffer = new ArrayList<Sample>(timeSeries.getNumberOfSamples());
      for (int i = 0; i < timeSeries.getNumberOfSamples(); i++)
        inBuffer.add(timeSeries.getSampleAtIndex(i));
    }
  }

  
  /**
   * Appends unevenly spaced samples from the argument to the internal queue for processing.
   * 
   * @param timeSeries
   *          the time series or null if no more samples can be expected
   */
  @Override
  public void appendSamples(UnevenlySpacedTimeSeries timeSeries) {
    if ((timeSeries == null) || (timeSeries.getNumberOfSamples() == 0))
      endOfTimeSeries = true;
    else {
      if (inBuffer == null)
        inBuffer = new ArrayList<Sample>(timeSeries.getAllSamples());
      else
        inBuffer.addAll(timeSeries.getAllSamples());
    }
  }

  
  /**
   * Returns all samples from the internal queue of processed samples and clears the queue.
   * 
   * @return the processed time series or null, if no processed data is available
   */
  @Override
  public EquallySpacedTimeSeries getProcessedSamples() {
    EquallySpacedTimeSeries result = outBuffer;
    outBuffer = null;
    return result;
  }

  
  /**
   * Moves all samples from the internal queue of available samples to the output queue as an equally spaced time series. The samples are copied
   * without regard for sample times except for the extremes, which are divided into an evenly spaced time series. This method returns silently, if
   * no samples exist in the input queue.<br>
   * <br>
   * <i>Note that time series with discontinuities may lead to different total sample periods, and hence time series with heavily delayed samples
   * may have a too small sample period and the following time series a too big.</i>
   */
  @Override
  public void process() {

    // return silently, if no samples exist
    if (inBuffer == null || inBuffer.isEmpty())
      return;

    // get the timestamps of the first and last sample and the resulting sample period
    TimeMoment startTime = inBuffer.get(0).getTime();
    TimeMoment stopTime = inBuffer.get(inBuffer.size() - 1).getTime();
    TimeSpan samplePeriod = TimeSpan.divide(TimeSpan.diff(stopTime, startTime), inBuffer.size() - 1);

    // copy the time series
    int numberOfSamples = inBuffer.size();
    int numberOfChannels = inBuffer.get(0).getNumberOfChannels();
    double[][] values = new double[numberOfChannels][numberOfSamples];
    for (int i = 0; i < numberOfSamples; i++)
      for (int channel = 0; channel < numberOfChannels; channel++)
        values[channel][i] = inBuffer.get(i).getValue(channel);
    outBuffer = new EquallySpacedTimeSeries(startTime, samplePeriod, values);

    // discard all processed input samples
    inBuffer.clear();

  }

}
