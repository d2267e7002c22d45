package de.melrorio.gipp.common.geo.projection;

import de.melrorio.gipp.common.geo.Ellipsoid;
import de.melrorio.gipp.common.geo.LatLonPoint;
import de.melrorio.gipp.common.geo.UtmPoint;

/**
 * Universal transverse Mercator projection of geographic points on a reference ellipsoid.
 * The zone is the 6 degree band of the longitude; points south of the equator get a false
 * northing of 10000 km.
 */
public class UniversalTransverseMercator {

	private static final double SCALE = 0.9996;
	private static final double FALSE_EASTING = 500000.0;
	private static final double FALSE_NORTHING_SOUTH = 10000000.0;

	private final Ellipsoid ellipsoid;

	public UniversalTransverseMercator(final Ellipsoid ellipsoid) {
		this.ellipsoid = ellipsoid;
	}

	/**
	 * Project a geographic point into its UTM zone.
	 * 
	 * @param point The point in degrees.
	 * @return The easting and northing in meters, and the zone.
	 */
	public UtmPoint project(final LatLonPoint point) {
		final int zone = Math.min(60, (int) Math.floor((point.getLongitude() + 180.0) / 6.0) + 1);
		final double centralMeridian = Math.toRadians(zone * 6 - 183);

		final double a = ellipsoid.getSemiMajor();
		final double e2 = ellipsoid.squaredEccentricity();
		final double e4 = e2 * e2;
		final double e6 = e4 * e2;
		final double ep2 = e2 / (1 - e2);

		final double phi = Math.toRadians(point.getLatitude());
		final double sin = Math.sin(phi);
		final double cos = Math.cos(phi);
		final double tan = Math.tan(phi);

		final double n = a / Math.sqrt(1 - e2 * sin * sin);
		final double t = tan * tan;
		final double c = ep2 * cos * cos;
		final double aa = cos * (Math.toRadians(point.getLongitude()) - centralMeridian);

		// meridian arc length from the equator
		final double m = a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
				- (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
				- (35 * e6 / 3072) * Math.sin(6 * phi));

		final double easting = FALSE_EASTING + SCALE * n * (aa
				+ (1 - t + c) * Math.pow(aa, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(aa, 5) / 120);
		double northing = SCALE * (m + n * tan * (aa * aa / 2
				+ (5 - t + 9 * c + 4 * c * c) * Math.pow(aa, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(aa, 6) / 720));
		if (point.getLatitude() < 0) northing += FALSE_NORTHING_SOUTH;

		return new UtmPoint(easting, northing, zone);
	}
}
