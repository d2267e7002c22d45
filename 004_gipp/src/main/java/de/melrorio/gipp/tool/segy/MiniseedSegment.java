/*
 * Splits a miniSEED file into runs of continuous records. Each run is described by its network,
 * station, location and channel ids, the first record's start time, the last record's stop time,
 * and the file and byte offset where the run begins. scan reads the records in order and closes a
 * run whenever Record.isContinuous rejects the next record. It collects the runs in a TreeSet
 * ordered by compareTo. equals, hashCode and compareTo all use the same eight fields, so two runs
 * are duplicates only when ids, times, file and offset all match. Instances are Serializable so
 * that a whole index can be cached and read back.
 */
package de.melrorio.gipp.tool.segy;

import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.seis.miniseed.IntegrityException;
import de.melrorio.gipp.common.seis.miniseed.Record;
import de.melrorio.gipp.common.time.TimeMoment;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Infos über einen Bereich kontinuierlicher miniseed-Daten.
 */
public class MiniseedSegment implements Comparable<MiniseedSegment>,
		Serializable {

	/**
	 * Every serialized segment carries this value, so an index cache written with a different
	 * value fails to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 2L;
	private final String network;
	private final String station;
	private final String location;
	private final String channel;
	private final TimeMoment start;
	private final TimeMoment stop;
	private final File path;
	/**
	 * Byte position of the run's first record in path. It is the summed size() of all records
	 * before it, so a reader can skip this many bytes to land on the run.
	 */
	private final long offset;

	/**
	 * Liest das Verzeichnis aller in einer Datei enthaltenen miniseed-
	 * Datensegmente.
	 * 
	 * @param file
	 *            Datei, deren Segmente gelistet und analysiert werden sollen
	 * @return sortierte Menge der Segmente
	 * @throws IntegrityException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static SortedSet<MiniseedSegment> scan(final File file)
			throws IntegrityException, FileNotFoundException, IOException {
		final SortedSet<MiniseedSegment> segments = new TreeSet<MiniseedSegment>();
		FileInputStream inStream = null;
		Record current = new Record();
		Record first = null;
		Record last = null;
		long offsetCurrent = 0;
		long offsetFirst = 0;

		try {
			inStream = new FileInputStream(file);
			while (current.read(inStream) > 0) {
				if (first == null) {
					first = current;
				}
				// Example with 512-byte records r1, r2 and r3, where r3 does not continue r2: r1
				// and r2 leave offsetCurrent at 1024. r3 then closes the run (offset 0, r1 to r2)
				// and opens a new one at offsetFirst 1024. After the loop, the run (1024, r3 to
				// r3) is added.
				if ((last != null) && !Record.isContinuous(last, current)) {
					segments.add(new MiniseedSegment(file, offsetFirst, first,
							last));
					first = current;
					offsetFirst = offsetCurrent;
				}
				// Advancing only after the discontinuity check lets offsetFirst above receive the
				// offset of current itself, not of the record after it.
				offsetCurrent += current.size();
				last = current;
				// A fresh Record is needed each time because first and last still refer to earlier
				// objects, and reusing one would overwrite the records they point to.
				current = new Record();
			}
		} catch (final EOFException e) {
			// A record cut short by end of file makes the whole scan fail, and the runs collected
			// so far are not returned.
			throw new IntegrityException(
					"Incomplete last miniSEED record! " + e.getMessage());
		} finally {
			FileUtils.flushClose(inStream);
		}

		// The last open run is added only here. first is still null when the file held no records,
		// which gives an empty set.
		if (first != null) {
			segments.add(new MiniseedSegment(file, offsetFirst, first, last));
		}
		return segments;
	}

	/**
	 * Erzeugt ein Segment aus dem ersten und letzten Record eines
	 * kontinuierlichen Bereichs einer miniseed-Datei.
	 * 
	 * @param miniseedFile
	 *            miniseed-Datei, die das Segment enthält
	 */
	private MiniseedSegment(final File miniseedFile, final long fileOffset,
			final Record first, final Record last) {
		// Ids and start time come from first and the stop time from last, so the segment spans the
		// whole run.
		path = miniseedFile;
		offset = fileOffset;
		station = first.getStationId();
		channel = first.getChannelId();
		location = first.getLocationId();
		network = first.getNetworkId();
		start = first.getStartTime();
		stop = last.getStopTime();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((getNetworkId() == null) ? 0 : getNetworkId().hashCode());
		result = prime * result
				+ ((getStationId() == null) ? 0 : getStationId().hashCode());
		result = prime * result
				+ ((getLocationId() == null) ? 0 : getLocationId().hashCode());
		result = prime * result
				+ ((getChannelId() == null) ? 0 : getChannelId().hashCode());
		result = prime * result
				+ ((getStartTime() == null) ? 0 : getStartTime().hashCode());
		result = prime * result
				+ ((getStopTime() == null) ? 0 : getStopTime().hashCode());
		result = prime * result + ((getFile() == null) ? 0 : getFile().hashCode());
		// The offset is hashed too, so runs with equal ids and times at different places in the
		// same file hash differently, in line with equals and compareTo.
		result = prime * result + Long.hashCode(offset);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final MiniseedSegment other = (MiniseedSegment) obj;
		if (getNetworkId() == null) {
			if (other.getNetworkId() != null) {
				return false;
			}
		} else if (!getNetworkId().equals(other.getNetworkId())) {
			return false;
		}
		if (getStationId() == null) {
			if (other.getStationId() != null) {
				return false;
			}
		} else if (!getStationId().equals(other.getStationId())) {
			return false;
		}
		if (getLocationId() == null) {
			if (other.getLocationId() != null) {
				return false;
			}
		} else if (!getLocationId().equals(other.getLocationId())) {
			return false;
		}
		if (getChannelId() == null) {
			if (other.getChannelId() != null) {
				return false;
			}
		} else if (!getChannelId().equals(other.getChannelId())) {
			return false;
		}
		if (getStartTime() == null) {
			if (other.getStartTime() != null) {
				return false;
			}
		} else if (!getStartTime().equals(other.getStartTime())) {
			return false;
		}
		if (getStopTime() == null) {
			if (other.getStopTime() != null) {
				return false;
			}
		} else if (!getStopTime().equals(other.getStopTime())) {
			return false;
		}
		if (path == null) {
			if (other.path != null) {
				return false;
			}
		} else if (!path.equals(other.path)) {
			return false;
		}
		if (offset != other.offset) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return (getFileName() + ", offset: #" + getOffset() + " ( "
				+ getStationId() + ", " + getChannelId() + ", "
				+ getStartTime().toDateTimeString() + " to "
				+ getStopTime().toDateTimeString() + ")");
	}

	@Override
	public int compareTo(final MiniseedSegment other) {
		if (other == null) {
			throw new NullPointerException();
		}
		// Order is network, station, location, channel, start, stop, file, offset. Within one id
		// combination, runs therefore come out by start time, which is the order in which
		// readTrace walks the index.
		if (!getNetworkId().equals(other.getNetworkId())) {
			return getNetworkId().compareTo(other.getNetworkId());
		}
		if (!getStationId().equals(other.getStationId())) {
			return getStationId().compareTo(other.getStationId());
		}
		if (!getLocationId().equals(other.getLocationId())) {
			return getLocationId().compareTo(other.getLocationId());
		}
		if (!getChannelId().equals(other.getChannelId())) {
			return getChannelId().compareTo(other.getChannelId());
		}
		if (!getStartTime().equals(other.getStartTime())) {
			return getStartTime().compareTo(other.getStartTime());
		}
		if (!getStopTime().equals(other.getStopTime())) {
			return getStopTime().compareTo(other.getStopTime());
		}
		if (!path.equals(other.path)) {
			return path.compareTo(other.path);
		}

		return Long.compare(offset, other.offset);
	}

	public File getFile() {
		return path;
	}

	public String getFileName() {
		if( path != null ) {
			return path.getName();
		}
		return null;
	}

	public long getOffset() {
		return offset;
	}

	public String getStationId() {
		return station;
	}

	public String getChannelId() {
		return channel;
	}

	public String getLocationId() {
		return location;
	}

	public String getNetworkId() {
		return network;
	}

	public TimeMoment getStartTime() {
		return start;
	}

	public TimeMoment getStopTime() {
		return stop;
	}

}
