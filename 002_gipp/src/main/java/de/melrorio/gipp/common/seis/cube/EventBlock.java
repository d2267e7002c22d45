package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.string.StringUtils;

/**
 * Helper object for reading event data blocks from Byte Cube files (see
 * {@link Block}).
 */
public class EventBlock extends BinaryBlock {
	/**
	 * Each flag is a pair of masks tested against the two event bytes. A zero mask accepts any
	 * byte, so RING_BUFFER_OVERRUN_ERROR depends only on bit 0 of the high byte.
	 */
	private enum EventFlag {
		GPS_ON(0,1), GPS_OFF(0,2), DEBUG(0,64), RING_BUFFER_OVERRUN_ERROR(1,0);
		
		/**
		 * Constructor.
		 * @param hiByte bit-mask of the binary flag in the first byte
		 * @param loByte bit-mask of the binary flag in the second byte
		 */
		private EventFlag(int hiByte, int loByte) {
			this.hiMask = hiByte;
			this.loMask = loByte;
		}
		
		/**
		 * Check if the binary flag of this event is active.
		 * @param hiByte high order byte (first byte) of the 2-byte event block
		 * @param loByte low order byte (second byte) of the 2-byte event block
		 * @return <code>true</code> if this flag is set
		 * @throws IntegrityException if either byte is invalid (high-bit set)
		 */
		private boolean isSet(Byte hiByte, Byte loByte) {
			assert hiByte != null : "hiByte argument must not be null!";
			assert loByte != null : "loByte argument must not be null!";
			
			// Both event bytes must have bit 8 clear. Otherwise every flag query throws
			// IntegrityException, which has an empty message.
			if ( ((hiByte.byteValue() & 0b1000_0000) == 0b1000_0000) ||
			     ((loByte.byteValue() & 0b1000_0000) == 0b1000_0000) ) {
				throw new IntegrityException("");
			}
			
			// Masking to 0..255 gives an unsigned value. Because of the check above, the value is
			// always 0..127 here.
			int hiStatus = 0b1111_1111 & hiByte.byteValue();
			int loStatus = 0b1111_1111 & loByte.byteValue();
			
			// isSet if all set bits of hiMask and loMask are on in hiStatus and loStatus
			if ((hiStatus & hiMask) == hiMask && (loStatus & loMask) == loMask) {
				return true;
			} else {
				return false;
			}
		}
		
		/** bit-mask to detect this flag in the high-order byte */
		private int hiMask;
		
		/** bit-mask to detect this flag in the low-order byte */
		private int loMask;
	}
	
	/**
	 * <p>Constructor for generating an empty Binary Block object. You can
	 * use <code>read(ByteBuffer)</code> to read the properties of a specific
	 * block from a given byte source.</p>
	 */
	public EventBlock() {}
	
	/**
	 * Constructor for generating BinaryBlock instances that represent a valid
	 * event record. This constructor is useful for unit testing purposes.
	 *
	 * @param data binary record data
	 */
	public EventBlock(int[] data) {
		super(data);
	}
	
	/**
	 * Returns a human-readable description of this object including its
	 * binary representation and a decoded human-readable notation.
	 */
	public String toString() {
		if (content.isEmpty()) {
			return "--unread-event-block--";
		}
		
		StringBuffer binary = new StringBuffer();
		for (int index = 0; index < content.size(); index++) {
			binary.append("0b");
			binary.append(StringUtils.toBinaryString(content.get(index).byteValue()) );
			if (index != (content.size()-1)) {
				binary.append(' ');
			}
		}
		
		StringBuffer hex = new StringBuffer();
		for (int index = 0; index < content.size(); index++) {
			hex.append("0x");
			hex.append(StringUtils.toHexString(content.get(index).byteValue()) );
			if (index != (content.size()-1)) {
				hex.append(' ');
			}
		}
		
		// Flags are listed in a fixed order: overrun, GPS on, GPS off, debug. They are
		// comma-separated, for example "ring buffer overrun error, debug".
		StringBuffer human = new StringBuffer();
		if (ringBufferOverrunIsOn()) {
			human.append("ring buffer overrun error");
		}
		if (gpsIsOn()) {
			if (human.length() == 0)
				human.append("GPS on");
			else
				human.append(", GPS on");
		}
		if (gpsIsOff()) {
			if (human.length() == 0)
				human.append("GPS off");
			else
				human.append(", GPS off");
		}
		if (debugIsOn()) {
			if (human.length() == 0)
				human.append("debug");
			else
				human.append(", debug");
		}
		if (human.length() == 0) {
			human.append("--no-event-indicated--");
		}
		
		return new StringBuilder()
		          .append(binary.toString())
		          .append("  (")
		          .append(hex.toString())
		          .append(")  ")
		          .append(human.toString())
		          .toString();
	}
	
	/**
	 * Each flag is tested on its own, so GPS on and GPS off can both be true if both bits are set.
	 */
	public boolean gpsIsOn() {
		if (content.isEmpty()) {
			return false;
		} else {
			// Any non-empty content is assumed to hold at least two entries. Entry 0 is the
			// high-order byte and entry 1 is the low-order byte.
			return EventFlag.GPS_ON.isSet(content.get(0), content.get(1));
		}
	}
	
	public boolean gpsIsOff() {
		if (content.isEmpty()) {
			return false;
		} else {
			return EventFlag.GPS_OFF.isSet(content.get(0), content.get(1));
		}
	}
	
	public boolean debugIsOn() {
		if (content.isEmpty()) {
			return false;
		} else {
			return EventFlag.DEBUG.isSet(content.get(0), content.get(1));
		}
	}
	
	/**
	 * <p>Whether ring buffer overrun(s) occurred.</p>
	 * @return true, if ring buffer overrun(s) occurred
	 */
	public boolean ringBufferOverrunIsOn() {
		if (content.isEmpty()) {
			return false;
		} else {
			return EventFlag.RING_BUFFER_OVERRUN_ERROR.isSet(content.get(0), content.get(1));
		}
	}
}
