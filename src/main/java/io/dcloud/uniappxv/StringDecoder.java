/*
 * Holds a table of position-keyed XOR byte strings and the routine that turns them back into ASCII
 * text, using the same key as ReflectiveLookup.decode.
 */
package io.dcloud.uniappxv;

import java.nio.charset.StandardCharsets;

public abstract class StringDecoder {
    public static final byte[][][] encodedTable = new byte[][][]{};

    // XORs every byte with a key derived from its position
    public static String decodeAscii(byte[] encoded) {
        byte[] decoded = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            // Only the low 8 bits of the key are used, and the key depends on the position alone,
            // never on the data.
            decoded[i] = (byte) (i * i * 7 + (i * 31 + 280) & 0xff ^ encoded[i]);
        }
        return new String(decoded, StandardCharsets.US_ASCII);
    }
}
