/*
 * Routes calls from the script side to the native input dialog module, using numeric method ids 0,
 * 1 and 2 under the module name "aimcbd-native-input". In the argument array, slot 0 holds the
 * result callback and slot 1 holds an options object, which is turned into
 * NativeInputDialogOptions. A settled promise reaches that callback as (res, null) or (null, err).
 * Each id checks its argument count, and a wrong count throws UTSError.
 */
package uts.sdk.modules.aimcbdNativeInput

import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise

class UniUTSMethodRegister {
  companion object {
    /**
     * Each field is cast directly from the JSON object, so a missing key, whose value is null, or
     * a value of the wrong type makes the cast throw before any dialog is shown.
     */
    fun createUTSNativeInputDialogOptions(options: UTSJSONObject): NativeInputDialogOptions {
      return NativeInputDialogOptions(
        title = options.get("title") as String,
        placeholder = options.get("placeholder") as String,
        value = options.get("value") as String,
        maxlength = (options.get("maxlength") as Number),
        confirmText = options.get("confirmText") as String,
        cancelText = options.get("cancelText") as String,
        filterMode = options.get("filterMode") as String,
        showPaste = options.get("showPaste") as Boolean,
        locale = options.get("locale") as String
      )
    }
    fun registerUTSMethod() {
      UTSBridge.registerUTSMethod("aimcbd-native-input", fun(methodId: Number, options: Array<Any?>): Any? {
        when {
          numberEquals(methodId, 0) -> {
            // The size of 2 counts the callback plus the options, so the error below subtracts 1
            // to report only the caller's parameters.
            if (options.size === 2) {
              (showNativeInputDialog(createUTSNativeInputDialogOptions(options.get(1) as UTSJSONObject)) as UTSPromise).then(fun(res: Any){
                return (options.get(0) as ((res: Any?, err: Any?) -> Unit)).invoke(res, null)
              }
              ).`catch`(fun(err: Any?){
                return (options.get(0) as ((res: Any?, err: Any?) -> Unit)).invoke(null, err)
              }
              )
              // The dispatcher returns null at once, and the real result arrives later through the
              // callback in slot 0.
              return null
            }
            throw UTSError("showNativeInputDialog parameters length error, got " + (options.size - 1) + " parameters")
          }
          numberEquals(methodId, 1) -> {
            if (options.size === 2) {
              (showNativeInputDialogWithValidate(createUTSNativeInputDialogOptions(options.get(1) as UTSJSONObject), null)).then(fun(res: Any){
                return (options.get(0) as ((res: Any?, err: Any?) -> Unit)).invoke(res, null)
              }
              ).`catch`(fun(err: Any?){
                return (options.get(0) as ((res: Any?, err: Any?) -> Unit)).invoke(null, err)
              }
              )
              return null
            }
            // A third argument is an optional validator, and passing null there sends null on to
            // showNativeInputDialogWithValidate.
            if (options.size === 3) {
              (showNativeInputDialogWithValidate(createUTSNativeInputDialogOptions(options.get(1) as UTSJSONObject), if (options[2] == null) { null } else {
                // The wrapper is cached in fnJS so that later calls with the same UTSCallback
                // reuse one function. The wrapper passes the validation JSON to the script and
                // casts the reply to String.
                var fnCache = (options[2] as UTSCallback).fnJS
                if (fnCache == null) {
                  fnCache = fun(validateJSON: String): String {
                    return ((options[2] as UTSCallback).invoke(validateJSON) as String)
                  }
                  (options[2] as UTSCallback).fnJS = fnCache
                }
                fnCache as (validateJSON: String) -> String
                })).then(fun(res: Any){
                return (options.get(0) as ((res: Any?, err: Any?) -> Unit)).invoke(res, null)
              }
              ).`catch`(fun(err: Any?){
                return (options.get(0) as ((res: Any?, err: Any?) -> Unit)).invoke(null, err)
              }
              )
              return null
            }
            throw UTSError("showNativeInputDialogWithValidate parameters length error, got " + (options.size - 1) + " parameters")
          }
          numberEquals(methodId, 2) -> {
            // This id takes no callback, so a valid call has zero arguments, and the error reports
            // the full array size.
            if (options.size === 0) {
              return dismissNativeInputDialog()
            }
            throw UTSError("dismissNativeInputDialog parameters length error, got " + options.size + " parameters")
          }
          else -> {
            // For example, methodId 5 produces "methodId 5 not found in module
            // aimcbd-native-input".
            throw UTSError("methodId " + methodId.toString(10) + " not found in module aimcbd-native-input")
          }
        }
      }
      )
    }
  }
}
