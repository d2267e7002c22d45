package de.melrorio.gipp.common.seis.resample;

import de.melrorio.gipp.common.seis.EquallySpacedTimeSeries;
import de.melrorio.gipp.common.seis.TimeSeries;
import de.melrorio.gipp.common.seis.UnevenlySpacedTimeSeries;

/**
 * A resampler turns time series with arbitrary sample times into an equally spaced time series. Samples are
 * appended to an internal queue, processed, and the processed samples are taken out again.
 *
 */
public interface ResampleAlgorithm {

  /**
   * Resets this resampler, and previously stored samples are discarded.
   */
  void reset();

  /**
   * Returns true, if this resampler has some data available for processing, or processed data is available.
   * 
   * @return true if data is available
   */
  boolean isReady();

  /**
   * Appends evenly spaced samples from the argument to the internal queue for processing.
   * 
   * @param timeSeries
   *          the time series or null if no more samples can be expected
   */
  void appendSamples(TimeSeries timeSeries);

  /**
   * Appends unevenly spaced samples from the argument to the internal queue for processing.
   * 
   * @param timeSeries
   *          the time series or null if no more samples can be expected
   */
  void appendSamples(UnevenlySpacedTimeSeries timeSeries);

  /**
   * Returns all samples from the internal queue of processed samples and clears the queue.
   * 
   * @return the processed time series or null, if no processed data is available
   */
  EquallySpacedTimeSeries getProcessedSamples();

  /**
   * Turns the queued input samples into output samples, as far as possible.
   */
  void process();
}
