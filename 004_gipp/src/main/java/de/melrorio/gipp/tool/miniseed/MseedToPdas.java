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
import de.melrorio.gipp.common.regex.RegexUtils;
import de.melrorio.gipp.common.seis.miniseed.ArithmeticOverflowException;
import de.melrorio.gipp.common.seis.miniseed.EncodingFormat;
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
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Convert one or multiple miniSEED files to PDAS format.
 */
@SuppressWarnings("CallToPrintStackTrace")
public class MseedToPdas extends GippToolsApplication {

	private final CmdLineString outputDirOption = GippToolsCommonOptions.newOutputDirectoryOption();
	private final CmdLineBoolean forceOverwriteOption = GippToolsCommonOptions.newForceOverwriteOption();
	private final CmdLineBoolean forceConcatenateOption = new CmdLineBoolean(
	   "force-concat",
	   "Concatenate the PDAS output creating as few new files as possible. This means that a new PDAS " +
			"output file is only started when there is a (data) discontinuity in the miniSEED input. " +
			"Without discontinuity the converted data is simply appended to the PDAS file" +
			"\nBy default however, a new PDAS output file is created for every single miniSEED input file.");

	private final CmdLineString inputFilterOption = GippToolsCommonOptions.newMiniseedInputFilterOption();
	private final CmdLineString selectStationOption = GippToolsCommonOptions.newSelectStationOption();
	private final CmdLineString selectChannelOption = GippToolsCommonOptions.newSelectChannelOption();

	private final List<Pattern> selectedChannels;
	private final List<Pattern> selectedStations;

	private File outputDir = null;
	private boolean forceOverwrite = false;
	private boolean forceConcatenate = false;
	private RegexFilenameFilter inputFilter = null;



	public MseedToPdas(final String[] cmdLineArgs) {

		super(cmdLineArgs);

		this.selectedStations = new ArrayList<Pattern>();
		this.selectedChannels = new ArrayList<Pattern>();

		this.cmdLineParser.registerOption(this.inputFilterOption).set(CmdLineOption.Occurrence.ZERO_OR_MORE);
		this.cmdLineParser.registerOption(this.selectStationOption).set(CmdLineOption.Occurrence.ZERO_OR_MORE);
		this.cmdLineParser.registerOption(this.selectChannelOption).set(CmdLineOption.Occurrence.ZERO_OR_MORE);
		this.cmdLineParser.registerOption(this.outputDirOption);
		this.cmdLineParser.registerOption(this.forceOverwriteOption);
		this.cmdLineParser.registerOption(this.forceConcatenateOption);

		this.cmdLineParser.setProgramName("mseed2pdas");
		this.cmdLineParser.setProgramDescription("convert miniSEED input to PDAS format");
		this.cmdLineParser.setProgramArguments("[miniSEED-FILE|DIRECTORY]...");
	}


	/**
	 * Return the PDAS channel id (P1-P6, S1-S6) for the given miniSEED record.
	 * @param record miniSEED record
	 * @return P1-P6 for P wave channels 1 to 6, S1-S6 for S wave channels 1 to 6, or P0 if no match is found
	 */
	private static String getPdasChannel(final Record record) {

		assert(record != null) : "Argument 'record' must not be null.";

		// Guess the channel from the channel id!
		if (record.getChannelId().contains("p0")) {
			return "P1";

		} else if (record.getChannelId().contains("p1")) {
			return "P2";

		} else if (record.getChannelId().contains("p2")) {
			return "P3";

		} else if (record.getChannelId().contains("p3")) {
			return "P4";

		} else if (record.getChannelId().contains("p4")) {
			return "P5";

		} else if (record.getChannelId().contains("p5")) {
			return "P6";

		} else if (record.getChannelId().contains("s1")) {
			return "S1";

		} else if (record.getChannelId().contains("s2")) {
			return "S2";

		} else if (record.getChannelId().contains("s3")) {
			return "S3";

		} else if (record.getChannelId().contains("s4")) {
			return "S4";

		} else if (record.getChannelId().contains("s5")) {
			return "S5";

		} else if (record.getChannelId().contains("s6")) {
			return "S6";

		} else if (record.getChannelId().contains("1C1")) {
			return "P1";

		} else if (record.getChannelId().contains("1C2")) {
			return "P2";

		} else if (record.getChannelId().contains("1C3")) {
			return "P3";

		} else if (record.getChannelId().contains("1C4")) {
			return "P4";

		} else if (record.getChannelId().contains("1C5")) {
			return "P5";

		} else if (record.getChannelId().contains("1C6")) {
			return "P6";

		} else if (record.getChannelId().contains("Z")) {
			return "P1";

		} else if (record.getChannelId().contains("N")) {
			return "P2";

		} else if (record.getChannelId().contains("E")) {
			return "P3";

		} else {
			return "P0";
		}
	} // end getPdasChannel()

	/**
	 * Get the serial number of the given record.
	 * The serial number is used to create a valid PDAS filename.
	 *
	 * If the serial number cannot be derived from the station id,
	 * the special serial number 999 is used.
	 *
	 * @param record miniSEED record; must not be null
	 * @return PDAS serial number in the range 0 .. 999
	 */
	private static int getPdasSerial(final Record record) {

		assert (record != null) : "Argument 'record' must not be null.";

		// The pattern requires exactly four digits, so parseInt cannot fail here. Examples: e3042
		// gives 42, r6123 gives 623, and e5000 falls outside both ranges and gives 999.
		if (record.getStationId().matches("^[er]\\d\\d\\d\\d$")) {
			int serial = Integer.parseInt(record.getStationId().substring(1));

			if (serial >= 3000 && serial <= 3999) {
				return (serial % 1000);
			}
			if (serial >= 6000 && serial <= 6499) {
				return (serial % 1000) + 500;
			}
			return 999;

		} else if (record.getStationId().matches("^c\\d\\d\\d\\d$")) {
			// Keeps the last three digits, e.g. c1234 gives 234.
			return Integer.parseInt(record.getStationId().substring(1)) % 1000;

		} else if (record.getStationId().matches("^\\d+$")) {
			return Integer.parseInt(record.getStationId()) % 1000;

		} else {
			return 999;
		}
	}

	/**
	 * Get the two-minute time slot the record's start time belongs to.
	 *
	 * The PDAS time of day is encoded in three digits.
	 * The day is split into 24*60/2 = 720 two-minute slots, labeled 0 .. 719.
	 * 
	 * @param record miniSEED record
	 * @return two-minute slot, as described above
	 */
	private static int getPdasTimeOfDay(final Record record) {
		// Minutes since midnight halved. For example, 13:45 gives (13*60+45)/2 = 412, and 23:59
		// gives 719, the last slot.
		return ((record.getStartTime().getHour() * 60) + record.getStartTime().getMinute()) / 2;
	}

	/**
	 * Write a PDAS compatible header to the given output stream.
	 *
	 * @param outStream the record's PDAS header and data is written to; must not be null
	 * @param record the miniSEED data record along for which a fitting header is generated; must not be null
	 */
	private static void writePdasHeader(final OutputStream outStream, final Record record) {

		// The PrintStream is deliberately not closed, because closing it would also close
		// outStream. That stream is still needed for the samples and for later records.
		final PrintStream prtStream = new PrintStream(outStream);

		// The fields are channel, serial, two-minute slot and day of year. These are the same
		// fields pdasFilename uses, so the header and the file name agree.
		prtStream.print("DATASET " + getPdasChannel(record)
				+ StringUtils.THREE_DIGITS.format(getPdasSerial(record))
				+ StringUtils.THREE_DIGITS.format(getPdasTimeOfDay(record))
				+ StringUtils.THREE_DIGITS.format(record.getStartTime().getDayOfYear()) + "\r\n");

		// Every header line ends in CRLF, whatever the platform.
		prtStream.print("FILE_TYPE LONG\r\n");
		prtStream.print("VERSION next\r\n");
		prtStream.print("SIGNAL " + record.getChannelId() + "\r\n");
		// Two-digit year, e.g. 2023 is written as 23; the order is month-day-year.
		prtStream.print("DATE " + StringUtils.TWO_DIGITS.format(record.getStartTime().getMonth())
				+ "-" + StringUtils.TWO_DIGITS.format(record.getStartTime().getDay())
				+ "-" + StringUtils.TWO_DIGITS.format(record.getStartTime().getYear() % 100) + "\r\n");

		prtStream.print("TIME " + StringUtils.TWO_DIGITS.format(record.getStartTime().getHour())
				+ ":" + StringUtils.TWO_DIGITS.format(record.getStartTime().getMinute())
				+ ":" + StringUtils.TWO_DIGITS.format(record.getStartTime().getSecond())
				+ "." + StringUtils.THREE_DIGITS.format(record.getStartTime().getNanoSecond() / 1000000)
				+ "  (" + StringUtils.THREE_DIGITS.format(record.getStartTime().getNanoSecond() / 1000000) + ")\r\n");

		prtStream.print("INTERVAL " + record.getSamplePeriod() + "\r\n");
		prtStream.print("VERT_UNITS Counts\r\n");
		prtStream.print("HORZ_UNITS Sec\r\n");
		prtStream.print("COMMENT MINISEED " + record.getNetworkId()
				+ ", " + record.getLocationId() + ", "
				+ record.getStationId() + ", " + record.getChannelId() + "\r\n");

		prtStream.print("DATA\r\n");
	}

	/**
	 * Converts and write miniSEED data samples belonging to a given record to a PDAS compatible output.
	 * @param outStream the converted record's PDAS header and data is written to; must not be null
	 * @param record the original miniSEED input data record, the data and header is taken from; must not be null
	 * @throws IOException if an I/O error occurs
	 */
	private static void writePdasData(final OutputStream outStream, final Record record)
			throws IOException {

		int value;
		for (double sample : record.getSampleData()) {
			// The range check runs before rounding, so the cast to int below cannot wrap. A value
			// such as 2147483647.4 passes and rounds to Integer.MAX_VALUE. NaN fails both
			// comparisons, and Math.round turns it into 0.
			if ((sample > Integer.MAX_VALUE) || (sample < Integer.MIN_VALUE)) {
				throw new ArithmeticOverflowException("The sample value '"
						+ sample + "' is to large to be represented by a 32 bit integer. Cannot encode data!");
			}

			value = (int)Math.round(sample);
			// Each sample is written as 32-bit little-endian. For example, 0x12345678 becomes the
			// bytes 78 56 34 12, and -1 becomes ff ff ff ff.
			outStream.write(value & 0xff);
			outStream.write((value >>> 8) & 0xff);
			outStream.write((value >>> 16) & 0xff);
			outStream.write((value >>> 24) & 0xff);
		}
	}



	public static void main(final String[] args) {

		// The order matters: the options fill inputFilter, the selection lists and outputDir, and
		// run() reads all of them.
		final MseedToPdas mseed2pdas = new MseedToPdas(args);
		try {
			mseed2pdas.handleCommonOptions();
			mseed2pdas.handleGippToolOptions();
			mseed2pdas.handleInputOptions();
			mseed2pdas.handleSelectionOptions();
			mseed2pdas.handleOutputOptions();
			mseed2pdas.run();

		} catch (CmdLineException e) {
			mseed2pdas.logThrowable(e);
			// Exit codes follow the sysexits convention: 64 usage, 65 data error, 74 I/O error, 70
			// internal error.
			System.exit(64);
		} catch (IntegrityException e) {
			mseed2pdas.logThrowable(e);
			System.exit(65);
		} catch (IOException e) {
			mseed2pdas.logThrowable(e);
			System.exit(74);
		} catch (OutOfMemoryError e) {
			mseed2pdas.log.severe("Ran out of memory! Please reduce the amount of miniSEED input to process" +
					" or increase the JRE heap space.");
			System.exit(70);
		} catch (Exception e) {
			mseed2pdas.logThrowable(e);
			System.exit(99);
		}
	} // end main()

	/**
	 * Create a filename for the PDAS data based on properties of the miniSEED record.
	 *
	 * Additionally, checks the filename's validity and returns an appropriate File handler.
	 *
	 * @param record the miniSEED record the filename should be derived from; must not be null
	 * @return File handler for the filename that would fit the record; never null
	 */
	private File pdasFilename(final Record record) {

		// The channel is lowercased for the file name, while the DATASET header line keeps it
		// uppercase. The extension is the day of year.
		final String basename = getPdasChannel(record).toLowerCase()
				+ StringUtils.THREE_DIGITS.format(getPdasSerial(record))
				+ StringUtils.THREE_DIGITS.format(getPdasTimeOfDay(record));
		final String extension = StringUtils.THREE_DIGITS.format(record.getStartTime().getDayOfYear());

		// Can we create files in the given output path?
		return getOutputFile(this.outputDir, basename, extension, this.forceOverwrite);
	}

	/**
	 * Handle the command line options given by the user.
	 * @throws de.melrorio.gipp.common.cmdline.CmdLineException if the user did not provide a sane command line
	 */
	private void handleInputOptions() {

		// Standard input has no file name, so an include pattern has nothing to match against.
		if (this.cmdLineParser.getArgumentList().isEmpty() && this.inputFilterOption.isMatched()) {
			throw new CmdLineException("Cannot apply the '--include-pattern' option when reading from standard input! " +
					"Please give at least one miniSEED file or directory as argument to read from or " +
					"drop the '--include-pattern' option altogether.");
		}

		if (this.inputFilterOption.isMatched()) {
			this.inputFilter = new RegexFilenameFilter();

			for (String pattern : this.inputFilterOption.getValues()) {
				// The keyword GIPP, in any case, selects the predefined filename filter instead of
				// being treated as a glob.
				if (pattern.equalsIgnoreCase("GIPP")) {
					GippFilenameFilter.addMseedFilenameFilter(this.inputFilter);
					this.log.info("Processing files with a filename matched by the predefined " +
							"\"GIPP miniSEED filename\" pattern.");
				} else {
					this.inputFilter.addGlobbing(pattern);
					this.log.info("Processing files with a filename that matches the '" + pattern + "' pattern.");
				}
			}

		} else {
			this.inputFilter = null;
			this.log.fine("No (include) filename pattern is applied.");
		}
	} // end void handleInputOptions()

	/**
	 * Handle the command line options a user provided in order to restrict the the data she wants.
	 */
	@SuppressWarnings("AssignmentToMethodParameter")
	void handleSelectionOptions() {
		String pattern;

		// Handle station selection
		if (this.selectStationOption.isMatched()) {

			for (String iter : this.selectStationOption.getValues()) {
				pattern = iter;

				// Empty or overlong patterns only produce a warning; they are still compiled and
				// added below.
				if (pattern.isEmpty()) {
					this.log.warning("The \"--select-station\" option is missing the STATION expression.");
				}
				if (pattern.length() > Record.FixedHeader.STATION_ID.length()) {
					this.log.warning("The STATION given in the \"--select-station\" option is longer " +
							"than the permitted station id length (up to " + Record.FixedHeader.STATION_ID.length()
							+ " characters). Most likely, there will be no matching station in the miniSEED input!");
				}

				this.selectedStations.add(Pattern.compile(RegexUtils.convertWildcards(pattern)));
				this.log.info("Processing stations that matches the '" + pattern + "' pattern.");
			} // end loop over all --select-station arguments
		} else {
			this.selectedStations.clear();
			this.log.fine("No stations selection is applied.");
		}

		// Handle channel selection
		if (this.selectChannelOption.isMatched()) {

			for (String iter : this.selectChannelOption.getValues()) {
				pattern = iter;

				if (pattern.isEmpty()) {
					this.log.warning("The \"--select-channel\" option is missing a CHANNEL expression.");
				}
				if (pattern.length() > Record.FixedHeader.CHANNEL_ID.length()) {
					this.log.warning("The CHANNEL given in the \"--select-channel\" option is longer " +
							"than the permitted channel id length (up to " + Record.FixedHeader.CHANNEL_ID.length() +
							" characters). Most likely, there will be no matching channel in the miniSEED input!");
				}

				this.selectedChannels.add(Pattern.compile(RegexUtils.convertWildcards(pattern)));
				this.log.info("Processing channels that matches the '" + pattern + "' pattern.");
			} // end loop over all --select-channel arguments
		} else {
			this.selectedChannels.clear();
			this.log.fine("No channel selection is applied.");
		}
	} // end void handleSelectionOptions()

	/**
	 * Evaluates the given PDAS output options and prepares output generation
	 * accordingly; that is set the output directory, overwrite and concatenation mode.
	 */
	private void handleOutputOptions() {

		// Without an output directory all output goes to standard output, so overwrite and concat
		// have no meaning. If both options are given, only the overwrite error is reported.
		if (! this.outputDirOption.isMatched()) {

			// It is an error to specify 'force-overwrite' without an output directory!
			if (this.forceOverwriteOption.isMatched()) {
				throw new CmdLineException("The '--force-overwrite' option is only allowed in conjunction " +
						"with the '--output-dir=DIR' option.");

				// It is an error to specify 'force-concat' without an output directory!
			} else if (this.forceConcatenateOption.isMatched()) {
				throw new CmdLineException("The '--force-concat' option is only allowed in conjunction " +
						"with the '--output-dir=DIR' option.");
			}
		}

		if (this.forceOverwriteOption.isMatched()) {
			this.forceOverwrite = true;
			this.log.info("Already existing PDAS files will be overwritten!");
		} else {
			this.forceOverwrite = false;
			this.log.fine("Already existing PDAS files will NOT be overwritten.");
		}

		if (this.forceConcatenateOption.isMatched()) {
			this.forceConcatenate = true;
			this.log.info("Concatenate the PDAS output in as few files as possible.");
		} else {
			this.forceConcatenate = false;
			this.log.fine("Create a new PDAS output file for every miniSEED input file.");
		}

		// The user wants the PDAS output written to some directory?
		if (this.outputDirOption.isMatched()) {
			this.outputDir = new File(this.outputDirOption.getValue());

			if ((! this.outputDir.isDirectory()) || (! this.outputDir.canWrite())) {
				// outputDir is reset before throwing, so it never refers to an unusable directory.
				this.outputDir = null;
				throw new CmdLineException("Cannot write PDAS files to '"
						+ this.outputDirOption.getValue() + "'. Does this directory exist and if yes, is it writable?");
			} else {
				this.log.info("All PDAS files will be created in the '" + this.outputDir.getPath() + "' directory.");
			}
		} else {
			this.outputDir = null;
			this.log.fine("All PDAS data will be written to \"standard output\" (console).");
		}
	} // end void handleOutputOptions()

	// -----------------------------------------------------------------------------------------------------------------
	// RUN / MAIN
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Handle the files / directories given as arguments at the command line.
	 * @return sorted file set matching all files to process
	 */
	private SortedFileSet handleFileArguments() {

		// Build list of input files
		SortedFileSet inputList = new SortedFileSet(new SortByExtension(), this.inputFilter);
		// With no arguments, the single standard input token is the only input.
		if (this.cmdLineParser.getArgumentList().isEmpty()) {
			this.log.info("Reading miniSEED data from \"standard input\".");
			inputList.add(SortedFileSet.STANDARD_INPUT_TOKEN);

		} else {
			this.log.info("Building list of input files..");
			for (String iter : this.cmdLineParser.getArgumentList()) {
				File file = new File(iter);

				// Arguments that do not exist are skipped with a warning. If none remain, run()
				// converts nothing and only logs the totals.
				if (file.exists()) {
					inputList.add(file);
				} else {
					this.log.warning("File or directory '" + iter +
							"' given at the command line does not exist! Maybe a typing error?");
				}

			}
		}
		if (inputList.isEmpty()) {
			this.log.severe("No suitable input files found.");
		} else {
			this.log.info("Found " + inputList.size() + " file(s) to process.");
		}

		return inputList;
	} // end handleFileArguments()

	/**
	 * Runs MseedToPdas and converts the input miniSEED data to PDAS.
	 *
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	protected void run()
			throws IOException {

		// Measure the total run time
		final Stopwatch totalRunTime = new Stopwatch();

		long totalSampleCount = 0;
		long totalRecordCount = 0;

		InputStream inStream = null;
		OutputStream outStream = null;

		Record current = new Record();
		Record previous;
		previous = null;

		// Collect command line arguments and create a list of all input files we'll process.
		final SortedFileSet inputList = handleFileArguments();
		for (File inFile : inputList) {
			try {

				// Check if we have cat / type access to the miniSEED input before we try to open the file.
				if (inFile.equals(SortedFileSet.STANDARD_INPUT_TOKEN)) {
					inStream = System.in;

				} else {
					if (! inFile.canRead()) {
						this.log.warning("File '" + inFile.getName() + "' is not readable! File permissions?");
						continue;

					} else if (inFile.length() == 0L) {
						this.log.warning("File '" + inFile.getName() + "' is zero bytes long!");
						continue;
					} else {
						inStream = new BufferedInputStream(new FileInputStream(inFile));
					}
				}

				// Clearing previous gives Record.isContinuous a null predecessor for the first
				// record of every file. This is how each miniSEED input gets its own PDAS output
				// unless force-concat is set. With force-concat, previous carries over, so a file
				// that continues the last one is appended to the same output.
				if (! this.forceConcatenate) {
					previous = null;
				}

				// read() returns -1 at the end of the stream.
				while (current.read(inStream) != -1) {
					this.log.fine("Processing record '" + current + "'..");

					// Apply station selection
					if (! RegexUtils.matches(this.selectedStations, current.getStationId())) {
						this.log.fine("Station '" + current.getStationId() + "' does not match! Skipping record.");
						continue;

					// Apply channel selection
					} else if (! RegexUtils.matches(this.selectedChannels, current.getChannelId())) {
						this.log.fine("Channel '" + current.getChannelId() + "' does not match! Skipping record.");
						continue;
					}

					// Selection runs first, so ASCII warnings are only logged for records that
					// would otherwise be converted.
					if (current.getCodec() == EncodingFormat.ASCII) {
						this.log.warning("Cannot convert ASCII text encoded miniSEED records. " +
								"Skipping record #" + current.getSequenceString() + "' of station '"
								+ current.getStationId() + "', channel '" + current.getChannelId() + "' at approx. "
								+ current.getStartTime().toLogString() + "!");
						continue;
					}

					// Did we see a miniSEED data discontinuity in the last recently read miniSEED data records?
					if (! Record.isContinuous(previous, current)) {

						// Output directory was given open a new outfile.
						if (this.outputDir != null) {

							// Determine a filename for the new output file and check its validity.
							final File outFile = pdasFilename(current);

							// Flush and close the previous PDAS file before switching to the new one.
							FileUtils.flushClose(outStream);

							this.log.info("Creating a new PDAS file '" + outFile.getPath() + "'.");
							outStream = new BufferedOutputStream(new FileOutputStream(outFile));

						} else if (outStream == null) {
							outStream = new BufferedOutputStream(System.out);
						}

						this.log.fine("Writing header of record '" + current + "'.");
						writePdasHeader(outStream, current);

						this.log.fine("Writing  data  of record '" + current + "'.");
						writePdasData(outStream, current);

					} else {

						// No data discontinuity, simply append data.
						this.log.fine("Writing  data  of record '" + current + "'.");
						// No header here: the samples extend the DATA section of the current
						// output.
						writePdasData(outStream, current);
					}

					// Only records that were actually written are counted, not skipped ones.
					totalRecordCount++;
					totalSampleCount += current.getSampleCount();
					// previous must keep the record that was just written, so a fresh Record is
					// allocated for the next read instead of reusing this one. Reusing it would
					// overwrite previous and break the continuity check.
					previous = current;
					current = new Record();
				} // end while (current.read(inStream) != -1)

			} catch (MiniseedException e) {

				// Before we skip to the next file print out warning!
				if (outStream != null) {
					// The output is flushed so the partial conversion is not lost. It stays open,
					// and with force-concat a following file may still continue it.
					outStream.flush();
				}
				this.log.severe("Could not read a miniSEED record from file '" + inFile.getAbsolutePath()
						+ "'! " + e.getMessage());

				this.log.warning("Converted PDAS output for this miniSEED file is probably incomplete!");

			} catch (FileNotFoundException e) {

				// Before we skip to the next file print out warning!
				if (outStream != null) {
					outStream.flush();
				}
				this.log.severe("File '" + inFile.getPath() + "' has disappeared from the filesystem!");

			} catch (IOException e) {

				// Before we skip to the next file print out warning!
				if (outStream != null) {
					outStream.flush();
				}
				this.log.severe("Filesystem input/output error while reading miniSEED " +
						"record from file '" + inFile.getAbsolutePath() + "'! " + e.getMessage());

				this.log.warning("Converted PDAS output for this miniSEED file is probably incomplete!");

			} finally {
				FileUtils.flushClose(inStream);
			}
		} // end for (File inFile : inputList)

		// Flush and close the PDAS output.
		FileUtils.flushClose(outStream);

		this.log.info("Converted " + totalRecordCount + " records containing " + totalSampleCount + " samples.");
		this.log.info("Finished in " + totalRunTime);
	}
}
