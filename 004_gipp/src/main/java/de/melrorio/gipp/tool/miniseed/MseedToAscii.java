/*
 * Converts miniSEED records from files, directories or standard input into text, written either to
 * standard output or to .txt files in an output directory. main builds the tool and then runs the
 * option handlers in a fixed order (input, selection, output, conversion). Those handlers fill the
 * instance fields that run reads, so run must come last. run walks the sorted input set and reads
 * one record at a time, dropping those whose station or channel fails the selection patterns. It
 * starts a new output file on a discontinuity when writing to a directory, and prints header
 * lines, sample columns or GMT segments according to the chosen format.
 */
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
import de.melrorio.gipp.common.seis.miniseed.EncodingFormat;
import de.melrorio.gipp.common.seis.miniseed.IntegrityException;
import de.melrorio.gipp.common.seis.miniseed.MiniseedException;
import de.melrorio.gipp.common.seis.miniseed.Record;
import de.melrorio.gipp.common.string.StringUtils;
import de.melrorio.gipp.common.time.Stopwatch;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.tool.GippToolsApplication;
import de.melrorio.gipp.tool.GippToolsCommonOptions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class MseedToAscii extends GippToolsApplication {
	/**
	 * The English locale keeps a '.' decimal separator and English formatting in every printed
	 * number, whatever the JVM's default locale, so the text output reads the same on any machine.
	 */
	private static final Locale OUTPUT_LOCALE = Locale.ENGLISH;

	/**
	 * U+FFFD is what the UTF-8 decoding in printDataColumns puts in place of malformed bytes; it
	 * is used both to detect badly decoded text and to strip it in sanitizeText.
	 */
	private static final char REPLACEMENT_CHARACTER = '\ufffd';


	/**
	 * Selects what run prints for each record; handleConversionOptions maps the --format value
	 * onto it, and the constructor sets ALL as the default.
	 */
	public enum OutputFormat {
		ALL,     // Combination of HEADER and DATA.
		HEADER,  // Only miniSEED header information.
		DATA,    // Only "normal" sample values.
		GMT      // Sample values appropriate for GMT's psxy.
	}

	/**
	 * The allowed-values array is built from the enum names, so it stays in step with
	 * OutputFormat; handleConversionOptions still matches the given value only by its first three
	 * letters.
	 */
	private final CmdLineString outputFormatOption = new CmdLineString(
			"format",
			"Change the output format. Pick one of the following:\n" +
			OutputFormat.ALL    + " ....... Combination of HEADER and DATA. (Default)\n" +
			OutputFormat.HEADER + " .... Only miniSEED header information.\n" +
			OutputFormat.DATA   + " ...... Only sample values.\n" +
			OutputFormat.GMT    + " ....... Sample values in a 'psxy' compatible format.\n",
			new String[] {OutputFormat.ALL.toString(), OutputFormat.HEADER.toString(),
			              OutputFormat.DATA.toString(), OutputFormat.GMT.toString()}
	);

	private final CmdLineString outputDirOption = GippToolsCommonOptions.newOutputDirectoryOption();

	private final CmdLineBoolean forceOverwriteOption = GippToolsCommonOptions.newForceOverwriteOption();

	/**
	 * Only accepted together with the output directory option (see handleOutputOptions); it stops
	 * run from forgetting the previous record at the start of each input file.
	 */
	private final CmdLineBoolean forceConcatenateOption = new CmdLineBoolean(
			"force-concat",
			"Concatenate the ASCII output creating as few new files as possible. " +
			"This means that a new ASCII output file is only started when there " +
			"is a (data) discontinuity in the miniSEED input. Without discontinuity " +
			"the converted data is simply appended to the ASCII file.\n" +
			"By default however, a new ASCII output file is created for every " +
			"single miniSEED input file."
	);

	private final CmdLineString inputFilterOption = GippToolsCommonOptions.newMiniseedInputFilterOption();

	private final CmdLineString selectStationOption = GippToolsCommonOptions.newSelectStationOption();

	private final CmdLineString selectChannelOption = GippToolsCommonOptions.newSelectChannelOption();

	/**
	 * These fields are filled by the option handlers that main calls before run; run only reads
	 * them.
	 */
	private OutputFormat outputFormat;
	private File outputDir = null;
	private boolean forceOverwrite = false;
	private boolean forceConcatenate = false;
	/**
	 * Stays null when no include pattern is given and is passed as it is to the SortedFileSet in
	 * handleFileArguments.
	 */
	private RegexFilenameFilter inputFilter;

	/**
	 * Compiled wildcard patterns from the station and channel selection options; run tests each
	 * record's station and channel id against them with RegexUtils.matches.
	 */
	private final List<Pattern> selectedStations;
	private final List<Pattern> selectedChannels;


	// MseedToAscii constructor ---------------------------------------------------------------------------------------

	public MseedToAscii(String[] cmdLineArgs) {
		super(cmdLineArgs);
		// Defaults are set before any option is evaluated; handleConversionOptions only replaces
		// outputFormat when --format was given.
		outputFormat = OutputFormat.ALL;
		inputFilter = null;
		selectedStations = new ArrayList<>();
		selectedChannels = new ArrayList<>();

		// ZERO_OR_MORE lets the include, station and channel options repeat; each occurrence
		// becomes one more pattern in the matching handler.
		cmdLineParser.registerOption(inputFilterOption).set(CmdLineOption.Occurrence.ZERO_OR_MORE);
		cmdLineParser.registerOption(selectStationOption).set(CmdLineOption.Occurrence.ZERO_OR_MORE);
		cmdLineParser.registerOption(selectChannelOption).set(CmdLineOption.Occurrence.ZERO_OR_MORE);
		cmdLineParser.registerOption(outputDirOption);
		cmdLineParser.registerOption(forceOverwriteOption);
		cmdLineParser.registerOption(forceConcatenateOption);
		cmdLineParser.registerOption(outputFormatOption);

		cmdLineParser.setProgramName("mseed2ascii");
		cmdLineParser.setProgramDescription("convert miniSEED data to various ASCII formats");
		cmdLineParser.setProgramArguments("[miniSEED-FILE|DIRECTORY]...");
	}


	// Service methods ------------------------------------------------------------------------------------------------

	private static String sanitizeText(String dirty) {
		// Keeps only characters that are defined, are not U+FFFD and are not identifier-ignorable
		// (most control characters and format characters). For example, the characters a, NUL, b,
		// U+FFFD, c become "abc", while tab, line feed and carriage return survive because they
		// are not ignorable. The buffer has the input's length because the output can never be
		// longer, and count marks how much of it is used.
		assert (dirty != null) : "Cannot sanitize a 'null' string!";
		char[] result = new char[dirty.length()];
		int count = 0;

		for (char code : dirty.toCharArray()) {
			if (!Character.isIdentifierIgnorable(code)
			    && (code != REPLACEMENT_CHARACTER)
			    && Character.isDefined(code)) {
				result[count++] = code;
			}
		}

		return new String(result, 0, count);
	}


	/**
	 * Writes one block of '#'-prefixed lines describing the record, so in ALL format the headers
	 * sit between the sample lines as comments. ASCII text records show only an approximate start
	 * time, while all other encodings also report first and last sample time, sample count, rate
	 * and period.
	 */
	private static void printRecordHeader(PrintWriter out, Record record) {
		assert (out != null) : "Argument 'out' must not be null.";
		assert (record != null) : "Argument 'record' must not be null.";
		out.format(OUTPUT_LOCALE, "# --- sequence number : %6s --------------------%n", record.getSequenceString());
		out.format(OUTPUT_LOCALE, "#            station: %s%n", record.getStationId());
		out.format(OUTPUT_LOCALE, "#            network: %s%n", record.getNetworkId());
		out.format(OUTPUT_LOCALE, "#            channel: %s%n", record.getChannelId());
		out.format(OUTPUT_LOCALE, "#           location: %s%n", record.getLocationId());
		out.format(OUTPUT_LOCALE, "#        record size: %d bytes%n", record.size());
		out.format(OUTPUT_LOCALE, "#         byte order: %s%n", record.getByteOrderString());
		out.format(OUTPUT_LOCALE, "#    sample encoding: %s%n", record.getCodec());
		out.format(OUTPUT_LOCALE, "#      activity flag: %s%n", record.getActivityInfo());
		out.format(OUTPUT_LOCALE, "# i/o and clock flag: %s%n", record.getIoAndClockInfo());
		out.format(OUTPUT_LOCALE, "#  data quality flag: %s%n", record.getDataQualityInfo());
		out.format(OUTPUT_LOCALE, "#     timing quality: %s%n", record.getTimingQualityInfo());

		if (record.getCodec() == EncodingFormat.ASCII) {
			//
			// ASCII text encoded records carry no samples, so only an approximate time is shown.
			//
			out.format(OUTPUT_LOCALE, "#       approx. time: %s%n", record.getStartTime().toLogString());
		} else {
			out.format(OUTPUT_LOCALE, "#       first sample: %s%n", record.getStartTime().toDateTimeString());
			out.format(OUTPUT_LOCALE, "#        last sample: %s%n", record.getStopTime().toDateTimeString());
			out.format(OUTPUT_LOCALE, "#  number of samples: %d%n", record.getSampleCount());
			out.format(OUTPUT_LOCALE, "#      sampling rate: %s samples per second%n", StringUtils.roundedNumber(record.getSampleRate(), 0, 9));
			out.format(OUTPUT_LOCALE, "#    sampling period: %s seconds per sample%n", StringUtils.roundedNumber(record.getSamplePeriod(), 0, 9));
		}
	}


	/**
	 * Writes one GMT segment per record: a '>' line naming sequence number, station and channel,
	 * then one line per sample with an ISO time and the value. Callers must leave out ASCII text
	 * records first, as run does in its GMT case.
	 */
	private static void printDataGmt(PrintWriter out, Record record) {
		assert (out != null) : "Argument 'out' must not be null.";
		assert (record != null) : "Argument 'record' must not be null.";
		assert (record.getCodec() != EncodingFormat.ASCII) : "Argument 'record' must not contain ASCII (meta-)data.";

		double[] samples = record.getSampleData();
		TimeMoment time;

		out.format(OUTPUT_LOCALE, ">   miniSEED Record #%6s (%5s, %3s)%n", record.getSequenceString(), record.getStationId(), record.getChannelId());
		for (int i = 0; i < samples.length; i++) {
			time = record.getTimeAt(i);
			// %.7g and %.15g give seven and fifteen significant digits, matching the precision of
			// single and double IEEE values; every other encoding is formatted through
			// StringUtils.roundedNumber.
			switch (record.getCodec()) {
				case IEEE_FLOAT:
					out.format(OUTPUT_LOCALE, "%s  %.7g%n", time.toIsoString(), samples[i]);
					break;
				case IEEE_DOUBLE:
					out.format(OUTPUT_LOCALE, "%s  %.15g%n", time.toIsoString(), samples[i]);
					break;
				default:
					out.format(OUTPUT_LOCALE, "%s  %s%n", time.toIsoString(), StringUtils.roundedNumber(samples[i], 0, 15));
					break;
			}
		}
	}


	/**
	 * MseedToAscii's "main" entry point and handler of top level exceptions.
	 *
	 * Depending on the thrown exception, the application terminates and returns an exit code specified by the
	 * <A href="http://www.freebsd.org/cgi/man.cgi?query=sysexits&apropos=0&sektion=0&manpath=FreeBSD+Ports+5.3&arch=default&format=html">
	 * sysexits.h</A> standard.
	 */
	public static void main(String[] args) {
		// The handlers run in this order because each fills fields that later steps read, and run
		// needs all of them; a CmdLineException from any handler ends the program before run
		// starts.
		MseedToAscii mseed2ascii;

		mseed2ascii = new MseedToAscii(args);
		try {
			mseed2ascii.handleCommonOptions();
			mseed2ascii.handleGippToolOptions();
			mseed2ascii.handleInputOptions();
			mseed2ascii.handleSelectionOptions();
			mseed2ascii.handleOutputOptions();
			mseed2ascii.handleConversionOptions();
			mseed2ascii.run();
		} catch (CmdLineException e) {
			// Error in command line.
			mseed2ascii.logThrowable(e);
			System.exit(64); // EX_USAGE: The command was used incorrectly
		} catch (IntegrityException e) {
			// miniSEED parsing error.
			mseed2ascii.logThrowable(e);
			System.exit(65); // EX_DATAERR: The 'miniSEED' input data was incorrect in some way.
		} catch (OutOfMemoryError e) {
			mseed2ascii.log.severe("Ran out of memory! Please reduce the amount of miniSEED input to process " +
					"or increase the JRE heap space.");
			System.exit(70);  // EX_SOFTWARE: An internal software error has been detected.
		} catch (Exception e) {
			// Anything else, including unchecked exceptions from run, is logged and ends with code
			// 99.
			mseed2ascii.logThrowable(e);
			System.exit(99); // Unknown error
		}
	}


	// Instruction load manipulating methods --------------------------------------------------------------------------

	private void printDataColumns(PrintWriter out, Record record) {
		// ASCII text records are printed as their decoded raw bytes without a trailing line break
		// being added; all other records give one line per sample with date, time and value, using
		// the same precision rules as printDataGmt.
		assert (out != null) : "Argument 'out' must not be null.";
		assert (record != null) : "Argument 'record' must not be null.";
		if (record.getCodec() == EncodingFormat.ASCII) {
			//
			// Simply print the raw text. miniSEED records carry no character encoding information,
			// so the text is decoded as UTF-8 and sanitized before printing.
			//
			String dirty = new String(record.getRawData(), StandardCharsets.UTF_8);
			//
			// Warn the user when the text could not be decoded cleanly.
			//
			if (dirty.contains(String.valueOf(REPLACEMENT_CHARACTER))) {
				// The warning is only a notice: the text is still printed, with the undecodable
				// characters removed by sanitizeText.
				log.warning("ASCII encoded data in 'record #" + record.getSequenceString() +
				            ": " + record.getStationId() +
				            ", " + record.getChannelId() +
				            ", " + record.getStartTime().toLogString() +
				            "' contains non-ASCII characters!");
			}
			out.print(sanitizeText(dirty));
		} else {
			double[] samples = record.getSampleData();
			TimeMoment time;

			for (int i = 0; i < samples.length; i++) {
				time = record.getTimeAt(i);
				switch (record.getCodec()) {
					case IEEE_FLOAT:
						out.format(OUTPUT_LOCALE, "%s  %s  %.7g%n", time.toDateString(), time.toTimeString(), samples[i]);
						break;
					case IEEE_DOUBLE:
						out.format(OUTPUT_LOCALE, "%s  %s  %.15g%n", time.toDateString(), time.toTimeString(), samples[i]);
						break;
					default:
						out.format(OUTPUT_LOCALE, "%s  %s  %s%n", time.toDateString(), time.toTimeString(),
						           StringUtils.roundedNumber(samples[i], 0, 15));
						break;
				}
			}
		}
	}


	private File asciiFilename(Record record) {
		// Builds the name from the lower-cased station id, the start time's minimal string and the
		// channel id. For example, station ABC with channel p1 gives "abc" followed by the start
		// time and ".pri1", with extension txt. The p/s expansion only matches lower-case ids, so
		// "P1" becomes plain "p1". run calls this only when an output directory is set.
		assert (record != null) : "Argument 'record' must not be null.";
		//
		// Since we just read a record we don't have to check if the station and channel id's
		// are there .. but sanitize them anyway.
		//
		String stationId, channelId, temp;
		temp = record.getStationId();
		if ((temp == null) || temp.isEmpty()) {
			stationId = "xyz";
		} else {
			stationId = temp.toLowerCase();
		}

		temp = record.getChannelId();
		if ((temp == null) || temp.isEmpty()) {
			channelId = "xyz";
		} else if (temp.matches("^p\\d$")) {
			//
			// Expand 'p<digit>' and 's<digit>' channel ids so that the produced filenames
			// are easier to distinguish.
			//
			channelId = "pri" + temp.charAt(1);
		} else if (temp.matches("^s\\d$")) {
			channelId = "sec" + temp.charAt(1);
		} else {
			channelId = temp.toLowerCase();
		}

		// Base name made of station id, start time and channel id.
		TimeMoment startTime = record.getStartTime();
		String basename = stationId + startTime.toMinimalString()
				+ '.' + channelId;
		return getOutputFile(outputDir, basename, "txt", forceOverwrite);
	}


	// Option handling methods ----------------------------------------------------------------------------------------

	private void handleInputOptions() {
		// An include pattern filters file names, which standard input does not have, so an empty
		// argument list combined with the pattern is a usage error.
		if (cmdLineParser.getArgumentList().isEmpty() && inputFilterOption.isMatched()) {
			throw new CmdLineException("Cannot apply the '--include-pattern' option when reading from standard input! " +
					"Please give at least one miniSEED file or directory as argument to read from or drop the " +
					"'--include-pattern' option altogether.");
		}

		// Every pattern is added to one RegexFilenameFilter; the word GIPP, in any letter case,
		// adds the predefined miniSEED filename patterns instead of being used as a glob.
		if (inputFilterOption.isMatched()) {
			inputFilter = new RegexFilenameFilter();
			for (String pattern : inputFilterOption.getValues()) {
				if (pattern.equalsIgnoreCase("GIPP")) {
					GippFilenameFilter.addMseedFilenameFilter(inputFilter);
					log.info("Processing files with a filename matched by the predefined \"GIPP miniSEED filename\" pattern.");
				} else {
					inputFilter.addGlobbing(pattern);
					log.info("Processing files with a filename that matches the '" + pattern + "' pattern.");
				}
			}
		} else {
			inputFilter = null;
			log.fine("No (include) filename pattern is applied.");
		}
	}


	void handleSelectionOptions() {
		// Each value is turned from wildcards into a regular expression and compiled; empty or
		// overlong values only produce a warning and are still added to the list.
		if (selectStationOption.isMatched()) {
			for (String pattern : selectStationOption.getValues()) {
				if (pattern.isEmpty()) {
					log.warning("The \"--select-station\" option is missing the STATION expression.");
				}
				// The limit is the width of the fixed header's station field, so a longer pattern
				// is accepted but is not expected to match any record's id.
				if (pattern.length() > Record.FixedHeader.STATION_ID.length()) {
					log.warning("The STATION given in the \"--select-station\"" +
								" option is longer than the permitted station id length " +
								"(up to " + Record.FixedHeader.STATION_ID.length() +
								" characters). Most likely, there will" +
								" be no matching station in the miniSEED input!");
				}
				selectedStations.add(Pattern.compile(RegexUtils.convertWildcards(pattern)));
				log.info("Processing stations that matches the '" + pattern + "' pattern.");
			}
		} else {
			selectedStations.clear();
			log.fine("No stations selection is applied.");
		}

		if (selectChannelOption.isMatched()) {
			for (String pattern : selectChannelOption.getValues()) {
				if (pattern.isEmpty()) {
					log.warning("The \"--select-channel\" option is missing a CHANNEL expression.");
				}
				if (pattern.length() > Record.FixedHeader.CHANNEL_ID.length()) {
					log.warning("The CHANNEL given in the \"--select-channel\"" +
								" option is longer than the permitted channel id length " +
								"(up to " + Record.FixedHeader.CHANNEL_ID.length() +
								" characters). Most likely, there will" +
								" be no matching channel in the miniSEED input!");
				}
				selectedChannels.add(Pattern.compile(RegexUtils.convertWildcards(pattern)));
				log.info("Processing channels that matches the '" + pattern + "' pattern.");
			}
		} else {
			selectedChannels.clear();
			log.fine("No channel selection is applied.");
		}
	}


	private void handleOutputOptions() {
		// Either force option without --output-dir fails here, before any field is set, because
		// both only concern files in an output directory.
		if (!outputDirOption.isMatched()) {
			//
			// The "--output-dir=DIR" is a special case: Some runtime options
			// can only be used in conjunction with it and are therefore not
			// available at other conditions.
			//
			if (forceOverwriteOption.isMatched()) {
				throw new CmdLineException("The '--force-overwrite' option is only allowed in conjunction with the '--output-dir=DIR' option.");
			} else if (forceConcatenateOption.isMatched()) {
				throw new CmdLineException("The '--force-concat' option is only allowed in conjunction with the '--output-dir=DIR' option.");
			}
		}

		if (forceOverwriteOption.isMatched()) {
			forceOverwrite = true;
			log.info("Already existing ASCII files will be overwritten!");
		} else {
			forceOverwrite = false;
			log.fine("Already existing ASCII files will NOT be overwritten.");
		}

		if (forceConcatenateOption.isMatched()) {
			forceConcatenate = true;
			log.info("Concatenate the ASCII output in as few files as possible.");
		} else {
			forceConcatenate = false;
			log.fine("Create a new ASCII output file for every miniSEED input file.");
		}

		//
		// Poke around in the filesystem.
		//
		if (outputDirOption.isMatched()) {
			outputDir = new File(outputDirOption.getValue());
			// The directory must exist and be writable; outputDir is reset to null so the field
			// never holds a directory that failed this check.
			if (!outputDir.isDirectory() || !outputDir.canWrite()) {
				outputDir = null;
				throw new CmdLineException("Cannot write ASCII files to '" + outputDirOption.getValue() + "'. " +
						"Does this directory exist and if yes, is it writable?");
			}
			log.info("All ASCII text files will be written to the '" + outputDir.getPath() + "' directory.");
		} else {
			outputDir = null;
			log.fine("All results will be written to \"standard output\" (console).");
		}
	}


	private void handleConversionOptions() {
		// The value is upper-cased and matched by its first three letters, so "header", "Head" and
		// "hea" all select HEADER. An unmatched value exits at once with status 64, the same code
		// main uses for command line errors, instead of throwing.
		if (outputFormatOption.isMatched()) {
			String format = outputFormatOption.getValue().toUpperCase();
			if (format.startsWith("HEA")) {
				outputFormat = OutputFormat.HEADER;
			} else if (format.startsWith("DAT")) {
				outputFormat = OutputFormat.DATA;
			} else if (format.startsWith("ALL")) {
				outputFormat = OutputFormat.ALL;
			} else if (format.startsWith("GMT")) {
				outputFormat = OutputFormat.GMT;
			} else {
				log.severe("Unknown output format '" + format + "'. " +
						"Please use one of " + Arrays.toString(OutputFormat.values()) + " instead.");
				System.exit(64);
			}
			log.info("Switching to '" + outputFormat + "' output format.");
		} else {
			log.fine("Using the default output mode ('" + outputFormat.toString() + "').");
		}
	}


	private SortedFileSet handleFileArguments() {
		// Files are ordered by SortByExtension and pass through inputFilter, which is null when no
		// include pattern was given. With no arguments the set holds only the standard-input
		// token; otherwise every existing path is added, and missing ones are reported and
		// skipped.
		SortedFileSet inputList = new SortedFileSet(new SortByExtension(), inputFilter);

		if (cmdLineParser.getArgumentList().isEmpty()) {
			log.info("Reading miniSEED data from \"standard input\".");
			inputList.add(SortedFileSet.STANDARD_INPUT_TOKEN);
		} else {
			log.info("Building list of input files..");
			for (String name : cmdLineParser.getArgumentList()) {
				File file = new File(name);
				if (file.exists()) {
					inputList.add(file);
				} else {
					log.warning("File or directory '" + name + "' given at the command line does not exist! " +
							"Maybe a typing error?");
				}
			}
		}

		// An empty set is only logged, not treated as an error; run then has nothing to loop over
		// and reports zero records.
		if (inputList.isEmpty()) {
			log.severe("No suitable input files found.");
		} else {
			log.info("Found " + inputList.size() + " file(s) to process.");
		}

		return inputList;
	}


	// MseedToAscii protected methods ---------------------------------------------------------------------------------

	/**
	 * Do the actual conversion from miniSEED to ASCII.
	 */
	protected void run() {
		Stopwatch totalRunTime = new Stopwatch();
		// The totals count only records that were printed; records skipped by selection or by the
		// GMT format are left out.
		long totalSampleCount = 0;
		long totalRecordCount = 0;

		// outWriter lives across input files, so concatenated output can continue in the same file
		// or on standard output; it is replaced only when a new output file is opened.
		PrintWriter outWriter = null;
		InputStream inStream = null;
		// current is the record the next read fills, and previous is the last printed record,
		// which the continuity test compares against.
		Record current = new Record();
		Record previous = null;
		File inFile;

		SortedFileSet inputList = handleFileArguments();

		for (File sourceFile : inputList) {
			inFile = sourceFile;
			try {
				// When the entry is the standard-input token, records are read from System.in like
				// any other stream.
				if (inFile.equals(SortedFileSet.STANDARD_INPUT_TOKEN)) {
					inStream = System.in;
				} else {
					// Unreadable and zero-length files are skipped with a warning, without opening
					// a stream for them.
					if (!inFile.canRead()) {
						log.warning("File '" + inFile.getName() + "' is not readable! File permissions?");
						continue;
					} else if (inFile.length() == 0) {
						log.warning("File '" + inFile.getName() + "' is zero bytes long!");
						continue;
					} else {
						inStream = new BufferedInputStream(new FileInputStream(inFile));
					}
				}

				// Without --force-concat the previous record is dropped at each new file, so the
				// first record of a file is never compared with the last record of the file before
				// it.
				if (!forceConcatenate) {
					previous = null;
				}

				// The loop over this input ends when read returns -1.
				while (current.read(inStream) != -1) {
					log.fine("Processing record '" + current + "'.");
					// Selection happens before the continuity test, so filtered records neither
					// open files nor become previous.
					if (!RegexUtils.matches(selectedStations, current.getStationId())) {
						log.fine("Station '" + current.getStationId() + "' does not match! Skipping record.");
						continue;
					}
					if (!RegexUtils.matches(selectedChannels, current.getChannelId())) {
						log.fine("Channel '" + current.getChannelId() + "' does not match! Skipping record.");
						continue;
					}
					//
					// Test whether we have to start a new output: a discontinuity does so, except for
					// ASCII text records that belong to the same stream as the previous record.
					//
					if (!Record.isContinuous(previous, current)
						&& ((current.getCodec() != EncodingFormat.ASCII)
							|| !Record.isSameStream(previous, current))) {
						// With an output directory, each new output closes the old file and opens
						// one named by asciiFilename; on standard output the auto-flushing writer
						// is made once and then reused.
						if (outputDir != null) {
							File outFile = asciiFilename(current);
							FileUtils.flushClose(outWriter);
							log.info("Creating a new ASCII file '" + outFile.getPath() + "'.");
							outWriter = new PrintWriter(new FileOutputStream(outFile));
						} else if (outWriter == null) {
							// First time standard output use ever
							outWriter = new PrintWriter(System.out, true);
						}
					}
					assert (outWriter != null);

					switch (outputFormat) {
						case ALL:
							printRecordHeader(outWriter, current);
							printDataColumns(outWriter, current);
							break;
						case HEADER:
							printRecordHeader(outWriter, current);
							break;
						case DATA:
							printDataColumns(outWriter, current);
							break;
						case GMT:
							// GMT output has no place for text, so ASCII text records are skipped;
							// the continue also skips the counters and keeps current as the buffer
							// for the next read.
							if (current.getCodec() != EncodingFormat.ASCII) {
								printDataGmt(outWriter, current);
							} else {
								log.warning("Cannot prepare ASCII text encoded miniSEED " +
								            "records for the Generic Mapping Tools (GMT). " +
								            "Skipping record #" + current.getSequenceString() +
								            "' of station '" + current.getStationId() +
								            "', channel '" + current.getChannelId() +
								            "' at approx. " + current.getStartTime().toLogString() + "!");
								continue;
							}
							break;
						default:
							break;
					}

					totalRecordCount += 1;
					totalSampleCount += current.getSampleCount();
					// Keep the current record as 'previous' and read the next one into a fresh instance.
					previous = current;
					current = new Record();
				}
			} catch (MiniseedException e) {
				//
				// Continue with the next input file.
				//
				if (outWriter != null) {
					// Flushing keeps what was already converted from this file before moving on to
					// the next input; the writer itself stays open for later files.
					outWriter.flush();
				}
				log.severe("Could not read a miniSEED record from file '" + inFile.getAbsolutePath() + "'! "
				           + e.getMessage());
				//
				// Do not try to squeeze more records out of the corrupted file ..
				//
				log.warning("Converted ASCII output for this miniSEED file is probably incomplete!");
			} catch (FileNotFoundException e) {
				if (outWriter != null) {
					outWriter.flush();
				}
				log.severe("File '" + inFile.getPath() + "' has disappeared from the filesystem!");
			} catch (IOException e) {
				//
				// Most likely a read error.
				//
				if (outWriter != null) {
					outWriter.flush();
				}
				log.severe("Filesystem input/output error while reading miniSEED record from file '" +
				           inFile.getAbsolutePath() + "'! " + e.getMessage());
				//
				// Do not try to squeeze more records out of the corrupted file ..
				//
				log.warning("Converted ASCII output for this miniSEED file is probably incomplete!");
			} finally {
				// The input stream is closed after each entry, whether it ended normally or with
				// an error.
				FileUtils.flushClose(inStream);
			}
		}

		// An output file is closed at the end, while standard output is only flushed, because
		// closing the PrintWriter would also close System.out.
		if (outputDir != null) {
			FileUtils.flushClose(outWriter);
		} else if (outWriter != null) {
			outWriter.flush();
		}

		log.info("Converted " + totalRecordCount + " records containing " + totalSampleCount + " samples.");
		log.info("Finished in " + totalRunTime);
	}
}
