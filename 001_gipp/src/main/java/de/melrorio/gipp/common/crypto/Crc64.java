package de.melrorio.gipp.common.crypto;

import de.melrorio.gipp.common.string.StringUtils;

import java.security.MessageDigest;

/**
 * Implementation of the CRC64 (Cyclic Redundancy Code, 64bits = 8bytes) algorithm as a message digest.
 */
public class Crc64 extends MessageDigest
{
	/**
	 * Precomputed lookup table with all possible 256 byte values.
	 * Informally: table[i] is the crc of the byte value i.
	 */
	private static final long[] LOOKUPTABLE = new long[256];

	/**
	 * creates lookup table.
	 */
	static {
		long value;
		int i, j;

		// Builds the reflected table. Each byte value is shifted right eight times, and the
		// polynomial is xored in whenever a 1 bit drops out.
		for (i = 0; i < 256; i++) {
			value = i;
			for (j = 0; j < 8; j++) {
				if ((value & 1) == 1) {
					// Xor with the reversed polynomial.
					value = (value >>> 1) ^ 0xD800000000000000L;
				} else {
					value = value >>> 1;
				}
			}
			LOOKUPTABLE[i] = value;
		}
	}

	protected static final String ALGORITHM_NAME = "CRC64";

	/** Global CRC state/hash, updated when engineUpdate is called. */
	private long crcValue;

	/** CRC calculation always starts with this value. */
	private final long seedValue;

	/**
	 * Creates a CRC64 digest starting with a zero seed.
	 */
	public Crc64()
	{
		this(0);
	}

	/**
	 * Creates a CRC64 digest.
	 * @param seed start with this initial seed value.
	 */
	public Crc64(long seed)
	{
		// This name is what getAlgorithm reports.
		super(ALGORITHM_NAME);

		this.seedValue = seed;
		this.crcValue = this.seedValue;
	}

	/** String representation of class and current hash. */
	public String toString()
	{
		return ALGORITHM_NAME + " Message Digest, " + StringUtils.toHexString(this.crcValue);
	}

	@Override
	/** The Number of bytes of the digest. */
	public int engineGetDigestLength() { return 8; }

	@Override
	/**
	 * Returns the result of this hash as byte array.
	 */
	protected byte[] engineDigest()
	{
		byte[] crc = new byte[8];

		// Big-endian: the most significant byte comes first.
		crc[0] = (byte)(this.crcValue >> 56);
		crc[1] = (byte)(this.crcValue >> 48);
		crc[2] = (byte)(this.crcValue >> 40);
		crc[3] = (byte)(this.crcValue >> 32);
		crc[4] = (byte)(this.crcValue >> 24);
		crc[5] = (byte)(this.crcValue >> 16);
		crc[6] = (byte)(this.crcValue >>  8);
		crc[7] = (byte)(this.crcValue >>  0);

		// The state returns to the seed, so getLongValue after a digest returns the seed, not the
		// finished CRC.
		this.engineReset();
		return crc;
	}

	/** Get the result of this hash as long value. */
	public long getLongValue() { return this.crcValue; }

	@Override
	/** Resets the hash to the initial seed value. */
	protected void engineReset()
	{
		this.crcValue = this.seedValue;
	}

	@Override
	/** Updates the hash with a single byte of data.  */
	protected void engineUpdate(byte input)
	{
		// The low state byte xored with the input selects the table entry, and the state moves
		// right by one byte.
		this.crcValue = (this.crcValue >>> 8) ^ LOOKUPTABLE[(int)((this.crcValue ^ input) & 0xFF)];
	}

	@Override
	/** Updates the current hash with the specified byte array.  */
	protected void engineUpdate(byte[] input, int offset, int length)
	{
		// These asserts act only with assertions enabled. Without them, a bad range fails with an
		// index exception inside the loop.
		assert offset >= 0 && offset < input.length : "Start offset must be inside array.";
		assert offset + length <= input.length : "Length extends beyond data array.";

		for (int i = offset; i < offset + length; i++)
			this.engineUpdate(input[i]);
	}
}
