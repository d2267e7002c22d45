package de.melrorio.gipp.common.seis.cube;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Class for implementing a block containing data recorder sample values.
 * <p>
 * This block contains 24-bit sample values of 1 to 8 recorded channels. Each
 * sample value is stored in four bytes whose most significant bit is always
 * cleared. The bytes are combined in big-endian order by shifting them by 17,
 * 10, 3 and 0 bits.
 * <p>
 * The block ends as soon as a byte with its most significant bit set is read.
 * This byte is the ID of the following block.
 * <p>
 * Please be aware that <b>sign extension</b> needs to be applied to the
 * combined 24-bit value in order to get negative sample values.
 */
public class DataRecorderSampleBlock extends Block implements SampleBlock {
	/** The minimum possible value of the 24-bit samples. */
	public static int MIN_VALUE = -(1 << 23);
	/** The maximum possible value of the 24-bit samples. */
	public static int MAX_VALUE = (1 << 23) - 1;

	/**
	 * This mask is used for toggling the sign bit between 2's complement and signed
	 * binary representation.
	 */
	private static final int SIGN_MASK = 1 << 23;

	/** Sample values of all eight possibly recorded channels. */
	private final int[] sampleValues = new int[8];

	/** The number of recorded channels or -1 if block was not parsed yet. */
	private int numOfChannels = -1;

	/**
	 * Constructs a new sample block object.
	 */
	public DataRecorderSampleBlock() {
		super();
	}

	/**
	 * Parses data from given byte buffer and returns the ID of the next block.
	 *
	 * @param buffer
	 *          contains the bytes of the data block. The read position will be
	 *          increased by the number of bytes extracted from the buffer by this
	 *          method, including the ID of the next block.
	 * @return the ID of the next block (128 to 255).
	 * @throws BufferUnderflowException
	 *           if more bytes than available were requested from the buffer.
	 * @throws IntegrityException
	 *           if a sample value is incomplete or more than 8 channels were
	 *           recorded.
	 */
	@Override
	public int read(final ByteBuffer buffer) throws BufferUnderflowException, IntegrityException {
		// The assertion only runs with assertions enabled; without them a null buffer fails at the
		// first get().
		assert (buffer != null) : "Input byte buffer must not be 'null'!";

		byte data[] = new byte[4];

		// initialize (reset) all samples
		numOfChannels = -1;
		// Clearing all eight slots means a shorter block does not carry over values from a
		// previously parsed longer one.
		for (int i = 0; i < 8; i++) {
			sampleValues[i] = 0;
		}

		// At most eight samples are decoded here. A ninth sample start is rejected after the loop.
		for (int channel = 0; channel < 8; channel++) {
			data[0] = buffer.get();

			// Java bytes are signed, so a negative value means the MSB is set and this byte is the
			// next block ID. Masking with 0xff returns it as 128 to 255. If this happens on the
			// first byte, the block holds no channels and numOfChannels stays -1.
			if (data[0] < 0) {
				// we successfully read the next block's ID and therefore return it
				return (data[0] & 0xff);
			}
			// else: continue reading all 3 contents bytes for the current sample value

			data[1] = buffer.get();
			// A set MSB here means the next block ID cut the sample short. That byte has already
			// been consumed from the buffer.
			if (data[1] < 0) { // expect the 8th sync.-bit to be cleared
				throw new IntegrityException("Sample value of channel '" + CubeUtils.channelNumberToGippName(channel)
						+ "' is incomplete!");
			}

			data[2] = buffer.get();
			if (data[2] < 0) { // expect the 8th sync.-bit to be cleared
				throw new IntegrityException("Sample value of channel '" + CubeUtils.channelNumberToGippName(channel)
						+ "' is incomplete!");
			}

			data[3] = buffer.get();
			if (data[3] < 0) { // expect the 8th sync.-bit to be cleared
				throw new IntegrityException("Sample value of channel '" + CubeUtils.channelNumberToGippName(channel)
						+ "' is incomplete!");
			}

			// now build the 24-bit value
			final int temp = (data[0] << 17) | (data[1] << 10) | (data[2] << 3) | data[3];
			// XOR then subtract sign-extends bit 23. For example, 0xFFFFFF becomes 0x7FFFFF -
			// 0x800000 = -1, and 0x000001 becomes 0x800001 - 0x800000 = 1.
			sampleValues[channel] = (temp ^ SIGN_MASK) - SIGN_MASK;
			// The count is raised only after a complete sample, so after an exception it still
			// gives the channels fully decoded so far.
			numOfChannels = channel + 1;
		}

		// expect the next (byte) block ID
		data[0] = buffer.get();
		// After eight channels the next byte must be an ID. This byte is consumed even when the
		// exception below is thrown.
		if (data[0] < 0) { // expect the 8th sync.-bit to be set
			// return the block ID
			return (data[0] & 0xff);
		}
		throw new IntegrityException(
				"Number of recorded channels in sample block exceeds the allowed maximum of 8 channels!");
	}

	/**
	 * Parses data from given byte stream and returns the ID of the next block.
	 *
	 * @param stream
	 *          contains the bytes of the data block. All bytes of the block and
	 *          the ID of the next block are consumed from the stream.
	 * @return the ID of the next block (128 to 255) or -1 if end of stream was
	 *         reached while reading.
	 * @throws IOException
	 *           if an I/O error occurs.
	 * @throws IntegrityException
	 *           if a sample value is incomplete or more than 8 channels were
	 *           recorded.
	 */
	@Override
	public int read(final InputStream stream) throws IOException {
		assert (stream != null) : "Input stream must not be 'null'!";

		int[] data = new int[4];

		// initialize (reset) all samples
		numOfChannels = -1;
		for (int i = 0; i < 8; i++) {
			sampleValues[i] = 0;
		}

		for (int channel = 0; channel < 8; channel++) {
			data[0] = stream.read();

			// read() returns 0 to 255, or -1 at end of stream. Both an ID and -1 are passed
			// straight to the caller.
			if ((data[0] > 127) || (data[0] < 0)) {
				// we read the next block's ID (or reached the end of stream) and return it
				return data[0];
			}
			// else: continue reading all 3 contents bytes for the current sample value

			data[1] = stream.read();
			// A -1 (end of stream) inside a sample is reported as an incomplete sample, not as end
			// of stream.
			if ((data[1] > 127) || (data[1] < 0)) { // expect the 8th sync.-bit to be cleared
				throw new IntegrityException("Sample value of channel '" + CubeUtils.channelNumberToGippName(channel)
						+ "' is incomplete!");
			}

			data[2] = stream.read();
			if ((data[2] > 127) || (data[2] < 0)) { // expect the 8th sync.-bit to be cleared
				throw new IntegrityException("Sample value of channel '" + CubeUtils.channelNumberToGippName(channel)
						+ "' is incomplete!");
			}

			data[3] = stream.read();
			if ((data[3] > 127) || (data[3] < 0)) { // expect the 8th sync.-bit to be cleared
				throw new IntegrityException("Sample value of channel '" + CubeUtils.channelNumberToGippName(channel)
						+ "' is incomplete!");
			}

			// now build the 24-bit value
			final int temp = ((data[0] & 0xFF) << 17) | ((data[1] & 0xFF) << 10) | ((data[2] & 0xFF) << 3) | (data[3] & 0xFF);
			sampleValues[channel] = (temp ^ SIGN_MASK) - SIGN_MASK;
			numOfChannels = channel + 1;
		}

		// expect the next (byte) block ID
		data[0] = stream.read();
		// End of stream right after the eighth channel returns -1 instead of throwing.
		if ((data[0] > 127) || (data[0] < 0)) { // expect the 8th sync.-bit to be set or the end of stream
			// return the block ID
			return data[0];
		}
		throw new IntegrityException(
				"Number of recorded channels in sample block exceeds the allowed maximum of 8 channels!");
	}

	/**
	 * Reads data from the given data input stream and returns the ID of the next
	 * block.
	 *
	 * @param source
	 *          A {@link DataInput} object providing access to the bytes of the
	 *          data block. All bytes of the block and the ID of the next block are
	 *          consumed.
	 * @return the ID of the next block (128 to 255) or -1 if end of stream was
	 *         reached while reading.
	 * @throws IOException
	 *           if an I/O error occurs.
	 * @throws IntegrityException
	 *           if a sample value is incomplete or more than 8 channels were
	 *           recorded.
	 */
	@Override
	public int read(final DataInput source) throws IOException, IntegrityException {
		assert (source != null) : "Data input stream must not be 'null'!";

		// initialize (reset) all samples
		numOfChannels = -1;
		for (int i = 0; i < 8; i++) {
			sampleValues[i] = 0;
		}

		// readUnsignedByte() throws EOFException at end of input. The catch below turns it into -1
		// everywhere, even in the middle of a sample, unlike the InputStream variant.
		try {
			int[] data = new int[4];

			for (int channel = 0; channel < 8; channel++) {
				data[0] = source.readUnsignedByte();
				if (data[0] > 0x7f) {
					// we successfully read the next block's ID and return it
					return data[0];
				}
				// else: continue reading all 3 contents bytes for the current sample value

				data[1] = source.readUnsignedByte();
				if (data[1] > 0x7f) { // expect the 8th sync.-bit to be cleared
					throw new IntegrityException(
							"Sample value of channel '" + CubeUtils.channelNumberToGippName(channel) + "' is incomplete!");
				}

				data[2] = source.readUnsignedByte();
				if (data[2] > 0x7f) { // expect the 8th sync.-bit to be cleared
					throw new IntegrityException(
							"Sample value of channel '" + CubeUtils.channelNumberToGippName(channel) + "' is incomplete!");
				}

				data[3] = source.readUnsignedByte();
				if (data[3] > 0x7f) { // expect the 8th sync.-bit to be cleared
					throw new IntegrityException(
							"Sample value of channel '" + CubeUtils.channelNumberToGippName(channel) + "' is incomplete!");
				}

				// now build the 24-bit value
				final int temp = ((data[0] & 0xFF) << 17) | ((data[1] & 0xFF) << 10) | ((data[2] & 0xFF) << 3) | (data[3] & 0xFF);
				sampleValues[channel] = (temp ^ SIGN_MASK) - SIGN_MASK;
				numOfChannels = channel + 1;
			}

			// expect the next (byte) block ID
			data[0] = source.readUnsignedByte();
			if (data[0] > 127) { // expect the 8th sync.-bit to be set
				// return the block ID
				return data[0];
			} else {
				throw new IntegrityException(
						"Number of recorded channels in sample block exceeds the allowed maximum of 8 channels!");
			}
		} catch (EOFException e) {
			// After a partial sample, numOfChannels keeps the count of channels completed before
			// the end of input.
			return -1;
		}
	}

	/**
	 * Writes the binary representation of the sample block to the given byte
	 * stream.
	 *
	 * <p>
	 * This method writes the data block ID followed by four bytes (7 bits each)
	 * for every initialized channel.
	 * </p>
	 * 
	 * @param stream
	 *          is used for writing the data block onto the target medium.
	 * @return the number of bytes written to the target stream.
	 * @throws IOException
	 *           if an I/O error occurs.
	 * @throws IntegrityException
	 *           if no sample values are available.
	 */
	public int write(final DataOutput stream) throws IOException {
		assert (stream != null) : "Data output stream must not be 'null'!";

		// At least one channel must have been read or set. Both -1 and 0 are rejected.
		if (numOfChannels <= 0) {
			throw new IntegrityException("Cannot write an uninitialized sample block!");
		}

		// write data block ID
		stream.writeByte(128);
		// The count includes the ID byte. For example, 3 channels give 1 + 3 * 4 = 13 bytes. The
		// following block's ID is not written here.
		int writeCount = 1;

		// write data bytes of each channel separately
		for (int i = 0; i < numOfChannels; i++) {
			// write complete values in big-endian byte order
			stream.writeByte((sampleValues[i] >> 17) & 0x7f);
			// Every sample byte is masked to 7 bits, so its MSB stays clear and no sample byte can
			// be read back as a block ID. Sign bits from the arithmetic shift of negative values
			// are cut off by the mask.
			stream.writeByte((sampleValues[i] >> 10) & 0x7f);
			stream.writeByte((sampleValues[i] >> 3) & 0x7f);
			stream.writeByte((sampleValues[i]) & 0x7f);
			writeCount += 4;
		}

		return writeCount;
	}

	@Override
	public void setValue(final int channel, final int sample) throws CubeException {
		// Valid channels are 0 to 7, matching the eight slots.
		if ((channel < 0) || (channel >= 8)) {
			throw new CubeException(
					"The channel number ('" + channel + "') must be in the range from 0 .. 8!");
		}
		// These bounds equal MIN_VALUE and MAX_VALUE.
		if ((sample < -8388608) || (sample > 8388607)) {
			throw new CubeException("Cannot save '" + sample + "' in channel '" + CubeUtils.channelNumberToGippName(channel)
					+ "' channel. Recorder only supports 24-bit values (-8388608 .. 8388607)!");
		}

		// Lower channels that were never set keep their current value (0 on a new block) but still
		// count as recorded. For example, setting only channel 5 yields 6 channels.
		sampleValues[channel] = sample;
		// the number of channels covers at least the channel just set
		numOfChannels = Math.max(numOfChannels, channel + 1);
	}

	@Override
	public int getNumberOfChannels() {
		return numOfChannels;
	}

	@Override
	public int getValue(final int channel) throws CubeException {
		if (numOfChannels <= 0) {
			throw new CubeException("No samples are available yet! Please read/parse a sample block first.");
		}
		if (channel < 0) {
			throw new CubeException("The channel number ('" + channel + "') must be positive!");
		}
		if (channel >= numOfChannels) {
			StringBuilder channels = new StringBuilder();
			for (int i = 0; i < numOfChannels; i++) {
				channels.append(CubeUtils.channelNumberToGippName(i)).append(' ');
			}
			throw new CubeException("No sample value is available for the requested recording channel '"
					+ CubeUtils.channelNumberToGippName(channel) + "' because only the channel(s) [ " + channels
					+ "] were recorded in this sample block.");
		}

		return (sampleValues[channel]);
	}

	@Override
	public int[] getAllValues() throws CubeException {
		if (numOfChannels <= 0) {
			throw new CubeException("No samples are available yet! Please read/parse a sample block first.");
		}
		// A new array is returned, so callers cannot change the stored samples through it.
		int[] result = new int[numOfChannels];
		System.arraycopy(sampleValues, 0, result, 0, numOfChannels);
		return result;
	}

	@Override
	public String toString() {
		if (numOfChannels > 0) {
			final StringBuilder buffer = new StringBuilder();

			for (int i = 0; i < numOfChannels; i++) {
				buffer.append('[').append(sampleValues[i]).append(']');
			}
			return buffer.toString();
		}
		if (numOfChannels == -1) {
			return "[unread]";
		}
		return "[invalid]";
	}
}
