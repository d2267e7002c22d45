package de.melrorio.gipp.common.math;

/**
 * This class defines a number of common functions as they are used in signal processing
 * applications etc.
 *
 */
public class Function {

  /**
   * Calculates the value of the sinc function sin(pi * t / T) / (pi * t / T).
   *
   */
  public static double sinc(double t, double T) {
    // Without this case t = 0 would give 0/0 = NaN. The limit of the function there is 1.
    if (t == 0) {
      return 1;
    }

    return StrictMath.sin(StrictMath.PI * t / T) / (StrictMath.PI * t / T);
  }

  /**
   * Calculates the value of the Lanczos window function.
   *
   */
  public static double lanczosWindow(double t, double T, int n) {
    // This window is a sinc stretched by n. It has the same limit of 1 at zero and is cut to 0
    // beyond n periods.
    if (t == 0) {
      return 1;
    }
    if (StrictMath.abs(t) > (n * T)) {
      return 0;
    }

    return StrictMath.sin(StrictMath.PI * t / (n * T)) / (StrictMath.PI * t / (n * T));
  }

  /**
   * Calculates the value of the optimum 3-term window.
   *
   */
  public static double optimalThreeTermWindow(double t, double T, int n) {
    // At t = 0 this gives 3/8 + 1/2 + 1/8 = 1. At |t| = n*T it gives 3/8 - 1/2 + 1/8 = 0, so the
    // cutoff is continuous.
    if (StrictMath.abs(t) > (n * T)) {
      return 0;
    }

    return (3d / 8) + (1d / 2) * StrictMath.cos(StrictMath.PI * t / (n * T))
        + (1d / 8) * StrictMath.cos(2 * StrictMath.PI * t / (n * T));
  }

  /**
   * Calculates the value of the Blackmann-Nuttall window.
   *
   */
  public static double blackmannNuttallWindow(double t, double T, int n) {
    if (StrictMath.abs(t) > (n * T)) {
      return 0;
    }

    // The four coefficients sum to 1.0000000, so the window is 1 at t = 0.
    return 0.3635819 + 0.4891775 * StrictMath.cos(StrictMath.PI * t / (n * T))
        + 0.1365995 * StrictMath.cos(2 * StrictMath.PI * t / (n * T))
        + 0.0106411 * StrictMath.cos(3 * StrictMath.PI * t / (n * T));
  }

}
