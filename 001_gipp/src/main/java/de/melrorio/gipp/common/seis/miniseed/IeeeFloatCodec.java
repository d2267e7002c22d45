/*
 * Converts between arrays of double samples and runs of 4-byte IEEE 754 floats in a ByteBuffer, in
 * the buffer's own byte order. Decoding widens each float to a double, and encoding narrows each
 * double to a float after a range check. Bulk calls move the buffer position, while the first- and
 * last-sample reads are absolute.
 */
package de.melrorio.gipp.common.seis.miniseed;

import java.nio.ByteBuffer;

/**
 * A Miniseed codec that decodes all bytes as IEEE 754 single precision floating point
 * numbers.
 * @see de.melrorio.gipp.common.seis.miniseed.IntegerCodec
 */
public class IeeeFloatCodec implements MiniseedCodec {

   /**The size of a IEEE float in bytes.*/
   private static final int FLOAT_SIZE = 4;

   /* (non-Javadoc)
   * @see de.melrorio.gipp.common.seis.miniseed.MiniseedCodec#decodeSamples(java.nio.ByteBuffer, int, double[], int, int)
   */
   @Override
   public int decodeSamples(ByteBuffer src, int srcPos, double[] dest, int destPos, int length) {
      if (length < 0) {
         throw new IllegalArgumentException("Cannot decode " + length + " samples.");
      }
      if (length == 0) {
         return 0;
      }
      int count = 0;
      src.position(srcPos);
      // Widening a float to double is exact, so decoded values equal the stored ones; the loop
      // ends early when fewer than 4 bytes remain.
      while ((src.remaining() >= FLOAT_SIZE) && (count < length)) {
         dest[destPos + count] = src.getFloat();
         ++count;
      }
      return count;
   }

   /* (non-Javadoc)
   * @see de.melrorio.gipp.common.seis.miniseed.MiniseedCodec#encodeSamples(double[], int, java.nio.ByteBuffer, int, int, double)
   */
   @Override
   public int encodeSamples(double[] src, int srcPos, ByteBuffer dest, int destPos, int length, double bias) throws IllegalArgumentException {
      if (src == null) {
         throw new IllegalArgumentException("The sample source is \"null\".");
      }
      if (src.length == 0) {
         throw new IllegalArgumentException("The source contains no samples.");
      }
      if (srcPos >= src.length) {
         throw new IllegalArgumentException("The source does not contain enough samples to start reading from this offset.");
      }
      if (dest == null) {
         throw new IllegalArgumentException("The destination buffer is \"null\".");
      }
      if (length < 0) {
         throw new IllegalArgumentException("Cannot encode " + length + " samples.");
      }
      dest.position(destPos);
      int srcIndex = srcPos;
      while ((srcIndex < src.length) && ((srcIndex - srcPos) < length) && (dest.remaining() >= FLOAT_SIZE)) {
         // Infinity fails this test and throws, but NaN passes because any comparison with NaN is
         // false. Samples before the offending one are already written, so the buffer holds a
         // partial run when the exception is thrown.
         if (Math.abs(src[srcIndex]) > Float.MAX_VALUE) {
            throw new ArithmeticOverflowException("The absolute value of '" + src[srcIndex] + "' is to large to be represented by an IEEE single precision floating point variable."
                  + " Cannot encode data!");
         }
         // The cast rounds to the nearest float, so values within range can still lose precision,
         // e.g. 0.1 is stored as about 0.100000001.
         dest.putFloat((float) src[srcIndex]);
         srcIndex += 1;
      }
      return srcIndex - srcPos;
   }

   /* (non-Javadoc)
   * @see de.melrorio.gipp.common.seis.miniseed.MiniseedCodec#getFirstSample(java.nio.ByteBuffer, int)
   */
   @Override
   public double getFirstSample(ByteBuffer src, int srcPos) {
      return src.getFloat(srcPos);
   }

   /* (non-Javadoc)
   * @see de.melrorio.gipp.common.seis.miniseed.MiniseedCodec#getLastSample(java.nio.ByteBuffer, int, int)
   */
   @Override
   public double getLastSample(ByteBuffer src, int srcPos, int length) {
      // Slots are 4 bytes wide, so srcPos 0 and length 5 reads the float at 16.
      return src.getFloat(srcPos + ((length - 1) * FLOAT_SIZE));
   }

}
