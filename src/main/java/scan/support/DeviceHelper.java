/*
 * Static device helpers: one strips carriage returns from a string, and one checks whether the
 * device reports honor as its brand or manufacturer.
 */
package scan.support;

import android.os.Build;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class DeviceHelper {
    public static final HashMap<String,String> cache=new HashMap<>();
    /**
     * Takes the string's platform-default bytes, drops every '\r' byte, and decodes the rest as
     * UTF-8.
     */
    public static String stripCarriageReturns(String value) {
        byte[] srcBytes=value.getBytes();
        List<Byte> lst=new ArrayList<>();
        for (int i = 0; i < srcBytes.length; i++) {
            if (srcBytes[i]!='\r') lst.add(srcBytes[i]);
        }
        byte[] newBytes=new byte[lst.size()];
        for (int i=0;i<lst.size();i++) newBytes[i]=lst.get(i);
        return new String(newBytes, StandardCharsets.UTF_8);
    }

    /**
     * Lower-cases both build values before comparing, so any capitalization matches; both values
     * are logged under the tag ocr.
     */
    public static boolean isHonorDevice() {
        String brand=Build.BRAND.toLowerCase();
        String manufac=Build.MANUFACTURER.toLowerCase();
        Log.d("ocr", "brand:"+brand+" manufacturer:"+manufac);
        return "honor".equals(brand)||"honor".equals(manufac);
    }
}
