/*
 * Registers one bridge handler for the "uni-highlight" module that routes numeric method ids to
 * Kotlin code. Ids 0–9 and 15–17 read, write or construct IToken, ILineTokens and lineTokens. Ids
 * 10–14 construct CreateHighLighter or call its methods, and id 18 calls createHighLighter. For
 * property accessors and instance methods, args[0] is always the receiver object. Async calls take
 * a callback in the next slot and return null at once. Constructed objects go through
 * registerJavaScriptClassInstance, and an unmatched id throws a UTSError.
 */
package uts.sdk.modules.uniHighlight

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
        /**
         * Only the "languages" key of the options object is read, and any other keys are ignored.
         * A missing or non-object value makes the cast throw before HighLighterOptions is built.
         */
        fun createUTSHighLighterOptions(options: UTSJSONObject): HighLighterOptions {
            return HighLighterOptions(options["languages"] as UTSJSONObject)
        }
        // Dispatches bridged calls by method id; async methods report back through the callback passed in args.
        fun registerUTSMethod() {
            // Ids are compared one by one with numberEquals, so the first matching branch wins.
            // Every branch either returns or throws.
            UTSBridge.registerUTSMethod("uni-highlight", fun(methodId: Number, args): Any? {
                // Ids 0–5 form getter/setter pairs for startIndex, endIndex and scopes, with
                // args[0] as the token. Setters take args[1] as the new value, return true, and do
                // not check args.size.
                if (numberEquals(methodId, 0)) {
                    val thisObject = args.get(0)
                    return (thisObject as IToken).startIndex
                }
                if (numberEquals(methodId, 1)) {
                    val thisObject = args.get(0)
                    (thisObject as IToken).startIndex = (args.get(1) as Number)
                    return true
                }
                if (numberEquals(methodId, 2)) {
                    val thisObject = args.get(0)
                    return (thisObject as IToken).endIndex
                }
                if (numberEquals(methodId, 3)) {
                    val thisObject = args.get(0)
                    (thisObject as IToken).endIndex = (args.get(1) as Number)
                    return true
                }
                if (numberEquals(methodId, 4)) {
                    val thisObject = args.get(0)
                    return (thisObject as IToken).scopes
                }
                if (numberEquals(methodId, 5)) {
                    val thisObject = args.get(0)
                    (thisObject as IToken).scopes = args.get(1) as UTSArray<String>
                    return true
                }
                if (numberEquals(methodId, 6)) {
                    // Constructor branches have no receiver or callback, so args.size must equal
                    // the constructor's own parameter count, and the error message reports
                    // args.size unchanged.
                    if (args.size != 3) {
                        throw UTSError("IToken.constructor parameters length error, got ${args.size} parameters")
                    }
                    // The new IToken is passed to registerJavaScriptClassInstance, and the result
                    // of that call is returned to the caller.
                    return UTSBridge.registerJavaScriptClassInstance(IToken(args[0] as Number, args[1] as Number, args[2] as UTSArray<String>))
                }
                if (numberEquals(methodId, 7)) {
                    val thisObject = args.get(0)
                    return (thisObject as ILineTokens).tokens
                }
                if (numberEquals(methodId, 8)) {
                    val thisObject = args.get(0)
                    (thisObject as ILineTokens).tokens = args.get(1) as UTSArray<IToken>
                    return true
                }
                if (numberEquals(methodId, 9)) {
                    if (args.size != 1) {
                        throw UTSError("ILineTokens.constructor parameters length error, got ${args.size} parameters")
                    }
                    return UTSBridge.registerJavaScriptClassInstance(ILineTokens(args[0] as UTSArray<IToken>))
                }
                if (numberEquals(methodId, 10)) {
                    if (args.size != 1) {
                        throw UTSError("CreateHighLighter.constructor parameters length error, got ${args.size} parameters")
                    }
                    return UTSBridge.registerJavaScriptClassInstance(CreateHighLighter(createUTSHighLighterOptions(args[0] as UTSJSONObject)))
                }
                if (numberEquals(methodId, 11)) {
                    if (args.size != 4) {
                        // The expected size of 4 covers the receiver, the callback and two real
                        // parameters. The message subtracts 2, so a call with 3 args reports "got
                        // 1 parameters".
                        throw UTSError("CreateHighLighter.tokenizeFullText parameters length error, got ${args.size - 2} parameters")
                    }
                    val thisObject = args.get(0) as CreateHighLighter
                    // The callback gets (result, null) when the promise resolves and (null, error)
                    // when it rejects.
                    thisObject.tokenizeFullText(args.get(2) as String, args.get(3) as String).then(fun(returnValue_1: UTSArray<ILineTokens>){
                        (args[1] as (result: Any?, error: Any?) -> Unit)(returnValue_1, null)
                    }).`catch`(fun(error){
                        (args[1] as (result: Any?, error: Any?) -> Unit)(null, error)
                    })
                    // Returning null only means the call was accepted, because the real result
                    // arrives later through args[1].
                    return null
                }
                if (numberEquals(methodId, 12)) {
                    if (args.size != 5) {
                        throw UTSError("CreateHighLighter.tokenizeLine parameters length error, got ${args.size - 2} parameters")
                    }
                    val thisObject = args.get(0) as CreateHighLighter
                    // The third parameter is cast to non-null Any, so a null in args[4] throws
                    // here instead of reaching tokenizeLine.
                    thisObject.tokenizeLine(args.get(2) as String, args.get(3) as String, args.get(4) as Any).then(fun(returnValue_1: ILineTokens){
                        (args[1] as (result: Any?, error: Any?) -> Unit)(returnValue_1, null)
                    }).`catch`(fun(error){
                        (args[1] as (result: Any?, error: Any?) -> Unit)(null, error)
                    })
                    return null
                }
                if (numberEquals(methodId, 13)) {
                    if (args.size != 6) {
                        throw UTSError("CreateHighLighter.tokenizeLines parameters length error, got ${args.size - 2} parameters")
                    }
                    val thisObject = args.get(0) as CreateHighLighter
                    // args[2] through args[5] map in order to two strings, a string array and a
                    // Boolean.
                    thisObject.tokenizeLines(args.get(2) as String, args.get(3) as String, args.get(4) as UTSArray<String>, args.get(5) as Boolean).then(fun(returnValue_1: UTSArray<ILineTokens>){
                        (args[1] as (result: Any?, error: Any?) -> Unit)(returnValue_1, null)
                    }).`catch`(fun(error){
                        (args[1] as (result: Any?, error: Any?) -> Unit)(null, error)
                    })
                    return null
                }
                if (numberEquals(methodId, 14)) {
                    if (args.size != 3) {
                        throw UTSError("CreateHighLighter.releaseSession parameters length error, got ${args.size - 2} parameters")
                    }
                    val thisObject = args.get(0) as CreateHighLighter
                    // releaseSession resolves with Unit, and that Unit is passed to the callback
                    // as the result.
                    thisObject.releaseSession(args.get(2) as String).then(fun(returnValue_1: Unit){
                        (args[1] as (result: Any?, error: Any?) -> Unit)(returnValue_1, null)
                    }).`catch`(fun(error){
                        (args[1] as (result: Any?, error: Any?) -> Unit)(null, error)
                    })
                    return null
                }
                if (numberEquals(methodId, 15)) {
                    val thisObject = args.get(0)
                    // Ids 15–17 do the same for lineTokens that ids 7–9 do for ILineTokens:
                    // getter, setter and one-argument constructor.
                    return (thisObject as lineTokens).tokens
                }
                if (numberEquals(methodId, 16)) {
                    val thisObject = args.get(0)
                    (thisObject as lineTokens).tokens = args.get(1) as UTSArray<IToken>
                    return true
                }
                if (numberEquals(methodId, 17)) {
                    if (args.size != 1) {
                        throw UTSError("lineTokens.constructor parameters length error, got ${args.size} parameters")
                    }
                    return UTSBridge.registerJavaScriptClassInstance(lineTokens(args[0] as UTSArray<IToken>))
                }
                if (numberEquals(methodId, 18)) {
                    if (args.size != 2) {
                        // createHighLighter has no receiver, so args[0] is the callback and
                        // args[1] holds the options. The message subtracts only 1 for this reason.
                        throw UTSError("createHighLighter parameters length error, got ${args.size - 1} parameters")
                    }
                    createHighLighter(createUTSHighLighterOptions(args[1] as UTSJSONObject)).then(fun(returnValue_1: CreateHighLighterRes){
                        (args[0] as (result: Any?, error: Any?) -> Unit)(returnValue_1, null)
                    }).`catch`(fun(error){
                        (args[0] as (result: Any?, error: Any?) -> Unit)(null, error)
                    })
                    return null
                }
                // Any id outside 0–18 lands here. For example, id 19 throws "methodId 19 not found
                // in module uni-highlight".
                throw UTSError("methodId ${methodId.toString(10)} not found in module uni-highlight")
            })
        }
    }
}
