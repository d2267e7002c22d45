package de.melrorio.gipp.common.array;

/** An auxiliary class for array support.
 */
public class ArrayUtils
{

	/** There is no reason to instantiate this class, so we do not provide a public constructor.
	 */
	private ArrayUtils( ) {
	}


	/** Concatenate an arbitrary number of integer arrays into one.
	 *
	 * <p>Concatenation is strictly double buffered. So input arrays are left untouched.
	 * The double buffering has the effect, that RAM consumption might be high. Use it only
	 * if you know what you are doing</p>
	 *
	 * @param sourceArrays An arbitrary number of integer arrays.
	 * @return A new single array containing all elements in correct order.
	 */
	public static int[] concatArrays(int[]... sourceArrays)
	{

		// Fast test for corner cases.
		if (sourceArrays == null) return null;


		// Determine size of concatenated integer array.
		int concatenatedLength = 0;
		// Null entries are skipped and count as length zero, so an empty or all-null argument list
		// gives a zero-length array, not null.
		for (int[] array : sourceArrays) {
			if (array != null) {
				// Fail on integer overflows.
				if (array.length > Integer.MAX_VALUE - concatenatedLength)
					throw new ArithmeticException("Integer overflow while summing array sizes.");
				// The check above keeps the running sum at or below Integer.MAX_VALUE, so the
				// allocation size is never negative.
				concatenatedLength += array.length;
			}
		}

		// Allocate concatenated integer array.
		int[] concatenatedArray = new int[concatenatedLength];

		// Concatenation loop.
		int destinationIndex = 0;
		for (int[] array : sourceArrays) {
			if (array != null) {
				// Both loops visit the arrays in the same order and skip the same nulls, so the
				// copies fill the array exactly up to concatenatedLength.
				System.arraycopy(array, 0, concatenatedArray, destinationIndex, array.length);
				destinationIndex += array.length;
			}
		}

		// Null only when sourceArrays itself is null; otherwise always a new array.
		return concatenatedArray;

	}


	/** Concatenate an arbitrary number of double arrays into one.
	 *
	 * <p>Concatenation is strictly double buffered. So input arrays are left untouched.
	 * The double buffering has the effect, that RAM consumption might be high. Use it only
	 * if you know what you are doing</p>
	 *
	 * @param sourceArrays An arbitrary number of double arrays.
	 * @return A new single array containing all elements in correct order.
	 */
	public static double[] concatArrays(double[]... sourceArrays)
	{

		// Fast test for corner cases.
		if (sourceArrays == null) return null;


		// Determine size of concatenated double array.
		int concatenatedLength = 0;
		// Same sizing rule as the int version: null entries count as zero.
		for (double[] array : sourceArrays) {
			if (array != null) {
				// Fail on integer overflows.
				if (array.length > Integer.MAX_VALUE - concatenatedLength)
					throw new ArithmeticException("Integer overflow while summing array sizes.");
				concatenatedLength += array.length;
			}
		}

		// Allocate concatenated double array.
		double[] concatenatedArray = new double[concatenatedLength];

		// Concatenation loop.
		int destinationIndex = 0;
		for (double[] array : sourceArrays) {
			if (array != null) {
				// Offsets advance in the same order as the sizing loop above.
				System.arraycopy(array, 0, concatenatedArray, destinationIndex, array.length);
				destinationIndex += array.length;
			}
		}

		return concatenatedArray;

	}


	/** Copy a sub-array from an integer array and write it to a new array.
	 *
	 * @param src The source array to copy from.
	 * @param srcPos The position within the source array were copying should start.
	 * @param length The number of integer elements that should be copied.
	 * @return A new integer array with size <code>length</code>.
	 */
	public static int[] copySubArray(int[] src, int srcPos, int length)
	{

		// Check that all input arguments are in their valid range.
		assert length >= 0 : "Length of requested sub-array must be positive.";


		// Allocate the new array.
		int[] newArray = new int[length];


		// Copy the sub-array using the build in function.
		System.arraycopy(src, srcPos, newArray, 0, Math.min(src.length - srcPos, length));

		// If fewer than length elements remain after srcPos, the tail stays 0; e.g. src of 5,
		// srcPos 3, length 4 copies 2 and leaves 2 zeros. A negative length is caught by the
		// assert only with -ea; otherwise the allocation throws NegativeArraySizeException.
		return newArray;

	}


	/** Copy a sub-array from a double array and write it to a new array.
	 *
	 * @param src The source array to copy from.
	 * @param srcPos The position within the source array were copying should start.
	 * @param length The number of double elements that should be copied.
	 * @return A new double array with size <code>length</code>.
	 */
	public static double[] copySubArray(double[] src, int srcPos, int length)
	{

		// Check that all input arguments are in their valid range.
		assert length >= 0 : "Length of requested sub-array must be positive.";


		// Allocate the new array.
		double[] newArray = new double[length];


		// Copy the sub-array using the build in function.
		System.arraycopy(src, srcPos, newArray, 0, Math.min(src.length - srcPos, length));

		// Same padding rule as the int version: missing source elements stay 0.0.
		return newArray;

	}

}
