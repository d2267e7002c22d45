package de.melrorio.gipp.common.io;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

public class IOUtils {

	private IOUtils() { 
		// Creation is prohibited
	}
	
	/**
	 * Compares two byte sources, similar to the UNIX utility cmp(1).
	 * 
	 * @param leftSource the first source
	 * @param rightSource the second source
	 * @return -1 if there is no difference in the sources, else the zero-based offset of the first different pair of
	 * bytes or of the position where the shorter source ends.
	 * @throws IOException
	 */
	public static int cmp(DataInput leftSource, DataInput rightSource ) throws IOException { 
		
		// These checks run only when assertions are enabled.
		assert leftSource != null: "Argument 'leftSource' is null.";
		assert rightSource != null: "Argument 'rightSource' is null.";

		byte leftValue = 0;
		byte rightValue = 0;
		boolean leftEOF = false;
		boolean rightEOF = false;
		
		int offset = 0;
		do {
			try {
				// Both sources are read on every pass, even after one has ended, so the other may
				// advance one byte further.
				leftValue = leftSource.readByte();
			} catch (EOFException e) {
				leftEOF = true;
			} 
			
			try {
				rightValue = rightSource.readByte();
			} catch (EOFException e) {
				rightEOF = true;
			} 
		
			++offset;
		
		} while (!(leftEOF || rightEOF) && leftValue == rightValue);
		
		// Both ended on the same pass, so the lengths match and no byte differed. For "ab" vs "ac"
		// the loop ends with offset 2, giving 1; for "ab" vs "abc" it ends at 3, giving 2.
		if (leftEOF && rightEOF)
		{
			// No difference found
			return -1;
		}
		else 
		{
			return offset-1; // we incremented additionally at the end of the loop
		}
	}
	
	/**
	 * Diff for text files. Returns the line number at which the two files differ (first line counts as 1),
	 * or -1 if there is no difference.
	 */
	public static int diff(BufferedReader leftReader, BufferedReader rightReader) throws IOException
	{
		assert leftReader != null : "Argument 'leftReader' is null.";
		assert rightReader != null : "Argument 'rightReader' is null.";
		
        String line1, line2;
        int count = 1;
        do {
            line1 = leftReader.readLine();
            line2 = rightReader.readLine();
            count++;
        } while ((line1 != null && line2 != null) && line1.equals(line2));
        if (line1 == null && line2 == null) {
            return -1;
        } else {
            return count-1;
        }
    }

	/**
	 * Swaps the bytes of the 2-byte integer number starting at byte position <code>offset</code>
	 */
	public static void swapShort(byte[] array, int offset)
	{
		// Without assertions enabled, a bad offset surfaces as ArrayIndexOutOfBoundsException.
		assert offset + 1 < array.length : "The 'offset' does not point at a 2-byte integer number.";
		byte tmp = array[offset];
		array[offset] = array[offset+1];
		array[offset+1] = tmp;
	}
	
	/**
	 * Swaps the bytes of the 4-byte integer number starting at byte position <code>offset</code>
	 */
	public static void swapInt(byte[] array, int offset)
	{
		assert offset + 3 < array.length : "The 'offset' does not point at a 4-byte integer number.";
		byte tmp = array[offset];
		array[offset] = array[offset+3];
		array[offset+3] = tmp;
		tmp = array[offset+1];
		array[offset+1] = array[offset+2];
		array[offset+2] = tmp;
	}
	
	/**
	 * Converts the <code>long</code> into a big-endian byte-array of size 8
	 */
	public static byte[] longToBytes(long l) {
		byte[] result = new byte[8];
		// Fills from the last index, so the lowest byte lands last (big-endian): 0x0102 gives
		// {0,0,0,0,0,0,1,2}.
		for (int i = result.length - 1; i >= 0; i--) {
			result[i] = (byte)(l & 0xFF);
			l >>= 8;
		}
		return result;
	}
	
	/**
	 * Returns a <code>long</code> created from the given array of 8 <code>bytes</code>.
	 * @param byteArray the input byte array.
	 * @return the created <code>long</code>.
	 */
	public static long bytesToLong(byte[] byteArray) {
		assert byteArray.length == 8: "Input array must be 8 bytes long (was " + byteArray.length + " bytes long).";
		long result = 0;
		for (int i = 0; i < 8; i++) {
			result <<= 8;
			// Masking with 0xFF stops sign extension; without it, a byte of -1 would set all the
			// upper bits. This is the inverse of longToBytes.
			result |= (byteArray[i] & 0xFF);
		}
		return result;
	}
}
