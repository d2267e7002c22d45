package de.melrorio.gipp.tool.miniseed;

import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.seis.miniseed.MiniseedTraceWriter;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

/**
 * Hold a request Description and controller.
 * 
 * <p>The request description includes the cropping mode, start and stop moments
 * and timespan length (duration) - whatever is suitable for a particular mode.
 * The controller holds the current output file to write the selected miniseed
 * records to.</p>
 *
 */
public class Request {

	// request descriptors
	private final CroppingMode mode;
	/**
	 * Each factory sets only the fields its mode uses and leaves the others null. Callers must
	 * read the ones matching getCropMode.
	 */
	private final TimeMoment start;
	private final TimeMoment stop;
	private final TimeSpan length;
	
	// request executer
	private MiniseedTraceWriter writer;
	
	
	/**
	 * A factory method to create a start--stop request.
	 * 
	 * @param start - The TimeMoment for the start of the time window.
	 * @param stop - The TimeMoment for the end of the time window.
	 * @return A new <code>Request</code> with <code>CroppingMode.START_STOP</code>.
	 */
	public static Request newStartStopRequest(TimeMoment start, TimeMoment stop) {
		return new Request(CroppingMode.START_STOP, start, stop, null);
	}
	
	/**
	 * A factory method to create a start--length request.
	 * 
	 * The method returns a start--length <code>Request</code>.
	 * 
	 * @param start - The TimeMoment for the start of the time window.
	 * @param length - The TimeSpan (duration) for the length of the time window.
	 * @return A new <code>Request</code> with <code>CroppingMode.START_LENGTH</code>.
	 */
	public static Request newStartLengthRequest(TimeMoment start, TimeSpan length) {
		return new Request(CroppingMode.START_LENGTH, start, null, length);
	}
	
	/**
	 * A factory method to create a length--stop request.
	 * 
	 * The method returns a length--stop <code>Request</code>.
	 * 
	 * @param length - The TimeSpan (duration) for the length of the time window.
	 * @param stop - The TimeMoment for the end of the time window.
	 * @return A new <code>Request</code> with <code>CroppingMode.LENGTH_STOP</code>.
	 */
	public static Request newLengthStopRequest(TimeSpan length, TimeMoment stop) {
		return new Request(CroppingMode.LENGTH_STOP, null, stop, length);
	}
	
	/**
	 * A factory method to create a full data request.
	 * 
	 * @return A new <code>Request</code> with <code>CroppingMode.NONE</code>.
	 */
	public static Request newFullDataRequest() {
		return new Request(CroppingMode.NONE, null, null, null);
	}
	
	
	/**
	 * Private so that a mode can only be paired with its matching fields through the factory
	 * methods.
	 */
	private Request(CroppingMode mode, TimeMoment start, TimeMoment stop, TimeSpan length) {
		assert mode != null : "Undefined cropping 'mode'!";
		
		this.mode = mode;
		this.start = start;
		this.stop = stop;
		this.length = length;
		
		// No writer exists until one is set, so getWriter may return null.
		this.writer = null;
	}
	
	
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		// The output shows only the fields of the current mode, which avoids printing the unused
		// null ones.
		switch (this.mode) {
		case NONE:
			text.append("all data");
			break;
		case START_STOP:
			text.append("from ").append(this.start).append(" to ").append(this.stop);
			break;
		case START_LENGTH:
			text.append(this.length).append(" beginning at ").append(this.start);
			break;
		case LENGTH_STOP:
			text.append(this.length).append(" ending at ").append(this.stop);
			break;
		default:
			text.append("UNKNOWN CROPPING MODE");
			break;
		}
		
		return text.toString();
	}
	
	public CroppingMode getCropMode() {
		return this.mode;
	}
	
	public TimeMoment getStart() {
		return this.start;
	}
	
	public TimeMoment getStop() {
		return this.stop;
	}
	
	public TimeSpan getLength() {
		return this.length;
	}
	
	public MiniseedTraceWriter getWriter() {
		return this.writer;
	}
	
	public void setWriter(MiniseedTraceWriter writer) {
		this.writer = writer;
	}
	
	/**
	 * Safe to call repeatedly. The writer is cleared after closing, so a second call returns at
	 * once.
	 */
	public void closeWriter() {
		if (this.writer == null) return;
		FileUtils.flushClose(this.writer);
		this.writer = null;
	}

}
