/*
 * Looks up a country code by reflection. It builds a class name, a method name and a String
 * argument from ASCII byte arrays, calls that method, and reads the country part of the result
 * parsed as a language tag.
 */
package io.dcloud.uniappxv;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * 通过反射调用获取国家代码，失败时返回空字符串。
 */
public abstract class CountryCodeHelper {
    public static final byte[] classNameBytes = new byte[]{};
    public static final byte[] methodNameBytes = new byte[]{};
    public static final byte[] argBytes = new byte[]{};

    public static String getCountryCode() {
        try {
            String className = new String(classNameBytes, StandardCharsets.US_ASCII);
            String method = new String(methodNameBytes, StandardCharsets.US_ASCII);
            Class<?> systemConfigClass = Class.forName(className);
            Method getMethod = systemConfigClass.getMethod(method, String.class);
            String arg = new String(argBytes, StandardCharsets.US_ASCII);
            // Invoked with a null receiver, so the method must be static. String.valueOf turns a
            // null result into the text "null".
            String MCC = String.valueOf(getMethod.invoke(null, arg));
            return Locale.forLanguageTag(MCC).getCountry();
        } catch (Exception | LinkageError ignored) {
            return "";
        }
    }
}
