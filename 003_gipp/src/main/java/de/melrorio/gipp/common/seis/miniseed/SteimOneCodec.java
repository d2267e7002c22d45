package de.melrorio.gipp.common.seis.miniseed;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * <code>SteimOneCodec</code> class implements hardware-independent decoding
 * of compressed INTEGER miniSEED time series, locigally stored in big endian
 * byte order (AKA network byte order), i.e. most significant byte first. 
 * 
 */
public class SteimOneCodec implements MiniseedCodec {

	private final static int WORDSIZE = 4;
	/**
	 * A frame is one control word plus 15 data words, 64 bytes in all.
	 */
	private final static int FRAMESIZE = 16 * WORDSIZE;

	private static final Logger log = Logger.getLogger(SteimOneCodec.class.getName());
	
	/**
	 * Adds the Steim-1 compressed, signed, 32-bit integer samples stored in a
	 * <code>ByteBuffer</code> containing a continuous Steim-1 data frame 
	 * stream to an array of double values and as many of these samples as 
	 * there are within the data stream are decoded and appended to the 
	 * destination array. From the given <code>ByteBuffer</code>'s position <code>srcPos</code> on, as many bytes 
	 * as needed to decode a given number of samples are read. Therefore this 
	 * <code>ByteBuffer</code> is assumed to point to a byte array that 
	 * contains the sample data to be decoded. 
	 * Modifies:
	 * <ul>
	 * <li><code>src</code>'s position!</li>
	 * <li><code>dest</code> array!</li>
	 * </ul>
	 *  
	 * @param src	the <code>ByteBuffer</code> that consists of a integer multiple
	 * 				of Steim-1 frames; its position is moved!
	 * @param srcPos the position where the decoding should be started from
	 * @param dest	the <code>double</code> array to which the decoded samples should be 
	 * 				appended starting from index <code>destPos</code>
	 * @param destPos index of decoded samples in <code>dest</code>
	 * @param length the number of samples that should be decoded from the binary data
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
		// still to come, at 1 the reverse one is next.
		int decodedCount = 0;
		// Holds the reverse integration constant, checked at the end against the last decoded
		// sample; it stays 0 if no second non-data word is seen.
		double lastSample=0;
		int set = 0;
		src.position(srcPos);
		// A record's first difference is taken against the previous record's last sample. So it is
		// written but not counted, and the next difference overwrites it, starting from the
		// forward constant.
		boolean ignoreDiff=true;

		// Checked after positioning, so only bytes from srcPos to the limit count; e.g. limit 4096
		// with srcPos 64 leaves 4032 bytes, 63 frames.
		if (src.remaining() % FRAMESIZE != 0) {
			throw new IntegrityException("Illegal data area size."
					+ '(' + src.remaining() 
					+ " bytes). Must be multiple of " 
					+ FRAMESIZE + " bytes!");
		}
		dataLoop:
		while (src.remaining() >= FRAMESIZE) {
			set = src.getInt();

			// the first nibble belongs to the control word itself, so words 1..15 start at bit 28
			for (int wordCount = 0; wordCount < (FRAMESIZE / WORDSIZE) - 1; wordCount++) {
				// Pair for word wordCount+1: 0 = no data, 1 = four 8-bit differences, 2 = two
				// 16-bit, 3 = one 32-bit.
				switch ((set >> (28 - (wordCount << 1))) & 0x03) {
				case 0:
					// The first non-data word becomes the first sample, the second is the reverse
					// constant, and later ones are read only to keep the buffer in step.
					switch (decodedCount) {
					case 0:
						dest[destPos] = src.getInt();
						++decodedCount;
						break;
					case 1:
						lastSample = src.getInt();
						// With length 1 only the forward constant is wanted, so decoding ends once
						// the reverse constant is known.
						if(decodedCount==length){
							break dataLoop;
						}
						break;
					default:
						src.getInt();
					}
					break;
				case 1:
					// Each difference is added to the sample before it, so the forward constant
					// must precede every data word.
					dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) src.get();
					if(ignoreDiff){
						ignoreDiff=false;
					}
					else{
						++decodedCount;
					}
					// Checked after each sample, so decoding can end mid-word and leave the rest
					// unread.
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
					dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) src.getShort();
					if(ignoreDiff){
						ignoreDiff=false;
					}
					else{
						++decodedCount;
					}
					if(decodedCount==length)break dataLoop;
					dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) src.getShort();
					++decodedCount;
					if(decodedCount==length)break dataLoop;
					break;
				case 3:
					dest[destPos+decodedCount] = dest[destPos+decodedCount-1] + (int) src.getInt();
					if(ignoreDiff){
						ignoreDiff=false;
					}
					else{
						++decodedCount;
					}
					if(decodedCount==length)break dataLoop;
					break;
				default:
					throw new IntegrityException("Illegal 'nibble' flag ('" + set + "'). Valid values are '0', '1', '2' or '3'."); 
				}

			}
		}
		// Samples are summed as doubles, so totals past the 32-bit range are kept rather than
		// wrapped; they are only counted and logged.
		int overflows = 0;
		int underflows = 0;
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
		// If length stops decoding before the record's last sample, this comparison generally
		// fails and throws.
		if(dest[destPos+decodedCount-1]!=lastSample){
			throw new IntegrityException(	"The value of the last sample in the time series and the integration constant given in the header of the miniSEED record are not equal.");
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
		// Absolute offset of the current frame's control word, written only when the frame is
		// complete or encoding ends.
		int setPos=destPos;
		// In the first frame words 0-2 are the control word and the two integration constants, so
		// data starts at word 3.
		int frameWord = 3;
		dest.position(destPos + (frameWord*WORDSIZE));
		
		long[] xi = new long[4];
		int count = 0;
		int i = srcPos;
		
		while(i < src.length && i-srcPos < length){
			/* determine count samples (max. 4) that can be packed (considering
			 * the word size, byte order and the integration constant)
			 */
			count=0;
			int maxSize=0;
			int size=0;
			// Gathers up to four differences and cuts back until they fit one word. E.g. 5, 6,
			// 300: 300 needs 2 bytes, 2*3 = 6 > 4, so 5 and 6 go out as shorts.
			for(int j=0; j<xi.length; j++){
				if(i+j<src.length && i+j-srcPos < length){
					// The first difference is taken against bias; the decoder reads it but
					// discards it.
					if(i==srcPos && j==0){
						 xi[0] = Math.round(src[i]) - Math.round(bias);
					}
					else{
						xi[j] = Math.round(src[i+j]) - Math.round(src[i+j-1]);
					}
					count++;
				}
				else{ //"pad" final frame with zeros --- should have no effect...
					xi[j] = 0;
				}
					
				/* check if difference still fits into byte, short or int as
				 * required for unpacking 
				 * (make sure that sign does not cause problems)
				 */
				if(xi[j]<=0x7f && xi[j]>=-0x80)
					size=1;
				else if(xi[j]<=0x7fff && xi[j]>=-0x8000)
					size=2;
				else if(xi[j]<=0x7fffffff && xi[j]>=-0x80000000)
					size=4;
				else{
					// Words already written to dest stay there; the control word and integration
					// constants are not written.
					throw new ArithmeticOverflowException(
							"The difference between two samples ("+xi[j]+") "
							+"is to large for encoding with STEIM-1. "
							+"At most 32 bit (ranging from "+Integer.MIN_VALUE+" to "
							+Integer.MAX_VALUE+") are available to encode differences with this algorithm! "
							+"Please use a different encoding scheme such as INT32."
					);
				}
				/* stop if differences exceed the available word size */
				maxSize = Math.max(maxSize,size);
				if(maxSize*count == 4){
					break;
				}
				else if(maxSize*count >= 4f){
					if(maxSize*count > 4f){
						count--;
					}
					break;
				}
			}

			// The control word pair for word frameWord sits at shift 30 - 2*frameWord, e.g. word 3
			// uses bits 25-24.
			switch (count){
			case 4:
				/* write differences to stream (as bytes) */
				dest.put((byte)xi[0]);
				dest.put((byte)xi[1]);
				dest.put((byte)xi[2]);
				dest.put((byte)xi[3]);
				
				/* Write flags (mask size). */
				set |= (1 << (30 - (frameWord << 1)));
				break;
			// Three byte-sized differences occur only at the end of the input. Having no
			// three-value layout, two go out as shorts and the third goes in the next word.
			case 3:
				/* Reduce number of samples so that one can be stored in 
				 * two least significant bytes (see next case).
				 */
				count--;
			case 2:
				/* write differences to stream (as short) */
				dest.putShort((short)xi[0]);
				dest.putShort((short)xi[1]);
				
                /* Write flags (mask size). */
                set |= (2 << (30 - (frameWord << 1)));
                break;
			case 1:
				/* write difference to stream (as int) */
				dest.putInt((int)xi[0]);
				
                /* Write flags (mask size). */
                set |= (3 << (30 - (frameWord << 1)));
				break;
			default:
				throw new IntegrityException("Cannot store "+count+" differences in 4 bytes!");
			}
			i += count;

			// Word 15 ends a frame; a new one opens only if 64 more bytes fit before the limit.
			if (frameWord >= 15) {
				/* Write the control word of the completed frame. */
				dest.putInt(setPos, set);
				if (dest.remaining() < FRAMESIZE) {
					break;
				} else {
					// Later frames carry no integration constants, so data resumes at word 1.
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
		// Written at absolute offsets, so the position stays after the data; the reverse constant
		// is the last sample actually packed.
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
