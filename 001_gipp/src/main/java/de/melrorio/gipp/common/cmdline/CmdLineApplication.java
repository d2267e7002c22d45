package de.melrorio.gipp.common.cmdline;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Basic class for handling command line parameters.
 *
 */
public class CmdLineApplication {

    /** The parser for processing the task's command line. */
    protected CmdLineParser cmdLineParser;

    /** The logger for this task. */
    protected Logger log;

    /** An option for enabling debug messages. */
    protected final CmdLineBoolean debugOption;

    /** An option for enabling verbose mode. */
    protected final CmdLineBoolean verboseOption;

    /** An option for printing the online help. */
    protected final CmdLineBoolean helpOption;

    /** An option for printing the version information. */
    protected final CmdLineBoolean versionOption;

    /** Start building a basic command line object with default options. */
    protected CmdLineApplication(final String[] cmdLineArgs) {

        debugOption = new CmdLineBoolean("debug", "Become extremely chatty.)");
        verboseOption = new CmdLineBoolean("verbose", 'v',
                "Output basic diagnostic information and report on progress.");
        helpOption = new CmdLineBoolean("help", 'h', "Output this help and exit the program.");
        versionOption = new CmdLineBoolean("version", "Output version information and exit.");

        // The handler passes everything, so the logger level alone decides what is printed.
        // handleCommonOptions changes only that level.
        Handler logHandler = new ConsoleHandler();
        logHandler.setFormatter(new LogVerboseFormatter());
        logHandler.setLevel(Level.ALL);
        log = Logger.getLogger("de.melrorio.gipp");
        // Without this, records would also reach the root logger's handlers and be printed twice.
        log.setUseParentHandlers(false);
        log.addHandler(logHandler);
        // By default only warnings and errors are shown. --verbose lowers the level to INFO and
        // --debug lowers it to FINEST.
        log.setLevel(Level.WARNING);

        cmdLineParser = new CmdLineParser(cmdLineArgs);

        // Add all basic options.

        cmdLineParser.registerOption(helpOption, 20);
        // The fixed indexes 20 to 80 keep the base options ahead of options registered without an
        // index, which start at 110.
        cmdLineParser.registerOption(versionOption, 30);
        // A hidden option is still parsed, but it is left out of the help text.
        cmdLineParser.registerOption(debugOption, 70).set(CmdLineOption.Visibility.HIDDEN);
        cmdLineParser.registerOption(verboseOption, 80);
    }

    /**
     * Convenient exception handling routine.
     * This function will write the error message with the basic information for an exception into
     * the log. If the application is running in debug mode, the complete stack-trace
     * will be added to the log, too.
     * 
     * @param exp The exception to process.
     */
    protected void logThrowable(Throwable exp) {

        String problem = exp.getClass().getSimpleName();
        String details = exp.getMessage();

        if ((details != null) && (details.length() > 0)) {
            log.severe("Detected a \"" + problem + "\"");
            log.severe("  " + details);
        } else {
            log.severe("Detected a \"" + problem + "\"");
        }

        // This is true only after the level was set to FINEST or lower, as --debug does. Each
        // trace line follows the JVM's own "Class.method (File:line)" layout.
        if (log.getLevel().intValue() <= Level.FINEST.intValue()) {
            log.severe("");
            log.severe("--- begin of stack trace ---");

            for (StackTraceElement element : exp.getStackTrace()) {
                StringBuilder line = new StringBuilder();
                line.append(element.getClassName()).append(".");
                line.append(element.getMethodName()).append(" (");

                if (element.isNativeMethod()) {
                    line.append("Native Method");
                } else {
                    if ((element.getFileName() != null) && (element.getLineNumber() >= 0)) {
                        line.append(element.getFileName()).append(":").append(element.getLineNumber());
                    } else {
                        line.append("Unknown Source");
                    }
                }

                line.append(")");
                log.severe(line.toString());
            }

            log.severe("--- end of stack trace ---");
            log.severe("");
        }
    }

    /**
     * Handles basic options for all tasks in GIPP.
     * For details see help for commandline arguments of corresponding task. 
     */
    protected void handleCommonOptions() {

        // Debug is checked first, so the level is already FINEST for the messages that follow. The
        // first isMatched call parses the whole command line and may throw CmdLineException.
        if (debugOption.isMatched()) {
            log.setLevel(Level.FINEST);
            log.fine("Running with DEBUG mode enabled.");
        }

        // Version is tested before help, so when both are given only the release info is printed.
        // Both options end the JVM.
        if (versionOption.isMatched()) {
            cmdLineParser.printReleaseInfo(System.out);
            System.exit(0);
        }

        if (helpOption.isMatched()) {
            cmdLineParser.printOnlineHelp(System.out);
            System.exit(0);
        }

        if (verboseOption.isMatched()) {
            if (debugOption.isMatched()) {
                // DEBUG mode has a higher level of details as verbose mode.
                // So this command is just here for completeness.
            } else {
                log.setLevel(Level.INFO);
                log.info("Enable verbose user feedback.");
            }
        }
    }

}
