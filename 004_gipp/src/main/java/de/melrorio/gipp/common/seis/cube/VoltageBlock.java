package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.string.StringUtils;

import java.io.Serializable;

/**
 * representation of voltage data inside CUBE traces
 */
public class VoltageBlock extends BinaryBlock implements Serializable {

    private static final long serialVersionUID = 1L;


    /**
     * Creates a new, empty voltage block. To be filled later with voltage data
     * read from an input stream.
     */
    public VoltageBlock() {
        // -1 marks the length as unknown because a voltage uses either two or three content
        // values.
        super(-1);  // unknown compression length!
    }


    /**
     * Creates a new binary block filled with CUBE file content.
     *
     * @param data Pieces of voltage data, either two or three values long.
     */
    VoltageBlock(int[] data) {
        super(data);
    }



    //////////////////////////////////////////////////////////////////////////////
    // voltage block API
    //////////////////////////////////////////////////////////////////////////////


    /**
     * Gets the battery voltage stored in this voltage block.
     *
     * @return The battery voltage in Volt.
     *
     * @throws CubeException When called before any voltage data was set for this block.
     * @throws IntegrityException When the data integrity is violated by incorrect
     *      array size of the data used for decompression.
     */
    public double getVoltage() {

        if (content.isEmpty())
            throw new CubeException("No voltage is available yet! Please read/parse a voltage block first.");

        int index = 0;
        int counts = 0;

        // Two values give a 14-bit number and three give a 21-bit number. The last two values
        // always supply the low 14 bits.
        switch(content.size()) {
            case 2:
                break;
            case 3:
                counts += (content.get(index++).byteValue() & 0x7F) << 14;
                break;
            default:
                throw new IntegrityException("Expected a block size of either three or four bytes but got " +
                        (content.size()+1) + " instead."); // +1 because the length byte has already been removed from content!
        }
        // There is no sign bit, so the voltage is never negative.
        counts += (content.get(index++).byteValue() & 0x7F) << 7;
        counts +=  content.get(index).byteValue() & 0x7F;

        // Counts are millivolts. For example, the values 0, 0x61, 0x28 give 97*128 + 40 = 12456
        // counts, which is 12.456 V.
        return counts / 1000.0; // unit is Volt
    }


    @Override
    public String toString() {

        if (content.isEmpty())
            return "--unread-voltage-block--";

        return StringUtils.roundedNumber(getVoltage(), 2, 2) + "V";
    }
}
