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
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Auxiliary class to handle data blocks containing binary data.
 *
 * This class is used as base class for other block types.
 */
public class BinaryBlock extends Block implements Serializable {
	private static final long serialVersionUID = 1L;
	/** Array containing the current block data. */
	protected final List<Byte> content;
	/** Expected size of the block content in bytes, or {@code -1} if not set. */
	protected final int expectedSize;

	/**
	 * Creates a new block of arbitrary size.
	 */
	public BinaryBlock() {
		// A size of -1 turns off the size check in read and write.
		this(-1);
	}


	/**
	 * Creates a new block of the expected size.
	 *
	 * @param contentSize The expected size of the block content in bytes, or {@code -1} if no content size was set.
	 * @see #read(DataInput)
	 */
	protected BinaryBlock(final int contentSize) {
		expectedSize = contentSize;
		// Sizes 0 and -1 fall back to the default list capacity.
		if (contentSize > 0) {
			content = new ArrayList<Byte>(contentSize);
		} else {
			content = new ArrayList<Byte>();
		}
	}


	/**
	 * Creates a BinaryBlock instance for given raw data (for testing purposes).
	 *
	 * @param data The data to be used as block content.
	 */
	BinaryBlock(final int[] data) {
		this(data.length);

		for (int value : data) {
			// The values 0 to 255 are accepted. Those above 127 are stored as negative bytes.
			assert (value >= 0) && (value <= Byte.MAX_VALUE - Byte.MIN_VALUE): "Input value out of range!";
			content.add(Byte.valueOf((byte) (0xFF & value)));
		}
	}


	@Override
	public int read(final ByteBuffer inBuffer) throws BufferUnderflowException {
		// Content bytes are 0x00 to 0x7F. The first byte with the high bit set ends the block and
		// is consumed, and it is returned unsigned (0x80 to 0xFF) as the type of the next block.
		content.clear();
		while (inBuffer.hasRemaining()) {
			final byte value = inBuffer.get();
			if (value < 0) {
				if ((expectedSize >= 0) && (expectedSize != content.size())) {
					throw new IntegrityException("Expected a block content size of " + expectedSize + " bytes but got " + content.size() + " bytes instead.");
				}
				return value & 0xFF;
			}
			content.add(value);
		}
		// If the buffer runs out before a type byte arrives, the bytes read so far stay in
		// content.
		throw new BufferUnderflowException();
	}


	@Override
	public int read(final InputStream stream) throws IOException {
		content.clear();
		int value;
		while (true) {
			value = stream.read();

			// The loop stops either at end of stream (-1) or at a type byte (128 to 255). The size
			// check runs in both cases, so an incomplete block at end of stream throws.
			if ((value > Byte.MAX_VALUE) || (value < 0)) {
				break;
			}
			content.add(Byte.valueOf((byte) value));
		}

		if ((expectedSize >= 0) && (expectedSize != content.size())) {
			throw new IntegrityException("Expected a block content size of " + expectedSize + " bytes but got " + content.size() + " bytes instead.");
		}
		return value;
	}


	@Override
	public int read(final DataInput source) throws IOException {
		content.clear();
		try {
			while (true) {
				final int value = source.readUnsignedByte();

				if (value > Byte.MAX_VALUE) {
					if ((expectedSize >= 0) && (expectedSize != content.size())) {
						throw new IntegrityException("Expected a block content size of " + expectedSize + " bytes but got " + content.size() + " bytes instead.");
					}
					return value;
				}

				content.add(Byte.valueOf((byte) value));
			}
		} catch (EOFException e) {
			// At end of input this returns -1 without a size check, and content keeps the bytes
			// read so far.
			return -1;
		}
	}


	/**
	 * Writes the complete block to the given output stream.
	 *
	 * @param stream The output stream to write the block content to. After the method
	 * completed successfully, the stream is positioned after all block data.
	 * @param blockType The block identification number to be written to the beginning of the block.
	 * Possible ID's are {@code 0x80 - 0xFE}.
	 * @return The total number of bytes actually written to the
	 * stream.
	 * @throws IOException In case of an I/O error.
	 */
	public int write(final DataOutput stream, final int blockType) throws IOException {
		// Valid types are 0x80 to 0xFE. 0xFF is rejected, and values below 0x80 would be taken for
		// content bytes.
		if ((blockType < 128) || (blockType >= 255)) {
			throw new IntegrityException("Invalid block type. An ID of 0x" + StringUtils.toHexString(blockType, 2) + " was given but only numbers in the range 0x80 to 0xff are possible!");
		}
		if (content == null) {
			throw new IntegrityException("Cannot write an uninitialized block!");
		}
		if ((expectedSize >= 0) && (expectedSize != content.size())) {
			throw new IntegrityException("Cannot write an incomplete block. Expected " + expectedSize + " bytes but got " + content.size() + " bytes.");
		}

		stream.writeByte(blockType);
		for (byte data : content) {
			stream.writeByte(data);
		}
		// The extra byte is the leading block type.
		return content.size() + 1;
	}


	@Override
	public String toString() {
		if (content.isEmpty()) {
			return "--unread-binary-block--";
		}

		StringBuilder message = new StringBuilder();
		for (final byte value: content) {
			message.append("0x");
			message.append(StringUtils.toHexString(value));
			message.append(' ');
		}
		return message.toString();
	}

	@Override
	public int hashCode() {
		// This combines the same two fields that equals compares.
		return content.hashCode() * 31 + expectedSize;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The instanceof test lets subclass instances with equal bytes and expected size compare
		// equal.
		if (!(obj instanceof BinaryBlock)) {
			return false;
		}
		final BinaryBlock other = (BinaryBlock) obj;
		if (expectedSize != other.expectedSize) {
			return false;
		}
		if (content == null) {
			return other.content == null;
		}
		else {
			return content.equals(other.content);
		}
	}

	/**
	 * Only the content bytes are fed to the digest, never the block type byte.
	 */
	public void updateDigest(MessageDigest digest) {
		for (byte b : content) {
			digest.update(b);
		}
	}

	/**
	 * This returns a new array, so changes to it do not affect the block.
	 */
	public byte[] getContent() {
		final byte[] result = new byte[content.size()];
		for (int i = 0; i < content.size(); i++) {
			result[i] = content.get(i).byteValue();
		}
		return result;
	}
}
