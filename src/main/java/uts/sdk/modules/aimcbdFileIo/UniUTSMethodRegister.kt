/*
 * Registers one dispatcher for the module "aimcbd-file-io" on the UTS bridge. The dispatcher maps
 * a numeric methodId from 0 to 12 to the top-level function with the matching name and checks for
 * the exact argument count. It then casts each argument to String or Number and returns the
 * function's value, or Unit for the hooks that return nothing. A wrong count or an unknown id
 * throws UTSError, and a wrong argument type fails at the cast, so these errors reach the caller,
 * unlike the errors the wrapped functions catch themselves.
 */
package uts.sdk.modules.aimcbdFileIo

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

class UniUTSMethodRegister {
	companion object {
		fun registerUTSMethod() {
			// Ids are positional, so 3 always means the crop with five arguments, and renumbering
			// a branch would send existing callers to a different function.
			UTSBridge.registerUTSMethod("aimcbd-file-io") { methodId: Number, args: Array<Any?> ->
				var result: Any? = null
				if (numberEquals(methodId, 0)) {
					if (args.size != 1) {
						// The count must match exactly, and the message reports the actual count,
						// so two arguments give "... got 2 parameters".
						throw UTSError("readLocalImageBounds parameters length error, got ${args.size} parameters")
					}
					// A null or non-string argument makes this cast throw before the wrapper's own
					// blank check runs.
					result = readLocalImageBounds((args[0]) as String)
					return@registerUTSMethod result
				}
				if (numberEquals(methodId, 1)) {
					if (args.size != 1) {
						throw UTSError("readLocalFileBase64 parameters length error, got ${args.size} parameters")
					}
					result = readLocalFileBase64((args[0]) as String)
					return@registerUTSMethod result
				}
				if (numberEquals(methodId, 2)) {
					if (args.size != 1) {
						throw UTSError("readLocalImageJpegBase64 parameters length error, got ${args.size} parameters")
					}
					result = readLocalImageJpegBase64((args[0]) as String)
					return@registerUTSMethod result
				}
				if (numberEquals(methodId, 3)) {
					if (args.size != 5) {
						throw UTSError("cropLocalImageJpegBase64 parameters length error, got ${args.size} parameters")
					}
					// Arguments come in left, top, width, height order, and the flooring and the
					// positive-size check happen inside the wrapper.
					result = cropLocalImageJpegBase64((args[0]) as String, (args[1]) as Number, (args[2]) as Number, (args[3]) as Number, (args[4]) as Number)
					return@registerUTSMethod result
				}
				if (numberEquals(methodId, 4)) {
					if (args.size != 3) {
						throw UTSError("materializeLocalJpegFile parameters length error, got ${args.size} parameters")
					}
					result = materializeLocalJpegFile((args[0]) as String, (args[1]) as Number, (args[2]) as Number)
					return@registerUTSMethod result
				}
				if (numberEquals(methodId, 5)) {
					if (args.size != 2) {
						throw UTSError("rotateLocalImageJpegFile90 parameters length error, got ${args.size} parameters")
					}
					result = rotateLocalImageJpegFile90((args[0]) as String, (args[1]) as Number)
					return@registerUTSMethod result
				}
				if (numberEquals(methodId, 6)) {
					if (args.size != 2) {
						throw UTSError("rotateJpegBase64Clockwise90 parameters length error, got ${args.size} parameters")
					}
					result = rotateJpegBase64Clockwise90((args[0]) as String, (args[1]) as Number)
					return@registerUTSMethod result
				}
				if (numberEquals(methodId, 7)) {
					if (args.size != 1) {
						throw UTSError("writeJpegBase64ToTempFile parameters length error, got ${args.size} parameters")
					}
					result = writeJpegBase64ToTempFile((args[0]) as String)
					return@registerUTSMethod result
				}
				if (numberEquals(methodId, 8)) {
					if (args.size != 0) {
						throw UTSError("installXtOcrLeakFix parameters length error, got ${args.size} parameters")
					}
					// The hooks return nothing, so Unit is set explicitly to give the bridge a
					// value.
					installXtOcrLeakFix()
					result = Unit
					return@registerUTSMethod result
				}
				if (numberEquals(methodId, 9)) {
					if (args.size != 0) {
						throw UTSError("clearXtOcrScanActivityLeak parameters length error, got ${args.size} parameters")
					}
					clearXtOcrScanActivityLeak()
					result = Unit
					return@registerUTSMethod result
				}
				if (numberEquals(methodId, 10)) {
					if (args.size != 0) {
						throw UTSError("installUniCameraLeakFix parameters length error, got ${args.size} parameters")
					}
					installUniCameraLeakFix()
					result = Unit
					return@registerUTSMethod result
				}
				if (numberEquals(methodId, 11)) {
					if (args.size != 0) {
						throw UTSError("clearUniCameraLeak parameters length error, got ${args.size} parameters")
					}
					clearUniCameraLeak()
					result = Unit
					return@registerUTSMethod result
				}
				if (numberEquals(methodId, 12)) {
					if (args.size != 0) {
						throw UTSError("noteUniCameraSession parameters length error, got ${args.size} parameters")
					}
					noteUniCameraSession()
					result = Unit
					return@registerUTSMethod result
				}
				// This is reached only when no branch matched, so methodId 13 yields "methodId 13
				// not found in module aimcbd-file-io".
				throw UTSError("methodId ${methodId.toString(10)} not found in module aimcbd-file-io")
			}
		}
	}
}
