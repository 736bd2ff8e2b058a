/*
 * Converts plain JSON option objects into typed preview-image option objects and exposes the
 * preview functions to the script side through one bridge handler. registerUTSMethod installs a
 * handler that picks a function by numeric method id, checks the argument count, and hands the
 * single JSON argument to the matching create function before calling previewImage or
 * closePreviewImage. Each create function copies plain fields with casts and turns every script
 * callback into a Kotlin function that forwards its argument to that callback.
 */
package uts.sdk.modules.DCloudUniPreviewImage

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

class UniUTSMethodRegister {
    companion object {
        fun createUTSPreviewImageOptions(options: UTSJSONObject): PreviewImageOptions {
            // current is passed through without a cast, but urls is cast to a non-null array, so a
            // missing or null urls entry throws here. A callback is wrapped only when its key
            // exists and holds a non-null value; otherwise the field is null. A non-null
            // longPressActions entry goes through createUTSLongPressActionsOptions.
            return PreviewImageOptions(/*current = */ options["current"], /*urls = */ options["urls"] as UTSArray<String>, /*showmenu = */ options["showmenu"] as Boolean?, /*indicator = */ options["indicator"] as String?, /*loop = */ options["loop"] as Boolean?, /*longPressActions = */ if (options.hasOwnProperty("longPressActions") && options["longPressActions"] != null) createUTSLongPressActionsOptions(options["longPressActions"] as UTSJSONObject) else null, /*success = */ if (options.hasOwnProperty("success") && options["success"] != null) {
                // The wrapper is created once and cached on the callback for reuse.
                var fnJS = (options["success"] as UTSCallback).fnJS
                // On the first call the wrapper is built and stored in fnJS, so a later call with
                // the same callback object gets the same function instance. The wrapper looks up
                // options["success"] again each time it runs.
                if (fnJS == null) {
                    fnJS = fun(success: PreviewImageSuccess){
                        (options["success"] as UTSCallback).invoke(success)
                    }
                    (options["success"] as UTSCallback).fnJS = fnJS
                }
                // The cast gives the cached value back the function type that the success
                // parameter expects.
                fnJS as (callback: PreviewImageSuccess) -> Unit
            } else null, /*fail = */ if (options.hasOwnProperty("fail") && options["fail"] != null) {
                var fnJS = (options["fail"] as UTSCallback).fnJS
                if (fnJS == null) {
                    fnJS = fun(e: IPreviewImageError){
                        (options["fail"] as UTSCallback).invoke(e)
                    }
                    (options["fail"] as UTSCallback).fnJS = fnJS
                }
                fnJS as (callback: IPreviewImageError) -> Unit
            } else null, /*complete = */ if (options.hasOwnProperty("complete") && options["complete"] != null) {
                var fnJS = (options["complete"] as UTSCallback).fnJS
                if (fnJS == null) {
                    fnJS = fun(res: Any?) {
                        (options["complete"] as UTSCallback).invoke(res)
                    }
                    (options["complete"] as UTSCallback).fnJS = fnJS
                }
                // The wrapper takes Any? but is exposed as a function of non-null Any, so complete
                // always receives a non-null result.
                fnJS as (callback: Any) -> Unit
            } else null);
        }
        /**
         * itemList must be present and non-null because of the non-null cast, while itemColor may
         * be missing. The three callbacks follow the same cache-on-first-use pattern as in
         * createUTSPreviewImageOptions.
         */
        fun createUTSLongPressActionsOptions(options: UTSJSONObject): LongPressActionsOptions {
            return LongPressActionsOptions(/*itemList = */ options["itemList"] as UTSArray<String>, /*itemColor = */ options["itemColor"] as String?, /*success = */ if (options.hasOwnProperty("success") && options["success"] != null) {
                var fnJS = (options["success"] as UTSCallback).fnJS
                if (fnJS == null) {
                    fnJS = fun(result: LongPressActionsSuccessResult){
                        (options["success"] as UTSCallback).invoke(result)
                    }
                    (options["success"] as UTSCallback).fnJS = fnJS
                }
                fnJS as (arg0: LongPressActionsSuccessResult) -> Unit
            } else null, /*fail = */ if (options.hasOwnProperty("fail") && options["fail"] != null) {
                var fnJS = (options["fail"] as UTSCallback).fnJS
                if (fnJS == null) {
                    fnJS = fun(e: IPreviewImageError){
                        (options["fail"] as UTSCallback).invoke(e)
                    }
                    (options["fail"] as UTSCallback).fnJS = fnJS
                }
                fnJS as (arg0: IPreviewImageError) -> Unit
            } else null, /*complete = */ if (options.hasOwnProperty("complete") && options["complete"] != null) {
                var fnJS = (options["complete"] as UTSCallback).fnJS
                if (fnJS == null) {
                    fnJS = fun(res: Any?) {
                        (options["complete"] as UTSCallback).invoke(res)
                    }
                    (options["complete"] as UTSCallback).fnJS = fnJS
                }
                fnJS as (arg0: Any) -> Unit
            } else null);
        }
        fun createUTSClosePreviewImageOptions(options: UTSJSONObject): ClosePreviewImageOptions {
            return ClosePreviewImageOptions(/*success = */ if (options.hasOwnProperty("success") && options["success"] != null) {
                var fnJS = (options["success"] as UTSCallback).fnJS
                if (fnJS == null) {
                    fnJS = fun(success: ClosePreviewImageSuccess){
                        (options["success"] as UTSCallback).invoke(success)
                    }
                    (options["success"] as UTSCallback).fnJS = fnJS
                }
                fnJS as (callback: ClosePreviewImageSuccess) -> Unit
            } else null, /*fail = */ if (options.hasOwnProperty("fail") && options["fail"] != null) {
                var fnJS = (options["fail"] as UTSCallback).fnJS
                if (fnJS == null) {
                    fnJS = fun(e: IPreviewImageError){
                        (options["fail"] as UTSCallback).invoke(e)
                    }
                    (options["fail"] as UTSCallback).fnJS = fnJS
                }
                fnJS as (callback: IPreviewImageError) -> Unit
            } else null, /*complete = */ (options["complete"] as UTSCallback?)?.let { c -> { res: Any -> c.invoke(res); Unit } });
        }
        /**
         * One handler serves the whole _uni-previewImage module, and the method id selects the
         * function inside it.
         */
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("_uni-previewImage", { methodId: Number, params: Array<Any?> ->
                if (numberEquals(methodId, 0)) {
                    // Exactly one argument is accepted. For example, two arguments throw
                    // "previewImage parameters length error, got 2 parameters".
                    if (params.count() != 1) {
                        throw UTSError("previewImage parameters length error, got " + params.count() + " parameters")
                    }
                    // The result of previewImage is passed back to the bridge as the handler's
                    // return value.
                    return@registerUTSMethod previewImage(createUTSPreviewImageOptions(params[0] as UTSJSONObject))
                } else if (numberEquals(methodId, 1)) {
                    if (params.count() != 1) {
                        throw UTSError("closePreviewImage parameters length error, got " + params.count() + " parameters")
                    }
                    return@registerUTSMethod closePreviewImage(createUTSClosePreviewImageOptions(params[0] as UTSJSONObject))
                } else {
                    // Any id other than 0 or 1 fails. For example, an id of 2 throws "methodId 2
                    // not found in module _uni-previewImage".
                    throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-previewImage")
                }
            })
        }
    }
}
