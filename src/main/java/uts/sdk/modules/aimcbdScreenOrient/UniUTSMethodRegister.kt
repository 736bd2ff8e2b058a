/*
 * Registers one dispatcher for the aimcbd-screen-orient module with UTSBridge, which maps the
 * numeric method ids 0 to 25 onto the module's top-level functions. Each branch first checks the
 * argument count and throws UTSError naming the function and the count it received. It then casts
 * the arguments to the expected types and returns the function's result unchanged. Callers choose
 * a function only by its id, so changing a branch's number changes which function that id runs. An
 * id with no branch throws UTSError.
 */
package uts.sdk.modules.aimcbdScreenOrient

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
	constructor(){
	}
	companion object {
		/**
		 * Until this runs, no id can reach these functions through the bridge under this module
		 * name.
		 */
		fun registerUTSMethod() {
			UTSBridge.registerUTSMethod("aimcbd-screen-orient", fun(methodId: Number, args: Array<Any?>): Any? {
				if (numberEquals(methodId, 0)) {
					// A wrong count is caught before any cast. For example, id 0 called with two
					// arguments throws "lockScreenOrientation parameters length error, got 2
					// parameters".
					if (args.size != 1) {
						throw UTSError("lockScreenOrientation parameters length error, got ${args.size} parameters")
					}
					// The cast throws if the argument is null or not a String, and that error is
					// not a UTSError.
					return lockScreenOrientation(args[0] as String)
				}
				if (numberEquals(methodId, 1)) {
					if (args.size != 1) {
						throw UTSError("setAppFullscreen parameters length error, got ${args.size} parameters")
					}
					// The same cast rule applies: a non-Boolean argument passes the count check
					// and then fails at the cast.
					return setAppFullscreen(args[0] as Boolean)
				}
				if (numberEquals(methodId, 2)) {
					// Ids that take no arguments reject extra arguments instead of ignoring them.
					if (args.size != 0) {
						throw UTSError("ensureImmersiveStatusBar parameters length error, got ${args.size} parameters")
					}
					return ensureImmersiveStatusBar()
				}
				if (numberEquals(methodId, 3)) {
					if (args.size != 0) {
						throw UTSError("readNavigationBarsInsetBottom parameters length error, got ${args.size} parameters")
					}
					return readNavigationBarsInsetBottom()
				}
				if (numberEquals(methodId, 4)) {
					if (args.size != 0) {
						throw UTSError("readImeInsetBottom parameters length error, got ${args.size} parameters")
					}
					return readImeInsetBottom()
				}
				if (numberEquals(methodId, 5)) {
					if (args.size != 0) {
						throw UTSError("forceCollapseNativeTabBar parameters length error, got ${args.size} parameters")
					}
					return forceCollapseNativeTabBar()
				}
				if (numberEquals(methodId, 6)) {
					if (args.size != 0) {
						throw UTSError("installBottomChromeGuard parameters length error, got ${args.size} parameters")
					}
					return installBottomChromeGuard()
				}
				if (numberEquals(methodId, 7)) {
					if (args.size != 1) {
						throw UTSError("disableWebViewOverScroll parameters length error, got ${args.size} parameters")
					}
					return disableWebViewOverScroll(args[0] as String)
				}
				if (numberEquals(methodId, 8)) {
					if (args.size != 1) {
						throw UTSError("hideWebViewProgress parameters length error, got ${args.size} parameters")
					}
					return hideWebViewProgress(args[0] as String)
				}
				if (numberEquals(methodId, 9)) {
					if (args.size != 0) {
						throw UTSError("moveAppToBackground parameters length error, got ${args.size} parameters")
					}
					return moveAppToBackground()
				}
				if (numberEquals(methodId, 10)) {
					if (args.size != 0) {
						throw UTSError("restartApp parameters length error, got ${args.size} parameters")
					}
					return restartApp()
				}
				if (numberEquals(methodId, 11)) {
					if (args.size != 1) {
						throw UTSError("startOrientationKeeper parameters length error, got ${args.size} parameters")
					}
					// Only the count is checked here; the string's content is passed on
					// unvalidated.
					return startOrientationKeeper(args[0] as String)
				}
				if (numberEquals(methodId, 12)) {
					// Id 12 takes two Numbers followed by a UTSCallback, in that order.
					if (args.size != 3) {
						throw UTSError("exitDocLandscapeToPortrait parameters length error, got ${args.size} parameters")
					}
					// Adapts the callback to a Kotlin () -> Unit. If fnJS already holds a
					// function, that one is reused. Otherwise a new lambda that invokes the
					// UTSCallback is created and stored back in fnJS, so repeated calls with the
					// same callback object pass the same function.
					return exitDocLandscapeToPortrait(args[0] as Number, args[1] as Number, ((args[2] as UTSCallback).fnJS ?: fun() {
						(args[2] as UTSCallback).invoke()
					}.also {
						(args[2] as UTSCallback).fnJS = it
					}) as () -> Unit)
				}
				if (numberEquals(methodId, 13)) {
					if (args.size != 0) {
						throw UTSError("finishExitDocLandscape parameters length error, got ${args.size} parameters")
					}
					return finishExitDocLandscape()
				}
				if (numberEquals(methodId, 14)) {
					if (args.size != 0) {
						throw UTSError("cancelExitDocLandscape parameters length error, got ${args.size} parameters")
					}
					return cancelExitDocLandscape()
				}
				// From id 15 on, every id takes no arguments except 24, which takes one String.
				if (numberEquals(methodId, 15)) {
					if (args.size != 0) {
						throw UTSError("isDeviceHeldLandscape parameters length error, got ${args.size} parameters")
					}
					return isDeviceHeldLandscape()
				}
				if (numberEquals(methodId, 16)) {
					if (args.size != 0) {
						throw UTSError("startPinCameraPreviewPortrait parameters length error, got ${args.size} parameters")
					}
					return startPinCameraPreviewPortrait()
				}
				if (numberEquals(methodId, 17)) {
					if (args.size != 0) {
						throw UTSError("stopPinCameraPreviewPortrait parameters length error, got ${args.size} parameters")
					}
					return stopPinCameraPreviewPortrait()
				}
				if (numberEquals(methodId, 18)) {
					if (args.size != 0) {
						throw UTSError("lockScanEnterOrientation parameters length error, got ${args.size} parameters")
					}
					return lockScanEnterOrientation()
				}
				if (numberEquals(methodId, 19)) {
					if (args.size != 0) {
						throw UTSError("startCameraPreviewFollowWindow parameters length error, got ${args.size} parameters")
					}
					return startCameraPreviewFollowWindow()
				}
				if (numberEquals(methodId, 20)) {
					if (args.size != 0) {
						throw UTSError("stopCameraPreviewFollowWindow parameters length error, got ${args.size} parameters")
					}
					return stopCameraPreviewFollowWindow()
				}
				if (numberEquals(methodId, 21)) {
					if (args.size != 0) {
						throw UTSError("pinCurrentOrientation parameters length error, got ${args.size} parameters")
					}
					return pinCurrentOrientation()
				}
				if (numberEquals(methodId, 22)) {
					if (args.size != 0) {
						throw UTSError("isSystemOrientationLocked parameters length error, got ${args.size} parameters")
					}
					return isSystemOrientationLocked()
				}
				if (numberEquals(methodId, 23)) {
					if (args.size != 0) {
						throw UTSError("readCurrentFixedOrientMode parameters length error, got ${args.size} parameters")
					}
					return readCurrentFixedOrientMode()
				}
				if (numberEquals(methodId, 24)) {
					if (args.size != 1) {
						throw UTSError("showRotateCover parameters length error, got ${args.size} parameters")
					}
					return showRotateCover(args[0] as String)
				}
				if (numberEquals(methodId, 25)) {
					if (args.size != 0) {
						throw UTSError("hideRotateCover parameters length error, got ${args.size} parameters")
					}
					return hideRotateCover()
				}
				// Any id outside 0 to 25 ends here, with the id shown in the message through
				// toString(10).
				throw UTSError("methodId ${methodId.toString(10)} not found in module aimcbd-screen-orient")
			})
		}
	}
}
