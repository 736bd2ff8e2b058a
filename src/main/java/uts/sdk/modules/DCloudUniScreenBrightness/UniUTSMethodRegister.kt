/*
 * Installs a bridge handler for the module "_uni-screenBrightness" that turns each incoming call
 * into a typed options object and passes it to setScreenBrightness, getScreenBrightness or
 * setKeepScreenOn. The three factory functions read the caller's UTSJSONObject, cast any required
 * field, and turn each optional success, fail and complete entry into a Kotlin function. Each
 * function built this way is stored on the UTSCallback's fnJS, so converting the same callback
 * object again returns the stored value instead of a new lambda.
 */
package uts.sdk.modules.DCloudUniScreenBrightness

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

internal class UniUTSMethodRegister {
	companion object {
		/**
		 * The value entry is cast straight to Number, so a missing or non-numeric value throws
		 * before any callback is converted.
		 */
		fun createUTSSetScreenBrightnessOptions(opts: UTSJSONObject): SetScreenBrightnessOptions {
			// A callback key that is absent or holds null yields a null argument rather than an
			// error, so callers may omit any of success, fail and complete.
			return SetScreenBrightnessOptions(opts.get("value") as Number, if (opts.hasOwnProperty("success") && opts.get("success") != null) {
				 opts.get("success").let check@{
					// When fnJS is already set, that stored value is returned as it is and no new
					// lambda is created.
					var jsResultFn:Any? = (it as UTSCallback).fnJS
					if (jsResultFn == null) {
						// The lambda looks up opts.get("success") each time it runs rather than
						// capturing the UTSCallback found here, so it invokes whatever that key
						// holds at call time.
						jsResultFn = successJSFn@{ res: SetScreenBrightnessSuccess ->
							opts.get("success").let callback@{
								(it as UTSCallback).invoke(res)
							}
						};
						(opts.get("success") as UTSCallback).fnJS = jsResultFn
					}
					// The cast checks only that the value is a one-argument function, because
					// Kotlin erases the parameter types, so a stored value with another argument
					// type fails only when it is invoked.
					jsResultFn as (res: SetScreenBrightnessSuccess) -> Unit;
				}
			} else {
				null
			}, if (opts.hasOwnProperty("fail") && opts.get("fail") != null) {
				 opts.get("fail").let check@{
					var jsResultFn:Any? = (it as UTSCallback).fnJS
					if (jsResultFn == null) {
						// The fail entry follows the same steps as success, but the wrapper takes
						// a SetScreenBrightnessFail.
						jsResultFn = failJSFn@{ error: SetScreenBrightnessFail ->
							opts.get("fail").let callback@{
								(it as UTSCallback).invoke(error)
							}
						};
						(opts.get("fail") as UTSCallback).fnJS = jsResultFn
					}
					jsResultFn as (error: SetScreenBrightnessFail) -> Unit;
				}
			} else {
				null
			}, if (opts.hasOwnProperty("complete") && opts.get("complete") != null) {
				 opts.get("complete").let check@{
					var jsResultFn:Any? = (it as UTSCallback).fnJS
					if (jsResultFn == null) {
						// The complete wrapper accepts Any?, so the handler may pass any result
						// object or null.
						jsResultFn = completeJSFn@{ res: Any? ->
							opts.get("complete").let callback@{
								(it as UTSCallback).invoke(res)
							}
						};
						(opts.get("complete") as UTSCallback).fnJS = jsResultFn
					}
					jsResultFn as (res: Any?) -> Unit;
				}
			} else {
				null
			})
		}
		
		/**
		 * No field is required here, so an empty options object yields a
		 * GetScreenBrightnessOptions whose three callbacks are all null.
		 */
		fun createUTSGetScreenBrightnessOptions(opts: UTSJSONObject): GetScreenBrightnessOptions {
			return GetScreenBrightnessOptions(if (opts.hasOwnProperty("success") && opts.get("success") != null) {
				 opts.get("success").let check@{
					var jsResultFn:Any? = (it as UTSCallback).fnJS
					if (jsResultFn == null) {
						jsResultFn = successJSFn@{ res: GetScreenBrightnessSuccess ->
							opts.get("success").let callback@{
								(it as UTSCallback).invoke(res)
							}
						};
						(opts.get("success") as UTSCallback).fnJS = jsResultFn
					}
					jsResultFn as (res: GetScreenBrightnessSuccess) -> Unit;
				}
			} else {
				null
			}, if (opts.hasOwnProperty("fail") && opts.get("fail") != null) {
				 opts.get("fail").let check@{
					var jsResultFn:Any? = (it as UTSCallback).fnJS
					if (jsResultFn == null) {
						jsResultFn = failJSFn@{ error: GetScreenBrightnessFail ->
							opts.get("fail").let callback@{
								(it as UTSCallback).invoke(error)
							}
						};
						(opts.get("fail") as UTSCallback).fnJS = jsResultFn
					}
					jsResultFn as (error: GetScreenBrightnessFail) -> Unit;
				}
			} else {
				null
			}, if (opts.hasOwnProperty("complete") && opts.get("complete") != null) {
				 opts.get("complete").let check@{
					var jsResultFn:Any? = (it as UTSCallback).fnJS
					if (jsResultFn == null) {
						jsResultFn = completeJSFn@{ res: Any? ->
							opts.get("complete").let callback@{
								(it as UTSCallback).invoke(res)
							}
						};
						(opts.get("complete") as UTSCallback).fnJS = jsResultFn
					}
					jsResultFn as (res: Any?) -> Unit;
				}
			} else {
				null
			})
		}
		
		/**
		 * keepScreenOn is cast straight to Boolean, so a missing or non-Boolean entry throws
		 * before the callbacks are converted.
		 */
		fun createUTSSetKeepScreenOnOptions(opts: UTSJSONObject): SetKeepScreenOnOptions {
			return SetKeepScreenOnOptions(opts.get("keepScreenOn") as Boolean, if (opts.hasOwnProperty("success") && opts.get("success") != null) {
				 opts.get("success").let check@{
					var jsResultFn:Any? = (it as UTSCallback).fnJS
					if (jsResultFn == null) {
						jsResultFn = successJSFn@{ res: SetKeepScreenOnSuccess ->
							opts.get("success").let callback@{
								(it as UTSCallback).invoke(res)
							}
						};
						(opts.get("success") as UTSCallback).fnJS = jsResultFn
					}
					jsResultFn as (res: SetKeepScreenOnSuccess) -> Unit;
				}
			} else {
				null
			}, if (opts.hasOwnProperty("fail") && opts.get("fail") != null) {
				 opts.get("fail").let check@{
					var jsResultFn:Any? = (it as UTSCallback).fnJS
					if (jsResultFn == null) {
						jsResultFn = failJSFn@{ error: SetKeepScreenOnFail ->
							opts.get("fail").let callback@{
								(it as UTSCallback).invoke(error)
							}
						};
						(opts.get("fail") as UTSCallback).fnJS = jsResultFn
					}
					jsResultFn as (error: SetKeepScreenOnFail) -> Unit;
				}
			} else {
				null
			}, if (opts.hasOwnProperty("complete") && opts.get("complete") != null) {
				 opts.get("complete").let check@{
					var jsResultFn:Any? = (it as UTSCallback).fnJS
					if (jsResultFn == null) {
						jsResultFn = completeJSFn@{ res: Any? ->
							opts.get("complete").let callback@{
								(it as UTSCallback).invoke(res)
							}
						};
						(opts.get("complete") as UTSCallback).fnJS = jsResultFn
					}
					jsResultFn as (res: Any?) -> Unit;
				}
			} else {
				null
			})
		}
		
		// Dispatches bridge calls by method id: 0 = setScreenBrightness, 1 = getScreenBrightness, 2 = setKeepScreenOn
		fun registerUTSMethod() {
			// The lambda receives the method id and the argument list for each call made on this
			// module name.
			UTSBridge.registerUTSMethod("_uni-screenBrightness") { methodId, params ->
				when {
					numberEquals(methodId, 0) -> {
						// Each id takes exactly one argument, the options object; a call with two
						// arguments throws UTSError with "got 2 parameters" and the handler never
						// runs.
						if (params.size !== 1) {
							throw UTSError("setScreenBrightness parameters length error, got ${params.size} parameters")
						}
						;
						// The first argument is cast to UTSJSONObject, so any other type throws
						// before the options are built.
						setScreenBrightness(createUTSSetScreenBrightnessOptions(params[0] as UTSJSONObject));
					}
					numberEquals(methodId, 1) -> {
						if (params.size !== 1) {
							throw UTSError("getScreenBrightness parameters length error, got ${params.size} parameters")
						}
						;
						getScreenBrightness(createUTSGetScreenBrightnessOptions(params[0] as UTSJSONObject));
					}
					numberEquals(methodId, 2) -> {
						if (params.size !== 1) {
							throw UTSError("setKeepScreenOn parameters length error, got ${params.size} parameters")
						}
						;
						// An id other than 0, 1 or 2 reaches the else branch and throws UTSError
						// with the id written in base 10.
						setKeepScreenOn(createUTSSetKeepScreenOnOptions(params[0] as UTSJSONObject));
					}
					else -> throw UTSError("methodId ${methodId.toString(10)} not found in module _uni-screenBrightness");
				}
			}
		}
	}
}
