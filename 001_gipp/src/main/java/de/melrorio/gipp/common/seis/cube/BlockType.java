/*
 * Defines the flag byte that opens each CUBE block type; every value is at least 0x80, the
 * high-bit test that the read and skip methods of Block and BinaryBlock use to find where one
 * block's payload ends.
 */
package de.melrorio.gipp.common.seis.cube;

/**
 * CUBE block type flags.
 */
public final class BlockType
{
	public static final int RECORDER_SAMPLE = 0x80;
	public static final int EVENT_SAMPLE = 0x88;
	public static final int RECORDER_SAMPLE_PPS = 0x90;
	public static final int EVENT_SAMPLE_PPS = 0x98;
	public static final int TAIP = 0xA0;
	public static final int DELAY = 0xB0;
	public static final int TRIGGER_EVENT = 0xB8;
	public static final int SYSTEM_EVENT = 0xC0;
	public static final int BATTERY = 0xC8;
	public static final int DEBUG = 0xCF;
	public static final int INFO = 0xD0;
	public static final int AUXILIARY = 0xD1;
	public static final int TRAILER = 0xE0;
	public static final int EOF = 0xEF;
	public static final int HEADER = 0xF0;
	public static final int BOOT_MESSAGE = 0xF8;

	private BlockType() { }
}
