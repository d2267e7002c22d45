package de.melrorio.gipp.common.string;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * A class containing additional string functions like rounding of numbers for printing.
 * Also has static {@code NumberFormat} formaters.
 */
public class StringUtils {

  //*************************************** Attributes ***************************************

  public final static NumberFormat TEN_DIGITS = new DecimalFormat("0000000000");
  /**
   * Each formatter here, TEN_DIGITS included, is one shared DecimalFormat. Such instances are not
   * synchronized, so use from several threads needs external locking, and changing a setting
   * changes it for every caller. Zero patterns pad but never cut: "0000" gives 42 as "0042" and
   * 12345 as "12345".
   */
  public final static NumberFormat NINE_DIGITS = new DecimalFormat("000000000");
  public final static NumberFormat SIX_DIGITS = new DecimalFormat("000000");
  public final static NumberFormat FOUR_DIGITS = new DecimalFormat("0000");
  public final static NumberFormat THREE_DIGITS = new DecimalFormat("000");
  public final static NumberFormat TWO_DIGITS = new DecimalFormat("00");
  /**
   * Built without a locale, this uses the default locale's symbols, so the decimal separator may
   * be a comma. "0.##" prints 1.5 as "1.5" and 2.0 as "2".
   */
  public final static NumberFormat TWO_DECIMAL_PLACES = new DecimalFormat("0.##");
  public final static NumberFormat SIX_DECIMAL_PLACES = new DecimalFormat("0.######");
  /**
   * Selects both the unit names and the factor, 1000 for SI and 1024 for IEC, in
   * toHumanReadableByteCount.
   */
  private static enum PrefixSystems { SI_SHORT, SI_LONG, IEC_SHORT, IEC_LONG }

  //*************************************** Methods ***************************************

  /**
   * Returns the rounded value of the given number as a string.
   * The number of minimum and maximum decimal places to print out for the rounded number can be specified.
   * If e.g. the minimum number of decimal places is specified as 2 and the maximum with 5
   * and the given number is 0.1 then 0.10 is output;
   * if the number is 0.110 then 0.11 is output;
   * if the number is 0.111111 then 0.11111 is output;
   * if the number is 11.1111 then 11.1111 is output;
   * if the number is 11.11111 then 11.11111 is output;
   *
   * @param dValue             a variable containing the number to be rounded
   * @param minDecimalPlaces   the minimal number of decimal places to display
   * @param maxDecimalPlaces   the maximal number of decimal places to display
   *                           (must be greater or equal than minDecimalPlaces)
   * @return                   the rounded number as a String
   *
   * @throws AssertionError    if the number of minDecimalPlaces is not <= maxDecimalPlaces
   */
  public static String roundedNumber(final double dValue, final int minDecimalPlaces, final int maxDecimalPlaces) {
    // Checked only when assertions are enabled.
    assert minDecimalPlaces <= maxDecimalPlaces;

    if (Double.isNaN(dValue)) {
      return "NOT-A-NUMBER";
    }

    // Negative infinity also gives "INFINITY", with no sign.
    if (Double.isInfinite(dValue)) {
      return "INFINITY";
    }

    //use the shortest decimal representation of the double value
    BigDecimal bdRounded = new BigDecimal(Double.toString(dValue));

    //set to maxDecimalPlaces decimal places with normal rounding
    bdRounded = bdRounded.setScale(maxDecimalPlaces, RoundingMode.HALF_UP);

    // Rounding starts from Double.toString, not the binary value. 2.675 is stored as slightly
    // less, but its string "2.675" rounds HALF_UP to 2.68 at two places. Locale.ENGLISH fixes '.'
    // as separator whatever the default locale, and without grouping 1234567.5 prints as
    // "1234567.5".
    NumberFormat formattedNumber = DecimalFormat.getInstance(Locale.ENGLISH);
    formattedNumber.setGroupingUsed(false);
    formattedNumber.setMinimumFractionDigits(minDecimalPlaces);
    // Set after the minimum, so if minDecimalPlaces exceeds this value, NumberFormat lowers the
    // minimum to match.
    formattedNumber.setMaximumFractionDigits(maxDecimalPlaces);

    // The value is already rounded to maxDecimalPlaces, so the formatter only drops trailing zeros
    // down to minDecimalPlaces. 0.110 with 2 and 5 becomes 0.11000 and prints "0.11".
    return formattedNumber.format(bdRounded.doubleValue());
  }

  /**
   * Returns whether a String contains any whitespace (including tab stops and mid-sentence returns).
   *
   * @param content the text to be inspected
   * @return {@code true} iff the String contains any whitespace, otherwise {@code false}
   */
  public static boolean containsWhitespace(final String content) {
    // Null and empty text count as having no whitespace.
    if (content == null || content.isEmpty()) {
      return false;
    }
    else {
      //DOTALL, so that texts spanning several lines are matched as a whole
      return content.matches("(?s)(.*?)\\s(.*?)");
    }
  }

  /**
   * This method replaces all control characters that can be expressed as escape sequences (\n, \t, etc.),
   * as well as quotes and backslashes, and returns the result.
   * If no replacement is done, the original input string is returned.
   * @param text The string to work on
   * @return A new String object containing the replaced code points
   */
  public static String escapeControlCodes(final String text) {
    // Null and empty input are returned as they are.
    if (text == null || text.isEmpty()) {
      return text;
    }
    boolean replaced = false;
    final StringBuilder builder = new StringBuilder(text.length());
    // Stepping by code point keeps surrogate pairs together, so characters outside the BMP are
    // copied whole.
    for (int index = 0, codePoint; index < text.length(); index += Character.charCount(codePoint)) {
      codePoint = text.codePointAt(index);
      assert Character.isValidCodePoint(codePoint) : "Invalid code point ("+codePoint+").";
      // Only the code points listed below are escaped; other control characters such as 0x01 pass
      // through unchanged.
      switch (codePoint) {
      case 0: // nul
        builder.append("\\0");
        replaced = true;
        break;
      case 7: // bell
        builder.append("\\a");
        replaced = true;
        break;
      case 8: // backspace
        builder.append("\\b");
        replaced = true;
        break;
      case 9: // horizontal tab
        builder.append("\\t");
        replaced = true;
        break;
      case 10: // newline
        builder.append("\\n");
        replaced = true;
        break;
      case 11: // vertical tab
        builder.append("\\v");
        replaced = true;
        break;
      case 12: // form feed
        builder.append("\\f");
        replaced = true;
        break;
      case 13: // carriage return
        builder.append("\\r");
        replaced = true;
        break;
      case 27: // escape
        builder.append("\\e");
        replaced = true;
        break;
      case 34: // double quote
        builder.append("\\\"");
        replaced = true;
        break;
      case 39: // single quote
        builder.append("\\\'");
        replaced = true;
        break;
      case 92: // backslash
        builder.append("\\\\");
        replaced = true;
        break;
      default:
        builder.appendCodePoint(codePoint);
        break;
      } // end of switch
    }
    // return the new string or the original one depending on [replaced]
    return replaced ? builder.toString() : text;
  }

  /**
   * This method tries to make all control characters within the specified input string visible using
   * the unicode control pictures symbols.
   * @param text The string to work on
   * @return A new String object with all control characters replaced, or the original string if no replacement took place
   */
  public static String replaceControlCodes(final String text) {
    if (text == null || text.isEmpty()) {
      return text;
    }
    boolean replaced = false;
    final StringBuilder builder = new StringBuilder(text.length());
    for (int index = 0, codePoint; index < text.length(); index += Character.charCount(codePoint)) {
      codePoint = text.codePointAt(index);
      assert Character.isValidCodePoint(codePoint) : "Invalid code point ("+codePoint+").";
      // Code points 0x00 to 0x1F map one to one onto U+2400 to U+241F, so tab 0x09 becomes U+2409.
      // C1 controls from 0x80 to 0x9F are not replaced.
      if (codePoint < 0x20) {
        builder.append(Character.toChars(0x2400 + codePoint));
        replaced = true;
      }
      else if (codePoint == 0x7f) {
        // delete has its symbol right after the other control pictures
        builder.append(Character.toChars(0x2421));
        replaced = true;
      }
      else {
        builder.appendCodePoint(codePoint);
      }
    }
    // return the new string or the original one depending on [replaced]
    return replaced ? builder.toString() : text;
  }

  /*
   * Methods for converting integers, shorts and bytes to strings
   * containing their hexadecimal representation
   */
  public static String toHexString(final long i, final int neededCharacters) {
    // Narrower types are sign-extended to long first, so a byte -1 becomes "ffffffffffffffff" and
    // its last 2 digits give "ff". The 16 zeros give enough digits for any neededCharacters from 0
    // to 16. Wider values are cut to their lowest digits: toHexString(0x1234L, 2) gives "34".
    // Letters are lowercase.
    final String hexStringFull = "0000000000000000" + Long.toHexString(i);
    return hexStringFull.substring(hexStringFull.length() - neededCharacters);
  }

  /**
   * Processes a {@code long} value and returns the 16 characters of the hexadecimal representation.
   *
   * @param i the value to process
   * @return the hexadecimal representation of the given value
   * @see #toHexString(long, int)
   */
  public static String toHexString(final long i) {
    return toHexString(i, 16);
  }

  /**
   * Processes an {@code int} value and returns the 8 characters of the hexadecimal representation.
   *
   * @param i the value to process
   * @return the hexadecimal representation of the given value
   * @see #toHexString(long, int)
   */
  public static String toHexString(final int i) {
    return toHexString(i, 8);
  }

  /**
   * Processes a {@code short} value and returns the 4 characters of the hexadecimal representation.
   *
   * @param i the value to process
   * @return the hexadecimal representation of the given value
   * @see #toHexString(long, int)
   */
  public static String toHexString(final short i) {
    return toHexString(i, 4);
  }

  /**
   * Processes a {@code byte} value and returns the 2 characters of the hexadecimal representation.
   *
   * @param i the value to process
   * @return the hexadecimal representation of the given value
   * @see #toHexString(long, int)
   */
  public static String toHexString(final byte i) {
    return toHexString(i, 2);
  }

  /**
   * A null array gives the text "null" and an empty one gives "". Otherwise each byte gives two
   * digits.
   */
  public static String toHexString(final byte[] bytes) {
    if (bytes == null) {
      return "null";
    }
    final StringBuilder builder = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      builder.append(toHexString(b, 2));
    }
    return builder.toString();
  }

  public static String toFormattedHexString(final byte[] bytes) {
    if (bytes == null) {
      return "null";
    }
    // Capacity is only a hint. The max keeps an empty array from yielding -1, which would throw
    // NegativeArraySizeException.
    final StringBuilder builder = new StringBuilder(Math.max(0, bytes.length * 2 + bytes.length/2 - 1));
    for (int i=0; i<bytes.length; i++) {
      // A dash goes before every byte pair after the first, so {0x12, 0x34, 0x56} gives "1234-56".
      if (i>0 && i%2==0) {
        builder.append("-");
      }
      builder.append(toHexString(bytes[i], 2));
    }
    return builder.toString();
  }

  /*
   * Methods for converting integers, shorts and bytes to strings
   * containing their binary representation
   */
  /**
   * Processes a {@code long} value and returns the characters of the binary representation.
   *
   * @param i the value to process
   * @param neededCharacters the length of the representation
   * @return the binary representation of the given value
   */
  public static String toBinaryString(final long i, final int neededCharacters) {
    // Same padding scheme as toHexString. Sign extension makes a byte -128 give "10000000" as the
    // last 8 of its 64 digits.
    final String hexStringFull = "0000000000000000000000000000000000000000000000000000000000000000" + Long.toBinaryString(i);
    return hexStringFull.substring(hexStringFull.length() - neededCharacters);
  }

  /**
   * Processes a {@code long} value and returns the 64 characters of the binary representation.
   *
   * @param i the value to process
   * @return the binary representation of the given value
   */
  public static String toBinaryString(final long i) { return toBinaryString(i, 64); }

  /**
   * Processes an {@code int} value and returns the 32 characters of the binary representation.
   *
   * @param i the value to process
   * @return the binary representation of the given value
   */
  public static String toBinaryString(final int i) {
    return toBinaryString(i, 32);
  }

  /**
   * Processes a {@code short} value and returns the 16 characters of the binary representation.
   *
   * @param i the value to process
   * @return the binary representation of the given value
   */
  public static String toBinaryString(final short i) {
    return toBinaryString(i, 16);
  }

  /**
   * Processes a {@code byte} value and returns the 8 characters of the binary representation.
   *
   * @param i the value to process
   * @return the binary representation of the given value
   */
  public static String toBinaryString(final byte i) {
    return toBinaryString(i, 8);
  }

  private static String toHumanReadableByteCount(long inByteCount, final PrefixSystems prefix) {
    StringBuilder returnValue = new StringBuilder();
    String[] prefixes = null;
    long factor = 0;

    //Initialize the list and the prefix factor according to the desired prefix system
    switch (prefix) {
      case SI_SHORT: {
        prefixes = new String[] {"B", "kB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};
        factor = 1000;
        break;
      }
      case SI_LONG: {
        prefixes = new String[] {"bytes", "kilobytes", "megabytes", "gigabytes", "terabytes",
                                 "petabytes", "exabytes", "zettabytes", "yottabytes"};
        factor = 1000;
        break;
      }
      case IEC_SHORT: {
        prefixes = new String[] {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB", "ZiB", "YiB"};
        factor = 1024;
        break;
      }
      case IEC_LONG: {
        prefixes = new String[] {"bytes", "kibibytes", "mebibytes", "gibibytes", "tebibytes",
                                 "pebibytes", "exbibytes", "zebibytes", "yobibytes"};
        factor = 1024;
        break;
      }
      // Unreachable for the four declared systems; the asserts below catch a system left out here.
      default:
        break;
    }
    assert prefixes != null : "The list containing the prefix strings was not initialized!";
    assert factor != 0 : "The prefix factor was not initialized!";

    //Ensure algorithm works satisfactorily for inByteCount = Long.MIN_VALUE as well
    long byteCount;
    if (inByteCount >= 0) {
        byteCount = inByteCount;
    }
    else if (inByteCount == Long.MIN_VALUE) {
      // Math.abs cannot negate Long.MIN_VALUE, so Long.MAX_VALUE, one less, is used as its
      // magnitude. After rounding, -2^63 still prints as "-8.0 EiB" in IEC short form.
      returnValue.append("-");
      byteCount = Long.MAX_VALUE;
    }
    else {
      returnValue.append("-");
      byteCount = Math.abs(inByteCount);
    }

    //Compute character string representing the byte count
    if (byteCount < factor) {
      switch (prefix) {
        case SI_SHORT:
        case IEC_SHORT:
          // Below one unit the count prints as an integer: 999 in SI gives "999 B" and 1023 in IEC
          // gives "1023 B".
          returnValue.append(byteCount).append(' ').append(prefixes[0]);
          break;

        case SI_LONG:
        case IEC_LONG:
          // Long names need zero and singular wording.
          if (byteCount == 0) {
            returnValue.append("zero bytes");
          }
          else if (byteCount == 1) {
            returnValue.append("1 byte");
          }
          else {
            returnValue.append(byteCount).append(" bytes");
          }
          break;

        default:
          break;
      }
    }
    else {
      // exp is the floor of log base factor of byteCount; 100000 in IEC gives 1.66, so 1 (KiB). A
      // long reaches at most 6 (exa), so the cap only guards the array bound.
      int exp = Math.min((int) (Math.log(byteCount) / Math.log(factor)), prefixes.length -1);
      // Always one decimal place: 100000 / 1024 = 97.65625 prints "97.7".
      returnValue.append(roundedNumber(byteCount / Math.pow(factor, exp), 1, 1));
      returnValue.append(" ").append(prefixes[exp]);
    }

    return returnValue.toString();
  }

  /**
   * Returns a string describing the given byte count in the IEC unit system using a short notation of units.
   * This method is based on 1024 (2^10).
   * Thereby the transformation example (long --> unresolved --> resolved)
   * {@code 100_000 --> 100000 bytes --> 97.7 KiB}
   *
   * @param byteCount the amount of bytes to be converted
   * @return the string stating the byte count using an IEC prefix
   */
  public static String toShortIecByteCount(final long byteCount) {
    return toHumanReadableByteCount(byteCount, PrefixSystems.IEC_SHORT);
  }

  /**
   * Returns a string describing the given byte count in the IEC unit system using a long notation of units.
   * This method is based on 1024 (2^10).
   * Thereby the transformation example (long --> unresolved --> resolved)
   * <code>100_000 --> 100000 bytes --> 97.7 kibibytes</code>
   *
   * @param byteCount the amount of bytes to be converted
   * @return the string stating the byte count using an IEC prefix
   */
  public static String toLongIecByteCount(final long byteCount) {
    return toHumanReadableByteCount(byteCount, PrefixSystems.IEC_LONG);
  }

  /**
   * Returns a string describing the given byte count in the SI unit system using a short notation of units.
   * This method is based on 1000 (10^3).
   * Thereby the transformation example (long --> unresolved --> resolved)
   * <code>100_000 --> 100000 bytes --> 100.0 kB</code>
   *
   * @param byteCount the amount of bytes to be converted
   * @return the string stating the byte count using a SI prefix
   */
  public static String toShortSiByteCount(final long byteCount) {
    return toHumanReadableByteCount(byteCount, PrefixSystems.SI_SHORT);
  }

  /**
   * Returns a string describing the given byte count in the SI unit system using a long notation of units.
   * This method is based on 1000 (10^3).
   * Thereby the transformation example (long --> unresolved --> resolved)
   * <code>100_000 --> 100000 bytes --> 100.0 kilobytes</code>
   *
   * @param byteCount the amount of bytes to be converted
   * @return the string stating the byte count using a SI prefix
   */
  public static String toLongSiByteCount(final long byteCount) {
    return toHumanReadableByteCount(byteCount, PrefixSystems.SI_LONG);
  }

  public static String trimTrailing(final String text) {
    // Null is returned as null.
    if (text == null) {
      return text;
    }
    // Character.isWhitespace decides, so non-breaking spaces are not trimmed; leading whitespace
    // is kept.
    int i = text.length() - 1;
    for (; i >= 0; i--) {
      if (!Character.isWhitespace(text.charAt(i))) {
        break;
      }
    }
    // If every char is whitespace, i ends at -1 and the result is "".
    return text.substring(0, i + 1);
  }
}
