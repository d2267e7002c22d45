package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.string.StringUtils;

import java.io.DataOutput;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Block with checksums in textual form. Each checksum is preceded with
 * the digest algorithm's name and a '=' sign and is followed by a ';' (semicolon).
 * The checksum itself is given in
 * <a href="http://en.wikipedia.org/wiki/Hexadecimal">hexadecimal representation</a>.
 *
 */
public class ChecksumBlock extends InfoBlock {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new empty checksum block.
	 */
	public ChecksumBlock() {
		super();
	}


	/**
	 * Creates a new ChecksumBlock containing the checksum of the given message digest.
	 *
	 * @param digest The MessageDigest object to be used as source.
	 */
	protected ChecksumBlock(final MessageDigest digest) {
		// This produces "ALGORITHM=hex". Calling digest() completes the digest and resets it.
		super(digest.getAlgorithm() + "=" + StringUtils.toHexString(digest.digest()));
	}


	@Override
	public int write(final DataOutput stream) throws IOException {
		return write(stream, BlockType.CHECKSUM);
	}


	/**
	 * Compares the stored checksum with the one calculated by the given digest.
	 *
	 * @param digest The calculated digest (whose algorithm selects the stored checksum).
	 * @return {@code true} if both checksums match.
	 */
	public boolean verify(final MessageDigest digest) {
		if (content == null) {
			return false;
		}
		// Only the first "ALGORITHM=" entry counts, and its value runs up to the next ';'.
		final Pattern p = Pattern.compile(digest.getAlgorithm() + "=([^;]+)");
		final Matcher m = p.matcher(content);
		if (m.find()) {
			// The comparison ignores case, so upper- and lower-case hex checksums both match.
			// Calling digest() also resets the digest.
			return m.group(1).equalsIgnoreCase(StringUtils.toHexString(digest.digest()));
		} else {
			// The digest is reset here too, so it ends in the same state whether or not a checksum
			// was found.
			digest.reset();
			return false;
		}
	}
}
