/*
 * Converts between arrays of double samples and runs of 8-byte IEEE 754 doubles in a ByteBuffer,
 * in the buffer's own byte order. Decoding and encoding set the buffer position to the given
 * offset and then step it with relative reads or writes. The first- and last-sample methods use
 * absolute reads and leave the position alone.
 */
package de.melrorio.gipp.common.seis.miniseed;

import java.nio.ByteBuffer;

/**
 * A Miniseed codec that decodes all bytes as IEEE 754 double precision floating point
 * numbers.
 */
public class IeeeDoubleCodec implements MiniseedCodec {

   /**The size of a double in bytes.*/
   private static final int DOUBLE_SIZE = 8;

   /* (non-Javadoc)
   * @see de.melrorio.gipp.common.seis.miniseed.MiniseedCodec#decodeSamples(java.nio.ByteBuffer, int, double[], int, int)
   */
   @Override
   public int decodeSamples(ByteBuffer src, int srcPos, double[] dest, int destPos, int length) {
      if (length < 0) {
         throw new IllegalArgumentException("Cannot decode " + length + " samples.");
      }
      // Returns before the position is set, so a zero-length request leaves the buffer untouched.
      if (length == 0) {
         return 0;
      }
      int count = 0;
      src.position(srcPos);
      // Stops at the requested count or once fewer than 8 bytes remain, so the result can be
      // smaller than length; dest is not range-checked and must hold destPos + length entries.
      while ((src.remaining() >= DOUBLE_SIZE) && (count < length)) {
         dest[destPos + count] = src.getDouble();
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
      // Example: 10 samples, srcPos 8, length 5 and room in dest: only indices 8 and 9 exist, so 2
      // are written and 2 returned.
      while ((srcIndex < src.length) && ((srcIndex - srcPos) < length) && (dest.remaining() >= DOUBLE_SIZE)) {
         dest.putDouble(src[srcIndex]);
         srcIndex += 1;
      }
      return srcIndex - srcPos;
   }

   /* (non-Javadoc)
   * @see de.melrorio.gipp.common.seis.miniseed.MiniseedCodec#getFirstSample(java.nio.ByteBuffer, int)
   */
   @Override
   public double getFirstSample(ByteBuffer src, int srcPos) {
      return src.getDouble(srcPos);
   }

   /* (non-Javadoc)
   * @see de.melrorio.gipp.common.seis.miniseed.MiniseedCodec#getLastSample(java.nio.ByteBuffer, int, int)
   */
   @Override
   public double getLastSample(ByteBuffer src, int srcPos, int length) {
      // The last sample starts length - 1 slots after srcPos, e.g. srcPos 64 and length 3 read at
      // 64 + 2 * 8 = 80.
      return src.getDouble(srcPos + ((length - 1) * DOUBLE_SIZE));
   }

}
