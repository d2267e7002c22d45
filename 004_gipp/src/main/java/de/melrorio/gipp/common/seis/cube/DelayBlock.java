package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.string.StringUtils;
import de.melrorio.gipp.common.time.TimeSpan;

/**
 * Type of binary block that specifies a delay as a count of clock ticks.
 *
 * <p>
 * The delay is stored in two content bytes (7 bits each, most significant byte
 * first). The length of one clock tick depends on the type of the block.
 * </p>
 */
public class DelayBlock extends BinaryBlock {
	/** Length of 1 clock tick in microseconds for the default delay block type. */
	private static final double CLOCK_TICK_DEFAULT = 2.44140625;
	/** Length of 1 clock tick in microseconds for the NUBE 25 Hz delay block type. */
	private static final double CLOCK_TICK_NUBE_25HZ = 4.8828125;

	private static final long serialVersionUID = 2L;

	/** The expected length of the block contents includes the two counter bytes. */
	private static final int CONTENT_LENGTH = 2;

	/** Length of 1 clock tick in microseconds. */
	private final double clockTick;

	/**
	 * Creates a new delay block instance for the given delay block type.
	 * 
	 * @param blockId
	 *          is the identifier of the delay block
	 * @throws IllegalArgumentException
	 *           if the given block ID could not be identified as a delay block.
	 */
	public DelayBlock(final int blockId) throws IllegalArgumentException {
		super(CONTENT_LENGTH);
		clockTick = initClockTick(blockId);
	}

	/**
	 * Creates a new delay block instance for the given delay block type from the
	 * given block content bytes.
	 *
	 * @param blockId
	 *          contains the type of the block and thus defines the clock tick
	 *          length.
	 * @param data
	 *          are the byte values of the block contents.
	 * @throws IllegalArgumentException
	 *           if the given block ID could not be identified as a delay block.
	 */
	public DelayBlock(final int blockId, final int[] data) {
		super(data);
		clockTick = initClockTick(blockId);
	}

	/**
	 * Initializes the length of 1 clock tick from the given block ID.
	 *
	 * @param blockId
	 *          contains the type of the block.
	 * @return the length of 1 clock tick in microseconds.
	 * @throws IllegalArgumentException
	 *           if the given block ID could not be identified as a delay block.
	 */
	private static double initClockTick(final int blockId) {
		// Only IDs 0xb0 and 0xb1 are delay blocks. The 0xb1 tick is exactly twice the default
		// tick.
		switch (blockId) {
			case 0xb0:
				return CLOCK_TICK_DEFAULT;
			case 0xb1:
				return CLOCK_TICK_NUBE_25HZ;
			default:
				throw new IllegalArgumentException("Unknown delay block type. Expected '" + StringUtils.toHexString((byte) 0xb0)
						+ "' or '" + StringUtils.toHexString((byte) 0xb1) + "' but got '"
						+ StringUtils.toHexString((byte) blockId) + "'.");
		}
	}

	/**
	 * Computes the delay time in microseconds from the block's content bytes.
	 * <p>
	 * This method checks if the content of the block contains the expected number
	 * of bytes.
	 *
	 * @return the nominal time span "delay" or {@code null} if the block could not
	 *         be entirely read yet.
	 */
	public TimeSpan getDelay() {
		// Any size other than exactly two content bytes counts as not yet read.
		if (content.size() != CONTENT_LENGTH) {
			return null;
		}

		// Two 7-bit bytes, most significant first. For example, 0x01,0x00 gives 128 counts, and
		// 128 * 2.44140625 = 312.5 µs, which Math.round makes 313. The largest count is 127 * 128
		// + 127 = 16383.
		final long counts = (((content.get(0) & 0xff) * 128) + (content.get(1) & 0xff));
		return new TimeSpan.Builder().addMicroSeconds(Math.round(counts * clockTick)).build();
	}

	/**
	 * Generates a log message with the delay block's nominal time span.
	 *
	 * @return the log message.
	 */
	@Override
	public String toString() {
		if (content.size() != CONTENT_LENGTH) {
			return "--unread-delay-block--";
		}

		// getDelay() cannot return null here because the size was checked above.
		return getDelay().getFullString();
	}
}
