package de.melrorio.gipp.tool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts a tool's main in a child JVM, for the tools end by System.exit. */
public final class ToolProcess {

    private ToolProcess() {
    }

    /** @return a builder of a JVM with the tests' class path that runs the main class with the arguments */
    public static ProcessBuilder builder(String mainClass, String... args) {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd);
    }
}
