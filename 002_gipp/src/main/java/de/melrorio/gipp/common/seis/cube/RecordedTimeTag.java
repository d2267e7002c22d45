/*
 * Attaches an absolute UTC time to a sample position in a Cube file. The time is built from the
 * GPS time in a TAIP block, the PPS delay of a delay block and the recorder's filter delay.
 * Instances come only from newTag, which checks its inputs and returns null instead of throwing.
 * time() computes the moment lazily and caches it, while position and up-to-date state are read
 * directly from the TAIP block. Equality combines the base tag with the two delays and the TAIP
 * block, never the cached time.
 */
package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.geo.LatLonPoint;
import de.melrorio.gipp.common.time.LeapSecond;
import de.melrorio.gipp.common.time.TimeException;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.io.File;
import java.io.Serializable;

public class RecordedTimeTag extends BlockTag implements TimeTag, Serializable {
	private static final long serialVersionUID = 1L;
	
	private static final TimeMoment FIRST_VALID_TIME = new TimeMoment.Builder().date(2008, 1, 1).build();
	/**
	 * The upper bound is 1000 days after the clock reading taken when the class is loaded, so it
	 * differs from run to run.
	 */
	private static final TimeMoment LAST_VALID_TIME = TimeSpan.add(TimeMoment.now(), new TimeSpan.Builder().addDays(1000L).build());
	
	public static RecordedTimeTag newTag(
			long sampleIndex, File cubeFile, long fileOffset,
			TaipBlock taipBlock, DelayBlock delayBlock, TimeSpan filterDelay ) {
		// A negative index or offset, or any missing block or delay, yields null, so callers must
		// check the result.
		if (fileOffset < 0 || sampleIndex < 0
				|| taipBlock == null || delayBlock == null || filterDelay == null) {
			return null;
		}
		
		return new RecordedTimeTag(
				sampleIndex, cubeFile, fileOffset,
				taipBlock, delayBlock.getPPS(), filterDelay );
	}
	
	private final TaipBlock taipBlock;
	private final TimeSpan sampleDelay, filterDelay;
	
	/**
	 * Not serialized. Null means the time has not been computed yet or the last attempt failed.
	 */
	private transient TimeMoment cachedTime;
	
	private RecordedTimeTag(
			long number, File file, long offset,
			TaipBlock taipInfo, TimeSpan ppsDelay, TimeSpan filterDelay ) {
		super(number, file, offset);
		
		assert taipInfo != null;
		assert ppsDelay != null;
		assert filterDelay != null;
		
		this.taipBlock = taipInfo;
		this.sampleDelay = ppsDelay;
		this.filterDelay = filterDelay;
	}
	
	public String toString() {
		return (new StringBuilder())
			.append( super.toString() )
			.append(" at ")
			.append( time() )
			.toString();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((sampleDelay == null) ? 0 : sampleDelay.hashCode());
		result = prime * result
				+ ((filterDelay == null) ? 0 : filterDelay.hashCode());
		result = prime * result
				+ ((taipBlock == null) ? 0 : taipBlock.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The base-class comparison of index, file and offset is checked before the type test.
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof RecordedTimeTag))
			return false;
		RecordedTimeTag other = (RecordedTimeTag) obj;
		if (sampleDelay == null) {
			if (other.sampleDelay != null)
				return false;
		} else if (!sampleDelay.equals(other.sampleDelay))
			return false;
		if (filterDelay == null) {
			if (other.filterDelay != null)
				return false;
		} else if (!filterDelay.equals(other.filterDelay))
			return false;
		if (taipBlock == null) {
			if (other.taipBlock != null)
				return false;
		} else if (!taipBlock.equals(other.taipBlock))
			return false;
		return true;
	}

	/**
	 * Converts GPS time to UTC by subtracting the leap-second offset, then adds the PPS delay and
	 * removes the filter delay. For example, 12:00:18 with an offset of 18, a PPS delay of 0.002 s
	 * and a filter delay of 0.4 s gives 11:59:59.602. On TimeException the stack trace is printed
	 * and null is returned; the cache stays empty, so the next call tries again.
	 */
	public TimeMoment time() {
		if (cachedTime == null) {
			try {
				TimeMoment gpsTime = TimeMoment.parse(taipBlock.getGpsDateTimeInfo());
				int offset = LeapSecond.getGpsUtcOffset(taipBlock.getGpsDateTimeInfo());
				TimeMoment utcTime = TimeSpan.subtract(gpsTime, TimeSpan.SECOND.multiply(offset));
				cachedTime = TimeSpan.subtract(TimeSpan.add(utcTime, sampleDelay), filterDelay);
			} catch (TimeException e) {
				e.printStackTrace();
			}
		}
		return cachedTime;
	}
	
	public boolean isUpToDate() {
		return taipBlock.isUpToDate();
	}
	
	public LatLonPoint position() {
		return taipBlock.getPosition();
	}
	
	public TimeSpan delay() {
		return sampleDelay;
	}

}
