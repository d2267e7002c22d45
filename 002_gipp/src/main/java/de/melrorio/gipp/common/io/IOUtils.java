package de.melrorio.gipp.common.io;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

/**
 * Utility methods for I/O.
 *
 */
public class IOUtils {

  private IOUtils() {}

  /**
   * Compares the provided data inputs for equality. Returns the offset where both data inputs differ for the first time, 
   * or -1 if they are identical. The function assumes that both inputs share a common file pointer or offset.
   * 
   */
  public static int cmp(DataInput leftSource, DataInput rightSource) throws IOException {

    final int END_OF_FILE = -1;

    assert leftSource != null : "Argument 'leftSource' is null.";
    assert rightSource != null : "Argument 'rightSource' is null.";

    byte leftValue = 0;
    byte rightValue = 0;
    boolean leftEOF = false;
    boolean rightEOF = false;

    int offset = 0;

    // Both sources are read on every pass, even after one reports EOF, so both advance by the same
    // number of bytes.
    do {
      try {
        leftValue = leftSource.readByte();
      } catch (EOFException e) {
        leftEOF = true;
      }

      try {
        rightValue = rightSource.readByte();
      } catch (EOFException e) {
        rightEOF = true;
      }

      offset++;
    } while (!leftEOF && !rightEOF && leftValue == rightValue);

    // Only inputs of equal length and equal content give -1. A shorter input counts as differing
    // at its own length.
    if (leftEOF && rightEOF) {
      return END_OF_FILE;
    }

    // offset counts the passes, so offset - 1 is the zero-based index of the first difference. For
    // "abc" against "abd", three passes give 2. For "ab" against "abc", the left EOF on pass 3
    // also gives 2.
    return (offset - 1);
  }

  /**
   * Compares the provided buffered readers for equality. Returns the line where both readers differ for the first time, 
   * or -1 if they are identical.
   * 
   */
  public static int diff(BufferedReader leftReader, BufferedReader rightReader) throws IOException {

    final int END_OF_BUFFER = -1;

    assert leftReader != null : "Argument 'leftReader' is null.";
    assert rightReader != null : "Argument 'rightReader' is null.";

    // count starts at 1 and grows once per pass, so count - 1 is the one-based number of the
    // differing line. If the first lines differ, count is 2 and the result is 1.
    int count = 1;
    String leftLine;
    String rightLine;

    do {
      leftLine = leftReader.readLine();
      rightLine = rightReader.readLine();
      count++;
    } while (leftLine != null && rightLine != null && leftLine.equals(rightLine));

    if (leftLine == null && rightLine == null) {
      return END_OF_BUFFER;
    }

    return (count - 1);
  }

  /**
   * Swaps the given 2-byte integer at the given offset in the array. The offset is not
   * checked whether it points at the last 2-byte integer in the byte array.
   *
   */
  public static void swapShort(byte[] array, int offset) {

    assert (offset + 1 < array.length) : "The 'offset' does not point at a 2-byte integer number.";

    // Exchanging the two bytes switches a 16-bit value between big- and little-endian order.
    byte temp = array[offset];
    array[offset] = array[offset + 1];
    array[offset + 1] = temp;

  }

  /**
   * Swaps the given 4-byte integer at the given offset in the array. The offset is not
   * checked whether it points at the last 4-byte integer in the byte array.
   *
   */
  public static void swapInt(byte[] array, int offset) {

    assert (offset + 3 < array.length) : "The 'offset' does not point at a 4-byte integer number.";

    // Reverses the four bytes, b0 b1 b2 b3 becoming b3 b2 b1 b0, which switches a 32-bit value's
    // byte order.
    byte temp = array[offset];
    array[offset] = array[offset + 3];
    array[offset + 3] = temp;
    temp = array[offset + 1];
    array[offset + 1] = array[offset + 2];
    array[offset + 2] = temp;

  }

}
