package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.string.StringUtils;

import java.io.File;
import java.io.Serializable;

/**
 *
 * Every non-binary block has a tag with additional information about a
 * certain data block. This tag can contain information derived from file
 * content as well as from the data block type.
 *
 */
public class BlockTag implements Serializable {
	private static final long serialVersionUID = 1L;
	/** A running number to identify the originating block. */
	private final long number;
	/** The data file to which the block belongs. */
	private final File file;
	/** Offset in the file in bytes. */
	private final long offset;


	/**
	 * Creates a new BlockTag instance.
	 *
	 * @param number A running number to identify the originating block.
	 * @param file Reference to the file which contains the data block.
	 * @param offset Offset of the data block within the file.
	 */
	public BlockTag(final long number, final File file, final long offset) {
		// These checks run only with assertions enabled. A null file would fail later in toString,
		// hashCode and equals.
		assert number >= 0;
		assert file != null;
		assert offset >= 0;

		this.number = number;
		this.file = file;
		this.offset = offset;
	}


	@Override
	public String toString() {
		// The offset is shown as eight hexadecimal digits.
		return "file '" + file.getName() + "', offset 0x" + StringUtils.toHexString(offset, 8) + ", sample #" + number;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded into an int by XORing its high and low halves.
		result = prime * result + (int) (number ^ (number >>> 32));
		result = prime * result + (int) (offset ^ (offset >>> 32));
		result = prime * result + file.hashCode();
		return result;
	}


	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Subclass instances are accepted here, so only number, offset and file decide equality in
		// this method.
		if (!(obj instanceof BlockTag)) {
			return false;
		}
		final BlockTag other = (BlockTag) obj;
		if (number != other.number) {
			return false;
		}
		if (offset != other.offset) {
			return false;
		}
		if (!file.equals(other.file)) {
			return false;
		}
		return true;
	}


	public long number() {
		return number;
	}


	public File file() {
		return file;
	}


	public long offset() {
		return offset;
	}
}
