package de.melrorio.gipp.common.seis.cube;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * Type of binary block that specifies the number of lost samples.
 */
public class LostSamplesBlock extends BinaryBlock implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The expected length of the block contents includes the three counter bytes. */
	private static final int CONTENT_LENGTH = 3;

	/**
	 * Creates a new lost samples block instance.
	 */
	public LostSamplesBlock() {
		super(CONTENT_LENGTH);
	}

	/**
	 * Creates a new lost samples block instance from the given block content
	 * bytes.
	 *
	 * @param data
	 *          are the byte values of the block contents.
	 */
	LostSamplesBlock(int[] data) {
		super(data);
	}

	/**
	 * Writes the block with the 'lost samples' block ID (0xc2).
	 *
	 * @param stream
	 *          is the output medium the block should be written to.
	 * @return the number of bytes written to {@code stream}.
	 * @throws IOException
	 *           if an I/O error occurs.
	 */
	public int write(final DataOutput stream) throws IOException {
		return write(stream, 0xc2);
	}

	/**
	 * Decodes the discontinuity's missing sample count from the data block's
	 * content bytes.
	 * <p>
	 * This method checks if the content of the block contains the expected number
	 * of bytes and if the counter value is not zero.
	 *
	 * @return the number of missing samples.
	 * @throws CubeException
	 *           if the block could not be entirely read and thus no missing sample
	 *           count is available yet.
	 * @throws IntegrityException
	 *           if the {@code content} field contains an invalid sized payload or
	 *           if the sample count is zero.
	 */
	public int getSamplesLost() {
		if (content.isEmpty()) {
			throw new CubeException(
					"No 'lost sample' count is available yet! Please read/parse the block first.");
		}

		// the expected block size is 3 bytes (byte 0 .. 2, MSB's byte first)
		if (content.size() != CONTENT_LENGTH) {
			// The size in the message adds 1 for the ID byte.
			throw new IntegrityException("Expected a 'lost samples' block size of 4"
					+ " bytes but got " + (content.size() + 1) + " bytes instead.");
		}

		// Three 7-bit bytes, most significant first, give 21 bits. For example, 0x00,0x01,0x05
		// gives 128 + 5 = 133. The maximum is 2097151.
		final int count = ((content.get(0) & 0x7f) << 14) | ((content.get(1) & 0x7f) << 7)
				| ((content.get(2) & 0x7f));
		// A lost-samples block must report at least one sample.
		if (count == 0) {
			throw new IntegrityException("Zero missing samples is an invalid value for a 'missing samples' block!");
		}
		return count;
	}

	/**
	 * Generates a log message with the discontinuity's missing sample count as
	 * nominal value.
	 *
	 * @return the log message.
	 */
	@Override
	public String toString() {
		if (content.isEmpty()) {
			return "--unread-lost-samples-block--";
		}

		// This can throw IntegrityException for a wrongly sized block or a zero count.
		return Integer.toString(getSamplesLost());
	}
}
