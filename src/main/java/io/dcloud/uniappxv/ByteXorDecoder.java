package io.dcloud.uniappxv;

import java.nio.charset.StandardCharsets;

public abstract class ByteXorDecoder {
  public static final byte[] EMPTY_BYTES = {};

  /**
   * Decodes a byte array with a position-dependent XOR key.
   *
   * @param array  Byte array containing an encoded string
   * @return  Decoded ASCII string
   */
  public static String xorDecode(byte[] array) {
    byte[] bytes = new byte[array.length];
    for (int i = 0; i < array.length; i++) {
      bytes[i] = (byte) ((array[i] ^ (i * i * 9 + (i * 23 + 148) & 255)) & 255);
    }
    return new String(bytes, StandardCharsets.US_ASCII);
  }
}
