package de.melrorio.gipp.common.seis.resample;

import de.melrorio.gipp.common.math.Function;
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
 * This time series resampling class merges time series at arbitrary sample rates into time series of same uniform sample periods for further
 * processing. The input sample data values are interpolated using a windowed 'sinc' function with a Blackmann-Nuttall window. The window reaches
 * 'windowLength' times the sample period left and right from the time of interpolation.
 * 
 */
public class SincResampler implements ResampleAlgorithm {

  private static final int DEFAULT_TABLE_SIZE = 1024;

  // lookup table to avoid evaluation of the sinc function
  private final double[] lookUpTable;

  // input and output buffers or null, if empty
  private List<Sample> inBuffer;
  private EquallySpacedTimeSeries outBuffer;

  // sets the type of resampling boundaries
  private final boolean includeTransient;

  // sample period and sample time of the first sample in the output queue
  private final TimeSpan samplePeriod;
  private final int windowLength;
  private TimeMoment startTime;

  // flag set if no more samples can be expected
  private boolean endOfTimeSeries;

  
  /**
   * Creates a new 'SincResampler' instance with 'samplePeriod' the sample period of the new equally spaced time series and a window of
   * 'filterLength' times the sample period. The transient is not included.
   * 
   * @param samplePeriod
   *          the sample period of the output time series
   * @param filterLength
   *          the multiple of the sample period that defines the window
   * @throws NullPointerException
   *           if the sample period is null
   * @throws IllegalArgumentException
   *           if the sample period equals 0 or the filter length is not positive
   */
  public SincResampler(TimeSpan samplePeriod, int filterLength) {
    this(samplePeriod, filterLength, false, DEFAULT_TABLE_SIZE * filterLength);
  }

  
  /**
   * Creates a new 'SincResampler' instance with 'samplePeriod' the sample period of the new equally spaced time series. The last argument switches
   * between output data with reduced versus extended output boundaries. Without the transient, the first output sample will be at least
   * 'filterLength' times the sample period after the first input sample, and the output will stop 'filterLength' times the sample period before the
   * last input sample.
   * 
   * @param samplePeriod
   *          the sample period of the output time series
   * @param filterLength
   *          the multiple of the sample period that defines the window
   * @param includeTransient
   *          if 'true', the transient before the first output sample of an output time series and after the last output sample of an output time
   *          series are included, otherwise all boundaries are reduced to keep the timestamps of all output sample inside the boundaries of an
   *          input time series
   * @throws NullPointerException
   *           if the sample period is null
   * @throws IllegalArgumentException
   *           if the sample period equals 0 or the filter length is not positive
   */
  public SincResampler(TimeSpan samplePeriod, int filterLength, boolean includeTransient) {
    this(samplePeriod, filterLength, includeTransient, DEFAULT_TABLE_SIZE * filterLength);
  }

  
  /**
   * Creates a new 'SincResampler' instance with 'samplePeriod' the sample period of the new equally spaced time series, 'filterLength' the multiple
   * of the sample period that defines the Blackmann-Nuttall window and the given lookup table size for the normalized product of the
   * Blackmann-Nuttall window and sinc function.
   * 
   * @param samplePeriod
   *          the sample period of the output time series
   * @param filterLength
   *          the multiple of the sample period
   * @param includeTransient
   *          if 'true', the transients at the boundaries of the output time series are included
   * @param tableSize
   *          the size of the lookup table, or 0 to evaluate the functions directly
   * @throws NullPointerException
   *           if the argument is null
   * @throws IllegalArgumentException
   *           if the samplePeriod argument equals 0, if filterLength is not positive or if tableSize is negative
   */
  public SincResampler(TimeSpan samplePeriod, int filterLength, boolean includeTransient, int tableSize) {
    if (samplePeriod == null)
      throw new NullPointerException("Initialization of '" + SincResampler.class.getSimpleName() + "' with a 'null' argument.");
    if (samplePeriod.isZeroLength())
      throw new IllegalArgumentException("Initialization of '" + SincResampler.class.getSimpleName() + "' with a target sample period of zero.");
    if (filterLength <= 0)
      throw new IllegalArgumentException("Initialization of '" + SincResampler.class.getSimpleName() + "' with a negative or zero window length.");
    if (tableSize < 0)
      throw new IllegalArgumentException("Initialization of '" + SincResampler.class.getSimpleName() + "' with a negative lookup table size.");
    this.samplePeriod = samplePeriod;
    this.windowLength = filterLength;
    this.includeTransient = includeTransient;
    this.endOfTimeSeries = false;
    this.startTime = null;
    this.inBuffer = null;
    this.outBuffer = null;
    lookUpTable = new double[tableSize];
    prepareTable(samplePeriod, filterLength);
    reset();
  }

  
  /**
   * This method prepares the lookup table with values for the normalized product of the Blackmann-Nuttall window and sinc function.
   */
  protected void prepareTable(TimeSpan period, int filterLength) {
    assert (lookUpTable != null) : "Uninitialized lookup table!";
    for (int i = 0; i < lookUpTable.length; i++) {
      double deltaT = i * period.getSeconds() * filterLength / lookUpTable.length;
      double window = Function.blackmannNuttallWindow(deltaT, samplePeriod.getSeconds(), windowLength);
      double sinc = Function.sinc(deltaT, samplePeriod.getSeconds());
      lookUpTable[i] = window * sinc;
    }
  }

  
  /**
   * This method performs a linear interpolation on the lookup table of the normalized product of the Blackmann-Nuttall window and sinc function.
   */
  protected double lookupValue(double deltaT, double period, double filterLength) {
    double position = lookUpTable.length * Math.abs(deltaT) / (filterLength * period);
    double index = Math.floor(position);

    // return zero if the time position is outside the lookup table
    if (index >= lookUpTable.length - 1)
      return 0;

    // otherwise do a linear interpolation from the lookup table
    double y1 = lookUpTable[(int) index];
    double y2 = lookUpTable[(int) index + 1];
    double w = position - index;
    double y = y1 * (1 - w) + y2 * w;
    return y;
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
    return "windowed 'sinc' interpolation (sample period = " + samplePeriod + ", normalized Blackmann-Nuttall window of length = " + windowLength + ")";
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
   * This implementation computes each output sample as the sum of the input samples inside the window, weighted by the windowed 'sinc' function.
   */
  @Override
  public void process() {

    // return silently, if no samples exist
    if (inBuffer == null || inBuffer.isEmpty())
      return;

    // determine the sample time of the first sample to be interpolated (startTime keeps track of the last incomplete time series sample)
    // prepare for the left side transient of the sinc() function
    if (startTime == null) {

      // set the start time for processing the input stream, determined by the input sample time
      BigDecimal firstSampleCount;
      if (includeTransient)
        firstSampleCount = new BigDecimal(inBuffer.get(0).getTime().getBigCount());
      else
        firstSampleCount = new BigDecimal(TimeSpan.add(inBuffer.get(0).getTime(), samplePeriod.multiply(windowLength)).getBigCount());
      BigDecimal samplePeriodCount = new BigDecimal(samplePeriod.getBigCount());
      BigInteger startSampleCount = firstSampleCount.divide(samplePeriodCount, RoundingMode.CEILING).multiply(samplePeriodCount).toBigIntegerExact();
      startTime = new TimeMoment(startSampleCount);

    }

    // determine the last time sample until this queue of input samples can be resampled (time = stopTime - resampling window length).
    // prepare for the right side transient of the sinc() function
    TimeMoment stopTime = inBuffer.get(inBuffer.size() - 1).getTime();
    if (!endOfTimeSeries || !includeTransient)
      stopTime = TimeSpan.subtract(stopTime, samplePeriod.multiply(windowLength));

    int indexStart = 0;
    int indexStop = 0;

    // skip the resampling, if startTime is in the future (after the stopTime)
    if (startTime.beforeOrAt(stopTime)) {

      // calculate the number of samples in the desired interval
      int count = (int) Math.floor(TimeSpan.diff(stopTime, startTime).divide(samplePeriod)) + 1;
      double[][] y = new double[inBuffer.get(0).getNumberOfChannels()][count];
      double period = samplePeriod.getSeconds();

      // for each output sample the enclosing input samples are determined
      // and their channel values multiplied by the windowed sinc function are summed
      for (int j = 0; j < count; j++) {

        // time of the j-th sample, stop when passing the stop time
        TimeMoment timeJ = TimeSpan.add(startTime, samplePeriod.multiply(j));
        if (timeJ.after(stopTime))
          break;

        // determine the time window for the window function, start and stop indexes that end as close as possible to the borders of the window
        TimeMoment windowStart = TimeSpan.subtract(timeJ, samplePeriod.multiply(windowLength));
        TimeMoment windowStop = TimeSpan.add(timeJ, samplePeriod.multiply(windowLength));

        // this loop increases the 'indexStart' until timestamps of the current input sample 'i:=indexStart'
        // is just prior to the start of the time window or at the edge of the window
        for (int i = indexStart; i < inBuffer.size(); i++) {
          TimeMoment time = inBuffer.get(i).getTime();
          if (time.after(windowStart))
            break;
          indexStart = i;
        }

        // this loop increases the 'indexStop' until the timestamp of the input sample 'i:=indexStop'
        // is the last one before or at the stop of the time window
        for (int i = indexStop; i < inBuffer.size(); i++) {
          TimeMoment time = inBuffer.get(i).getTime();
          if (windowStop.before(time))
            break;
          indexStop = i;
        }

        // sum over all channels
        for (int channel = 0; channel < inBuffer.get(0).getNumberOfChannels(); channel++)

          // sum over all input samples in the enclosed window
          for (int i = indexStart; i <= indexStop; i++) {

            // get sample time relative to timeJ
            TimeMoment sampleTime = inBuffer.get(i).getTime();
            double sampleValue = inBuffer.get(i).getValue(channel);
            double deltaT;
            if (sampleTime.before(timeJ))
              deltaT = -1 * TimeSpan.diffAsDoubleValue(sampleTime, timeJ);
            else
              deltaT = TimeSpan.diffAsDoubleValue(sampleTime, timeJ);

            // use Blackmann-Nuttall window function of length 2.0*windowLength to sum the neighboring input sample values of each sample
            if (lookUpTable.length > 0)
              y[channel][j] += sampleValue * lookupValue(deltaT, period, windowLength);
            else {
              double window = Function.blackmannNuttallWindow(deltaT, period, windowLength);
              double sinc = Function.sinc(deltaT, period);
              y[channel][j] += sampleValue * window * sinc;
            }

          }

      }

      // concatenate this resampled channel to the incomplete previously resampled channel contents
      EquallySpacedTimeSeries result = new EquallySpacedTimeSeries(startTime, samplePeriod, y);
      outBuffer = EquallySpacedTimeSeries.concatenate(outBuffer, result);
      startTime = TimeSpan.add(outBuffer.getStopTime(), samplePeriod);

    }

    // discard all processed input sample, even if the output time series is empty
    if (endOfTimeSeries)
      inBuffer.clear();
    else
      inBuffer.subList(0, indexStart).clear();
  }

}
