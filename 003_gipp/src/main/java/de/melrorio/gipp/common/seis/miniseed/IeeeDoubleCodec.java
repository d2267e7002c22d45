/*
 * Converts between double sample arrays and a ByteBuffer of consecutive 8-byte IEEE 754 doubles,
 * in the buffer's byte order. Decoding and encoding first move the buffer position to the given
 * offset and then use relative access, so the position ends just past the last sample handled. The
 * first and last sample lookups use absolute reads and leave the position unchanged.
 */
package de.melrorio.gipp.common.seis.miniseed;

import java.nio.ByteBuffer;

/**
 * A codec for encoding time series as 64 bit IEEE 754 floating point values.
 */
public class IeeeDoubleCodec implements MiniseedCodec {

    private static final int DOUBLE_SIZE = 8;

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

        // Stops at the requested count or when fewer than 8 bytes remain, whichever comes first,
        // so a short buffer gives a smaller return value instead of an exception.
        while (src.remaining() >= DOUBLE_SIZE && readSamples < length) {
            dest[destPos + readSamples++] = src.getDouble();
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

        // For example, srcPos 2, length 5 and 20 bytes remaining writes 2 doubles (16 bytes) and
        // returns 2.
        while (i < src.length && (i - srcPos) < length && dest.remaining() >= DOUBLE_SIZE) {

            dest.putDouble(src[i]);

            i++;
        }

        return i - srcPos;
    }

    @Override
    public double getFirstSample(ByteBuffer src, int srcPos) {

        return src.getDouble(srcPos);
    }

    @Override
    public double getLastSample(ByteBuffer src, int srcPos, int length) {

        // Byte offset of sample length-1, so length must be at least 1; srcPos 16 and length 3
        // reads bytes 32 to 39.
        return src.getDouble(srcPos + (length - 1) * DOUBLE_SIZE);
    }
}
