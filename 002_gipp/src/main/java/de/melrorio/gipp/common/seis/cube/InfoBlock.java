package de.melrorio.gipp.common.seis.cube;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>InfoBlock is a type of {@link Block} which is basically composed of a chain of
 * text bytes which are terminated by a single binary byte (bit 8 is set).
 * The raw header string is NOT parsed, but plain text search is applied to
 * retrieve specific key-value data elements embedded within this textual header block.</p>
 * @see HeaderBlock
 * @see Block
 */
public class InfoBlock extends Block implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * String representation of the text information block.
	 */
	protected String content;
	
	/**
	 * Extracts the value of a given parameter (=key) from the textual
	 * header information block.
	 * 
	 * @param keyword the given {@link TextualFields} enum entry 
	 * @return the value for the given parameter (keyword) as a string
	 */
	protected String getParam(TextualFields keyword) {
		// A block that has not been read yields null for every key.
		if (content == null) {
			return null;
		}
		// The key text goes into the regex as-is, and the first occurrence of "key=" wins. The
		// value runs up to the next ';' or the end and must be non-empty, so "key=;" yields null.
		Pattern pattern = Pattern.compile("(?:" + keyword.key() + "=([^;]+))");
		Matcher matcher = pattern.matcher(content);
		
		if (matcher.find()) {
			return matcher.group(1);
		} else {
			return null;
		}
	}

	/**
	 * <p>Constructor for generating an empty Textual Information Block object. You
	 * can use <code>read(ByteBuffer)</code> to read the properties of a specific block
	 * from a given byte source.</p>
	 */
	public InfoBlock() {
		content = null;
	}
	
	/**
	 * Constructor for generating Textual Information Block instances those
	 * unique string represenation is given. This constructor is mainly useful
	 * for unit testing purposes.
	 * @param text string representation of the textual information
	 */
	public InfoBlock(String text) {
		content = text;
	}
	
	/**
	 * Sequentially reads the content of this
	 * textual information block from the given
	 * DataInput object: "n" text characters
	 * ([0 <= n <= unspecified]) and a single byte
	 * which has the high bit set ([0b1xxxxxxx]
	 * => [128 <= byte <= 255]).
	 * @param source data input source (e.g. a file)
	 * @return the unsigned byte value of the binary terminator byte (marking the end of this text information block) or -1 if the source is fully processed (See {@link #read(ByteBuffer)})
	 * @throws IOException if there are problems while reading from the source
	 */
	public int read(DataInput source) throws IOException {
		StringBuilder buffer = new StringBuilder();
		// The content is cleared first, so an IOException other than EOF leaves the block unread
		// (null).
		this.content = null;
		int value;
		try {
			while(true) {
				value = source.readUnsignedByte();
				// Any byte above 127 ends the block. Every byte below it becomes one char.
				if ( value > 127 ) {
					this.content = buffer.toString();
					return value;
				} else {
					buffer.append( (char)value );
				}
			}
		} catch (EOFException e) {
			this.content = buffer.toString();
			return -1;
		}
	}
	
	/**
	 * Sequentially reads the content of this
	 * textual information block from the given
	 * ByteBuffer object: "n" text characters
	 * ([0 <= n <= unspecified]) and a single byte
	 * which has the high bit set ([0b1xxxxxxx]
	 * => [128 <= byte <= 255]).
	 * @param inBuffer data input source
	 * @return the unsigned byte value of the binary terminator byte (marking the end of this textual information block)
	 * @throws BufferUnderflowException if the buffer is exhausted before a binary terminator byte was found
	 * (i.e. if src position is near src limit) or it is empty
	 */
	public int read(ByteBuffer inBuffer) throws BufferUnderflowException {
		StringBuilder buffer = new StringBuilder();
		this.content = null;
		
		while( inBuffer.hasRemaining() ) {
			byte value = inBuffer.get();
			// A negative signed byte means bit 8 is set. Masking maps it to unsigned, for example
			// -128 becomes 128 and -1 becomes 255.
			if (value < 0) {
				this.content = buffer.toString();
				return (value & 0b1111_1111);  // return as unsigned byte
			} else {
				buffer.append( (char)value );
			}
		}
		
		// The text read so far is kept even though no terminator was found. The buffer is left at
		// its limit.
		this.content = buffer.toString();
		throw new BufferUnderflowException();
	}
	
	/**
	 * Convenience method that returns the length of the wrapped string
	 * representation or -1 if the text block is not specified.
	 * @see java.lang.String#length()
	 */
	public int length() {
		// -1 separates an unread block from a read but empty one, which returns 0.
		if (this.content == null) {
			return -1;
		}
		return this.content.length();
	}
	
	/**
	 * Returns the textual content of this block.
	 */
	public String toString() {
		if ( this.content != null ) {
			return content;
		} else {
			return "--unread-textual-block--";
		}
	}
	
	/**
	 * <p>Returns the hash-code value for this textual information block instance.
	 * Delegates the call to the {@link java.lang.String} class'
	 * hashCode() implementation for the (possibly null)
	 * <code>content</code> attribute.</p>
	 * @see java.lang.String#hashCode()
	 */
	@Override
	public int hashCode() {
		return (content == null) ? 0 : content.hashCode();
	}

	/**
	 * <p>This method determines the equality of two textual information block
	 * instances. Delegates the call to the {@link java.lang.String} class'
	 * equals() implementation for the (possibly null)
	 * <code>content</code> attribute. This method handles the case where
	 * an attribute of either instance is null (and the other is not).</p>
	 * @see java.lang.String#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Subclasses are accepted too, so a HeaderBlock equals an InfoBlock with the same text.
		if (!(obj instanceof InfoBlock) ) {
			return false;
		}
		
		InfoBlock other = (InfoBlock) obj;
		
		// Two unread blocks are equal.
		if (this.content == null) {
			if (other.content != null) {
				return false;
			} else {
				return true;
			}
		}
		
		return this.content.equals(other.content);
	}

}
