package de.melrorio.gipp.tool.miniseed;

import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineOption;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.crypto.GippSecurityProvider;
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
import de.melrorio.gipp.common.time.TimeSpan;
import de.melrorio.gipp.tool.GippToolsApplication;
import de.melrorio.gipp.tool.GippToolsCommonOptions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class MseedInfo extends GippToolsApplication
{
	// =========================================================================
		// register the GIPP security provider (e.g. for additional digest algorithms)
		static
		{
            // This runs at class load, before initFingerprint, so algorithms supplied by this
            // provider are visible to MessageDigest.getInstance.
            Security.addProvider(new GippSecurityProvider());
		}
	/**
     * Names of the digest algorithms that are tried, in this order, to compute
     * the miniSEED trace checksum. The first available algorithm is used.
     */
    private static final List<String> PREFERRED_FINGERPRINTS = new ArrayList<String>();
    static
    {
        // Order matters: the first algorithm found is used, and checksums only compare between
        // runs that picked the same algorithm.
        PREFERRED_FINGERPRINTS.add("MD5");
        PREFERRED_FINGERPRINTS.add("SHA-1");
        PREFERRED_FINGERPRINTS.add("CRC-64");
    }

    // ---- Output in these formats ----
    public enum OutputFormat
    {
        FILE,
        INDEX,
        QUALITY,
        OVERVIEW,
        SUMMARY,
        CHECKSUM
    }

	// ---- some pre-defined useful constants ----
    /**
     * Output is always written in English, independent of the default locale.
     */
    private static final Locale OUTPUT_LOCALE = Locale.ENGLISH;
    private static final NumberFormat FLOAT_FORMATTER;
    static
    {
    	FLOAT_FORMATTER = DecimalFormat.getInstance(MseedInfo.OUTPUT_LOCALE);
    	// Grouping is off and at most nine fraction digits are kept, with no trailing zeros: 100.0
    	// prints as "100", and 1/3 prints as "0.333333333".
    	FLOAT_FORMATTER.setGroupingUsed(false);
    	FLOAT_FORMATTER.setMaximumFractionDigits(9);
    }
    

    // ---- program options ----
    private final CmdLineString inputFilterOption =
        GippToolsCommonOptions.newMiniseedInputFilterOption();
    private final CmdLineString selectStationOption =
        GippToolsCommonOptions.newSelectStationOption();
    private final CmdLineString selectChannelOption =
        GippToolsCommonOptions.newSelectChannelOption();
    private final CmdLineString outputFormatOption =
        new CmdLineString(
            "format",
            "Change the output format. Pick one of the following:\n" +
            OutputFormat.FILE + "....... Detailed summary of each miniSEED file. (Default)\n" +
            OutputFormat.INDEX + " ..... One-line summary for each single miniSEED record.\n" +
            OutputFormat.QUALITY + ".... One-line data quality report for each miniSEED record\n" +
            OutputFormat.OVERVIEW + " .. Quick overview about continuous miniSEED streams.\n" +
            OutputFormat.SUMMARY + " ... Detailed summary of continuous miniSEED stream.\n" +
            OutputFormat.CHECKSUM + " .. Checksum of each continuous miniSEED input stream.\n");

    // ---- user selections from the command line (defaults) ----
    private RegexFilenameFilter inputFilter = null;     // <-- allow all files as input
    private final List<Pattern> selectedStations = new ArrayList<Pattern>();
    private final List<Pattern> selectedChannels = new ArrayList<Pattern>();
    /**
     * FILE is used whenever no --format option is given.
     */
    private MseedInfo.OutputFormat outputFormat = MseedInfo.OutputFormat.FILE;

// =========================================================================
	
    public MseedInfo(final String[] cmdLineArgs)
    {
        // pass arguments to super class constructor, e.g. to init logger framework
        super(cmdLineArgs);
        // add accepted program options
        this.cmdLineParser.registerOption(this.inputFilterOption).set(CmdLineOption.Occurrence.ZERO_OR_MORE);
        this.cmdLineParser.registerOption(this.selectStationOption).set(CmdLineOption.Occurrence.ZERO_OR_MORE);
        this.cmdLineParser.registerOption(this.selectChannelOption).set(CmdLineOption.Occurrence.ZERO_OR_MORE);
        this.cmdLineParser.registerOption(this.outputFormatOption);
        // add program name, description, additional syntax description, and so on
        this.cmdLineParser.setProgramName("mseedinfo");
        this.cmdLineParser.setProgramDescription("summarize the content of a miniSEED files");
        this.cmdLineParser.setProgramArguments("[miniSEED-FILE|DIRECTORY]...");
    }

    // =========================================================================
   
    /**
     * Print the header block for each input file.
     */
    private static void printFileBegin(final PrintWriter out, final File file)
    {
    	assert out != null : "Argument 'out' must not be null.";
    	assert file != null : "Argument 'file' must not be null.";
        out.format(OUTPUT_LOCALE, "# ------------------------------------------------------------------------%n");
        out.format(OUTPUT_LOCALE, "#         file name: %s%n", file.getName());
    }

    
    private static void printFileEnd(final PrintWriter out)
    {
    	assert out != null : "Argument 'out' must not be null.";
        out.format(OUTPUT_LOCALE, "# ------------------------------------------------------------------------%n");
        out.format(OUTPUT_LOCALE, "%n");
    }

    
    private static void printRecordSummaryLine(final PrintWriter out, final Record record)
    {
    	assert out != null : "Argument 'out' must not be null.";
    	assert record != null : "Argument 'record' must not be null.";
        // ASCII records carry text, not samples, so only their start time is printed.
        if (record.getCodec() != EncodingFormat.ASCII) {
            out.format(OUTPUT_LOCALE, "#%6s: %5s, %3s, %26s to %26s, %.2f Hz, %4d samples%n",
                record.getSequenceString(), record.getStationId(), record.getChannelId(),
                record.getStartTime().toDateTimeString(),
                record.getStopTime().toDateTimeString(),
                record.getSampleRate(), record.getSampleCount());
        } else {
            out.format(OUTPUT_LOCALE, "#%6s: %5s, %3s, %s%n",
                record.getSequenceString(), record.getStationId(), record.getChannelId(),
                record.getStartTime().toLogString());
        }
    }

    
    private static void printRecordDataQualityLine(final PrintWriter out, final Record record)
    {
    	assert out != null : "Argument 'out' must not be null.";
    	assert record != null : "Argument 'record' must not be null.";
        if (record.getCodec() != EncodingFormat.ASCII) {
            out.format(OUTPUT_LOCALE, "#%6s: %5s, %3s, %26s to %26s, time: %3s, data: %s%n",
                record.getSequenceString(), record.getStationId(), record.getChannelId(),
                record.getStartTime().toDateTimeString(),
                record.getStopTime().toDateTimeString(),
                record.getTimingQualityInfo(), record.getDataQualityInfo());
        } else {
            out.format(OUTPUT_LOCALE, "#%6s: %5s, %3s, %s%n",
                record.getSequenceString(), record.getStationId(), record.getChannelId(),
                record.getStartTime().toLogString());
        }
    }

    
    /**
     * Assembling of summary meta data for overview tables. Output some one-line
     * summaries for stream. In case of pure ASCII records, only overall record
     * count can be printed here.
     */
    private static void printStreamOverviewLine(final PrintWriter out, final Record start, final Record stop, final long numOfRecords)
    {
    	assert out != null : "Argument 'out' must not be null.";
    	assert start != null : "Argument 'first' must not be null.";
    	assert stop != null : "Argument 'last' must not be null.";
        // some consistency checks for invalid/corrupt miniSEED files
        if (start.size() != stop.size()) {
            out.format(OUTPUT_LOCALE, "WARNING: Suspicious change of miniSEED record size! " +
                "First record %d bytes and last record %d bytes!%n",
                start.size(), stop.size());
        }
        if (!start.getByteOrder().equals(stop.getByteOrder())) {
            out.format(OUTPUT_LOCALE, "WARNING: Suspicious byte order change! " +
                "First record uses %s and last record uses %s!%n",
                start.getByteOrder(), stop.getByteOrder());
        }
        if (!start.getCodec().equals(stop.getCodec())) {
            out.format(OUTPUT_LOCALE, "WARNING: Suspicious encoding change! " +
                "First record is in %s encoded and last record in %s!%n",
                start.getCodec(), stop.getCodec());
        }

        // finally can we print something meaningful to console?
        if (start.getCodec() != EncodingFormat.ASCII) {
            // The length spans from the first record's start to the last record's stop time.
            final TimeSpan length = TimeSpan.diff(stop.getStopTime(), start.getStartTime());
            out.format(OUTPUT_LOCALE, "%5s, %3s, %17s to %17s, %.2f Hz, %s%n",
                start.getStationId(), start.getChannelId(),
                start.getStartTime().toDoyString(),
                stop.getStopTime().toDoyString(),
                start.getSampleRate(), length.getApproximateString());
        } else {
            // ASCII records have no sample rate or end time, so only the start time and the record
            // count are shown.
            out.format(OUTPUT_LOCALE, "%5s, %3s, %17s, %d records%n",
                start.getStationId(), start.getChannelId(),
                start.getStartTime().toDoyString(),
                numOfRecords);
        }
    }

    
    /**
     * Assembling of summary meta data tables. Output a nice and structured
     * meta-data summary for each continuous segments of a stream.
     */
    private static void printStreamSummaryTable(final PrintWriter out, final Record start, final Record stop, final long numOfRecords, final long numOfSamples)
    {
    	assert out != null : "Argument 'out' must not be null.";
    	assert start != null : "Argument 'first' must not be null.";
    	assert stop != null : "Argument 'last' must not be null.";
        // some consistency checks for invalid/corrupt miniSEED files
        if (start.size() != stop.size()) {
            out.format(OUTPUT_LOCALE, "WARNING: Suspicious change of miniSEED record size! " +
                "First record %d bytes and last record %d bytes!%n",
                start.size(), stop.size());
        }
        if (!start.getByteOrder().equals(stop.getByteOrder())) {
            out.format(OUTPUT_LOCALE, "WARNING: Suspicious byte order change! " +
                "First record uses %s and last record uses %s!%n",
                start.getByteOrder(), stop.getByteOrder());
        }
        if (!start.getCodec().equals(stop.getCodec())) {
            out.format(OUTPUT_LOCALE, "WARNING: Suspicious encoding change! " +
                "First record is in %s encoded and last record in %s!%n",
                start.getCodec(), stop.getCodec());
        }

        // finally print out summary table to console
        out.format(OUTPUT_LOCALE, "# ------------------------------------------------------------------------%n");
        out.format(OUTPUT_LOCALE, "#           station: %s%n", start.getStationId());
        out.format(OUTPUT_LOCALE, "#           network: %s%n", start.getNetworkId());
        out.format(OUTPUT_LOCALE, "#           channel: %s%n", start.getChannelId());
        out.format(OUTPUT_LOCALE, "#          location: %s%n", start.getLocationId());
        out.format(OUTPUT_LOCALE, "# -------------------------------------------------------------------------%n");
        out.format(OUTPUT_LOCALE, "#       record size: %d bytes%n", start.size());
        out.format(OUTPUT_LOCALE, "#        byte order: %s%n", start.getByteOrderString());
        out.format(OUTPUT_LOCALE, "#   sample encoding: %s%n", start.getCodec());
        out.format(OUTPUT_LOCALE, "# ------------------------------------------------------------------------%n");
        if (start.getCodec() == EncodingFormat.ASCII) {
            out.format(OUTPUT_LOCALE, "#      approx. time: %s%n", start.getStartTime().toLogString());
            out.format(OUTPUT_LOCALE, "# number of records: %d%n", numOfRecords);
        } else {
            out.format(OUTPUT_LOCALE, "#      first sample: %s%n", start.getStartTime().toDateTimeString());
            out.format(OUTPUT_LOCALE, "#       last sample: %s%n", stop.getStopTime().toDateTimeString());
            // The sample count is the sum of getSampleCount() over all records of the stream, so
            // records without samples add nothing to it.
            out.format(OUTPUT_LOCALE, "# number of samples: %d     (in %d records)%n", numOfSamples, numOfRecords);
            out.format(OUTPUT_LOCALE, "#     sampling rate: %s samples per second%n", FLOAT_FORMATTER.format(start.getSampleRate()));
            out.format(OUTPUT_LOCALE, "#   sampling period: %s seconds per sample%n", FLOAT_FORMATTER.format(start.getSamplePeriod()));
        }
    }

    
    /**
     * Coming even closer to a machine-readable summary output, write a single
     * line containing all relevant meta data for each stream to the console.
     */
    private static void printStreamSummaryLine(final PrintWriter out, final Record start, final Record stop, final long numOfRecords, final long numOfSamples)
    {
    	assert out != null : "Argument 'out' must not be null.";
    	assert start != null : "Argument 'first' must not be null.";
    	assert stop != null : "Argument 'last' must not be null.";
        // some consistency checks for invalid/corrupt miniSEED files
        if (start.size() != stop.size()) {
            out.format(OUTPUT_LOCALE, "WARNING: Suspicious change of miniSEED record size! " +
                "First record %d bytes and last record %d bytes!%n",
                start.size(), stop.size());
        }
        if (!start.getByteOrder().equals(stop.getByteOrder())) {
            out.format(OUTPUT_LOCALE, "WARNING: Suspicious byte order change! " +
                "First record uses %s and last record uses %s!%n",
            	start.getByteOrder(), stop.getByteOrder());
        }
        if (!start.getCodec().equals(stop.getCodec())) {
            out.format(OUTPUT_LOCALE, "WARNING: Suspicious encoding change! " +
                "First record is in %s encoded and last record in %s!%n",
            	start.getCodec(), stop.getCodec());
        }
       
        // finally print out summary line to console
        if (start.getCodec() == EncodingFormat.ASCII) {
            out.format(OUTPUT_LOCALE, "%2s, %2s, %5s, %3s, %19s, %d records%n",
                start.getNetworkId(), start.getLocationId(), start.getStationId(),
                start.getChannelId(), start.getStartTime().toLogString(),
                numOfRecords);
        } else {
            out.format(OUTPUT_LOCALE, "%2s, %2s, %5s, %3s, %26s to %26s, %6d records, %.2f Hz, %10d samples%n",
            	start.getNetworkId(), start.getLocationId(), start.getStationId(),
            	start.getChannelId(), start.getStartTime().toDateTimeString(),
            	stop.getStopTime().toDateTimeString(), numOfRecords,
            	start.getSampleRate(), numOfSamples);
        }
    }

    
    /**
     * Write fingerprint of a processed miniSEED stream to the console. If this
     * summary program is called twice with the same input data, the resulting
     * output has to be identical.
     */
    private static void printStreamFingerprintLine(final PrintWriter out, final Record first, final Record last, final MessageDigest digest)
    {
    	assert out != null : "Argument 'out' must not be null.";
    	assert first != null : "Argument 'first' must not be null.";
    	assert last != null : "Argument 'last' must not be null.";
    	assert digest != null : "Argument 'digest' must not be null.";    	
        // algorithm name followed by the hex encoded digest of the whole trace
        final StringBuilder fingerprint = new StringBuilder();
        // The line reads "ALGORITHM:hexdigits", which shows which algorithm produced it, since the
        // one used depends on what the JVM offers.
        fingerprint.append(digest.getAlgorithm());
        fingerprint.append(':');
        // MessageDigest.digest() finishes the hash and resets the digest, so this line can only be
        // printed once per stream.
        for (final byte b : digest.digest()) {
            fingerprint.append(StringUtils.toHexString(b));
        }
        // finally print out fingerprint line to console
        if (first.getCodec() != EncodingFormat.ASCII) {
            out.format(OUTPUT_LOCALE, "%5s, %3s, %26s to %26s, %s%n",
                first.getStationId(), first.getChannelId(),
                first.getStartTime().toDateTimeString(),
                last.getStopTime().toDateTimeString(), fingerprint);
        } else {
            out.format(OUTPUT_LOCALE, "%5s, %3s, %19s, %s%n",
                first.getStationId(), first.getChannelId(),
                first.getStartTime().toLogString(), fingerprint);
        }
    }
    
    
    private static void updateFingerprint(MessageDigest digest, Record record)
    {
    	assert digest != null : "Argument 'digest' must not be null.";
    	assert record != null : "Argument 'record' must not be null.";
        if (record.getCodec() != EncodingFormat.ASCII) {
            // hash the time tag and the raw bits of every single sample
            final double[] samples = record.getSampleData();
            for (int i=0; i<samples.length; ++i) {
                // The time tag of every sample is hashed before its value, so identical samples at
                // shifted times give a different checksum.
                digest.update(record.getTimeAt(i).toByteArray());
                // update method accepts byte array as input (big endian order here).
                final long value = Double.doubleToRawLongBits(samples[i]);
                // Each sample is hashed as its raw IEEE 754 bits in big-endian order, e.g. 1.0
                // gives 0x3FF0000000000000 and the bytes 3F F0 00 00 00 00 00 00. The raw bits
                // keep distinct NaN patterns distinct.
                digest.update(new byte[] {
                    (byte) (value >> 56), (byte) (value >> 48), (byte) (value >> 40), (byte) (value >> 32),
                    (byte) (value >> 24), (byte) (value >> 16), (byte) (value >>  8), (byte) (value >>  0) });
            }
        } else {
            // for ASCII data do the fingerprint calculation for the whole data
            // record in one step. No individual samples here, but whole records.
            digest.update(record.getStartTime().toByteArray());
            // ASCII records are hashed by start time and raw payload only, because they carry no
            // samples to decode.
            digest.update(record.getRawData());
        }
    }
    
    
    // =========================================================================

    /**
     * Parsing command line options and running the program.
     * 
     * @param args command line written by the user.
     */
    public static void main(final String[] args)
    {
        final MseedInfo mseedInfo = new MseedInfo(args);
        // Running the program, i.e. the analysis of the miniSEED input, comes
        // only after successful parsing of command line options, and having
        // checked the correctness of the parsed values.
        try {
            // run() starts only after every option handler has succeeded, so filters, selections
            // and format are fixed before the first record is read.
            mseedInfo.handleCommonOptions();
            mseedInfo.handleGippToolOptions();
            // miniseedinfo specific parsing options come below
            mseedInfo.handleInputOptions();
            mseedInfo.handleSelectionOptions();
            mseedInfo.handleReportOptions();
            mseedInfo.run();
        } catch (CmdLineException e) {
            mseedInfo.logThrowable(e);
            System.exit(64);    // EX_USAGE status code from system header sysexits.h
        } catch (IntegrityException e) {
            mseedInfo.logThrowable(e);
            System.exit(65);    // EX_DATAERR
        } catch (OutOfMemoryError e) {
            mseedInfo.log.severe("Ran out of memory! Please reduce the amount of " +
                "miniSEED input to process or increase the JRE heap space.");
            System.exit(70);    // EX_SOFTWARE
        } catch (Exception e) {     // catches all non-system errors
            mseedInfo.logThrowable(e);
            System.exit(99);
        }
    }
    
     /**
     * Initializes the first available hashing algorithm for checksum
     * calculation, or returns {@code null} if none is available.
     */
    private MessageDigest initFingerprint()
    {
        for (final String algorithm : PREFERRED_FINGERPRINTS)  {
            try {
                // Returns on the first success. Later names are only tried when an earlier one
                // throws NoSuchAlgorithmException.
                return MessageDigest.getInstance(algorithm);
            } catch (final NoSuchAlgorithmException exp) {
                log.warning("Hash algorithm '"+algorithm+"' is not available!");
            }
        }
        return null;
    }
    
    
    private void handleInputOptions()
    {
        // A filename pattern cannot apply to standard input, which has no name, so this
        // combination is rejected before any input is read.
        if (this.cmdLineParser.getArgumentList().isEmpty() && this.inputFilterOption.isMatched()) {
            throw new CmdLineException("Cannot apply the '--include-pattern' option " +
                "when reading from standard input! Please give at least one " +
                "miniSEED file or directory as argument to read from or drop " +
                "the '--include-pattern' option altogether.");
        }
        if (this.inputFilterOption.isMatched()) {
            this.inputFilter = new RegexFilenameFilter();
            for (final String pattern : this.inputFilterOption.getValues()) {
                // "GIPP" is a case-insensitive keyword for a predefined filter. Every other value
                // is added as a glob, and all values add to the same filter.
                if (pattern.equalsIgnoreCase("GIPP")) {
                    GippFilenameFilter.addMseedFilenameFilter(this.inputFilter);
                    this.log.info("Processing files with a filename matched by " +
                        "the predefined \"GIPP miniSEED filename\" pattern.");
                } else {
                    this.inputFilter.addGlobbing(pattern);
                    this.log.info("Processing files with a filename " +
                        "that matches the '"+pattern+"' pattern.");
                }
            }
        } else {    // no input filter is applied
            this.inputFilter = null;
            this.log.fine("No (include) filename pattern is applied.");
        }
    }
    
    
    void handleSelectionOptions()
    {
        if (this.selectStationOption.isMatched()) {
            for (final String pattern : this.selectStationOption.getValues()) {
                // An empty pattern is only warned about and is still added to the selection.
                if (pattern.isEmpty()) {
                    this.log.warning("The \"--select-station\" option is missing the STATION expression.");
                }
                // Only a warning: the length check counts the raw pattern, wildcards included, and
                // the pattern is still compiled and used.
                if (pattern.length() > Record.FixedHeader.STATION_ID.length()) {
                    this.log.warning("The STATION given in the \"--select-station\" option " +
                        "is longer than the permitted station id length (up to " +
                        Record.FixedHeader.STATION_ID.length() + " characters). " +
                        "Most likely, there will be no matching station in the miniSEED input!");
                }
                this.selectedStations.add(Pattern.compile(RegexUtils.convertWildcards(pattern)));
                this.log.info("Processing stations that matches the '"+pattern+"' pattern.");
            }
        } else {    // no station selection is applied
            this.selectedStations.clear();
            this.log.fine("No stations selection is applied.");
        }
        if (this.selectChannelOption.isMatched()) {
            for (final String pattern : this.selectChannelOption.getValues()) {
                if (pattern.isEmpty()) {
                    this.log.warning("The \"--select-channel\" option is missing a CHANNEL expression.");
                }
                if (pattern.length() > Record.FixedHeader.CHANNEL_ID.length()) {
                    this.log.warning("The CHANNEL given in the \"--select-channel\" option " +
                        "is longer than the permitted channel id length (up to " +
                        Record.FixedHeader.CHANNEL_ID.length() + " characters). " +
                        "Most likely, there will be no matching channel in the miniSEED input!");
                }
                this.selectedChannels.add(Pattern.compile(RegexUtils.convertWildcards(pattern)));
                this.log.info("Processing channels that matches the '"+pattern+"' pattern.");
            }
        } else {    // no channel selection is applied
            this.selectedChannels.clear();
            this.log.fine("No channel selection is applied.");
        }
    }
    
    
    private void handleReportOptions()
    {	// TODO: switch to Enum#valueOf(Class<T>, String) approach here???
        if (this.outputFormatOption.isMatched()) {
            // Only the upper-cased prefix is compared, so "index", "Indexes" or "ind" all select
            // INDEX, and "checksum", "fingerprint" and "digest" all select CHECKSUM. Values
            // shorter than three letters fall to the error branch.
            final String format = this.outputFormatOption.getValue().toUpperCase();
            if (format.startsWith("IND")) {
                this.outputFormat = MseedInfo.OutputFormat.INDEX;
            } else if (format.startsWith("CHE")) {
                this.outputFormat = MseedInfo.OutputFormat.CHECKSUM;
            } else if (format.startsWith("FIN")) {
                this.outputFormat = MseedInfo.OutputFormat.CHECKSUM;
            } else if (format.startsWith("DIG")) {
                this.outputFormat = MseedInfo.OutputFormat.CHECKSUM;
            } else if (format.startsWith("SUM")) {
                this.outputFormat = MseedInfo.OutputFormat.SUMMARY;
            } else if (format.startsWith("OVE")) {
                this.outputFormat = MseedInfo.OutputFormat.OVERVIEW;
            } else if (format.startsWith("FIL")) {
                this.outputFormat = MseedInfo.OutputFormat.FILE;
            } else if (format.startsWith("QUA")) {
                this.outputFormat = MseedInfo.OutputFormat.QUALITY;
            } else {
                this.log.severe("Unknown output format '" + format + "'. " +
                    "Please use one of " + Arrays.toString(MseedInfo.OutputFormat.values()) +
                    " instead.");
                // Exits directly instead of throwing CmdLineException, so main's catch blocks are
                // not involved, although the status is the same EX_USAGE.
                System.exit(64);    // EX_USAGE
            }
            this.log.info("Switching to '"+this.outputFormat+"' output format.");
        } else {
            this.log.fine("Using the default output mode ('"+this.outputFormat.toString()+"').");
        }
    }
    

    /**
     * Build the set of miniSEED files to process from the command line
     * arguments, applying the input filename filter. Without arguments the
     * standard input is read.
     */
    private SortedFileSet handleFileArguments()
    {
        // The sort order decides the processing order, and with it which records in other files
        // count as continuous neighbours.
        final SortedFileSet inputList = new SortedFileSet(new SortByExtension(), this.inputFilter);
        // ---- no arguments: read from standard input ----
        if (cmdLineParser.getArgumentList().isEmpty()) {
            log.info("Reading miniSEED data from \"standard input\".");
            inputList.add(SortedFileSet.STANDARD_INPUT_TOKEN);
        }
        // ---- handle incoming list of directories and miniSEED files ----
        else {
            log.info("Building list of input files..");
            for (final String name : cmdLineParser.getArgumentList()) {
                final File file = new File(name);
                if (file.exists()) {
                    // Only existence is checked here; readability and size are checked per file in
                    // run().
                    inputList.add(file);
                } else {
                    log.warning("File or directory '" + name + "' given at the " +
                        "command line does not exist! Maybe a typing error?");
                }
            }
        }
        // An empty input list is only logged. The loop then does nothing and run() ends normally.
        if (inputList.isEmpty()) {
            log.severe("No suitable input files found.");
        } else {
            log.info("Found " + inputList.size() + " file(s) to process.");
        }
        return inputList;
    }

    
    /**
     * Implementing the core functionalities that this application provides and
     * parsing the miniSEED input stream(s). If anything goes wrong while reading
     * an input file, an informative message is logged and processing goes on
     * with the next input file.
     */
    @Override
    protected void run()
    {
    	// ---- start stop-watch to measure the overall time
        final Stopwatch totalRunTime = new Stopwatch();
    	// ---- allocate further resources and variables recycled within main loop here.
        final MessageDigest traceDigest = this.initFingerprint();
    	// ---- first thing to do is to verify the consistency of runtime options
        if (traceDigest == null && this.outputFormat.equals(MseedInfo.OutputFormat.CHECKSUM)) {
            // A missing digest only stops the program in CHECKSUM mode. The other formats run with
            // traceDigest set to null and never touch it.
            this.log.severe("None of the expected algorithms " + PREFERRED_FINGERPRINTS.toString() +
                " is provided by the currently used Java Virtual Machine (JVM). Can't compute checksum!");
            System.exit(69);	// EX_UNAVAILABLE
        }
    	// ---- init main application loop variables here ----
        PrintWriter outWriter = new PrintWriter(System.out, true);
    	// inStream keeps its last value between files and is closed again in the finally block.
    	InputStream inStream = null;
		Record first = null;
		Record current = new Record();
		Record previous = null;
    	long fileRecordCount = 0L;
		long traceSampleCount = 0L;
		long traceRecordCount = 0L;
		long totalSampleCount = 0L;
		long totalRecordCount = 0L;
		
    	// ---- launch file input and parsing here ----
        final SortedFileSet inputList = this.handleFileArguments();
        for (final File inFile : inputList) {
        	try { // with catch blocks for MiniSEED and IO exceptions below
        		if (inFile.equals(SortedFileSet.STANDARD_INPUT_TOKEN)) {
					// Standard input bypasses the readability and size checks and gets no FILE
					// header because it has no file name.
					inStream = System.in;
				} else {
		            if (!inFile.canRead()) {
		                log.warning("File '" + inFile.getName() + "' is not readable! File permissions?");
		                continue;
		            }
		            // These continue statements skip the FILE header and the per-file summary and
		            // footer below, so unreadable or empty files leave no block in the output.
		            if (inFile.length() == 0) { // skip empty files
		                log.warning("File '" + inFile.getName() + "' is zero bytes long!");
		                continue;
		            }
					inStream = new BufferedInputStream(new FileInputStream(inFile));
		            if (this.outputFormat.equals(MseedInfo.OutputFormat.FILE)) {
		                printFileBegin(outWriter, inFile);
		            }
				}
	            // Reads records until read returns -1 at the end of the input. A corrupt record
	            // throws and ends this input instead.
	            while (current.read(inStream) != -1) { // with continue commands below
	                this.log.fine("Processing record '" + current + "'.");
	                
	                // ---- skip if miniSEED record does not match a selected station or channel ----
	                if (!RegexUtils.matches(this.selectedStations, current.getStationId())) {
	                    this.log.fine("Station '" + current.getStationId() + "' does not match! Skipping record.");
	                    continue;   // skip to next record
	                }
	                if (!RegexUtils.matches(this.selectedChannels, current.getChannelId())) {
	                    this.log.fine("Channel '" + current.getChannelId() + "' does not match! Skipping record.");
	                    continue;   // skip to next record
	                }
	                // Records without samples are dropped before the stream-break test in CHECKSUM
	                // mode, so they neither open a stream nor advance the counters or "previous".
	                // Inserting such records therefore leaves the checksum unchanged.
	                if (this.outputFormat.equals(MseedInfo.OutputFormat.CHECKSUM) && current.getCodec() != EncodingFormat.ASCII &&
                        current.getSampleCount() == 0) {
	                    // Ignore no-data records for trace digest calculation.
	                    log.warning("Ignoring miniSEED record " + (fileRecordCount+1) +
	                        " from file '" + inFile.getAbsolutePath() +
	                        "' for checksum calculation because it contains no samples!");
	                    continue;   // skip to next record
	                }
	                
	                // ---- detecting and breaking stream boundary ----
	                if (!Record.isContinuous(previous, current) &&
	                    (current.getCodec() != EncodingFormat.ASCII || !Record.isSameStream(previous, current))) {
	                    // A new stream begins with "current", so report the
	                    // previous stream before resetting the counters.
	                    if (first != null && previous != null) {
	                        // Reached only once an earlier stream exists, so the stream that just
	                        // ended is reported before its counters are reset. In FILE mode one
	                        // file can hold several streams, each of which gets its own table.
	                        switch (this.outputFormat) {
	                        case FILE:
	                            printStreamSummaryTable(outWriter, first, previous, traceRecordCount, traceSampleCount);
	                            break;
	                        case OVERVIEW:
	                            printStreamOverviewLine(outWriter, first, previous, traceRecordCount);
	                            break;
	                        case SUMMARY:
	                            printStreamSummaryLine(outWriter, first, previous, traceRecordCount, traceSampleCount);
	                            break;
	                        case CHECKSUM:
	                            printStreamFingerprintLine(outWriter, first, previous, traceDigest);
	                            break;
	                        // safe to skip quality and index output mode here
	                        }
	                    }
	                    // A new stream starts here: "first" takes the current record and the trace
	                    // counters restart, so the next summary covers only records from this
	                    // record onward. fileRecordCount is reset as well, so record numbers in
	                    // later messages count from this stream break.
	                    first = current;
	                    traceSampleCount = 0L;
	                    traceRecordCount = 0L;
	                    fileRecordCount = 0L;
	                    if (this.outputFormat.equals(MseedInfo.OutputFormat.CHECKSUM)) {
	                    	// restart the checksum calculation for the new stream
	                    	assert traceDigest != null;
                            traceDigest.reset();
                        }
	                }
	                // ---- or ongoing continuity with more records to come ----
	                switch (this.outputFormat) {
	                case CHECKSUM:
	                    updateFingerprint(traceDigest, current);
	                    break;
	                case INDEX:
	                    printRecordSummaryLine(outWriter, current);
	                    break;
	                case QUALITY:
	                    printRecordDataQualityLine(outWriter, current);
	                    break;
	                // safe to ignore summary output modes here
	                }
	                // calculate numbers in any case for usage meter statistic 
	                fileRecordCount += 1;
	                traceRecordCount += 1;
	                traceSampleCount += current.getSampleCount();
	                totalRecordCount += 1;
	                totalSampleCount += current.getSampleCount();
	                previous = current;
	                // A fresh Record is needed for every read because "previous" and "first" keep
	                // references to earlier records; reading into the same object again would
	                // overwrite the stream's first and last records before they are reported.
	                current = new Record(); // re-new record storage variable for next round
	            }
            } catch (final MiniseedException e) {
            	// corrupt record: stop reading this input and proceed with the next one
            	outWriter.flush();
            	log.severe("Could not read miniSEED record " + (fileRecordCount + 1) +
            			" from file '" + inFile.getAbsolutePath() + "'! (" + e.getMessage() + ")"); 
            	// The code after the try block still runs, so in FILE mode a table covering the
            	// records read so far follows this message.
            	log.warning("The numbers for this miniSEED file/stream (reported below) are probably incomplete or invalid!");
            } catch (final FileNotFoundException e) {
                // the file was found when the input list was built
            	outWriter.flush();
            	log.severe("File '" + inFile.getPath() + "' has disappeared from the filesystem!");
            } catch (final IOException e) {
            	outWriter.flush();
            	log.severe("Filesystem input/output error while reading miniSEED " +
            			"record " + (fileRecordCount + 1) + " from file '" + 
            			inFile.getAbsolutePath() + "'! " + e.getMessage());
                log.warning("The following, reported numbers for this miniSEED file/stream are probably incomplete!");
            } finally { // even if breaking out of main data processing block
    			FileUtils.flushClose(inStream);
    		}
            // ---- preparing the summary output for the next file and miniSEED stream ----
            if (this.outputFormat == MseedInfo.OutputFormat.FILE) {
            	if (first != null && previous != null) {
            		printStreamSummaryTable(outWriter, first, previous, traceRecordCount, traceSampleCount);
            	}
                printFileEnd(outWriter);
            	// ---- cleaning up local tracers ----
                first = null;
                previous = null;
                traceSampleCount = 0L;
                traceRecordCount = 0L;
            }
            // Record numbers in messages restart for every input file.
            fileRecordCount = 0L;
        }
 
        // ---- printing the summary of the last stream ----
        if (first != null && previous != null) {
            switch (this.outputFormat) {
            case OVERVIEW:
                printStreamOverviewLine(outWriter, first, previous, traceRecordCount);
                break;
            case SUMMARY:
                printStreamSummaryLine(outWriter, first, previous, traceRecordCount, traceSampleCount);
                break;
            case CHECKSUM:
                printStreamFingerprintLine(outWriter, first, previous, traceDigest);
                break;
            }
        }
        outWriter.flush();

    	// ---- print out the extended usage meter statistics here ----
    	log.info("Processed " + totalRecordCount + " records containing " + totalSampleCount + " samples.");
    	log.info("Finished in " + totalRunTime);
    }
    
}
