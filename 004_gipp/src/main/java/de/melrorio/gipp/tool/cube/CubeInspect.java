package de.melrorio.gipp.tool.cube;

import de.melrorio.gipp.common.cmdline.CmdLineBoolean;
import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineOption;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.file.GippFilenameFilter;
import de.melrorio.gipp.common.file.RegexFilenameFilter;
import de.melrorio.gipp.common.file.SortByCubeStream;
import de.melrorio.gipp.common.file.SortedFileSet;
import de.melrorio.gipp.common.seis.cube.BinaryBlock;
import de.melrorio.gipp.common.seis.cube.Block;
import de.melrorio.gipp.common.seis.cube.CubeUtils;
import de.melrorio.gipp.common.seis.cube.DataRecorderSampleBlock;
import de.melrorio.gipp.common.seis.cube.EventRecorderSampleBlock;
import de.melrorio.gipp.common.seis.cube.HeaderBlock;
import de.melrorio.gipp.common.seis.cube.IntegrityException;
import de.melrorio.gipp.common.seis.cube.LostSamplesBlock;
import de.melrorio.gipp.common.seis.cube.SampleBlock;
import de.melrorio.gipp.common.seis.cube.SystemEventBlock;
import de.melrorio.gipp.common.seis.cube.TaipBlock;
import de.melrorio.gipp.common.string.StringUtils;
import de.melrorio.gipp.common.time.LeapSecondInfo;
import de.melrorio.gipp.common.time.Stopwatch;
import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.common.time.TimeSpan;
import de.melrorio.gipp.tool.GippToolsApplication;
import de.melrorio.gipp.tool.GippToolsCommonOptions;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Inspect Cube files searching for problems.
 *
 * @apiNote Buffer overruns are detected by means of CUBE 'system event' and 'lost samples' blocks. In case of other
 * potential file damages a visual inspection in a plotting utility is recommended.
 */
public class CubeInspect extends GippToolsApplication {
	/**
	 * A fixed locale keeps the report's number formatting independent of the platform default.
	 */
	private static final Locale OUTPUT_LOCALE = Locale.ENGLISH;
	private static final int DEFAULT_DUMMY_VALUE = 0;
	private static final String CONSOLE_INPUT = "STD_IN";
	private static final String MODIFIED_FILE = ".modified.";
	private final CmdLineString inputFilterOption = GippToolsCommonOptions.newCubeInputFilterOption();
	private final CmdLineString outputDirOption = GippToolsCommonOptions.newOutputDirectoryOption();
	private final CmdLineBoolean forceOverwriteOption = GippToolsCommonOptions.newForceOverwriteOption();
	private final CmdLineBoolean inspectionModeOption = new CmdLineBoolean("inspect", //$NON-NLS-1$
	        "Inspect files and diagnose problems"); //$NON-NLS-1$
	private final CmdLineBoolean repairBufferOverrunOption = new CmdLineBoolean("repair-buffer-overrun", //$NON-NLS-1$
	        "Repair buffer overrun system errors."); //$NON-NLS-1$
	private final List<CubeStatistics> cubeStatistics;
	private OperationalMode operationalMode = OperationalMode.INSPECTION;
	private RegexFilenameFilter inputFilter;
	private File outputDir = null;
	private boolean forceOverwrite = false;

	/**
	 * Initialise a new task.
	 *
	 * @param cmdLineArgs command line arguments to parse.
	 */
	public CubeInspect(String[] cmdLineArgs) {
		super(cmdLineArgs);
		inputFilter = null; // must be set after processing the command line
		cubeStatistics = new ArrayList<>();

		// The actual work is done in the run() method
		cmdLineParser.registerOption(inputFilterOption).set(CmdLineOption.Occurrence.ZERO_OR_MORE);
		// Mode of operation:
		//  - inspection + statistics report (default mode)
		//  - repair & save buffer overrun errors
		cmdLineParser.registerOption(inspectionModeOption);
		cmdLineParser.registerOption(repairBufferOverrunOption);
		cmdLineParser.registerOption(outputDirOption);
		cmdLineParser.registerOption(forceOverwriteOption);

		cmdLineParser.setProgramName("cubeinspect"); //$NON-NLS-1$
		cmdLineParser.setProgramDescription("inspect Cube files searching for problems"); //$NON-NLS-1$
		cmdLineParser.setProgramArguments("Cube-FILE|DIRECTORY..."); //$NON-NLS-1$
	}

	/**
	 * Application start method.
	 *
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		CubeInspect cubeInspect = new CubeInspect(args);
		try {
			// Process command line
			cubeInspect.handleCommonOptions();
			cubeInspect.handleGippToolOptions();
			cubeInspect.handleInputOptions();
			cubeInspect.handleInspectionOptions();
			cubeInspect.handleOutputOptions();

			// Do the actual work
			cubeInspect.run();
		} catch (CmdLineException e) {
			// Each failure class exits with a distinct status, so callers can tell command-line,
			// I/O, memory and other errors apart.
			cubeInspect.logThrowable(e);
			System.exit(64);
		} catch (IOException e) {
			cubeInspect.logThrowable(e);
			System.exit(74);
		} catch (OutOfMemoryError e) {
			cubeInspect.log.severe(
			        "Ran out of memory! Please reduce the amount of Cube input to process or increase the JRE heap space."); //$NON-NLS-1$
			System.exit(70);
		} catch (Exception e) {
			cubeInspect.logThrowable(e);
			System.exit(99);
		}
	}

	private void handleInputOptions() {
		if(inputFilterOption.isMatched()) {
			inputFilter = new RegexFilenameFilter();
			for(String pattern : inputFilterOption.getValues()) {
				if(pattern.equalsIgnoreCase("GIPP")) { //$NON-NLS-1$
					GippFilenameFilter.addCubeFilenameFilter(inputFilter);
					log.info("Processing files with a filename matched by the predefined \"GIPP Cube filename\" pattern."); //$NON-NLS-1$
				} else {
					// Additional user-defined globbing pattern.
					inputFilter.addGlobbing(pattern);
					log.info("Processing files with a filename that matches the '" + pattern + "' pattern."); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} else {
			inputFilter = null;
			log.fine("No (include) filename pattern is applied."); //$NON-NLS-1$
		}
	}

	private void handleOutputOptions() {
		// determine work mode (overwrite /no-overwrite)
		if(forceOverwriteOption.isMatched()) {
			forceOverwrite = true;
			log.info("Already existing files will be overwritten!"); //$NON-NLS-1$
		} else {
			forceOverwrite = false;
			log.fine("Already existing files will not be overwritten."); //$NON-NLS-1$
		}

		// determine output type (write to file or standard-out)
		if(outputDirOption.isMatched()) {
			outputDir = new File(outputDirOption.getValue());
			// outputDir is reset before throwing, so it never holds an unusable directory.
			if(!outputDir.isDirectory() || !outputDir.canWrite()) {
				outputDir = null;
				throw new CmdLineException("Cannot write to '" + outputDirOption.getValue()
				        + "'. Does this directory exist and if yes, is it writable?"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				log.info("Modified Cube files will be written to the '" + outputDir.getPath() + "' directory."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			outputDir = null;
			log.fine("All results will be written to \"standard output\" (console)."); //$NON-NLS-1$
		}
	}

	private void handleInspectionOptions() {
		// The two modes are mutually exclusive. Giving neither falls back to inspection.
		if(inspectionModeOption.isMatched() && repairBufferOverrunOption.isMatched()) {
			throw new CmdLineException(
			        "Only one of the '" + inspectionModeOption.getLongSyntax() + "' or '" + repairBufferOverrunOption.getLongSyntax() + "' options is allowed at a time."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		if(inspectionModeOption.isMatched()) {
			operationalMode = OperationalMode.INSPECTION;
			log.info("Running in \"inspection/diagnostic\" mode."); //$NON-NLS-1$
		} else if(repairBufferOverrunOption.isMatched()) {
			operationalMode = OperationalMode.REPAIR_BUFFER_OVERRUN;
			log.info("Switching to \"repair-buffer-overrun-errors\" mode."); //$NON-NLS-1$
		} else {
			operationalMode = OperationalMode.INSPECTION; // default/fall-back mode is "inspect"
			log.fine("No operational mode selected. Default to inspecting files."); //$NON-NLS-1$
		}
	}

	private void reportStatistics(PrintWriter writer, List<CubeStatistics> statistics) {
		if(statistics == null || statistics.isEmpty()) {
			log.severe("No statistics were collected! There is nothing to report."); //$NON-NLS-1$
			return;
		}

		// - iterate over the list of collected statistics (one list element for each processed file)
		for(CubeStatistics stat : statistics) {
			// process data stored in 'stat'
			StringBuilder channelNames = new StringBuilder();
			StringBuilder channelGains = new StringBuilder();
			StringBuilder channelMinima = new StringBuilder();
			StringBuilder channelMaxima = new StringBuilder();
			StringBuilder channelClippedValues = new StringBuilder();

			// prepare data for report
			for(int i = 0; i < stat.enabledChannels; i++) {
				// Each column is 8 characters wide, and columns after the first are preceded by
				// two spaces. For example, 3 channels give a row of 8+2+8+2+8 = 28 characters.
				if(i == 0) {
					// first channel
					channelNames.append(String.format("%8s", CubeUtils.channelNumberToGippName(i))); //$NON-NLS-1$
					channelGains.append(String.format("%8d", stat.gainSettings[i])); //$NON-NLS-1$
					// The sign is always shown. A channel that saw no samples keeps its initial
					// values, so it prints Integer.MAX_VALUE as minimum and Integer.MIN_VALUE as
					// maximum.
					channelMinima.append(String.format("%+8d", stat.minValues[i])); //$NON-NLS-1$
					channelMaxima.append(String.format("%+8d", stat.maxValues[i])); //$NON-NLS-1$
					channelClippedValues.append(String.format("%8d", stat.clippedValues[i])); //$NON-NLS-1$
				} else {
					// second, third and so on channel
					channelNames.append("  ").append(String.format("%8s", CubeUtils.channelNumberToGippName(i))); //$NON-NLS-1$ //$NON-NLS-2$
					channelGains.append("  ").append(String.format("%8d", stat.gainSettings[i])); //$NON-NLS-1$ //$NON-NLS-2$
					channelMinima.append("  ").append(String.format("%+8d", stat.minValues[i])); //$NON-NLS-1$ //$NON-NLS-2$
					channelMaxima.append("  ").append(String.format("%+8d", stat.maxValues[i])); //$NON-NLS-1$ //$NON-NLS-2$
					channelClippedValues.append("  ").append(String.format("%8d", stat.clippedValues[i])); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}

			// prepare a user-friendly report
			String overrunInfo;
			if(stat.bufferOverrun_Count == 0) {
				overrunInfo = "0"; //$NON-NLS-1$
			} else if(stat.bufferOverrun_LostSamples == 0) {
				overrunInfo = String.format("%d  (unknown number of lost samples)", stat.bufferOverrun_Count); //$NON-NLS-1$
			} else {
				overrunInfo = String.format("%d  (%d lost samples)", stat.bufferOverrun_Count, stat.bufferOverrun_LostSamples); //$NON-NLS-1$
			}

			String wnroInfo;
			if(stat.wnroEvent_Detected) {
				wnroInfo = "1  (automatic correction used)"; //$NON-NLS-1$
			} else {
				wnroInfo = "0"; //$NON-NLS-1$
			}

			// write the report
			assert stat.dataSource != null;
			// Standard input has no file name, so its report has no FILE section.
			if(!stat.dataSource.equals(CONSOLE_INPUT)) {
				writer.format(OUTPUT_LOCALE, "# --- FILE -------------------------------------------------------------%n"); //$NON-NLS-1$
				if(StringUtils.containsWhitespace(stat.dataSource)) {
					writer.format(OUTPUT_LOCALE, "#                file name:  '%s'%n", stat.dataSource); //$NON-NLS-1$
				} else {
					writer.format(OUTPUT_LOCALE, "#                file name:  %s%n", stat.dataSource); //$NON-NLS-1$
				}
			}
			writer.format(OUTPUT_LOCALE, "# --- SYSTEM -----------------------------------------------------------%n"); //$NON-NLS-1$
			//  - Recorder ID
			writer.format(OUTPUT_LOCALE, "#              recorder ID:  %s%n", stat.recorderID); //$NON-NLS-1$
			//  - Firmware
			writer.format(OUTPUT_LOCALE, "#                 firmware:  %s%n", stat.firmwareRelease); //$NON-NLS-1$
			// - Data
			writer.format(OUTPUT_LOCALE, "# --- DATA -------------------------------------------------------------%n"); //$NON-NLS-1$
			//  - Channels
			writer.format(OUTPUT_LOCALE, "#         enabled channels:  %d%n", stat.enabledChannels); //$NON-NLS-1$

			//  - Sampling rate
			writer.format(OUTPUT_LOCALE, "#              sample rate:  %d%n", stat.sampleRate); //$NON-NLS-1$

			//  - Number of samples
			writer.format(OUTPUT_LOCALE, "#        number of samples:  %d%n", stat.numberOfSamples); //$NON-NLS-1$

			//  - Primary channel data
			writer.format(OUTPUT_LOCALE, "#         primary channels:  %s%n", channelNames.toString()); //$NON-NLS-1$
			writer.format(OUTPUT_LOCALE, "#             channel gain:  %s%n", channelGains.toString()); //$NON-NLS-1$
			writer.format(OUTPUT_LOCALE, "#           channel minima:  %s%n", channelMinima.toString()); //$NON-NLS-1$
			writer.format(OUTPUT_LOCALE, "#           channel maxima:  %s%n", channelMaxima.toString()); //$NON-NLS-1$
			writer.format(OUTPUT_LOCALE, "#     clipped values count:  %s%n", channelClippedValues.toString()); //$NON-NLS-1$

			// - problems found (if any)
			writer.format(OUTPUT_LOCALE, "# --- PROBLEMS ---------------------------------------------------------%n"); //$NON-NLS-1$
			writer.format(OUTPUT_LOCALE, "#          buffer overruns:  %s%n", overrunInfo); //$NON-NLS-1$
			writer.format(OUTPUT_LOCALE, "#               WNRO event:  %s%n", wnroInfo); //$NON-NLS-1$
			writer.format(OUTPUT_LOCALE, "#          clipped samples:  %d%n", stat.clippedSamples); //$NON-NLS-1$

			writer.format(OUTPUT_LOCALE, "# ----------------------------------------------------------------------%n"); //$NON-NLS-1$
			writer.format(OUTPUT_LOCALE, "%n"); //$NON-NLS-1$
		}
	}

	private void checkHeaderBlock(long blockCount, CubeStatistics stats, HeaderBlock header) {
		// Block type: HEADER
		log.fine("Block " + String.format("#%010d", blockCount) + " - Checking 'header block' .. "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Recorder ID, firmware information, enabled channels, sample rate and channel gains.
		stats.recorderID = header.cubeName();
		stats.firmwareRelease = header.firmwareVersionInfo();
		stats.enabledChannels = header.enabledChannels();
		stats.sampleRate = header.sampleRate();
		// The statistics arrays hold 8 channels, so the header may report at most 8 gains. A ninth
		// would overflow gainSettings.
		assert(stats.enabledChannels <= 8);
		for(int i = 0; i < header.channelGains().size(); i++) {
			stats.gainSettings[i] = header.channelGains().get(i);
		}

		// A positive WNRO correction in the header indicates a WNRO event.
		if(header.wnroCorrection() != null && header.wnroCorrection().moreThan(TimeSpan.ZERO)) {
			stats.wnroEvent_Detected = true;
		}
	}

	private void checkSampleBlock(long blockCount, CubeStatistics stats, SampleBlock dataSample, int minClipValue,
	        int maxClipValue) {
		log.fine("Block " + String.format("#%010d", blockCount) + " - Checking 'sample block' .. "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Value range and clipping statistics
		stats.numberOfSamples++;
		boolean clipped = false;
		int[] samples = dataSample.getAllValues();
		// The sample block must carry no more than 8 values, to fit the fixed per-channel arrays.
		for(int i = 0; i < samples.length; i++) {
			stats.minValues[i] = Math.min(stats.minValues[i], samples[i]);
			stats.maxValues[i] = Math.max(stats.maxValues[i], samples[i]);
			// Only exact equality with the recorder type's extreme values counts as clipping.
			if((samples[i] == maxClipValue) || (samples[i] == minClipValue)) {
				// The two extreme sample values indicate clipped samples.
				stats.clippedValues[i]++;
				clipped = true;
			}
		}
		// clippedSamples counts blocks where any channel hit an extreme, while clippedValues
		// counts per channel. For example, a block with channels 0 and 2 at MAX adds 1 to each of
		// their counts but only 1 here.
		if(clipped) { stats.clippedSamples++; }
	}

	private void checkTaipBlock(long blockCount, CubeStatistics stats, TaipBlock taip) {
		log.fine("Block " + String.format("#%010d", blockCount) + " - Checking 'TAIP block' .. "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// TAIP time stamps can be used for WNRO detection
		if(stats.wnroEvent_Detected) {
			/* ignore */
		} else {
			try {
				String gpsTime = taip.getGpsDateTimeInfo();
				if(gpsTime != null) {
					int sourceOffset = taip.getSourceOffset();
					int iersOffset = LeapSecondInfo.getGpsUtcOffset(gpsTime);
					// A source offset of 0 is taken to mean no offset was reported. A difference
					// of up to one second from the leap-second table is tolerated. For example,
					// source 10 against table 13 differs by 3 and flags WNRO.
					if((sourceOffset != 0) && (Math.abs(sourceOffset - iersOffset) > 1)) {
						// The GPS-UTC offset of the record deviates by more than one second from the IERS offset.
						// This record is taken as a relict of a WNRO event.
						stats.wnroEvent_Detected = true;
					}
				}
			} catch (IntegrityException | TimeException exp) {
				// A TAIP block that cannot be decoded is skipped, and later TAIP blocks may still
				// detect WNRO.
				log.info("Exception caught while handling 'TAIP block'. (" + exp.getMessage() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
				// ignore... not critical
			}
		}
	}

	private void checkSystemEventBlock(long blockCount, CubeStatistics stats, SystemEventBlock systemEvent) {
		// Block type: SYSTEM EVENT
		log.fine("Block " + String.format("#%010d", blockCount) + " - Checking 'system event block' .. "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if(systemEvent.ringBufferOverrunIsOn()) {
			// 'Buffer Overrun Error' detected!
			log.info("Block " + String.format("#%010d", blockCount) + " - 'Buffer Overrun Error' detected!"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			stats.bufferOverrun_Count++;
			// Overrun events without a known count add 0 here. That is why the report calls the
			// number unknown when the total stays 0.
			stats.bufferOverrun_LostSamples += systemEvent.numberOfMissingSamples();
		}
	}

	private void checkLostSamplesBlock(long blockCount, CubeStatistics stats, LostSamplesBlock lostSamples) {
		log.info("Block " + String.format("#%010d", blockCount) + " - 'Lost Samples' information detected."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Lost samples from this block go into the same total as the system-event counts.
		stats.bufferOverrun_LostSamples += lostSamples.getSamplesLost();
	}

	private CubeStatistics inspectRecording(File inFile) {
		DataInputStream inputStream = null;
		CubeStatistics inputStats = null;

		try {
			log.info("-- Inspecting '" + inFile.getName() + "' --"); //$NON-NLS-1$ //$NON-NLS-2$
			inputStream = new DataInputStream(new BufferedInputStream(Files.newInputStream(inFile.toPath())));
			inputStats = this.inspectRecording(inputStream, inFile.getName());
			// WNRO events do not count toward this summary; they appear only in the report.
			if((inputStats.bufferOverrun_Count > 0) || (inputStats.clippedSamples > 0)) {
				log.info("Found one or more issues. Please see report for details."); //$NON-NLS-1$
			} else {
				log.info("No problems found."); //$NON-NLS-1$
			}
		} catch (SecurityException | IOException exp) {
			log.severe("Could not read file '" + inFile.getName() + "' (" + exp.getMessage() + ")."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} finally {
			FileUtils.flushClose(inputStream);
		}

		// This returns null if the file could not be opened or read. Read errors inside the stream
		// are logged by the other overload instead.
		return inputStats;
	}

	private CubeStatistics inspectRecording(DataInput cubeIn, String streamID) {
		CubeStatistics result = new CubeStatistics(streamID);
		int blockCount = 0;

		try {
			HeaderBlock header = new HeaderBlock();
			DataRecorderSampleBlock dataSample = new DataRecorderSampleBlock();
			EventRecorderSampleBlock eventSample = new EventRecorderSampleBlock();
			TaipBlock taip = new TaipBlock();
			SystemEventBlock systemEvent = new SystemEventBlock();
			LostSamplesBlock lostSamples = new LostSamplesBlock();

			boolean eof = false;
			// This reads one byte of lookahead, and every read() below returns the flag of the
			// next block. An empty stream throws EOFException here, which is logged as an I/O
			// error. The statistics still come back, with nothing filled in.
			int blockFlag = cubeIn.readUnsignedByte();
			while(!eof) {
				blockCount++;
				switch(blockFlag) {
				case 240:
					// header - to check recorder ID, firmware information, channel gain or WNRO status
					blockFlag = header.read(cubeIn);
					checkHeaderBlock(blockCount, result, header);
					break;
				case 192:
					// system event log - to check for 'ring buff overruns'
					blockFlag = systemEvent.read(cubeIn);
					checkSystemEventBlock(blockCount, result, systemEvent);
					break;
				case 194:
					// lost samples - additional information related to a preceding 'system event'
					blockFlag = lostSamples.read(cubeIn);
					checkLostSamplesBlock(blockCount, result, lostSamples);
					break;
				case 128:
				case 144:
					// data
					blockFlag = dataSample.read(cubeIn);
					checkSampleBlock(blockCount, result, dataSample, DataRecorderSampleBlock.MIN_VALUE,
					        DataRecorderSampleBlock.MAX_VALUE);
					break;
				case 136:
				case 152:
					// data
					blockFlag = eventSample.read(cubeIn);
					checkSampleBlock(blockCount, result, eventSample, EventRecorderSampleBlock.MIN_VALUE,
					        EventRecorderSampleBlock.MAX_VALUE);
					break;
				case 160:
					// TAIP (GPS info) - can be used to confirm WNRO event
					blockFlag = taip.read(cubeIn);
					checkTaipBlock(blockCount, result, taip);
					break;
				case -1: // no more data (EOF)
					log.fine("End of input stream was reached (read()/skip() returned '-1')."); //$NON-NLS-1$
					eof = true;
					break;
				// Unknown block types are skipped but still counted, so the block numbers in the
				// log match file order.
				default: // skip unknown CUBE block types
					blockFlag = Block.skip(cubeIn);
				}
			}
		} catch (IOException exp) {
			log.severe("Input/output error. (" + exp.getMessage() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return result;
	}

	private DataRecorderSampleBlock getDummyBlock(HeaderBlock header, int value) throws IntegrityException {
		assert(header != null) : "The header block must not be 'null'."; //$NON-NLS-1$

		// Only Cube and Nube recorders are supported
		if(!header.isCube() && !header.isNube()) {
			throw new IntegrityException("Cannot identify the logger type used to record the data."); //$NON-NLS-1$
		}

		// Create dummy samples
		DataRecorderSampleBlock dummySample = new DataRecorderSampleBlock();
		// Only the enabled channels are set, so the dummy block matches the header's channel
		// count.
		for(int i = 0; i < header.enabledChannels(); i++) {
			dummySample.setValue(i, value);
		}
		return dummySample;
	}

	private void fixBufferOverrun(File inFile, int dummyValue) throws IOException {
		File outFile = new File(
		        FileUtils.getBasename(inFile) + MODIFIED_FILE + FileUtils.getSuffix(inFile));
		DataInputStream inputStream = null;
		DataOutputStream outputStream = null;

		try {
			log.info("-- Repairing '" + inFile.getName() + "' --"); //$NON-NLS-1$ //$NON-NLS-2$
			inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(inFile)));
			outputStream = new DataOutputStream(CubeUtils.newCubeOutputStream(outputDir, outFile, forceOverwrite));
			int samples = fixBufferOverrun(inputStream, outputStream, dummyValue);
			if(samples > 0) {
				log.info("Success!  (A total of " + samples + " dummy samples were inserted.)"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				log.warning("No repairable \"buffer overrun\" gaps were found. Data was not modified!"); //$NON-NLS-1$
			}
		} catch (FileNotFoundException exp) {
			log.severe(exp.getMessage());
		} finally {
			// The output is always flushed, but it is closed only when an output directory was
			// given. Without one, the stream is left open.
			if(outputStream != null) {
				outputStream.flush();
			}
			if(outputDir != null) {
				FileUtils.flushClose(outputStream);
			}
			FileUtils.flushClose(inputStream);
		}
	}

	private int fixBufferOverrun(DataInput cubeIn, DataOutput cubeOut, int dummyValue) {
		int insertedSamplesTotal = 0;
		try {
			HeaderBlock header = new HeaderBlock();
			DataRecorderSampleBlock dummyBlock = null;
			SystemEventBlock systemEvent = new SystemEventBlock();
			LostSamplesBlock lostSamples = new LostSamplesBlock();
			BinaryBlock someBlock = new BinaryBlock();

			boolean eof = false;
			// This reads one byte of lookahead. From here on, each block's read() returns the flag
			// of the block after it. readUnsignedByte() throws EOFException at end of stream, so
			// an empty input ends in the catch below, not in the -1 case.
			int blockFlag = cubeIn.readUnsignedByte();
			int blockCount = 0;

			blocksRead:
			while(!eof) {
				blockCount++;
				int nextFlag; // flag of the block following the current one
				switch(blockFlag) {
				case 240:
					nextFlag = header.read(cubeIn);
					// The dummy block is rebuilt at every header so its channel count follows the
					// latest header. A gap before any header stops the repair at the check below.
					dummyBlock = this.getDummyBlock(header, dummyValue);
					// write header block unchanged
					header.write(cubeOut);
					break;
				case 192:
					nextFlag = systemEvent.read(cubeIn);
					int missingSamples;
					if(systemEvent.ringBufferOverrunIsOn()) {
						// If a lost-samples block directly follows, it is consumed here, so the
						// loop never reaches case 194 for it. Its count takes priority over the
						// one in the system event.
						if(nextFlag == 194) {
							nextFlag = lostSamples.read(cubeIn);
							missingSamples = lostSamples.getSamplesLost();
						} else {
							missingSamples = systemEvent.numberOfMissingSamples();
						}

						// The overrun system event itself is not copied. It is replaced by
						// missingSamples copies of the dummy block. For example, a count of 5
						// writes five dummy blocks and adds 5 to the total.
						if(missingSamples > 0) {
							if(dummyBlock == null) {
								// No header block was read before this system event
								throw new IntegrityException(
								        "Could not detect a valid Cube header block. Cannot repair file!"); //$NON-NLS-1$
							}
							log.info("Block " + String.format("#%010d", blockCount) //$NON-NLS-1$ //$NON-NLS-2$
							        + " - Filling 'buffer overrun gap' with " + String.format("%2d", missingSamples) //$NON-NLS-1$ //$NON-NLS-2$
							        + " dummy samples."); //$NON-NLS-1$
							// Replace the system event by dummy samples filling the gap
							for(int i = 0; i < missingSamples; i++) {
								dummyBlock.write(cubeOut);
							}
							insertedSamplesTotal += missingSamples;
						} else {
							// Missing number of samples
							systemEvent.write(cubeOut); // write to output unchanged
							log.warning("Block " + String.format("#%010d", blockCount) //$NON-NLS-1$ //$NON-NLS-2$
							        + " - The number of 'samples lost' during the 'buffer overrun error' is not available." //$NON-NLS-1$
							        + " Unable to repair!"); //$NON-NLS-1$
						}
					} else {
						// No buffer overrun. There's nothing to fix.
						systemEvent.write(cubeOut);
					}
					break;
				case 194:
					// A 'lost samples' block is only expected right after a 'system event' block
					log.warning("A 'lost samples' block was encountered at an unexpected file position! The mandatory" //$NON-NLS-1$
					        + " preceding 'system event' block is missing. Continuing anyway..."); //$NON-NLS-1$
					nextFlag = lostSamples.read(cubeIn);
					lostSamples.write(cubeOut);
					break;
				case -1: // no more data (EOF)
					log.fine("End of input stream was reached (read()/skip() returned '-1')."); //$NON-NLS-1$
					eof = true;
					// The EOF case must skip the assignment at the end of the loop, because
					// nextFlag is never set on this path and the code would not compile if it fell
					// through to it.
					continue blocksRead;
				default:
					// copy any other block unchanged
					nextFlag = someBlock.read(cubeIn);
					// The flag byte was already consumed as lookahead by the previous read, so it
					// is passed back in for the block to be written out complete.
					someBlock.write(cubeOut, blockFlag);
					break;
				}
				// This advances the lookahead. nextFlag is set in every non-EOF branch of the
				// switch.
				blockFlag = nextFlag;
			}
		} catch (IOException exp) {
			log.severe("Input/output error. (" + exp.getMessage() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return insertedSamplesTotal;
	}

	protected void run() throws IOException {
		Stopwatch totalRunTime = new Stopwatch();
		PrintWriter writer = new PrintWriter(System.out, true);

		// Figure out where to read CUBE input
		if(cmdLineParser.getArgumentList().isEmpty()) {
			// Input from standard input.  No progress indication.
			switch(operationalMode) {
			case INSPECTION:
				// in Inspection/diagnostic mode (default)
				log.info("Reading from standard input."); //$NON-NLS-1$
				// Standard input is read without progress indication and is not closed here.
				cubeStatistics.add(inspectRecording(new DataInputStream(System.in), CONSOLE_INPUT));
				break;
			case REPAIR_BUFFER_OVERRUN:
				// in Repair/correction mode: stdin -> stdout
				log.info("Reading from standard input and writing to standard output."); //$NON-NLS-1$
				this.fixBufferOverrun(new DataInputStream(System.in), new DataOutputStream(System.out),
				        DEFAULT_DUMMY_VALUE);
				break;
			default:
				break;
			}
		} else {
			// Build list of input files from command line arguments
			log.info("Building list of input files..."); // may take a while. //$NON-NLS-1$
			// With no filename pattern, inputFilter is null and no include filter is applied.
			// Files are ordered by Cube stream.
			SortedFileSet inputList = new SortedFileSet(new SortByCubeStream(), this.inputFilter);
			for(String fileName : cmdLineParser.getArgumentList()) {
				File file = new File(fileName);
				// Names that do not exist are only warned about and skipped, so the run continues
				// with the rest.
				if(file.exists()) {
					inputList.add(file);
				} else {
					log.warning("File or directory '" + fileName //$NON-NLS-1$
					        + "' given at the command line does not exist! Maybe a typing error?"); //$NON-NLS-1$
				}
			}

			if(inputList.isEmpty()) {
				log.severe("Not a single Cube input file was found!"); // no files found //$NON-NLS-1$
			} else {
				log.info("Found " + inputList.size() + " files to process."); //$NON-NLS-1$ //$NON-NLS-2$
			}

			for(File inFile : inputList) {
				if(!inFile.canRead()) {
					log.warning("File '" + inFile.getName() + "' is not readable! File permissions?"); //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				}

				// Empty files are skipped up front. Reading them would only produce an EOF error
				// and an empty statistics entry.
				if(inFile.length() == 0) {
					log.warning("File '" + inFile.getName() + "' is zero bytes long!"); //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				}

				switch(operationalMode) {
				case INSPECTION:
					// in inspection/diagnostic mode
					CubeStatistics fileStats = inspectRecording(inFile);
					if(fileStats != null) {
						cubeStatistics.add(fileStats);
					}
					break;
				case REPAIR_BUFFER_OVERRUN:
					// in correction mode... remove "ring buffer overruns"
					fixBufferOverrun(inFile, DEFAULT_DUMMY_VALUE);
					break;
				default:
					break;
				}
			}
		}

		// print the statistic's report
		if(operationalMode == OperationalMode.INSPECTION) {
			reportStatistics(writer, cubeStatistics);
		}

		log.info("finished in " + totalRunTime); //$NON-NLS-1$
	}

	private enum OperationalMode {
		INSPECTION,
		REPAIR_BUFFER_OVERRUN
	}

	/**
	 * This holds the per-stream results, with one instance per file or per standard-input run.
	 * Channel arrays are fixed at 8 entries.
	 */
	private static class CubeStatistics {
		private final String dataSource;
		// - per file statistics variables, initialised for a new input file.
		private final int[] gainSettings;
		private final int[] minValues;
		private final int[] maxValues;
		private final int[] clippedValues;
		private String recorderID;
		private String firmwareRelease;
		private int enabledChannels;
		private int sampleRate;
		private long numberOfSamples;
		private long clippedSamples;
		private boolean wnroEvent_Detected;
		private long bufferOverrun_Count;
		private long bufferOverrun_LostSamples;

		/**
		 * Create container to hold statistics information.
		 *
		 * @param dataSource name or ID of the data source.
		 */
		public CubeStatistics(String dataSource) {
			this.dataSource = dataSource;
			this.recorderID = null;
			this.firmwareRelease = null;
			this.enabledChannels = 0;
			this.sampleRate = 0;
			this.numberOfSamples = 0;
			this.clippedSamples = 0;
			this.gainSettings = new int[8];
			this.minValues = new int[8];
			this.maxValues = new int[8];
			this.clippedValues = new int[8];
			for(int i = 0; i < 8; i++) {
				this.gainSettings[i] = 0;
				// These start at the opposite extremes, so the first sample of a channel always
				// replaces them.
				this.minValues[i] = Integer.MAX_VALUE;
				this.maxValues[i] = Integer.MIN_VALUE;
				this.clippedValues[i] = 0;
			}
			this.wnroEvent_Detected = false;
			this.bufferOverrun_Count = 0;
			this.bufferOverrun_LostSamples = 0;
		}
	}
}
