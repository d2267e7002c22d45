package de.melrorio.gipp.common.seis.cube;

/**
 * CUBE format auxiliary data base unit enumeration.
 */
public enum AuxiliaryUnits
{
	NO_UNIT(0, ""),
	COUNTS(1, "cnts"),
	COUNTS_PER_SECOND(2, "cps"),
	MICRO_VOLT(3, "\u00b5V"),
	MILLI_VOLT(4, "mV"),
	MICRO_AMPERE(5, "\u00b5A"),
	MILLI_AMPERE(6, "mA"),
	MICRO_WATT(7, "\u00b5W"),
	MILLI_WATT(8, "mW"),
	MILLI_OHM(9, "mOhm"),
	OHM(10, "Ohm"),
	KILO_OHM(11, "kOhm"),
	MICRO_SIEMENS(12, "\u00b5S"),
	MILLI_SIEMENS(13, "mS"),
	MILLI_DEGREE_CELSIUS(14, "m\u00b0C"),
	MILLI_KELVIN(15, "mK"),
	DEGREE(16, "\u00b0"),
	MILLI_LUX(17, "mlx"),
	LUX(18, "lx"),
	MILLI_BAR(19, "mbar"),
	PASCAL(20, "Pa"),
	KILO_PASCAL(21, "kPa");
	
	/**
	 * @param queryIndex of the request unit. must be in range [0, 127].
	 * @return Unit symbol string, or "UNKNOWN UNIT" if the index is not
	 * defined.
	 */
	public static String getUnitSymbol(final int queryIndex)
	{
		// Matches on the stored index, not on ordinal(), so the declaration order does not affect
		// decoding. Negative arguments, e.g. unit bytes of 0x80 and above passed as signed bytes,
		// fall through to "UNKNOWN UNIT".
		for (AuxiliaryUnits unit : values())
		{
			if (unit.index == queryIndex)
			{
				return unit.symbol;
			}
		}
		
		return "UNKNOWN UNIT";
	}
	
	/**
	 * @param queryIndex which should be smaller than 128.
	 * @param symbol which is the symbol string for the specified unit.
	 */
	private AuxiliaryUnits(final int queryIndex, final String symbol)
	{
		// These checks run only with assertions enabled.
		assert queryIndex >= 0 : "Unit index must be positive!";
		assert queryIndex < 128 : "Unit Index must be smaller than 128!";
		assert symbol != null : "Unit symbol string must not be 'null'!";
		
		this.index = queryIndex;
		this.symbol = symbol;
	}
	
	@Override
	public String toString()
	{
		// NO_UNIT therefore prints as an empty string.
		return symbol;
	}

	private final int index;
	
	private final String symbol;
}
