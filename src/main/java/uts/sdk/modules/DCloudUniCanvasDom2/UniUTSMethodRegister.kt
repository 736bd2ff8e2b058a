/*
 * Routes numeric method calls from the JavaScript side of the "_uni-canvas-dom2" module to native
 * canvas objects and functions. registerUTSMethod installs a single dispatcher on UTSBridge that
 * checks the methodId, checks the argument count, casts the arguments and calls the matching
 * member of UniNativeCanvas or UniCanvasElement. Ids 0–2 construct and drive UniNativeCanvas, ids
 * 3–11 cover UniCanvasElement, and id 12 calls createCanvasContextAsync. For id 12,
 * createUTSCreateCanvasContextAsyncOptions first turns the raw JSON options into typed Kotlin
 * callbacks.
 */
package uts.sdk.modules.DCloudUniCanvasDom2

import io.dcloud.uniapp.UniError
import io.dcloud.uniapp.extapi.ComponentPublicInstance
import io.dcloud.uniappxv.js_invoke.JSAble
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
        /**
         * Builds the typed options from a JSON object. Each of success, fail and complete becomes
         * a Kotlin function, or stays null when the key is absent or holds null.
         */
        fun createUTSCreateCanvasContextAsyncOptions(options: UTSJSONObject): CreateCanvasContextAsyncOptions {
            // The cast throws if "id" is missing or is not a string. "component" may be null.
            val id = options["id"] as String
            val component = options["component"] as ComponentPublicInstance?
            // 处理 success 回调
            var successFn: ((JSAble) -> Unit)? = null
            
            // Both checks must pass. A key that is present but explicitly null is treated the same
            // as an absent key.
            if (options.hasOwnProperty("success") && options["success"] != null) {
                var originalSuccess = options["success"] as UTSCallback
                // The wrapper is cached on the callback's fnJS. A later call that receives the
                // same UTSCallback therefore reuses one function object instead of creating
                // another.
                if (originalSuccess.fnJS == null) {
                    // The lambda reads options["success"] again when it runs and forwards the
                    // JSAble result to it.
                    originalSuccess.fnJS = { param: JSAble -> (options["success"] as UTSCallback).invoke(param) }
                }
                successFn = originalSuccess.fnJS as (JSAble) -> Unit
            }
            
            // 处理 fail 回调
            var failFn: ((UniError) -> Unit)? = null
            // Follows the same caching pattern as success, but the wrapper forwards a UniError.
            if (options.hasOwnProperty("fail") && options["fail"] != null) {
                var originalFail = options["fail"] as UTSCallback
                if (originalFail.fnJS == null) {
                    originalFail.fnJS = { error: UniError -> (options["fail"] as UTSCallback).invoke(error) }
                }
                failFn = originalFail.fnJS as (UniError) -> Unit
            }
            
            // 处理 complete 回调
            var completeFn: (() -> Unit)? = null
            // Follows the same pattern again. Complete takes no argument.
            if (options.hasOwnProperty("complete") && options["complete"] != null) {
                var originalComplete = options["complete"] as UTSCallback
                if (originalComplete.fnJS == null) {
                    originalComplete.fnJS = { (options["complete"] as UTSCallback).invoke() }
                }
                completeFn = originalComplete.fnJS as () -> Unit
            }
            
            // 创建新对象
            return CreateCanvasContextAsyncOptions(
                id = id,
                component = component,
                success = successFn,
                fail = failFn,
                complete = completeFn
            )
        }
        /**
         * Every call to this module arrives at this one function with a methodId and an argument
         * array. For instance methods, params[0] is the receiver object and the real arguments
         * follow it.
         */
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("_uni-canvas-dom2", fun(methodId: Number, params: Array<Any?>): Any? {
                // Id 0 wraps a native view element in a new UniNativeCanvas. It returns the bridge
                // handle from registerJavaScriptClassInstance rather than the object itself.
                if (numberEquals(methodId, 0)) {
                    if (params.size != 1) {
                        throw UTSError("UniNativeCanvas.constructor parameters length error, got " + params.size + " parameters")
                    }
                    return UTSBridge.registerJavaScriptClassInstance(UniNativeCanvas(params[0] as UniNativeViewElement))
                }
                if (numberEquals(methodId, 1)) {
                    if (params.size != 1) {
                        // The reported count leaves out the receiver. For example, three params
                        // are reported as 2 parameters.
                        throw UTSError("UniNativeCanvas.destroy parameters length error, got " + (params.size - 1) + " parameters")
                    }
                    (params[0] as UniNativeCanvas).destroy()
                    return Unit
                }
                if (numberEquals(methodId, 2)) {
                    if (params.size != 2) {
                        throw UTSError("UniNativeCanvas.updateBackground parameters length error, got " + (params.size - 1) + " parameters")
                    }
                    (params[0] as UniNativeCanvas).updateBackground(params[1] as String)
                    return Unit
                }
                if (numberEquals(methodId, 3)) {
                    // Ids 3–6 are getter/setter pairs for tagName and nodeName. The setters return
                    // true.
                    return (params[0] as UniCanvasElement).tagName
                }
                if (numberEquals(methodId, 4)) {
                    (params[0] as UniCanvasElement).tagName = params[1] as String
                    return true
                }
                if (numberEquals(methodId, 5)) {
                    return (params[0] as UniCanvasElement).nodeName
                }
                if (numberEquals(methodId, 6)) {
                    (params[0] as UniCanvasElement).nodeName = params[1] as String
                    return true
                }
                if (numberEquals(methodId, 7)) {
                    if (params.size != 2) {
                        throw UTSError("UniCanvasElement.onViewReady parameters length error, got " + (params.size - 1) + " parameters")
                    }
                    (params[0] as UniCanvasElement).onViewReady({
                        var `$com_callback` = params[1] as UTSCallback
                        if (`$com_callback`.fnJS == null) {
                            `$com_callback`.fnJS = { (params[1] as UTSCallback).invoke() }
                        }
                        `$com_callback`.fnJS as () -> Unit
                    }())
                    return Unit
                }
                if (numberEquals(methodId, 8)) {
                    if (params.size != 1) {
                        throw UTSError("UniCanvasElement.notifyViewReady parameters length error, got " + (params.size - 1) + " parameters")
                    }
                    (params[0] as UniCanvasElement).notifyViewReady()
                    return Unit
                }
                if (numberEquals(methodId, 9)) {
                    if (params.size != 1) {
                        throw UTSError("UniCanvasElement.bindView parameters length error, got " + (params.size - 1) + " parameters")
                    }
                    (params[0] as UniCanvasElement).bindView()
                    return Unit
                }
                if (numberEquals(methodId, 10)) {
                    if (params.size != 1) {
                        throw UTSError("UniCanvasElement.getRenderView parameters length error, got " + (params.size - 1) + " parameters")
                    }
                    // The render view is returned to the caller as it is. No handle is registered
                    // for it.
                    return (params[0] as UniCanvasElement).getRenderView()
                }
                if (numberEquals(methodId, 11)) {
                    if (params.size != 1) {
                        throw UTSError("UniCanvasElement.uni_destroy parameters length error, got " + (params.size - 1) + " parameters")
                    }
                    (params[0] as UniCanvasElement).uni_destroy()
                    return Unit
                }
                if (numberEquals(methodId, 12)) {
                    if (params.size != 1) {
                        throw UTSError("createCanvasContextAsync parameters length error, got " + params.size + " parameters")
                    }
                    // Unlike the instance methods, id 12 has no receiver, so params[0] is the
                    // options object itself.
                    createCanvasContextAsync(createUTSCreateCanvasContextAsyncOptions(params[0] as UTSJSONObject))
                    return Unit
                }
                // Any id without a matching branch ends here. The id is printed in base 10.
                throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-canvas-dom2")
            })
        }
    }
}
