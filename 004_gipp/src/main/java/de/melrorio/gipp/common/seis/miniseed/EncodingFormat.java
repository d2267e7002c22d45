package de.melrorio.gipp.common.seis.miniseed;

/**
 * The data encoding formats of miniSEED records, with their SEED code (field "encoding format" of blockette 1000).
 *
 * @see Record#getCodec()
 */
public enum EncodingFormat
{
	/** ASCII text (code 0). */
	ASCII((byte) 0),
	/** 32 bit signed integers (code 3). */
	INT_32((byte) 3),
	/** IEEE 754 single precision floating point (code 4). */
	IEEE_FLOAT((byte) 4),
	/** IEEE 754 double precision floating point (code 5). */
	IEEE_DOUBLE((byte) 5),
	/** Steim-1 compression (code 10). */
	STEIM_1((byte) 10),
	/** Steim-2 compression (code 11). */
	STEIM_2((byte) 11);

	private final byte code;

	private EncodingFormat(byte code)
	{
		this.code = code;
	}


	/**
	 * Get the SEED code of this encoding format, as stored in blockette 1000.
	 *
	 * @return The SEED data encoding code.
	 */
	public byte getCode()
	{
		return code;
	}
}
