package de.melrorio.gipp.tool.segy;

import de.melrorio.gipp.common.time.TimeMoment;

/**
 * Data structure used to assign recorded seismic data to a specific seismic shot events. 
 * The recorded data might contain multiple individual seismic events. 
 * Note that objects of this type will be typically used in relation to a recorded data stream. 
 * The time period component will therefore typically be defined for a specific data source.
 * 
 * @see ShotPoint
 * @see ReceiverPoint
 * @see GatherList
 */
public class GatherEntry implements Comparable<GatherEntry> {

	/**
	 * Equality, hash and order use all four fields. Receiver equality rests only on the SEG-Y
	 * channel number, so entries for differently named receivers with the same channel, shot and
	 * times are equal.
	 */
	private final ShotPoint seismicSource;
	private final ReceiverPoint seismicReceiver;
	private final TimeMoment startTime;
	private final TimeMoment stopTime;
	
	/**
	 * Construct the data structure.
	 * @param shot information about the source of the wave field (e.g. a seismic shot or a natural earthquake event)
	 * @param receiver information about the seismic receiver/instrument whose recorded data are contained in
	 * @param start start time of the recording associated with the seismic event
	 * @param stop end time of the recording associated with the seismic event
	 */
	public GatherEntry(final ShotPoint shot, final ReceiverPoint receiver, final TimeMoment start, final TimeMoment stop) {
		// Values are stored as given, without null or order checks. compareTo() needs all four
		// fields non-null, while equals() and hashCode() accept nulls.
		seismicSource = shot;
		seismicReceiver = receiver;
		startTime = start;
		stopTime = stop;
	}

	/**
	 * @return table of the information contained in this data structure 
	 */
	public String toString() {
		// Only recorder data and times are printed, not the shot, so entries for different shots
		// can produce the same text.
		return getRecorderName()+", "+getRecorderChannel()+", "+getStartTime().toDateTimeString()+
			" to "+getStopTime().toDateTimeString();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((seismicSource == null) ? 0 : seismicSource.hashCode());
		result = prime * result + ((seismicReceiver == null) ? 0 : seismicReceiver.hashCode());
		result = prime * result + ((startTime == null) ? 0 : startTime.hashCode());
		result = prime * result + ((stopTime == null) ? 0 : stopTime.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GatherEntry other = (GatherEntry) obj;
		if (seismicSource == null) {
			if (other.seismicSource != null)
				return false;
		} else if (!seismicSource.equals(other.seismicSource))
			return false;
		if (seismicReceiver == null) {
			if (other.seismicReceiver != null)
				return false;
		} else if (!seismicReceiver.equals(other.seismicReceiver))
			return false;
		if (startTime == null) {
			if (other.startTime != null)
				return false;
		} else if (!startTime.equals(other.startTime))
			return false;
		if (stopTime == null) {
			if (other.stopTime != null)
				return false;
		} else if (!stopTime.equals(other.stopTime))
			return false;
		return true;
	}


  /**
   * Compares the specified {@link GatherEntry} first by the source, then by the receiver, 
   * then by the recording start time and finally by the recording stop time.
   * @return a negative integer, zero, or a positive integer as this entry is ordered before, 
   * equal to, or after the specified entry.
   * @throws  NullPointerException if other is <code>null</code>.
   */
  public int compareTo(GatherEntry other)
  {
  	if (other == null) throw new NullPointerException();
  	
  	// Order is shot, then receiver channel, then start, then stop. Each field's compareTo is only
  	// consulted once equals() has found a difference.
  	if (!this.seismicSource.equals(other.seismicSource)) {
  		return this.seismicSource.compareTo(other.seismicSource);
  	} else if (!this.seismicReceiver.equals(other.seismicReceiver)) {
  		return this.seismicReceiver.compareTo(other.seismicReceiver);
  	} else if (!this.startTime.equals(other.startTime)) {
  		return this.startTime.compareTo(other.startTime);
  	} else {
  		return this.stopTime.compareTo(other.stopTime);
  	}
  	
  }

	public String getRecorderName() {
		return seismicReceiver.getRecorderName();
	}
	
	public String getRecorderChannel() {
		return seismicReceiver.getRecorderChannel();
	}
	
	public TimeMoment getStartTime() {
		return startTime;
	}
	
	public TimeMoment getStopTime() {
		return stopTime;
	}

	public int getChannel() {
		return seismicReceiver.getSegyChannel();
	}

	public int getFFID() {
		return seismicSource.getFfid();
	}
	
	public TimeMoment getShotTime() {
		return seismicSource.getTriggerTime();
	}

	public ShotPoint getShot() {
		return seismicSource;
	}

	public ReceiverPoint getReceiver() {
		return seismicReceiver;
	}
	
}
