package de.melrorio.gipp.common.cmdline;

import java.io.File;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/** A console based application. Base class for command line programs within the GIPP project.
 */
public class CmdLineApplication
{


	/** The command line parser.
	 */
	protected CmdLineParser cmdLine;

	/** The logging facility.
	 */
	protected Logger log;



	/** A common command line option for verbose diagnostic output.
	 */
	protected final CmdLineBoolean debugOption =
		new CmdLineBoolean("debug", "Become extremely chatty.)");


	/** A common command line option for verbose diagnostic output.
	 */
	protected final CmdLineBoolean verboseOption =
		new CmdLineBoolean("verbose", 'v', "Output basic diagnostic information and report on progress.");


	/** A common command line option to display an online summary of help.
	 */
	protected final CmdLineBoolean helpOption =
		new CmdLineBoolean("help", 'h', "Output this help and exit the program.");


	/** A common command line option to print version and copyright information.
	 */
	protected final CmdLineBoolean versionOption =
		new CmdLineBoolean("version", "Output version information and exit.");


	/**
	 * Returns basename.extension, or, without overwrite, the first free numbered name: "out.txt"
	 * taken gives "out.1.txt", then "out.2.txt". Each taken name logs a warning.
	 */
	protected File getOutputFile(File directory,	String basename, String extension,	boolean overwrite) {

		// Compose output file name.
		File filePath = new File(directory, basename + "." + extension);

		// Without overwriting, number the file name until it is free.
		for (int copyCount = 0;	(!overwrite) && (filePath.exists());) {
			log.warning("The file \"" + filePath.getName() + "\" already exists!");
			filePath = new File(directory, basename + "." + ++copyCount + "." + extension);
		}

		if (!overwrite) log.fine("Using file \"" + filePath.getPath() + "\". ");
		else if (filePath.exists()) log.warning("The file \"" + filePath.getPath() + "\" already exists and will be overwritten!");
		else log.fine("Using file \"" + filePath.getPath() + "\".");

		return filePath;

	}


	/**
	 * Logs the class name and any non-empty message at SEVERE. The stack trace follows only at
	 * FINEST or lower. This relies on log having an explicit level, which the constructor sets.
	 */
	protected void logThrowable(Throwable exp)
	{

		String name = exp.getClass().getSimpleName();
		String message = exp.getMessage();
		if ((message != null) && (message.length() > 0)) {
			log.severe("Detected a \"" + name + "\"");
			log.severe("  " + message);
		}
		else {
			log.severe("Detected a \"" + name + "\"");
		}
		// FINEST is the lowest named level, so this holds after --debug or with Level.ALL.
		if (log.getLevel().intValue() <= Level.FINEST.intValue()) {
			log.severe("");
			log.severe("--- begin of stack trace ---");
			for (StackTraceElement element : exp.getStackTrace()) {
				StringBuilder line = new StringBuilder();
				line.append(element.getClassName()).append(".");
				line.append(element.getMethodName()).append(" (");
				if (element.isNativeMethod())
					line.append("Native Method");
				else if ( (element.getFileName() != null) && (element.getLineNumber() >= 0) )
					line.append(element.getFileName()).append(":").append(element.getLineNumber());
				else
					line.append("Unknown Source");
				line.append(")");
				log.severe(line.toString());
			}
			log.severe("--- end of stack trace ---");
			log.severe("");
		}

	}


	/**
	 * The first isMatched call runs the parser, so subclasses must install all their options
	 * before calling this. Version wins over help when both are given; either ends the JVM with
	 * status 0.
	 */
	protected void handleCommonOptions() {

		if (debugOption.isMatched()) {
			log.setLevel(Level.FINEST);
			log.fine("Running with DEBUG mode enabled.");
		}

		if (versionOption.isMatched()) {
			cmdLine.printReleaseInfo(System.out);
			System.exit(0);
		}

		if (helpOption.isMatched()) {
			cmdLine.printOnlineHelp(System.out);
			System.exit(0);
		}

		// Verbose mode.
		if (verboseOption.isMatched() && (!debugOption.isMatched())) {
			// Skipped under debug, where it would raise the level from FINEST back to INFO.
			log.setLevel(Level.INFO); // Output user relevant diagnostics.
			log.fine("Enable verbose user feedback.");
		}


	}

	protected CmdLineApplication(String[] cmdLineArgs) {

		// 1.) Initialize log system.  The log level will later be redefined depending on the command line options.
		Handler logHandler = new ConsoleHandler();
		logHandler.setFormatter(new LogVerboseFormatter());
		// The handler passes everything, so only the logger's own level decides what is printed.
		logHandler.setLevel(Level.ALL);
		log = Logger.getLogger("de.melrorio.gipp");
		// Without this, records would also reach the root logger's console handler and print
		// twice.
		log.setUseParentHandlers(false);
		log.addHandler(logHandler);
		log.setLevel(Level.WARNING); // The lowest level on which the program behavior will be described.

		// 2.) Start command line parsing system. Here we only construct the object and install the common options.
		cmdLine = new CmdLineParser(cmdLineArgs);

		cmdLine.installOption(helpOption);

		cmdLine.installOption(versionOption);

		// Debug works on the command line but is left out of the online help.
		cmdLine.installOption(debugOption).set(CmdLineOption.Visibility.HIDDEN);

		cmdLine.installOption(verboseOption);

	}

}
