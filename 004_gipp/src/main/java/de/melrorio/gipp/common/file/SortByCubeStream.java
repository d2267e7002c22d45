package de.melrorio.gipp.common.file;

import de.melrorio.gipp.common.seis.cube.CubeUtils;
import de.melrorio.gipp.common.seis.cube.HeaderBlock;
import de.melrorio.gipp.common.seis.cube.IntegrityException;
import de.melrorio.gipp.common.time.TimeMoment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.Comparator;

/**
 * Implements the ordering of Cube seismic data files based on <br>
 * <ul>
 * <li>StationName
 * <li>Starttime
 * <li>Sequence Number
 * </ul>
 * 
 */
public class SortByCubeStream implements Comparator<File> {
	public SortByCubeStream() {
	}

	/**
	 * Every call opens both files and reads their headers again, and nothing is cached between
	 * comparisons. An unreadable or non-Cube file aborts the sort with an unchecked exception
	 * rather than being ordered.
	 */
	@Override
	public int compare( File o1, File o2 ) throws NullPointerException,
	                                      IllegalArgumentException,
	                                      IntegrityException {
		if (o1 == null || o2 == null) {
			throw new NullPointerException( "Cannot compare 'null' files" );
		}

		HeaderBlock val1 = null;
		HeaderBlock val2 = null;
		{
			RandomAccessFile random1 = null;
			RandomAccessFile random2 = null;
			try {
				random1 = new RandomAccessFile( o1, "r" );
				random2 = new RandomAccessFile( o2, "r" );
				val1 = CubeUtils.getHeader( random1 );
				if (val1 == null) {
					throw new IntegrityException( "'"+ o1.getName() + "' is not a Cube file." );
				}
				val2 = CubeUtils.getHeader( random2 );
				if ( val2 == null) {
					throw new IntegrityException( "'"+ o2.getName() + "' is not a Cube file." );
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is wrapped in an unchecked exception because compare cannot
				// declare checked ones.
				throw new IllegalArgumentException( e );
			}
			finally {
				// Close the files - the headers have been read and are all
				// that is needed for the comparison
				FileUtils.flushClose( random1 );
				FileUtils.flushClose( random2 );
			}
		}

		String n1 = val1.cubeName();
		String n2 = val2.cubeName();
		// Station names compare without regard to case, so differently cased names fall through to
		// the time key.
		int res = n1.compareToIgnoreCase( n2 );
		if (res != 0) {
			return res;
		}

		// Give time the next try
		TimeMoment t1 = val1.approxRecorderStartup();
		TimeMoment t2 = val2.approxRecorderStartup();
		res = t1.compareTo( t2 );
		if (res != 0) {
			return res;
		}

		// Give sequence number a try
		int s1 = val1.fileNumber();
		int s2 = val2.fileNumber();
		// Integer.compare avoids the overflow that subtracting two sequence numbers could produce.
		res = Integer.compare( s1, s2 );
		return res;
	}
}
