/*
 * Registers one bridge handler for the module "_uni-base64ToArrayBuffer" that dispatches on a
 * numeric method id. Only id 0 is served; any other id throws a UTSError naming the id in base 10.
 */
package uts.sdk.modules.DCloudUniBase64ToArrayBuffer

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod(
                "_uni-base64ToArrayBuffer",
                fun(methodId: Number, args: Array<Any?>): Any {
                    if (numberEquals(methodId, 0)) {
                        if (args.size != 1) {
                            throw UTSError("base64ToArrayBuffer parameters length error, got ${args.size} parameters")
                        }
                        // A non-String argument fails this cast with a ClassCastException rather
                        // than a UTSError.
                        return base64ToArrayBuffer(args[0] as String)
                    }
                    throw UTSError("methodId ${methodId.toString(10)} not found in module _uni-base64ToArrayBuffer")
                }
            )
        }
    }
}
