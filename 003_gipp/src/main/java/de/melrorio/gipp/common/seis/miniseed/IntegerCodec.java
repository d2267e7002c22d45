/*
 * Converts between double sample arrays and a ByteBuffer of consecutive 4-byte signed integers, in
 * the buffer's byte order. Encoding range-checks and rounds each double to an int, and decoding
 * widens each int to double. Decode and encode position the buffer at the offset and advance it
 * with relative access. The first and last sample lookups use absolute reads.
 */
package de.melrorio.gipp.common.seis.miniseed;

import java.nio.ByteBuffer;

/**
 * A codec for encoding time series as 32 bit integers.
 */
public class IntegerCodec implements MiniseedCodec {

    private static final int WORDSIZE = 4;

    @Override
    public int decodeSamples(ByteBuffer src, int srcPos, double[] dest, int destPos, int length) {
        if (length < 0) {
            throw new IllegalArgumentException("Cannot decode " + length + " samples.");
        }

        if (length == 0) {
            return 0;
        }

        int readSamples = 0;

        src.position(srcPos);

        while (src.remaining() >= WORDSIZE && readSamples < length) {
            // An int widens to double without loss. Reading ends at the requested count or when
            // fewer than 4 bytes remain.
            dest[destPos + readSamples++] = src.getInt();
        }

        return readSamples;
    }

    @Override
    public int encodeSamples(double[] src, int srcPos, ByteBuffer dest, int destPos, int length, double bias)
            throws IllegalArgumentException {
        if (src == null) {
            throw new IllegalArgumentException("The sample source is \"null\".");
        }

        if (src.length == 0) {
            throw new IllegalArgumentException("The source contains no samples.");
        }

        if (srcPos >= src.length) {
            throw new IllegalArgumentException(
                    "The source does not contain enough samples to start reading from this offset.");
        }

        if (dest == null) {
            throw new IllegalArgumentException("The destination buffer is \"null\".");
        }

        if (length < 0) {
            throw new IllegalArgumentException("Cannot encode " + length + " samples.");
        }

        int i = srcPos;

        dest.position(destPos);

        while (i < src.length && (i - srcPos) < length && dest.remaining() >= WORDSIZE) {

            // The check uses the unrounded value, so 2147483647.3 throws even though it would
            // round to Integer.MAX_VALUE. Any samples written before it remain in the buffer.
            if ((src[i] > Integer.MAX_VALUE) || (src[i] < Integer.MIN_VALUE)) {
                throw new ArithmeticOverflowException("The sample value '" + src[i]
                        + "' is to large to be represented by a 32 bit integer. Cannot encode data!");
            }

            // Math.round rounds half up toward positive infinity, so 2.5 becomes 3 and -2.5
            // becomes -2. The long result fits in an int after the range check.
            dest.putInt((int) Math.round(src[i]));

            i++;
        }

        return i - srcPos;
    }

    @Override
    public double getFirstSample(ByteBuffer src, int srcPos) {

        return src.getInt(srcPos);
    }

    @Override
    public double getLastSample(ByteBuffer src, int srcPos, int length) {

        // Offset of the final word; srcPos 8 and length 4 reads bytes 20 to 23. length must be at
        // least 1.
        return src.getInt(srcPos + (length - 1) * WORDSIZE);
    }
}
