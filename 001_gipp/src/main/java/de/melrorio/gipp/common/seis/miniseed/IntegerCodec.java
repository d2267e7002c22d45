package de.melrorio.gipp.common.seis.miniseed;

import java.nio.ByteBuffer;

/**
 * A Miniseed codec that decodes all bytes as 32 Bit signed integers. It does not
 * offer compression of any kind.
 */
public class IntegerCodec implements MiniseedCodec {

   /**The word size, that is the size of the only type to be understood by this codec
    * in bytes.*/
   private static final int WORDSIZE = 4;

   /* (non-Javadoc)
   * @see de.melrorio.gipp.common.seis.miniseed.MiniseedCodec#decodeSamples(java.nio.ByteBuffer, int, double[], int, int)
   */
   @Override
   public int decodeSamples(ByteBuffer src, int srcPos, double[] dest, int destPos, int length) {
      if (length < 0) {
         throw new IllegalArgumentException("Cannot decode " + length + " samples.");
      }
      if (length == 0) {
         // A zero length returns before the buffer position is touched.
         return 0;
      }
      int count = 0;
      // This moves the buffer's own position. Each int converts exactly to double, and the loop
      // stops once fewer than 4 bytes remain.
      src.position(srcPos);
      while ((src.remaining() >= WORDSIZE) && (count < length)) {
         dest[destPos + count] = src.getInt();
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
      while ((srcIndex < src.length) && ((srcIndex - srcPos) < length) && (dest.remaining() >= WORDSIZE)) {
         // The range test runs on the raw value before rounding. Samples written before a failing
         // one stay in dest. NaN fails both comparisons and passes.
         if ((src[srcIndex] > Integer.MAX_VALUE) || (src[srcIndex] < Integer.MIN_VALUE)) {
            throw new ArithmeticOverflowException("The sample value '" + src[srcIndex] + "' is to large to be represented by a 32 bit integer."
                  + " Cannot encode data!");
         }
         // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2. NaN rounds to 0.
         dest.putInt((int) (Math.round(src[srcIndex])));
         srcIndex += 1;
      }
      return srcIndex - srcPos;
   }

   /* (non-Javadoc)
   * @see de.melrorio.gipp.common.seis.miniseed.MiniseedCodec#getFirstSample(java.nio.ByteBuffer, int)
   */
   @Override
   public double getFirstSample(ByteBuffer src, int srcPos) {
      // An absolute read, so the buffer position is left unchanged.
      return src.getInt(srcPos);
   }

   /* (non-Javadoc)
   * @see de.melrorio.gipp.common.seis.miniseed.MiniseedCodec#getLastSample(java.nio.ByteBuffer, int, int)
   */
   @Override
   public double getLastSample(ByteBuffer src, int srcPos, int length) {
      // length must be at least 1. With srcPos 0 and length 3, the last word starts at byte 8.
      return src.getInt(srcPos + ((length - 1) * WORDSIZE));
   }

}
