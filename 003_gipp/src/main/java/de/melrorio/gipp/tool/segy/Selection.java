package de.melrorio.gipp.tool.segy;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to describe which elements of a given set of elements are selected.
 * Elements in a set must implement the <code>Comparable</code> interface.
 * 
 * @param <T> defines the type of elements in a set defined by this class
 */
public class Selection<
	T 
	extends Comparable<T>
> {
	
	/**
	 * A range of consecutive elements of a set.
	 * 
	 * @param <E> defines the type of elements of a set defined by the <code>Selection</code> class
	 */
	private class Range<
		E 
		extends Comparable<E>
	> {
		/** the first element of the range (inclusive) */
		private final E first;
		/** the last element of the range (inclusive) */
		private final E last;

		/**
		 * Generate an instance of the range class.
		 * 
		 * @param start first element
		 * @param stop last element
		 */
		public Range(final E start, final E stop) {
			first = start;
			last = stop;
		}
		
		/**
		 * Tests if the element is contained inside the range.
		 * @param element	the element to be tested
		 * @return <code>true</code> if the element is inside the range, otherwise <code>false</code>
		 */
		public boolean contains(E element) {
			// A null element is outside every range, even an unbounded one. A null bound leaves
			// that side open, so a range of (null, null) holds every non-null element.
			if (element == null) return false;
			if (first == null && last == null) return true;
			if (first != null && element.compareTo(first) < 0) return false;
			if (last  != null && element.compareTo(last) > 0)  return false;
			return true;
		}
		
		/**
		 * Generate a human readable description of the range.
		 * @return a description of the range
		 */
		public String toString() {
			if (first == null && last == null) return "all";
			if (first == null && last != null) return "first to "+last.toString();
			if (first != null && last == null) return first.toString()+" to last";
			// Reached only with both bounds non-null. A range built from one element prints as
			// that element alone.
			if (first.equals(last)) return first.toString();
			else return first.toString()+" to "+last.toString();
		}
		
		/**
		 * @return a string of the form <code>[first element]-[last element]</code> to be used to 
		 * define the range in configuration files
		 */
		public String getRange() {
			if (first == null && last == null) return "all";
			if (first == null && last != null) return "first-"+last.toString();
			if (first != null && last == null) return first.toString()+"-last";
			if (first.equals(last)) return first.toString();
			else return first.toString()+'-'+last.toString();
		}
	}

	/** a set of ranges defined by the current instance of the selection class */
	private final List<Range<T>> allRanges;
	
	/**
	 * Creates an empty selection.
	 */
	public Selection() {
		allRanges = new ArrayList<Range<T>>();
	}
	
	/**
	 * Users can select multiple elements by providing them as parameter.
	 * 
	 * @param elements elements to be selected
	 */
	public Selection(T ... elements) {
		// Only the array itself must be non-null; null entries inside it are skipped by add().
		if (elements == null) throw new IllegalArgumentException("Cannot use 'null' to initialize a selection");
		allRanges = new ArrayList<Range<T>>(elements.length);
		add(elements);
	}
	
	/**
	 * Add a range of elements to be selected.
	 * 
	 * @param range the ranges to be selected
	 * @return The modified current instance of the class. Functional methods on Selection objects 
	 * may be easy chained for construction of complex objects.
	 */
	public Selection<T> add(final Range<T> range) {
		// Assertions run only when enabled with -ea. Otherwise nothing stops a null from being
		// stored.
		assert range != null: "The range to be added must not be 'null'!";
		allRanges.add(range);
		return this;
	}
	
	/**
	 * Add a selection of elements to be selected.
	 * 
	 * @param other the elements to be selected
	 * @return The modified current instance of the class. Functional methods on Selection objects 
	 * may be easy chained for construction of complex objects.
	 */
	public Selection<T> add(final Selection<T> other) {
		assert other != null: "The selection to be added must not be 'null'!";
		// The other selection's ranges are appended to this list. Later additions to either
		// selection do not show up in the other.
		allRanges.addAll(other.allRanges);
		return this;
	}
	
	/**
	 * Users can select multiple elements by providing them as parameter.
	 * 
	 * @param elements elements to be selected
	 * @return The modified current instance of the class. Functional methods on Selection objects 
	 * may be easy chained for construction of complex objects.
	 */
	public Selection<T> add(T ... elements) {
		assert elements != null: "The elements to be added must not be 'null'!";
		for (T obj: elements) {
			// Each element becomes the single-element range [obj, obj]. Duplicates are kept as
			// separate ranges.
			if (obj != null) allRanges.add(new Range<T>(obj,obj));
		}
		return this;
	}
	
	/**
	 * Selects all elements from the first to the last element (inclusive). A <code>null</code> bound 
	 * leaves that side of the range open.
	 * 
	 * @param first first element of the range
	 * @param last last element of the range
	 * @return The modified current instance of the class.
	 */
	public Selection<T> addRange(T first, T last) {
		// Unlike add(), null bounds are kept here and mean an open side. Both null selects every
		// non-null element.
		allRanges.add(new Range<T>(first,last));
		return this;
	}
	
	/**
	 * Selects all possible elements.
	 */
	public void selectEverything() {
		// Earlier ranges are dropped because the unbounded range already covers them.
		allRanges.clear();
		allRanges.add(new Range<T>(null,null));
	}
	
	/**
	 * Tests if the element is contained inside the selection.
	 * @param element	the element to be tested
	 * @return <code>true</code> if the element is contained in any range of the selection, 
	 * otherwise <code>false</code>
	 */
	public boolean contains(T element) {
		if (element == null) return false;
		for (Range<T> range: allRanges) {
			if (range.contains(element)) return true;
		}
		return false;
	}
	
	/**
	 * Generate a human readable representation of the selection.
	 * 
	 * @return a text describing the selection of elements
	 */
	public String toString() {
		// An empty selection contains nothing and prints as "empty", not "all".
		if (allRanges.size() == 0) return "empty";
		StringBuilder content = new StringBuilder(allRanges.get(0).toString());
		for (int i=1; i<allRanges.size(); i++) {
			content.append(", ").append(allRanges.get(i).toString());
		}
		return content.toString();
	}
	
	/**
	 * Generate a compact textual representation of the selection.
	 * 
	 * @return the selection written as a plain text list of ranges joined by '+'
	 */
	public String getSelection() {
		if (allRanges.size() == 0) return "empty";
		// Example: ranges 3, 5 to 9, and 12 to last give "3+5-9+12-last".
		StringBuilder content = new StringBuilder(allRanges.get(0).getRange());
		for (int i=1; i<allRanges.size(); i++) {
			content.append("+").append(allRanges.get(i).getRange());
		}
		return content.toString();
	}
}
