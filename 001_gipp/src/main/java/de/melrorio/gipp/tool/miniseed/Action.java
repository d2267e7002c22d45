package de.melrorio.gipp.tool.miniseed;

import de.melrorio.gipp.common.seis.miniseed.Record;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

/**
 * The set of methods to correct or "fix" miniSEED files.
 */
abstract class Action {

   /**
    * Modifies a record according to the concrete action.
    *
    * @param inRecord A reference to the miniSEED record to change.
    * 
    * @return Returns <code>true</code> if the change was performed and
    * <code>false</code> if the action could not be executed.
    */
   protected abstract boolean execute(Record inRecord);

   /**
    * Resets a miniSEED record header attribute to an empty string.
    */
   protected static class Reset extends Action {

      private final MseedToMseed.Key headerField;

      /**
       * Instantiates the action object and saves the record header field to be
       * reset.
       *
       * @param header The record header keyword to be changed. The keywords
       * <em>location, network, channel</em> and <em>station</em> are 
       * supported.
       */
      protected Reset(MseedToMseed.Key header) {
         this.headerField = header;
      }

      /**
       * Resets the specified miniSEED header field to an empty string.
       * @param record A reference to the miniSEED record to change.
       * 
       * @return Returns <code>true</code>. 
       * 
       * @throws UnsupportedOperationException Thrown when the program must
       * change a field for which the setter method is not implemented yet.
       */
      @Override
      protected boolean execute(Record record)
      throws UnsupportedOperationException {
         // Only four keys are handled. Any other key is accepted by the constructor and fails here
         // on every record with an exception, so this method never returns false.
         switch (headerField) {
            case STATION: {
               record.setStationId("");
               return true;
            }
            case CHANNEL: {
               record.setChannelId("");
               return true;
            }
            case NETWORK: {
               record.setNetworkId("");
               return true;
            }
            case LOCATION: {
               record.setLocationId("");
               return true;
            }
            default : throw new UnsupportedOperationException (
               "Resetting the miniSEED header " + headerField +
               " is not implemented!");
         }
      }

      @Override
      public String toString() {
         return headerField + " := <empty string>";
      }
   }


   /**
    * Sets a literal value to a miniSEED record header attribute.
    */
   protected static class SetText extends Action {

      private final MseedToMseed.Key headerField;
      private final String value;

      /**
       * Instantiates the action object and saves the record header field to be
       * changed and its new value.
       *
       * @param headerField The record header keyword to be changed. The keywords
       * <em>location, network, channel</em> and <em>station</em> are 
       * supported.
       * @param newValue The new value of the record header attribute.
       */
      protected SetText(MseedToMseed.Key headerField, String newValue) {
         this.headerField = headerField;
         this.value = newValue;
      }

      /**
       * Modifies a record according to the concrete action.
       *
       * @param record A reference to the miniSEED record to change.
       * 
       * @return Returns <code>true</code> if the change was performed.
       * 
       * @throws IllegalArgumentException Thrown if the given value length is
       * out of the restriction for the field.
       * @throws UnsupportedOperationException Thrown when the program must
       * change a field for which the setter method is not implemented yet.
       */

      @Override
      protected boolean execute(Record record)
      throws IllegalArgumentException, UnsupportedOperationException {

         // The value is passed to the setter unchanged. Length checks are left to the Record
         // setters, and any exception they throw propagates to the caller.
         switch (headerField) {
            case STATION: {
               record.setStationId(value);
               return true;
            }
            case CHANNEL: {
               record.setChannelId(value);
               return true;
            }
            case NETWORK: {
               record.setNetworkId(value);
               return true;
            }
            case LOCATION: {
               record.setLocationId(value);
               return true;
            }
            default : throw new UnsupportedOperationException (
               "Resetting the miniSEED header " + headerField +
               " is not implemented!");
         }
      }

      @Override
      public String toString() {
         return headerField + " := '" + value + "'";
      }
   }


   /**
    * Translates a record's start time <em>forward</em> or <em>back</em> in time.
    */
   protected static class ShiftTime extends Action {

      private final int scalar;
      private final TimeSpan offset;

      /**
       * Instantiates the action object and saves the shift parameters.
       *
       * @param direction The number of forward or backward steps of the
       * specified <em>shift</em> added to or subtracted from the record's
       * time stamp. 
       * @param shift A time span holding the time period to shift.
       */
      protected ShiftTime(int direction, TimeSpan shift) {
         this.scalar = direction;
         this.offset = shift;
      }

      /**
       * Shifts the time of record back or forth by subtracting or adding the
       * defined offset a defined number of times to the start time of the
       * miniSEED record.
       * 
       * @param record A reference to the miniSEED record in question.
       * 
       * @return Returns <code>true</code>.
       */
      @Override
      protected boolean execute(Record record) {
         TimeMoment oldTime = record.getStartTime();
         TimeMoment newTime;
         
         // The sign of scalar picks the direction and its magnitude picks the multiple. For
         // example, scalar -3 with an offset of one hour subtracts three hours. A scalar of 0
         // takes the add branch with a zero span, so the start time stays the same.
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
            // Rebuilds the same product as execute, so the text describes the shift that is
            // actually applied.
            return "Subtracting " + offset.multiply(Math.abs(scalar)).getApproximateString() + " from the start time";
         } else {
            return "Adding " + offset.multiply(Math.abs(scalar)).getApproximateString() + " to the start time";
         }
      }
   }


   /**
    * Corrects the off-step start time of some EDRs caused by a firmware bug.
    */
   protected static class FixEdrStartTime extends Action {

      /**
       * Executes the correction according to EDR firmware bug description.
       * 
       * @param faulty The faulty output time moment of the firmware bug.
       * 
       * @return The corrected time moment.
       */
      static TimeMoment fixEdrFirmwareBug(TimeMoment faulty) {
         final String MICROSEC_ERROR_PATTERN = "900";

         // Works on the ISO text, so the result depends on how TimeMoment formats its fraction
         // digits. Only the last three characters are tested.
         if (faulty.toIsoString().endsWith(MICROSEC_ERROR_PATTERN)) {
            // Moves the time forward by exactly one tick and never backward. A time without the
            // suffix is returned unchanged.
            return faulty.add(TimeSpan.TICK);
         }

         return faulty;
      }

      /**
       * Moves the record start time forward by one tick if its ISO
       * representation ends with the faulty pattern.
       *
       * @param inRecord A reference to the miniSEED record to change.
       */
      @Override
      protected boolean execute(Record inRecord) {
         TimeMoment buggyTime = inRecord.getStartTime();
         // The asserts only run with assertions enabled. Otherwise a null start time reaches
         // fixEdrFirmwareBug, and the call to toIsoString there throws a NullPointerException.
         assert buggyTime != null: "Could not read the start time of record "
                                   + inRecord.toString();
         TimeMoment fixedTime = fixEdrFirmwareBug(buggyTime);
         assert fixedTime != null: "Could not determine the new start time.";

         inRecord.setStartTime(fixedTime);
         return true;
      }

      @Override
      public String toString() {
         return "Correcting erroneous start time of some EDRs due to firmware bug.";
      }
   }

   /**
    * Corrects the wrong GPS epoch values caused by a week number
    * rollover error.
    */
   protected static class FixGpsEpoch extends Action {

      /**
       * Fixed at class initialisation and compared with the strictly-named checks below; a start
       * time equal to this threshold is not corrected.
       */
      final static TimeMoment EDL_INT_OVERFLOW_STARTTIME = new TimeMoment.Builder()
            .year(2031)
            .month(1)
            .day(1)
            .build();
      /**
       * Subtracted as a single fixed span; this value is not derived anywhere in this class.
       */
      final static TimeSpan EDL_INT_OVERFLOW_CORRECTION =
            TimeSpan.SECOND.multiply(3.88961152e8);
      /**
       * Evaluated once, when the class is loaded, from the clock at that moment, so a long-running
       * process keeps the same threshold. 1024.0 / 2.0 gives 512 weeks.
       */
      final static TimeMoment HALF_GPS_EPOCH_BEFORE_PRESENT =
            TimeMoment.now().subtract(TimeSpan.WEEK.multiply(1024.0 / 2.0));

      /**
       * Subtracts the overflow correction from times after the overflow start
       * time and adds a GPS epoch to times more than half an epoch in the past.
       *
       * @param buggyTime The erroneous record start time.
       * @return The correct time stamp.
       */
      static TimeMoment correctTime(TimeMoment buggyTime) {
         TimeMoment fixedTime;
         // The overflow check runs first, so a time after the overflow start only gets the
         // overflow correction and is never also moved by a GPS epoch. At most one correction is
         // applied per call.
         if (buggyTime.after(EDL_INT_OVERFLOW_STARTTIME)) {
            fixedTime = buggyTime.subtract(EDL_INT_OVERFLOW_CORRECTION);
         } else if (buggyTime.before(HALF_GPS_EPOCH_BEFORE_PRESENT)) {
            // Adds exactly one epoch. A time that is still older than the threshold afterwards is
            // not corrected again.
            fixedTime = buggyTime.add(TimeSpan.GPS_EPOCH);
         } else {
            fixedTime = buggyTime;
         }

         return fixedTime;
      }

      @Override
      protected boolean execute(Record inRecord) {
         TimeMoment buggyTime = inRecord.getStartTime();
         assert buggyTime != null:
               "Could not read the start time of record " + inRecord.toString();
         TimeMoment fixedTime = correctTime(buggyTime);
         assert fixedTime != null: "Could not determine the new start time.";

         inRecord.setStartTime(fixedTime);
         return true;
      }

      @Override
      public String toString() {
         return "Correcting for wrong GPS epoch caused by week number rollover error.";
      }
   }
}
