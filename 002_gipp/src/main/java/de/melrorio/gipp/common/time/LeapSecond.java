/*
 * Holds a fixed table of leap second events and looks up the GPS-UTC offset in effect at a GPS
 * time. The static block builds the shared table once, when the class loads, and getGpsUtcOffset
 * scans it. Times are compared as plain strings, so lookups are correct only while the input uses
 * the same yyyy-MM-ddTHH:mm:ss layout as the table.
 */
package de.melrorio.gipp.common.time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LeapSecond {
	/**
	 * Capacity 26 equals the number of entries added below; the list is kept newest first.
	 */
	private static List<LeapSecond> leapSecondEvents = new ArrayList<LeapSecond>(26);

	/**
	 * Cumulative GPS minus UTC seconds from gpsTimeString on, negative for events before 1980.
	 */
	final int offsetGpsUtc;
	final String utcTimeString;
	final String gpsTimeString;
	
	static {
		// Each add inserts at index 0, so the 2015 entry ends up first, which the newest-first
		// scan depends on.
		leapSecondEvents.add(0, new LeapSecond("1972-06-30T23:59:60", "1972-06-30T23:59:52", -8));
		leapSecondEvents.add(0, new LeapSecond("1972-12-31T23:59:60", "1972-12-31T23:59:53", -7));
		leapSecondEvents.add(0, new LeapSecond("1973-12-31T23:59:60", "1973-12-31T23:59:54", -6));
		leapSecondEvents.add(0, new LeapSecond("1974-12-31T23:59:60", "1974-12-31T23:59:55", -5));
		leapSecondEvents.add(0, new LeapSecond("1975-12-31T23:59:60", "1975-12-31T23:59:56", -4));
		leapSecondEvents.add(0, new LeapSecond("1976-12-31T23:59:60", "1976-12-31T23:59:57", -3));
		leapSecondEvents.add(0, new LeapSecond("1977-12-31T23:59:60", "1977-12-31T23:59:58", -2));
		leapSecondEvents.add(0, new LeapSecond("1978-12-31T23:59:60", "1978-12-31T23:59:59", -1));
		leapSecondEvents.add(0, new LeapSecond("1979-12-31T23:59:60", "1980-01-01T00:00:00",  0));
		leapSecondEvents.add(0, new LeapSecond("1981-06-30T23:59:60", "1981-07-01T00:00:01",  1));
		leapSecondEvents.add(0, new LeapSecond("1982-06-30T23:59:60", "1982-07-01T00:00:02",  2));
		leapSecondEvents.add(0, new LeapSecond("1983-06-30T23:59:60", "1983-07-01T00:00:03",  3));
		leapSecondEvents.add(0, new LeapSecond("1985-06-30T23:59:60", "1985-07-01T00:00:04",  4));
		leapSecondEvents.add(0, new LeapSecond("1987-12-31T23:59:60", "1988-01-01T00:00:05",  5));
		leapSecondEvents.add(0, new LeapSecond("1989-12-31T23:59:60", "1990-01-01T00:00:06",  6));
		leapSecondEvents.add(0, new LeapSecond("1990-12-31T23:59:60", "1991-01-01T00:00:07",  7));
		leapSecondEvents.add(0, new LeapSecond("1992-06-30T23:59:60", "1992-07-01T00:00:08",  8));
		leapSecondEvents.add(0, new LeapSecond("1993-06-30T23:59:60", "1993-07-01T00:00:09",  9));
		leapSecondEvents.add(0, new LeapSecond("1994-06-30T23:59:60", "1994-07-01T00:00:10", 10));
		leapSecondEvents.add(0, new LeapSecond("1995-12-31T23:59:60", "1996-01-01T00:00:11", 11));
		leapSecondEvents.add(0, new LeapSecond("1997-06-30T23:59:60", "1997-07-01T00:00:12", 12));
		leapSecondEvents.add(0, new LeapSecond("1998-12-31T23:59:60", "1999-01-01T00:00:13", 13));
		leapSecondEvents.add(0, new LeapSecond("2005-12-31T23:59:60", "2006-01-01T00:00:14", 14));
		leapSecondEvents.add(0, new LeapSecond("2008-12-31T23:59:60", "2009-01-01T00:00:15", 15));
		leapSecondEvents.add(0, new LeapSecond("2012-06-30T23:59:60", "2012-07-01T00:00:16", 16));
		leapSecondEvents.add(0, new LeapSecond("2015-06-30T23:59:60", "2015-07-01T00:00:17", 17));
	}

	/**
	 * Yields fixed values whatever description holds: offset 1, UTC 1972-06-30T23:59:60, GPS
	 * 1972-07-01T00:00:00.
	 */
	public LeapSecond(String description) {
		this.offsetGpsUtc = 1;
		this.utcTimeString = "1972-06-30T23:59:60";
		this.gpsTimeString = "1972-07-01T00:00:00";
	}
	
	/**
	 * Stores the strings as given, with no parsing; their layout decides how string comparison
	 * orders them.
	 */
	public LeapSecond(String utcInfo, String gpsInfo, int totalOffset) {
		utcTimeString = utcInfo;
		gpsTimeString = gpsInfo;
		this.offsetGpsUtc = totalOffset;
	}

	/** Returns the GPS-UTC offset of the latest leap second event at or before the given GPS time
	 * (negative for events before 1980), or 0 if the time precedes all known events. */
	public static int getGpsUtcOffset(String gpsTime) {
		// aktuelle Zahl der Schaltsekunden
		int currentLeapSeconds = 0;

		// events are stored newest first
		for (Iterator<LeapSecond> it = leapSecondEvents.iterator(); it.hasNext(); ) {
			// Example: for "2010-03-01T00:00:00" the 2015 and 2012 entries sort later, while
			// "2009-01-01T00:00:15" sorts earlier, so 15 is returned.
			LeapSecond leapSecond = it.next();
			// Uses >= so a time equal to an event's GPS string already gets that event's offset.
			if (gpsTime.compareTo(leapSecond.gpsTimeString) >= 0)
				return leapSecond.offsetGpsUtc;
		}

		// Reached only when gpsTime sorts before every event, such as any time before
		// 1972-06-30T23:59:52.
		return currentLeapSeconds;
	}
}
