package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.string.StringUtils;

import java.io.File;
import java.io.Serializable;

/**
 * A tag into a CUBE block.
 */
public class BlockTag implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final long number;
	private final File file;
	private final long offset;
	
	/**
	 * Constructs a tag into a CUBE block.
	 *
	 * @param x which represents an index value.
	 * @param cubeFile which specifies the underlying CUBE file.
	 * @param xPosition which gives the position within the file.
	 */
	public BlockTag(final long x, final File cubeFile, final long xPosition)
	{
		// These checks run only with assertions enabled; with them off, null or negative values
		// are stored as given.
		assert x >= 0;
		assert cubeFile != null;
		assert xPosition >= 0;
		
		this.number = x;
		this.file = cubeFile;
		this.offset = xPosition;
	}
	
	@Override
	public String toString()
	{
		// The offset is printed as an 8-digit hex value.
		return "file '" + file.getName() + "', offset 0x"
			+ StringUtils.toHexString(offset, 8) + ", sample #" + number;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit values into 32 bits; equals() compares the same three fields.
		result = prime * result + (int) (number ^ (number >>> 32));
		result = prime * result + (int) (offset ^ (offset >>> 32));
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj)
	{		
		if (this == obj)
		{
			return true;
		}
		
		if (obj == null)
		{
			return false;
		}
		
		if (!(obj instanceof BlockTag))
		{
			return false;
		}
		
		final BlockTag other = (BlockTag)obj;
		
		if (number != other.number)
		{
			return false;
		}
		
		if (offset != other.offset)
		{
			return false;
		}
		
		// Two tags without a file are equal when number and offset match.
		if (file == null)
		{
			if (other.file == null)
			{
				return true;
			}
			
			return false;
		}

		return file.equals(other.file);
	}

	/**
	 * @return The index value.
	 */
	public long number()
	{
		return number;
	}
	
	/**
	 * @return The CUBE file.
	 */
	public File file()
	{
		return file;
	}
	
	/**
	 * @return Position of the block within the CUBE file.
	 */
	public long offset()
	{
		return offset;
	}
}
