package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.string.StringUtils;

import java.io.Serializable;

/**
 * Representation of temperature data inside CUBE traces. The temperatures
 * are physically measured in the data logger.
 *
 */
public class TemperatureBlock extends BinaryBlock implements Serializable {

    /**
     * Stays at 1 because the serialized form depends on the BinaryBlock fields.
     */
    private static final long serialVersionUID = 1L;


    /** Number of compressed temperature data bytes as specified by the CUBE format. */
    private static final int CONTENT_LENGTH = 3;

    /**
     * Bit mask used to detect the sign of a 21-bit representation of an integer
     * number as originally read by {@link TemperatureBlock#getTemperature()}.
     */
    private static final int SIGN_MASK = 1 << 20;


    /**
     * Creates a new, empty temperature block. To be filled later with temperature data
     * read from an input stream.
     */
    public TemperatureBlock() {
        // A temperature always occupies exactly three content values.
        super(CONTENT_LENGTH);
    }


    /**
     * Creates a new binary block filled with CUBE file content.
     *
     * @param data Pieces of temperature data. The array length is expected to be
     *     equal to {@link TemperatureBlock#CONTENT_LENGTH}.
     */
    TemperatureBlock(int[] data) {
        super(data);
    }



    /////////////////////////////////////////////////////////////////////////////
    ////  temperature block API                                              ////
    /////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the temperature stored in this temperature block. The temperature resolution
     * is predestined to be rounded to two decimal digits. This behavior is implemented
     * in {@link TemperatureBlock#toString()}.
     *
     * @return The temperature stored in this block.
     *
     * @throws CubeException When called before any temperature data was set for this block.
     * @throws IntegrityException When the data integrity is violated by incorrect
     *      array size of the data used for decompression.
     */
    public double getTemperature() {

        // This is checked before the size so that an unread block raises CubeException rather than
        // IntegrityException.
        if (content.isEmpty())
            throw new CubeException("No temperature is available yet! Please read/parse a temperature block first.");

        // The message reports one byte more than content holds, so three content values read as
        // four bytes.
        if (content.size() != CONTENT_LENGTH)
            throw new IntegrityException("Expected a block size of 4 bytes but got " + (content.size() + 1) +
                    ".");

        // Each value carries 7 payload bits, giving a 21-bit number. Bit 20 is the sign, and the
        // XOR and subtract step sign-extends it: 0x1FFFFF becomes -1 and 2500 stays 2500.
        int counts = ((content.get(0).byteValue() & 0x7F) << 14) |
                ((content.get(1).byteValue() & 0x7F) <<  7) |
                 (content.get(2).byteValue() & 0x7F);

        // bits of interest are positions 0:20,   lowest unit: 0.01 degree Celsius
        // bit 20 holds the sign (0:positiv,1:negativ)
        counts = (counts ^ SIGN_MASK) - SIGN_MASK;

        // One count is 0.01 degrees Celsius, so 2500 counts is 25.0 and -1 count is -0.01.
        return counts / 100.0;
    }


    @Override
    public String toString() {

        if (content.isEmpty())
            return "--unread-temperature-block--";

        return StringUtils.roundedNumber(getTemperature(), 2, 2) + " Celsius";
    }
}
