package de.melrorio.gipp.common.platform;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

/***
 * The {@code PlatformInfo} class provides some useful methods for information about the platform, on which the 
 * java application is now running.
 */
public class PlatformInfo 
{
    private static String userPreferenceDir;
    private static String sharedPreferenceDir;
    private static Platform systemType;

    static {
        
        // Lowercasing with Locale.ENGLISH keeps the "contains" checks below stable under locales
        // with different case rules. A missing property becomes "n/a", which matches no branch and
        // ends up as UNKNOWN.
        String osName = System.getProperty("os.name", "n/a").toLowerCase(Locale.ENGLISH);
        String osVendor = System.getProperty("java.vendor", "n/a").toLowerCase(Locale.ENGLISH);
        
        // This must be tested before the plain "mac os" check below, otherwise OS X would also
        // match that branch and be reported as MACOS9.
        if(osName.contains("mac os x")) { // Mac OS X or macOS
        
            systemType = Platform.MACOSX;
            userPreferenceDir = System.getProperty("user.home") + "/Library/Application Support";
            sharedPreferenceDir = "/Library/Application Support";
            
        } else if(osVendor.contains("apple") || osName.contains("mac os")) { // assume Mac OS 9 or lower
            
            // Reached for any Apple vendor or "mac os" name without "mac os x". These paths use
            // ':' separators rather than '/'.
            systemType = Platform.MACOS9;
            userPreferenceDir = "System Folder:Preferences";
            sharedPreferenceDir = "System Folder:Preferences";
            
        } else if(osName.contains("linux")) { // Linux system
            
            systemType = Platform.LINUX;
            userPreferenceDir = System.getProperty("user.home") + "/.config";
            sharedPreferenceDir = "/etc";
            
        } else if(osName.contains("sunos") || osName.contains("sun os") || osName.contains("solaris")) { // Solaris
            
            systemType = Platform.SOLARIS;
            userPreferenceDir = System.getProperty("user.home");
            sharedPreferenceDir = "/etc";
            
        } else if(osName.contains("bsd")) { // any BSD system
            
            systemType = Platform.BSD;
            userPreferenceDir = System.getProperty("user.home");
            sharedPreferenceDir = "/etc";
            
        } else if(osName.contains("windows")) { // any Windows version
            
            systemType = Platform.WINDOWS;
            // APPDATA and ALLUSERSPROFILE may be unset. Each one falls back to user.home on its
            // own, so one can be set while the other is not.
            String prefDir = System.getenv("APPDATA");
            if(prefDir != null)
                userPreferenceDir = prefDir;
            else
                userPreferenceDir = System.getProperty("user.home");
            
            prefDir = System.getenv("ALLUSERSPROFILE");
            if(prefDir != null)
                sharedPreferenceDir = prefDir;
            else
                sharedPreferenceDir = System.getProperty("user.home");
            
        } else if(osName.contains("os/2")) { // OS/2
        
            systemType = Platform.OS2;
            userPreferenceDir = System.getProperty("user.home");
            sharedPreferenceDir = System.getProperty("user.home");
            
        } else { // unknown operating system, fallback is the user home directory
            
            systemType = Platform.UNKNOWN;
            userPreferenceDir = System.getProperty("user.home");
            sharedPreferenceDir = System.getProperty("user.home");
        }
    }
    
    private enum Platform {
        
        UNKNOWN,
        MACOS9,
        MACOSX,
        LINUX,
        SOLARIS,
        BSD,
        OS2,
        WINDOWS
        
    }

    /**
     * Class constructor is private, because this class should never be instantiated. 
     * All necessary information are accessible by the static methods of this class.
     */
    private PlatformInfo() {
        
    }
    
    /**
     * Returns true, if the current operating system is Mac OS (version 9 and lower).
     * @return true, if this operating system is Mac OS 9 or lower
     * @see isMacOSX()
     * @see isMac()
     * @see isLinux()
     * @see isSolaris()
     * @see isBsd()
     * @see isWindows()
     * @see isOS2()
     */
    public static boolean isMacOS9() {
        return systemType == Platform.MACOS9;
    }
    
    /**
     * Returns true, if the current operating systen is OS X or later from Apple inc.
     * @return true, if the operating system is OS X or later
     * @see isMacOS9()
     * @see isMac()
     * @see isLinux()
     * @see isSolaris()
     * @see isBsd()
     * @see isWindows()
     * @see isOS2()
     */
    public static boolean isMacOSX() {
        return systemType == Platform.MACOSX;
    }
    
    /**
     * Returns true, if the operating system is Mac OS in any case.
     * @return true, if this operating system is any version of Mac OS
     * @see isMacOS9()
     * @see isMacOSX()
     */
    public static boolean isMac() {
        return systemType == Platform.MACOSX || systemType == Platform.MACOS9;
    }

    public static boolean isLinux() {
        return systemType == Platform.LINUX;
    }

    public static boolean isSolaris() {
        return systemType == Platform.SOLARIS;
    }

    public static boolean isBsd() {
        return systemType == Platform.BSD;
    }

    public static boolean isWindows() {
        return systemType == Platform.WINDOWS;
    }

    public static boolean isOS2() {
        return systemType == Platform.OS2;
    }
    
    /**
     * Returns the preference directory of the current user profile.
     * @return the directory with user-dependent preference properties and settings
     * @see getSharedPrefsDirectory()
     */
    public static File getUserPrefsDirectory() {
        // This is only checked when assertions are enabled. Every branch of the static block
        // assigns both fields.
        assert userPreferenceDir != null;
        return new File(userPreferenceDir);
    }

    /**
     * Returns the preference directory, which contains information and properties shared by all 
     * {@link PlatformInfo#getUserPrefsDirectory() user preference directories}.
     * @return the directory with system properties shared by all users
     */
    public static File getSharedPrefsDirectory() {
        assert sharedPreferenceDir != null;
        return new File(sharedPreferenceDir);
    }
    
    /**
     * Returns the base directory, from which a given Java class is running. This directory is 
     * either the directory with all Java class files or the directory containing the JAR file, 
     * in which the class file is compressed.
     * 
     * @param javaClass the class for which to return the base directory
     * @return the base directory from which the Java class is running, or null if it cannot be 
     * determined or is not a directory
     */
    public static File getJarDirectory(Class<?> javaClass) {
        // A null class gives null instead of throwing, the same result as "cannot be determined".
        if(javaClass == null)
            return null;
        
        URL classUrl = null;
        try {
            classUrl = javaClass.getProtectionDomain().getCodeSource().getLocation();
        } catch(SecurityException e) {
            // code source not accessible, check by looking for resources
            classUrl = javaClass.getResource(javaClass.getSimpleName() + ".class");
        }
        
        if(classUrl == null)
            return null;
        
        String urlString = classUrl.toExternalForm();
        // For example, "file:/opt/app/lib/tool.jar" becomes "file:/opt/app/lib".
        if(urlString.endsWith(".jar"))
            urlString = urlString.substring(0, urlString.lastIndexOf("/"));
        else if(urlString.endsWith(".class")) {
            // For example, class a.b.C at "file:/opt/app/classes/a/b/C.class" has "/a/b/C.class"
            // stripped, leaving "file:/opt/app/classes". String.replace removes every occurrence
            // of the path.
            String javaClassPath = "/" + javaClass.getName().replace(".", "/") + ".class";
            urlString = urlString.replace(javaClassPath, "");
        } else if(urlString.startsWith("jar:") && urlString.endsWith(".jar!"))
            urlString = urlString.substring(4, urlString.lastIndexOf("/"));
        // else: the url probably is a directory

        try {
            classUrl = new URL(urlString);
        } catch (MalformedURLException e) {
            // invalid URL syntax, no directory can be determined
            return null;
        }

        File classDirectory = null;
        try {
            // toURI decodes escapes such as %20 into real characters. The getPath fallback keeps
            // them encoded.
            classDirectory = new File(classUrl.toURI());
        } catch (URISyntaxException e) {
            // invalid URI, rely on using URL's path
            classDirectory = new File(classUrl.getPath());
        } catch (IllegalArgumentException e) {
            // URI cannot be represented as a local file, no directory can be determined
            return null;
        }
        // Only an existing directory is returned. A missing path or a plain file gives null.
        if (classDirectory != null && classDirectory.isDirectory())
            return classDirectory;
        
        return null;
    }
    
    
}
