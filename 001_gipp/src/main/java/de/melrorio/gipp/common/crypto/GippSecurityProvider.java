package de.melrorio.gipp.common.crypto;

import java.security.Provider;

/**
 * Provides custom cryptographic functions to the security architecture.
 */
public class GippSecurityProvider extends Provider
{
	private static final long serialVersionUID = 1L;

	public GippSecurityProvider()
	{
		super("GIPP", 1.0, "GIPP Security Provider r1.0");

		// Maps the algorithm name to the class, so MessageDigest.getInstance("CRC64") works once
		// this provider is registered. This needs Crc64's public no-argument constructor.
		this.put("MessageDigest.CRC64", Crc64.class.getName());
	}
}
