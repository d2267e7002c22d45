package de.melrorio.gipp.common.seis.cube;

/**
 * An auxiliary data block in a CUBE stream.
 *
 * @note This class is currently rather unreliable. It may throw
 * "IndexOutOfBoundsException" if you ignore the assert() messages. The current
 * implementation expects auxiliary data blocks to be of a certain form and
 * does not make any attempts at data verification.
 */
public class AuxiliaryBlock extends BinaryBlock
{
	/**
	 * Total length counted by the low nibble of the info byte includes two header bytes; the data
	 * itself starts at content index 1.
	 */
	private static final long serialVersionUID = 1L;
	private static final int SIGN_MASK = 0x100000;
	private static final String FIELD_SEPARATOR = "; ";
	private static final char UNIT_SEPARATOR = ' ';
	private static final int AUX_INFO_OFFSET = 0;
	private static final int AUX_DATA_OFFSET = AUX_INFO_OFFSET + 1;
	private static final int AUX_HEADER_SIZE = AUX_DATA_OFFSET + 1;
	
	/**
	 * Default constructor sets up an empty auxiliary block
	 */
	public AuxiliaryBlock()
	{
		super();
	}
	
	/**
	 * Builds a sample block from an int array.
	 *
	 * @param in Input array with values in range [0..255].
	 */
	public AuxiliaryBlock(int[] in)
	{
		super(in);
	}
	
	/**
	 * Length of the auxiliary data, excluding the header.
	 *
	 * @return Length in bytes
	 */
	public int dataLength()
	{
		// The low nibble of the info byte is the total block length. Example: info byte 0x46 gives
		// 6, so 4 data bytes.
		final int totalLength = (content.get(AUX_INFO_OFFSET) & 0x0F);
		
		assert totalLength >= AUX_HEADER_SIZE : "An auxiliary block must be at least "
			+ AUX_HEADER_SIZE + " bytes long!";
		assert totalLength < 16 : "An auxiliary block cannot be longer than 15 bytes!";
		// Assertions run only with -ea; otherwise a too-short content list shows up later as an
		// IndexOutOfBoundsException.
		assert totalLength - AUX_HEADER_SIZE < content.size() : "Auxiliary block claims to be larger "
			+ "than content array!";

		return (totalLength - AUX_HEADER_SIZE);
	}
	
	/**
	 * Getter.
	 *
	 * @return True if this is a last auxiliary block in a group.
	 * @note The only way for this class to know whether there is further
	 * auxiliary data following is to read the content of this block. Hence,
	 * this method will throw an IndexOutOfBoundsException if called on an empty
	 * block.
	 */
	public boolean isLast()
	{
		// Bit 0x20 of the info byte set means another auxiliary block follows in the group.
		return (content.get(AUX_INFO_OFFSET) & 0x20) == 0;
	}
	
	/**
	 * Getter.
	 *
	 * @return True if data is available as ASCII.
	 * @note Throws an IndexOutOfBoundsException if the block is empty.
	 */
	public boolean isAscii()
	{
		// Bit 0x40 selects ASCII; isBinary() tests the same bit, so exactly one of the two is
		// true.
		return (content.get(AUX_INFO_OFFSET) & 0x40) != 0;
	}
	
	/**
	 * Getter.
	 *
	 * @return True if data is available as [24bit, unit] pairs.
	 * @note Throws an IndexOutOfBoundsException if the block is empty.
	 */
	public boolean isBinary()
	{
		return (content.get(AUX_INFO_OFFSET) & 0x40) == 0;
	}
	
	/**
	 * @note Binary data blocks of 4, 8 and 12 bytes are supported, i.e 1 to 3
	 * values with unit.
	 */
	@Override
	public String toString()
	{
		// Checked first because isAscii() would throw on empty content.
		if (content.size() == 0)
		{
			return "--unread-auxiliary-block--";
		}
		
		final StringBuilder msg = new StringBuilder();
	
		if (isAscii())
		{
			// Reads content indices 1 to dataLength() inclusive, i.e. exactly dataLength()
			// characters.
			for (int i = AUX_DATA_OFFSET; i <= dataLength(); i++)
			{
				msg.append((char)content.get(i).byteValue());
			}
		}
		else if (isBinary())
		{
			int pos = AUX_DATA_OFFSET;
			
			// Each binary value takes 4 bytes: a unit byte, then three 7-bit bytes. Case 12
			// decodes one value and falls into case 8 for a second. The last value is decoded
			// after the switch, so 12, 8 and 4 bytes give 3, 2 and 1 values, printed in stream
			// order.
			switch (dataLength()) // intentionally fall through...
			{
				case 12:
					final String unit2 = AuxiliaryUnits.getUnitSymbol(content.get(pos++).byteValue());
					// The three 7-bit groups form a 21-bit value. XOR with 0x100000 followed by
					// subtracting SIGN_MASK sign-extends bit 20. Example: raw 0x1FFFFF gives -1,
					// and raw 0x0FFFFF gives 1048575.
					final int aux2 = (((content.get(pos++) & 0xFF) << 14) |
						((content.get(pos++) & 0xFF) << 7) |
						(content.get(pos++) & 0xFF)) ^ 0x100000;
					msg.append(aux2 - SIGN_MASK);
					msg.append(UNIT_SEPARATOR).append(unit2).append(FIELD_SEPARATOR);
				case 8:
					final String unit = AuxiliaryUnits.getUnitSymbol(content.get(pos++).byteValue());
					final int aux = (((content.get(pos++) & 0xFF) << 14) |
						((content.get(pos++) & 0xFF) << 7) |
						(content.get(pos++) & 0xFF)) ^ 0x100000;
					msg.append(aux - SIGN_MASK);
					msg.append(UNIT_SEPARATOR).append(unit).append(FIELD_SEPARATOR);
				case 4:
					break;
				default:
					// Any other length, including 0, cannot be split into 4-byte value groups.
					throw new IntegrityException("Illegal auxiliary block size for binary data!");
			}
			
			final String unit0 = AuxiliaryUnits.getUnitSymbol(content.get(pos++).byteValue());
			final int aux0 = (((content.get(pos++) & 0xFF) << 14) |
				((content.get(pos++) & 0xFF) << 7) |
				(content.get(pos++) & 0xFF)) ^ 0x100000;
			msg.append(aux0 - SIGN_MASK);
			msg.append(UNIT_SEPARATOR).append(unit0);
		}
		else
		{
			throw new IntegrityException("Unknown auxiliary data format!");
		}
	
		return msg.toString();
	}
}
