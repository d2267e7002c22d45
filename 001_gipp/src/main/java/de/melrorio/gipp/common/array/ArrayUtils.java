package de.melrorio.gipp.common.array;

/** Array helper methods to avoid code doubling. */
public class ArrayUtils {

    /** Prevent creation of an instance of this class. */
    private ArrayUtils() {}

    /**
     * Create a new array by copying the values from several other ones.
     * 
     * @param sourceArrays The source arrays.
     * @return The new array.
     */
    public static int[] concatArrays(int[]... sourceArrays) {
        int totalSize = 0;
        int currentPos = 0;

        // A null varargs array returns null. Null entries inside it are skipped, and an empty list
        // gives a zero-length array.
        if (sourceArrays == null) {
            return null;
        }

        for (int[] array : sourceArrays) {
            if (array != null) {
                // The check is written as a subtraction so it cannot wrap itself. With totalSize
                // at Integer.MAX_VALUE - 5, an array of length 10 is rejected here.
                if (array.length > Integer.MAX_VALUE - totalSize) {
                    throw new ArithmeticException("Integer overflow while summing array sizes.");
                }

                totalSize += array.length;
            }
        }

        int[] targetArray = new int[totalSize];

        // The second pass copies in argument order, and currentPos ends equal to totalSize.
        for (int[] array : sourceArrays) {
            if (array == null) {
                continue;
            }

            System.arraycopy(array, 0, targetArray, currentPos, array.length);
            currentPos += array.length;
        }

        return targetArray;
    }

    /**
     * Create a new array by copying the values from several other ones.
     * 
     * @param sourceArrays The source arrays.
     * @return The new array.
     */
    public static double[] concatArrays(double[]... sourceArrays) {
        int totalSize = 0;
        int currentPos = 0;

        // Same null and overflow rules as the int variant.
        if (sourceArrays == null) {
            return null;
        }

        for (double[] array : sourceArrays) {
            if (array != null) {
                if (array.length > Integer.MAX_VALUE - totalSize) {
                    throw new ArithmeticException("Integer overflow while summing array sizes.");
                }

                totalSize += array.length;
            }
        }

        double[] targetArray = new double[totalSize];

        for (double[] array : sourceArrays) {
            if (array == null) {
                continue;
            }

            System.arraycopy(array, 0, targetArray, currentPos, array.length);
            currentPos += array.length;
        }

        return targetArray;
    }

    /**
     * Create a new array from a subset of another array's data.
     * 
     * @param src The source array.
     * @param srcPos The startindex in the source array.
     * @param length The length of the subarray.
     * @return The new array.
     */
    public static int[] copySubArray(int[] src, int srcPos, int length) {
        // This is only checked when assertions are enabled.
        assert length >= 0 : "Length of requested sub-array must be positive.";

        int[] newArray = new int[length];
        // A source shorter than the range leaves the tail at zero. With src length 5, srcPos 3 and
        // length 4, two values are copied and the last two stay 0. A srcPos beyond src.length
        // makes the count negative, and arraycopy throws.
        System.arraycopy(src, srcPos, newArray, 0, Math.min(src.length - srcPos, length));

        return newArray;
    }

    /**
     * Create a new array from a subset of another array's data.
     * 
     * @param src The source array.
     * @param srcPos The startindex in the source array.
     * @param length The length of the subarray.
     * @return The new array.
     */
    public static double[] copySubArray(double[] src, int srcPos, int length) {
        assert length >= 0 : "Length of requested sub-array must be positive.";

        double[] newArray = new double[length];
        System.arraycopy(src, srcPos, newArray, 0, Math.min(src.length - srcPos, length));

        return newArray;
    }
}
