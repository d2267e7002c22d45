/*
 * Orders Cube files by reading the header of each file. It compares the unit name ignoring case,
 * then the approximate recorder start, then the file number. Both files are opened and their
 * headers parsed on every comparison, so a sort reopens each file many times. Failures are raised
 * as unchecked exceptions, so the comparator can be passed straight to sorting code or to a
 * SortedFileSet.
 */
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
 * Sort Cube files by Cube unit name, then by approximate recorder start and file number.
 */
public class SortByCubeStream implements Comparator<File> {
    @Override
    public int compare(final File leftFile, final File rightFile)
            throws NullPointerException, IllegalArgumentException, IntegrityException {
        if ((leftFile == null) || (rightFile == null)) {
            throw new NullPointerException("Cannot compare 'null' files");
        }

        HeaderBlock leftHeader = null, rightHeader = null;
        RandomAccessFile leftRAF = null, rightRAF = null;

        // Both files are opened before either header is read. The finally block closes whichever
        // was opened, even when the second open or a header read throws.
        try {
            leftRAF = new RandomAccessFile(leftFile, "r");
            rightRAF = new RandomAccessFile(rightFile, "r");
            leftHeader = CubeUtils.getHeader(leftRAF);
            if (leftHeader == null) {
                throw new IntegrityException("'" + leftFile.getName() + "' is not a Cube file.");
            }
            rightHeader = CubeUtils.getHeader(rightRAF);
            if (rightHeader == null) {
                throw new IntegrityException("'" + rightFile.getName() + "' is not a Cube file.");
            }
        } catch (FileNotFoundException e) {
            // Compare cannot throw the checked FileNotFoundException, so a missing file surfaces
            // as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        } finally {
            FileUtils.flushClose(leftRAF);
            FileUtils.flushClose(rightRAF);
        }

        // Both headers are non-null here, because a null header has already thrown.
        String leftUnit = leftHeader.cubeName();
        String rightUnit = rightHeader.cubeName();
        int result = leftUnit.compareToIgnoreCase(rightUnit);
        if (result != 0) {
            return result;
        }
        TimeMoment leftStart = leftHeader.approxRecorderStart();
        TimeMoment rightStart = rightHeader.approxRecorderStart();
        result = leftStart.compareTo(rightStart);
        if (result != 0) {
            return result;
        }
        int leftNumber = leftHeader.fileNumber();
        int rightNumber = rightHeader.fileNumber();
        // Three-way comparison rather than subtraction, which could overflow int; e.g. 3 against 7
        // gives -1.
        result = (leftNumber < rightNumber) ? -1 : ((leftNumber == rightNumber) ? 0 : 1);
        return result;
    }
}
