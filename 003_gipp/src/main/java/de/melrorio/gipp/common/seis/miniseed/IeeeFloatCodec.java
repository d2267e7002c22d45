/*
 * Converts between double sample arrays and a ByteBuffer of consecutive 4-byte IEEE single
 * precision values, in the buffer's byte order. Encoding narrows each double to float, and
 * decoding widens each float back to double. Decode and encode set the buffer position to the
 * offset and advance it with relative access. The first and last sample lookups read at absolute
 * offsets without moving the position.
 */
package de.melrorio.gipp.common.seis.miniseed;

import java.nio.ByteBuffer;

/**
 * A codec for encoding time series as 32 bit IEEE single precision floating
 * point values.
 */
public class IeeeFloatCodec implements MiniseedCodec {

    private static final int FLOAT_SIZE = 4;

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

        // Each float widens to double exactly. The loop ends at the requested count or when fewer
        // than 4 bytes remain, and the return value says how many were read.
        while (src.remaining() >= FLOAT_SIZE && readSamples < length) {
            dest[destPos + readSamples++] = src.getFloat();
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

        while (i < src.length && (i - srcPos) < length && dest.remaining() >= FLOAT_SIZE) {
            // Only magnitude is checked, so 1e39 throws while 1e-50 passes and becomes 0.0 after
            // the cast. Samples already written before the throwing one stay in the buffer.
            if (Math.abs(src[i]) > Float.MAX_VALUE) {
                throw new ArithmeticOverflowException(
                        "The absolute value of '"
                                + src[i]
                                + "' is to large to be represented by an IEEE single precision floating point variable. Cannot encode data!");
            }

            // The cast rounds to the nearest float, so precision beyond about seven significant
            // digits is lost.
            dest.putFloat((float) src[i]);

            i++;
        }

        return i - srcPos;
    }

    @Override
    public double getFirstSample(ByteBuffer src, int srcPos) {

        return src.getFloat(srcPos);
    }

    @Override
    public double getLastSample(ByteBuffer src, int srcPos, int length) {

        // Reads sample length-1 at srcPos + (length-1)*4, so length must be at least 1; with
        // srcPos 0 and length 10, it reads at byte 36.
        return src.getFloat(srcPos + (length - 1) * FLOAT_SIZE);
    }
}
