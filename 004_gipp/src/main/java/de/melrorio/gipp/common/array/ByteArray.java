package de.melrorio.gipp.common.array;

import java.util.Arrays;

/**
 * An immutable wrapper of a byte array that compares by content, so that
 * arrays can be used as keys of sets and maps.
 */
public class ByteArray {
	private final byte[] data;

	/**
	 * @param data
	 *            the bytes to wrap (copied)
	 */
	public ByteArray( byte[] data ) {
		this.data = data.clone();
	}

	@Override
	public boolean equals( Object obj ) {
		return ( obj instanceof ByteArray ) && Arrays.equals( data, ( (ByteArray) obj ).data );
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode( data );
	}
}
