package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

/**
 * Header block of a recording file. Fields are read lazily from the raw "key=value;" text on each
 * call, so nothing is cached or checked up front.
 */
public class HeaderBlock extends InfoBlock 
{
	private static final long serialVersionUID = 1L;

	/**
	 * @return 'true' if the block is empty or lacks one of the mandatory fields.
	 */
	public boolean isPartiallyRead()
	{
		// A null content means nothing was read yet; an empty one means reading stopped before the
		// first character. Both count as partial.
		if ((this.content == null) || (this.content.length() == 0)) {
			// We did not even start reading the file
			return true;
		}
		// Only checks that the key text occurs somewhere in the content. A key present with an
		// empty or missing value still passes here.
		if (!this.content.contains(TextualFields.CHANNEL_AMPLIFICATION.key())) {
			return true;
		}
		if (!this.content.contains(TextualFields.UNIT_ID.key())) {
			return true;
		}
		if (!this.content.contains(TextualFields.CHANNEL_NUMBER.key())) {
			return true;
		}
		if (!this.content.contains(TextualFields.SAMPLE_RATE.key())) {
			return true;
		}	
		if (!this.content.contains(TextualFields.FILTER_DELAY.key())) {
			return true;
		}		
		if (!this.content.contains(TextualFields.START_DATE.key())) {
			return true;
		}	
		if (!this.content.contains(TextualFields.START_TIME.key())) {
			return true;
		}
		return false;
	}

	public String firmwareVersionInfo()
	{
		return getValue(TextualFields.FIRMWARE_VERSION);
	}
	
	/** 
	 * 
	 * @return The human-readable name of the Cube unit in the field.
	 */
	public String cubeName()
	{
		// Missing field gives null, not "N/A" as the other text getters do.
		String buffer = getValue(TextualFields.UNIT_ID); 
		if (buffer == null) {
			return null;
		} else {
			// Pads a numeric id to four digits behind a 'c', e.g. "7" becomes "c0007" and "123"
			// becomes "c0123". Empty ids and ids of five or more characters are returned
			// unchanged.
			switch (buffer.length()) {
			case 1:
				buffer = "c000" + buffer;
				break;
			case 2:
				buffer = "c00" + buffer;
				break;
			case 3:
				buffer = "c0" + buffer;
				break;
			case 4:
				buffer = "c" + buffer;
				break;
			default:
				// do nothing by default
			}
			return buffer;
		}
	}

	public int numberOfChannels() throws IntegrityException
	{
		try {
			String temp = getValue(TextualFields.CHANNEL_NUMBER);
			if (temp == null) {
				throw new IntegrityException("Could not read the number of used " +
						"recording channels from the header block. Parameter '" +
						TextualFields.CHANNEL_NUMBER.key() + 
						"' was not found!");
			}
			// A missing field and a non-numeric one both surface as IntegrityException with
			// different messages.
			return Integer.parseInt(temp);
		} catch (NumberFormatException e) {
			throw new IntegrityException("Could not successfully read the number of " +
					"used recording channels (got '" +
					getValue(TextualFields.CHANNEL_NUMBER) +
					"' but expected a small positive number).");
		}
	}

	public String experimentName()
	{
		String temp = getValue(TextualFields.EXPERIMENT_NAME);
		if (temp == null) {
			return "N/A";
		} else {
			return temp;
		}
	}

	public int osclillatorCalibration()
	{
		// Missing field gives -1. A non-numeric value propagates NumberFormatException to the
		// caller.
		String temp = getValue(TextualFields.OSCILLATOR_PRESET);
		if (temp != null) {
			return Integer.parseInt(temp);			
		} else {
			return -1;
		}
	}
	
	/**
	 * 
	 * @return the configured preamplification factor for all channels
	 */
	public int amplificationFactor()
	{
		// Same rule as the oscillator value: -1 if missing, NumberFormatException if non-numeric.
		String temp = getValue(TextualFields.CHANNEL_AMPLIFICATION);
		if (temp != null) {
			return Integer.parseInt(temp);			
		} else {
			return -1;
		}
	}	
	
	/**
	 * Provides information about the state of per-channel chopping amplifiers (if available)
	 *
	 * @return Human readable string describing the state of the amplifier chop mode.
	 */
	public String choppingAmplifierMode()
	{
		String temp = getValue(TextualFields.AMPLIFIER_CHOP);
		if (temp == null) {
			return "N/A";
		} else {
			// A non-numeric value propagates NumberFormatException, unlike the filter and GPS
			// getters, which return an error string.
			int chopping = Integer.parseInt(temp);
			if (chopping == 1) {
				return "on";
			} else if (chopping == 0) {
				return "off";
			} else {
				return "unknown";
			}
		}
		
	}
	
	public String optimizationMode()
	{
		String temp = getValue(TextualFields.ADC_MODE);
		if (temp == null) {
			return "N/A";			
		} else {
			// A non-numeric value propagates NumberFormatException.
			int mode = Integer.parseInt(temp);
			if (mode == 0) {
				return "low power consumption";
			} else if (mode == 1) {
				return "high resolution";
			} else {
				return "unknown";
			}			
		}
	}

	public int sampleRate() throws IntegrityException
	{
		try {
			String temp = getValue(TextualFields.SAMPLE_RATE);
			// A missing field makes parseInt(null) throw NumberFormatException, so it is reported
			// as IntegrityException with "got 'null'".
			return Integer.parseInt(temp);
		} catch (NumberFormatException e) {
			throw new IntegrityException("Could not successfully read the sample " +
					"rate of the recording (got '" +
					getValue(TextualFields.SAMPLE_RATE) +
					"' but expected a positive number).");
		}		
	}
	
	/**
	 * 
	 * @return String describing the parameters of the digital filter.
	 */
	public String filterInfo()
	{
		try {
			// A missing mode or phase field also lands in the NumberFormatException branch,
			// because parseInt(null) throws it.
			int mode = Integer.parseInt(getValue(TextualFields.FILTER_MODE));
			if (mode == 0) {
				return "off";
			} else if (mode == 1) {
				int response = Integer.parseInt(getValue(TextualFields.FILTER_PHASE));
				if (response == 0) {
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
	 * Returns the digital filter propagation delay as a time span.
	 *  
	 * @return the digital filter propagation delay as a time span.
	 */
	public TimeSpan filterDelay()
	{
		try {
			// FILTER_DELAY is a count of sample periods. For example, a delay of 39 at 100 samples
			// per second gives 0.39 s.
			int sampleRate = Integer.parseInt(getValue(TextualFields.SAMPLE_RATE));
			int filterDelay = Integer.parseInt(getValue(TextualFields.FILTER_DELAY));
			TimeSpan delay = TimeSpan.multiply(TimeSpan.SECOND, (double)filterDelay/sampleRate);
			return delay;
		} catch (NumberFormatException e) {
			// IntegrityException is thrown without a throws clause here, so it is unchecked. A
			// missing field ends up here too.
			throw new IntegrityException("Could not successfully read the sample " +
					"rate ('" + getValue(TextualFields.SAMPLE_RATE) + "') and/or the " +
					"filter delay ('" + getValue(TextualFields.FILTER_DELAY) + "')."); 
		}
	}

	public String timeCorrection()
	{
		try {
			String mode = getValue(TextualFields.TIME_CORRECTION);
			// A missing field yields "none", which is distinct from an explicit 0 ("off").
			if (mode == null) {
				return "none";
			}
			switch (Integer.parseInt(mode)) {
				case 0: return "off";
				case 1: return "PLL";
				case 2: return "DIFF";
				default: return "ERROR - Unknown time base correction mode ('" + mode + "')!";
			}
		} catch (NumberFormatException exp) {		
			return "ERROR - Non-numeric time base correction mode settings!";
		}
	}

	/**
	 * Returns information about the configured GPS power cycle mode
	 * 
	 * @return Information about the configured GPS power cycle mode.
	 */
	public String gpsMode()
	{
		try {
			// Missing fields are reported as "Non-numeric GPS settings", since parseInt(null)
			// throws NumberFormatException.
			int gpsMode = Integer.parseInt(getValue(TextualFields.GPS_MODE));
			if (gpsMode == 1) {
				return "continuously powered on";
			}
			// cycle mode, but how long it is running and when?
			else if (gpsMode == 0) {
				// The cycle length and power-down fields are parsed only in cycle mode (0). With
				// mode 1 they may be absent.
				int gpsCycleLength = Integer.parseInt(getValue(TextualFields.CYCLE_TIME));
				int gpsPowerDown = Integer.parseInt(getValue(TextualFields.GPS_POWER_DOWN));
				StringBuilder modeInfo = new StringBuilder();
				// The maximum powered time is parsed only when power-down is 0.
				if (gpsPowerDown == 0) {
					int gpsMaxPowered = Integer.parseInt(getValue(TextualFields.GPS_MAX_POWERED));
					modeInfo.append("powered on for ").append(gpsMaxPowered);
					modeInfo.append(" minutes every ").append(gpsCycleLength);
					modeInfo.append(" minutes");
				} else {
					modeInfo.append("60 GPS time fixes every ").append(gpsCycleLength);
					modeInfo.append(" minute");
				}
				return modeInfo.toString();
			} 
			else {
				return "ERROR - Unknown GPS mode ('" + gpsMode + "')!";
			}
		} catch (NumberFormatException exp) {
			return "ERROR - Non-numeric GPS settings!";
		}
	}
	
	public String gpsPosition()
	{
		return getValue(TextualFields.GPS_INITAL_POSITION);
	}

	public String startRecordingMode()
	{
		// A missing or non-numeric field propagates NumberFormatException.
		int mode = Integer.parseInt(getValue(TextualFields.BEGIN_RECORDING));
		switch (mode) {
			case 0: return "on valid GPS signal";
			case 1: return "immediately (ignoring GPS availability)";
			default: return "ERROR - Unknown begin of recording mode ('" + mode + "')!";
		}
	}

	/**
	 * @return The approximate start of the recording, or 'null' if it is
	 *         missing or can not be parsed.
	 */
	public TimeMoment approxRecorderStart()
	{
		String date = getValue(TextualFields.START_DATE);
		String time = getValue(TextualFields.START_TIME);
		// Parse failures are swallowed, so callers cannot tell a missing start from a malformed
		// one.
		if (date == null || time == null) {
			return null;
		}
		try {
			// The header stores a two-digit year; prefix "20" for a four-digit year
			return TimeMoment.parse("20" + date + "T" + time);
		} catch (TimeException e) {
			return null;
		}		
	}
	
	/**
	 * @return The internal (D-cell) voltage in volts, or NaN if unavailable.
	 */
	public double dcellVoltage()
	{
		String temp = getValue(TextualFields.VOLTAGE_INTERN);
		try {
			if (temp == null) {
				return Double.NaN;
			}
			// The stored value is divided by 1000, e.g. "12500" gives 12.5 V.
			return (Double.parseDouble(temp)) / 1000.0d;
		} catch (NumberFormatException exp)  {
			// Non-numeric voltage values yield NaN
			return Double.NaN;
		}
	}

	/**
	 * @return The external voltage in volts, or NaN if unavailable.
	 */
	public double externVoltage()
	{
		String temp = getValue(TextualFields.VOLTAGE_EXTERN);
		try {
			if (temp == null) {
				return Double.NaN;
			}
			return (Double.parseDouble(temp)) / 1000.0d;
		} catch (NumberFormatException exp)  {
			// Non-numeric voltage values yield NaN
			return Double.NaN;
		}
	}
	
	/**
	 * @return The GPS backup voltage in volts, or NaN if unavailable.
	 */
	public double gpsBackupVoltage()
	{		
		String temp = getValue(TextualFields.VOLTAGE_BACKUP);
		try {
			if (temp == null) {
				return Double.NaN;
			}
			return (Double.parseDouble(temp)) / 1000.0d;
		} catch (NumberFormatException exp) {				
			// Non-numeric voltage values yield NaN
			return Double.NaN;
		}
	}

	/**
	 * @return The file segment number, or 0 if the field is missing.
	 */
	public int fileNumber()
	{
		String temp = getValue(TextualFields.FILE_NUMBER);
		try {
			if (temp == null) {
				// A missing field gives 0, which is indistinguishable from an explicit segment
				// number 0. A non-numeric value throws IntegrityException instead.
				return 0;
			}
			return Integer.parseInt(temp);
		} catch (NumberFormatException e) {
			throw new IntegrityException("Failed to parse the \"file number\" " +
					"field ('" + TextualFields.FILE_NUMBER.key() + "') in the " +
					"header block!"); 
		}
	}
	
	/**
	 * @return Human readable description of the file segment number.
	 */
	public String fileNumberInfo()
	{
		String temp = getValue(TextualFields.FILE_NUMBER);
		try {
			if (temp == null) {
				return "N/A";
			}
			// Negative numbers are reported as an error string here but returned as-is by
			// fileNumber().
			int number = Integer.parseInt(temp);
			if (number >= 0) {
				return "#" + number;
			} else {
				return "ERROR - Invalid negative segment number (number=" + number + ")!";
			}
		} catch (NumberFormatException e) {
			return "ERROR - Non-numeric file segment number (number=" + temp + ")!";
		}
	}
}
