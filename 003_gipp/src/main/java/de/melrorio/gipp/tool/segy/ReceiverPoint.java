package de.melrorio.gipp.tool.segy;

import de.melrorio.gipp.common.geo.LatLonPoint;
import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.common.time.TimeMoment;

import java.util.InputMismatchException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Immutable data structure to store information about a seismic receiver location. The data structure does 
 * not contain the recorded data itself but only meta data of the seismic sensor/instrument. 
 */
public class ReceiverPoint implements Comparable<ReceiverPoint> {

	/**
	 * A column is any run of non-space characters, so no value, including the two times, may
	 * contain a space.
	 */
	private static final Pattern COLUMN_PATTERN = Pattern.compile("(\\S+)");
	private final String name;
	private final int channel;
	private final double xCoordinate;
	private final double yCoordinate;
	private final double zCoordinate;
	private final String recorderName;
	private final String recorderChannel;
	private final TimeMoment recorderStart;
	private final TimeMoment recorderStop;
	
	/**
	 * Generates an instance of this data structure from the corresponding line in the seismic project file.
	 * 
	 * <p>The line content is expected to contain  a character indicating the line type (always 'R') and nine 
	 * other pieces of information about the receiver point following the character and separated by at least one 
	 * space character. (Spaces before the 'R' character as well as all characters after the last 
	 * item of the line will be ignored).</p>
	 * 
	 * <p>The coordinates and the elevation of the receiver point are expected to be specified as columns #3, #4 
	 * and #5. Columns are any sequences of non-space characters, regardless of the number of spaces between 
	 * them.</p> 
	 * 
	 * @param text	the line of text that shall be parsed
	 * @throws InputMismatchException if the line is <code>null</code>, empty or does not follow expectations
	 * @throws IllegalArgumentException if the start and stop time in the line are illegal (e.g. stop before start)
	 * @return the described receiver point
	 * @see ShotPoint
	 */
	public static ReceiverPoint parseProjectFileLine(final String text) throws InputMismatchException, IllegalArgumentException {
		if (text == null) {
			throw new InputMismatchException("Receiver point description is missing. (Parser was called with 'null' argument.)");
		} 
		if (text.length() == 0) {
			throw new InputMismatchException("Receiver point description is missing. (Parser was called with an empty line.)");
		}
		Matcher m = COLUMN_PATTERN.matcher(text);
		String receiverName; double receiverY; double receiverX; double receiverZ; int receiverChannel; 
		String loggerName; String loggerChannel; TimeMoment logerStart; TimeMoment loggerStop;
		// Each find() consumes the next column in order. The marker is matched case-insensitively,
		// so 'r' is accepted as well.
		if (m.find()) {
			if (!m.group().equalsIgnoreCase("R")) {
				throw new InputMismatchException("Could not find the expected 'R' character in column #1 "+
					"indicating that a \"receiver point\" line is parsed.");
			}
		} else {
			throw new InputMismatchException("Could not find the expected 'R' character (column #1).");
		}
		if (m.find()) {
			receiverName = m.group();
		} else {
			throw new InputMismatchException("Could not find a receiver point name (column #2).");
		}
		// Column 3 holds y/latitude and column 4 holds x/longitude, the reverse of the
		// constructor's argument order.
		if (m.find()) {
			try {
				receiverY = Double.parseDouble(m.group());
			} catch (NumberFormatException e) {
				throw new InputMismatchException("Could not parse the latitude/y-coordinate in column #3. "+
					"(A floating point number was expected but the column text is \"" + m.group()+"\".)");
			}
		} else {
			throw new InputMismatchException("Could not find a receiver point latitude/y-coordinate (column #3).");
		}
		if (m.find()) {
			try {
				receiverX = Double.parseDouble(m.group());
			} catch (NumberFormatException e) {
				throw new InputMismatchException("Could not parse the longitude/x-coordinate in column #4. "+
					"(A floating point number was expected but the column text is \"" + m.group()+"\".)");
			}
		} else {
			throw new InputMismatchException("Could not find a receiver point longitude/x-coordinate (column #4).");
		}
		if (m.find()) {
			try {
				receiverZ = Double.parseDouble(m.group());
			} catch (NumberFormatException e) {
				throw new InputMismatchException("Could not parse the elevation/z-coordinate in column #5. "+
					"(A floating point number was expected but the column text is \"" + m.group()+"\".)");
			}
		} else {
			throw new InputMismatchException("Could not find a receiver point elevation/z-coordinate (column #5).");
		}
		if (m.find()) {
			// Only a plain integer is accepted here; this becomes the SEG-Y channel that alone
			// decides equality and order.
			try {
				receiverChannel = Integer.parseInt(m.group());
			} catch (NumberFormatException e) {
				throw new InputMismatchException("Could not parse the channel number in column #6. "+
					"(An integer number was expected but the column text is \"" + m.group()+"\".)");
			}
		} else {
			throw new InputMismatchException("Could not find a channel number for the receiver point (column #6).");
		}
		if (m.find()) {
			loggerName = m.group();
		} else {
			throw new InputMismatchException("Could not find the name of the recording unit (column #7).");
		}
		if (m.find()) {
			loggerChannel = m.group();
		} else {
			throw new InputMismatchException("Could not find channel name used by the recording unit (column #8).");
		}
		if (m.find()) {
			try {
				logerStart = TimeMoment.parse(m.group());
			} catch (TimeException e) {
				throw new InputMismatchException("Could not parse the \"begin of recording\" time in column #9. "+e.getMessage());
			}
		} else {
			throw new InputMismatchException("Could not find a \"begin of recording\" time (column #9).");
		}
		// Nothing after column 10 is read, so trailing columns are ignored.
		if (m.find()) {
			try {
				loggerStop = TimeMoment.parse(m.group());
			} catch (TimeException e) {
				throw new InputMismatchException("Could not parse the \"end of recording\" time in column #10. "+e.getMessage());
			}
		} else {
			throw new InputMismatchException("Could not find a \"end of recording\" time (column #10).");
		}
		// Equal start and stop are allowed. Only a stop strictly before the start is rejected, and
		// with IllegalArgumentException rather than InputMismatchException.
		if (loggerStop.before(logerStart)) {
			throw new IllegalArgumentException("Impossible values! The recording of "+receiverName+
				" (channel "+receiverChannel+" was started after it was stopped.");
		}

		return new ReceiverPoint(receiverName, receiverX, receiverY, receiverZ, receiverChannel,
				loggerName, loggerChannel, logerStart, loggerStop);
	}

	/**
	 * No validation is done here; parseProjectFileLine() checks the values before calling.
	 */
	protected ReceiverPoint(final String name, final double xCoordinate, final double yCoordinate, final double zCoordinate, 
			final int channel, final String recorderName, final String recorderChannel, 
			final TimeMoment recorderStart, final TimeMoment recorderStop) {
		this.name = name;
		this.channel = channel;
		this.xCoordinate = xCoordinate;
		this.yCoordinate = yCoordinate;
		this.zCoordinate = zCoordinate;
		this.recorderName = recorderName;
		this.recorderChannel = recorderChannel;
		this.recorderStart = recorderStart;
		this.recorderStop = recorderStop;
	}

	/**
	 * @return table of the information contained in this data structure 
	 */
	public String toString() {
		return "'"+name+"' (channel #"+channel+", "+recorderName+", "+recorderChannel+")";
	}
	
	/**
	 * Identity rests solely on the channel number, so receivers with different names or positions
	 * but the same channel are equal. Returning the channel keeps hashCode consistent with equals.
	 */
	@Override
	public int hashCode() {
		return channel;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ReceiverPoint other = (ReceiverPoint) obj;
		if (channel != other.channel)
			return false;
		return true;
	}


  /**
  * Compares the specified {@link ReceiverPoint} (in increasing order). That means the receiver point
  * with the smaller channel number is smaller. 
  * @return 1, 0 or -1 depending on the relative position of the current and the specified receiver point in an 
  * ordered list or array. Entries with a smaller channel number than the specified entry will be ordered before 
  * the other entry.
  * @param	other	the object to be compared
  * @throws NullPointerException if other is <code>null</code>.
  */
  public int compareTo(ReceiverPoint other)
  {
  	if (other == null) throw new NullPointerException();
  	
  	// Only the sign of the difference is returned, giving -1, 0 or +1. For example, channels 3 and
  	// 7 give -1.
  	final long diff = this.channel - other.channel;
  	if (diff > 0) {
  		return +1;
  	} else if (diff < 0) {
  		return -1;
  	} else {
  		return 0;
  	}
  	
  }

	public String getName() {
		return name;
	}
	
	/**
	 * LatLonPoint is built latitude first, so y is passed before x.
	 */
	public LatLonPoint getPosition() {
		return new LatLonPoint(yCoordinate,xCoordinate);
	}
	
	public double getElevation() {
		return zCoordinate;
	}
	
	public int getSegyChannel() {
		return channel;
	}
	
	public String getRecorderName() {
		return recorderName;
	}
	
	public String getRecorderChannel() {
		return recorderChannel;
	}
	
	public TimeMoment getRecorderStart() {
		return recorderStart;
	}
	
	public TimeMoment getRecorderStop() {
		return recorderStop;
	}
	
}
