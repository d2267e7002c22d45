package de.melrorio.gipp.tool.miniseed;

import de.melrorio.gipp.common.seis.miniseed.Record;
import de.melrorio.gipp.common.time.TimeMoment;

import java.util.regex.Pattern;

/** Individual cutout matching rules for a property.
 * 
 * A condition limits the section of the data stream that gets copied into the output files depending on the value 
 * of certain variables. If no condition is specified, the whole data set gets forwarded. Non-matching records will
 * be cut out of the stream.
 * 
 * @see MseedToMseed
 */
abstract class Condition {
  /**
   * Set by each subclass constructor. comply switches on it, so an unsupported key is only
   * detected when the first record is tested, and then as an AssertionError.
   */
  protected MseedToMseed.Key keyword;
  
  /** Method to test whether a given record complies with the condition.
   * 
   * @param record the record to compare
   * @return <code>true</code> if the record meets the condition rule; <code>false</code> otherwise
   */
  protected abstract boolean comply(Record record);
  
  /** Method to check for complete text match with a shell style regular expression.
   * 
   * The wildcards ? (any single char) and * (any number of chars) are interpreted.
   */
  protected static class MatchText extends Condition {
    private final Pattern pattern;
    
    protected MatchText(final MseedToMseed.Key headerField, final String simpleRegEx) {
      // Translates the shell pattern into a Java regex. The listed metacharacters are escaped, ?
      // becomes . and * becomes .*, and everything else is copied. For example 'BH*' becomes
      // 'BH.*' and 'A.B?' becomes 'A\.B.'.
      final StringBuilder buffer = new StringBuilder();
      for (final char c : simpleRegEx.toCharArray()) {
        switch (c) {
        // quote regexp characters that are relevant for posix shells
        case '^': /* pass through */
        case '(': /* pass through */
        case ')': /* pass through */
        case '[': /* pass through */
        case ']': /* pass through */
        case '{': /* pass through */
        case '}': /* pass through */
        case '$': /* pass through */
        case '.': /* pass through */
        case '+': /* pass through */
        case '\\':
          buffer.append('\\').append(c);
          break;
        
        // replace simple wildcards of posix shells by their regexp equivalents
        case '?':
          buffer.append(".");
          break;
        case '*':
          buffer.append(".*");
          break;
        
        default:
          buffer.append(c);
        }
      }
      
      keyword = headerField;
      // Pattern.compile throws PatternSyntaxException if the translated text is not a valid regex.
      pattern = Pattern.compile(buffer.toString());
    }
    
    @Override
    protected boolean comply(final Record record) {
      switch (keyword) {
      case STATION:
        // matches() requires the whole identifier to match, so 'BH' does not select 'BHZ'. 'BH*'
        // does.
        return pattern.matcher(record.getStationId()).matches();
      case CHANNEL:
        return pattern.matcher(record.getChannelId()).matches();
      case NETWORK:
        return pattern.matcher(record.getNetworkId()).matches();
      case LOCATION:
        return pattern.matcher(record.getLocationId()).matches();
      default:
        throw new AssertionError("Text matching is not implemented for the miniSEED header " + keyword + "!");
      }
    }
    
    @Override
    public String toString() {
      return keyword + " matches '" + pattern.toString() + "'";
    }
    
  }
  
  /** Method to check for "EQUAL TO" in roles comparing two numbers. */
  protected static class EqualNumber extends Condition {
    private final long value;
    
    protected EqualNumber(final MseedToMseed.Key headerField, final long testValue) {
      keyword = headerField;
      value = testValue;
    }
    
    @Override
    protected boolean comply(final Record record) {
      switch (keyword) {
      case RECORD_NUMBER:
        return record.getSequenceNumber() == value;
      case SAMPLE_RATE:
        // Rates are rounded to the nearest integer before comparing. 19.6 Hz counts as 20 and 0.4
        // Hz as 0, so fractional rates that round alike cannot be told apart.
        return Math.round(record.getSampleRate()) == value;
      case SAMPLE_PERIOD:
        return Math.round(record.getSamplePeriod()) == value;
      case TIMING_QUALITY:
        // Records without blockette 1001 carry no timing quality and never satisfy this test.
        if (record.hasBlockette(1001)) {
          return record.getTimingQualityValue() == value;
        }
        return false;
      default:
        throw new AssertionError("Equal comparison is not implemented for miniSEED header " + keyword + "!");
      }
    }
    
    @Override
    public String toString() {
      return keyword + " == '" + value + "'";
    }
  }
  
  /** Method to check for "SMALLER THAN" in roles comparing two numbers. */
  protected static class SmallerNumber extends Condition {
    private final long value;
    
    protected SmallerNumber(final MseedToMseed.Key headerField, final long testValue) {
      keyword = headerField;
      value = testValue;
    }
    
    @Override
    protected boolean comply(final Record record) {
      switch (keyword) {
      case RECORD_NUMBER:
        // The comparison is strict, so a record whose number equals value does not comply.
        return record.getSequenceNumber() < value;
      case SAMPLE_RATE:
        return Math.round(record.getSampleRate()) < value;
      case SAMPLE_PERIOD:
        return Math.round(record.getSamplePeriod()) < value;
      case TIMING_QUALITY:
        // As with equality, a record without blockette 1001 fails this test regardless of value.
        if (record.hasBlockette(1001)) {
          return record.getTimingQualityValue() < value;
        }
        return false;
      default:
        throw new AssertionError("Less than comparison is not implemented for miniSEED header "
            + keyword + "!");
      }
    }
    
    @Override
    public String toString() {
      return keyword + " < '" + value + "'";
    }
  }
  
  /** Method to check for "GREATER THAN" in roles comparing two numbers. */
  protected static class LargerNumber extends Condition {
    private final long value;
    
    protected LargerNumber(final MseedToMseed.Key headerField, final long testValue) {
      keyword = headerField;
      value = testValue;
    }
    
    @Override
    protected boolean comply(final Record record) {
      switch (keyword) {
      case RECORD_NUMBER:
        return record.getSequenceNumber() > value;
      case SAMPLE_RATE:
        return Math.round(record.getSampleRate()) > value;
      case SAMPLE_PERIOD:
        return Math.round(record.getSamplePeriod()) > value;
      case TIMING_QUALITY:
        if (record.hasBlockette(1001)) {
          return record.getTimingQualityValue() > value;
        }
        return false;
      default:
        throw new AssertionError("Larger than comparison is not implemented for miniSEED header "
            + keyword + "!");
      }
    }
    
    @Override
    public String toString() {
      return keyword + " > '" + value + "'";
    }
  }
  
  /** Method to check for "BEFORE" in roles comparing two points in time. */
  protected static class BeforeTime extends Condition {
    private final TimeMoment time;
    
    protected BeforeTime(final MseedToMseed.Key headerField, final TimeMoment time) {
      keyword = headerField;
      this.time = time;
    }
    
    @Override
    protected boolean comply(final Record record) {
      switch (keyword) {
      case START_TIME:
        // Strictly before, so a record starting exactly at time does not comply. BeforeOrAtTime
        // includes it.
        return record.getStartTime().before(time);
      case STOP_TIME:
        // Compares getStopTime rather than the start, so a record that starts before time but ends
        // after it does not comply.
        return record.getStopTime().before(time);
      default:
        throw new AssertionError("Comparison \"before time\" is not implemented for miniSEED header "
            + keyword + "!");
      }
    }
    
    @Override
    public String toString() {
      return keyword + " before " + time;
    }
  }
  
  /** Method to check for "BEFORE OR AT" in roles comparing two points in time. */
  protected static class BeforeOrAtTime extends Condition {
    private final TimeMoment time;
    
    protected BeforeOrAtTime(final MseedToMseed.Key headerField, final TimeMoment time) {
      keyword = headerField;
      this.time = time;
    }
    
    @Override
    protected boolean comply(final Record record) {
      switch (keyword) {
      case START_TIME:
        // The inclusive bound is built from before() plus equals(), so a start exactly at time
        // complies.
        return record.getStartTime().before(time) || record.getStartTime().equals(time);
      case STOP_TIME:
        return record.getStopTime().before(time) || record.getStopTime().equals(time);
      default:
        throw new AssertionError("Comparison \"before or at time\" is not implemented for miniSEED header "
            + keyword + "!");
      }
    }
    
    @Override
    public String toString() {
      return keyword + " before or at " + time;
    }
  }
  
  /** Method to check for "AFTER" in roles comparing two points in time. */
  protected static class AfterTime extends Condition {
    private final TimeMoment time;
    
    protected AfterTime(final MseedToMseed.Key headerField, final TimeMoment time) {
      keyword = headerField;
      this.time = time;
    }
    
    @Override
    protected boolean comply(final Record record) {
      switch (keyword) {
      case START_TIME:
        // Strictly after, so a record starting exactly at time does not comply. AfterOrAtTime
        // includes it.
        return record.getStartTime().after(time);
      case STOP_TIME:
        return record.getStopTime().after(time);
      default:
        throw new AssertionError("Time comparison \"after time\" is not implemented for miniSEED header "
            + keyword + "!");
      }
    }
    
    @Override
    public String toString() {
      return keyword + " after " + time;
    }
  }
  
  /** Method to check for "AFTER OR AT" in roles comparing two points in time. */
  protected static class AfterOrAtTime extends Condition {
    private final TimeMoment time;
    
    protected AfterOrAtTime(final MseedToMseed.Key headerField, final TimeMoment time) {
      keyword = headerField;
      this.time = time;
    }
    
    @Override
    protected boolean comply(final Record record) {
      switch (keyword) {
      case START_TIME:
        return record.getStartTime().after(time) || record.getStartTime().equals(time);
      case STOP_TIME:
        return record.getStopTime().after(time) || record.getStopTime().equals(time);
      default:
        throw new AssertionError("Time comparison \"after or at time\" is not implemented for miniSEED header "
            + keyword + "!");
      }
    }
    
    @Override
    public String toString() {
      return keyword + " after or at " + time;
    }
  }
  
}
