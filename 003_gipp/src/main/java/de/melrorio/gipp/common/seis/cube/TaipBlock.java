package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.geo.LatLonPoint;
import de.melrorio.gipp.common.string.StringUtils;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.io.DataInput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.regex.Pattern;

/**
 * Info block holding Trimble TAIP messages, from which time, position and CSAC data are retrieved on demand.
 */
public class TaipBlock extends InfoBlock   {
   
   private static final long serialVersionUID = 2L;
   
   /** The duration of one CSAC clock tick. */
   private static final TimeSpan CSAC_TICK = TimeSpan.SECOND.divide(57600.0D);
   
   /**
    * The match is non-greedy, so each pattern stops at the first '<' after its tag. DOTALL lets a
    * message span line breaks.
    */
   private static final Pattern RTM_PATTERN = Pattern.compile(">RTM.*?<", Pattern.DOTALL);
   private static final Pattern ATM_PATTERN = Pattern.compile(">ATM.*?<", Pattern.DOTALL);
   private static final Pattern RPV_PATTERN = Pattern.compile(">RPV.*?<", Pattern.DOTALL);
   private static final Pattern XPV_PATTERN = Pattern.compile(">XPV.*?<", Pattern.DOTALL);
   private static final Pattern APV_PATTERN = Pattern.compile(">APV.*?<", Pattern.DOTALL);
   
   
   // content (attributes 1 .. n)
   private transient String gpsTime;
   /**
    * All parsed fields are transient. They start as null after deserialisation, so the first
    * getter call parses the message again.
    */
   private transient Integer gpsLeapSecondCount;

   private transient LatLonPoint cubePosition;
   private transient Double cubeElevation;
   private transient Boolean isFresh;           
   private transient Integer satellitesUsed;
   private transient String timeSource;
   private transient Double cubeTemperature;

   private transient Long secondCount;
   private transient Short csacMode;
   private transient Byte csacStatus;
   private transient Short csacAlarm;
   private transient TimeSpan csacPpsShift;
   
   
   /**
    * Create an empty block. The GPS related content of the object is set by reading binary data.
    * 
    * @see #read(ByteBuffer)
    */
   public TaipBlock() {
      super();
      
      // (re)init to null
      this.cubePosition = null;
      this.cubeElevation = null;
      this.satellitesUsed = null;
      this.cubeTemperature = null;
     
      this.secondCount = null;
      this.csacMode = null;
      this.csacStatus = null;
      this.csacAlarm = null;
      this.csacPpsShift = null;
   }
   
   /**
    * Construct a GPS info block from a Trimble message.
    * 
    * @param message The complete Trimble message.
    */
   protected TaipBlock(String message) {
      // Only stores the message. Nothing is parsed until a getter asks.
      super(message);
      
      this.cubePosition = null;
      this.cubeElevation = null;
      this.satellitesUsed = null;
      this.cubeTemperature = null;
      
      this.secondCount = null;
      this.csacMode = null;
      this.csacStatus = null;
      this.csacAlarm = null;
      this.csacPpsShift = null;
   }
   
   
   /**
    * Check, if we can make sure a given message really is a trimble message. If no checksum is present, if
    * fulfills the length and start/end requirement of output TAIP messages.
    * 
    * @param msg The String that we want to check (should be a complete message).
    * @throws NumberFormatException If the actual checksum could not be retrieved.
    */
   protected static boolean verifyTrimbleMessage(String msg) {
      // fairly basic checks first
      if (msg == null) return false;
      // Anything of five characters or fewer is rejected, so a bare '>' plus a three-letter tag
      // plus '<' with no data fails.
      if (msg.length() <= 5) return false;
      if (!(msg.startsWith(">"))) return false;
      if (!(msg.endsWith("<"))) return false;
      
      // determine position of checksum, return if we can't compute it
      final int checkPos = msg.indexOf(";*");      
      // Without a ';*' marker, the shape checks above are the only test.
      if (checkPos == -1) return true;
      
      // okay, compute actual checksum
      byte actual = 0x00;
      // XOR over every character from the leading '>' through the '*' inclusive, using only the
      // low byte of each char.
      for (int i = 0; i < (checkPos + 2); i++) actual ^= ((byte) (msg.charAt(i) & 0xFF));
      
      
      // retrieve expected checksum
      final byte expected = Byte.parseByte(msg.substring(checkPos + 2, checkPos + 4), 16);
      
      // compare actual with expected checksum
      return (actual == expected);
   }
   
   /**
    * Parses the first of XPV, RPV and APV that is present and passes its checksum. A message that
    * is found but fails the checksum falls through to the next type. A parse error clears that
    * type's fields and throws.
    */
   private void parsePositionMessage() throws IntegrityException {
      
      
      String msg = null;
      
      // try XPV first (temperature, lat/lon and height)
      if ((msg = this.getContent(XPV_PATTERN)) != null) {
         if (verifyTrimbleMessage(msg)) {
            // ahem, can we convert to lat/lon?
            try {
               final double temp = Double.parseDouble(msg.substring(4, 9));
               // Fixed columns: latitude is chars 9-16 scaled by 1e5, so "+5238000" gives 52.38.
               final double lat = Double.parseDouble(msg.substring(9, 17)) / 100000.0D;
               final double lon = Double.parseDouble(msg.substring(17, 26)) / 100000.0D;
               final double height = Double.parseDouble(msg.substring(26, 32));
               // Char 32 is skipped. The age digit sits at index 33.
               final int age = Integer.parseInt(msg.substring(33, 34));
               
               this.cubeTemperature = temp;
              this.cubePosition = new LatLonPoint(lat, lon);
              
               this.cubeElevation = height;
               
               // Age digit: 2 is fresh, 1 is stale, 0 or any other value leaves freshness unknown
               // (null).
               switch (age) {
                  case 0: // no info
                     this.isFresh = null;
                     break;
                     
                  case 1: // stale (loss of fix)
                     this.isFresh = Boolean.FALSE;
                     break;
                     
                  case 2: // fresh
                     this.isFresh = Boolean.TRUE;
                     break;
                     
                  default: // will probably never happen
                     this.isFresh = null;
                     break;
               }
                           
            } catch (NumberFormatException e) {
               this.cubePosition = null;
               this.cubeElevation = null;
               this.isFresh = null;
               this.cubeTemperature = null;
               
               // Fields are cleared before throwing, so cubePosition is null and the next getter
               // call tries again instead of returning half-parsed data.
               throw new IntegrityException("Could not parse TAIP message '" + msg + "'!");
            }
            
            
            return;
         }
      }
      
      
      // no luck with XPV - try RPV next, no height info but still lat/lon
      if ((msg = this.getContent(RPV_PATTERN)) != null) {
         if (verifyTrimbleMessage(msg)) {
            // ahem, can we convert to lat/lon?
            try {
               final double lat = Double.parseDouble(msg.substring(9, 17)) / 100000.0D;
               final double lon = Double.parseDouble(msg.substring(17, 26)) / 100000.0D;
               final int age = Integer.parseInt(msg.substring(33, 34));
               
               // RPV carries no height or temperature. Those fields keep whatever they held.
               this.cubePosition = new LatLonPoint(lat, lon);
               
               switch (age) {
                  case 0: // no info
                     this.isFresh = null;
                     break;
                     
                  case 1: // stale (loss of fix)
                     this.isFresh = Boolean.FALSE;
                     break;
                     
                  case 2: // fresh
                     this.isFresh = Boolean.TRUE;
                     break;
                     
                  default: // will probably never happen
                     this.isFresh = null;
                     break;
               }
                           
            } catch (NumberFormatException e) {
               this.cubePosition = null;
               this.isFresh = null;
               
               throw new IntegrityException("Could not parse TAIP message '" + msg + "'!");
            }
            
            
            return;
         }
      }
      
      
      // no luck with XPV and RPV - try APV last, no height info OR lat/lon, only internal clock and CSAC info
      if ((msg = this.getContent(APV_PATTERN)) != null) {
         if (verifyTrimbleMessage(msg)) {
            // okay, get CSAC data
            try {
               // APV columns: ten-digit second count, four hex digits of mode, one status digit,
               // four hex digits of alarm, five-digit tick shift.
               final long count = Long.parseLong(msg.substring(4, 14));
               final short mode = (short) Integer.parseInt(msg.substring(14, 18), 16);
               final byte status = Byte.parseByte(msg.substring(18, 19));
               final short alarm = (short) Integer.parseInt(msg.substring(19, 23), 16);
               final int shift = Integer.parseInt(msg.substring(23, 28));
               
               
               // cubePosition is not set here. With only APV present, every getter keyed on it
               // parses again on each call.
               this.secondCount = count;
               this.csacMode = mode;
               this.csacStatus = status;
               this.csacAlarm = alarm;
               // One tick is 1/57600 s, so a shift of 576 gives 10 ms.
               this.csacPpsShift = CSAC_TICK.multiply(shift);
               
               this.isFresh = Boolean.TRUE;
                           
            } catch (NumberFormatException e) {
               this.isFresh = null;
               
               this.secondCount = null;
               this.csacMode = null;
               this.csacStatus = null;
               this.csacAlarm = null;
               this.csacPpsShift = null;
               
               throw new IntegrityException("Could not parse TAIP message '" + msg + "'!");
            }
            
            
            // note: we aren't interested in the solution status
            return;
         }
      }
      
      
      // nothing found
      this.isFresh = null;
      this.cubePosition = null;
      this.cubeElevation = null;
      this.cubeTemperature = null;
      
      this.secondCount = null;
      this.csacMode = null;
      this.csacStatus = null;
      this.csacAlarm = null;
      this.csacPpsShift = null;
      
      throw new IntegrityException("Could not find \"position/velocity solution\" in TAIP message!");
   }
   
   /**
    * Tries RTM before ATM, with the same fall-through when a checksum fails. Parse errors clear
    * the time fields and throw.
    */
   private void parseTimeMessage() throws IntegrityException {
      String msg = null;
      
      
      // try RTM first (time, fix type and number of satellites)
      if ((msg = this.getContent(RTM_PATTERN)) != null) {
         if (verifyTrimbleMessage(msg)) {
            try {
               final int hour = Integer.parseInt(msg.substring(4, 6));
               final int minute = Integer.parseInt(msg.substring(6, 8));
               final int second = Integer.parseInt(msg.substring(8, 10));               
               // Chars 10-12 are skipped. The day starts at index 13.
               final int day = Integer.parseInt(msg.substring(13, 15));
               final int month = Integer.parseInt(msg.substring(15, 17));
               final int year = Integer.parseInt(msg.substring(17, 21));
               // Offset is chars 21-22, fix type char 23, satellite count chars 24-25, UTC flag
               // char 26.
               final int offset = Integer.parseInt(msg.substring(21, 23));
               final int gpsFix = Integer.parseInt(msg.substring(23, 24));
               final int satCount = Integer.parseInt(msg.substring(24, 26));
               final int utcFlag = Integer.parseInt(msg.substring(26, 27));
                              
               // The offset is added to the seconds only when the UTC flag is 1. Otherwise the
               // time is taken as given.
               if (utcFlag == 1) this.gpsTime = buildGpsDateTimeString(year, month, day, hour, minute, second, offset);
               else this.gpsTime = buildGpsDateTimeString(year, month, day, hour, minute, second, 0);
               
               // Stored whether or not it was applied to the time string.
               this.gpsLeapSecondCount = offset;
               this.satellitesUsed = satCount;
                              
               // decode fix type
               switch (gpsFix) {
                  case 0:
                     this.timeSource = "2D-GPS";
                     break;
                     
                  case 1:
                     this.timeSource = "3D-GPS";
                     break;
                     
                  case 2:
                     this.timeSource = "2D-DGPS";
                     break;
                     
                  case 3:
                     this.timeSource = "3D-DGPS";
                     break;
                     
                  case 6:
                     this.timeSource = "DR";
                     break;
                     
                  case 8:
                     this.timeSource = "degraded-DR";
                     break;
                     
                  default:
                     this.timeSource = "unknown";
                     break;
               } // switch
                
                           
            } catch (NumberFormatException e) {
               this.gpsTime = null;
               this.gpsLeapSecondCount = null;
               this.satellitesUsed = null;
               this.timeSource = null;
               
               throw new IntegrityException("Could not parse TAIP message '" + msg + "'!");
            }
            
            
            return;
         }
      }
      
      
      // no luck with RTM - try ATM last, no time source or number of satellites
      if ((msg = this.getContent(ATM_PATTERN)) != null) {
         if (verifyTrimbleMessage(msg)) {
            // ahem, can we construct a time string?
            try {
               final int hour = Integer.parseInt(msg.substring(4, 6));
               final int minute = Integer.parseInt(msg.substring(6, 8));
               final int second = Integer.parseInt(msg.substring(8, 10));               
               final int day = Integer.parseInt(msg.substring(13, 15));
               final int month = Integer.parseInt(msg.substring(15, 17));
               final int year = Integer.parseInt(msg.substring(17, 21));
               final int offset = Integer.parseInt(msg.substring(21, 23));
               final int utcFlag = Integer.parseInt(msg.substring(26, 27));
                              
               if (utcFlag == 1) this.gpsTime = buildGpsDateTimeString(year, month, day, hour, minute, second, offset);
               else this.gpsTime = buildGpsDateTimeString(year, month, day, hour, minute, second, 0);
               
               this.gpsLeapSecondCount = offset;
               // ATM has no satellite count. satellitesUsed is left as it was.
               this.timeSource = "atomic-clock";
                           
            } catch (NumberFormatException e) {
               this.gpsTime = null;
               this.gpsLeapSecondCount = null;
               this.timeSource = null;
               
               throw new IntegrityException("Could not parse TAIP message '" + msg + "'!");
            }
            
            
            return;
         }
      }
      
      
      // nothing found
      this.gpsTime = null;
      this.gpsLeapSecondCount = null;
      this.satellitesUsed = null;
      this.timeSource = null;
      
      throw new IntegrityException("Could not find \"time/date\" information in TAIP message!");
   }
   
   /**
    * Adds the offset to the seconds and carries into minute, hour, day, month and year. 23:59:50
    * plus 18 s gives 00:00:08 on the next day.
    */
   private String buildGpsDateTimeString(int year, int month, int day, int hour, int minute, int second,
         int offsetUtcGps) {
      // apply UTC/GPS offset
      second = second + offsetUtcGps;
      
      while (second > 59) {
         second = second - 60;
         minute = minute + 1;
      }
      
      while (second < 0) {
         second = second + 60;
         minute = minute - 1;
      }
      
      while (minute > 59) {
         minute = minute - 60;
         hour = hour + 1;
      }
      
      while (minute < 0) {
         minute = minute + 60;
         hour = hour - 1;
      }
      
      while (hour > 23) {
         hour = hour - 24;
         day = day + 1;
      }
      
      while (hour < 0) {
         hour = hour + 24;
         day = day - 1;
      }
      
      
      // here it's getting ugly
      int daysInMonth = TimeMoment.getNumberOfDaysInMonth(year, month);
      
      while (day > daysInMonth) {
         day = day - daysInMonth;
         month = month + 1;
      }
      
      while (day < 1) {
         day = day + daysInMonth;
         month = month - 1;
      }
      
      
      while (month > 12) {
         month = month - 12;
         year = year + 1;
      }
      
      while (month < 1) {
         month = month + 12;
         year = year - 1;
      }
      
      
      // ISO 8601 form yyyy-MM-ddTHH:mm:ss, with each field zero padded.
      return
         StringUtils.FOUR_DIGITS.format(year) + '-' +
         StringUtils.TWO_DIGITS.format(month) + '-' +
         StringUtils.TWO_DIGITS.format(day) + 'T' +
         StringUtils.TWO_DIGITS.format(hour) + ':' +
         StringUtils.TWO_DIGITS.format(minute) + ':' +
         StringUtils.TWO_DIGITS.format(second);
   }
   
   @Override
   public int read(ByteBuffer buffer) throws BufferUnderflowException {
      this.secondCount = null;
      this.csacMode = null;
      this.csacStatus = null;
      this.csacAlarm = null;
      this.csacPpsShift = null;
      // Clearing gpsTime and cubePosition makes the next getter parse the newly read message. The
      // CSAC getters also key on cubePosition.
      this.gpsTime = null;
      this.cubePosition = null;
      this.cubeElevation = null;
      this.isFresh = null;
      this.satellitesUsed = null;
      this.timeSource = null;
      this.cubeTemperature = null;
      
      return super.read(buffer);
   }
   
   /**
    * Same reset as read(ByteBuffer).
    */
   @Override
   public int read(DataInput source) throws IOException {
      this.secondCount = null;
      this.csacMode = null;
      this.csacStatus = null;
      this.csacAlarm = null;
      this.csacPpsShift = null;
      this.gpsTime = null;
      this.cubePosition = null;
      this.cubeElevation = null;
      this.isFresh = null;
      this.satellitesUsed = null;
      this.timeSource = null;
      this.cubeTemperature = null;
      
      return super.read(source);
   }
   
   
   /**
    * Get the GPS date/time string from this GPS buffer. The string format is "yyyy-MM-ddTHH:mm:ss" (ISO 8601).
    * 
    * @return The GPS date/time info.
    * @throws IntegrityException If parsing this buffers message failed or no date/time info is present.
    */
   public String getGpsDateTimeInfo() throws IntegrityException {
      // gpsTime is the cache key for every time-message getter.
      if (this.gpsTime == null) this.parseTimeMessage();
      
      return this.gpsTime;
   }
   
   /**
    * The offset field from RTM or ATM, returned whether or not it was applied to the time string.
    */
   public Integer getGpsLeapSecondCount() throws IntegrityException {
      if (this.gpsTime == null) this.parseTimeMessage();
      
      return this.gpsLeapSecondCount;
   }
   
   /**
    * Get the GPS unit's position as latitude/longitude. May be "null", if that information isn't present in the
    * message.
    * <h4>Cached lookups</h4>
    * <p> Position information is constructed from the plain text message, but only on demand. The look-up is only
    * performed the first time, then the computed position is cached for future use (for future invocations of this
    * method).</p>
    * <h4>Reset</h4>
    * <p> After actual Trimble messages have been read from a stream (not just "backed up"), this cache will be
    * cleared, so the next invocation of the "get position" method will trigger a re-computation.</p>
    * 
    * @return The position as latitude/longitude or "null", if no such info is available.
    * @throws IntegrityException If parsing this buffers message failed.
    */
   public LatLonPoint getPosition() throws IntegrityException {
      // When parsing succeeds but leaves cubePosition null (APV only), this parses again on every
      // call.
      if (this.cubePosition == null) this.parsePositionMessage();
      
      return this.cubePosition;
   }
   
   /**
    * Get the GPS unit's elevation. May be "null", if that information isn't present in the message.
    * 
    * @return The elevation or "null", if not available.
    * @throws IntegrityException If parsing this buffers message failed.
    * @see #getPosition()
    */
   public Double getElevation() throws IntegrityException {
      // Elevation only comes from XPV. After an RPV parse it keeps whatever it held.
      if (this.cubePosition == null) this.parsePositionMessage();
      
      return this.cubeElevation;
   }
   
   
   /**
    * Get the solution's "freshness" status, either {@code Boolean.TRUE}, {@code Boolean.FALSE} or "null".
    * 
    * @return The "freshness"-status or "null", if not available.
    * @throws IntegrityException If parsing this buffers message failed.
    * 
    * @see #getPosition()
    */
   public Boolean isUpToDate() throws IntegrityException {
      if (this.cubePosition == null) this.parsePositionMessage();
      
      return this.isFresh;
   }
   
   /**
    * Get the number of satellites used for the solution. May be "null", if that information isn't present in the
    * message.
    * 
    * @return The number of satellites or "null", if that information isn't available.
    * @throws IntegrityException If parsing this buffers message failed.
    */
   public Integer getNumOfSatellites() throws IntegrityException {
      if (this.gpsTime == null) this.parseTimeMessage();
      
      return this.satellitesUsed;
   }
   
   /**
    * Get the source of the time information, e.g. the GPS fix type or "atomic-clock".
    * 
    * @return The time source or "null", if not available.
    * @throws IntegrityException If parsing this buffers message failed.
    * @see #getNumOfSatellites()
    */
   public String getTaipSource() throws IntegrityException {
      if (this.gpsTime == null) this.parseTimeMessage();
      
      return this.timeSource;
   }
   
   /**
    * Get the GPS unit's (internal) temperature. May be "null", if that information isn't present in the message.
    * 
    * @return The unit's temperature or "null", if this isn't available.
    * @throws IntegrityException If parsing this buffers message failed.
    */
   public Double getTemperature() throws IntegrityException {
      if (this.cubePosition == null) this.parsePositionMessage();
      
      return this.cubeTemperature;
   }
   
   /**
    * Get the CSAC's internal second count value.
    * 
    * @return The second count or "null", if that information isn't present in the message.
    * @throws IntegrityException If parsing this buffers message failed.
    */
   public Long getSecondCount() throws IntegrityException {
      if (this.cubePosition == null) this.parsePositionMessage();
      
      return this.secondCount;
   }
   
   /**
    * Get the CSAC's internal (fixed digit) mode flags. Further decoding is done from the flags themselves, see
    * device documentation for details on the possible values and how to decode them.
    * 
    * @return The mode-flags or "null", if that information isn't present in the message.
    * @throws IntegrityException If parsing this buffers message failed.
    */
   public Short getCsacMode() throws IntegrityException {
      if (this.cubePosition == null) this.parsePositionMessage();
      
      return this.csacMode;
   }
   
   /**
    * Get the CSAC's internal (fixed digit) status flags. Further decoding is done from the flags themselves, see
    * device documentation for details on the possible values and how to decode them.
    * 
    * @return The status-flags or "null", if that information isn't present in the message.
    * @throws IntegrityException If parsing this buffers message failed.
    * @see #getCsacMode()
    */
   public Byte getCsacStatus() throws IntegrityException {
      if (this.cubePosition == null) this.parsePositionMessage();
      
      return this.csacStatus;
   }
   
   /**
    * Get the CSAC's internal (fixed digit) alarm flags. Further decoding is done from the flags themselves, see
    * device documentation for details on the possible values and how to decode them.
    * 
    * @return The alarm-flags or "null", if that information isn't present in the message.
    * @throws IntegrityException If parsing this buffers message failed.
    * @see #getCsacMode()
    */
   public Short getCsacAlarm() throws IntegrityException {
      if (this.cubePosition == null) this.parsePositionMessage();
      
      return this.csacAlarm;
   }
   
   /**
    * Get the time offset between recorded time tags (PPSes) and the actual reference Second.
    * 
    * @return The time difference between recorded time tags and CSAC pulses.
    * @throws IntegrityException If parsing this buffers message failed.
    */
   public TimeSpan getCsacPpsShift() throws IntegrityException {
      if (this.cubePosition == null) this.parsePositionMessage();
      
      return this.csacPpsShift;
   }
}
