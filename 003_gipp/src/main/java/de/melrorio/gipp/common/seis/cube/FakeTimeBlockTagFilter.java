package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.time.TimeMoment;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Drops every recorded time tag and gives the first remaining tag a made-up time, so the index has
 * exactly one time tag.
 */
public class FakeTimeBlockTagFilter implements BlockTagFilter {

	/** The default base time used if the caller does not specify anything else, like 1/1/1970 00:00:00.000 UTC. */
	private static final TimeMoment DEFAULT_FAKE_START_TIME = TimeMoment.UNIX_EPOCH;

	/** Logger. */
	private static final Logger log =  Logger.getLogger(FakeTimeBlockTagFilter.class.getName());

	public FakeTimeBlockTagFilter() {
		this(DEFAULT_FAKE_START_TIME);
	}

	public FakeTimeBlockTagFilter(TimeMoment fakeTime) {
		if (fakeTime == null)
			throw new IllegalArgumentException("No new \"fake start time\" was given!");
		fakeStartTime = fakeTime;
	}

	private final TimeMoment fakeStartTime;

	@Override
	public List<BlockTag> process(List<BlockTag> inIndex) {
		// A null or empty index is rejected before any filtering.
		if (   (inIndex == null)
			|| (inIndex.size() == 0))
			throw new IllegalArgumentException("The input block list (\"trace index\") must not be empty!");

		// copy input index to new output list while eliminating time block tags
		List<BlockTag> outIndex = new ArrayList<BlockTag>(inIndex.size());
		int timeTagsRemoved = 0;
		// Non-time tags keep their order.
		for (BlockTag tag : inIndex) {
			if (tag instanceof TimeTag)
				timeTagsRemoved++;
			else
				outIndex.add(tag);
		}
		if (timeTagsRemoved > 0)
			log.info("Removed " + String.format("%8d", timeTagsRemoved) + " time tags.");
		else
			log.info("Found          0 (recorded) time tags.");

		// insert a time block tag for the first sample by "making up" a new time tag with time set to the new "fake start time"
		if (outIndex.size() < 2)
			throw new IllegalStateException(
				"Cube trace index incomplete! (Index contains " + (outIndex.size()) + " block tags. However,"
				+ " expected two or more tags.)");
		// The first remaining tag is replaced, not preceded, by a virtual time tag with its
		// number, file and offset, so the list length stays the same.
		BlockTag firstSample = outIndex.get(0);
		TimeTag newTimeTag = new VirtualTimeTag(
			firstSample.number(),
			firstSample.file(),
			firstSample.offset(),
			fakeStartTime);
		// The replaced block tag is no longer in the output index.
		outIndex.set(0, (BlockTag) newTimeTag);
		log.warning("Added          1 (made-up) time tag (set to " + fakeStartTime.toLogString() + ").");
		return outIndex;
	}

}
