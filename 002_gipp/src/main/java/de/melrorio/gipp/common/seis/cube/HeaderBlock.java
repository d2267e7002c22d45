/*
 * Reads named settings out of a recorder's textual header and turns them into typed values or
 * readable labels. Every accessor calls the inherited getParam, which takes the first "key=value"
 * match in the header text, with the value running up to the next semicolon. The block must
 * therefore be filled by a read or by the text constructor before use; on an empty block every
 * lookup yields null. Numeric codes are parsed with Integer.parseInt and mapped to fixed strings.
 * The accessors differ in how they react to a missing or non-numeric value: some return "N/A",
 * NaN, -1 or an "ERROR" message, and others throw IntegrityException.
 */
package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

/**
 * The header block contains:
 * <ol>
 *   <li> recorder unit and firmware information,
 *   <li> number of sensor input channels used,
 *   <li> experiment label (experiment name),
 *   <li> oscillator calibration/preset value,
 *   <li> channel amplification factor,
 *   <li> amplifier chop ("on"/"off"),
 *   <li> ADC optimization mode: "low power consumption" or "high resolution"
 *   <li> sample rate (Hz),
 *   <li> filter setting (information for filter mode, properties and delay),
 *   <li> time base correction setting (e.g. "PLL"),
 *   <li> GPS information (GPS mode, position),
 *   <li> start recording mode,
 *   <li> Start recording date/time
 *   <li> Voltage information
 * </ol>
 * @see InfoBlock
 * @see TextualFields
 */
public class HeaderBlock extends InfoBlock {
	private static final long serialVersionUID = 1L;

	public String firmwareVersionInfo() {
		return getParam(TextualFields.FIRMWARE_VERSION);
	}

	/**
	 * Builds the unit name as "c" plus the unit id, left-padded with zeros to four characters: "7"
	 * becomes "c0007" and "123" becomes "c0123". Ids of five or more characters, and an empty id,
	 * are returned unchanged; a missing id gives null.
	 */
	public String cubeName() {
		String buffer = getParam(TextualFields.UNIT_ID);
		if (buffer == null) {
			return null;
		}
		
		switch (buffer.length()) {
		case 1:
			return (new StringBuilder()).append("c000").append(buffer).toString();
		case 2:
			return (new StringBuilder()).append("c00").append(buffer).toString();
		case 3:
			return (new StringBuilder()).append("c0").append(buffer).toString();
		case 4:
			return (new StringBuilder()).append("c").append(buffer).toString();
		default:
			return buffer;
		}
	}
	
	/**
	 * The IntegrityException thrown for a missing value passes straight through, because the catch
	 * only handles NumberFormatException; a non-numeric value such as "x" is turned into an
	 * IntegrityException as well.
	 */
	public int numberOfChannels() throws IntegrityException {
		try {
			String temp = getParam(TextualFields.CHANNEL_NUMBER);
			if (temp == null) {
				throw new IntegrityException("Could not read the number of used recording channels from the header block." +
						" Parameter '" + TextualFields.CHANNEL_NUMBER.key() + "' was not found!");
			}
			return Integer.parseInt(temp);
		} catch (NumberFormatException e) {
			throw new IntegrityException("Could not successfully read the number of used recording channels (got '" +
					getParam(TextualFields.CHANNEL_NUMBER) + "' but expected a small positive number).");
		}
	}
	
	public String experimentName() {
		String temp = getParam(TextualFields.EXPERIMENT_NAME);
		if (temp == null) {
			return "N/A";
		}
		return temp;
	}
	
	/**
	 * Returns -1 when the parameter is absent; a present but non-numeric value lets
	 * NumberFormatException escape.
	 */
	public int osclillatorCalibration() {
		String temp = getParam(TextualFields.OSCILLATOR_PRESET);
		if (temp != null) {
			return Integer.parseInt(temp);
		}
		return -1;  // TODO: Fix handling of a missing parameter!
	}
	
	/**
	 * Same rules as the oscillator value: -1 when absent, NumberFormatException when non-numeric.
	 */
	public int amplificationFactor() {
		String temp = getParam(TextualFields.CHANNEL_AMPLIFICATION);
		if (temp != null) {
			return Integer.parseInt(temp);
		}
		return -1;  // TODO: Fix handling of a missing parameter!
	}
	
	/**
	 * A code of 1 maps to "on", 0 to "off" and any other number to "unknown"; a missing key gives
	 * "N/A".
	 */
	public String choppingAmplifierMode() {
		String temp = getParam(TextualFields.AMPLIFIER_CHOP);
		if (temp == null) {
			return "N/A";
		}
		int chopping = Integer.parseInt(temp);
		if (chopping == 1) {
			return "on";
		} else if (chopping == 0) {
			return "off";
		} else {
			return "unknown";
		}
	}
	
	/**
	 * A code of 0 means low power and 1 means high resolution; other numbers give "unknown" and a
	 * missing key gives "N/A".
	 */
	public String optimizationMode() {
		String temp = getParam(TextualFields.ADC_MODE);
		if (temp == null) {
			return "N/A";
		}
		int mode = Integer.parseInt(temp);
		if (mode == 0) {
			return "low power consumption";
		} else if (mode == 1) {
			return "high resolution";
		} else {
			return "unknown";
		}
	}
	
	/**
	 * Returns the recording sample rate in Hertz.
	 * @throws IntegrityException if the sample rate is missing or not numeric
	 */
	public int sampleRate() throws IntegrityException {
		// A missing key also ends up in the catch, because Integer.parseInt(null) throws
		// NumberFormatException.
		try {
			String temp = getParam(TextualFields.SAMPLE_RATE);
			return Integer.parseInt(temp);
		} catch (NumberFormatException e) {
			throw new IntegrityException("Could not successfully read the sample rate of the recording (got '" +
					getParam(TextualFields.SAMPLE_RATE) + "' but expected a positive number).");
		}
	}
	
	/**
	 * The phase parameter is read only when the filter mode is 1. A missing or non-numeric value
	 * among the keys read yields the "Non-numeric" message rather than an exception.
	 */
	public String filterInfo() {
		try {
			int mode = Integer.parseInt(getParam(TextualFields.FILTER_MODE));
			
			if (mode == 0) {
				return "off";
			} else if (mode == 1) {
				int response = Integer.parseInt(getParam(TextualFields.FILTER_PHASE));
				if(response == 0) {
					return "linear phase FIR";
				} else if (response == 1) {
					return "minimum phase FIR";
				} else {
					return "ERROR - Unknown FIR phase response mode (response=" + response + ")!";
				}
			} else {
				return "ERROR - Unknown mode (mode=" + mode + ")!";
			}
		} catch (NumberFormatException exp) {
			return "ERROR - Non-numeric filter parameter!";
		}
	}

	/**
	 * Converts a delay counted in samples into time by dividing it by the sample rate: 40 samples
	 * at 100 Hz give 0.4 s. Unlike filterInfo, a missing or non-numeric value here throws
	 * IntegrityException.
	 */
	public TimeSpan filterDelay() {
		try {
			int sampleRate = Integer.parseInt(getParam(TextualFields.SAMPLE_RATE));
			int filterDelay = Integer.parseInt(getParam(TextualFields.FILTER_DELAY));
			TimeSpan delay = TimeSpan.multiply(TimeSpan.SECOND, (double)filterDelay/(double)sampleRate);
			return delay;
		} catch (NumberFormatException e) {
			throw new IntegrityException("Could not successfully read the sample rate ('" +
					getParam(TextualFields.SAMPLE_RATE) + "') and/or the filter delay ('" +
					getParam(TextualFields.FILTER_DELAY) + "').");
		}
	}
	
	/**
	 * An absent key gives "none", which stays distinct from an explicit 0 ("off").
	 */
	public String timeCorrection() {
		try {
			String mode = getParam(TextualFields.TIME_CORRECTION);
			if (mode == null) {
				return "none";
			}
			
			switch (Integer.parseInt(mode)) {
			case 0:
				return "off";
			case 1:
				return "PLL";
			case 2:
				return "DIFF";
			default:
				return "ERROR - Unknown time base correction mode ('" + mode + "')!";
			}
		} catch (NumberFormatException exp) {
			return "ERROR - Non-numeric time base correction mode settings!";
		}
	}

	/**
	 * Mode 1 needs no further keys. Mode 0 reads the cycle length and the power-down flag, and
	 * reads the maximum powered time only when power-down is 0; for example, values of 5 and 60
	 * give "powered on for 5 minutes every 60 minutes".
	 */
	public String gpsMode() {
		try {
			int gpsMode = Integer.parseInt(getParam(TextualFields.GPS_MODE));
			if (gpsMode == 1) {
				return "continuously powered on";
			} else if (gpsMode == 0) {
				
				int gpsCycleLength = Integer.parseInt(getParam(TextualFields.CYCLE_TIME));  /* In minutes */
				int gpsPowerDown = Integer.parseInt(getParam(TextualFields.GPS_POWER_DOWN));
				StringBuilder modeInfo = new StringBuilder();
				
				if (gpsPowerDown == 0) {
					int gpsMaxPowered = Integer.parseInt(getParam(TextualFields.GPS_MAX_POWERED));
					modeInfo.append("powered on for ").append(gpsMaxPowered).append(" minutes every ");
					modeInfo.append(gpsCycleLength).append(" minutes");
				} else {
					modeInfo.append("60 GPS time fixes every ").append(gpsCycleLength);
					modeInfo.append(" minute");
				}
				
				return modeInfo.toString();
			}  else {
				return "ERROR - Unknown GPS mode ('" + gpsMode + "')!";
			}
		} catch (NumberFormatException exp) {
			return "ERROR - Non-numeric GPS settings!";
		}
	}
	
	public String gpsPosition() {
		return getParam(TextualFields.GPS_INITAL_POSITION);
	}
	
	/**
	 * Nothing here catches a parse failure, so a missing or non-numeric value leaves this method
	 * as a NumberFormatException.
	 */
	public String startRecordingMode() {
		int mode = Integer.parseInt(getParam(TextualFields.BEGIN_RECORDING));
		
		switch (mode) {
		case 0:
			return "on valid GPS signal";
		case 1:
			return "immediately (ignoring GPS availability)";
		default:
			return "ERROR - Unknown begin of recording mode ('" + mode + "')!";
		}
	}
	
	/**
	 * Joins "20", the date, "T" and the time into one string for TimeMoment.parse, so the stored
	 * date is expected without its leading "20". A missing field or a parse failure gives null
	 * rather than an exception.
	 */
	public TimeMoment approxRecorderStart() {
		String date = getParam(TextualFields.START_DATE);
		String time = getParam(TextualFields.START_TIME);
		
		if (date == null || time == null) {
			return null;
		}
		
		try {
			return TimeMoment.parse((new StringBuilder())
					.append("20").append(date)
					.append("T").append(time).toString());
		} catch (TimeException e) {
			return null;
		}
	}
	
	/**
	 * The stored value is divided by 1000, so "12500" gives 12.5. A missing or non-numeric value
	 * gives NaN, which callers must test with Double.isNaN, not ==.
	 */
	public double dcellVoltage() {
		String temp = getParam(TextualFields.VOLTAGE_INTERN);
		try {
			if (temp == null) {
				return Double.NaN;
			}
			return (Double.parseDouble(temp) / 1000D);  /* do not forget to convert to volt! */
		} catch (NumberFormatException exp) {
			return Double.NaN;
		}
	}
	
	/**
	 * Same scaling by 1000 and the same NaN rules as the internal voltage.
	 */
	public double externVoltage() {
		String temp = getParam(TextualFields.VOLTAGE_EXTERN);
		try {
			if (temp == null) {
				return Double.NaN;
			}
			return (Double.parseDouble(temp) / 1000D);  /* do not forget to convert to volt! */
		} catch (NumberFormatException exp) {
			return Double.NaN;
		}
	}
	
	/**
	 * Same scaling by 1000 and the same NaN rules as the other two voltage accessors.
	 */
	public double gpsBackupVoltage() {
		String temp = getParam(TextualFields.VOLTAGE_BACKUP);
		try {
			if (temp == null) {
				return Double.NaN;
			}
			return (Double.parseDouble(temp) / 1000D);  /* do not forget to convert to volt! */
		} catch (NumberFormatException exp) {
			return Double.NaN;
		}
	}
	
	/**
	 * A missing key counts as segment 0, but a non-numeric value throws IntegrityException naming
	 * the key.
	 */
	public int fileNumber() {
		String temp = getParam(TextualFields.FILE_NUMBER);
		try {
			if (temp == null) {
				return 0;
			}
			return Integer.parseInt(temp);
		} catch (NumberFormatException e) {
			throw new IntegrityException("Failed to parse the \"file number\" field ('" + TextualFields.FILE_NUMBER.key() +
					"') in the header block!");
		}
	}
	
	/**
	 * "3" gives "#3" and a missing key gives "N/A"; non-numeric or negative values produce an
	 * "ERROR" text, never an exception.
	 */
	public String fileNumberInfo() {
		String temp = getParam(TextualFields.FILE_NUMBER);
		int number;
		
		try {
			if (temp == null) {
				return "N/A";
			}
			number = Integer.parseInt(temp);
		} catch (NumberFormatException e) {
			return "ERROR - Non-numeric file segment number (number=" + temp + ")!";
		}
		
		if (number >= 0) {
			return "#" + number;
		} else {
			return "ERROR - Invalid negative segment number (number=" + number + ")!";
		}
	}

}
