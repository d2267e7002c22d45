package de.melrorio.gipp.common.platform;

/**
 * Gathers information about the underlying operating system to allow platform-dependent behavior
 * of the rest of the application.
 *
 */
public class PlatformInfo {

  /**
   * Set once in the static initializer. All is-methods and both directory getters read these
   * fields.
   */
  private static Platform systemType;
  private static String userPreferenceDir;
  private static String sharedPreferenceDir;

  private enum Platform {
    UNKNOWN, MACOS9, MACOSX, LINUX, SOLARIS, OS2, WINDOWS
  }

  static {
    String osName = System.getProperty("os.name");
    String osVendor = System.getProperty("java.vendor");

    // This case-insensitive Mac OS X test must stay before the broader "Mac OS" test below, which
    // would otherwise classify it as MACOS9. The later tests are case-sensitive.
    if (osName.toLowerCase().startsWith("mac os x")) {
      systemType = Platform.MACOSX;
      userPreferenceDir = System.getProperty("user.home") + "/Library/Preferences";
      sharedPreferenceDir = "/Library/Preferences";
    } else if (osVendor.contains("Apple") || osName.contains("Mac OS")) {
      systemType = Platform.MACOS9;
      userPreferenceDir = System.getProperty("user.home");
      // Without a fixed system location, the shared directory falls back to the working directory
      // at class-load time, so it depends on where the JVM was started.
      sharedPreferenceDir = System.getProperty("user.dir");
    } else if (osName.contains("Linux")) {
      systemType = Platform.LINUX;
      userPreferenceDir = System.getProperty("user.home");
      sharedPreferenceDir = "/etc";
    } else if (osName.contains("SunOS")) {
      systemType = Platform.SOLARIS;
      userPreferenceDir = System.getProperty("user.home");
      sharedPreferenceDir = "/etc";
    } else if (osName.contains("Windows")) {
      systemType = Platform.WINDOWS;
      userPreferenceDir = System.getProperty("user.home");
      sharedPreferenceDir = System.getProperty("user.dir");
    } else if (osName.contains("OS/2")) {
      systemType = Platform.OS2;
      userPreferenceDir = System.getProperty("user.home");
      sharedPreferenceDir = System.getProperty("user.dir");
    } else {
      systemType = Platform.UNKNOWN;
      userPreferenceDir = System.getProperty("user.home");
      sharedPreferenceDir = System.getProperty("user.dir");
    }

  }

  private PlatformInfo() {}

  /**
   * Returns true if Mac OS 9 detected.
   *
   */
  public static boolean isMacOS9() {
    if (systemType == Platform.MACOS9) {
      return true;
    }

    return false;
  }

  /**
   * Returns true if Mac OS X detected.
   *
   */
  public static boolean isMacOSX() {
    if (systemType == Platform.MACOSX) {
      return true;
    }

    return false;
  }

  /**
   * Returns true if Mac OS detected.
   *
   */
  public static boolean isMac() {
    // True for both Mac variants detected above.
    if ((systemType == Platform.MACOSX) || (systemType == Platform.MACOS9)) {
      return true;
    }

    return false;
  }

  /**
   * Returns true if Linux detected.
   *
   */
  public static boolean isLinux() {
    if (systemType == Platform.LINUX) {
      return true;
    }

    return false;
  }

  /**
   * Returns true if Solaris detected
   *
   */
  public static boolean isSolaris() {
    if (systemType == Platform.SOLARIS) {
      return true;
    }

    return false;
  }

  /**
   * Returns true if Windows detected.
   *
   */
  public static boolean isWindows() {
    if (systemType == Platform.WINDOWS) {
      return true;
    }

    return false;
  }

  /**
   * Returns true if OS/2 detected.
   *
   */
  public static boolean isOS2() {
    if (systemType == Platform.OS2) {
      return true;
    }

    return false;
  }

  /**
   * Returns the path to the directory, where user preferences should be stored. The path returned
   * by this method does not have a trailing / path separator.
   *
   */
  public static String getUserPrefsDirectory() {
    return userPreferenceDir;
  }

  /**
   * Returns the path to the directory, where shared preferences should be stored. The path returned
   * by this method does not have a trailing / path separator.
   *
   */
  public static String getSharedPrefsDirectory() {
    return sharedPreferenceDir;
  }

}
