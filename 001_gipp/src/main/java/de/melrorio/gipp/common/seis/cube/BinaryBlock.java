/*
 * Stores the payload bytes of one CUBE block and fills them from a ByteBuffer, InputStream or
 * DataInput. Each read method clears the content, appends bytes 0..127 and stops at the first byte
 * with the high bit set. That byte is consumed and returned as the unsigned flag of the next
 * block. Subclasses pass a fixed expectedSize so that a block of the wrong length raises
 * IntegrityException, and a negative size turns the check off. toString, equals and hashCode all
 * work on the content list and expectedSize.
 */
package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.string.StringUtils;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Super class for single (binary) blocks in a CUBE stream.
 */
public class BinaryBlock extends Block implements Serializable
{
	/**
	 * @param size is the expected size of the block content. If this parameter
	 * is smaller than 0 checks for correct size are disabled.
	 */
	protected BinaryBlock(int size)
	{
		this.expectedSize = size;
		
		// A zero size still enables the length check in read, since the checks test expectedSize
		// >= 0; only the list's initial capacity differs.
		if (size > 0)
		{
			this.content = new ArrayList<Byte>(size);
		}
		else
		{
			this.content = new ArrayList<Byte>();
		}
	}
	
	/**
	 * Generic default constructor.
	 */
	public BinaryBlock()
	{
		this(-1);
	}
	
	/**
	 * Builds block from an int array.
	 *
	 * @param in Input array with values in range [0..255].
	 */
	public BinaryBlock(final int[] in)
	{
		// Sets expectedSize to the array length, so a later read must yield exactly that many
		// bytes.
		this(in.length);
		
		for (int val : in)
		{
			assert 0 <= val &&  val <= 255 : "Input value out of range!";
			content.add(Byte.valueOf((byte)(val & 0xFF)));
		}
	}
	
	@Override
	public int read(final ByteBuffer in) throws BufferUnderflowException
	{
		content.clear();
		
		while (in.hasRemaining())
		{
			final byte next = in.get();
			
			// A signed byte below zero is 0x80..0xFF unsigned, i.e. a block flag; for example byte
			// -128 becomes 128 via & 0xFF.
			if (next < 0)
			{
				if (this.expectedSize >= 0 && this.expectedSize != content.size())
				{
					throw new IntegrityException("Expected a block content size of "
						+ this.expectedSize + " bytes but got " + content.size()
						+ " bytes instead.");
				}
				
				return next & 0xFF;
			}
			
			content.add(next);
		}
		
		// Running out of data before a flag means the block is incomplete.
		throw new BufferUnderflowException();
	}
	
	@Override
	public int read(final InputStream in) throws IOException
	{
		content.clear();
		int next = 0;
		
		// in.read() gives -1 at end of stream, so the loop also ends there; the size check below
		// then still runs and -1 is returned.
		while ((next = in.read()) <= 127 && (next >= 0))
		{
			content.add((byte)next);
		}
		
		if (this.expectedSize >= 0 && this.expectedSize != content.size())
		{
			throw new IntegrityException("Expected a block content size of "
				+ this.expectedSize + " bytes but got " + content.size()
				+ " bytes instead.");
		}

		return next;
	}
	
	@Override
	public int read(final DataInput in) throws IOException
	{
		content.clear();
		
		try
		{
			for (;;)
			{
				final int next = in.readUnsignedByte();
				
				if (next > 127)
				{
					if (this.expectedSize >= 0 && this.expectedSize != content.size())
					{
						throw new IntegrityException("Expected a block content size of "
							+ this.expectedSize + " bytes but got " + content.size()
							+ " bytes instead.");
					}
					
					return next;
				}
				
				content.add((byte)next);
			}
		}
		catch (final EOFException e)
		{
			return -1;
		}
	}
	
	@Override
	public String toString()
	{
		if (content.isEmpty())
		{
			return "--unread-block--";
		}
		
		final StringBuilder msg = new StringBuilder();
		
		for (int i = 0; i < content.size(); i++)
		{
			msg.append("0x");
			msg.append(StringUtils.toHexString(content.get(i).byteValue()));
			msg.append(' ');
		}
		
		return msg.toString();
	}

	@Override
	public int hashCode()
	{
		return (content.hashCode() * 31) + expectedSize;
	}

	/**
	 * Simple equality check.
	 */
	@Override
	public boolean equals(final Object obj)
	{		
		if (this == obj)
		{
			return true;
		}
		
		if (obj == null || !(obj instanceof BinaryBlock))
		{
			return false;
		}
		
		final BinaryBlock other = (BinaryBlock)obj;
		
		if (expectedSize != other.expectedSize)
		{
			return false;
		}
		
		if (content == null)
		{
			if (other.content != null)
			{
				return false;
			}
		}
		else if (!content.equals(other.content))
		{
			return false;
		}
		
		return true;
	}
	
	private static final long serialVersionUID = 1L;	
	protected final int expectedSize;
	protected final List<Byte> content;
}
