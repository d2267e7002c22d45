/*
 * Projects two points with the WGS84 ellipsoid, one north and one south of the equator, and checks
 * each zone, and each easting and northing to within half a metre.
 */
package de.melrorio.gipp.common.geo.projection;

import static org.junit.Assert.assertEquals;

import de.melrorio.gipp.common.geo.Ellipsoid;
import de.melrorio.gipp.common.geo.LatLonPoint;
import de.melrorio.gipp.common.geo.UtmPoint;

import org.junit.Test;

public class UniversalTransverseMercatorTest {

    @Test
    public void projectsIntoTheZoneOfTheLongitude() {
        UniversalTransverseMercator utm = new UniversalTransverseMercator(Ellipsoid.WGS84);
        UtmPoint north = utm.project(new LatLonPoint(52.38, 13.06));
        // Zone is floor((longitude + 180) / 6) + 1: (13.06 + 180) / 6 = 32.18 gives 33, and (-70.5
        // + 180) / 6 = 18.25 gives 19.
        assertEquals(33, north.getZone());
        assertEquals(367954.99, north.getX(), 0.5);
        assertEquals(5805075.23, north.getY(), 0.5);
        // south of the equator the northing is counted from 10000 km
        UtmPoint south = utm.project(new LatLonPoint(-33.4, -70.5));
        assertEquals(19, south.getZone());
        assertEquals(360505.62, south.getX(), 0.5);
        assertEquals(6303362.29, south.getY(), 0.5);
    }
}
