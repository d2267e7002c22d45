package de.melrorio.gipp.common.seis.ascii;

import de.melrorio.gipp.common.seis.Sample;
import de.melrorio.gipp.common.seis.TraceReader;
import de.melrorio.gipp.common.seis.UnevenlySpacedTimeSeries;
import de.melrorio.gipp.common.time.InvalidDateException;
import de.melrorio.gipp.common.time.ParserException;
import de.melrorio.gipp.common.time.TimeMoment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides a stream-based reader for seismic trace data from an
 * ASCII text file. The class is not thread-safe.
 */
public class AsciiTraceReader extends TraceReader {
	
	// Constants
	private static final int DEFAULT_BLOCK_LENGTH = 1000; // samples per "block"
	
	// Local data
	private final int maxSamples;
	private BufferedReader asciiReader;
	
	/**
	 * Constructor creates a new reader wrapping the given
	 * input stream. A default blocking length of 1000 samples
	 * is used.
	 * 
	 * @param inStream the ASCII input stream
	 */
	public AsciiTraceReader(InputStream inStream) {
		this(inStream, DEFAULT_BLOCK_LENGTH);
	}

	/**
	 * Constructor creates a new reader wrapping the given
	 * input stream.
	 * 
	 * @param inStream the ASCII input stream
	 * @param blockSize maximum number of time points to read
	 */
	public AsciiTraceReader(InputStream inStream, int blockSize) {
		asciiReader = new BufferedReader(new InputStreamReader(inStream));
		maxSamples = blockSize;
	}

	/**
	 * Closes the underlying reader. Further calls have no effect.
	 */
	public void close() throws IOException {
		if (asciiReader != null) {
			asciiReader.close();
			// Clearing the field makes later close() calls no-ops and makes read() return null.
			asciiReader = null;
		}
	}

	/**
	 * Reads the next block of "time value" lines. Comment lines and lines
	 * that cannot be parsed are skipped.
	 * 
	 * @return the parsed samples or 'null' if closed or no samples were found
	 */
	@Override
	public UnevenlySpacedTimeSeries read() throws IOException {
		// stream closed?
		if (asciiReader == null) {
			return null;
		}
		// parse lines
		List<Sample> timeSeries = new ArrayList<Sample>();
		String textLine = null;
		// Each call resumes where the previous one stopped, so successive calls return consecutive
		// blocks of at most maxSamples samples.
		while ((textLine = asciiReader.readLine()) != null) {
			// trim and check line
			textLine = textLine.trim();
			if (textLine.length() == 0) {
				continue;
			}
			int commentPos = textLine.indexOf('#');
			if (commentPos == 0) { 
				continue; // comment line
			}
			if (commentPos > 0) {
				textLine = textLine.substring(0, commentPos);
			}
			// parse line elements
			try {
				// Only lines with exactly two columns, time then value, become samples. "t v  #
				// note" is cut to "t v  ", and split drops the trailing empty string, which leaves
				// two columns.
				String[] column = textLine.split("\\s+");
				if (column.length == 2) {
					timeSeries.add(new Sample(TimeMoment.parse(column[0]), Double.parseDouble(column[1])));					
				}
			}
			catch (NumberFormatException | InvalidDateException | ParserException e) { 
			}
			// maximum block length reached?
			if (timeSeries.size() >= maxSamples) {
				break;
			}
		}
		// result
		if (timeSeries.isEmpty()) {
			// Null here also signals end of input, because a block is only empty when the stream
			// ran out before any line parsed.
			return null;
		}
		return new UnevenlySpacedTimeSeries(timeSeries);
	}

}
