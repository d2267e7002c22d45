package de.melrorio.gipp.common.regex;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Utility class with static helper methods for regular expressions.
 */
public class RegexUtils {
	/**
	 * Disable public instantiation
	 */
	private RegexUtils() {}

	/**
	 * Converts shell wildcards ('*' any run of characters, '?' exactly one
	 * character) to a java regular expression; all other characters match
	 * literally.
	 * 
	 * @param wildcards
	 *            the wildcard (globbing) pattern
	 * 
	 * @return the equivalent regular expression
	 */
	public static String convertWildcards( String wildcards ) {
		final StringBuilder buffer = new StringBuilder();

		for ( char c : wildcards.toCharArray() ) {
			switch ( c ) {
				case '\\': case '[': case ']': case '.': case '{': case '}':
				case '+': case '(': case ')': case '|': case '^': case '$':
					buffer.append( '\\' ).append( c );
					break;
				case '?':
					buffer.append( '.' );
					break;
				case '*':
					buffer.append( ".*" );
					break;
				default:
					buffer.append( c );
					break;
			}
		}
		return buffer.toString();
	}

	/**
	 * Checks a text against a selection of patterns.
	 * 
	 * @param patterns
	 *            the selection; an empty selection accepts every text
	 * @param text
	 *            the text to check
	 * 
	 * @return <code>true</code> if the selection is empty or the whole
	 *         <var>text</var> matches any of the patterns
	 */
	public static boolean matches( Collection<Pattern> patterns, String text ) {
		if ( patterns.isEmpty() ) {
			return true;
		}

		for ( Pattern p : patterns ) {
			if ( p.matcher( text ).matches() ) {
				return true;
			}
		}
		return false;
	}
}
