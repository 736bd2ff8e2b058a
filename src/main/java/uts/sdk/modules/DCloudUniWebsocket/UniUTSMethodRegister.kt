/*
 * Exposes the websocket functions to JavaScript through one dispatcher registered with UTSBridge
 * under the module name "_uni-websocket". Each call arrives as a numeric methodId plus an argument
 * array. Ids 0 to 6 call top-level functions, and ids 7 to 12 call methods on a SocketTask passed
 * as the first argument. The three create helpers turn a UTSJSONObject of options into typed
 * option objects. Every JavaScript callback is adapted to a Kotlin function type, and that
 * function is cached in the callback's fnJS field so the same callback always maps to the same
 * Kotlin function.
 */
package uts.sdk.modules.DCloudUniWebsocket

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Only the companion object has members, so callers use the class name and never need an instance.
 */
internal open class UniUTSMethodRegister {

	companion object {
		/**
		 * code and reason may be absent and are cast as nullable. Each callback field follows one
		 * pattern: a missing or null key gives null; otherwise the value must be a UTSCallback, or
		 * the cast throws. If the callback already has an fnJS, that function is reused; if not, a
		 * function that forwards its result to invoke is created, stored in fnJS and then read
		 * back. The result is cast to the typed signature expected by CloseSocketOptions.
		 */
		fun createUTSCloseSocketOptions(options: UTSJSONObject): CloseSocketOptions {
			return CloseSocketOptions(
				code =  options.get("code") as Number?,
				reason = options.get("reason") as String?,
				success = if (options.hasOwnProperty("success") && options["success"] != null) {
					((options.get("success") as UTSCallback).fnJS ?: run {(options.get("success") as UTSCallback).fnJS = fun(result: GeneralCallbackResult) {
						 (options.get("success") as UTSCallback).invoke(result)
					}
					(options.get("success") as UTSCallback).fnJS
					}) as (result: GeneralCallbackResult) -> Unit
				} else {
					// A key that is present but set to null ends here too, so the options object
					// carries no handler rather than one that calls a null callback.
					null
				},
				fail = if (options.hasOwnProperty("fail") && options["fail"] != null) {
					((options.get("fail") as UTSCallback).fnJS ?: run {(options.get("fail") as UTSCallback).fnJS = fun(result: GeneralCallbackResult) {
						 (options.get("fail") as UTSCallback).invoke(result)
					}
					(options.get("fail") as UTSCallback).fnJS
					}) as (result: GeneralCallbackResult) -> Unit
				} else {
					null
				},
				complete = if (options.hasOwnProperty("complete") && options["complete"] != null) {
					((options.get("complete") as UTSCallback).fnJS ?: run {(options.get("complete") as UTSCallback).fnJS = fun(result: GeneralCallbackResult) {
						 (options.get("complete") as UTSCallback).invoke(result)
					}
					(options.get("complete") as UTSCallback).fnJS
					}) as (result: GeneralCallbackResult) -> Unit
				} else {
					null
				}
				)
		}
		/**
		 * url is cast to a non-null String, so a missing or null url throws here before
		 * connectSocket is reached. header and protocols stay null when absent. complete is typed
		 * to take Any, unlike the typed success and fail results.
		 */
		fun createUTSConnectSocketOptions(options: UTSJSONObject): ConnectSocketOptions {
			return ConnectSocketOptions(
				url =  options.get("url") as String,
				header = options.get("header") as UTSJSONObject?,
				protocols = options.get("protocols") as UTSArray<String>?,
				success = if (options.hasOwnProperty("success") && options["success"] != null) {
					((options.get("success") as UTSCallback).fnJS ?: run {(options.get("success") as UTSCallback).fnJS = fun(result: ConnectSocketSuccess) {
						 (options.get("success") as UTSCallback).invoke(result)
					}
					(options.get("success") as UTSCallback).fnJS
					}) as (result: ConnectSocketSuccess) -> Unit
				} else {
					null
				},
				fail = if (options.hasOwnProperty("fail") && options["fail"] != null) {
					((options.get("fail") as UTSCallback).fnJS ?: run {(options.get("fail") as UTSCallback).fnJS = fun(result: ConnectSocketFail) {
						 (options.get("fail") as UTSCallback).invoke(result)
					}
					(options.get("fail") as UTSCallback).fnJS
					}) as (result: ConnectSocketFail) -> Unit
				} else {
					null
				},
				complete = if (options.hasOwnProperty("complete") && options["complete"] != null) {
					((options.get("complete") as UTSCallback).fnJS ?: run {(options.get("complete") as UTSCallback).fnJS = fun(result: Any) {
						 (options.get("complete") as UTSCallback).invoke(result)
					}
					(options.get("complete") as UTSCallback).fnJS
					}) as (result: Any) -> Unit
				} else {
					null
				}
				)
		}
		/**
		 * data is cast to a non-null Any, so a null or missing data field throws. A value of any
		 * type is passed through, with no check on what kind of payload it is.
		 */
		fun createUTSSendSocketMessageOptions(options: UTSJSONObject): SendSocketMessageOptions {
			return SendSocketMessageOptions(
				data =  (options.get("data") as Any),
				success = if (options.hasOwnProperty("success") && options["success"] != null) {
					((options.get("success") as UTSCallback).fnJS ?: run {(options.get("success") as UTSCallback).fnJS = fun(result: GeneralCallbackResult) {
						 (options.get("success") as UTSCallback).invoke(result)
					}
					(options.get("success") as UTSCallback).fnJS
					}) as (result: GeneralCallbackResult) -> Unit
				} else {
					null
				},
				fail = if (options.hasOwnProperty("fail") && options["fail"] != null) {
					((options.get("fail") as UTSCallback).fnJS ?: run {(options.get("fail") as UTSCallback).fnJS = fun(result: SendSocketMessageFail) {
						 (options.get("fail") as UTSCallback).invoke(result)
					}
					(options.get("fail") as UTSCallback).fnJS
					}) as (result: SendSocketMessageFail) -> Unit
				} else {
					null
				},
				complete = if (options.hasOwnProperty("complete") && options["complete"] != null) {
					((options.get("complete") as UTSCallback).fnJS ?: run {(options.get("complete") as UTSCallback).fnJS = fun(result: Any) {
						 (options.get("complete") as UTSCallback).invoke(result)
					}
					(options.get("complete") as UTSCallback).fnJS
					}) as (result: Any) -> Unit
				} else {
					null
				}
				)
		}
		/**
		 * The handler checks the argument count, converts the arguments, calls the target and
		 * returns its result to the bridge. Ids are compared with numberEquals instead of ==, so a
		 * Number of any boxed type, Int or Double, matches the integer literal.
		 */
		fun registerUTSMethod() {
			UTSBridge.registerUTSMethod("_uni-websocket",fun(methodId: Number, args: Array<Any?>): Any?  {
				when {
					numberEquals(methodId, 0) -> {
						// Every top-level function here takes exactly one argument, and any other
						// count is reported with the count actually received.
						if (args.size != 1) {
							throw UTSError("connectSocket parameters length error, got " + args.size + " parameters")
						}
						// The task returned by connectSocket is registered as a JavaScript class
						// instance before it is returned. Ids 7 to 12 later expect a SocketTask in
						// args[0].
						return UTSBridge.registerJavaScriptClassInstance(connectSocket(UniUTSMethodRegister.createUTSConnectSocketOptions(args[0] as UTSJSONObject)))
					}
					numberEquals(methodId, 1) -> {
						if (args.size != 1) {
							throw UTSError("sendSocketMessage parameters length error, got " + args.size + " parameters")
						}
						return sendSocketMessage(UniUTSMethodRegister.createUTSSendSocketMessageOptions(args[0] as UTSJSONObject))
					}
					numberEquals(methodId, 2) -> {
						if (args.size != 1) {
							throw UTSError("closeSocket parameters length error, got " + args.size + " parameters")
						}
						return closeSocket(UniUTSMethodRegister.createUTSCloseSocketOptions(args[0] as UTSJSONObject))
					}
					numberEquals(methodId, 3) -> {
						if (args.size != 1) {
							throw UTSError("onSocketOpen parameters length error, got " + args.size + " parameters")
						}
						// Caching the adapter in fnJS means a listener registered twice from the
						// same JavaScript callback passes the same Kotlin function object both
						// times, rather than two distinct lambdas.
						return onSocketOpen(((args[0] as UTSCallback).fnJS ?: run {(args[0] as UTSCallback).fnJS = fun(result: OnSocketOpenCallbackResult) {
							 (args[0] as UTSCallback).invoke(result)
						}
						(args[0] as UTSCallback).fnJS
						}) as (result: OnSocketOpenCallbackResult) -> Unit)
					}
					numberEquals(methodId, 4) -> {
						if (args.size != 1) {
							throw UTSError("onSocketMessage parameters length error, got " + args.size + " parameters")
						}
						return onSocketMessage(((args[0] as UTSCallback).fnJS ?: run {(args[0] as UTSCallback).fnJS = fun(result: OnSocketMessageCallbackResult) {
							 (args[0] as UTSCallback).invoke(result)
						}
						(args[0] as UTSCallback).fnJS
						}) as (result: OnSocketMessageCallbackResult) -> Unit)
					}
					numberEquals(methodId, 5) -> {
						if (args.size != 1) {
							throw UTSError("onSocketClose parameters length error, got " + args.size + " parameters")
						}
						return onSocketClose(((args[0] as UTSCallback).fnJS ?: run {(args[0] as UTSCallback).fnJS = fun(result: OnSocketCloseCallbackResult) {
							 (args[0] as UTSCallback).invoke(result)
						}
						(args[0] as UTSCallback).fnJS
						}) as (result: OnSocketCloseCallbackResult) -> Unit)
					}
					numberEquals(methodId, 6) -> {
						if (args.size != 1) {
							throw UTSError("onSocketError parameters length error, got " + args.size + " parameters")
						}
						return onSocketError(((args[0] as UTSCallback).fnJS ?: run {(args[0] as UTSCallback).fnJS = fun(result: OnSocketErrorCallbackResult) {
							 (args[0] as UTSCallback).invoke(result)
						}
						(args[0] as UTSCallback).fnJS
						}) as (result: OnSocketErrorCallbackResult) -> Unit)
					}
					// For SocketTask methods, args[0] is the task itself, so two entries are
					// required, and the error message subtracts one to report only the caller's
					// arguments. For example, a call with two option objects gives args.size 3 and
					// the message "got 2 parameters".
					numberEquals(methodId, 7) -> {
						if (args.size != 2) {
							throw UTSError("SocketTask.send parameters length error, got " + (args.size - 1) + " parameters")
						}
						// The options go through the same conversion as sendSocketMessage, so a
						// null data field throws here in the same way.
						return (args[0] as SocketTask).send(UniUTSMethodRegister.createUTSSendSocketMessageOptions(args[1] as UTSJSONObject))
					}
					numberEquals(methodId, 8) -> {
						if (args.size != 2) {
							throw UTSError("SocketTask.close parameters length error, got " + (args.size - 1) + " parameters")
						}
						return (args[0] as SocketTask).close(UniUTSMethodRegister.createUTSCloseSocketOptions(args[1] as UTSJSONObject))
					}
					numberEquals(methodId, 9) -> {
						if (args.size != 2) {
							throw UTSError("SocketTask.onOpen parameters length error, got " + (args.size - 1) + " parameters")
						}
						return (args[0] as SocketTask).onOpen(((args[1] as UTSCallback).fnJS ?: run {(args[1] as UTSCallback).fnJS = fun(result: OnSocketOpenCallbackResult) {
							 (args[1] as UTSCallback).invoke(result)
						}
						(args[1] as UTSCallback).fnJS
						}) as (result: OnSocketOpenCallbackResult) -> Unit)
					}
					numberEquals(methodId, 10) -> {
						if (args.size != 2) {
							throw UTSError("SocketTask.onClose parameters length error, got " + (args.size - 1) + " parameters")
						}
						// onClose receives its result as Any, while onError below receives a
						// GeneralCallbackResult, so each adapter is cast to the signature its task
						// method takes.
						return (args[0] as SocketTask).onClose(((args[1] as UTSCallback).fnJS ?: run {(args[1] as UTSCallback).fnJS = fun(result: Any) {
							 (args[1] as UTSCallback).invoke(result)
						}
						(args[1] as UTSCallback).fnJS
						}) as (result: Any) -> Unit)
					}
					numberEquals(methodId, 11) -> {
						if (args.size != 2) {
							throw UTSError("SocketTask.onError parameters length error, got " + (args.size - 1) + " parameters")
						}
						return (args[0] as SocketTask).onError(((args[1] as UTSCallback).fnJS ?: run {(args[1] as UTSCallback).fnJS = fun(result: GeneralCallbackResult) {
							 (args[1] as UTSCallback).invoke(result)
						}
						(args[1] as UTSCallback).fnJS
						}) as (result: GeneralCallbackResult) -> Unit)
					}
					numberEquals(methodId, 12) -> {
						if (args.size != 2) {
							throw UTSError("SocketTask.onMessage parameters length error, got " + (args.size - 1) + " parameters")
						}
						return (args[0] as SocketTask).onMessage(((args[1] as UTSCallback).fnJS ?: run {(args[1] as UTSCallback).fnJS = fun(result: OnSocketMessageCallbackResult) {
							 (args[1] as UTSCallback).invoke(result)
						}
						(args[1] as UTSCallback).fnJS
						}) as (result: OnSocketMessageCallbackResult) -> Unit)
					}
					else -> {
						// An id outside 0 to 12 fails with a UTSError naming the id in base 10 and
						// the module name.
						throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-websocket")
					}
				}
			});
		}
	}
}
