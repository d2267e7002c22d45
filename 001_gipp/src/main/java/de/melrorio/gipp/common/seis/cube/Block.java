package de.melrorio.gipp.common.seis.cube;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Abstract base class for a Block in a CUBE stream.
 */
public abstract class Block
{
	/**
	 * @param in which is the CUBE input stream to be read from.
	 */
	public static int skip(final ByteBuffer in) throws BufferUnderflowException
	{
		// A CUBE stream separates blocks by flag bytes with the high bit set, while content bytes
		// stay below 128. The skip methods consume content up to and including the next flag and
		// return it.
		assert in != null : "The input buffer must not be 'null'.";
		int value = 0;
		
		do
		{
			// get() returns a signed byte, so a flag reads as negative and ends the loop. It
			// throws BufferUnderflowException if the buffer ends first.
			value = in.get();
		}
		while (value >= 0);
		
		return value & 0xFF;
	}

	/**
	 * @param in which is the CUBE input stream to be read from.
	 */
	public static int skip(final InputStream in) throws IOException
	{
		assert in != null : "The input stream must not be 'null'.";
		int value = 0;
		
		do
		{
			value = in.read();
		}
		while (value >= 0 && value < 128);
		
		return value;
	}
	
	/**
	 * @param in which is the CUBE input stream to be read from.
	 */
	public static int skip(final DataInput in) throws IOException
	{
		assert in != null : "The input source must not be 'null'.";
		
		try
		{
			int value = 0;
			
			do
			{
				value = in.readUnsignedByte();
			}
			while (value < 128);
			
			return value;
		}
		catch (final EOFException e)
		{
			// EOF is reported as -1, matching the InputStream variant.
			return -1;
		}
	}
	
	/**
	 * @param in is the CUBE input stream to be read from.
	 * @return The next block flag or '-1' on EOF.
	 * @note After successful execution the block content will be stored in the
	 * content array.
	 */
	public abstract int read(ByteBuffer in) throws BufferUnderflowException;

	/**
	 * @param in is the CUBE input stream to be read from.
	 * @return The next block flag or '-1' on EOF.
	 * @note After successful execution the block content will be stored in the
	 * content array.
	 */
	public abstract int read(InputStream in) throws IOException;

	/**
	 * @param in is the CUBE input source to be read from.
	 * @return The next block flag or '-1' on EOF.
	 * @note After successful execution the block content will be stored in the
	 * content array.
	 */
	public abstract int read(DataInput in) throws IOException;
}
