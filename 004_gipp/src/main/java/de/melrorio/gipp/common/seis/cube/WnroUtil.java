package de.melrorio.gipp.common.seis.cube;

import de.melrorio.gipp.common.time.ExpiredLeapSecondInfoException;
import de.melrorio.gipp.common.time.InvalidLeapSecondInfoException;
import de.melrorio.gipp.common.time.LeapSecondInfo;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.util.logging.Logger;

/**
 * Container for miscellaneous WNRO (week number rollover) related methods.
 *
 */
public class WnroUtil {

    /** Log facility of this class. */
    private static final Logger log = Logger.getLogger(WnroUtil.class.getName());


    /////////////////////////////////////////////////////////////////////////////
    ////  public static methods                                              ////
    /////////////////////////////////////////////////////////////////////////////

    /**
     * Performs WNRO correction of the timing data found in the input file according
     * to the following rules:
     *
     *  1. Use passed WNRO correction if TimeSpan correction != null.
     *  2. If not, use WNRO correction from the trace info if != null
     *  3. Else, auto-correct (compare leap second information with offset in the first
     *     time tag. only correct if difference is > 1s)
     *
     * @param traceInfo Representation of CUBE file content. The times of all recorded
     *     time tags in the block index are corrected if necessary.
     * @param callerWNRO WNRO correction passed by the caller, or <tt>null</tt> to fall back
     *     to the trace information or to auto-detection.
     *
     * @throws InvalidLeapSecondInfoException When the leap second information is invalid.
     * @throws ExpiredLeapSecondInfoException When the leap second information has expired.
     * @throws TimingQualityException When virtual time tags are already present.
     */
    public static void wnroCorrection(TraceInfo traceInfo, TimeSpan callerWNRO) throws
            InvalidLeapSecondInfoException, ExpiredLeapSecondInfoException, TimingQualityException {

        TimeSpan headerWNRO = traceInfo.getWnroCorrection();

        TimeSpan correction;

        // The caller's value wins, then the value from the trace header, then auto-detection from
        // the GPS-UTC offsets.
        if (callerWNRO != null) {
            // fixed correction passed by the caller
            correction = adaptCorrection(traceInfo, callerWNRO);
        }
        else if (headerWNRO != null) {
            // correction stored in the trace information
            correction = adaptCorrection(traceInfo, headerWNRO);
        }
        else {
            // derive if wnro occurred from gps information and adapt if necessary.
            correction = adaptCorrection(traceInfo, null);
        }

        // This compares by identity with the constant returned by adaptCorrection. Any other zero
        // span still passes but shifts nothing.
        if ((correction != null) && (correction != TimeSpan.ZERO)) {
            log.info("Applying WNRO correction..");

            correctUtcTime(traceInfo, correction);
        }
        else {
            log.fine("No WNRO correction necessary.");
        }
    }

    /**
     * Adapts the given correction using the GPS-UTC offsets of the first recorded time tag
     * carrying a non-zero source offset. Without a given correction, a WNRO is detected by
     * comparing that offset with the leap second information.
     */
    private static TimeSpan adaptCorrection(TraceInfo traceInfo, TimeSpan wnroCorrection) throws
            InvalidLeapSecondInfoException, ExpiredLeapSecondInfoException, TimingQualityException {

        // Only the first recorded time tag with a non-zero source offset decides the result. A
        // virtual tag before it makes the whole correction fail.
        for (BlockTag blockTag : traceInfo.getIndex()) {

            if (blockTag instanceof RecordedTimeTag) {

                RecordedTimeTag tag = (RecordedTimeTag)blockTag;

                Integer sourceOffset = tag.getSourceGpsUtcOffset();
                Integer appliedOffset = tag.getAppliedGpsUtcOffset();
                TimeMoment utcTime = tag.time();

                // Tags without a source offset, or with a zero offset, carry no leap second
                // evidence and are skipped.
                if ((sourceOffset != null) && (sourceOffset != 0)) {

                    String gpsTime = TaipBlock.buildGpsDateTimeString(utcTime.getYear(), utcTime.getMonth(),
                            utcTime.getDay(), utcTime.getHour(), utcTime.getMinute(), utcTime.getSecond(), appliedOffset);

                    // The leap second table is consulted even when a correction is already given,
                    // so invalid or expired leap second information always throws here.
                    int iersOffset = LeapSecondInfo.getGpsUtcOffset(gpsTime);

                    if (wnroCorrection != null) {

                        // An explicit zero correction disables the correction, whatever the
                        // offsets are.
                        if (TimeSpan.ZERO.equals(wnroCorrection))
                            return TimeSpan.ZERO;

                        int offsetDiff = sourceOffset - appliedOffset;

                        // The given correction is adjusted by the gap between source and applied
                        // offset. For example, 18 and 17 give one second.
                        return TimeSpan.diff(wnroCorrection, TimeSpan.SECOND.multiply(offsetDiff));
                    }
                    else {

                        // A difference of up to 1 s from the leap second table counts as
                        // agreement, so no rollover is assumed.
                        if (Math.abs(sourceOffset-iersOffset) > 1) {

                            int offsetDiff = (sourceOffset - appliedOffset);

                            return TimeSpan.diff(TimeSpan.GPS_EPOCH, TimeSpan.SECOND.multiply(offsetDiff));
                        }
                        else
                            return TimeSpan.ZERO;
                    }

                }
            }
            else if (blockTag instanceof VirtualTimeTag) {
                throw new TimingQualityException("WNRO correction must be applied before virtual time tag generation.");
            }
        }

        // If no tag decides, the given correction comes back unchanged, and it is null during
        // auto-detection.
        if (wnroCorrection == null)
            log.info("Cube " + traceInfo.getCubeName() + " does not provide enough information to detect WNRO events.");

        // A null return makes wnroCorrection skip the correction entirely.
        return wnroCorrection;
    }


    /**
     * This shifts every recorded time tag by the same correction. Tags before a virtual tag are
     * already shifted when the exception is thrown.
     */
    private static void correctUtcTime(TraceInfo traceInfo, TimeSpan correction) throws TimingQualityException {

        assert traceInfo != null;
        assert correction != null;

        for (BlockTag blockTag : traceInfo.getIndex()) {

            if (blockTag instanceof RecordedTimeTag) {
                RecordedTimeTag tag = (RecordedTimeTag)blockTag;

                tag.time(tag.time().add(correction));
            }
            else if (blockTag instanceof VirtualTimeTag) {
                throw new TimingQualityException("WNRO correction must be applied before virtual time tag generation.");
            }
        }
    }

}
