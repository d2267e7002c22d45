package de.melrorio.gipp.common.seis.cube;

import java.io.Serializable;

/** A hardware sample block by event recorder, always two channels of data.
 */
public class EventRecorderSampleBlock extends BinaryBlock implements SampleBlock, Serializable {

	// ======================================================================================== PRIVATE STATIC VARIABLES

	private static final long serialVersionUID = 1L;

	/** An event recorder sample block is expected to contain this many bytes of data. */
	private static final int CONTENT_LENGTH = 5;

	/** The DC offset we have to subtract from the read data in order to get a DC-free signal. */
	private static final int DC_OFFSET = 32767;

	/** Event data is always collected on two channels. */
	private static final int NUM_OF_CHANNELS = 2;

	// ================================================================================================ OBJECT PROTOCOL

	public EventRecorderSampleBlock() {
		// Five content bytes; the error messages count one more for the flag byte, e.g. "expected
		// 6 bytes".
		super(CONTENT_LENGTH);
	}

	public EventRecorderSampleBlock(int[] data) {
		super(data);
	}

	// =========================================================================================== INTERFACE: Samples

	/** {@inheritDoc}
	 *  @return 2 indicating the number of channels that provided the (event trigger) sample values.
	 *    '-1' if no data has been read yet.
	 */
	public int getNumberOfChannels() {
		// -1 until a full five-byte content has been read.
		if (content.size() != CONTENT_LENGTH)
			return -1;	// implied assertion: the content has been read into #content before
		return NUM_OF_CHANNELS; // fix number of channels with event recording
	}

	/** {@inheritDoc}
	 *  @param channel The requested channel number (indexed from 0).
	 *  @throws IllegalArgumentException if you specify a negative number as the channel number.
	 *  @throws IntegrityException If the content has not the expected size.
	 *  @throws CubeException If no data has been read into this object, yet (i.e. {@link #read(ByteBuffer)} has not been called).
	 */
	public int getValue(int channel)
		throws CubeException
	{
		// no sample values yet
		if (content.isEmpty())
			throw new CubeException("No samples are available yet! Please read/parse a sample block first.");
		if (content.size() != CONTENT_LENGTH) // implied assertion: a logic error or sabotage
			throw new IntegrityException("Expected a block size of " + (CONTENT_LENGTH + 1) + " bytes but got " + (content.size() + 1) + ".");

		// invalid channel number
		if (channel < 0)
			throw new IllegalArgumentException("The channel number ('" + channel + "') must not be negative!");

		// handle channel requests
		switch (channel) {
			case 0:
				// channel 01: bits 3-2 in byte 0, bits 0-7 in byte 1, bits 0-7 in byte 2
				return (((content.get(1).byteValue()&0xff)<<(2+7) | (content.get(2).byteValue()&0xff)<<2 | ((content.get(0).byteValue()>>2)&0x03)) - DC_OFFSET);
			case 1:
				// channel 02: bits 1-0 in byte 0, bits 0-7 in byte 3, bits 0-7 in byte 4
				return (((content.get(3).byteValue()&0xff)<<(2+7) | (content.get(4).byteValue()&0xff)<<2 | (content.get(0).byteValue()&0x03)) - DC_OFFSET);
			default:
				// invalid recording channel
				StringBuilder channelList = new StringBuilder();
				for (int i = 0; i < NUM_OF_CHANNELS; i++)
					channelList.append(CubeUtils.channelNumberToGippName(i)).append(' ');
				throw new CubeException(
						"No sample value is available for the requested recording channel '"
						+ CubeUtils.channelNumberToGippName(channel) + "' because only " + NUM_OF_CHANNELS
						+ "channels recorded in this sample block (" + channelList.toString() + ")."
						);
		}
	}

	/** {@inheritDoc}
	 */
	public int[] getAllValues()
		throws CubeException, IntegrityException
	{
		// no sample values yet
		if (content.isEmpty())
			throw new CubeException("No samples are available yet! Please read/parse a sample block first.");
		if (content.size() != CONTENT_LENGTH) // implied assertion: a logic error or sabotage
			throw new IntegrityException(
					"Expected a block size of " + (CONTENT_LENGTH + 1) + " bytes but got " + (content.size() + 1) + " bytes.");

		// handle all channels -- this is event recording specific
		 return new int[] {
				 getValue(0),	// channel 01
				 getValue(1)	// channel 02
		 		};
	}

	// ================================================================================================ OBJECT PROTOCOL

	/** Gets a human-readable version of the two channels of data in the sample block.
	 *  @return A human-readable string.
	 */
	@Override
	public String toString() {

		if (content.isEmpty())
			return "[unread]";
		// A block whose content has the wrong size makes getValue throw here.
		return "[" + getValue(0/*first channel*/) + "][" + getValue(1/*second channel*/) + "]";
	}

	/** Checks whether the record button flag is set in this sample block.
	 *  @return '<code>true</code>' if the record button flag is set.
	 * @throws IntegrityException If the content has not the expected size.
	 * @throws CubeException If no data has been read into this object, yet (i.e. {@link #read(ByteBuffer)} has not been called).
	 */
	public boolean isRecordButtonPressed() {
		// no sample values yet
		if (content.isEmpty())
			throw new CubeException("No samples are available yet! Please read/parse a sample block first.");
		if (content.size() != CONTENT_LENGTH) // implied assertion: a logic error or sabotage
			throw new IntegrityException(
					"Expected a block size of " + (CONTENT_LENGTH + 1) + " bytes but got " + (content.size() + 1) + " bytes.");

		// Bit 0x10 of the first content byte.
		return ((content.get(0).byteValue()&0xff) & 0x10) != 0;
	}

	/** Checks whether this sample block is a trigger (i.e. event) sample.
	 *  @return '<code>true</code>' if this is the actual triggering sample.
	 *  @throws IntegrityException If the content has not the expected size.
	 *  @throws CubeException If no data has been read into this object, yet (i.e. {@link #read(ByteBuffer)} has not been called).
	 *  @see #isRecordButtonPressed()
	 */
	public boolean isTriggerSample() {
		// no sample values yet
		if (content.isEmpty())
			throw new CubeException("No samples are available yet! Please read/parse a sample block first.");
		if (content.size() != CONTENT_LENGTH) // implied assertion: a logic error or sabotage
			throw new IntegrityException(
					"Expected a block size of " + (CONTENT_LENGTH + 1) + " bytes but got " + (content.size() + 1) + " bytes.");

		// Bit 0x40 of the first content byte.
		return ((content.get(0).byteValue()&0xff) & 0x40) != 0;
	}

}
