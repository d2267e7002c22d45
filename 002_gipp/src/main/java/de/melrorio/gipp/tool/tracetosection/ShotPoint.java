package de.melrorio.gipp.tool.tracetosection;

import de.melrorio.gipp.common.geo.LatLonPoint;
import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.common.time.TimeMoment;

import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A shot point as described by a single line of the trace to section project file. Shot points are ordered and
 * identified by their FFID.
 */
public class ShotPoint implements Comparable<ShotPoint> {
	/**
	 * A compiled regular expression object that allows to find items in a column of the shot point line.
	 */
	private static final Pattern COLUMN_PATTERN = Pattern.compile("(\\S+)");

	/**
	 * The user-defined name of the shot point
	 */
	private final String name;

	/**
	 * The field file identification reference that identifies the shot or energy source that was responsible for the
	 * data stored in the trace.
	 */
	private final int ffid;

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
	 * The timestamp of the energy source trigger signal
	 */
	private final TimeMoment trigger;

	/**
	 * The optional values found at the end of the shot point line, in the order of their columns.
	 */
	private final List<Float> optional;

	/**
	 * Analyzes a line of the trace to section project file and returns an object holding based on the information
	 * found in that line. The line is expected to provide a description of one shot point participating in the
	 * seismic experiment. In detail this means that it must begin with 'S' indicating the type of information and it
	 * has to include all other immutable properties known for a shot point, optionally followed by floating point
	 * values.
	 * 
	 * @param text
	 *            A single line of text from the trace to section project file that should contain a description of
	 *            a shot point.
	 * 
	 * @return A new ShotPoint object holding all information provided by the given text line.
	 * 
	 * @throws InputMismatchException
	 *             If the method failed to detect the individual columns of the line. This exception could be fixed by
	 *             checking the line for missing characters, removing superfluous whitespace or using any other kind of
	 *             text editing.
	 */
	public static ShotPoint parseProjectFileLine(String text) throws InputMismatchException {
		// These defaults are never used. Every column below either assigns its variable or throws.
		String shotName = null; // The shot point's name
		double shotX = 0.0;// The shot point's x-coordinate
		double shotY = 0.0;// The shot point's y-coordinate
		double shotZ = 0.0;// The shot point's z-coordinate
		int shotFFID = 0; // The shot point's FFID
		TimeMoment shotTime = null;// The trigger time value of the shot
		List<Float> shotOptional = new ArrayList<Float>(); // Optional values at the end of the line

		if (text == null)
			throw new InputMismatchException(
					"Shot point description is missing. (Parser was called with 'null' argument.)");
		else if (text.length() == 0)
			throw new InputMismatchException(
					"Shot point description is missing. (Parser was called with an empty line.)");

		// Each find() moves to the next run of non-whitespace characters, so columns may be
		// separated by any amount of whitespace. The finds below must stay in column order.
		Matcher m = COLUMN_PATTERN.matcher(text);

		/*
		 * Column #1: Check if the shot point description line was found. Rule: The first column must contain a
		 * single character 'S' indicating the line describes a shot point.
		 */
		if (m.find()) {
			// The type marker is matched case-insensitively, so "s" is accepted as well as "S".
			if (!m.group().equalsIgnoreCase("S"))
				throw new InputMismatchException("Could not find the expected 'S' character "
						+ "in column #1 indicating that a \"source point\" line is parsed.");
		} else
			throw new InputMismatchException("Could not find the expected 'S' character (column #1).");

		/*
		 * Column #2: Find the shot point's name.
		 */
		if (m.find()) {
			shotName = m.group();
		} else
			throw new InputMismatchException("Could not find a shot point name (column #2).");

		/*
		 * Column #3: Find the shot point's latitude/y-coordinate.
		 */
		if (m.find()) {
			try {
				// Column #3 holds y (latitude) and column #4 holds x (longitude), the reverse of
				// the constructor's x, y argument order.
				shotY = Double.parseDouble(m.group());
			} catch (NumberFormatException e) {
				throw new InputMismatchException("Could not parse the latitude/y-coordinate in column #3. "
						+ "(A floating point number was expected but the column text is \"" + m.group() + "\".)");
			}
		} else
			throw new InputMismatchException("Could not find a shot point latitude/y-coordinate (column #3).");

		/*
		 * Column #4: Find the shot point's longitude/x-coordinate.
		 */
		if (m.find()) {
			try {
				shotX = Double.parseDouble(m.group());
			} catch (NumberFormatException e) {
				throw new InputMismatchException("Could not parse the longitude/x-coordinate in column #4. "
						+ "(A floating point number was expected but the column text is \"" + m.group() + "\".)");
			}
		} else
			throw new InputMismatchException("Could not find a shot point longitude/x-coordinate (column #4).");

		/*
		 * Column #5: Find the shot point's elevation/z-coordinate.
		 */
		if (m.find()) {
			try {
				shotZ = Double.parseDouble(m.group());
			} catch (NumberFormatException e) {
				throw new InputMismatchException("Could not parse the elevation/z-coordinate in column #5. "
						+ "(A floating point number was expected but the column text is \"" + m.group() + "\".)");
			}
		} else
			throw new InputMismatchException("Could not find a shot point elevation/z-coordinate (column #5).");

		/*
		 * Column #6: Get the shot points FFID.
		 */
		if (m.find()) {
			try {
				// The FFID must be a whole number within int range. Unlike a receiver line, no
				// time window or second timestamp follows.
				shotFFID = Integer.parseInt(m.group());
			} catch (NumberFormatException e) {
				throw new InputMismatchException("Could not parse the FFID in column #6. "
						+ "(An integer number was expected but the column text is \"" + m.group() + "\".)");
			}
		} else
			throw new InputMismatchException("Could not find a FFID for the shot point (column #6).");

		/*
		 * Column #7: Trigger time value, e.g. "20120926T064748"
		 */
		if (m.find()) {
			try {
				// The time format is whatever TimeMoment.parse accepts. Its TimeException message
				// is appended to explain the failure.
				shotTime = TimeMoment.parse(m.group());
			} catch (TimeException e) {
				throw new InputMismatchException("Could not parse the trigger time of the shot in column #7. "
						+ e.getMessage());
			}
		} else {
			throw new InputMismatchException("Could not find a trigger time for the shot (column #7).");
		}

		/*
		 * Column #8 and following: Optional floating point values at the end of the line.
		 */
		while (m.find()) {
			try {
				// Float.parseFloat also accepts forms such as "1e3", "NaN" and "Infinity". The
				// values are kept in float precision, unlike the double coordinates.
				shotOptional.add(Float.parseFloat(m.group()));
			} catch (NumberFormatException e) {
				throw new InputMismatchException("Could not parse one of the optional columns at the end of the line. "
						+ "The problematic text is \"" + m.group() + "\". "
						+ "(A floating point number was expected!)");
			}
		}

		// The coordinates are passed as x, y, z, not in the y, x, z column order. The constructor
		// keeps this list object itself, and getOptionalValues returns the same instance.
		return new ShotPoint(shotName, shotX, shotY, shotZ, shotFFID, shotTime, shotOptional);
	}

	/**
	 * Creates an immutable object holding any information that concerns a particular shot point. This constructor
	 * should not be called by the user. Instead the {@link #parseProjectFileLine(String)} method has to be used to
	 * instantiate a shot point.
	 * 
	 * @param name
	 *            The name of the shot point
	 * @param xCoordinate
	 *            The longitude/local x-axis
	 * @param yCoordinate
	 *            The latitude/local y-axis
	 * @param zCoordinate
	 *            The distance above sea level/local z-axis
	 * @param ffid
	 *            The field file identification reference of the shot
	 * @param trigger
	 *            The timestamp of the energy source trigger signal
	 * @param optional
	 *            The optional values of the shot point
	 */
	protected ShotPoint(String name, double xCoordinate, double yCoordinate, double zCoordinate, int ffid,
			TimeMoment trigger, List<Float> optional) {
		this.name = name;
		this.ffid = ffid;
		this.xCoordinate = xCoordinate;
		this.yCoordinate = yCoordinate;
		this.zCoordinate = zCoordinate;
		this.trigger = trigger;
		// The list reference is stored as given, so later changes to the caller's list show up in
		// this object.
		this.optional = optional;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder optValues = new StringBuilder();
		optValues.append('[');
		// The values are printed in column order. For example, optional values 1.5 and 2 print as
		// "[1.5, 2.0]", and an empty list prints as "[]".
		if (optional.size() > 0) {
			optValues.append(optional.get(0));
			for (int i = 1; i < optional.size(); ++i)
				optValues.append(", ").append(optional.get(i));
		}
		optValues.append(']');
		return "'" + name + "' (ffid #" + ffid + ", " + trigger.toDateTimeString() + ", " + optValues + ")";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The hash is the FFID alone, matching equals. Shot points with the same FFID collide and
		// compare equal.
		return ffid;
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
		// getClass() rather than instanceof, so a subclass instance never equals a ShotPoint.
		if (getClass() != obj.getClass())
			return false;
		ShotPoint other = (ShotPoint) obj;
		// Identity is the FFID only. Name, position, trigger time and optional values are ignored,
		// so a set keeps one shot per FFID.
		if (ffid != other.ffid)
			return false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(ShotPoint other) {
		if (other == null) {
			// Null is rejected explicitly, as the Comparable contract requires.
			throw new NullPointerException();
		}

		// The sign of the difference gives the order. For FFIDs 10 and 4 the difference is 6, so
		// FFID 4 sorts first. This ordering agrees with equals.
		long diff = ((long) this.ffid - other.ffid);

		if (diff > 0) {
			return 1;
		} else if (diff < 0) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Get the user-defined name of the shot point.
	 * 
	 * @return The user-defined name of the shot point.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the position of the shot point. Keep in mind that the returned {@link LatLonPoint} object might not
	 * represent a geographic position but position within a local coordinate system.
	 * 
	 * @return The geographic (or any other uniformly scaled local coordinate) position of the shot point.
	 */
	public LatLonPoint getPosition() {
		// LatLonPoint takes latitude first, so y is passed before x.
		return new LatLonPoint(this.yCoordinate, this.xCoordinate);
	}

	/**
	 * Get the elevation/z-coordinate of the shot point
	 * 
	 * @return The z-coordinate of the shot point.
	 */
	public double getElevation() {
		return zCoordinate;
	}

	/**
	 * Get the shot point file identification reference.
	 * 
	 * @return The shot point's file identification reference.
	 */
	public int getFfid() {
		return ffid;
	}

	/**
	 * Get the timestamp of the energy source trigger signal.
	 * 
	 * @return The timestamp of the energy source trigger signal.
	 */
	public TimeMoment getTriggerTime() {
		return trigger;
	}

	/**
	 * The optional values given at the end of the shot point line.
	 * 
	 * @return The list of optional float values.
	 */
	public List<Float> getOptionalValues() {
		// This returns the stored list itself, in column order, not a copy.
		return optional;
	}
}
