/*
 * Bridges calls from the JavaScript side of the "aimcbd-native-webview" module to Kotlin
 * NativeWebView instances and to clearWebViewCache. registerUTSMethod installs one handler with
 * UTSBridge that picks the behaviour by numeric method id, checks the argument count, casts each
 * argument to its expected type and forwards the call. Member calls carry their target instance in
 * args[0], which is why most error messages report args.size - 1 parameters. Option objects that
 * hold JS callbacks become a NativeWebViewListener through createUTSNativeWebViewListener, both
 * when an instance is created (id 0) and in setListener (id 1). registerUTSMethod has to run
 * before JS calls any of these ids, because until then no handler exists for the module name.
 */
package uts.sdk.modules.aimcbdNativeWebview

import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Only companion functions live here, and no state is kept per instance of the class.
 */
open class UniUTSMethodRegister {
    companion object {
        // Each callback keeps the native function it was first wrapped in (fnJS), so repeated
        // registrations of the same JS callback hand over the same function instance.
        fun createUTSNativeWebViewListener(options: UTSJSONObject): NativeWebViewListener {
            // The five arguments are passed to NativeWebViewListener by position in the order
            // onLoading, onLoad, onError, onMessage and onProgress, so reordering these blocks
            // would put handlers in the wrong slots. A key that is present but set to null counts
            // as absent and yields a null slot.
            return NativeWebViewListener(if (options.hasOwnProperty("onLoading") && options.get("onLoading") != null) {
                val callback = options.get("onLoading") as UTSCallback
                var fnJS = callback.fnJS
                if (fnJS == null) {
                    // The wrapper looks up options.get("onLoading") again on every call instead of
                    // using the captured callback, so it invokes whatever callback the options
                    // object holds at that moment.
                    fnJS = fun(param1: String){
                        (options.get("onLoading") as UTSCallback).invoke(param1)
                    }
                    callback.fnJS = fnJS
                }
                // The cached value may have been stored by an earlier call, so it is cast back to
                // the one-string signature that the listener expects.
                fnJS as (String) -> Unit
            } else {
                null
            }, if (options.hasOwnProperty("onLoad") && options.get("onLoad") != null) {
                val callback = options.get("onLoad") as UTSCallback
                var fnJS = callback.fnJS
                if (fnJS == null) {
                    fnJS = fun(param1: String){
                        (options.get("onLoad") as UTSCallback).invoke(param1)
                    }
                    callback.fnJS = fnJS
                }
                fnJS as (String) -> Unit
            } else {
                null
            }, if (options.hasOwnProperty("onError") && options.get("onError") != null) {
                val callback = options.get("onError") as UTSCallback
                var fnJS = callback.fnJS
                if (fnJS == null) {
                    // onError is the only two-argument callback, and it forwards both strings in
                    // the same order it receives them.
                    fnJS = fun(param1: String, param2: String){
                        (options.get("onError") as UTSCallback).invoke(param1, param2)
                    }
                    callback.fnJS = fnJS
                }
                fnJS as (String, String) -> Unit
            } else {
                null
            }, if (options.hasOwnProperty("onMessage") && options.get("onMessage") != null) {
                val callback = options.get("onMessage") as UTSCallback
                var fnJS = callback.fnJS
                if (fnJS == null) {
                    fnJS = fun(param1: String){
                        (options.get("onMessage") as UTSCallback).invoke(param1)
                    }
                    callback.fnJS = fnJS
                }
                fnJS as (String) -> Unit
            } else {
                null
            }, if (options.hasOwnProperty("onProgress") && options.get("onProgress") != null) {
                val callback = options.get("onProgress") as UTSCallback
                var fnJS = callback.fnJS
                if (fnJS == null) {
                    // onProgress forwards a Number, whereas the emitProgress bridge path (id 17)
                    // turns its argument into an Int before it reaches NativeWebView.
                    fnJS = fun(param1: Number){
                        (options.get("onProgress") as UTSCallback).invoke(param1)
                    }
                    callback.fnJS = fnJS
                }
                fnJS as (Number) -> Unit
            } else {
                null
            })
        }
        /**
         * Installs a single handler for the module name. Ids 0 and 1 accept an optional trailing
         * argument, and every other id demands an exact argument count.
         */
        fun registerUTSMethod() {
            // Dispatches calls from the JS side by method id; args[0] is the instance for member calls.
            UTSBridge.registerUTSMethod("aimcbd-native-webview", fun(methodId: Number, args: Array<Any?>): Any? {
                // Id 0 is the constructor. It takes the element alone, or the element plus
                // options. Passing an explicit null as options also leaves the instance without a
                // listener.
                if (numberEquals(methodId, 0)) {
                    var _nWebView: UniNativeViewElement? = null
                    var _options: UTSJSONObject? = null
                    // The constructor has no instance argument, so this error message reports the
                    // full args.size rather than args.size - 1.
                    when (args.size) {
                        2 -> {
                            val tmp0 = args[0] as UniNativeViewElement
                            val tmp1 = args[1] as UTSJSONObject?
                            _nWebView = tmp0
                            _options = tmp1
                        }
                        1 -> {
                            _nWebView = args[0] as UniNativeViewElement
                        }
                        else -> throw UTSError("NativeWebView.constructor parameters length error, got ${args.size} parameters")
                    }
                    // The new NativeWebView is registered with the bridge and that result goes
                    // back to JS. Every later member call expects the instance to come back as
                    // args[0].
                    return UTSBridge.registerJavaScriptClassInstance(NativeWebView(_nWebView, if (_options != null) {
                        createUTSNativeWebViewListener(_options)
                    } else {
                        null
                    }))
                } else if (numberEquals(methodId, 1)) {
                    // Id 1 replaces the listener. With only the instance, or with a null options
                    // object, setListener is called with null.
                    var _instance: NativeWebView? = null
                    var _listener: UTSJSONObject? = null
                    when (args.size) {
                        2 -> {
                            val tmp0 = args[0] as NativeWebView
                            val tmp1 = args[1] as UTSJSONObject?
                            _instance = tmp0
                            _listener = tmp1
                        }
                        1 -> {
                            val tmp0 = args[0] as NativeWebView
                            _instance = tmp0
                        }
                        else -> throw UTSError("NativeWebView.setListener parameters length error, got ${args.size - 1} parameters")
                    }
                    // A fresh NativeWebViewListener is built on every call. Callback wrappers
                    // still cached in fnJS are reused inside it.
                    _instance.setListener(if (_listener != null) {
                        createUTSNativeWebViewListener(_listener)
                    } else {
                        null
                    })
                } else if (numberEquals(methodId, 2)) {
                    // Id 2 needs exactly four entries: the instance, a string, an array of JSON
                    // objects and a completion callback. Any other count throws before any cast
                    // runs.
                    if (args.size != 4) {
                        throw UTSError("NativeWebView.syncSessionCookies parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    var tmp1 = args[1] as String
                    var tmp2 = args[2] as UTSArray<UTSJSONObject>
                    var tmp3 = args[3] as UTSCallback
                    var fnJS = tmp3.fnJS
                    // The completion callback gets the same fnJS caching as the listener
                    // callbacks. The wrapper reads args[3] from the call that first created it.
                    if (fnJS == null) {
                        fnJS = fun(){
                            (args[3] as UTSCallback).invoke()
                        }
                        tmp3.fnJS = fnJS
                    }
                    tmp0.syncSessionCookies(tmp1, tmp2, fnJS as () -> Unit)
                } else if (numberEquals(methodId, 3)) {
                    // Ids 3 to 21 follow one pattern: an exact size check, then casts, then a
                    // direct call. For example, loadUrl needs two entries (instance and string),
                    // so a call with three entries throws and reports 2 parameters.
                    if (args.size != 2) {
                        throw UTSError("NativeWebView.loadUrl parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    var tmp1 = args[1] as String
                    tmp0.loadUrl(tmp1)
                } else if (numberEquals(methodId, 4)) {
                    if (args.size != 1) {
                        throw UTSError("NativeWebView.injectBridge parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    // injectBridge takes no arguments beyond the instance, so args must hold
                    // exactly one entry.
                    tmp0.injectBridge()
                } else if (numberEquals(methodId, 5)) {
                    if (args.size != 2) {
                        throw UTSError("NativeWebView.evalJS parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    var tmp1 = args[1] as String
                    tmp0.evalJS(tmp1)
                } else if (numberEquals(methodId, 6)) {
                    if (args.size != 2) {
                        throw UTSError("NativeWebView.setBounces parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    // A value from JS that is not a Boolean fails this cast with a
                    // ClassCastException instead of a UTSError.
                    var tmp1 = args[1] as Boolean
                    tmp0.setBounces(tmp1)
                } else if (numberEquals(methodId, 7)) {
                    if (args.size != 2) {
                        throw UTSError("NativeWebView.setCacheMode parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    var tmp1 = args[1] as String
                    tmp0.setCacheMode(tmp1)
                } else if (numberEquals(methodId, 8)) {
                    if (args.size != 1) {
                        throw UTSError("NativeWebView.back parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    tmp0.back()
                } else if (numberEquals(methodId, 9)) {
                    if (args.size != 1) {
                        throw UTSError("NativeWebView.forward parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    tmp0.forward()
                } else if (numberEquals(methodId, 10)) {
                    // Ids 10 and 11 are the only member calls that return a value to JS. The other
                    // member calls fall through to the Unit return at the end.
                    if (args.size != 1) {
                        throw UTSError("NativeWebView.canGoBack parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    return tmp0.canGoBack()
                } else if (numberEquals(methodId, 11)) {
                    if (args.size != 1) {
                        throw UTSError("NativeWebView.canGoForward parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    return tmp0.canGoForward()
                } else if (numberEquals(methodId, 12)) {
                    if (args.size != 1) {
                        throw UTSError("NativeWebView.stop parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    tmp0.stop()
                } else if (numberEquals(methodId, 13)) {
                    if (args.size != 1) {
                        throw UTSError("NativeWebView.reload parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    tmp0.reload()
                } else if (numberEquals(methodId, 14)) {
                    // Ids 14 to 19 pass their string arguments straight to the matching emit
                    // methods on the instance. Any handling after that happens inside
                    // NativeWebView.
                    if (args.size != 2) {
                        throw UTSError("NativeWebView.emitLoading parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    var tmp1 = args[1] as String
                    tmp0.emitLoading(tmp1)
                } else if (numberEquals(methodId, 15)) {
                    if (args.size != 2) {
                        throw UTSError("NativeWebView.emitLoad parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    var tmp1 = args[1] as String
                    tmp0.emitLoad(tmp1)
                } else if (numberEquals(methodId, 16)) {
                    if (args.size != 3) {
                        // emitError is the only emit call that takes two strings, so it needs
                        // three entries in total.
                        throw UTSError("NativeWebView.emitError parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    var tmp1 = args[1] as String
                    var tmp2 = args[2] as String
                    tmp0.emitError(tmp1, tmp2)
                } else if (numberEquals(methodId, 17)) {
                    if (args.size != 2) {
                        throw UTSError("NativeWebView.emitProgress parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    // The progress value must arrive as a Double, and toInt truncates it toward
                    // zero. For example, 42.9 becomes 42, and -0.5 becomes 0.
                    var tmp1 = args[1] as Double
                    tmp0.emitProgress(tmp1.toInt())
                } else if (numberEquals(methodId, 18)) {
                    if (args.size != 2) {
                        throw UTSError("NativeWebView.emitMessageOnMain parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    var tmp1 = args[1] as String
                    tmp0.emitMessageOnMain(tmp1)
                } else if (numberEquals(methodId, 19)) {
                    if (args.size != 2) {
                        throw UTSError("NativeWebView.emitMessage parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    var tmp1 = args[1] as String
                    tmp0.emitMessage(tmp1)
                } else if (numberEquals(methodId, 20)) {
                    if (args.size != 1) {
                        // emitNavState takes no payload, so only the instance is expected.
                        throw UTSError("NativeWebView.emitNavState parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    tmp0.emitNavState()
                } else if (numberEquals(methodId, 21)) {
                    if (args.size != 1) {
                        throw UTSError("NativeWebView.destroy parameters length error, got ${args.size - 1} parameters")
                    }
                    var tmp0 = args[0] as NativeWebView
                    // destroy is forwarded like any other member call. The bridge keeps no record
                    // here of instances that have been destroyed.
                    tmp0.destroy()
                } else if (numberEquals(methodId, 22)) {
                    // Id 22 is a module-level function with no instance. Its single argument is
                    // the callback, so the reported count is args.size - 1, which is 0 for a valid
                    // call.
                    if (args.size != 1) {
                        throw UTSError("clearWebViewCache parameters length error, got ${args.size - 1} parameters")
                    }
                    // args[0] is used as a two-argument (result, error) callback. On success it
                    // receives (result, null), and on failure it receives (null, error).
                    clearWebViewCache().then(fun(result: Any?) {
                        (args[0] as (res: Any?, err: Any?) -> Unit)(result, null)
                    }).`catch`(fun(error: Any?){
                        (args[0] as (res: Any?, err: Any?) -> Unit)(null, error)
                    })
                    // Returns null at once, and the outcome reaches JS only later through the
                    // callback.
                    return null
                } else {
                    // Any id without a branch throws, and the id is formatted in base 10 in the
                    // message.
                    throw UTSError("methodId ${methodId.toString(10)} not found in module aimcbd-native-webview")
                }
                // Branches that do not return on their own end here and hand Unit back to the
                // bridge.
                return Unit
            })
        }
    }
}
