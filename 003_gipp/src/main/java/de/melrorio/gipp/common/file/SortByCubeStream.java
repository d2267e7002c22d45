/*
 * Orders files by their cube headers, so that sorting groups files by cube name, then approximate
 * recorder start, then file number. Both files are opened read-only and their headers read; both
 * handles then go to FileUtils.flushClose before any field is compared. A file without a cube
 * header raises IntegrityException.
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

public class SortByCubeStream implements Comparator<File> {
    public int compare(File leftFile, File rightFile) throws NullPointerException, IllegalArgumentException,
            IntegrityException {
        if(leftFile == null || rightFile == null)
            throw new NullPointerException("Cannot compare 'null' files");
        HeaderBlock leftHeader = null, rightHeader = null;
        RandomAccessFile leftRAF = null, rightRAF = null;
        try {
            // Both files are opened before either header is read, so a missing right file fails
            // even when the left one is not a cube file.
            leftRAF = new RandomAccessFile(leftFile, "r");
            rightRAF = new RandomAccessFile(rightFile, "r");
            leftHeader = CubeUtils.getHeader(leftRAF);
            if(leftHeader == null)
                throw new IntegrityException("'" + leftFile.getName() + "' is not a Cube file.");
            rightHeader = CubeUtils.getHeader(rightRAF);
            if(rightHeader == null)
                throw new IntegrityException("'" + rightFile.getName() + "' is not a Cube file.");
        } catch(FileNotFoundException ex) {
            // The checked exception is wrapped because compare cannot declare it.
            throw new IllegalArgumentException(ex);
        } finally {
            FileUtils.flushClose(leftRAF);
            FileUtils.flushClose(rightRAF);
        }
        // Both headers are non-null here, since a null header threw above.
        String leftUnit = leftHeader.cubeName(), rightUnit = rightHeader.cubeName();
        int result = leftUnit.compareToIgnoreCase(rightUnit);
        if(result != 0)
            return result;
        TimeMoment leftStart = leftHeader.approxRecorderStart(), rightStart = rightHeader.approxRecorderStart();
        result = leftStart.compareTo(rightStart);
        if(result != 0)
            return result;
        int leftNumber = leftHeader.fileNumber(), rightNumber = rightHeader.fileNumber();
        // Compares directly rather than subtracting, so extreme values cannot overflow; 2 vs 5
        // gives -1.
        result = (leftNumber < rightNumber) ? -1 : ((leftNumber == rightNumber) ? 0 : 1);
        return result;
    }
}
