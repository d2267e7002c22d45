package de.melrorio.gipp.common.geo;

/**
 * Reference ellipsoids of the Earth.
 *
 */
public enum Ellipsoid
{
	WGS84(6378137.000, 298.257223563, "WGS-84"),
	GRS80(6378137.000, 298.257222101, "GRS-80"),
	INTER1924(6378388.000, 297.000, "International 1924"),
	CLARKE1866(6378206.400, 294.9786982, "Clarke 1866");
	
	private final double _semiMajorAxis;
	private final double _inverseFlattening;
	private final String _description;

	
	/**
	 * Creates a new enumeration value.
	 * 
	 * @param semiMajor The equatorial radius of the ellipsoid.
	 * @param invF The inverse flattening: a/(a-b) ≅ 298.257223563
	 * @param name A human readable description.
	 */
	private Ellipsoid(double semiMajor, double invF, String name) 
	{
		_semiMajorAxis = semiMajor;
		_inverseFlattening = invF;
		_description = name;
	}
	
	/**
	 *  Returns the equatorial (semi-major) radius in meters.
	 */
	public double getSemiMajor()
	{
		return _semiMajorAxis;
	}

	/**
	 *  Returns the polar (semi-minor) radius in meters.
	 */
	public double getSemiMinor()
	{
		// Polar radius b = a(1 - f) with f = 1/invF; for WGS84, 6378137 * (1 - 1/298.257223563) ≈
		// 6356752.3 m.
		return _semiMajorAxis*(1-1/_inverseFlattening);
	}

	
	/**
	 * Returns the inverse flattening a/(a-b) ≅ 298.257223563.
	 */
	public double getInverseFlattening()
	{
		return _inverseFlattening;
	}
	
	
	/**
	 * Returns the square of the eccentricity.
	 */
	public double squaredEccentricity()
	{
		double minorAxis = getSemiMinor();
		// e² = (a² - b²)/a², which for WGS84 is about 0.00669438.
		return ((_semiMajorAxis*_semiMajorAxis-minorAxis*minorAxis)/(_semiMajorAxis*_semiMajorAxis));
	}

	
	@Override
	public String toString()
	{
		return _description;
	}

	/**
	 * Computes the geodesic distance between two points on this ellipsoid
	 * using Vincenty's iterative inverse formula.
	 * 
	 * @param point1 the first point
	 * @param point2 the second point
	 * @return the distance in meters
	 */
	public double distance(LatLonPoint point1, LatLonPoint point2)
	{
        // Transform degrees to rads
		double x1 = Math.toRadians(point1.getLongitude());
		double y1 = Math.toRadians(point1.getLatitude());
        double x2 = Math.toRadians(point2.getLongitude());
        double y2 = Math.toRadians(point2.getLatitude());

        final int MAX_ITERATIONS  = 100;
        final double EPS  = 0.5e-13;

        double F = 1/getInverseFlattening(); // f
        double R = 1 - F;
        // tan of the reduced latitude U = atan((1 - f) tan φ); near the poles cos(y) approaches
        // zero and this value grows very large.
        double tu1 = R * Math.sin(y1) / Math.cos(y1);
        double tu2 = R * Math.sin(y2) / Math.cos(y2);

        // cos U recovered from tan U as 1/sqrt(tan² + 1); sin U then follows as cos U * tan U.
        double cu1 = 1/Math.sqrt(tu1* tu1 + 1);
        double cu2 = 1/Math.sqrt(tu2* tu2 + 1);

        double su1 = (cu1 * tu1);
        double s = (cu1 * cu2);
        double baz = s* tu2 ;
        double faz = baz* tu1 ;
        // Longitude difference in radians; it seeds the iteration and is refined on each pass.
        double x = x2- x1;

        double sx, cx, sy, cy, y, SA, c2a, cz, e, c, d;
       
        int i = 0;
        for (i=0; i < MAX_ITERATIONS; ++i)
        {
           sx = Math.sin(x);
           cx = Math.cos(x);
           tu1 = cu2 *sx;
           tu2 = baz- su1 *cu2 *cx;
           sy = Math.hypot(tu1,tu2); // double sy = sin(d);  ~ sqrt(tul*tul + tu2*tu2)
           cy = s*cx + faz;
           y = Math.atan2(sy,cy);

           SA = s*sx/sy;
           c2a = 1 - SA*SA;
           cz = faz +faz ;
           // c2a is cos² of the geodesic azimuth at the equator and is 0 for equatorial lines; the
           // guard avoids dividing by it, leaving cz = 2*faz.
           if ( c2a > 0)
           {
              cz = -cz/c2a + cy;
           }

           e  = 2 * cz * cz - 1;
           c  = ((-3 * c2a + 4) * F + 4) * c2a * F / 16;
           d  = x;
           x  = ((e * cy * c + cz) * sy * c + y) * SA;
           x  = (1 - c) * x * F + x2 - x1;

           // Converged once the longitude term changes by at most 0.5e-13 rad between passes.
           if (Math.abs(d- x) <= EPS)
           {
              x = Math.sqrt((1/(R*R) - 1) * c2a + 1) + 1;
              x = (x-2)/x;
              c = 1 - x;
              c = (x*x/4 + 1)/c;
              d = (0.375*x*x - 1)*x;
              x = e*cy;
              s = 1 - 2*e;
              s = (((sy*sy*4 - 3)*s*cz*d/6 - x)*d/4+cz)*sy*d + y;
              
              // The series gives the distance in units of b, so it is scaled by b = a(1 - f).
              return s*c*R*this.getSemiMajor();
           }
        }
       
        // Distance calculation failed
        
        // Handle identical points and points that both lie on the equator
        final double LEPS = 1e-10;
        // Reached only when no pass converged. Identical points make sy zero and SA NaN, so the
        // convergence test can never pass.
        if (Math.abs(x1 - x2) <= LEPS && Math.abs(y1 - y2) <= LEPS)
        {
        	return 0;
        }
        else if(Math.abs(y1) <= LEPS && Math.abs(y2) <= LEPS)
        {
        	// Both points on the equator: the arc length is a * |Δλ| in radians.
        	return Math.abs(x1 - x2)*this.getSemiMajor();
        }
        
        throw new GeographicException("Distance calculation failed. Cannot calculate distance between (" + point1 + ") and (" + point2 + ").");
	}

}
