package de.melrorio.gipp.common.crypto;

import de.melrorio.gipp.common.string.StringUtils;

import java.security.MessageDigest;

/**
 * Implementation of a Java Crypto API compatible 64bit cyclic redundancy
 * checksum.
 * <p>
 * This checksum can be used like any other message digest:
 * 
 * <pre>
 * MessageDigest crc = MessageDigest.getInstance(&quot;CRC-64&quot;, &quot;GIPP&quot;);
 * result = crc.digest(data);
 * </pre>
 *
 * The implementation uses the polynomial
 * 
 * <pre>
 * x<sup>64</sup> + x<sup>4</sup> + x<sup>3</sup> + x<sup>1</sup> + 1.
 * </pre>
 * 
 * The implementation uses the reflected algorithm with a pre-computed lookup
 * table for fast operation.
 */
public class Crc64 extends MessageDigest
{
    protected static final String	ALGORITHM_NAME  = "CRC-64";
    /**
     * Entry i holds the remainder for byte value i after eight shift steps. It is filled once in
     * the static block, so each update costs one lookup instead of eight bit steps.
     */
    private static final long[]		LOOKUP_TABLE    = new long[256];

    private final long				seedValue;
    private long					crcValue;


    static {
        for (int i = 0; i < 256; i++) {
            long value = i;

            for (byte j = 0; j < 8; j++) {
                if ((value & 1) == 1) {
                    // This is the reflected form of the polynomial documented above. Its low-order
                    // terms appear mirrored into the top byte because bits are shifted toward the
                    // least significant end.
                    value = (value >>> 1) ^ 0xd800000000000000L;
                } else {
                    value = (value >>> 1);
                }
            }
            LOOKUP_TABLE[i] = value;
        }
    }

    public Crc64() {
        // MessageDigest.getInstance creates the digest through this constructor, so such instances
        // always start from a zero seed.
        this( 0 );
    }

    /**
     * Creates a CRC64 message digest algorithm object with given seed value
     * 
     * @param seed
     *            the initial value of the checksum, restored on every reset
     */
    public Crc64( long seed ) {
        super( ALGORITHM_NAME );

        this.seedValue = seed;
        this.crcValue = seed;
    }

    @Override
    public String toString() {
        return ALGORITHM_NAME + " Message Digest, " + StringUtils.toHexString( crcValue );
    }

    @Override
    public int engineGetDigestLength() {
        return 8;
    }

    @Override
    protected byte[] engineDigest() {
        // The most significant byte comes first, filling the 8 bytes reported by
        // engineGetDigestLength.
        byte[] crc = new byte[]{
                (byte) ( crcValue >> 56 ), (byte) ( crcValue >> 48 ),
                (byte) ( crcValue >> 40 ), (byte) ( crcValue >> 32 ),
                (byte) ( crcValue >> 24 ), (byte) ( crcValue >> 16 ),
                (byte) ( crcValue >> 8 ), (byte) ( crcValue )
        };
        // Finishing a digest returns the value to the seed, ready for the next message.
        engineReset();
        return crc;
    }
    
    /**
     * @return current digest in machine representation
     */
    public long getLongValue() {
        return crcValue;
    }

    @Override
    protected void engineReset() {
        crcValue = seedValue;
    }

    @Override
    protected void engineUpdate( final byte input ) {
        // The mask keeps only the low 8 bits, so the sign extension of a negative input byte
        // cannot reach the table index.
        crcValue = (crcValue >>> 8L) ^ LOOKUP_TABLE[(int) ((crcValue ^ input) & 0xFFL)];
    }

    @Override
    protected void engineUpdate( final byte[] input , final int offset , final int length ) {
        assert ( offset >= 0 && offset <= input.length ) : "Start offset must be inside array.";
        assert ( offset + length <= input.length ) : "Length extends beyond data array.";

        for (int i = offset; i < offset + length; i++) {
            engineUpdate( input[i] );
        }
    }
}
