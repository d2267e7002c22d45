package de.melrorio.gipp.common.array;

/**
 * Utility class with static helper methods for arrays
 */
public class ArrayUtils {
	/**
	 * Disable public instantiation
	 */
	private ArrayUtils() {}
	
	/**
	 * Performs an array merge by copying the contents of multiple source
	 * arrays into a new target array. <code>null</code> entries are skipped.
	 * 
	 * @param sourceArrays
	 *            the arrays to be merged
	 * 
	 * @return a merged array containing the concatenated input arrays, or
	 *         <code>null</code> if <var>sourceArrays</var> is <code>null</code>
	 * 
	 * @throws ArithmeticException
	 *             if the sum of the length of the individual arrays exceeds
	 *             {@value Integer#MAX_VALUE}
	 */
	public static int[] concatArrays(int[]... sourceArrays ) {
		int count = 0;
		int destPos;

		// A null argument list yields null. An empty list, or a list holding only null arrays,
		// yields a zero-length array instead.
		if(sourceArrays == null) {
			return null;
		}

		// Compute size of resulting array
		for ( int[] array : sourceArrays ) {
			if ( array != null ) {
				// The check is written as a subtraction so that it cannot overflow itself. With
				// count at Integer.MAX_VALUE - 5, a further array of 6 elements throws.
				if ( array.length > Integer.MAX_VALUE - count ) {
					throw new ArithmeticException( "Integer overflow while summing array sizes." );
				}
				count += array.length;
			}
		}

		// Allocate new array and copy input arrays into it
		int[] targetArray = new int[count];
		destPos = 0;
		// Null entries are skipped exactly as in the sizing loop, so destPos ends equal to count
		// and every slot of the target is written.
		for ( int[] array : sourceArrays ) {
			if ( array != null ) {
				System.arraycopy( array, 0, targetArray, destPos, array.length );
				destPos += array.length;
			}
		}

		return targetArray;
	}

	/**
	 * Performs an array merge by copying the contents of multiple source
	 * arrays into a new target array. <code>null</code> entries are skipped.
	 * 
	 * @param sourceArrays
	 *            the arrays to be merged
	 * 
	 * @return a merged array containing the concatenated input arrays, or
	 *         <code>null</code> if <var>sourceArrays</var> is <code>null</code>
	 * 
	 * @throws ArithmeticException
	 *             if the sum of the length of the individual arrays exceeds
	 *             {@value Integer#MAX_VALUE}
	 */
	public static double[] concatArrays(double[]... sourceArrays ) {
		// Same rules as the int overload: a sizing pass with the overflow check, then a copy pass
		// that skips null entries.
		int count = 0;
		int destPos;

		if(sourceArrays == null) {
			return null;
		}

		// Compute size of resulting array
		for ( double[] array : sourceArrays ) {
			if ( array != null ) {
				if ( array.length > Integer.MAX_VALUE - count ) {
					throw new ArithmeticException( "Integer overflow while summing array sizes." );
				}
				count += array.length;
			}
		}

		// Allocate new array and copy input arrays into it
		double[] targetArray = new double[count];
		destPos = 0;
		for ( double[] array : sourceArrays ) {
			if ( array != null ) {
				System.arraycopy( array, 0, targetArray, destPos, array.length );
				destPos += array.length;
			}
		}

		return targetArray;
	}

	/**
	 * Creates a new array and copies <var>newArraySize</var> data items from
	 * <var>sourceArray</var> into it, starting at <var>startingIndex</var>.
	 * 
	 * @param sourceArray
	 *            the array to be copied
	 * @param startingIndex
	 *            the starting position for the extraction
	 * @param newArraySize
	 *            the length of the resulting array
	 * 
	 * @return a copy of the subset of the <var>sourceArray</var>
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 *             if <var>startingIndex</var> is smaller 0 or greater than the
	 *             size of <var>sourceArray</var>
	 */
	public static byte[] copySubArray( byte[] sourceArray, int startingIndex, int newArraySize ) {
		// This is only checked with assertions enabled. Otherwise a negative size fails on the
		// allocation below with NegativeArraySizeException.
		assert ( newArraySize >= 0 ) : "Length of requested sub-array must be positive.";

		byte[] newArray = new byte[newArraySize];
		// The result is always newArraySize long, and if the source runs out first the tail stays
		// zero. For example, source length 10, start 8 and size 5 copies 2 values and leaves 3
		// zeros. A start beyond the source length makes this negative, and arraycopy throws.
		int remainingSize = Math.min( sourceArray.length - startingIndex, newArraySize );
		System.arraycopy( sourceArray, startingIndex, newArray, 0, remainingSize );
		return newArray;
	}

	/**
	 * Creates a new array and copies <var>newArraySize</var> data items from
	 * <var>sourceArray</var> into it, starting at <var>startingIndex</var>.
	 * 
	 * @param sourceArray
	 *            the array to be copied
	 * @param startingIndex
	 *            the starting position for the extraction
	 * @param newArraySize
	 *            the length of the resulting array
	 * 
	 * @return a copy of the subset of the <var>sourceArray</var>
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 *             if <var>startingIndex</var> is smaller 0 or greater than the
	 *             size of <var>sourceArray</var>
	 */
	public static int[] copySubArray( int[] sourceArray, int startingIndex, int newArraySize ) {
		// Same rules as the byte overload: fixed result length, zero-filled tail, and an exception
		// for a start beyond the source.
		assert ( newArraySize >= 0 ) : "Length of requested sub-array must be positive.";

		int[] newArray = new int[newArraySize];
		int remainingSize = Math.min( sourceArray.length - startingIndex, newArraySize );
		System.arraycopy( sourceArray, startingIndex, newArray, 0, remainingSize );
		return newArray;
	}

	/**
	 * Creates a new array and copies <var>newArraySize</var> data items from
	 * <var>sourceArray</var> into it, starting at <var>startingIndex</var>.
	 * 
	 * @param sourceArray
	 *            the array to be copied
	 * @param startingIndex
	 *            the starting position for the extraction
	 * @param newArraySize
	 *            the length of the resulting array
	 * 
	 * @return a copy of the subset of the <var>sourceArray</var>
	 * 
	 * @throws ArrayIndexOutOfBoundsException
	 *             if <var>startingIndex</var> is smaller 0 or greater than the
	 *             size of <var>sourceArray</var>
	 */
	public static double[] copySubArray( double[] sourceArray, int startingIndex, int newArraySize ) {
		// Same rules as the byte overload: fixed result length, zero-filled tail, and an exception
		// for a start beyond the source.
		assert ( newArraySize >= 0 ) : "Length of requested sub-array must be positive.";

		double[] newArray = new double[newArraySize];
		int remainingSize = Math.min( sourceArray.length - startingIndex, newArraySize );
		System.arraycopy( sourceArray, startingIndex, newArray, 0, remainingSize );
		return newArray;
	}
}
