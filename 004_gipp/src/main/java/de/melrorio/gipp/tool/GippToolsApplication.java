package de.melrorio.gipp.tool;

import de.melrorio.gipp.common.cmdline.CmdLineApplication;
import de.melrorio.gipp.common.cmdline.CmdLineException;

import java.io.File;

/**
 * Common base of all command-line tools of this package: the basic options, the log and the
 * release information of the whole package, and the naming of output files.
 */
public class GippToolsApplication extends CmdLineApplication {

    /**
     * Creates the parser and the log for a tool. Subclasses register their own options right after
     * calling this constructor.
     *
     * @param args The command line of the tool.
     */
    protected GippToolsApplication(final String[] args) {
        super(args);

        cmdLineParser.setReleaseInfo(GippToolsConfig.getPackageName(), GippToolsConfig.getPackageReleaseInfo());
        cmdLineParser.setCopyrightInfo(GippToolsConfig.getCopyright());
        cmdLineParser.setLicenseInfo(GippToolsConfig.getLicenseText());
    }

    /**
     * Handles the options that all tools of this package share beyond the basic ones. Tools call it
     * right after {@link #handleCommonOptions()}.
     *
     * @throws CmdLineException If the command line is not valid.
     */
    protected void handleGippToolOptions() throws CmdLineException {
        // No option is shared by all tools beyond the basic ones yet.
    }

    /**
     * The work of a tool, started by its main method once all options are handled.
     *
     * @throws Exception If the work cannot be done.
     */
    protected void run() throws Exception {
    }

    /**
     * Composes the name of an output file. An existing file is only overwritten if asked for;
     * otherwise a free name "basename.N.extension" (N = 1, 2, ..) is chosen.
     *
     * @param directory The output directory, or <code>null</code> for the current directory.
     * @param basename The name of the file without its extension.
     * @param extension The extension of the file name.
     * @param overwrite Whether an existing file may be overwritten.
     * @return The output file.
     */
    protected File getOutputFile(final File directory, final String basename, final String extension,
            final boolean overwrite) {

        File filePath = new File(directory, basename + "." + extension);

        // Without overwriting, number the file name until it is free.
        for (int copyCount = 0; (!overwrite) && (filePath.exists());) {
            log.warning("The file \"" + filePath.getName() + "\" already exists!");
            filePath = new File(directory, basename + "." + ++copyCount + "." + extension);
        }

        if (overwrite && filePath.exists()) {
            log.warning("The file \"" + filePath.getPath() + "\" already exists and will be overwritten!");
        } else {
            log.fine("Using file \"" + filePath.getPath() + "\".");
        }

        return filePath;
    }
}
