/*
 * Registers one bridge method under "_uni-arrayBufferToBase64": the handler accepts only methodId
 * 0 with exactly one argument and forwards it to arrayBufferToBase64, throwing UTSError for any
 * other id or argument count.
 */
package uts.sdk.modules.DCloudUniArrayBufferToBase64

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("_uni-arrayBufferToBase64", fun(methodId: Number, parameters: Array<Any?>): Any? {
                when {
                    numberEquals(methodId, 0) -> {
                        parameters.size.let {
                            if (it != 1) {
                                throw UTSError("arrayBufferToBase64 parameters length error, got " + it + " parameters");
                            }
                        }
                        // The argument is cast to ArrayBuffer, so a value of another type fails
                        // with a cast exception here rather than a UTSError.
                        return arrayBufferToBase64(parameters[0] as ArrayBuffer);
                    }
                    else -> throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-arrayBufferToBase64");
                }
            });
        }
    }
}
