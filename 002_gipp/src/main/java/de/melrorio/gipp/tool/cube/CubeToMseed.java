package de.melrorio.gipp.tool.cube;

import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.seis.TraceWriter;
import de.melrorio.gipp.common.seis.cube.IntegrityException;
import de.melrorio.gipp.common.seis.cube.TraceInfo;
import de.melrorio.gipp.common.seis.miniseed.EncodingFormat;
import de.melrorio.gipp.common.seis.miniseed.MiniseedTraceWriter;
import de.melrorio.gipp.common.time.TimeWindow;
import de.melrorio.gipp.tool.GippToolsConfig;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * <p>Convert the Cube-format input into the MiniSEED form.</p>
 */
public class CubeToMseed
	extends CubeToOther
{


    /**
     * <p>The byte order which should be used to encode the final
     * MiniSEED (output) files. Default is the byte order of the
     * currently used platform (e.g. little endian on Intel PCs
     * and big endian on Sun SPARC machines).</p>
     *
     * @see #outputByteOrderOption
     */
    private ByteOrder outputByteOrder;

    /**
     * <p>Command line option specifying the MiniSEED output byte order
     * ({@code --byte-order}).</p>
     */
    private final CmdLineString outputByteOrderOption = new CmdLineString("byte-order",
	    "Set the byte order of the miniSEED output. Use the "
	    + "values BIG-ENDIAN or LITTLE-ENDIAN to use the respective "
	    + "byte order. The argument NATIVE automatically changes the "
	    + "byte order to the byte order of the currently used platform "
	    + "(e.g. little endian on Intel PCs and big endian on Sun SPARC "+
	    "machines).\nIf this option is not used the program will "
	    + "default to NATIVE format.",
	    new String[] {	"BIG-ENDIAN",
				"LITTLE-ENDIAN",
				"NATIVE" } );

    /**
     * <p>The size of each record, in bytes. The default is to use
     * records of length 4096 (4k) bytes. (Allowed values are powers
     * of 2, must be >= 64 and fit into an int.)</p>
     *
     * @see #outputRecordSizeOption
     */
    private int outputRecordSize;

    /**
     * <p>Command line option specifying the MiniSEED record size of all
     * output files ({@code --record-size}).</p>
     */
    private final CmdLineString outputRecordSizeOption = new CmdLineString("record-size",
	    "Set the record size of the miniSEED output. "
	    + "The record size is given in bytes and must be a power of two "
	    + "value (e.g. 512, 1024, 2048, ...)\nIf this option is not used "
	    + "the program will default to 4096 byte long records.");

    /**
     * <p>The data encoding to use for the final MiniSEED (output) files.
     * Default is to use the STEIM 1 compression scheme.</p>
     *
     * @see #outputEncodingOption
     */
    private EncodingFormat outputEncoding;

    /**
     * <p>Command line option specifying the MiniSEED encoding scheme
     * ({@code --encoding}).</p>
     */
    private final CmdLineString outputEncodingOption = new CmdLineString("encoding",
	    "Set the encoding scheme of the miniSEED output.\n"
	    + "The program will default to STEIM-1 encoding if this "
	    + "option is not used.",
	    new String[] {	"STEIM-1",
				"STEIM-2",
				"INT-32",
				"FLOAT-32",
				"FLOAT-64" } );


    /**
     * <p>Parse and handle any options of the command-line which
     * deal with the format of the miniSEED output.</p>
     *
     * @see #outputByteOrderOption
     * @see #outputRecordSizeOption
     * @see #outputEncodingOption
     */
    private void handleMseedFormatOptions() {

	// First determine the proper byte-order to use
	if (this.outputByteOrderOption.isMatched()) {
	    // The value is upper-cased and only its first three letters are compared, so "big",
	    // "Little-endian" and "native" are all accepted.
	    String order = this.outputByteOrderOption.getValue().toUpperCase();
	    if (order.startsWith("BIG")) {
		this.outputByteOrder = ByteOrder.BIG_ENDIAN;
	    } else if (order.startsWith("LIT")) {
		this.outputByteOrder = ByteOrder.LITTLE_ENDIAN;
	    } else if (order.startsWith("NAT")) {
		// NATIVE resolves to the byte order of the running JVM, the same value the constructor
		// uses as the default.
		this.outputByteOrder = ByteOrder.nativeOrder();
	    } else {
		log.severe(new StringBuilder("Unknown byte order format '")
			.append(order)
			.append("\". Please use one of ")
			.append("\"BIG-ENDIAN\", \"LITTLE-ENDIAN\" or \"NATIVE\" instead.")
			.toString());
		// Same exit status 64 that main uses for a CmdLineException. Nothing has been converted
		// yet.
		System.exit(64);
	    }
	    // outputByteOrder is non-null here, since every other branch has exited.
	    this.log.info(new StringBuilder("The miniSEED output will be in ")
		    .append(this.outputByteOrder.toString())
		    .append(" byte order.")
		    .toString());
	} else {
	    this.log.fine(new StringBuilder("Using the ")
		    .append(this.outputByteOrder.toString())
		    .append(" byte order for writing.")
		    .toString());
	}

	// Determine the record size to use
	if (outputRecordSizeOption.isMatched()) {
	    // A non-numeric value throws NumberFormatException. It is not caught here and ends in
	    // main's generic handler with status 99.
	    int size = Integer.parseInt(outputRecordSizeOption.getValue());
	    // Record size
	    // --> Must be: 2^n = x --> n*log(2) = log(x) --> n = log(x)/log(2)
	    byte exponent = (byte)Math.ceil( Math.log(size)/Math.log(2.0) );
	    this.outputRecordSize = 1<<exponent;

	    // Validate the requested record size
	    if (size<1<<6) {
		log.severe("A MiniSEED record must be at least 64 bytes long.");
		System.exit(64);
	    }
	    // Catches the negative result of 1<<31, which any request above 2^30 bytes produces.
	    if (outputRecordSize<=0) {
		log.severe("Cannot allocate memory for a MiniSEED record of this size. Please use a smaller record size. A typical record size is 4096 bytes!");
		System.exit(64);
	    }
	    // A size that is not a power of two is rounded up with a warning rather than rejected.
	    if (outputRecordSize!=size) {
		log.warning(new StringBuilder("The miniSEED record size must be a power of two. Increasing record size to ")
			.append(outputRecordSize)
			.append(" bytes for all output!")
			.toString());
	    } else {
		log.info(new StringBuilder("The miniSEED output will use ")
			.append(outputRecordSize)
			.append(" byte long records.")
			.toString());
	    }
	} else {
	    log.fine(new StringBuilder("Using ")
		    .append(outputRecordSize)
		    .append(" byte long miniSEED records for writing.")
		    .toString());
	}

	// Determine the encoding to use
	if (this.outputEncodingOption.isMatched()) {
	    // Unlike the byte order, the encoding must match a full name after upper-casing: "steim-2"
	    // is accepted, "STEIM2" is not.
	    String codec = this.outputEncodingOption.getValue().toUpperCase();
	    if (codec.equals("STEIM-1")) {
		this.outputEncoding = EncodingFormat.STEIM_1;
	    } else if (codec.equals("STEIM-2")) {
		this.outputEncoding = EncodingFormat.STEIM_2;
	    } else if (codec.equals("INT-32")) {
		this.outputEncoding = EncodingFormat.INT_32;
	    } else if (codec.equals("FLOAT-32")) {
		// FLOAT-32 and FLOAT-64 map to IEEE single and double precision.
		this.outputEncoding = EncodingFormat.IEEE_FLOAT;
	    } else if (codec.equals("FLOAT-64")) {
		this.outputEncoding = EncodingFormat.IEEE_DOUBLE;
	    } else {
		log.severe(new StringBuilder("Unknown encoding format '")
			.append(codec)
			.append("\". Please use one of ")
			.append("\"STEIM-1\", \"STEIM-2\", \"INT-32\", \"FLOAT-32\" or \"FLOAT-64\" instead.")
			.toString());
		System.exit(64);
	    }
	    this.log.info(new StringBuilder("The miniSEED output will use ")
		    .append(this.outputEncoding.toString())
		    .append(".")
		    .toString());
	} else {
	    log.fine(new StringBuilder("Using ")
		    .append(this.outputEncoding.toString())
		    .append(" encoding for writing.")
		    .toString());
	}

    }


    /**
     * <p>Get an MiniSEED trace writer for a time window from a Cube header.</p>
     * 
     * @param	traceInfo	The coordinates, channel structure and
     *				sample interval information are assumed to
     *				be the same for all samples to be written.
     * @param	requestWindow	The Cube file to process is not assumed to
     *				have the exactly same time range as
     *				requested by the user. Thus, the requested
     *				recoding time window must be stated.
     *
     * @return	A new MiniSEED trace writer, which allows to generate
     *		files written in the MiniSEED format from the
     *		actually read Cube input.
     *
     * @see #outputByteOrder
     * @see #outputRecordSize
     * @see #outputEncoding
     */
    @Override
    // This method overrides the one from CubeToOther!
    protected TraceWriter getWriter(	final TraceInfo		traceInfo,
					final TimeWindow	requestWindow) {
	// These checks only run when assertions are enabled with -ea.
	assert (traceInfo!=null) : "Variable 'traceInfo' must not be 'null'!";
	assert (requestWindow!=null) : "Variable 'requestWindow' must not be 'null'!";

	// If newFromCube returns null, the settings below are skipped and null is returned to the
	// caller.
	MiniseedTraceWriter outWriter = MiniseedTraceWriter.newFromCube(	traceInfo,
									this.outputDir,
									this.forceOverwrite,
									requestWindow);
	if (outWriter==null) {
	    log.warning(new StringBuilder("Failed to initialize miniSEED trace writer for the time window ")
		    .append(requestWindow.toString())
		    .append("!")
		    .toString());
	} else {
	    // With the constructor defaults and the exits in handleMseedFormatOptions, these three
	    // tests always pass. They only keep an unset value from reaching the writer.
	    if (outputRecordSize>0) {
		outWriter.setRecordSize(outputRecordSize);
	    }
	    if (this.outputByteOrder!=null) {
		outWriter.setByteOrder(this.outputByteOrder);
	    }
	    if (this.outputEncoding!=null) {
		outWriter.setEncoding(this.outputEncoding);
	    }
	    log.fine("Successfully initialized a new miniSEED trace writer.");
	}
	return outWriter;
    }


    /**
     * <p>Create a CUBE to MiniSEED converter from the information in
     * the command-line arguments.</p>
     *
     * @param	cmdLineArgs	The command-line arguments (and options)
     *				provided by the user which should be used for
     *				processing.
     *
     * @see #outputByteOrder
     * @see #outputRecordSize
     * @see #outputEncoding
     * @see #outputByteOrderOption
     * @see #outputRecordSizeOption
     * @see #outputEncodingOption
     */
    public CubeToMseed(final String[] cmdLineArgs) {
	// super() must come first. The defaults set below apply whenever the matching option is
	// absent: native byte order, 4096-byte records and STEIM-1.
	super(cmdLineArgs);

	// Set the default MiniSEED data/ file format
	this.outputByteOrder	= ByteOrder.nativeOrder();
	this.outputRecordSize	= 1<<12;					// 4096 byte
	this.outputEncoding	= EncodingFormat.STEIM_1;

	// Reconfigure (and extend) the program name and description.
	cmdLine.installOption(this.outputByteOrderOption);
	cmdLine.installOption(this.outputRecordSizeOption);
	cmdLine.installOption(this.outputEncodingOption);
	cmdLine.setProgramName("cube2mseed");
	cmdLine.setProgramDescription("convert Cube data to miniSEED format");
	cmdLine.setProgramArguments("Cube-FILE|DIRECTORY ...");
	cmdLine.setReleaseInfo(	GippToolsConfig.getPackageName(),
				GippToolsConfig.getPackageReleaseInfo(),
				"$Revision: 2038 $");
	cmdLine.setCopyrightInfo(GippToolsConfig.getCopyright());
	cmdLine.setLicenseInfo(GippToolsConfig.getLicenseText());
    }


    /**
     * <p>Convert all Cube files into the MiniSEED trace format. The used
     * byte order, record size and encoding are configurable via the
     * command-line options.</p>
     *
     * @param	args	The command-line arguments and option switches
     *			provided by the user.
     *
     * @see #outputByteOrder
     * @see #outputRecordSize
     * @see #outputEncoding
     */
    public static void main(final String[] args) {
	// First parse the commandline arguments
	final CubeToMseed cube2mseed = new CubeToMseed(args);

	// The miniSEED format options are handled last before run(), so writers created during run()
	// see the final record size, byte order and encoding.
	try {
	    // Assign some values to the most common program options
	    cube2mseed.handleCommonOptions();

	    // Assign and validate the input options: directories
	    // and/or files.
	    cube2mseed.handleInputOptions();

	    // Load any available event database to estimate event arrival
	    // time at the recording stations.
	    cube2mseed.parseEventFile();

	    // Handle all options that have to do with specifying a times
	    // and areas are interest. Cropping/aligning the data is part
	    // of this. <-- Recordings with non-overlapping time windows
	    //               yield different numbers of sample values.
	    cube2mseed.handleCroppingOptions();

	    // Treat raw integer values or records
	    // Calibration is also part of this.
	    cube2mseed.handleConversionOptions();

	    // Construct the output directory structure and file names
	    cube2mseed.handleOutputOptions();

	    // Handle any format-specific options of the command-line.
	    cube2mseed.handleMseedFormatOptions();

	    // So far so good. Let's run the conversion procedures ...
	    cube2mseed.run();
	} catch (CmdLineException e) {
	    // Display the linked exceptions only on debug level
	    cube2mseed.logThrowable(e);
	    // Each failure kind has its own exit status: 64 command line, 65 integrity, 74 I/O, 70
	    // memory, 99 anything else, including a non-numeric record size.
	    System.exit(64);
	} catch (IntegrityException e) {
	    // Display the linked exceptions only on debug level
	    cube2mseed.logThrowable(e);
	    System.exit(65);
	} catch (IOException e) {
	    // Display the linked exceptions only on debug level
	    cube2mseed.logThrowable(e);
	    System.exit(74);
	} catch (OutOfMemoryError e) {
	    // There was not  enough memory available to store all samples
	    // of all channels. There is no way of continuing!
	    cube2mseed.log.severe("Ran out of memory! Please reduce the amount of Cube input to process or increase the JRE heap space.");
	    // A fixed message is logged here instead of calling logThrowable.
	    System.exit(70);
	} catch (Exception e) {
	    // Display the linked exceptions only on debug level
	    cube2mseed.logThrowable(e);
	    System.exit(99);
	}

    }

}
