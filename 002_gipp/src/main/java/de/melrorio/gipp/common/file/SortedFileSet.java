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
 * A class representing a set of files. This class is implemented as one(!) set of files and all files
 * are found in. So if you want to add multiple files to one SortedFileSet, you have to add all at same
 * time by using code structure like this:
 * <pre>
 * {@code
 * SortedFileSet fileSet = new SortedFileSet(new Comparator<File> { ... });
 * // Add argument files
 * for (String filename : args) {
 *    fileSet.add(filename);
 * }
 * // Process sorted files
 * while (fileSet.hasMoreElements()) {
 *    InputStream is = fileSet.nextElement();
 *     ... process ...
 *     is.close();
 * }
 * } 
 * </pre>
 */
public class SortedFileSet extends TreeSet<File> implements Enumeration<InputStream> {
    /**
     * TreeSet is Serializable, so this subclass declares its own version id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * This constant holds the variable for standard system error.
     */
    public static final File STANDARD_ERROR_TOKEN = new File("STDERR");

    /**
     * This constant holds the variable for system input stream.
     */
    public static final File STANDARD_INPUT_TOKEN = new File("STDIN");

    /**
     * This constant holds the variable for standard system output.
     */
    public static final File STANDARD_OUTPUT_TOKEN = new File("STDOUT");

    /**
     * To filter the contents of this file set in certain ways (e.g. do not handle
     * files without a certain extension or name part), a FileFilter can be
     * provided by the constructors.
     */
    private final FileFilter fileSetFilter;

    /**
     * In case of using the nextElement method, there must be always an iterator
     * in use and to keep the iterator position, we have to store the reference
     * somewhere. This is it ;-)
     */
    private Iterator<File> fileSetIterator;

    /**
     * Construct a new SortedFileSet with the default ordering and would accept all
     * files and sort them.
     */
    public SortedFileSet() {
        this(null, null);
    }

    /**
     * Construct a new SortedFileSet by using a special file set comparator (sort order).
     */
    public SortedFileSet(final Comparator<File> sortOrder) {
        this(sortOrder, null);
    }

    /**
     * Construct a new SortedFileSet, but use default ordering. This set would accept only
     * specific files based on the filter.
     */
    public SortedFileSet(final FileFilter fileFilter) {
        this(null, fileFilter);
    }

    /**
     * Construct a new SortedFileSet, ordered by special ordering rule (first parameter).
     * Only files accepted by filter (second parameter) get accepted and added to set (and if
     * filter is null, all files are added).
     */
    public SortedFileSet(final Comparator<File> sortOrder, final FileFilter fileFilter) {
        // A null comparator sorts by File's natural order, which compares path names.
        super(sortOrder);
        fileSetFilter = fileFilter;
        fileSetIterator = null;
    }

    @Override
    public boolean add(final File path) {
        File file;

        // Hidden files are skipped. A real file named like a token, e.g. "STDIN" in the working
        // directory, is added as that file, not as the token.
        if (path.isFile() && !path.isHidden()) {
            // If file is canonical, add the canonical file. If it is
            // not, then use the absolute path.
            try {
                // Storing canonical files means a file reached through different paths is kept
                // only once.
                file = path.getCanonicalFile();
            } catch (IOException e) {
                file = path.getAbsoluteFile();
            }
            // An exception thrown by the filter rejects the file instead of aborting the add.
            try {
                // If there was a file filter in use, then we check with the filter
                // before we get the new file added to set...
                if ((fileSetFilter != null) && (fileSetFilter.accept(file) == false)) {
                    return false;
                } else {
                    return super.add(file);
                }
            } catch (Exception e) {
                return false;
            }
        } else if (path.isDirectory() && !path.isHidden()) {
            // Recursion covers whole subtrees. The result is true if at least one entry anywhere
            // was added.
            boolean result = false;
            File[] entries = path.listFiles();
            if (entries == null) {
                return result;
            }
            // This is a non-hidden directory, so add all included files too
            for (File dirEntry : entries) {
                if (add(dirEntry)) {
                    result = true;
                }
            }
            return result;
        } else if (path.isDirectory() && (path.getName().equals(".") || path.getName().equals(".."))) {
            boolean result = false;
            // Add all files including relative dot (".") and double-dot ("..") directories
            for (File dirEntry : path.listFiles()) {
                if (add(dirEntry)) {
                    result = true;
                }
            }
            return result;
        } else if (path.equals(STANDARD_ERROR_TOKEN) || path.equals(STANDARD_INPUT_TOKEN) || path.equals(STANDARD_OUTPUT_TOKEN)) {
            assert path != null : "Standard input/output/error must not be 'null'!";

            return super.add(path);
        } else {
            // Ignore this file and return false!
            return false;
        }
    }

    public boolean add(final String filename) {
        return add(new File(filename));
    }

    /**
     * Return a boolean flag indicating whether there are more stream elements to be
     * read in the file set (yet).
     *
     * @return True if more data is available in stream, otherwise false
     */
    @Override
    public boolean hasMoreElements() {
        if (fileSetIterator == null) {
            // The iterator is created on the first call and then kept, so all files must be added
            // before iterating. A later add makes the iterator throw
            // ConcurrentModificationException.
            fileSetIterator = iterator();
        }
        return fileSetIterator.hasNext();
    }

    /**
     * Get the stream to read data from. Use this method in conjunction with hasMoreElements()
     * to read data stream by stream until there is no more file in set.
     *
     * @return Stream representing this file
     */
    @Override
    public InputStream nextElement() {
        try {
            if (!hasMoreElements()) {
                // At the end of the set this returns null rather than throwing.
                return null;
            }
            // The caller owns and must close each returned stream. A file removed since it was
            // added surfaces as a RuntimeException wrapping FileNotFoundException. The standard
            // input token yields System.in; other entries are opened as paths.
            File next = fileSetIterator.next();
            return next.equals(STANDARD_INPUT_TOKEN) ? System.in : new FileInputStream(next);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
