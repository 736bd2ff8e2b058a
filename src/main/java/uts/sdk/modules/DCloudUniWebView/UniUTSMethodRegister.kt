/*
 * Routes calls from the script side for the module "_uni-web-view" to Kotlin web-view objects
 * through one handler keyed by a numeric method id. Ids 0 to 12 reach UniWebViewElement, 13 to 32
 * reach NativeWebView, 33 and 34 create contexts, and 35 to 41 reach WebViewContext. Before a
 * loadData call is forwarded, one of the two helper builders turns its untyped UTSJSONObject
 * argument into a typed options object. The handler exists only after registerUTSMethod has run,
 * so bridge calls made before that have nothing here to reach.
 */
package uts.sdk.modules.DCloudUniWebView

import io.dcloud.uniapp.extapi.ComponentPublicInstance
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Holds only a companion object, so the builders and the registration are called on the class and
 * need no instance.
 */
class UniUTSMethodRegister {
    companion object {
        /**
         * Reads the keys "data", "baseURL", "mimeType" and "encoding" and passes them by position;
         * only "data" is cast to non-null String, so a missing or non-string "data" makes the cast
         * throw, while the other three may be absent and arrive as null. Only method id 41 uses
         * this builder.
         */
        fun createUTSUniWebViewContextLoadDataOptions (options: UTSJSONObject): UniWebViewContextLoadDataOptions {
            return UniWebViewContextLoadDataOptions(options["data"] as String, options["baseURL"] as String?, options["mimeType"] as String?, options["encoding"] as String?);
        }
        /**
         * Same key mapping as the context builder, but it produces the element options type;
         * method ids 11 and 30 both use it, so the NativeWebView loadData path also receives
         * UniWebViewElement options.
         */
        fun createUTSUniWebViewElementLoadDataOptions (options: UTSJSONObject): UniWebViewElementLoadDataOptions {
            return UniWebViewElementLoadDataOptions(options["data"] as String, options["baseURL"] as String?, options["mimeType"] as String?, options["encoding"] as String?);
        }
        /**
         * Installs the dispatcher under the module name "_uni-web-view"; the lambda runs once per
         * bridge call and returns either a value or Unit.
         */
        fun registerUTSMethod () {
            // Dispatches bridge calls by method id; for instance methods params[0] is the receiver.
            UTSBridge.registerUTSMethod("_uni-web-view", fun(methodId: Number, params: Array<Any?>): Any? {
                // numberEquals compares by numeric value, so an id that arrives as a boxed Int or
                // as a Double with the same value selects the same branch.
                if (numberEquals(methodId, 0)) {
                    // Property getters and setters (ids 0 to 3, 13 and 14) skip the length checks
                    // that the methods have, so a call without a receiver fails on the array index
                    // instead of raising a UTSError.
                    return (params[0] as UniWebViewElement).tagName;
                } else if (numberEquals(methodId, 1)) {
                    (params[0] as UniWebViewElement).tagName = params[1] as String;
                    // Setters return true instead of falling through to Unit, which gives the
                    // caller a value to confirm that the assignment ran.
                    return true;
                } else if (numberEquals(methodId, 2)) {
                    return (params[0] as UniWebViewElement).nodeName;
                } else if (numberEquals(methodId, 3)) {
                    (params[0] as UniWebViewElement).nodeName = params[1] as String;
                    return true;
                } else if (numberEquals(methodId, 4)) {
                    // An optional argument: a size of 1 means only the receiver came, and null is
                    // passed on; a size of 2 forwards the given value, which may itself be null.
                    if (params.size == 1) {
                        (params[0] as UniWebViewElement).setNativeWebView(null);
                    } else if (params.size == 2) {
                        (params[0] as UniWebViewElement).setNativeWebView(params[1] as NativeWebView?);
                    } else {
                        // The count subtracts 1 to leave out the receiver, so a call with params
                        // of size 3 reports "got 2 parameters".
                        throw UTSError("UniWebViewElement.setNativeWebView parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                } else if (numberEquals(methodId, 5)) {
                    if (params.size != 1) {
                        // Methods without arguments accept exactly the receiver; any extra
                        // argument is rejected rather than ignored.
                        throw UTSError("UniWebViewElement.back parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as UniWebViewElement).back();
                } else if (numberEquals(methodId, 6)) {
                    if (params.size != 1) {
                        throw UTSError("UniWebViewElement.forward parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as UniWebViewElement).forward();
                } else if (numberEquals(methodId, 7)) {
                    if (params.size != 1) {
                        throw UTSError("UniWebViewElement.reload parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as UniWebViewElement).reload();
                } else if (numberEquals(methodId, 8)) {
                    if (params.size != 1) {
                        throw UTSError("UniWebViewElement.stop parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as UniWebViewElement).stop();
                } else if (numberEquals(methodId, 9)) {
                    // evalJS needs the receiver plus the script string; nothing it returns is
                    // passed back, so the caller gets Unit from the final return.
                    if (params.size != 2) {
                        throw UTSError("UniWebViewElement.evalJS parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as UniWebViewElement).evalJS(params[1] as String);
                } else if (numberEquals(methodId, 10)) {
                    if (params.size != 1) {
                        throw UTSError("UniWebViewElement.getContentHeight parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    // Unlike the void methods, this returns the element's value straight to the
                    // bridge.
                    return (params[0] as UniWebViewElement).getContentHeight();
                } else if (numberEquals(methodId, 11)) {
                    // loadData needs the receiver plus one options object, which the element
                    // builder converts before the call.
                    if (params.size != 2) {
                        throw UTSError("UniWebViewElement.loadData parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as UniWebViewElement).loadData(createUTSUniWebViewElementLoadDataOptions(params[1] as UTSJSONObject));
                } else if (numberEquals(methodId, 12)) {
                    // A static call has no receiver, so params must be empty and the message
                    // reports the full size with nothing subtracted.
                    if (params.size != 0) {
                        throw UTSError("UniWebViewElement.enableWholeDraw parameters length error, got " + (params.size).toString() + " parameters");
                    }
                    // Called on the class itself, so it does not depend on any element instance.
                    UniWebViewElement.enableWholeDraw();
                } else if (numberEquals(methodId, 13)) {
                    // Reads webViewImpl without any length check, like the other property
                    // accessors.
                    return (params[0] as NativeWebView).webViewImpl;
                } else if (numberEquals(methodId, 14)) {
                    (params[0] as NativeWebView).webViewImpl = params[1] as NativeWebViewImpl?;
                    return true;
                } else if (numberEquals(methodId, 15)) {
                    // For the constructor, params[0] is the argument and not a receiver, so
                    // exactly one value is required and the full size is reported.
                    if (params.size != 1) {
                        throw UTSError("NativeWebView.constructor parameters length error, got " + (params.size).toString() + " parameters");
                    }
                    // The new NativeWebView goes through UTSBridge.registerJavaScriptClassInstance
                    // and is not returned as the bare object.
                    return UTSBridge.registerJavaScriptClassInstance(NativeWebView(params[0] as UniNativeViewElement));
                } else if (numberEquals(methodId, 16)) {
                    // setSrc follows the same optional-argument rule as setNativeWebView: a
                    // missing value becomes null.
                    if (params.size == 1) {
                        (params[0] as NativeWebView).setSrc(null);
                    } else if (params.size == 2) {
                        (params[0] as NativeWebView).setSrc(params[1] as String?);
                    } else {
                        throw UTSError("NativeWebView.setSrc parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                } else if (numberEquals(methodId, 17)) {
                    // params[1] is cast to non-null Any, so a null styles value makes the cast
                    // throw, although the length check passes.
                    if (params.size != 2) {
                        throw UTSError("NativeWebView.setWebViewStyles parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as NativeWebView).setWebViewStyles(params[1] as Any);
                } else if (numberEquals(methodId, 18)) {
                    // Boolean setters cast params[1] to non-null Boolean, so a null or non-boolean
                    // value throws at the cast, after the length check has passed.
                    if (params.size != 2) {
                        throw UTSError("NativeWebView.setHorizontalScrollBarAccess parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as NativeWebView).setHorizontalScrollBarAccess(params[1] as Boolean);
                } else if (numberEquals(methodId, 19)) {
                    if (params.size != 2) {
                        throw UTSError("NativeWebView.setVerticalScrollBarAccess parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as NativeWebView).setVerticalScrollBarAccess(params[1] as Boolean);
                } else if (numberEquals(methodId, 20)) {
                    if (params.size != 2) {
                        throw UTSError("NativeWebView.setBounces parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as NativeWebView).setBounces(params[1] as Boolean);
                } else if (numberEquals(methodId, 21)) {
                    if (params.size != 2) {
                        // Nested scroll and associative container values are cast to non-null
                        // String, unlike the nullable src.
                        throw UTSError("NativeWebView.setNestedScroll parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as NativeWebView).setNestedScroll(params[1] as String);
                } else if (numberEquals(methodId, 22)) {
                    if (params.size != 2) {
                        throw UTSError("NativeWebView.setAssociativeContainer parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as NativeWebView).setAssociativeContainer(params[1] as String);
                } else if (numberEquals(methodId, 23)) {
                    if (params.size != 2) {
                        throw UTSError("NativeWebView.setDarkMode parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as NativeWebView).setDarkMode(params[1] as Boolean);
                } else if (numberEquals(methodId, 24)) {
                    if (params.size != 2) {
                        throw UTSError("NativeWebView.setDisableUserSelectMenu parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as NativeWebView).setDisableUserSelectMenu(params[1] as Boolean);
                } else if (numberEquals(methodId, 25)) {
                    if (params.size != 1) {
                        throw UTSError("NativeWebView.back parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as NativeWebView).back();
                } else if (numberEquals(methodId, 26)) {
                    if (params.size != 1) {
                        throw UTSError("NativeWebView.forward parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as NativeWebView).forward();
                } else if (numberEquals(methodId, 27)) {
                    if (params.size != 1) {
                        throw UTSError("NativeWebView.reload parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as NativeWebView).reload();
                } else if (numberEquals(methodId, 28)) {
                    if (params.size != 1) {
                        throw UTSError("NativeWebView.stop parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as NativeWebView).stop();
                } else if (numberEquals(methodId, 29)) {
                    if (params.size != 2) {
                        throw UTSError("NativeWebView.evalJS parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as NativeWebView).evalJS(params[1] as String);
                } else if (numberEquals(methodId, 30)) {
                    // This loadData branch uses the same element options builder as id 11, not the
                    // context builder.
                    if (params.size != 2) {
                        throw UTSError("NativeWebView.loadData parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as NativeWebView).loadData(createUTSUniWebViewElementLoadDataOptions(params[1] as UTSJSONObject));
                } else if (numberEquals(methodId, 31)) {
                    if (params.size != 1) {
                        throw UTSError("NativeWebView.getContentHeight parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    // This branch reads the contentHeight property, whereas the element branch (id
                    // 10) calls getContentHeight().
                    return (params[0] as NativeWebView).contentHeight;
                } else if (numberEquals(methodId, 32)) {
                    // destroy takes only the receiver; the dispatcher keeps no reference to it, so
                    // later calls with that object still reach it.
                    if (params.size != 1) {
                        throw UTSError("NativeWebView.destroy parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as NativeWebView).destroy();
                } else if (numberEquals(methodId, 33)) {
                    // A free function with no receiver: params[0] is the id string and params[1]
                    // is an optional component instance, passed on as null when absent; the result
                    // is registered as a class instance before it is returned.
                    if (params.size == 1) {
                        return UTSBridge.registerJavaScriptClassInstance(createWebViewContext(params[0] as String, null));
                    } else if (params.size == 2) {
                        return UTSBridge.registerJavaScriptClassInstance(createWebViewContext(params[0] as String, params[1] as ComponentPublicInstance?));
                    } else {
                        throw UTSError("createWebViewContext parameters length error, got " + (params.size).toString() + " parameters");
                    }
                } else if (numberEquals(methodId, 34)) {
                    if (params.size == 1) {
                        // The lowercase-v variant has the same argument rules but returns the
                        // result of createWebviewContext directly, without
                        // registerJavaScriptClassInstance.
                        return createWebviewContext(params[0] as String, null);
                    } else if (params.size == 2) {
                        return createWebviewContext(params[0] as String, params[1] as ComponentPublicInstance?);
                    } else {
                        throw UTSError("createWebviewContext parameters length error, got " + (params.size).toString() + " parameters");
                    }
                } else if (numberEquals(methodId, 35)) {
                    // Ids 35 to 41 mirror the element methods for WebViewContext and count the
                    // receiver the same way when they report an error.
                    if (params.size != 1) {
                        throw UTSError("WebViewContext.forward parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as WebViewContext).forward();
                } else if (numberEquals(methodId, 36)) {
                    if (params.size != 1) {
                        throw UTSError("WebViewContext.back parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as WebViewContext).back();
                } else if (numberEquals(methodId, 37)) {
                    if (params.size != 1) {
                        throw UTSError("WebViewContext.reload parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as WebViewContext).reload();
                } else if (numberEquals(methodId, 38)) {
                    if (params.size != 1) {
                        throw UTSError("WebViewContext.stop parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as WebViewContext).stop();
                } else if (numberEquals(methodId, 39)) {
                    if (params.size != 2) {
                        throw UTSError("WebViewContext.evalJS parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as WebViewContext).evalJS(params[1] as String);
                } else if (numberEquals(methodId, 40)) {
                    if (params.size != 1) {
                        throw UTSError("WebViewContext.getContentHeight parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    return (params[0] as WebViewContext).getContentHeight();
                } else if (numberEquals(methodId, 41)) {
                    // Only this loadData path uses the context builder, so the object that reaches
                    // WebViewContext.loadData is the UniWebViewContextLoadDataOptions type.
                    if (params.size != 2) {
                        throw UTSError("WebViewContext.loadData parameters length error, got " + (params.size - 1).toString() + " parameters");
                    }
                    (params[0] as WebViewContext).loadData(createUTSUniWebViewContextLoadDataOptions(params[1] as UTSJSONObject));
                } else {
                    // Any id outside 0 to 41 ends here; toString(10) writes the id in base 10 in
                    // the message, so a value of 42 reports "methodId 42".
                    throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-web-view");
                }
                // Void methods reach this point after their side effect and return Unit; branches
                // that produce a value or throw never get here.
                return Unit
            })
        }
    }
}
