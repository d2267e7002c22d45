package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.common.time.TimeMoment;

/**
 * Trailer block of a recording. Its accessors return null or NaN for a missing or unreadable field
 * instead of throwing.
 */
public class TrailerBlock extends InfoBlock {

   private static final long serialVersionUID = 1L;

   /**
    * Approximate time of the recorder stop, built from the stop date and stop
    * time fields.
    * @return                      Approximate date-stamped time of the recorder
    *                              stop or {@code null} if a field is missing or
    *                              can't be parsed.
    */
   public TimeMoment approxRecorderStop() {
      String date = getValue(TextualFields.STOP_DATE);
      String time = getValue(TextualFields.STOP_TIME);
      if ((date == null) || (time == null)) {
         return null;
      }
      try {
         // The date field is taken to hold its year without the century, so "20" is prefixed. "T"
         // joins date and time into one string for TimeMoment.parse.
         return TimeMoment.parse("20" + date + "T" + time);
      } catch (TimeException e) {
         return null;
      }
   }

   /**
    * Voltage of the internal data-cell in volts. The voltage is present as millivolts in the
    * corresponding field and this method just translates that value into volts.
    * @return                      The stored value of the {@link TextualFields#VOLTAGE_INTERN}
    *                              field in volts or {@code NaN} if the field value is not present
    *                              or can't be translated into a floating point number.
    */
   public double dcellVoltage() {
      String temp = getValue(TextualFields.VOLTAGE_INTERN);
      try {
         // Millivolts to volts, e.g. "12500" gives 12.5. A missing field gives NaN without
         // parsing.
         return (temp == null) ? Double.NaN : Double.parseDouble(temp) / 1000D;
      } catch (NumberFormatException exp) {
         return Double.NaN;
      }
   }

   /**
    * Voltage of the external battery in volts. The voltage is present as millivolts in the
    * corresponding field and this method just translates that value into volts.
    * @return                      The stored value of the {@link TextualFields#VOLTAGE_EXTERN}
    *                              field in volts or {@code NaN} if the field value is not present
    *                              or can't be translated into a floating point number.
    */
   public double externVoltage() {
      String temp = getValue(TextualFields.VOLTAGE_EXTERN);
      try {
         // Millivolts to volts, e.g. "12500" gives 12.5. A missing field gives NaN without
         // parsing.
         return (temp == null) ? Double.NaN : Double.parseDouble(temp) / 1000D;
      } catch (NumberFormatException exp) {
         return Double.NaN;
      }
   }

}
