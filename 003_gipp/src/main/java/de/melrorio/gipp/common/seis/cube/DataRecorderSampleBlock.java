package de.melrorio.gipp.common.seis.cube;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/** (Hardware) Recorder Sample Block.
 *  This is a Cube hardware sample block with a variable number of channels.
 *  Access is exclusively read-only. No changes are allowed.
 */
public class DataRecorderSampleBlock extends Block implements SampleBlock {

	// ========================================================================================= PRIVATE CLASS CONSTANTS

	/** Masking out the 24 bit sign of 32 bit {@code int}. */
	private static final int SIGN_MASK = 0x800000;

	// ================================================================================================ OBJECT PROTOCOL

	public DataRecorderSampleBlock() {
		// Holds at most eight channels; the array is reused by every read and cleared first.
		sampleValues = new int[8];	// one sample value for each possible recording channel
		// -1 marks a block that has not been read.
		numOfChannels = -1;
	}

	// ========================================================================================= PROPERTIES & QUERIES

	/** The list of recorded sample values. */
	private final int[] sampleValues;

	/** The number of valid recorded samples in {@link #sampleValues}. */
	private int numOfChannels;

	// ======================================================================================== INTERFACE: SampleBlock

	/** {@inheritDoc}
	 * <p>Expects a varying number of 4-byte sample values followed by a block flag.</p>
	 */
	@Override
	public int read(ByteBuffer buffer)
		throws BufferUnderflowException, IntegrityException
	{
		assert buffer != null : "Input byte buffer must not be 'null'!";

		// Reset first so values from a previous block never show up in this one.
		numOfChannels = -1;
		for (int i = 0; i < 8; i++)
			sampleValues[i] = 0;

		// read sample values
		byte[] data = new byte[4];
		for (int i = 0; i < 8; i++) {
			data[0] = buffer.get();
			// A byte with its high bit set is negative here and is a block flag; the mask returns
			// it as 128 to 255.
			if (data[0] < 0)
				return data[0] & 0xff;	// block flag encountered
			data[1] = buffer.get();
			if (data[1] < 0)
				throw new IntegrityException("Sample value of channel '" + CubeUtils.channelNumberToGippName(i) + "' is incomplete!");
			data[2] = buffer.get();
			if (data[2] < 0)
				throw new IntegrityException("Sample value of channel '" + CubeUtils.channelNumberToGippName(i) + "' is incomplete!");
			data[3] = buffer.get();
			if (data[3] < 0)
				throw new IntegrityException("Sample value of channel '" + CubeUtils.channelNumberToGippName(i) + "' is incomplete!");

			// convert 4 7-bit bytes into 32 bit int (using Horner schema) w/ 24-bit 2's complement
			sampleValues[i] = ((data[0]<<17 | data[1]<<10 | data[2]<<3 | data[3]) ^ SIGN_MASK) - SIGN_MASK;
			// Counts complete values only, so a value cut short by an exception is not counted.
			numOfChannels = i+1;	// we managed to read this value
		}

		// read trail/block flag
		byte nextByte = buffer.get();
		// After eight values the next byte must be a flag; a ninth value is rejected.
		if (nextByte < 0)
			return nextByte & 0xff;
		else
			throw new IntegrityException("Number of recorded channels in sample block exceeds the allowed maximum of 8 channels!");
	}

	/** {@inheritDoc}
	 * <p>Expects a varying number of 4-byte sample values followed by a block flag.</p>
	 */
	@Override
	public int read(InputStream stream)
		throws IOException
	{
		assert stream != null : "Input stream must not be 'null'!";

		numOfChannels = -1;
		for (int i = 0; i < 8; i++)
			sampleValues[i] = 0;

		// read sample values
		int[] data = new int[4];
		for (int i = 0; i < 8; i++) {
			data[0] = stream.read();
			// Values above 0x7f are block flags and, like -1 at the end of the stream, are returned unchanged.
			if (data[0] > 0x7f || data[0] < 0)
				return data[0];	// block flag encountered
			data[1] = stream.read();
			if (data[1] > 0x7f || data[1] < 0)
				throw new IntegrityException("Sample value of channel '" + CubeUtils.channelNumberToGippName(i) + "' is incomplete!");
			data[2] = stream.read();
			if (data[2] > 0x7f || data[2] < 0)
				throw new IntegrityException("Sample value of channel '" + CubeUtils.channelNumberToGippName(i) + "' is incomplete!");
			data[3] = stream.read();
			if (data[3] > 0x7f || data[3] < 0)
				throw new IntegrityException("Sample value of channel '" + CubeUtils.channelNumberToGippName(i) + "' is incomplete!");

			// convert 4 7-bit bytes into 32 bit int (using Horner schema) w/ 24-bit 2's complement
			sampleValues[i] = (((data[0]&0xff)<<17 | (data[1]&0xff)<<10 | (data[2]&0xff)<<3 | data[3]&0xff) ^ SIGN_MASK) - SIGN_MASK;
			numOfChannels = i+1;	// we managed to read this value
		}

		// read trail/block flag
		int nextByte = stream.read();
		if (nextByte > 0x7f || nextByte < 0)
			return nextByte;
		else
			throw new IntegrityException("Number of recorded channels in sample block exceeds the allowed maximum of 8 channels!");
	}

	/** {@inheritDoc}
	 * <p>Expects a varying number of 4-byte sample values followed by a block flag.</p>
	 */
	@Override
	public int read(DataInput source)
		throws IOException, IntegrityException
	{
		assert source != null : "Data input stream must not be 'null'!";

		numOfChannels = -1;
		for (int i = 0; i < 8; i++)
			sampleValues[i] = 0;

		try {
			// read sample values
			int[] data = new int[4];
			for (int i = 0; i < 8; i++) {
				// readUnsignedByte signals the end of input with EOFException, caught below.
				data[0] = source.readUnsignedByte();
				if (data[0] > 0x7f)
					return data[0];	// block flag encountered
				data[1] = source.readUnsignedByte();
				if (data[1] > 0x7f)
					throw new IntegrityException("Sample value of channel '" + CubeUtils.channelNumberToGippName(i) + "' is incomplete!");
				data[2] = source.readUnsignedByte();
				if (data[2] > 0x7f)
					throw new IntegrityException("Sample value of channel '" + CubeUtils.channelNumberToGippName(i) + "' is incomplete!");
				data[3] = source.readUnsignedByte();
				if (data[3] > 0x7f)
					throw new IntegrityException("Sample value of channel '" + CubeUtils.channelNumberToGippName(i) + "' is incomplete!");

				// convert 4 7-bit bytes into 32 bit int (using Horner schema) w/ 24-bit 2's complement
				sampleValues[i] = (((data[0]&0xff)<<17 | (data[1]&0xff)<<10 | (data[2]&0xff)<<3 | data[3]&0xff) ^ SIGN_MASK) - SIGN_MASK;
				numOfChannels = i+1;	// we managed to read this value
			}

			// read trail/block flag
			int nextByte = source.readUnsignedByte();
			if (nextByte > 0x7f)
				return nextByte;
			else
				throw new IntegrityException("Number of recorded channels in sample block exceeds the allowed maximum of 8 channels!");
		} catch (EOFException e) {	// there was nothing on the input
			// The end of input maps to -1, the end marker the trace reader's loop stops on, even
			// partway through a value.
			return -1;
		}
	}

	/** {@inheritDoc}
	 */
	public int getNumberOfChannels() {
		return numOfChannels;
	}

	/** {@inheritDoc}
	 */
	public int getValue(int channel)
		throws CubeException
	{
		// no sample values yet
		if (numOfChannels <= 0)
			throw new CubeException("No samples are available yet! Please read/parse a sample block first.");

		// invalid channel number
		if (channel < 0)
			throw new CubeException("The channel number ('" + channel + "') must be positive!");
		// valid channel number but not enough recording channels
		if (channel >= numOfChannels) {
			StringBuilder channelList = new StringBuilder();
			for (int i = 0; i < numOfChannels; i++)
				channelList.append(CubeUtils.channelNumberToGippName(i)).append(' ');
			throw new CubeException(
					"No sample value is available for the requested recording channel '"
					+ CubeUtils.channelNumberToGippName(channel) + "' because only the channel(s) [ "
					+ channelList.toString() + "] were recorded in this sample block."
					);
		}

		// all is fine, return the value
		return sampleValues[channel];
	}

	/** {@inheritDoc}
	 */
	public int[] getAllValues()
		throws CubeException
	{
		if (numOfChannels <= 0)
			throw new CubeException("No samples are available yet! Please read/parse a sample block first.");

		// A copy, so callers cannot change the array reused by the next read.
		int[] result = new int[numOfChannels];
		System.arraycopy(sampleValues, 0, result, 0, numOfChannels);
		return result;
	}

	/** {@inheritDoc}
	 */
	@Override
	public String toString() {
		if (numOfChannels > 0) {
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < numOfChannels; i++)
				buffer.append('[').append(sampleValues[i]).append(']');
			return buffer.toString();
		}
		else if (numOfChannels == -1)
			return "[unread]";
		else
			return "[invalid]";
	}

}
