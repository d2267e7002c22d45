package de.melrorio.gipp.tool.tracetosection;

import de.melrorio.gipp.common.geo.LatLonPoint;
import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.common.time.TimeMoment;

import java.util.InputMismatchException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A receiver point as described by a single line of the trace to section project file. Receiver points are ordered
 * and identified by their channel number.
 */
public class ReceiverPoint implements Comparable<ReceiverPoint> {
	/**
	 * A compiled regular expression object that allows to find items in a column of the receiver point line.
	 */
	private static final Pattern COLUMN_PATTERN = Pattern.compile("(\\S+)");

	/**
	 * The user-defined name of the receiver point
	 */
	private final String name;

	/**
	 * The location in the SEGY file to be written where traces from the receiver point should be stored in.
	 */
	private final int channel;

	/**
	 * The geographic longitude/local x-axis
	 */
	private final double xCoordinate;

	/**
	 * The geographic latitude/local y-axis
	 */
	private final double yCoordinate;

	/**
	 * The vertical distance above sea level/local z-axis
	 */
	private final double zCoordinate;

	/**
	 * The device that was used to record the data of the receiver point
	 */
	private final String recorderName;

	/**
	 * A string identifying the channel of the recording device that was used to record the data of the receiver
	 * point
	 */
	private final String recorderChannel;

	/**
	 * The initial time value for that the recording unit or more precisely the channel with the receiver point
	 * data was active
	 */
	private final TimeMoment recorderStart;

	/**
	 * The final time value up to that the recording unit or more precisely the channel with the receiver point
	 * data was active
	 */
	private final TimeMoment recorderStop;

	/**
	 * Analyzes a line of the trace to section project file and returns an object holding based on the
	 * information found in that line. The line is expected to provide a description of one receiver point
	 * participating in the seismic experiment. In detail this means that it must begin with 'R' indicating the
	 * type of information and it has to include all other immutable properties known for a receiver points.
	 * 
	 * @param text
	 *            A single line of text from the trace to section project file that should contain a description
	 *            of a receiver point.
	 * 
	 * @return A new ReceiverPoint object holding all information provided by the given text line.
	 * 
	 * @throws InputMismatchException
	 *             If the method failed to detect the individual columns of the line. This exception could be fixed
	 *             by checking the line for missing characters, removing superfluous whitespace or using any other
	 *             kind of text editing.
	 * @throws IllegalArgumentException
	 *             If the end of recording time lies before the begin of recording time.
	 */
	public static ReceiverPoint parseProjectFileLine(String text) throws InputMismatchException,
			IllegalArgumentException {
		if (text == null)
			throw new InputMismatchException(
					"Receiver point description is missing. (Parser was called with 'null' argument.)");
		else if (text.length() == 0)
			throw new InputMismatchException(
					"Receiver point description is missing. (Parser was called with an empty line.)");

		// Each find() moves to the next run of non-whitespace characters, so columns may be
		// separated by any number of spaces or tabs and leading whitespace is skipped. The finds
		// below must stay in column order. Text after column #10 is never read.
		Matcher m = COLUMN_PATTERN.matcher(text);

		String receiverName; // The receiver point's name
		double receiverX;// The receiver point's x-coordinate
		double receiverY;// The receiver point's y-coordinate
		double receiverZ;// The receiver point's z-coordinate
		int receiverChannel; // The receiver point's channel number
		String loggerName; // The name of the recording unit that was used to record the data
		String loggerChannel; // A string to identify the channel on the recording unit that was used
		TimeMoment logerStart;// The initial time value of the data recorded for this receiver point
		TimeMoment loggerStop;// The final time value of the data recorded for this receiver point

		/*
		 * Column #1: Check if the receiver point description line was found. Rule: The first column must contain a
		 * single character 'R' indicating the line describes a receiver point.
		 */
		if (m.find()) {
			// The type marker is matched case-insensitively, so "r" is accepted as well as "R".
			if (!m.group().equalsIgnoreCase("R"))
				throw new InputMismatchException("Could not find the expected 'R' character "
						+ "in column #1 indicating that a \"receiver point\" line is parsed.");
		} else
			throw new InputMismatchException("Could not find the expected 'R' character (column #1).");

		/*
		 * Column #2: Find the receiver points name.
		 */
		if (m.find()) {
			receiverName = m.group();
		} else
			throw new InputMismatchException("Could not find a receiver point name (column #2).");

		/*
		 * Column #3: Find the receiver point's latitude/y-coordinate.
		 */
		if (m.find()) {
			try {
				// Column #3 holds y (latitude) and column #4 holds x (longitude). This is the
				// reverse of the x, y order of the constructor arguments.
				receiverY = Double.parseDouble(m.group());
			} catch (NumberFormatException e) {
				throw new InputMismatchException("Could not parse the latitude/y-coordinate in column #3. "
						+ "(A floating point number was expected but the column text is \"" + m.group() + "\".)");
			}
		} else
			throw new InputMismatchException("Could not find a receiver point latitude/y-coordinate (column #3).");

		/*
		 * Column #4: Find the receiver point's longitude/x-coordinate.
		 */
		if (m.find()) {
			try {
				receiverX = Double.parseDouble(m.group());
			} catch (NumberFormatException e) {
				throw new InputMismatchException("Could not parse the longitude/x-coordinate in column #4. "
						+ "(A floating point number was expected but the column text is \"" + m.group() + "\".)");
			}
		} else
			throw new InputMismatchException("Could not find a receiver point longitude/x-coordinate (column #4).");

		/*
		 * Column #5: Find the receiver point's elevation/z-coordinate.
		 */
		if (m.find()) {
			try {
				receiverZ = Double.parseDouble(m.group());
			} catch (NumberFormatException e) {
				throw new InputMismatchException("Could not parse the elevation/z-coordinate in column #5. "
						+ "(A floating point number was expected but the column text is \"" + m.group() + "\".)");
			}
		} else
			throw new InputMismatchException("Could not find a receiver point elevation/z-coordinate (column #5).");

		/*
		 * Column #6: Find the receiver point channel number.
		 */
		if (m.find()) {
			try {
				// The channel must be a whole number within int range. A value such as "12.0" is
				// rejected here.
				receiverChannel = Integer.parseInt(m.group());
			} catch (NumberFormatException e) {
				throw new InputMismatchException("Could not parse the channel number in column #6. "
						+ "(An integer number was expected but the column text is \"" + m.group() + "\".)");
			}
		} else
			throw new InputMismatchException("Could not find a channel number for the receiver point (column #6).");

		/*
		 * Column #7: Get the name of the recording unit that recorded the data of the receiver point, e.g. "GIPP01"
		 * for the first station.
		 */
		if (m.find()) {
			loggerName = m.group();
		} else
			throw new InputMismatchException("Could not find the name of the recording unit (column #7).");

		/*
		 * Column #8: Then the label of the channel on the recording unit that was used, e.g. "1" or "C"
		 */
		if (m.find()) {
			loggerChannel = m.group();
		} else
			throw new InputMismatchException("Could not find channel name used by the recording unit (column #8).");

		/*
		 * Column #9: Initial time value for the recorded data that will be written to the SEGY file, e.g.
		 * "20120926T064748"
		 */
		if (m.find()) {
			try {
				// The time format is whatever TimeMoment.parse accepts. Its TimeException message
				// is appended so the user sees why the column was rejected.
				logerStart = TimeMoment.parse(m.group());
			} catch (TimeException e) {
				throw new InputMismatchException("Could not parse the \"begin of recording\" time in column #9. "
						+ e.getMessage());
			}
		} else
			throw new InputMismatchException("Could not find a \"begin of recording\" time (column #9).");

		/*
		 * Column #10: Final time value for the recorded data that will be written to the SEGY file, e.g.
		 * "20120926T064748"
		 */
		if (m.find()) {
			try {
				loggerStop = TimeMoment.parse(m.group());
			} catch (TimeException e) {
				throw new InputMismatchException("Could not parse the \"end of recording\" time in column #10. "
						+ e.getMessage());
			}
		} else
			throw new InputMismatchException("Could not find a \"end of recording\" time (column #10).");

		// Only a stop strictly before the start is rejected. A stop equal to the start is
		// accepted, so a zero-length recording window passes.
		if (loggerStop.before(logerStart))
			throw new IllegalArgumentException("Impossible values! The recording of " + receiverName + " (channel "
					+ receiverChannel + " was started after it " + "was stopped.");

		// The coordinates are passed as x, y, z, not in the y, x, z order in which the columns
		// were read.
		return new ReceiverPoint(receiverName, receiverX, receiverY, receiverZ, receiverChannel, loggerName,
				loggerChannel, logerStart, loggerStop);
	}

	/**
	 * Creates an immutable object holding any information about a SEGY file trace that concerns a particular
	 * receiver point. This constructor should not be called by the user. Instead the
	 * {@link #parseProjectFileLine(String)} method has to be used to instantiate a receiver point.
	 * 
	 * @param name
	 *            The name of the receiver point
	 * @param xCoordinate
	 *            The longitude/local x-axis
	 * @param yCoordinate
	 *            The latitude/local y-axis
	 * @param zCoordinate
	 *            The distance above sea level/local z-axis
	 * @param channel
	 *            The location in the SEGY file to be written where traces from the receiver point should be stored
	 *            in.
	 * @param recorderName
	 *            The device that was used to record the data of the receiver point
	 * @param recorderChannel
	 *            The channel of the device that was used to record the data of the receiver point
	 * @param recorderStart
	 *            The initial time value of the recorded data
	 * @param recorderStop
	 *            The final time value of the recorded data
	 */
	protected ReceiverPoint(String name, double xCoordinate, double yCoordinate, double zCoordinate, int channel,
			String recorderName, String recorderChannel, TimeMoment recorderStart, TimeMoment recorderStop) {
		// No validation happens here. The start/stop order is only guaranteed for objects built by
		// parseProjectFileLine.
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "'" + name + "' (channel #" + channel + ", " + recorderName + ", " + recorderChannel + ")";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The hash is the channel alone, matching equals. Points with the same channel but
		// different names or recorders collide and compare equal.
		return channel;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass() rather than instanceof, so a subclass instance never equals a ReceiverPoint.
		if (getClass() != obj.getClass())
			return false;
		ReceiverPoint other = (ReceiverPoint) obj;
		// Identity is the channel number only. A set or map keeps just one receiver point per
		// channel.
		if (channel != other.channel)
			return false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(ReceiverPoint other) {
		if (other == null) {
			// Null is rejected explicitly, as the Comparable contract requires.
			throw new NullPointerException();
		}

		// The sign of the difference gives the order. For channels 3 and 7 the difference is -4,
		// so channel 3 sorts first. This ordering agrees with equals.
		long diff = ((long) this.channel - other.channel);

		if (diff > 0) {
			return 1;
		} else if (diff < 0) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Get the user-defined name of the receiver point.
	 * 
	 * @return The user-defined name of the receiver point.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the position of the receiver point. Keep in mind that the returned {@link LatLonPoint} object might
	 * not represent a geographic position but position within a local coordinate system.
	 * 
	 * @return The geographic (or any other uniformly scaled local coordinate) position of the receiver point.
	 */
	public LatLonPoint getPosition() {
		// LatLonPoint takes latitude first, so y is passed before x.
		return new LatLonPoint(this.yCoordinate, this.xCoordinate);
	}

	/**
	 * Get the elevation/z-coordinate of the receiver point
	 * 
	 * @return The z-coordinate of the receiver point.
	 */
	public double getElevation() {
		return zCoordinate;
	}

	/**
	 * Get the location in the SEGY file to be written where traces from the receiver point should be stored in.
	 * 
	 * @return The location of the receiver point within the final SEGY file.
	 */
	public int getSegyChannel() {
		return channel;
	}

	/**
	 * Get the unit that was used to record the data of the receiver point, e.g. "GIPP01" for the first station.
	 * 
	 * @return The unit that was used to record the data of the receiver point.
	 */
	public String getRecorderName() {
		return recorderName;
	}

	/**
	 * Get the channel number on the recorder, e.g. "1" or "C".
	 * 
	 * @return The channel number on the recorder.
	 */
	public String getRecorderChannel() {
		return recorderChannel;
	}

	/**
	 * Get the initial time value for which the recording unit or more precisely the channel with the receiver
	 * point data was active.
	 * 
	 * @return The initial time value for that the recording unit or more precisely the channel with the receiver
	 *         point data was active.
	 */
	public TimeMoment getRecorderStart() {
		return recorderStart;
	}

	/**
	 * Get the final time value for which the recording unit or more precisely the channel with the receiver point
	 * data was active. This time value is never earlier than the time value returned by {@link #getRecorderStart()}
	 * for objects created by {@link #parseProjectFileLine(String)}.
	 * 
	 * @return The final time value for that the recording unit or more precisely the channel with the receiver point
	 *         data was active.
	 */
	public TimeMoment getRecorderStop() {
		return recorderStop;
	}
}
