package de.melrorio.gipp.common.seis.miniseed;

import java.nio.ByteBuffer;

/**
 * A class for decoding and encoding data samples encoded with STEIM-1 algorithm. 
 * Measurements are not stored as raw data values, but rather as differences 
 * between adjacent measurements. The differences are packed into the 4-byte 
 * words of 64-byte data frames, using 1, 2 or 4 bytes per difference 
 * depending on its size.
 * @see #decodeSamples(ByteBuffer, int, double[], int, int)
 * @see #encodeSamples(double[], int, ByteBuffer, int, int, double)
 */
public class SteimOneCodec implements MiniseedCodec 
{
	/**
	 * The number of bytes per Steim-1 frame 
	 */
	private static final int FRAMESIZE = 64; 

	/**
	 * The number of bytes per Steim-1 word 
	 */
	private static final int WORDSIZE = 4; 


	/**
	 * Decodes a batch of numerical samples from a ByteBuffer using the STEIM 
	 * frame compression scheme. If the number of bytes remaining in the 
	 * buffer ({@code src.remaining()}) is not a round multiple of the 
	 * {@link #FRAMESIZE} value, an {@link IntegrityException} will be thrown. 
	 * If the data area contained within {@code src} implies that it is longer 
	 * than {@code dest.length}, an {@link ArrayIndexOutOfBoundsException} 
	 * will be thrown.
	 * @see SteimOneCodec
	 * @see MiniseedCodec#decodeSamples(ByteBuffer, int, double[], int, int)
	 * @throws IntegrityException if the {@code FRAMESIZE} cannot be adhered to 
	 *   or if the encoded data is found to be malformed.
	 * @throws ArrayIndexOutOfBoundsException if the destination array is too 
	 *   short to hold the decoded samples
	 */
	@Override
	public int decodeSamples(final ByteBuffer src, final int srcPos, 
			final double[] dest, final int destPos, final int length) 
			throws IntegrityException, ArrayIndexOutOfBoundsException 
	{
		// Set once the second 00-flagged word is read; the final check compares the last decoded
		// sample with it.
		double integrationConstant = 0d;
		if (length < 0) throw new IllegalArgumentException("Cannot decode " 
				+ length + " samples.");
		if (length == 0) return 0;

		int nibble, decodeNibble;
		int nSamples = 0; // number of samples retrieved so far from this record
		int i;

		boolean ignoreFirst = true; 
		// The first difference refers to the sample preceding this record. 
		// Since the first sample is given by the integration constant, 
		// the first difference is ignored.

		/*
		 * Steim data are organized in frames of 64 bytes each, i.e. 16 words 
		 * of 4 bytes. The first word W0 of a frame holds 16 groups of 2 flag 
		 * bits (nibbles), one for each word of the frame; the nibble of W0 
		 * itself is unused. All additional data words (Wi) are being 
		 * decoded for the encoded difference samples with the help of the 
		 * nibble flags as follows:
		 * Steim 1 format: 
		 *    nibble == 00: no differences (integration constants or unused) 
		 *    nibble == 01: four 1-byte samples.
		 *    nibble == 10: two 2-byte samples.
		 *    nibble == 11: one 4-byte sample.
		 */
		src.position(srcPos);
		// Checked on the bytes from srcPos to the buffer's limit, so the limit must fall on a
		// frame boundary; e.g. 130 remaining bytes (two frames plus 2) are rejected.
		if (src.remaining() % FRAMESIZE != 0) throw new IntegrityException(
				"Illegal data area size.(" + src.remaining() + " bytes). " + 
				"Must be multiple of " + FRAMESIZE + " bytes!");
		// Each pass consumes one 64-byte frame: control word W0, then W1..W15. Decoding can stop
		// mid-frame once length samples are filled, leaving the position after the last word read.
		decode: while (src.remaining() >= FRAMESIZE) 
		{
			// first decode all NIBs of first W0 word
			nibble = src.getInt(); // get first word W0 to decode Nibs
			// Flags sit most significant first: W1's pair at bits 29..28 (shift 28), W15's at bits
			// 1..0 (shift 0). The & 0x03 applies after the shift, so a negative W0 does not leak
			// sign bits into the flag.
			for (i = 0; i < 15; i++) { 
				// nibble of word W(i+1)
				decodeNibble = nibble >> (28 - 2 * i) & 0x03;

				switch (decodeNibble) 
				{
				/*
				 *  Case 0: 	
				 *    word holds no difference samples.
				 */
				case 0:
					// The count decoded so far tells the forward constant (0 samples yet) from the
					// reverse one (1 sample yet); later 00 words are skipped.
					switch (nSamples) 
					{
					case 0: 
						/*
						 * The first word flagged 00 (W1 of the first frame) 
						 * holds the forward integration constant, i.e. the 
						 * value of the first sample. The first difference is 
						 * therefore ignored (ignoreFirst == true).
						 */					
						dest[destPos] = src.getInt();
						nSamples = 1;
						break;

					case 1:
						/*
						 * The second word flagged 00 (W2 of the first frame) 
						 * holds the reverse integration constant, i.e. the 
						 * value of the last sample. It is checked against the 
						 * last decoded sample at the end.
						 */
						integrationConstant = src.getInt();
						// With a single sample requested, decoding ends after both constants, and
						// the final check then requires the first and last sample to be equal.
						if (length == 1) break decode; 
						break;

					default:
						// any other word flagged 00 holds no data and is skipped:
						src.getInt();
					}
					break;

				/*
				 * Case 1:	four 1-byte samples. 
				 */
				case 1:
					// read 4 sequential 1-byte samples:
					dest[destPos+nSamples] = dest[destPos+nSamples-1] 
							+ src.get();
					// The record's first difference is written to dest[destPos+1] without
					// advancing nSamples, so the next difference overwrites it, again starting
					// from the forward constant. E.g. constant 100, differences 5 then 3: 105 is
					// written, then replaced by 103.
					if (ignoreFirst) ignoreFirst = false;
					else nSamples++;
					// Each sample is checked against length, so a word may be left partly unused;
					// its remaining differences are never applied.
					if (nSamples == length) break decode; 

					// ByteBuffer.get returns a signed byte, so each 1-byte difference spans
					// -128..127; getShort and getInt are signed likewise.
					dest[destPos+nSamples] = dest[destPos+nSamples-1] 
							+ src.get();
					if (++nSamples == length) break decode; 
					dest[destPos+nSamples] = dest[destPos+nSamples-1] 
							+ src.get();
					if (++nSamples == length) break decode; 
					dest[destPos+nSamples] = dest[destPos+nSamples-1] 
							+ src.get();
					if (++nSamples == length) break decode; 
					break;

				/*
				 * Case 2:	two 2-byte samples.
				 */
				case 2:
					// read 2 sequential 2-byte samples:
					dest[destPos+nSamples] = dest[destPos+nSamples-1] + src.getShort();
					// Same handling of the record's first difference as for 1-byte words.
					if (ignoreFirst) ignoreFirst = false;
					else nSamples++;
					if (nSamples == length) break decode; 
					dest[destPos+nSamples] = dest[destPos+nSamples-1] + src.getShort();
					if (++nSamples == length) break decode; 
					break;

				case 3:
					// Case 3: one 4-byte sample.
					// read one 4-byte sample: 
					dest[destPos+nSamples] = dest[destPos+nSamples-1] + src.getInt();
					if (ignoreFirst) ignoreFirst = false;
					else nSamples++;
					if (nSamples == length) break decode; 
					break;

				// decodeNibble is masked to 0..3, so this branch is not taken.
				default:
					// should never get here, but..., to render the compiler happy:
					throw new IntegrityException("Illegal 'nibble' flag ('" 
							+ nibble + "'). Valid values " + "are '0', '1', '2' or '3'."); 

				} // end "switch (decodeNibble)"
			} // end "for i=0;i<15; i++" (for each Wi)
		}

		/*
		 * Check consistency of the last decoded sample with the reverse 
		 * integration constant
		 */
		if (dest[destPos+nSamples-1] != integrationConstant) throw new IntegrityException(
				"The value of the last sample in the time series and "
				+ "the integration constant given in the header of the "
				+ "miniSEED record are not equal." );
		// Counts the forward constant plus every applied difference; it is below length when the
		// frames run out first.
		return nSamples;
	}

	/**
	 * Encode a batch of numerical samples to a ByteBuffer using the STEIM 
	 * frame compression scheme. Encoding stops when all samples are written 
	 * or when the buffer has no room left for another {@link #FRAMESIZE} 
	 * frame. Returns the number of encoded samples.
	 * @see SteimOneCodec
	 * @see MiniseedCodec#encodeSamples(double[], int, ByteBuffer, int, int, double)
	 */
	public int encodeSamples(final double[] src, final int srcPos, 
			final ByteBuffer dest, final int destPos, final int length, 
			final double bias) 
					throws IllegalArgumentException, IntegrityException
	{
		if (src == null)
			throw new IllegalArgumentException("The sample source is \"null\".");
		if (src.length == 0)
			throw new IllegalArgumentException("The source contains no samples.");
		if (srcPos >= src.length)
			throw new IllegalArgumentException("The source does not contain "
					+ "enough samples to start reading from this offset.");
		if (dest == null)
			throw new IllegalArgumentException("The destination buffer is \"null\".");
		if (length <= 0) 
			throw new IllegalArgumentException("Cannot encode " + length 
					+ " samples.");

		// Slots past the end of the data are set to 0 and sized as 1-byte values; they are never
		// written because the switch below writes only numSamples differences.
		long sampleDiff[] = new long[4]; // max. of 4 differences per word
		int i;
		int wordIndex;    // index of the current word within its frame
		int numSamples;   // the number of differences packed into the current word
		int wordSize;     // in bytes 1, 2, or 4

		// Widest byte size among the differences examined for the current word; reset after each
		// word.
		int sampleSum = 0;
		// Absolute index into src of the next sample to encode; sampleCount - srcPos is the number
		// encoded so far.
		int sampleCount = srcPos; 
		int nibble; // the control word of the current frame
		int nibblePos; // the position of the control word of the current frame

		nibble = 0;         // init. nibble
		nibblePos = destPos;// sets nibblePos to start of first frame
		// W1 and W2 are filled after the loop. Their flags stay 00, which the decoder reads as the
		// two integration constants.
		wordIndex = 3;      // W1 and W2 of the first frame hold the first and last sample
		dest.position(destPos + wordIndex * WORDSIZE);

		// Each pass writes one 4-byte word of 1, 2 or 4 differences.
		outerloop:
			while (sampleCount < src.length && sampleCount-srcPos < length) 
			{
				numSamples = 0;
				wordSize = 0;

				for (i=0; i < sampleDiff.length; i++) 
				{
					// Stops at the end of the array or after length samples, whichever comes
					// first.
					if (sampleCount+i < src.length 
							&& sampleCount+i-srcPos < length) 
					{ 
						// until end of data is reached:
						if (sampleCount == srcPos && i==0) 
						{
							/*
							 * The first sample is handled separately by taking 
							 * the difference between the first sample and 
							 * the given bias. 
							 */
							sampleDiff[0] = Math.round(src[sampleCount])
									- Math.round(bias);
						} 
						else
						{
							/*
							 * All other samples are handled by taking the 
							 * difference between the sample and its predecessor:
							 */
							sampleDiff[i] = Math.round(src[sampleCount+i])
									- Math.round(src[sampleCount+i-1]);
						}
						numSamples++;
					} 
					else 
					{ 
						/*
						 *  end of data reached, write 0 sample
						 *  -> add one zero difference sample
						 */
						sampleDiff[i] = 0;
					}

					/*
					 * Now check the number of bytes (1, 2 or 4) needed to store 
					 * the difference value:
					 */
					if ((sampleDiff[i] <= 127) && (sampleDiff[i] >= -128)) 
					{
						wordSize = 1;
					} 
					else if ((sampleDiff[i] <= 32767) && (sampleDiff[i] 
							>= -32768)) 
					{
						wordSize = 2;
					} 
					else if ((sampleDiff[i] <= 2147483647) && (sampleDiff[i] 
							>= -2147483648)) 
					{
						wordSize = 4;
					} 
					else 
					{
						// Math.round yields a long, so the difference of two int-range samples can
						// exceed 32 bits; e.g. 2147483647 - (-2147483648) = 4294967295 cannot be
						// stored.
						throw new ArithmeticOverflowException("The difference "
								+ "between two samples (" + sampleDiff[i] 
										+ ") is to large " + "for encoding with STEIM-1. "
										+ "At most 32 bit (ranging from " 
										+ Integer.MIN_VALUE + " to " 
										+ Integer.MAX_VALUE + ") are "
										+ "available to encode differences " 
										+ "with this algorithm! " 
										+ "Please use a different encoding scheme "
										+ "such as INT32.");
					}
					// The word is sized by its widest difference: with differences 5 and 300,
					// sampleSum becomes 2 and two shorts fill the word.
					sampleSum = Math.max(sampleSum, wordSize);

					if (sampleSum * numSamples == 4) 
					{
						/*
						 * The 4 byte word is filled exactly with the 
						 * differences collected so far.
						 */
						break;
					} 
					else 
					{
						if (sampleSum * numSamples >= 4) 
						{
							// The newest difference did not fit in the width it forced, so it
							// waits for the next word. E.g. 5 then 70000: 4 * 2 = 8 > 4, so 5 is
							// written alone as a 4-byte value.
							if (sampleSum * numSamples > 4) 
							{
								// Reduce numSamples by one if the 4 bytes 
								// cannot be filled exactly:
								numSamples = numSamples - 1;
							}
							break;
						}
					}
				} // end sampleDiff  

				// prepare writing of samples to buffer dataframes.
				// write samples
				/* 
				 * depending on the number of differences, they are packed 
				 * into the 4-byte word in one of the following ways:
				 */
				switch (numSamples) 
				{
				/* 
				 * Four 1 byte values can be stored in 4 bytes:
				 */
				case 4:
					dest.put((byte) sampleDiff[0]);
					dest.put((byte) sampleDiff[1]);
					dest.put((byte) sampleDiff[2]);
					dest.put((byte) sampleDiff[3]);
					// The shift 30 - 2 * wordIndex matches the decoder's 28 - 2 * i for word
					// W(i+1); e.g. wordIndex 3 sets bits 25..24.
					nibble = nibble | (0x01 << (30 - 2 * wordIndex));
					break;

					/*
					 *  Of three values only the first two are stored as 
					 *  2 byte values: 
					 */
				case 3:
					// Three differences remain only when the data ends after three 1-byte
					// differences (the padding slot keeps the product at 3). Two go into this word
					// as shorts, and the third starts the next word.
					numSamples -= 1;
					dest.putShort((short)sampleDiff[0]);
					dest.putShort((short) sampleDiff[1]);
					nibble = nibble | (0x02 << (30 - 2 * wordIndex));
					break;

					/*
					 *  Two 2 byte values can be stored in 4 bytes:
					 */
				case 2:
					dest.putShort((short)sampleDiff[0]);
					dest.putShort((short) sampleDiff[1]);
					nibble = nibble | (0x02 << (30 - 2 * wordIndex));
					break;

					/*
					 *  One 4 byte value can be stored in 4 bytes:
					 */
				case 1:
					dest.putInt((int) sampleDiff[0]);
					nibble = nibble | (0x03 << (30 - 2 * wordIndex));
					break;

				default:
					throw new IntegrityException("Cannot store " + numSamples 
							+ " differences in 4 bytes!");
				} // END switch (numSamples) check data amount and write to dest
				
				// Advances only by the differences written, so a held-back difference is
				// recomputed from the same samples on the next pass.
				sampleCount += numSamples;
				sampleSum = 0;

				// A frame holds W1..W15 after its control word; W15 completes it.
				if (wordIndex >= 15) // last word of the frame written
				{
					/*
					 *  Write control nibble to memory when the frame is full 
					 *  and stop if there is no room for another frame:
					 */
					dest.putInt(nibblePos, nibble);
					// The control word is written at an absolute index, so the position stays
					// after W15. With under 64 bytes left, no new frame is started and fewer than
					// length samples may be encoded.
					if (dest.remaining() < FRAMESIZE) 
					{
						break outerloop;
					}
					nibble = 0; // initialize nibble = 00000000000000000000000000000000
					wordIndex = 1;
					// The new frame's W0 is reserved here and filled when that frame is done.
					nibblePos = dest.position();
					dest.position(nibblePos + WORDSIZE);
				} // end "if (wordIndex >= 15)"
				else 
				{
					wordIndex++;
				}
			} // end while loop "for all samples"

		// wordIndex 1 means the last frame was completed and its control word already written.
		if (wordIndex != 1) 
		{
			// writes the last unwritten nibble; if wordIndex==1 then nibble is 0 
			dest.putInt(nibblePos, nibble);
		}

		// finally write the first integer value (x[0]) and the last integer 
		// value (x[n]) to the buffer
		dest.putInt(destPos + WORDSIZE, (int) Math.round(src[srcPos]));
		// The reverse constant is the last sample actually encoded, known only after the loop; it
		// can precede src[srcPos + length - 1] when frames ran out.
		dest.putInt(destPos + 2 * WORDSIZE, (int) Math.round(src[sampleCount-1]));

		return sampleCount - srcPos;
	}

	/**
	 * Reads W1 of the first frame at an absolute index, leaving the buffer position unchanged.
	 */
	@Override
	public double getFirstSample(final ByteBuffer src, final int srcPos)
	{
		return (double) src.getInt(srcPos + WORDSIZE);
	}

	/**
	 * The last sample is read from W2 of the first frame, not from the end of the data.
	 */
	@Override
	public double getLastSample(final ByteBuffer src, final int srcPos, 
			final int length)
	{
		return (double) src.getInt(srcPos + 2 * WORDSIZE);
	}
}
