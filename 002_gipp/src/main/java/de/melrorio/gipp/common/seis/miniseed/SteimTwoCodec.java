package de.melrorio.gipp.common.seis.miniseed;

import java.nio.ByteBuffer;

/**
 * A class for decoding and encoding data samples encoded with STEIM-2 algorithm. 
 * Measurements are not stored as raw data values, but rather as differences 
 * between adjacent measurements. The differences are packed into the 4-byte 
 * words of 64-byte data frames, using 4, 5, 6, 8, 10, 15 or 30 bits per 
 * difference depending on its size.
 * @see #decodeSamples(ByteBuffer, int, double[], int, int)
 * @see #encodeSamples(double[], int, ByteBuffer, int, int, double)
 */
public class SteimTwoCodec implements MiniseedCodec 
{
	/**
	 * The number of bytes per data frame (Steim-2). 
	 * Currently, Steim-1 frames have the same size.
	 */
	private static final int FRAMESIZE = 64; 

	/**
	 * The number of bytes per word within a data frame (at STEIM-2) 
	 */
	private static final int WORDSIZE = 4; // number of bytes per word 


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
		int lastW2;
		int nSamples = 0;      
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
		 * Steim 2 format: 
		 *    nibble == 00: no differences (integration constants or unused) 
		 *    nibble == 01: four 1-byte samples 
		 *    nibble == 10: the top 2 bits of the word select one 30-bit, 
		 *                  two 15-bit or three 10-bit samples 
		 *    nibble == 11: the top 2 bits of the word select five 6-bit, 
		 *                  six 5-bit or seven 4-bit samples 
		 */
		src.position(srcPos);
		// Checked on the bytes from srcPos to the limit, so the limit must fall on a 64-byte frame
		// boundary.
		if (src.remaining() % FRAMESIZE != 0) throw new IntegrityException(
				"Illegal data area size (" + src.remaining() + " bytes). " + 
				"Must be multiple of " + FRAMESIZE + " bytes!");
		decode: while (src.remaining() >= FRAMESIZE) 
		{
			// first decode all NIBs of first W0 word
			nibble = src.getInt(); // get first word W0 to decode Nibs
			// W1's flag is at bits 29..28 and W15's at bits 1..0. Masking after the shift drops
			// the sign extension of a negative W0.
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
						// With a single sample requested, the final check requires the first and
						// last sample to be equal.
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
							+ (double)src.get();
					// The record's first difference is written without advancing nSamples and is
					// overwritten by the next one, which again starts from the forward constant.
					if (ignoreFirst) ignoreFirst = false;
					else nSamples++;
					if (nSamples == length) break decode; 

					dest[destPos+nSamples] = dest[destPos+nSamples-1] 
							+ (double)src.get();
					if (++nSamples == length) break decode; 
					dest[destPos+nSamples] = dest[destPos+nSamples-1] 
							+ (double)src.get();
					if (++nSamples == length) break decode; 
					dest[destPos+nSamples] = dest[destPos+nSamples-1] 
							+ (double)src.get();
					if (++nSamples == length) break decode; 
					break;

				/*
				 * Case 2:	one 30-bit, two 15-bit or three 10-bit samples.
				 */
				case 2:
					// Under flag 10, bits 31..30 of the data word select the layout; only 01, 10
					// and 11 are valid.
					lastW2 = src.getInt(); // read next word
					decodeNibble=lastW2 >> 30 & 0x03; // first 2 bits specify how to decode
					switch (decodeNibble) 
					{
					// Shifting left, then arithmetically right, sign-extends a field: << 2 >> 2
					// turns bits 29..0 into a signed 30-bit value.
					case 1:
						// one 30-bit sample
						dest[destPos+nSamples] = dest[destPos+nSamples-1]
								+ (lastW2 << 2>>2);
						if (ignoreFirst) ignoreFirst = false;
						else nSamples++;
						if (nSamples == length) break decode; 
						break;

					// Fields are bits 29..15 and 14..0; e.g. a low field of 0x7FFF decodes to -1.
					case 2:
						// two 15-bit samples
						dest[destPos+nSamples] = dest[destPos+nSamples-1]
								+ (lastW2 << 2>>17);
						if (ignoreFirst) ignoreFirst = false;
						else nSamples++;
						if (nSamples == length) break decode; 
						dest[destPos+nSamples] = dest[destPos+nSamples-1]
								+ (lastW2 << 17>>17);
						if (++nSamples == length) break decode; 
						break;

					// Fields are bits 29..20, 19..10 and 9..0, each sign-extended.
					case 3:
						// three 10-bit samples
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 2 >> 22);
						if (ignoreFirst) ignoreFirst = false;
						else nSamples++;
						if (nSamples == length) break decode; 
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 12 >> 22);
						if (++nSamples == length) break decode; 

						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 22 >> 22);
						if (++nSamples == length) break decode; 
						break;

					// A 00 sub-flag under flag 10 comes only from malformed data and ends decoding
					// here.
					default:
						// should never get here, but..., to render the compiler happy:
						throw new IntegrityException("Illegal 'decode nibble' "
								+ "flag ('" + decodeNibble + "'). Valid values "
								+ "are '1', '2' or '3' when the 'nibble' " 
								+ "flag is set to " + nibble + "."); 

					} // end "switch (decodeNibble)"
					break;

				/*
				 * Case 3: 	five 6-bit, six 5-bit, or seven 4-bit samples.
				 */
				case 3:
					// Under flag 11, sub-flags 00, 01 and 10 select 6-, 5- or 4-bit fields.
					lastW2 = src.getInt(); // read next word
					decodeNibble=lastW2 >> 30 & 0x03; // first 2 bits specify how to decode
					switch (decodeNibble) 
					{
					// Five 6-bit fields fill bits 29..0.
					case 0:
						// five 6-bit samples
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 2 >> 26);
						if (ignoreFirst) ignoreFirst = false;
						else nSamples++;
						if (nSamples == length) break decode; 
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 8 >> 26);
						if (++nSamples == length) break decode; 
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 14 >> 26);
						if (++nSamples == length) break decode; 
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 20 >> 26);
						if (++nSamples == length) break decode; 
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 26 >> 26);
						if (++nSamples == length) break decode; 
						break;
					// Six 5-bit fields fill bits 29..0.
					case 1:
						// six 5-bit samples
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 2 >> 27);
						if (ignoreFirst) ignoreFirst = false;
						else nSamples++;
						if (nSamples == length) break decode; 
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 7 >> 27);
						if (++nSamples == length) break decode; 
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 12 >> 27);
						if (++nSamples == length) break decode; 
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 17 >> 27);
						if (++nSamples == length) break decode; 
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 22 >> 27);
						if (++nSamples == length) break decode; 
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 27 >> 27);
						if (++nSamples == length) break decode; 
						break;

					// Seven 4-bit fields start at bit 27, and bits 29..28 are not read. E.g. a
					// field of 0xD decodes to -3.
					case 2:
						// seven 4-bit samples
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 4 >> 28);
						if (ignoreFirst) ignoreFirst = false;
						else nSamples++;
						if (nSamples == length) break decode; 
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 8 >> 28);
						if (++nSamples == length) break decode; 
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 12 >> 28);
						if (++nSamples == length) break decode; 
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 16 >> 28);
						if (++nSamples == length) break decode; 
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 20 >> 28);
						if (++nSamples == length) break decode; 
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 24 >> 28);
						if (++nSamples == length) break decode; 
						dest[destPos+nSamples] = dest[destPos+nSamples-1] 
								+ (lastW2 << 28 >> 28);
						if (++nSamples == length) break decode; 
						break;

					// An 11 sub-flag under flag 11 comes only from malformed data.
					default:
						// should never be reached but..., to render the compiler happy:
						throw new IntegrityException("Illegal 'decode nibble' "
								+ "flag ('" + decodeNibble + "'). Valid values "
								+ "are '0', '1' or '2' when the 'nibble' " 
								+ "flag is set to " + nibble + "."); 
					} // end "case 3: switch (decodeNibble)"
					break;

				// decodeNibble is masked to 0..3, so this branch is not taken.
				default:
					// should never get here, but..., to render the compiler happy:
					throw new IntegrityException("Illegal 'nibble' flag "
							+ "('" + nibble + "'). Valid values "
							+ "are '0', '1', '2' or '3'."); 
				}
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
		// Counts the forward constant plus every applied difference; it is below length if the
		// frames run out first.
		return nSamples;
	}

	public int encodeSamples(final double[] src, final int srcPos, 
			final ByteBuffer dest, final int destPos, final int length, 
			final double bias) throws IllegalArgumentException, 
			IntegrityException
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

		// Slots past the end of the data hold 0 and are sized as 4-bit values; they never reach
		// the buffer, because only nSamples differences are written.
		long[] sampleDiff = new long[7]; // max 7 differences per word
		int i;
		int wordIndex;    // index of the current word within its frame
		int wordSize;     // in bits: 4, 5, 6, 8, 10, 15 or 30
		// Widest bit size among the differences examined for the current word; reset after each
		// word.
		int sampleSum = 0;
		int sampleCount = srcPos; 

		int nSamples = 0; // the number of differences packed into the current word
		int nibble; // the control word of the current frame
		int nibblePos; // the position of the control word of the current frame
		// Cleared for every word, so only the chosen sub-flag and fields are set.
		int word = 0;

		nibble = 0;         // init. nibble
		nibblePos = destPos;// sets nibblePos to start of first frame
		// W1 and W2 are filled after the loop. Their flags stay 00, which the decoder reads as the
		// integration constants.
		wordIndex = 3;      // W1 and W2 of the first frame hold the first and last sample
		dest.position(destPos + wordIndex * WORDSIZE);

		// Each pass writes one 32-bit word and advances sampleCount by the differences it holds.
		outerloop:
			while (sampleCount < src.length && sampleCount-srcPos < length) 
			{
				nSamples = 0;
				wordSize = 0;

				word = 0;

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
						nSamples++;
					} 
					else
					{ /*
						 *  end of data reached, write 0 sample
						 *  -> add one zero difference sample
						 */
						sampleDiff[i] = 0;
					}
					/*
					 * Now check the number of bits (4, 5, 6, 8, 10, 15, or 30) 
					 * needed to store the difference value:
					 */
					if ((sampleDiff[i] <= 7) && (sampleDiff[i]
							>= -8)) 
					{
						// up to 7 diffs
						wordSize = 4;
					} 
					else 
					{
						if ((sampleDiff[i] <= 15) && (sampleDiff[i] >= -16)) 
						{
							// up to 6 diffs
							wordSize = 5;
						} 
						else 
						{
							if ((sampleDiff[i] <= 31) && (sampleDiff[i] >= -32)) 
							{
								// up to 5
								// diffs
								wordSize = 6;
							} 
							else 
							{
								if ((sampleDiff[i] <= 127)
										&& (sampleDiff[i] >= -128)) 
								{
									// up to 4
									// diffs
									wordSize = 8;
								} 
								else 
								{
									if ((sampleDiff[i] <= 511)
											&& (sampleDiff[i] >= -512)) 
									{
										// up to 3
										// diffs
										wordSize = 10;
									} 
									else
									{
										if ((sampleDiff[i] <= 16383)
												&& (sampleDiff[i] 
														>= -16384)) 
										{
											// up to 2 diffs
											wordSize = 15;
										} 
										else
										{
											// A signed 30-bit field spans -536870912..536870911;
											// larger differences cannot be stored in Steim-2.
											if ((sampleDiff[i] <= 536870911)
													&& (sampleDiff[i] 
															>= -536870912)) 
											{
												// one diff
												wordSize = 30;
											}
											else
												throw new ArithmeticOverflowException(
														"The difference between "
																+ "two samples ("
																+ sampleDiff[i]
																		+ ") is to " +
																		"large for encoding " +
																		"with STEIM-2. At most " +
																		"30 bit (ranging from " +
																		-Math.round(Math.pow(2, 29)) +
																		" to " + (Math.round(Math.pow(2, 29))-1)
																		+ ") are available " +
																		"to encode differences with this " +
																		"algorithm! Please use a " +
																		"different encoding scheme such as " +
																		"STEIM-1 or INT32.");
										}
									}
								}
							}
						}
					}
					// Only 8 * 4 = 32 fills a word exactly; the other layouts use 28 or 30 bits.
					// So the loop also ends after seven 4-bit differences, or when one more
					// difference would pass 32 bits.
					sampleSum = Math.max(sampleSum, wordSize); 
					if (sampleSum * nSamples == 32) 
					{
						/*
						 * The 32 bits of the word are filled exactly with 
						 * the differences collected so far.
						 */
						break;
					}
					else 
					{ 
						if (sampleSum * nSamples >= 32) 
						{
							// E.g. three 4-bit differences, then 300: 10 * 4 = 40 > 32, so 300
							// waits, and the three go out as 10-bit fields. A held-back difference
							// never widens the word, so the earlier ones always fit the layout
							// chosen by the reduced count.
							if (sampleSum * nSamples > 32) 
							{
								// Reduce nSamples by one if the 32 bits cannot be filled exactly:
								nSamples--;
							}
							break;
						} 
					}
				} // end sampleDiff  

				// prepare writing of samples to buffer dataframes.
				// write samples
				/* depending on the number of differences, they are packed into 
				 * the 4 byte word following the Steim-2 compression scheme:
				 */
				switch (nSamples) 
				{
				/*
				 *  seven 4-bit differences:
				 */
				case 7:
					// Sub-flag 10 with flag 11 means seven 4-bit fields. Masks keep the
					// two's-complement low bits, which the decoder sign-extends; e.g. -3 & 0xF =
					// 0xD.
					word = word | (0x02 << 30);
					word = word | (((int)sampleDiff[0] & 0x000000F)  << 24);
					word = word | (((int)sampleDiff[1] & 0x000000F)  << 20);
					word = word | (((int)sampleDiff[2] & 0x000000F)  << 16);
					word = word | (((int)sampleDiff[3] & 0x000000F)  << 12);
					word = word | (((int)sampleDiff[4] & 0x000000F)  <<  8);
					word = word | (((int)sampleDiff[5] & 0x000000F)  <<  4);
					word = word | ((int)sampleDiff[6] & 0x000000F);
					dest.putInt(word);
					nibble = nibble 
					| (0x03 << (30 - 2 * wordIndex));
					break;

					/*
					 *  six 5-bit differences:
					 */
				case 6:
					// Sub-flag 01 with flag 11 means six 5-bit fields.
					word = word | (0x01 << 30);
					word = word | (((int)sampleDiff[0] & 0x0000001F)  << 25);
					word = word | (((int)sampleDiff[1] & 0x0000001F)  << 20);
					word = word | (((int)sampleDiff[2] & 0x0000001F)  << 15);
					word = word | (((int)sampleDiff[3] & 0x0000001F)  << 10);
					word = word | (((int)sampleDiff[4] & 0x0000001F)  <<  5);
					word = word | ((int)sampleDiff[5] & 0x0000001F);
					dest.putInt(word);
					nibble = nibble 
					| (0x03 << (30 - 2 * wordIndex));
					break;

					/*
					 *  five 6-bit differences:
					 */
				case 5:
					// Sub-flag 00 with flag 11 means five 6-bit fields, so bits 31..30 stay 0.
					word = word | 0;
					word = word | (((int)sampleDiff[0] & 0x0000003F)  << 24);
					word = word | (((int)sampleDiff[1] & 0x0000003F)  << 18);
					word = word | (((int)sampleDiff[2] & 0x0000003F)  << 12);
					word = word | (((int)sampleDiff[3] & 0x0000003F)  <<  6);
					word = word | ((int)sampleDiff[4] & 0x0000003F);
					dest.putInt(word);
					nibble = nibble 
					| (0x03 << (30 - 2 * wordIndex));
					break;

					/* 
					 * Four 1 byte values can be stored in 4 bytes:
					 */
				case 4:
					// Four signed bytes under flag 01; this layout has no sub-flag.
					dest.put((byte) sampleDiff[0]);
					dest.put((byte) sampleDiff[1]);
					dest.put((byte) sampleDiff[2]);
					dest.put((byte) sampleDiff[3]);
					nibble = nibble 
					| (0x01 << (30 - 2 * wordIndex));
					break;

					/*
					 *  three 10-bit differences:
					 */
				case 3:
					// Sub-flag 11 with flag 10 means three 10-bit fields.
					word = word | (0x03 << 30);
					word = word | (((int)  sampleDiff[0] & 0x000003FF) << 20);
					word = word | (((int)  sampleDiff[1] & 0x000003FF) << 10);
					word = word | (((int)  sampleDiff[2] & 0x000003FF));
					dest.putInt(word);
					nibble = nibble 
					| (0x02 << (30 - 2 * wordIndex));
					break;

					/*
					 *  two 15-bit differences:
					 */
				case 2:
					// Sub-flag 10 with flag 10 means two 15-bit fields.
					word = word | (0x02 << 30);
					word = word | (((int)sampleDiff[0] & 0x00007FFF)  << 15);
					word = word | ((int)sampleDiff[1] & 0x00007FFF);
					dest.putInt(word);
					nibble = nibble 
					| (0x02 << (30 - 2 * wordIndex));
					break;

					/*
					 *  one 30-bit difference:
					 */
				case 1:
					// Sub-flag 01 with flag 10 means one 30-bit field.
					word = word | (0x01 << 30);
					word = word | ((int)sampleDiff[0] & 0x3FFFFFFF);
					dest.putInt(word);
					nibble = nibble 
					| (0x02 << (30 - 2 * wordIndex));
					break;

				// nSamples is at least 1 here, because the first slot always holds a real sample
				// and a reduction needs two or more; with at most seven slots, this branch is not
				// taken.
				default: 
					throw new IntegrityException("Cannot store " + nSamples 
							+ " differences in 4 bytes!");
				} // END switch (nSamples) check data amount and write to dest


				// Advances only by the differences written, so a held-back difference is
				// recomputed on the next pass.
				sampleCount += nSamples;
				sampleSum = 0;
				if (wordIndex >= 15) // last word of the frame written
				{
					/*
					 *  Write control nibble to memory when the frame is full 
					 *  and stop if there is no room for another frame:
					 */
					dest.putInt(nibblePos, nibble);
					// The control word goes to an absolute index; with under 64 bytes left,
					// encoding stops, possibly before length samples.
					if (dest.remaining() < FRAMESIZE) 
					{
						break outerloop;
					}
					nibble = 0; // initialize nibble = 00000000000000000000000000000000
					wordIndex = 1;
					// Reserves the new frame's W0, which is filled when that frame is done.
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
		// The reverse constant is the last sample actually encoded, which is known only after the
		// loop.
		dest.putInt(destPos + 2 * WORDSIZE, (int) Math.round(src[sampleCount-1]));

		return sampleCount - srcPos;
	}

	/**
	 * Reads W1 of the first frame at an absolute index, leaving the position unchanged.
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
