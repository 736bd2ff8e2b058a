/*
 * Routes numbered calls from the UTS bridge to the top-level functions of the xtf-umeng module.
 * One handler is registered with UTSBridge under the name "xtf-umeng", and it receives a numeric
 * method id plus an untyped argument array. The ids are checked in order from 0 to 37, and the
 * first match checks the argument count, casts each argument to its expected type and returns
 * whatever the target function returns. An id outside 0 to 37 ends in a UTSError, and so does a
 * wrong argument count; id 36 also wraps a JS callback into a Kotlin function and caches that
 * wrapper on the callback object.
 */
package uts.sdk.modules.xtfUmeng

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Holds no instance state; registration lives in the companion object, so it is called on the
 * class itself and never needs an instance.
 */
open class UniUTSMethodRegister {
	companion object {
		/**
		 * Until this runs, the bridge has no handler under "xtf-umeng", so it must be called
		 * before any script calls into the module; each call registers the same dispatcher again
		 * under that name.
		 */
		fun registerUTSMethod() {
			// The anonymous function's return value is what the bridge hands back to the caller,
			// so each branch returns its target's result directly, and a void target gives Unit.
			UTSBridge.registerUTSMethod("xtf-umeng", fun(methodId: Number, args: Array<Any?>): Any? {
				// methodId arrives as a generic Number, so each id is tested with numberEquals in
				// turn; for id 37 all 37 earlier tests fail before the last one matches.
				if (numberEquals(methodId, 0)) {
					// Every branch checks the exact argument count before any cast, so a short
					// array fails with a message that names the function and the count received,
					// such as "got 1 parameters", rather than failing with an index error.
					if (args.size != 2) {
						throw UTSError("UMpreInit parameters length error, got " + args.size + " parameters");
					}
					// The `as` casts throw if an argument is null or of another type, so a call
					// with a Number where a String is expected fails here, before the target runs.
					return UMpreInit(args[0] as String, args[1] as String);
				}
				if (numberEquals(methodId, 1)) {
					if (args.size != 2) {
						throw UTSError("initUM parameters length error, got " + args.size + " parameters");
					}
					return initUM(args[0] as String, args[1] as String);
				}
				if (numberEquals(methodId, 2)) {
					if (args.size != 1) {
						throw UTSError("UMsetDebugLogEnabled parameters length error, got " + args.size + " parameters");
					}
					return UMsetDebugLogEnabled(args[0] as Boolean);
				}
				if (numberEquals(methodId, 3)) {
					if (args.size != 1) {
						throw UTSError("UMsetProcessEvent parameters length error, got " + args.size + " parameters");
					}
					return UMsetProcessEvent(args[0] as Boolean);
				}
				if (numberEquals(methodId, 4)) {
					if (args.size != 0) {
						throw UTSError("UMsetPageCollectionModeAuto parameters length error, got " + args.size + " parameters");
					}
					// Zero-argument ids still reject an array that is not empty, so even one extra
					// argument causes the error.
					return UMsetPageCollectionModeAuto();
				}
				if (numberEquals(methodId, 5)) {
					if (args.size != 0) {
						throw UTSError("UMsetPageCollectionModeManual parameters length error, got " + args.size + " parameters");
					}
					return UMsetPageCollectionModeManual();
				}
				if (numberEquals(methodId, 6)) {
					if (args.size != 9) {
						throw UTSError("initUMAPM parameters length error, got " + args.size + " parameters");
					}
					// The nine arguments are taken in order: two Strings, six Booleans at indexes
					// 2 to 7, then a Number at index 8; the order here must match what the calling
					// side sends.
					return initUMAPM(args[0] as String, args[1] as String, args[2] as Boolean, args[3] as Boolean, args[4] as Boolean, args[5] as Boolean, args[6] as Boolean, args[7] as Boolean, args[8] as Number);
				}
				if (numberEquals(methodId, 7)) {
					if (args.size != 1) {
						throw UTSError("UMAPMSetDebug parameters length error, got " + args.size + " parameters");
					}
					return UMAPMSetDebug(args[0] as Boolean);
				}
				if (numberEquals(methodId, 8)) {
					if (args.size != 1) {
						throw UTSError("UMAPMEnableANRLog parameters length error, got " + args.size + " parameters");
					}
					return UMAPMEnableANRLog(args[0] as Boolean);
				}
				if (numberEquals(methodId, 9)) {
					if (args.size != 1) {
						throw UTSError("UMAPMEnableNativeLog parameters length error, got " + args.size + " parameters");
					}
					return UMAPMEnableNativeLog(args[0] as Boolean);
				}
				if (numberEquals(methodId, 10)) {
					if (args.size != 1) {
						throw UTSError("UMAPMEnableMemoryMonitor parameters length error, got " + args.size + " parameters");
					}
					return UMAPMEnableMemoryMonitor(args[0] as Boolean);
				}
				if (numberEquals(methodId, 11)) {
					if (args.size != 1) {
						throw UTSError("UMAPMEnableKillProcessAfterCrash parameters length error, got " + args.size + " parameters");
					}
					return UMAPMEnableKillProcessAfterCrash(args[0] as Boolean);
				}
				if (numberEquals(methodId, 12)) {
					if (args.size != 1) {
						throw UTSError("UMAPMSetPaTimeoutTime parameters length error, got " + args.size + " parameters");
					}
					// The Number is passed on as it is, with no range check or unit conversion at
					// this layer.
					return UMAPMSetPaTimeoutTime(args[0] as Number);
				}
				if (numberEquals(methodId, 13)) {
					if (args.size != 2) {
						throw UTSError("UMAPMAddCustomInfo parameters length error, got " + args.size + " parameters");
					}
					return UMAPMAddCustomInfo(args[0] as String, args[1] as String);
				}
				if (numberEquals(methodId, 14)) {
					if (args.size != 2) {
						throw UTSError("UMAPMGenerateCustomLog parameters length error, got " + args.size + " parameters");
					}
					return UMAPMGenerateCustomLog(args[0] as String, args[1] as String);
				}
				if (numberEquals(methodId, 15)) {
					if (args.size != 0) {
						throw UTSError("UMAPMTriggerNativeCrash parameters length error, got " + args.size + " parameters");
					}
					return UMAPMTriggerNativeCrash();
				}
				if (numberEquals(methodId, 16)) {
					if (args.size != 1) {
						throw UTSError("UMAPMTriggerNativeCrashWithDelay parameters length error, got " + args.size + " parameters");
					}
					return UMAPMTriggerNativeCrashWithDelay(args[0] as Number);
				}
				if (numberEquals(methodId, 17)) {
					if (args.size != 0) {
						throw UTSError("UMAPMTriggerANR parameters length error, got " + args.size + " parameters");
					}
					return UMAPMTriggerANR();
				}
				if (numberEquals(methodId, 18)) {
					if (args.size != 1) {
						throw UTSError("UMAPMTriggerANRWithBlockMillis parameters length error, got " + args.size + " parameters");
					}
					return UMAPMTriggerANRWithBlockMillis(args[0] as Number);
				}
				if (numberEquals(methodId, 19)) {
					if (args.size != 0) {
						throw UTSError("UMonKillProcess parameters length error, got " + args.size + " parameters");
					}
					return UMonKillProcess();
				}
				if (numberEquals(methodId, 20)) {
					if (args.size != 1) {
						throw UTSError("UMonProfileSignIn parameters length error, got " + args.size + " parameters");
					}
					return UMonProfileSignIn(args[0] as String);
				}
				if (numberEquals(methodId, 21)) {
					if (args.size != 2) {
						throw UTSError("UMonProfileSignIns parameters length error, got " + args.size + " parameters");
					}
					return UMonProfileSignIns(args[0] as String, args[1] as String);
				}
				if (numberEquals(methodId, 22)) {
					if (args.size != 2) {
						throw UTSError("UMonProfileSignInWithProvider parameters length error, got " + args.size + " parameters");
					}
					return UMonProfileSignInWithProvider(args[0] as String, args[1] as String);
				}
				if (numberEquals(methodId, 23)) {
					if (args.size != 0) {
						throw UTSError("UMonProfileSignOff parameters length error, got " + args.size + " parameters");
					}
					return UMonProfileSignOff();
				}
				if (numberEquals(methodId, 24)) {
					if (args.size != 1) {
						throw UTSError("UMuserProfileMobile parameters length error, got " + args.size + " parameters");
					}
					return UMuserProfileMobile(args[0] as String);
				}
				if (numberEquals(methodId, 25)) {
					if (args.size != 1) {
						throw UTSError("UMuserProfileEMail parameters length error, got " + args.size + " parameters");
					}
					return UMuserProfileEMail(args[0] as String);
				}
				if (numberEquals(methodId, 26)) {
					if (args.size != 2) {
						throw UTSError("UMuserProfile parameters length error, got " + args.size + " parameters");
					}
					return UMuserProfile(args[0] as String, args[1] as String);
				}
				if (numberEquals(methodId, 27)) {
					if (args.size != 1) {
						throw UTSError("UMonPageStart parameters length error, got " + args.size + " parameters");
					}
					return UMonPageStart(args[0] as String);
				}
				if (numberEquals(methodId, 28)) {
					if (args.size != 1) {
						throw UTSError("UMonPageEnd parameters length error, got " + args.size + " parameters");
					}
					return UMonPageEnd(args[0] as String);
				}
				if (numberEquals(methodId, 29)) {
					if (args.size != 1) {
						throw UTSError("UMonEvent parameters length error, got " + args.size + " parameters");
					}
					return UMonEvent(args[0] as String);
				}
				if (numberEquals(methodId, 30)) {
					if (args.size != 3) {
						throw UTSError("UMonEventObject parameters length error, got " + args.size + " parameters");
					}
					// Only the outer UTSArray type is checked at runtime; the String element type
					// is erased, so a wrongly typed element shows up only when the target reads
					// it.
					return UMonEventObject(args[0] as String, args[1] as UTSArray<String>, args[2] as UTSArray<String>);
				}
				if (numberEquals(methodId, 31)) {
					if (args.size != 1) {
						throw UTSError("UMsubmitPolicyGrantResult parameters length error, got " + args.size + " parameters");
					}
					return UMsubmitPolicyGrantResult(args[0] as Boolean);
				}
				if (numberEquals(methodId, 32)) {
					if (args.size != 1) {
						throw UTSError("UMenableImsiCollection parameters length error, got " + args.size + " parameters");
					}
					return UMenableImsiCollection(args[0] as Boolean);
				}
				if (numberEquals(methodId, 33)) {
					if (args.size != 1) {
						throw UTSError("UMenableIccidCollection parameters length error, got " + args.size + " parameters");
					}
					return UMenableIccidCollection(args[0] as Boolean);
				}
				if (numberEquals(methodId, 34)) {
					if (args.size != 1) {
						throw UTSError("UMenableImeiCollection parameters length error, got " + args.size + " parameters");
					}
					return UMenableImeiCollection(args[0] as Boolean);
				}
				if (numberEquals(methodId, 35)) {
					if (args.size != 1) {
						throw UTSError("UMenableWiFiMacCollection parameters length error, got " + args.size + " parameters");
					}
					return UMenableWiFiMacCollection(args[0] as Boolean);
				}
				if (numberEquals(methodId, 36)) {
					if (args.size != 1) {
						throw UTSError("onUMgetOaid parameters length error, got " + args.size + " parameters");
					}
					// Reuse the native wrapper cached on the JS callback, creating it on first use
					var fnJS = (args[0] as UTSCallback).fnJS;
					// A null field means this callback object has not passed through here before,
					// so a wrapper is built once and stored, and later calls with the same
					// callback reuse that stored function.
					if (fnJS == null) {
						// The wrapper casts args[0] again on each call and forwards the single
						// String to the callback's invoke, which sends it back across the bridge.
						fnJS = fun(arg0: String) {
							(args[0] as UTSCallback).invoke(arg0);
						};
						(args[0] as UTSCallback).fnJS = fnJS;
					}
					return onUMgetOaid(fnJS as (arg0: String) -> Unit);
				}
				if (numberEquals(methodId, 37)) {
					if (args.size != 0) {
						throw UTSError("getUMIDString parameters length error, got " + args.size + " parameters");
					}
					return getUMIDString();
				}
				// Reached only when no id from 0 to 37 matched; the message gives the id in base
				// 10 along with the module name.
				throw UTSError("methodId " + methodId.toString(10) + " not found in module xtf-umeng");
			});
		}
	}
}
