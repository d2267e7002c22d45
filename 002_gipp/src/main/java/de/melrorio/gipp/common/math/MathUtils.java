package de.melrorio.gipp.common.math;

/**
 * Utility methods for basic mathematics.
 *
 */
public class MathUtils {

  private MathUtils() {}

  /**
   * Returns the machine epsilon for a single-precision float value a on a given machine.
   *
   */
  public static float machineEpsilon(float a) {
    // For positive finite a, adding 1 to the bit pattern gives the next representable float. For a
    // = 1.0f the gap is 2^-23, about 1.19e-7.
    return Float.intBitsToFloat(Float.floatToIntBits(a) + 1) - a;
  }

  /**
   * Returns the machine epsilon for a double-precision float value a on a given machine.
   *
   */
  public static double machineEpsilon(double a) {
    // For a = 1.0 the gap to the next double is 2^-52, about 2.22e-16.
    return Double.longBitsToDouble(Double.doubleToLongBits(a) + 1) - a;
  }

  /**
   * Determines if two float values a and b can be considered equal. This comparison is done
   * either using an absolute limit, mainly useful for small numbers that are near zero, and
   * using a relative limit, mainly useful for larger numbers. If both numbers are NaN, false is
   * returned.
   *
   */
  public static boolean almostEqualAbsoluteAndRelative(float a, float b, float maxAbsoluteDiff,
      float maxRelativeDiff) {
    assert maxAbsoluteDiff >= 0 : "maximum absolute difference must not be negative";
    assert maxRelativeDiff >= 0 : "maximum relative difference must not be negative";

    // Exact equality is tested first so that equal infinities match. Their difference would be NaN
    // and fail every later test. NaN never passes any test, so it returns false.
    if (a == b) {
      return true;
    }

    float diff = Math.abs(a - b);

    if (diff <= maxAbsoluteDiff) {
      return true;
    }

    float largest = Math.max(Math.abs(a), Math.abs(b));

    // largest cannot be zero here, because two zeros, including +0 and -0, already matched above.
    // Example: 100 and 101 give 1/101, about 0.0099, which passes a limit of 0.01.
    if ((diff / largest) <= maxRelativeDiff) {
      return true;
    }

    return false;
  }

  /**
   * Determines if two double values a and b can be considered equal. This comparison is done
   * either using an absolute limit, mainly useful for small numbers that are near zero, and
   * using a relative limit, mainly useful for larger numbers. If both numbers are NaN, false is
   * returned.
   *
   */
  public static boolean almostEqualAbsoluteAndRelative(double a, double b, double maxAbsoluteDiff,
      double maxRelativeDiff) {
    assert maxAbsoluteDiff >= 0 : "maximum absolute difference must not be negative";
    assert maxRelativeDiff >= 0 : "maximum relative difference must not be negative";

    if (a == b) {
      return true;
    }

    double diff = Math.abs(a - b);

    if (diff <= maxAbsoluteDiff) {
      return true;
    }

    // largest cannot be zero here, for the same reason as in the float version.
    double largest = Math.max(Math.abs(a), Math.abs(b));

    if ((diff / largest) <= maxRelativeDiff) {
      return true;
    }

    return false;
  }

  /**
   * Determines if two float values a and b can be considered equal. This comparison is done
   * either using an absolute limit, mainly useful for small numbers that are near zero, and
   * using a ULPs (units in the last place) limit, mainly useful for larger numbers. If both
   * numbers are NaN, false is returned.
   *
   */
  public static boolean almostEqualAbsoluteAndUlps(float a, float b, float maxAbsoluteDiff,
      int maxUlpsDiff) {
    assert maxAbsoluteDiff >= 0 : "maximum absolute difference must not be negative";
    assert maxUlpsDiff >= 0 : "maximum ULP difference must not be negative";

    if (a == b) {
      return true;
    }

    float diff = Math.abs(a - b);

    if (diff <= maxAbsoluteDiff) {
      return true;
    }

    // Different signs means they do not match.
    if (Math.signum(a) != Math.signum(b)) {
      return false;
    }

    // For finite floats of the same sign, bit patterns are ordered like the values, so their
    // difference counts the representable values between them. 1.0f and the next float up differ
    // by 1.
    int ulpsDiff = Math.abs(Float.floatToIntBits(a) - Float.floatToIntBits(b));

    if (ulpsDiff <= maxUlpsDiff) {
      return true;
    }

    return false;
  }

  /**
   * Determines if two double values a and b can be considered equal. This comparison is done
   * either using an absolute limit, mainly useful for small numbers that are near zero, and
   * using a ULPs (units in the last place) limit, mainly useful for larger numbers. If both
   * numbers are NaN, false is returned.
   *
   */
  public static boolean almostEqualAbsoluteAndUlps(double a, double b, double maxAbsoluteDiff,
      long maxUlpsDiff) {
    assert maxAbsoluteDiff >= 0 : "maximum absolute difference must not be negative";
    assert maxUlpsDiff >= 0 : "maximum ULP difference must not be negative";

    if (a == b) {
      return true;
    }

    double diff = Math.abs(a - b);

    if (diff <= maxAbsoluteDiff) {
      return true;
    }

    // Different signs means they do not match.
    if (Math.signum(a) != Math.signum(b)) {
      return false;
    }

    // This subtraction is only meaningful because the sign check above ran first. signum(0) is 0,
    // so a zero against a nonzero value outside the absolute limit is never equal.
    long ulpsDiff = Math.abs(Double.doubleToLongBits(a) - Double.doubleToLongBits(b));

    if (ulpsDiff <= maxUlpsDiff) {
      return true;
    }

    return false;
  }

}
