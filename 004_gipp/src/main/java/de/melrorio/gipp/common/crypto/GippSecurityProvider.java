package de.melrorio.gipp.common.crypto;

import java.security.Provider;

/**
 * Crypto Provider linked to the Java Crypto API containing the
 * {@link Crc32} and {@link Crc64} Message Digest algorithm.
 * It is used when one of these algorithms are requested like this:
 * 
 * <pre>
 * // Create a new CRC-64 digest
 * MessageDigest crc64 = MessageDigest.getInstance( "CRC-64", "GIPP" );
 * 
 * // Create a new CRC-32 digest
 * MessageDigest crc32 = MessageDigest.getInstance( "CRC-32", "GIPP" );
 * </pre>
 */
public class GippSecurityProvider extends Provider {
	private static final long	serialVersionUID	= 1L;

	public GippSecurityProvider() {
		super("GIPP", 1.1, "GIPP Security Provider r1.1");
	    // Each entry maps an algorithm name to a class that is created through its public
	    // no-argument constructor. Lookups by "GIPP" only succeed after an instance has been added
	    // with java.security.Security.
	    put("MessageDigest.CRC-32", Crc32.class.getName());
	    put("MessageDigest.CRC-64", Crc64.class.getName());
	}
}
