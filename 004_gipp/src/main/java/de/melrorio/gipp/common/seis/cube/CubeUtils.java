package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.file.SortByCubeStream;
import de.melrorio.gipp.common.file.SortedFileSet;
import de.melrorio.gipp.common.time.LeapSecondInfo;
import de.melrorio.gipp.common.time.Stopwatch;
import de.melrorio.gipp.common.time.TimeMoment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;

/**
 * Collection of frequently needed methods for GIPP data I/O.
 *
 */
public class CubeUtils {
	private static final Logger log = Logger.getLogger(CubeUtils.class.getName());
	/** Number of bytes searched at the start or end of a file for header or trailer blocks. */
	private static final int BLOCK_SEARCH_RANGE = 1024;
	/** Maximum number of channels supported by the data format. */
	public static final int MAX_CHANNELS = 8;
	/** Names of ProtoGipp channels in the order of their respective channel number. */
	private static final String[] GIPP_CHANNEL_NAMES = new String[MAX_CHANNELS];

	// Initialize ProtoGipp channel names...
	static {
		// These produce the names "p0" to "p7".
		for (int i = 0; i < GIPP_CHANNEL_NAMES.length; ++i) {
			GIPP_CHANNEL_NAMES[i] = "p" + i;
		}
	}


	/**
	 * Returns the channel name for a given channel number, as used in data file headers.
	 *
	 * @param channel The number of the desired data channel.
	 * @return The channel name to be added to the data recorder file header.
	 */
	public static String channelNumberToGippName(final int channel) {
		if (channel < 0) {
			throw new IllegalArgumentException("The used channel number ('" + channel + "') must not be negative!");
		}
		if (channel >= GIPP_CHANNEL_NAMES.length) {
			throw new IllegalArgumentException("The used channel number ('" + channel + "') is larger than the maximum number ('" + GIPP_CHANNEL_NAMES.length + "') of supported channels.");
		}
		return GIPP_CHANNEL_NAMES[channel];
	}


	/**
	 * Returns the channel number for a given channel name, as used in data file headers.
	 * The name comparison is case-insensitive!
	 *
	 * @param name The GIPP channel name.
	 * @return The associated channel number.
	 */
	public static int gippNameToChannelNumber(final String name) {
		assert name != null: "The channel 'name' argument must not be 'null'!";

		// The match ignores case, so "P3" yields channel 3.
		for (int i = 0; i < GIPP_CHANNEL_NAMES.length; i++) {
			if (GIPP_CHANNEL_NAMES[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		throw new IllegalArgumentException("Unknown channel name '" + name + "'. Valid names are " + Arrays.toString(GIPP_CHANNEL_NAMES) + ".");
	}


	/**
	 * Checks whether the given data file is a GIPP Cube file.
	 *
	 * @param file The data file to be checked.
	 * @return {@code true} if the beginning of the given file contains the
	 * standard ProtoGIPP identifier bytes.
	 * @throws IOException In case of an I/O error.
	 */
	public static boolean isCubeFile(final RandomAccessFile file) throws IOException {
		assert file != null: "The 'file' argument must not be 'null'!";

		// The position is saved and restored so callers keep their place. read() returns -1 past
		// the end, so short files just fail the check.
		final long savedPos = file.getFilePointer();
		file.seek(0);
		// The magic is the HEADER type byte 0xF0 followed by "GIPP". The && chain stops reading at
		// the first mismatch.
		final boolean result =
		        (file.read() == BlockType.HEADER)
		        && (file.read() == 'G')
		        && (file.read() == 'I')
		        && (file.read() == 'P')
		        && (file.read() == 'P');
		file.seek(savedPos);
		return result;
	}


	/**
	 * Checks whether the given file is a ProtoGIPP event recorder data file.
	 *
	 * @param file The data file to be checked.
	 * @return {@code true} if the beginning of the given file contains
	 * the standard ProtoGIPP HEADER text "GIPP=ER".
	 * @throws IOException In case of an I/O error.
	 */
	public static boolean isEventRecorderFile(final RandomAccessFile file) throws IOException {
		assert file != null: "The 'file' argument must not be 'null'!";

		final long savedPos = file.getFilePointer();
		file.seek(0);
		// This is the Cube magic extended by "=ER", so every file passing this check also passes
		// isCubeFile.
		final boolean result =
		        (file.read() == BlockType.HEADER)
		        && (file.read() == 'G')
		        && (file.read() == 'I')
		        && (file.read() == 'P')
		        && (file.read() == 'P')
		        && (file.read() == '=')
		        && (file.read() == 'E')
		        && (file.read() == 'R');
		file.seek(savedPos);
		return result;
	}


	/**
	 * Checks whether the system's leap second list is sufficient up to the recording time in the event recorder data file.
	 *
	 * @param cubeFile The data file to be checked.
	 * @return {@code true} if the leap second list does not cover the recording start, {@code false} otherwise
	 * or if the recording start cannot be determined.
	 * @throws FileNotFoundException In case the data file cannot be opened.
	 */
	public static boolean isLeapSecondListOutdated(final File cubeFile) throws FileNotFoundException {
		RandomAccessFile raf = null;
		try {
			// A missing or unopenable file throws FileNotFoundException out of this method. Any
			// other failure yields false.
			raf = new RandomAccessFile(cubeFile, "r");
			final HeaderBlock fileHeader = getHeader(raf);
			if (fileHeader == null) {
				return false;
			}

			final TimeMoment traceStart = fileHeader.approxRecorderStartup();
			if (traceStart == null) {
				return false;
			}

			// True means the leap second list does not reach the recording start.
			return !LeapSecondInfo.isListUpToDate(traceStart);
		} finally {
			FileUtils.flushClose(raf);
		}
	}


	/**
	 * Processes the file list and checks all Cube files for readability and integrity.
	 *
	 * @param pathNameList List of input file or directory names.
	 * @return A sorted and checked list of Cube files.
	 */
	public static SortedFileSet buildCubeFileList(final List<String> pathNameList, final FileFilter fileNameFilter) {
		assert pathNameList != null: "The pathname list must not be 'null'!";

		final Stopwatch runTime = new Stopwatch();
		final SortedFileSet allFilesList = new SortedFileSet(fileNameFilter);
		final SortedFileSet cubeFileList = new SortedFileSet(new SortByCubeStream());

		log.info("Searching for Cube input files. This may take a while...");

		for (String fileName: pathNameList) {	// Collect all existing input files and directories.
			final File file = new File(fileName);
			if (file.exists()) {
				allFilesList.add(file);
			} else {
				log.warning("File or directory '" + fileName + "' given at the command line does not exist! Maybe a typing error?");
			}
		}

		RandomAccessFile raf = null;
		for (File file: allFilesList) {           // Check all files for readability and GIPP magic bytes.
			try {
				if (!file.canRead()) {
					log.warning("File '" + file.getName() + "' is not readable! File permissions?");
					continue;
				}

				// Zero-length files are skipped before any attempt to open them.
				if (file.length() == 0L) {
					log.warning("File '" + file.getName() + "' is zero bytes long!");
					continue;
				}

				raf = new RandomAccessFile(file, "r");
				if (CubeUtils.isCubeFile(raf)) {
					cubeFileList.add(file);
					log.fine("Found Cube file '" + file.getName() + "'.");
				} else {
					log.warning("File '" + file.getAbsolutePath() + "' was ignored! Not a Cube data file!");
				}
			} catch (FileNotFoundException e) {
				log.severe("File '" + file.getAbsolutePath() + "' disappeared!");
			} catch (IOException e) {
				log.severe("File '" + file.getAbsolutePath() + "' could not be read!");
			} finally {
				FileUtils.flushClose(raf);
			}
		}

		if (cubeFileList.isEmpty()) {
			log.severe("Not a single valid Cube input file was found!");
		} else {
			log.info("Found " + cubeFileList.size() + " Cube files in " + runTime);
		}

		return cubeFileList;
	}


	/**
	 * Establishes data output for the processed GIPP trace file.
	 *
	 * @param outDirectory The directory to write the output file to.
	 * @param cubeFile The file which is going to be processed (used for file name generation).
	 * @param replaceOutput If an existing file should be replaced or a new file be created with a modified name.
	 * @return The new output stream.
	 * @throws IllegalArgumentException If the given output directory is not a directory.
	 * @throws IOException Passed from nested routines.
	 */
	public static OutputStream newCubeOutputStream(final File outDirectory, final File cubeFile, final boolean replaceOutput)
	throws IllegalArgumentException, IOException {
		// A null argument sends output to stdout. Closing the returned stream only flushes it, so
		// System.out stays open for the next file.
		if ((outDirectory == null) || (cubeFile == null)) { 	// Stream to stdout if no destination directory has been given
			return new BufferedOutputStream(System.out) {
				@Override
				public void close() throws IOException {
					flush();
				}
			};
		}

		if (!outDirectory.isDirectory()) {
			throw new IllegalArgumentException("Given output directory '" + outDirectory.getCanonicalPath() + "'is not a directory!");
		}
		if (!outDirectory.canWrite()) {
			throw new IOException("Output directory '" + outDirectory.getCanonicalPath() + "' is not writable!");
		}

		int copyCount = 0;
		File outFile = new File(outDirectory, cubeFile.getName());
		if (replaceOutput) {
			if (outFile.exists()) {
				log.warning("The file \"" + outFile.getPath() + "\" already exists and will be overwritten!");
			}
		} else {
			// Without replacement, names are tried as basename.N.suffix with N counting up from 1
			// until one is free.
			while (outFile.exists()) {
				log.warning("The file \"" + outFile.getName() + "\" already exists!");
				outFile = new File(outDirectory, FileUtils.getBasename(cubeFile) + "." + (++copyCount) + "." + FileUtils.getSuffix(cubeFile));
			}
			log.info("Writing to '" + outFile.getCanonicalPath() + "'.");
		}

		// By default this creates the file or truncates an existing one, which is what makes
		// replaceOutput overwrite.
		return Files.newOutputStream(outFile.toPath());
	}


	/**
	 * Returns the {@link de.melrorio.gipp.common.seis.cube.HeaderBlock HeaderBlock}
	 * of a GIPP data file. The original position in the file is restored afterwards.
	 *
	 * @param file The input stream to read the header information from.
	 * @return The newly read header block or {@code null}, if the file does not contain
	 * a valid header block.
	 */
	public static HeaderBlock getHeader(final RandomAccessFile file) {
		assert file != null: "The 'file' argument must not be 'null'!";

		try {
			HeaderBlock header = null;
			final long savedPos = file.getFilePointer();
			file.seek(0);
			// The header block must start within the first BLOCK_SEARCH_RANGE bytes, or null is
			// returned.
			while (file.getFilePointer() < Math.min(BLOCK_SEARCH_RANGE, file.length())) {
				if (Block.skip(file) == BlockType.HEADER) {
					header = new HeaderBlock();
					header.read(file);
					break;
				}
			}
			file.seek(savedPos);
			return header;
		} catch (IOException e) {
			return null;
		}
	}


	/**
	 * Returns all {@link de.melrorio.gipp.common.seis.cube.InfoBlock InfoBlock}s
	 * of a GIPP data channel. The input stream is positioned at its initial location when the method finished.
	 *
	 * @param file The input stream to read the additional information from.
	 * @param start File position to start the information search.
	 * @param length Number of bytes from the start position to be considered.
	 * @return A list of all {@link de.melrorio.gipp.common.seis.cube.InfoBlock InfoBlock}s found in the given file region or
	 * {@code null} if an I/O error occurred.
	 */
	public static List<InfoBlock> getInfos(final RandomAccessFile file, final long start, final long length) {
		assert file != null: "The 'file' argument must not be 'null'!";

		final List<InfoBlock> result = new ArrayList<InfoBlock>(5);
		long savedPos = 0;
		try {
			savedPos = file.getFilePointer();
			file.seek(start);
			// blockType always holds the type returned by the previous read or skip, so an INFO
			// block is recognised before it is read.
			int blockType = Block.skip(file);
			// Blocks that start before start + length are handled even if they extend past that
			// limit.
			while (file.getFilePointer() < Math.min(start + length, file.length())) {
				if (blockType == BlockType.INFO) {
					final InfoBlock info = new InfoBlock();
					blockType = info.read(file);
					result.add(info);
				} else {
					blockType = Block.skip(file);
				}
			}
		} catch (IOException e) {
			// Returning null here still passes through finally, so the file position is restored
			// on errors as well.
			return null;
		} finally {
			try {
				file.seek(savedPos);
			} catch (IOException e) {
				log.severe("Error while restoring file-pointer offset. (" + e.getMessage() + ")");
			}
		}
		return result;
	}


	/**
	 * Searches the end of the file for a {@link de.melrorio.gipp.common.seis.cube.TrailerBlock TrailerBlock}.
	 * The original position in the file is restored afterwards.
	 *
	 * @param file The input stream to read the trailer information from.
	 * @return A matching TrailerBlock object if the corresponding trailer was found. null otherwise.
	 */
	public static TrailerBlock getTrailer(final RandomAccessFile file) {
		assert file != null: "The 'file' argument must not be 'null'!";

		try {
			final long savedPos = file.getFilePointer();
			TrailerBlock trailer = null;

			// The search starts at most BLOCK_SEARCH_RANGE bytes before the end, or at 0 for
			// shorter files. It may begin inside a block, and scanning continues from there.
			file.seek(Math.max(file.length() - BLOCK_SEARCH_RANGE, 0));
			while (file.getFilePointer() < file.length()) {
				if (Block.skip(file) == BlockType.TRAILER) {
					trailer = new TrailerBlock();
					trailer.read(file);
					break;
				}
			}
			file.seek(savedPos);
			return trailer;
		} catch (IOException e) {
			return null;
		}
	}


	/**
	 * Checks whether the given file ends with a corresponding
	 * {@link de.melrorio.gipp.common.seis.cube.EofBlock EofBlock}.
	 * The original position in the file is restored afterwards.
	 *
	 * @param file The input stream to read the trailer information from.
	 * @return {@code true} if the file ends with an EOF block, {@code false} otherwise.
	 */
	public static boolean hasEofBlock(final RandomAccessFile file) {
		assert file != null: "The 'file' argument must not be 'null'!";

		try {
			final long savedPos = file.getFilePointer();
			final boolean result;

			// Only the last byte is checked, and an empty file seeks to 0.
			file.seek(Math.max(file.length() - 1, 0));
			result = Block.skip(file) == BlockType.EOF;
			file.seek(savedPos);
			return result;
		} catch (IOException e) {
			return false;
		}
	}


	/**
	 * Returns the first occurrence of a {@link TimeTag} from the
	 * list starting from its beginning.
	 *
	 * @param list List of current {@link BlockTag}s to search in.
	 * @return The {@link TimeTag} object or {@code null} if no TimeTag could be found.
	 */
	public static TimeTag getFirstTimeTag(final List<BlockTag> list) {
		assert list != null: "The list must not be 'null'.";

		// This starts a fresh iterator at index 0, so the caller's iterators are unaffected.
		return getNextTimeTag(list.listIterator(0));
	}


	/**
	 * Returns the next occurrence of a {@link TimeTag} from the
	 * list provided by the iterator.
	 *
	 * @param iter The list iterator to search in.
	 * @return The {@link TimeTag} object or {@code null} if
	 * there are no more TimeTags in the iterator's list.
	 */
	public static TimeTag getNextTimeTag(final ListIterator<BlockTag> iter) {
		assert iter != null: "The list iterator must not be 'null'.";

		// After a match the iterator sits just after the returned tag, so repeated calls walk
		// forward. If nothing is found, the iterator is left at the end.
		while (iter.hasNext()) {
			BlockTag tag = iter.next();
			if (tag instanceof TimeTag) {
				return (TimeTag) tag;
			}
		}
		return null;
	}


	/**
	 * Returns the last occurrence of a {@link TimeTag} from the list
	 * provided by the iterator.
	 *
	 * @param iter The list iterator to search in.
	 * @return The {@link TimeTag} object or {@code null} if
	 * there are no TimeTags before the iterator position.
	 */
	public static TimeTag getPreviousTimeTag(final ListIterator<BlockTag> iter) {
		assert iter != null: "The list iterator must not be 'null'.";

		// After a match the iterator sits before the returned tag, so a following next() returns
		// that same tag again.
		while (iter.hasPrevious()) {
			BlockTag tag = iter.previous();
			if (tag instanceof TimeTag) {
				return (TimeTag) tag;
			}
		}
		return null;
	}
}
