package de.melrorio.gipp.common.seis.cube;

/**
 *
 * Block for auxiliary data. Can be used for debugging like the
 * {@link BlockType#TAIP TAIP} blocks.
 *
 */
public class AuxiliaryBlock extends BinaryBlock {
	private static final long serialVersionUID = 1L;
	/** Bitmask for the sign of the auxiliary data. */
	private static final int SIGN_MASK = 1 << 20;
	/** Separator for auxiliary data. */
	private static final String FIELD_SEPARATOR = "; ";
	private static final char UNIT_SEPARATOR = ' ';
	private static final int AUX_INFO_OFFSET = 0;			// Offset of the information byte in the block content.
	private static final int AUX_DATA_OFFSET = AUX_INFO_OFFSET + 1;			// Offset of the data block in the block content.
	/**
	 * Two bytes of the size count in the info byte are not data, so they are subtracted to get the
	 * data length.
	 */
	private static final int AUX_HEADER_SIZE = AUX_INFO_OFFSET + 2;


	/**
	 * Creates a new empty AuxiliaryBlock instance.
	 */
	public AuxiliaryBlock() {
		super();
	}

	/**
	 * Creates an AuxiliaryBlock instance for given auxiliary data (for testing purposes).
	 *
	 * @param data The data to be used as block content.
	 */
	AuxiliaryBlock(final int[] data) {
		super(data);
	}


	private int sizeOfData() {
		// The low four bits of the info byte hold the total block size including the header, so
		// data is at most 13 bytes. For example, 0x0E gives 14 - 2 = 12 data bytes.
		final int totalBlockSize = content.get(AUX_INFO_OFFSET).byteValue() & 0x0F;
		assert totalBlockSize >= AUX_HEADER_SIZE: "An auxiliary block must be at least 2 bytes long!";
		assert (totalBlockSize - AUX_HEADER_SIZE) < content.size(): "Auxiliary block claims to be larger than content array!";

		return totalBlockSize - AUX_HEADER_SIZE;
	}


	/**
	 * Checks if this auxiliary block is the last one within the set.
	 *
	 * @return <code>true</code>if this is the last auxiliary block in the set.
	 */
	public boolean isLast() {
		// Bit 0x20 set means more auxiliary blocks follow in the set.
		return (content.get(AUX_INFO_OFFSET).byteValue() & 0x20) == 0;
	}


	/**
	 * Checks if this auxiliary block contains ASCII-encoded data.
	 *
	 * @return <code>true</code> if this auxiliary block contains ASCII characters.
	 */
	public boolean isAscii() {
		// Bit 0x40 selects ASCII. When it is clear the data is binary, so isBinary is always its
		// exact opposite.
		return (content.get(AUX_INFO_OFFSET).byteValue() & 0x40) != 0;
	}


	/**
	 * Checks if this auxiliary block contains binary data.
	 *
	 * @return <code>true</code> if this auxiliary block contains binary data.
	 */
	public boolean isBinary() {
		return (content.get(AUX_INFO_OFFSET).byteValue() & 0x40) == 0;
	}


	@Override
	public String toString() {
		if (content.isEmpty()) {
			return "--unread-auxiliary-block--";
		}

		StringBuilder message = new StringBuilder();
		String unit;
		int value;
		int dataPos = 0;

		if (isAscii()) {
			// Characters start right after the info byte, at index 1, and run through index
			// sizeOfData() inclusive.
			for (int i = 1; i <= sizeOfData(); i++) {
				message.append((char) content.get(i).byteValue());
			}
		} else if (isBinary()) {
			dataPos = AUX_DATA_OFFSET;
			// Each value takes 4 bytes; larger blocks fall through to decode the remaining values.
			switch (sizeOfData()) {
				case 12:
					// Unknown unit indices produce "UNKNOWN UNIT" rather than an error.
					unit = AuxiliaryUnits.getUnitSymbol(content.get(dataPos++).byteValue());
					// The three bytes are joined into a 21-bit two's complement value, and the XOR
					// and subtract extend bit 20. For example, 0x7F 0x7F 0x7F gives 0x1FFFFF,
					// which decodes to -1, and 0x00 0x00 0x05 gives 5.
					value = ((((content.get(dataPos++).byteValue() & 0xFF) << 14)
					         | ((content.get(dataPos++).byteValue() & 0xFF) << 7)
					         | (content.get(dataPos++).byteValue() & 0xFF)) ^ SIGN_MASK) - SIGN_MASK;
					if (unit.isEmpty()) {
						message.append(value).append(FIELD_SEPARATOR);
					} else {
						message.append(value).append(UNIT_SEPARATOR).append(unit).append(FIELD_SEPARATOR);
					}
					// fall through
				case 8:
					unit = AuxiliaryUnits.getUnitSymbol(content.get(dataPos++).byteValue());
					value = ((((content.get(dataPos++).byteValue() & 0xFF) << 14)
					         | ((content.get(dataPos++).byteValue() & 0xFF) << 7)
					         | (content.get(dataPos++).byteValue() & 0xFF)) ^ SIGN_MASK) - SIGN_MASK;
					if (unit.isEmpty()) {
						message.append(value).append(FIELD_SEPARATOR);
					} else {
						message.append(value).append(UNIT_SEPARATOR).append(unit).append(FIELD_SEPARATOR);
					}
					// fall through
				case 4:
					unit = AuxiliaryUnits.getUnitSymbol(content.get(dataPos++).byteValue());
					value = ((((content.get(dataPos++).byteValue() & 0xFF) << 14)
					         | ((content.get(dataPos++).byteValue() & 0xFF) << 7)
					         | (content.get(dataPos).byteValue() & 0xFF)) ^ SIGN_MASK) - SIGN_MASK;
					if (unit.isEmpty()) {
						message.append(value);
					} else {
						message.append(value).append(UNIT_SEPARATOR).append(unit);
					}
					break;
				default:
					// Any size other than 4, 8 or 12 is rejected, including 0.
					throw new IntegrityException("Illegal auxiliary block size for binary data!");
			}
		} else {
			throw new IntegrityException("Unknown auxiliary data format!");
		}

		return message.toString();
	}
}
