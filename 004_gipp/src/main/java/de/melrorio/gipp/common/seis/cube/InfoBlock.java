package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.string.StringUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for implementing a block containing textual information embedded within
 * the data stream.
 */
public class InfoBlock extends Block implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Textual content of this information block with all key-value-pairs separated
	 * by ';' symbols.
	 */
	protected String content;

	/**
	 * Generates a new information block without any content.
	 */
	public InfoBlock() {
		content = null;
	}

	/**
	 * Generates a new information block with the given content.
	 *
	 * @param text
	 *          is the text that should be stored in the block.
	 */
	public InfoBlock(final String text) {
		content = text;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws BufferUnderflowException
	 *           if the buffer contains insufficient characters for rebuilding the
	 *           text message.
	 */
	@Override
	public int read(final ByteBuffer inBuffer) throws BufferUnderflowException {
		StringBuilder buffer = new StringBuilder();
		content = null;

		// Each byte is taken as one char, so the text is limited to 7-bit values. The first byte
		// with its MSB set ends it.
		while (inBuffer.hasRemaining()) {
			final byte value = inBuffer.get();
			if (value < 0) { // bit 7 (MSB) is set, this is the next block ID
				content = buffer.toString();
				return (value & 0xff);
			}
			// else: add new character onto String instead of byte
			buffer.append((char) value);
		}

		// the end of the buffer (eof) was reached
		content = buffer.toString();
		// The text read so far is kept in content even though the exception is thrown.
		throw new BufferUnderflowException();
	}

	@Override
	public int read(final InputStream stream) throws IOException {
		int value;
		StringBuilder buffer = new StringBuilder();
		content = null;

		do {
			value = stream.read();
			// Both an ID (128 to 255) and -1 at end of stream end the text. The text read so far
			// is stored either way.
			if ((value > 0x7f) || (value < 0)) {
				break;
			}

			// add current character to byte array
			buffer.append((char) value);
		} while (true); // loop is exited via break only

		content = buffer.toString();
		return value;
	}

	@Override
	public int read(final DataInput source) throws IOException {
		int value;
		StringBuilder buffer = new StringBuilder();
		content = null;

		try {
			while (true) {
				value = source.readUnsignedByte();
				// At end of input the text read so far is kept and -1 is returned.
				if (value > 0x7f) {
					content = buffer.toString();
					return value;
				}

				// add current character to byte array
				buffer.append((char) value);
			}
		} catch (EOFException e) {
			content = buffer.toString();
			return -1;
		}
	}

	/**
	 * Writes the information block with the default text block ID.
	 *
	 * @param stream
	 *          is the output medium, i.e. byte stream file, stream or buffer, the
	 *          data block should be written to.
	 * @return the number of bytes written to {@code stream}.
	 * @throws IOException
	 *           if an I/O error occurs.
	 */
	public int write(final DataOutput stream) throws IOException {
		// use the default text block ID
		return write(stream, 0xd0);
	}

	/**
	 * Writes the block ID followed by the textual content of the block.
	 *
	 * @param stream
	 *          is the output medium, i.e. byte stream file, stream or buffer, the
	 *          data block should be written to.
	 * @param blockId
	 *          is the numeric ID of the block and must be between 0x80 and 0xfe.
	 * @return the number of bytes written to {@code stream}.
	 * @throws IOException
	 *           if an I/O error occurs.
	 * @throws IntegrityException
	 *           if the block ID is not in the expected range or the block has no
	 *           content.
	 */
	protected int write(final DataOutput stream, final int blockId) throws IOException {
		// Only IDs 0x80 to 0xfe pass this check.
		if ((blockId < 0x80) || (blockId >= 0xff)) {
			throw new IntegrityException(
					"Invalid block type. An ID of 0x" + StringUtils.toHexString(blockId, 2) + " was given but only numbers in the range 0x80 to 0xff are possible!");
		}

		// An empty string is allowed here. It writes just the ID byte and returns 1.
		if (content == null) {
			throw new IntegrityException("Cannot write an uninitialized block!");
		}

		// write the block ID determining the text block type
		stream.writeByte(blockId);

		// write the string contents from start to end
		stream.writeBytes(content);

		// return the number of written bytes
		return content.length() + 1;
	}

	/**
	 * Generates a log message with the information block's key-value-pairs.
	 *
	 * @return a one-line String containing key-value-pairs separated by ';'
	 *         symbols.
	 */
	@Override
	public String toString() {
		if (content != null) {
			return content;
		}
		return "--unread-textual-block--";
	}

	@Override
	public int hashCode() {
		// This is consistent with equals(): two null contents are equal and both hash to 0.
		return (content == null) ? 0 : content.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}
		// With instanceof, subclasses with the same content compare equal to an InfoBlock.
		if (!(obj instanceof InfoBlock)) {
			return false;
		}

		InfoBlock other = (InfoBlock) obj;
		if (content == null) {
			return other.content == null;
		}
		return content.equals(other.content);
	}

	/**
	 * Returns the length of the block contents in bytes. This method can be used
	 * to check if the block could be loaded at all.
	 *
	 * @return the length of the block content or -1 if the block was not read yet.
	 */
	public int length() {
		// -1 means not read, while 0 means read but empty.
		if (content == null) {
			return -1;
		}

		return content.length();
	}

	/**
	 * Extracts a field value from the textual content. Key and value must be
	 * separated by an equal sign ("=") and the value ends at the next ';'.
	 *
	 * @param enumerator
	 *          contains the field whose key is searched for.
	 * @return the field value or {@code null} if the key could not be found or the
	 *         block was not read yet.
	 */
	protected String getValue(final TextualFields enumerator) {
		if (content == null) {
			return null;
		}

		// The key is placed into the regex unquoted. The value runs to the next ';' or the end of
		// content, and only the first match counts. An empty value such as "key=;" yields null.
		final Pattern p = Pattern.compile("(?:" + enumerator.key() + "=" + "([^;]+))");
		Matcher m = p.matcher(content);
		if (m.find()) {
			return m.group(1);
		}
		return null;
	}

	/**
	 * Retrieves the first matching substring from the instance's content String.
	 *
	 * @param searchPattern
	 *          is a compiled regular expression which should match one or more
	 *          parts of the content string.
	 * @return the first matching substring or {@code null} if no portion of the
	 *         content string matched against the specified expression.
	 */
	protected String getContent(final Pattern searchPattern) {
		assert (searchPattern != null) : "Search pattern must not be null!";

		if (content == null) {
			return null;
		}

		Matcher m = searchPattern.matcher(content);
		if (m.find()) {
			// group() returns the whole first match, not a capture group.
			return m.group();
		}
		return null;
	}
}
