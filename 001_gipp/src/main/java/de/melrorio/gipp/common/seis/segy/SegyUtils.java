package de.melrorio.gipp.common.seis.segy;

import de.melrorio.gipp.common.string.StringUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Static helpers for SEG-Y: 80-byte textual cards, DDDMMSS.SS coordinates and conversion between
 * IEEE floats and 32-bit IBM floats.
 */
public class SegyUtils {
	/**
	 * Generates a byte array containing an EBCDIC formatted fixed-size card for
	 * SEG-Y use (US-ASCII if EBCDIC is not supported). The returned array
	 * always contains exactly 80 byte.<br>
	 *
	 * @param number  The line number of this card. One- or two-digit numbers
	 *                will be printed with leading zeroes.
	 * @param content The content of the card. At most 76 characters are
	 *                printed. The returned card will always be left-aligned.
	 * @return A byte array containing a card header for SEG-Y use. This byte
	 * array will <i>always</i> be exactly 80 characters long.
	 */
	public static byte[] textToCard(int number, String content) {
		// Constants
		final int CARD_SIZE = 80;
		final String ebcdic = "Cp1047";

		// Build the card line
		byte[] card = null;
		// The 80 trailing spaces mean substring(0, CARD_SIZE) always has enough characters,
		// however short the content is. With a two-digit number the prefix "Cnn " takes 4 bytes,
		// which leaves 76 for the content. Longer content is cut off.
		String line
				= "C" + StringUtils.TWO_DIGITS.format(number) + " " + content
				+ "                                                                                ";
		try {
			// Set the card
			if (Charset.isSupported(ebcdic)) {
				// Both charsets are single-byte, so 80 characters become exactly 80 bytes.
				card = line.substring(0, CARD_SIZE).getBytes(ebcdic);
			}
			else {
				card = line.substring(0, CARD_SIZE).getBytes("US-ASCII");
			}
		}
		catch (UnsupportedEncodingException e) {
			// The charset was checked just before, so this rethrows as unchecked and callers need
			// no throws clause.
			throw new RuntimeException(e);
		}

		return card;
	}


	/**
	 * Converts the given degree value into the SEG-Y DDDMMSS.SS standard
	 * format.
	 *
	 * @param value A geographic degree value (Latitude or longitude).
	 * @return The SEG-Y coordinate value based on the given degree parameter.
	 */
	public static int toSegyDMS(double value) {
		// Decompose the degree value into the degrees, minutes, seconds,
		// and second fragments
		double fraction = Math.abs(value);
		// Each part is truncated, not rounded. Example: 12.5 gives 12 degrees, 30 minutes, 0
		// seconds, 0 hundredths, so the result is 12300000.
		int degree = (int)fraction;
		fraction = (fraction - degree) * 60;
		int minute = (int)fraction;
		fraction = (fraction - minute) * 60;
		int seconds = (int)fraction;
		fraction = (fraction - seconds) * 100;
		int result
				= degree * 1000000 + minute * 10000 + seconds * 100
						+ (int)fraction;

		// Negative input values keep their sign in front of the composed
		// value.
		if (value >= 0) {
			return result;
		}
		else {
			return -result;
		}
	}


	/**
	 * Converts the given IEEE float value into a matching IBM real bit field.
	 * This is necessary for data values for SEG-Y traces format 1.
	 *
	 * @param ieeeFloat A float value that is formatted according to the IEEE
	 *                  single precision specification.
	 * @return A signed integer value that holds the given floating point value
	 * according to the IBM real format for 32 bit floating point values.
	 */
	public static int floatToIbmRealBits(float ieeeFloat) {
		// Initialize output value
		int ibmFloat = 0;

		// Change if and only if the given IEEE 754 float is not 0.0f;
		if (ieeeFloat != 0.0f) {
			// Get the sign of the IEE input value
			int sign = (ieeeFloat < 0) ? 1 : 0;
			// The exponent and fraction are computed from the magnitude. The sign goes separately
			// into bit 31.
			ieeeFloat = Math.abs(ieeeFloat);

			// Insert a rounding correction to avoid rounding errors based upon
			// alignment differences in IEEE and IBM floats
			int exponent
					= (int)Math.ceil(
					Math.log(ieeeFloat) / Math.log(16.0) + 1e-6);

			// A value outside the IBM exponent range is returned as zero
			if (Math.abs(exponent) < 64) {
				// Scale the value into the fraction range by 16^exponent
				double temp = ieeeFloat / Math.pow(16.0, exponent);

				// Put data into the IBM float value
				int fraction = (int)Math.floor(temp * 16777216.0);
				// The ceil (plus 1e-6) keeps temp below 1, so the fraction fits in 24 bits. The
				// exponent is stored with a bias of 64 in 7 bits. Example: 1.0f gives exponent 1,
				// temp 0.0625, fraction 0x100000, result 0x41100000.
				ibmFloat = fraction | ((exponent + 64) << 24) | (sign << 31);
			}
		}

		// Zero and values whose base-16 exponent is outside -63..63 come back as 0.
		return ibmFloat;
	}


	/**
	 * Converts an IBM real floating point value into a IEEE float value. This
	 * is necessary for data values for SEG-Y traces format 1.
	 *
	 * @param ibmFloat A signed integer value that holds the given floating
	 *                 point value according to the IBM real format for 32 bit
	 *                 floating point values.
	 * @return A float value that is formatted according to the IEEE single
	 * precision specification.
	 */
	public static float ibmRealBitsToFloat(int ibmFloat) {
		// Get the sign bit of the input value
		boolean sign = ((ibmFloat & 0x80000000) != 0);

		// Get the exponent of the input value. The bias value must be 64!
		int exponent = ((ibmFloat & 0x7F000000) >> 24) - 64;

		// Get the fraction of the 32-bit IBM float
		int fraction = ibmFloat & 0xFFFFFF;

		// Calculate and return the float value according to IBM conventions
		if (sign) {
			// The value is fraction / 2^24 * 16^exponent. Example: 0x41100000 gives exponent 1,
			// fraction 0x100000, which is 1/16 * 16 = 1.0.
			return (float)(
					(-fraction / 16777216.0) * Math.pow(16.0, exponent));
		}
		else {
			return (float)(
					(fraction / 16777216.0) * Math.pow(16.0, exponent));
		}
	}
}
