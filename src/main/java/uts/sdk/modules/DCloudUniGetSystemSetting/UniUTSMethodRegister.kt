/*
 * Registers the _uni-getSystemSetting module with the UTS bridge. Its dispatcher accepts only
 * method id 0, which must come with no arguments and returns getSystemSetting's result directly,
 * and any other id throws a UTSError that names the id.
 */
package uts.sdk.modules.DCloudUniGetSystemSetting

import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError

open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("_uni-getSystemSetting",fun(methodId: Number, args: Array<Any?> /*Array<Any>*/): Any? {
                when {
                    numberEquals(methodId, 0) -> {
                        // Even a single argument, such as an empty options object, is rejected
                        // with an error rather than ignored.
                        if (args.size != 0) {
                            throw UTSError("getSystemSetting parameters length error, got " + args.size + " parameters")
                        }
                        return getSystemSetting()
                    }
                    else -> throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-getSystemSetting")
                }
            })
        }
        
    }
}
