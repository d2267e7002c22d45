/*
 * Recovers intact miniSEED records from damaged files or from standard input by moving through
 * each input and keeping every record that parses cleanly. main copies the command line options
 * into instance fields in a fixed order and then calls run. For each input, run tries to parse a
 * record at the current offset; when parsing fails, it rewinds to the marked position and moves
 * forward by the search interval. Accepted records can be filtered for duplicates with a message
 * digest, are counted, and are appended to a MiniseedTraceWriter, which is replaced whenever it
 * refuses an append. getTargetDir decides which directory each new output file goes into.
 */
package de.melrorio.gipp.tool.miniseed;

import de.melrorio.gipp.common.array.ByteArray;
import de.melrorio.gipp.common.cmdline.CmdLineBoolean;
import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.crypto.GippSecurityProvider;
import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.file.SortByExtension;
import de.melrorio.gipp.common.file.SortedFileSet;
import de.melrorio.gipp.common.seis.miniseed.EncodingFormat;
import de.melrorio.gipp.common.seis.miniseed.MiniseedException;
import de.melrorio.gipp.common.seis.miniseed.MiniseedTraceWriter;
import de.melrorio.gipp.common.seis.miniseed.Record;
import de.melrorio.gipp.common.string.StringUtils;
import de.melrorio.gipp.common.time.Stopwatch;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.tool.GippToolsApplication;
import de.melrorio.gipp.tool.GippToolsCommonOptions;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Command line tool built on GippToolsApplication, whose inherited cmdLineParser and log are used
 * throughout; the constructor registers the option objects, and their parsed values are copied
 * into the plain fields below before run reads them.
 */
public class MseedRecover extends GippToolsApplication{

	/**
	 * initFingerprintAlgorithm tries these digest names in list order, so the first one the
	 * installed providers can supply wins; the static block adds the GippSecurityProvider before
	 * any lookup so its algorithms are available to them.
	 */
	private final static List<String> PREFERRED_FINGERPRINTS = new ArrayList<String>();
	
	
	static {		
		// Enable all needed enhanced algorithms
		Security.addProvider(new GippSecurityProvider());

		// Register which CRC/digest algorithms to look for and in what priority
		PREFERRED_FINGERPRINTS.add("MD5");
		PREFERRED_FINGERPRINTS.add("SHA-1");
		PREFERRED_FINGERPRINTS.add("CRC-64");
	}
	
	
	private final CmdLineString outputDirOption      = GippToolsCommonOptions.newOutputDirectoryOption();
	private final CmdLineBoolean forceOverwriteOption = GippToolsCommonOptions.newForceOverwriteOption();
	
	/**
	 * When set, run keeps the same writer across input files instead of closing it at each new
	 * file, so a new output file starts only when the writer refuses an appended record.
	 */
	private final CmdLineBoolean forceConcatenateOption = new CmdLineBoolean("force-concat", "Concatenate the miniSEED output creating as few new files as possible."+" "+"This means that a new output file is only started when there is a (data) discontinuity in the miniSEED input. Without discontinuity the recovered data is simply appended to the miniSEED file."+"\n"+"By default however, a new miniSEED output file is created for every single input file.");
	/**
	 * When set, getTargetDir places each new output file in a per-day subdirectory of the output
	 * directory.
	 */
	private final CmdLineBoolean forceSortOption        = new CmdLineBoolean("force-sort",   "Sort the recovered miniSEED fragments."+" "+"If this flag is set, an additional (sub-)directory level (consisting of the 'year' and 'day-of-year' of the fragment) will be created inside the output directory. All \"recovered\" miniSEED data is placed in the respective subdirectory");

	/**
	 * In a dry run, records are still parsed, deduplicated and counted, but run skips the writer
	 * before any output file or sort directory can be created.
	 */
	private final CmdLineBoolean dryRunOption           = new CmdLineBoolean("dry-run",      "Perform a trial run with no changes and modifications made to the file system whatsoever (and, of course, no miniSEED output)."+"\n"+"Hint: This command line option is used best in conjunction with the '--verbose' option, so you can see what would happen if it were not a trial run.");
	
	private final CmdLineString startOffsetOption       = new CmdLineString("start-offset",  "Before any data is analyzed, this many bytes are skipped and ignored from the input."+" "+"Use this option to \"fast forward\" through the input to a position where you suspect recoverable miniSEED data.");
	private final CmdLineString stopOffsetOption        = new CmdLineString("stop-offset",   "The search for intact miniSEED data will be aborted after the stop offset was passed. The offset is given in bytes and is calculated from the beginning of the input (and NOT relative to the start offset parameter)."+"\n"+" Note: This offset is not used as an absolute, hard stop criteria!"+" "+"If the limit is reached while currently extracting valid miniSEED data from the stream, the program will rather finish extracting the current (intact) data than to stop abruptly in the middle of some miniSEED record.");
	/**
	 * Parsed by handleSearchOptions into searchInterval; run uses it both as the mark read limit
	 * and as the step taken after each failed parse.
	 */
	private final CmdLineString searchIntervalOption    = new CmdLineString("search-interval", "Search interval in bytes. When searching for miniSEED data in the input, the program will look every VALUE bytes if a valid miniSEED record starts at that offset."+"\n"+"Although in principal, any interval is possible, it probably does not make sense to use anything other than a power of two (i.e. 1, 2, 4, 8, 16, etc.)."+"\n"+"Note: The default value of 512 bytes seems to work fine in about any situation. So usually you don't need to use this option at all.");
	
	/**
	 * Turns off the digest set in run, so every intact copy of a repeated record is written.
	 */
	private final CmdLineBoolean disableDedupeOption    = new CmdLineBoolean("no-dedupe",    "Disable the detection of duplicate miniSEED records."+"\n"+"However, the default behavior (without this option) is to automatically detect multiples of miniSEED records and to only recover one copy.");
	
	/**
	 * Stays null when no output directory was given; handleOutputOptions sets it only after
	 * checking that it is a writable directory.
	 */
	private File outputDir          = null;
	private boolean forceOverwrite  = false;
	private boolean forceConcatenate = false;
	private boolean forceSort        = false;

	private boolean dryRun          = false;

	private long startOffset        =                 0;
	/**
	 * Long.MAX_VALUE means the stop test in run never ends reading unless the option is given.
	 */
	private long stopOffset         =  Long.MAX_VALUE;	
	private int searchInterval      =               512;
	/**
	 * run can also switch this off when no digest algorithm can be obtained.
	 */
	private boolean dedupeRecords   =              true;

	/**
	 * Creates the tool and registers its command line options.
	 */
	public MseedRecover(final String[] commandLineArguments) {
		super(commandLineArguments);

		cmdLineParser.registerOption(dryRunOption);

		cmdLineParser.registerOption(startOffsetOption);
		cmdLineParser.registerOption(stopOffsetOption);
		cmdLineParser.registerOption(searchIntervalOption);
		
		cmdLineParser.registerOption(disableDedupeOption);

		cmdLineParser.registerOption(outputDirOption);
		cmdLineParser.registerOption(forceOverwriteOption);
		cmdLineParser.registerOption(forceConcatenateOption);
		cmdLineParser.registerOption(forceSortOption);
		
		cmdLineParser.setProgramName("mseedrecover");
		cmdLineParser.setProgramDescription("recover miniSEED records from damaged files");
		cmdLineParser.setProgramArguments("[FILE]...");
	}
	
	
	/** 
	 * Starts the MiniSEED recovery.
	 */
	public static void main(final String[] args) {
		final MseedRecover mseedrecover = new MseedRecover(args);
		
		try {
			// Every option handler runs before run, which relies on the fields they fill, so an
			// invalid option surfaces as a CmdLineException before any input is opened.
			mseedrecover.handleCommonOptions();
			mseedrecover.handleGippToolOptions();
			
			mseedrecover.handleSearchOptions();
			mseedrecover.handleSelectionOptions();
			
			mseedrecover.handleOutputOptions();
			
			mseedrecover.run(); 
		} catch (CmdLineException e) {
			mseedrecover.logThrowable(e);
			// Each failure kind maps to its own process exit code, so callers can tell bad options
			// (64) from input or output errors (74), memory exhaustion (70) and anything else
			// (99).
			System.exit(64);
		} catch (IOException e) {
			mseedrecover.logThrowable(e);
			System.exit(74);
		} catch (OutOfMemoryError e) {
			// The digest set of the current input grows with every distinct record, so large
			// inputs can exhaust the heap; this case is logged as a plain message without the
			// throwable.
			mseedrecover.log.severe("Ran out of memory! Please reduce the amount of miniSEED input to process or increase the JRE heap space.");
			System.exit(70);
		} catch (Exception e) {
			mseedrecover.logThrowable(e);
			System.exit(99);
		}
	}
	
	

	/*-----------------------------*\
	 **   I N I T I A L I Z A T I O N   **\
	\*-----------------------------*/

	/**
	 * Initializes a cryptographic fingerprint/hash algorithm.
	 * The fingerprint is used to detect duplicated input data/records.
	 *  
	 * @return The fingerprint algorithm or <code>null</code> if 
	 * none of the available algorithms is accessible.
	 */
	private MessageDigest initFingerprintAlgorithm() {
		// Tries each name in PREFERRED_FINGERPRINTS order and returns the first instance obtained;
		// for example, if MD5 is unavailable but SHA-1 is, SHA-1 is returned. The result is null
		// only when all three lookups throw, and run then disables deduplication.
		for (final String algorithm : PREFERRED_FINGERPRINTS) {
			try {
				log.info("Using '"+algorithm+"' hash algorithm to detect duplicate miniSEED records.");
				return(MessageDigest.getInstance(algorithm));
			} catch (NoSuchAlgorithmException exp) {
				log.info("'"+algorithm+"' algorithm is not available!");
			}
		}
		return(null);
	}

	
	/* Return the path for the recovered miniSEED files.
	 * 
	 * NOTE: As side-effect, the output directory of the recovered
	 *  miniSEED files may be created!
	 */
	private File getTargetDir(final Record record) {
		assert(record != null) : "MiniSEED 'record' argument must not be 'null'!";

		final TimeMoment startTime = record.getStartTime();
		File targetDir;
		
		if (forceSort) {
			// With sorting on, the subdirectory name joins the record's start year and day of year
			// with a hyphen, so a record starting on day 123 of 2015 goes to "2015-123" under
			// outputDir.
			targetDir = new File(outputDir, StringUtils.FOUR_DIGITS.format(startTime.getYear()) + "-" + StringUtils.THREE_DIGITS.format(startTime.getDayOfYear()));
			if (targetDir.exists()) {
				log.fine("Writing to already existing output directory '"+targetDir.getPath()+"'.");
			} else if (targetDir.mkdir()) {
				log.info("Created new output directory '"+targetDir.getPath()+"'.");
			} else {
				log.warning("Could not create output directory '"+targetDir.getAbsolutePath()+"'. Will use '"+outputDir+"' directory instead.");
				// A failure to create the directory is not fatal; the file is written directly
				// into outputDir instead.
				targetDir = outputDir;
			}
		} else {
			// Without sorting, this is outputDir, which is null when no output directory was
			// given.
			targetDir = outputDir;
		}
		return(targetDir);
	}

	/**
	 * Evaluates the search interval, start offset and stop offset options.
	 * 
	 * @throws CmdLineException
	 */
	private void handleSearchOptions() {
		if (searchIntervalOption.isMatched()) {
			try {
				// The interval is parsed before the offsets because the start offset check below
				// divides by it.
				searchInterval = Integer.parseInt(searchIntervalOption.getValue());
			} catch (NumberFormatException e) {
				throw new CmdLineException("The string '" + searchIntervalOption.getValue() + "' is not a valid number. Please use a positive integer value as argument for the '"+searchIntervalOption.getLongSyntax()+"' command line option.");
			}
			if (searchInterval <= 0) {
				throw new CmdLineException("The search interval '" + searchInterval + "' is zero or even a negative number. Please use a positive (!) integer value as argument for the '"+searchIntervalOption.getLongSyntax()+"' command line option.");
			}
			// A power of two has exactly one bit set, so n & (n - 1) is zero: 512 & 511 = 0, while
			// 600 & 599 = 592, which triggers the warning. The value is still accepted.
			if ((searchInterval & (searchInterval - 1)) != 0) {
				log.warning("The selected search interval is not a power of two! Usually, it does not make sense to use a value of '"+searchInterval+"'. However, your wish is my command...");
			}
			// Larger intervals are accepted but warned about, since a step wider than a record can
			// jump over a whole record.
			if (searchInterval > 4096) {
				log.warning("The selected search interval is most likely to large! EDL miniSEED records are typically 4096 bytes long and by using a larger search interval ('"+searchInterval+"') you risk jumping over complete EDL miniSEED records in the input. You have been warned...");
			}
			log.info("Using a search interval of "+searchInterval+" bytes.");
		} else {
			log.fine("Using the default search interval of "+searchInterval+" bytes.");
		}

		if (startOffsetOption.isMatched()) {
			try {
				// Parsed with Integer.parseInt although the field is long, so accepted values run
				// from 0 to Integer.MAX_VALUE; larger numbers are reported as not a valid number.
				startOffset = Integer.parseInt(startOffsetOption.getValue());
			} catch (NumberFormatException e) {
				throw new CmdLineException("The string '" + startOffsetOption.getValue() + "' is not a valid number. Please use a positive integer value as argument for the '"+startOffsetOption.getLongSyntax()+"' command line option.");
			}
			if (startOffset < 0) {
				throw new CmdLineException("The start offset '" + startOffset + "' is  a negative number. Please use a positive (!) integer value as argument for the '"+startOffsetOption.getLongSyntax()+"' command line option.");
			}
			// This is only a warning: with an interval of 512, a start offset of 1000 leaves 1000
			// % 512 = 488, so failed attempts step from 1000 to 1512, 2024 and so on instead of
			// landing on multiples of the interval.
			if (startOffset % searchInterval != 0) {
				log.warning("The start offset ('"+startOffset+"') is not a multiple of the search interval ('"+searchInterval+"'). Although this is a valid combination, it is a rather unusual one! Maybe a spelling mistake? Anyway, I will do as you wish.");
			}
			log.info("Using a start offset of "+startOffset+" bytes.");
		} else {
			log.fine("Using the default start offset of "+startOffset+" bytes.");
		}

		if (stopOffsetOption.isMatched()) {
			try {
				stopOffset = Integer.parseInt(stopOffsetOption.getValue());
			} catch (NumberFormatException e) {
				throw new CmdLineException("The string '" + stopOffsetOption.getValue() + "' is not a valid number. Please use a positive integer value as argument for the '"+stopOffsetOption.getLongSyntax()+"' command line option.");
			}
			if (stopOffset < 0) {
				throw new CmdLineException("The stop offset '" + stopOffset + "' is a negative number. Please use a positive (!) integer value as argument for the '"+stopOffsetOption.getLongSyntax()+"' command line option.");
			}
			// Relies on the start offset being parsed first; with a start offset of 4096, a stop
			// offset of 4096 is rejected and 4097 is accepted.
			if (stopOffset <= startOffset) {
				throw new CmdLineException("The stop offset ('"+stopOffset+"') must be larger than the start offset ('"+startOffset+"'). Everything else does not make sense!");
			}
			log.info("Using a stop offset of "+stopOffset+" bytes.");
		} else {
			log.fine("Using the default stop offset of "+stopOffset+" bytes.");
		}
	}

	
	/**
	 * Evaluates the duplicate detection option.
	 */
	private void handleSelectionOptions() {
		if (disableDedupeOption.isMatched()) {
			dedupeRecords = false;
			log.info("Disabling detection of duplicate miniSEED records!");
		} else {
			log.fine("Using the default dedupe setting of '"+dedupeRecords+"'.");
		}
	}

	
	/**
	 * Evaluates the output related options.
	 * 
	 * @throws CmdLineException
	 */
	private void handleOutputOptions() {
		// Each of the three flags below needs an output directory, so each is rejected when it is
		// given without one.
		if (!outputDirOption.isMatched()) {
			// NOTE: Some output is enfordced by creating corresponding
			// sub-directories of a fragment. Hence, check if sorting
			// is enforced but not an output directory at the same time ..
			if (forceOverwriteOption.isMatched()) {
				throw new CmdLineException("The '--force-overwrite' option is only allowed in conjunction with the '--output-dir=DIR' option.");
			} 
			if (forceConcatenateOption.isMatched()) {
				throw new CmdLineException("The '--force-concat' option is only allowed in conjunction with the '--output-dir=DIR' option.");
			} 
			if (forceSortOption.isMatched()) {
				throw new CmdLineException("The '--force-sort' option is only allowed in conjunction with the '--output-dir=DIR' option.");
			}
		}

		if (dryRunOption.isMatched()) {
			dryRun = true;
			log.info("Running in \"trial mode\". No changes or modifications will be made to the file system whatsoever!");
		}
		
		// Check, if the output directory is valid
		if (outputDirOption.isMatched()) {
			outputDir = new File(outputDirOption.getValue());
			// The directory must already exist; it is never created here, only checked for being a
			// directory and being writable.
			if (!outputDir.isDirectory() || !outputDir.canWrite()) {
				outputDir = null;
				throw new CmdLineException("Cannot write miniSEED files to '"+outputDirOption.getValue()+"'. Does this directory exist and if yes, is it writable?");
			}
			log.info("All recoverable miniSEED data will be written to the '"+outputDir.getPath()+"' directory.");
		} else {
			outputDir = null;
			log.fine("All results will be written to \"standard output\" (console).");
		}
		
		if (forceOverwriteOption.isMatched()) {
			forceOverwrite = true;
			log.info("Already existing miniSEED files will be overwritten!");
		} else {
			forceOverwrite = false;
			log.fine("Already existing miniSEED files will NOT be overwritten.");
		}

		if (forceConcatenateOption.isMatched()) {
			forceConcatenate = true;
			log.info("Concatenate the miniSEED output in as few files as possible.");
		} else {
			forceConcatenate = false;
			log.fine("Create a new miniSEED output file for every input file.");
		}

		if (forceSortOption.isMatched()) {
			forceSort = true;
			log.info("In addition, the recovered miniSEED data will be sorted into \"year\"-\"day-of-year\" subdirectories.");
		} else {
			forceSort = false;
			log.fine("The recovered miniSEED data will not be sorted.");
		}
	}

	
	/**
	 * Builds the list of input files from the command line arguments.
	 * 
	 * @return The input files, or the standard input token if no argument was given.
	 */
	private SortedFileSet handleFileArguments() {
		// Inputs are collected into a set ordered by SortByExtension, so the processing order
		// follows that comparator rather than the order on the command line.
		final SortedFileSet inputList = new SortedFileSet(new SortByExtension());

		// With no arguments, the standard input token is the only entry, and run reads System.in
		// for it.
		if (cmdLineParser.getArgumentList().isEmpty()) {
			log.info("Searching for miniSEED data in \"standard input\".");
			inputList.add(SortedFileSet.STANDARD_INPUT_TOKEN);
		} else {
			log.info("Building list of input files..");
			for(final String name : cmdLineParser.getArgumentList()) {
				final File file = new File(name);

				// Names that do not exist are dropped with a warning instead of aborting, so one
				// typo does not stop the remaining inputs.
				if (file.exists()) {
					inputList.add(file);
				} else {
					log.warning("File or directory '"+name+"' given at the command line does not exist! Maybe a typing error?");
				}
			}
		}
		
		// An empty set is still returned; run then processes nothing and logs zero totals.
		if (inputList.isEmpty()) {
			log.severe("No suitable input files found.");
		} else {
			log.info("Found "+inputList.size()+" file(s) to process.");
		}
		return(inputList);
	}


	/***************************************************************************
	 **   Main Loop                                                             */
	public void run() throws IOException {
		final Stopwatch    totalRunTime       = new Stopwatch();
		long recordCount   = 0;
		long fragmentCount = 0;
		long totalData     = 0;

		MessageDigest digestAlgorithm = initFingerprintAlgorithm();
		// Without a digest, deduplication is switched off here so the loop never calls
		// record.digest with a null algorithm.
		if (digestAlgorithm == null && dedupeRecords) {
			log.warning("Could not find/load required hash algorithm. Detection of duplicate miniSEED records was disabled.");
			this.dedupeRecords = false;
		}

		InputStream inStream          = null;
		long fileOffset               = 0;
		MiniseedTraceWriter outWriter   = null;
		
		final SortedFileSet inputList = handleFileArguments();

		// Process the complete input list
		for (final File inFile : inputList) {
			// A fresh digest set for each input file means duplicates are detected only within one
			// file; the same record appearing in two files is written twice.
			final Set<ByteArray> digestSet = new HashSet<ByteArray>();
			// Create a suitable buffer to read the file fast..
			try {
				if (inFile.equals(SortedFileSet.STANDARD_INPUT_TOKEN)) {
					// Read from standard input
					inStream = System.in;
				} else {
					if (!inFile.canRead()) {
						log.severe("Input file '"+inFile.getAbsolutePath()+"' is not readable!");
						continue;
					}
					log.info("Start reading from "+inFile.getPath());

					// Read miniseed data from a file
					inStream = new BufferedInputStream(new FileInputStream(inFile));
				}
				assert(inStream.markSupported()) : "Support for method 'mark()' method is required!";

				// Unless concatenating, start a new output file for every input file.
				if (!forceConcatenate) {
					// Without concatenation, the previous writer is closed here, and the null
					// writer makes the first accepted record of this file open a new output file.
					FileUtils.flushClose(outWriter);
					outWriter  = null;
					// NOTE: The new miniseed file will be created on demand!
				}
				
				// fileOffset counts bytes from the start of the current input and is compared with
				// stopOffset, which is measured from the same point.
				fileOffset = 0;
				if (startOffset > 0) {
					// The skipped bytes are added to fileOffset so that the stop offset stays
					// absolute rather than relative to the start offset.
					inStream.skip(startOffset);
					fileOffset += startOffset;
				}
				log.fine("Offset #"+fileOffset+", begin reading ..");
				while(true) {
					try {
						// Marking before each parse attempt lets a failed attempt reset to this
						// position, so the next attempt starts exactly searchInterval bytes later;
						// for example, a failure at offset 1024 with the default interval retries
						// at 1536.
						inStream.mark(searchInterval);
						
						// Parse miniSEED header
						final Record record = new Record();
						// read returns the number of bytes consumed, or -1 at the end of the
						// input, which ends this file.
						int count = record.read(inStream);
						if (count == -1) {
							log.info("Finished reading data! (Reason: End of file)");
							break;
						}
						// The bytes of records rejected below are still added here, so fileOffset
						// keeps following the stream position.
						fileOffset += count;
						log.fine("Found record "+record);
						
						// Several reasons why the record is not accepted
						if (record.getCodec() != EncodingFormat.ASCII) {
							// ASCII records skip the sample checks; any other record is dropped
							// when it declares no samples or when decoding yields a count
							// different from the declared one, for example 80 decoded where 100
							// are declared.
							if (record.getSampleCount() == 0) {
								log.warning("Ignoring empty record "+record);
								continue; // while
							}
							final double[] samples = record.getSampleData();
							if (samples.length != record.getSampleCount()) {
								log.warning("Could not read the expected number of samples!");
								continue; // while
							}
						}
						
						if (dedupeRecords) {							
							// The record digest is wrapped in a ByteArray to serve as a set key;
							// the first copy is kept and each later record with the same digest is
							// skipped.
							final ByteArray digest = new ByteArray(record.digest(digestAlgorithm));
							if (digestSet.contains(digest)) {
								log.fine("Record was already recovered previously. Skipping this copy.");
								continue; // while
							} else {
								digestSet.add(digest);
							}
						}
						
						// No errors happened so far and no data samples were truncated
						totalData  += count;
						// totalData and recordCount include only accepted records, also in a dry
						// run, which is what the dry-run summary reports.
						++recordCount;

						if (dryRun) {
							continue; // while
						}
						
						// Write the miniSEED record.
						// NOTE: If the append fails, then the file does not contain
						// continuous data. This means, flush the stream and write
						// everything to a new outpout file..
						if ((outWriter == null)
								|| (!outWriter.append(record))) {
							// First, flush() and close() the old stream, then open 
							// a newone and write the current miniSEED record 
							// to thenew output.
							++fragmentCount;
							// A new fragment begins whenever there is no writer yet or append
							// refuses the record: the old writer is closed first, then a writer is
							// created from this record in the directory chosen by getTargetDir,
							// and the record is appended to it.
							FileUtils.flushClose(outWriter);
							outWriter = MiniseedTraceWriter.newFromMiniseed(record, getTargetDir(record), forceOverwrite);

							// Now, since a new miniSEED outpout file exists,
							// write the record.
							outWriter.append(record);
						}
						log.fine("Offset #"+fileOffset+" recovered record '"+record+"'.");
					} catch (MiniseedException e) {
						// The stop offset is checked only after a failed parse, so a run of valid
						// records keeps being read past it, and only the next failed attempt
						// beyond it ends the file.
						if (fileOffset <= stopOffset) {
							log.fine("Offset #"+fileOffset+", skipping "+searchInterval+" bytes.");
								
								// reset returns to the mark set before the failed parse,
								// discarding whatever the parse consumed, and the skip then
								// advances by one interval.
								inStream.reset();
								inStream.skip(searchInterval);
								fileOffset += searchInterval;
						} else {
							log.info("Offset #"+fileOffset+", finished reading data! Reason: stop offset limit of #"+stopOffset+" was reached.");
							break; // while
						}
					} catch (EOFException e) {
						// An EOFException, such as one from a truncated final record, ends this
						// file like a normal end of input.
						break;
					}
				}
				log.fine("Recovered "+recordCount+" records so far.");
			} catch (FileNotFoundException e) {
				// An input error ends only the current file; the writer is flushed but kept open,
				// so with concatenation the next file can continue writing to it.
				if (outWriter != null) {
					outWriter.flush();
				}
				log.severe("File '"+inFile.getPath()+"' has disappeared from the filesystem!");
			} catch (IOException e) {
				if (outWriter != null) {
					outWriter.flush();
				}
				log.severe("Filesystem input/output error while reading from file '"+inFile.getAbsolutePath()+"'! " + e.getMessage());
			} finally {
				// The input stream is closed after each file, whether reading ended normally or
				// with an error.
				FileUtils.flushClose(inStream);
			}
		}
		// The last writer stays open across the loop and is closed only here, once all input is
		// done.
		FileUtils.flushClose(outWriter);

		if (dryRun) {
			// Sizes are reported in mebibytes by dividing by 1024 twice, so 3145728 bytes of
			// accepted records are shown as 3 mebibytes.
			log.info("Can recover "+recordCount+" miniSEED records (about "+StringUtils.TWO_DECIMAL_PLACES.format(totalData/1024.0/1024.0)+" mebibytes).");
		} else {
			log.info("Recovered " + fragmentCount + " continuous miniSEED data fragment(s) (total: "+recordCount+" records, "+StringUtils.TWO_DECIMAL_PLACES.format(totalData/1024.0/1024.0)+" mebibytes).");
		}
		log.info("Finished in "+totalRunTime);
	}
	
}
