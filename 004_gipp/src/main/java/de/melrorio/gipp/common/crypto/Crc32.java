package de.melrorio.gipp.common.crypto;

import java.security.MessageDigest;
import java.util.zip.CRC32;

/**
 * Implementation of a Java Crypto API compatible 32bit cyclic redundancy
 * checksum, the CRC-32 of {@link CRC32}.
 * <p>
 * This checksum can be used like any other message digest:
 * 
 * <pre>
 * MessageDigest crc = MessageDigest.getInstance(&quot;CRC-32&quot;, &quot;GIPP&quot;);
 * result = crc.digest(data);
 * </pre>
 */
public class Crc32 extends MessageDigest
{
    protected static final String	ALGORITHM_NAME  = "CRC-32";

    private final CRC32				crc = new CRC32();

    public Crc32() {
        super( ALGORITHM_NAME );
    }

    @Override
    public int engineGetDigestLength() {
        return 4;
    }

    @Override
    protected byte[] engineDigest() {
        // The most significant byte comes first.
        long crcValue = crc.getValue();
        byte[] result = new byte[]{
                (byte) ( crcValue >> 24 ), (byte) ( crcValue >> 16 ),
                (byte) ( crcValue >> 8 ), (byte) ( crcValue )
        };
        engineReset();
        return result;
    }

    @Override
    protected void engineReset() {
        crc.reset();
    }

    @Override
    protected void engineUpdate( final byte input ) {
        crc.update( input );
    }

    @Override
    protected void engineUpdate( final byte[] input , final int offset , final int length ) {
        crc.update( input, offset, length );
    }
}
