package de.melrorio.gipp.common.seis.cube;

/**
 *
 * List of units for auxiliary data. The index values are part of the GIPP data format.
 *
 */
public enum AuxiliaryUnits {

	/**
	 * NO_UNIT and COUNTS both have an empty symbol, so their values print without a unit.
	 */
	NO_UNIT(0, ""),
	COUNTS(1, ""),
	COUNTS_PER_SECOND(2, "cps"),
	MICRO_VOLT(3, "\u00B5V"),
	MILLI_VOLT(4, "mV"),
	MICRO_AMPERE(5, "\u00B5A"),
	MILLI_AMPERE(6, "mA"),
	MICRO_WATT(7, "\u00B5W"),
	MILLI_WATT(8, "mW"),

	MILLI_OHM(9, "mOhm"),
	OHM(10, "Ohm"),
	KILO_OHM(11, "kOhm"),
	MICRO_SIEMENS(12, "\u00B5S"),
	MILLI_SIEMENS(13, "mS"),

	MILLI_DEGREE_CELSIUS(14, "m\u00B0C"),
	MILLI_KELVIN(15, "mK"),

	DEGREE(16, "\u00B0"),

	MILLI_LUX(17, "mlx"),
	LUX(18, "lx"),

	MILLI_BAR(19, "mbar"),
	PASCAL(20, "Pa"),
	KILO_PASCAL(21, "kPa");


	/** Unit index to be used for enum identification. */
	private final int index;
	/** String representation of the unit symbol. */
	private final String symbol;


	/**
	 * Creates an auxiliary unit item.
	 *
	 * @param unitIndex The index specific to this unit.
	 * @param unitSymbol The symbol associated with this unit.
	 */
	private AuxiliaryUnits(final int unitIndex, final String unitSymbol) {
		// Indices must fit in seven bits, because block content bytes never exceed 127.
		assert unitIndex >= 0: "Unit index must be positive!";
		assert unitIndex < 128: "Unit Index must be smaller than 128!";
		assert unitSymbol != null: "Unit symbol string must not be 'null'!";

		index = unitIndex;
		symbol = unitSymbol;
	}


	/**
	 * Returns the corresponding unit symbol for a unit index.
	 *
	 * @param unitIndex The unit index to get the symbol text for.
	 * @return A text representation of the symbol for the given index.
	 * If the unit index is unknown, the text "UNKNOWN UNIT" is returned instead.
	 */
	public static String getUnitSymbol(final int unitIndex) {
		// This is a linear search that returns the first enum constant with a matching index.
		for (AuxiliaryUnits unit: values()) {
			if (unit.index == unitIndex) {
				return unit.symbol;
			}
		}
		return "UNKNOWN UNIT";
	}


	@Override
	public String toString() {
		// This returns the bare symbol, which is an empty string for NO_UNIT and COUNTS.
		return symbol;
	}
}
