package de.melrorio.gipp.common.file;

import de.melrorio.gipp.common.regex.RegexUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements both the FileFilter as well as FilenameFilter interfaces so that
 * it can be applied to both {@link File} as well as {@link String} directory
 * lists.
 * <p>
 * The filter list can be set using one or a combination of shell wildcards
 * (which are translated to java compatible regular expression filters using
 * {@link RegexUtils#convertWildcards}) and regular expression patterns. A
 * name is accepted if it matches any of the added patterns.
 *
 * @see FilenameFilter
 * @see FileFilter
 */

public class RegexFilenameFilter implements FileFilter, FilenameFilter {
	/**
	 * With an empty list every name is rejected. Patterns are tried in insertion order, and the
	 * first match decides.
	 */
	private final List<Pattern>	filterList = new ArrayList<>();

	/**
	 * Adds the specified regular expression to the name filter
	 * 
	 * @see Pattern
	 * 
	 * @param regex
	 *            the regular expression filter line
	 * 
	 * @return <code>true</code> if the specified regular expression was added
	 *         to the filter, or <code>false</code> if <var>regex</var> was
	 *         <code>null</code> or the empty string
	 */
	public boolean addRegex( String regex ) {
		if (regex == null || regex.length() == 0) {
			return false;
		}

		// Pattern.compile throws PatternSyntaxException for an invalid expression, and nothing is
		// added in that case.
		return filterList.add( Pattern.compile( regex ) );
	}

	/**
	 * Adds a combination of shell wildcards to the name filter.
	 * <p>
	 * The shell wildcard or globbing patterns are translated to java regular
	 * expressions using {@link RegexUtils#convertWildcards}.
	 * 
	 * @param files
	 *            the wildcard pattern to be added
	 * 
	 * @return <code>true</code> if the pattern was added to the filter, or
	 *         <code>false</code> if <var>files</var> was <code>null</code> or
	 *         the empty string
	 */
	public boolean addGlobbing( String files ) {
		if (files == null || files.length() == 0) {
			return false;
		}

		// The converted wildcard goes through addRegex, so it is stored and matched exactly like a
		// plain expression.
		return addRegex( RegexUtils.convertWildcards( files ) );
	}

	/**
	 * Checks the name of the given file against the set of regular expressions
	 * which were added to the filter prior to invocation.
	 * 
	 * @param pathname
	 *            the file whose file name will be analyzed
	 * 
	 * @return <code>true</code> if the file name of <var>pathname</var> matches
	 *         the regular expression filter, or <code>false</code> if not
	 */
	@Override
	public boolean accept( File pathname ) {
		if (pathname == null) {
			return false;
		}

		for ( Pattern p : filterList ) {
			// matches() requires the whole name to fit the pattern, not just a substring. Only the
			// last path component is tested, never the directory part.
			if ( p.matcher( pathname.getName() ).matches() ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the given file name against the set of regular expressions
	 * which were added to the filter prior to invocation.
	 * 
	 * @param parent
	 *            the parent directory to which this file is connected
	 * @param filename
	 *            the name of this file
	 * 
	 * @return <code>true</code> if <var>filename</var> matches the regular
	 *         expression filter, or <code>false</code> if not
	 */
	@Override
	public boolean accept( File parent, String filename ) {
		// The parent directory plays no part in the decision; only the bare name is matched.
		if (filename == null) {
			return false;
		}

		for ( Pattern p : filterList ) {
			if ( p.matcher( filename ).matches() ) {
				return true;
			}
		}
		return false;
	}

}
