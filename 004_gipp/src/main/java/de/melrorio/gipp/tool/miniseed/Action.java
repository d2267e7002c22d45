package de.melrorio.gipp.tool.miniseed;

import de.melrorio.gipp.common.seis.miniseed.Record;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

/** Individual change procedures for a property.
 * 
 * An action changes one property to a specific data object. Different kinds of action exist for different value
 * types or operations.
 * 
 * @see MseedToMseed
 */
abstract class Action {
  
  /** Applies the change to the given record.
   * 
   * @param record the record to modify
   * @return <code>true</code> if the record was processed
   */
  protected abstract boolean execute(Record record);
  
  /** Resets a specific text header field to the default value. */
  protected static class Reset extends Action {
    private final MseedToMseed.Key headerField;
    
    protected Reset(final MseedToMseed.Key header) {
      headerField = header;
    }
    
    @Override
    protected boolean execute(final Record record) throws UnsupportedOperationException {
      // Text identifiers are reset to an empty string. Any key other than the four identifiers and
      // timing quality throws, so only those may be given to this action.
      switch (headerField) {
      case STATION:
        record.setStationId("");
        break;
      case CHANNEL:
        record.setChannelId("");
        break;
      case NETWORK:
        record.setNetworkId("");
        break;
      case LOCATION:
        record.setLocationId("");
        break;
      case TIMING_QUALITY:
        // Without blockette 1001 there is no timing quality to reset. The record is left as is but
        // is still reported as processed.
        if (record.hasBlockette(1001) == true) {
          record.setTimingQualityValue((byte) 0);
        }
        break;
      default:
        throw new UnsupportedOperationException("Resetting the miniSEED header '" + headerField
            + "' is not implemented!");
      }
      
      return true;
    }
    
    @Override
    public String toString() {
      return headerField + " := <empty string>";
    }
    
  }
  
  /** Method to set a header value to the data value. */
  protected static class SetText extends Action {
    private final MseedToMseed.Key headerField;
    
    private final String value;
    
    protected SetText(final MseedToMseed.Key headerField, final String newValue) {
      this.headerField = headerField;
      value = newValue;
    }
    
    @Override
    protected boolean execute(final Record record) throws IllegalArgumentException, UnsupportedOperationException {
      switch (headerField) {
      case STATION:
        record.setStationId(value);
        break;
      case CHANNEL:
        record.setChannelId(value);
        break;
      case NETWORK:
        record.setNetworkId(value);
        break;
      case LOCATION:
        record.setLocationId(value);
        break;
      default:
        throw new UnsupportedOperationException("Resetting the miniSEED header " + headerField
            + " is not implemented!");
      }
      
      return true;
    }
    
    @Override
    public String toString() {
      return headerField + " := '" + value + "'";
    }
    
  }
  
  /** Adds or subtracts time span to the record start time. */
  protected static class ShiftTime extends Action {
    private final TimeSpan offset;
    
    private final int scalar;
    
    protected ShiftTime(final int direction, final TimeSpan shift) {
      scalar = direction;
      offset = shift;
    }
    
    @Override
    protected boolean execute(final Record record) {
      final TimeMoment oldTime = record.getStartTime();
      final TimeMoment newTime;
      
      // The sign of direction picks adding or subtracting, and its magnitude scales the span.
      // Direction -3 with a one-second shift moves the start back by three seconds, and 0 leaves
      // it unchanged.
      if (scalar < 0) {
        newTime = TimeSpan.subtract(oldTime, offset.multiply(Math.abs(scalar)));
      } else {
        newTime = TimeSpan.add(oldTime, offset.multiply(Math.abs(scalar)));
      }
      
      record.setStartTime(newTime);
      
      return true;
    }
    
    @Override
    public String toString() {
      if (scalar < 0) {
        return "Subtracting " + offset.multiply(Math.abs(scalar)).getApproximateString() + " from the start time";
      }
      return "Adding " + offset.multiply(Math.abs(scalar)).getApproximateString() + " to the start time";
    }
    
  }
  
  /** Corrects the seconds part of the start time for some EDRs running buggy firmware. */
  protected static class FixEdrStartTime extends Action {
    
    static TimeMoment fixEdrFirmwareBug(final TimeMoment time) {
      // affected start times end in "900"; they are advanced by one tick
      final String MICROSECOND_ERROR_PATTERN = "900";
      
      // Only times whose ISO text ends in the pattern are moved by one tick. All others come back
      // unchanged.
      if (time.toIsoString().endsWith(MICROSECOND_ERROR_PATTERN) == true) {
        return time.add(TimeSpan.TICK);
      }
      return time;
    }
    
    @Override
    protected boolean execute(final Record record) {
      final TimeMoment buggyTime = record.getStartTime();
      // This assert runs only with assertions enabled. Otherwise a null start time reaches
      // fixEdrFirmwareBug and fails at toIsoString.
      assert buggyTime != null : "Could not read the start time of record " + record;
      
      final TimeMoment fixedTime = fixEdrFirmwareBug(buggyTime);
      assert fixedTime != null : "Could not determine the new start time.";
      
      record.setStartTime(fixedTime);
      
      return true;
    }
    
    @Override
    public String toString() {
      return "Correcting erroneous start time of some EDRs due to firmware bug.";
    }
    
  }
  
  /** Modifies the start time if it looks like it was affected by a GPS week number rollover (adds one GPS epoch)
   * or by an integer overflow in the EDL (subtracts a fixed correction).
   */
  protected static class FixGpsEpoch extends Action {
    
    /**
     * Start times later than this moment are taken as overflowed and have
     * EDL_INT_OVERFLOW_CORRECTION subtracted.
     */
    static final TimeMoment EDL_INT_OVERFLOW_START_TIME = new TimeMoment.Builder().year(2031).month(1).day(1)
        .build();
    
    /** Time span subtracted from start times after {@link #EDL_INT_OVERFLOW_START_TIME}. */
    static final TimeSpan EDL_INT_OVERFLOW_CORRECTION = TimeSpan.SECOND.multiply(3.88961152E08);
    
    /** Point in time 512 weeks (half a GPS epoch) before the present; earlier start times get shifted. */
    static final TimeMoment HALF_GPS_EPOCH_BEFORE_PRESENT = TimeMoment.now().subtract(TimeSpan.WEEK.multiply(512D));
    
    /**
     * HALF_GPS_EPOCH_BEFORE_PRESENT is computed once from the clock when the class loads, so the
     * threshold stays fixed for the whole run. The overflow check is tried first, so a time gets
     * at most one correction. Times between the two thresholds are returned unchanged.
     */
    static TimeMoment correctTime(final TimeMoment buggyTime) {
      final TimeMoment fixedTime;
      
      if (buggyTime.after(EDL_INT_OVERFLOW_START_TIME) == true) {
        fixedTime = buggyTime.subtract(EDL_INT_OVERFLOW_CORRECTION);
        
      } else if (buggyTime.before(HALF_GPS_EPOCH_BEFORE_PRESENT) == true) {
        // Adds one full GPS epoch to start times older than half an epoch before the present.
        fixedTime = (buggyTime.add(TimeSpan.GPS_EPOCH));
        
      } else {
        fixedTime = buggyTime;
      }
      
      return fixedTime;
    }
    
    @Override
    protected boolean execute(final Record record) {
      final TimeMoment buggyTime = record.getStartTime();
      assert buggyTime != null : "Could not read the start time of record " + record;
      
      final TimeMoment fixedTime = correctTime(buggyTime);
      assert fixedTime != null : "Could not determine the new start time.";
      
      record.setStartTime(fixedTime);
      
      return true;
    }
    
    @Override
    public String toString() {
      return "Correcting for wrong GPS epoch caused by week number rollover error.";
    }
    
  }
  
  /** Method to store a new timing quality value. */
  protected static class SetTimingQuality extends Action {
    private final byte quality;
    
    protected SetTimingQuality(final byte quality) {
      this.quality = quality;
    }
    
    @Override
    protected boolean execute(final Record record) {
      record.setTimingQualityValue(quality);
      return true;
    }
    
    @Override
    public String toString() {
      return "timing quality := " + quality;
    }
    
  }

}
