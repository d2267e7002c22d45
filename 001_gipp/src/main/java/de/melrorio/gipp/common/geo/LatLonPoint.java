package de.melrorio.gipp.common.geo;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LatLonPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Parses a pair of strings (latitude and longitude string) and 
	 * returns a {@link LatLonPoint} object. Supports the hemisphere indication
	 * by a trailing letter (NnSs or EeWw) for lat/lon as well as applying plus 
	 * or minus sings. The minus sign implies the corresponding hemisphere. 
	 * Examples:
	 * <pre>
	 *    north latitude:     +20.000000    or     20.000000N
	 *    south latitude:     -20.000000    or     20.000000S
	 *     east longitude:      24.000000    or     24.000000E
	 *     west longitude:     -24.000000    or     24.000000W
	 * </pre>  
	 * @param lat - the latitude String
	 * @param lon - the longitude String
	 * @return null if one of the arguments is null or not a parsable string. Else
	 * a {@link LatLonPoint}.
	 */
	public static LatLonPoint parse(String lat, String lon){

		if (lat == null || lon == null) return null;
		Matcher latMat = LATITUDE_PATTERN.matcher(lat);
		Matcher lonMat = LONGITUDE_PATTERN.matcher(lon);
		// find() looks for a match anywhere in the string, so surrounding text is ignored, e.g.
		// "x20.5Ny" reads as 20.5 N.
		if (!latMat.find()) return null;
		if (!lonMat.find()) return null;

		try{
			double dLat, dLon;
			// The patterns accept a comma as decimal separator
			dLat = Double.valueOf(latMat.group(1).replace(',', '.'));
			dLon = Double.valueOf(lonMat.group(1).replace(',', '.'));

			// Hemisphere
			if (latMat.groupCount() == 2) 
				if (latMat.group(2).startsWith("S") || latMat.group(2).startsWith("s"))				
					dLat *= -1;
			if (lonMat.groupCount() == 2) 
				if (lonMat.group(2).startsWith("W") || lonMat.group(2).startsWith("w"))				
					dLon *= -1;

			return new LatLonPoint(dLat, dLon);
		} catch (NumberFormatException e){
			return null;
		}
	}

	/**
	 * Allows a comma or dot as decimal separator and one optional whitespace before the hemisphere
	 * letter.
	 */
	private static final Pattern LONGITUDE_PATTERN = Pattern.compile("([+-]?\\d{1,3}[\\.,]?\\d*)\\s?([EeWw]?)");
	private static final Pattern LATITUDE_PATTERN = Pattern.compile("([+-]?\\d{1,2}[\\.,]?\\d*)\\s?([NnSs]?)");

	/** Latitude in degrees */
	private double latitude;
	/** Longitude in degrees */
	private double longitude;

	/**
	 * Creates an empty instance (lat=0.0, lon=0.0)
	 */
	public LatLonPoint() {
		setLocation(0.0, 0.0);
	}

	/**
	 * Creates an instance with the specified latitude and longitude.
	 */
	public LatLonPoint(double latitude, double longitude) {
		setLocation(latitude, longitude);
	}

	/**
	 * Sets the position to the 
	 * specified value. The longitude is normalized to the range -180.0 to +180.0 degrees.
	 * 
	 * @param lat the latitude in degrees, must be in range -90.0 to +90.0.
	 * @param lon the longitude in degrees.
	 */
	public void setLocation(double lat, double lon) {

		// Latitude
		if (lat > 90.0 || lat < -90.0) 
			throw new GeographicException("Latitude must be in range -90.0 to +90.0 degrees but was " + Double.toString(lat));
		this.latitude = lat;

		// Longitude
		this.longitude = lon;
		while (this.longitude > 180.0)  this.longitude -= 360.0;
		while (this.longitude < -180.0) this.longitude += 360.0;
	}

	/**
	 * Latitude. The latitude coordinate of this instance (= y). 
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * Longitude. The longitude coordinate of this instance (= x). 
	 */
	public double getLongitude() {
		return longitude;
	}
	
	@Override
	public String toString() {
		return String.format("%+10.6f %+11.6f", latitude, longitude);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LatLonPoint other = (LatLonPoint) obj;
		// Compares bit patterns, so 0.0 and -0.0 differ and NaN equals NaN, matching hashCode.
		if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(other.latitude))
			return false;
		if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(other.longitude))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		long bits = java.lang.Double.doubleToLongBits(latitude);
		bits ^= java.lang.Double.doubleToLongBits(longitude) * 31;
		return (((int) bits) ^ ((int) (bits >> 32)));
	}

	
} // End LatLonPoint
