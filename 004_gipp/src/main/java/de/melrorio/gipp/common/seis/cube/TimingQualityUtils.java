package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Container for timing quality control methods working on CUBE trace information.
 *
 */
public class TimingQualityUtils {

    /**
     * Minimum interval between time tags. The quality control implemented in this
     * utility class tries to remove all time tags which are closer together than
     * this threshold.
     */
    private static final TimeSpan SUPERFLUOUS_TIMETAG_DISTANCE = new TimeSpan.Builder().addMinutes(1).build();


    /** Log facility of this class. */
    private static final Logger log = Logger.getLogger(TimingQualityUtils.class.getName());



    /////////////////////////////////////////////////////////////////////////////
    ////  public static methods and constants                                ////
    /////////////////////////////////////////////////////////////////////////////

    /**
     * Available quality control algorithms for checking the recorded time information
     * inside CUBE data. Hint: When adding an item to this enum, also take care to
     * extend the calling method {@link TimingQualityUtils#qualityControl(TraceInfo, QualityControlAlgorithm)}.
     *
     */
    public static enum QualityControlAlgorithm {

        /** Remove all time tags that deviate too far from a locally approximated linear line. */
        LOCAL_LEAST_SQUARES,

        /** Remove all time tags that deviate too much from a predefined block duration in a reference block. */
        RULE_BASED,

        /** Skip the whole quality control of the time information. */
        NONE,

        /** Replace all time information by a fabricated fake time. */
        FAKE_TIME
    }



    /**
     * Performs quality control of the timing data found in the input file. Several
     * different algorithms can be chosen for this purpose. The block index of the
     * trace is replaced by the filtered one.
     *
     * @param traceInfo Representation of CUBE file content. The block index of the
     *     trace will be checked and updated according to the desired quality control
     *     procedure.
     * @param controlAlgorithm The algorithm used for quality control.
     *
     * @throws NullPointerException When <tt>traceInfo</tt> or <tt>controlAlgorithm</tt> is
     *     <tt>null</tt>.
     */
    public static void qualityControl(TraceInfo traceInfo, QualityControlAlgorithm controlAlgorithm) {

        if (traceInfo == null)
            throw new NullPointerException("Trace information is 'null'.");

        if (controlAlgorithm == null)
            throw new NullPointerException("Quality control algorithm is 'null'.");

        int tagCount = traceInfo.getTimeTagCount();

        // FAKE_TIME continues with zero tags because it builds its own tags. The other algorithms
        // return here and leave the index unchanged.
        if ((tagCount == 0) && (controlAlgorithm != QualityControlAlgorithm.FAKE_TIME)) {
            log.warning("Trace contains no valid time tags!");
            return;
        }
        log.info("Trace contains " + tagCount + " unchecked, raw data time tags.");
        // The table is only built when FINE is enabled, which avoids formatting a line for every
        // tag.
        if (log.isLoggable(Level.FINE))
            outputTimeTagTable(traceInfo.getIndex());



        /////////////////////////////////////////////////////////////////////////////
        ////  start quality control                                              ////
        /////////////////////////////////////////////////////////////////////////////

        switch(controlAlgorithm) {

            case LOCAL_LEAST_SQUARES:
                log.info("Starting \"local least squares\" quality control of the recorded time information.");

                // removes time tags deviating too far from a locally approximated linear fit

                LocalLeastSquaresBlockTagFilter llsFilter = new LocalLeastSquaresBlockTagFilter();
                // The filtered list is stored first. removeSuperfluousTimeTags then edits whatever
                // getIndex() returns in place, so this order makes it act on the filtered tags.
                traceInfo.setIndex(llsFilter.process(traceInfo.getIndex()));

                // The returned removal count is not used here. It is logged inside the helper.
                removeSuperfluousTimeTags(traceInfo.getIndex(), SUPERFLUOUS_TIMETAG_DISTANCE);

                break;

            case RULE_BASED:
                log.info("Starting \"rule based\" quality control of the recorded time information.");

                // removes time tags violating a set of simple rules

                RuleBasedBlockTagFilter ruleFilter = new RuleBasedBlockTagFilter();
                traceInfo.setIndex(ruleFilter.process(traceInfo.getIndex()));

                removeSuperfluousTimeTags(traceInfo.getIndex(), SUPERFLUOUS_TIMETAG_DISTANCE);

                break;

            case NONE:
                log.info("Skipping any quality control of the recorded time information.");
                break;

            case FAKE_TIME:
                log.warning("Replacing all time information by a new fabricated \"fake\" time!");

                // replaces all recorded time information by synthetic time tags

                FakeTimeBlockTagFilter fakeFilter = new FakeTimeBlockTagFilter();
                // FAKE_TIME intentionally skips removing close tags; only the two filtering
                // algorithms do that.
                traceInfo.setIndex(fakeFilter.process(traceInfo.getIndex()));

                break;

            // This is only reached if a constant is added to QualityControlAlgorithm without a
            // matching case.
            default:
                throw new UnsupportedOperationException("Oops! The timing quality control method '" +
                        controlAlgorithm + "' was not implemented yet! Pleas choose a different one.");
        }

        tagCount = traceInfo.getTimeTagCount();

        // A negative count cannot come from a list size. It is treated as a broken state and
        // thrown.
        if (tagCount >= 2)
            log.info("Finished quality control of the time information. " + tagCount + " time tags remain.");
        else if (tagCount == 1)
            log.info("Finished quality control of the time information. Only one time tag remains!");
        else if (tagCount == 0)
            log.warning("Finished quality control of the time information. Not a single time tag remains!");
        else
            throw new IllegalStateException("Impossible time tag count (" + tagCount + ") after quality control!");

        if (log.isLoggable(Level.FINE))
            outputTimeTagTable(traceInfo.getIndex());
    }



    /////////////////////////////////////////////////////////////////////////////
    ////  private static constants and helpers                               ////
    /////////////////////////////////////////////////////////////////////////////


    /**
     * Logs a table of all time tags available inside the given block index at level FINE.
     *
     * @param tagList Index containing the time tags to be logged.
     */
    private static void outputTimeTagTable(List<BlockTag> tagList) {

        assert tagList != null;

        log.fine("--- begin of time tag table ---");

        for (BlockTag tag : tagList) {

            if (tag instanceof TimeTag) {
                TimeMoment tagTime = ((TimeTag)tag).time();
                log.fine(String.format("%10d\t%04d-%02d-%02dT%02d:%02d:%02d.%09d", tag.number(), tagTime.getYear(),
                        tagTime.getMonth(), tagTime.getDay(), tagTime.getHour(), tagTime.getMinute(),
                        tagTime.getSecond(), tagTime.getNanoSecond()));
            }
        }
        log.fine("--- end of time tag table ---");
    }


    /**
     * Removes all time tags from a block tag list that are closer together than the time span specified.
     * The list is traversed backwards; the first time tag of the list is always kept.
     *
     * @param tagList List of block tags which will be altered by this method.
     * @param minimal Minimum time span allowed between any two remaining time tags.
     *
     * @return The number of tags removed from the block tag list.
     */
    private static int removeSuperfluousTimeTags(List<BlockTag> tagList, TimeSpan minimal) {

        // This counts time tags removed during the backward pass. Other block tags are never
        // removed.
        int removed = 0;

        // The first time tag is compared by identity and ends the backward walk, so it is always
        // kept.
        TimeTag firstTag = CubeUtils.getFirstTimeTag(tagList);

        // The iterator starts behind the last element so that the walk runs from the end of the
        // list to the front.
        ListIterator<BlockTag> iter = tagList.listIterator(tagList.size());

        TimeTag nextTag = CubeUtils.getPreviousTimeTag(iter);
        TimeTag prevTag = CubeUtils.getPreviousTimeTag(iter);

        // With fewer than two time tags there is no pair to compare, so nothing is removed.
        if ((prevTag == null) || (nextTag == null))
            return 0;
        final TimeTag lastTag = nextTag;

        // A null prevTag means no earlier time tag is left, which also ends the loop.
        while (prevTag == null ? false : (prevTag != firstTag)) {

            TimeSpan delta = TimeSpan.diff(prevTag.time(), nextTag.time());

            // The later tag stays fixed while earlier, too-close tags are dropped. With tags at 0,
            // 70, 100 and 150 s and a 60 s minimum, 100 is removed, 70 is kept, and 0 is the kept
            // first tag.
            if (delta.compareTo(minimal) < 0) {
                // This removes the element last returned by the iterator.
                iter.remove();
                removed++;
                prevTag = CubeUtils.getPreviousTimeTag(iter);
                continue;
            }

            nextTag = prevTag;
            prevTag = CubeUtils.getPreviousTimeTag(iter);
        }

        // The first tag is kept, so a later tag that lies too close to it is dropped instead,
        // unless it is the last time tag, which a short recording needs as its second one.
        // The iterator stands before the first tag, and nextTag is the time tag after it.
        if ((prevTag == firstTag) && (nextTag != lastTag) && (TimeSpan.diff(prevTag.time(), nextTag.time()).compareTo(minimal) < 0)) {
            CubeUtils.getNextTimeTag(iter);
            CubeUtils.getNextTimeTag(iter);
            iter.remove();
            removed++;
        }
        log.info("Removed " + String.format("%8d",  removed) + " superfluous time tags.");

        return removed;
    }
}
