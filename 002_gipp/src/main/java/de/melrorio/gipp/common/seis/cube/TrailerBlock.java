package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.common.time.TimeMoment;

/**
 * Stores and provides <em>trailer block</em> fields of a CUBE file.
 * This section only handles the trailer block textual parameters.
 */
public class  TrailerBlock extends InfoBlock {
	private static final long serialVersionUID = 1L;

/**
 * Returns the approximate recorder stop time from the trailer's stop date and time.
 * @return the stop time, or <code>null</code> if it is missing or cannot be parsed
 */
 public TimeMoment approxRecorderStop() {
   String date = getParam(TextualFields.STOP_DATE);
   String time = getParam(TextualFields.STOP_TIME);
   if ((date == null) || (time == null)) return null;
   try {
     // The date is prefixed with "20" and joined to the time with "T" before parsing. A parse
     // failure yields null rather than an exception.
     return TimeMoment.parse("20" +date +"T" +time);
   } catch (TimeException e) {return null;}
 }
 
 
  /**
   * Returns the internal supply voltage.
   * @return the voltage in V, or NaN if it is missing or invalid.
   */
public double dcellVoltage(){
	String temp = getParam(TextualFields.VOLTAGE_INTERN);
	try {
		if (temp == null) {
			return Double.NaN;
		} else {
			// Example: "12500" gives 12.5 V. A non-numeric value yields NaN.
			return Double.parseDouble(temp) / 1000; // param in mV => return value in V
		}
	}catch (NumberFormatException exp) {
		return Double.NaN;
	}
}

  /**
   * Returns the external supply voltage.
   * @return the voltage in V, or NaN if it is missing or invalid.
   */
public double externVoltage(){
	String temp = getParam(TextualFields.VOLTAGE_EXTERN);
	try {
		if (temp == null) {
			return Double.NaN;
		} else {
			// Same conversion and NaN rule as dcellVoltage().
			return Double.parseDouble(temp) / 1000; // param in mV => return value in V
		}
	} catch (NumberFormatException exp){
		return Double.NaN;
	}
}
  
} // TrailerBlock
