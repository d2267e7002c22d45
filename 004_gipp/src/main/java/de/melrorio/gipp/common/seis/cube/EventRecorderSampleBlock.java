package de.melrorio.gipp.common.seis.cube;

import java.io.Serializable;

/**
 * Class for implementing a block containing event recorder sample values.
 * <p>
 * This block contains two 16-bit sample values which are stored with a DC
 * offset in five content bytes. The first content byte holds the two least
 * significant bits of both channels as well as the record button and trigger
 * flags. The remaining four bytes hold the upper bits of the first and the
 * second channel.
 * </p>
 */
public class EventRecorderSampleBlock extends BinaryBlock implements SampleBlock, Serializable {
	private static final long serialVersionUID = 1L;

	/** The minimum possible value of the 16-bit samples. */
	public static int MIN_VALUE = -(1 << 15);
	/** The maximum possible value of the 16-bit samples. */
	public static int MAX_VALUE = (1 << 15) - 1;

	/**
	 * The expected length of the block contents (without the block ID).
	 */
	private static final int CONTENT_LENGTH = 5;

	/**
	 * The DC offset to align the positive and negative range (with 0 being a valid
	 * sample) of samples around the zero point.
	 */
	private static final int DC_OFFSET = 32767;

	/** Number of channels recorded by the event recorders supported by this class. */
	private static final int NUM_OF_CHANNELS = 2;

	/**
	 * Constructs a new sample block object.
	 */
	public EventRecorderSampleBlock() {
		super(CONTENT_LENGTH);
	}

	/**
	 * Creates a new event recorder block from the given block content bytes.
	 *
	 * @param data
	 *          are the byte values of the block contents.
	 */
	public EventRecorderSampleBlock(final int[] data) {
		super(data);
	}

	@Override
	public int getNumberOfChannels() {
		if (content.size() != CONTENT_LENGTH) {
			return -1;
		}
		return NUM_OF_CHANNELS;
	}

	@Override
	public int getValue(final int channel) throws CubeException {
		// An empty block raises CubeException, while a wrong size raises IntegrityException. The
		// size in the message adds 1 for the ID byte.
		if (content.isEmpty()) {
			throw new CubeException("No samples are available yet! Please read/parse a sample block first.");
		}

		// the expected block size is 5 bytes (byte 0 .. 4)
		if (content.size() != CONTENT_LENGTH) {
			throw new IntegrityException(
					"Expected a block size of 6 bytes but got " + (content.size() + 1) + ".");
		}

		// A negative channel raises IllegalArgumentException, but a channel above 1 raises
		// CubeException in the default branch.
		if (channel < 0) {
			throw new IllegalArgumentException("The channel number ('" + channel + "') must not be negative!");
		}

		switch (channel) {
			// return sample value of first/A channel
			case 0:
				// Bits 9 and up come from byte 1, bits 2 to 8 from byte 2, and bits 0 to 1 from
				// bits 2 to 3 of byte 0. For example, 63 << 9 | 127 << 2 | 3 = 32767, which minus
				// the offset gives 0.
				return ((((content.get(1) & 0xff) << 9)) | (((content.get(2) & 0xff) << 2)) | ((content.get(0) >> 2) & 0x3))
						- DC_OFFSET;

			// return sample value of second/B channel
			case 1:
				// Channel B's two low bits sit in bits 0 to 1 of byte 0.
				return ((((content.get(3) & 0xff) << 9)) | (((content.get(4) & 0xff) << 2)) | ((content.get(0)) & 0x3))
						- DC_OFFSET;

			default:
				StringBuilder channels = new StringBuilder();
				for (int i = 0; i < NUM_OF_CHANNELS; i++) {
					channels.append(CubeUtils.channelNumberToGippName(i)).append(' ');
				}
				throw new CubeException("No sample value is available for the requested recording channel '"
						+ CubeUtils.channelNumberToGippName(channel) + "' because only " + NUM_OF_CHANNELS
						+ "channels recorded in this sample block (" + channels + ").");
		}
	}

	@Override
	public int[] getAllValues() throws CubeException, IntegrityException {
		if (content.isEmpty()) {
			throw new CubeException("No samples are available yet! Please read/parse a sample block first.");
		}

		// the expected block size is 5 bytes (byte 0 .. 4)
		if (content.size() != CONTENT_LENGTH) {
			throw new IntegrityException(
					"Expected a block size of 6 bytes but got " + (content.size() + 1) + " bytes.");
		}

		return new int[] { getValue(0), getValue(1) };
	}

	@Override
	public void setValue(final int channel, final int sample) throws CubeException {
		// The range check is done before the block is padded, so a rejected sample leaves the
		// contents unchanged.
		if ((sample < -32767) || (sample > 32767)) {
			throw new CubeException("Cannot save '" + sample + "' in channel '" + CubeUtils.channelNumberToGippName(channel)
					+ "' channel. Recorder only supports 16-bit values (-32767 .. 32767)!");
		}

		// fill up the block contents to the expected length
		while (content.size() < CONTENT_LENGTH) {
			// Padding ensures indices 0 to 4 exist before set() is called below.
			content.add((byte) 0x00);
		}
		if (content.size() != CONTENT_LENGTH) {
			// Contents longer than five bytes are rejected rather than truncated.
			throw new IntegrityException("Event recorder sample block is too large.");
		}

		// shift sample by the DC offset into the unsigned value range
		final short newValue = (short) (sample + DC_OFFSET);

		switch (channel) {
			// set sample value of first/A channel
			case 0:
				// Sample 0 becomes raw 32767. The short cast can wrap to negative, but the masks
				// below only take bits 0 to 15.
				content.set(2, (byte) ((newValue >> 2) & 0x7f));
				content.set(1, (byte) ((newValue >> 9) & 0x7f));
				// Only bits 2 to 3 of byte 0 are replaced, keeping channel B's low bits and the
				// flag bits stored in it.
				content.set(0, (byte) ((content.get(0) & ~0xc) | ((newValue << 2) & 0xc)));
				break;

			// set sample value of second/B channel
			case 1:
				content.set(4, (byte) ((newValue >> 2) & 0x7f));
				content.set(3, (byte) ((newValue >> 9) & 0x7f));
				// Only bits 0 to 1 of byte 0 are replaced, keeping channel A's low bits and the
				// flags.
				content.set(0, (byte) ((content.get(0) & ~0x3) | ((newValue >> 0) & 0x3)));
				break;

			default:
				throw new CubeException(
						"The channel number ('" + channel + "') must be in the range from 0 .. " + (NUM_OF_CHANNELS - 1) + "!");
		}
	}

	/**
	 * Generates a log message with the sample block's values.
	 *
	 * @return the log message.
	 */
	@Override
	public String toString() {
		if (content.isEmpty()) {
			return "[unread]";
		}
		// This can throw IntegrityException when the contents are not exactly five bytes.
		return "[" + getValue(0) + "][" + getValue(1) + ']';
	}

	/**
	 * Checks if the record button was pressed at the time when this sample was
	 * recorded (for event recorders).
	 *
	 * @return {@code true} if the record button was pressed or {@code false}
	 *         otherwise.
	 * @throws CubeException
	 *           if the samples were not (yet parsed/read) from a byte stream.
	 * @throws IntegrityException
	 *           if the block contents contained an unexpected number of bytes.
	 */
	public boolean isRecordButtonPressed() {
		if (content.isEmpty()) {
			throw new CubeException("No samples are available yet! Please read/parse a sample block first.");
		}

		// the expected block size is 5 bytes (byte 0 .. 4)
		if (content.size() != CONTENT_LENGTH) {
			throw new IntegrityException(
					"Expected a block size of 6 bytes but got " + (content.size() + 1) + " bytes.");
		}

		// bit #4 (0x10) of the first content byte holds the record button state
		return ((content.get(0) & 0x10) != 0);
	}

	/**
	 * Checks if the current block belongs to a triggered sample (for event
	 * recorders).
	 *
	 * @return {@code true} if this is a trigger sample or {@code false} otherwise.
	 * @throws CubeException
	 *           if the samples were not (yet parsed/read) from a byte stream.
	 * @throws IntegrityException
	 *           if the block contents contained an unexpected number of bytes.
	 */
	public boolean isTriggerSample() {
		if (content.isEmpty()) {
			throw new CubeException("No samples are available yet! Please read/parse a sample block first.");
		}

		// the expected block size is 5 bytes (byte 0 .. 4)
		if (content.size() != CONTENT_LENGTH) {
			throw new IntegrityException(
					"Expected a block size of 6 bytes but got " + (content.size() + 1) + " bytes.");
		}

		// bit #6 (0x40) of the first content byte marks a trigger sample
		return ((content.get(0) & 0x40) != 0);
	}
}
