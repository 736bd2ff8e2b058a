/*
 * Joins cookie strings into one Cookie header value separated by "; " and reports an empty default
 * user agent.
 */
package io.dcloud.uniappxv;

import io.dcloud.uts.baselib.IUniNetworkAdapter;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CookieHeaderAdapter implements IUniNetworkAdapter {

    @Override
    public String buildCookieHeader(List<String> cookieArray) {
        // A single cookie is returned unchanged, and an empty list yields "".
        if (cookieArray.size() == 1) return cookieArray.get(0);
        StringBuilder sb = new StringBuilder();
        int idx = 0;
        for (String cookie : cookieArray) {
            // idx only goes negative after int overflow past Integer.MAX_VALUE elements; the
            // Kotlin helper then throws.
            if (idx < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            sb.append(cookie);
            // The separator is skipped after the last cookie, so ["a=1","b=2"] becomes "a=1; b=2".
            if (idx < cookieArray.size() - 1) {
                sb.append("; ");
            }
            idx++;
        }
        return sb.toString();
    }

    @Override
    public String getDefaultUA() {
        return "";
    }
}
