package de.melrorio.gipp.common.seis.cube;

/**
 *
 * List of identifiers for all supported file block types (from 0x80 to 0xFF) of the GIPP file format.
 *
 */
public final class BlockType {
	/**
	 * Every type has the high bit set, which is how block readers tell a type byte from content
	 * bytes, which are 0x00 to 0x7F.
	 */
	public static final int RECORDER_SAMPLE = 0x80;
	public static final int EVENT_SAMPLE = 0x88;
	public static final int RECORDER_SAMPLE_PPS = 0x90;
	public static final int EVENT_SAMPLE_PPS = 0x98;
	public static final int TAIP = 0xA0;
	public static final int DELAY_1 = 0xB0;
	public static final int DELAY_2 = 0xB1;
	public static final int TRIGGER_EVENT = 0xB8;
	public static final int SYSTEM_EVENT = 0xC0;
	public static final int LOST_SAMPLES = 0xC2;
	public static final int VOLTAGE = 0xC8;
	public static final int TEMPERATURE = 0xCE;
	public static final int DEBUG = 0xCF;
	public static final int INFO = 0xD0;
	public static final int AUXILIARY_1 = 0xD1;
	public static final int AUXILIARY_2 = 0xD2;
	public static final int TRAILER = 0xE0;
	public static final int CHECKSUM = 0xEC;
	public static final int EOF = 0xEF;
	public static final int HEADER = 0xF0;
	/**
	 * 0xFF has no type, and BinaryBlock.write refuses it.
	 */
	public static final int BOOT_MESSAGE = 0xF8;

	private BlockType() {
		//Do not instantiate.
	}

}
