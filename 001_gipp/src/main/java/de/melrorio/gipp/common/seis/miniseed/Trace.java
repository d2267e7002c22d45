package de.melrorio.gipp.common.seis.miniseed;

import de.melrorio.gipp.common.array.ArrayUtils;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/** A miniSEED trace is a series of miniSEED @link Record 's all concerning the same station/channel combination (and
 * location). All records have the same network, station, location and channel ID. In addition, all samples have the
 * same sampling period, i.e. the difference in time between successive samples is the same. Records may not overlap.
 * All miniSEED records comprising a trace are in chronological and continuous order.
 *
 */
public class Trace {

    /**
     * Records are kept in Record's natural ordering. A record that compares equal to one already
     * in the set is not added, because that is how TreeSet behaves.
     */
    private SortedSet<Record> mseedRecords = new TreeSet<Record>();

    /** Constructs an empty miniSEED trace which initially contains no records. */
    public Trace() {
    }

    /** Constructs a trace which initially contains only @param initRecord.
     *
     * @param initRecord record to include in this trace.
     */
    public Trace(final Record initRecord) {
        // add() ignores a null record and drops one with no samples, so either leaves this trace
        // empty.
        add(initRecord);
    }

    /** The returned set of records is modifiable and can be used to (for example) add or remove records. */
    protected SortedSet<Record> getAllRecords() {
        assert mseedRecords != null : "The internal set of records must not be null!";
        // The live set is returned, not a copy. Changes made through it skip the continuity checks
        // done by add().
        return mseedRecords;
    }

    /** @return The 1st or earliest @link Record in this trace or null if the trace is empty. */
    protected Record getFirstRecord() {
        assert mseedRecords != null : "The internal set of records must not be null!";
        // The size check is needed because first() on an empty TreeSet throws
        // NoSuchElementException instead of returning null.
        return (getRecordCount() > 0) ?mseedRecords.first() :null;
    }

    /** @return The last or most recent Record in this trace or null if the trace is empty. */
    protected Record getLastRecord() {
        assert mseedRecords != null : "The internal set of records must not be null!";
        return (getRecordCount() > 0) ?mseedRecords.last() :null;
    }

    /** Remove all records from the trace so as to make it return to an empty state. */
    public void clear() {
        mseedRecords.clear();
    }


    /** Constructs a trace which contains the miniSEED @link Record 's represented by @param recordSet.
     *
     * @param recordSet a sorted set of records which are to comprise this trace.
     */
    protected Trace(final SortedSet<Record> recordSet) {
        assert recordSet != null : "The 'records' argument must not be null!";
        // Continuity is only asserted, and the caller's set is used as-is, so later changes the
        // caller makes to it show up in this trace.
        assert (Record.isContinuous(recordSet) || recordSet.isEmpty()) : "The 'records' set must be continuous (or empty)!";
        mseedRecords = recordSet;
    }


    /** Returns a concise identifying string for the trace in the form: #samples (SX, CCC, SSS to FFF) where #samples
     * is the number of samples in the trace, SSS represents the start time, FFF represents the stop time of the trace
     * and SX and CCC the station & channel ID.
     *
     * @return a concise identifying string */
    @Override public String toString() {
        return ""+getSampleCount()+" samples ("+getStationId()+", "+getChannelId()+", "+getStartTime()+" to "+getStopTime()+")";
    }

    /** @return the station ID of the first record or an empty string if the trace is empty. */
    public String getStationId() {
        // Only the first record is read; the ID rules in the class comment make it stand for the
        // whole trace.
        if (mseedRecords.size()>0)
            return mseedRecords.first().getStationId();
        return "";
    }

    /** @return the channel ID of the first record or an empty string if the trace is empty. */
    public String getChannelId() {
        if (mseedRecords.size()>0)
            return mseedRecords.first().getChannelId();
        return "";
    }

    /** @return the network ID of the first record or an empty string if the trace is empty. */
    public String getNetworkId() {
        if (mseedRecords.size()>0)
            return mseedRecords.first().getNetworkId();
        return "";
    }

    /** @return the location ID of the first record or an empty string if the trace is empty. */
    public String getLocationId() {
        if (mseedRecords.size()>0)
            return mseedRecords.first().getLocationId();
        return "";
    }

    /** @return the start time or null if there are no records in the trace. */
    public TimeMoment getStartTime() {
        if (mseedRecords.size()>0)
            return mseedRecords.first().getStartTime();
        return null;
    }

    /** @return the stop time or null if there are no records in the trace. */
    public TimeMoment getStopTime() {
        if (mseedRecords.size()>0)
            return mseedRecords.last().getStopTime();
        return null;
    }

    /** Returns the total number of samples contained in all of the records in this trace.
     *
     * @return the sample count or 0 if the trace is empty. */
    public int getSampleCount() {
        int result = 0;
        for (final Record r : mseedRecords) {
            int recLen = r.getSampleCount();
            // The test is written as MAX_VALUE - result so the check itself cannot overflow before
            // the throw.
            if (recLen > Integer.MAX_VALUE - result)
                throw new ArithmeticException("Integer overflow while calculating trace length.");
            result = result+recLen;
        }
        return result;
    }

    /** Returns the total number of individual miniSEED records in this trace. */
    public int getRecordCount() {
        return mseedRecords.size();
    }

    /** @return the sample period of the first record or 0 if there are no records in the trace. */
    public double getSamplePeriod() {
        if (mseedRecords.size()>0)
            return mseedRecords.first().getSamplePeriod();
        return 0;
    }

    /** Adds copies of the records of another trace to this one.
     *
     * @param appTrace the trace to append.
     * @return false if @param appTrace is null or if the two traces are not continuous, in which case nothing is
     *         added; true otherwise.
     */
    public boolean add(final Trace appTrace) {
        if (appTrace==null)
            return false;

        if (appTrace.getRecordCount() == 0)
            return true;// adding an empty trace changes nothing, which counts as success.

        // The appended trace may join either end: after this trace's last record or before its
        // first. Only the two boundary records are checked; the records in between are taken as
        // they are.
        if (mseedRecords.size()!=0 && ! Record.isContinuous(mseedRecords.last(), appTrace.mseedRecords.first())
            && ! Record.isContinuous(appTrace.mseedRecords.last(), mseedRecords.first()))
            return false;

        for (final Record r : appTrace.mseedRecords)
            mseedRecords.add(Record.duplicate(r));// careful not to introduce a link back to 'appTrace' object!

        return true;

    }

    /** Adds a record to the trace.
     *
     * @param newRecord the record to add.
     * @return whether or not the record was appended/prepended at either end of the trace or not (if not then record
     *         rejected so as not to leave the trace in a discontinuous state).
     */
    public boolean add(final Record newRecord) {
        if (newRecord==null)
            return false;

        if (newRecord.getSampleCount() == 0)
            return true;// adding an empty record changes nothing, which counts as success.

        // A record is accepted if it continues the trace at its end or leads into it at its start.
        // Any record is accepted into an empty trace.
        if (getRecordCount() != 0 && ! Record.isContinuous(mseedRecords.last(), newRecord)
                && ! Record.isContinuous(newRecord, mseedRecords.first()))
            return false;

        // The record object itself is stored, not a duplicate, so later changes to it by the
        // caller change this trace.
        mseedRecords.add(newRecord);
        return true;
    }


    /** Remove data samples from the trace which fall outside of the time-window specified by @param startTime and
     * @param length.<p>
     * If @param startTime is null the start time of the trace is used. If @param length is null all samples from
     * the start onwards are kept.
     *
     * @param startTime the desired moment for the filtered trace to start. Samples before this time will be trimmed off
     *          the trace.
     * @param length the time duration after which to exclude samples from the filtered waveform.
     * @return the total number of samples in the filtered trace (after this method call).
     */
    public int trim(final TimeMoment startTime, final TimeSpan length) {

        // handle null arguments...
        final TimeMoment startT = (startTime==null) ?getStartTime() :startTime;
        // Without a length, the stop moment is one second past the trace end. The strict before()
        // test below then keeps the last record whole.
        final TimeMoment stopT = (length==null) ?TimeSpan.add(getStopTime(), TimeSpan.SECOND) :TimeSpan.add(startT, length);

        final SortedSet<Record> newTrace = new TreeSet<Record>();
        double lastDataValue = 0;


        for (final Record trcRec : mseedRecords) {

            // The window is half-open, [startT, stopT): a record starting exactly at stopT is
            // dropped.
            if (trcRec.getStopTime().before(startT) || trcRec.getStartTime().equals(stopT) || trcRec.getStartTime().after(stopT))
                continue;// ignore this record: it's either before or after the desired time-window.


            // A record wholly inside the window is shared with the new set, not duplicated.
            if ((trcRec.getStartTime().after(startT) || trcRec.getStartTime().equals(startT)) && trcRec.getStopTime().before(stopT)) {

                lastDataValue = trcRec.lastDataValue();
                newTrace.add(trcRec);

            } else {
                // the trace record *overlaps* with the trim time-range.

                long firstSample = trcRec.getFirstIndexAfter(startT, true);
                long lastSample = trcRec.getLastIndexBefore(stopT, false);

                // The index lookups can fall outside the record when the window edge lies outside
                // it, so they are clamped to 0..count-1.
                if (firstSample < 0) firstSample = 0;

                if (lastSample >= trcRec.getSampleCount()) lastSample = trcRec.getSampleCount()-1;

                assert firstSample >= 0 && firstSample <= trcRec.getSampleCount()-1 : "Invalid value for 'first': "+firstSample;
                assert lastSample >= 0 && lastSample <= trcRec.getSampleCount()-1 : "Invalid value for 'last' : "+lastSample;


                final double[] dataSamples = trcRec.sampleArray();

                long sampleIdx = firstSample;
                // injectData may take fewer samples than offered when they do not fit in one
                // record. One source record can therefore become several output records, and
                // sampleIdx moves on by the number actually taken.
                while (sampleIdx <= lastSample) {

                    final Record newRecord = Record.duplicate(trcRec);
                    newRecord.clearData();
                    // The last sample value of the previous output record is passed on to each new
                    // record.
                    newRecord.injectData(dataSamples, (int)sampleIdx, (int)(lastSample-sampleIdx+1), lastDataValue);
                    // Each piece starts at the source record's time for its first copied sample,
                    // so spacing between samples stays the same across pieces.
                    newRecord.setStartTime(trcRec.getTimeAt((int)sampleIdx));
                    lastDataValue = newRecord.lastDataValue();
                    sampleIdx += newRecord.getSampleCount();

                    newTrace.add(newRecord);
                }
            }
        }

        // The old set is replaced whole; records taken over unchanged are the same objects as
        // before.
        mseedRecords = newTrace;
        return getSampleCount();
    }


    /** Remove data samples from the trace which fall outside of the time-window bounded by @param patchLenth and @param
     * stopTime .<p>
     * The arguments do not have to relate to the start/stop values of the trace data: they may refer to a time which
     * falls inside or which is outside the current time-window of the recorded data.
     * <p>
     * If @param stopTime is null the stop time of the trace is used. If @param patchLenth is null the window starts at
     * the moment built by a default TimeMoment.Builder.
     * @see Trace.pad() for a method that allows the user to add samples to the trace.
     * @param patchLenth length of the time window to keep, measured back from @param stopTime.
     * @param stopTime the desired moment for the filtered trace to stop. Samples after this time will be trimmed off the trace.
     * @return the total number of samples in the filtered trace (after this method call).
     */
    public int trim(final TimeSpan patchLenth, final TimeMoment stopTime) {

        // handle null arguments...
        final TimeMoment stopT = (stopTime==null) ?getStopTime() :stopTime;
        // This window runs from startT (exclusive) to stopT (inclusive). A record ending exactly
        // at startT is dropped, and a record ending at stopT is kept whole.
        final TimeMoment startT = (patchLenth==null) ?new TimeMoment.Builder().build() :TimeSpan.subtract(stopT, patchLenth);

        final SortedSet<Record> newTrace = new TreeSet<Record>();
        double lastDataValue = 0;

        for (final Record trcRec : mseedRecords) {

            if (trcRec.getStopTime().before(startT) || trcRec.getStopTime().equals(startT) || trcRec.getStartTime().after(stopT))
                continue;// ignore this record: it's either before or after the desired time-window.

            // The start test is strict here, so a record starting exactly at startT goes through
            // the splitting branch.
            if (trcRec.getStartTime().after(startT) && (trcRec.getStopTime().equals(stopT) || trcRec.getStopTime().before(stopT))) {

                lastDataValue = trcRec.lastDataValue();
                newTrace.add(trcRec);

            } else {
                // the trace record *overlaps* with the trim time-range.

                long firstSample = trcRec.getFirstIndexAfter(startT, false);
                long lastSample = trcRec.getLastIndexBefore(stopT, true);

                if (firstSample < 0) firstSample = 0;
                if (lastSample >= trcRec.getSampleCount()) lastSample = trcRec.getSampleCount()-1;

                assert firstSample >= 0 && firstSample <= trcRec.getSampleCount()-1 : "Invalid value for 'first': "+firstSample;
                assert lastSample >= 0 && lastSample <= trcRec.getSampleCount()-1 : "Invalid value for 'last' : "+lastSample;


                final double[] dataSamples = trcRec.sampleArray();

                long sampleIdx = firstSample;
                while (sampleIdx <= lastSample) {

                    final Record newRecord = Record.duplicate(trcRec);
                    newRecord.clearData();
                    newRecord.injectData(dataSamples, (int)sampleIdx, (int)(lastSample-sampleIdx+1), lastDataValue);
                    newRecord.setStartTime(trcRec.getTimeAt((int)sampleIdx));
                    lastDataValue = newRecord.lastDataValue();
                    sampleIdx += newRecord.getSampleCount();

                    newTrace.add(newRecord);
                }
            }
        }

        mseedRecords = newTrace;
        return getSampleCount();
    }

    /** Includes only data samples from the trace which fall inside the time-window bounded by @param startTimeMoment and
     * @param stopTimeMoment. (All values outside the range are excised from the trace.)
     * <p>
     * The arguments do not have to relate to the start/stop values of the trace data: they may refer to a time which
     * falls inside or which is outside the current time-window of the recorded data range.
     * <p>
     * if @param startTimeMoment is later than the time of the last sample in the trace then the trace will have no
     * samples after the call. Likewise, if @param stopTimeMoment is earlier than the first sample time then the trace
     * will have no samples after the call.
     *
     * @param startTimeMoment the desired moment for the returned trace to start (null means the trace start).
     * @param stopTimeMoment the desired moment for the returned trace to stop (null means the trace stop).
     * @return the total number of samples in the filtered trace (after this method call).
     */
    public int trim(final TimeMoment startTimeMoment, final TimeMoment stopTimeMoment) {

        // handle null arguments...
        final TimeMoment startT = (startTimeMoment==null) ?getStartTime() :startTimeMoment;
        final TimeMoment stopT = (stopTimeMoment==null) ?getStopTime() :stopTimeMoment;

        final SortedSet<Record> newTrace = new TreeSet<Record>();
        double lastDataValue = 0;


        for (final Record trcRec : mseedRecords) {

            // This overload keeps both ends of the window, [startT, stopT]. Records touching
            // either edge are kept.
            if (trcRec.getStopTime().before(startT) || trcRec.getStartTime().after(stopT))
                continue;// ignore this record: it's either before or after the desired time-window.

            if (   (trcRec.getStartTime().equals(startT) || trcRec.getStartTime().after(startT))
                && (trcRec.getStopTime().equals(stopT) || trcRec.getStopTime().before(stopT)) ) {

                lastDataValue = trcRec.lastDataValue();
                newTrace.add(trcRec);

            } else {


                // the trace record *overlaps* with the trim time-range.

                long firstSample = trcRec.getFirstIndexAfter(startT, true);
                long lastSample = trcRec.getLastIndexBefore(stopT, true);

                if (firstSample < 0) firstSample = 0;
                if (lastSample >= trcRec.getSampleCount()) lastSample = trcRec.getSampleCount()-1;

                assert firstSample >= 0 && firstSample <= trcRec.getSampleCount()-1 : "Invalid value for 'first': "+firstSample;
                assert lastSample >= 0 && lastSample <= trcRec.getSampleCount()-1 : "Invalid value for 'last' : "+lastSample;


                final double[] dataSamples = trcRec.sampleArray();

                long sampleIdx = firstSample;
                while (sampleIdx <= lastSample) {

                    final Record newRecord = Record.duplicate(trcRec);
                    newRecord.clearData();
                    newRecord.injectData(dataSamples, (int)sampleIdx, (int)(lastSample-sampleIdx+1), lastDataValue);
                    newRecord.setStartTime(trcRec.getTimeAt((int)sampleIdx));
                    lastDataValue = newRecord.lastDataValue();
                    sampleIdx += newRecord.getSampleCount();

                    newTrace.add(newRecord);
                }
            }
        }

        mseedRecords = newTrace;
        return getSampleCount();
    }


    /** Pads the trace at the start and end with sample values equal to the arithmetic mean of the rest of
     * the trace. Padding finishes when a start time <= @startTime and a stop time >= @stopTime.<p>
     * Trace.pad() is effectively the same as a call to Trace.pad(startTime, stopTime, Trace.arithmeticMean());
     *
     * @param startTime the desired start-time of the trace
     * @param stopTime the desired stop-time of the trace after padding (trace.getStopTime() >= stopTime).
     * @return the total number of samples added to the trace to pad the ends out to the desired times.
     */
    public int pad(final TimeMoment startTime, final TimeMoment stopTime) {
        // An empty trace has no first or last record to use as a template, and arithmeticMean()
        // would give 0.
        if (getRecordCount()==0)
            throw new IllegalArgumentException("Will not pad an empty trace!");

        final double padVal = arithmeticMean();
        return pad(startTime, stopTime, padVal);
    }


    /**  Pads the trace at the start and end with sample values specified by @value. Padding finishes when a start time
     * <= @startTime and a stop time >= @stopTime.
     *
     * @param startTime the desired start-time of the trace
     * @param stopTime the desired stop-time of the trace after padding (trace.getStopTime() >= stopTime).
     * @param value the value to set all the padding samples to.
     * @return the total number of samples added to the trace to pad the ends out to the desired times.
     */
    public int pad(final TimeMoment startTime, final TimeMoment stopTime, final double value) {

        if (getRecordCount()==0)
            throw new IllegalArgumentException("Will not pad an empty trace!");

        int sampleCount = 0;

        // Padding is written in chunks of at most 5000 samples. The while loops below add as many
        // chunk records as the gap needs.
        final double[] padSamples = new double[5000];

        for (int padIdx=0; padIdx<padSamples.length; ++padIdx)
            padSamples[padIdx] = value;


        // Padding stops once the remaining gap is no more than one sampling period, taken from the
        // first record.
        final TimeSpan samplingPeriod = new TimeSpan.Builder().addSeconds(getSamplePeriod()).build();


        // pad the beginning of the trace
        while (getStartTime().after(startTime) && TimeSpan.diff(getStartTime(), startTime).moreThan(samplingPeriod)) {

            // The first record is duplicated as a template so the padding records carry its header
            // fields and sample period.
            final Record trailRecord = Record.duplicate(mseedRecords.first());
            final long lastRecIdx = trailRecord.getLastIndexBefore(getStartTime(), false);
            final long firstRecIdx = trailRecord.getFirstIndexAfter(startTime, true);

            trailRecord.clearData();

            // The count is lastRecIdx-firstRecIdx+1, capped at the buffer size. For example,
            // indices -5 and -1 give 5 padding samples.
            trailRecord.injectData(padSamples, 0, (int)Math.min(padSamples.length, lastRecIdx-firstRecIdx+1), value);
            // Moving the start back by the record's own sample count makes the padding end one
            // period before the template's first sample, which is the current trace start.
            trailRecord.setStartTime(trailRecord.getTimeAt(0-trailRecord.getSampleCount()));

            add(trailRecord);
            sampleCount += trailRecord.getSampleCount();
        }

        // pad the end of the trace.
        while (getStopTime().before(stopTime) && TimeSpan.diff(getStopTime(), stopTime).moreThan(samplingPeriod)) {

            final Record trailRecord = Record.duplicate(mseedRecords.last());
            // An index equal to the sample count points one period past the last sample, which is
            // where appended padding begins.
            final int firstRecIdx = trailRecord.getSampleCount();
            final long lastRecIdx = trailRecord.getLastIndexBefore(stopTime, true);

            trailRecord.clearData();

            trailRecord.injectData(padSamples, 0, (int)Math.min(padSamples.length, lastRecIdx-firstRecIdx+1), value);
            trailRecord.setStartTime(trailRecord.getTimeAt(firstRecIdx));

            add(trailRecord);
            sampleCount += trailRecord.getSampleCount();
        }

        return sampleCount;
    }


    /** @return the arithmetic mean average of all the sample points in the trace. If the trace contains no data then
     * this method will return 0 (which may be confused with a valid return value). */
    public double arithmeticMean() {
        double sum = 0;
        final int sampleCount = getSampleCount();
        if (sampleCount==0)
            return 0;

        // The total is summed in double and divided once by the overall sample count.
        for (final Record rec : mseedRecords)
            for (final double sample : rec.sampleArray())
                sum += sample;

        return sum/sampleCount;
    }


    // splits the trace at multiples of the interval counted from the epoch.
    public List<Trace> split(final TimeSpan splitInterval) {
        // A null or zero interval, or an empty trace, gives a single-element list holding this
        // trace.
        if (splitInterval==null || splitInterval.isZeroLength() || getRecordCount()==0)
            return split((TimeMoment[]) null);
        return split (TimeMoment.EPOCH, splitInterval);
    }


    // splits the trace at multiples of the interval counted from the anchor moment (in both directions).
    public List<Trace> split(final TimeMoment splitTimeAnchor, final TimeSpan splitInterval) {

        if (splitTimeAnchor==null || splitInterval==null || splitInterval.isZeroLength() || getRecordCount()==0) {//split() with an empty split interval means that there are no splits.
            return split((TimeMoment[]) null);
        }

        final List<TimeMoment> splitTimeMoments = new ArrayList<TimeMoment>();

        // The distance from the anchor is counted in whole intervals, with its sign taken from
        // compareTo. For example, a start 2.5 intervals after the anchor gives floor 2, and a stop
        // 5.2 intervals after it gives ceil 6. Split moments run from index 2 through index 6.
        final long beforeSplit = Math.round(Math.floor(TimeSpan.diff(getStartTime(), splitTimeAnchor).divide(splitInterval)*getStartTime().compareTo(splitTimeAnchor)));
        final long afterSplit = Math.round(Math.ceil(TimeSpan.diff(getStopTime(), splitTimeAnchor).divide(splitInterval)*getStopTime().compareTo(splitTimeAnchor)));

        // Negative indices are placed before the anchor and the others after it, so the split grid
        // extends in both directions.
        for (long splitIdx = beforeSplit; splitIdx<=afterSplit; ++splitIdx)
            if (splitIdx < 0)
                splitTimeMoments.add(TimeSpan.subtract(splitTimeAnchor, TimeSpan.multiply(splitInterval, Math.abs(splitIdx))));
            else
                splitTimeMoments.add(TimeSpan.add(splitTimeAnchor, TimeSpan.multiply(splitInterval, splitIdx)));

        // The array passed in is one element short, so List.toArray allocates a new one of the
        // right size and every moment is still passed on.
        return split(splitTimeMoments.toArray(new TimeMoment[(int) (afterSplit-beforeSplit)]));
    }


    public List<Trace> split(final TimeMoment ... splitTimes) {

        final List<Trace> newTraces = new ArrayList<Trace>();
        final TreeSet<TimeMoment> splitTimeMoments = new TreeSet<TimeMoment>();


        if (splitTimes == null || splitTimes.length == 0 || getRecordCount()==0) {// split() with an empty split array means that there are no splits.
            // The list holds this trace itself, not a copy, so changes to that element change this
            // trace.
            newTraces.add(this);
            return newTraces;
        }

        // prepare the split times so that they are a) sorted and b) not redundant
        for (final TimeMoment splitTime : splitTimes)
            if (splitTime != null)
               splitTimeMoments.add(splitTime);


        // If all split times lie after the trace stop, or at or before its start, no split falls
        // inside the trace.
        if (splitTimeMoments.isEmpty() || splitTimeMoments.first().after(getStopTime()) ||  splitTimeMoments.last().before(getStartTime()) ||  splitTimeMoments.last().equals(getStartTime())) {
            // trace occurs entirely within a single split-region.
            newTraces.add(this);
            return newTraces;
        }


        // we make sure the last split-time that we have is after the end-time of the trace since we will read from one split-time to the next.
        if (splitTimeMoments.last().before(getStopTime()) || splitTimeMoments.last().equals(getStopTime()))
            splitTimeMoments.add(TimeSpan.add(getStopTime(), new TimeSpan.Builder().addNanoSeconds(1).build()));


        // chop the trace up into segments, each running from one split time to the next.
        TimeMoment fromTime = getStartTime();
        double lastDataValue = 0;
        scanMoments:
        for (final TimeMoment toTime : splitTimeMoments) {
            if (toTime == null)
                throw new IllegalArgumentException("Cannot split trace at time 'null'!");

            // fromTime still moves on for skipped moments, so the next segment starts at this
            // moment.
            if (getStopTime().before(fromTime) || toTime.before(getStartTime()))
                continue;// this split is before/after this trace's time range: it's irrelevant to splitting this trace.

            else if ((getStartTime().equals(fromTime) || getStartTime().after(fromTime)) && getStopTime().before(toTime)) {
                // the split time boundaries are outside the range of trace: this trace is the entire span-of/comprises this split trace.
                newTraces.add(this);
                // This is only reached when the segment starts at or before the trace start and
                // ends after its stop, so the whole trace is one piece.
                break scanMoments;
            }

            final Trace newTrace = new Trace();

            for (final Record trcRec : mseedRecords) {
                // Segments are [fromTime, toTime): a record starting exactly at a split time
                // belongs to the following segment.
                if (trcRec.getStopTime().before(fromTime) || trcRec.getStartTime().after(toTime) || trcRec.getStartTime().equals(toTime))
                    continue;// ignore this record: it's either before or after the desired split time-window.


                if ((trcRec.getStartTime().equals(fromTime) || trcRec.getStartTime().after(fromTime)) && trcRec.getStopTime().before(toTime)) {

                    lastDataValue = trcRec.lastDataValue();
                    // Whole records are shared between this trace and the segment trace.
                    newTrace.add(trcRec);

                } else {
                    // the trace record *overlaps* with the split time-range.

                    long firstIdx = trcRec.getFirstIndexAfter(fromTime, true);
                    long lastIdx = trcRec.getLastIndexBefore(toTime, false);

                    if (firstIdx < 0) firstIdx = 0;
                    if (lastIdx >= trcRec.getSampleCount()) lastIdx = trcRec.getSampleCount()-1;

                    assert firstIdx >= 0 && firstIdx <= trcRec.getSampleCount()-1 : "Invalid value for 'first': "+firstIdx;
                    assert lastIdx >= 0 && lastIdx <= trcRec.getSampleCount()-1 : "Invalid value for 'last' : "+lastIdx;


                    final double[] dataSamples = trcRec.sampleArray();

                    long sampleIdx = firstIdx;
                    while (sampleIdx <= lastIdx) {

                        final Record newRecord = Record.duplicate(trcRec);
                        newRecord.clearData();
                        // The amount injectData actually took moves the read position on, so a
                        // long overlap is spread across several records.
                        final int copyLength = newRecord.injectData(dataSamples, (int)sampleIdx, (int)(lastIdx-sampleIdx+1), lastDataValue);
                        newRecord.setStartTime(trcRec.getTimeAt((int)sampleIdx));
                        lastDataValue = newRecord.lastDataValue();
                        sampleIdx += copyLength;

                        newTrace.add(newRecord);
                    }
                }
            }

            // Segments with no records are left out, so the result may have fewer traces than
            // split intervals.
            if (newTrace.getRecordCount() > 0)
                newTraces.add(newTrace);
            fromTime = toTime;
        }

        return newTraces;
    }


    /** Writes all of the records comprising this trace out to @param outStream such that times, sample data, record
     * headers, blockettes... are preserved in the exact order that the records appear in the trace.
     *
     * @param outStream stream to write the miniSEED trace (i.e. its records) to as raw binary.
     * @throws IntegrityException from writing a record.
     * @throws IOException from the underlying stream.
     */
    public void write(final OutputStream outStream) throws IntegrityException, IOException {
        for (final Record rec : mseedRecords)
            rec.write(outStream);
    }


    /**  Re-codes the trace with optionally different codec (encoding format), byte order (big-endian/little-endian),
        record length (miniSEED octets), presence/absence of a 1001 blockette
        <p>
        Any property which is 'null' (or a record length <= 0) is retained as per the first record of the source trace.
        <p>

        The new trace will have the same 'time series' of Sample values as the old but very likely a different number
        of actual/physical miniSEED records.

        @param newRecLen record length of the new records
        @param newWordOrder byte order of the new records
        @param newCodec encoding format of the new records
        @param includeBlockette1001 whether the new records carry a 1001 blockette

        @return the re-coded trace; an empty trace if this trace is empty.
      */
    public Trace recode(int newRecLen, ByteOrder newWordOrder, EncodingFormat newCodec, Boolean includeBlockette1001) {

        final Trace recodedTrace = new Trace();
        if (mseedRecords.size()==0)
            return recodedTrace;

        // Sequence numbering carries on from the first source record.
        int seqNum = mseedRecords.first().getSequenceNumber();

        // Every default comes from the first record only, not from later ones.
        if (newRecLen <= 0)
            newRecLen = mseedRecords.first().size();

        if (newWordOrder == null)
            newWordOrder = mseedRecords.first().getByteOrder();

        if (newCodec == null)
            newCodec = mseedRecords.first().getCodec();

        if (includeBlockette1001 == null)
            includeBlockette1001 = mseedRecords.first().hasBlockette(1001);


        // All samples are decoded into one array up front, so the new records can be cut at any
        // boundary whatever the old record sizes.
        final double[] dataSmps = sampleArray();

        int readPtr = 0;
        double lastVal = 0;

        while (readPtr < dataSmps.length) {

            // sequence numbers wrap around within the range 1..999999
            if (seqNum <= 0 || seqNum >= 1000000)
                seqNum = 1;

            final Record rec = new Record(newRecLen, newWordOrder, newCodec, includeBlockette1001);
            rec.setSequenceNumber(seqNum++);

            rec.setStationId(getStationId());
            rec.setLocationId(getLocationId());
            rec.setChannelId(getChannelId());
            rec.setNetworkId(getNetworkId());

            rec.setSamplePeriod(getSamplePeriod());
            // Start times are computed as offsets from the first record's start. This relies on
            // the trace being continuous with one sample period.
            rec.setStartTime(mseedRecords.first().getTimeAt(readPtr));

            // injectData fills the record from readPtr with as many samples as fit. Its sample
            // count then decides how far readPtr moves on.
            rec.injectData(dataSmps, readPtr, lastVal);

            readPtr += rec.getSampleCount();
            // The last sample written is passed to the next record's injectData call.
            lastVal = dataSmps[readPtr-1];

            recodedTrace.add(rec);
        }

        return recodedTrace;
    }


    /**
     *
     * @return All samples in double precision floating point format starting with samples from the first records and moving forward in time.
     */
    public double[] sampleArray() {

        // getSampleCount() throws ArithmeticException if the total would overflow an int.
        double[] dataValues = new double[getSampleCount()];

        int totalLen = 0;
        for (final Record rec : mseedRecords) {
            // Each record's samples are copied in at the running offset, in chronological record
            // order.
            rec.sampleArray(dataValues, totalLen, 0, rec.getSampleCount());
            totalLen += rec.getSampleCount();
        }

        return dataValues;
    }


    /**
     * Extract data from the trace.
     * @param startTime first moment in time to decode data at. This moment need not match precisely to the time of any sample.
     * @param traceLength number of samples to decode
     * @return  sampled data from the miniSEED trace.
     * @throws IntegrityException if the miniSEED data does not fully cover the time-span to be decoded.
     */
    public double[] sampleArray(final TimeMoment startTime, final int traceLength) throws IntegrityException {

        assert traceLength >= 0 : "Cannot obtain a negative number of values.";

        if (mseedRecords.size()==0)
            throw new IntegrityException("The trace contains no data.");

        // startTime is dereferenced here, so it must not be null.
        if (startTime.after(getStopTime()))
            throw new IntegrityException("The requested time window is after the trace end.");

        double[] dataValues = null;

        int remainingVals = traceLength;

        for (final Record rec : mseedRecords) {

            // Records ending before startTime are skipped; the result begins in the first record
            // that reaches it.
            if (rec.getStopTime().before(startTime))
                continue;

            final long first = Math.max(0, rec.getFirstIndexAfter(startTime, true));
            // Despite its name, 'last' is a length: the samples left in the record after 'first',
            // capped by how many are still needed.
            final long last = Math.min(rec.getSampleCount()-first, remainingVals);

            assert first >= 0 && first <= rec.getSampleCount()-1 : "Invalid value for 'start': "+first;
            assert last >= 0 && last  <= rec.getSampleCount() : "Invalid value for 'length' : "+last;

            dataValues = ArrayUtils.concatArrays(dataValues, ArrayUtils.copySubArray(rec.sampleArray(), (int)first, (int)last));

            remainingVals = traceLength-dataValues.length;

            // The method returns as soon as exactly traceLength samples have been collected.
            // Running out of records ends in the exception below.
            if (dataValues.length < traceLength)
                continue;
            else if (dataValues.length == traceLength)
                return dataValues;
            else
                throw new IntegrityException("Decoded more data from the miniSEED trace than requested!");
        }

        throw new IntegrityException("Could not extract enough data from the miniSEED trace!");
    }


    /** Returns in double format all data samples which fall within the time-window supplied.
     * @param startTime The first moment to fetch data: only data Samples at or after this time are returned.
     * @param stopTime The final moment to fetch data: only data Samples at or before this time are returned.
     * @throws IllegalArgumentException if the @param startTime is after @param stopTime.
     * @return an array of sample values in double precision, or null if the trace is empty.
     *
     */
    public double[] sampleArray(final TimeMoment startTime, final TimeMoment stopTime) throws IllegalArgumentException {
        double[] dataValues = null;
        // An empty trace gives null, not an empty array.
        if (mseedRecords.size()==0)
            return dataValues;

        // handle null arguments...
        final TimeMoment startT = (startTime==null) ?getStartTime() :startTime;
        final TimeMoment stopT = (stopTime==null) ?getStopTime() :stopTime;


        if (stopT.before(startT))
            throw new IllegalArgumentException("The start time ("+startT+") must be before the stop time ("+stopT+").");


        // IntegrityException is unchecked, so this method can throw it without declaring it.
        if (startT.before(getStartTime()) || stopT.after(getStopTime()))
            throw new IntegrityException("Requested time window extends beyond the miniSEED trace.");


        for (final Record rec : mseedRecords) {
            // Records are in time order, so the loop can stop at the first record that starts
            // after stopT.
            if ( rec.getStopTime().before(startT))
                continue;
            else if (rec.getStartTime().after(stopT))
                break;


            if ((rec.getStartTime().before(startT) && (rec.getStopTime().equals(startT) || rec.getStopTime().after(startT)))
                && (rec.getStopTime().before(stopT) || rec.getStopTime().equals(stopT))) {

                final long firstIdx = rec.getFirstIndexAfter(startT, true);

                assert (firstIdx >= 0 && firstIdx <= rec.getSampleCount()-1) : "Invalid value for 'startIndex': "+firstIdx;

                dataValues = ArrayUtils.concatArrays(dataValues, ArrayUtils.copySubArray(rec.sampleArray(), (int)firstIdx, rec.getSampleCount()-(int)firstIdx));

            } else if ((rec.getStartTime().after(startT) || rec.getStartTime().equals(startT)) && (rec.getStopTime().before(stopT) || rec.getStopTime().equals(stopT))) {
                    dataValues = ArrayUtils.concatArrays(dataValues, rec.sampleArray());

            } else if ((rec.getStartTime().before(stopT) || rec.getStartTime().equals(stopT)) && rec.getStopTime().after(stopT)) {

                final long lastIdx = rec.getLastIndexBefore(stopT, true);

                assert (lastIdx >= 0 && lastIdx <= rec.getSampleCount()-1) : "Invalid value for 'stopIndex': "+lastIdx;

                dataValues = ArrayUtils.concatArrays(dataValues, ArrayUtils.copySubArray(rec.sampleArray(), 0, (int)lastIdx+1));

            } else if ((rec.getStartTime().before(startT) || rec.getStartTime().equals(startT)) && (rec.getStopTime().equals(stopT) || rec.getStopTime().after(stopT))) {

                final long firstIdx = rec.getFirstIndexAfter(startT, true);
                final long lastIdx = rec.getLastIndexBefore(stopT, true);


                assert (firstIdx >= 0 && firstIdx <= rec.getSampleCount()-1) : "Invalid value for 'startIndex': "+firstIdx;
                assert (lastIdx >= 0 && lastIdx <= rec.getSampleCount()-1) : "Invalid value for 'stopIndex': "+lastIdx;

                dataValues = ArrayUtils.concatArrays(dataValues, ArrayUtils.copySubArray(rec.sampleArray(), (int)firstIdx, (int)(lastIdx-firstIdx+1)));


            } else {
                throw new AssertionError("Unhandled position of 'record' relative to 'trace'.");
            }
        }

        return dataValues;
    }

}
