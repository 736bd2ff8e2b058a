// Stand-in for the maker's secure-network library (the natives of io.dcloud.uniapp.common.sns.SNS), as a Robolectric
// shadow: a small working replacement. A client key (Base64 AES key of 16, 24 or 32 bytes) is verified before SNS keeps
// it; payloads are sealed with AES-GCM (the app id as associated data) and come back as {"data", "key"}: the Base64
// ciphertext and nonce, which decryption takes again. The client-key payload is sealed with a key made from the app key.
package shadows;

import android.util.Base64;

import io.dcloud.uniapp.common.sns.SNS;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@Implements(SNS.class)
public class ShadowSNS {
    private static final SecureRandom random = new SecureRandom();

    private static byte[] clientKey(String storeJson) throws JSONException {
        byte[] key = Base64.decode(new JSONObject(storeJson).getString("clientKey"), Base64.NO_WRAP);
        if (key.length != 16 && key.length != 24 && key.length != 32) throw new JSONException("client key length " + key.length);
        return key;
    }

    private static String seal(byte[] key, String appId, String text) throws GeneralSecurityException, JSONException {
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(appId.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return new JSONObject()
            .put("data", Base64.encodeToString(sealed, Base64.NO_WRAP))
            .put("key", Base64.encodeToString(nonce, Base64.NO_WRAP))
            .toString();
    }

    @Implementation
    protected String nativePreGetClientKey(String appID, String inputData, String key) {
        try {
            byte[] appKey = MessageDigest.getInstance("SHA-256").digest((appID + key).getBytes(StandardCharsets.UTF_8));
            return seal(appKey, appID, inputData);
        } catch (GeneralSecurityException | JSONException e) {
            return null;
        }
    }

    @Implementation
    protected boolean nativeVerifyClientKeyPayload(String appID, String key, String payloadJson) {
        try {
            // Only the clientKey field is checked: it must be Base64 that decodes to 16, 24 or 32
            // bytes. appID and key are ignored.
            clientKey(payloadJson);
            return true;
        } catch (JSONException | IllegalArgumentException e) {
            return false;
        }
    }

    @Implementation
    protected String nativeEncrypt(String appID, String inputData, String key, String storeKey) {
        try {
            // The key argument is not used; only the client key from storeKey seals the data.
            return seal(clientKey(storeKey), appID, inputData);
        } catch (GeneralSecurityException | JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    @Implementation
    protected String nativeDecrypt(String appID, String dataJsonString, String key, String storeKey) {
        try {
            JSONObject data = new JSONObject(dataJsonString);
            byte[] sealed = Base64.decode(data.getString("data"), Base64.NO_WRAP);
            byte[] nonce = Base64.decode(data.getString("key"), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Fails with null if the appID differs from the one used when sealing, because it is
            // the associated data that GCM authenticates.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(clientKey(storeKey), "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(appID.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(sealed), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | JSONException | IllegalArgumentException e) {
            return null;
        }
    }
}
