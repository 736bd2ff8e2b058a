/*
 * Exposes two dialog-page calls to the UTS bridge under the module name "_uni-dialogPage".
 * registerUTSMethod installs one dispatcher that chooses closeDialogPage or openDialogPage by
 * numeric method id and checks the argument count. It then turns the single loosely typed
 * UTSJSONObject argument into a typed options object through the matching create helper. Those
 * helpers copy plain fields by cast and wrap each present callback in a Kotlin lambda that
 * forwards to the UTSCallback. The dispatcher can only be reached after registerUTSMethod has run.
 */
package uts.sdk.modules.DCloudUniDialogPage

import io.dcloud.uniapp.extapi.AsyncApiResult
import io.dcloud.uniapp.extapi.AsyncApiSuccessResult
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject

open class UniUTSMethodRegister {
    companion object {
        /**
         * A missing key gives null for each nullable field, and a value of another type makes its
         * cast throw.
         */
        fun createUTSCloseDialogPageOptions(options: UTSJSONObject): CloseDialogPageOptions {
            return CloseDialogPageOptions(dialogPage = options.get("dialogPage") as UniPage?, animationType = options.get("animationType") as String?, animationDuration = options.get("animationDuration") as Number?, success = if (options.hasOwnProperty("success") && options.get("success") != null) {
                // Reuses the callback's fnJS when it is already set. Otherwise it builds a
                // forwarding lambda and stores it there, so converting the same callback object
                // twice yields the same function instance. The fail and complete fields below
                // follow this same pattern.
                @Suppress("UNCHECKED_CAST") 
                ((options.get("success") as UTSCallback)!!.fnJS ?: { res: AsyncApiSuccessResult ->
                    (options.get("success") as UTSCallback).invoke(res)
                }.also { (options.get("success") as UTSCallback)!!.fnJS = it }) as ((res: AsyncApiSuccessResult) -> Unit)
            } else null, fail = if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                @Suppress("UNCHECKED_CAST") 
                ((options.get("fail") as UTSCallback)!!.fnJS ?: { res: CloseDialogPageFail ->
                    (options.get("fail") as UTSCallback).invoke(res)
                }.also { (options.get("fail") as UTSCallback)!!.fnJS = it }) as ((res: CloseDialogPageFail) -> Unit)
            } else null, complete = if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                @Suppress("UNCHECKED_CAST") 
                ((options.get("complete") as UTSCallback)!!.fnJS ?: { res: AsyncApiResult ->
                    (options.get("complete") as UTSCallback).invoke(res)
                }.also { (options.get("complete") as UTSCallback)!!.fnJS = it }) as ((res: AsyncApiResult) -> Unit)
            } else null)
        }

        fun createUTSOpenDialogPageOptions(options: UTSJSONObject): OpenDialogPageOptions {
            // url is cast to a non-null String, so options without a url fail here instead of
            // producing an options object.
            return OpenDialogPageOptions(url = options.get("url") as String, animationType = options.get("animationType") as String?, animationDuration = options.get("animationDuration") as Number?, disableEscBack = options.get("disableEscBack") as Boolean?, parentPage = options.get("parentPage") as UniPage?, triggerParentHide = options.get("triggerParentHide") as Boolean?, success = if (options.hasOwnProperty("success") && options.get("success") != null) {
                @Suppress("UNCHECKED_CAST") 
                ((options.get("success") as UTSCallback)!!.fnJS ?: { res: OpenDialogPageSuccess ->
                    (options.get("success") as UTSCallback).invoke(res)
                }.also { (options.get("success") as UTSCallback)!!.fnJS = it }) as ((res: OpenDialogPageSuccess) -> Unit)
            } else null, fail = if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                @Suppress("UNCHECKED_CAST") 
                ((options.get("fail") as UTSCallback)!!.fnJS ?: { res: OpenDialogPageFail ->
                    (options.get("fail") as UTSCallback).invoke(res)
                }.also { (options.get("fail") as UTSCallback)!!.fnJS = it }) as ((res: OpenDialogPageFail) -> Unit)
            } else null, complete = if (options.hasOwnProperty("complete") && options.get("complete") != null) {
                @Suppress("UNCHECKED_CAST") 
                ((options.get("complete") as UTSCallback)!!.fnJS ?: { res: AsyncApiResult ->
                    (options.get("complete") as UTSCallback).invoke(res)
                }.also { (options.get("complete") as UTSCallback)!!.fnJS = it }) as ((res: AsyncApiResult) -> Unit)
            } else null)
        }

        fun registerUTSMethod() {
            // Method id 0 maps to closeDialogPage and 1 to openDialogPage. Any other id throws a
            // UTSError naming that id and the module.
            UTSBridge.registerUTSMethod("_uni-dialogPage", fun(methodId: Number, args: Array<Any?>): Any? {
                if (numberEquals(methodId, 0)) {
                    // closeDialogPage takes zero or one argument. Both [] and [null] reach it with
                    // null options, while two arguments such as [a, b] throw with "got 2
                    // parameters".
                    when (args.size) {
                        0 -> return closeDialogPage(null)
                        1 -> return closeDialogPage(if (args[0] != null) {
                            createUTSCloseDialogPageOptions(args[0] as UTSJSONObject)
                        } else null)
                        else -> throw UTSError("closeDialogPage parameters length error, got " + args.size + " parameters")
                    }
                } else if (numberEquals(methodId, 1)) {
                    // openDialogPage needs exactly one argument, and it must be a UTSJSONObject. A
                    // null argument also fails at the cast.
                    if (args.size == 1) {
                        return openDialogPage(createUTSOpenDialogPageOptions(args[0] as UTSJSONObject))
                    } else {
                        throw UTSError("openDialogPage parameters length error, got " + args.size + " parameters")
                    }
                } else {
                    throw UTSError("methodId " + methodId.toString(10) + " not found in module " + "_uni-dialogPage");
                }
            })
        }
    }
}
