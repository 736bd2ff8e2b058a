// Stand-in for the JS engine's side of io.dcloud.uniappxv.js_invoke.ProxyJSAble (libuniappx), as a Robolectric shadow:
// the JS objects that ShadowJSMethodInvoke hands over are pages, whose handle carries the app id and the page id; a
// page object answers its id (`pageId`, `_nativePageId`) and nothing else.
package shadows;

import io.dcloud.uniappxv.js_invoke.ProxyJSAble;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(ProxyJSAble.class)
public class ShadowProxyJSAble {
    static long handleOf(int appId, int pageId) {
        return ((long) appId << 32) | (pageId & 0xffffffffL);
    }

    static int pageIdOf(long handle) {
        return (int) handle;
    }

    @Implementation
    protected Object nativeGetProperty(long nativeHandle, String propertyName) {
        return "pageId".equals(propertyName) || "_nativePageId".equals(propertyName) ? pageIdOf(nativeHandle) : null;
    }

    @Implementation
    protected Object nativeToMap(long nativeHandle) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("pageId", pageIdOf(nativeHandle));
        return map;
    }
}
