package de.melrorio.gipp.common.string;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Collection of static methods to modify Strings in several ways (creating
 * Strings, formatting Strings, ...).
 *
 * <ul>
 * <li>toHexString(...)</li>
 * <li>toFormattedHexString(...)</li>
 * <li>toBinaryString(...)</li>
 * <li>roundedNumber(...)</li>
 * </ul>
 *
 * In addition the static, immutable members for frequently used String
 * formatters (e.g. StringUtils.TEN_DIGITS are predefined.
 *
 * <ul>
 * <li>TEN_DIGITS</li>
 * <li>NINE_DIGITS</li>
 * <li>SIX_DIGITS</li>
 * <li>FOUR_DIGITS</li>
 * <li>THREE_DIGITS</li>
 * <li>TWO_DIGITS</li>
 * <li>TWO_DECIMAL_PLACES</li>
 * <li>SIX_DECIMAL_PLACES</li>
 * </ul>
 *
 * Please use the predefined members in favor of creating Strings with formatter
 * of the same kind again and again.
 *
 * @see StringUtils#toHexString(long, int)
 * @see StringUtils#toFormattedHexString(byte[])
 * @see StringUtils#toBinaryString(long, int)
 * @see StringUtils#roundedNumber(double, int, int)
 */
public class StringUtils
{

    /**
     * Formatter for numbers (the String is filled with "0" to be a ten digits
     * number). Using this member is faster than calling direct a creation of an
     * object of this kind.
     */
    public static final NumberFormat TEN_DIGITS
        = new DecimalFormat("0000000000");

    /**
     * Formatter for numbers (the String is filled with "0" to be a nine digits
     * number). Using this member is faster than calling direct a creation of an
     * object of this kind.
     */
    public final static NumberFormat NINE_DIGITS
        = new DecimalFormat("000000000");

    /**
     * Formatter for numbers (the String is filled with "0" to be a six digits
     * number). Using this member is faster than calling direct a creation of an
     * object of this kind.
     */
    public final static NumberFormat SIX_DIGITS
        = new DecimalFormat("000000");

    /**
     * Formatter for numbers (the String is filled with "0" to be a four digits
     * number). Using this member is faster than calling direct a creation of an
     * object of this kind.
     */
    public final static NumberFormat FOUR_DIGITS
        = new DecimalFormat("0000");

    /**
     * Formatter for numbers (the String is filled with "0" to be a three digits
     * number). Using this member is faster than calling direct a creation of an
     * object of this kind.
     */
    public final static NumberFormat THREE_DIGITS
        = new DecimalFormat("000");

    /**
     * Formatter for numbers (the String is filled with "0" to be a two digits
     * number). Using this member is faster than calling direct a creation of an
     * object of this kind.
     */
    public final static NumberFormat TWO_DIGITS
        = new DecimalFormat("00");

    /**
     * Formatter for numbers (display always up to two decimal places). Using
     * this member is faster than calling direct a creation of an object of this
     * kind.
     */
    public final static NumberFormat TWO_DECIMAL_PLACES
        = new DecimalFormat("0.##");

    /**
     * Formatter for numbers (display always up to six decimal places). Using
     * this member is faster than calling direct a creation of an object of this
     * kind.
     */
    public final static NumberFormat SIX_DECIMAL_PLACES
        = new DecimalFormat("0.######");

    /**
     * Returns a string showing the given number (doubleValue) with
     * <em>minDecimalPlaces</em> (at least) and <em>maxDecimalPlaces</em> (at
     * most).
     */
    public static String roundedNumber
        (double doubleValue, int minDecimalPlaces, int maxDecimalPlaces)
    {
        // Only checked with assertions enabled. Otherwise the later setMaximumFractionDigits call
        // lowers the minimum to match, so maxDecimalPlaces wins.
        assert (minDecimalPlaces <= maxDecimalPlaces);

        // NaN and infinity must be caught before the BigDecimal step, because new
        // BigDecimal("NaN") or "Infinity" throws NumberFormatException. Negative infinity also
        // yields "INFINITY", without a sign.
        if (Double.isNaN(doubleValue))
            return "NOT-A-NUMBER";

        if (Double.isInfinite(doubleValue))
            return "INFINITY";

        // Round the double value to correspond with the max decimal places
        // given by the caller.
        BigDecimal bd = new BigDecimal(Double.toString(doubleValue));
        // Going through Double.toString rounds the shortest decimal form instead of the exact
        // binary value. For example, 2.675 with two places gives 2.68 here, whereas new
        // BigDecimal(2.675) would give 2.67. Rounding here with HALF_UP also keeps DecimalFormat's
        // default HALF_EVEN from applying, so 0.125 becomes 0.13, not 0.12.
        bd = bd.setScale(maxDecimalPlaces, BigDecimal.ROUND_HALF_UP);

        // Create the format string.
        NumberFormat numberFormat = DecimalFormat.getInstance(Locale.ENGLISH);
        // Without this, 1234567.5 would print as "1,234,567.5".
        numberFormat.setGroupingUsed(false);
        // Pads with zeros, so roundedNumber(2.0, 1, 3) gives "2.0" and roundedNumber(2.5, 2, 2)
        // gives "2.50".
        numberFormat.setMinimumFractionDigits(minDecimalPlaces);
        numberFormat.setMaximumFractionDigits(maxDecimalPlaces);
        // The value is already rounded to maxDecimalPlaces, so the format's own rounding has
        // nothing left to cut.
        return numberFormat.format(bd.doubleValue());
    }

    /**
     * Prepend a backslash before control codes (i.e. 10 gets \n) to make the
     * reading process of a printed string easier.
     * <p>
     * Currently the following characters are escaped:
     *
     * <pre>
     * 0000    \0    
     * 0007    \a    
     * 0008    \b    
     * 0009    \t    
     * 000a    \n    
     * 000b    \v    
     * 000c    \f    
     * 000d    \r    
     * 0027    \'    
     * 0022    \"    
     * 001b    \e
     * 005c    \\
     *
     * </pre>
     *
     * Invoking that method on null or a empty string results in null or the
     * empty string respectively.
     *
     * @param inputText The text to escape.
     * @return Will escape the control codes (if they exist) with a backslash
     * and return it.
     */
    public static String escapeControlCodes( final String inputText )
    {
        // null and "" come back as the very same reference.
        if( inputText == null || inputText.length() == 0 )
            return inputText;

        // Sized for the unescaped text; each escape adds one char and the builder grows as needed.
        final StringBuilder escapedText = new StringBuilder( inputText.length() );
        // Tracks whether anything was escaped, so that unchanged input is returned as the original
        // instance rather than a copy.
        boolean modified = false;
        // The index is advanced at the end of the body by the width of the code point, not by one.
        for( int index = 0; index < inputText.length(); /* intentionally empty */)
        {
            // An unpaired surrogate comes back as itself, which is still a valid code point and is
            // copied through by the default branch.
            final int codePoint = inputText.codePointAt( index );
            assert Character.isValidCodePoint( codePoint ) : "Invalid code point (" + codePoint + ").";

            // Only these twelve code points are escaped; other control characters such as 0x01
            // pass through unchanged.
            switch( codePoint )
            {
                case 0x0000:
                {
                    escapedText.append( "\\0" );
                    modified = true;
                    break;
                }

                case 0x0007:
                {
                    escapedText.append( "\\a" );
                    modified = true;
                    break;
                }

                case 0x0008:
                {
                    escapedText.append( "\\b" );
                    modified = true;
                    break;
                }

                case 0x0009:
                {
                    escapedText.append( "\\t" );
                    modified = true;
                    break;
                }

                case 0x000a:
                {
                    escapedText.append( "\\n" );
                    modified = true;
                    break;
                }

                case 0x000b:
                {
                    escapedText.append( "\\v" );
                    modified = true;
                    break;
                }

                case 0x000c:
                {
                    escapedText.append( "\\f" );
                    modified = true;
                    break;
                }

                case 0x000d:
                {
                    escapedText.append( "\\r" );
                    modified = true;
                    break;
                }

                case 0x0027:
                {
                    escapedText.append( "\\'" );
                    modified = true;
                    break;
                }

                case 0x0022:
                {
                    escapedText.append( "\\\"" );
                    modified = true;
                    break;
                }

                case 0x001b:
                {
                    escapedText.append( "\\e" );
                    modified = true;
                    break;
                }

                case 0x005c:
                {
                    escapedText.append( "\\\\" );
                    modified = true;
                    break;
                }

                default:
                {
                    escapedText.appendCodePoint( codePoint );
                }
            }
            // Supplementary characters take two chars. Stepping by one would land on the low
            // surrogate and append it a second time.
            index += Character.charCount( codePoint );
        }

        if( modified )
            return escapedText.toString();

        return inputText;
    }

    /**
     * Converts a long value into a "human readable" hex string
     * (0xff-is-converted-to-00000000000000ff).
     *
     * @param value The value to be converted into a hex string.
     * @param len   The length of the string result (a 32 bit value should have
     *              8).
     * @return The "human readable" string representation of the given value.
     * @see StringUtils#toHexString(long)
     */
    public static String toHexString( long value , int len )
    {
        // Long.toHexString drops leading zeros but gives all 16 digits for negative values. The
        // 16-zero prefix guarantees at least len characters for any len up to 16; a larger len
        // throws StringIndexOutOfBoundsException when the value has few digits.
        final String hex = "0000000000000000" + Long.toHexString( value );
        // Keeps the rightmost len digits, so toHexString(0x1234, 2) gives "34".
        return hex.substring( hex.length() - len );
    }

    /**
     * Converts a long value into a "human readable"
     * hex string (0xff-is-converted-to-00000000000000ff).
     *
     * @param value The value to be converted into a hex string.
     * @return The "human readable" string representation of the given value.
     * @see StringUtils#toHexString(long, int)
     */
    public static String toHexString( long value )
    {
        return toHexString( value, 16 );
    }

    /**
     * Converts a int value into a "human readable" hex string
     * (0xff-is-converted-to-000000ff).
     *
     * @param value The value to be converted into a hex string.
     * @return The "human readable" string representation of the given value.
     * @see StringUtils#toHexString(long, int)
     */
    public static String toHexString( int value )
    {
        // The int is sign-extended to long, so -1 becomes ffffffffffffffff and the last 8 digits
        // give "ffffffff", the int's own two's complement. The short and byte overloads work the
        // same way: (byte)0xff gives "ff".
        return toHexString( value, 8 );
    }

    /**
     * Converts a short value into a "human readable" hex string
     * (0xff-is-converted-to-00ff).
     *
     * @param value The value to be converted into a hex string.
     * @return The "human readable" string representation of the given value.
     * @see StringUtils#toHexString(long, int)
     */
    public static String toHexString( short value )
    {
        return toHexString( value, 4 );
    }

    /**
     * Converts a byte value into a "human readable" hex string
     * (0xff-is-converted-to-ff).
     *
     * @param value The value to be converted into a hex string.
     * @return The "human readable" string representation of the given value.
     * @see StringUtils#toHexString(long, int)
     */
    public static String toHexString( byte value )
    {
        return toHexString( value, 2 );
    }

    /**
     * Converts the given array into a hex string
     * (e.g. {0xff, 0x5b, 0x03, 0xbd} is converted into ff5b03bd).
     *
     * @param values The values to be converted into a hex string.
     * @return The string representation of the given values.
     * @see StringUtils#toFormattedHexString(byte[])
     */
    public static String toHexString( byte[] values )
    {
        // Returns the text "null", not a null reference. An empty array gives "".
        if( values == null )
            return "null";

        final StringBuilder sb = new StringBuilder( values.length * 2 );
        for( int i = 0; i < values.length; ++i )
            sb.append( StringUtils.toHexString( values[i], 2 ) );

        return sb.toString();
    }

    /**
     * Converts the given array into a readable hex string with a dash after
     * every second byte (e.g. {0xff, 0x5b, 0x03, 0xbd} is converted into
     * ff5b-03bd).
     *
     * @param values The values to be converted into a readable hex string.
     * @return The readable string representation of the given values.
     * @see StringUtils#toHexString(byte[])
     */
    public static String toFormattedHexString( byte[] values )
    {
        if( values == null )
            return "null";

        // The estimate is exact for an even byte count (4 bytes: 8 + 2 - 1 = 9 = "ff5b-03bd").
        // Math.max keeps an empty array from asking for capacity -1, which would throw
        // NegativeArraySizeException.
        final StringBuilder ret = new StringBuilder( Math.max( 0, values.length * 2 + values.length / 2 - 1 ) );
        for( int i = 0; i < values.length; ++i )
        {
            // A dash goes before every even index except 0, so bytes are grouped in pairs.
            if( ( i > 0 ) && ( i % 2 ) == 0 )
                ret.append( "-" );

            ret.append( StringUtils.toHexString( values[i], 2 ) );
        }

        return ret.toString();
    }

    /**
     * Converts a long value into a "human readable" binary string
     * (0xff-is-converted-to-00000000000000000000000011111111 for a length of 32).
     *
     * @param value The value to be converted into a binary string.
     * @param len   The length of the string result (a 32 bit value should have
     *              32).
     * @return The "human readable" string representation of the given value.
     * @see StringUtils#toBinaryString(long)
     */
    public static String toBinaryString( long value , int len )
    {
        // The 64-zero prefix plays the same role as in toHexString: len may be at most 64, and
        // negative values already give all 64 bits. For example, toBinaryString(-1) for an int
        // gives 32 ones.
        final String hex = "0000000000000000000000000000000000000000000000000000000000000000" + Long.toBinaryString( value );
        return hex.substring( hex.length() - len );
    }

    /**
     * Converts a long value into a "human readable"
     * binary string (0xff-is-converted-to-56-zeros-followed-by-11111111).
     *
     * @param value The value to be converted into a binary string.
     * @return The "human readable" string representation of the given value.
     * @see StringUtils#toBinaryString(long, int)
     */
    public static String toBinaryString( long value )
    {
        return toBinaryString( value, 64 );
    }

    /**
     * Converts a int value into a "human readable" binary string
     * (0xff-is-converted-to-00000000000000000000000011111111).
     *
     * @param value The value to be converted into a binary string.
     * @return The "human readable" string representation of the given value.
     * @see StringUtils#toBinaryString(long, int)
     */
    public static String toBinaryString( int value )
    {
        return toBinaryString( value, 32 );
    }

    /**
     * Converts a short value into a "human readable" binary string
     * (0xff-is-converted-to-0000000011111111).
     *
     * @param value The value to be converted into a binary string.
     * @return The "human readable" string representation of the given value.
     * @see StringUtils#toBinaryString(long, int)
     */
    public static String toBinaryString( short value )
    {
        return toBinaryString( value, 16 );
    }

    /**
     * Converts a byte value into a "human readable" binary string
     * (0xff-is-converted-to-11111111).
     *
     * @param value The value to be converted into a binary string.
     * @return The "human readable" string representation of the given value.
     * @see StringUtils#toBinaryString(long, int)
     */
    public static String toBinaryString( byte value )
    {
        return toBinaryString( value, 8 );
    }

    /**
     * Unit prefix systems for {@link #toHumanReadableByteCount(long,
     * PrefixSystems)}.
     *
     * @see #toHumanReadableByteCount(long, PrefixSystems)
     */
    private enum PrefixSystems
    {
        SI_SHORT, SI_LONG, IEC_SHORT, IEC_LONG
    }

    /**
     * Prepares and returns a human readable representation of the given value
     * in bytes.
     * <p>
     * The <em>prefixSystem</em> determines the prefix system to use:
     * <ul>
     * <li>SI_SHORT: Returns: 0-999 B (bytes), 1.0 kB, ..., 1.0 MB,
     * ...</li>
     * <li>SI_LONG: Returns: "zero bytes", "1 byte", "2 bytes", ..., 1.0
     * kilobytes, ...</li>
     * <li>IEC_SHORT: Returns: 0-1023 B (bytes), 1.0 KiB, ..., 1.0 MiB,
     * ...</li>
     * <li>IEC_LONG: Returns: "zero bytes", "1 byte", "2 bytes", ..., 1.0
     * kibibytes, ...</li>
     * </ul>
     * Values with a prefix are rounded half up to one decimal place.
     *
     * @param byteCount    The number of bytes to display.
     * @param prefixSystem The prefix system determining the unit names and
     *                     the factor (1000 for SI or 1024 for IEC).
     * @return The human readable string with the unit prefix (e.g. "1.3 kB",
     *         "1.4 MB", ...)
     */
    private static String toHumanReadableByteCount(long byteCount, PrefixSystems prefixSystem)
    {
        final StringBuffer ret = new StringBuffer();

        final String[] unitNames;
        final long k;
        switch (prefixSystem)
        {
            case SI_SHORT:
                unitNames = new String[] {"B", "kB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};
                k = 1000;
                break;

            case SI_LONG:
                unitNames = new String[] {"bytes", "kilobytes", "megabytes", "gigabytes", "terabytes", "petabytes", "exabytes", "zettabytes", "yottabytes"};
                k = 1000;
                break;

            case IEC_SHORT:
                unitNames = new String[] {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB", "ZiB", "YiB"};
                k = 1024;
                break;

            case IEC_LONG:
                unitNames = new String[] {"bytes", "kibibytes", "mebibytes", "gibibytes", "tebibytes", "pebibytes", "exbibytes", "zebibytes", "yobibytes"};
                k = 1024;
                break;

            default:
                unitNames = null;
                k = 0;
        }

        // Only reachable if a PrefixSystems constant has no case above.
        assert (unitNames != null) : "The list containing the prefix strings was not initialized!";
        assert (k != 0) : "The prefix factor was not initialized!";

        long unsignedByteCount;

        if (byteCount >= 0l)
        {
            // Positive values can be processed directly.
            unsignedByteCount = byteCount;
            // No negative sign needed.
        } else if (byteCount == Long.MIN_VALUE)
        {
            // Math.abs(Long.MIN_VALUE) will be a negative number.
            // Strangely Math.abs(Long.MIN_VALUE) == Long.MIN_VALUE. Therefore
            // the direct usage of this value is not possible.
            unsignedByteCount = Long.MAX_VALUE;
            // Math.abs(Long.MIN_VALUE) stays negative, so MAX_VALUE is used; being one less does
            // not show at one decimal place: "-8.0 EiB" or "-9.2 EB".
            ret.append("-");
        } else if (byteCount < 0l)
        {
            unsignedByteCount = Math.abs(byteCount);
            ret.append("-");
        } else
        {
            // Unreachable, since the three branches above cover every long value.
            throw new AssertionError("Impossible byte count value (count=" + byteCount + ")!");
        }

        // Values below k are printed as a whole number with the bare unit and no decimal place.
        if (unsignedByteCount < k)
        {
            // To avoid displaying unit name other than bytes (e.g. unitNames[1])
            // use this if clause for values smaller that k (e.g. 12 < 1024 or
            // 1 < 1000).
            switch (prefixSystem)
            {
                case SI_SHORT:
                case IEC_SHORT:
                    ret.append(unsignedByteCount).append(' ').append(unitNames[0]);
                    break;
                case SI_LONG:
                case IEC_LONG:
                    // Only the long forms spell out zero and use the singular for exactly one.
                    if (unsignedByteCount == 0)
                        ret.append("zero bytes");
                    else if (unsignedByteCount == 1)
                        ret.append("1 byte");
                    else
                        ret.append(unsignedByteCount).append(" bytes");
                    break;
            }
        } else
        {
            // The exponent is the index of the correct prefix for "(Math.log(byteCount)
            // / Math.log(k))".
            final int exp = Math.min((int) (Math.log(unsignedByteCount) / Math.log(k)), unitNames.length - 1);

            // Appending byte count and unit
            ret.append(StringUtils.roundedNumber(unsignedByteCount / Math.pow(k, exp), 1, 1));
            ret.append(" " + unitNames[exp]);
        }

        return ret.toString();
    }

    /**
     * @param value the byte count value to display
     * @return The human readable string with the
     * <ul>
     * <li>"zero bytes" - "1 byte"</li>
     * <li>"2 bytes" - "1023 bytes"</li>
     * <li>...</li>
     * <li>"1.0 kibibytes" - "1024.0 kibibytes"</li>
     * <li>"1.0 mebibytes" - "1024.0 mebibytes</li>
     * <li>...</li>
     * </ul>
     * unit prefixes.
     */
    public static String toLongIecByteCount(long value)
    {
        return toHumanReadableByteCount(value, PrefixSystems.IEC_LONG);
    }

    /**
     * @param value the byte count value to display
     * @return {@link #toHumanReadableByteCount(long, PrefixSystems)} with
     * short binary unit prefixes.
     */
    public static String toShortIecByteCount(long value)
    {
        return toHumanReadableByteCount(value, PrefixSystems.IEC_SHORT);
    }

    /**
     * @param value the byte count value to display
     * @return {@link #toHumanReadableByteCount(long, PrefixSystems)} with
     * short SI unit prefixes.
     */
    public static String toShortSiByteCount(long value)
    {
        return toHumanReadableByteCount(value, PrefixSystems.SI_SHORT);
    }

    /**
     * @param value the byte count value to display
     * @return {@link #toHumanReadableByteCount(long, PrefixSystems)} with
     * long SI unit prefixes.
     */
    public static String toLongSiByteCount(long value)
    {
        return toHumanReadableByteCount(value, PrefixSystems.SI_LONG);
    }
}
