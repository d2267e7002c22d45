package de.melrorio.gipp.tool.cube;

import de.melrorio.gipp.common.cmdline.CmdLineBoolean;
import de.melrorio.gipp.common.cmdline.CmdLineException;
import de.melrorio.gipp.common.cmdline.CmdLineOption;
import de.melrorio.gipp.common.cmdline.CmdLineString;
import de.melrorio.gipp.common.crypto.GippSecurityProvider;
import de.melrorio.gipp.common.file.GippFilenameFilter;
import de.melrorio.gipp.common.file.RegexFilenameFilter;
import de.melrorio.gipp.common.file.SortedFileSet;
import de.melrorio.gipp.common.seis.cube.BinaryBlock;
import de.melrorio.gipp.common.seis.cube.Block;
import de.melrorio.gipp.common.seis.cube.ChecksumBlock;
import de.melrorio.gipp.common.seis.cube.CubeUtils;
import de.melrorio.gipp.common.seis.cube.IntegrityException;
import de.melrorio.gipp.common.string.StringUtils;
import de.melrorio.gipp.common.time.Stopwatch;
import de.melrorio.gipp.tool.GippToolsApplication;
import de.melrorio.gipp.tool.GippToolsCommonOptions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Locale;

/**
 * This tool computes CRC values, verifies an already existing checksum block in a Cube recording or augments an existing Cube recording with the corresponding
 * checksum information.
 */
public class CubeSum extends GippToolsApplication {
	/**
	 * VERIFY is the default mode, used when none of the verify, add or remove options is given.
	 */
	private static enum OperationMode {
		VERIFY,
		INJECT,
		REMOVE
	}

	private static final Locale OUTPUT_LOCALE = Locale.ENGLISH;

	private final CmdLineString inputFilterOption = GippToolsCommonOptions.newCubeInputFilterOption();
	private final CmdLineBoolean verifyChecksumOption = new CmdLineBoolean(
		"verify",
		"Verify checksums already contained in the Cube input."
	);
	private final CmdLineBoolean addChecksumOption = new CmdLineBoolean(
		"add",
		"Add checksum information to the Cube input."
	);
	private final CmdLineBoolean removeChecksumOption = new CmdLineBoolean(
		"remove",
		"Remove all checksums from the Cube input."
	);
	private final CmdLineString outputDirOption = GippToolsCommonOptions.newOutputDirectoryOption();
	private final CmdLineBoolean forceOverwriteOption = GippToolsCommonOptions.newForceOverwriteOption();

	private RegexFilenameFilter inputFilter = null;
	private OperationMode mode = OperationMode.VERIFY;
	private File outputDir = null;
	private boolean forceOverwrite = false;

	//-------------------------------------------------
	/**
	 * @param cmdLineArgs the command line arguments passed to the main(String[]) method
	 */
	public CubeSum(String[] cmdLineArgs) {
		super(cmdLineArgs);

		this.cmdLineParser.registerOption(this.verifyChecksumOption);
		this.cmdLineParser.registerOption(this.addChecksumOption);
		this.cmdLineParser.registerOption(this.removeChecksumOption);
		// The filter option may be repeated; every given pattern is added to one shared filter.
		this.cmdLineParser.registerOption(this.inputFilterOption).set(CmdLineOption.Occurrence.ZERO_OR_MORE);
		this.cmdLineParser.registerOption(this.outputDirOption);
		this.cmdLineParser.registerOption(this.forceOverwriteOption);

		this.cmdLineParser.setProgramName("cubesum");
		this.cmdLineParser.setProgramDescription("compute and verify checksums (CRCs) of a Cube recording");
		this.cmdLineParser.setProgramArguments("[Cube-FILE|DIRECTORY]...");
	}

	//-------------------------------------------------
	public static void main(String[] args) {
		final CubeSum cubesum = new CubeSum(args);

		// The option handlers must run before run(), because they set the filter, mode, output
		// directory and overwrite flag that run() reads.
		try {
			cubesum.handleCommonOptions();
			cubesum.handleGippToolOptions();
			cubesum.handleInputOptions();
			cubesum.handleChecksumOptions();
			cubesum.handleOutputOptions();

			cubesum.run();

		} catch (CmdLineException e) {
			cubesum.logThrowable(e);
			System.exit(64);	// EX_USAGE

		} catch (IOException e) {
			cubesum.logThrowable(e);
			System.exit(74);	// EX_IOERR

		} catch (OutOfMemoryError e) {
			cubesum.log.severe("Ran out of memory! Please reduce the amount of Cube input to process " +
				"or increase the JRE heap space.");
			System.exit(70);	// EX_SOFTWARE

		} catch (Exception e) {
			cubesum.logThrowable(e);
			System.exit(99);	// unknown problem (no specific EX_* exit code available)
		}
	}

	//-------------------------------------------------
	private void handleInputOptions() {
		if (this.inputFilterOption.isMatched()) {
			this.inputFilter = new RegexFilenameFilter();
			for (String pattern : this.inputFilterOption.getValues()) {
				// The word "GIPP", in any letter case, selects the predefined Cube filename filter
				// instead of being used as a glob pattern.
				if (pattern.equalsIgnoreCase("GIPP")) {
					GippFilenameFilter.addCubeFilenameFilter(this.inputFilter);
					this.log.info("Processing files with a filename matched by the predefined \"GIPP Cube filename\" pattern.");
				} else {
					this.inputFilter.addGlobbing(pattern);
					this.log.info("Processing files with a filename that matches the '" + pattern + "' pattern.");
				}
			}
		} else {
			this.inputFilter = null;
			this.log.fine("No (include) filename pattern is applied.");
		}
	}

	//-------------------------------------------------
	private void handleOutputOptions() {
		if (this.forceOverwriteOption.isMatched()) {
			this.forceOverwrite = true;
			this.log.info("Already existing files will be overwritten!");
		} else {
			this.forceOverwrite = false;
			this.log.fine("Already existing files will not be overwritten.");
		}

		if (this.outputDirOption.isMatched()) {
			this.outputDir = new File(this.outputDirOption.getValue());
			// The output directory must already exist and be writable; it is reset to null before
			// throwing so no unusable directory is kept.
			if (this.outputDir.isDirectory() == false || this.outputDir.canWrite() == false) {
				this.outputDir = null;
				throw new CmdLineException("Cannot write to '" + this.outputDirOption.getValue() + "'." +
					" Does this directory exist and if yes, is it writable?");
			}
			this.log.info("Modified Cube files will be written to the '" + this.outputDir.getPath() + "' directory.");
		} else {
			this.outputDir = null;
			this.log.fine("All results will be written to \"standard output\" (console).");
		}
	}

	//-------------------------------------------------
	/**
	 * Determines the operation mode; at most one of the verify, add and remove options may be given.
	 */
	void handleChecksumOptions() {
		// Each pair is checked, so any two of the three options together are rejected.
		if ((this.verifyChecksumOption.isMatched() && this.addChecksumOption.isMatched())

			|| (this.verifyChecksumOption.isMatched() && this.removeChecksumOption.isMatched())

			|| (this.removeChecksumOption.isMatched() && this.addChecksumOption.isMatched()) )

				throw new CmdLineException("Only one of " + this.verifyChecksumOption.getLongSyntax() + ", " +
					this.addChecksumOption.getLongSyntax() + " or " + this.removeChecksumOption.getLongSyntax() +
					" is allowed at a time!");

		if (this.addChecksumOption.isMatched()) {
			this.mode = OperationMode.INJECT;
			this.log.info("Checksum information will be added to the Cube input.");
		} else if (this.removeChecksumOption.isMatched()) {
			this.mode = OperationMode.REMOVE;
			this.log.info("All checksum information will be removed from the Cube input.");
		} else {
			this.mode = OperationMode.VERIFY;
			this.log.info("Checksums contained in the Cube input will be verified.");
		}
	}

	//-------------------------------------------------
	/**
	 * @param   crc
	 *          the message digest used to compute the checksums
	 * @param   cubeFile
	 *          the {@link File}-instance describing a GIPP Cube recording to be checked - can be <code>null</code>
	 *          which means the Cube file should be read from 'standard input' instead
	 *
	 * @throws  IntegrityException
	 *          if 'cubeFile' does not contain a GIPP Cube recording
	 * @throws  IOException
	 *          in the event of an 'I/O problem'
	 */
	private void verifyChecksum(MessageDigest crc, File cubeFile)
		throws IntegrityException, IOException {

		// One checksum block instance is reused for every checksum block in the stream.
		final ChecksumBlock	checksum = new ChecksumBlock();
		final BinaryBlock	blockInfo = new BinaryBlock();

		BufferedInputStream	inStream = null;
		int			nextBlockType = -1;
		long		blockCount = 0;
		boolean		crcDetected = false;
		boolean		crcMismatch = false;
		boolean		eof = false;

		if (cubeFile == null) {
			inStream = new BufferedInputStream(System.in);
		} else {
			inStream = new BufferedInputStream(Files.newInputStream(cubeFile.toPath()));
		}

		try {
		// ASSERTION: the Cube input data has a GIPP 'header' block
		nextBlockType = inStream.read();
		// The first byte is read ahead as the first block type; an empty stream (-1) or a byte
		// below 0x80 is rejected here.
		if (nextBlockType < 0x80)
			throw new IntegrityException("Data stream does not start with Cube block 'header'.");

		while (eof == false) {
			// Counts every block, including checksum blocks, so the logged number is the block's
			// 1-based position in the stream.
			++blockCount;
			switch (nextBlockType) {

			case -1:
				eof = true;
				continue;

			// Checksum blocks are not fed into the digest; the continue skips the digest update at
			// the end of the loop.
			case 0xec:	// = any Cube 'CRC32' block
				crcDetected = true;
				nextBlockType = checksum.read(inStream);
				if (checksum.verify(crc)) {
					this.log.info("Checksum (block #" +
						StringUtils.TEN_DIGITS.format(blockCount) + "): Okay");
				} else {
					crcMismatch = true;
					this.log.info("Checksum (block #" +
						StringUtils.TEN_DIGITS.format(blockCount) + "): Mismatch");
				}

				continue;

			// A header restarts the digest, so each checksum covers the blocks from the latest
			// header onwards, the header included.
			case 0xf0:	// = Cube 'header' block
				crc.reset();
				break;

			default:	// = any other block
				break;
			}

			// The type byte goes into the digest before the block content, the same order
			// injectChecksum uses when it computes the digest.
			crc.update( (byte) nextBlockType );
			// read() returns the type byte of the following block, or -1 at the end of the input,
			// which drives the next pass.
			nextBlockType = blockInfo.read(inStream);
			blockInfo.updateDigest(crc);
		}
		} finally {
			inStream.close();
		}

		/* ASSERTION: the whole Cube data has been read and we have a final verification state. */
		final PrintWriter out = new PrintWriter(System.out);
		// Input from standard input gets no filename prefix.
		final String id = (cubeFile == null) ? "" : cubeFile.getName() + " : ";
		// A single mismatching checksum makes the whole input FAIL, even if other checksums match;
		// with no checksum block at all, the result is n/a.
		if (crcDetected) {
			if (crcMismatch) {
				out.format(OUTPUT_LOCALE, "%sFAIL"
					+ "  (Checksum mismatch!)"
					+ "%n", id);
			} else
				out.format(OUTPUT_LOCALE, "%sokay%n", id);
		} else
			out.format(OUTPUT_LOCALE, "%sn/a"
				+ "  (Cube data does not contain checksum information.)"
				+ "%n", id);
		out.flush();
	}

	//-------------------------------------------------
	/**
	 * @param   crc
	 *          the message digest used to compute the checksums
	 * @param   cubeFile
	 *          the {@link File}-instance describing a GIPP Cube recording - can be <code>null</code>
	 *          which means the Cube file should be read from 'standard input' instead
	 *
	 * @throws  IntegrityException
	 *          if 'cubeFile' does not contain a GIPP Cube recording
	 * @throws  IOException
	 *          in the event of an 'I/O problem'
	 * @throws  IllegalArgumentException
	 *          see the comments of CubeUtils.newCubeOutputStream
	 */
	private void injectChecksum(MessageDigest crc, File cubeFile)
		throws IntegrityException, IllegalArgumentException, IOException {

		final BinaryBlock		block = new BinaryBlock();

		boolean	eof = false;
		boolean	crcDetected = false;
		int		crcAdded = 0;

		BufferedInputStream inStream;
		if (cubeFile == null) {
			inStream = new BufferedInputStream(System.in);
		} else {
			inStream = new BufferedInputStream(Files.newInputStream(cubeFile.toPath()));
		}
		int nextBlockType = inStream.read();
		// ASSERTION: the Cube input data has a GIPP 'header' block
		if (nextBlockType < 0x80) {
			inStream.close();
			throw new IntegrityException("Data stream does not start with Cube block 'header'.");
		}

		// The output is only opened after the header check, so input that is not Cube data
		// produces no output file.
		try (InputStream input = inStream;
			OutputStream outStream = CubeUtils.newCubeOutputStream(outputDir, cubeFile, forceOverwrite)) {
			while (eof == false) {
				switch (nextBlockType) {

				case -1:		// = End-of-file
					eof = true;
					break;

				// Existing checksum blocks are copied unchanged, and the digest is restarted after
				// each one.
				case 0xec:	// = any Cube 'CRC32' block
				{
					// Once set, this suppresses injection for the rest of this input, so input
					// that already has checksums gets none added.
					crcDetected = true;

					final int currentBlockType = nextBlockType;
					nextBlockType = block.read(inStream);
					outStream.write(currentBlockType);
					outStream.write(block.getContent());
					crc.reset();
					break;
				}

				case 0xef:
				{
					final int currentBlockType = nextBlockType;
					// The block is read before anything is written, because read() also returns
					// the type of the block after it.
					nextBlockType = block.read(inStream);
					if (crcDetected) {
						crc.reset();
					} else {
						// inject a checksum as the input itself does not contain any checksum
						String crcText = crc.getAlgorithm() + "="
							+ StringUtils.toHexString(crc.digest());
						outStream.write(0xec);
						outStream.write(crcText.getBytes(StandardCharsets.US_ASCII));
						++crcAdded;
					}
					outStream.write(currentBlockType);
					outStream.write(block.getContent());
					crc.update( (byte) currentBlockType );
					block.updateDigest(crc);

					break;
				}

				// A header restarts the digest, then falls through to be copied and digested like
				// any other block.
				case 0xf0:
				{
					crc.reset();
				}
				// (intentional fall-through)

				default:	// = any other block
					final int currentBlockType = nextBlockType;
					nextBlockType = block.read(inStream);
					outStream.write(currentBlockType);
					outStream.write(block.getContent());
					crc.update( (byte) currentBlockType );
					block.updateDigest(crc);

					break;
				}
			}
		}

		/* ASSERTION: the whole Cube data has been read. */
		if (crcDetected) {
			this.log.warning("Cube input already contained checksum information!");
		}

		if (crcAdded == 0) {
			this.log.info("No checksum blocks were added to the Cube input.");
		} else if (crcAdded == 1) {
			this.log.info("Added " + crcAdded + " checksum block.");
		} else
			this.log.info("Added " + crcAdded + " checksum blocks.");
	}

	//-------------------------------------------------
	/**
	 * @param   cubeFile
	 *          the {@link File}-instance describing a GIPP Cube recording - can be <code>null</code>
	 *          which means the Cube file should be read from 'standard input' instead
	 *
	 * @throws  IntegrityException
	 *          if 'cubeFile' does not contain a GIPP Cube recording
	 * @throws  IOException
	 *          in the event of an 'I/O problem'
	 * @throws  IllegalArgumentException
	 *          see the comments of CubeUtils.newCubeOutputStream
	 */
	private void removeChecksum(File cubeFile)
			throws IllegalArgumentException, IOException, IntegrityException {

		final BinaryBlock	block = new BinaryBlock();

		boolean crcDetected = false;
		boolean	eof = false;

		InputStream inStream;
		if (cubeFile == null) {
			inStream = new BufferedInputStream(System.in);
		} else {
			inStream = new BufferedInputStream(Files.newInputStream(cubeFile.toPath()));
		}
		int nextType = inStream.read();
		// ASSERTION: the Cube input data has a GIPP 'header' block
		if (nextType < 0x80) {
			inStream.close();
			throw new IntegrityException("Data stream does not start with Cube block 'header'.");
		}

		try (InputStream input = inStream;
			OutputStream outStream = CubeUtils.newCubeOutputStream(outputDir, cubeFile, forceOverwrite)) {
			while (eof == false) {
				switch (nextType) {

				case -1:		// End-of-file
					eof = true;
					break;

				// Checksum blocks are dropped by skipping them; every other block is copied byte
				// for byte.
				case 0xec:	// = any Cube 'CRC32' block
					crcDetected = true;
					nextType = Block.skip(inStream);
					break;

				default:
					outStream.write(nextType);
					nextType = block.read(inStream);
					outStream.write(block.getContent());
					break;
				}
			}
		}

		/* ASSERTION: the whole Cube data has been read. */
		if (crcDetected) {
			this.log.info("Removed checksum information.");
		} else
			this.log.warning("Cube data did not contain checksum information.");
	}

	//-------------------------------------------------
	protected void run()
		throws IOException, FileNotFoundException, NoSuchAlgorithmException, NoSuchProviderException {

		final Stopwatch totalRunTime = new Stopwatch();
		// The GIPP provider must be registered before the lookup below, or getInstance fails with
		// NoSuchProviderException.
		Security.addProvider(new GippSecurityProvider());
		// One digest instance is shared by all input files; it is only reset by header, checksum
		// or 0xef blocks.
		final MessageDigest crc = MessageDigest.getInstance("CRC-32", "GIPP");

		// With no arguments, a single Cube stream is read from standard input, and a null file is
		// passed on.
		if (this.cmdLineParser.getArgumentList().isEmpty()) {
			// ASSERTION: size(cmdLineParser.getArgumentList()) == 0
			this.log.info("Reading Cube data from \"standard input\".");
			switch (this.mode) {
			case VERIFY:	verifyChecksum(crc, null);	break;
			case INJECT:	injectChecksum(crc, null);	break;
			case REMOVE:	removeChecksum(null);		break;
			}
		} else {
			// ASSERTION: size(cmdLineParser.getArgumentList()) > 0
			this.log.info("Building list of input files..");
			final SortedFileSet fileSet = CubeUtils
				.buildCubeFileList(this.cmdLineParser.getArgumentList(), this.inputFilter);
			// Finding no input files is only logged; run() still returns normally.
			if (fileSet.isEmpty())
				this.log.severe("Not a single input file was found!");

			for (File cubeFile : fileSet) {
				this.log.info("Processing file '" + cubeFile.getCanonicalPath() + "' ..");
				switch (this.mode) {
				case VERIFY:	verifyChecksum(crc, cubeFile);	break;
				case INJECT:	injectChecksum(crc, cubeFile);	break;
				case REMOVE:	removeChecksum(cubeFile);		break;
				}
			}

			this.log.info("finished in " + totalRunTime);
		}
	}
} // end of class definition CubeSum
