package de.melrorio.gipp.tool.cube;

import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.seis.TraceWriter;
import de.melrorio.gipp.common.seis.ascii.AsciiTraceWriter;
import de.melrorio.gipp.common.seis.cube.IntegrityException;
import de.melrorio.gipp.common.seis.cube.TraceInfo;
import de.melrorio.gipp.common.time.TimeWindow;
import de.melrorio.gipp.tool.GippToolsConfig;

import java.io.IOException;
import java.util.Arrays;

/**
 * <p>Convert the Cube-format input into the ASCII form.</p>
 */
public class CubeToAscii
	extends CubeToOther
{

    /**
     * <p>Enumeration of all possible ASCII output formats.</p>
     *
     * @version $Revision: 2038 $
     */
    private enum OutputFormat {
	/**
	 * <p>The ASCII output contains all available information.</p>
	 */
	ALL,

	/**
	 * <p>The ASCII output contains only the header but no channel
	 * data.</p>
	 */
	HEADER,

	/**
	 * <p>The ASCII output contains only the measured channel data
	 * but no header.</p>
	 */
	DATA,

	/**
	 * <p>The ASCII output contains the measured channel data with
	 * all channels in the input together with the default header.</p>
	 */
	CHANNELS_ALL,

	/**
	 * <p>The ASCII output contains the measured channel data for
	 * channel #0. Use the default header as well.</p>
	 */
	CHANNEL_0,

	/**
	 * <p>The ASCII output contains the measured channel data for
	 * channel #1. Use the default header as well.</p>
	 */
	CHANNEL_1,

	/**
	 * <p>The ASCII output contains the measured channel data for
	 * channel #2. Use the default header as well.</p>
	 */
	CHANNEL_2,

	/**
	 * <p>The ASCII output contains the measured channel data for
	 * channel #3. Use the default header as well.</p>
	 */
	CHANNEL_3,

	/**
	 * <p>The ASCII output contains the measured channel data for
	 * channel #4. Use the default header as well.</p>
	 */
	CHANNEL_4,

	/**
	 * <p>The ASCII output contains the measured channel data for
	 * channel #5. Use the default header as well.</p>
	 */
	CHANNEL_5,

	/**
	 * <p>The ASCII output contains the measured channel data for
	 * channel #6. Use the default header as well.</p>
	 */
	CHANNEL_6,

	/**
	 * <p>The ASCII output contains the measured channel data for
	 * channel #7. Use the default header as well.</p>
	 */
	CHANNEL_7;
    }


    /**
     * <p>The format of the ASCII output to generate.</p>
     */
    private OutputFormat outputFormat;

    /**
     * <p>Command line option specifying the ASCII output format
     * ({@code --format}).</p>
     */
    private final CmdLineString outputFormatOption = new CmdLineString("format",
	    "Change the output format. Pick one of the following:\n"
	    + " "+OutputFormat.ALL.toString()+" ........ Combination of "
	    +OutputFormat.HEADER.toString()+" and "+OutputFormat.DATA.toString()
	    +". (Default)\n"
	    + " "+OutputFormat.HEADER.toString()+" ..... Only Cube (trace) header"
	    +" information. No samples!\n"
	    + " "+OutputFormat.DATA.toString()+" ....... Sample values and recording"
	    +" time but no header.\n"
	    + " CHANNELn ... Sample values of recording channel #n only.\n"
	    + "              (Channels are numbered starting with '0'. If \n"
	    + "              the number is missing all channels are written.)",
	    null);


    /**
     * <p>Parse and handle any formatting options of the command-line.</p>
     *
     * @see #outputFormatOption
     */
    private void handleFormattingOptions() {
	// Output format of the resulting ASCII files
	if (outputFormatOption.isMatched()) {
	    // Upper-casing makes the match case-insensitive, so "header" and "Header" both select
	    // HEADER.
	    String format = outputFormatOption.getValue().toUpperCase();
	    // Only the first three letters are compared: "ALL", "HEA", "DAT" and "CHA". Any value
	    // starting with one of them is accepted, e.g. "headers" selects HEADER. The four prefixes
	    // differ, so the order of these tests does not change the result.
	    if (format.startsWith(OutputFormat.ALL.toString().substring(0,3))) {
		outputFormat = OutputFormat.ALL;
		log.info(new StringBuilder("Switching to '")
			.append(outputFormat.toString())
			.append("' output format.")
			.toString());
	    } else if (format.startsWith(OutputFormat.HEADER.toString()
				.substring(0,3))) {
		outputFormat = OutputFormat.HEADER;
		log.info(new StringBuilder("Switching to '")
			.append(outputFormat.toString())
			.append("' output format.")
			.toString());
	    } else if (format.startsWith(OutputFormat.DATA.toString()
				.substring(0,3))) {
		outputFormat = OutputFormat.DATA;
		log.info(new StringBuilder("Switching to '")
			.append(outputFormat.toString())
			.append("' output format.")
			.toString());
	    } else if (format.startsWith(OutputFormat.CHANNELS_ALL.toString()
				.substring(0,3))) {
		// Only the last character picks the channel. "CHANNEL3" gives CHANNEL_3. "CHANNEL",
		// "CHANNELS" and "CHANNEL8" do not end in a digit 0 to 7, so they select CHANNELS_ALL.
		switch (format.charAt(format.length()-1)) {
		    case '0':
			outputFormat = OutputFormat.CHANNEL_0;
			break;
		    case '1':
			outputFormat = OutputFormat.CHANNEL_1;
			break;
		    case '2':
			outputFormat = OutputFormat.CHANNEL_2;
			break;
		    case '3':
			outputFormat = OutputFormat.CHANNEL_3;
			break;
		    case '4':
			outputFormat = OutputFormat.CHANNEL_4;
			break;
		    case '5':
			outputFormat = OutputFormat.CHANNEL_5;
			break;
		    case '6':
			outputFormat = OutputFormat.CHANNEL_6;
			break;
		    case '7':
			outputFormat = OutputFormat.CHANNEL_7;
			break;
		    default:
			outputFormat = OutputFormat.CHANNELS_ALL;
		}
		log.info(new StringBuilder("Switching to '")
			.append(outputFormat.toString())
			.append("' output format.")
			.toString());
	    } else {
		log.severe(new StringBuilder("Unknown output format '")
			.append(format)
			.append("\". Please use one of ")
			.append(Arrays.toString(OutputFormat.values()))
			.append(" instead.")
			.toString());
		// Exit status 64 is the same one main uses for a CmdLineException. The exit happens before
		// run(), so no output has been written.
		System.exit(64);
	    }
	} else {
	    // outputFormat is never null here because the constructor sets it to ALL before any option
	    // is handled.
	    log.fine(new StringBuilder("Using the default output mode ('")
		    .append(outputFormat.toString())
		    .append("').")
		    .toString());
	}
    }


    /**
     * Returns null when newFromCube fails. Only a warning is logged, and the caller receives the
     * null.
     */
    @Override
    // This method overrides the one from CubeToOther!
    protected TraceWriter getWriter(	final TraceInfo		traceInfo,
					final TimeWindow	requestWindow) {
	// These checks only run when assertions are enabled with -ea.
	assert (traceInfo!=null) : "Variable 'traceInfo' must not be 'null'!";
	assert (requestWindow!=null) : "Variable 'requestWindow' must not be 'null'!";

	AsciiTraceWriter writer = AsciiTraceWriter.newFromCube(	traceInfo,
								this.outputDir,
								this.forceOverwrite,
								requestWindow);
	if (writer==null) {
	    log.warning(new StringBuilder("Failed to initialize ASCII trace writer for the time window ")
		    .append(requestWindow.toString())
		    .append("!")
		    .toString());
	} else {
	    // Set the desired output format here.
	    switch (outputFormat) {
		// Every OutputFormat constant has its own case and there is no default. A new constant
		// without a case would yield a writer with none of these settings applied.
		case ALL:
		    writer.addFullCubeHeader(traceInfo);
		    writer.enableAllColumns();
		    break;
		case HEADER:
		    writer.addFullCubeHeader(traceInfo);
		    // HEADER differs from ALL only here: addOutputChannels() with no index takes the place
		    // of enableAllColumns().
		    writer.addOutputChannels();
		    // Do not write any samples!
		    break;
		case DATA:
		    // DATA drops the static header but keeps every column.
		    writer.clearStaticHeader();
		    writer.enableAllColumns();
		    break;
		case CHANNELS_ALL:
		    writer.enableDefaultHeader();
		    // The loop bound comes from the input, so CHANNELS_ALL writes as many channels as the
		    // trace holds, not a fixed eight.
		    for (int channel=0; channel<traceInfo.getNumberOfChannels(); channel++) {
			writer.addOutputChannels(channel);
		    }
		    break;
		case CHANNEL_0:
		    writer.enableDefaultHeader();
		    writer.addOutputChannels(0);
		    break;
		case CHANNEL_1:
		    writer.enableDefaultHeader();
		    writer.addOutputChannels(1);
		    break;
		case CHANNEL_2:
		    writer.enableDefaultHeader();
		    writer.addOutputChannels(2);
		    break;
		case CHANNEL_3:
		    writer.enableDefaultHeader();
		    writer.addOutputChannels(3);
		    break;
		case CHANNEL_4:
		    writer.enableDefaultHeader();
		    writer.addOutputChannels(4);
		    break;
		case CHANNEL_5:
		    writer.enableDefaultHeader();
		    writer.addOutputChannels(5);
		    break;
		case CHANNEL_6:
		    writer.enableDefaultHeader();
		    writer.addOutputChannels(6);
		    break;
		case CHANNEL_7:
		    writer.enableDefaultHeader();
		    writer.addOutputChannels(7);
		    break;
	    }
	    log.fine("Successfully initialized a new ASCII trace writer.");
	}
	return writer;
    }


    /**
     * <p>Create a CUBE to ASCII converter from the information in
     * the command-line arguments.</p>
     *
     * @param	cmdLineArgs	The command-line arguments (and options)
     *				provided by the user which should be used for
     *				processing.
     *
     * @see #outputFormatOption
     */
    public CubeToAscii(final String[] cmdLineArgs) {
	// super() must come first. The ALL default set below is what handleFormattingOptions logs and
	// getWriter uses when --format is absent.
	super(cmdLineArgs);

	// Set the default output format
	outputFormat = OutputFormat.ALL;

	// Reconfigure (and extend) the program name and description.
	cmdLine.installOption(this.outputFormatOption);
	cmdLine.setProgramName("cube2ascii");
	cmdLine.setProgramDescription("convert Cube data to ASCII format");
	cmdLine.setProgramArguments("Cube-FILE|DIRECTORY ...");
	cmdLine.setReleaseInfo(	GippToolsConfig.getPackageName(),
				GippToolsConfig.getPackageReleaseInfo(),
				"$Revision: 2038 $");
	cmdLine.setCopyrightInfo(GippToolsConfig.getCopyright());
	cmdLine.setLicenseInfo(GippToolsConfig.getLicenseText());
    }


    /**
     * <p>Convert all Cube files into the ASCII trace format. The used
     * header style and columns are configurable via the command-line
     * options.</p>
     *
     * @param	args	The command-line arguments and option switches
     *			provided by the user.
     *
     * @see #outputFormat
     */
    public static void main(final String[] args) {
	// First parse the commandline arguments
	final CubeToAscii cube2ascii = new CubeToAscii(args);

	// handleFormattingOptions runs last before run(), so every writer that getWriter creates
	// during run() sees the final outputFormat.
	try {
	    // Assign some values to the most common program options
	    cube2ascii.handleCommonOptions();

	    // Assign and validate the input options: directories
	    // and/or files.
	    cube2ascii.handleInputOptions();

	    // Load any available event database to estimate event arrival
	    // time at the recording stations.
	    cube2ascii.parseEventFile();

	    // Handle all options that have to do with specifying a times
	    // and areas are interest. Cropping/aligning the data is part
	    // of this. <-- Recordings with non-overlapping time windows
	    //               yield different numbers of sample values.
	    cube2ascii.handleCroppingOptions();

	    // Treat raw integer values or records
	    // Calibration is also part of this.
	    cube2ascii.handleConversionOptions();

	    // Construct the output directory structure and file names
	    cube2ascii.handleOutputOptions();

	    // Handle any formatting options of the command-line.
	    cube2ascii.handleFormattingOptions();

	    // So far so good. Let's run the conversion procedures ...
	    cube2ascii.run();
	} catch (CmdLineException e) {
	    // Display the linked exceptions only on debug level
	    cube2ascii.logThrowable(e);
	    // Each failure kind has its own exit status: 64 command line, 65 integrity, 74 I/O, 70
	    // memory, 99 anything else.
	    System.exit(64);
	} catch (IntegrityException e) {
	    // Display the linked exceptions only on debug level
	    cube2ascii.logThrowable(e);
	    System.exit(65);
	} catch (IOException e) {
	    // Display the linked exceptions only on debug level
	    cube2ascii.logThrowable(e);
	    System.exit(74);
	} catch (OutOfMemoryError e) {
	    // There was not  enough memory available to store all samples
	    // of all channels. There is no way of continuing!
	    cube2ascii.log.severe("Ran out of memory! Please reduce the amount of Cube input to process or increase the JRE heap space.");
	    // A fixed message is logged here instead of calling logThrowable.
	    System.exit(70);
	} catch (Exception e) {
	    // Display the linked exceptions only on debug level
	    cube2ascii.logThrowable(e);
	    System.exit(99);
	}

    }

}
