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
 * GIPP utility extracting all metadata and sample points of an existing Cube container.
 * 
 * The sample points are formatted in regular text enumerating all recording channels, and the recording times of the individual samples.
 */
public class CubeToAscii extends CubeToOther {
  /** The output text file format. */
  private OutputFormat outputFormat;
  
  /**
   * The output text file format.
   */
  private enum OutputFormat {
    /** Write the complete Cube container "header" and sample data. (Default) */
    ALL,
    /** Only write the Cube container "header" without any sample values. */
    HEADER,
    /** Only write the sample data stripping all Cube header information. */
    DATA,
    /** Write the sample data of all recording channels as a table enumerating the actual time stamps and sample values of the individual channels. */
    CHANNELS_ALL,
    /** Write the sample data of the first recording channel only. */
    CHANNEL_0,
    /** Write the sample data of the second recording channel only. */
    CHANNEL_1,
    /** Write the sample data of the third recording channel only. */
    CHANNEL_2,
    /** Write the sample data of the fourth recording channel only. */
    CHANNEL_3,
    /** Write the sample data of the fifth recording channel only. */
    CHANNEL_4,
    /** Write the sample data of the sixth recording channel only. */
    CHANNEL_5,
    /** Write the sample data of the seventh recording channel only. */
    CHANNEL_6,
    /** Write the sample data of the eighth recording channel only. */
    CHANNEL_7
  }
  
  /** Option that can be used to change the ASCII output format. */
  private final CmdLineString outputFormatOption =
      new CmdLineString("format", "Change the output format. Pick one of the following:\n"
          + " ALL ........ Combination of HEADER and DATA. (Default)\n"
          + " HEADER ..... Only Cube (trace) header information. No samples!\n"
          + " DATA ....... Sample values and recording time but no header.\n"
          + " CHANNELn ... Sample values of recording channel #n only.\n"
          + "              (Channels are numbered starting with '0'. If \n"
          + "              the number is missing all channels are written.)", null);
  
  /**
   * Parse the ASCII file format option and adjust the program to use that file format.
   */
  private void handleFormattingOptions() {
    if ( this.outputFormatOption.isMatched() ) {
      // Let's check the output format:
      String format = this.outputFormatOption.getValue().toUpperCase();
      // Only the first three letters of the enum name are compared after upper-casing, so "all",
      // "head", "DATA" and "channel3" are all accepted; CHANNELS_ALL supplies the "CHA" prefix
      // shared by every CHANNEL variant.
      if (format.startsWith(OutputFormat.ALL.toString().substring(0, 3))) {
        this.outputFormat = OutputFormat.ALL;
        this.log.info("Switching to '" + this.outputFormat.toString() + "' output format.");
      } else if (format.startsWith(OutputFormat.HEADER.toString().substring(0, 3))) {
        this.outputFormat = OutputFormat.HEADER;
        this.log.info("Switching to '" + this.outputFormat.toString() + "' output format.");
      } else if (format.startsWith(OutputFormat.DATA.toString().substring(0, 3))) {
        this.outputFormat = OutputFormat.DATA;
        this.log.info("Switching to '" + this.outputFormat.toString() + "' output format.");
      } else if (format.startsWith(OutputFormat.CHANNELS_ALL.toString().substring(0, 3))) {
        // Only the final character picks the channel: "CHANNEL5" selects channel 5, while
        // "CHANNEL", "CHANNELS" or "CHANNEL8" fall through to all channels, and "CHANNEL12"
        // selects channel 2.
        switch (format.charAt(format.length() - 1)) {
          case '0':
            this.outputFormat = OutputFormat.CHANNEL_0;
            break;
          case '1':
            this.outputFormat = OutputFormat.CHANNEL_1;
            break;
          case '2':
            this.outputFormat = OutputFormat.CHANNEL_2;
            break;
          case '3':
            this.outputFormat = OutputFormat.CHANNEL_3;
            break;
          case '4':
            this.outputFormat = OutputFormat.CHANNEL_4;
            break;
          case '5':
            this.outputFormat = OutputFormat.CHANNEL_5;
            break;
          case '6':
            this.outputFormat = OutputFormat.CHANNEL_6;
            break;
          case '7':
            this.outputFormat = OutputFormat.CHANNEL_7;
            break;
          default:
            this.outputFormat = OutputFormat.CHANNELS_ALL;
        }
        this.log.info("Switching to '" + this.outputFormat.toString() + "' output format.");
      } else {
        this.log.severe("Unknown output format '" + format + "\". Please use one of "
                                + Arrays.toString(OutputFormat.values())
                                + " instead.");
        // Exits with 64, the same code main uses for a CmdLineException, so a bad format value is
        // reported like any other command line error.
        System.exit(64);
      }
    } else {
      // The constructor set ALL, so outputFormat is never null here.
      this.log.fine("Using the default output mode ('" + this.outputFormat.toString()
                            + "').");
    }
    
  }
  
  /**
   * Create a new ASCII text trace writer given the data obtained from a Cube trace.
   * 
   * @see CubeToOther#getWriter(TraceInfo, TimeWindow)
   */
  @Override
  protected TraceWriter getWriter(TraceInfo traceInfo, TimeWindow requestWindow) {
    // Asserts are only evaluated when the JVM runs with assertions enabled; otherwise a null
    // argument goes straight to newFromCube.
    assert traceInfo != null : "Variable 'traceInfo' must not be 'null'!";
    assert requestWindow != null : "Variable 'requestWindow' must not be 'null'!";
    AsciiTraceWriter writer =
        AsciiTraceWriter.newFromCube(traceInfo, this.outputDir, this.forceOverwrite,
            requestWindow);
    
    // A null writer is still returned to the caller; none of the format setup below is applied to
    // it.
    if ( writer == null ) {
      // Unable to initialize the ASCII writer!
      this.log.warning("Failed to initialize ASCII trace writer for the time window "
                               + requestWindow.toString()
                               + "!");
    } else {
      // Initialize a new output writer:
      switch (this.outputFormat) {
        // ALL and DATA both enable every column and differ only in the header: the full Cube
        // header here, and a cleared static header for DATA.
        case ALL:
          // Write the traceInfo to a text file header:
          writer.addFullCubeHeader(traceInfo);
          writer.enableAllColumns();
          break;
        // Unlike ALL, no enableAllColumns call is made, and addOutputChannels is given no channel
        // index.
        case HEADER:
          // Write the traceInfo to a text file header:
          writer.addFullCubeHeader(traceInfo);
          writer.addOutputChannels();
          break;
        case DATA:
          writer.clearStaticHeader();
          writer.enableAllColumns();
          break;
        case CHANNELS_ALL:
          // The channel count comes from this trace, so this loop is not limited to the eight
          // fixed CHANNEL_n values.
          writer.enableDefaultHeader();
          for ( int channel = 0; channel < traceInfo.getNumberOfChannels(); channel++ ) {
            writer.addOutputChannels(channel);
          }
          break;
        // The fixed CHANNEL_n indices are passed on without comparing them to
        // traceInfo.getNumberOfChannels().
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
      
      this.log.fine("Successfully initialized a new ASCII trace writer.");
    }
    return writer;
  }
  
  /**
   * Construct a new Cube to ASCII format conversion program object.
   * 
   * @param cmdLineArgs the command line argument list obtained from the user
   */
  public CubeToAscii(String[] cmdLineArgs) {
    // The default format must be set before handleFormattingOptions runs, because its else branch
    // logs outputFormat.
    super(cmdLineArgs);
    
    // Set the default output format:
    this.outputFormat = OutputFormat.ALL;
    
    // Register additional command line options:
    this.cmdLineParser.registerOption(this.outputFormatOption);
    
    // Some class specific program documentation:
    this.cmdLineParser.setProgramName("cube2ascii");
    this.cmdLineParser.setProgramDescription("convert Cube data to ASCII format");
    this.cmdLineParser.setProgramArguments("Cube-FILE|DIRECTORY ...");
  }
  
  /**
   * Instantaneous Cube to ASCII converter program.
   * 
   * @param args command line parameters
   */
  public static void main(String[] args) {
    CubeToAscii cube2ascii = new CubeToAscii(args);
    try {
      // Initialize the program to be able to use the child class options:
      cube2ascii.handleCommonOptions();
      // The option handlers run in this order, and handleFormattingOptions comes last, just before
      // run(), since getWriter reads outputFormat.
      cube2ascii.handleGippToolOptions();
      cube2ascii.handleInputOptions();
      cube2ascii.parseEventFile();
      cube2ascii.handleCroppingOptions();
      cube2ascii.handleConversionOptions();
      cube2ascii.handleOutputOptions();
      cube2ascii.handleFormattingOptions();
      
      // Let's convert the Cube data into ASCII format:
      cube2ascii.run();
    } catch (CmdLineException e) {
      // Exit codes: 64 for command line errors, 65 for Cube integrity errors, 74 for I/O errors,
      // 70 for running out of memory, and 99 for anything else.
      cube2ascii.logThrowable(e);
      System.exit(64);
    } catch (IntegrityException e) {
      cube2ascii.logThrowable(e);
      System.exit(65);
    } catch (IOException e) {
      cube2ascii.logThrowable(e);
      System.exit(74);
    } catch (OutOfMemoryError e) {
      // OutOfMemoryError is an Error, not an Exception, so the final catch would not handle it; it
      // is logged without logThrowable.
      cube2ascii.log.severe("Ran out of memory! Please reduce the amount of Cube input to process"
                                    + " or increase the JRE heap space.");
      System.exit(70);
    } catch (Exception e) {
      // Anything else that might've gone wrong...
      cube2ascii.logThrowable(e);
      System.exit(99);
    }
  }
}
