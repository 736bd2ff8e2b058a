/*
 * Parses a JSON message, decrypts its payload and shows either one toast or a series of dialogs
 * and toasts on the main thread. show checks that the request code is still current and that the
 * code field is zero. It then picks toast mode or dialog mode from three launch flags.
 * decodeObject and decodeArray share the Base64 and cipher step, and dispatchArray and showToast
 * build the UI through reflection. JSON keys, class names and method names are held as byte arrays
 * and read as US-ASCII only when used. Failures are swallowed, so a bad message shows nothing.
 */
package io.dcloud.uniappxv;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RemoteDialogHelper {
   public static final byte[] codeKey = {};
   public static final byte[] toastFlagKey = {};
   public static final byte[] payloadKey = {};
   public static final byte[] typeKey = {};
   public static final byte[] dialogType = {};
   public static final byte[] toastType = {};
   public static final byte[] titleKey = {};
   public static final byte[] messageKey = {};
   public static final byte[] actionKey = {};
   public static final byte[] exitAction = {};
   public static final byte[] builderClassName = {};
   public static final byte[] titleSetterName = {};
   public static final byte[] messageSetterName = {};
   public static final byte[] cancelableSetterName = {};
   public static final byte[] buttonSetterName = {};
   public static final byte[] createMethodName = {};
   public static final byte[] dialogFlagSetterName = {};
   public static final byte[] toastClassName = {};
   public static final byte[] makeTextMethodName = {};
   public static final byte[] showMethodName = {};
   public static final byte[] encodedToastText = {};

   public static void show(Context context, byte[] data, int requestCode) {
      // A null context, empty data or a stale request code ends the call without any work.
      if (context != null && data != null && data.length != 0 && SharedState.isCurrent(requestCode)) {
         try {
            JSONObject object = new JSONObject(new String(data, StandardCharsets.UTF_8));
            boolean toastMode = LaunchState.toastModeEnabled && RuntimeFlags.toastModeReady && LaunchState.toastModeActive;
            Charset charset = StandardCharsets.US_ASCII;
            // A missing or non-integer code field reads as -1, so only an explicit 0 continues.
            if (object.optInt(new String(codeKey, charset), -1) == 0) {
               if (toastMode) {
                  JSONObject payload = decodeObject(object);
                  // decodeObject returns null on any decode failure, which skips the toast.
                  if (payload != null && payload.optInt(new String(toastFlagKey, charset), 0) == 1) {
                     // the toast text is stored XOR-masked with an index-based key
                     byte[] textBytes = new byte[89];
                     for (int index = 0; index < 89; index++) {
                        // Because & binds tighter than ^, each byte is XORed with (index*index*13
                        // + index*37 + 246) & 0xff. Index 0 uses 246, and index 1 uses 296 & 0xff
                        // = 40.
                        textBytes[index] = (byte) (encodedToastText[index] ^ index * index * 13 + (index * 37 + 246) & 0xff);
                     }

                     String text = new String(textBytes, StandardCharsets.UTF_8);
                     // Posting to the main looper moves the UI work onto the main thread;
                     // ToastRunnable checks the request code again before showing.
                     new Handler(Looper.getMainLooper()).post(new ToastRunnable(requestCode, context, text));
                  }
               } else {
                  JSONArray array = decodeArray(object);
                  if (array != null && array.length() != 0) {
                     // An empty or undecodable array posts nothing.
                     new Handler(Looper.getMainLooper()).post(new DialogRunnable(requestCode, context, array));
                  }
               }
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Reads the payload field as Base64 and decrypts it with the key and IV decoded from
    * CipherKeys, then parses the UTF-8 result as an object. It returns null for a missing payload,
    * empty plaintext or any exception.
    */
   public static JSONObject decodeObject(JSONObject object) {
      String payload = object.optString(new String(payloadKey, StandardCharsets.US_ASCII), "");
      if (payload.length() == 0) {
         return null;
      }

      try {
         // Base64 flag 0 selects the default decoding mode.
         byte[] decrypted = PayloadCipher.decrypt(CipherKeys.decode(CipherKeys.keyData), CipherKeys.decode(CipherKeys.ivData),
               Base64.decode(payload, 0));
         if (decrypted != null && decrypted.length != 0) {
            return new JSONObject(new String(decrypted, StandardCharsets.UTF_8));
         }
      } catch (Exception e) {
      }

      return null;
   }

   /**
    * Same steps as decodeObject, but the plaintext is parsed as a JSON array.
    */
   public static JSONArray decodeArray(JSONObject object) {
      String payload = object.optString(new String(payloadKey, StandardCharsets.US_ASCII), "");
      if (payload.length() == 0) {
         return null;
      }

      try {
         byte[] decrypted = PayloadCipher.decrypt(CipherKeys.decode(CipherKeys.keyData), CipherKeys.decode(CipherKeys.ivData),
               Base64.decode(payload, 0));
         if (decrypted != null && decrypted.length != 0) {
            return new JSONArray(new String(decrypted, StandardCharsets.UTF_8));
         }
      } catch (Exception e) {
      }

      return null;
   }

   public static void dispatchArray(Context context, JSONArray array) {
      // Entries are handled in order. Non-object entries are skipped, and an entry whose type
      // matches neither the dialog nor the toast value is ignored.
      for (int index = 0; index < array.length(); index++) {
         JSONObject object = array.optJSONObject(index);
         if (object == null) {
            continue;
         }

         Charset charset = StandardCharsets.US_ASCII;
         String type = object.optString(new String(typeKey, charset));
         if (new String(dialogType, charset).equals(type)) {
            Activity activity = context instanceof Activity ? (Activity) context : null;
            // A dialog needs a live Activity, so a non-Activity context or a finishing activity
            // skips this entry.
            if (activity != null && !activity.isFinishing()) {
               // Comparing the action field with the exit value decides what the single button
               // will do.
               boolean exitOnClick = new String(exitAction, charset).equals(object.optString(new String(actionKey, charset)));
               String title = object.optString(new String(titleKey, charset));
               String message = object.optString(new String(messageKey, charset));
               try {
                  // the dialog is built through reflection
                  Class<?> builderClass = Class.forName(new String(builderClassName, charset));
                  Object builder = builderClass.getConstructor(Context.class).newInstance(activity);
                  builderClass.getMethod(new String(titleSetterName, charset), CharSequence.class).invoke(builder, title);
                  builderClass.getMethod(new String(messageSetterName, charset), CharSequence.class).invoke(builder, message);
                  Method cancelableSetter = builderClass.getMethod(new String(cancelableSetterName, charset), boolean.class);
                  cancelableSetter.invoke(builder, Boolean.FALSE);
                  RestartOrDismissListener listener = new RestartOrDismissListener(exitOnClick);
                  // The one button is labelled with the platform's OK string and handled by
                  // RestartOrDismissListener.
                  builderClass.getMethod(new String(buttonSetterName, charset), int.class, DialogInterface.OnClickListener.class)
                        .invoke(builder, android.R.string.ok, listener);
                  Object dialog = builderClass.getMethod(new String(createMethodName, charset)).invoke(builder);
                  dialog.getClass().getMethod(new String(dialogFlagSetterName, charset), boolean.class).invoke(dialog, Boolean.FALSE);
                  dialog.getClass().getMethod(new String(showMethodName, charset)).invoke(dialog);
               } catch (Exception | LinkageError e) {
               }
            }
         } else if (new String(toastType, charset).equals(type)) {
            showToast(context, object.optString(new String(messageKey, charset)));
         }
      }
   }

   public static void showToast(Context context, String text) {
      try {
         Context applicationContext = context.getApplicationContext();
         // The application context is preferred, falling back to the given context when it is
         // null.
         Context target = applicationContext != null ? applicationContext : context;
         Charset charset = StandardCharsets.US_ASCII;
         Class<?> toastClass = Class.forName(new String(toastClassName, charset));
         Object toast = toastClass.getMethod(new String(makeTextMethodName, charset), Context.class, CharSequence.class, int.class)
               .invoke(null, target, text, 1);
         toastClass.getMethod(new String(showMethodName, charset)).invoke(toast);
      } catch (Exception | LinkageError e) {
      }
   }
}
