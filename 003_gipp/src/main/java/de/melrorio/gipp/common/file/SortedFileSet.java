package de.melrorio.gipp.common.file;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Sets of filenames, which then can be added, removed or iterated easily. This set can deal with either a path of a
 * single file or the path of a directory whose contained files are all added. These file paths can be unsorted,
 * redundant, and relative to the current working directory.
 */
public class SortedFileSet extends TreeSet<File> implements Enumeration<InputStream> {
    private static final long serialVersionUID = 1L;

    /** The token for referring to STDERR as pseudo-file. */
    public static final File STANDARD_ERROR_TOKEN = new File("STDERR");
    /** The token for referring to STDIN as pseudo-file. */
    public static final File STANDARD_INPUT_TOKEN = new File("STDIN");
    /** The token for referring to STDOUT as pseudo-file. */
    public static final File STANDARD_OUTPUT_TOKEN = new File("STDOUT");

    /** A filter which is evaluated at each single insertion attempt. */
    private final FileFilter fileSetFilter;
    /**
     * This iterator to produce all input streams must be created exactly one time per life-time of objects of this
     * class and kept in a private variable. Each time the {@code hasMoreElements()} method is invoked, this iterator
     * will be checked for not being {@code null}.
     */
    private Iterator<File> fileSetIterator;

    /**
     * Creates an empty set in natural order without any filter. Redundant additions of the same file will still be
     * detected as redundancy.
     */
    public SortedFileSet() {
        // A null comparator makes the TreeSet use the natural ordering of File.
        this(null, null);
    }

    /**
     * Creates an empty set without any filter and with the given sort order.
     * @param sortOrder the imposed sort order
     */
    public SortedFileSet(final Comparator<File> sortOrder) {
        this(sortOrder, null);
    }

    /**
     * Creates an empty set with a filter and in natural order.
     * @param fileFilter a filter being evaluated at each single insertion attempt.
     */
    public SortedFileSet(final FileFilter fileFilter) {
        this(null, fileFilter);
    }

    /**
     * Creates an empty set with a filter and with a given sort order.
     * @param sortOrder the imposed sort order
     * @param fileFilter a filter being evaluated at each single insertion attempt.
     */
    public SortedFileSet(Comparator<File> sortOrder, final FileFilter fileFilter) {
        // A null sortOrder means natural File ordering. A null fileFilter admits every file.
        super(sortOrder);
        this.fileSetFilter = fileFilter;
        fileSetIterator = null;
    }

    /**
     * Adds a file to the set. Duplicates, hidden files and files rejected by the filter are not added. If a file path
     * cannot be converted to a canonical path, it is tried to be saved in absolute form. Directories are explored with
     * respect to all contained files without screening for potential cube or SQLite files. If the file is one of the
     * pseudo-files STDERR, STDIN or STDOUT and it does not exist, it is added.
     * @param path a directory or a single file being to be added
     * @return {@code true} if the file set has changed due to this operation
     */
    @Override
    public boolean add(final File path) {
        /** Save the file as an existing plain file. */
        if(path.exists() && !path.isDirectory() && !path.isHidden()) {
            File file;
            try {
                // The canonical form makes different spellings of one file, such as relative paths
                // or "..", collapse into a single entry.
                file = path.getCanonicalFile();
            } catch(IOException e) {
                file = path.getAbsoluteFile();
            }
            try {
                // The filter sees the canonical or absolute file, not the path as given.
                if(fileSetFilter != null && !fileSetFilter.accept(file))
                    return false;
                return super.add(file);
            } catch(Exception ex) {
                // Any exception from the filter or the comparator skips the file instead of
                // propagating. A SortByCubeStream rejecting a non-Cube file is one example.
                return false;
            }
        } else
            /** Save all files found in a directory. */
            if(path.isDirectory() && !path.isHidden()) {
                // listFiles returns null when the directory cannot be read.
                final File[] fileList = path.listFiles();
                if(fileList == null)
                    return false;
                boolean result = false;
                // Each entry is added independently, recursing into subdirectories. The result is
                // true if at least one entry was added.
                for(File dirEntry: fileList)
                    if(this.add(dirEntry))
                        result = true;
                return result;
            } else
                /** Special case of hidden directories named "." or "..". */
                if(path.isDirectory() && (path.getName().equals(".") || path.getName().equals(".."))) {
                    // On Unix "." and ".." count as hidden because they start with a dot, so the
                    // previous branch refuses them. This branch still explores them.
                    final File[] fileList = path.listFiles();
                    if(fileList == null)
                        return false;
                    boolean result = false;
                    for(File dirEntry: fileList)
                        if(this.add(dirEntry))
                            result = true;
                    return result;
                } else {
                    /** Process the case of a non-existing pseudo-file STDERR, STDIN or STDOUT. */
                    if(!path.exists() && (path.equals(SortedFileSet.STANDARD_ERROR_TOKEN)
                            || path.equals(SortedFileSet.STANDARD_INPUT_TOKEN)
                            || path.equals(SortedFileSet.STANDARD_OUTPUT_TOKEN))) {
                        assert (path != null) : "Standard input/output/error must not be 'null'!";
                        // The token is stored as given, not canonicalised, so it stays equal to
                        // the constant. It is added only when no real file of that name exists.
                        return super.add(path);
                    }
                    /** Otherwise skip the insertion of the given file or directory. */
                    return false;
                }
    }

    /**
     * Adds a file to the set.
     * @param filename a directory or a single file being to be added
     * @return {@code true} if the file set has changed due to this operation
     * @see #add(File)
     */
    public boolean add(final String filename) {
        return this.add(new File(filename));
    }

    /**
     * Enumerates a file set and creates the required iterator on first call. Note that it is not useful to iterate
     * after each call of {@code add()}, because the whole list of iterated files cannot be changed on-the-fly as the
     * value of an enumeration variable.
     */
    public boolean hasMoreElements() {
        // The iterator is created once on the first call. Adding to the set afterwards makes the
        // TreeSet iterator fail with ConcurrentModificationException.
        if(fileSetIterator == null)
            fileSetIterator = this.iterator();
        return fileSetIterator.hasNext();
    }

    /** Returns the next input stream open for reading, or {@code null} if there are no more files. */
    public InputStream nextElement() {
        try {
            // Exhaustion yields null rather than NoSuchElementException.
            if(!hasMoreElements())
                return null;
            // The caller owns the returned stream and must close it. Opening failures are wrapped
            // unchecked because Enumeration methods cannot declare FileNotFoundException.
            final File next = fileSetIterator.next();
            if(SortedFileSet.STANDARD_INPUT_TOKEN.equals(next))
                return System.in;
            return new FileInputStream(next);
        } catch(FileNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }
}
