package de.melrorio.gipp.common.geo;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.Locale;

/**
 * UTM point.
 * <p>
 * <i>Universal transverse Mercator coordinate system (UTM)</i> is a grid-based
 * method of specifying locations on the surface of the Earth, using the <i>Transverse Mercator
 * projection</i>.
 * 
 */
public class UtmPoint extends Point2D implements Serializable {
	/** Serial magic cookie for this class */
	private static final long	serialVersionUID	= 2L;

	/** Locale used for human-readable output formatting of geo points */
	private static final Locale	OUTPUT_LOCALE		= Locale.ENGLISH;

	/** Easting coordinate value */
	private double				easting;
	/** Northing coordinate value */
	private double				northing;
	/** UTM zone of representation */
	private int					zone;

	/**
	 * A default point has zone 0.
	 */
	public UtmPoint() {
		super();
		this.easting = 0.0;
		this.northing = 0.0;
		this.zone = 0;
	}

	public UtmPoint( final double easting , final double northing , final int zone ) {
		super();
		this.easting = easting;
		this.northing = northing;
		this.zone = zone;
	}

	/**
	 * Point2D methods such as distance build on these accessors, so they measure in easting and
	 * northing and ignore the zone.
	 */
	public double getX() {
		return easting;
	}

	public double getY() {
		return northing;
	}

	public int getZone() {
		return zone;
	}

	/**
	 * This two-argument form is required by Point2D and keeps the current zone.
	 */
	public void setLocation( final double easting , final double northing ) {
		this.easting = easting;
		this.northing = northing;
	}


	public void setLocation( final double easting , final double northing , final int zone ) {
		this.easting = easting;
		this.northing = northing;
		this.zone = zone;
	}

	@Override
	public String toString() {
		// The zone comes first, then easting and northing, with a dot as decimal separator from
		// the English locale.
		return String.format( OUTPUT_LOCALE, "%d %+10.6f %+11.6f", zone, easting, northing );
	}

	// java.lang.Double is spelled out since Point2D.Double shadows it here
	@Override
	public int hashCode() {
		final int prime = 31;
		// Point2D.hashCode already mixes in getX and getY, so easting and northing count twice;
		// this stays consistent with equals.
		int result = super.hashCode();
		result = prime * result + java.lang.Double.hashCode(easting);
		result = prime * result + java.lang.Double.hashCode(northing);
		result = prime * result + zone;
		return result;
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
		UtmPoint other = (UtmPoint) obj;
		// Unlike Point2D.equals, this also compares the zone, so equal coordinates in different
		// zones are different points.
		return (zone == other.zone && java.lang.Double.doubleToLongBits( easting ) == java.lang.Double.doubleToLongBits( other.easting ) && java.lang.Double.doubleToLongBits( northing ) == java.lang.Double.doubleToLongBits( other.northing ));
	}
}
