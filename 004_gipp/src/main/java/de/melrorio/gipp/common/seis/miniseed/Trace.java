package de.melrorio.gipp.common.seis.miniseed;

import de.melrorio.gipp.common.array.ArrayUtils;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Class representing a miniSEED time series trace.
 * 
 * A trace is a list of miniSEED {@link Record}s.
 */
public class Trace
{
	/**
	 * A sorted set of miniSEED {@link Record} objects. Together they form the
	 * trace.
	 */
	private SortedSet<Record> mseedRecords;
	
	
	public Trace()
	{
		mseedRecords = new TreeSet<>();
	}
	
	
	public Trace( Record first )
	{
		mseedRecords = new TreeSet<>();
		this.add( first );
	}
	
	
	/**
	 * Creates a miniSEED Trace from an existing SortedSet. For internal use.
	 * New Traces should be constructed using {@link #add(Record)} or
	 * {@link #add(Trace)} method calls.
	 * 
	 * @param records	a SortedSet of {@link Record} objects. The set itself
	 * 					is used, no copy is made.
	 */
	protected Trace( SortedSet<Record> records ) {
		// Input validation (only assertions because only used internaly).
		assert records != null
			: "The 'records' argument must not be null!";
		// Asserts run only with assertions enabled; otherwise the set is accepted unchecked.
		assert Record.isContinuous( records ) || records.isEmpty()
			: "The 'records' set must be continuous (or empty)!";

		// From here on we trust the records to be ok.
		mseedRecords = records;
	}
	
	
	/**
	 * Returns the internal set of all the associated records. No copy is made.
	 */
	protected SortedSet<Record> getAllRecords() {
		assert mseedRecords != null
			: "The internal set of records must not be null!";
		return mseedRecords;
	}
	
	
	/**
	 * Returns a reference to the first {@link Record} of the trace. No copy is
	 * made. 
	 * 
	 * @return a {@link Record} object, the object with the earliest start time.
	 */
	protected Record getFirstRecord()
	{
		assert mseedRecords != null : "The internal set of records must not be null!";
		// An empty trace gives null, as first() on an empty SortedSet throws
		// NoSuchElementException.
		if ( getRecordCount() > 0 ) {
			return mseedRecords.first();
		}
		return null;
	}
	
	
	/**
	 * Returns a reference to the last {@link Record} of the trace. No copy is
	 * made.
	 * 
	 * @return a {@link Record} object, the object with the latest stop time.
	 */
	protected Record getLastRecord()
	{
		assert mseedRecords != null : "The internal set of records must not be null!";
		if ( getRecordCount() > 0 ) {
			return mseedRecords.last();
		}
		return null;
	}
	
	
	public void clear()
	{
		// Empties the set in place, so a set given to the protected constructor is emptied too.
		mseedRecords.clear();
	}
	
	
	@Override
	public String toString() {
		return "" + getSampleCount() + " samples " +
			"(" + getStationId() + ", " + getChannelId() + ", " + getStartTime() + " to " + getStopTime() + ")";
	}
	
	
	public String getStationId()
	{
		// Identifiers come from the first record; an empty trace gives an empty string.
		if ( mseedRecords.size() > 0 ) {
			return mseedRecords.first().getStationId();
		}
		else {
			return "";
		}
	}
	
	
	public String getChannelId()
	{
		if ( mseedRecords.size() > 0 ) {
			return mseedRecords.first().getChannelId();
		}
		else {
			return "";
		}
	}
	
	
	public String getNetworkId()
	{
		if ( mseedRecords.size() > 0 ) {
			return mseedRecords.first().getNetworkId();
		}
		else {
			return "";
		}
	}
	
	
	public String getLocationId()
	{
		if ( mseedRecords.size() > 0 ) {
			return mseedRecords.first().getLocationId();
		}
		else {
			return "";
		}
	}
	
	
	public TimeMoment getStartTime()
	{
		// An empty trace gives null; getStopTime does the same.
		if ( mseedRecords.size() > 0 ) {
			return mseedRecords.first().getStartTime();
		}
		else {
			return null;
		}
	}
	
	
	public TimeMoment getStopTime()
	{
		if ( mseedRecords.size() > 0 ) {
			return mseedRecords.last().getStopTime();
		}
		else {
			return null;
		}
	}
	
	
	public int getSampleCount()
	{
		int totalCount = 0;
		
		for ( Record record : mseedRecords ) {
			int recordCount = record.getSampleCount();
			// Checked before adding so the sum never wraps. A total of 2147483000 plus a record of
			// 1000 samples throws instead of turning negative.
			if (recordCount > (Integer.MAX_VALUE - totalCount)) {
				throw new ArithmeticException(
					"Integer overflow while calculating trace length.");
			}
			totalCount += recordCount;
		}
		
		return totalCount;
	}
	
	
	public int getRecordCount()
	{
		return mseedRecords.size();
	}
	
	
	public double getSamplePeriod()
	{
		// An empty trace gives 0.
		if ( mseedRecords.size() > 0 ) {
			return mseedRecords.first().getSamplePeriod();
		}
		else {
			return 0;
		}
	}
	
	
	/**
	 * Adds the records of another Trace to this one. The records are copied,
	 * so modifying the records in this object won't modify the original Trace.
	 * 
	 * @param other		the trace that shall be merged with this one.
	 * @return			{@code true} if successful or if {@code other} is
	 * 					empty, {@code false} if {@code other} is {@code null}
	 * 					or not continuous with this trace.
	 * 
	 * @see Record#isContinuous(Record, Record)
	 */
	public boolean add( Trace other )
	{
		boolean success = false;
		boolean continuity = false;
		
		if ( other == null ) {
			success = false;
		}
		else if ( other.getRecordCount() == 0 ) {
			success = true;
		}
		else if (
				this.mseedRecords.size() == 0 ||
				Record.isContinuous( 
						this.mseedRecords.last(), 
						other.mseedRecords.first() ) ||
				Record.isContinuous( 
						other.mseedRecords.last(),
						this.mseedRecords.first() ) ) {
			continuity = true;
		}
		
		// other may attach after this trace's last record or before its first; an empty trace
		// accepts any other.
		if ( continuity ) {
			for ( Record record : other.mseedRecords ) {
				// Duplicated so the two traces share no Record objects.
				mseedRecords.add( Record.duplicate(record) );
			}
			success = true;
		}
		
		return success;
	}

	
	/**
	 * Adds a record if it is continuous with the start or the end of this
	 * trace. Records without samples are accepted but not stored.
	 */
	public boolean add( Record record )
	{
		boolean success = false;
		
		if ( record == null ) {
			success = false;
		}
		else if ( record.getSampleCount() == 0 ) {
			// Empty records count as success but are not stored, so none enters the set this way.
			success = true;
		}
		else if (
			this.getRecordCount() == 0 ||
			Record.isContinuous( mseedRecords.last(), record ) ||
			Record.isContinuous( record, mseedRecords.first() ) ) {
			// The record is stored as given, not copied; the TreeSet places it before or after the
			// others by its own ordering.
			mseedRecords.add( record );
			success = true;
		}
		else {
			success = false;
		}
		
		return success;
	}


	/**
	 * Is supposed to trim the given record to the given interval. Handles
	 * cases for interval edges within a record continuous interval of records
	 * (add()).
	 * 
	 * @param start start time (can be null)
	 * @param length length from start (can be null)
	 * 
	 * @return NUMBER of samples in the new trace. The trace itself is modified
	 * so that actually contains only samples within A INTERVAL
	 */
	public int trim( TimeMoment start, TimeSpan length )
	{
		// check additional parameters
		TimeMoment newStart;
		if ( start == null ) {
			newStart = this.getStartTime();
		}
		else {
			newStart = start;
		}
		TimeMoment newStop;
		if ( length == null ) {
			// One second past the stop makes the last record's stop strictly before newStop, so it
			// is kept whole.
			newStop = TimeSpan.add( this.getStopTime(), TimeSpan.SECOND );
		}
		else {
			newStop = TimeSpan.add( newStart, length );
		}

		SortedSet<Record> newTrace = new TreeSet<>();

		// Last sample before the current record, handed to putSampleData as starting value; stays
		// 0 until a record has been kept.
		double prevSampleValue = 0.;     // prev (just new) sample value
		// iterate records
		for ( Record record : this.mseedRecords ) {
			
			// record outside time interval: skip it
			if ( record.getStopTime().before( newStart ) ) {continue;}
			// A record starting exactly at newStop lies outside: the interval is [start, start +
			// length).
			if ( record.getStartTime().equals( newStop ) ) {continue;}
			if ( record.getStartTime().after( newStop ) ) {continue;}

			// record completely inside time interval or on the edges
			if ( (record.getStartTime().after( newStart ) ||
					record.getStartTime().equals( newStart ) )
					&&
					( record.getStopTime().before( newStop ) ) ) {
				// Records fully inside are kept as the same objects; only cut parts are
				// duplicated.
				prevSampleValue = record.lastSampleValue();
				newTrace.add( record );
				continue;
			}

			// cut record data: be sure to handle TICK times here!
			long first =
					record.getFirstIndexAfter( newStart, true );
			long last =
					record.getLastIndexBefore( newStop, false );
			// A negative first or a last beyond the end means the bound lies outside this record;
			// clamp to its first or last sample.
			if ( first <  0 ) {
				first = 0;
			}
			if ( last >= record.getSampleCount() ) {
				last = record.getSampleCount() - 1;
			}
			assert( ( first >= 0 ) &&
					( first <= (record.getSampleCount() - 1) ) ):
				"Invalid value for 'first': " + first;
			assert( ( last >= 0 ) &&
					( last <= (record.getSampleCount() - 1) ) ):
				"Invalid value for 'last' : " + last;

			// new trace will be a piece of old one
			double[] samples = record.getSampleData();
			
			// add a piece of trace until the end of record
			long index = first;
			// One source record may need several trimmed records when the cut data does not fit
			// into one; index moves on by what each took.
			while( index <= last ) {
				// create copy of record
				Record trimmed = Record.duplicate(record);
				// put data into trimmed record
				trimmed.clearData();
				trimmed.putSampleData(
						samples,                 // array
						(int)index,
						(int)(last - index + 1),
						prevSampleValue );
				int correction = record.buffer.getInt(
						Record.FixedHeader.TICK_CORRECTION.offset() );
				// Bit value 2 of the activity flags marks the time correction as already applied.
				// If it is set, the sample time becomes the new start as is; otherwise the
				// correction, counted in TICK units, is taken off the sample time before it is
				// stored, as for the source record.
				boolean isApplied =
						( 2 == (
							record.buffer.get(
									Record.FixedHeader.ACTIVITY_FLAG.offset() )
							& (2) ) );
				if ( isApplied ) {
					trimmed.setStartTime(record.getTimeAt((int)index),correction,false);
				}
				else {
					trimmed.setStartTime(
							record.getTimeAt( (int)index ).subtract(
									TimeSpan.TICK.multiply( correction ) ),
									correction, true );
				}

				prevSampleValue = trimmed.lastSampleValue();
				// move index to next possible record
				index += trimmed.getSampleCount();

				// add trimmed record to new trace
				newTrace.add(trimmed);
			}
		} // iterate records


		// The new set replaces the old one; a set handed to the protected constructor is no longer
		// used by this trace.
		this.mseedRecords = newTrace;
		return this.getSampleCount();
	} // trim( start, length )


	/**
	 * Is supposed to trim the given record to the given interval. Handles
	 * cases for interval edges within a record continuous interval of records
	 * (add()).
	 * 
	 * @param length length before stop (can be null)
	 * @param stop stop time (can be null)
	 * 
	 * @return NUMBER of samples in the new trace. The trace itself is modified
	 * so that actually contains only samples within A INTERVAL
	 */
	public int trim( TimeSpan length,TimeMoment stop )
	{
		// check additional parameters
		TimeMoment newStop;
		if ( stop == null ) {
			newStop = this.getStopTime();
		}
		else {
			newStop = stop;
		}
		TimeMoment newStart;
		if ( length == null ) {
			newStart = new TimeMoment.Builder().build();
		}
		else {
			newStart = TimeSpan.subtract( newStop, length );
		}

		SortedSet<Record> newTrace = new TreeSet<>();

		double prevSampleValue = 0.;     // prev (just new) sample value
		// iterate records
		for ( Record record : this.mseedRecords ) {
			
			// record outside time interval: skip it
			if ( record.getStopTime().before( newStart ) ) {continue;}
			// A record ending exactly at newStart lies outside: this interval is (stop - length,
			// stop].
			if ( record.getStopTime().equals( newStart ) ) {continue;}
			if ( record.getStartTime().after( newStop ) ) {continue;}

			// record completely inside time interval or on the edges
			if ( (record.getStartTime().after( newStart ) ) &&
					( (record.getStopTime().equals( newStop ) ) ||
							( record.getStopTime().before( newStop ) ) ) ) {
				prevSampleValue = record.lastSampleValue();
				newTrace.add( record );
				continue;
			}
			
			// cut record data: be sure to handle TICK times here!
			long first =
					record.getFirstIndexAfter( newStart, false );
			long last =
					record.getLastIndexBefore( newStop, true );
			if ( first <  0 ) {
				first = 0;
			}
			if ( last >= record.getSampleCount() ) {
				last = record.getSampleCount() - 1;
			}
			assert( ( first >= 0 ) &&
					( first <= (record.getSampleCount() - 1) ) ):
				"Invalid value for 'first': " + first;
			assert( ( last >= 0 ) &&
					( last <= (record.getSampleCount() - 1) ) ):
				"Invalid value for 'last' : " + last;
			
			// new trace will be a piece of old one
			double[] samples = record.getSampleData();
			
			// add a piece of trace until the end of record
			long index = first;
			while( index <= last ) {
				// create copy of record
				Record trimmed = Record.duplicate(record);
				// put data into trimmed record
				trimmed.clearData();
				trimmed.putSampleData(
						samples,                 // array
						(int)index,
						(int)(last - index + 1),
						prevSampleValue );
				int correction = record.buffer.getInt(
						Record.FixedHeader.TICK_CORRECTION.offset() );
				// Same activity-flag test and start time handling as in trim(start, length).
				boolean isApplied =
						( 2 == (
							record.buffer.get(
									Record.FixedHeader.ACTIVITY_FLAG.offset() )
							& (2) ) );
				if ( isApplied ) {
					trimmed.setStartTime(record.getTimeAt((int)index),correction,false);
				}
				else {
					trimmed.setStartTime(
							record.getTimeAt( (int)index ).subtract(
									TimeSpan.TICK.multiply( correction ) ),
									correction, true );
				}

				prevSampleValue = trimmed.lastSampleValue();
				// move index to next possible record
				index += trimmed.getSampleCount();

				// add trimmed record to new trace
				newTrace.add(trimmed);
			}
		} // iterate records


		this.mseedRecords = newTrace;
		return this.getSampleCount();
	} // trim( length, stop )


	/**
	 * Is supposed to trim the given record to the given interval. Handles
	 * cases for interval edges within a record continuous interval of records
	 * (add()).
	 * 
	 * @param start start time (can be null)
	 * @param stop stop time (can be null)
	 * 
	 * @return NUMBER of samples in the new trace. The trace itself is modified
	 * so that actually contains only samples within A INTERVAL
	 */
	public int trim( TimeMoment start, TimeMoment stop )
	{
		// check additional parameters
		TimeMoment newStart;
		if ( start == null ) {
			newStart = this.getStartTime();
		}
		else {
			newStart = start;
		}
		TimeMoment newStop;
		if ( stop == null ) {
			newStop = this.getStopTime();
		}
		else {
			newStop = stop;
		}

		SortedSet<Record> newTrace = new TreeSet<>();

		double prevSampleValue = 0.;     // prev (just new) sample value
		// iterate records
		for ( Record record : this.mseedRecords ) {
			
			// record outside time interval: skip it
			if ( record.getStopTime().before( newStart ) ) {continue;}
			if ( record.getStartTime().after( newStop ) ) {continue;}

			// record completely inside time interval or on the edges
			if ( (record.getStartTime().equals( newStart ) ||
					record.getStartTime().after( newStart )) &&
					(record.getStopTime().equals( newStop ) ||
							record.getStopTime().before( newStop )) ) {
				prevSampleValue = record.lastSampleValue();
				newTrace.add( record );
				continue;
			}

			// cut record data: be sure to handle TICK times here!
			long first =
					record.getFirstIndexAfter( newStart, true );
			long last =
					record.getLastIndexBefore( newStop, true );
			if ( first <  0 ) {
				first = 0;
			}
			if ( last >= record.getSampleCount() ) {
				last = record.getSampleCount() - 1;
			}
			assert( ( first >= 0 ) &&
					( first <= (record.getSampleCount() - 1) ) ):
				"Invalid value for 'first': " + first;
			assert( ( last >= 0 ) &&
					( last <= (record.getSampleCount() - 1) ) ):
				"Invalid value for 'last' : " + last;

			// new trace will be a piece of old one
			double[] samples = record.getSampleData();

			// add a piece of trace until the end of record
			long index = first;
			while( index <= last ) {
				// create copy of record
				Record trimmed = Record.duplicate(record);
				// put data into trimmed record
				trimmed.clearData();
				trimmed.putSampleData(
						samples,                 // array
						(int)index,
						(int)(last - index + 1),
						prevSampleValue );
				int correction = record.buffer.getInt(
						Record.FixedHeader.TICK_CORRECTION.offset() );
				// Same activity-flag test and start time handling as in trim(start, length).
				boolean isApplied =
						( 2 == (
							record.buffer.get(
									Record.FixedHeader.ACTIVITY_FLAG.offset() )
							& (2) ) );
				if ( isApplied ) {
					trimmed.setStartTime(record.getTimeAt((int)index),correction,false);
				}
				else {
					trimmed.setStartTime(
							record.getTimeAt( (int)index ).subtract(
									TimeSpan.TICK.multiply( correction ) ),
									correction, true );
				}

				prevSampleValue = trimmed.lastSampleValue();
				// move index to next possible record
				index += trimmed.getSampleCount();

				// add trimmed record to new trace
				newTrace.add(trimmed);
			}
		} // iterate records

		this.mseedRecords = newTrace;
		return this.getSampleCount();
	} // trim( start, stop )


	/**
	 * Pads the Trace with the arithmetic mean of its samples if the Trace
	 * does not cover the whole interval from {@code start} to {@code stop},
	 * padding the front (toward {@code start}) or the back (toward
	 * {@code stop}) and extending as necessary to maintain covering the
	 * full interval.
	 * <p>
	 * The time interval to cover must include the time points {@code start}
	 * and {@code stop}.
	 * <p>
	 * @return the number of padding samples added, zero if none were added
	 * 
	 * @throws IllegalArgumentException if the trace is empty
	 */
	public int pad(TimeMoment start, TimeMoment stop) {
		if (this.getRecordCount() == 0) {
			throw new IllegalArgumentException(
					"Will not pad an empty trace!"
			);
		}
		
		// The mean is taken before any padding, so pad values do not influence it.
		double padValue = this.arithmeticMean();
		
		return pad(start, stop, padValue);
	}
	
	
	/**
	 * Pads the Trace with the given pad {@code value} if the Trace
	 * does not cover the whole interval from {@code start} to {@code stop},
	 * padding the front (toward {@code start}) or the back (toward
	 * {@code stop}) and extending as necessary to maintain covering the
	 * full interval.
	 * <p>
	 * The time interval to cover must include the time points {@code start}
	 * and {@code stop}.
	 * <p>
	 * @return the number of padding samples added, zero if none were added
	 * 
	 * @throws IllegalArgumentException if the trace is empty
	 */
	public int pad( TimeMoment start, TimeMoment stop, double value )
	{
		if (this.getRecordCount() == 0) {
			throw new IllegalArgumentException(
					"Will not pad an empty trace!"
			);
		}
		
		double[] padding;
		int padCount = 0;
		
		// Use an array size large enough to prevent frequent reallocation.
		// But make sure no record will overflow the array.
		padding = new double[5000];
		
		// Set all entries of the padding array to the fill value.
		Arrays.fill(padding, value);

		// Some short-cuts
		TimeSpan period =
				new TimeSpan.Builder()
						.addSeconds( this.getSamplePeriod() ).build();

		// pad the front of the trace
		while (    this.getStartTime().after( start )
				&& TimeSpan.diff( this.getStartTime(), start ).moreThan( period ) ) {
			
			// The record that will be added to the Trace as front pad, is
			// a clone of the first record (with equal header), but without
			// data.
			Record record = Record.duplicate( mseedRecords.first() );
			
			// Indices count from the duplicated first record's start, so positions before the
			// trace are negative: last is the sample just before the current trace start, first
			// the one at start. Example: period 0.01 s and start 1 s before the trace gives first
			// -100 and last -1, so 100 samples.
			long last = record.getLastIndexBefore(
					this.getStartTime(), false
			);
			long first = record.getFirstIndexAfter( start, true );
			
			record.clearData();
			// No more than padding.length samples go into one record. The loop condition then
			// re-checks the gap and adds further pad records until it is covered.
			record.putSampleData(
					padding, 0,
					(int) Math.min( padding.length, last - first + 1 ),
					value
			);
			
			// Retrieve current values of 'tick correction' and 'activity flag' field.
			int correction = record.buffer.getInt(
					Record.FixedHeader.TICK_CORRECTION.offset()
			);
			boolean isApplied = ( 2
				== (
					record.buffer.get(
							Record.FixedHeader.ACTIVITY_FLAG.offset()
					) & (2)
				)
			);
			
			// New start time for the front pad is the point in time *before*
			// the first sample. That time will be determined by subtracting
			// the duration of the inserted samples' period (plus correction
			// if necessary) from the time at the first sample.
			if ( isApplied ) {
				// The header still holds the duplicated record's original start, so minus the new
				// sample count lies that many periods before the old first sample. The pad then
				// ends one period before it.
				record.setStartTime(
						record.getTimeAt(
								-record.getSampleCount()
						),
						correction,
						false
				);
			}
			else {
				record.setStartTime(
						record.getTimeAt(
								-record.getSampleCount()
						).subtract(
								TimeSpan.TICK.multiply( correction )
						),
						correction, true
				);
			}
			
			this.add( record );
			// Counts the samples actually stored, which may be fewer than requested when one
			// record cannot hold them all.
			padCount += record.getSampleCount();
		}

		// pad the back of the trace

		while (    this.getStopTime().before( stop )
				&& TimeSpan.diff( this.getStopTime(), stop ).moreThan( period ) ) {
			// The record that will be added to the Trace as end pad, is
			// a clone of the last record (with equal header), but without
			// data.
			Record record = Record.duplicate( mseedRecords.last() );

			
			// Read before clearData: the old sample count is the index one period after the last
			// sample, where the back pad starts.
			int first = record.getSampleCount();
			long last = record.getLastIndexBefore( stop, true );
			
			record.clearData();
			record.putSampleData(
					padding, 0,
					(int) Math.min( padding.length, last - first + 1 ),
					value
			);
						
			// Adjust times if necessary.
			
			// Retrieve current values of 'tick correction' and 'activity flag' field.
			int correction = record.buffer.getInt(
					Record.FixedHeader.TICK_CORRECTION.offset()
			);
			boolean isApplied = ( 2
					== (
						record.buffer.get(
								Record.FixedHeader.ACTIVITY_FLAG.offset()
						) & (2)
					)
			);
			
			// New start time for the end pad is the point in time *after*
			// the last sample. That time will be determined by adding
			// the duration of the record's samples period
			if ( isApplied ) {
				record.setStartTime(
						record.getTimeAt( first ),
						correction,
						false
				);
			}
			else {
				record.setStartTime(
						record.getTimeAt( first ).subtract(
								TimeSpan.TICK.multiply( correction )
						),
						correction, true
				);
			}
			
			this.add( record );
			padCount += record.getSampleCount();
		}
		
		return padCount;
	}
	
	
	public double arithmeticMean()
	{
		double sum = 0;
		int count = this.getSampleCount();
		
		// Guards the division on an empty trace.
		if (count == 0) return 0.0;
		
		for ( Record record : mseedRecords ) {
			for (double x : record.getSampleData()) {
				sum += x;
			}
		}
		
		return (sum / count);
	}
	
	
	public List<Trace> split( TimeSpan length )
	{
		if (length == null || length.isZeroLength() || this.getRecordCount() == 0) {
			// Handle null, empty and zero-length traces by returning a list
			// with a single element: this Trace itself.
			return split( (TimeMoment[]) null );
		}
		else {
			// EPOCH as anchor aligns segments to whole multiples of length since the epoch, e.g.
			// full hours for a one-hour length.
			return split( TimeMoment.EPOCH, length );
		}
	}
	
	
	public List<Trace> split( TimeMoment anchor, TimeSpan length )
	{
		if (anchor == null || length == null ||
				length.isZeroLength() || this.getRecordCount() == 0) {
			// Handle null, empty and zero-length traces by returning a list
			// with a single element: this Trace itself.
			return split( (TimeMoment[]) null );
		}
		
		List<TimeMoment> splitTimes = new ArrayList<>();
		
		// Number of smallest (negative) and largest (positive) multiple of length
		// relative to the provided anchor. Together span all of the traces time
		// range.
		long n1 = Math.round(
				Math.floor(
						TimeSpan.diff( this.getStartTime(), anchor )
								.divide( length )
								* this.getStartTime().compareTo( anchor )
				)
		);
		
		long n2 = Math.round(
				Math.ceil(
						TimeSpan.diff( this.getStopTime(), anchor )
								.divide( length )
								* this.getStopTime().compareTo( anchor )
				)
		);
		
		// Loop over all n
		for (long i = n1; i <= n2; i++) {
			// Negative multiples are subtracted by their absolute value, placing boundaries before
			// the anchor.
			if ( i < 0 ) {
				splitTimes.add(
						TimeSpan.subtract( anchor, TimeSpan.multiply( length, Math.abs( i ) ) )
				);
			}
			else {
				splitTimes.add(
						TimeSpan.add( anchor, TimeSpan.multiply( length, i ) )
				);
			}
		}
		
		// List.toArray allocates a new array of the right size when the given one is shorter, so
		// all n2 - n1 + 1 times are passed on.
		return split(splitTimes.toArray(new TimeMoment[(int)(n2 - n1)]));
	}
	
	
	/**
	 * Splits the Trace at the given split times. Each resulting Trace holds
	 * the samples between two consecutive split times. If {@code splitTimes}
	 * is {@code null} or empty, if this Trace is empty, or if no split time
	 * falls inside the range of this Trace, the returned list contains only
	 * this Trace itself.
	 *
	 * @param splitTimes	{@link TimeMoment}s at which the trace shall be
	 * 						split; {@code null} entries are ignored.
	 * @return 				List of Traces.
	 */
	public List<Trace> split( TimeMoment... splitTimes )
	{
		List<Trace> traceSegments = new ArrayList<>();
		// The TreeSet sorts the boundaries and drops duplicates, so callers may pass them in any
		// order.
		TreeSet<TimeMoment> segmentBoundaries = new TreeSet<>();

		// Handle null and an empty splitTimes and remember the split times
		if (splitTimes == null || splitTimes.length == 0
				|| this.getRecordCount() == 0) {
			traceSegments.add( this );
			return traceSegments;
		}
		else {
			for (TimeMoment time : splitTimes) {
				if (time != null) {
					segmentBoundaries.add( time );
				}
			}
		}
		
		// segmentBoundaries is empty or all elements lie outside the trace
		// range; and therefore just return this Trace!
		// Note: this can be done, because the Trace must be continuous and
		// therefore there can be no sample of the trace in between split times.
		if (segmentBoundaries.isEmpty()
				|| segmentBoundaries.first().after( this.getStopTime() )
				|| (segmentBoundaries.last().before( this.getStartTime() )
						|| segmentBoundaries.last().equals( this.getStartTime() ) ) ) {
			traceSegments.add( this );
			return traceSegments;
		}
		
		// Add an auxiliary element at the end that has time after stop time.
		// This will cause the current (last inserted) record to be added to the
		// Trace.
		if ( segmentBoundaries.last().before( this.getStopTime() )
				|| segmentBoundaries.last().equals( this.getStopTime() ) ) {
			// A boundary 1 ns past the stop closes the last segment; without it the samples after
			// the last given boundary would get no segment.
			segmentBoundaries.add(
					TimeSpan.add( this.getStopTime(),
							new TimeSpan.Builder().addNanoSeconds( 1L ).build() ) );
		}
		
		// Segments are [currentStart, nextStart). The first one runs from the trace start to the
		// first boundary.
		TimeMoment currentStart = this.getStartTime();
		double previousSample = 0.0;

		// Add data of records to the segment bounded by currentStart and time.
		for (TimeMoment nextStart : segmentBoundaries) {
			if (nextStart == null) {
				throw new IllegalArgumentException(
						"Cannot split trace at time 'null'!"
				);
			}
			
			// Skip segments that lie totally outside the trace range.
			if ( this.getStopTime().before( currentStart )
					|| nextStart.before( this.getStartTime() )) {
				continue;
			}
			
			// The whole trace lies inside the segment [currentStart, nextStart):
			// return this Trace unchanged.
			if ( ( this.getStartTime().equals( currentStart )
				|| this.getStartTime().after( currentStart ) )
				&& this.getStopTime().before( nextStart )) {
				// Returns this Trace itself, not a copy, so later changes to either show in both.
				traceSegments.add( this );
				return traceSegments;
			}
			
			Trace trace = new Trace();

			// We can safely assume, that the trace is continuous (here)
			for ( Record record : this.mseedRecords ) {
				// A record starting exactly at nextStart belongs to the next segment.
				if (   record.getStopTime().before( currentStart )
					|| record.getStartTime().after( nextStart )
					|| record.getStartTime().equals( nextStart )) continue;
				
				// Record completely inside the segment: add it unchanged.
				if (  ( record.getStartTime().equals( currentStart )
					  || record.getStartTime().after( currentStart ) )
					&& record.getStopTime().before( nextStart )) {
					previousSample = record.lastSampleValue();
					trace.add( record );
					continue;
				}

				// cut record data: be sure to handle TICK times here!
				long first =
						record.getFirstIndexAfter( currentStart, true );
				long last =
						record.getLastIndexBefore( nextStart, false );
				if ( first <  0 ) {
					first = 0;
				}
				if ( last >= record.getSampleCount() ) {
					last = record.getSampleCount() - 1;
				}
				assert( ( first >= 0 ) &&
						( first <= (record.getSampleCount() - 1) ) ):
					"Invalid value for 'first': " + first;
				assert( ( last >= 0 ) &&
						( last <= (record.getSampleCount() - 1) ) ):
					"Invalid value for 'last' : " + last;

				// new trace will be a piece of old one
				double[] samples = record.getSampleData();

				// add a piece of trace until the end of record
				int used = 0;
				// i advances by the return value of putSampleData, so a cut that does not fit into
				// one record continues in further records until last is reached.
				for ( int i = (int) first; i <= last; i+=used ) {
					// create copy of record
					Record trimmed = Record.duplicate(record);
					// put data into trimmed record
					trimmed.clearData();
					// previousSample is carried across records and segments; it is 0 only for the
					// first cut record.
					used = trimmed.putSampleData(
							samples,                 // array
							i,
							(int)(last - i + 1),
							previousSample );
					int correction = record.buffer.getInt(
							Record.FixedHeader.TICK_CORRECTION.offset() );
					// Same activity-flag test and start time handling as in trim(start, length).
					boolean isApplied =
							( 2 == (
								record.buffer.get(
										Record.FixedHeader.ACTIVITY_FLAG.offset() )
								& (2) ) );
					if ( isApplied ) {
						trimmed.setStartTime( record.getTimeAt( i ),correction,false);
					}
					else {
						trimmed.setStartTime(
								record.getTimeAt( i ).subtract(
										TimeSpan.TICK.multiply( correction ) ),
										correction, true );
					}

					previousSample = trimmed.lastSampleValue();
					// add trimmed record to new trace
					trace.add(trimmed);
				}
			} // iterate records
			// Segments that received no samples are left out of the result.
			if ( trace.getRecordCount() > 0 ) {
				traceSegments.add( trace );
			}
			currentStart = nextStart;
		} // iterate times
		
		return traceSegments;
		
	} // split( times )

	
	/**
	 * Writes the caller Trace to specified output stream.
	 * 
	 * @param outStream	Stream to write data to.
	 * 
	 * @throws IntegrityException
	 * @throws IOException
	 */
	public void write( OutputStream outStream )
		throws IntegrityException, IOException {
		// Records are written in the set's sorted order.
		for ( Record record : mseedRecords ) {
			record.write( outStream );
		}
	}
	

	/**
	 * <p>
	 * Re-encodes all the data with the desired record size, data and encoding
	 * formats.<br\>
	 * It accepts <code>null</code> parameters.
	 * <code>null</code> parameter will be set to the
	 * characteristics of the first record.<br\>
	 * This function does not check if the passed
	 * parameters are valid. It is up to the user to
	 * decide whether to produce an invalid miniSEED record
	 * and use this method. 
	 * 
	 * @param recordSize	The desired record size.
	 * @param dataOrder		The desired data order.
	 * @param encoding		The desired encoding.
	 * @param use1001		Whether to use blockette 1001.
	 * 
	 * @return				The re-encoded trace.
	 */
	public Trace recode( int recordSize, ByteOrder dataOrder, EncodingFormat encoding, Boolean use1001 )
	{
		Trace recodedTrace = new Trace();
		// An empty trace yields an empty Trace, not null.
		if(this.mseedRecords.isEmpty()){
			return recodedTrace;
		}
		
		int seqenceNumber = this.mseedRecords.first().getSequenceNumber();
		int newRecordSize;
		// A size of zero or less keeps the first record's size.
		if(recordSize <= 0){
			newRecordSize = this.mseedRecords.first().size();
		}else{
			newRecordSize = recordSize;
		}
		
		ByteOrder newDataOrder;
		if(dataOrder == null){
			newDataOrder = this.mseedRecords.first().getByteOrder();
		}else{
			newDataOrder = dataOrder;
		}
		
		EncodingFormat newEncoding;
		if(encoding == null){
			newEncoding = this.mseedRecords.first().getCodec();
		}else{
			newEncoding = encoding;
		}
		
		boolean newUse1001;
		if(use1001 == null){
			newUse1001 = this.mseedRecords.first().hasBlockette( 1001 );
		}
		else {
			newUse1001 = use1001;
		}
		
		// get sample array
		double[] samples = this.sampleArray();
		int index = 0;
		double bias = 0.;
		
		while(index < samples.length){
			
			// The miniSEED sequence number field holds six digits, so values outside 1 to 999999
			// wrap to 1.
			if(seqenceNumber <= 0 || seqenceNumber >= 1000000){
				seqenceNumber = 1;
			}
			
			// create new empty record
			Record record = new Record( newRecordSize,
										newDataOrder,
										newEncoding,
										newUse1001 );
			// set header settings
			record.setSequenceNumber( seqenceNumber++ );
			record.setStationId( this.getStationId() );
			record.setLocationId( this.getLocationId() );
			record.setChannelId( this.getChannelId() );
			record.setNetworkId( this.getNetworkId() );
			record.setSamplePeriod( this.getSamplePeriod() );
			
			// set correct start time from first trace record
			record.setStartTime(this.mseedRecords.first().getTimeAt(index));
			
			// add max samples possible
			record.putSampleData( samples, index, bias );
			
			index += record.getSampleCount();
			// The last sample just stored seeds the next record.
			bias = samples[index - 1];
			// add filled in record to new trace
			recodedTrace.add( record );
		}
		return recodedTrace;
	}
	
	
	/**
	 * Method to return a sample array from miniSEED trace.
	 */
	public double[] sampleArray() {
		// Sized by getSampleCount, which throws ArithmeticException if the total exceeds the int
		// range.
		double[] result = new double[this.getSampleCount()];
		
		int count = 0;
		for (Record record : this.mseedRecords) {
			record.getSampleData( result, count, 0, record.getSampleCount() );
			count += record.getSampleCount();
		}
		
		return result;
	}
	
	
	/**
	 * Method to return a sample array from miniSEED trace.
	 * 
	 * @throws IntegrityException
	 */
	public double[] sampleArray( TimeMoment time, int length ) throws IntegrityException {
		assert (length >= 0) :
			"Cannot obtain a negative number of values.";
		
		if (mseedRecords.isEmpty()) {
			throw new IntegrityException(
					"The trace contains no data."
			);
		}
		
		if (time.after( this.getStopTime() )){
			throw new IntegrityException(
					"The requested time window is after the trace end."
			);
		}

		double[] result = null;
		int remaining = length;
		
		for (Record record : this.mseedRecords) {

			// Skip record before the window
			if ( record.getStopTime().before( time ) ) continue;
			
			// A time before the record's start gives a negative index; clamping to 0 takes the
			// record from its first sample.
			long start = Math.max(0,
					record.getFirstIndexAfter( time, true ) );

			// remaining can be at most <= Integer.MAX_VALUE, so this is
			// safe as long as Record.getSampleCOunt() is
			// Integer.MAX_VALUE at most as well.
			long lcount = Math.min(
					record.getSampleCount() - start,
					remaining );
			
			assert( start >= 0 &&
					start <= (record.getSampleCount() - 1) ) :
				"Invalid value for 'start': " + start;
			assert( lcount >= 0 &&
					lcount <= record.getSampleCount() ) :
				"Invalid value for 'length' : " + lcount;
			
			result = ArrayUtils.concatArrays(result,
					ArrayUtils.copySubArray(
							record.getSampleData(),
							(int) start,
							(int) lcount )
			);
			// remaining is recomputed from the collected length and caps what the next record
			// contributes.
			remaining = length - result.length;
			
			if (result.length < length) {
				continue;
			}
			else if (result.length == length) {
				return result;
			}
			else {
				throw new IntegrityException(
						"Decoded more data from the miniSEED trace than requested!"
				);
			}
		}
		
		// If we reach this point the requested number of data could not
		// be decoded!
		throw new IntegrityException(
				"Could not extract enough data from the miniSEED trace!"
		);
	}
	

	/**
	 * <p>
	 * Extracts the samples in the specified time window. If no time window is
	 * specified, then the samples of the whole trace are returned. If start
	 * time is <code>null</code>, then samples are extracted from the
	 * beginning of the first record in the trace of 'this'. If stop time is
	 * <code>null</code>, then samples are extracted up to the end of
	 * the last record in the trace of 'this'.
	 * </p>
	 * 
	 * @param start Start time of the window to be extracted.
	 * @param stop  Stop time of the window to be extracted.
	 * 
	 * @return the samples in the window. Will be <code>null</code> if this
	 *         trace is empty.
	 * 
	 * @throws IntegrityException if the window extends beyond the trace
	 * @throws IllegalArgumentException if the stop time is before the start time
	 */
	public double[] sampleArray( TimeMoment start, TimeMoment stop )
		throws IllegalArgumentException {
		
		double[] result = null;

		// An empty trace yields null, not an empty array.
		if (mseedRecords.size() == 0) {
			return null;
		}

		// Check/assure time range is equal to the requested one.
		TimeMoment windowStart;
		if ( start == null ) {
			windowStart = this.getStartTime();
		}
		else {
			windowStart = start;
		}
		TimeMoment windowStop;
		if ( stop == null ) {
			windowStop = this.getStopTime();
		}
		else {
			windowStop = stop;
		}

		// Perform check on arguments.
		if ( windowStop.before( windowStart ) ) {
			throw new IllegalArgumentException(
					"The start time ("
						+ windowStart
						+ ") must be before the stop time ("
						+ windowStop + ")."
			);
		}

		if ( windowStart.before( this.getStartTime() )
				|| windowStop.after( this.getStopTime() ) ) {
			// IntegrityException is thrown here without being declared, so it is an unchecked
			// exception. The window must lie inside the trace.
			throw new IntegrityException(
					"Requested time window extends beyond the miniSEED trace."
			);
		}
		
		// Extract samples for the requested time interval.
		for ( Record record : mseedRecords ) {

			// Skip record before the window
			if ( record.getStopTime().before( windowStart ) ) continue;
			
			// Records after the window: nothing left to extract.
			if ( record.getStartTime().after( windowStop ) ) break;
			
			// First precondition is for the first record that streches the
			// beginning of the window.
			if ( record.getStartTime().before( windowStart )
					&&   (record.getStopTime().equals( windowStart )
							|| record.getStopTime().after( windowStart ) )
					&& !record.getStopTime().after( windowStop ) ) {
				// From record start (1) to end (1)
				long startIndex = record.getFirstIndexAfter( windowStart, true );
				assert( ( startIndex >= 0 ) &&
						( startIndex <= (record.getSampleCount() - 1) ) ):
					"Invalid value for 'startIndex': " + startIndex;
				result = ArrayUtils.concatArrays(
						result,
						ArrayUtils.copySubArray(
								record.getSampleData(),
								(int) startIndex,
								record.getSampleCount() - (int) startIndex
						)
				);
			}
			
			// Then cases applying to all other records that completely lie
			// inside the window.
			else if ( (record.getStartTime().after( windowStart )
						|| record.getStartTime().equals( windowStart ))
					&& (record.getStopTime().before( windowStop )
							|| record.getStopTime().equals( windowStop )) ) {
				// From record start (1) to end (2)
				result = ArrayUtils.concatArrays(
						result,
						record.getSampleData()
				);
			}
			
			else if ( (record.getStartTime().before( windowStop )
						|| record.getStartTime().equals( windowStop ))
					&& !record.getStartTime().before( windowStart )
					&& record.getStopTime().after( windowStop )) {
				// From record start, (1) to record end (3)
				long stopIndex = record.getLastIndexBefore( windowStop, true );
				assert( ( stopIndex >= 0 ) &&
						( stopIndex <= (record.getSampleCount() - 1) ) ):
					"Invalid value for 'stopIndex': " + stopIndex;
				result = ArrayUtils.concatArrays(
						result,
						ArrayUtils.copySubArray(
								record.getSampleData(),
								0,
								(int) stopIndex + 1
						)
				);
			}
			
			// Next case can be only left over cases of records exactly on other
			// edge of the window.
			else if ( (record.getStartTime().before( windowStart )
						|| record.getStartTime().equals( windowStart ))
					&& (record.getStopTime().equals( windowStop )
							|| record.getStopTime().after( windowStop )) ) {
				// From record start (2) to end (1)
				long startIndex = record.getFirstIndexAfter( windowStart, true );
				long stopIndex = record.getLastIndexBefore( windowStop, true );
				assert( ( startIndex >= 0 ) &&
						( startIndex <= (record.getSampleCount() - 1) ) ):
					"Invalid value for 'startIndex': " + startIndex;
				assert( ( stopIndex >= 0 ) &&
						( stopIndex <= (record.getSampleCount() - 1) ) ):
					"Invalid value for 'stopIndex': " + stopIndex;
				result = ArrayUtils.concatArrays(
						result,
						ArrayUtils.copySubArray(
								record.getSampleData(),
								(int) startIndex,
								(int) (stopIndex - startIndex + 1)
						)
				);
			}
			
			// All positions of a record relative to the window are handled
			// above.
			else {
				throw new AssertionError(
						"Unhandled position of 'record' relative to 'trace'." );
			}
	
		} // For loop over the records in the trace.
		
		return result;

	} // sampleArray( start, stop )

	

}
