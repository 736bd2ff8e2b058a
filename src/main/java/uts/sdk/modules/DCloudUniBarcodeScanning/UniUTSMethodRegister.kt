/*
 * Registers the "_uni-barcode-scanning" bridge module with two method ids. Id 0 takes no arguments
 * and registers a new AppHookProxy as a JavaScript class instance. Id 1 calls onCreate on a proxy
 * with an Application. Any other id, or a wrong argument count, throws UTSError.
 */
package uts.sdk.modules.DCloudUniBarcodeScanning

import android.app.Application
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("_uni-barcode-scanning", fun(methodId: Number, parameters: Array<Any?>): Any? {
                when {
                    numberEquals(methodId, 0) -> {
                        parameters.size.let {
                            if (it != 0) {
                                throw UTSError("AppHookProxy.constructor parameters length error, got " + it + " parameters");
                            }
                        }
                        return UTSBridge.registerJavaScriptClassInstance(AppHookProxy());
                    }
                    numberEquals(methodId, 1) -> {
                        parameters.size.let {
                            if (it != 2) {
                                // For id 1, the first parameter is the instance itself, so the
                                // message reports the count minus one; for example, three
                                // parameters yield "got 2 parameters".
                                throw UTSError("AppHookProxy.onCreate parameters length error, got " + (it - 1) + " parameters");
                            }
                        }
                        // onCreate returns Unit, so that is what the bridge gets back as the
                        // result.
                        return (parameters[0] as AppHookProxy).onCreate(parameters[1] as Application);
                    }
                    else -> throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-barcode-scanning");
                }
            });
        }
    }
}
