package de.melrorio.gipp.tool.tracetosection;

import de.melrorio.gipp.common.cmdline.CmdLineBoolean;
import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.geo.Ellipsoid;
import de.melrorio.gipp.common.seis.EquallySpacedTimeSeries;
import de.melrorio.gipp.common.seis.segy.SegyException;
import de.melrorio.gipp.common.seis.segy.SegyFile;
import de.melrorio.gipp.common.seis.segy.SeismicUnix;
import de.melrorio.gipp.common.seis.segy.StandardSegy;
import de.melrorio.gipp.common.time.ParserException;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;
import de.melrorio.gipp.tool.GippToolsApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteOrder;
import java.util.InputMismatchException;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

/**
 * 
 * Abstract basic implementation of the generic commandline tool transforming
 * trace based data files into seismic sections.
 * 
 */
public abstract class TraceToSection extends GippToolsApplication {

	/**
	 * Returns the samples for one planned trace, or null when no data is found, in which case
	 * callers skip that trace. Only channel 0 of the result is written.
	 */
	protected abstract EquallySpacedTimeSeries readTrace(GatherEntry identifier);

	/** The gather modes the program may run in. */
	protected static enum GatherMode {
		SHOT, RECEIVER
	}

	/** Supported seismic section file formats. */
	protected static enum SeismicSectionFormat {
		STANDARD_SEGY, SEISMIC_UNIX_NATIVE, SEISMIC_UNIX_XDR
	}

	/** Default length of a single trace. */
	private static final TimeSpan DEFAULT_TRACE_LENGTH = new TimeSpan.Builder().addMinutes(1).build();

	/** The gather mode the program is running in. */
	protected GatherMode gatherMode;

	/** The current gather selection. */
	protected Selection<Integer> gatherSelection;

	/** Command line option to activate shot gather mode. */
	protected final CmdLineString shotGatherOption = new CmdLineString("shot-gather", "Write seismic sections organized by shot gather. If no 'FFID' range is specified, the program will try to write shot gathers for all 'FFID's found in the projects (geometry) configuration file.\nExample: To produce seismic sections of the shots with 'FFID' 1, 4, 5 and 6 you would use \"--shot-gather=1,4..6\". (Note: No spaces around the FFID numbers!)\nOnly one of the gather options (\"--shot-gather\" or \"--receiver-gather\") may be used at a time!");

	/** Command line option to activate receiver gather mode. */
	protected final CmdLineString receiverGatherOption = new CmdLineString("receiver-gather", "Write seismic sections organized by receiver gather. If no 'channel' range is specified, the program will try to write receiver gathers for all 'channel's found in the projects (geometry) configuration file.\nExample: To produce seismic sections for receivers with the 'channel' id 1, 4, 5 and 6 you would use \"--receiver-gather=1,4..6\". (Note: No spaces around the channel numbers!)\nOnly one of the gather options (\"--shot-gather\" or \"--receiver-gather\") may be used at a time!");

	/** Command line option to specify the geometry (or project) file. */
	protected final CmdLineString projectOption = new CmdLineString("project", "Use this option to indicate the file describing the experiment layout.\nNote: Sometimes, this file is also called the  \"master\" or the \"geometry\" file.");

	/** The output format. */
	protected SeismicSectionFormat sectionFormat;

	/** Command line option to specify the section output format. */
	protected final CmdLineString sectionFormatOption = new CmdLineString("segy-format", "Select the seismic section file format used for writing files. Pick one of the following:\n" +
			"  SEGY ... SEG-Y revision 1 format (default)\n" + "  SUOLD .. Seismic Unix  (old) native binary format\n"
			+ "  SUXDR .. Seismic Unix  platform independent XDR format", new String[] { "SEGY", "SUOLD", "SUXDR" });

	/** Base directory for writing output files. */
	protected File outputDir;

	/** Command line option to specify the output directory to use. */
	protected final CmdLineString outputDirOption = new CmdLineString("output-dir", "Save resulting seismic sections to this directory.");

	/** State object for forced overwrites. */
	protected boolean forceOverwrite;

	/** Command line option to activate overwrites. */
	protected final CmdLineBoolean forceOverwriteOption = new CmdLineBoolean("force-overwrite", "If this flag is set, already existing files, will be overwritten without mercy!\n"+
			"The default behavior however is NOT to overwrite! Instead an additional copy with slightly modified filename will be created.");

	/** State object for writing everything into a single file. */
	private boolean forceConcatenate;

	/** Command line option to activate concatenation. */
	private final CmdLineBoolean forceConcatenateOption = new CmdLineBoolean("force-concat", "Concatenate the resulting shot/receiver gathers into a single file.\n"+
			"By default however, a new output file is created for every single gather.");

	/** Length of a single trace in the resulting seismic section */
	protected TimeSpan traceLength;

	/** Command line option to adjust the trace length */
	protected final CmdLineString traceLengthOption = new CmdLineString("trace-length", "Length of the traces in the resulting seismic section. "+
			"The input format is \"SS.ssssss\" and is given in seconds.\n"+
			"Example: To extract 2 minutes of data use \"--trace-length=120\".\n" +
			"If no trace length is given, the program will default to "+DEFAULT_TRACE_LENGTH+" length.");

	/** Start time of the traces in relation to the shot point trigger times, in (fractions of) seconds. */
	protected double traceOffset;

	/** Command line option to adjust the beginning of the traces (in relation to the shot time). */
	protected final CmdLineString traceOffsetOption = new CmdLineString("trace-offset", "Use this option to shift the start time of the traces in the seismic section relative to the trigger time of the shot. "+
			"The input format is \"SS.ssssss\" and is given in seconds.\n"+
			"Example: To start the seismic section 2 seconds before the shot time use \"--trace-offset=-2\". (Note the minus sign! No spaces!)\n" +
			"If no time offset is given, the program will default to begin the trace precisely at the shot time.");

	/** Reduction velocity in meters/second. */
	protected double reductionVelocity;

	/** Command line option to activate/deactivate reduction shifting and adjust the reduction velocity value.*/
	protected final CmdLineString reductionVelocityOption = new CmdLineString("reduction-velocity", "Reduction velocity used for the seismic section in meters per second.");

	/** List of shot points. */
	protected final SortedSet<ShotPoint> shotList;

	/** List of receiver points. */
	protected final SortedSet<ReceiverPoint> receiverList;

	/**
	 * Creates a sorted list of all trace related information for a shot gather.
	 * This method assembles all extraction informations which are required the
	 * transform the seismic data for a shot gather into an according seismic
	 * section file.
	 * 
	 * @param shot
	 *            The shot point defining the shot gather for the seismic
	 *            section.
	 * @param receivers
	 *            List of receiver points which are used for recording data
	 *            during the seismic experiment.
	 * 
	 * @param velocity
	 *            Reduction velocity in meters/second. May be 0 to shift the
	 *            traces according to the shot times. If non-zero velocity value
	 *            is specified, the offset of the individual traces to the shot
	 *            time is calculated (from the shot and receiver coordinates)
	 *            using this speed.
	 * 
	 * @param time
	 *            The length of a single trace.
	 * 
	 * @param offset
	 *            The start time of the trace, in specified in seconds relative
	 *            to the shot points trigger time.
	 * 
	 * @return A sorted list of all traces which belong to the specified shot
	 *         gather.
	 */
	protected static SortedSet<GatherEntry> shotGather(ShotPoint shot, SortedSet<ReceiverPoint> receivers, double velocity, TimeSpan time, double offset) {
		// These are assertions only and are active only with -ea. Otherwise a null argument fails
		// later with a NullPointerException when it is used.
		assert shot != null : "Argument 'shot' must not be null!";
		assert receivers != null : "Argument 'receivers' must not be null!";

		// A sorted set yields entries in GatherEntry order, and entries that compare equal are
		// kept only once.
		SortedSet<GatherEntry> gather = new TreeSet<GatherEntry>();

		for (ReceiverPoint rp : receivers) {
			TimeMoment traceStart = shot.getTriggerTime();

			// Adjust to a non-zero reduction velocity.
			if (velocity != 0) {
				// The reduction shift is the WGS84 distance between source and receiver divided by
				// the velocity, in seconds, and is added to the trigger time. Example: 12000 m at
				// 6000 m/s starts the trace 2 s after the trigger. A velocity of 0 skips the shift
				// and the division.
				double ttime = Ellipsoid.WGS84.distance(shot.getPosition(), rp.getPosition()) / velocity;
				traceStart = TimeSpan.add(traceStart, new TimeSpan.Builder().addSeconds(ttime).build());
			}

			// Offset trace start to/from the shots trigger time.
			if (offset > 0) {
				// A positive offset delays the start further. Example: a 1.5 s offset plus a 2 s
				// reduction shift starts the trace 3.5 s after the trigger.
				TimeSpan delta = new TimeSpan.Builder().addSeconds(offset).build();
				traceStart = TimeSpan.add(traceStart, delta);
			} else if (offset < 0) {
				TimeSpan delta = new TimeSpan.Builder().addSeconds(offset).build();
				traceStart = TimeSpan.subtract(traceStart, delta);
			}

			// The window always spans the requested trace length. Example: a start 2 s after the
			// trigger with a 60 s length stops 62 s after it.
			TimeMoment traceStop = TimeSpan.add(traceStart, time);

			// Add only traces in which the recorder was "active"!
			if (traceStop.after(rp.getRecorderStart()) && traceStart.before(rp.getRecorderStop())) {
				gather.add(new GatherEntry(shot, rp, traceStart, traceStop));
			}
		}

		return gather;
	}

	/**
	 * Creates a sorted list of all trace related information for a receiver
	 * gather. This method assembles all extraction information which are
	 * required the transform the seismic data for a receiver gather into an
	 * according seismic section file.
	 * 
	 * @param receiver
	 *            The receiver which recorded the traces for the seismic
	 *            section.
	 * 
	 * @param shots
	 *            List of shot points from which the receiver recorded data.
	 * 
	 * @param velocity
	 *            Reduction velocity in meters/second. May be 0 to shift the
	 *            traces according to the shot times. If non-zero velocity value
	 *            is specified, the offset of the individual traces to the shot
	 *            time is calculated (from the shot and receiver coordinates)
	 *            using this speed.
	 * 
	 * @param time
	 *            The length of a single trace.
	 * 
	 * @param offset
	 *            The start time of the trace, in specified in seconds relative
	 *            to the shot points trigger time.
	 * 
	 * @return A sorted list of all traces which belong to the specified
	 *         receiver gather.
	 */
	protected static SortedSet<GatherEntry> receiverGather(ReceiverPoint receiver, SortedSet<ShotPoint> shots, double velocity, TimeSpan time, double offset) {
		assert shots != null : "Argument 'shots' must not be null!";
		assert receiver != null : "Argument 'receiver' must not be null!";

		SortedSet<GatherEntry> gather = new TreeSet<GatherEntry>();

		for (ShotPoint sp : shots) {
			TimeMoment traceStart = sp.getTriggerTime();

			// Adjust to a non-zero reduction velocity.
			if (velocity != 0) {
				// This is the same shift as in shotGather, with the shot as the varying end.
				// Example: 3000 m at 1500 m/s gives 2 s.
				double ttime = Ellipsoid.WGS84.distance(sp.getPosition(), receiver.getPosition()) / velocity;
				traceStart = TimeSpan.add(traceStart, new TimeSpan.Builder().addSeconds(ttime).build());
			}

			// Offset trace start to/from the shots trigger time.
			if (offset > 0) {
				TimeSpan delta = new TimeSpan.Builder().addSeconds(offset).build();
				traceStart = TimeSpan.add(traceStart, delta);
			} else if (offset < 0) {
				TimeSpan delta = new TimeSpan.Builder().addSeconds(offset).build();
				traceStart = TimeSpan.subtract(traceStart, delta);
			}

			TimeMoment traceStop = TimeSpan.add(traceStart, time);

			// Add only traces in which the recorder was "active"!
			if (traceStop.after(receiver.getRecorderStart()) && traceStart.before(receiver.getRecorderStop())) {
				gather.add(new GatherEntry(sp, receiver, traceStart, traceStop));
			}
		}

		return gather;
	}

	/**
	 * Checks the passed list of shot points for consistency. Currently only
	 * the presence of the list itself is asserted.
	 * 
	 * @param list
	 *            List of shot points.
	 * 
	 * @throws IllegalArgumentException
	 *             If an inconsistency is found.
	 */
	protected static void checkShotList(SortedSet<ShotPoint> list) throws IllegalArgumentException {
		// Only an assertion is made here, so any non-null shot list passes.
		assert list != null : "Argument 'list' must not be null!";
	}

	/**
	 * Checks the passed list of receiver points for consistency. These checks
	 * do NOT parse the geometry file in any way! The input is treated as
	 * plausible values and is compared to the requirements of the experiment
	 * and it's limitations.
	 * 
	 * Each recording must not stop before it started, and no recorder channel
	 * may record at two receiver points at the same time. If any of the tests
	 * fails, the cause will be indicated in the exception.
	 * 
	 * @param list
	 *            List of receiver points.
	 * 
	 * @throws IllegalArgumentException
	 *             If an inconsistency is found.
	 */
	protected static void checkReceiverList(SortedSet<ReceiverPoint> list) throws IllegalArgumentException {
		assert list != null : "Argument 'list' must not be null!";

		// Checking for impossible inputs in the recoding time frames.
		for (ReceiverPoint rp : list) {
			// This loop runs first, so the overlap test below can rely on each recording starting
			// at or before its stop. A recording that starts and stops at the same moment passes.
			if (rp.getRecorderStop().before(rp.getRecorderStart())) {
				throw new IllegalArgumentException("Impossible values! The recording of " + rp.toString() + " was started (" + rp.getRecorderStart().toDateTimeString() +
						") after (!) it was already stopped (" + rp.getRecorderStop().toDateTimeString() + ").");
			}
		}

		// Check that no recorder channel records at two points simultaneously.
		for (ReceiverPoint rp1 : list) {
			// Every ordered pair is visited, so each pair is checked twice and the cost grows with
			// the square of the number of receiver points. The test is symmetric, so the repeat
			// changes no result.
			for (ReceiverPoint rp2 : list) {
				if (!rp1.equals(rp2)) {
					if (rp1.getRecorderName().equals(rp2.getRecorderName()) && rp1.getRecorderChannel().equals(rp2.getRecorderChannel())) {
						// Both bounds are compared strictly, so two recordings on the same unit
						// and channel that share an end point (one stops exactly when the other
						// starts) count as overlapping and are rejected.
						if (rp1.getRecorderStop().before(rp2.getRecorderStart()) || rp1.getRecorderStart().after(rp2.getRecorderStop())) {
							// The recording time frames do not overlap.
						} else {
							throw new IllegalArgumentException("Impossible values! The unit '" + rp1.getRecorderName() + "' records simultaneously at " +
									rp1.toString() + " and " + rp2.toString() + "!");
						}
					}
				}
			}
		}
	}

	/**
	 * Standard constructor.
	 * 
	 * Sets the defaults and adds all the options to the command line parser.
	 * For different default values or to omit specific options, the according
	 * properties have to be adjusted manually in the constructor of subclasses.
	 * 
	 * @param cmdLineArgs
	 *            Command line arguments.
	 */
	protected TraceToSection(String[] cmdLineArgs) {
		super(cmdLineArgs);

		// Defaults.
		outputDir = null;
		// These defaults are set before the options are installed. Subclasses change defaults or
		// options in their own constructors after this one runs.
		sectionFormat = SeismicSectionFormat.STANDARD_SEGY;
		gatherMode = GatherMode.SHOT;
		forceOverwrite = false;
		forceConcatenate = false;
		traceLength = DEFAULT_TRACE_LENGTH;
		// Zero offset and zero velocity make every trace start exactly at the trigger time.
		traceOffset = 0;
		reductionVelocity = 0;
		gatherSelection = new Selection<Integer>();
		shotList = new TreeSet<ShotPoint>();
		receiverList = new TreeSet<ReceiverPoint>();

		// Applied options.
		cmdLineParser.registerOption(outputDirOption);
		cmdLineParser.registerOption(forceOverwriteOption);
		cmdLineParser.registerOption(forceConcatenateOption);
		cmdLineParser.registerOption(sectionFormatOption);
		cmdLineParser.registerOption(shotGatherOption);
		cmdLineParser.registerOption(receiverGatherOption);
		cmdLineParser.registerOption(projectOption);
		cmdLineParser.registerOption(traceLengthOption);
		cmdLineParser.registerOption(traceOffsetOption);
		cmdLineParser.registerOption(reductionVelocityOption);
	}

	/**
	 * Generates a seismic section file for the specified FFID. The actual file
	 * reference (containing I/O related data structures) depends on the
	 * command-line options saved into the state variables of the instance in
	 * which this method is called.
	 * 
	 * @param prefix
	 *            The prefix applied to the FFID given by the next parameter.
	 * 
	 * @param FFID
	 *            Source identifier (FFID) for which a seismic section file will
	 *            be generated.
	 * 
	 * @return A seismic section file reference.
	 * 
	 * @throws FileNotFoundException
	 *             If a suitable seismic section file cannot be generated.
	 * 
	 * @throws IOException
	 *             If the an i/o related error occurs.
	 */
	protected SegyFile getSegyFile(String prefix, int FFID) throws FileNotFoundException, IOException {
		SegyFile segy = null;

		// Open the file for processing.
		switch (sectionFormat) {
		case STANDARD_SEGY:
			// The name is the prefix followed by the decimal FFID. Example: "csp_" and 12 give
			// "csp_12" before the extension is added.
			segy = new StandardSegy(getOutputFile(outputDir, prefix + FFID, "segy", forceOverwrite));
			break;
		case SEISMIC_UNIX_NATIVE:
			// Native output follows the byte order of the machine running the program, so these
			// files differ between platforms. The XDR variant is always big-endian.
			segy = new SeismicUnix(getOutputFile(outputDir, prefix + FFID, "su", forceOverwrite), ByteOrder.nativeOrder());
			break;
		case SEISMIC_UNIX_XDR:
			segy = new SeismicUnix(getOutputFile(outputDir, prefix + FFID, "su", forceOverwrite), ByteOrder.BIG_ENDIAN);
			break;
		default:
			throw new AssertionError("Illegal or unexpected seismic section file format.");
		}

		return segy;
	}

	/**
	 * Generates a seismic section file for the seismic data of a gather. The
	 * actual file reference (containing I/O related data structures) depends on
	 * the command-line options saved into the state variables of the instance
	 * in which this method is called.
	 * 
	 * @param prefix
	 *            The prefix applied to the file name.
	 * 
	 * @param gatherRange
	 *            Selection object with all the identifiers (FFIDs and/or
	 *            channel numbers) belonging to the gather for which a seismic
	 *            section file will be generated.
	 * 
	 * @return A seismic section file reference.
	 * 
	 * @throws FileNotFoundException
	 *             If a suitable seismic section file cannot be generated.
	 * 
	 * @throws IOException
	 *             If the an i/o related error occurs.
	 */
	protected SegyFile getSegyFile(String prefix, Selection<Integer> gatherRange) throws FileNotFoundException, IOException {
		SegyFile segy = null;
		StringBuilder fileName = new StringBuilder(prefix);

		// Building the file name from all "printable" characters of the
		// Selection's identifying string.
		for (char letter : gatherRange.getSelection().toCharArray()) {
			// Control characters, spaces and the platform's File.separatorChar are dropped from
			// the selection's text before it becomes part of the file name.
			if (!Character.isISOControl(letter) && !Character.isSpaceChar(letter) && letter != File.separatorChar) {
				fileName.append(letter);
			}
		}

		switch (sectionFormat) {
		case STANDARD_SEGY:
			segy = new StandardSegy(getOutputFile(outputDir, fileName.toString(), "segy", forceOverwrite));
			break;
		case SEISMIC_UNIX_NATIVE:
			segy = new SeismicUnix(getOutputFile(outputDir, fileName.toString(), "su", forceOverwrite), ByteOrder.nativeOrder());
			break;
		case SEISMIC_UNIX_XDR:
			segy = new SeismicUnix(getOutputFile(outputDir, fileName.toString(), "su", forceOverwrite), ByteOrder.BIG_ENDIAN);
			break;
		default:
			throw new AssertionError("Illegal or unexpected seismic section file format.");
		}

		return segy;
	}

	/**
	 * Parses a comma separated list of integers and ranges ("a..b"). Unparsable
	 * parts are logged and ignored. A null or empty text selects everything.
	 * 
	 * @param text
	 *            The text to parse.
	 * @return Selection
	 */
	protected Selection<Integer> parseIntegerRange(String text) {
		Selection<Integer> select = new Selection<Integer>();

		// Only a null or empty text selects everything. A text whose parts all fail to parse
		// yields a selection with nothing added.
		if (text == null || text.length() == 0) {
			select.selectEverything();
		} else {
			// Empty pieces, as in "1,,3", are skipped. A piece with a space, such as " 4", fails
			// Integer.valueOf and is ignored with a warning.
			for (String entry : text.split(",")) {
				if (entry.length() != 0) {
					try {
						// Two or more dots mark a range, so "4..6" and "4...6" both give 4 to 6.
						// "1..2..3" splits into three parts and is ignored with a warning.
						String[] tok = entry.split("\\.{2,}");

						switch (tok.length) {
						case 1:
							// Single value.
							select.add(Integer.valueOf(tok[0]));
							break;
						case 2:
							select.addRange(Integer.valueOf(tok[0]), Integer.valueOf(tok[1]));
							break;
						default:
							// Parsing Error
							log.warning("Could not completely parse the string \"" + text + "\". Expected " + "one or two " +
									"numbers separated by two dots while " + "processing the \"" + entry + "\" part (but found " +
									tok.length + " integers instead). Ignoring \"" + entry + "\".");
						}
					} catch (NumberFormatException e) {
						// Parsing Error
						log.warning("Could not completely parse the string \"" + text + "\". The problematic " + "part is \"" +
								entry + "\", which will be ignored!");
					}
				}
			}
		}

		return select;
	}

	/**
	 * Parses the project (geometry) file. The concrete properties of the
	 * supported formats are handled by the sub-classes of {@link ShotPoint} and
	 * {@link ReceiverPoint}.
	 */
	protected void parseProjectFile() throws IOException {
		// Nothing can be processed without a project file, so the program stops here instead of
		// returning.
		if (!projectOption.isMatched()) {
			log.severe("No information about the (geometric) setup of the recording was given! Please use the '--project=FILE'" + " option to supply the required parameter file. ");
			System.exit(64);
		}

		File configFile = new File(projectOption.getValue());

		BufferedReader configReader = null;
		int lineNumber = 0;
		log.fine("Project (geometry) set-up file is \"" + configFile.getName() + "\".");

		try {
			// Compression is chosen by the file extension alone, case-insensitively. Readers here
			// decode with the platform default charset.
			if (configFile.getName().toLowerCase().endsWith(".gz")) {
				log.info("Decompressing the gzipped project setup file.");
				configReader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(configFile))));
			} else if (configFile.getName().toLowerCase().endsWith(".zip")) {
				log.info("Decompressing the zipped project setup file.");
				ZipInputStream zipStream = new ZipInputStream(new FileInputStream(configFile));
				zipStream.getNextEntry();
				configReader = new BufferedReader(new InputStreamReader(zipStream));
			} else {
				log.fine("Opening the project setup file.");
				configReader = new BufferedReader(new FileReader(configFile));
			}

			log.info("Parsing the project setup file..");
			String line = null;

			while ((line = configReader.readLine()) != null) {
				lineNumber++;

				log.fine(" Line #" + lineNumber + "  Analyzing \"" + line + "\"");

				line = line.trim();

				if (line.length() == 0) {
					continue;
				}

				// Identifier for comment lines.
				int commentPos = line.indexOf('#');

				if (commentPos == 0) {
					continue;
				} else if (commentPos > 0) {
					line = line.substring(0, commentPos);
				}

				// Shot point line.
				if (line.charAt(0) == 'S' || line.charAt(0) == 's') {
					ShotPoint sp = ShotPoint.parseProjectFileLine(line);

					// The sets reject an entry that compares equal to one already present. Such
					// duplicates are logged and dropped instead of failing the parse.
					if (shotList.add(sp)) {
						log.info(" Line #" + lineNumber + "  Added shot point " + sp);
					} else {
						log.warning(" Line #" + lineNumber + "  Could not add " + sp + " to the shot point list.");
					}
				} else if (line.charAt(0) == 'R' || line.charAt(0) == 'r') {
					ReceiverPoint rp = ReceiverPoint.parseProjectFileLine(line);

					if (receiverList.add(rp)) {
						log.info(" Line #" + lineNumber + "  Added receiver point " + rp);
					} else {
						log.warning(" Line #" + lineNumber + "  Could not add " + rp + " to the receiver list.");
					}
				} else if (line.charAt(0) == 'C' || line.charAt(0) == 'c') {
					log.severe(" Line #" + lineNumber + "  Unsupported configuration setting! The line will be ignored!");
				} else {
					log.warning(" Line #" + lineNumber + "  Unknown format! The line will be ignored and skipped!");
				}
			}

			// Checking if the parsed data makes any sense.
			checkShotList(shotList);
			checkReceiverList(receiverList);
		} catch (FileNotFoundException e) {
			log.severe("Cannot open the file \"" + projectOption.getValue() + "\" for reading. Please verify " +
					"that the file exist and is it readable!");
			System.exit(66);
		} catch (IOException e) {
			log.severe("An i/o problem occurred while reading from \"" + configFile.getAbsolutePath() + "\".");
			System.exit(66);
		} catch (InputMismatchException e) {
			log.severe("File \"" + configFile.getName() + "\" Line #" + lineNumber + "  " + e.getMessage());
			System.exit(78);
		} catch (IllegalArgumentException e) {
			log.severe("File \"" + configFile.getName() + "\" " + e.getMessage());
			System.exit(78);
		}

		finally {
			// This runs only when the method completes or throws. The System.exit calls above end
			// the process without reaching it.
			FileUtils.flushClose(configReader);
		}

		log.info("Found " + shotList.size() + " shot and " + receiverList.size() + " receiver points.");
	}

	/**
	 * Method reads out, handles and verifies the gather-related options and
	 * stores the results in the state objects. Additionally, it prepares the
	 * elements required for the main processing loop.
	 * 
	 * @throws ParserException
	 *             If parsing the trace length fails due to syntactical
	 *             errors.
	 * 
	 * @throws NumberFormatException
	 *             If user-supplied data is not understandable.
	 */
	protected void handleGatherOptions() throws ParserException, NumberFormatException {
		// Verify modes and options.
		int modeCounter = 0;

		if (shotGatherOption.isMatched()) {
			modeCounter++;
		}
		if (receiverGatherOption.isMatched()) {
			modeCounter++;
		}

		// Verify if the user specified more than one mode!
		if (modeCounter > 1) {
			log.severe("This program can only run in \"shot\" OR \"receiver gather\" mode. " + "Please decide for one mode only and then try again.");
			System.exit(64);
		}

		// Verify data processing mode and set it's parameters.
		if (shotGatherOption.isMatched()) {
			// Setting up the worker for shot gathers.
			gatherMode = GatherMode.SHOT;
			// An empty option value selects every FFID through parseIntegerRange.
			gatherSelection = parseIntegerRange(shotGatherOption.getValue());
			log.info("Switching to \"shot gather\" mode, processing FFID: " + gatherSelection);
		} else if (receiverGatherOption.isMatched()) {
			// Setting up the worker for receiver gathers.
			gatherMode = GatherMode.RECEIVER;
			gatherSelection = parseIntegerRange(receiverGatherOption.getValue());
			log.info("Switching to \"receiver gather\" mode, processing the channel: " + gatherSelection);
		} else {
			// The default gather type (shot gathers).
			gatherSelection.selectEverything();
			log.fine("Using the default \"" + gatherMode.toString().toLowerCase() + " gather\" mode.");
		}

		// Reduction velocity.
		if (reductionVelocityOption.isMatched()) {
			// Malformed text throws NumberFormatException out of this method. A negative velocity
			// makes the reduction shift move the trace start earlier.
			reductionVelocity = Double.parseDouble(reductionVelocityOption.getValue());
			log.info("The reduction velocity is: " + reductionVelocity + " meters/s");
		} else {
			// The default reduction velocity.
			log.fine("Using the default reduction velocity (" + reductionVelocity + " meters/s).");
		}

		// Trace offset to/from shot time.
		if (traceOffsetOption.isMatched()) {
			traceOffset = Double.parseDouble(traceOffsetOption.getValue());
			log.info("The beginning of the trace will be shifted by " + traceOffset + " " + "seconds relative to the shot time.");
		} else {
			// The default trace offset.
			log.fine("Using the default start time offset of " + traceOffset + " seconds.");
		}

		// Trace length.
		if (traceLengthOption.isMatched()) {
			// Syntax errors surface to the caller as ParserException.
			traceLength = TimeSpan.parse(traceLengthOption.getValue());
			log.fine("The trace length is: " + traceLength);
		} else {
			// The default trace length.
			log.fine("Will use the default SEG-Y trace length (" + traceLength + ").");
		}
	}

	/**
	 * Method reads out and handles the output-related options. This method also
	 * prepares data structures for writing the resulting seismic sections.
	 */
	protected void handleOutputOptions() {
		// Set up the output directory.
		if (outputDirOption.isMatched()) {
			// User-defined output directory.
			outputDir = new File(outputDirOption.getValue());

			// Checking directory accessibility.
			if (!outputDir.isDirectory() || !outputDir.canWrite()) {
				// The field is cleared before throwing so a failed check leaves no unusable
				// directory set. A null directory means the current working directory.
				outputDir = null;
				throw new CmdLineException("Cannot write seismic sections to \"" +

				outputDirOption.getValue() + "\". Does this directory exist and" + " if yes, is it writable?");
			}

			log.info("Resulting seismic sections will be written to the \"" + outputDir.getAbsolutePath() + "\" directory.");
		} else {
			// Default output destination.
			log.fine("Seismic sections will be written to the current working directory.");
		}

		// Preparing overwriting.
		if (forceOverwriteOption.isMatched()) {
			forceOverwrite = true;
			log.info("Already existing files will be overwritten!");
		} else {
			forceOverwrite = false;
			log.fine("Already existing files will NOT be overwritten.");
		}

		if (forceConcatenateOption.isMatched()) {
			forceConcatenate = true;
			log.info("All gathers will be written into a single output file.");
		} else {
			forceConcatenate = false;
			log.fine("A separate file will be created for each gather.");
		}

		// Picking e SEG-Y variant, if one was specified.
		if (sectionFormatOption.isMatched()) {
			String pattern = sectionFormatOption.getValue();

			// Matching is case-insensitive and accepts aliases besides the three listed names. Any
			// other value throws CmdLineException.
			if (pattern.equalsIgnoreCase("SUOLD") || pattern.equalsIgnoreCase("Seismic_Unix_Old")) {
				sectionFormat = SeismicSectionFormat.SEISMIC_UNIX_NATIVE;
				log.info("Switching to  \"Seismic Unix (native binary)\"  output format.");
			} else if (pattern.equalsIgnoreCase("SUXDR") || pattern.equalsIgnoreCase("SUNEW") || pattern.equalsIgnoreCase("Seismic_Unix_XDR")) {
				sectionFormat = SeismicSectionFormat.SEISMIC_UNIX_XDR;
				log.info("Switching to  \"Seismic Unix (XDR)\"  output format.");
			} else if (pattern.equalsIgnoreCase("SEGY") || pattern.equalsIgnoreCase("REV1") || pattern.equalsIgnoreCase("Standard_SEGY")) {
				sectionFormat = SeismicSectionFormat.STANDARD_SEGY;
				log.info("Switching to  \"SEG-Y (Revision 1)\"  output format.");
			} else {
				throw new CmdLineException("Unknown SEG-Y variant \"" + sectionFormatOption.getValue() + "\". " + "Please see help for supported seismic section formats.");
			}
		} else {
			log.fine("Using the default output format (" + sectionFormat.toString() + ").");
		}
	}

	/**
	 * Dispatcher method for creating the seismic section files.
	 */
	protected void writeSections() {
		// Confirm that there are data to process
		if (shotList.size() == 0) {
			// If either list is empty, every gather would be empty, so nothing is written and the
			// method returns without throwing.
			log.severe("The shot point list is empty! Cannot process any gathers.");
			return;
		} else if (receiverList.size() == 0) {
			log.severe("The receiver point list is empty! Cannot process any gathers.");
			return;
		}

		// Generating the requested seismic sections.
		switch (gatherMode) {
		case SHOT:
			writeShotGather();
			break;
		case RECEIVER:
			writeReciverGather();
			break;
		default:
			throw new AssertionError("Illegal or unexpected gather mode.");
		}

		log.info("Finally done!");
	}

	/**
	 * Method opens a seismic section file and writes the shot gathers.
	 * 
	 * In detail, this implementation writes the shot gathers into the according
	 * seismic section files, appending the receiver traces in the order of the
	 * gather.
	 */
	protected void writeShotGather() {
		SegyFile segy = null;

		// Any SegyException or I/O error ends the whole loop. The remaining selected shots are not
		// processed, and only a log message reports the failure.
		try {
			log.info("Begin processing shot gathers.");

			for (ShotPoint sp : shotList) {
				if (gatherSelection.contains(sp.getFfid())) {
					SortedSet<GatherEntry> gather = shotGather(sp, receiverList, reductionVelocity, traceLength, traceOffset);

					// Process shot gather.
					log.info("FFID #" + sp.getFfid() + " -- begin conversion --");
					log.info("FFID #" + sp.getFfid() + " Expecting " + gather.size() + " traces for this shot gather.");

					TimeSpan expectedPeriod = null;
					int numOfSamples = -1;
					EquallySpacedTimeSeries traceData = null;

					for (GatherEntry traceInfo : gather) {
						log.info("FFID #" + sp.getFfid() + " Processing receiver channel #" + traceInfo.getChannel() + ".");
						log.fine("FFID #" + sp.getFfid() + " Reading data (" + traceInfo + ").");

						traceData = readTrace(traceInfo);

						// A null from readTrace means no data. The trace is left out and the
						// gather continues.
						if (traceData == null) {
							log.severe("FFID #" + sp.getFfid() + " Could not find/read any seismic data for channel #" +
									traceInfo.getChannel() + " in the input data (" + traceInfo + " is missing).");
							continue;
						}

						if (expectedPeriod == null) {
							expectedPeriod = traceData.getSamplePeriod();
							// The first readable trace of each gather fixes the sample period and
							// the target sample count for the rest of that gather. Both reset for
							// the next shot. Example: a 60 s trace length at a 0.004 s period
							// gives 15000 samples, and 0.3 s at 0.004 s gives 75.
							numOfSamples = (int) Math.round(traceLength.divide(expectedPeriod));
						} else if (!expectedPeriod.equals(traceData.getSamplePeriod())) {
							log.severe("FFID #" + sp.getFfid() + " Sample rate mismatch! The first trace in the seismic " +
									"section uses a sample period of " + expectedPeriod + " and the current trace " +
									"uses a sample rate of " + traceData.getSamplePeriod() + ". Ignoring trace!");
							continue;
						}

						// Every written trace ends up with exactly numOfSamples samples. Trimming
						// and padding are both anchored at the planned trace start, not at the
						// start of the data that was read.
						if (traceData.getNumberOfSamples() > numOfSamples) {
							log.warning("FFID #" + sp.getFfid() + " Read trace is longer than expected (" + traceData.getNumberOfSamples() + " samples)! Channel # " + traceInfo.getChannel()
									+ " will be trimmed to " + numOfSamples + " samples length!");
							traceData = EquallySpacedTimeSeries.trim(traceData, traceInfo.getStartTime(), numOfSamples);
						} else if (traceData.getNumberOfSamples() < numOfSamples) {
							log.warning("FFID #" + sp.getFfid() + " Read trace is shorter than expected(" + traceData.getNumberOfSamples() + " samples)! Channel #" + traceInfo.getChannel() + " will be padded to "
									+ numOfSamples + " samples length!");
							traceData = EquallySpacedTimeSeries.pad(traceData, traceInfo.getStartTime(), numOfSamples);
						} else {
							log.fine("FFID #" + sp.getFfid() + " Read " + traceData.getNumberOfSamples() + " samples " + "for channel #" + traceInfo.getChannel() + ".");
						}

						// Initialize the output file.
						if (segy == null) {
							if (forceConcatenate) {
								segy = getSegyFile("csp_", gatherSelection);
							} else {
								segy = getSegyFile("csp_", sp.getFfid());
							}

							log.info("FFID #" + sp.getFfid() + " Writing to file \"" + segy.getFileName() + "\".");
						} else {
							log.fine("FFID #" + sp.getFfid() + " Appending trace to file '" + segy.getFileName() + "'.");
						}

						// Adding the current trace to the file.
						segy.setTraceChannel(traceInfo.getChannel());
						segy.setTraceFFID(traceInfo.getFFID());
						segy.setTraceTiming(traceInfo.getShotTime(), traceInfo.getStartTime(), traceData.getStartTime());
						segy.setTraceGeomety(traceInfo.getShot().getPosition(), traceInfo.getShot().getElevation(), traceInfo.getReceiver().getPosition(), traceInfo.getReceiver().getElevation());
						segy.setTraceOptional(traceInfo.getShot().getOptionalValues());
						// Only the first channel of the time series is written to the section.
						segy.setTraceData(traceData.getValuesOfChannel(0), traceData.getSamplePeriod());
						segy.appendTraceToFile();
					}

					// Closing the file.
					if (!forceConcatenate && segy != null) {
						segy.closeFile();
						segy = null;
					}
				} else {
					log.fine("FFID #" + sp.getFfid() + " This shot was not mentioned in the '--shot-gather=...' " + "command line option. Skipping to next shot.");
				}
			}
		} catch (SegyException e) {
			log.severe(e.getMessage());
		} catch (FileNotFoundException e) {
			log.severe("Could not open SEG-Y file for writing.");
		} catch (IOException e) {
			log.severe("An error occurred while writing to the SEG-Y file.");
		}

		finally {
			if (segy != null) {
				segy.closeFile();
				segy = null;
			}
		}
	}

	/**
	 * Method opens a seismic section file and appends the receiver gather.
	 * 
	 * In detail, this implementation writes the receiver gathers into the
	 * according seismic section files, appending the shot traces in the order
	 * of the gather.
	 */
	protected void writeReciverGather() {
		SegyFile segy = null;

		// An error while writing ends processing of all remaining receivers, not just the current
		// one.
		try {
			log.info("Begin processing receiver gathers.");

			// Receivers are selected by their SEG-Y channel number, which also names the
			// per-receiver file.
			for (ReceiverPoint rp : receiverList) {
				// Process the requested receivers, skip the others.
				if (gatherSelection.contains(rp.getSegyChannel())) {
					SortedSet<GatherEntry> gather = receiverGather(rp, shotList, reductionVelocity, traceLength, traceOffset);

					// Process gather receiver by receiver.
					log.info("Channel #" + rp.getSegyChannel() + " -- begin conversion --");
					log.info("Channel #" + rp.getSegyChannel() + " Expecting " + gather.size() + " traces for this receiver gather.");

					TimeSpan expectedPeriod = null;
					int numOfSamples = -1;

					for (GatherEntry traceInfo : gather) {
						log.info("Channel #" + rp.getSegyChannel() + " Processing shot FFID #" + traceInfo.getFFID() + ".");

						log.fine("Channel #" + rp.getSegyChannel() + " Reading data (" + traceInfo + ").");
						EquallySpacedTimeSeries traceData = readTrace(traceInfo);

						if (traceData == null) {
							log.severe("Channel #" + rp.getSegyChannel() + " Could not find/read any seismic data " + "for FFID #" + traceInfo.getFFID() + " (" + traceInfo + " is missing).");
							continue;
						}

						if (expectedPeriod == null) {
							expectedPeriod = traceData.getSamplePeriod();
							// Same rule as for shot gathers: the first readable trace sets the
							// period and sample count for this receiver. Example: 60 s at 0.01 s
							// gives 6000 samples.
							numOfSamples = (int) Math.round(traceLength.divide(expectedPeriod));
						} else if (!expectedPeriod.equals(traceData.getSamplePeriod())) {
							log.severe("Channel #" + rp.getSegyChannel() + " Sample rate mismatch! The first trace " + "in the seismic section uses a sample period of " + expectedPeriod + " and " +
									"the current trace uses a sample rate of " + traceData.getSamplePeriod() + ". Ignoring this trace!");
							continue;
						}

						if (traceData.getNumberOfSamples() > numOfSamples) {
							log.warning("Channel #" + rp.getSegyChannel() + " Read trace is longer than expected(" + traceData.getNumberOfSamples() + " samples)! The FFID # " + traceInfo.getFFID() +
									" will be trimmed to " + numOfSamples + " samples length!");
							traceData = EquallySpacedTimeSeries.trim(traceData, traceInfo.getStartTime(), numOfSamples);
						} else if (traceData.getNumberOfSamples() < numOfSamples) {
							log.warning("Channel #" + rp.getSegyChannel() + " Read trace is shorter than expected(" + traceData.getNumberOfSamples() + " samples)! The FFID #" + traceInfo.getFFID() +
									" will be padded to " + numOfSamples + " samples length!");
							traceData = EquallySpacedTimeSeries.pad(traceData, traceInfo.getStartTime(), numOfSamples);
						} else {
							log.fine("Channel #" + rp.getSegyChannel() + " Read " + traceData.getNumberOfSamples() + " " + "samples for FFID #" + traceInfo.getFFID() + ".");
						}

						// Initialize the output file.
						if (segy == null) {
							if (forceConcatenate) {
								segy = getSegyFile("crp_", gatherSelection);
							} else {
								segy = getSegyFile("crp_", rp.getSegyChannel());
							}

							log.info("Channel #" + rp.getSegyChannel() + " Writing to file \"" + segy.getFileName() + "\".");
						} else {
							log.fine("Channel #" + rp.getSegyChannel() + " Appending trace to file '" + segy.getFileName() + "'.");
						}

						// Add the trace to the file.
						segy.setTraceChannel(traceInfo.getChannel());
						segy.setTraceFFID(traceInfo.getFFID());
						segy.setTraceTiming(traceInfo.getShotTime(), traceInfo.getStartTime(), traceData.getStartTime());
						segy.setTraceGeomety(traceInfo.getShot().getPosition(), traceInfo.getShot().getElevation(), traceInfo.getReceiver().getPosition(), traceInfo.getReceiver().getElevation());
						segy.setTraceOptional(traceInfo.getShot().getOptionalValues());
						segy.setTraceData(traceData.getValuesOfChannel(0), traceData.getSamplePeriod());
						segy.appendTraceToFile();
					}

					// Closing the file.
					if (!forceConcatenate && segy != null) {
						segy.closeFile();
						segy = null;
					}

				} else {
					log.fine("Channel #" + rp.getSegyChannel() + " This receiver was not mentioned in the " + "'--receiver-gather=...' command line option. Skipping to "
							+ "next receiver.");
				}
			}
		} catch (SegyException e) {
			log.severe(e.getMessage());
		} catch (FileNotFoundException e) {
			log.severe("Could not open SEG-Y file for writing.");
		} catch (IOException e) {
			log.severe("An i/o error occurred while writing to the SEG-Y file");
		}

		finally {
			if (segy != null) {
				segy.closeFile();
				segy = null;
			}
		}
	}
}
