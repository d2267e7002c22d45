package de.melrorio.gipp.tool.tracetosection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The purpose of this class is to easily decide if an object of type <code>T</code> is within the selection. The
 * selection consists of a list of ranges; an element is selected if any of the ranges contains it.
 */
public class Selection<T extends Comparable<T>> {
	/**
	 * The ranges that together make up the selection.
	 */
	private final List<Range<T>> allRanges;

	/**
	 * A null bound means the range is open on that side. No check ensures first <= last.
	 */
	private class Range<E extends Comparable<E>> {
		/**
		 * The initial value of the selection range or <code>null</code> if there is no initial value defined.
		 */
		private final E first;

		/**
		 * The final value of the selection range or <code>null</code> if there is no final value defined.
		 */
		private final E last;

		/**
		 * Constructor that should not be called by the user.
		 * 
		 * @param start
		 *            The first element that will be part of the range or <code>null</code> if the range has no lower
		 *            bound.
		 * @param stop
		 *            The last element that will be part of the range or <code>null</code> if the range has no upper
		 *            bound.
		 */
		public Range(E start, E stop) {
			this.first = start;
			this.last = stop;
		}

		public boolean contains(E element) {
			// Null is never contained, not even in an unbounded range.
			if (element == null)
				return false;

			if (first == null && last == null)
				return true;

			// Both bounds are inclusive. Range(3, 5) contains 3, 4 and 5.
			if ((first != null) && (element.compareTo(first) < 0))
				return false;

			if ((last != null) && (element.compareTo(last) > 0))
				return false;

			return true;
		}

		@Override
		public String toString() {
			if (first == null && last == null)
				return "all";
			else if (first == null && last != null)
				return "first to " + last.toString();
			else if (first != null && last == null)
				return first.toString() + " to last";
			else {
				// A single-element range (first equal to last), as created by add(T...), prints as
				// just that element.
				if (first.equals(last))
					return first.toString();
				else
					return first.toString() + " to " + last.toString();
			}
		}

		public String getRange() {
			if (first == null && last == null)
				return "all";
			else if (first == null && last != null)
				return "first-" + last.toString();
			else if (first != null && last == null)
				return first.toString() + "-last";
			else {
				if (first.equals(last))
					return first.toString();
				else
					return first.toString() + '-' + last.toString();
			}
		}
	}

	/**
	 * Creates an empty selection to which elements and ranges can be added later.
	 */
	public Selection() {
		// Create a new container for the elements belonging to the selection
		this.allRanges = new ArrayList<Range<T>>();
	}

	/**
	 * A null array is rejected. Null entries inside the array are skipped by add(T...).
	 */
	public Selection(T ... elements) {
		if (elements == null)
			throw new IllegalArgumentException("Cannot use 'null' to initialize a selection");
		this.allRanges = new ArrayList<Range<T>>(elements.length);
		add(elements);
	}

	public Selection<T> add(Range<T> range) {
		// Only checked when assertions are enabled.
		assert range != null : "The range to be added must not be 'null'!";
		// Add the new range to the list of all ranges that belong to the selection
		allRanges.add(range);
		return this;
	}

	public Selection<T> add(Selection<T> other) {
		assert other != null : "The selection to be added must not be 'null'!";
		// Simply add all ranges used by the other selection
		allRanges.addAll(other.allRanges);
		return this;
	}

	public Selection<T> add(T ... elements) {
		assert elements != null : "The elements to be added must not be 'null'!";

		for (T obj : elements) {
			if (obj != null) {
				// Each element becomes a range with equal bounds. For example, add(4, 9) gives "4,
				// 9".
				allRanges.add(new Range<T>(obj, obj));
			}
		}
		return this;
	}

	public Selection<T> addRange(T first, T last) {
		// Either bound may be null to leave that side open. addRange(null, null) matches every
		// non-null element.
		allRanges.add(new Range<T>(first, last));
		return this;
	}

	public void selectEverything() {
		// Clearing first leaves the unbounded range as the only entry, so the string forms print
		// just "all".
		allRanges.clear();
		allRanges.add(new Range<T>(null, null));
	}

	/**
	 * Ranges may overlap. The scan stops at the first range containing the element, and an empty
	 * selection contains nothing.
	 */
	public boolean contains(T element) {
		if (element == null)
			return false;
		for (Range<T> range : allRanges) {
			if (range.contains(element))
				return true;
		}
		return false;
	}

	/**
	 * Returns a verbose string representation of all ranges used by the selection. Ranges are written with the word
	 * 'to' between their bounds, e.g. "3 to 5", and are separated by comma, e.g. "1 to 4, 12, 15 to 20". A range
	 * without a lower bound starts with 'first', one without an upper bound ends with 'last' and a range without any
	 * bounds is written as 'all'. An empty selection is written as 'empty'.
	 * 
	 * Examples: "first to 7, 20 to 25", "10 to last" or "all".
	 * 
	 * @return A string representation of the selection with whitespace between the text.
	 */
	@Override
	public String toString() {
		if (allRanges.size() == 0)
			return "empty";
		else {
			StringBuilder content = new StringBuilder(allRanges.get(0).toString());
			for (int i = 1; i < allRanges.size(); ++i)
				content.append(", ").append(allRanges.get(i).toString());
			return content.toString();
		}
	}

	/**
	 * Returns a compact string representation of all ranges used by the selection. The bounds of a range are
	 * separated by '-' and the ranges are joined with '+'. An empty selection is written as 'empty'.
	 * 
	 * Examples: "0-7+20-25", "first-7" or "10-last".
	 * 
	 * @return A (dense) compact string representation of all ranges used by the selection.
	 */
	public String getSelection() {
		if (allRanges.size() == 0)
			return "empty";
		else {
			StringBuilder content = new StringBuilder(allRanges.get(0).getRange());
			for (int i = 1; i < allRanges.size(); ++i)
				content.append("+").append(allRanges.get(i).getRange());
			return content.toString();
		}
	}
}
