/*
 * Lists seven vendors, each holding an int code and two byte arrays. decode turns a byte array
 * back into US-ASCII text by XOR-ing each byte with a key, and that key comes from the vendor
 * code, the offset argument and the byte's position.
 */
package io.dcloud.uniappxv;

import java.nio.charset.StandardCharsets;

public enum AdVendor {
    ZHONG_JIAN(29, new byte[]{}, new byte[]{}),
    CHUANG_JIAN(17, new byte[]{}, new byte[]{}),
    TAKU_TOPON(67, new byte[]{}, new byte[]{}),
    ZHI_NIAO(109, new byte[]{}, new byte[]{}),
    TANX(139, new byte[]{}, new byte[]{}),
    SHEN_SHI(173, new byte[]{}, new byte[]{}),
    MEI_SHU(227, new byte[]{}, new byte[]{});

    public final int code;
    public final byte[] keyBytes;
    public final byte[] valueBytes;

    AdVendor(int code, byte[] keyBytes, byte[] valueBytes) {
        this.code = code;
        this.keyBytes = keyBytes;
        this.valueBytes = valueBytes;
    }

    // XORs each byte with a key derived from the vendor code, the offset and the byte position
    public final String decode(byte[] bArr, int i) {
        byte[] bArr2 = new byte[bArr.length];
        int i2 = 0;
        // An empty array gives a length of -1, so the loop is skipped and the result is an empty
        // string.
        int length = bArr.length - 1;
        if (length >= 0) {
            while (true) {
                // The key at position p is ((code + i + 31p) % 256 + 7p²) % 256. For code 29 and
                // offset 0, that is 29 at p 0 and 67 at p 1. The byte cast keeps only the low 8
                // bits.
                bArr2[i2] = (byte) ((bArr[i2] ^ ((((this.code + i) + (i2 * 31)) % 256) + ((i2 * 7) * i2)) % 256));
                if (i2 == length) {
                    break;
                }
                i2++;
            }
        }
        return new String(bArr2, StandardCharsets.US_ASCII);
    }
}
