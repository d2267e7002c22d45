package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.time.TimeMoment;

/**
 * Links a FLUSH cycle count and a sample offset to a time moment.
 */
public interface TimeTag {

	/**
	 * Returns positive integer count of elapsed FLUSH cycles as assigned to
	 * this time tag.
	 * @return Number of elapsed FLUSH cycles for determining approximate time
	 * this TimeTag is issued for - not neccessarily a coherent signal.
	 */
	public long number();

	/**
	 * Returns time moment attached to time tag.
	 * @return Time of validity of this TimeTag.
	 */
	public TimeMoment time();

	/**
	 * Returns the cumulative offset in signal samples which elapsed until this
	 * time tag appeared.
	 * @return Elapsed sample count for reaching this position.
	 */
	public long offset();

}
