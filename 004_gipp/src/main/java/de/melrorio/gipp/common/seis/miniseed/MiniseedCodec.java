package de.melrorio.gipp.common.seis.miniseed;

import java.nio.ByteBuffer;

/**
 * Decoding and encoding of the samples in the data section of a miniSEED record.
 *
 * @see Record#getCodec()
 */
public interface MiniseedCodec
{
	/**
	 * Decode samples from a buffer.
	 *
	 * @param src The buffer holding the encoded data.
	 * @param srcPos Position of the first data byte in {@code src}.
	 * @param dest Array that receives the decoded samples.
	 * @param destPos Index in {@code dest} of the first decoded sample.
	 * @param length Maximum number of samples to decode.
	 * @return The number of decoded samples.
	 * @throws IntegrityException If the encoded data is malformed.
	 */
	int decodeSamples(ByteBuffer src, int srcPos, double[] dest, int destPos, int length) throws IntegrityException;


	/**
	 * Encode samples into a buffer, as many as fit.
	 *
	 * @param src Array of the samples to encode.
	 * @param srcPos Index in {@code src} of the first sample to encode.
	 * @param dest The buffer that receives the encoded data.
	 * @param destPos Position in {@code dest} of the first data byte.
	 * @param length Maximum number of samples to encode.
	 * @param bias Value of the sample preceding {@code src[srcPos]} (used by difference encodings).
	 * @return The number of encoded samples.
	 * @throws IntegrityException If the samples cannot be encoded.
	 */
	int encodeSamples(double[] src, int srcPos, ByteBuffer dest, int destPos, int length, double bias) throws IntegrityException;


	/**
	 * Decode the first sample of the encoded data.
	 *
	 * @param src The buffer holding the encoded data.
	 * @param srcPos Position of the first data byte in {@code src}.
	 * @return The value of the first sample.
	 */
	double getFirstSample(ByteBuffer src, int srcPos);


	/**
	 * Decode the last sample of the encoded data.
	 *
	 * @param src The buffer holding the encoded data.
	 * @param srcPos Position of the first data byte in {@code src}.
	 * @param length The number of encoded samples.
	 * @return The value of the last sample.
	 */
	double getLastSample(ByteBuffer src, int srcPos, int length);
}
