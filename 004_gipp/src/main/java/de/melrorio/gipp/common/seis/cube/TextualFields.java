package de.melrorio.gipp.common.seis.cube;

/** Keywords residing in the textual CUBE file header. */
public enum TextualFields {

    /**
     * The order of these constants is the enum order returned by values() and ordinal().
     */
    SYSTEM_INFO("GIPP_V", "recorder system information"),

    UNIT_ID("DEV_NO", "ID of recording unit"),

    EXPERIMENT_NAME("E_NAME", "experiment name"),

    FILE_NUMBER("DAT_NO", "file number"),

    OSCILLATOR_PRESET("V_TCXO", "oscillator calibration"),

    VOLTAGE_INTERN("D_VOLT", "internal battery voltage"),

    VOLTAGE_EXTERN("E_VOLT", "external battery voltage"),

    VOLTAGE_BACKUP("B_VOLT", "GPS backup battery voltage"),


    // keywords & info strings, CONFIGURATION block

    CHANNEL_NUMBER("CH_NUM", "number of active recording channels"),

    SAMPLE_RATE("S_RATE", "recording sample rate"),

    COMMON_GAIN("P_AMPL", "gain setting of all channels"),

    CHANNEL_GAIN("P_AMPH", "gain setting of individual channel"),

    ADC_MODE("C_MODE", "analog to digital converter mode"),

    AMPLIFIER_CHOP("A_CHOP", "amplifier chopping"),

    BEGIN_RECORDING("ACQ_ON", "begin recording mode"),

    FIR_FILTER_TYPE("A_PHAS", "FIR filter type"),

    FIR_FILTER_DELAY("D_FILT", "FIR filter delay in samples"),

    HIGH_PASS_FILTER("A_FILT", "high-pass filter"),

    CYCLE_TIME("F_TIME", "GNSS and flush cycle length"),

    TIME_CORRECTION("PLL_XO", "time base correction mode"),

    GNSS_MODE("GPS_ON", "GNSS operation mode"),

    GNSS_RECEIVER("GPS_IE", "Selected GNSS receiver"),

    GNSS_MAX_POWERED("GPS_TI", "GNSS maximal power on time"),

    GNSS_POWER_DOWN("GPS_OF", "GNSS power down setting"),

    GNSS_INITIAL_POSITION("GPS_PO", "initial position for GNSS"),

    START_DATE("S_DATE", "recording start date"),

    START_TIME("S_TIME", "recording start time"),

    STOP_DATE("E_DATE", "recording stop date"),

    STOP_TIME("E_TIME", "recording stop time");


    private final String key;

    private final String info;

    /**
     * Creates a new enum item associating a CUBE header keyword with a descriptive text.
     *
     * @param keyword Six character keyword used in the textual CUBE header.
     * @param info Human readable description of the header field.
     */
    TextualFields(String keyword, String info) {
        // Asserts run only with -ea. Without them, keywords of any length are accepted.
        assert(keyword.length() == 6) : "Header keywords must be six characters long!";

        // This is the six-character token matched in the header text, not the description.
        this.key = keyword;
        this.info = info;
    }


    /**
     * Header lookups must use key(). toString() returns the human-readable description instead.
     */
    String key() {return key;}

    @Override
    public String toString() {return info;}
}
