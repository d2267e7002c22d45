package de.melrorio.gipp.common.string;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * <p>Definition of string utility methods.</p>
 */
public class StringUtils {
    
    /** Convenience object that is used to create string-representation of numbers including leading zeros. */
    @SuppressWarnings("SpellCheckingInspection")
    public static final NumberFormat TEN_DIGITS = new DecimalFormat( "0000000000" );
    /** Convenience object that is used to create string-representation of numbers including leading zeros. */
    public static final NumberFormat NINE_DIGITS = new DecimalFormat( "000000000" );
    /** Convenience object that is used to create string-representation of numbers including leading zeros. */
    public static final NumberFormat SIX_DIGITS = new DecimalFormat( "000000" );
    /** Convenience object that is used to create string-representation of numbers including leading zeros. */
    public static final NumberFormat FOUR_DIGITS = new DecimalFormat( "0000" );
    /** Convenience object that is used to create string-representation of numbers including leading zeros. */
    public static final NumberFormat THREE_DIGITS = new DecimalFormat( "000" );
    /** Convenience object that is used to create string-representation of numbers including leading zeros. */
    public static final NumberFormat TWO_DIGITS = new DecimalFormat( "00" );
    
    /* Convenience objects that are used to create string-representations of decimal numbers. */
    public static final NumberFormat TWO_DECIMAL_PLACES = new DecimalFormat("0.##");
    /**
     * These shared DecimalFormat objects are not synchronized, so concurrent use from several
     * threads needs outside locking. They use the default locale's symbols, unlike roundedNumber.
     */
    public static final NumberFormat SIX_DECIMAL_PLACES = new DecimalFormat("0.######");
    
    /**
     * <p>Creates a string-representation of the given number using the given maximum number of decimal places.</p>
     * <p>
     *     Examples:<br />
     *     <ul>
     *     <li><code>roundedNumber( Math.PI, 0, 0 )   -->   "3"</code></li>
     *     <li><code>roundedNumber( Math.PI, 1, 2 )   -->   "3.14"</code></li>
     *     <li><code>roundedNumber( Math.PI, 3, 3 )   -->   "3.142"</code></li>
     *     </ul>
     * </p>
     * @param number The number to format.
     * @param minDecimalPlaces The minimum number of decimal places to use.
     * @param maxDecimalPlaces The maximum number of decimal places to use.
     * @return An unambiguous string-representation of the given double.
     */
    public static String roundedNumber(double number, int minDecimalPlaces, int maxDecimalPlaces) {
        // Only checked when assertions are enabled.
        assert minDecimalPlaces <= maxDecimalPlaces;
        
        // NaN and infinities cannot be turned into a BigDecimal, so they map to fixed words.
        if( Double.isNaN( number ) ) return "NOT-A-NUMBER";
        else if( Double.isInfinite( number ) ) return "INFINITY";
        else {
            // Going through Double.toString uses the shortest decimal form. So 2.675 rounds
            // HALF_UP to 2.68, whereas new BigDecimal(2.675) holds 2.67499... and would round to
            // 2.67.
            BigDecimal bd = new BigDecimal( Double.toString( number ) );
            bd = bd.setScale( maxDecimalPlaces, RoundingMode.HALF_UP );
            
            // Locale.ENGLISH fixes '.' as the decimal separator whatever the default locale. With
            // grouping off, 1234567.5 prints as "1234567.5" rather than "1,234,567.5".
            NumberFormat dformat = DecimalFormat.getInstance( Locale.ENGLISH );
            dformat.setGroupingUsed( false );
            dformat.setMinimumFractionDigits( minDecimalPlaces );
            dformat.setMaximumFractionDigits( maxDecimalPlaces );
            
            // The value already has at most maxDecimalPlaces digits. The minimum only pads, e.g.
            // 3.0 with (1, 2) gives "3.0".
            return dformat.format( bd.doubleValue() );
        }
    }
    
    /**
     * <p>
     *     Escapes all occurrences of (C-)escape sequences and other backslashes with an additional backslash character
     *     in the given text.
     * </p>
     * @param inputText A string that might contain escape characters.
     * @return A string where all escape sequences and backslashes are escaped with an escape (backslash) character.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static String escapeControlCodes(final String inputText) {
        // If inputString is "null" or contains no character, return the input instead 
        if(inputText == null || inputText.length() == 0) {
            // Null and empty input are returned unchanged, so null in gives null out.
            return inputText;
        }
        
        // Reserve enough space for the string (it's ok if the resulting string is slightly bigger)
        final StringBuilder escapedText = new StringBuilder(inputText.length());
        int codePoint;
        // This stays false when nothing needed escaping, so the caller gets the same String
        // instance back.
        boolean modified = false;
        // Stepping by code point keeps a surrogate pair together. charCount advances by 2 for it
        // and by 1 otherwise.
        for(int i=0; i<inputText.length(); i+=Character.charCount(codePoint)) {
            codePoint = inputText.codePointAt(i);
            assert Character.isValidCodePoint(codePoint) : "Invalid code point ("+codePoint+").";
            
            // C-style escapes. '\13' and '\33' are octal literals (11 = vertical tab, 27 =
            // escape). Other control characters are copied unchanged.
            switch(codePoint) {
                case '\\':
                    escapedText.append("\\\\");
                    modified = true;
                    break;
                case '\"':
                    escapedText.append("\\\"");
                    modified = true;
                    break;
                case '\'':
                    escapedText.append("\\'");
                    modified = true;
                    break;
                case '\0':
                    escapedText.append("\\0");
                    modified = true;
                    break;
                case '\7': //BEEP
                    escapedText.append("\\a");
                    modified = true;
                    break;
                case '\b': //BACKSPACE
                    escapedText.append("\\b");
                    modified = true;
                    break;
                case '\f': //FORM FEED
                    escapedText.append("\\f");
                    modified = true;
                    break;
                case '\n': //NEW LINE
                    escapedText.append("\\n");
                    modified = true;
                    break;
                case '\r': //CARRIAGE RETURN
                    escapedText.append("\\r");
                    modified = true;
                    break;
                case '\t': //HORIZONTAL TAB
                    escapedText.append("\\t");
                    modified = true;
                    break;
                case '\13': //VERTICAL TAB
                    escapedText.append("\\v");
                    modified = true;
                    break;
                case '\33': //ESCAPE
                    escapedText.append("\\e");
                    modified = true;
                    break;
                default:
                    escapedText.appendCodePoint(codePoint);
                    break;
            }
        }
        
        // Returns the input instance itself when no character was escaped.
        if(modified) return escapedText.toString();
        else return inputText;
    }
    
    
    
    /* ========== ========== HEX ========== ========== */
    
    public static String toHexString(long i, int width) {
        // Pads with 16 zeros and keeps the last width characters. toHexString(0x1234, 2) gives
        // "34". A width greater than 16 plus the digit count makes substring throw.
        return ("0000000000000000" + Long.toHexString(i)).substring(("0000000000000000" + Long.toHexString(i)).length() - width);
    }
    
    public static String toHexString(long i)  {
        return toHexString(i, 16);
    }
    
    /**
     * Widening sign-extends, and keeping the last digits restores the narrow type's two's
     * complement: (short)-2 gives "fffe", (byte)-1 gives "ff".
     */
    public static String toHexString(int i)   {
        return toHexString(i,  8);
    }
    
    public static String toHexString(short i) {
        return toHexString(i,  4);
    }
    
    public static String toHexString(byte i) {
        return toHexString(i,  2);
    }
    
    /**
     * Null gives the text "null" and an empty array gives "". Every byte becomes exactly two
     * digits.
     */
    public static String toHexString(byte[] bytes) {
        if( bytes == null ){
            return "null";
        }
        
        StringBuilder sb = new StringBuilder( 2*bytes.length );
        for( int i=0; i<bytes.length; i++ ){
            sb.append( toHexString( bytes[i] ) );
        }
        return sb.toString();
    }
    
    public static String toFormattedHexString(byte[] bytes) {
        if( bytes == null ){
            return "null";
        }
        
        // Capacity is only an estimate (2 characters per byte plus dashes). Math.max keeps it from
        // going negative for an empty array (2*0+0-1 = -1), which would throw.
        StringBuilder sb = new StringBuilder( Math.max( 0, 2*bytes.length + bytes.length/2 - 1 ) );
        for( int i=0; i<bytes.length; i++ ){
            // Groups bytes in pairs: {1,2,3,4} gives "0102-0304".
            if( i>0 && i%2==0 ) sb.append( "-" );
            sb.append( toHexString( bytes[i] ) );
        }
        return sb.toString();
    }
    
    
    
    /* ========== ========== BINARY ========== ========== */
    
    public static String toBinaryString(long i, int width) {
        // Same scheme as the hex version with 64 zeros, so width may be at most 64 plus the digit
        // count. (byte)-1 gives "11111111".
        return ("0000000000000000000000000000000000000000000000000000000000000000" + Long.toBinaryString(i)).substring(("0000000000000000000000000000000000000000000000000000000000000000" + Long.toBinaryString(i)).length() - width);
    }
    
    public static String toBinaryString(long i) {
        return toBinaryString(i, 64);
    }
    
    public static String toBinaryString(int i) {
        return toBinaryString(i, 32);
    }
    
    public static String toBinaryString(short i) {
        return toBinaryString(i, 16);
    }
    
    public static String toBinaryString(byte i) {
        return toBinaryString(i, 8);
    }
    
    
    
    /* ========== ========== BYTE COUNT ========== ========== */
    
    private enum PrefixSystems {
        SI_SHORT,
        SI_LONG,
        IEC_SHORT,
        IEC_LONG
    }
    
    
    /**
     * Formats a number of bytes according to the given prefix system and returns the formatted string.
     * @param count The number of bytes to format.
     * @param prefix The prefix system to use.
     * @return Returns the human readable string representation of the given byte count.
     */
    private static String toHumanReadableByteCount(long count, PrefixSystems prefix)
    {
        StringBuffer result = new StringBuffer();
        String[] prefixList = null; //list of prefix strings: short or long
        long prefixFactor = 0;     //-> set according to the used prefix system
        
        switch(prefix) {
        case SI_SHORT:
            prefixFactor = 1000;
            prefixList = new String[] {
                    "B",  "kB", "MB", "GB", "TB",
                    "PB", "EB", "ZB", "YB"};
            break;
        case SI_LONG:
            prefixFactor = 1000;
            prefixList = new String[] {
                    "bytes",     "kilobytes", "megabytes", "gigabytes", "terabytes",
                    "petabytes", "exabytes",  "zettabytes", "yottabytes"};
            break;
        case IEC_SHORT:
            prefixFactor = 1024;
            prefixList = new String[] {
                    "B",  "KiB", "MiB", "GiB", "TiB",
                    "PiB", "EiB", "ZiB", "YiB"};
            break;
        case IEC_LONG:
            prefixFactor = 1024;
            prefixList = new String[] {
                    "bytes", "kibibytes",  "mebibytes",  "gibibytes",  "tebibytes",
                    "pebibytes", "exbibytes", "zebibytes", "yobibytes"};
            break;
        }
        
        // These trip only if an enum constant has no case above, and only when assertions are
        // enabled.
        assert (prefixList != null) : "The list containing the prefix strings was not initialized!";
        assert (prefixFactor != 0) : "The prefix factor was not initialized!";
        
        //Determine the absolute byte count value (Long.MIN_VALUE is
        //limited to Long.MAX_VALUE)
        long value;
        if( count>=0 )
            value = count;
        else {
            // Math.abs(Long.MIN_VALUE) stays negative, so its magnitude is clamped to
            // Long.MAX_VALUE. IEC short then prints "-8.0 EiB" and SI short prints "-9.2 EB".
            if( count==Long.MIN_VALUE ) {
                result.append("-");
                value = Long.MAX_VALUE;
            } else if( count<0 ) {
                result.append("-");
                value = Math.abs( count );
            } else {
                // Unreachable: this branch is entered only for count < 0.
                throw new AssertionError("Impossible byte count value (count="+count+")!");
            }
        }
        
        //Format the string representing the byte count value and
        //the prefix used for that representation.
        if( value<prefixFactor ) {
            //The byte count value is smaller than the used prefix
            //factor (-> display count value as number of
            //a certain unit without using prefixes).
            // (Example: 996 B  or  996 bytes)
            switch(prefix) {
            // The short unit symbols have no singular form: 1 gives "1 B".
            case SI_SHORT:
            case IEC_SHORT:
                //Just display the number with the appropriate unit...
                result.append(value).append(' ').append( prefixList[0] ); //-> '<value>'+space+'B'/'bytes'
                break;
            // The long forms spell out zero and use the singular for one: 0 gives "zero bytes", 1
            // gives "1 byte", -1 gives "-1 byte".
            case SI_LONG:
            case IEC_LONG:
                //...but singularize the unit-string if the value equals one.
                //Singular: "1 byte"
                //Plural:   "zero bytes" ; "996 bytes"
                if(value==0) result.append( "zero bytes" );
                else if(value==1) result.append( "1 byte" );
                else result.append( value ).append( " bytes" );
                break;
            }
        } else {
            //The byte count value is at least as large as the used prefix
            //factor (-> display count value as prefixed value using the
            //most appropriate prefix).
            // (Example: 1.5 KiB)
            final int exp = Math.min( (int)(Math.log( value ) / Math.log( prefixFactor )), prefixList.length-1 );
            // exp is floor(log(value)/log(factor)), capped at the last prefix, and the result
            // always shows one decimal. 1536 with 1024 gives "1.5 KiB"; 1000 with 1000 gives "1.0
            // kB".
            result.append( roundedNumber( value / Math.pow(prefixFactor, exp), 1, 1) );
            result.append( " "+prefixList[exp] );
        }
        
        return result.toString();
    }
    
    //IEC: International Electrotechnical Commission (-> use prefix factor 1024)
    public static String toShortIecByteCount(long count) {
        return toHumanReadableByteCount( count, PrefixSystems.IEC_SHORT );
    }
    
    public static String toLongIecByteCount(long count) {
        return toHumanReadableByteCount( count, PrefixSystems.IEC_LONG );
    }
    
    //SI:  Systeme International d'Unites (-> use prefix factor 1000)
    public static String toShortSiByteCount(long count) {
        return toHumanReadableByteCount( count, PrefixSystems.SI_SHORT );
    }
    
    public static String toLongSiByteCount(long count) {
        return toHumanReadableByteCount( count, PrefixSystems.SI_LONG );
    }
}
