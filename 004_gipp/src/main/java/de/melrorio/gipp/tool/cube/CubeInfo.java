/*
 * Reads binary recorder data files, or standard input when no file arguments are given, and writes
 * a text description of their blocks in one of four output formats. main runs the option handlers,
 * which set the shared format, output directory, overwrite and filename filter fields, and then
 * calls run. run gets a writer per input, calls writeInfo and releases the writer with freeWriter.
 * For INFO, writeInfo first tries to fetch the header, info and trailer blocks directly. Otherwise
 * it scans the stream block by block: each block's read returns the next flag byte, and that flag
 * selects the print or dump routine.
 */
package de.melrorio.gipp.tool.cube;

import de.melrorio.gipp.common.cmdline.CmdLineBoolean;
import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineOption;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.file.GippFilenameFilter;
import de.melrorio.gipp.common.file.RegexFilenameFilter;
import de.melrorio.gipp.common.file.SortByExtension;
import de.melrorio.gipp.common.file.SortedFileSet;
import de.melrorio.gipp.common.seis.cube.AuxiliaryBlock;
import de.melrorio.gipp.common.seis.cube.BinaryBlock;
import de.melrorio.gipp.common.seis.cube.Block;
import de.melrorio.gipp.common.seis.cube.ChecksumBlock;
import de.melrorio.gipp.common.seis.cube.CubeUtils;
import de.melrorio.gipp.common.seis.cube.DataRecorderSampleBlock;
import de.melrorio.gipp.common.seis.cube.DelayBlock;
import de.melrorio.gipp.common.seis.cube.EventRecorderSampleBlock;
import de.melrorio.gipp.common.seis.cube.HeaderBlock;
import de.melrorio.gipp.common.seis.cube.InfoBlock;
import de.melrorio.gipp.common.seis.cube.IntegrityException;
import de.melrorio.gipp.common.seis.cube.LostSamplesBlock;
import de.melrorio.gipp.common.seis.cube.SampleBlock;
import de.melrorio.gipp.common.seis.cube.SystemEventBlock;
import de.melrorio.gipp.common.seis.cube.TaipBlock;
import de.melrorio.gipp.common.seis.cube.TemperatureBlock;
import de.melrorio.gipp.common.seis.cube.TrailerBlock;
import de.melrorio.gipp.common.seis.cube.TriggerEventBlock;
import de.melrorio.gipp.common.seis.cube.VoltageBlock;
import de.melrorio.gipp.common.string.StringUtils;
import de.melrorio.gipp.common.time.ExpiredLeapSecondInfoException;
import de.melrorio.gipp.common.time.InvalidLeapSecondInfoException;
import de.melrorio.gipp.common.time.LeapSecondInfo;
import de.melrorio.gipp.common.time.Stopwatch;
import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.tool.GippToolsApplication;
import de.melrorio.gipp.tool.GippToolsCommonOptions;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * <p>A tool that reads the content of one or more Cube (Nube) recording/data files
 * and generates a description of each (meta) data block found inside.</p>
 */
public class CubeInfo extends GippToolsApplication {

    // used to ensure the proper string representation across locales
    private static final Locale OUTPUT_LOCALE = Locale.ENGLISH;

    // The text output mode.
    private enum OutputFormat {
        /**
         * Header, info and trailer sections only; writeInfo(File) tries a direct lookup of those
         * blocks before it falls back to a full scan.
         */
        INFO,
        /**
         * Same sections as INFO, but always taken from a full scan and followed by the block
         * statistics from printSummary.
         */
        SUMMARY,
        /**
         * One line per GPS block, written by printTaip; all other blocks are only counted.
         * Selected by the TAI, GNN or GPS prefixes.
         */
        TAIP,
        /**
         * One line per block of every kind, numbered with its ten-digit block position. Selected
         * by the DEB or DUM prefixes.
         */
        DEBUG
    } // OutputFormat

    /* --- Private Fields ---------- */

    // Command line options
    protected final CmdLineString inputFilterOption = GippToolsCommonOptions.newCubeInputFilterOption();
    /**
     * Read only in handleOutputOptions, which matches the upper-cased value by its first three
     * letters, so "summary", "sum" and "Summarize" all select SUMMARY. When the option is not
     * given, outFormat keeps its INFO default.
     */
    private final CmdLineString outputFormatOption = new CmdLineString("format",
            "Changes the output format. (The default is INFO):\n" +
            "INFO ..... " + "Short, minimal description of the Cube/Nube file.\n" +
            "SUMMARY .. " + "A slightly more verbose file description.\n" +
            "GPS ...... " + "Parsed content of all GPS blocks (i.e. time, position).\n" +
            "DEBUG  .... " + "A (very) large raw dump of all blocks in the Cube/Nube file.", null);
    /**
     * When set, results go to files inside this directory instead of standard output;
     * handleOutputOptions rejects a path that is not an existing, writable directory.
     */
    private final CmdLineString outputDirOption = GippToolsCommonOptions.newOutputDirectoryOption();
    /**
     * Only passed on to getOutputFile when an output file is created; it has no effect when
     * writing to standard output.
     */
    private final CmdLineBoolean forceOverwriteOption = GippToolsCommonOptions.newForceOverwriteOption();

    // Processing options
    protected RegexFilenameFilter inputFilter;

    // Result output
    private OutputFormat outFormat;
    /**
     * Null means standard output. getWriter and freeWriter both branch on this field, so it must
     * not change between opening and releasing a writer, or a file writer would stay open or
     * System.out would be closed.
     */
    private File outputDir;
    private boolean forceOverwrite;

    /**
     * Set by printTaip when the leap second information is invalid or expired; run reads it once
     * after all input, so a single warning is logged instead of one per GPS block.
     */
    private boolean expiredLeapSecondList = false;

    /* --- Constructor ---------- */

    /**
     * Prepare the cube meta data tool with its command line arguments.
     *
     * @param cmdLineArgs the command line arguments from the shell
     */
    public CubeInfo(String[] cmdLineArgs) {
        // The superclass provides the cmdLineParser and log used by every method below, so it must
        // run before any option is registered.
        super(cmdLineArgs);
        // Set the default values
        outFormat = OutputFormat.INFO;
        outputDir = null;
        forceOverwrite = false;
        inputFilter = null;
        // Register program specific options
        cmdLineParser.registerOption(outputDirOption);
        cmdLineParser.registerOption(forceOverwriteOption);
        // The filter option may be given several times; handleInputOptions adds every value to one
        // shared RegexFilenameFilter.
        cmdLineParser.registerOption(inputFilterOption).set(CmdLineOption.Occurrence.ZERO_OR_MORE);
        cmdLineParser.registerOption(outputFormatOption);
        // Help text
        cmdLineParser.setProgramName("cubeinfo");
        cmdLineParser.setProgramDescription("summarize the content of a Cube recording");
        cmdLineParser.setProgramArguments("[Cube-FILE|DIRECTORY]...");
    } // CubeInfo()

    /* --- Handling of the binary Cube meta data blocks ---------- */

    private static void printFileBegin(PrintWriter out, File file) {
        // Opens the per-file block with a FILE banner. A null file or an empty name still gets the
        // banner, with a notice in place of the name, so the section layout stays the same.
        assert out != null : "Argument 'out' must not be null.";
        if ((file == null) || (file.getName().isEmpty())) {
            out.format(OUTPUT_LOCALE, "# --- FILE ---------------------------------------------------------------%n");
            out.format(OUTPUT_LOCALE, "#            The file name is empty or completely missing!%n");
        } else if (StringUtils.containsWhitespace(file.getName())) {
            out.format(OUTPUT_LOCALE, "# --- FILE ---------------------------------------------------------------%n");
            out.format(OUTPUT_LOCALE, "#                file name:  '%s'%n", file.getName());
        } else {
            out.format(OUTPUT_LOCALE, "# --- FILE ---------------------------------------------------------------%n");
            out.format(OUTPUT_LOCALE, "#                file name:  %s%n", file.getName());
        }
    } // printFileBegin()

    /**
     * Closes the block opened by printFileBegin with a rule and a blank line that separates
     * consecutive files; writeInfo calls it in INFO and SUMMARY mode only.
     */
    private static void printFileEnd(PrintWriter out) {
        assert out != null : "Argument 'out' must not be null.";
        out.format(OUTPUT_LOCALE, "# ------------------------------------------------------------------------%n");
        out.format(OUTPUT_LOCALE, "%n");
    } // printFileEnd()

    /**
     * Called for every boot message block. printHeader is true only for the first one
     * (bootMessageCount == 1), so the BOOT banner appears once and later messages add lines below
     * it. Control codes in the text are replaced before printing.
     */
    private static void printBoot(PrintWriter out, InfoBlock boot, boolean printHeader) {
        assert out != null : "Argument 'out' must not be null.";
        if (printHeader) {
            out.format(OUTPUT_LOCALE, "# --- BOOT ---------------------------------------------------------------%n");
        }
        out.format(OUTPUT_LOCALE, "# %s%n", StringUtils.replaceControlCodes(boot.toString()));
    } // printBoot()

    private static void printHeader(PrintWriter out, HeaderBlock header) {
        assert out != null : "Argument 'out' must not be null.";
        assert header != null : "Argument 'header' must not be null";
        // A header of positive length is printed in four sections; a header of length zero prints
        // the same four banners, each with a notice.
        if (header.length() > 0) {
            // A missing start time and NaN voltages become N/A instead of failing; present
            // voltages are rounded by StringUtils.roundedNumber and followed by " V".
            final String approxStart = (null == header.approxRecorderStartup()) ? "N/A" : header.approxRecorderStartup().toLogString();
            final String gpsVolts = Double.isNaN(header.gpsBackupVoltage()) ? "N/A" : StringUtils.roundedNumber(header.gpsBackupVoltage(), 2, 2) + " V";
            final String batteryVolts = Double.isNaN(header.dcellVoltage()) ? "N/A" : StringUtils.roundedNumber(header.dcellVoltage(), 2, 2) + " V";
            final String externVolts = Double.isNaN(header.externVoltage()) ? "N/A" : StringUtils.roundedNumber(header.externVoltage(), 2, 2) + " V";


            final List<Integer> gainList = header.channelGains();
            final StringBuilder gainInfo = new StringBuilder();
            final StringBuilder channelInfo = new StringBuilder();
            // Builds two aligned columns with one entry per enabled channel, each padded to width
            // three plus a space. With gains 1, 16 and 32 the gain line becomes '  1  16  32 ',
            // and trimTrailing turns it into '  1  16  32'. channelGains must hold at least
            // enabledChannels entries, or get(i) throws IndexOutOfBoundsException.
            for (int i = 0; i < header.enabledChannels(); ++i) {
                channelInfo.append(String.format("%3s ", CubeUtils.channelNumberToGippName(i)));
                gainInfo.append(String.format("%3d ", gainList.get(i)));
            }

            // SYSTEM section
            out.format(OUTPUT_LOCALE, "# --- SYSTEM -------------------------------------------------------------%n");
            out.format(OUTPUT_LOCALE, "#         firmware version:  %s%n", header.firmwareVersionInfo());
            out.format(OUTPUT_LOCALE, "#           recording unit:  %s%n", header.cubeName());
            out.format(OUTPUT_LOCALE, "#          experiment name:  %s%n", StringUtils.replaceControlCodes(header.experimentName()));
            out.format(OUTPUT_LOCALE, "#             file segment:  %s%n", header.fileNumberInfo());
            // DIGITIZER section
            out.format(OUTPUT_LOCALE, "# --- DIGITIZER ----------------------------------------------------------%n");
            // Only one space follows the colon on these two lines, because the width-three padding
            // of each column supplies the rest of the alignment.
            out.format(OUTPUT_LOCALE, "#        recorded channels: %s%n", StringUtils.trimTrailing(channelInfo.toString()));
            out.format(OUTPUT_LOCALE, "#     amplification factor: %s%n", StringUtils.trimTrailing(gainInfo.toString()));
            out.format(OUTPUT_LOCALE, "#              sample rate:  %d samples per second%n", header.sampleRate());
            out.format(OUTPUT_LOCALE, "#       power optimization:  %s%n", header.adcPowerModeInfo());
            out.format(OUTPUT_LOCALE, "#       chopping amplifier:  %s%n", header.choppingAmplifierMode());
            out.format(OUTPUT_LOCALE, "#          FIR filter mode:  %s%n", header.firFilterInfo());
            out.format(OUTPUT_LOCALE, "#         high-pass filter:  %s%n", header.highpassFilterInfo());
            out.format(OUTPUT_LOCALE, "#             filter delay:  %s%n", header.firFilterDelay());
            // CLOCK section
            out.format(OUTPUT_LOCALE, "# --- CLOCK --------------------------------------------------------------%n");
            out.format(OUTPUT_LOCALE, "#             clock source:  %s%n", header.clockSourceInfo());
            out.format(OUTPUT_LOCALE, "#               power mode:  %s%n", header.clockPowerModeInfo());
            out.format(OUTPUT_LOCALE, "#    initial GNSS position:  %s%n", StringUtils.replaceControlCodes(header.initialGnssPositionInfo()));
            out.format(OUTPUT_LOCALE, "#  clock static correction:  %s%n", header.clockStaticCorrectionInfo());
            out.format(OUTPUT_LOCALE, "#   clock drift correction:  %s%n", header.clockDriftCorrectionInfo());
            out.format(OUTPUT_LOCALE, "#          begin recording:  %s%n", header.startRecordingInfo());
            out.format(OUTPUT_LOCALE, "#      GNSS backup battery:  %s%n", gpsVolts);
            // POWER ON section
            out.format(OUTPUT_LOCALE, "# --- POWER ON -----------------------------------------------------------%n");
            out.format(OUTPUT_LOCALE, "#   approx. recorder start:  %s%n", approxStart);
            out.format(OUTPUT_LOCALE, "#           D-cell battery:  %s%n", batteryVolts);
            out.format(OUTPUT_LOCALE, "#         external battery:  %s%n", externVolts);
        } else {
            // The four section banners are kept, so output for a file with an empty header has the
            // same shape as normal output.
            out.format(OUTPUT_LOCALE, "# --- SYSTEM -------------------------------------------------------------%n");
            out.format(OUTPUT_LOCALE, "#            The Cube >HEADER< block is empty or missing!%n");
            out.format(OUTPUT_LOCALE, "# --- DIGITIZER ----------------------------------------------------------%n");
            out.format(OUTPUT_LOCALE, "#            The Cube >HEADER< block is empty or missing!%n");
            out.format(OUTPUT_LOCALE, "# --- CLOCK --------------------------------------------------------------%n");
            out.format(OUTPUT_LOCALE, "#            The Cube >HEADER< block is empty or missing!%n");
            out.format(OUTPUT_LOCALE, "# --- POWER ON -----------------------------------------------------------%n");
            out.format(OUTPUT_LOCALE, "#            The Cube >HEADER< block is empty or missing!%n");
        }
    } // printHeader()

    /**
     * Used by the direct INFO path for the list from CubeUtils.getInfos. A null or empty list
     * prints nothing at all, not even the INFO banner.
     */
    private static void printInfo(PrintWriter out, List<InfoBlock> infos) {
        assert out != null : "Argument 'out' must not be null.";
        if ((null != infos) && (!infos.isEmpty())) {
            out.format(OUTPUT_LOCALE, "# --- INFO ---------------------------------------------------------------%n");
            for (InfoBlock info : infos) {
                out.format(OUTPUT_LOCALE, "# %s%n", StringUtils.replaceControlCodes(info.toString()));
            }
        }
    } // printInfo()

    /**
     * Scan-time variant for a single info block; writeInfo(DataInput) passes infoCount == 1, so
     * the banner comes before the first info block only.
     */
    private static void printInfo(PrintWriter out, InfoBlock info, boolean printHeader) {
        assert out != null : "Argument 'out' must not be null.";
        if (printHeader) {
            out.format(OUTPUT_LOCALE, "# --- INFO ---------------------------------------------------------------%n");
        }
        out.format(OUTPUT_LOCALE, "# %s%n", StringUtils.replaceControlCodes(info.toString()));
    } // printInfo()

    /**
     * A null trailer can reach this method only from the direct INFO path, where an end-of-file
     * block was found instead; nothing is printed for it.
     */
    private static void printTrailer(PrintWriter out, TrailerBlock trailer) {
        // Apparently, a missing trailer is still not a critical situation!
        if (null == trailer) return;

        assert out != null : "Argument 'out' must not be null.";
        final String approxStop = (null == trailer.approxRecorderStop()) ? "N/A" : trailer.approxRecorderStop().toLogString();
        final String batteryVolts = Double.isNaN(trailer.dcellVoltage()) ? "N/A" : StringUtils.roundedNumber(trailer.dcellVoltage(), 2, 2) + " V";
        final String externVolts = Double.isNaN(trailer.externVoltage()) ? "N/A" : StringUtils.roundedNumber(trailer.externVoltage(), 2, 2) + " V";

        // The field check runs before the length check. So the "empty or missing" notice appears
        // only when the stop time and both voltages are present but the block length is zero; if
        // any of the three is missing, the block is reported as damaged.
        if ((null == trailer.approxRecorderStop()) || (Double.isNaN(trailer.dcellVoltage())) || (Double.isNaN(trailer.externVoltage()))) {
            // POWER OFF section
            out.format(OUTPUT_LOCALE, "# --- POWER OFF ----------------------------------------------------------%n");
            out.format(OUTPUT_LOCALE, "#            The Cube >TRAILER< block is damaged or incomplete!%n");

        } else if (trailer.length() == 0) {
            // POWER OFF section
            out.format(OUTPUT_LOCALE, "# --- POWER OFF ----------------------------------------------------------%n");
            out.format(OUTPUT_LOCALE, "#            The Cube >TRAILER< block is empty or missing!%n");

        } else {
            // POWER OFF section
            out.format(OUTPUT_LOCALE, "# --- POWER OFF ----------------------------------------------------------%n");
            out.format(OUTPUT_LOCALE, "#    approx. recorder stop:  %s%n", approxStop);
            out.format(OUTPUT_LOCALE, "#           D-cell battery:  %s%n", batteryVolts);
            out.format(OUTPUT_LOCALE, "#         external battery:  %s%n", externVolts);
        }
    } // printTrailer()

    /**
     * Prints the block counters that writeInfo(DataInput) collects in SUMMARY mode. totalCount is
     * the sum of all 21 counters, and numOfSamples is the sum of the four sample block counters.
     */
    private static void printSummary(PrintWriter out, long bootMessageCount, long headerCount,
                                     long infoCount, long trailerCount,
                                     long recorderSampleCount, long recorderSamplePpsCount,
                                     long eventSampleCount, long eventSamplePpsCount,
                                     long taipCount, long delayCount, long systemEventCount,
                                     long lostSamplesCount, long triggerEventCount,
                                     long auxOneCount, long auxTwoCount, long voltageCount,
                                     long temperatureCount, long checksumCount, long eofCount,
                                     long debugCount, long unknownCount) {
        assert out != null : "Argument 'out' must not be null.";
        // Summary statistics
        final long numOfSamples = recorderSampleCount + recorderSamplePpsCount + eventSampleCount + eventSamplePpsCount;
        final long totalCount = bootMessageCount + headerCount + infoCount + trailerCount +
                recorderSampleCount + recorderSamplePpsCount + eventSampleCount + eventSamplePpsCount +
                taipCount + delayCount + systemEventCount + lostSamplesCount + triggerEventCount +
                auxOneCount + auxTwoCount + voltageCount + temperatureCount +
                checksumCount + eofCount + debugCount + unknownCount;

        String plainSampleInfo;
        // Splits the count by recorder type. With 500 data recorder blocks and no event blocks
        // this gives '500  (24-bit, data recorder)'; with 10 and 3 it gives '10 (24-bit, data
        // recorder) and 3 (16-bit, event recorder)'. The PPS and auxiliary lines below use the
        // same four cases.
        if ((0 == recorderSampleCount) && (0 == eventSampleCount)) {
            plainSampleInfo = String.format(OUTPUT_LOCALE, "0");
        } else if ((recorderSampleCount > 0) && (0 == eventSampleCount)) {
            plainSampleInfo = String.format(OUTPUT_LOCALE, "%d  (24-bit, data recorder)", recorderSampleCount);
        } else if ((0 == recorderSampleCount) && (eventSampleCount > 0)) {
            plainSampleInfo = String.format(OUTPUT_LOCALE, "%d  (16-bit, event recorder)", eventSampleCount);
        } else {
            plainSampleInfo = String.format(OUTPUT_LOCALE, "%d (24-bit, data recorder) and %d (16-bit, event recorder)", recorderSampleCount, eventSampleCount);
        }

        String ppsSampleInfo;
        if ((0 == recorderSamplePpsCount) && (0 == eventSamplePpsCount)) {
            ppsSampleInfo = String.format(OUTPUT_LOCALE, "0");
        } else if ((recorderSamplePpsCount > 0) && (0 == eventSamplePpsCount)) {
            ppsSampleInfo = String.format(OUTPUT_LOCALE, "%d  (24-bit, data recorder)", recorderSamplePpsCount);
        } else if ((0 == recorderSamplePpsCount) && (eventSamplePpsCount > 0)) {
            ppsSampleInfo = String.format(OUTPUT_LOCALE, "%d  (16-bit, event recorder)", eventSamplePpsCount);
        } else {
            ppsSampleInfo = String.format(OUTPUT_LOCALE, "%d (24-bit, data recorder) and %d (16-bit, event recorder)", recorderSamplePpsCount, eventSamplePpsCount);
        }

        // auxOneCount and auxTwoCount come from the two auxiliary port cases of the scan, which
        // are counted separately.
        String auxiliaryPortInfo;
        if ((0 == auxOneCount) && (0 == auxTwoCount)) {
            auxiliaryPortInfo = String.format(OUTPUT_LOCALE, "0");
        } else if ((auxOneCount > 0) && (0 == auxTwoCount)) {
            auxiliaryPortInfo = String.format(OUTPUT_LOCALE, "%d  (port #1)", auxOneCount);
        } else if ((0 == auxOneCount) && (auxTwoCount > 0)) {
            auxiliaryPortInfo = String.format(OUTPUT_LOCALE, "%d  (port #2)", auxTwoCount);
        } else {
            auxiliaryPortInfo = String.format(OUTPUT_LOCALE, "%d (port #1) and %d (port #2)", auxOneCount, auxTwoCount);
        }

        // STATISTICS section
        out.format(OUTPUT_LOCALE, "# --- STATISTICS ---------------------------------------------------------%n");
        out.format(OUTPUT_LOCALE, "#      boot message blocks:  %d%n", bootMessageCount);
        out.format(OUTPUT_LOCALE, "#            header blocks:  %d%n", headerCount);
        out.format(OUTPUT_LOCALE, "#           trailer blocks:  %d%n", trailerCount);
        out.format(OUTPUT_LOCALE, "#      plain sample blocks:  %s%n", plainSampleInfo);
        out.format(OUTPUT_LOCALE, "# PPS tagged sample blocks:  %s%n", ppsSampleInfo);
        out.format(OUTPUT_LOCALE, "#        TAIP (GPS) blocks:  %d%n", taipCount);
        out.format(OUTPUT_LOCALE, "#             delay blocks:  %d%n", delayCount);
        out.format(OUTPUT_LOCALE, "#    (textual) info blocks:  %d%n", infoCount);
        out.format(OUTPUT_LOCALE, "#         auxiliary blocks:  %s%n", auxiliaryPortInfo);
        out.format(OUTPUT_LOCALE, "#     trigger event blocks:  %d%n", triggerEventCount);
        out.format(OUTPUT_LOCALE, "#      system event blocks:  %d%n", systemEventCount);
        out.format(OUTPUT_LOCALE, "#       lost sample blocks:  %d%n", lostSamplesCount);
        out.format(OUTPUT_LOCALE, "#           voltage blocks:  %d%n", voltageCount);
        out.format(OUTPUT_LOCALE, "#       temperature blocks:  %d%n", temperatureCount);
        out.format(OUTPUT_LOCALE, "#         debugging blocks:  %d%n", debugCount);
        out.format(OUTPUT_LOCALE, "#          checksum blocks:  %d%n", checksumCount);
        out.format(OUTPUT_LOCALE, "#       end-of-file blocks:  %d%n", eofCount);
        out.format(OUTPUT_LOCALE, "#           unknown blocks:  %d%n", unknownCount);
        // The bracketed figure is numOfSamples, the sum of the four sample block counters.
        out.format(OUTPUT_LOCALE, "#   total number of blocks:  %d  (%d samples)%n", totalCount, numOfSamples);
    } // printSummary()

    /**
     * Each dump line starts with '#', the block number zero-padded to ten digits and a fixed-width
     * type column, so block 42 prints as #0000000042 and the columns line up. The header, boot,
     * info, GPS and trailer dumps also treat a zero-length block as damaged; the others only check
     * for null.
     */
    private static void dumpHeader(PrintWriter out, HeaderBlock header, long count) {
        assert out != null : "Argument 'out' must not be null.";
        if ((header == null) || (header.length() == 0)) {
            out.format(OUTPUT_LOCALE, "#%010d    HEADER    Block information is missing or damaged!%n", count);
        } else {
            out.format(OUTPUT_LOCALE, "#%010d    HEADER    %s%n", count, StringUtils.replaceControlCodes(header.toString()));
        }
    } // dumpHeader()

    /**
     * Boot message blocks are read into the same InfoBlock as info blocks; only this BOOT label
     * tells them apart in the dump.
     */
    private static void dumpBoot(PrintWriter out, InfoBlock boot, long count) {
        assert out != null : "Argument 'out' must not be null.";
        if ((boot == null) || (boot.length() == 0)) {
            out.format(OUTPUT_LOCALE, "#%010d     BOOT     Block information is missing or damaged!%n", count);
        } else {
            out.format(OUTPUT_LOCALE, "#%010d     BOOT     %s%n", count, StringUtils.replaceControlCodes(boot.toString()));
        }
    } // dumpBoot()

    /**
     * Counterpart of dumpBoot for blocks read under the info flag, labelled INFO.
     */
    private static void dumpInfo(PrintWriter out, InfoBlock info, long count) {
        assert out != null : "Argument 'out' must not be null.";
        if ((info == null) || (info.length() == 0)) {
            out.format(OUTPUT_LOCALE, "#%010d     INFO     Block information is missing or damaged!%n", count);
        } else {
            out.format(OUTPUT_LOCALE, "#%010d     INFO     %s%n", count, StringUtils.replaceControlCodes(info.toString()));
        }
    } // dumpInfo()

    /**
     * isPPS selects the PPS-SAMPLE label over the padded SAMPLE label; both are ten characters
     * wide. The block's own toString supplies the rest of the line.
     */
    private static void dumpDataRecorderSample(PrintWriter out, boolean isPPS, SampleBlock data, long count) {
        assert out != null : "Argument 'out' must not be null.";
        final String blockType = isPPS ? "PPS-SAMPLE" : "  SAMPLE  ";
        if (data == null) {
            out.format(OUTPUT_LOCALE, "#%010d  %s  Block information is missing or damaged!%n", count, blockType);
        } else {
            out.format(OUTPUT_LOCALE, "#%010d  %s  %s%n", count, blockType, data);
        }
    } // dumpDataRecorderSample()

    /**
     * Adds two flags after the sample text, first the record button and then the trigger sample,
     * each as [1] or [0]; a pressed button without a trigger prints aux:[1][0].
     */
    private static void dumpEventRecorderSample(PrintWriter out, boolean isPPS, EventRecorderSampleBlock data, long count) {
        assert out != null : "Argument 'out' must not be null.";
        final String blockId = isPPS ? "PPS-SAMPLE" : "  SAMPLE  ";
        if (data == null) {
            out.format(OUTPUT_LOCALE, "#%010d  %s  Block information is missing or damaged!%n", count, blockId);
        } else {
            final String buttonPressed = data.isRecordButtonPressed() ? "[1]" : "[0]";
            final String triggerEvent = data.isTriggerSample() ? "[1]" : "[0]";
            out.format(OUTPUT_LOCALE, "#%010d  %s  %s aux:%s%s%n", count, blockId, data, buttonPressed, triggerEvent);
        }
    } // dumpEventRecorderSample()

    /**
     * Raw GPS text for DEBUG mode; printTaip writes the parsed form in TAIP mode.
     */
    private static void dumpTaip(PrintWriter out, TaipBlock taip, long count) {
        assert out != null : "Argument 'out' must not be null.";
        if ((taip == null) || (taip.length() == 0)) {
            out.format(OUTPUT_LOCALE, "#%010d     GPS      Block information is missing or damaged!%n", count);
        } else {
            out.format(OUTPUT_LOCALE, "#%010d     GPS      %s%n", count, StringUtils.replaceControlCodes(taip.toString()));
        }
    } // dumpTaip()

    /**
     * The voltage, temperature, delay, trigger, system event, checksum and debug dumps differ only
     * in their label and print the block's toString as is, without control code replacement.
     */
    private static void dumpVoltage(PrintWriter out, VoltageBlock voltage, long count) {
        assert out != null : "Argument 'out' must not be null.";
        if (voltage == null) {
            out.format(OUTPUT_LOCALE, "#%010d   VOLTAGE    Block information is missing or damaged!%n", count);
        } else {
            out.format(OUTPUT_LOCALE, "#%010d   VOLTAGE    %s%n", count, voltage);
        }
    } // dumpVoltage()

    private static void dumpTemperature(PrintWriter out, TemperatureBlock temperature, long count) {
        assert out != null : "Argument 'out' must not be null.";
        if (temperature == null) {
            out.format(OUTPUT_LOCALE, "#%010d     TEMP     Block information is missing or damaged!%n", count);
        } else {
            out.format(OUTPUT_LOCALE, "#%010d     TEMP     %s%n", count, temperature);
        }
    } // dumpTemperature()

    private static void dumpDelay(PrintWriter out, DelayBlock delay, long count) {
        assert out != null : "Argument 'out' must not be null.";
        if (delay == null) {
            out.format(OUTPUT_LOCALE, "#%010d    DELAY     Block information is missing or damaged!%n", count);
        } else {
            out.format(OUTPUT_LOCALE, "#%010d    DELAY     %s%n", count, delay);
        }
    } // dumpDelay()

    private static void dumpTriggerEvent(PrintWriter out, TriggerEventBlock trigger, long count) {
        assert out != null : "Argument 'out' must not be null.";
        if (trigger == null) {
            out.format(OUTPUT_LOCALE, "#%010d   TRIGGER    Block information is missing or damaged!%n", count);
        } else {
            out.format(OUTPUT_LOCALE, "#%010d   TRIGGER    %s%n", count, trigger);
        }
    } // dumpTriggerEvent()

    private static void dumpSystemEvent(PrintWriter out, SystemEventBlock event, long count) {
        assert out != null : "Argument 'out' must not be null.";
        if (event == null) {
            out.format(OUTPUT_LOCALE, "#%010d    SYSTEM    Block information is missing or damaged!%n", count);
        } else {
            out.format(OUTPUT_LOCALE, "#%010d    SYSTEM    %s%n", count, event);
        }
    } // dumpSystemEvent()

    /**
     * The text ' missing samples' is appended after the block's own text.
     */
    private static void dumpLostSamples(PrintWriter out, LostSamplesBlock lostSamples, long count) {
        assert out != null : "Argument 'out' must not be null.";
        if (lostSamples == null) {
            out.format(OUTPUT_LOCALE, "#%010d  SAMPLE-GAP  Block information is missing or damaged!%n", count);
        } else {
            out.format(OUTPUT_LOCALE, "#%010d  SAMPLE-GAP  %s missing samples%n", count, lostSamples);
        }
    } // dumpLostSamples()

    /**
     * port is 1 or 2, taken from the flag case that read the block; one AuxiliaryBlock instance
     * serves both ports.
     */
    private static void dumpAuxiliary(PrintWriter out, AuxiliaryBlock auxiliary, int port, long count) {
        assert out != null : "Argument 'out' must not be null.";
        if (auxiliary == null) {
            out.format(OUTPUT_LOCALE, "#%010d     AUX%d     Block information is missing or damaged!%n", count, port);
        } else {
            out.format(OUTPUT_LOCALE, "#%010d     AUX%d     %s%n", count, port, StringUtils.replaceControlCodes(auxiliary.toString()));
        }
    } // dumpAuxiliary()

    private static void dumpChecksum(PrintWriter out, ChecksumBlock checksum, long count) {
        assert out != null : "Argument 'out' must not be null.";
        // TODO: What to do with the received checksum?
        if (checksum == null) {
            out.format(OUTPUT_LOCALE, "#%010d   CHECKSUM   Block information is missing or damaged!%n", count);
        } else {
            out.format(OUTPUT_LOCALE, "#%010d   CHECKSUM   %s%n", count, checksum);
        }
    } // dumpChecksum()

    private static void dumpDebug(PrintWriter out, BinaryBlock debug, long count) {
        assert out != null : "Argument 'out' must not be null.";
        if (debug == null) {
            out.format(OUTPUT_LOCALE, "#%010d     DEBUG    Block information is missing or damaged!%n", count);
        } else {
            out.format(OUTPUT_LOCALE, "#%010d     DEBUG    %s%n", count, debug);
        }
    } // dumpDebug()

    /**
     * id is the flag byte saved before the read replaced blockFlag, shown in hex so the
     * unrecognised flag can be identified.
     */
    private static void dumpUnknown(PrintWriter out, byte id, BinaryBlock unknown, long count) {
        assert out != null : "Argument 'out' must not be null.";
        if (unknown == null) {
            out.format(OUTPUT_LOCALE, "#%010d   ID: 0x%s   Block information is missing or damaged!%n", count, StringUtils.toHexString(id));
        } else {
            out.format(OUTPUT_LOCALE, "#%010d   ID: 0x%s   %s%n", count, StringUtils.toHexString(id), unknown);
        }
    } // dumpUnknown()

    /**
     * Unlike printTrailer, this dump prints the raw trailer text, with control codes replaced, on
     * one numbered line.
     */
    private static void dumpTrailer(PrintWriter out, TrailerBlock trailer, long count) {
        assert out != null : "Argument 'out' must not be null.";
        if ((trailer == null) || (trailer.length() == 0)) {
            out.format(OUTPUT_LOCALE, "#%010d   TRAILER    Block information is missing or damaged!%n", count);
        } else {
            out.format(OUTPUT_LOCALE, "#%010d   TRAILER    %s%n", count, StringUtils.replaceControlCodes(trailer.toString()));
        }
    } // dumpTrailer()

    /**
     * The end-of-file block's body was skipped, not parsed, so only its position is shown.
     */
    private static void dumpEndOfFile(PrintWriter out, long count) {
        assert out != null : "Argument 'out' must not be null.";
        out.format("#%010d  END-OF-FILE%n", count);
    } // dumpEndOfFile()

    /* --- Main entry ---------- */

    /**
     * The main function.
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {
        // The Program
        final CubeInfo cubeinfo = new CubeInfo(args);
        // The option handlers run in this order before run, so every field that run depends on is
        // set. Each kind of failure ends the process with its own exit code.
        try {
            // The common program options parsed by all GIPP TOOLS
            cubeinfo.handleCommonOptions();
            // Program-specific options
            cubeinfo.handleGippToolOptions();
            cubeinfo.handleInputOptions();
            cubeinfo.handleOutputOptions();
            // Ready to start
            cubeinfo.run();
        } catch (CmdLineException e) {
            // Option errors end here, including the unwritable output directory reported by
            // handleOutputOptions; the code matches the usage error exit that handleOutputOptions
            // uses for an unknown format.
            cubeinfo.logThrowable(e);
            System.exit(64);
        } catch (IOException e) {
            // A file that cannot be read or an output file that cannot be created ends the whole
            // run with this code.
            cubeinfo.logThrowable(e);
            System.exit(74);
        } catch (OutOfMemoryError e) { // bad style but seems to work ok so far
            // Catching the error lets the process end with a readable log message and a distinct
            // code instead of a stack trace.
            cubeinfo.log.severe("Ran out of memory! " +
                    "Please reduce the input to process or increase the JRE heap space.");
            System.exit(70);
        } catch (Exception e) {
            // Any other exception ends here. This catch must stay last, so the more specific
            // catches above still apply.
            cubeinfo.logThrowable(e);
            System.exit(99);
        }
    } // main()

    /**
     * Prints the content of GPS TAIP blocks.
     */
    private void printTaip(PrintWriter out, TaipBlock taip, long count) {
        // Not static, because the leap-second handlers set the expiredLeapSecondList field. Writes
        // one line per GPS block: the number prefix, then each field only when the block has it,
        // each field followed by a space.
        assert out != null : "Argument 'out' must not be null.";
        if ((taip == null) || (taip.length() == 0)) {
            out.format(OUTPUT_LOCALE, "#%010d  GPS  Block information is missing or damaged!%n", count);
        } else {
            out.format(OUTPUT_LOCALE, "#%010d  GPS  ", count);
            parse:
            try {
                // A missing time is still shown, as MISSING, so every parsed line starts with a
                // utc-time field.
                if (null != taip.getTime()) {
                    out.format(OUTPUT_LOCALE, "utc-time=%s ", taip.getTime().toIsoShortString());
                } else {
                    out.format(OUTPUT_LOCALE, "utc-time=MISSING ");
                }
                // A zero offset is left out; an offset of 18 prints as src-leap=+18s.
                if ((null != taip.getSourceOffset()) && (taip.getSourceOffset().intValue() != 0)) {
                    out.format(OUTPUT_LOCALE, "src-leap=%+2ds ", taip.getSourceOffset());
                }
                if ((null != taip.getGpsDateTimeInfo()) && (!taip.getGpsDateTimeInfo().isEmpty())) {
                    // Looks up the GPS-UTC offset for the block's GPS date-time in
                    // LeapSecondInfo's table and prints it before the GPS date-time itself.
                    out.format(OUTPUT_LOCALE, "iers-leap=%+2ds ", LeapSecondInfo.getGpsUtcOffset(taip.getGpsDateTimeInfo()));
                    out.format(OUTPUT_LOCALE, "gps-time=%s ", taip.getGpsDateTimeInfo());
                }
                if (null != taip.getPosition()) {
                    // Latitude and longitude keep an explicit sign and five decimals, so they
                    // print as for example +52.38000 and -13.06000.
                    out.format(OUTPUT_LOCALE, "lat=%+.5f lon=%+.5f ", taip.getPosition().getLatitude(),
                            taip.getPosition().getLongitude());
                }
                if (null != taip.getElevation()) {
                    out.format(OUTPUT_LOCALE, "elev=%s ", taip.getElevation().toString());
                }
                if ((null != taip.getClockSource()) && (!taip.getClockSource().isEmpty())) {
                    out.format(OUTPUT_LOCALE, "source=%s ", taip.getClockSource());
                }
                if (null != taip.isUpToDate()) {
                    // isUpToDate is a Boolean: null leaves the age out, true prints <10s and false
                    // prints old.
                    out.format(OUTPUT_LOCALE, "age=%s ", (taip.isUpToDate().booleanValue() ? "<10s" : "old"));
                }
                if (null != taip.getNumOfSatellites()) {
                    out.format(OUTPUT_LOCALE, "sats=%d ", taip.getNumOfSatellites());
                }
                if (null != taip.getTemperature()) {
                    out.format(OUTPUT_LOCALE, "temp=%s ", taip.getTemperature().toString());
                }
                if (null != taip.getUbloxStatus()) {
                    out.format(OUTPUT_LOCALE, "status=%s ", taip.getUbloxStatus());
                }
                if (null != taip.getCsacUseTime()) {
                    out.format(OUTPUT_LOCALE, "uptime=%d ", taip.getCsacUseTime());
                }
                if (null != taip.getCsacMode()) {
                    // The mode and alarm print as hex of their short value; the status below
                    // prints as hex of its byte value.
                    out.format(OUTPUT_LOCALE, "mode=0x%s ", StringUtils.toHexString(taip.getCsacMode().shortValue()));
                }
                if (null != taip.getCsacStatus()) {
                    out.format(OUTPUT_LOCALE, "status=0x%s ", StringUtils.toHexString(taip.getCsacStatus().byteValue()));
                }
                if (null != taip.getCsacAlarm()) {
                    out.format(OUTPUT_LOCALE, "alarm=0x%s ", StringUtils.toHexString(taip.getCsacAlarm().shortValue()));
                }
                if (null != taip.getCsacPpsShift()) {
                    // The PPS shift prints in seconds with the six default decimals of %f.
                    out.format(OUTPUT_LOCALE, "shift=%f ", taip.getCsacPpsShift().getSeconds());
                }
            } catch (IntegrityException exp) {
                out.format(OUTPUT_LOCALE, "ERROR while parsing TAIP message (%s).",
                        StringUtils.replaceControlCodes(taip.toString()));
                break parse;
            } catch (InvalidLeapSecondInfoException exp) {
                // Both leap-second failures set the flag for the warning at the end of run and
                // stop this line; the return still passes through finally, so the line is ended.
                expiredLeapSecondList = true;
                return;
            } catch (ExpiredLeapSecondInfoException exp) {
                expiredLeapSecondList = true;
                return;
            } catch (TimeException exp) {
                // A failed time scale conversion prints its message after any fields already
                // written, then returns through finally.
                out.format(OUTPUT_LOCALE, "Error while converting between " +
                        "GPS and UTC time scale (" + exp.getMessage() + ").");
                return;
            } finally {
                // Runs on every exit from the try, including the returns above, so each GPS block
                // ends with exactly one line break.
                out.println();
            }
        }
    } // printTaip()

    /**
     * <p>Validate and process the input related command line options.</p>
     */
    private void handleInputOptions() {
        // Without the option, inputFilter stays null and SortedFileSet gets no filter. Each value
        // is either the keyword GIPP, in any case, which adds the predefined filename patterns, or
        // a glob added as given; all values go into the same filter.
        if (inputFilterOption.isMatched()) {
            inputFilter = new RegexFilenameFilter();
            for (String pattern : inputFilterOption.getValues()) {
                if (pattern.equalsIgnoreCase("GIPP")) {
                    GippFilenameFilter.addCubeFilenameFilter(inputFilter);
                    log.info("Processing files with a filename matched by the predefined \"GIPP Cube/Nube filename\" pattern.");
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

    /**
     * Process the remaining command line options that have not been handled by {@link #handleCommonOptions()}
     * or {@link #handleInputOptions()} yet.
     *
     * @throws de.melrorio.gipp.common.cmdline.CmdLineException in case the output directory is not writable
     */
    private void handleOutputOptions() {
        // forceOverwrite is consulted only when files are written into outputDir.
        if (forceOverwriteOption.isMatched()) {
            forceOverwrite = true;
            log.info("Already existing files will be overwritten!");
        } else {
            forceOverwrite = false;
            log.fine("Already existing files will NOT be overwritten.");
        }

        // Process output option
        if (outputDirOption.isMatched()) { // Results go to files
            outputDir = new File(outputDirOption.getValue());
            // The path must be an existing directory and writable before any output file is
            // created. outputDir is reset first, so no later call sees the rejected path.
            if ((!outputDir.isDirectory()) || (!outputDir.canWrite())) {
                outputDir = null;
                throw new CmdLineException("Cannot write to '" + outputDirOption.getValue() +
                        "'. Does this directory exist and if yes, is it writable?");
            } else {
                log.info("The requested information will be written to the '" + outputDir.getPath() + "' directory.");
            }
        } else { // Results go to standard output
            outputDir = null;
            log.fine("All results will be written to \"standard output\" (console).");
        }

        // Mode
        if (outputFormatOption.isMatched()) {
            // Prefix matching accepts "debug", "dump" and "Debugging" alike, and TAI, GNN and GPS
            // all map to the TAIP format.
            String format = outputFormatOption.getValue().toUpperCase();
            if (format.startsWith("INF")) {
                outFormat = OutputFormat.INFO;
            } else if (format.startsWith("SUM")) {
                outFormat = OutputFormat.SUMMARY;
            } else if (format.startsWith("TAI")) {
                outFormat = OutputFormat.TAIP;
            } else if (format.startsWith("GNN")) {
                outFormat = OutputFormat.TAIP;
            } else if (format.startsWith("GPS")) {
                outFormat = OutputFormat.TAIP;
            } else if (format.startsWith("DEB")) {
                outFormat = OutputFormat.DEBUG;
            } else if (format.startsWith("DUM")) {
                outFormat = OutputFormat.DEBUG;
            } else {
                // An unrecognised value ends the process here with the usage error code; main's
                // catch blocks are not involved.
                log.severe("Unknown output format '" + format + "'. Please use one of " +
                        Arrays.toString(OutputFormat.values()) + " instead.");
                // usage error exit code
                System.exit(64);
            }
            log.info("Switching to '" + outFormat + "' output format.");
        } else {
            log.fine("Using the default output mode ('" + outFormat.toString() + "').");
        }
    } // handleOutputOptions()

    /**
     * <p>Reads the requested information from the given Cube meta data file
     * and writes it in ASCII format to the output writer. If the input file
     * is not that of a Cube file, a message is sent to the logger instead.</p>
     * <p>The given print writer will <b>not</b> be closed by this method.</p>
     *
     * @param inFile the Cube/Nube file
     * @throws java.io.FileNotFoundException in case the file could not be found
     * @throws java.io.IOException           in case something went wrong with reading or closing the file
     */
    private void writeInfo(File inFile, PrintWriter outWriter) throws FileNotFoundException, IOException {
        // raf is declared outside the try so the finally can close it on every exit, including the
        // early returns below.
        RandomAccessFile raf = null;
        log.fine("Begin processing file '" + inFile.getName() + "'");
        try {
            raf = new RandomAccessFile(inFile, "r");
            // Input that fails CubeUtils.isCubeFile is skipped with a warning; the writer was
            // already opened by run, which releases it.
            if (!CubeUtils.isCubeFile(raf)) {
                log.warning("The file '" + inFile.getName() + "' is not a Cube/Nube data file!");
                return;
            }
            // print only the file name, not its meta data
            if ((outFormat == OutputFormat.INFO) || (outFormat == OutputFormat.SUMMARY)) {
                printFileBegin(outWriter, inFile);
            }
            // INFO needs only the header, info and trailer blocks, so it first asks CubeUtils for
            // them directly instead of reading every block.
            if (outFormat == OutputFormat.INFO) { // Try to collect and extract the header, info and trailer block directly from the known position
                HeaderBlock header = CubeUtils.getHeader(raf);
                List<InfoBlock> description = CubeUtils.getInfos(raf, 0L, 1024L);
                TrailerBlock trailer = CubeUtils.getTrailer(raf);
                boolean hasEOF = CubeUtils.hasEofBlock(raf);
                // The direct result is used only when there is a header and either a trailer or an
                // end-of-file block; otherwise the file is rescanned from the start. The FILE
                // banner is already printed, and the scan prints the sections and printFileEnd
                // itself.
                if ((header == null) || ((trailer == null) && (!hasEOF))) {
                    // didn't work ok, so have to try the exhaustive block analysis
                    log.fine("Failed to extract header and/or trailer block directly. Starting exhaustive scan.");
                    // The scan must start at the first flag byte, wherever the lookups left the
                    // file pointer.
                    raf.seek(0L); // back to the beginning of the file,
                } else if (!header.isPartiallyRead()) { // the minimal set of header fields was found
                    printHeader(outWriter, header);
                    printInfo(outWriter, description);
                    printTrailer(outWriter, trailer);
                    printFileEnd(outWriter);
                    // finished with this file
                    return;
                } else { // somehow, even the minimal header information was not found.
                    // A header that lacks mandatory fields is rejected here, as in the scan; the
                    // exception leaves this method after the finally has closed the file.
                    throw new IntegrityException("The Cube header block is corrupt or incomplete! " + "At least one mandatory header field is missing! " + "Did you by any chance use non-ASCII characters in the 'Config.txt' file? " + "Maybe for the experiment name?");
                }
            }
            // If everything else failed, or more detailed information is requested (like de-bugging)
            writeInfo(raf, outWriter);
        } finally {
            // Runs on the early returns and on exceptions too, so the input file is closed in
            // every case.
            FileUtils.flushClose(raf);
        }
        log.fine("Done processing file '" + inFile.getName() + "'");
    } // writeInfo(File)

    /**
     * <p>Outputs the selected information content of the Cube (or ASCII Nube) file
     * read from the given input stream. The data output is written to the output
     * stream.</p>
     *
     * @param inStream  the input stream to read from
     * @param outStream the output stream to write to
     */
    private void writeInfo(DataInput inStream, PrintWriter outStream) {
        // A bunch meta data blocks
        DataRecorderSampleBlock recorderData = new DataRecorderSampleBlock();
        // Each block object is allocated once and reused: its read overwrites the previous
        // content, so a printed block is always the one just read. info serves both boot and info
        // blocks, and unknown serves both debug and unrecognised blocks.
        EventRecorderSampleBlock eventData = new EventRecorderSampleBlock();
        TaipBlock taip = new TaipBlock();
        TriggerEventBlock eventTrigger = new TriggerEventBlock();
        SystemEventBlock systemEvent = new SystemEventBlock();
        LostSamplesBlock lostSamples = new LostSamplesBlock();
        VoltageBlock voltage = new VoltageBlock();
        TemperatureBlock temperature = new TemperatureBlock();
        InfoBlock info = new InfoBlock();
        AuxiliaryBlock auxiliary = new AuxiliaryBlock();
        TrailerBlock trailer = new TrailerBlock();
        ChecksumBlock checksum = new ChecksumBlock();
        HeaderBlock header = new HeaderBlock();
        // Used for debugging and unknown blocks
        BinaryBlock unknown = new BinaryBlock();
        // Some counters to keep track of how many blocks were seen
        long blockCount = 0; // block numbering starts with "1"
        // One counter per block kind, passed to printSummary in SUMMARY mode; the other modes
        // ignore them.
        long recorderSampleCount = 0;
        long eventSampleCount = 0;
        long recorderSamplePpsCount = 0;
        long eventSamplePpsCount = 0;
        long taipCount = 0;
        long delayCount = 0;
        long triggerEventCount = 0;
        long systemEventCount = 0;
        long lostSamplesCount = 0;
        long voltageCount = 0;
        long temperatureCount = 0;
        long debugCount = 0;
        long infoCount = 0;
        long auxiliaryOneCount = 0;
        long auxiliaryTwoCount = 0;
        long trailerCount = 0;
        long checksumCount = 0;
        long eofCount = 0;
        long headerCount = 0;
        long bootMessageCount = 0;
        long unknownCount = 0;
        try { // note that IOExceptions are caught here!
            // Read the first block flag
            blockCount += 1;
            // Only this first flag is read directly. From then on, each block's read consumes the
            // block body and returns the next flag, or -1 at the end. blockCount is 1 here, so the
            // first block is numbered 1, and it goes up after every switch.
            int blockFlag = inStream.readUnsignedByte();
            boolean eof = false;
            while (!eof) {
                switch (blockFlag) {
                    // A header with missing mandatory fields stops the scan with an
                    // IntegrityException instead of printing partial values.
                    case 240: // header
                        headerCount += 1;
                        blockFlag = header.read(inStream);
                        if (header.isPartiallyRead()) {
                            throw new IntegrityException("The Cube/Nube header block is corrupt or incomplete! " + "At least one mandatory header field is missing! " + "Did you by any chance use non-ASCII characters in the 'Config.txt' file? " + "Maybe for the experiment name?");
                        }
                        if ((outFormat == OutputFormat.INFO) || (outFormat == OutputFormat.SUMMARY)) {
                            printHeader(outStream, header);
                        } else if (outFormat == OutputFormat.DEBUG) {
                            dumpHeader(outStream, header, blockCount);
                        }
                        break;
                    // Boot messages use the same InfoBlock as info blocks but their own counter,
                    // which decides whether the BOOT banner is printed.
                    case 248: // boot message
                        bootMessageCount += 1;
                        blockFlag = info.read(inStream);
                        if ((outFormat == OutputFormat.INFO) || (outFormat == OutputFormat.SUMMARY)) {
                            printBoot(outStream, info, (bootMessageCount == 1));
                        } else if (outFormat == OutputFormat.DEBUG) {
                            dumpBoot(outStream, info, blockCount);
                        }
                        break;
                    case 128: // data recorder sample
                        recorderSampleCount += 1;
                        blockFlag = recorderData.read(inStream);
                        // Compared with the channel count of the latest header read so far. A
                        // mismatch is logged with the ten-digit block number and the scan goes on.
                        // Sample blocks are printed in DEBUG mode only; in other modes they are
                        // only counted.
                        if (recorderData.getNumberOfChannels() != header.enabledChannels()) {
                            log.warning("Bad sample block! Expected " + header.enabledChannels() +
                                    " channel(s) of data but got " + recorderData.getNumberOfChannels() +
                                    " channel(s) instead at block #" + StringUtils.TEN_DIGITS.format(blockCount));
                        }
                        if (outFormat == OutputFormat.DEBUG) {
                            dumpDataRecorderSample(outStream, false, recorderData, blockCount);
                        }
                        break;
                    case 144: // data recorder sample, PPS tagged
                        // PPS tagged blocks share the plain block reader; the flag alone decides
                        // which counter and label apply.
                        recorderSamplePpsCount += 1;
                        blockFlag = recorderData.read(inStream);
                        if (recorderData.getNumberOfChannels() != header.enabledChannels()) {
                            log.warning("Bad sample block! Expected " + header.enabledChannels() +
                                    " channel(s) of data but got " + recorderData.getNumberOfChannels() +
                                    " channel(s) instead at block #" + StringUtils.TEN_DIGITS.format(blockCount));
                        }
                        if (outFormat == OutputFormat.DEBUG) {
                            dumpDataRecorderSample(outStream, true, recorderData, blockCount);
                        }
                        break;
                    case 136: // event recorder sample
                        // Event recorder samples have their own reader and dump, which also shows
                        // the record button and trigger flags; the channel check is the same as
                        // for data recorder samples.
                        eventSampleCount += 1;
                        blockFlag = eventData.read(inStream);
                        if (eventData.getNumberOfChannels() != header.enabledChannels()) {
                            log.warning("Bad sample block! Expected " + header.enabledChannels() +
                                    " channel(s) of data but got " + eventData.getNumberOfChannels() +
                                    " channel(s) instead at block #" + StringUtils.TEN_DIGITS.format(blockCount));
                        }
                        if (outFormat == OutputFormat.DEBUG) {
                            dumpEventRecorderSample(outStream, false, eventData, blockCount);
                        }
                        break;
                    case 152: // event recorder sample, PPS tagged
                        eventSamplePpsCount += 1;
                        blockFlag = eventData.read(inStream);
                        if (eventData.getNumberOfChannels() != header.enabledChannels()) {
                            log.warning("Bad sample block! Expected " + header.enabledChannels() +
                                    " channel(s) of data but got " + eventData.getNumberOfChannels() +
                                    " channel(s) instead at block #" + StringUtils.TEN_DIGITS.format(blockCount));
                        }
                        if (outFormat == OutputFormat.DEBUG) {
                            dumpEventRecorderSample(outStream, true, eventData, blockCount);
                        }
                        break;
                    case 160: // TAIP (GPS)
                        taipCount += 1;
                        blockFlag = taip.read(inStream);
                        if (outFormat == OutputFormat.DEBUG) {
                            dumpTaip(outStream, taip, blockCount);
                        } else if (outFormat == OutputFormat.TAIP) {
                            printTaip(outStream, taip, blockCount);
                        }
                        break;
                    case 176: // delay
                    // Both delay flags share this case. Unlike the other kinds, a new DelayBlock
                    // is created for each block because it takes the flag as a constructor
                    // argument; the braces keep that local variable inside this case.
                    case 177: {
                        delayCount += 1;
                        DelayBlock delay = new DelayBlock(blockFlag);
                        blockFlag = delay.read(inStream);
                        if (outFormat == OutputFormat.DEBUG) {
                            dumpDelay(outStream, delay, blockCount);
                        }
                        break; }
                    case 184: // trigger event
                        triggerEventCount += 1;
                        blockFlag = eventTrigger.read(inStream);
                        if (outFormat == OutputFormat.DEBUG) {
                            dumpTriggerEvent(outStream, eventTrigger, blockCount);
                        }
                        break;
                    case 192: // system event
                        systemEventCount += 1;
                        blockFlag = systemEvent.read(inStream);
                        if (outFormat == OutputFormat.DEBUG) {
                            dumpSystemEvent(outStream, systemEvent, blockCount);
                        }
                        break;
                    case 194: // lost samples
                        lostSamplesCount += 1;
                        blockFlag = lostSamples.read(inStream);
                        if (outFormat == OutputFormat.DEBUG) {
                            dumpLostSamples(outStream, lostSamples, blockCount);
                        }
                        break;
                    case 200: // voltage
                        voltageCount += 1;
                        blockFlag = voltage.read(inStream);
                        if (outFormat == OutputFormat.DEBUG) {
                            dumpVoltage(outStream, voltage, blockCount);
                        }
                        break;
                    case 206: // temperature
                        temperatureCount += 1;
                        blockFlag = temperature.read(inStream);
                        if (outFormat == OutputFormat.DEBUG) {
                            dumpTemperature(outStream, temperature, blockCount);
                        }
                        break;
                    case 208: // info
                        infoCount += 1;
                        // In INFO and SUMMARY mode the INFO banner is printed before the first
                        // info block only.
                        blockFlag = info.read(inStream);
                        if ((outFormat == OutputFormat.INFO) || (outFormat == OutputFormat.SUMMARY)) {
                            printInfo(outStream, info, (infoCount == 1));
                        } else if (outFormat == OutputFormat.DEBUG) {
                            dumpInfo(outStream, info, blockCount);
                        }
                        break;
                    case 209: // auxiliary port #1
                        auxiliaryOneCount += 1;
                        blockFlag = auxiliary.read(inStream);
                        if (outFormat == OutputFormat.DEBUG) {
                            dumpAuxiliary(outStream, auxiliary, 1, blockCount);
                        }
                        break;
                    case 210: // auxiliary port #2
                        auxiliaryTwoCount += 1;
                        blockFlag = auxiliary.read(inStream);
                        if (outFormat == OutputFormat.DEBUG) {
                            dumpAuxiliary(outStream, auxiliary, 2, blockCount);
                        }
                        break;
                    case 224: // trailer
                        trailerCount += 1;
                        // In INFO and SUMMARY mode each trailer block read prints as a POWER OFF
                        // section.
                        blockFlag = trailer.read(inStream);
                        if ((outFormat == OutputFormat.INFO) || (outFormat == OutputFormat.SUMMARY)) {
                            printTrailer(outStream, trailer);
                        } else if (outFormat == OutputFormat.DEBUG) {
                            dumpTrailer(outStream, trailer, blockCount);
                        }
                        break;
                    case 236: // checksum
                        checksumCount += 1;
                        blockFlag = checksum.read(inStream);
                        if (outFormat == OutputFormat.DEBUG) {
                            dumpChecksum(outStream, checksum, blockCount);
                        }
                        break;
                    case 207: // debug
                        debugCount += 1;
                        blockFlag = unknown.read(inStream);
                        if (outFormat == OutputFormat.DEBUG) {
                            dumpDebug(outStream, unknown, blockCount);
                        }
                        break;
                    case 239: // end-of-file
                        eofCount += 1;
                        // The end-of-file block's body is skipped, not parsed; scanning continues
                        // with the flag that follows it.
                        blockFlag = Block.skip(inStream);
                        if (outFormat == OutputFormat.DEBUG) {
                            dumpEndOfFile(outStream, blockCount);
                        }
                        break;
                    // read and skip return -1 when the input ends. This is the normal exit from
                    // the loop, and the final increment still runs.
                    case -1: // end of the input stream reached
                        log.fine("End of input stream was reached (read()/skip() returned '-1').");
                        eof = true;
                        break;
                    default: // unknown block flag
                        unknownCount += 1;
                        if (outFormat == OutputFormat.DEBUG) {
                            // The flag is saved before the read replaces blockFlag with the next
                            // flag, so the dump names the right id.
                            byte savedFlag = (byte) blockFlag;
                            blockFlag = unknown.read(inStream);
                            dumpUnknown(outStream, savedFlag, unknown, blockCount);
                        } else {
                            // Outside DEBUG mode an unknown block is skipped after a warning, and
                            // scanning goes on with the next flag.
                            log.warning("Unknown flag 0x" + StringUtils.toHexString((byte) blockFlag) + " at block #" + blockCount);
                            blockFlag = Block.skip(inStream);
                        }
                        break;
                } // switch(blockFlag)
                // Anyways, count this block as read
                blockCount += 1;
            } // while (!eof)
        } catch (IOException exp) {// EOFException is captured here also
            // ok, probably, final stream block was just not complete
            log.fine("IOException caught! Most likely end of stream reached!");
        } // try/catch
        // Print additional details about the file
        if (outFormat == OutputFormat.INFO) { //  Short summary
            // An IOException during the scan, including an end of file in the middle of a read, is
            // treated as the end of data, so the counters collected so far are still reported.
            // INFO printed its sections during the scan, so only the closing rule follows; TAIP
            // and DEBUG add nothing after the last block.
            printFileEnd(outStream);
        } else if (outFormat == OutputFormat.SUMMARY) { // All available relevant information
            // Print the accumulated information to the output stream
            printSummary(outStream, bootMessageCount, headerCount, infoCount, trailerCount, recorderSampleCount, recorderSamplePpsCount, eventSampleCount, eventSamplePpsCount, taipCount, delayCount, systemEventCount, lostSamplesCount, triggerEventCount, auxiliaryOneCount, auxiliaryTwoCount, voltageCount, temperatureCount, checksumCount, eofCount, debugCount, unknownCount);
            // Closes the SUMMARY output after the statistics, so they sit inside the same per-file
            // block.
            printFileEnd(outStream);
        }
    } // writeInfo(DataInput)

    /**
     * Returns the {@link PrintWriter} to be used by {@link #writeInfo(DataInput, PrintWriter)}
     * for writing to either the console (standard output) or a log file.
     * <p>If written to an output file, its name is based on the current {@link OutputFormat}.
     * An existing file is not overwritten until specifically requested.</p>
     * If this call is successful, it must always be followed by {@link #freeWriter(PrintWriter)}!
     *
     * @return the {@link PrintWriter} to use for the cube meta data output.
     * @throws java.io.IOException in case a new file cannot be opened for writing.
     */
    private PrintWriter getWriter() throws IOException {
        // Used for standard input. The output base name is 'console' plus the lower-case format,
        // such as console.summary, and getOutputFile adds the txt extension. The writer flushes
        // automatically on println and format.
        if (null != outputDir) { // parameter exists
            // A new console file
            String basename = "console." + outFormat.toString().toLowerCase();
            File outFile = getOutputFile(outputDir, basename, "txt", forceOverwrite);
            log.info("Creating a new file at '" + outFile.getPath() + "'.");
            return new PrintWriter(Files.newOutputStream(outFile.toPath()), true);
        } // else: output to standard output (console)
        // Wraps System.out; freeWriter only flushes this writer, because closing it would close
        // System.out as well.
        return new PrintWriter(System.out, true);
    } // getWriter()

    /**
     * Returns the {@link PrintWriter} to be used by {@link #writeInfo(java.io.File, java.io.PrintWriter)}
     * for writing to either the console (standard output) or a log file.
     * <p>If written to an output file, its name is based on the current {@link OutputFormat}.
     * As an option, existing files can be silently overwritten if requested.</p>
     * <p>If this call is successful, it must always be followed by {@link #freeWriter(PrintWriter)}!</p>
     *
     * @param cubeFile the input file in binary Cube or ASCII Nube format. Must not be null!
     * @return the {@link PrintWriter} to use for the cube meta data output.
     * @throws java.io.IOException in case a new file cannot be opened for writing.
     */
    private PrintWriter getWriter(File cubeFile) throws IOException {
        // Each input file gets its own output file named after it; rec01 in SUMMARY mode gives the
        // base name rec01.summary, and forceOverwrite decides how getOutputFile treats an existing
        // file.
        assert cubeFile != null : "No file was given!";
        if (null != outputDir) { // parameter exists
            // A new file, maybe.
            String basename = cubeFile.getName() + "." + outFormat.toString().toLowerCase();
            File outFile = getOutputFile(outputDir, basename, "txt", forceOverwrite);
            log.info("Creating a new output file at '" + outFile.getPath() + "'.");
            return new PrintWriter(Files.newOutputStream(outFile.toPath()), true);
        } // else: output to standard output (console)
        return new PrintWriter(System.out, true);
    } // getWriter()

    /**
     * <p>Writes the buffer stream to the operating system and closes the file writer
     * (if an output directory is used).</p>
     * <p>To be called after every use of {@link #writeInfo(DataInput, java.io.PrintWriter)}!</p>
     *
     * @param outWriter the PrintWriter to flush and, if writing to a file, to close.
     */
    void freeWriter(PrintWriter outWriter) {
        // Must be given the writer returned by getWriter during the same run, while outputDir
        // still holds the value used to open it.
        assert null != outWriter : "Cannot free an 'null' print writer!";
        // Same condition as in getWriter, so a file writer is closed and the console writer only
        // flushed, which keeps System.out usable for later files.
        if (null != outputDir) { // output file is used
            FileUtils.flushClose(outWriter);
        } else { // standard output, probably
            outWriter.flush();
        }
    } // freeWriter()

    /**
     * This runs the Cube tells-its-content tool after all command line options have been processed.
     *
     * @throws java.io.IOException   case a file (either cube input or text output) cannot be accessed.
     * @throws java.io.FileNotFoundException when any (input) file cannot be located by the file system.
     */
    protected void run() throws IOException, FileNotFoundException {
        // Measures the whole run for the final log line.
        final Stopwatch totalRunTime = new Stopwatch();
        // Without file arguments the data comes from standard input and goes straight to the scan:
        // there is no isCubeFile check, no direct INFO lookup and no FILE banner.
        if (cmdLineParser.getArgumentList().isEmpty()) { // Standard Input mode
            PrintWriter writer = getWriter();
            log.info("Reading Cube/Nube data from \"standard input\".");
            writeInfo(new DataInputStream(System.in), writer);
            freeWriter(writer);
        } else { // Not using standard input
            log.info("Building list of input files..");
            // Arguments are collected into a set sorted by extension and filtered by inputFilter,
            // which is null when no filter option was given.
            SortedFileSet inputList = new SortedFileSet(new SortByExtension(), inputFilter);
            for (String fileName : cmdLineParser.getArgumentList()) {
                File file = new File(fileName);
                // An argument that does not exist is logged and skipped; the rest of the list is
                // still processed.
                if (file.exists()) {
                    inputList.add(file);
                } else {
                    log.warning("File or directory '" + fileName + "' given at the command line does not exist! Maybe a typing error?");
                }
            }
            // An empty list is only logged; the loop below then does nothing, and run ends
            // normally.
            if (inputList.isEmpty()) {
                log.severe("Not a single input file was found!");
            } else {
                log.info("Found " + inputList.size() + " files to process.");
            }
            // Do the actual job now
            for (File inFile : inputList) {
                // Unreadable and empty files are skipped before a writer is opened, so they never
                // get an output file.
                if (!inFile.canRead()) {
                    log.warning("File '" + inFile.getName() + "' is not readable! File permissions?");
                } else if (inFile.length() == 0) {
                    log.warning("File '" + inFile.getName() + "' is zero bytes long!");
                } else {
                    // An exception from writeInfo leaves run before freeWriter and stops the
                    // remaining files; main then maps it to an exit code.
                    PrintWriter outWriter = getWriter(inFile);
                    writeInfo(inFile, outWriter);
                    freeWriter(outWriter);
                }
            }
        }
        log.info("finished in " + totalRunTime);   // user feedback: finished
        // The warning appears only in TAIP mode, and at most once, however many GPS blocks hit an
        // outdated table.
        if ((outFormat == OutputFormat.TAIP) && (expiredLeapSecondList)) {  // user feedback: not always up to date!
            log.warning("The used leap second table is too old! " + "IERS leap second information ('iers-leap') " + "may be wrong or not available! You need an update!!!");
        }
    } // run()

} // CubeInfo
