package de.melrorio.gipp.common.file;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;

/**
 * Class which implements an ordering for Files sorted by their file extension where a "missing"
 * extension stands first. If files have the same extension, then they are ordered by their
 * basename and then by their path, in the same manner as Strings using compareToIgnoreCase().
 */
public class SortByExtension implements Comparator<File> {
    /**
     * Compare two files by their extension and if both have the same extension by their
     * filename (without extension).
     */
    @Override
    public int compare(final File leftFile, final File rightFile)
                                     throws IllegalArgumentException {
        if ((leftFile == null) || (rightFile == null)) {
            throw new IllegalArgumentException("Cannot compare 'null' files");
        }

        // Never null here, since a File always has a name. Files without an extension get "" and
        // sort first, e.g. "README" before "b.csv" before "a.txt".
        String leftExtension = FileUtils.getSuffix(leftFile);
        String rightExtension = FileUtils.getSuffix(rightFile);
        int result = leftExtension.compareToIgnoreCase(rightExtension);
        if (result != 0) {
            return result;
        }
        String leftFilename = FileUtils.getBasename(leftFile);
        String rightFilename = FileUtils.getBasename(rightFile);
        result = leftFilename.compareToIgnoreCase(rightFilename);
        if (result != 0) {
            return result;
        }
        // The path tiebreak keeps equally named files in different directories distinct. In a
        // TreeSet, a result of 0 would drop one of them.
        String leftPathname, rightPathname;
        try {
            leftPathname = leftFile.getCanonicalPath();
        } catch (IOException e) {
            // If the canonical path cannot be resolved, the absolute path is used instead.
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
