package de.melrorio.gipp.common.seis.miniseed;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * <code>SteimTwoCodec</code> class implements hardware-independent decoding
 * of compressed INTEGER miniSEED time series, locigally stored in big endian
 * byte order (AKA network byte order), i.e. most significant byte first. 
 * 
 */
public class SteimTwoCodec implements MiniseedCodec {

	private final static int WORDSIZE = 4;
	/**
	 * A frame is one control word plus 15 data words, 64 bytes in all.
	 */
	private final static int FRAMESIZE = 16 * WORDSIZE;

	private static final Logger log = Logger.getLogger(SteimTwoCodec.class.getName());
	
	/**
	 * Adds the Steim-2 compressed, signed, 32-bit integer samples stored in a
	 * <code>ByteBuffer</code> containing a continuous Steim-2 data frame 
	 * stream to an array of double values and as many of these samples as 
	 * there are within the data stream are decoded and appended to the 
	 * destination array. From the given <code>ByteBuffer</code>'s position <code>srcPos</code> on, as many bytes 
	 * as needed to decode a given number of samples are read. Therefore this 
	 * <code>ByteBuffer</code> is assumed to point to a byte array that 
	 * contains the sample data to be decoded. 
	 * 
	 * 
	 * Modifies:
	 * <ul>
	 * <li><code>src</code>'s position!</li>
	 * <li><code>dest</code> array!</li>
	 * </ul>
	 * 
	 * @param src	the <code>ByteBuffer</code> that consists of a integer multiple
	 * 				of Steim-2 frames; its position is moved!
	 * @param srcPos the position where the decoding should be started from
	 * @param dest	the <code>double</code> array to which the decoded samples should be 
	 * 				appended starting from index <code>destPos</code>
	 * @param destPos index of decoded samples in <code>dest</code>
	 * @param length the number of samples that should be decoded from the binary data
	 * 
	 * @return		the number of samples that were decoded
	 * @throws IntegrityException 
	 * @throws ArrayIndexOutOfBoundsException 
	 */
	public int decodeSamples(ByteBuffer src, int srcPos, double[] dest, int destPos, int length) throws IntegrityException, ArrayIndexOutOfBoundsException {
		if (length < 0){
				throw new IllegalArgumentException("Cannot decode " +  length + " samples.");
		}
		if(length==0){
			return 0;
		}
		// decodedCount also tracks the non-data words: at 0 the forward integration constant is
		// next, at 1 the reverse one.
		int decodedCount = 0;
		// Reverse integration constant, compared at the end with the last decoded sample; it stays
		// 0 if never read.
		double lastSample=0;
		int set = 0;
		src.position(srcPos);
		// The first difference refers to the previous record, so it is written, not counted, and
		// overwritten by the next one.
		boolean ignoreDiff=true;

		// Only bytes from srcPos to the limit count; e.g. limit 512 with srcPos 64 leaves 448
		// bytes, 7 frames.
		if (src.remaining() % FRAMESIZE != 0) {
			throw new IntegrityException("Illegal data area size"
					+ " (" + src.remaining() + " bytes)."								
								+ " Must be multiple of "
								+ FRAMESIZE + " bytes!");
		}

		dataLoop:
		while (src.remaining() >= FRAMESIZE) {
			set = src.getInt();

			// the first nibble belongs to the control word itself, so words 1..15 start at bit 28
			for (int i = 0; i < (FRAMESIZE / WORDSIZE) - 1; i++) {
				// Pair for word i+1: 0 = no data, 1 = four 8-bit differences; 2 and 3 mean a
				// packed word whose top two bits (dnib) pick the layout.
				switch ((set >> (28 - (i << 1))) & 0x03) {
				case 0:
					// The first non-data word becomes the first sample, the second is the reverse
					// constant, and later ones are read and skipped.
					switch (decodedCount) {
					case 0:
						dest[destPos] = src.getInt();
						++decodedCount;
						break;
					case 1:
						lastSample = src.getInt();
						// With length 1 only the forward constant is wanted.
						if(decodedCount==length){
							break dataLoop;
						}
						break;
					default:
						src.getInt();
					}
					break;
				case 1:
					// Each difference is added to the previous sample, so the forward constant
					// must come before any data word.
					dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) src.get();
					if(ignoreDiff){
						ignoreDiff=false;
					}
					else{
						++decodedCount;
					}
					if(decodedCount==length)break dataLoop;
					dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) src.get();
					++decodedCount;
					if(decodedCount==length)break dataLoop;
					dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) src.get();
					++decodedCount;
					if(decodedCount==length)break dataLoop;
					dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) src.get();
					++decodedCount;
					if(decodedCount==length)break dataLoop;
					break;
				case 2:
					int dataword;
					dataword = src.getInt();
					// Under pair 2, dnib 1 = one 30-bit, 2 = two 15-bit, 3 = three 10-bit
					// differences.
					switch (((dataword >> 30) & 0x03)) {
					case 1:
						// The left shift drops the dnib and the arithmetic right shift
						// sign-extends the field; e.g. low 30 bits all set give -1.
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 2) >> 2);
						if(ignoreDiff){
							ignoreDiff=false;
						}
						else{
							++decodedCount;
						}
						if(decodedCount==length)break dataLoop;
						break;
					case 2:
						// 15-bit fields are bits 29-15 and 14-0.
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 2) >> 17);
						if(ignoreDiff){
							ignoreDiff=false;
						}
						else{
							++decodedCount;
						}
						if(decodedCount==length)break dataLoop;
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 17) >> 17);
						++decodedCount;
						if(decodedCount==length)break dataLoop;
						break;
					case 3:
						// 10-bit fields are bits 29-20, 19-10 and 9-0; e.g. 0x3FF decodes to -1
						// and 0x1FF to 511.
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 2) >> 22);
						if(ignoreDiff){
							ignoreDiff=false;
						}
						else{
							++decodedCount;
						}
						if(decodedCount==length)break dataLoop;
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 12) >> 22);
						++decodedCount;
						if(decodedCount==length)break dataLoop;
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 22) >> 22);
						++decodedCount;
						if(decodedCount==length)break dataLoop;
						break;
					default:
						throw new IntegrityException("Illegal 'decode nibble' flag ('" + (((dataword >> 30) & 0x03)) 
								+ "'). Valid values are '1', '2' or '3' when the '"
								+ "nibble" + "' flag is set to " + set + ".");
					}
					break;
				case 3:
					dataword = src.getInt();
					// Under pair 3, dnib 0 = five 6-bit, 1 = six 5-bit, 2 = seven 4-bit
					// differences.
					switch (((dataword >> 30) & 0x03)) {
					case 0:
						// 6-bit fields run from bits 29-24 down to bits 5-0.
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 2) >> 26);
						if(ignoreDiff){
							ignoreDiff=false;
						}
						else{
							++decodedCount;
						}
						if(decodedCount==length)break dataLoop;
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 8) >> 26);
						++decodedCount;
						if(decodedCount==length)break dataLoop;
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 14) >> 26);
						++decodedCount;
						if(decodedCount==length)break dataLoop;
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 20) >> 26);
						++decodedCount;
						if(decodedCount==length)break dataLoop;
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 26) >> 26);
						++decodedCount;
						if(decodedCount==length)break dataLoop;
						break;
					case 1:
						// 5-bit fields run from bits 29-25 down to bits 4-0.
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 2) >> 27);
						if(ignoreDiff){
							ignoreDiff=false;
						}
						else{
							++decodedCount;
						}
						if(decodedCount==length)break dataLoop;
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 7) >> 27);
						++decodedCount;
						if(decodedCount==length)break dataLoop;
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 12) >> 27);
						++decodedCount;
						if(decodedCount==length)break dataLoop;
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 17) >> 27);
						++decodedCount;
						if(decodedCount==length)break dataLoop;
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 22) >> 27);
						++decodedCount;
						if(decodedCount==length)break dataLoop;
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 27) >> 27);
						++decodedCount;
						if(decodedCount==length)break dataLoop;
						break;
					case 2:
						// 4-bit fields fill bits 27-0; bits 29-28 are not read.
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 4) >> 28);
						if(ignoreDiff){
							ignoreDiff=false;
						}
						else{
							++decodedCount;
						}
						if(decodedCount==length)break dataLoop;
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 8) >> 28);
						++decodedCount;
						if(decodedCount==length)break dataLoop;
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 12) >> 28);
						++decodedCount;
						if(decodedCount==length)break dataLoop;
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 16) >> 28);
						++decodedCount;
						if(decodedCount==length)break dataLoop;
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 20) >> 28);
						++decodedCount;
						if(decodedCount==length)break dataLoop;
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 24) >> 28);
						++decodedCount;
						if(decodedCount==length)break dataLoop;
						dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) ((dataword << 28) >> 28);
						++decodedCount;
						if(decodedCount==length)break dataLoop;
						break;
					default:
						throw new IntegrityException("Illegal 'decode nibble' flag ('" + (((dataword >> 30) & 0x03)) 
								+ "'). Valid values are '0', '1' or '2' when the '"
								+ "nibble" + "' flag is set to " + set + ".");
					}
					break;
				default:
					throw new IntegrityException("Illegal 'nibble' flag ('" + set + "'). Valid values are '0', '1', '2' or '3'."); 
				}

			}
		}
		int overflows = 0;
		int underflows = 0;
		// Sums kept as doubles are not wrapped; values outside the 32-bit range are only counted
		// and logged.
		for (int i =0;i < decodedCount;i++) {
			if (dest[destPos+i] > Integer.MAX_VALUE) {
				overflows += 1;
			}
			if (dest[destPos+i] < Integer.MIN_VALUE) {
				underflows+=1;
			}
		}
		if (overflows > 0) {
			log.warning("Questionable data quality! Detected "
	                    + overflows + " sample values in the miniSEED record "
	                    + "that are larger than " + Integer.MAX_VALUE
	                    + " (i.e. do not fit into a signed, 32-bit integer value)!");
		}
		if (underflows > 0) {
		    log.warning("Questionable data quality! Detected "
		                        + underflows + " sample values in the miniSEED record "
		                        + "that are smaller than " + Integer.MIN_VALUE
		                        + " (i.e. do not fit into a signed, 32-bit integer value)!");
		}
		// Stopping before the record's last sample generally makes this comparison fail.
		if(dest[destPos+decodedCount-1]!=lastSample){
			throw new IntegrityException("The value of the last sample in the time series and the integration constant given in the header of the miniSEED record are not equal.");
		}
		return decodedCount;
	}

	/**
	 * Returns the number of samples that were encoded. 
	 * Assumes the provided destination buffer is large enough!
	 * 
	 * @param src  		double array of samples that should be encoded
	 * @param srcPos	index of the first sample in <code>src</code> that should be encoded
	 * @param dest  	the destination buffer into which the encoded samples should be written to
	 * @param destPos  	position in <code>dest</code> where the first frame starts
	 * @param length	maximum number of samples that should be encoded
	 * @param bias  	value the first encoded difference is computed against
	 * 
	 * @return the number of samples that were encoded 
	 * @throws IntegrityException 
	 */
	public int encodeSamples(double[] src, int srcPos, ByteBuffer dest, int destPos, int length, double bias) throws IllegalArgumentException, IntegrityException {
		if(src==null){
			throw new IllegalArgumentException("The sample source is \"null\".");
		}
		if(src.length==0){
			throw new IllegalArgumentException("The source contains no samples.");
		}
		if(srcPos>=src.length){
			throw new IllegalArgumentException("The source does not contain enough samples to start reading from this offset.");
		}
		if(dest==null){
			throw new IllegalArgumentException("The destination buffer is \"null\".");
		}
		if(length<=0){
			throw new IllegalArgumentException("Cannot encode " + length + " samples.");
		}

		int set = 0;
		// Absolute offset of the current control word, written once the frame is complete or
		// encoding ends.
		int setPos=destPos;
		// In the first frame words 1 and 2 hold the integration constants, so data starts at word
		// 3.
		int frameWord = 3;
		dest.position(destPos + (frameWord*WORDSIZE));
		
		// Seven is the most one word holds, as seven 4-bit values.
		long[] xi = new long[7];
		int count = 0;
		int i = srcPos;
		
			while(i < src.length && i-srcPos < length){

				/* determine number count of samples (max. 7) that can be
				 * packed (considering word size, byte order and the integration
				 * constant)
				 */
				count=0;
				int maxSize=0;
				int size=0;
				// size is the narrowest width in bits: -8..7 → 4, -16..15 → 5, -32..31 → 6,
				// -128..127 → 8, -512..511 → 10, -16384..16383 → 15, -2^29..2^29-1 → 30.
				for(int j=0; j<xi.length; j++){
					if(i+j<src.length && i+j-srcPos < length){
						// The first difference is taken against bias and is discarded by the
						// decoder.
						if(i==srcPos && j==0){
							xi[0] = Math.round(src[i]) - Math.round(bias);
						}
						else{
							xi[j] = Math.round(src[i+j]) - Math.round(src[i+j-1]);
						}
						count++;
					}
					else{ //"pad" final frame with zeros --- should have no effect...
						// Padding slots do not raise count, so at the end of input count can be
						// below what the word could hold.
						xi[j] = 0;
					}
					
					/* determine how many bits the difference needs as
					 * required for the compression scheme.
					 * (make sure that sign does not cause problems)
					 */
					if(xi[j]<=0x07 && xi[j]>=-0x08)
						size=4;
					else if(xi[j]<=0x0F && xi[j]>=-0x10)
						size=5;
					else if(xi[j]<=0x1F && xi[j]>=-0x20)
						size=6;
					else if(xi[j]<=0x7f && xi[j]>=-0x80)
						size=8;
					else if(xi[j]<=0x01ff && xi[j]>=-0x0200)
						size=10;
					else if(xi[j]<=0x3fff && xi[j]>=-0x4000)
						size=15;
					else if(xi[j]<=0x1fffffff && xi[j]>=-0x20000000)
						size=30;
					else{
						// Words already written stay in dest; no control word or integration
						// constant is written.
						throw new ArithmeticOverflowException(
								"The difference between two samples ("+xi[j]+") is to large for "
								+"encoding with STEIM-2. At most 30 bit (ranging from "
								+(-(1<<29))+" to "+((1<<29)-1)+") are available "
								+"to encode differences with this algorithm! "
								+"Please use a different encoding scheme such as STEIM-1 or INT32."
						);
					}
					/* stop if differences exceed the available word size */
					maxSize = Math.max(maxSize,size);
					// maxSize*count is the bits needed; at 32 the word is full (four bytes). Above
					// 32 the difference just added is left for the next word.
					if(maxSize*count==32){
						break;
					}
					else if(maxSize*count >= 32f){
						if(maxSize*count > 32f){
							count--;
						}
						break;
					}
				}

				// Packed data word: dnib in bits 31-30, fields below, each masked to its width so
				// negatives keep their two's-complement bits.
				int flag=0;
				// Since maxSize*count <= 32, each case's width holds maxSize: 7 needs at most 4
				// bits, 6 ≤5, 5 ≤6, 4 ≤8, 3 ≤10, 2 ≤15, 1 ≤30. E.g. 3, -2, 200 gives 10*3 = 30, so
				// three 10-bit fields.
				switch (count){
				// Seven 4-bit fields: dnib 2 under pair 3, with bits 29-28 left zero.
				case 7:
					/* write differences to stream (as 4-bit values) */
					flag |= 2<<30;
					flag |= ((int)xi[0]&(0xF))<<24;
					flag |= ((int)xi[1]&(0xF))<<20;
					flag |= ((int)xi[2]&(0xF))<<16;
					flag |= ((int)xi[3]&(0xF))<<12;
					flag |= ((int)xi[4]&(0xF))<<8;
					flag |= ((int)xi[5]&(0xF))<<4;
					flag |= ((int)xi[6]&(0xF));
					dest.putInt(flag);
					
					/* Write flags (mask size). */
					set |= (3 << (30 - (frameWord << 1)));
					break;
				// Six 5-bit fields: dnib 1 under pair 3.
				case 6:
					/* write differences to stream (as 5-bit values) */
					flag |= 1<<30;
					flag |= ((int)xi[0]&(0x1F))<<25;
					flag |= ((int)xi[1]&(0x1F))<<20;
					flag |= ((int)xi[2]&(0x1F))<<15;
					flag |= ((int)xi[3]&(0x1F))<<10;
					flag |= ((int)xi[4]&(0x1F))<<5;
					flag |= ((int)xi[5]&(0x1F));
					dest.putInt(flag);
					
					/* Write flags (mask size). */
					set |= (3 << (30 - (frameWord << 1)));
					break;
				// Five 6-bit fields: dnib 0 under pair 3.
				case 5:
					/* write differences to stream (as 6-bit values) */
					flag |= 0<<30;
					flag |= ((int)xi[0]&(0x3F))<<24;
					flag |= ((int)xi[1]&(0x3F))<<18;
					flag |= ((int)xi[2]&(0x3F))<<12;
					flag |= ((int)xi[3]&(0x3F))<<6;
					flag |= ((int)xi[4]&(0x3F));
					dest.putInt(flag);
					
					/* Write flags (mask size). */
					set |= (3 << (30 - (frameWord << 1)));
					break;
				// Four bytes under pair 1, with no dnib.
				case 4:
					/* write differences to stream (as bytes) */
					dest.put((byte)xi[0]);
					dest.put((byte)xi[1]);
					dest.put((byte)xi[2]);
					dest.put((byte)xi[3]);
					
					/* Write flags (mask size). */
					set |= (1 << (30 - (frameWord << 1)));
					break;
				// Three 10-bit fields: dnib 3 under pair 2.
				case 3:
					/* write differences to stream (as 10-bit values) */
					flag |= 3<<30;
					flag |= ((int)xi[0]&(0x3FF))<<20;
					flag |= ((int)xi[1]&(0x3FF))<<10;
					flag |= ((int)xi[2]&(0x3FF));
					dest.putInt(flag);
					
					/* Write flags (mask size). */
					set |= (2 << (30 - (frameWord << 1)));
					break;
				// 1<<31 sets dnib 2: two 15-bit fields under pair 2.
				case 2:
					/* write differences to stream (as 15-bit values) */
					flag |= 1<<31;
					flag |= ((int)xi[0]&(0x7FFF))<<15;
					flag |= ((int)xi[1]&(0x7FFF));
					dest.putInt(flag);
					
					/* Write flags (mask size). */
					set |= (2 << (30 - (frameWord << 1)));
					break;
				// One 30-bit field: dnib 1 under pair 2.
				case 1:
					/* write difference to stream (as 30-bit value) */
					flag |= 1<<30;
					flag |= ((int)xi[0]&(0x3FFFFFFF));
					dest.putInt(flag);
					
	                /* Write flags (mask size). */
	                set |= (2 << (30 - (frameWord << 1)));
					break;
				default:
					throw new IntegrityException("Cannot store "+count+" differences in 4 bytes!");
				}
				// Only the packed samples are consumed; the rest are tried again for the next
				// word.
				i += count;

				// Word 15 ends a frame; a new one opens only if 64 more bytes fit before the
				// limit.
				if (frameWord >= 15) {
					/* Write the control word of the completed frame. */
					dest.putInt(setPos, set);
					if (dest.remaining() < FRAMESIZE) {
						break;
					} else {
						// Later frames have no integration constants, so data resumes at word 1.
						frameWord = 1;
						set = 0;
						setPos = dest.position();
						dest.position(setPos+WORDSIZE);
					}
				} else {
					frameWord++;
				}

			}
		/* Be sure to write the last control word. */
		if (frameWord != 1) {
			dest.putInt(setPos, set);
		}
		/* Set forward and reverse integration constants. */
		dest.putInt(destPos+WORDSIZE, (int)Math.round(src[srcPos]));
		// Absolute writes leave the position after the data; the reverse constant is the last
		// sample actually packed.
		dest.putInt(destPos+(2*WORDSIZE), (int)Math.round(src[i-1]));

		// Less than length when dest runs out of whole frames.
		return i - srcPos;
	}
	
	public double getFirstSample(ByteBuffer frame, int offset){
		 // Absolute read of word 1, the forward constant; the position is unchanged.
		 return frame.getInt(offset+WORDSIZE);
	 }
	 
	 public double getLastSample(ByteBuffer frame, int offset, int frameSize){
		 // Absolute read of word 2, the reverse integration constant.
		 return frame.getInt(offset+(2*WORDSIZE));
	 }
	
}
