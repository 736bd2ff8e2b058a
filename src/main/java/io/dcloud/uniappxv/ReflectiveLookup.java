/*
 * Reflection helpers whose class and method names are kept as XOR-encoded bytes and decoded by
 * decode. readPair calls a static no-argument method on a class and reads two getters from the
 * returned object, substituting a fallback string on any failure. readFirstField checks up to four
 * named static fields on a holder class and returns the first non-empty result of a no-argument
 * method called on a field's value, or null.
 */
package io.dcloud.uniappxv;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

public abstract class ReflectiveLookup {
    public static final byte[] encodedClassName = {};
    public static final byte[] encodedReserved = {};
    public static final byte[] encodedValueMethod = {};
    public static final byte[] encodedStaticMethod = {};
    public static final byte[] encodedFirstGetter = {};
    public static final byte[] encodedSecondGetter = {};
    /**
     * Turned into the fallback string as plain US-ASCII, without going through decode.
     */
    public static final byte[] fallbackBytes = {117, 110};
    public static final byte[][] encodedFieldNames = {};

    /**
     * Always returns a two-element array. Each element is either a getter result or the fallback.
     */
    public static String[] readPair(Class<?> type) {
        byte[] fallbackSource = ReflectiveLookup.fallbackBytes;
        String fallback = new String(fallbackSource, StandardCharsets.US_ASCII);
        try {
            // Passing null arguments calls a public method that takes no parameters. Passing a
            // null target works only if that method is static.
            Object instance = type.getMethod(decode(encodedStaticMethod), null).invoke(null, null);
            // A null instance, like any exception, yields the fallback in both positions.
            if (instance == null) {
                return new String[]{fallback, fallback};
            }
            return new String[]{invokeOrDefault(instance, encodedFirstGetter, fallback), invokeOrDefault(instance, encodedSecondGetter, fallback)};
        } catch (Exception | LinkageError e) {
            return new String[]{fallback, fallback};
        }
    }

    /**
     * Decodes the method name and calls that public no-argument method on the target's runtime
     * class, including inherited methods. A null result or any exception returns defaultValue.
     */
    public static String invokeOrDefault(Object target, byte[] encodedMethod, String defaultValue) {
        try {
            Object result = target.getClass().getMethod(decode(encodedMethod), null).invoke(target, null);
            if (result != null) {
                return String.valueOf(result);
            }
        } catch (Exception | LinkageError e) {}
        return defaultValue;
    }

    public static String readFirstField(Class<?> holder, ClassLoader loader) {
        try {
            // If the target class cannot be loaded through the given loader, the outer catch makes
            // the whole method return null.
            Class<?> targetType = Class.forName(decode(encodedClassName), false, loader);
            byte[][] fieldNames = ReflectiveLookup.encodedFieldNames;
            // Returns the first non-empty value among the candidate static fields
            for (int i = 0; i < 4; i++) {
                byte[] fieldName = fieldNames[i];
                try {
                    // Field names are read as plain US-ASCII, while the class and method names go
                    // through decode.
                    Field declaredField = holder.getDeclaredField(new String(fieldName, StandardCharsets.US_ASCII));
                    declaredField.setAccessible(true);
                    // Only fields whose declared type is the target class or a subtype of it are
                    // considered.
                    if (targetType.isAssignableFrom(declaredField.getType())) {
                        Object fieldValue = declaredField.get(null);
                        if (fieldValue != null) {
                            Object result = fieldValue.getClass().getMethod(decode(encodedValueMethod), null).invoke(fieldValue, null);
                            if (result != null && String.valueOf(result).length() > 0) {
                                return String.valueOf(result);
                            }
                        }
                    }
                } catch (Exception | LinkageError e) {}
            }
        } catch (Exception | LinkageError e) {}
        return null;
    }

    // XORs every byte with a key derived from its position
    public static String decode(byte[] encoded) {
        byte[] decoded = new byte[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            // Same key sequence as ReflectiveFieldLookup.decodeAscii and
            // StringDecoder.decodeAscii, so bytes encoded for one decode identically in the
            // others.
            decoded[i] = (byte) (i * i * 7 + (i * 31 + 280) & 0xff ^ encoded[i]);
        }
        return new String(decoded, StandardCharsets.US_ASCII);
    }
}
