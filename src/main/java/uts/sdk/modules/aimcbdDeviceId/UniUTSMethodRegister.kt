/*
 * Registers a bridge handler for the "aimcbd-device-id" module that routes method id 0 to
 * readStableDeviceId when given exactly one string argument. Any other argument count or method id
 * throws UTSError.
 */
package uts.sdk.modules.aimcbdDeviceId

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
	companion object {
		fun registerUTSMethod() {
			UTSBridge.registerUTSMethod("aimcbd-device-id", fun(
				methodId: Number,
				args: Array<Any?>
			): Any? {
				return when {
					numberEquals(methodId, 0) -> {
						when (args.size) {
							1 -> return readStableDeviceId(
								args[0] as String,
							)
							else -> throw UTSError("readStableDeviceId parameters length error, got " + args.size + " parameters")
						}
					}
					else -> throw UTSError("methodId " + methodId.toString(10) + " not found in module aimcbd-device-id")
				}
			})
		}
	}
}
