/*
 * Registers one handler with UTSBridge under the name "x-crypto-s" that turns a numeric method id
 * and an untyped argument array into a typed call to one of the module's hashing, encoding or
 * cipher functions. Ids 0 to 19 are tested in order. Each matching branch checks how many
 * arguments arrived, casts each one positionally to the parameter type it expects, and returns the
 * function's result unchanged. An id that matches no branch falls out of the one-pass loop and
 * ends in an error naming that id. The handler keeps no state between calls, and nothing is
 * registered until registerUTSMethod runs.
 */
package uts.sdk.modules.xCryptoS

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Holds only a companion object, so registration is reached as a static-style call and no instance
 * of the class is ever needed.
 */
class UniUTSMethodRegister {
    companion object {
        /**
         * Takes no input and returns nothing. Its only effect is the single registerUTSMethod call
         * on the bridge, which passes the module name together with the dispatch lambda below.
         */
        fun registerUTSMethod() {
            // Dispatches bridge calls to the module functions by method id and argument count
            UTSBridge.registerUTSMethod("x-crypto-s", fun(methodId: Number, args: Array<Any?>): Any? {
                // The do-while(false) runs its body exactly once. Every matching branch either
                // returns or throws, so control leaves the loop body without returning only when
                // no id matched, and that path ends at the final throw.
                loop@do {
                    // numberEquals is used because methodId is typed only as Number. With plain
                    // ==, a boxed Double 0.0 is never equal to the Int 0 in Kotlin, so a caller
                    // that sends ids as doubles would match nothing.
                    if (numberEquals(methodId, 0)) {
                        // The count is checked before any cast, so a wrong arity gives a readable
                        // UTSError. For example, md5 called with two arguments throws "md5
                        // parameters length error, got 2 parameters".
                        if (args.size != 1) {
                            throw UTSError("md5 parameters length error, got ${args.size} parameters")
                        }
                        // A non-null `as String` cast fails with a Kotlin cast or null-pointer
                        // exception, not a UTSError, if the single argument is null or is not a
                        // string.
                        return md5(args[0] as String)
                    }
                    if (numberEquals(methodId, 1)) {
                        if (args.size != 1) {
                            throw UTSError("base64Encode parameters length error, got ${args.size} parameters")
                        }
                        return base64Encode(args[0] as String)
                    }
                    if (numberEquals(methodId, 2)) {
                        if (args.size != 1) {
                            throw UTSError("base64Decode parameters length error, got ${args.size} parameters")
                        }
                        return base64Decode(args[0] as String)
                    }
                    if (numberEquals(methodId, 3)) {
                        if (args.size != 1) {
                            throw UTSError("sha256 parameters length error, got ${args.size} parameters")
                        }
                        return sha256(args[0] as String)
                    }
                    // The two strings are passed in the order the caller sent them, args[0] then
                    // args[1]. The same positional rule holds for every two-argument branch that
                    // follows.
                    if (numberEquals(methodId, 4)) {
                        if (args.size != 2) {
                            throw UTSError("hmacSha1 parameters length error, got ${args.size} parameters")
                        }
                        return hmacSha1(args[0] as String, args[1] as String)
                    }
                    if (numberEquals(methodId, 5)) {
                        if (args.size != 2) {
                            throw UTSError("hmacSha256 parameters length error, got ${args.size} parameters")
                        }
                        return hmacSha256(args[0] as String, args[1] as String)
                    }
                    if (numberEquals(methodId, 6)) {
                        if (args.size != 1) {
                            throw UTSError("sha512 parameters length error, got ${args.size} parameters")
                        }
                        return sha512(args[0] as String)
                    }
                    if (numberEquals(methodId, 7)) {
                        if (args.size != 2) {
                            throw UTSError("hmacSha512 parameters length error, got ${args.size} parameters")
                        }
                        return hmacSha512(args[0] as String, args[1] as String)
                    }
                    if (numberEquals(methodId, 8)) {
                        if (args.size != 1) {
                            throw UTSError("sha1 parameters length error, got ${args.size} parameters")
                        }
                        return sha1(args[0] as String)
                    }
                    if (numberEquals(methodId, 9)) {
                        // Arity picks the call form. With two arguments aesEncrypt is called with
                        // two arguments only, so any trailing parameters take the function's own
                        // defaults. With three or four arguments, the missing trailing parameters
                        // are passed as explicit nulls. For example, four arguments pass null as
                        // the fifth parameter.
                        when (args.size) {
                            2 -> {
                                return aesEncrypt(args[0] as String, args[1] as String)
                            }
                            3 -> {
                                return aesEncrypt(args[0] as String, args[1] as String, args[2] as String, null, null)
                            }
                            4 -> {
                                // The nullable cast accepts an explicit null from the caller, so
                                // an argument list like [data, key, mode, null] is valid and
                                // forwards null.
                                return aesEncrypt(args[0] as String, args[1] as String, args[2] as String, args[3] as String?, null)
                            }
                            5 -> {
                                // Only the Number type is checked, so whatever Number subtype the
                                // bridge supplied (Int, Double and so on) reaches aesEncrypt
                                // unchanged.
                                return aesEncrypt(args[0] as String, args[1] as String, args[2] as String, args[3] as String?, args[4] as Number?)
                            }
                            else -> {
                                throw UTSError("aesEncrypt parameters length error, got ${args.size} parameters")
                            }
                        }
                    }
                    if (numberEquals(methodId, 10)) {
                        when (args.size) {
                            2 -> {
                                // Because of JVM type erasure, this cast checks only that the
                                // object is a UTSArray. Elements that are not Numbers pass here
                                // and fail later, when aesEncrypt2 reads them.
                                return aesEncrypt2(args[0] as UTSArray<Number>, args[1] as UTSArray<Number>)
                            }
                            3 -> {
                                return aesEncrypt2(args[0] as UTSArray<Number>, args[1] as UTSArray<Number>, args[2] as String, null, null)
                            }
                            4 -> {
                                return aesEncrypt2(args[0] as UTSArray<Number>, args[1] as UTSArray<Number>, args[2] as String, args[3] as UTSArray<Number>?, null)
                            }
                            5 -> {
                                return aesEncrypt2(args[0] as UTSArray<Number>, args[1] as UTSArray<Number>, args[2] as String, args[3] as UTSArray<Number>?, args[4] as Number?)
                            }
                            else -> {
                                throw UTSError("aesEncrypt2 parameters length error, got ${args.size} parameters")
                            }
                        }
                    }
                    // Has the same argument shapes as id 11, but the key and data are arrays of
                    // numbers instead of strings, as in id 10.
                    if (numberEquals(methodId, 11)) {
                        when (args.size) {
                            2 -> {
                                return aesDecrypt(args[0] as String, args[1] as String)
                            }
                            3 -> {
                                return aesDecrypt(args[0] as String, args[1] as String, args[2] as String, null, null)
                            }
                            4 -> {
                                return aesDecrypt(args[0] as String, args[1] as String, args[2] as String, args[3] as String?, null)
                            }
                            5 -> {
                                return aesDecrypt(args[0] as String, args[1] as String, args[2] as String, args[3] as String?, args[4] as Number?)
                            }
                            else -> {
                                throw UTSError("aesDecrypt parameters length error, got ${args.size} parameters")
                            }
                        }
                    }
                    if (numberEquals(methodId, 12)) {
                        when (args.size) {
                            2 -> {
                                return aesDecrypt2(args[0] as UTSArray<Number>, args[1] as UTSArray<Number>)
                            }
                            3 -> {
                                return aesDecrypt2(args[0] as UTSArray<Number>, args[1] as UTSArray<Number>, args[2] as String, null, null)
                            }
                            4 -> {
                                return aesDecrypt2(args[0] as UTSArray<Number>, args[1] as UTSArray<Number>, args[2] as String, args[3] as UTSArray<Number>?, null)
                            }
                            5 -> {
                                return aesDecrypt2(args[0] as UTSArray<Number>, args[1] as UTSArray<Number>, args[2] as String, args[3] as UTSArray<Number>?, args[4] as Number?)
                            }
                            else -> {
                                throw UTSError("aesDecrypt2 parameters length error, got ${args.size} parameters")
                            }
                        }
                    }
                    // The DES branches accept at most four arguments. Unlike the AES branches,
                    // they have no fifth numeric parameter.
                    if (numberEquals(methodId, 13)) {
                        when (args.size) {
                            2 -> {
                                return desEncrypt(args[0] as String, args[1] as String)
                            }
                            3 -> {
                                return desEncrypt(args[0] as String, args[1] as String, args[2] as String, null)
                            }
                            4 -> {
                                return desEncrypt(args[0] as String, args[1] as String, args[2] as String, args[3] as String?)
                            }
                            else -> {
                                throw UTSError("desEncrypt parameters length error, got ${args.size} parameters")
                            }
                        }
                    }
                    if (numberEquals(methodId, 14)) {
                        when (args.size) {
                            2 -> {
                                return desDecrypt(args[0] as String, args[1] as String)
                            }
                            3 -> {
                                return desDecrypt(args[0] as String, args[1] as String, args[2] as String, null)
                            }
                            4 -> {
                                return desDecrypt(args[0] as String, args[1] as String, args[2] as String, args[3] as String?)
                            }
                            else -> {
                                throw UTSError("desDecrypt parameters length error, got ${args.size} parameters")
                            }
                        }
                    }
                    // This is the only id that accepts zero arguments. With none,
                    // generateRSAKeyPair runs with its own defaults. With one argument, that
                    // argument must be a non-null Number.
                    if (numberEquals(methodId, 15)) {
                        when (args.size) {
                            0 -> {
                                return generateRSAKeyPair()
                            }
                            1 -> {
                                return generateRSAKeyPair(args[0] as Number)
                            }
                            else -> {
                                throw UTSError("generateRSAKeyPair parameters length error, got ${args.size} parameters")
                            }
                        }
                    }
                    // RSA encrypt and decrypt take exactly two strings, with no optional forms.
                    if (numberEquals(methodId, 16)) {
                        if (args.size != 2) {
                            throw UTSError("rsaEncrypt parameters length error, got ${args.size} parameters")
                        }
                        return rsaEncrypt(args[0] as String, args[1] as String)
                    }
                    if (numberEquals(methodId, 17)) {
                        if (args.size != 2) {
                            throw UTSError("rsaDecrypt parameters length error, got ${args.size} parameters")
                        }
                        return rsaDecrypt(args[0] as String, args[1] as String)
                    }
                    // The RC4 pair follows the same fixed two-string rule as RSA.
                    if (numberEquals(methodId, 18)) {
                        if (args.size != 2) {
                            throw UTSError("rc4Encrypt parameters length error, got ${args.size} parameters")
                        }
                        return rc4Encrypt(args[0] as String, args[1] as String)
                    }
                    if (numberEquals(methodId, 19)) {
                        if (args.size != 2) {
                            throw UTSError("rc4Decrypt parameters length error, got ${args.size} parameters")
                        }
                        return rc4Decrypt(args[0] as String, args[1] as String)
                    }
                    // Reached only after all twenty id tests have failed. It leaves the loop early
                    // and goes straight to the "not found" error.
                    break@loop
                } while (false)
                // toString(10) prints the id in base ten. For example, an id of 20 gives "methodId
                // 20 not found in module x-crypto-s".
                throw UTSError("methodId ${methodId.toString(10)} not found in module x-crypto-s")
            })
        }
    }
}
