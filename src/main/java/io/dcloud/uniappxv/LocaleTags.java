/*
 * Static holders for the current locale's language-country and language-script tags. Both stay
 * empty until LocaleUtils stores values.
 */
package io.dcloud.uniappxv;

public abstract class LocaleTags {
    public static String languageCountry = "";
    public static String languageScript = "";
}
