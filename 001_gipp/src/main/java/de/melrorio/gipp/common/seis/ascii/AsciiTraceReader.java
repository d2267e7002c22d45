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
 * Read data from a text file.
 * The text file consists of lines of a timestamp and one value.
 * The time must be of a string format that is handled by {@link de.melrorio.gipp.common.time.TimeMoment}.
 * The value must be something that parses into a double precision floating point value.
 *
 * Empty lines (no data), lines that start with '#' character (comment), and lines that do not match the expected
 * format are ignored. Anything after a '#' is also ignored. The estimation is on a strict trust basis: "I know
 * the file contains good data, just take it and give me quickly data to work with". If the file was bad, the
 * nonsense result will pop up somewhere else.
 *
 * The values read are stored into a new time series container.
 *
 */
public class AsciiTraceReader extends TraceReader {

	/**
	 * Used when no block size is given: at most this many samples are returned per read call.
	 */
	private static final int DEFAULT_BLOCK_LENGTH = 1000;

    /**
     * Max number of samples to read per block.
     */
	private final int maxSamples;

	/**
	 * The reader to load the data from.
	 */
	private BufferedReader asciiReader;


	/**
	 * Create an instance that reads a reasonable default of lines with useful data.
     */
	public AsciiTraceReader(InputStream inStream) {
		this(inStream, DEFAULT_BLOCK_LENGTH);
	}

	/**
	 * Create an instance that reads at most the requested number of lines with useful data.
	 */
	public AsciiTraceReader(InputStream inStream, int blockSize) {
		// The stream is decoded with the platform's default character set.
		asciiReader = new BufferedReader(new InputStreamReader(inStream));
		// This is not validated. With zero or less, each read call stops after the first data
		// line, whether or not it parsed.
		maxSamples = blockSize;
	}

	@Override
	public void close() throws IOException {
		if (asciiReader != null) {
			asciiReader.close();
			// Setting the reader to null makes a second close do nothing and makes read return
			// null from then on.
			asciiReader = null;
		}
	}

	@Override
	public UnevenlySpacedTimeSeries read() throws IOException {
		if (asciiReader == null) {
			return null;
		}
		List<Sample> timeSeries = new ArrayList<Sample>();
		String textLine = null;
		while ((textLine = asciiReader.readLine()) != null) {
			textLine = textLine.trim();
			if (textLine.length() == 0) {
				// Skip empty lines.
				continue;
			}
			int commentPos = textLine.indexOf('#');
			if (commentPos == 0) {
				// Skip comment only lines.
				continue;
			} else if (commentPos > 0) {
				// Reduce the data line to the data portion, hopefully without messing up with the trailing comment.
				textLine = textLine.substring(0, commentPos);
			}
			try {
				// Extract the timestamp and a single value.
				String[] column = textLine.split("\\s+");
				// Trailing blanks before a '#' leave no empty column, because split drops trailing
				// empty strings. The timestamp must contain no whitespace.
				if (column.length == 2) {
					timeSeries.add(new Sample(TimeMoment.parse(column[0]), Double.parseDouble(column[1])));
				}
				// If the line does not contain enough or too many columns, it's skipped.
			} catch (NumberFormatException | InvalidDateException | ParserException e1) {
				// Ignore all junk, i.e., lines that don't match the expected timestamp plus numericals pattern.
			}
			// Limit the number of samples read. Useful when inspecting very large files.
			if (timeSeries.size() >= maxSamples) {
				break;
			}
		}
		// Null means end of stream, or that every remaining line was skipped.
		if (timeSeries.isEmpty()) {
			return null;
		}
		// Only this block's order is checked. Unsorted or duplicate timestamps throw
		// IllegalArgumentException here, which is not caught.
		return new UnevenlySpacedTimeSeries(timeSeries);
	}
}
