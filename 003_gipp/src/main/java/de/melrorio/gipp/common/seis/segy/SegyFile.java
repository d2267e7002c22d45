package de.melrorio.gipp.common.seis.segy;

import de.melrorio.gipp.common.geo.LatLonPoint;
import de.melrorio.gipp.common.time.TimeMoment;
import de.melrorio.gipp.common.time.TimeSpan;

import java.io.IOException;
import java.util.List;

/**
 * A file of seismic traces in one of the SEG-Y flavours. The header fields of the next trace
 * are set first, then the trace is appended.
 */
public interface SegyFile {

	/** Flush pending data to the file and close it. */
	void closeFile();

	/** Append the current trace header and data to the file. */
	void appendTraceToFile() throws IOException;

	/** @return the name of the file, or "" if it has none */
	String getFileName();

	/** @return the largest number of samples that a trace may hold */
	int maxTraceLength();

	void setTraceFFID(int ffid);

	void setTraceChannel(int channel);

	void setTraceTiming(TimeMoment triggerTime, TimeMoment recordingStart, TimeMoment firstSample);

	void setTraceGeomety(LatLonPoint shotLatLon, double shotElevation, LatLonPoint receiverLatLon, double receiverElevation);

	void setTraceOptional(List<Float> optional);

	/**
	 * @throws SegyException If the trace is too long for the format.
	 */
	void setTraceData(double[] samples, TimeSpan period);
}
