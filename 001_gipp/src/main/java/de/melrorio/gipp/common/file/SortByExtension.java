package de.melrorio.gipp.common.file;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;

/**
 * Sorts files in ascending order first by case insensitive extension, second by case insensitive filename and last by
 * case insensitive full pathname.<br/>
 * The second sort is useful when two files with the same extension are compared where both files differs only in case
 * sensitive letters.
 * The third sort is needed when two paths with file with the same name and extension are compared. 
 */
public class SortByExtension implements Comparator<File>
{
	/**
	 * Sort files first by the file extension and on a match by its filename in ascending order.
	 * @param leftFile	A file to be compared.
     * @param rightFile	Another file to be compared.
     * @return	A negative integer, zero, or a positive integer as the first argument is less than, equal
     *			to, or greater than the second.
     * @throws IllegalArgumentException if an argument is <code>null</code> 
	 */
	@Override
	public int compare(File leftFile, File rightFile) throws IllegalArgumentException
	{
		String leftExtension, rightExtension;
		String leftFilename, rightFilename;
		String leftPathname, rightPathname;
		int result;
				
		if(leftFile == null || rightFile == null)
			throw new IllegalArgumentException("Cannot compare 'null' files");

		// Compare first extension and under same extension the basename.
		leftExtension = FileUtils.getSuffix(leftFile);
		rightExtension = FileUtils.getSuffix(rightFile);
		// The suffix is never null here, as both files are non-null. Files without an extension
		// have suffix "", which sorts before any other.
		result = leftExtension.compareToIgnoreCase(rightExtension);
		if(result != 0)
			return result;

		// Compare basename.
		leftFilename = FileUtils.getBasename(leftFile);
		rightFilename = FileUtils.getBasename(rightFile);
		// A file without a dot compares by its full name.
		result = leftFilename.compareToIgnoreCase(rightFilename);
		if(result != 0)
			return result;

		// Compare full filename.
		try {
			// The canonical path lets different spellings of the same file compare equal. If
			// resolving fails, the absolute path is used.
			leftPathname = leftFile.getCanonicalPath();
		} catch (IOException e) {
			leftPathname = leftFile.getAbsolutePath();
		}
		try {
			rightPathname = rightFile.getCanonicalPath();
		} catch (IOException e) {
			rightPathname = rightFile.getAbsolutePath();
		}
		result = leftPathname.compareToIgnoreCase(rightPathname);
		return result;
	}
}
