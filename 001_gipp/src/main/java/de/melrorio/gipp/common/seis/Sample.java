package de.melrorio.gipp.common.seis;

import de.melrorio.gipp.common.time.TimeMoment;

import java.io.Serializable;

/**
 * Implements a multi-channel multi-frame sample/datum.
 */
public class Sample implements Serializable {
	
	// - Class variables -------------------------------------------------------------------------
	
	/** The unique class identifier */
	private static final long serialVersionUID = 1L;
	
	// - Instance variables ----------------------------------------------------------------------
	
	/** the time when the sample was recorded */
	private final TimeMoment time;
	
	/** array of values of the different recording channels */
	private final double[] values;
	
	// - Constructor -----------------------------------------------------------------------------
	
	/**
	 * @param	time the time at which the sample was captured
	 * @param	values the values of the different recording channels
	 */
	public Sample(TimeMoment time, double... values) {
		
		// validate input
		if (time == null)
			throw new IllegalArgumentException("No sample time was given!");
		// The time is assigned before the values are checked; a failed check still throws, so no
		// half-built object escapes.
		this.time = time;
		// A sample must hold at least one channel value.
		if (values == null || values.length == 0)
			throw new IllegalArgumentException("No sample value(s) were given");
		
		// copy the values
		this.values = new double[values.length];
		// The values are copied, so later changes to the caller's array do not reach this sample.
		for (int i = 0; i < values.length; i++)
			this.values[i] = values[i];
	}
	
	/**
	 * @param	time the time at which the sample was captured
	 * @param	values the values of the different recording channels
	 */
	public Sample(TimeMoment time, int... values) {
		
		// validate input
		if (time == null)
			throw new IllegalArgumentException("No sample time was given!");
		this.time = time;
		if (values == null || values.length == 0)
			throw new IllegalArgumentException("No sample value(s) were given");
		
		// copy the values
		this.values = new double[values.length];
		// int values widen to double exactly.
		for (int i = 0; i < values.length; i++)
			this.values[i] = values[i];
	}
	
	// - Methods ---------------------------------------------------------------------------------
	
	/**
	 * Returns the number of recording channels for this sample.
	 * 
	 * @return	the number of channels of this sample
	 */
	public int getNumberOfChannels() {
		assert values != null : "The 'Sample' contains no data values!";
		return values.length;
	}
	
	/**
	 * Returns the time at which the sample was recorded.
	 * 
	 * @return	the time of the sample
	 */
	public TimeMoment getTime() {
		assert time != null : "The 'Sample' contains no 'recording time'!";
		return time;
	}
	
	/**
	 * Returns the value of the specified recoding channel of this sample.
	 * 
	 * @param	channel the channel
	 * @return	the sample value for the specified channel
	 * @throws	IndexOutOfBoundsException if invalid channel number is specified
	 */
	public double getValue(int channel) throws IndexOutOfBoundsException {
		assert values != null : "The 'Sample' contains no data values!";
		if (channel < 0 || channel >= values.length)
			throw new IndexOutOfBoundsException("Sample only contains " + values.length +
					" recoding channels. However, channel #" + channel + " was requested!");
		else
			return values[channel];
	}
	
	/**
	 * Returns all values of this sample.
	 * 
	 * @return	all values contained in this sample
	 */
	public double[] getAllValues() {
		assert values != null : "The 'Sample' contains no data values!";
		// This returns the internal array, not a copy; writes by the caller change this sample,
		// its equals result and its hash code.
		return values;
	}
	
	/**
	 * Creates a hash-code for this sample from its time and values.
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		
		assert time != null : "The 'Sample' contains no 'recording time'!";
		assert values != null : "The 'Sample' contains no data values!";
		
		int hash = 7;
		hash = 37*hash + (null == time ? 0 : time.hashCode());
		
		// Each channel value is mixed into the hash in channel order, so the same values in
		// another order give a different hash.
		for (double value : values)
			hash = 37*hash + Double.valueOf(value == 0.0 ? 0.0 : value).hashCode();
		
		return hash;
	}
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		
		assert time != null : "The 'Sample' contains no 'recording time'!";
		assert values != null : "The 'Sample' contains no data values!";
		
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Sample))
			return false;
		Sample other = (Sample)obj;
		
		// Time is compared first; samples at different times are never equal, whatever their
		// values.
		if (!time.equals(other.time))
			return false;
		
		if (getNumberOfChannels() != other.getNumberOfChannels())
			return false;
		for (int i = 0; i < values.length; i++)
			if (values[i] != other.values[i])
				return false;
		
		return true;
	}
	
	/**
	 * Compares the recording times of two samples.
	 *
	 * @param	other the sample time with which to compare this sample time
	 * @return	<code>true</code>, if the recording times of both samples is equal
	 */
	public boolean equalsTime(Sample other) {
		
		assert time != null : "The 'Sample' contains no 'recording time'!";
		
		if (this == other)
			return true;
		if (other == null)
			return false;
		
		// Only the recording times are compared; channel values are ignored.
		return time.equals(other.time);
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		
		StringBuilder buffer = new StringBuilder();
		buffer.append( time.toString() ).append(" ");
		for (double value : values)
			buffer.append('[').append(value).append(']');
		return buffer.toString();
	}
	
	/**
	 * Static sample shifting method.
	 * 
	 * @return	the shifted sample
	 */
	public static Sample shift(Sample sample, double offset) {
		
		// verify input
		if (sample == null)
			throw new IllegalArgumentException("No sample was given.");
		
		// apply offset
		double[] buffer = sample.getAllValues().clone();
		// The clone is needed because getAllValues returns the internal array; changing it in
		// place would alter the input sample.
		for (int i = 0; i < buffer.length; i++)
			buffer[i] += offset;
		
		// return result
		return new Sample(sample.getTime(), buffer);
	}
	
	/**
	 * Static sample shifting using multiple offsets.
	 * 
	 * @return	the shifted sample
	 */
	public static Sample shift(Sample sample, double... offsets) {
		
		// verify input
		if (sample == null)
			throw new IllegalArgumentException("No sample was given.");
		if (offsets == null)
			throw new IllegalArgumentException("No offsets were given.");
		// One offset is needed per channel, applied in channel order.
		if (offsets.length != sample.getNumberOfChannels())
			throw new IllegalArgumentException("Number of offsets differs " +
					"from the number of channels recorded in the sample.");
		
		// apply offsets
		double[] buffer = sample.getAllValues().clone();
		// The buffer is a clone, so the input sample is left unchanged.
		for (int i = 0; i < buffer.length; i++)
			buffer[i] += offsets[i];
		
		// return result
		return new Sample(sample.getTime(), buffer);
	}
	
	/**
	 * Static sample scaling method.
	 * 
	 * @return	the scaled sample
	 */
	public static Sample scale(Sample sample, double factor) {
		
		// verify input
		if (sample == null)
			throw new IllegalArgumentException("No sample was given.");
		
		// apply factor
		double[] buffer = sample.getAllValues().clone();
		// The clone keeps the input sample unchanged, since getAllValues returns the internal
		// array.
		for (int i = 0; i < buffer.length; i++)
			buffer[i] *= factor;
		
		// return result
		return new Sample(sample.getTime(), buffer);
	}
	
	/**
	 * Static sample scaling using multiple factors.
	 * 
	 * @return	the scaled sample
	 */
	public static Sample scale(Sample sample, double... factors) {
		
		// verify input
		if (sample == null)
			throw new IllegalArgumentException("No sample was given.");
		if (factors == null)
			throw new IllegalArgumentException("No scaling factors were given.");
		// One factor is needed per channel, applied in channel order.
		if (factors.length != sample.getNumberOfChannels())
			throw new IllegalArgumentException("Number of scaling factors differs " +
					"from the number of channels recorded in the sample.");
		
		// apply scaling
		double[] buffer = sample.getAllValues().clone();
		for (int i = 0; i < buffer.length; i++)
			buffer[i] *= factors[i];
		
		// return result
		return new Sample(sample.getTime(), buffer);
	}
}
