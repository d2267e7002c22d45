package de.melrorio.gipp.tool;

import de.melrorio.gipp.common.time.TimeSpan;

/**
 * Settings shared by all tools of this package: the package's name and release, its legal
 * information, and default values of the shared options.
 */
public class GippToolsConfig {

    private static final String PACKAGE_NAME = "seismic-tools";

    private static final String PACKAGE_RELEASE = "1.0";

    private static final String COPYRIGHT = "Copyright (c) melrorio.de";

    private static final String LICENSE_TEXT = "This program comes with ABSOLUTELY NO WARRANTY.";

    /** The length of a trace when only its start or its stop is given. */
    private static final TimeSpan DEFAULT_TRACE_LENGTH = TimeSpan.SECOND.multiply(120.0);

    /** The shift of a requested time window, in seconds. */
    private static final double DEFAULT_TRACE_OFFSET = 0.0;

    private GippToolsConfig() {
    }

    public static String getPackageName() {
        return PACKAGE_NAME;
    }

    public static String getPackageReleaseInfo() {
        return PACKAGE_RELEASE;
    }

    public static String getCopyright() {
        return COPYRIGHT;
    }

    public static String getLicenseText() {
        return LICENSE_TEXT;
    }

    public static TimeSpan getDefaultTraceLength() {
        return DEFAULT_TRACE_LENGTH;
    }

    public static double getDefaultTraceOffset() {
        return DEFAULT_TRACE_OFFSET;
    }
}
