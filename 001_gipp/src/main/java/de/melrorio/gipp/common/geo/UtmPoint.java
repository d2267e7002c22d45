/*
 * A UTM position: easting and northing plus the zone number they belong to. Extending Point2D lets
 * easting and northing serve as x and y wherever a Point2D is accepted, with the zone carried
 * alongside; equals and hashCode compare all three.
 */
package de.melrorio.gipp.common.geo;

import java.awt.geom.Point2D;
import java.io.Serializable;

public class UtmPoint extends Point2D implements Serializable {

	private static final long serialVersionUID = 1L;

	private double easting;
	private double northing;
	private int zone;
	
	public UtmPoint() {
		this.easting = 0;
		this.northing = 0;
		zone = 0;
	}

	public UtmPoint(double x, double y, int zone) {
		
		this.easting = x;
		this.northing = y;
		this.zone = zone;
	}

	@Override
	public double getX() {
		return easting;
	}

	@Override
	public double getY() {
		return northing;
	}
	
	public int getZone() {
		return zone;
	}
	

	/**
	 * Leaves the zone unchanged; Point2D's inherited setLocation(Point2D) routes here, so copying
	 * from another point takes only its coordinates.
	 */
	@Override
	public void setLocation(double x, double y) {
		this.easting = x;
		this.northing = y;
	}
	
	public void setLocation(double x, double y, int zone) {
		this.easting = x;
		this.northing = y;
		this.zone = zone;
	}

	
	
	@Override
	public String toString() {
		return String.valueOf(zone) + " " + String.valueOf(easting) + ", " + String.valueOf(northing);
	}

	// java.lang.Double is qualified because Point2D.Double shadows it here
	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from Point2D's hash of getX and getY, then mixes in easting, northing and zone so
		// the zone affects the result.
		int result = super.hashCode();
		long temp;
		temp = java.lang.Double.doubleToLongBits(easting);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = java.lang.Double.doubleToLongBits(northing);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + zone;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class check, so a Point2D of another subclass with the same x and y is never
		// equal.
		if (getClass() != obj.getClass())
			return false;
		UtmPoint other = (UtmPoint) obj;
		if (java.lang.Double.doubleToLongBits(easting) != java.lang.Double.doubleToLongBits(other.easting))
			return false;
		if (java.lang.Double.doubleToLongBits(northing) != java.lang.Double.doubleToLongBits(other.northing))
			return false;
		if (zone != other.zone)
			return false;
		return true;
	}

}
