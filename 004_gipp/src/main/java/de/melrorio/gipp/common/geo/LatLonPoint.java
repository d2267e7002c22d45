package de.melrorio.gipp.common.geo;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Geographic point given by latitude and longitude in degrees. The longitude
 * is wrapped into the range -180 to +180 degrees.
 */
public class LatLonPoint implements Serializable {
	/** Locale used for human-readable output formatting of geo points */
	private static final Locale OUTPUT_LOCALE = Locale.ENGLISH;

	/** Serial magic cookie for this class */
	private static final long serialVersionUID = 1L;

	/** Regular expression parser for longitude text fields */
	private static final Pattern LONGITUDE_PATTERN = Pattern.compile( "([+-]?\\d{1,3}[.,]?\\d*)\\s?([EeWw]?)" );
	/** Regular expression parser for latitude text fields */
	private static final Pattern LATITUDE_PATTERN = Pattern.compile( "([+-]?\\d{1,2}[.,]?\\d*)\\s?([NnSs]?)" );

	/**
	 * Constructs a geographic point from the textual representation of geo coordinates.
	 *
	 * @param latText
	 *            latitude text, optionally followed by N or S
	 * @param lonText
	 *            longitude text, optionally followed by E or W
	 * @return the parsed point, or <code>null</code> if the text could not be
	 *         parsed
	 */
	public static LatLonPoint parse(String latText, String lonText) {
		double lon, lat;

		if (latText == null || lonText == null)
			return null;

		// find() accepts the first matching part anywhere in the text, so surrounding words are
		// ignored. For example, "52,38 N" yields 52.38.
		Matcher latitude = LATITUDE_PATTERN.matcher(latText);
		Matcher longitude = LONGITUDE_PATTERN.matcher(lonText);

		if (!latitude.find())
			return null;
		if (!longitude.find())
			return null;

		try {
			// The patterns accept a comma as decimal separator as well
			lat = Double.parseDouble(latitude.group(1).replace(',', '.'));
			lon = Double.parseDouble(longitude.group(1).replace(',', '.'));

			// Both patterns always have two groups, and group 2 is empty when no hemisphere letter
			// was given, which leaves the sign alone. S or W negate the value, so "13.5W" becomes
			// -13.5.
			if (latitude.groupCount() == 2 && (latitude.group(2).startsWith("S") || latitude.group(2).startsWith("s")))
				lat *= -1;
			if (longitude.groupCount() == 2 && (longitude.group(2).startsWith("W") || longitude.group(2).startsWith("w")))
				lon *= -1;
		}
		catch (NumberFormatException e) {
			return null;
		}

		// A parsed latitude beyond +/-90 is not caught here; the constructor throws
		// GeographicException.
		return new LatLonPoint(lat, lon);
	}

	/** Latitude of this geographic point */
	private double latitude;
	/** Longitude of this geographic point */
	private double longitude;

	/**
	 * Creates a new geographic point at 0.0/0.0 degrees, which is located at
	 * the confluence of the equator and the PM
	 */
	public LatLonPoint() {
		setLocation( 0., 0. );
	}

	/** Creates a new geographic point with the specified coordinates */
	public LatLonPoint( final double latitude, final double longitude ) {
		setLocation( latitude, longitude );
	}

	/** Sets the location of this geographic point */
	public void setLocation( final double latitude, final double longitude ) {
		// Only latitude is range-checked; longitude is wrapped below instead.
		if(latitude > 90. || latitude < -90.) {
			throw new GeographicException("Latitude must be in range -90.0 to +90.0 degrees but was " + latitude);
		}
		
		this.latitude = latitude;
		this.longitude = longitude;
		
		// Wrap around at +/- 180°
		while(this.longitude > 180.) {
			this.longitude -= 360.;
		}

		while(this.longitude < -180.) {
			this.longitude += 360.;
		}
	}

	/** @return the latitude of this geographic point */
	public double getLatitude() {
		return latitude;
	}

	/** @return the longitude of this geographic point */
	public double getLongitude() {
		return longitude;
	}

	/** @return a human-readable textual representation of this geographic point */
	@Override
	public String toString() {
		// The English locale forces a dot as decimal separator. For example, 52.38/13.065 prints
		// as "+52.380000  +13.065000".
		return String.format( OUTPUT_LOCALE, "%+10.6f %+11.6f", latitude, longitude );
	}

	@Override
	public boolean equals( Object obj ) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		LatLonPoint other = (LatLonPoint) obj;
		// Comparing bits makes NaN equal to NaN and 0.0 different from -0.0, unlike ==. hashCode
		// uses the same bits, so the two stay consistent.
		if (Double.doubleToLongBits( latitude ) != Double.doubleToLongBits( other.latitude )) {
			return false;
		}
		if (Double.doubleToLongBits( longitude ) != Double.doubleToLongBits( other.longitude )) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		long bits = Double.doubleToLongBits( latitude );
		bits ^= Double.doubleToLongBits( longitude ) * 31;
		// Folds the upper and lower 32 bits of the combined value into the int result.
		return (((int) bits) ^ ((int) (bits >> 32)));
	}
}
