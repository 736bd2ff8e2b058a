/*
 * Registers the module with the UTS bridge under aimcbd-open-url and dispatches calls by numeric
 * method id to the three functions in IndexKt. It checks the argument count for each id and throws
 * UTSError for a wrong count or an unknown id.
 */
package uts.sdk.modules.aimcbdOpenUrl

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
	companion object {
		fun registerUTSMethod() {
			UTSBridge.registerUTSMethod("aimcbd-open-url", ::invoke)
		}
		private fun invoke(methodId: Number, args: Array<Any?>): Any? {
			return when {
				 numberEquals(methodId, 0) -> { // "openExternalUrl"
					if (args.size != 1) {
						throw UTSError("openExternalUrl parameters length error, got " + args.size + " parameters")
					}
					return openExternalUrl(args[0] as String)
				 }
				 // Expects a callback in args[0], then corpId and url. The promise's result goes
				 // to the callback's first argument and a rejection to its second, and the call
				 // itself returns null at once.
				 numberEquals(methodId, 1) -> { // "openWeixinCustomerService"
					if (args.size != 3) {
						throw UTSError("openWeixinCustomerService parameters length error, got " + (args.size - 1) + " parameters")
					}
					var corpId = args[1] as String
					var url = args[2] as String
					openWeixinCustomerService(corpId, url).then(fun(res: Any?){ (args[0] as (res: Any?, err: Any?) -> Unit)(res, null) }).catch(fun(res: Any?){ (args[0] as (res: Any?, err: Any?) -> Unit)(null, res) })
					return null
				 }
				 numberEquals(methodId, 2) -> { // "isPayAppInstalled"
					if (args.size != 1) {
						throw UTSError("isPayAppInstalled parameters length error, got " + args.size + " parameters")
					}
					return isPayAppInstalled(args[0] as String)
				 }
				else -> throw UTSError("methodId " + methodId.toString(10) + " not found in module aimcbd-open-url")
			}
		}
	}
}
