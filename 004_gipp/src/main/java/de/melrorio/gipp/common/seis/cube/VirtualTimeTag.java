package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.time.TimeMoment;

import java.io.File;
import java.io.Serializable;

/**
 * A time tag that was not recorded but computed (e.g. extrapolated or made up) for a sample block.
 */
public class VirtualTimeTag extends BlockTag implements TimeTag, Serializable {
	private static final long serialVersionUID = 1L;
	/** The time computed for the tagged sample. */
	private final TimeMoment time;


	/**
	 * Creates a new VirtualTimeTag instance.
	 *
	 * @param number A running number to identify the tagged sample.
	 * @param file Reference to the file which contains the sample block.
	 * @param offset Offset of the sample block within the file.
	 * @param time The time assigned to the sample.
	 */
	public VirtualTimeTag(final long number, final File file, final long offset, final TimeMoment time) {
		super(number, file, offset);
		assert time != null;
		this.time = time;
	}


	public TimeMoment time() {
		return time;
	}
}
