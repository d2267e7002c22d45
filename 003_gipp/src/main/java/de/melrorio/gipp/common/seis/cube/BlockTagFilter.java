package de.melrorio.gipp.common.seis.cube;

import java.util.List;

/**
 * Checks the time tags of a trace index and returns the index that is left after filtering.
 */
public interface BlockTagFilter {

	/**
	 * Filters the time tags of a trace index.
	 *
	 * @param index The trace index (sample and time tags in recording order).
	 * @return The filtered trace index.
	 */
	public List<BlockTag> process(List<BlockTag> index);

}
