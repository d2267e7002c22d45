package de.melrorio.gipp.tool.miniseed;

import de.melrorio.gipp.common.cmdline.CmdLineBoolean;
import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineOption;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.file.GippFilenameFilter;
import de.melrorio.gipp.common.file.RegexFilenameFilter;
import de.melrorio.gipp.common.file.SortByExtension;
import de.melrorio.gipp.common.file.SortedFileSet;
import de.melrorio.gipp.common.seis.miniseed.ArithmeticOverflowException;
import de.melrorio.gipp.common.seis.miniseed.IntegrityException;
import de.melrorio.gipp.common.seis.miniseed.MiniseedException;
import de.melrorio.gipp.common.seis.miniseed.Record;
import de.melrorio.gipp.common.string.StringUtils;
import de.melrorio.gipp.common.time.Stopwatch;
import de.melrorio.gipp.tool.GippToolsApplication;
import de.melrorio.gipp.tool.GippToolsCommonOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A simple command line application that converts miniSEED data to the PDAS
 * format.
 */
public class MseedToPdas extends GippToolsApplication {

	private File outputDir;
	private final CmdLineString outputDirOption = GippToolsCommonOptions.newOutputDirectoryOption();
	private boolean forceOverwrite;
	private final CmdLineBoolean forceOverwriteOption = GippToolsCommonOptions.newForceOverwriteOption();
	private boolean forceConcatenate;
	private final CmdLineBoolean forceConcatenateOption = new CmdLineBoolean("force-concat",
			"Concatenate the PDAS output creating as few new files as possible. "
			+ "This means that a new PDAS output file is only started when "
			+ "there is a (data) discontinuity in the miniSEED input. Without "
			+ "discontinuity the converted data is simply appended to the"
			+ "PDAS file\nBy default however, a new PDAS output file is "
			+ "created for every single miniSEED input file.");
	private RegexFilenameFilter inputFilter;
	private final CmdLineString inputFilterOption = GippToolsCommonOptions.newMiniseedInputFilterOption();

	
	/**
	 * Maps the channel ID to a PDAS channel name by substring tests in a fixed order, and the
	 * first match wins. For example "HHZ" gives "P1" and "HHN" gives "P2".
	 */
	private static String getPdasChannel(Record record) {
		assert record != null : "Argument 'record' must not be null.";
		
		// Lowercase "p" and "s" codes are tested before the "1C" codes and the component letters.
		// An ID containing both "p1" and "Z" therefore gives "P2", not "P1".
		if (record.getChannelId().contains("p0")) return "P1";
		if (record.getChannelId().contains("p1")) return "P2";
		if (record.getChannelId().contains("p2")) return "P3";
		if (record.getChannelId().contains("p3")) return "P4";
		if (record.getChannelId().contains("p4")) return "P5";
		if (record.getChannelId().contains("p5")) return "P6";
		
		if (record.getChannelId().contains("s1")) return "S1";
		if (record.getChannelId().contains("s2")) return "S2";
		if (record.getChannelId().contains("s3")) return "S3";
		if (record.getChannelId().contains("s4")) return "S4";
		if (record.getChannelId().contains("s5")) return "S5";
		if (record.getChannelId().contains("s6")) return "S6";
		
		if (record.getChannelId().contains("1C1")) return "P1";
		if (record.getChannelId().contains("1C2")) return "P2";
		if (record.getChannelId().contains("1C3")) return "P3";
		if (record.getChannelId().contains("1C4")) return "P4";
		if (record.getChannelId().contains("1C5")) return "P5";
		if (record.getChannelId().contains("1C6")) return "P6";
		
		// These letter tests come last because a single capital letter matches far more IDs than
		// the longer codes above.
		if (record.getChannelId().contains("Z")) return "P1"; // component letters Z, N and E
		if (record.getChannelId().contains("N")) return "P2";
		if (record.getChannelId().contains("E")) return "P3";

		// this is the default, when not other PDAS channels match
		return "P0";
	}
	
	
	/**
	 * Derives a serial of at most three digits for the DATASET header and the file name. 999 is
	 * returned when no rule applies.
	 */
	private static int getPdasSerial(Record record) {
		assert record != null : "Argument 'record' must not be null.";
		
		// "e3416" gives 416 and "r6215" gives 215 + 500 = 715. "e5215" lies in neither range and
		// gives 999.
		if (record.getStationId().matches("^[er]\\d\\d\\d\\d$")) { // station names like e3416 or r5215
			int serial = Integer.parseInt(record.getStationId().substring(1));
			if (serial >= 3000 && serial <= 3999) return serial % 1000;
			if (serial >= 6000 && serial <= 6999) return (serial % 1000) + 500;
			else return 999;
		}
		
		else if (record.getStationId().matches("^c\\d\\d\\d\\d$")) { // station names like c0001 ... c9999
			// "c1234" keeps only the last three digits, giving 234.
			return Integer.parseInt(record.getStationId().substring(1)) % 1000;
		}
		
		else if (record.getStationId().matches("^\\d+$")) { // purely numerical station names
			// "12345" gives 345, and "7" gives 7.
			return Integer.parseInt(record.getStationId()) % 1000;
		}

		else return 999;
	}
	
	
	/**
	 * Minutes since midnight halved, so two-minute steps fit three digits. 10:35 gives (600 + 35)
	 * / 2 = 317, and 23:59 gives 719.
	 */
	private static int getPdasTimeOfDay(Record record) {
		return (record.getStartTime().getHour() * 60 + record.getStartTime().getMinute()) / 2;
	}
	
	
	/**
	 * Writes the PDAS text header with CRLF line ends, ending with the DATA line. Binary samples
	 * must follow directly after it.
	 */
	private static void writePdasHeader(OutputStream outStream, Record record) {
		// The PrintStream is left unclosed so that outStream stays open for the sample data.
		PrintStream prtStream = new PrintStream(outStream);

		// With channel P1, serial 416, time 317 and day of year 45 this gives "DATASET
		// P1416317045".
		prtStream.print("DATASET "
				+ getPdasChannel(record)
				+ StringUtils.THREE_DIGITS.format(getPdasSerial(record))
				+ StringUtils.THREE_DIGITS.format(getPdasTimeOfDay(record))
				+ StringUtils.THREE_DIGITS.format(record.getStartTime().getDayOfYear())
				+ "\r\n"); // channel, serial, time of day and day of year of the record start

		prtStream.print("FILE_TYPE LONG\r\n");

		prtStream.print("VERSION next\r\n");

		prtStream.print("SIGNAL " + record.getChannelId() + "\r\n");

		prtStream.print("DATE "
				+ StringUtils.TWO_DIGITS.format(record.getStartTime().getMonth())
				+ "-"
				+ StringUtils.TWO_DIGITS.format(record.getStartTime().getDay())
				+ "-"
				+ StringUtils.TWO_DIGITS.format(record.getStartTime().getYear() % 100)
				+ "\r\n"); // fragment date in MM-DD-YY format

		// Nanoseconds divided by 10^6 give whole milliseconds, written twice. 12:05:09 plus
		// 7500000 ns gives "TIME 12:05:09.007  (007)".
		prtStream.print("TIME "
				+ StringUtils.TWO_DIGITS.format(record.getStartTime().getHour())
				+ ":"
				+ StringUtils.TWO_DIGITS.format(record.getStartTime().getMinute())
				+ ":"
				+ StringUtils.TWO_DIGITS.format(record.getStartTime().getSecond())
				+ "."
				+ StringUtils.THREE_DIGITS.format(record.getStartTime().getNanoSecond() / 1000000L)
				+ "  ("
				+ StringUtils.THREE_DIGITS.format(record.getStartTime().getNanoSecond() / 1000000L)
				+ ")\r\n"); // start time as hh:mm:ss.mmm  (mmm)

		prtStream.print("INTERVAL " + record.getSamplePeriod() + "\r\n");
		
		prtStream.print("VERT_UNITS Counts\r\n"); // data not calibrated
		prtStream.print("HORZ_UNITS Sec\r\n"); // sample period in seconds
		prtStream.print("COMMENT MINISEED "
				+ record.getNetworkId()
				+ ", " + record.getLocationId()
				+ ", " + record.getStationId()
				+ ", " + record.getChannelId()
				+ "\r\n");
		prtStream.print("DATA\r\n");
	}
	
	
	/**
	 * Each sample becomes four bytes, so a record of n samples adds exactly 4 * n bytes after its
	 * header.
	 */
	private static void writePdasData(OutputStream outStream, Record record) throws IOException {
		// loop through the samples and write them as 32 bit values
		// using a convertion of byte order and with a rounding to integer 
		for (double sample : record.sampleArray()) {
			// Out-of-range values are rejected before the cast. The cast from the long returned by
			// Math.round would silently keep only the low 32 bits. A NaN sample fails both tests
			// and Math.round turns it into 0.
			if (sample > 2147483647.0 || sample < -2147483648.0)
				throw new ArithmeticOverflowException("The sample value '" + sample + "' is "
						+ "to large to be represented by a 32 bit integer. Cannot encode data!");
			int value = (int) Math.round(sample);
			// 258 is written as 02 01 00 00, and -1 as ff ff ff ff.
			outStream.write((value >>> 0) & 0xff); // write the least significant byte first (little endian)
			outStream.write((value >>> 8) & 0xff);
			outStream.write((value >>> 16) & 0xff);
			outStream.write((value >>> 24) & 0xff); // ... and the most significant one last
		}
	}
	
	
	/**
	 * Builds the same fields as the DATASET line, for example "p1416317" with extension "045". The
	 * channel name is lowercased in the file name.
	 */
	private File pdasFilename(Record record) {
		final String basename = getPdasChannel(record).toLowerCase()
				+ StringUtils.THREE_DIGITS.format(getPdasSerial(record))
				+ StringUtils.THREE_DIGITS.format(getPdasTimeOfDay(record));
		final String extension = StringUtils.THREE_DIGITS.format(record.getStartTime().getDayOfYear());
		return getOutputFile(outputDir,basename, extension, forceOverwrite);
	}
	
	
	/**
	 * This must run before handleFileArguments, which hands inputFilter to the SortedFileSet.
	 */
	private void handleInputOptions() {
		// check if mutually exclusive input options were chosen
		if (cmdLineParser.getArgumentList().size() == 0 && inputFilterOption.isMatched())
			throw new CmdLineException("Cannot apply the '--include-pattern' "
					+ "option when reading from standard input! Please give at "
					+ "least one miniSEED file or directory as argument to read "
					+ "from or drop the '--include-pattern' option altogether.");

		// is there a filename filter to apply?
		if (inputFilterOption.isMatched()) {
			inputFilter = new RegexFilenameFilter();
			for (String pattern : inputFilterOption.getValues()) {
				// "GIPP" in any letter case selects the predefined filter. Every other value is a
				// glob, and all patterns given add to one filter.
				if (pattern.equalsIgnoreCase("GIPP")) {
					GippFilenameFilter.addMseedFilenameFilter(inputFilter);
					log.info("Processing files with a filename matched by the "
							+ "predefined \"GIPP miniSEED filename\" pattern.");
				} else {
					inputFilter.addGlobbing(pattern);
					log.info("Processing files with a filename that matches the "
							+ "\"" + pattern + "\" pattern.");
				}
			}
		} else {
			inputFilter = null;
			log.fine("No (include) filename pattern is applied.");
		}
	}
	
	
	/**
	 * Overwrite and concatenate only affect output files. Without an output directory all data
	 * goes to one standard output stream, so both options are refused there.
	 */
	private void handleOutputOptions() {
		if (!outputDirOption.isMatched()) {
			if (forceOverwriteOption.isMatched())
				throw new CmdLineException("The '--force-overwrite' option is "
						+ "only allowed in conjunction with the "
						+ "'--output-dir=DIR' option.");
			if (forceConcatenateOption.isMatched())
				throw new CmdLineException("The '--force-concat' option is only "
						+ "allowed in conjunction with the '--output-dir=DIR' "
						+ "option.");
		}

		if (forceOverwriteOption.isMatched()) {
			forceOverwrite = true;
			log.info("Already existing PDAS files will be overwritten!");
		} else {
			forceOverwrite = false;
			log.fine("Already existing PDAS files will NOT be overwritten.");
		}

		if (forceConcatenateOption.isMatched()) {
			forceConcatenate = true;
			log.info("Concatenate the PDAS output in as few files as possible.");
		} else {
			forceConcatenate = false;
			log.fine("Create a new PDAS output file for every miniSEED input file.");
		}

		if (outputDirOption.isMatched()) {
			outputDir = new File(outputDirOption.getValue());
			// Only an existing writable directory is accepted. No directory is created.
			if (outputDir.isDirectory() && outputDir.canWrite()) {
				log.info("All PDAS files will be created in the \""
						+ outputDir.getPath() + "\" directory.");
			} else {
				outputDir = null;
				throw new CmdLineException("Cannot write PDAS files to \"" +
						outputDirOption.getValue() + "\". Does this directory "
						+ "exist and if yes, is it writable?");
			}
		} else {
			outputDir = null;
			log.fine("All PDAS data will be written to \"standard output\" (console).");
		}
	}
	
	
	/**
	 * With no arguments, only the standard input token is listed. Arguments that do not exist are
	 * logged and skipped, and an empty set is returned rather than an error.
	 */
	private SortedFileSet handleFileArguments() {
		// prepare the list of miniSEED files to work on
		final SortedFileSet inputList = new SortedFileSet(new SortByExtension(), inputFilter);
		// was a data file an explicitly given?
		if (cmdLineParser.getArgumentList().size() == 0) {
			log.info("Reading miniSEED data from \"standard input\".");
			inputList.add(SortedFileSet.STANDARD_INPUT_TOKEN);
		} else { // try to generate a sorted list of input files
			log.info("Building list of input files..");
			for (String name : cmdLineParser.getArgumentList()) {
				File file = new File(name);
				if (file.exists()) {
					inputList.add(file);
				} else {
					log.warning("File or directory '" + name
							+ "' given at the command line does not exist! "
							+ "Maybe a typing error?");
				}
			}
		}
		if (inputList.size() == 0) {
			log.severe("No suitable input files found.");
		} else {
			log.info("Found " + inputList.size() + " file(s) to process.");
		}

		return inputList;
	}
	
	
	/**
	 * Converts every input in sorted order. A header is written only at a discontinuity;
	 * continuous records just append samples. In directory mode each discontinuity also starts a
	 * new file, while on standard output all sections share one stream.
	 */
	@Override
	protected void run() throws IOException {
		Stopwatch totalRunTime = new Stopwatch();
		long totalSampleCount = 0;
		long totalRecordCount = 0;
		InputStream inStream = null;
		OutputStream outStream = null;
		Record current = new Record();
		Record previous = null;
		
		SortedFileSet inputList = handleFileArguments();
		
		// process all available miniSEED data
		for (File inFile : inputList) {
			try {
				// check if we are reading from standard input or from a miniSEED file
				if (inFile.equals(SortedFileSet.STANDARD_INPUT_TOKEN)) {
					inStream = System.in;
				} else {
					if (!inFile.canRead()) {
						log.warning("File '" + inFile.getName() + "' is not "
								+ "readable! File permissions?");
						continue;
					}
					if (inFile.length() ==0) {
						log.warning("File '" + inFile.getName() + "' is zero bytes long!");
						continue;
					}
					inStream = new BufferedInputStream(new FileInputStream(inFile));
				}
				// Without force-concat, continuity is never checked across file boundaries, so
				// each input file starts its own PDAS section.
				if (!forceConcatenate) previous = null; // starting is always considered a data gap
				// read one miniSEED record after another from the input file
				while (current.read(inStream) != -1) {
					log.fine("Processing record \"" + current + "\".");
					if (!Record.isContinuous(previous, current)) {
						// start a new PDAS file either right now
						// or at termination of any current PDAS file ....
						if (outputDir != null) {
							// we have here a new PDAS file to start but must close any the current PDAS file first
							File outFile = pdasFilename(current);
							// The name comes from the new record, and the previous file, if any,
							// is closed before the new one is opened.
							FileUtils.flushClose(outStream);
							// open a new file for writing the PDAS version of this miniSEED record
							log.info("Creating a new PDAS file \"" + outFile.getPath() + "\".");
							outStream = new BufferedOutputStream(new FileOutputStream(outFile));
						} else if (outStream == null) {
							// we have to start writing to std-out now
							outStream = new BufferedOutputStream(System.out); // opens standard output
						} // ... otherwise ! we continue to write to the currently open PDAS file
						// write header of this PDAS records
						log.fine("Writing header of record \"" + current + "\".");
						writePdasHeader(outStream, current);
						// and write the data of this miniSEED record
						log.fine("Writing  data  of record \"" + current + "\".");
						writePdasData(outStream, current);
					} else {
						// write the data of this miniSEED record
						log.fine("Writing  data  of record \"" + current + "\".");
						writePdasData(outStream, current);
					}
					// Counts include only records whose samples were written.
					++totalRecordCount;
					totalSampleCount += current.getSampleCount();
					// A new Record is needed for the next read. Reading into the same object would
					// also overwrite previous and make the continuity check compare a record with
					// itself.
					previous = current;
					current = new Record();
				}
			} catch (MiniseedException e) {
				// Partial output is flushed and the output stream stays open. The loop goes on
				// with the next file, which may keep appending to the same PDAS file.
				if (outStream != null) outStream.flush();
				log.severe("Could not read a miniSEED record from file '" +
						inFile.getAbsolutePath() + "'!\n  " + e.getMessage());
				log.warning("Converted PDAS output for this miniSEED file is probably incomplete!");
				// continue with next file
			} catch (FileNotFoundException e) {
				if (outStream != null) outStream.flush();
				log.severe("File '" + inFile.getPath() + "' has disappeared from "
						+ "the filesystem!");
				// continue with next file
			} catch (IOException e) {
				if (outStream != null) outStream.flush();
				log.severe("Filesystem input/output error while reading miniSEED " +
						"record from file '" + inFile.getAbsolutePath() + "'!\n  " +
						e.getMessage());
				log.warning("Converted PDAS output for this miniSEED file is probably incomplete!");
				// continue with next file
			} finally {
				// Runs on every path, including continue, so each opened input is closed before
				// the next file.
				FileUtils.flushClose(inStream);
			}
		}
		// The last PDAS file, or standard output, is closed only after all inputs are done.
		FileUtils.flushClose(outStream);
		
		log.info("Converted " + totalRecordCount + " records containing "
				+ totalSampleCount + " samples.");
		log.info("Finished in " + totalRunTime);
	}
	
	
	public MseedToPdas(String[] cmdLineArgs) {
		super(cmdLineArgs);
		this.outputDir = null;
		this.forceOverwrite = false;
		this.forceConcatenate = false;
		this.inputFilter = null;

		cmdLineParser.registerOption(outputDirOption);
		cmdLineParser.registerOption(forceOverwriteOption);
		cmdLineParser.registerOption(forceConcatenateOption);
		// The include pattern may be given any number of times, which is why handleInputOptions
		// loops over all its values.
		cmdLineParser.registerOption(inputFilterOption).set(CmdLineOption.Occurrence.ZERO_OR_MORE);

		cmdLineParser.setProgramName("mseed2pdas");
		cmdLineParser.setProgramDescription("convert miniSEED input to PDAS format");
		cmdLineParser.setProgramArguments("[miniSEED-FILE|DIRECTORY]...");
	}

	public static void main(String[] args) {
		MseedToPdas mseed2pdas = new MseedToPdas(args);
		// The options are checked before run, so a bad command line exits before any output file
		// is created. The exit codes follow the BSD sysexits numbering, and 99 covers any other
		// exception.
		try {
			mseed2pdas.handleCommonOptions();
			mseed2pdas.handleGippToolOptions();
			mseed2pdas.handleInputOptions();
			mseed2pdas.handleOutputOptions();

			mseed2pdas.run(); // this one throws

		} catch (CmdLineException e) {
			mseed2pdas.logThrowable(e);
			// command line was invalid: usage error
			System.exit(64);
		} catch (IntegrityException e) {
			mseed2pdas.logThrowable(e);
			// the input data format was invalid: data format error
			System.exit(65);
		} catch (IOException e) {
			mseed2pdas.logThrowable(e);
			// and IO error occurred: temporary failure
			System.exit(74);
		} catch (OutOfMemoryError e) {
			mseed2pdas.log.severe("Ran out of memory! Please reduce the amount of "
					+ "miniSEED input to process or increase the JRE heap space.");
			// java heap space too small: software error
			System.exit(70);
		} catch (Exception e) {
			mseed2pdas.logThrowable(e);
			System.exit(99);
		}
	}

}
