/*
 * Converts Cube recordings into plain-text output. main runs the base class's option handlers,
 * then this class's format and output handlers, and finally run(). handleFormattingOptions turns
 * the --format text into one OutputFormat value. getWriter overrides a hook that receives a
 * trace's TraceInfo and a request window, and builds an AsciiTraceWriter whose header and columns
 * depend on that stored format.
 */
package de.melrorio.gipp.tool.cube;

import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.seis.TraceWriter;
import de.melrorio.gipp.common.seis.ascii.AsciiTraceWriter;
import de.melrorio.gipp.common.seis.cube.IntegrityException;
import de.melrorio.gipp.common.seis.cube.TraceInfo;
import de.melrorio.gipp.common.time.TimeWindow;

import java.io.IOException;
import java.util.Arrays;

/**
 * Converts the information stored in a Cube recording to plain text (ASCII) format.
 */
public class CubeToAscii extends CubeToOther {
	/**
	 * The eight CHANNEL_n constants must stay contiguous and in ascending order after CHANNEL_0,
	 * because getWriter derives the channel index from ordinal differences.
	 */
	private enum OutputFormat {
		ALL,
		HEADER,
		DATA,
		CHANNELS_ALL,
		CHANNEL_0,
		CHANNEL_1,
		CHANNEL_2,
		CHANNEL_3,
		CHANNEL_4,
		CHANNEL_5,
		CHANNEL_6,
		CHANNEL_7
	}
	
	//-------------------------------------------------
	private final CmdLineString outputFormatOption = new CmdLineString(
		"format",
		"Change the output format. Pick one of the following:\n" +
		" ALL ........ Combination of HEADER and DATA. (Default)\n" +
		" HEADER ..... Only Cube (trace) header information. No samples!\n" +
		" DATA ....... Sample values and recording time but no header.\n" +
		" CHANNELn ... Sample values of recording channel #n only.\n" +
		"              (Channels are numbered starting with '0'. If \n" +
		"              the number is missing all channels are written.)",
		null
	);
	
	/**
	 * Stays ALL unless --format is given and recognised.
	 */
	private OutputFormat outputFormat = OutputFormat.ALL;
	
	//-------------------------------------------------
	/**
	 * @param cmdLineArgs the command line arguments passed to the main(String[]) method
	 */
	public CubeToAscii(String[] cmdLineArgs) {
		super(cmdLineArgs);
		
		this.cmdLineParser.registerOption(this.outputFormatOption);
		
		this.cmdLineParser.setProgramName("cube2ascii");
		this.cmdLineParser.setProgramDescription("convert Cube data to ASCII format");
		this.cmdLineParser.setProgramArguments("Cube-FILE|DIRECTORY ...");
	}
	
	//-------------------------------------------------
	public static void main(String[] args) {
		final CubeToAscii cube2ascii = new CubeToAscii(args);
		
		// Exit codes: 64 for usage errors, 65 for Cube integrity errors, 74 for I/O errors, 70
		// when memory runs out, and 99 for anything else.
		try {
			cube2ascii.handleCommonOptions();
			cube2ascii.handleGippToolOptions();
			cube2ascii.handleInputOptions();
			cube2ascii.parseEventFile();
			cube2ascii.handleDataQualityOptions();
			cube2ascii.handleCroppingOptions();
			cube2ascii.handleConversionOptions();
			cube2ascii.handleFormattingOptions();
			cube2ascii.handleOutputOptions();
			
			cube2ascii.run();
			
		} catch (CmdLineException e) {
			cube2ascii.logThrowable(e);
			System.exit(64);	// EX_USAGE
			
		} catch (IntegrityException e) {
			cube2ascii.logThrowable(e);
			System.exit(65);	// EX_DATAERR
			
		} catch (IOException e) {
			cube2ascii.logThrowable(e);
			System.exit(74);	// EX_IOERR
			
		} catch (OutOfMemoryError e) {
			cube2ascii.log.severe("Ran out of memory! Please reduce the amount of Cube input to process " +
				"or increase the JRE heap space.");
			System.exit(70);	// EX_SOFTWARE
			
		} catch (Exception e) {
			cube2ascii.logThrowable(e);
			System.exit(99);	// unknown problem (no specific EX_* exit code available)
		}
	}
	
	//-------------------------------------------------
	private void handleFormattingOptions() {
		if (this.outputFormatOption.isMatched()) {
			// Upper-casing makes matching case-insensitive. Only the first three letters of each
			// constant name are compared ("ALL", "HEA", "DAT", "CHA"), so "header" or "Head" both
			// select HEADER.
			final String format = this.outputFormatOption.getValue().toUpperCase();
			if (format.startsWith(OutputFormat.ALL.toString().substring(0, 3))) {
				this.outputFormat = OutputFormat.ALL;
				this.log.info("Switching to '" + this.outputFormat + "' output format.");
			} else if (format.startsWith(OutputFormat.HEADER.toString().substring(0, 3))) {
				this.outputFormat = OutputFormat.HEADER;
				this.log.info("Switching to '" + this.outputFormat + "' output format.");
			} else if (format.startsWith(OutputFormat.DATA.toString().substring(0, 3))) {
				this.outputFormat = OutputFormat.DATA;
				this.log.info("Switching to '" + this.outputFormat + "' output format.");
			} else if (format.startsWith(OutputFormat.CHANNELS_ALL.toString().substring(0, 3))) {
				// The last character picks the channel. For example, "CHANNEL3" ends in '3' and
				// gives CHANNEL_3. "CHANNEL" ends in 'L' and any digit above 7 is not listed, so
				// both fall to CHANNELS_ALL.
				switch (format.charAt(format.length() - 1)) {
				case '0':	this.outputFormat = OutputFormat.CHANNEL_0;			break;
				case '1':	this.outputFormat = OutputFormat.CHANNEL_1;			break;
				case '2':	this.outputFormat = OutputFormat.CHANNEL_2;			break;
				case '3':	this.outputFormat = OutputFormat.CHANNEL_3;			break;
				case '4':	this.outputFormat = OutputFormat.CHANNEL_4;			break;
				case '5':	this.outputFormat = OutputFormat.CHANNEL_5;			break;
				case '6':	this.outputFormat = OutputFormat.CHANNEL_6;			break;
				case '7':	this.outputFormat = OutputFormat.CHANNEL_7;			break;
				
				default:	this.outputFormat = OutputFormat.CHANNELS_ALL;		break;
				}
				this.log.info("Switching to '" + this.outputFormat + "' output format.");
			} else {
				// Unlike other option errors, this exits straight away with the usage code instead
				// of throwing a CmdLineException.
				this.log.severe("Unknown output format '" + format + "'. Please use one of " +
					Arrays.toString(OutputFormat.values()) + " instead.");
				System.exit(64);	// EX_USAGE
			}
		} else
			this.log.fine("Using the default output mode ('" + this.outputFormat.toString() + "').");
	}
	
	//-------------------------------------------------
	@Override
	protected TraceWriter getWriter(TraceInfo traceInfo, TimeWindow requestWindow) {
		// These checks run only when Java assertions are enabled (-ea); otherwise a null passes
		// through to the writer factory.
		assert traceInfo != null : "Variable 'traceInfo' must not be 'null'!";
		assert requestWindow != null : "Variable 'requestWindow' must not be 'null'!";
		
		// The output directory and overwrite flag come from the fields set during option handling,
		// so handleOutputOptions must have run before any writer is built.
		final AsciiTraceWriter writer = AsciiTraceWriter
			.newFromCube(traceInfo, this.outputDir, this.forceOverwrite, requestWindow);
		
		// ALL writes the full Cube header and every column. DATA removes the static header but
		// keeps all columns. HEADER writes the full header and calls addOutputChannels with no
		// channel. The channel formats use the default header.
		switch (this.outputFormat) {
		case ALL:
			writer.addFullCubeHeader(traceInfo);
			writer.enableAllColumns();
			break;
			
		case DATA:
			writer.clearStaticHeader();
			writer.enableAllColumns();
			break;
			
		case HEADER:
			writer.addFullCubeHeader(traceInfo);
			writer.addOutputChannels();
			break;
						
		case CHANNEL_0:
		case CHANNEL_1:
		case CHANNEL_2:
		case CHANNEL_3:
		case CHANNEL_4:
		case CHANNEL_5:
		case CHANNEL_6:
		case CHANNEL_7:
		case CHANNELS_ALL:
			writer.enableDefaultHeader();
			if (outputFormat == OutputFormat.CHANNELS_ALL) {
				// Adds each channel from 0 to getNumberOfChannels() - 1 in turn. A trace reporting
				// zero channels adds none.
				for (int channel = 0; channel < traceInfo.getNumberOfChannels(); channel++) {
					writer.addOutputChannels(channel);
				}
			} else {
				// ASSERTION: CHANNEL_0 <= outputFormat <= CHANNEL_7
				writer.addOutputChannels(outputFormat.ordinal() - OutputFormat.CHANNEL_0.ordinal());
			}
			break;
		}
		
		this.log.fine("Successfully initialized a new ASCII trace writer.");
		
		return writer;
	}
} // end of class definition CubeToAscii
