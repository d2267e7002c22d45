package de.melrorio.gipp.common.io;

import java.util.zip.Checksum;

/**
 * Implementation of a CRC64 algorithm.
 *
 */
public class Crc64 implements Checksum {

  /**
   * Entry i holds the register after shifting byte value i through eight single-bit steps, so
   * update() can process a whole byte with one lookup.
   */
  private static final long[] LOOKUPTABLE;

  static {

    LOOKUPTABLE = new long[256];

    for (int i = 0; i < 256; i++) {
      long value = i;
      for (int j = 0; j < 8; j++) {
        if ((value & 1) == 1) {
          // Bits are taken least significant first: the register shifts right, and the constant is
          // XORed in whenever a one bit falls out.
          value = (value >>> 1) ^ 0xD800000000000000L;
        } else {
          value = value >>> 1;
        }
      }
      LOOKUPTABLE[i] = value;
    }

  }

  private final long seedValue;
  private long crcValue;

  /**
   * Creates a new CRC64 checksum calculator with seed value 0.
   */
  public Crc64() {
    this(0);
  }

  /**
   * Creates a new CRC64 checksum calculator with the given seed value.
   */
  public Crc64(long seed) {

    seedValue = seed;
    // reset() returns to this seed. No final XOR is applied, so getValue() returns the raw
    // register.
    crcValue = seed;

  }

  /**
   * Returns the current CRC64 checksum value.
   **/
  @Override
  public long getValue() {

    return crcValue;

  }

  /**
   * Resets the CRC64 value to the original seed value.
   **/
  @Override
  public void reset() {

    crcValue = seedValue;

  }

  /**
   * Updates the current checksum with the specified byte.
   **/
  @Override
  public void update(int data) {

    assert (data & ~0xFF) == 0 : "Input data is not a byte value (0x" + Integer.toHexString(data) + ")";

    // The low 8 bits of register XOR input select the entry. When assertions are off, bits of data
    // above the low byte have no effect.
    crcValue = (crcValue >>> 8) ^ LOOKUPTABLE[(int) ((crcValue ^ ((long) data)) & 0xFF)];

  }

  /**
   * Updates the CRC64 checksum with the bytes taken from the array.
   **/
  @Override
  public void update(byte[] data, int offset, int length) {

    assert offset >= 0 && offset < data.length : "Start offset must be inside array.";
    assert offset + length <= data.length : "Length extends beyond data array.";

    for (int i = offset; i < offset + length; i++) {
      // Masking maps negative bytes to 0..255, for example -1 to 255, instead of sign-extending
      // them.
      update(data[i] & 0xFF);
    }

  }
  
}
