/*
 * Turns calls that arrive through the UTS bridge into typed calls on a SecureNetworkManager.
 * registerUTSMethod registers one dispatcher for the module name. Each call brings a numeric
 * method id and an argument array; the dispatcher checks the argument count, casts the first
 * argument to the manager and builds a typed options object from the second with one of the
 * companion's factory functions. Each factory copies the required fields with unchecked casts and
 * wraps the optional success and fail callbacks as Kotlin functions. The wrapper is cached on the
 * callback itself, so converting the same callback again returns the same function. Id 0 returns
 * the manager from __getSecureNetworkManager, and ids 1 to 5 expect a manager as their first
 * argument.
 */
package uts.sdk.modules.DCloudUniSecureNetwork

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Holds no instance state; all of its work is in companion functions.
 */
open class UniUTSMethodRegister {
    companion object {
        /**
         * Builds the options for decrypt. The data, key, spaceId and provider fields are cast
         * straight to String, so a missing or non-string value throws here, before the manager is
         * called.
         */
        fun createUTSDecryptOptions(options: UTSJSONObject): DecryptOptions {
            // A callback is wrapped only when the key exists and its value is not null. Otherwise
            // the field becomes null.
            return DecryptOptions(data = options.get("data") as String, key = options.get("key") as String, spaceId = options.get("spaceId") as String, provider = options.get("provider") as String, success = (if (options.hasOwnProperty("success") && options.get("success") != null) {
                val fn: UTSCallback = options.get("success") as UTSCallback
                val fnJS = fn.fnJS
                // A function cached on the callback by an earlier conversion is returned again.
                // Its parameter type is not checked by this cast.
                if (fnJS != null) {
                    fnJS as Function1<UTSJSONObject, Unit>
                } else {
                    { arg0: UTSJSONObject ->
                        (options.get("success") as UTSCallback).invoke(arg0)
                        Unit
                    }
                    .also {
                        // Caching the wrapper in fnJS makes later conversions of this callback hit
                        // the reuse branch above.
                        fn.fnJS = it
                    }
                }
            } else {
                // A missing key and an explicit null both end here.
                null
            }) as Function1<UTSJSONObject, Unit>?, fail = (if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                val fn: UTSCallback = options.get("fail") as UTSCallback
                val fnJS = fn.fnJS
                if (fnJS != null) {
                    fnJS as Function1<SecureNetworkFail, Unit>
                } else {
                    { arg0: SecureNetworkFail ->
                        (options.get("fail") as UTSCallback).invoke(arg0)
                        Unit
                    }
                    .also {
                        fn.fnJS = it
                    }
                }
            } else {
                null
            }) as Function1<SecureNetworkFail, Unit>?)
        }
        /**
         * Builds the options for encryptGetClientKeyPayload. Unlike the other factories, data is
         * cast to a UTSJSONObject rather than a String.
         */
        fun createUTSEncryptGetClientKeyPayloadOptions(options: UTSJSONObject): EncryptGetClientKeyPayloadOptions {
            return EncryptGetClientKeyPayloadOptions(data = options.get("data") as UTSJSONObject, success = (if (options.hasOwnProperty("success") && options.get("success") != null) {
                val fn: UTSCallback = options.get("success") as UTSCallback
                val fnJS = fn.fnJS
                if (fnJS != null) {
                    fnJS as Function1<UTSJSONObject, Unit>
                } else {
                    { arg0: UTSJSONObject ->
                        (options.get("success") as UTSCallback).invoke(arg0)
                        Unit
                    }
                    .also {
                        fn.fnJS = it
                    }
                }
            } else {
                null
            }) as Function1<UTSJSONObject, Unit>?, fail = (if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                val fn: UTSCallback = options.get("fail") as UTSCallback
                val fnJS = fn.fnJS
                if (fnJS != null) {
                    fnJS as Function1<SecureNetworkFail, Unit>
                } else {
                    { arg0: SecureNetworkFail ->
                        (options.get("fail") as UTSCallback).invoke(arg0)
                        Unit
                    }
                    .also {
                        fn.fnJS = it
                    }
                }
            } else {
                null
            }) as Function1<SecureNetworkFail, Unit>?)
        }
        /**
         * Builds the options for encrypt. It reads data, spaceId and provider, with no key field,
         * and the callbacks are handled as in the decrypt factory.
         */
        fun createUTSEncryptOptions(options: UTSJSONObject): EncryptOptions {
            return EncryptOptions(data = options.get("data") as String, spaceId = options.get("spaceId") as String, provider = options.get("provider") as String, success = (if (options.hasOwnProperty("success") && options.get("success") != null) {
                val fn: UTSCallback = options.get("success") as UTSCallback
                val fnJS = fn.fnJS
                if (fnJS != null) {
                    fnJS as Function1<UTSJSONObject, Unit>
                } else {
                    { arg0: UTSJSONObject ->
                        (options.get("success") as UTSCallback).invoke(arg0)
                        Unit
                    }
                    .also {
                        fn.fnJS = it
                    }
                }
            } else {
                null
            }) as Function1<UTSJSONObject, Unit>?, fail = (if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                val fn: UTSCallback = options.get("fail") as UTSCallback
                val fnJS = fn.fnJS
                if (fnJS != null) {
                    fnJS as Function1<SecureNetworkFail, Unit>
                } else {
                    { arg0: SecureNetworkFail ->
                        (options.get("fail") as UTSCallback).invoke(arg0)
                        Unit
                    }
                    .also {
                        fn.fnJS = it
                    }
                }
            } else {
                null
            }) as Function1<SecureNetworkFail, Unit>?)
        }
        /**
         * Builds the options for hasClientKey. Here success receives a Boolean, so its wrapper and
         * cached function are typed on Boolean.
         */
        fun createUTSHasClientKeyOptions(options: UTSJSONObject): HasClientKeyOptions {
            return HasClientKeyOptions(spaceId = options.get("spaceId") as String, provider = options.get("provider") as String, success = (if (options.hasOwnProperty("success") && options.get("success") != null) {
                val fn: UTSCallback = options.get("success") as UTSCallback
                val fnJS = fn.fnJS
                if (fnJS != null) {
                    // This cast assumes the cached function was created for a Boolean argument.
                    fnJS as Function1<Boolean, Unit>
                } else {
                    { arg0: Boolean ->
                        (options.get("success") as UTSCallback).invoke(arg0)
                        Unit
                    }
                    .also {
                        fn.fnJS = it
                    }
                }
            } else {
                null
            }) as Function1<Boolean, Unit>?, fail = (if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                val fn: UTSCallback = options.get("fail") as UTSCallback
                val fnJS = fn.fnJS
                if (fnJS != null) {
                    fnJS as Function1<SecureNetworkFail, Unit>
                } else {
                    { arg0: SecureNetworkFail ->
                        (options.get("fail") as UTSCallback).invoke(arg0)
                        Unit
                    }
                    .also {
                        fn.fnJS = it
                    }
                }
            } else {
                null
            }) as Function1<SecureNetworkFail, Unit>?)
        }
        /**
         * Builds the options for setClientKey. It reads four required strings (spaceId, provider,
         * clientKey, key), and success again receives a Boolean.
         */
        fun createUTSSetClientKeyOptions(options: UTSJSONObject): SetClientKeyOptions {
            return SetClientKeyOptions(spaceId = options.get("spaceId") as String, provider = options.get("provider") as String, clientKey = options.get("clientKey") as String, key = options.get("key") as String, success = (if (options.hasOwnProperty("success") && options.get("success") != null) {
                val fn: UTSCallback = options.get("success") as UTSCallback
                val fnJS = fn.fnJS
                if (fnJS != null) {
                    fnJS as Function1<Boolean, Unit>
                } else {
                    { arg0: Boolean ->
                        (options.get("success") as UTSCallback).invoke(arg0)
                        Unit
                    }
                    .also {
                        fn.fnJS = it
                    }
                }
            } else {
                null
            }) as Function1<Boolean, Unit>?, fail = (if (options.hasOwnProperty("fail") && options.get("fail") != null) {
                val fn: UTSCallback = options.get("fail") as UTSCallback
                val fnJS = fn.fnJS
                if (fnJS != null) {
                    fnJS as Function1<SecureNetworkFail, Unit>
                } else {
                    { arg0: SecureNetworkFail ->
                        (options.get("fail") as UTSCallback).invoke(arg0)
                        Unit
                    }
                    .also {
                        fn.fnJS = it
                    }
                }
            } else {
                null
            }) as Function1<SecureNetworkFail, Unit>?)
        }
        /**
         * The dispatcher picks a branch by comparing methodId with numberEquals, so numeric types
         * other than Int still match. The value of the chosen branch is what the bridge gets back.
         */
        fun registerUTSMethod() { UTSBridge.registerUTSMethod("_uni-secure-network") {methodId: Number, args: Array<Any?> ->
            return@registerUTSMethod if (numberEquals(methodId, 0)) {
                // Id 0 takes no arguments at all; any count other than zero throws.
                if (args.count() != 0) {
                    throw UTSError("__getSecureNetworkManager parameters length error, got " + args.count() + " parameters")
                }
                // Each call to id 0 gets a manager from __getSecureNetworkManager and returns
                // whatever registerJavaScriptClassInstance returns for it.
                UTSBridge.registerJavaScriptClassInstance(__getSecureNetworkManager())
            } else if (numberEquals(methodId, 1)) {
                // For ids 1 to 5, args[0] is the manager and args[1] is the options object, so
                // exactly two entries are required.
                if (args.count() != 2) {
                    // The message subtracts one to leave out the manager. For example, three
                    // entries are reported as "got 2 parameters".
                    throw UTSError("SecureNetworkManager.hasClientKey parameters length error, got " + (args.count() - 1) + " parameters")
                }
                (args[0] as SecureNetworkManager).hasClientKey(createUTSHasClientKeyOptions((args[1] as UTSJSONObject)))
            } else if (numberEquals(methodId, 2)) {
                // Same two-entry rule as id 1. The options go through the factory that keeps data
                // as a JSON object.
                if (args.count() != 2) {
                    throw UTSError("SecureNetworkManager.encryptGetClientKeyPayload parameters length error, got " + (args.count() - 1) + " parameters")
                }
                (args[0] as SecureNetworkManager).encryptGetClientKeyPayload(createUTSEncryptGetClientKeyPayloadOptions((args[1] as UTSJSONObject)))
            } else if (numberEquals(methodId, 3)) {
                // Same two-entry rule. A missing clientKey or key string makes the factory throw
                // before setClientKey runs.
                if (args.count() != 2) {
                    throw UTSError("SecureNetworkManager.setClientKey parameters length error, got " + (args.count() - 1) + " parameters")
                }
                (args[0] as SecureNetworkManager).setClientKey(createUTSSetClientKeyOptions((args[1] as UTSJSONObject)))
            } else if (numberEquals(methodId, 4)) {
                // Same two-entry rule. The options go through the factory that has no key field.
                if (args.count() != 2) {
                    throw UTSError("SecureNetworkManager.encrypt parameters length error, got " + (args.count() - 1) + " parameters")
                }
                (args[0] as SecureNetworkManager).encrypt(createUTSEncryptOptions((args[1] as UTSJSONObject)))
            } else if (numberEquals(methodId, 5)) {
                // Same two-entry rule. The options go through the factory that needs data, key,
                // spaceId and provider.
                if (args.count() != 2) {
                    throw UTSError("SecureNetworkManager.decrypt parameters length error, got " + (args.count() - 1) + " parameters")
                }
                (args[0] as SecureNetworkManager).decrypt(createUTSDecryptOptions((args[1] as UTSJSONObject)))
            } else {
                // Any other id, such as 6, throws with the id written in base 10, for example
                // "methodId 6 not found in module _uni-secure-network".
                throw UTSError("methodId " + methodId.toString(10) + " not found in module _uni-secure-network")
            }
        } }
    }
}
