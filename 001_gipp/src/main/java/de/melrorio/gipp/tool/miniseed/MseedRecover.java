package de.melrorio.gipp.tool.miniseed;

import de.melrorio.gipp.common.array.ByteArray;
import de.melrorio.gipp.common.cmdline.CmdLineBoolean;
import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.crypto.GippSecurityProvider;
import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.file.SortByExtension;
import de.melrorio.gipp.common.file.SortedFileSet;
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
 * Tries to recover miniSEED records from damaged files, "resynchronizing" at
 * record boundaries, skipping over faulty record data if necessary.
 *
 */
public class MseedRecover extends GippToolsApplication {

    /**
     * Order matters: initFingerprintAlgorithm takes the first entry that MessageDigest.getInstance
     * can resolve.
     */
    private static final List<String> PREFERED_FINGERPRINTS = new ArrayList<String>();

    static {
        // Register the security provider offering additional hash algorithms
        Security.addProvider(new GippSecurityProvider());
        // Add hash algorithms in order of preference
        PREFERED_FINGERPRINTS.add("MD5");
        PREFERED_FINGERPRINTS.add("SHA-1");
        // Not one of the standard JDK digests; it depends on the provider registered above.
        PREFERED_FINGERPRINTS.add("CRC64");
    }

    /**
     * Try to initialize the &quot;fingerprint&quot; algorithm to be used to
     * detect duplicate miniSEED records. Returns the <code>MessageDigest</code>
     * or <code>null</code> if no suitable algorithm could be found.
     *
     * see {@link #dedupeRecords}
     */
    private MessageDigest initFingerprintAlgorithm() {
        // Returns the first algorithm in PREFERED_FINGERPRINTS order that can be instantiated. The
        // "Using" message is logged before the attempt, so an unavailable algorithm is followed by
        // its "not available" message.
        for (String algorithm : PREFERED_FINGERPRINTS) {
            try {
                log.info("Using \"" + algorithm + "\" hash algorithm to detect duplicate miniSEED records.");
                return MessageDigest.getInstance(algorithm);
            } catch (NoSuchAlgorithmException exp) {
                log.info("\"" + algorithm + "\" algorithm is not available!");
            }
        }
        return null;
    }

    /**
     * Picks the output directory for a record: a year-dayofyear subdirectory of outputDir derived
     * from the record's start time when --force-sort is set, otherwise outputDir itself.
     */
    private File getTargetDir(Record record) {
        assert record != null : "MiniSEED 'record' argument must not be 'null'!";
        TimeMoment startTime = record.getStartTime();
        File targetDir = null;
        if (forceSort) {
            // Sort the output in year-dayofyear subdirectories
            targetDir = new File(outputDir, StringUtils.FOUR_DIGITS.format(startTime.getYear()) + "-"
                    + StringUtils.THREE_DIGITS.format(startTime.getDayOfYear()));
            if (targetDir.exists()) {
                log.fine("Writing to already existing output directory \"" + targetDir.getPath() + "\".");
            } else if (targetDir.mkdir()) {
                log.info("Created new output directory \"" + targetDir.getPath() + "\".");
            } else {
                log.warning("Could not create output directory \"" + targetDir.getAbsolutePath()
                        + "\". Will use \"" + outputDir + "\" directory instead.");
                // Fall back to the top-level output directory so the record is still written
                // instead of being dropped.
                targetDir = outputDir;
            }
        } else {
            // Null when no output directory was given. handleOutputOptions rejects --force-sort
            // without --output-dir, so the sorting branch above always builds on a non-null
            // outputDir.
            targetDir = outputDir;
        }
        return targetDir;
    }

    // ----------------------------- command line parameter ----------------------------- //

    /** The directory where all new data files will be written into **/
    private File outputDir;

    private final CmdLineString outputDirOption = GippToolsCommonOptions.newOutputDirectoryOption();

    /** Force (silent) overwrite of existing data files **/
    private boolean forceOverwrite;

    private final CmdLineBoolean forceOverwriteOption = GippToolsCommonOptions
            .newForceOverwriteOption();

    /** Flag to force data concatenation **/
    private boolean forceConcatenate;

    private final CmdLineBoolean forceConcatenateOption = new CmdLineBoolean("force-concat",
            "Concatenate the miniSEED output creating as few new files as possible. This means that a"
            + " new output file is only started when there is a (data) discontinuity in the miniSEED"
            + " input. Without discontinuity the recovered data is simply appended to the miniSEED file."
            + "\nBy default however, a new miniSEED output file is created for every single input file.");

    /** Flag to force output sort **/
    private boolean forceSort;

    private final CmdLineBoolean forceSortOption = new CmdLineBoolean("force-sort",
            "Sort the recovered miniSEED fragments. If this flag is set, an additional (sub-)directory"
            + " level (consisting of the 'year' and 'day-of-year' of the fragment) will be created"
            + " inside the output directory. All \"recovered\" miniSEED data is placed in the"
            + " respective subdirectory");

    /** A trial run performs all actions except of actually modifying any archive files **/
    private boolean dryRun;

    private final CmdLineBoolean dryRunOption = new CmdLineBoolean("dry-run",
            "Perform a trial run with no changes and modifications made to the file system"
            + " whatsoever (and, of course, no miniSEED output).\nHint: This command line option is used"
            + " best in conjunction with the '--verbose' option, so you can see what would happen if"
            + " it were not a trial run.");

    /** Number of bytes to skip (ignore) from start of the input data **/
    private long startOffset;

    private final CmdLineString startOffsetOption = new CmdLineString("start-offset",
            "Before any data is analyzed, this many bytes are skipped and ignored from the input."
            + " Use this option to \"fast forward\" through the input to a position where you suspect"
            + " recoverable miniSEED data.");

    /** Stop search for valid miniSEED records after this offset has been passed **/
    private long stopOffset;

    private final CmdLineString stopOffsetOption = new CmdLineString("stop-offset",
            "The search for intact miniSEED data will be aborted after the stop offset was passed. The"
            + " offset is given in bytes and is calculated from the beginning of the input (and NOT"
            + " relative to the start offset parameter).\n Note: This offset is not used as an absolute,"
            + " hard stop criteria! If the limit is reached while currently extracting valid miniSEED"
            + " data from the stream, the program will rather finish extracting the current (intact)"
            + " data than to stop abruptly in the middle of some miniSEED record.");

    /** Search interval (check for valid miniSEED records every N bytes) **/
    private int searchInterval;

    private final CmdLineString searchIntervalOption = new CmdLineString("search-interval",
            "Search interval in bytes. When searching for miniSEED data in the input, the program will"
            + " look every VALUE bytes if a valid miniSEED record starts at that offset.\nAlthough"
            + " in principal, any interval is possible, it probably does not make sense to use anything"
            + " other than a power of two (i.e. 1, 2, 4, 8, 16, etc.).\nNote: The default value of 512"
            + " bytes seems to work fine in about any situation. So usually you don't need to use this"
            + " option at all.");

    /**
     * Flag to set if a duplicate detection of miniSEED records shall be performed.<br/>
     * Default behavior is to automatically detect duplicate miniSEED records and to only
     * recover one copy.
     * 
     * see {@link #initFingerprintAlgorithm()}
     */
    private boolean dedupeRecords;

    private final CmdLineBoolean disableDedupeOption = new CmdLineBoolean("no-dedupe",
            "Disable the detection of duplicate miniSEED records.\n" +
            "However, the default behavior (without this option) is to automatically detect multiples"
            + " of miniSEED records and to only recover one copy.");

    /**
     * Process search command line options, check them for validity and plausibility
     */
    private void handleSearchOptions() {

        // Check search interval argument
        if (searchIntervalOption.isMatched()) {
            try {
                searchInterval = Integer.parseInt(searchIntervalOption.getValue());
            } catch (NumberFormatException e) {
                throw new CmdLineException("The string \"" + searchIntervalOption.getValue()
                        + "\" is not a valid number. Please use a positive integer value as argument"
                        + " for the '" + searchIntervalOption.getLongSyntax() + "' command line option.");
            }
            if (searchInterval <= 0) {
                throw new CmdLineException("The search interval \"" + searchInterval
                        + "\" is zero or even a negative number. Please use a positive (!) integer value"
                        + " as argument for the '" + searchIntervalOption.getLongSyntax() + "' command line option.");
            }
            // x & (x - 1) clears the lowest set bit, so the result is zero only for powers of two:
            // 512 & 511 = 0, while 384 & 383 = 256 gives the warning. This runs after the
            // positivity check because 0 & -1 is zero as well.
            if ((searchInterval & (searchInterval - 1)) != 0) {
                log.warning("The selected search interval is not a power of two! Usually, it does not"
                        + " make sense to use a value of '" + searchInterval + "'. However, your wish"
                        + " is my command...");
            }
            if (searchInterval > 4096) {
                log.warning("The selected search interval is most likely to large! EDL miniSEED records"
                        + " are typically 4096 bytes long and by using a larger search interval"
                        + " ('" + searchInterval + "') you risk jumping over complete EDL miniSEED records in"
                        + " the input. You have been warned...");
            }
            log.info("Using a search interval of " + searchInterval + " bytes.");
        } else {
            log.fine("Using the default search interval of " + searchInterval + " bytes.");
        }

        // Check start offset argument
        if (startOffsetOption.isMatched()) {
            try {
                // Parsed as an int and widened to long, so values above 2147483647 are rejected as
                // not a valid number.
                startOffset = Integer.parseInt(startOffsetOption.getValue());
            } catch (NumberFormatException e) {
                throw new CmdLineException("The string \"" + startOffsetOption.getValue()
                        + "\" is not a valid number. Please use a positive integer value as argument for"
                        + " the '" + startOffsetOption.getLongSyntax() + "' command line option.");
            }
            if (startOffset < 0L) {
                throw new CmdLineException("The start offset \"" + startOffset
                        + "\" is  a negative number. Please use a positive (!) integer value as argument for"
                        + " the '" + startOffsetOption.getLongSyntax() + "' command line option.");
            }
            // Relies on searchInterval having been parsed and checked to be positive above, so the
            // modulo never divides by zero. Example: 1000 % 512 = 488 warns, 1024 % 512 = 0 does
            // not.
            if ((startOffset % searchInterval) != 0) {
                log.warning("The start offset ('" + startOffset + "') is not a multiple of the search"
                        + " interval ('" + searchInterval + "'). Although this is a valid combination,"
                        + " it is a rather unusual one! Maybe a spelling mistake? Anyway, I will do as you wish.");
            }
            log.info("Using a start offset of " + startOffset + " bytes.");
        } else {
            log.fine("Using the default start offset of " + startOffset + " bytes.");
        }

        // Check stop offset argument
        if (stopOffsetOption.isMatched()) {
            try {
                // Same int range as the start offset; without this option the default stop offset
                // stays Long.MAX_VALUE.
                stopOffset = Integer.parseInt(stopOffsetOption.getValue());
            } catch (NumberFormatException e) {
                throw new CmdLineException("The string \"" + stopOffsetOption.getValue()
                        + "\" is not a valid number. Please use a positive integer value as argument for"
                        + " the '" + stopOffsetOption.getLongSyntax() + "' command line option.");
            }
            if (stopOffset < 0L) {
                throw new CmdLineException("The stop offset \"" + stopOffset
                        + "\" is a negative number. Please use a positive (!) integer value as argument for"
                        + " the '" + stopOffsetOption.getLongSyntax() + "' command line option.");
            }
            // Compares against the start offset parsed just above (0 when not given), so the start
            // offset has to be handled first.
            if (stopOffset <= startOffset) {
                throw new CmdLineException("The stop offset ('" + stopOffset + "') must be larger than the"
                        + " start offset ('" + startOffset + "'). Everything else does not make sense!");
            }
            log.info("Using a stop offset of " + stopOffset + " bytes.");
        } else {
            log.fine("Using the default stop offset of " + stopOffset + " bytes.");
        }
    }

    /**
     * Process select command line options, check them for validity and plausibility
     */
    private void handleSelectionOptions() {

        // Check dedupe argument
        if (disableDedupeOption.isMatched()) {
            // Only turns detection off; run() can also turn it off when no hash algorithm is
            // available.
            dedupeRecords = false;
            log.info("Disabling detection of duplicate miniSEED records!");
        } else {
            log.fine("Using the default dedupe setting of '" + dedupeRecords + "'.");
        }
    }

    /**
     * Process output command line options, check them for validity and plausibility
     */
    private void handleOutputOptions() {

        // Check global forceOverwrite, forceConcatenate and forceSort arguments
        if (!outputDirOption.isMatched()) {
            // These options only concern file output, so they are rejected when output would go to
            // standard output.
            if (forceOverwriteOption.isMatched()) {
                throw new CmdLineException("The '--force-overwrite' option is only allowed in conjunction"
                        + " with the '--output-dir=DIR' option.");
            }
            if (forceConcatenateOption.isMatched()) {
                throw new CmdLineException("The '--force-concat' option is only allowed in conjunction"
                        + " with the '--output-dir=DIR' option.");
            }
            if (forceSortOption.isMatched()) {
                throw new CmdLineException("The '--force-sort' option is only allowed in conjunction"
                        + " with the '--output-dir=DIR' option.");
            }
        }

        // Dry run??
        if (dryRunOption.isMatched()) {
            dryRun = true;
            log.info("Running in \"trial mode\". No changes or modifications will be made to the"
                    + " file system whatsoever!");
        }

        // Process output parameters
        if (outputDirOption.isMatched()) {
            outputDir = new File(outputDirOption.getValue());
            // The directory must already exist and is never created here; only the year-dayofyear
            // subdirectories are created later in getTargetDir.
            if (!outputDir.isDirectory() || !outputDir.canWrite()) {
                // Reset before throwing so no unusable directory is left in the field.
                outputDir = null;
                throw new CmdLineException("Cannot write miniSEED files to \"" + outputDirOption.getValue()
                        + "\". Does this directory exist and if yes, is it writable?");
            } else {
                log.info("All recoverable miniSEED data will be written to the \"" + outputDir.getPath()
                        + "\" directory.");
            }
        } else {
            outputDir = null;
            log.fine("All results will be written to \"standard output\" (console).");
        }

        // Check forceOverwrite argument
        if (forceOverwriteOption.isMatched()) {
            forceOverwrite = true;
            log.info("Already existing miniSEED files will be overwritten!");
        } else {
            forceOverwrite = false;
            log.fine("Already existing miniSEED files will NOT be overwritten.");
        }

        // Check forceConcatenate argument
        if (forceConcatenateOption.isMatched()) {
            forceConcatenate = true;
            log.info("Concatenate the miniSEED output in as few files as possible.");
        } else {
            forceConcatenate = false;
            log.fine("Create a new miniSEED output file for every input file.");
        }

        // Check forceSort argument
        if (forceSortOption.isMatched()) {
            forceSort = true;
            log.info("In addition, the recovered miniSEED data will be sorted into"
                    + " \"year\"-\"day-of-year\" subdirectories.");
        } else {
            forceSort = false;
            log.fine("The recovered miniSEED data will not be sorted.");
        }
    }

    /** Returns a list of (regular) files from multiple command line arguments **/
    private SortedFileSet handleFileArguments() {
        SortedFileSet inputList = new SortedFileSet(new SortByExtension());
        if (cmdLineParser.getArgumentList().size() == 0) {
            // Nothing to do but to search for miniSEED data in stdin
            log.info("Searching for miniSEED data in \"standard input\".");
            // Token standing for standard input, used when no file arguments are given at all.
            inputList.add(SortedFileSet.STANDARD_INPUT_TOKEN);
        } else {
            // Check all input files given at command line
            log.info("Building list of input files..");
            for (String name : cmdLineParser.getArgumentList()) {
                File file = new File(name);
                if (file.exists()) {
                    inputList.add(file);
                } else {
                    log.warning("File or directory '" + name + "' given at the command line does not exist!"
                            + " Maybe a typing error?");
                }
            }
        }

        // Sanity check
        if (inputList.size() == 0) {
            // An empty list is not treated as an error: run() processes nothing and still logs its
            // summary.
            log.severe("No suitable input files found.");
        } else {
            log.info("Found " + inputList.size() + " file(s) to process.");
        }

        return inputList;
    }

    /**
     * Search all (damaged) input files for valid miniSEED data and create new miniSEED
     * files for each continuous data stream that was found in the input.
     */
    public void run() throws IOException {

        // Variables & resources
        Stopwatch totalRunTime = new Stopwatch();
        long recordCount = 0;
        long fragmentCount = 0;
        long totalData = 0; // in bytes
        MessageDigest digestAlgorithm = initFingerprintAlgorithm();
        // Without any usable hash algorithm the run still continues, only without duplicate
        // detection.
        if (digestAlgorithm == null && dedupeRecords) {
            log.warning("Could not find/load required hash algorithm. Detection of duplicate miniSEED"
                    + " records was disabled.");
            dedupeRecords = false;
        }
        InputStream inStream = null;
        long fileOffset = 0; // in bytes
        MiniseedTraceWriter outWriter = null;

        // Process list of input files given at the command line
        SortedFileSet inputList = handleFileArguments();
        for (File inFile : inputList) {

            // Each input file has it's own fingerprint cache
            Set<ByteArray> digestSet = new HashSet<ByteArray>();

            try {
                // Open input file for reading. If no input file was found, we
                // try to read from standard input as a last resort...
                if (inFile.equals(SortedFileSet.STANDARD_INPUT_TOKEN)) {
                    // The finally block below closes this stream just like a file stream.
                    inStream = System.in;
                } else {
                    // Try to open input file for reading
                    if (!inFile.canRead()) {
                        log.severe("Input file '" + inFile.getAbsolutePath() + "' is not readable!");
                        continue;
                    }
                    log.info("Start reading from " + inFile.getPath());
                    inStream = new BufferedInputStream(new FileInputStream(inFile));
                }

                // Assert that our input stream supports the 'mark()' method
                assert inStream.markSupported() : "Support for method 'mark()' method is required!";

                // Close any previous output file writer (if not 'concatenate' flag was set)
                if (!forceConcatenate) {
                    // Without --force-concat every input file starts a fresh output file; with it
                    // the writer carries over and keeps appending as long as the data stays
                    // continuous.
                    FileUtils.flushClose(outWriter);
                    outWriter = null;
                }

                // Skip the start offset before any data is read
                if (startOffset > 0) {
                    inStream.skip(startOffset);
                    // fileOffset counts from the beginning of the input, so the stop offset is
                    // compared against absolute positions, not positions relative to the start
                    // offset.
                    fileOffset += startOffset;
                }

                // Looping through a single input file ...
                log.fine("Offset #" + fileOffset + ", begin reading ..");
                while (true) {

                    // Try to (re) read first omitted miniSEED record?
                    try {
                        while (true) {
                            // Set a mark at the current position of the stream
                            inStream.mark(searchInterval);

                            // Attempt to read miniSEED record at this position of the input stream
                            Record record = new Record();
                            int count = record.read(inStream);
                            // -1 means the stream ended at a record boundary; this leaves the
                            // inner loop and finishes the file.
                            if (count == -1) {
                                // End of stream reached
                                log.info("Finished reading data! (Reason: End of file)");
                                break;
                            }
                            log.fine("Found record " + record);
                            // Records without samples carry nothing to recover and are neither
                            // written nor counted.
                            if (record.getSampleCount() == 0) {
                                log.warning("Ignoring empty record " + record);
                                continue;
                            }
                            // Try to actually read the sample data
                            double[] samples = record.sampleArray();
                            // A record whose decoded samples do not match its declared sample
                            // count is treated as damaged and skipped.
                            if (samples.length != record.getSampleCount()) {
                                log.warning("Could not read the expected number of samples!");
                                continue;
                            }

                            // Ignore record, if exactly the same record was already (re) read
                            if (dedupeRecords) {
                                // The digest bytes are wrapped so they can be kept in the set; a
                                // record whose digest was already seen in this file is treated as
                                // a duplicate.
                                ByteArray digest = new ByteArray(record.digest(digestAlgorithm));
                                if (digestSet.contains(digest)) {
                                    log.fine("Record was already recovered previously. Skipping this copy.");
                                    // continue with next record
                                    continue;
                                } else {
                                    digestSet.add(digest);
                                    // continue with unique record below this 'if' block ...
                                }
                            }

                            // Our "job" now is mostly done, we just have to write the record
                            // to it's destination file (if this is no dry-run)
                            fileOffset += count;
                            totalData += count;
                            recordCount += 1;
                            // Dry runs count records and bytes but never create a writer, so
                            // fragmentCount stays 0 and the summary reports only records and size.
                            if (dryRun) {
                                // If this is a test/"dry run", we are done for this record
                                continue;
                            }

                            // Write record (create new output file if necessary)
                            if (outWriter == null || !outWriter.append(record)) {
                                // This is either first record written overall, no more continuous
                                // data in the stream (data gap), or because the record is for a
                                // different data stream have to (re)initialize the writer
                                fragmentCount += 1;
                                // Ends the previous fragment's file before a new one is started;
                                // on the very first record there is no previous writer yet.
                                FileUtils.flushClose(outWriter);
                                outWriter = MiniseedTraceWriter.newFromMiniseed(record, getTargetDir(record), forceOverwrite);
                                assert outWriter != null : "Failed to initialize miniSEED trace writer!";

                                // The writer was just created from this very record, so the result
                                // of append is not checked here.
                                outWriter.append(record);
                            }
                            // Display final log entry and for the next record ...
                            log.fine("Offset #" + fileOffset + " recovered record \"" + record + "\".");
                        }
                    } catch (MiniseedException e) {
                        // With the default stop offset of Long.MAX_VALUE this branch is always
                        // taken, so resynchronisation then only ends at end of stream. The limit
                        // is checked only here, after a failed read, which is why intact records
                        // beyond the stop offset are still extracted.
                        if (fileOffset <= stopOffset) {
                            // A miniSEED exception occurred while reading the stream, but no stop offset was
                            // reached yet. So we simply go back to the reset position and skip to the next
                            // position (location of another miniSEED record in the stream?)
                            log.fine("Offset #" + fileOffset + ", skipping " + searchInterval + " bytes.");
                            // Return to the mark set just before the failed read, so the next
                            // attempt starts searchInterval bytes past the rejected position
                            // rather than wherever the partial read stopped.
                            inStream.reset();
                            inStream.skip(searchInterval);
                            fileOffset += searchInterval;
                            // Re-enters the inner loop, which sets a fresh mark at the new
                            // position before the next read attempt.
                            continue;
                        } else {
                            // End of stop offset has been passed. So we stop reading the stream.
                            log.info("Offset #" + fileOffset + ", finished reading data! Reason: stop"
                                    + " offset limit of #" + stopOffset + " was reached.");
                        }
                    } catch (EOFException e) {
                        // We reached the end of the stream
                    }
                    log.fine("Recovered " + recordCount + " records so far.");
                    // The outer loop only repeats through the continue above; a clean end of
                    // stream, a passed stop offset or an EOFException all end this input file
                    // here.
                    break;

                } // end while
            } catch (FileNotFoundException e) {
                // Maybe something from an attached network storage disappeared?
                if (outWriter != null) {
                    // Flush rather than close, so what was recovered so far is kept, and with
                    // --force-concat the writer can go on with the next file.
                    outWriter.flush();
                }
                log.severe("File '" + inFile.getPath() + "' has disappeared from the filesystem!");
            } catch (IOException e) {
                // Keep what was recovered so far in the output file
                if (outWriter != null) {
                    // Same as above: recovered data is kept and the writer stays open for the next
                    // input file.
                    outWriter.flush();
                }
                log.severe("Filesystem input/output error while reading from file '"
                        + inFile.getAbsolutePath() + "'!\n  " + e.getMessage());
            } finally {
                // Make sure to close the input file
                FileUtils.flushClose(inStream);
            }
        }

        // Make sure to close any previous output file writer
        FileUtils.flushClose(outWriter);
        outWriter = null;

        // Display final (summary) results
        if (dryRun) {
            // Bytes to mebibytes, for example 16777216 bytes / 1024.0 / 1024 = 16.00.
            log.info("Can recover " + recordCount + " miniSEED records (about "
                    + StringUtils.TWO_DECIMAL_PLACES.format(totalData / 1024.0 / 1024) + " mebibytes).");
        } else {
            log.info("Recovered " + fragmentCount + " continuous miniSEED data fragment(s) (total: "
                    + recordCount + " records, " + StringUtils.TWO_DECIMAL_PLACES.format(totalData / 1024.0 / 1024)
                    + " mebibytes).");
        }
        log.info("Finished in " + totalRunTime);
    }

    // ----------------------------------- object ----------------------------------- //

    /**
     * Prepare the tool to run
     *
     * @param cmdLineArgs
     */
    public MseedRecover(String[] cmdLineArgs) {
        super(cmdLineArgs);
        // Init default argument values
        dryRun = false;
        outputDir = null;
        forceOverwrite = false;
        forceConcatenate = false;
        forceSort = false;
        startOffset = 0L;
        // No stop limit by default; reading then continues to the end of the stream.
        stopOffset = Long.MAX_VALUE;
        // Matches the default documented in the --search-interval help text.
        searchInterval = 512;
        // Duplicate detection stays on unless --no-dedupe is given or run() finds no hash
        // algorithm.
        dedupeRecords = true;
        // Register additional command line options
        cmdLineParser.registerOption(dryRunOption);
        cmdLineParser.registerOption(startOffsetOption);
        cmdLineParser.registerOption(stopOffsetOption);
        cmdLineParser.registerOption(searchIntervalOption);
        cmdLineParser.registerOption(disableDedupeOption);
        cmdLineParser.registerOption(outputDirOption);
        cmdLineParser.registerOption(forceOverwriteOption);
        cmdLineParser.registerOption(forceConcatenateOption);
        cmdLineParser.registerOption(forceSortOption);
        // Adapt command line parser to this tool
        cmdLineParser.setProgramName("mseedrecover");
        cmdLineParser.setProgramDescription("recover miniSEED records from damaged files");
        cmdLineParser.setProgramArguments("[FILE]...");
    }

    public static void main(String[] args) {
        MseedRecover mseedrecover = new MseedRecover(args);
        try {
            mseedrecover.handleCommonOptions();
            mseedrecover.handleGippToolOptions();
            // Must run before run(); inside it the search interval is handled before the offsets
            // whose checks depend on it.
            mseedrecover.handleSearchOptions();
            mseedrecover.handleSelectionOptions();
            mseedrecover.handleOutputOptions();
            mseedrecover.run();
        } catch (CmdLineException e) {
            // Misplaced, misspelled or missing command line options
            mseedrecover.logThrowable(e);
            System.exit(64); // EX_USAGE in /usr/include/sysexits.h
        } catch (IOException e) {
            // Any I/O exception ...
            mseedrecover.logThrowable(e);
            System.exit(74); // EX_IOERR in /usr/include/sysexits.h
        } catch (OutOfMemoryError e) {
            mseedrecover.log.severe("Ran out of memory! Please reduce the amount of miniSEED input to process"
                    + " or increase the JRE heap space.");
            System.exit(70); // EX_SOFTWARE in /usr/include/sysexits.h
        } catch (Exception e) {
            mseedrecover.logThrowable(e);
            // 99 covers any other failure, outside the sysexits codes used above.
            System.exit(99);
        }
    }

}
