package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.string.StringUtils;

import java.io.Serializable;

/**
 * A CUBE battery block.
 */
public class BatteryBlock extends BinaryBlock implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final int CONTENT_LENGTH = 2;

	/**
	 * Default constructor leaves class empty.
	 */
	public BatteryBlock()
	{
		// A read block must hold exactly two content bytes, otherwise read() throws
		// IntegrityException.
		super(CONTENT_LENGTH);
	}
	
	/**
	 * Builds battery block from an int array.
	 *
	 * @param in Input array with values in range [0..255].
	 */
	public BatteryBlock(final int[] in)
	{
		super(in);
	}

	/**
	 * @return Battery voltage in Volt [V].
	 * @note A battery block is available as a sequence of 2 byte. We calculate
	 * the battery voltage by first converting this sequence to an unsigned
	 * integer counting voltage in millivolt [mV] and divide by 1000.
	 */
	public double getVoltage()
	{
		if (content.isEmpty())
		{
			throw new CubeException("No voltage is available yet! Please read/parse a battery block first.");
		}
		
		if (content.size() != expectedSize)
		{
			// Both sizes are reported with one extra byte, so they include the block flag.
			throw new IntegrityException("Expected a block size of " + (expectedSize + 1)
				+ " bytes but got " + (content.size() + 1) + ".");
		}
		
		// Each content byte carries only 7 bits, so the high byte is weighted by 128. Example:
		// 0x5D, 0x4C gives 93*128+76 = 11980 mV, which is 11.98 V.
		final int bat_voltage_mV = (content.get(0) & 0xFF) * 128 + (content.get(1) & 0xFF);
		return bat_voltage_mV / 1000.0;
	}
	
	@Override
	public String toString()
	{
		if (content.isEmpty())
		{
			return "--unread-battery-block--";
		}
		
		// The empty check comes first because getVoltage() throws CubeException on an empty block.
		return StringUtils.roundedNumber(getVoltage(), 2, 2) + "V";
	}
}
