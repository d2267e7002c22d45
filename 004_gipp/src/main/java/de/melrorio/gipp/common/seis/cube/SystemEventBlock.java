package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.string.StringUtils;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * System events are signals that have been sent by the main data logger
 * 'Streamer' in order to indicate that a certain event has happened. Events may
 * refer to availability of GPS (for timing) or a reported ring buffer overrun.
 */
public class SystemEventBlock extends BinaryBlock implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each flag is a pair of masks over the first two content bytes, and all mask bits must be set
	 * in both. GPS, pulse and debug use hi mask 0, so only the low byte counts. The overrun flag
	 * uses lo mask 0, so only bit 0x01 of the first byte counts.
	 */
	private static enum EventFlag {
		
		GPS_ON				(0, 0x01),
		GPS_OFF				(0, 0x02),
		PULSE_ON			(0, 0x04),
		PULSE_OFF			(0, 0x08),
		DEBUG				(0, 0x40),
		RING_BUFFER_OVERRUN_ERROR(1, 0x00),
		
		;
		
		private final int hiMask;
		private final int loMask;
		
		EventFlag(int hiByte, int loByte) {
			this.hiMask = hiByte;
			this.loMask = loByte;
		}
		
		private boolean isSet(Byte hiByte, Byte loByte) {
			assert hiByte != null : "hiByte argument must not be null!";
			assert loByte != null : "loByte argument must not be null!";
			// A set 0x80 bit marks a block type flag rather than data, and either byte carrying it
			// raises IntegrityException.
			if ((hiByte & 0x80) != 0x80 && (loByte & 0x80) != 0x80) {
				// Masking with 0xFF undoes sign extension of the signed byte, so 0x9F stays 159
				// instead of -97.
				int hiStatus = 0xFF & hiByte;
				int loStatus = 0xFF & loByte;
				return ((hiStatus & this.hiMask) == this.hiMask)
							&& ((loStatus & this.loMask) == this.loMask); 
			} else {
				throw new IntegrityException("Cube block type flag detected "
						+ "where only data was expected!");
			}
		}
	}

	/**
	 * Constructs a new <em>empty</em> {@link SystemEventBlock} that has no data
	 * attached (yet).
	 */
	public SystemEventBlock() {
		super();
	}

	/**
	 * Constructor used to build a new {@link SystemEventBlock} object
	 * attaching the data content.
	 * 
	 * @param data
	 *            The data content of the block.
	 */
	public SystemEventBlock(int[] data) {
		super(data);
	}
	
	/**
	 * Writes the SystemEventBlock's flag (0xC0) followed by the data it
	 * contains to the specified output stream.
	 * 
	 * @param stream
	 *            The DataOutput to be used.
	 * @return Number of bytes that have been written to the stream.
	 * @throws IOException
	 *             If an I/O error occurs.
	 */
	public int write(DataOutput stream) throws IOException {
		// The 0xC0 type flag is what distinguishes this block from others in the cube stream.
		return write(stream, 0xC0);
	}
	
	@Override
	public String toString() {
		// Empty content means the block's data has not been read yet.
		if (this.content.isEmpty()) {
			return "--unread-system-event-block--";
		}
		StringBuilder hex = new StringBuilder();
		// Just in case we get an overflow event that is more than one byte
		// long, print the data in hexadecimal (to ensure transparency :-)
		for (int i = 0; i < this.content.size(); i++) {
			hex.append("0x").append(
					StringUtils.toHexString(this.content.get(i).byteValue()));
			if (i != (this.content.size() - 1)) {
				hex.append(' ');
			}
		}
		StringBuilder human = new StringBuilder();
		if (this.ringBufferOverrunIsOn()) {
			human.append("Ring buffer overrun");
			// The number of lost samples is estimated from the last two data
			// bytes (7 bits each).
			switch (this.content.size()) {
			case 4: {
				int ssh = ((this.content.get(2) & 0x7F) << 7)
						+ (this.content.get(3) & 0x7F);
				human.append(" (Approx. ").append(ssh).append(
						" samples missing!)");
				break;
			}
			case 3: {
				int ssh = ((this.content.get(1) & 0x7F) << 7)
						+ (this.content.get(2) & 0x7F);
				human.append(" (Approx. ").append(ssh).append(
						" samples missing!)");
				break;
			}
			}
		}
		if (this.gpsIsOn()) {
			if (human.length() == 0) {
				human.append("GPS on");
			} else {
				human.append(", GPS on");
			}
		}
		if (this.gpsIsOff()) {
			if (human.length() == 0) {
				human.append("GPS off");
			} else {
				human.append(", GPS off");
			}
		}
		if (this.pulseIsOn()) {
			if (human.length() == 0) {
				human.append("Pulse on");
			} else {
				human.append(", pulse on");
			}
		}
		if (this.pulseIsOff()) {
			if (human.length() == 0) {
				human.append("Pulse off");
			} else {
				human.append(", pulse off");
			}
		}
		if (this.debugIsOn()) {
			if (human.length() == 0) {
				human.append("Debug mark");
			} else {
				human.append(", debug mark");
			}
		}
		if (human.length() == 0) {
			human.append("--no-event-indicated--");
		}
		return "(" + hex + ")" + "  " + human;
	}

	/**
	 * Indicates that the GPS input is now available and working (exclusive).
	 * 
	 * @return <code>true</code> if the GPS input is available (exclusive).
	 */
	public boolean gpsIsOn() {
		boolean status = false;
		// Sizes 0 and 1 lack a second status byte. A 3-byte block holds the overrun count in bytes
		// 1 and 2, so byte 1 is not read as low status there.
		switch (this.content.size()) {
		case 0:
		case 1:
		case 3:
			break;
		default:
			status = EventFlag.GPS_ON.isSet(this.content.get(0),
											this.content.get(1));
		}
		return status;
	}

	/**
	 * Indicates that the GPS input is now not available (exclusive).
	 * 
	 * @return <code>true</code> if the GPS input is not available (exclusive).
	 */
	public boolean gpsIsOff() {
		boolean status = false;
		switch (this.content.size()) {
		case 0:
		case 1:
		case 3:
			break;
		default:
			status = EventFlag.GPS_OFF.isSet(this.content.get(0),
											this.content.get(1));
		}
		return status;
	}

	/**
	 * Indicates that the pulse input is now available and working (exclusive).
	 * 
	 * @return <code>true</code> if the pulse input is available (exclusive).
	 */
	public boolean pulseIsOn() {
		boolean status = false;
		switch (this.content.size()) {
		case 0:
		case 1:
		case 3:
			break;
		default:
			status = EventFlag.PULSE_ON.isSet(this.content.get(0),
											this.content.get(1));
		}
		return status;
	}

	/**
	 * Indicates that the pulse input is now not available (exclusive).
	 * 
	 * @return <code>true</code> if the pulse input is not available
	 *         (exclusive).
	 */
	public boolean pulseIsOff() {
		boolean status = false;
		switch (this.content.size()) {
		case 0:
		case 1:
		case 3:
			break;
		default:
			status = EventFlag.PULSE_OFF.isSet(this.content.get(0),
												this.content.get(1));
		}
		return status;
	}

	/**
	 * Indicates that there is a recorded debug mark.
	 * 
	 * @return <code>true</code> if there is a debug mark in file
	 */
	public boolean debugIsOn() {
		boolean status = false;
		switch (this.content.size()) {
		case 0:
		case 1:
		case 3:
			break;
		default:
			status = EventFlag.DEBUG.isSet(this.content.get(0),
										this.content.get(1));
		}
		return status;
	}

	/**
	 * Indicates that there where too many system events to be handled and that
	 * one or multiple samples for which a system event could not be written to
	 * file were therefore lost.
	 * 
	 * @return <code>true</code> if there where too many system events to be
	 *         handled.
	 */
	public boolean ringBufferOverrunIsOn() {
		boolean status = false;
		switch (this.content.size()) {
		case 0:
			break;
		case 1:
			// A single-byte block is checked with a low byte of 0, which fits the overrun flag's
			// lo mask of 0.
			status = EventFlag.RING_BUFFER_OVERRUN_ERROR.isSet(this.content.get(0),(byte) 0x00);
			break;
		default:
			// For 3-byte blocks the second byte is a count byte. With lo mask 0 it only goes
			// through the 0x80 integrity check.
			status = EventFlag.RING_BUFFER_OVERRUN_ERROR.isSet(this.content.get(0),this.content.get(1));
		}
		return status;
	}

	/**
	 * Informs about the number of samples that have been lost because of a ring
	 * buffer overrun.
	 * 
	 * @return number of samples; -1 if no ring buffer overrun has been noticed,
	 *         0 if a number of missing samples cannot be determined, -9 if the
	 *         block has an unexpected size
	 */
	public int numberOfMissingSamples() {
		// Returns -1 without overrun, 0 when no count is present (sizes 1 and 2), the count for
		// sizes 3 and 4, and -9 for 5 or more bytes.
		int value = -1;
		if (this.ringBufferOverrunIsOn()) {
			value = 0;
			switch (this.content.size()) {
			case 0:
			case 1:
			case 2:
				value = 0;
				break;
			case 4: {
				value = ((this.content.get(2) & 0x7F) << 7)
						+ (this.content.get(3) & 0x7F);
				break;
			}
			case 3: {
				value = ((this.content.get(1) & 0x7F) << 7)
						+ (this.content.get(2) & 0x7F);
				break;
			}
			default:
				value = -9;
			}
		}
		return value;
	}

}
