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

/**
 * GIPP utility converting the sample points of an existing Cube container into miniSEED format.
 */
public class CubeToMseed extends CubeToOther {
  /** The byte order of the output miniSEED files. */
  private ByteOrder outputByteOrder;
  
  /** Option that can be used to change the miniSEED byte order. */
  private final CmdLineString outputByteOrderOption =
      new CmdLineString(
          "byte-order",
          "Set the byte order of the miniSEED output."
              + " Use the values BIG-ENDIAN or LITTLE-ENDIAN to use the respective byte"
              + " order."
              + " The argument NATIVE automatically changes the byte order to the byte"
              + " order of the currently used platform (e.g. little endian on Intel PCs"
              + " and big endian on Sun SPARC machines).\n"
              + "If this option is not used the program will default to NATIVE format.",
          new String[] {
              "BIG-ENDIAN", "LITTLE-ENDIAN", "NATIVE"});
  
  /** The miniSEED record size. */
  private int outputRecordSize;
  
  /** Option that can be used to change the miniSEED record size. */
  private final CmdLineString outputRecordSizeOption =
      new CmdLineString(
          "record-size",
          "Set the record size of the miniSEED output."
              + " The record size is given in bytes and must be a power of two"
              + " value (e.g. 512, 1024, 2048, ...)\n"
              + "If this option is not used the program will default to 4096 byte long"
              + " records.");
  
  /** The output miniSEED encoding format. */
  private EncodingFormat outputEncoding;
  
  /** Option that can be used to change the miniSEED encoding format. */
  private final CmdLineString outputEncodingOption =
      new CmdLineString("encoding",
          "Set the encoding scheme of the miniSEED output.\n"
              + "The program will default to STEIM-1 encoding if"
              + " this option is not used.",
          new String[] {
              "STEIM-1", "STEIM-2", "INT-32", "FLOAT-32", "FLOAT-64"});
  
  /**
   * Parse the miniSEED format options and adjust the program to use that format.
   */
  private void handleMseedFormatOptions() {
    // Did the user specify a miniSEED byte order?
    if ( this.outputByteOrderOption.isMatched() ) {
      // Parse the requested byte order:
      String order = this.outputByteOrderOption.getValue().toUpperCase();
      // Only a three letter prefix is checked after upper-casing, so "big", "LITTLE" or "Native"
      // are all accepted.
      if (order.startsWith("BIG")) {
        this.outputByteOrder = ByteOrder.BIG_ENDIAN;
      } else if (order.startsWith("LIT")) {
        this.outputByteOrder = ByteOrder.LITTLE_ENDIAN;
      } else if (order.startsWith("NAT")) {
        // nativeOrder() is resolved on the JVM running the conversion, so NATIVE output can differ
        // between machines.
        this.outputByteOrder = ByteOrder.nativeOrder();
      } else {
        // Unknown byte order format, abort the conversion!
        this.log.severe("Unknown byte order format '" + order
                                + "\". Please use one of \"BIG-ENDIAN\", \"LITTLE-ENDIAN\" or"
                                + " \"NATIVE\" instead.");
        // The exit happens before the info log below, so outputByteOrder is set whenever that line
        // runs.
        System.exit(64);
      }
      this.log.info("The miniSEED output will be in " + this.outputByteOrder.toString()
                            + " byte order.");
    } else {
      // The constructor set nativeOrder() as the default, so this never logs null.
      this.log.fine("Using the " + this.outputByteOrder.toString() + " byte order for"
                            + " writing.");
    }
    
    // Did the user specify a particular miniSEED record size?
    if ( this.outputRecordSizeOption.isMatched() ) {
      // Let's check the miniSEED record size:
      long size = Long.parseLong(this.outputRecordSizeOption.getValue());
      // Rounds up to the next power of two with exponent = ceil(log2(size)), for example 5000
      // gives 12.29, then 13, which yields 8192. A value that is not a number makes Long.parseLong
      // throw a NumberFormatException, which main ends with exit code 99.
      byte exponent = (byte) Math.round(Math.ceil(Math.log(size) / Math.log(2)));
      this.outputRecordSize = 1 << exponent; // Round record size up to the next higher
                                             // power of two.
      
      if ( size < 64 ) {
        this.log.severe("A MiniSEED record must be at least 64 bytes long.");
        System.exit(64);
      }
      
      if ( this.outputRecordSize <= 0 || size >= Integer.MAX_VALUE ) {
        this.log.severe("Cannot allocate memory for a MiniSEED record of this size."
                                + " Please use a smaller record size. A typical record size"
                                + " is 4096 bytes!");
        System.exit(64);
      }
      
      // The rounded value differs from the request only when the request was not already a power
      // of two; in that case the user is warned.
      if ( outputRecordSize != size ) {
        this.log.warning("The miniSEED record size must be a power of two. Increasing"
                                 + " record size to "
            + this.outputRecordSize
            + " bytes for all output!");
      } else {
        this.log.info("The miniSEED output will use "
            + this.outputRecordSize
            + " byte long records.");
      }
    } else {
      this.log.fine("Using " + this.outputRecordSize + " byte long miniSEED records for"
                        + " writing.");
    }
    
    // Did the user specify a particular output encoding format?
    if ( this.outputEncodingOption.isMatched() ) {
      // Let's check the miniSEED encoding format:
      String codec = this.outputEncodingOption.getValue().toUpperCase();
      // Unlike the byte order, encoding names must match exactly after upper-casing: "STEIM1" or
      // "FLOAT" are rejected.
      if ( codec.equals("STEIM-1") ) {
        this.outputEncoding = EncodingFormat.STEIM_1;
      } else if ( codec.equals("STEIM-2") ) {
        this.outputEncoding = EncodingFormat.STEIM_2;
      } else if ( codec.equals("INT-32") ) {
        this.outputEncoding = EncodingFormat.INT_32;
      } else if ( codec.equals("FLOAT-32") ) {
        // FLOAT-32 maps to IEEE_FLOAT and FLOAT-64 to IEEE_DOUBLE; the option names differ from
        // the enum names.
        this.outputEncoding = EncodingFormat.IEEE_FLOAT;
      } else if ( codec.equals("FLOAT-64") ) {
        this.outputEncoding = EncodingFormat.IEEE_DOUBLE;
      } else {
        // Unknown encoding format, abort the conversion!
        this.log.severe("Unknown encoding format '" + codec
            + "\". Please use one of \"STEIM-1\", \"STEIM-2\", \"INT-32\", \"FLOAT-32\""
                                + " or \"FLOAT-64\" instead.");
        // Exit code 64 matches the code main uses for command line errors.
        System.exit(64);
      }
      this.log.info("The miniSEED output will use " + this.outputEncoding.toString() + ".");
    } else {
      this.log.fine("Using " + this.outputEncoding.toString() + " encoding for writing.");
    }
  }
  
  /**
   * Create a new miniSEED trace writer given the data obtained from a Cube trace.
   * 
   * @see CubeToOther#getWriter(TraceInfo, TimeWindow)
   */
  @Override
  protected TraceWriter getWriter(TraceInfo traceInfo, TimeWindow requestWindow) {
    assert traceInfo != null : "Variable 'traceInfo' must not be 'null'!";
    assert requestWindow != null : "Variable 'requestWindow' must not be 'null'!";
    MiniseedTraceWriter outWriter =
        MiniseedTraceWriter.newFromCube(traceInfo, this.outputDir, this.forceOverwrite,
            requestWindow);
    
    if ( outWriter == null ) {
      // Unable to initialize the miniSEED writer!
      this.log.warning("Failed to initialize miniSEED trace writer for the time window "
                               + requestWindow.toString()
                               + "!");
    } else {
      // Initialize a new output writer:
      
      // Set the record size if we got one from the user (default is 4096).
      if (this.outputRecordSize > 0) {
        // With the constructor defaults the record size is 4096, so the writer gets an explicit
        // size even when no option was given.
        outWriter.setRecordSize(this.outputRecordSize);
      }
      
      // Set the byte order if we got a value from the user (default is NATIVE).
      if (this.outputByteOrder != null) {
        // The constructor default is nativeOrder(), so the null check only skips this call if the
        // field was cleared.
        outWriter.setByteOrder(this.outputByteOrder);
      }
      
      // Set the encoding format if we got one from the user (default is STEIM-1).
      if (this.outputEncoding != null) {
        outWriter.setEncoding(this.outputEncoding);
      }
      
      this.log.fine("Successfully initialized a new miniSEED trace writer.");
    }
    
    // A null writer is returned unchanged when newFromCube failed.
    return outWriter;
  }
  
  /**
   * Construct a new Cube to miniSEED format conversion program object.
   * 
   * @param cmdLineArgs the command line argument list obtained from the user
   */
  public CubeToMseed(String[] cmdLineArgs) {
    // All three defaults are set before registering options, because handleMseedFormatOptions logs
    // them when the options are absent.
    super(cmdLineArgs);
    
    // Set the default output byte order, record size and encoding:
    this.outputByteOrder = ByteOrder.nativeOrder();
    this.outputRecordSize = 4096;
    this.outputEncoding = EncodingFormat.STEIM_1;
    
    // Register additional command line options:
    this.cmdLineParser.registerOption(this.outputByteOrderOption);
    this.cmdLineParser.registerOption(this.outputRecordSizeOption);
    this.cmdLineParser.registerOption(this.outputEncodingOption);
    
    // Some class specific program documentation:
    this.cmdLineParser.setProgramName("cube2mseed");
    this.cmdLineParser.setProgramDescription("convert Cube data to miniSEED format");
    this.cmdLineParser.setProgramArguments("Cube-FILE|DIRECTORY ...");
  }
  
  /**
   * Instantaneous Cube to miniSEED converter program.
   * 
   * @param args command line parameters
   */
  public static void main(String[] args) {
    CubeToMseed cube2mseed = new CubeToMseed(args);
    try {
      // Initialize the program to be able to use the child class options:
      cube2mseed.handleCommonOptions();
      cube2mseed.handleGippToolOptions();
      cube2mseed.handleInputOptions();
      cube2mseed.parseEventFile();
      cube2mseed.handleCroppingOptions();
      cube2mseed.handleConversionOptions();
      cube2mseed.handleOutputOptions();
      // handleMseedFormatOptions runs last, before run(), because getWriter reads the byte order,
      // record size and encoding it sets.
      cube2mseed.handleMseedFormatOptions();
      
      // Let's convert the Cube data into miniSEED format:
      cube2mseed.run();
    } catch (CmdLineException e) {
      // Exit codes: 64 for command line errors, 65 for Cube integrity errors, 74 for I/O errors,
      // 70 for running out of memory, and 99 for anything else, including a non-numeric record
      // size.
      cube2mseed.logThrowable(e);
      System.exit(64);
    } catch (IntegrityException e) {
      cube2mseed.logThrowable(e);
      System.exit(65);
    } catch (IOException e) {
      cube2mseed.logThrowable(e);
      System.exit(74);
    } catch (OutOfMemoryError e) {
      // OutOfMemoryError is not an Exception, so it needs its own catch before the general one.
      cube2mseed.log.severe("Ran out of memory! Please reduce the amount of Cube input to process"
                                    + " or increase the JRE heap space.");
      System.exit(70);
    } catch (Exception e) {
      // Anything else that might've gone wrong...
      cube2mseed.logThrowable(e);
      System.exit(99);
    }
  }
}
