/*
 * Exposes the lt-ocr-recognize module to the script bridge. registerUTSMethod installs one handler
 * that dispatches on a numeric methodId of 0, 1 or 2. For each id it checks that exactly one
 * argument was passed, converts that argument into an options object and calls the matching
 * function. The two create functions copy the required string field params and wrap the optional
 * complete callback as a Kotlin function. They cache that wrapper on the callback's fnJS, so
 * repeated conversions share one function.
 */
package uts.sdk.modules.ltOcrRecognize

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
        fun createUTSLScanOptions(options: UTSJSONObject): LScanOptions {
            // The cast throws if params is absent or not a string; there is no default.
            val params = options["params"] as String
			return LScanOptions(
				params,
				if (options.hasOwnProperty("complete") && options["complete"] != null) {
					// reuse the function cached on the callback, creating it on first use
					var fnJS = (options["complete"] as UTSCallback).fnJS
					// Only the first conversion of a given callback builds the wrapper; later
					// conversions reuse the one stored on fnJS.
					if (fnJS == null) {
						fnJS = fun(arg0: Any) {
							(options["complete"] as UTSCallback).invoke(arg0)
						}
						(options["complete"] as UTSCallback).fnJS = fnJS
					}
					fnJS as (arg0: Any) -> Unit
				} else {
					null
				}
			)
		}

        fun createUTSOCROptions(options: UTSJSONObject): OCROptions {
            val params = options["params"] as String
			return OCROptions(
				params,
				if (options.hasOwnProperty("complete") && options["complete"] != null) {
					// reuse the function cached on the callback, creating it on first use
					var fnJS = (options["complete"] as UTSCallback).fnJS
					if (fnJS == null) {
						fnJS = fun(arg0: Any) {
							(options["complete"] as UTSCallback).invoke(arg0)
						}
						(options["complete"] as UTSCallback).fnJS = fnJS
					}
					fnJS as (arg0: Any) -> Unit
				} else {
					null
				}
			)
		}

        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("lt-ocr-recognize") { methodId, options ->
                if (numberEquals(methodId, 0)) {
                    // Every id requires exactly one options object, and any other count throws
                    // before conversion.
                    if (options.size != 1) {
                        throw UTSError("uTSOCRRecognize parameters length error, got ${options.size} parameters")
                    }
                    UTSOCRRecognize(createUTSOCROptions(options[0] as UTSJSONObject))
                } else if (numberEquals(methodId, 1)) {
                    if (options.size != 1) {
                        throw UTSError("uTSOCRAblumRecognize parameters length error, got ${options.size} parameters")
                    }
                    UTSOCRAblumRecognize(createUTSOCROptions(options[0] as UTSJSONObject))
                } else if (numberEquals(methodId, 2)) {
                    if (options.size != 1) {
                        throw UTSError("getBase64FromFilePath parameters length error, got ${options.size} parameters")
                    }
                    getBase64FromFilePath(createUTSLScanOptions(options[0] as UTSJSONObject))
                }
                else {
                    // Any methodId other than 0, 1 or 2 ends here.
                    throw UTSError("methodId ${methodId.toString(10)} not found in module lt-ocr-recognize")
                }
            }
        }
    }
}
