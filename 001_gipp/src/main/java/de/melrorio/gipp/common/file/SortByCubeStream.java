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
 * Sorts cube files with the following ascending priority:<br/>
 * - by its unit<br/>
 * - by its recorder start timestamp<br/>
 * - by its internal file number
 */
public class SortByCubeStream implements Comparator<File>
{
	/**
	 * Sort cube files first by the measured unit, second by the recorder start timestamp, third lastly
	 * by the internal cube file number.
	 * @param leftFile	A file to be compared.
     * @param rightFile	Another file to be compared.
     * @return	A negative integer, zero, or a positive integer as the first argument is less than, equal
     *			to, or greater than the second.
     * @throws NullPointerException if an argument is <code>null</code> 
     * @throws IllegalArgumentException if a given file cannot be found
     * @throws IntegrityException if at least one file is not a valid Cube stream.
	 */
	@Override
	public int compare(File leftFile, File rightFile) throws NullPointerException, IllegalArgumentException, IntegrityException
	{
		int result;
		HeaderBlock leftHeader = null;
		HeaderBlock rightHeader = null;
		RandomAccessFile leftRAF = null;
		RandomAccessFile rightRAF = null;
		TimeMoment leftStart, rightStart;
		int leftNumber, rightNumber;
		String leftUnit, rightUnit;
		
		if(leftFile == null || rightFile == null)
			throw new NullPointerException("Cannot compare 'null' files");

		try {
			// Open both files.
			leftRAF = new RandomAccessFile(leftFile, "r");
			rightRAF = new RandomAccessFile(rightFile, "r");

			// Get cube header of both files.
			leftHeader = CubeUtils.getHeader(leftRAF);
			if(leftHeader == null)
				throw new IntegrityException("'" + leftFile.getName() + "' is not a Cube file.");
			rightHeader = CubeUtils.getHeader(rightRAF);
			if(rightHeader == null)
				throw new IntegrityException("'" + rightFile.getName() + "' is not a Cube file.");

		} catch (FileNotFoundException e) {
			// compare cannot declare checked exceptions, so a missing file is wrapped as an
			// unchecked one.
			throw new IllegalArgumentException(e);
		} finally {
			// Both files are closed before comparing, so only the header values read above are
			// used from here on.
			FileUtils.flushClose(leftRAF);
			FileUtils.flushClose(rightRAF);
		}
		
		// Compare first all cube files which belong to the same unit.
		leftUnit = leftHeader.cubeName();
		rightUnit = rightHeader.cubeName();
		// Case is ignored, so units differing only in case fall through to the start time.
		result = leftUnit.compareToIgnoreCase(rightUnit);
		if(result != 0)
			return result;

		// Compare recorder start moment of two cube files.
		leftStart = leftHeader.approxRecorderStart();
		rightStart = rightHeader.approxRecorderStart();
		result = leftStart.compareTo(rightStart);
		if(result != 0)
			return result;

		// Compare internal cube stream file number.
		leftNumber = leftHeader.fileNumber();
		rightNumber = rightHeader.fileNumber();
		// Result looks like: leftNumber.compareTo(rightNumber);
		return leftNumber < rightNumber ? -1 : leftNumber == rightNumber ? 0 : 1;
	}
}
