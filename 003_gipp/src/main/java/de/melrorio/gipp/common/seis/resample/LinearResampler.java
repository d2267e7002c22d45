package de.melrorio.gipp.common.seis.resample;

import de.melrorio.gipp.common.seis.EquallySpacedTimeSeries;
import de.melrorio.gipp.common.seis.Sample;
import de.melrorio.gipp.common.seis.TimeSeries;
import de.melrorio.gipp.common.seis.UnevenlySpacedTimeSeries;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * This time series resampler uses a simple linear interpolation between known data points. The time series is aligned to the sample period with
 * output samples obtained from interpolating input samples from the queue.
 *
 */
public class LinearResampler implements ResampleAlgorithm {

  // input and output buffers or null, if empty
  private List<Sample> inBuffer;
  private EquallySpacedTimeSeries outBuffer;

  // sample period and sample time of the first sample in the output queue
  private final TimeSpan samplePeriod;
  private TimeMoment startTime;

  // flag set if no more samples can be expected
  private boolean endOfTimeSeries;

  
  /**
   * Create a new 'LinearResampler' instance with output sample times aligned to multiples of 'samplePeriod'.
   * 
   * @param samplePeriod
   *          the sample period
   * @throws NullPointerException
   *           if the argument is null
   * @throws IllegalArgumentException
   *           if the argument equals 0
   */
  public LinearResampler(TimeSpan samplePeriod) {
    if (samplePeriod == null)
      throw new NullPointerException("Initialization of '" + LinearResampler.class.getSimpleName() + "' with a 'null' argument.");
    if (samplePeriod.isZeroLength())
      throw new IllegalArgumentException("Initialization  of '" + LinearResampler.class.getSimpleName() + "' with a target sample period of zero.");
    this.samplePeriod = samplePeriod;
    inBuffer = null;
    outBuffer = null;
    startTime = null;
    endOfTimeSeries = false;
    reset();
  }

  
  /**
   * Resets this resampler, and previously stored samples are discarded.
   */
  @Override
  public void reset() {
    inBuffer = null;
    outBuffer = null;
    startTime = null;
    endOfTimeSeries = false;
  }

  
  @Override
  public String toString() {
    return "linear interpolation (sample period = " + samplePeriod + ")";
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
   * Merges all possible input samples from the internal queue with output samples from the internal queue and removes the consumed input samples
   * from the queue. The interpolated output samples are concatenated to the previously stored incomplete time series, if possible.<br>
   * <br>
   * This implementation turns input samples into output samples as soon as two input samples that enclose the time of the output samples are
   * available.
   */
  @Override
  public void process() {

    // return silently, if no samples exist
    if (inBuffer == null || inBuffer.isEmpty())
      return;

    // determine the sample time of the first sample to be interpolated
    if (startTime == null) {
      BigDecimal sampleCount = new BigDecimal(inBuffer.get(0).getTime().getBigCount());
      BigDecimal periodCount = new BigDecimal(samplePeriod.getBigCount());
      BigInteger startCount = sampleCount.divide(periodCount, RoundingMode.CEILING).multiply(periodCount).toBigIntegerExact();
      startTime = new TimeMoment(startCount);
    }
    TimeMoment stopTime = inBuffer.get(inBuffer.size() - 1).getTime();

    // skip the interpolation, if startTime is in the future (after the stopTime = timestamp of the last sample in the queue)
    int index = 0;
    if (startTime.beforeOrAt(stopTime)) {

      // calculate the number of samples in the desired interval
      int count = (int) Math.floor(TimeSpan.diff(stopTime, startTime).divide(samplePeriod)) + 1;
      double[][] y = new double[inBuffer.get(0).getNumberOfChannels()][count];

      // for each output sample the two enclosing input sample are determined
      // and their neighboring channel values are interpolated to create the value of the output sample
      for (int j = 0; j < count; j++) {

        // time of the j-th sample
        TimeMoment timeJ = TimeSpan.add(startTime, samplePeriod.multiply(j));
        assert (stopTime.afterOrAt(timeJ)) : "Must not interpolate past the last input sample";

        // this loop increases the the 'index' until timestamps of input sample i:=index and i:=index+1
        // are enclosing the timestamp 'timeJ' of the output channel
        for (int i = index; i < inBuffer.size(); i++) {
          TimeMoment time = inBuffer.get(i).getTime();
          if (time.after(timeJ))
            break;
          index = i;
        }

        // copy values if time matches any input sample time, and interpolate otherwise
        if (timeJ.equals(inBuffer.get(index).getTime())) {
          for (int channel = 0; channel < inBuffer.get(0).getNumberOfChannels(); channel++)
            y[channel][j] = inBuffer.get(index).getValue(channel);
        } else {
          for (int channel = 0; channel < inBuffer.get(0).getNumberOfChannels(); channel++)
            y[channel][j] = inBuffer.get(index).getValue(channel)
                + (inBuffer.get(index + 1).getValue(channel) - inBuffer.get(index).getValue(channel)) * TimeSpan.divide(
                    TimeSpan.diff(timeJ, inBuffer.get(index).getTime()), TimeSpan.diff(inBuffer.get(index + 1).getTime(), inBuffer.get(index).getTime()));
        }

      }

      // concatenate this interpolated channel to the incomplete previously interpolated channel contents
      outBuffer = EquallySpacedTimeSeries.concatenate(outBuffer, new EquallySpacedTimeSeries(startTime, samplePeriod, y));
      startTime = TimeSpan.add(outBuffer.getStopTime(), samplePeriod);

    }

    // discard all processed input sample, even if the output time series is empty
    if (endOfTimeSeries)
      inBuffer.clear();
    else
      inBuffer.subList(0, index).clear();
  }

}
