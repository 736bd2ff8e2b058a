/*
 * Wraps native routines that encrypt and decrypt data with a stored client key, and adds static
 * helpers for app identity and device checks. Each instance method first rejects base builds, then
 * empty inputs, then a missing net app key, then calls a native method. It reports through
 * ICallBack as 0 plus a numeric code on failure, or 1 plus the result on success. setClientKey has
 * to succeed first: it verifies the key payload natively and saves its JSON in shared preferences,
 * which is where encrypt, decrypt and hasClientKey look it up.
 */
package io.dcloud.uniapp.common.sns;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import io.dcloud.uniapp.interfaces.ICallBack;
import io.dcloud.uniappxv.APKConfig;
import io.dcloud.uniappxv.ColorGradientUtils;
import io.dcloud.uniappxv.SimulatorUtils;
import io.dcloud.uniappxv.utils.DeviceInfo;
import io.dcloud.uniappxv.utils.SPUtil;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSJSONObject;
import io.dcloud.uts.gson.Gson;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;

public class SNS {
    /**
     * Prefix of the shared-preference key for a stored client-key payload; the full key is this
     * prefix, the app id and two caller strings joined with no separator.
     */
    private static final String HELP_LOG_HASH = "HELP_LOG_HASH_";
    private static SNS instance = null;

    public static String getAppId() {
        return UTSAndroid.INSTANCE.getAppId();
    }

    /**
     * Builds the key as prefix, app id, provider, then storeKey, and reads it from the "dcloud_sp"
     * store. With no separator, provider "ab" plus storeKey "c" gives the same key as "a" plus
     * "bc".
     */
    private String getClientKeyDataJsonString(String storeKey, String provider) {
        return SPUtil.get(HELP_LOG_HASH + this.getAppId() + provider + storeKey, "dcloud_sp");
    }

    public static String getDeviceId(Context context) {
        return UTSAndroid.INSTANCE.getDeviceID(context);
    }

    /**
     * Returns "" when there is no app context, no signature is found, or any exception is thrown.
     */
    public static String getFingerprintSHA1() {
        Context context = UTSAndroid.INSTANCE.getAppContext();
        Signature[] signatureArr = null;
        if (context == null) {
            return "";
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (Build.VERSION.SDK_INT < 28) {
                signatureArr = packageManager.getPackageInfo(context.getPackageName(), 64).signatures;
            } else {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 134217728);
                // For several signers this reads the current APK signers, otherwise the
                // signing-certificate history; an empty result falls back to the legacy signatures
                // array.
                signatureArr = packageInfo.signingInfo == null ? null : packageInfo.signingInfo.hasMultipleSigners() ? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signingInfo.getSigningCertificateHistory();
                if (signatureArr == null || signatureArr.length == 0) {
                    signatureArr = packageManager.getPackageInfo(context.getPackageName(), 64).signatures;
                }
            }
            if (signatureArr == null || signatureArr.length == 0) {
                return "";
            }
            // Only the first signature is hashed.
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(signatureArr[0].toByteArray());
            // Sizes the buffer for two hex digits per byte plus the colons between them, so a
            // 20-byte SHA-1 gives 20*3-1 = 59 characters.
            StringBuilder sb = new StringBuilder(sha1.length * 3 - 1);
            for (int i = 0; i < sha1.length; i++) {
                if (i > 0) {
                    sb.append(':');
                }
                // Masking with 255 turns the signed byte into 0 to 255, so byte -1 becomes 255 and
                // prints as "FF".
                sb.append(String.format(Locale.US, "%02X", Integer.valueOf(sha1[i] & 255)));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Created lazily on the first call; every later call returns that same object.
     */
    public static SNS getInstance() {
        if (instance == null) {
            instance = new SNS();
        }
        return instance;
    }

    public static String getPackageName() {
        Context context = UTSAndroid.INSTANCE.getAppContext();
        if (context == null) {
            return "";
        }
        return context.getPackageName();
    }

    public static boolean isRoot() {
        return DeviceInfo.INSTANCE.hasRootPrivilege();
    }

    public static boolean isSimulator(Context context) {
        return SimulatorUtils.isSimulator(context);
    }

    private native String nativeDecrypt(String appID, String dataJsonString, String key, String storeKey);

    private native String nativeEncrypt(String appID, String inputData, String key, String storeKey);

    private native String nativePreGetClientKey(String appID, String inputData, String key);

    private native boolean nativeVerifyClientKeyPayload(String appID, String key, String payloadJson);

    /**
     * Packs the inputs into JSON for the native call: nonce under "key", provider under "spaceId"
     * and storeKey under "provider".
     */
    public void decrypt(Context context, String encryptedData, String nonce, String provider, String storeKey, ICallBack callback) {
        if (APKConfig.INSTANCE.isBase(context)) {
            callback.onCallBack(0, 10001);
            return;
        }
        if (TextUtils.isEmpty(encryptedData) || TextUtils.isEmpty(nonce) || TextUtils.isEmpty(provider) || TextUtils.isEmpty(storeKey)) {
            callback.onCallBack(0, 10002);
            return;
        }
        String key = ColorGradientUtils.getSecureNetAppKey();
        if (TextUtils.isEmpty(key)) {
            callback.onCallBack(0, 10003);
            return;
        }
        HashMap HashMap = new HashMap();
        HashMap.put("data", encryptedData);
        HashMap.put("key", nonce);
        HashMap.put("spaceId", provider);
        HashMap.put("provider", storeKey);
        String dataJsonString = new Gson().toJson(HashMap);
        // Passes (provider, storeKey), so the lookup key is prefix + appId + storeKey + provider.
        // This matches what setClientKey stores when storeKey here equals its provider and
        // provider here equals its spaceId.
        String decryptJsonString = getClientKeyDataJsonString(provider, storeKey);
        if (TextUtils.isEmpty(decryptJsonString)) {
            callback.onCallBack(0, 10008);
            return;
        }
        // The native call gets the request JSON, the net app key and the stored client-key JSON;
        // an empty result counts as failure.
        String decry = nativeDecrypt(getAppId(), dataJsonString, key, decryptJsonString);
        if (TextUtils.isEmpty(decry)) {
            callback.onCallBack(0, 100010);
        } else {
            callback.onCallBack(1, decry);
        }
    }

    public void encrypt(Context context, String inputData, String provider, String storeKey, ICallBack callback) {
        if (APKConfig.INSTANCE.isBase(context)) {
            callback.onCallBack(0, 10001);
            return;
        }
        if (TextUtils.isEmpty(inputData) || TextUtils.isEmpty(provider) || TextUtils.isEmpty(storeKey)) {
            callback.onCallBack(0, 10002);
            return;
        }
        String key = ColorGradientUtils.getSecureNetAppKey();
        if (TextUtils.isEmpty(key)) {
            callback.onCallBack(0, 10003);
            return;
        }
        // Uses the same argument order and stored entry as decrypt, so both need the same
        // provider/storeKey pair.
        String decryptJsonString = getClientKeyDataJsonString(provider, storeKey);
        if (TextUtils.isEmpty(decryptJsonString)) {
            callback.onCallBack(0, 10008);
            return;
        }
        String encrypt = nativeEncrypt(getAppId(), inputData, key, decryptJsonString);
        if (TextUtils.isEmpty(encrypt)) {
            callback.onCallBack(0, 10009);
        } else {
            callback.onCallBack(1, encrypt);
        }
    }

    /**
     * launchIn is serialized before the key check, but the key is checked first, so a missing key
     * gives 10003 even when the JSON is empty.
     */
    public void encryptGetClientKeyPayload(Context context, UTSJSONObject launchIn, ICallBack callback) {
        if (APKConfig.INSTANCE.isBase(context)) {
            callback.onCallBack(0, 10001);
            return;
        }
        if (launchIn == null) {
            callback.onCallBack(0, 10002);
            return;
        }
        String key = ColorGradientUtils.getSecureNetAppKey();
        String inputData = launchIn.toJSONString();
        if (TextUtils.isEmpty(key)) {
            callback.onCallBack(0, 10003);
            return;
        }
        if (!TextUtils.isEmpty(inputData)) {
            String encrypt = nativePreGetClientKey(getAppId(), inputData, key);
            if (TextUtils.isEmpty(encrypt)) {
                callback.onCallBack(0, 10004);
            } else {
                callback.onCallBack(1, encrypt);
            }
        } else {
            callback.onCallBack(0, 10006);
        }
    }

    public void hasClientKey(Context context, String provider, String storeKey, ICallBack callback) {
        if (APKConfig.INSTANCE.isBase(context)) {
            callback.onCallBack(0, 10001);
            return;
        }
        if (TextUtils.isEmpty(provider) || TextUtils.isEmpty(storeKey)) {
            callback.onCallBack(0, 10002);
            return;
        }
        // Success carries true whenever a stored value exists for the pair, looked up in the same
        // argument order as encrypt and decrypt.
        callback.onCallBack(1, this.getClientKeyDataJsonString(provider, storeKey) != null);
    }

    public void setClientKey(Context context, String spaceId, String provider, String clientKey, String key, ICallBack callback) {
        if (APKConfig.INSTANCE.isBase(context)) {
            callback.onCallBack(0, 10001);
            return;
        }
        if (TextUtils.isEmpty(spaceId) || TextUtils.isEmpty(provider) || TextUtils.isEmpty(clientKey) || TextUtils.isEmpty(key)) {
            callback.onCallBack(0, 10002);
            return;
        }
        String netAppKey = ColorGradientUtils.getSecureNetAppKey();
        if (TextUtils.isEmpty(netAppKey)) {
            callback.onCallBack(0, 10003);
            return;
        }
        String id = getAppId();
        HashMap keyHashMap = new HashMap();
        keyHashMap.put("provider", provider);
        keyHashMap.put("spaceId", spaceId);
        keyHashMap.put("clientKey", clientKey);
        keyHashMap.put("key", key);
        // These four fields are verified natively. On acceptance the JSON is stored as it stands
        // and later handed to the native encrypt and decrypt calls.
        String inputJsonString = new Gson().toJson(keyHashMap);
        boolean b = this.nativeVerifyClientKeyPayload(getAppId(), netAppKey, inputJsonString);
        if (b) {
            // Stored under prefix + appId + provider + spaceId; a failed verification stores
            // nothing and reports 10007.
            SPUtil.put(HELP_LOG_HASH + id + provider + spaceId, inputJsonString, "dcloud_sp");
            callback.onCallBack(1, Boolean.TRUE);
            return;
        }
        callback.onCallBack(0, 10007);
    }

    /**
     * Resolves the app context itself and returns "" when there is none.
     */
    public static String getDeviceId() {
        Context context = UTSAndroid.INSTANCE.getAppContext();
        if (context == null) {
            return "";
        }
        return getDeviceId(context);
    }

    /**
     * Returns false when no app context is available.
     */
    public static boolean isSimulator() {
        Context context = UTSAndroid.INSTANCE.getAppContext();
        if (context != null) {
            return SNS.isSimulator(context);
        }
        return false;
    }
}
