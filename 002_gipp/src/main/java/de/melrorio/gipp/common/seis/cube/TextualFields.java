package de.melrorio.gipp.common.seis.cube;

/**
 * Keywords that introduce the textual entries of an INFO block.
 */
public enum TextualFields {

	/**
	 * The firmware version of the recording unit.
	 */
	FIRMWARE_VERSION("GIPP_V", "Cube firmware version"),
	/**
	 * The recording unit id.
	 */
	UNIT_ID("DEV_NO", "id of recording unit"),
	/**
	 * The name of the experiment as typed at begin.
	 */
	EXPERIMENT_NAME("E_NAME", "experiment name"),
	/**
	 * The file number.
	 */
	FILE_NUMBER("DAT_NO", "file number"),
	/**
	 * The oscillator frequency preset.
	 */
	OSCILLATOR_PRESET("V_TCXO", "oscillator calibration"),
	/**
	 * The internal battery voltage during recording.
	 */
	VOLTAGE_INTERN("D_VOLT", "internal battery voltage"),
	/**
	 * The external battery voltage during recording.
	 */
	VOLTAGE_EXTERN("E_VOLT", "external battery voltage"),
	/**
	 * The GPS backup battery voltage during recording.
	 */
	VOLTAGE_BACKUP("B_VOLT", "GPS backup battery voltage"),
	/**
	 * The number of channels active during recording.
	 */
	CHANNEL_NUMBER("CH_NUM", "number of active recording channels"),
	/**
	 * The sample rate of recording.
	 */
	SAMPLE_RATE("S_RATE", "recording sample rate"),
	/**
	 * The input channel amplifier gain (as proportional amplification factor).
	 */
	CHANNEL_AMPLIFICATION("P_AMPL", "channel amplification factor"),
	/**
	 * The ADC input range.
	 */
	ADC_MODE("C_MODE", "analog to digital converter mode"),
	/**
	 * The amplifier gain chop mode.
	 */
	AMPLIFIER_CHOP("A_CHOP", "amplifier chopping"),
	/**
	 * The recording mode.
	 */
	BEGIN_RECORDING("ACQ_ON", "begin recording mode"),
	/**
	 * The filter time delay.
	 */
	FILTER_DELAY("D_FILT", "filter delay in samples"),
	/**
	 * The digital filter mode.
	 */
	FILTER_MODE("A_FILT", "High pass filter mode"),
	/**
	 * The FIR filter phase setting.
	 */
	FILTER_PHASE("A_PHAS", "FIR phase response"),
	/**
	 * The size of cycles of GPS tests and data flush.
	 */
	CYCLE_TIME("F_TIME", "GPS and flush cycle length"),
	/**
	 * The time base correction mode.
	 */
	TIME_CORRECTION("PLL_XO", "Time base correction mode"),
	/**
	 * The GPS operation mode.
	 */
	GPS_MODE("GPS_ON", "GPS operation mode"),
	/**
	 * The GPS duty cycle; in a cycle GPS is on for that many seconds; 0 if
	 * power is continuous.
	 */
	GPS_MAX_POWERED("GPS_TI", "GPS maximal power on time"),
	/**
	 * Power down window; in a cycle GPS is off for that many seconds.
	 */
	GPS_POWER_DOWN("GPS_OF", "GPS power down setting"),
	/**
	 * The GPS 3D initial position.
	 */
	GPS_INITAL_POSITION("GPS_PO", "GPS initial position"),
	/**
	 * The date when to begin recording.
	 */
	START_DATE("S_DATE", "recording start date"),
	/**
	 * The time of day when to begin recording.
	 */
	START_TIME("S_TIME", "recording start time"),
	/**
	 * The date when to stop recording.
	 */
	STOP_DATE("E_DATE", "recording stop date"),
	/**
	 * The time of day when to stop recording.
	 */
	STOP_TIME("E_TIME", "recording stop time");
	
	/**
	 * The six character keyword by which this entry is introduced in INFO block.
	 */
	private final String key;
	
	/**
	 * A brief information about the contents of this entry.
	 */
	private final String info;
	
	/**
	 * Key constructor.
	 * @param keyword The designated six character keyword.
	 * @param info A brief information about the contents of this entry.
	 */
	TextualFields(String keyword, String info) {
		// Checked only when assertions are enabled. Every keyword must be exactly six characters
		// long.
		assert keyword.length() == 6:
			"Header keywords must be six characters long!";
		
		key = keyword;
		this.info = info;
	}
	
	/**
	 * Get six character keyword by which this entry is introduced in INFO block.
	 * @return The keyword.
	 */
	protected String key() { return key; }
	
	/**
	 * Returns the human readable description, not the keyword. Use key() or name() for lookups.
	 */
	@Override
	public String toString() { return info; }
}
