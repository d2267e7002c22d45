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
 * This data collection stores files alphabetically automatically as they are added.<br/>
 * Another constructor allows to set a different sort order instead of the alphabetically ascending one.<br/>
 * Hidden entries like dot files will be omitted.<br/>
 * The stored files can be enumerated as input streams.
 */
public class SortedFileSet extends TreeSet<File> implements Enumeration<InputStream>
{
	private static final long serialVersionUID = 1L;

	/** Identifies standard error output. */
	public static final File STANDARD_ERROR_TOKEN = new File("STDERR");

	/** Identifies standard input. */
	public static final File STANDARD_INPUT_TOKEN = new File("STDIN");

	/** Identifies standard output. */
	public static final File STANDARD_OUTPUT_TOKEN = new File("STDOUT");

	/** This filter will be applied before a file or its pathname will be added to the tree. */
	private final FileFilter fileSetFilter;

	/** This iterator is required for accessing the object tree structure from the class outside. */
	private Iterator<File> fileSetIterator;

	/**
	 * Creates a <bold>file-globbing</bold> instance.<br/>
	 * Allows adding of directories, files, pathnames to this container.<br/>
	 * <br/>
	 * Child files are sorted ascending alphabetically, hidden files like .file_name will be ignored as well as hidden
	 * or unknown files or directories, not being regular files.
	 */
	public SortedFileSet()
	{
		// A null comparator makes the TreeSet use File's natural pathname order.
		this(null, null);
	}

	/**
	 * Creates a new instance.<br/>
	 * Allows adding of directories, files, pathnames to this container.<br/>
	 * @param sortOrder pass another sort order like reverse order, otherwise the files will be provided in
	 *  default (ascending) order.
	 */
	public SortedFileSet(Comparator<File> sortOrder)
	{
		this(sortOrder, null);
	}

	/**
	 * Creates a <bold>file-globbing</bold> instance.<br/>
	 * Allows adding of directories, files, pathnames to this container.<br/>
	 * <br/>
	 * Child files are sorted ascending alphabetically, hidden files like .file_name will be ignored as well as hidden
	 * or unknown files or directories, not being regular files.
	 * @param fileFilter allows a custom filter mechanism to be set to avoid some files. It may be <code>null</code>.
	 */
	public SortedFileSet(FileFilter fileFilter)
	{
		this(null, fileFilter);
	}

	/**
	 * Creates a <bold>file-globbing</bold> instance.<br/>
	 * Allows adding of directories, files, pathnames to this container.<br/>
	 * <br/>
	 * Child files are sorted ascending alphabetically, hidden files like .file_name will be ignored as well as hidden
	 * or unknown files or directories, not being regular files.
	 * @param sortOrder pass another sort order like reverse order, otherwise the files will be provided in
	 *  default (ascending) order.
	 * @param fileFilter allows a custom filter mechanism to be set to avoid some files. It may be <code>null</code>.
	 */
	public SortedFileSet(Comparator<File> sortOrder, FileFilter fileFilter)
	{
		super(sortOrder);
		this.fileSetFilter = fileFilter;
		// The iterator is created lazily on the first hasMoreElements call.
		this.fileSetIterator = null;
	}

	/**
	 * Stores a file by its canonical pathname or, for a directory, all (child) files in the directory tree.<br/>
	 * (Sub-)directories and their files will be scanned recursively. All hidden files and
	 * directories like dot-files will be omitted, except the directories "." and "..".<br/>
	 * Files rejected by the file filter are not stored. <code>Exception</code>s while accepting or adding a file
	 * will return as <code>false</code> but not be thrown.<br/>
	 * The not existing placeholders for standard input, output and error are stored as they are.
	 * @param path the file or directory to add
	 * @return <b>true</b> if at least one file was stored, otherwise <b>false</b>.
	 * @throws NullPointerException if <code>null</code> is added.
	 */
	public boolean add(File path)
	{
		File file;

		// A null path throws NullPointerException here, as documented.
		if(path.exists() && ! path.isDirectory() && ! path.isHidden()) { // Add a "normal" file.
			// Try to retrieve most relevant filenames.
			try {
				// The canonical name stores the same file, reached by different paths, only once.
				file = path.getCanonicalFile();
			} catch (IOException e) {
				file = path.getAbsoluteFile();
			}

			// Add filename to collection, if it is accepted by the filter.
			try {
				// The filter sees the canonical file, not the path as passed in.
				if(this.fileSetFilter == null || this.fileSetFilter.accept(file)) {
					// A comparator that throws, such as SortByCubeStream on a non-Cube file, lands
					// in the catch below and is reported as false.
					return super.add(file);
				} else {
					return false;
				}
			} catch (Exception e) { return false; /* Do nothing on error cases */ }
		} else if(path.isDirectory() && ! path.isHidden()) { // Add file(s) from a directory or sub-directories.
			// Add a directory and its sub-directory content recursively entry by entry.
			boolean result = false;
			// listFiles returns null on an I/O error, which is treated as an empty directory.
			File[] dirEntries = path.listFiles();
			if(dirEntries != null)
				for(File dirEntry : dirEntries)
					if(add(dirEntry))
						result = true;
			return result;
		} else if(path.isDirectory() && (path.getName().equals(".") || path.getName().equals(".."))) {
			boolean result = false;
			File[] dirEntries = path.listFiles();
			if(dirEntries != null)
				for(File dirEntry : dirEntries)
					if(add(dirEntry))
						result = true;
			return result;
		} else if( ! path.exists() && (path.equals(STANDARD_ERROR_TOKEN) || path.equals(STANDARD_INPUT_TOKEN) || path.equals(STANDARD_OUTPUT_TOKEN))) { // Add standard stream placeholder to the list.
			assert path != null : "Standard input/output/error must not be 'null'!";
			return super.add(path); // add a special file 
		}

		// Not a valid or accepted file, a directory or a special stream placeholder.
		return false;
	}

	/**
	 * Stores a file or, for a directory, all (child) files in the directory tree.
	 * @param filename the name of the file or directory to add
	 * @return <b>true</b> if at least one file was stored, otherwise <b>false</b>.
	 * @throws NullPointerException if <code>null</code> is added.
	 * @see #add(File)
	 */
	public boolean add(String filename)
	{
		return add(new File(filename));
	}

	/** Test for further files. */
	public boolean hasMoreElements()
	{
		// Once created, the iterator is never reset. Adding files after enumeration has started
		// makes the TreeSet iterator fail on its next use.
		if(this.fileSetIterator == null)
			this.fileSetIterator = this.iterator(); // Initialize reader.
		return this.fileSetIterator.hasNext();			
	}

	/**
	 * Get the next file and return it opened as InputStream.<br/>
	 * If the last file was returned already before, <code>null</code> will be
	 * returned, which can be checked using {@link SortedFileSet#hasMoreElements()}.
	 * @return an input stream of the next file or <code>null</code>, if no files are left inside this collection 
	 */
	public InputStream nextElement()
{
		try {
			// When exhausted, this returns null rather than throwing NoSuchElementException.
			if( ! this.hasMoreElements())
				return null;
			// Enumeration.nextElement cannot declare FileNotFoundException, so it is rethrown
			// unchecked.
			File next = this.fileSetIterator.next();
			if(next.equals(STANDARD_INPUT_TOKEN))
				return System.in;
			return new FileInputStream(next);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
