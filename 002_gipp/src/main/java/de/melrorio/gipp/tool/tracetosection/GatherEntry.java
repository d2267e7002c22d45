package de.melrorio.gipp.tool.tracetosection;

import de.melrorio.gipp.common.time.TimeMoment;

/**
 * Class representing a single entry (trace) in a gather / section.
 * 
 * Each entry knows about the associated shot point, receiver and time interval.
 * It defines a total order
 */
public class GatherEntry implements Comparable<GatherEntry> {

    /**
     * All four fields are final and set only by the constructor, so hashCode, equals and compareTo
     * stay stable while an entry sits in a hashed or sorted collection.
     */
    private final ShotPoint       seismicSource;
    private final ReceiverPoint   seismicReceiver;
    private final TimeMoment      startTime;
    private final TimeMoment      stopTime;

    /**
     * Nulls are accepted here. equals and hashCode tolerate them, but compareTo and the getters
     * that delegate to the shot or receiver dereference them.
     */
    public GatherEntry(final ShotPoint shot, final ReceiverPoint receiver,
                       final TimeMoment start, final TimeMoment stop) {
        this.seismicSource = shot;
        this.seismicReceiver = receiver;
        this.startTime = start;
        this.stopTime = stop;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getRecorderName() + ", " + getRecorderChannel() + ", "
                + getStartTime().toDateTimeString() + " to "
                + getStopTime().toDateTimeString();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, so equal entries get equal hash
        // codes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((seismicSource == null) ? 0 : seismicSource.hashCode());
        result = prime * result + ((seismicReceiver == null) ? 0 : seismicReceiver.hashCode());
        result = prime * result + ((startTime == null) ? 0 : startTime.hashCode());
        result = prime * result + ((stopTime == null) ? 0 : stopTime.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so an instance of a subclass never equals a plain
        // GatherEntry.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GatherEntry other = (GatherEntry)obj;
        if (seismicSource == null) {
            if (other.seismicSource != null) {
                return false;
            }
        } else if (!seismicSource.equals(other.seismicSource)) {
            return false;
        }
        if (seismicReceiver == null) {
            if (other.seismicReceiver != null) {
                return false;
            }
        } else if (!seismicReceiver.equals(other.seismicReceiver)) {
            return false;
        }
        if (startTime == null) {
            if (other.startTime != null) {
                return false;
            }
        } else if (!startTime.equals(other.startTime)) {
            return false;
        }
        if (stopTime == null) {
            if (other.stopTime != null) {
                return false;
            }
        } else if (!stopTime.equals(other.stopTime)) {
            return false;
        }
        return true;
    }

    /**
     * Compares 2 {@link GatherEntry} objects in respect to the total order
     * defined by the associated {@link ShotPoint}, {@link ReceiverPoint} and
     * time window.
     * 
     */
    @Override
    public int compareTo(GatherEntry other) {
        // This matches quite well with the contract of 'compareTo()'.
        if (other == null) {
            // Throwing on null is what the Comparable contract requires.
            throw new NullPointerException();
        }

        // Ordered by shot point, then receiver, then start time, then stop time. Each field's
        // equals is checked before its compareTo, so a result of 0 requires all earlier fields to
        // be equal.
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

    /** <p>Convenience method</p>
     * 
     * @return The instrument name of the recorder that gathered the record.
     */
    public String getRecorderName() {
        return seismicReceiver.getRecorderName();
    }

    /** <p>Convenience method</p>
     * 
     * @return The channel name of the recorder channel that gathered the
     *         record.
     */
    public String getRecorderChannel() {
        return seismicReceiver.getRecorderChannel();
    }

    /**
     * 
     * @return The start time for the record.
     */
    public TimeMoment getStartTime() {
        return this.startTime;
    }

    /**
     * 
     * @return The stop time for the record.
     */
    public TimeMoment getStopTime() {
        return this.stopTime;
    }

    /**
     * 
     * @return The SEG-Y channel.
     */
    public int getChannel() {
        // The numeric SEG-Y channel, separate from the recorder channel name returned by
        // getRecorderChannel.
        return seismicReceiver.getSegyChannel();
    }

    /**
     * 
     * @return The field file identification number associated with the
     *         {@code ShotPoint}.
     */
    public int getFFID() {
        return seismicSource.getFfid();
    }

    /**
     * 
     * @return The trigger time of the source.
     */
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
