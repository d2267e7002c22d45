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
 * Ordered set of java.io.File objects that can be used to acquire an ordered
 * collection of session data files. As a special case, the set can ingest
 * references to the standard I/O streams (STDIN, STDOUT and STDERR) via the
 * tokens defined in this file.
 * <p>
 * Directories are expanded recursively, hidden files are skipped and an
 * optional filter decides which regular files are accepted.
 * <p>
 * The three symbolic filenames {@link #STANDARD_INPUT_TOKEN},
 * {@link #STANDARD_OUTPUT_TOKEN} and {@link #STANDARD_ERROR_TOKEN} are
 * recognized if they do not exist in the local filesystem.
 * <p>
 * The set can also be enumerated as a sequence of input streams on its files.
 * 
 * @see TreeSet
 */
public class SortedFileSet extends TreeSet<File> implements Enumeration<InputStream> {
	/** Filename token representing the standard error stream "STDERR" */
	static public final File	STANDARD_ERROR_TOKEN	= new File( "STDERR" );
	/** Filename token representing the standard input stream "STDIN" */
	static public final File	STANDARD_INPUT_TOKEN	= new File( "STDIN" );
	/** Filename token representing the standard output stream "STDOUT" */
	static public final File	STANDARD_OUTPUT_TOKEN	= new File( "STDOUT" );

	/** SerialMagic cookie for this TreeSet subclass */
	private static final long	serialVersionUID		= 1L;

	/** Optional override for acceptance of directory entry filenames */
	private final FileFilter	fileSetFilter;

	/**
	 * The iterator is created lazily on the first hasMoreElements call. It is fail-fast, so adding
	 * files after enumeration has started makes the next step throw
	 * ConcurrentModificationException.
	 */
	private Iterator<File> fileSetIterator;

	/**
	 * Standard constructor (create a new set of files in natural order,
	 * without filter)
	 */
	public SortedFileSet() {
		this( null, null );
	}

	public SortedFileSet( Comparator<File> sort ) {
		this( sort, null );
	}

	public SortedFileSet( FileFilter filter ) {
		this( null, filter );
	}

	/**
	 * Invokes TreeSet super constructor to initialize underlying map with given
	 * comparator
	 * 
	 * @param sort
	 *            comparator to be used for ordering set
	 * @param fileset
	 *            optional filter for accepting files
	 */
	public SortedFileSet( Comparator<File> sort, FileFilter fileset ) {
		// A null comparator gives the natural File ordering.
		super( sort );
		this.fileSetFilter = fileset;
		this.fileSetIterator = null;
	}

	/**
	 * Add (ingest) files. All visible files will be candidates.
	 * <p>
	 * <strong>If the files exist in the local filesystem</strong>, they will
	 * be tested singly. If the test succeeds, they will be added to the set,
	 * sorted by the underlying set logic. Directories are expanded
	 * recursively.
	 * <p>
	 * <strong>If the files do not exist</strong> in the local filesystem, and
	 * the names of the files are the tokens
	 * {@link #STANDARD_INPUT_TOKEN},
	 * {@link #STANDARD_OUTPUT_TOKEN} and
	 * {@link #STANDARD_ERROR_TOKEN}, they will be added to the file
	 * set without further checking.
	 * 
	 * @param path
	 *            the filename to be added
	 * 
	 * @return <code>true</code> if the file (or, for a directory, any file
	 *         within it) was added, <code>false</code> otherwise
	 */
	@Override
	public boolean add( File path ) {
		// If this is a "real file", check it and add it to the set ...
		if ( path.exists() && !path.isDirectory() && !path.isHidden() ) {
			File file;

			// Replace the input name so it contains a true
			// Canonicalized Pathname
			try {
				// Canonical names collapse the same file, reached through different paths, links
				// or "." segments, into a single set entry.
				file = path.getCanonicalFile();
			}
			catch ( IOException e1 ) {
				// If canonical resolution fails, the absolute path is used instead, so the entry
				// still does not depend on the working directory.
				file = path.getAbsoluteFile();
			}

			// Is it one of the selected ones?
			try {
				// Does the filename match our criteria?
				if (fileSetFilter != null && fileSetFilter.accept( file ) == false) {
					return false;
				}
				return super.add( file );
			}
			catch (Exception e) {
				// Any exception from the filter or the comparator, such as a non-Cube file under
				// SortByCubeStream, just leaves the file out.
				return false;
			}
		}

		// If this is a visible directory, recurse into it
		if ( path.isDirectory() && ((path.isHidden() == false) || path.getName().equals( "." ) || path.getName().equals( ".." ))) {
			// File.isHidden treats "." and ".." as hidden on Unix-like systems because they start
			// with a dot, hence the explicit exception in the condition above.
			boolean res = false;

			// Expand the directory and recurse through its entries
			File[] dirListing = path.listFiles();
			// listFiles returns null on an I/O or access error, which leaves res false.
			if (dirListing != null) {
				for ( File dirEntry : dirListing ) {
					// Every entry is processed even after one succeeds. The result is true if at
					// least one file anywhere below was added.
					if ( add( dirEntry ) ) {
						res = true;
					}
				}
			}

			// Did we find any files?
			return res;
		}

		// Did we get some meta-token that looks like it was meant to reference
		// a continuous data stream?
		if (path.exists() == false) {
			// This is only reached for names that do not exist, so an existing file called STDIN
			// is handled as an ordinary file. Tokens are added as given, without canonicalizing or
			// filtering.
			if (path.equals( STANDARD_ERROR_TOKEN ) || path.equals( STANDARD_INPUT_TOKEN ) || path.equals( SortedFileSet.STANDARD_OUTPUT_TOKEN )) {
				// this is an unnamed stream
				return super.add( path );
			}
		}

		// This name didn't work, or is not meant to be a file. Just
		// skip it without comment.
		return false;
	}

	/** Like add(File), but with String */
	public boolean add( String filename ) {
		// filename must not be null, because new File throws NullPointerException for it.
		return add( new File( filename ) );
	}

	@Override
	public boolean hasMoreElements() {
		if (this.fileSetIterator == null) {
			this.fileSetIterator = iterator();
		}
		return this.fileSetIterator.hasNext();
	}

	@Override
	public InputStream nextElement() {
		try {
			// Past the last file this returns null.
			if (!hasMoreElements()) {
				return null;
			}
			// The file is opened only at this point, and the caller owns and must close the
			// returned stream.
			File file = this.fileSetIterator.next();
			// The STDIN token stands for the standard input stream, not a file.
			if (file.equals( STANDARD_INPUT_TOKEN )) {
				return System.in;
			}
			return new FileInputStream(file);
		}
		catch (FileNotFoundException e) {
			// A file that has vanished since it was added surfaces here as an unchecked exception.
			throw new RuntimeException( e );
		}
	}
}
