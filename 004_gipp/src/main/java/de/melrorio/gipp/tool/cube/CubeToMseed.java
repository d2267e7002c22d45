package de.melrorio.gipp.tool.cube;

import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.seis.TraceWriter;
import de.melrorio.gipp.common.seis.cube.IntegrityException;
import de.melrorio.gipp.common.seis.cube.TraceInfo;
import de.melrorio.gipp.common.seis.miniseed.EncodingFormat;
import de.melrorio.gipp.common.seis.miniseed.MiniseedTraceWriter;
import de.melrorio.gipp.common.time.TimeWindow;

import java.io.IOException;
import java.nio.ByteOrder;

/** Tool for converting Cube files to miniSEED format. 
 * 
 * @see CubeToOther Base class for all Cube conversion tools.
 */
public class CubeToMseed extends CubeToOther {
  
  /** Command line option. Selects the byte order used for encoding the miniSEED records. */
  private final CmdLineString outputByteOrderOption = new CmdLineString(
      "byte-order",
      "Set the byte order of the miniSEED output. Use the values BIG-ENDIAN or LITTLE-ENDIAN to use the respective byte order. The argument NATIVE automatically changes the byte order to the byte order of the currently used platform (e.g. little endian on Intel PCs and big endian on Sun SPARC machines).\nIf this option is not used the program will default to NATIVE format.",
      new String[] { "BIG-ENDIAN", "LITTLE-ENDIAN", "NATIVE" });
  
  /** Command line option. Selects the size of the miniSEED records in bytes. */
  private final CmdLineString outputRecordSizeOption = new CmdLineString(
      "record-size",
      "Set the record size of the miniSEED output. The record size is given in bytes and must be a power of two value (e.g. 512, 1024, 2048, ...)\nIf this option is not used the program will default to 4096 byte long records.");
  
  /** Command line option. Selects the data encoding format (i.e. compression scheme) used for encoding the miniSEED records. */
  private final CmdLineString outputEncodingOption = new CmdLineString(
      "encoding",
      "Set the encoding scheme of the miniSEED output.\nThe program will default to STEIM-1 encoding if this option is not used.",
      new String[] { "STEIM-1", "STEIM-2", "INT-32", "FLOAT-32", "FLOAT-64" });
  
  /** The byte order used for encoding the miniSEED records. Field default is machine native byte order. */
  private ByteOrder outputByteOrder = ByteOrder.nativeOrder();
  
  /** The size of the miniSEED output records. Field default is 4KiB. */
  private int outputRecordSize = 4096;
  
  /** The compression scheme used for encoding the miniSEED records. Field default is STEIM1. */
  private EncodingFormat outputEncoding = EncodingFormat.STEIM_1;
  
  /** Constructs the command line parser for program options. 
   * 
   * @param cmdLineArgs the command line arguments passed to this invocation
   */
  public CubeToMseed(final String[] cmdLineArgs) {
    // Java requires the base constructor to run first. The options below are added to the
    // inherited parser after it.
    super(cmdLineArgs);
    
    // Registering only declares the options. Their values are read later in
    // handleMseedFormatOptions, after the command line has been handled.
    cmdLineParser.registerOption(outputByteOrderOption);
    cmdLineParser.registerOption(outputRecordSizeOption);
    cmdLineParser.registerOption(outputEncodingOption);
    
    cmdLineParser.setProgramName("cube2mseed");
    cmdLineParser.setProgramDescription("convert Cube data to miniSEED format");
    cmdLineParser.setProgramArguments("Cube-FILE|DIRECTORY ...");
  }
  
  /** Entry point of the tool's JVM process.
   * 
   * Processes command line arguments and starts the file processing. Catches all major exceptions and logs 
   * messages for the user. In case of an error, this method will exit the JVM with an indicative return code 
   * (sysexits.h style), i.e. 64 (incorrect usage), 65 (data error), 74 (I/O error), 70 (out of memory) or 
   * 99 (unexpected exception).
   * 
   * @param args The command line arguments as a string array.
   */
  public static void main(final String[] args) {
    final CubeToMseed cube2mseed = new CubeToMseed(args);
    
    try {
      // handleMseedFormatOptions must run before run(), so that the fields read by getWriter hold
      // the user's choices rather than the field defaults.
      cube2mseed.handleCommonOptions();
      cube2mseed.handleGippToolOptions();
      cube2mseed.handleInputOptions();
      cube2mseed.parseEventFile();
      cube2mseed.handleDataQualityOptions();
      cube2mseed.handleConversionOptions();
      cube2mseed.handleCroppingOptions();
      cube2mseed.handleMseedFormatOptions();
      cube2mseed.handleOutputOptions();
      cube2mseed.run();
      
    } catch (final CmdLineException e) {
      cube2mseed.logThrowable(e);
      System.exit(64); // usage
      
    } catch (final IntegrityException e) {
      cube2mseed.logThrowable(e);
      System.exit(65); // data error
      
    } catch (final IOException e) {
      cube2mseed.logThrowable(e);
      System.exit(74); // I/O error
      
    } catch (final OutOfMemoryError e) {
      cube2mseed.log.severe("Ran out of memory! Please reduce the amount of Cube input to process or increase the JRE heap space.");
      System.exit(70); // software error
      
    } catch (final Exception e) {
      cube2mseed.logThrowable(e);
      System.exit(99); // internal software error
    }
  }
  
  /** Query the command line options for specifics of the miniSEED format and store them to fields. */
  private void handleMseedFormatOptions() {
    if (outputByteOrderOption.isMatched() == true) {
      // Matching ignores case and looks only at the first three letters, so 'big', 'Little' or
      // 'native-order' are all accepted.
      final String order = outputByteOrderOption.getValue().toUpperCase();
      if (order.startsWith("BIG") == true) {
        outputByteOrder = ByteOrder.BIG_ENDIAN;
      } else if (order.startsWith("LIT") == true) {
        outputByteOrder = ByteOrder.LITTLE_ENDIAN;
      } else if (order.startsWith("NAT") == true) {
        outputByteOrder = ByteOrder.nativeOrder();
      } else {
        log.severe("Unknown byte order format '" + order + "'. Please use one of 'BIG-ENDIAN', 'LITTLE-ENDIAN' "
            + "or 'NATIVE' instead.");
        // Exits the JVM directly instead of throwing, so none of main's catch blocks run here.
        System.exit(64); // incorrect usage
      }
      log.info("The miniSEED output will be in " + outputByteOrder.toString() + " byte order.");
    } else {
      log.fine("Using the " + outputByteOrder.toString() + " byte order for writing.");
    }
    
    if (outputRecordSizeOption.isMatched() == true) {
      final long size = Long.parseLong(outputRecordSizeOption.getValue());
      // round up to the next power of two
      final byte exponent = (byte) Math.round(Math.ceil(Math.log(size) / Math.log(2)));
      outputRecordSize = 1 << exponent;
      if (size < 64) {
        log.severe("A MiniSEED record must be at least 64 bytes long.");
        System.exit(64); // usage
      }
      if (size > (1 << 30)) {
        log.severe("Cannot allocate memory for a MiniSEED record of this size. "
            + "Please use a smaller record size. A typical record size is 4096 bytes!");
        System.exit(64); // usage
      }
      // Equal only when the request was already a power of two. Otherwise the larger rounded size
      // is used and the user is warned.
      if (outputRecordSize != size) {
        log.warning("The miniSEED record size must be a power of two. Increasing record size to " + outputRecordSize
            + " bytes for all output!");
      } else {
        log.info("The miniSEED output will use " + outputRecordSize + " byte long records.");
      }
      
    } else {
      log.fine("Using " + outputRecordSize + " byte long miniSEED records for writing.");
    }
    
    if (outputEncodingOption.isMatched() == true) {
      final String codec = outputEncodingOption.getValue().toUpperCase();
      
      // Only the exact upper-cased names match. Unlike the byte order, no prefix is accepted.
      switch (codec) {
      case "STEIM-1":
        outputEncoding = EncodingFormat.STEIM_1;
        break;
      case "STEIM-2":
        outputEncoding = EncodingFormat.STEIM_2;
        break;
      case "INT-32":
        outputEncoding = EncodingFormat.INT_32;
        break;
      case "FLOAT-32":
        outputEncoding = EncodingFormat.IEEE_FLOAT;
        break;
      case "FLOAT-64":
        outputEncoding = EncodingFormat.IEEE_DOUBLE;
        break;
      default:
        log.severe("Unknown encoding format '" + codec + "'. Please use one of 'STEIM-1', "
            + "'STEIM-2', 'INT-32', 'FLOAT-32' or 'FLOAT-64' instead.");
        System.exit(64); // incorrect usage
      }
      log.info("The miniSEED output will use " + outputEncoding + ".");
    } else {
      log.fine("Using " + outputEncoding.toString() + " encoding for writing.");
    }
  }
  
  /** Instantiates a new writer for writing miniSEED data for the input Cube data.
   * 
   * @param traceInfo information of the Cube trace to convert
   * @param requestWindow if the trace gets cropped this is the window to crop
   * @return The trace writer object that is ready for output
   */
  @Override
  protected TraceWriter getWriter(final TraceInfo traceInfo, final TimeWindow requestWindow) {
    // These asserts are checked only when the JVM runs with assertions enabled.
    assert traceInfo != null : "Variable 'traceInfo' must not be 'null'!";
    assert requestWindow != null : "Variable 'requestWindow' must not be 'null'!";
    
    final MiniseedTraceWriter outWriter = MiniseedTraceWriter.newFromCube(traceInfo, outputDir, forceOverwrite, requestWindow);
    // The field defaults (4096, native order, STEIM-1) apply unless an option replaced them. A
    // setter is skipped only for a field left at zero or null.
    if (outputRecordSize > 0) {
      outWriter.setRecordSize(outputRecordSize);
    }
    if (outputByteOrder != null) {
      outWriter.setByteOrder(outputByteOrder);
    }
    if (outputEncoding != null) {
      outWriter.setEncoding(outputEncoding);
    }
    log.fine("Successfully initialized a new miniSEED trace writer.");
    
    return outWriter;
  }
  
}
