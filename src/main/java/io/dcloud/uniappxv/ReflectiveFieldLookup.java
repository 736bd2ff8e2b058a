/*
 * Reads a static field by reflection. The class name and field name are stored as position-keyed
 * XOR bytes and turned back into names by decodeAscii. findStaticValue takes the first table entry
 * as class-name bytes followed by field-name bytes, and returns the field's value only when its
 * string form is not blank. Otherwise it returns null.
 */
package io.dcloud.uniappxv;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

public abstract class ReflectiveFieldLookup {
    public static final byte[] emptyKey = new byte[]{};
    public static final byte[][][] encodedLookupTable = new byte[][][]{};

    public static Object findStaticValue(ClassLoader classLoader) {
        byte[][] entry = encodedLookupTable[0];
        try {
            // With initialize false, loading the class does not run its static initialisers,
            // although reading the field afterwards can.
            Class<?> type = Class.forName(decodeAscii(entry[0]), false, classLoader);
            byte[] encodedField = entry[1];
            Object value = null;
            try {
                Field declaredField = type.getDeclaredField(decodeAscii(encodedField));
                declaredField.setAccessible(true);
                // get(null) reads a static field. Any failure here leaves value null, and the
                // blank check below then rejects it.
                value = declaredField.get(null);
            } catch (Exception | LinkageError e) {}
            if (value != null && String.valueOf(value).trim().length() > 0) {
                return value;
            }
        } catch (Exception | LinkageError e) {}
        return null;
    }

    // XORs every byte with a key derived from its position
    public static String decodeAscii(byte[] encoded) {
        byte[] decoded = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            // Because + binds tighter than & and & binds tighter than ^, the key is (7i² + 31i +
            // 280) & 0xff. That gives 24 at index 0, 62 at index 1 and 114 at index 2.
            decoded[i] = (byte) (i * i * 7 + (i * 31 + 280) & 0xff ^ encoded[i]);
        }
        return new String(decoded, StandardCharsets.US_ASCII);
    }
}
