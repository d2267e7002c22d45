package de.melrorio.gipp.common.seis.cube;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class handling the textual blocks with status and configuration information.
 */
public class InfoBlock extends Block implements Serializable
{
	/**
	 * Base for the textual blocks. The content stays null until a read attempt, which lets
	 * length() and toString() tell "unread" apart from "empty".
	 */
	private static final long serialVersionUID = 1L;

	/** Text content of the block */
	protected String content;

	/**
	 * Creates an empty info block.
	 */
	public InfoBlock()
	{
		this.content = null;
	}
	
	/**
	 * Creates an info block from the given text.
	 * 
	 * @param content The initial text content of the block.
	 */
	public InfoBlock(String content)
	{
		this.content = content;
	}
	
	/**
	 * Read textual block data from a byte buffer until an end-ob-block marker 
	 * is encountered.
	 * 
	 * @param inBuffer Input buffer from where to read to read the block's 
     * content.
	 * @return The end-of-block marker
	 * @throws BufferUnderflowException if the buffer ends before an
	 *         end-of-block marker was found
	 */
	public int read(ByteBuffer inBuffer) throws BufferUnderflowException
	{
		StringBuilder buffer = new StringBuilder();
		// Cleared first, so a read that fails early does not leave the previous block's text
		// behind.
		this.content = null;
		while (inBuffer.hasRemaining()) {
			byte value = inBuffer.get();
			// A negative byte has its high bit set (128..255) and marks the end of the block. The
			// mask returns it unsigned, e.g. byte -128 gives 128.
			if (value < 0) {
				// header finished when EOF character is found
				this.content = buffer.toString();
				return (int)(value&255);
			} else {
				// add new char to header
				buffer.append((char)value);
			}
		}
		// if we did not encounter the end-of-block marker, 
		this.content = buffer.toString();
		throw new BufferUnderflowException();
	}

	/**
	 * Read textual block data from an input stream until an end-ob-block marker
	 * is encountered.
	 * 
	 * @param stream Input stream from where to read to read the block's content.
	 * @return The end-of-block marker (or -1 if no marker was found,
	 *         which indicates an incomplete block)
	 * @throws IOException
	 */
	public int read(InputStream stream) throws IOException
	{
		StringBuilder buffer = new StringBuilder();
		this.content = null;		
		// EOB marker is found simply as character >= 128
		int value;
		// Stops at the end of the stream (-1) or at the first byte above 127. The content is set
		// in both cases, so a -1 return still carries the partial text.
		while ( ((value = stream.read()) <= 127) && (value >= 0) ) {
			// add new char to header
			buffer.append((char)value);
		}
		this.content = buffer.toString();
		return value;
	}
	
	/**
	 * Read block data from an input source until an end-ob-block marker
	 * is encountered.
	 * 
	 * @param source Input source from where to read to read the block's content.
	 * @return The end-of-block marker (or -1 if no marker was found,
	 *         which indicates an incomplete block)
	 * @throws IOException
	 */
	public int read(DataInput source) throws IOException
	{
		StringBuilder buffer = new StringBuilder();
		this.content = null;		
		try {
			int value;
			// End of input is signalled by EOFException rather than a -1 value. It is handled
			// below.
			while ( ((value = source.readUnsignedByte()) <= 127) && (value >= 0) ) {
				// add new char to header
				buffer.append((char)value);
			}
			this.content = buffer.toString();
			return value;
		} catch (EOFException exp) {
			// we return the content of the block even if the EOF marker was not found
			// (-1 is returned, even if the end of the block can not be determined yet).  
			this.content = buffer.toString();
			return -1;
		}		
	}	
	
	/**
	 * @return The information block content as plain text.
	 */
	public String toString()
	{
		if (this.content != null) {
			return this.content;
		} else {
			// Distinguishes an unread block from an empty one, which returns "".
			return "--unread-textual-block--";
		}
	}
	
	@Override
	public int hashCode()
	{
		// Equality and hash depend only on the content. A HeaderBlock and an InfoBlock with the
		// same text are equal.
		return (this.content == null) ? 0 : this.content.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof InfoBlock)) return false;
		InfoBlock other = (InfoBlock) obj;
		if (this.content == null) {
			if (other.content != null) return false;
		} else if (!this.content.equals(other.content)) {
			return false;
		}
		return true;
	}
	
	/**
	 * @return The length of the text content, or -1 if nothing was read.
	 */
	public int length()
	{
		if (this.content == null) {
			// -1 means unread. 0 means a read happened but found no text.
			return -1;
		} else {
			return this.content.length();
		}
	}

	/**
	 * @param keyword The field to look up.
	 * @return The value of the field ("key=value;"), or 'null' if not present.
	 */
	protected String getValue(TextualFields keyword)
	{
		if (this.content == null) {
			return null;
		}
		// The key is inserted into the regex unquoted, so its characters act as regex syntax. The
		// value runs up to the next ';' and must have at least one character, so "key=;" yields
		// null. The first occurrence anywhere in the content wins.
		Pattern p = Pattern.compile("(?:" + keyword.key() + "=([^;]+))");
		Matcher m = p.matcher(this.content);
		if (m.find()) {
			return m.group(1);
		} else {
			return null;
		}
	}

	/**
	 * @param searchPattern The pattern to search for. Must not be 'null'.
	 * @return The first match in the content, or 'null' if none.
	 */
	protected String getContent(Pattern searchPattern)
	{
		assert searchPattern != null : "Search pattern must not be null!";
		if (this.content == null) {
			return null;
		}
		Matcher m = searchPattern.matcher(this.content);
		if (m.find()) {
			// Returns the whole match (group 0), not a capture group.
			return m.group();
		} else {
			return null;
		}
	}
}
