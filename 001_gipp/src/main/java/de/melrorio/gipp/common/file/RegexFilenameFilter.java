package de.melrorio.gipp.common.file;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The <code>RegexFilenameFilter</code> can filter other file names in directories by using regular expressions.<br/>
 * If a file name or pathname matches within a given filter, it will be accepted.<br/>
 * This filter list is working with a logical OR functionality so if one filter matches, the current filename
 * will be accepted.<br/>
 * Any file extension is possible.<br/>
 * <br/>
 * The user has to pay attention, to maintain some convention, when file names contain dots,
 * which are special characters inside regular expression chars. But when this would look and fail like
 * "testdir/filewith.three.dots" then the filter has to look like "testdir/file.*\.three\.dots".
 */
public class RegexFilenameFilter implements FileFilter, FilenameFilter
{
	/** Converts a globbing filter file list and converts it to regular expressions. */
	private static String convertWildcards(String wildcardRegex)
	{
		final StringBuilder buffer = new StringBuilder();
		for(char c: wildcardRegex.toCharArray())
			switch(c) {
				// Regex metacharacters are escaped to match literally, e.g. "a.b" becomes "a\.b".
				case '\\': case '[': case ']': case '.': case '{': case '}':
				case '+': case '(': case ')': case '|': case '^': case '$':
					buffer.append('\\').append(c);
					break;
				// '?' becomes one arbitrary character and '*' any run. So "????????.seis.dat"
				// becomes "........\.seis\.dat".
				case '?':
					buffer.append(".");
					break;
				case '*':
					buffer.append(".*");
					break;
				default:
					// Every other character is copied unchanged.
					buffer.append(c);
					break;
			}
		return buffer.toString();
	}

	/** List of valid filters. */
	private final List<Pattern> filterList = new ArrayList<Pattern>();

	/**
	 * Stores the regular expression which decides if a file has to be accepted or omitted.
	 * The regex will be always case sensitive when matching, if this should be omitted, a
	 * case insensitive regex modifier ((?i) for ignore case) is needed at the beginning.
	 * @param regex - The new valid file filter, like e.g. "\d\d\d\d\d\d\d\d.seis.dat" for only
	 * accepting files with 8 digits, a dot, the extension "seis.dat", but omitting all others.<br/>
	 * This may be <code>null</code> or an empty string, but it will not added in those cases.
	 * @return <code>true</code> if regex was added properly otherwise <code>false</code>.
	 */
	public boolean addRegex(String regex)
	{
		if(regex == null || regex.length() == 0)
			return false;
		// An invalid expression makes Pattern.compile throw PatternSyntaxException. On success
		// this returns true, since adding to the list always succeeds.
		return this.filterList.add(Pattern.compile(regex));
	}

	/**
	 * Stores the wildcard expression which decides if a file has to be accepted or omitted.
	 * The match will be always case sensitive when matching.<br/>
	 * <br/>
	 * Meaning of globbing wildcards:<br/>
	 * - '*' for match of none or more random characters<br/>
	 * - '?' stands for exactly one character wildcard<br/>
	 * Thus the former regex "\d\d\d\d\d\d\d\d.seis.dat" will looks like
	 * "????????.seis.dat".<br/>
	 * All other characters in the globbing file list are no longer depending special characters,
	 * like a dot or backslash, etc. They indicate only the character itself.
	 * @param files - a globbing pattern
	 * @return true when the filter was added successfully
	 */
	public boolean addGlobbing(String files)
	{
		if(files == null || files.length() == 0)
			return false;
		return addRegex(convertWildcards(files));
	}

	@Override
	/**
	 * Tests whether or not the specified abstract pathname
	 * should be included in a pathname list.
	 * @param pathname	The abstract pathname to be tested
	 */
	public boolean accept(File pathname)
	{
		if(pathname == null)
			return false;

		// An empty filter list accepts nothing. matches() requires the whole name to match, not a
		// substring, and only the last path element is tested.
		for(Pattern p : this.filterList)
			if(p.matcher(pathname.getName()).matches())
				return true;

		return false;
	}

	@Override
	/**
	 * Tests whether or not the specified file
	 * should be included in a filename list.
	 * @param filename	name of the file to be tested
	 */
	public boolean accept(File parent, String filename)
	{
		if(filename == null)
			return false;

		// The parent directory is ignored. Only the bare name is matched, as in accept(File).
		for(Pattern p : this.filterList)
			if(p.matcher(filename).matches())
				return true;

		return false;
	}
}
