package de.melrorio.gipp.common.file;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * This static class provides some methods to work with files and directories.
 */
public class FileUtils {
    private FileUtils() {} // Do no create instances of this class.

    /**
     * Get the rightmost string in filename behind the last '.' character really being part of the filename
     * part (and not just part of the directory part).
     *
     * For example: The parameter "c:\test\test.cube.gz" returns gz as result, "data.csv" returns "csv" and
     * "/data/DATA" returns empty string.
     *
     * @param fileName The filename where the suffix should be found.
     * @return The suffix part of the filename or empty string is no suffix found.
     */
    public static String getSuffix(final String fileName) {
        // Null in gives null out; otherwise the result is never null.
        if (fileName == null) {
            return null;
        }
        int dotPos = fileName.lastIndexOf('.');
        // Only File.separator counts as a directory separator. With no dot and no separator both
        // positions are -1. A dot inside a directory name sits before the last separator. Both
        // cases give "".
        int sepPos = fileName.lastIndexOf(File.separator);
        if (dotPos <= sepPos) {
            return "";
        } else {
            // A trailing dot gives "" ("file." gives ""), and a leading dot gives the rest
            // (".profile" gives "profile").
            return fileName.substring(dotPos + 1);
        }
    }

    /**
     * Same as {@link #getSuffix(String)}, just taking a file instead of a filename.
     */
    public static String getSuffix(final File file) {
        if (file == null) {
            return null;
        } else {
            return getSuffix(file.getName());
        }
    }

    /**
     * Return the basename of a filename by ignoring the path name and any suffix part.
     *
     * @param fileName The filename part for which the base name should be returned.
     * @return The base name
     */
    public static String getBasename(final String fileName) {
        if (fileName == null) {
            return null;
        }
        // Example: "/data/x.tar.gz" gives "x.tar", and "/data/README" gives "README".
        int dotPos = fileName.lastIndexOf('.');
        int sepPos = fileName.lastIndexOf(File.separator);
        // The positions are equal only when both are -1, meaning a plain name without a dot, which
        // is returned whole.
        if (dotPos < sepPos) {
            // Return part behind last separator char (no dot char found)
            return fileName.substring(sepPos + 1);
        } else if (dotPos > sepPos) {
            // Return only part behind separator and before dot char.
            return fileName.substring(sepPos + 1, dotPos);
        } else {
            // No path or extension part found 
            return fileName;
        }
    }

    /**
     * Same as {@link #getBasename(String)}, just taking a file instead of a filename.
     */
    public static String getBasename(final File file) {
        if (file == null) {
            return null;
        } else {
            return getBasename(file.getName());
        }
    }

    /**
     * Create a directory including all not existing parent directories.
     * @param directory A File object created with the path of the new directory.
     * @throws IOException Makes sure that the new directory was successfully
     *         created.
     */
    public static void makeDirectory(final File directory) throws IOException {
        // The result of mkdirs() is ignored because it is also false when the directory already
        // exists. isDirectory() decides success in both cases.
        directory.mkdirs();
        if (!directory.isDirectory()) {
            throw new IOException("Cannot create direcotry " + directory.getAbsolutePath()
                                  + "\".");
        }
    }

    /**
     * Copy a file to another file at different location. The target file is created by
     * copyFile; if it exists already, copying fails.
     * @param source The existing source file from where the data should be copied.
     * @param destination The target file where the data is written. If this is a
     *        directory, the file is created in that directory with the same name.
     * @throws IOException in case of any file reading or writing IO error.
     */
    public static void copyFile(final File source, final File destination) throws IOException {
        copyFile(source, destination, false, false);
    }

    /**
     * Copy a file to another file at different location. The target file is created by
     * copyFile. If the target file exists already, then copying fails unless the
     * forceOverwrite argument is set to true, in which case the existing file is removed first.
     * @param source The existing source file from where the data should be copied.
     * @param destination The target file where the data is written. If this is a directory,
     *        the file is created in that directory with the same name.
     * @param forceOverwrite If set to true, then a possibly existing file is removed
     *        first, then and only then the new data from "source" is written to destination.
     *        If false, an already existing target file causes an IOException.
     * @param preserveTime Transmitt the time stamp of the source file to the target file. If
     *        false, the time of the destination file is set to the moment when the file was
     *        written from source.
     * @throws IOException in case of any file reading or writing IO error.
     */
    public static void copyFile(final File source, final File destination,
                                final boolean forceOverwrite, final boolean preserveTime)
            throws IOException {
        File target;
        // If the destination is an existing directory, the file is created inside it under the
        // source's name.
        if (destination.isDirectory()) {
            target = new File(destination, source.getName());
        } else {
            target = destination;
        }

        if (!source.canRead()) {
            throw new IOException("Cannot copy file. Reason: Can't read from \""
                                  + source.getAbsolutePath() + "\"!");
        }
        // The absolute form yields a parent even for a bare relative name such as "out.dat".
        File parent = target.getAbsoluteFile().getParentFile();
        if ((parent == null) || !parent.isDirectory()) {
            throw new IOException("Cannot copy file. Reason: \"" + target.getParent()
                                  + "\" is not a directory!");
        }
        // Overwriting works by deleting first, and nothing is written if the deletion fails.
        if (forceOverwrite && target.exists() && !target.delete()) {
            throw new IOException("Cannot copy file. Reason: Unable to remove already "
                                  + "existing file \"" + target.getAbsolutePath() + "\" " + "first!");
        }
        // createNewFile() fails if the file already exists, which enforces the no-overwrite rule.
        // It runs before the empty-source check, so an empty source still produces an empty target
        // file.
        if (target.createNewFile() == false) {
            throw new IOException("Cannot copy file. Reason: File \"" + target.getAbsoluteFile()
                                  + "\" already exists!");
        }
        // A missing source was already rejected by canRead(), so a length of 0 here means an empty
        // file. preserveTime is not applied on this path.
        if (source.length() == 0) {
            // Don't need to do any more work (e.g. copy) when source file "does not exist"
            // respectively is empty.
            return;
        }

        long count = 0;
        FileInputStream is = null;
        FileOutputStream os = null;
        FileChannel in = null, out = null;
        // transferTo() may move fewer bytes than requested. The count is checked against the
        // source length after the channels are closed.
        try {
            is = new FileInputStream(source);
            in = is.getChannel();
            os = new FileOutputStream(target);
            out = os.getChannel();
            // Transfer in a loop, as a single call may move fewer bytes than requested.
            long size = in.size();
            while (count < size) {
                long transferred = in.transferTo(count, size - count, out);
                if (transferred <= 0) {
                    break;
                }
                count += transferred;
            }
        } finally {
            // Assume that both channels were opened and just try to flush close them
            flushClose(in);
            flushClose(is);
            flushClose(out);
            flushClose(os);
        }

        // The result of setLastModified() is ignored, so a failure to copy the time stamp raises
        // no error.
        if (preserveTime) {
            target.setLastModified(source.lastModified());
        }

        // On an incomplete transfer the partial target stays on disk when this exception is
        // thrown.
        if (count != source.length()) {
            throw new IOException("Cannot copy file. Reason: Incomplete transfer! Only "
                                  + count + " of expected " + source.length()
                                  + " bytes were transfered!");
        }
    }

    /**
     * Move a file to another file at different location. This calls copyFile() and after
     * a successful copying removes the source file, too. The target file is created; if
     * it exists already, moving fails.
     *
     * @param source The existing source file from where the data should be moved.
     * @param destination The target file where the data is written.
     * @throws IOException in case of any file reading or writing IO error.
     */
    public static void moveFile(final File source, final File destination) throws IOException {
        // Unlike copyFile(File, File), this short form keeps the source time stamp.
        moveFile(source, destination, false, true);
    }

    /**
     * Move a file to another file at different location. This calls copyFile(...) and after
     * a successful copying removes the source file, too. If the target file exists already,
     * then moving fails unless forceOverwrite is set to true, in which case the existing
     * file is removed first.
     *
     * @param source The existing source file from where the data should be moved.
     * @param destination The target file where the data is written. If this is a directory,
     *        the file is created in that directory with the same name.
     * @param forceOverwrite If set to true, then a possibly existing file is removed
     *        first, then and only then the new data from "source" is written to destination.
     *        If false, an already existing target file causes an IOException.
     * @param preserveTime Transmitt the time stamp of the source file to the target file. If
     *        false, the time of the destination file is set to the moment when the file was
     *        written from source.
     * @throws IOException in case of any file reading or writing IO error.
     */
    public static void moveFile(final File source, final File target,
                                final boolean forceOverwrite, final boolean preserveTime)
            throws IOException {
        // A failing copy throws before the source is touched, so the source is deleted only after
        // a complete copy.
        copyFile(source, target, forceOverwrite, preserveTime);
        // If the deletion fails, both source and target exist when the exception is thrown.
        if (!source.delete()) {
            throw new IOException("Cannot remove source file \"" + source.getAbsolutePath() + "\""
                                  + " after copying!");
        }
    }

    /**
     * This method captures all (I/O-) exceptions which could be thrown during flush and/or close calls
     * to the object calling method or element.
     * @param any Any class that implements Flushable or Closeable. If the object
     *    is null or an exception occurs when calling flush or close then no exception is thrown.
     */
    public static void flushClose(final Closeable any) {
        // Null is accepted so that callers can pass streams that were never opened.
        if (any == null) {
            return;
        }

        // Flush errors are swallowed so that close is still attempted.
        try {
            // Any close() call should flush the contents.
            if (any instanceof Flushable) {
                ((Flushable) any).flush();
            }
        } catch (IOException ignore) {
            // Ignore this possible exception as closing on next line is most important.
        }
        try {
            // Do not close System.out, System.err and System.in
            if (!any.equals(System.out) && !any.equals(System.err) && !any.equals(System.in)) {
                // Only IOException is caught, so a RuntimeException from close propagates.
                any.close();
            }
        } catch (IOException ignore) {
            // Ignore any exception!
        }
    }

}
