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
 * This time series resampling class simulates a clock running at a fixed sample rate. The input samples are copied in their order to an equally
 * sampled time series with the fixed sample period. The first input sample ever processed defines the start time of the clock, and every following
 * time series starts one sample period after the last sample of the previous output time series to stay aligned to the clock.
 *
 */
public class FixedClockResampler implements ResampleAlgorithm {

  // input and output buffers or null, if empty
  private List<Sample> inBuffer = null;
  private EquallySpacedTimeSeries outBuffer = null;

  // flag set if no more samples can be expected
  private boolean endOfTimeSeries = false;

  // sample period and sample time of the next sample
  private final TimeSpan samplePeriod;
  private TimeMoment nextStartTime;

  
  /**
   * Creates a new 'FixedClockResampler' instance with a sample period of 'period'.
   * 
   * @param period
   *          the sample period
   * @throws NullPointerException
   *           if the argument is null
   * @throws IllegalArgumentException
   *           if the argument equals 0
   */
  public FixedClockResampler(TimeSpan period) {
    if (period == null)
      throw new NullPointerException("Initialization of '" + FixedClockResampler.class.getSimpleName() + "' with a 'null' argument.");
    if (period.isZeroLength())
      throw new IllegalArgumentException("Initialization of '" + FixedClockResampler.class.getSimpleName() + "' with a target sample period of zero.");
    samplePeriod = period;
    nextStartTime = null;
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
    nextStartTime = null;
  }

 
  @Override
  public String toString() {
    StringBuilder info = new StringBuilder("fixed clock resampler");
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
   * Moves all samples from the internal queue of available samples to the output queue as an equally spaced time series aligned to the simulated
   * clock. The output time series replaces any previously stored output. This method returns silently, if no samples exist in the input queue.
   */
  @Override
  public void process() {

    // return silently, if no samples exist
    if (inBuffer == null || inBuffer.isEmpty())
      return;

    // copy the first sample time only once for all subsequent time series, to align them to the simulated clock
    if (nextStartTime == null)
      nextStartTime = inBuffer.get(0).getTime();

    // copy the input samples to equally spaced output samples
    int numberOfSamples = inBuffer.size();
    int numberOfChannels = inBuffer.get(0).getNumberOfChannels();
    double[][] values = new double[numberOfChannels][numberOfSamples];
    for (int i = 0; i < numberOfSamples; i++)
      for (int channel = 0; channel < numberOfChannels; channel++)
        values[channel][i] = inBuffer.get(i).getValue(channel);
    outBuffer = new EquallySpacedTimeSeries(nextStartTime, samplePeriod, values);

    nextStartTime = TimeSpan.add(outBuffer.getStopTime(), samplePeriod);

    // discard all processed input samples
    inBuffer.clear();

  }

}
