/*
 * Looks up a class by name through the current thread's context class loader, falling back to this
 * class's own loader. It reads a public static field from that class and calls no-argument methods
 * on the object it finds there. The static initializer does this once and caches a yes-or-no
 * answer in available. isEnabled repeats the lookup on every call, and lookupString returns a
 * chosen method's result as text. Names are built from the static byte arrays as US-ASCII. Any
 * exception or linkage error becomes false or an empty string instead of propagating.
 */
package io.dcloud.uniappxv;

import java.nio.charset.StandardCharsets;

/**
 * Reads a static instance of a class located by reflection and queries its methods.
 * Class, field and method names are kept as ASCII bytes.
 */
public abstract class ReflectiveProbe {
    public static final boolean available;

    public static final byte[] classNameBytes;
    public static final byte[] firstExtraNameBytes;
    public static final byte[] secondExtraNameBytes;

    public static final byte[] fieldNameBytes;
    public static final byte[] thirdExtraNameBytes;

    public static final byte[] methodNameBytes;

    static {
        // Name of the method probed during class initialization. It is local, so only the
        // initializer can use it.
        byte[] probeMethodBytes = new byte[0];
        classNameBytes = new byte[0];
        fieldNameBytes = new byte[0];
        firstExtraNameBytes = new byte[0];
        secondExtraNameBytes = new byte[0];
        methodNameBytes = new byte[0];
        thirdExtraNameBytes = new byte[0];
        boolean result;
        try {
            // A thread's context loader may be null, hence the fallback to this class's loader.
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            if (contextClassLoader == null) {
                contextClassLoader = ReflectiveProbe.class.getClassLoader();
            }
            // Passing true runs the target class's static initializers on first lookup.
            Class<?> cls = Class.forName(new String(classNameBytes, StandardCharsets.US_ASCII), true, contextClassLoader);
            Object obj = cls.getField(new String(fieldNameBytes, StandardCharsets.US_ASCII)).get(null);
            if (obj == null) {
                result = false;
            } else {
                // Only a result equal to Boolean.TRUE counts. A null, false or non-Boolean return
                // gives false.
                result = Boolean.TRUE.equals(cls.getMethod(new String(probeMethodBytes, StandardCharsets.US_ASCII), new Class[0]).invoke(obj, new Object[0]));
            }
        } catch (Exception | LinkageError unused) {
            result = false;
        }
        available = result;
    }

    /**
     * Unlike available, this repeats the lookup on each call and probes methodNameBytes, so its
     * answer can differ from the cached one.
     */
    public static boolean isEnabled() {
        try {
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            if (contextClassLoader == null) {
                contextClassLoader = ReflectiveProbe.class.getClassLoader();
            }
            Class<?> cls = Class.forName(new String(classNameBytes, StandardCharsets.US_ASCII), true, contextClassLoader);
            Object obj = cls.getField(new String(fieldNameBytes, StandardCharsets.US_ASCII)).get(null);
            if (obj == null) {
                return false;
            }
            return Boolean.TRUE.equals(cls.getMethod(new String(methodNameBytes, StandardCharsets.US_ASCII), new Class[0]).invoke(obj, new Object[0]));
        } catch (Exception | LinkageError unused) {
            return false;
        }
    }

    /**
     * The parameter shadows the static methodNameBytes field, so the caller picks the method. A
     * null holder, a null return or any failure all yield an empty string, which callers cannot
     * tell apart from a real empty result.
     */
    public static String lookupString(byte[] methodNameBytes) {
        try {
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            if (contextClassLoader == null) {
                contextClassLoader = ReflectiveProbe.class.getClassLoader();
            }
            Class<?> cls = Class.forName(new String(classNameBytes, StandardCharsets.US_ASCII), true, contextClassLoader);
            Object obj = cls.getField(new String(fieldNameBytes, StandardCharsets.US_ASCII)).get(null);
            if (obj == null) {
                return "";
            }
            Object value = cls.getMethod(new String(methodNameBytes, StandardCharsets.US_ASCII), new Class[0]).invoke(obj, new Object[0]);
            if (value == null) {
                return "";
            }
            // String.valueOf turns a non-String result into its toString text.
            return String.valueOf(value);
        } catch (Exception | LinkageError unused) {
            return "";
        }
    }
}
