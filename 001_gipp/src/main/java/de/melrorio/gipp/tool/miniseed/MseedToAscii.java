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
import java.util.Arrays;
import java.util.Locale;

/**
 * Command-line tool that converts miniSEED records from files, directories or standard input into
 * text, either on standard output or as files in an output directory.
 */
public class MseedToAscii extends GippToolsApplication {
    /** We always output double precision values using a '.' radix point. */
    private static final Locale OUTPUT_LOCALE = Locale.ENGLISH;

    public static enum OutputFormat {
        /** Combination of HEADER and DATA. (default) */
        ALL,
        /** Only miniSEED header information. */
        HEADER,
        /** Only sample values. */
        DATA,
        /** Sample values in a 'psxy' compatible format. */
        GMT
    };

    private final CmdLineString outputFormatOption = new CmdLineString("format",
            "Change the output format. Pick one of the following:\n" + OutputFormat.ALL.toString() +
                " ....... Combination of HEADER and DATA. (Default)\n" + OutputFormat.HEADER.toString() +
                " .... Only miniSEED header information.\n" + OutputFormat.DATA.toString() +
                " ...... Only sample values.\n" + OutputFormat.GMT.toString() +
                " ....... Sample values in a 'psxy' compatible format.\n",
            new String[] { OutputFormat.ALL.toString(), OutputFormat.HEADER.toString(), OutputFormat.DATA.toString(),
                           OutputFormat.GMT.toString() });

    // When no output directory is specified, all text output is written to standard output.
    private File outputDir = null;
    private final CmdLineString outputDirOption = GippToolsCommonOptions.newOutputDirectoryOption();

    private boolean forceOverwrite = false;
    private final CmdLineBoolean forceOverwriteOption = GippToolsCommonOptions.newForceOverwriteOption();

    private boolean forceConcatenate = false;
    private final CmdLineBoolean forceConcatenateOption = new CmdLineBoolean("force-concat",
            "Concatenate the ASCII output creating as few new files as possible. This means "
            + "that a new ASCII output file is only started when there is a (data) discontinuity in the miniSEED input. "
            + "Without discontinuity the converted data is simply appended to the ASCII file." +
            "\nBy default however, a new ASCII output file is created for every single miniSEED input file.");

    private OutputFormat outputFormat = OutputFormat.ALL;

    // An optional and user-configurable list of filename patterns to include.
    private RegexFilenameFilter inputFilter = null;
    private final CmdLineString inputFilterOption = GippToolsCommonOptions.newMiniseedInputFilterOption();

    /**
     * Print a miniSEED record header in a human readable format, e.g.:
     *
     * <pre>
     * # --- sequence number : 000001 --------------------
     * #            station: MACA
     * #            network: CO
     * #            channel: BHZ
     * #           location:
     * #        record size: 512 bytes
     * #         byte order: big-endian
     * #    sample encoding: Steim1
     * #      activity flag: Mon Jan 05 15:21:14 GMT 2009
     * # i/o and clock flag: Fri Feb 20 07:26:40 GMT 2009
     * #  data quality flag: a few criteria for data quality not met
     * #     timing quality: Unknown
     * #       first sample: 2009-001T16:34:39.994900
     * #        last sample: 2009-001T16:34:51.719876
     * #  number of samples: 97
     * #      sampling rate: 8.2775 samples per second
     * #    sampling period: 0.120794044665012 seconds per sample
     * </pre>
     */
    private static void printRecordHeader(PrintWriter out, Record record) {
        // Assertions are checked only when the JVM runs with -ea.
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
        out.format(OUTPUT_LOCALE, "#       first sample: %s%n", record.getStartTime().toDateTimeString());
        out.format(OUTPUT_LOCALE, "#        last sample: %s%n", record.getStopTime().toDateTimeString());
        out.format(OUTPUT_LOCALE, "#  number of samples: %d%n", record.getSampleCount());
        out.format(OUTPUT_LOCALE, "#      sampling rate: %s samples per second%n", StringUtils.roundedNumber(record.getSampleRate(), 0, 9));
        out.format(OUTPUT_LOCALE, "#    sampling period: %s seconds per sample%n", StringUtils.roundedNumber(record.getSamplePeriod(), 0, 9));
    }

    /**
     * Convert the miniSEED samples of a record to ASCII text format and print
     * them neatly arranged in columns. One sample = one line.
     * <p>
     * Each line consists of three fields separated by two spaces:
     * <ul>
     * <li> A date in ISO format: "yyyy-MM-dd" </li>
     * <li> A time in ISO format: "HH:mm:ss.SSSSSS" </li>
     * <li> The recorded sample value (unit: 1 count).
     * </ul>
     * <p>
     * Example:
     *
     * <pre>
     * 2000-01-01  08:00:32.578125  0
     * 2000-01-01  08:00:32.932125  244
     * 2000-01-01  08:00:33.285875  112
     * </pre>
     */
    private static void printDataColumns(PrintWriter out, Record record) {
        assert (out != null) : "Argument 'out' must not be null.";
        assert (record != null) : "Argument 'record' must not be null.";

        TimeMoment time = null;
        double[] samples = record.sampleArray();
        for(int i = 0; i < samples.length; i++) {
            // The time stamp is computed per sample index, so each line carries its own time, not
            // the record start.
            time = record.getTimeAt(i);

            switch(record.getCodec()) {
                case IEEE_FLOAT:
                    // Float samples use 7 significant digits and double samples 15, matching the
                    // precision of each IEEE type. For example, 1.5 prints as "1.500000" with
                    // %.7g. All other encodings go through StringUtils.roundedNumber().
                    // OUTPUT_LOCALE keeps the radix point a '.' whatever the default locale is.
                    out.format(OUTPUT_LOCALE, "%s  %s  %.7g%n", time.toDateString(), time.toTimeString(), samples[i]);
                    break;
                case IEEE_DOUBLE:
                    out.format(OUTPUT_LOCALE, "%s  %s  %.15g%n", time.toDateString(), time.toTimeString(), samples[i]);
                    break;
                default:
                    out.format(OUTPUT_LOCALE, "%s  %s  %s%n", time.toDateString(), time.toTimeString(),
                               StringUtils.roundedNumber(samples[i], 0, 15));
            }
        }
    }

    /**
     * Convert the miniSEED samples of a record to GMT 'psxy'-compatible text
     * format and write them to 'out'. One sample = one line.
     * <p>
     * Example:
     *
     * <pre>
     * &gt;   miniSEED Record #000001 ( MACA, BHZ)
     * 2009-01-05T13:00:00.000000  0
     * 2009-01-05T13:00:01.000000  244
     * 2009-01-05T13:00:02.000000  112
     * </pre>
     */
    private static void printDataGmt(PrintWriter out, Record record) {
        assert (out != null) : "Argument 'out' must not be null.";
        assert (record != null) : "Argument 'record' must not be null.";

        TimeMoment time = null;
        double[] samples = record.sampleArray();
        // Every record opens a new '>' segment header, so psxy does not join lines across record
        // boundaries. The station is padded to width 5 and the channel to width 3, e.g. "MACA"
        // becomes " MACA".
        out.format(OUTPUT_LOCALE, ">   miniSEED Record #%6s (%5s, %3s)%n",
                   record.getSequenceString(), record.getStationId(), record.getChannelId());
        for(int i = 0; i < samples.length; i++) {
            time = record.getTimeAt(i);

            switch(record.getCodec()) {
                case IEEE_FLOAT:
                    out.format(OUTPUT_LOCALE, "%s  %.7g%n", time.toIsoString(), samples[i]);
                    break;
                case IEEE_DOUBLE:
                    out.format(OUTPUT_LOCALE, "%s  %.15g%n", time.toIsoString(), samples[i]);
                    break;
                default:
                    out.format(OUTPUT_LOCALE, "%s  %s%n", time.toIsoString(),
                               StringUtils.roundedNumber(samples[i], 0, 15));
            }
        }
    }

    /**
     * Compose an ASCII output filename combining the miniSEED channel- and stationid and the
     * start date and time.
     * <p>
     * Example (assuming a 'MACA' 'BHZ' start date of January 01, 2000 at 00:00:00):
     * "maca2000001000000.bhz.txt"
     */
    private File asciiFilename(Record record) {
        assert (record != null) : "Argument 'record' must not be null.";

        // use station-ID *and* channel-ID to come up with an informative and unique name for the ASCII file.
        String temp = record.getStationId();
        final String stationId;
        if (temp != null && temp.length() != 0) {
            stationId = temp.toLowerCase();
        } else {
            // A placeholder name is used when the station ID is null or empty, so a filename can
            // always be built.
            stationId = "xyz";
        }

        temp = record.getChannelId();
        final String channelId;
        if (temp != null && temp.length() != 0) {
            // The method 'matches' always evaluates a regular expression
            // against *the whole string*
            // Notice the meta character '\d' for digit!
            if (temp.matches("^p\\d$")) {
                channelId = "pri" + temp.charAt(1);
            } else if (temp.matches("^s\\d$")) {
                channelId = "sec" + temp.charAt(1);
            } else {
                channelId = temp.toLowerCase();
            }
        } else {
            channelId = "xyz";
        }

        TimeMoment startTime = record.getStartTime();
        // For example, station "MACA", channel "BHZ" and a start time whose minimal string is
        // "2000001000000" give "maca2000001000000.bhz". getOutputFile() adds the "txt" extension.
        String basename = stationId + startTime.toMinimalString() + "." + channelId;

        return getOutputFile(outputDir, basename, "txt", forceOverwrite);
    }

    /**
     * Sort out the command line options: Check the value of this tool's input options and set instance
     * variable accordingly.
     * 
     * @throws CmdLineException
     */
    private void handleInputOptions() {
        // The '--include-pattern' option cannot be combined with reading from standard-input..
        if (cmdLineParser.getArgumentList().size() == 0 && inputFilterOption.isMatched()) {
            // Filename patterns filter directory contents only, so they have nothing to act on
            // when the input is standard input.
            throw new CmdLineException(
                    "Cannot apply the '--include-pattern' option when reading from standard input! " +
                        "Please give at least one miniSEED file or directory as argument to read " +
                        "from or drop the '--include-pattern' option altogether.");
        }

        if (inputFilterOption.isMatched()) {
            inputFilter = new RegexFilenameFilter();
            for(String pattern : inputFilterOption.getValues()) {
                // The keyword "GIPP" is matched case-insensitively and adds the predefined
                // miniSEED filename pattern. Any other value is added as a glob. Because the
                // option may repeat, all patterns are collected in the same filter.
                if (pattern.equalsIgnoreCase("GIPP")) {
                    GippFilenameFilter.addMseedFilenameFilter(inputFilter);
                    log.info("Processing files with a filename matched by the predefined " +
                             "\"GIPP miniSEED filename\" pattern.");
                } else {
                    inputFilter.addGlobbing(pattern);
                    log.info("Processing files with a filename that matches the \"" + pattern + "\" pattern.");
                }
            }
        } else {
            inputFilter = null;
            log.fine("No (include) filename pattern is applied.");
        }
    }

    /**
     * Sort out the command line options: Check the values of this tool's output options and set instance
     * variables accordingly.
     */
    private void handleOutputOptions() {
        // The '--force-overwrite' and '--force-concat' options need the '--output-dir=DIR' option..
        if (!outputDirOption.isMatched()) {
            // Both force options act only on files in an output directory, so they are rejected
            // without '--output-dir'.
            if (forceOverwriteOption.isMatched()) {
                throw new CmdLineException(
                        "The '--force-overwrite' option is only allowed in conjunction with the '--output-dir=DIR' option.");
            }

            if (forceConcatenateOption.isMatched()) {
                throw new CmdLineException(
                        "The '--force-concat' option is only allowed in conjunction with the '--output-dir=DIR' option.");
            }
        }

        if (forceOverwriteOption.isMatched()) {
            forceOverwrite = true;
            log.info("Already existing ASCII files will be overwritten!");
        } else {
            forceOverwrite = false;
            log.fine("Already existing ASCII files will NOT be overwritten.");
        }

        // "--force-concat" implies, that no file for every single concatenated time series is created,
        // instead the concatenated result as a whole is written to a file.
        if (forceConcatenateOption.isMatched()) {
            forceConcatenate = true;
            log.info("Concatenate the ASCII output in as few files as possible.");
        } else {
            forceConcatenate = false;
            log.fine("Create a new ASCII output file for every miniSEED input file.");
        }

        // The output directory given by the user must exist and be writable.
        if (outputDirOption.isMatched()) {
            outputDir = new File(outputDirOption.getValue());
            if (!outputDir.isDirectory() || !outputDir.canWrite()) {
                // Reset before throwing, so no unusable directory is left in the field.
                outputDir = null;
                throw new CmdLineException("Cannot write ASCII files to \"" + outputDirOption.getValue() +
                                           "\". Does this directory exist and if yes, is it writable?");
            }
            log.info("All ASCII text files will be written to the \"" + outputDir.getPath() + "\" directory.");
        } else {
            // When no output directory is specified, all text output is written to stdout.
            outputDir = null;
            log.fine("All results will be written to \"standard output\" (console).");
        }
    }

    /**
     * Sort out the command line options: Check the values of this tool's conversion options and set instance
     * variables accordingly.
     */
    private void handleConversionOptions() {
        String format;

        if (outputFormatOption.isMatched()) {
            format = outputFormatOption.getValue().toUpperCase();
            // Only the first three letters count, case-insensitively, so "header" and "Heading"
            // both select HEADER.
            if (format.startsWith("HEA"))
                outputFormat = OutputFormat.HEADER;
            else if (format.startsWith("DAT"))
                outputFormat = OutputFormat.DATA;
            else if (format.startsWith("ALL"))
                outputFormat = OutputFormat.ALL;
            else if (format.startsWith("GMT"))
                outputFormat = OutputFormat.GMT;
            else {
                // An unknown format exits right here with the usage status 64, the same code
                // main() uses for CmdLineException.
                log.severe("Unknown output format '" + format + "\". Please use one of " +
                           Arrays.toString(OutputFormat.values()) + " instead.");
                // See BSD sysexits.h: EX_USAGE	 64	command line usage error
                System.exit(64);
            }
            log.info("Switching to '" + outputFormat.toString() + "' output format.");
        } else {
            // Be a chatty tool and also log all default option values:
            log.fine("Using the default output mode ('" + outputFormat.toString() + "').");
        }
    }

    /**
     * Handle the miniSEED list: If the user did not give a list of files to process as command-line
     * parameters, then input is set to standard input.
     */
    private SortedFileSet handleFileArguments() {
        // inputFilter must already be set by handleInputOptions(), because the set applies it when
        // files and directories are added.
        SortedFileSet inputList = new SortedFileSet(new SortByExtension(), inputFilter);

        if (cmdLineParser.getArgumentList().size() == 0) {

            log.info("Reading miniSEED data from \"standard input\".");
            // Read from standard input
            inputList.add(SortedFileSet.STANDARD_INPUT_TOKEN);

        } else {
            log.info("Building list of input files..");

            for(String name : cmdLineParser.getArgumentList()) {
                File file = new File(name);
                if (file.exists()) {
                    // Arguments that do not exist are warned about and dropped, and processing
                    // goes on with the rest.
                    inputList.add(file); // just add valid files and directories.
                } else {
                    log.warning("File or directory '" + name + "' given at the command line does not exist! " +
                                "Maybe a typing error?");
                }
            }
        }

        if (inputList.size() == 0) {
            // An empty list is still returned. run() then converts nothing and logs zero totals.
            log.severe("No suitable input files found.");
        } else {
            log.info("Found " + inputList.size() + " file(s) to process.");
        }

        return inputList;
    }

    /**
     * Execute the application proper.
     */
    @Override
    protected void run() {
        // total time of the conversion, inclusive i/o
        Stopwatch totalRunTime = new Stopwatch();
        long totalSampleCount = 0;
        long totalRecordCount = 0;

        PrintWriter outWriter = null;
        InputStream inStream = null;
        // A fresh Record is allocated after every record read (see the end of the loop), because
        // 'previous' keeps a reference to the last one. Reading into the same object again would
        // make 'previous' and 'current' the same record, and the continuity check would compare a
        // record with itself.
        Record current = new Record();
        Record previous = null;

        SortedFileSet inputList = handleFileArguments();

        for(File inFile : inputList) {
            try {
                if (inFile.equals(SortedFileSet.STANDARD_INPUT_TOKEN)) {
                    inStream = System.in;
                } else {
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

                // Look if records physically appear to belong together, i.e. if there exists a (data)
                // discontinuity between two records, then a new output file is started. By not applying
                // this requirement, try to output as few files as possible.
                if (!forceConcatenate)
                    previous = null;

                // 'outWriter' starts out null, so the first record of a run has to take the
                // discontinuity branch that opens a writer. Otherwise the print calls below would
                // get a null writer.
                while(current.read(inStream) != -1) {
                    log.fine("Processing record \"" + current + "\".");

                    // A new discontinuity was found while converting a miniSEED stream of
                    // simultaneous time series?
                    if (!Record.isContinuous(previous, current)) {
                        // create a new ASCII outfile when not writing to stdout..
                        if (outputDir != null) {
                            // In directory mode every discontinuity starts a new file named after
                            // the record that opens it. On standard output a single auto-flushing
                            // writer is created once and reused across discontinuities.
                            File outFile = asciiFilename(current);
                            // The previous file is flushed and closed before its writer is
                            // replaced. Otherwise its buffered text would be lost and the file
                            // handle would stay open.
                            FileUtils.flushClose(outWriter);

                            log.info("Creating a new ASCII file \"" + outFile.getPath() + "\".");
                            // Whether an existing file may be replaced is decided by
                            // getOutputFile() through 'forceOverwrite'. This stream itself does
                            // not append.
                            outWriter = new PrintWriter(new FileOutputStream(outFile));
                        } else if (outWriter == null) {
                            // stdout may be automatically flushed.
                            outWriter = new PrintWriter(System.out, true);
                        }
                    }

                    switch(outputFormat) {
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
                            printDataGmt(outWriter, current);
                            break;
                        default:
                            break;
                    }

                    totalRecordCount++;
                    // A long total, because the sample count summed over many files can exceed the
                    // int range.
                    totalSampleCount += current.getSampleCount();
                    previous = current;
                    // Must stay a new instance and not a reset of the old one, or 'previous' would
                    // be overwritten by the next read.
                    current = new Record();
                }
            } catch(MiniseedException e) {
                // Flushes what was converted before the error, so the output file ends with the
                // last complete record. The writer stays open for the next input file.
                if (outWriter != null)
                    outWriter.flush();
                log.severe("Could not read a miniSEED record from file '" + inFile.getAbsolutePath() + "'!\n  " +
                           e.getMessage());
                log.warning("Converted ASCII output for this miniSEED file is probably incomplete!");
            } catch(FileNotFoundException e) {
                if (outWriter != null)
                    outWriter.flush();
                if (inFile.exists()) {
                    log.severe("Could not create an ASCII output file while converting file '" +
                               inFile.getAbsolutePath() + "'!\n  " + e.getMessage());
                } else {
                    log.severe("File '" + inFile.getPath() + "' has disappeared from the filesystem!");
                }
                log.warning("Converted ASCII output for this miniSEED file is probably incomplete!");
            } catch(IOException e) {
                if (outWriter != null)
                    outWriter.flush();
                log.severe("Filesystem input/output error while reading miniSEED record from file '" +
                           inFile.getAbsolutePath() + "'!\n  " + e.getMessage());
                log.warning("Converted ASCII output for this miniSEED file is probably incomplete!");
            } finally {
                // Runs for standard input as well, so System.in is closed after it has been read.
                // STANDARD_INPUT_TOKEN is only added when there are no file arguments.
                FileUtils.flushClose(inStream);
            }
        }

        // No writer exists when no record was read at all.
        if (outputDir != null)
            FileUtils.flushClose(outWriter);
        else if (outWriter != null)
            outWriter.flush();
        // Totals are logged even when some input files failed part way through.
        log.info("Converted " + totalRecordCount + " records containing " + totalSampleCount + " samples.");
        log.info("Finished in " + totalRunTime);
    }

    public MseedToAscii(final String[] cmdLineArgs) {
        super(cmdLineArgs);

        cmdLineParser.registerOption(outputFormatOption);

        cmdLineParser.registerOption(outputDirOption);

        cmdLineParser.registerOption(forceOverwriteOption);

        cmdLineParser.registerOption(forceConcatenateOption);

        // The include pattern may be given any number of times, including none.
        cmdLineParser.registerOption(inputFilterOption).set(CmdLineOption.Occurrence.ZERO_OR_MORE);

        cmdLineParser.setProgramName("mseed2ascii");
        cmdLineParser.setProgramDescription("convert miniSEED data to various ASCII formats");
        cmdLineParser.setProgramArguments("[miniSEED-FILE|DIRECTORY]...");
    }

    /**
     * @param args The miniSEED file or directory to process.
     */
    public static void main(String[] args) {
        MseedToAscii mseed2ascii = new MseedToAscii(args);

        try {
            // The order matters. Option handlers fill the fields that run() relies on
            // ('inputFilter', 'outputDir', 'forceConcatenate', 'outputFormat'), so run() has to
            // come last.
            mseed2ascii.handleCommonOptions();
            mseed2ascii.handleGippToolOptions();
            mseed2ascii.handleInputOptions();
            mseed2ascii.handleOutputOptions();
            mseed2ascii.handleConversionOptions();
            mseed2ascii.run();
        } catch(CmdLineException e) {
            mseed2ascii.logThrowable(e);
            // See BSD sysexits.h: command line usage error
            System.exit(64);
        } catch(IntegrityException e) {
            mseed2ascii.logThrowable(e);
            // data format error
            System.exit(65);
        } catch(OutOfMemoryError e) {
            mseed2ascii.log.severe("Ran out of memory! Please reduce the amount of miniSEED input to " +
                                   "process or increase the JRE heap space.");
            // internal software error
            System.exit(70);
        } catch(Exception e) {
            mseed2ascii.logThrowable(e);
            // unknown error.
            System.exit(99);
        }
    }
}
