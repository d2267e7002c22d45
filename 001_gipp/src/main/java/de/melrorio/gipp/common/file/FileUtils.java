package de.melrorio.gipp.common.file;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

/** A collection of useful file or directory related functions. */
public class FileUtils
{
	/** Private constructor, as this class only provides static functions. */
	private FileUtils()	{ }

	/**
	 * Gives the list of files that are defined in the given environment variable.
	 * @param environment - Name of the environment variable
	 * @return a List of absolute files, empty if the variable name is empty or the variable is not set
	 * @throws SecurityException if a security manager exists and its
	 *         {@link SecurityManager#checkPermission checkPermission}
	 *         method doesn't allow
	 *         access to the process environment
	 * @see System#getenv()
	 */
	public static List<File> filesFromEnvironmentVar(String environment) throws SecurityException
	{
		final List<File> result = new LinkedList<File>();
		final String envLocation;
		final String[] envLocationList;

		if(environment == null || environment.length() == 0)
			return result; // Variable does not make sense.
		
		// Get all defined paths/files from the environment, where each path has to be canonicalized into full file names.
		envLocation = System.getenv(environment);
		if(envLocation == null)
			return result;
		// Splits on the platform path separator. "a::b" yields an empty middle entry, which
		// resolves to user.dir, while trailing empty entries are dropped by split.
		envLocationList = envLocation.split(File.pathSeparator);
		for(String path : envLocationList)
		{
			File file;
			// Only paths beginning with the separator are taken as given. All others resolve
			// against the working directory.
			if(path.startsWith(File.separator))
				file = new File(path);
			else
				file = new File(System.getProperty("user.dir"), path);
			try {
				// The canonical form removes "." and ".." and resolves links. If that fails, the
				// absolute path is used.
				file = file.getCanonicalFile();
			} catch (IOException e) {
				file = file.getAbsoluteFile();
			}
			result.add(file);
		}
		
		return result;
	}
	
	/**
	 * Extract the file suffix.<br/>
	 * Thus the leading dot is not contained, so e.g "a.txt" will return "txt". If a file has no extension
	 * it will return an empty string. Furthermore in no case the parents directory names are integrated into the search
	 * for the suffix, e.g. "./0.1/test" will have no suffix, because "0.1/" is the name of a parent directory.
	 * @param fileName - name of the file
	 * @return the suffix of this e.g. "dat" for "test.seis.dat" or an empty string if there is no suffix,
	 *  but <code>null</code> if the filename is <code>null</code>.
	 */
	public static String getSuffix(String fileName)
	{
		if(fileName == null)
			return null;

		int dotPos = fileName.lastIndexOf('.');
		int sepPos = fileName.lastIndexOf(File.separator);

		// Covers both no dot at all (-1) and a dot only in a parent directory. For "./0.1/test",
		// the dot is at 3 and the separator at 5, giving "". A trailing dot as in "a." also gives
		// "".
		if(dotPos <= sepPos)
			return ""; // There is no dot in the file name.
		return fileName.substring(dotPos + 1);
	}
	
	/**
	 * Extract the file suffix.
	 * @param file - A valid (real, existing) file object
	 * @return the suffix of a file e.g. "dat" for "test.seis.dat" or an empty string if there is no suffix,
	 *  but <code>null</code> if the file is <code>null</code>.
	 */
	public static String getSuffix(final File file)
	{
		if(file == null)
			return null;
		return getSuffix(file.getName());
	}

	/**
	 * Extract the filename without the file suffix.
	 * @param fileName - name of the file including its suffix
	 * @return the filename, which is the part before the last dot; it is the full filename if there is no dot
	 *  or <code>null</code> if the filename is <code>null</code>.
	 */
	public static String getBasename(String fileName)
	{
		if(fileName == null)
			return null;

		int dotPos = fileName.lastIndexOf('.');
		int sepPos = fileName.lastIndexOf(File.separator);

		if(dotPos < sepPos)
			return fileName.substring(sepPos + 1); // The last dot is in a parent directory, e.g. "./path.name/myfile" returns "myfile".
		if(dotPos > sepPos) // There is a dot in the filename after the last path separator
			return fileName.substring(sepPos + 1, dotPos); // If the file begins with its only dot, e.g. ".config", the basename is empty.
		// Positions are equal only when both are -1, meaning no dot and no separator, so the whole
		// name is returned.
		return fileName;
	}
	
	/**
	 * Extract the filename without the file suffix.
	 * @param file - A valid (real, existing) file object
	 * @return the filename, which is the part before the last dot; it is the full filename if there is no dot
	 *  or <code>null</code> if the file is <code>null</code>.
	 */
	public static String getBasename(final File file)
	{
		if(file == null)
			return null;
		return FileUtils.getBasename(file.getName());
	}

	/** Create a directory and subdirectories. */
	public static void makeDirectory(File directory) throws IOException
	{
		// The mkdirs result is not checked. The isDirectory test also accepts a directory that
		// already existed.
		directory.mkdirs();
		if(!directory.isDirectory())
			throw new IOException("Cannot create directory " + directory.getAbsolutePath() + "\".");
	}

	public static void copyFile(File source, File destination) throws IOException
	{
		FileUtils.copyFile(source, destination, false, false);
	}

	public static void copyFile(File source, File destination, boolean overwrite, boolean preserveTime) throws IOException
	{
		long count = 0;
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;

		// We don't want to throw exceptions telling us that we used the wrong parameters (like copying a file into a directory) - just do the right thing automatically.
		File target;
		// A directory destination receives the file under the source's name.
		if(destination.isDirectory())
			target = new File(destination, source.getName());
		else
			target = destination;

		// Check source and target.
		if(!source.canRead())
			throw new IOException("Cannot copy file. Reason: Can't read from \"" + source.getAbsolutePath() + "\"!");
		if( ! target.getAbsoluteFile().getParentFile().isDirectory())
			throw new IOException("Cannot copy file. Reason: \"" + target.getParent() + "\" is not a directory!");
		// Without overwrite, an existing target makes createNewFile fail below, so the copy is
		// refused.
		if(overwrite && target.exists())
			if(! target.delete())
				throw new IOException("Cannot copy file. Reason: Unable to remove already existing file \"" + target.getAbsolutePath() + "\" first!");
		// This already creates the empty target, so an empty source is finished at this point.
		if( ! target.createNewFile())
			throw new IOException("Cannot copy file. Reason: File \"" + target.getAbsoluteFile() + "\" already exists!");

		// Handle empty file.
		if(source.length() == 0)
			return; // File "copied".

		try {
			// Do the copy stuff.
			inStream = new FileInputStream(source);
			inChannel = inStream.getChannel();
			outStream = new FileOutputStream(target);
			outChannel = outStream.getChannel();
			// transferTo may move fewer bytes than asked, so it is repeated while it makes progress.
			// The count is checked after the channels are closed.
			final long size = inChannel.size();
			while(count < size)
			{
				long moved = inChannel.transferTo(count, size - count, outChannel);
				if(moved <= 0)
					break;
				count += moved;
			}
		} finally {
			flushClose(inChannel);
			flushClose(inStream);
			flushClose(outChannel);
			flushClose(outStream);
		}

		// Optionally take over the modification time of the source.
		if(preserveTime)
			target.setLastModified(source.lastModified());

		// Was whole file transfered?
		if(count != source.length())
			throw new IOException("Cannot copy file. Reason: Incomplete transfer! Only " + count + " of expected " + source.length() + " bytes were transfered!");
	}

	public static void moveFile(File source, File destination) throws IOException
	{
		// Unlike copyFile, a move keeps the modification time by default.
		moveFile(source, destination, false, true);
	}

	public static void moveFile(File source, File target, boolean forceOverwrite, boolean preserveTime) throws IOException
	{
		FileUtils.copyFile(source, target, forceOverwrite, preserveTime);
		// The source is deleted only after a successful copy. If the delete fails, both files
		// remain.
		if(! source.delete())
			throw new IOException("Cannot remove source file \"" + source.getAbsolutePath() + "\" after copying!");
	}

	/**
	 * This handy function flushes and closes the specified stream resource.<br/>
	 * Exceptions are omitted and will be ignored.<br/>
	 * But additionally all reserved system ressources are not closed, like STDIN, STDOUT, STDERR.
	 * @param resource which have to be closed for later access
	 */
	public static void flushClose(Closeable resource)
	{
		if(resource == null)
			return;

		// Flush (for possible buffered writer).
		try {
			if(resource instanceof Flushable)
							((Flushable)resource).flush();
		} catch (IOException e) { /* ignore this exception */ }

		// Close will never be done for standard STDIN, STDOUT/STDERR streams.
		try {
			// The standard streams are never closed, so they stay usable after this call.
			if( ! resource.equals(System.out) && ! resource.equals(System.err) && ! resource.equals(System.in))
				resource.close();
		} catch (IOException e) { /* ignore this exception */ }
	}
}
