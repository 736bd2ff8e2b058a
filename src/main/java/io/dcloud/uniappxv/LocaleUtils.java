/*
 * Reads the preferred locale and caches two tag strings in LocaleTags. updateFromContext picks the
 * locale, and storeLocaleTags formats and stores it.
 */
package io.dcloud.uniappxv;

import android.content.Context;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleUtils {

    /**
     * 获取语言配置
     *
     * @param context 上下文环境
     */
    public static void updateFromContext(Context context) {
        Locale locale = null;
        // With a null context the locale stays null, so storeLocaleTags returns early and the
        // previous LocaleTags values remain.
        if (context != null) {
            context.getResources().getConfiguration().getLocales();
            LocaleList systemLocales = Resources.getSystem().getConfiguration().getLocales();
            // The first system-wide locale is preferred over the app's own configuration, which is
            // used only when the system locale list is empty.
            locale = systemLocales.size() > 0 ? systemLocales.get(0) : context.getResources().getConfiguration().locale;
        }

        storeLocaleTags(locale);
    }

    public static void storeLocaleTags(Locale locale) {
        if (locale == null) {
            return;
        }
        // Example: zh-Hans-CN gives languageCountry "zh-CN" and languageScript "zh-Hans", while
        // en-US, which has no script, gives "en-US" and "en".
        String languageCountry = locale.getLanguage() + "-" + locale.getCountry();
        LocaleTags.languageCountry = languageCountry;
        String language = locale.getLanguage();
        String scriptSuffix;
        if (locale.getScript().length() == 0) {
            scriptSuffix = "";
        } else {
            scriptSuffix = "-" + locale.getScript();
        }

        LocaleTags.languageScript = language + scriptSuffix;
        locale.getCountry();
    }
}
