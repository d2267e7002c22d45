package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.time.TimeSpan;

/**
 * A two-byte binary block whose content encodes a delay in clock ticks.
 */
public class DelayBlock extends BinaryBlock {

	// ======================================================================================== PRIVATE STATIC VARIABLES

	private static final long serialVersionUID = 1L;

	/** The length of one clock tick in microseconds. */
	private static final double CLOCK_TICK = 2.44140625;

	/** The assumed length of the contents of a delay block. */
	private static final int CONTENT_LENGTH = 2;

	// ================================================================================================ OBJECT PROTOCOL

	public DelayBlock() {
		super(CONTENT_LENGTH);
	}

	public DelayBlock(int[] data) {
		super(data);
	}

	// ========================================================================================= PROPERTIES & QUERIES

	/** Returns the delay encoded in the block's content.
	 *  @return The delay. 'null' if the block is uninitialized or corrupted.
	 */
	public TimeSpan getDelay() {
		if (content.size() != CONTENT_LENGTH)
			return null;	// implied assertion: the content has been read into #content before
		// The first byte is weighted by 128, e.g. bytes 1 and 0 give 128 ticks, 312.5
		// microseconds, rounded to 313.
		long counts = (content.get(0).byteValue()&0xff) * (1<<(7*(CONTENT_LENGTH-1))) + (content.get(1).byteValue()&0xff);
		return new TimeSpan.Builder().addMicroSeconds(Math.round(counts * CLOCK_TICK)).build();
	}

	/** Returns the delay encoded in this block as a string representation.
	 *  @return The delay encoded in this block. A string indicating that there was trouble decoding the data.
	 */
	@Override
	public String toString() {
		if (content.size() != CONTENT_LENGTH)
			return "--unread-delay-block--";	// implied assertion: the content has been read into #content before
		// Content of the right size was checked above, so getDelay() gives no null here.
		return getDelay().toString();
	}

}
