/*
 * Connects JavaScript calls in the action sheet module to Kotlin code. registerUTSMethod registers
 * one handler under "_uni-actionSheet", which maps numeric method ids to several kinds of call:
 * field reads and writes on success and fail result objects, constructors for those objects, and
 * the showActionSheet and hideActionSheet functions. For showActionSheet, the raw UTSJSONObject
 * argument goes through createUTSShowActionSheetOptions. That function builds typed options, uses
 * createUTSPopover for a nested popover, and turns JavaScript callbacks into Kotlin function
 * values. Each conversion uses an unchecked cast, so an argument of the wrong type fails with an
 * exception.
 */
package uts.sdk.modules.DCloudUniActionSheet

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
	companion object {
		/**
		 * Each of the four keys has a non-null Number cast, so a missing or non-numeric value
		 * throws instead of defaulting.
		 */
		fun createUTSPopover(options: UTSJSONObject): Popover {
			return Popover(
				options.get("top") as Number,
				options.get("left") as Number,
				options.get("width") as Number,
				options.get("height") as Number,
			)
		}
		/**
		 * Arguments are positional and must keep the order of the ShowActionSheetOptions
		 * constructor. The itemList cast is non-null, so itemList must be supplied, while the
		 * other string fields accept null.
		 */
		fun createUTSShowActionSheetOptions(options: UTSJSONObject): ShowActionSheetOptions {
			return ShowActionSheetOptions(
				options.get("title") as String?,
				options.get("alertText") as String?,
				options.get("itemList") as UTSArray<String>,
				options.get("itemColor") as String?,
				if (options.hasOwnProperty("popover") && options.get("popover") != null) {
					createUTSPopover(options.get("popover") as UTSJSONObject)
				} else {
					null
				},
				options.get("titleColor") as String?,
				options.get("cancelText") as String?,
				options.get("cancelColor") as String?,
				options.get("backgroundColor") as String?,
				if (options.hasOwnProperty("success") && options.get("success") != null) {
					// If this UTSCallback already holds a Kotlin function in fnJS, that function
					// is reused. Otherwise a lambda that forwards to invoke is created and stored
					// in fnJS. Either way, later conversions of the same callback return the same
					// function object.
					val fnJS_success = (options.get("success") as UTSCallback).fnJS
					if (fnJS_success != null) {
						fnJS_success as (success: ShowActionSheetSuccess) -> Unit
					} else {
						val f_success = { success: ShowActionSheetSuccess ->
							(options.get("success") as UTSCallback).invoke(success)
						}
						(options.get("success") as UTSCallback).fnJS = f_success
						f_success
					}
				} else {
					null
				},
				if (options.hasOwnProperty("fail") && options.get("fail") != null) {
					// Uses the same fnJS caching as success, with the parameter typed as
					// ShowActionSheetFail.
					val fnJS_fail = (options.get("fail") as UTSCallback).fnJS
					if (fnJS_fail != null) {
						fnJS_fail as (fail: ShowActionSheetFail) -> Unit
					} else {
						val f_fail = { fail: ShowActionSheetFail ->
							(options.get("fail") as UTSCallback).invoke(fail)
						}
						(options.get("fail") as UTSCallback).fnJS = f_fail
						f_fail
					}
				} else {
					null
				},
				if (options.hasOwnProperty("complete") && options.get("complete") != null) {
					// Uses the same caching again, but complete takes an untyped argument.
					val fnJS_complete = (options.get("complete") as UTSCallback).fnJS
					if (fnJS_complete != null) {
						fnJS_complete as (complete: Any?) -> Unit
					} else {
						val f_complete = { complete: Any? ->
							(options.get("complete") as UTSCallback).invoke(complete)
						}
						(options.get("complete") as UTSCallback).fnJS = f_complete
						f_complete
					}
				} else {
					null
				},
			)
		}
		fun registerUTSMethod() {
			// Dispatches bridge calls to accessors, constructors and module functions by method id
			UTSBridge.registerUTSMethod("_uni-actionSheet") { methodId: Number, args: Array<Any?> ->
				if (numberEquals(methodId, 0)) {
					// Ids 0 to 3 are get/set pairs for tapIndex and errMsg on the instance passed
					// in args[0]. The setters return true.
					return@registerUTSMethod (args[0] as ShowActionSheetSuccessImpl).tapIndex
				} else if (numberEquals(methodId, 1)) {
					(args[0] as ShowActionSheetSuccessImpl).tapIndex = args[1] as Number
					return@registerUTSMethod true
				} else if (numberEquals(methodId, 2)) {
					return@registerUTSMethod (args[0] as ShowActionSheetSuccessImpl).errMsg
				} else if (numberEquals(methodId, 3)) {
					(args[0] as ShowActionSheetSuccessImpl).errMsg = args[1] as String
					return@registerUTSMethod true
				} else if (numberEquals(methodId, 4)) {
					// The constructor is chosen by argument count. One argument sets only
					// tapIndex, two arguments also set errMsg, and any other count raises
					// UTSError.
					when (args.size) {
						1 -> {
							return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(
								ShowActionSheetSuccessImpl(
									args[0] as Number,
								),
							)
						}
						2 -> {
							return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(
								ShowActionSheetSuccessImpl(
									args[0] as Number,
									args[1] as String,
								),
							)
						}
						else -> {
							throw UTSError("ShowActionSheetSuccessImpl.constructor parameters length error, got ${args.size} parameters")
						}
					}
				} else if (numberEquals(methodId, 5)) {
					return@registerUTSMethod (args[0] as ShowActionSheetFailImpl).errCode
				} else if (numberEquals(methodId, 6)) {
					(args[0] as ShowActionSheetFailImpl).errCode = args[1] as Number
					return@registerUTSMethod true
				} else if (numberEquals(methodId, 7)) {
					// Zero arguments build a default fail object, one sets errMsg, and two set
					// errMsg then errCode. Any other count raises UTSError.
					when (args.size) {
						0 -> {
							return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(
								ShowActionSheetFailImpl(),
							)
						}
						1 -> {
							return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(
								ShowActionSheetFailImpl(
									args[0] as String,
								),
							)
						}
						2 -> {
							return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(
								ShowActionSheetFailImpl(
									args[0] as String,
									args[1] as Number,
								),
							)
						}
						else -> {
							throw UTSError("ShowActionSheetFailImpl.constructor parameters length error, got ${args.size} parameters")
						}
					}
				} else if (numberEquals(methodId, 8)) {
					// Arity is checked before the cast, so a wrong count gets a clear message
					// instead of an index or cast error.
					if (args.size != 1) {
						throw UTSError("showActionSheet parameters length error, got ${args.size} parameters")
					}
					return@registerUTSMethod showActionSheet(
						createUTSShowActionSheetOptions(
							args[0] as UTSJSONObject,
						),
					)
				} else if (numberEquals(methodId, 9)) {
					if (args.size != 0) {
						throw UTSError("hideActionSheet parameters length error, got ${args.size} parameters")
					}
					return@registerUTSMethod hideActionSheet()
				} else {
					// An unknown id, for example 10, produces "methodId 10 not found in module
					// _uni-actionSheet".
					throw UTSError("methodId ${methodId.toString(10)} not found in module _uni-actionSheet")
				}
			}
		}
	}
}
