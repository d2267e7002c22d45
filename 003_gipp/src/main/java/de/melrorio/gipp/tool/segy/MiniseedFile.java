package de.melrorio.gipp.tool.segy;

import de.melrorio.gipp.common.file.FileUtils;
import de.melrorio.gipp.common.seis.miniseed.DiscontinuityException;
import de.melrorio.gipp.common.seis.miniseed.IntegrityException;
import de.melrorio.gipp.common.seis.miniseed.Record;
import de.melrorio.gipp.common.time.TimeMoment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;

/**
 * A quite small data structure which is used to hold information about the content of a miniseed 
 * file (e.g. station id, channel id, recording start, ...). The structure does not contain 
 * recorded data but only describes the most relevant information of a miniseed file.
 * Furthermore, no bulk data are created as long the file is accessed solely through this structure.
 * 
 * @see SegyGather
 * 
 */
public class MiniseedFile implements Comparable<MiniseedFile>, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Only header data of the first and last record are kept. samplePeriod takes no part in
	 * equals(), hashCode() or compareTo().
	 */
	private String station;
	private String channel;
	private String location;
	private String network;
	private File path;
	private TimeMoment start;
	private TimeMoment stop;
	private double samplePeriod;

	/**
	 * To generate this data structure the specified SEED file will be opened. But only the first and the last 
	 * record will be read from the file, so this constructor is very fast compared to complex 
	 * information retrievals. The file is closed again before the constructor returns.
	 */
	public MiniseedFile(final File file) throws IntegrityException, FileNotFoundException, IOException {
		
		Record first = new Record();
		Record last = new Record();
		FileInputStream inStream = null;
		try {
			// open the miniseed file and read the first and last record completely
			// (only checks the first and last record in the file since only header fields (start, stop, sample rate,
			// IDs) shall be parsed)
			long fileSize = file.length();
			inStream = new FileInputStream(file);
			first.read(inStream);
			// After the first record the stream sits at its end, and skipping the file size minus
			// two record lengths lands on the last record. This assumes every record has the first
			// record's size. Example: a 4096-byte file with 512-byte records skips 3072 bytes from
			// offset 512 to reach 3584.
			inStream.skip(fileSize - 2* first.size());
			last.read(inStream);

			// parse miniseed file content
			path = file;
			// Only the first and last record are compared, so identifiers that change in between
			// are not seen here. A mismatch is reported as a discontinuity.
			if (!first.getStationId().equals(last.getStationId())) {
				throw new DiscontinuityException("The \"station id\" at begin and end of file are different ('"+
					first.getStationId()+"' versus '"+last.getStationId()+"')! Maybe this is a multiplexed file?");
			} 
			station = first.getStationId();
			if (!first.getChannelId().equals(last.getChannelId())) {
				throw new DiscontinuityException("The \"channel id\" at begin and end of file are different ('"+
					first.getChannelId()+"' versus '"+last.getChannelId()+"')! Maybe this is a multiplexed file?");
			} 
			channel = first.getChannelId();
			if (!first.getLocationId().equals(last.getLocationId())) {
				throw new DiscontinuityException("The \"location id\" at begin and end of file are different ('"+
					first.getLocationId()+"' versus '"+last.getLocationId()+"')! Maybe this is a multiplexed file?");
			} 
			location = first.getLocationId();
			if (!first.getNetworkId().equals(last.getNetworkId())) {
				throw new DiscontinuityException("The \"network id\" at begin and end of file are different ('"+
					first.getNetworkId()+"' versus '"+last.getNetworkId()+"')! Maybe this is a multiplexed file?");
			}
			network = first.getNetworkId();
			// The periods are compared for exact equality, so values that differ only by rounding
			// are rejected. The message reports rates rather than periods.
			if (first.getSamplePeriod() != last.getSamplePeriod()) {
				throw new DiscontinuityException("Sampling period at begin and end of file are different ('"+
					first.getSampleRate()+" Hz' versus '"+last.getSampleRate()+" Hz')! Maybe this is a multiplexed file?");
			}
			this.samplePeriod = first.getSamplePeriod();
			// Start comes from the first record and stop from the last, so gaps between records
			// are not seen here.
			start = first.getStartTime(); 
			stop = last.getStopTime();
			// A stop equal to the start is accepted; only a start strictly after the stop fails.
			if (start.after(stop)) {
				throw new IntegrityException("Recording ends before it begins in file '"+file.getName()+
					"' (i.e. \"stop time\" is after \"start time\")!");
			}
			
		} finally {
			// Runs both on success and when any check above throws, so the stream is closed in
			// either case.
			FileUtils.flushClose(inStream);
		}
	}
	
	/**
	 * @return a string reporting the key information of the data structure
	 */
	public String toString() {
		return getFileName()+" ("+getStationId()+", "+getChannelId()+", "+getStartTime().toDateTimeString()+
			" to "+getStopTime().toDateTimeString()+")";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getStationId() == null) ? 0 : getStationId().hashCode());
		result = prime * result + ((getChannelId() == null) ? 0 : getChannelId().hashCode());
		result = prime * result + ((getNetworkId() == null) ? 0 : getNetworkId().hashCode());
		result = prime * result + ((getLocationId() == null) ? 0 : getLocationId().hashCode());
		// The file path is part of the identity, so the same recording read from two paths gives
		// two unequal objects.
		result = prime * result + ((getFile() == null) ? 0 : getFile().hashCode());
		result = prime * result + ((getStartTime() == null) ? 0 : getStartTime().hashCode());
		result = prime * result + ((getStopTime() == null) ? 0 : getStopTime().hashCode());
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
		MiniseedFile other = (MiniseedFile) obj;
		if (getStationId() == null) {
			if (other.getStationId() != null)
				return false;
		} else if (!getStationId().equals(other.getStationId()))
			return false;
		if (getChannelId() == null) {
			if (other.getChannelId() != null)
				return false;
		} else if (!getChannelId().equals(other.getChannelId()))
			return false;
		if (getLocationId() == null) {
			if (other.getLocationId() != null)
				return false;
		} else if (!getLocationId().equals(other.getLocationId()))
			return false;
		if (getNetworkId() == null) {
			if (other.getNetworkId() != null)
				return false;
		} else if (!getNetworkId().equals(other.getNetworkId()))
			return false;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		if (getStartTime() == null) {
			if (other.getStartTime() != null)
				return false;
		} else if (!getStartTime().equals(other.getStartTime()))
			return false;
		if (getStopTime() == null) {
			if (other.getStopTime() != null)
				return false;
		} else if (!getStopTime().equals(other.getStopTime()))
			return false;
		return true;
	}


	/**
	 * @param other	the object to be compared
	 * @throws NullPointerException if the other object is <code>null</code>
	 * @return number <code>i &lt; 0</code> if the current object should be used before the specified object, 
	 * <code>i == 0</code> if both objects are identical, or <code>i &gt; 0</code> if this object should be used after 
	 * the specified object (according to "station ID", "channel ID", "location ID", "network ID", "file path", "start time" and "stop time")
	 */
	public int compareTo(MiniseedFile other) {
		if (other == null) throw new NullPointerException();

		// Station comes first, so a sorted list groups a station's channels together, and within
		// one channel files are ordered by path before time. Unlike equals(), this needs all
		// identifiers and the path to be non-null.
		if (!getStationId().equals(other.getStationId())) {
			return getStationId().compareTo(other.getStationId());
		} else if (!getChannelId().equals(other.getChannelId())) {
			return getChannelId().compareTo(other.getChannelId());
		} else if (!getLocationId().equals(other.getLocationId())) {
			return getLocationId().compareTo(other.getLocationId());
		} else if (!getNetworkId().equals(other.getNetworkId())) {
			return getNetworkId().compareTo(other.getNetworkId());
		} else if (!path.equals(other.path)) {
			return path.compareTo(other.path);
		} else if (!getStartTime().equals(other.getStartTime())) {
			return getStartTime().compareTo(other.getStartTime());
		} else {	
			return getStopTime().compareTo(other.getStopTime());
		}
	}

	/**
	 * @return the file path of the represented SEED file
	 */
	public File getFile() {
		return path;
	}

	/**
	 * @return the file name of the represented SEED file
	 */
	public String getFileName() {
		if (path != null) {
			return path.getName();
		} else {
			return null;
		}
	}
	
	/**
	 * @return the station ID of the represented SEED file
	 */
	public String getStationId() {
		return station;
	}
	
	/**
	 * @return the channel ID of the represented SEED file
	 */
	public String getChannelId() {
		return channel;
	}
	
	/**
	 * @return the location ID of the represented SEED file
	 */
	public String getLocationId() {
		return location;
	}

	/**
	 * @return the network ID of the represented SEED file
	 */
	public String getNetworkId() {
		return network;
	}
	
	/**
	 * @return the start time of the first record of the represented SEED file
	 */
	public TimeMoment getStartTime() {
		return start;
	}
	
	/**
	 * @return the stop time of the last record of the represented SEED file
	 */
	public TimeMoment getStopTime() {
		return stop;
	}
	
	/**
	 * @return the sample period of the data contained in the SEED file. Thus the sampling rate 
	 * is the inverse of the returned value. The sample period is required to be the same for the 
	 * first and the last record of a SEED file.
	 */
	public double getSamplePeriod() {
		return samplePeriod;
	}
}
