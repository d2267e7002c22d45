package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.common.time.TimeMoment;

import java.io.DataOutput;
import java.io.IOException;

/** file trailer (last 240 bytes) */
public class TrailerBlock extends InfoBlock {

    private static final long serialVersionUID = 1L;


    /**
     * Writes the contents of this trailer block to an output stream.
     *
     * @param stream Pure stream to write the information of this block to.
     *
     * @return Number of bytes written to the output stream as defined in the CUBE
     *     file format.
     *
     * @throws IOException When the target stream cannot be written at all.
     */
    @Override
    public int write(DataOutput stream) throws IOException {
        // The trailer always occupies the final 240 bytes of a CUBE file.
        return write(stream, 240);
    }


    /**
     * Gets the approximative time of the last recording activity on the GIPP device. The
     * information is constructed from the &quot;E_DATE&quot; and &quot;E_TIME&quot; fields
     * of the textual header section.
     *
     * @return A new <code>TimeMoment</code> object with the described properties. It is
     *      important to note, that these information usually are very coarse approximations.
     *      <code>null</code> will also be returned, when either the date or time field is
     *      not set in the textual header or cannot be parsed.
     */
    public TimeMoment approxRecorderStop() {

        String date = getValue(TextualFields.STOP_DATE);
        String time = getValue(TextualFields.STOP_TIME);

        // A missing field yields null instead of an exception.
        if ((date == null) || (time == null))
            return null;

        try {
            // The date field carries no century. Prefixing "20" places every stop date in the
            // years 2000 to 2099.
            return TimeMoment.parse("20" + date + "T" + time);
        }
        catch (TimeException e) {
            // Malformed values also return null, so callers cannot tell a missing field from a
            // malformed one.
            return null;
        }
    }


    /**
     * Gets the voltage of the internal battery at the end of the recording.
     *
     * @return The internal battery voltage in volt units.<code>Double.NaN</code> will be
     *     returned, when the information are not available or an internal parse error occurs.
     */
    public double dcellVoltage() {

        String temp = getValue(TextualFields.VOLTAGE_INTERN);

        try {

            // Both a missing value and an unparsable one yield NaN.
            if (temp == null)
                return Double.NaN;

            // The header value is in millivolts, so "12500" gives 12.5 V.
            return Double.parseDouble(temp) / 1000;
        }

        catch (NumberFormatException exp) {
            return Double.NaN;
        }
    }


    /**
     * Gets the voltage of the external battery at the end of the recording.
     *
     * @return The external battery voltage in volt units.<code>Double.NaN</code> will be
     *     returned, when the information are not available or an internal parse error occurs.
     */
    public double externVoltage() {

        String temp = getValue(TextualFields.VOLTAGE_EXTERN);

        try {

            if (temp == null)
                return Double.NaN;

            // This uses the same millivolt convention as dcellVoltage(), so "6000" gives 6.0 V.
            return Double.parseDouble(temp) / 1000;
        }

        catch (NumberFormatException exp) {
            return Double.NaN;
        }
    }
}
