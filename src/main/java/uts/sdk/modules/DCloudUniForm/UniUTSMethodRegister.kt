/*
 * Routes calls from the JavaScript side of the "_uni-form" module to the native input and textarea
 * classes through one handler registered with UTSBridge. Each call carries a numeric method id and
 * an argument array, and the id picks a constructor, a method, or a property getter or setter on
 * NativeInputView, UniInputElement, NativeTextareaView or UniTextareaElement. For instance
 * members, args[0] is the receiver and the remaining entries are the parameters, cast to the types
 * the target expects; constructors have no receiver. Each branch either returns a value (the
 * method result, null for methods without one, true after a property set) or throws a UTSError,
 * and an id that no branch claims reaches a final UTSError.
 */
package uts.sdk.modules.DCloudUniForm

import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import java.lang.ref.WeakReference

/**
 * Holds no state of its own; its only job is to expose registerUTSMethod through the companion
 * object, so callers need no instance.
 */
open class UniUTSMethodRegister {
    companion object {
        /**
         * Must be called before the JavaScript side invokes any "_uni-form" method, because until
         * then the bridge has no handler for that module name. Calling it again hands the bridge
         * the same lambda again; what the bridge does with a second registration is up to
         * UTSBridge.
         */
        fun registerUTSMethod() {
            // Dispatches calls from the JS side by method id
            UTSBridge.registerUTSMethod("_uni-form") { methodID: Number,args: Array<Any?> ->
                if (numberEquals(methodID, 0)) {
                    // The constructor has no receiver, so all 25 entries are constructor
                    // arguments. For the same reason its error message reports args.size as it is
                    // instead of subtracting one: 24 entries give "got 24 parameters".
                    if (args.size !== 25) {
                        throw UTSError("NativeInputView.constructor parameters length error, got ".plus(args.size).plus(" parameters"))
                    }
                    // The arguments are cast in order, so the first bad entry throws and no view
                    // is built. Entries declared with "as String?" (positions 1 to 8) accept null.
                    // Entries declared with "as String" or "as Number" reject null and wrong
                    // types. Entries with !! (positions 11, 14, 15 and 18 to 21) reject only null
                    // and pass any type through. The new view is handed to
                    // registerJavaScriptClassInstance, and its return value goes back to
                    // JavaScript; later ids expect that view back as args[0].
                    return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(
                    NativeInputView(
                        args[0] as UniNativeViewElement,
                        args[1] as String?,
                        args[2] as String?,
                        args[3] as String?,
                        args[4] as String?,
                        args[5] as String?,
                        args[6] as String?,
                        args[7] as String?,
                        args[8] as String?,
                        args[9] as String,
                        args[10] as String,
                        args[11]!!,
                        args[12] as Number,
                        args[13] as Number,
                        args[14]!!,
                        args[15]!!,
                        args[16] as Number,
                        args[17] as String,
                        args[18]!!,
                        args[19]!!,
                        args[20]!!,
                        args[21]!!,
                        args[22] as Number,
                        args[23] as String,
                        args[24] as Number
                        ))
                }
                // From here on, args[0] is the receiver. So the message subtracts one to count
                // only the real parameters: a getKeyboardLogicalWindowHeight call sent with one
                // stray extra argument has size 2 and reports "got 1 parameters". An empty array
                // reports "got -1 parameters".
                if (numberEquals(methodID, 1)) {
                    if (args.size !== 1) {
                        throw UTSError("NativeInputView.getKeyboardLogicalWindowHeight parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    // The view's return value goes straight back to JavaScript without conversion.
                    return@registerUTSMethod (args[0] as NativeInputView).getKeyboardLogicalWindowHeight()
                }
                // Size 3 means the receiver plus exactly two Number parameters. A missing or
                // non-numeric value fails at the cast before the view is touched.
                if (numberEquals(methodID, 2)) {
                    if (args.size !== 3) {
                        throw UTSError("NativeInputView.onKeyboardHeightChangedFromManager parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).onKeyboardHeightChangedFromManager(args[1] as Number,args[2] as Number)
                    // onKeyboardHeightChangedFromManager produces nothing to return, so the bridge
                    // gets an explicit null. The same pattern is used for every method without a
                    // result.
                    return@registerUTSMethod null
                }
                // A getter with no parameters, so only the receiver is allowed and size must be
                // exactly 1.
                if (numberEquals(methodID, 3)) {
                    if (args.size !== 1) {
                        throw UTSError("NativeInputView.getValue parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    // Whatever getValue returns, including null if its type allows it, is passed
                    // back unchanged.
                    return@registerUTSMethod (args[0] as NativeInputView).getValue()
                }
                // Same receiver-only check as getValue.
                if (numberEquals(methodID, 4)) {
                    if (args.size !== 1) {
                        throw UTSError("NativeInputView.getEditText parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    // The returned object goes back to JavaScript unchanged; how the bridge
                    // represents it there is up to UTSBridge.
                    return@registerUTSMethod (args[0] as NativeInputView).getEditText()
                }
                // updateValue takes a non-null String. A null from JavaScript fails at the cast,
                // so the value cannot be cleared through this id by sending null.
                if (numberEquals(methodID, 5)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeInputView.updateValue parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).updateValue(args[1] as String)
                    return@registerUTSMethod null
                }
                // The disabled flag is checked only for null with !!. It is not cast to Boolean,
                // so its interpretation is left to updateDisabled.
                if (numberEquals(methodID, 6)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeInputView.updateDisabled parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).updateDisabled(args[1]!!)
                    return@registerUTSMethod null
                }
                // updateType requires a non-null String, unlike the !! parameters around it.
                if (numberEquals(methodID, 7)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeInputView.updateType parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).updateType(args[1] as String)
                    return@registerUTSMethod null
                }
                // updatePassword, like updateDisabled, takes any non-null value.
                if (numberEquals(methodID, 8)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeInputView.updatePassword parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).updatePassword(args[1]!!)
                    return@registerUTSMethod null
                }
                // The maximum length arrives as a Number and is handed over without conversion to
                // Int, so rounding or range rules live in the view.
                if (numberEquals(methodID, 9)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeInputView.updateMaxLength parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).updateMaxLength(args[1] as Number)
                    return@registerUTSMethod null
                }
                // Cursor spacing is also a raw Number; this branch does no range check.
                if (numberEquals(methodID, 10)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeInputView.updateCursorSpacing parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).updateCursorSpacing(args[1] as Number)
                    return@registerUTSMethod null
                }
                // The cursor colour is a non-null String passed as is; parsing happens in the
                // view.
                if (numberEquals(methodID, 11)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeInputView.updateCursorColor parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).updateCursorColor(args[1] as String)
                    return@registerUTSMethod null
                }
                // updateAutoFocus and updateFocus share the !! pattern, so any non-null value is
                // accepted.
                if (numberEquals(methodID, 12)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeInputView.updateAutoFocus parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).updateAutoFocus(args[1]!!)
                    return@registerUTSMethod null
                }
                if (numberEquals(methodID, 13)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeInputView.updateFocus parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).updateFocus(args[1]!!)
                    return@registerUTSMethod null
                }
                // The confirm type is a non-null String.
                if (numberEquals(methodID, 14)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeInputView.updateConfirmType parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).updateConfirmType(args[1] as String)
                    return@registerUTSMethod null
                }
                // updateConfirmHold takes any non-null value, like the other flag-style setters.
                if (numberEquals(methodID, 15)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeInputView.updateConfirmHold parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).updateConfirmHold(args[1]!!)
                    return@registerUTSMethod null
                }
                // Cursor, selection start and selection end each arrive as one Number in their own
                // call. This branch sets no order among them, so one JavaScript update can become
                // up to three separate native calls.
                if (numberEquals(methodID, 16)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeInputView.updateCursor parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).updateCursor(args[1] as Number)
                    return@registerUTSMethod null
                }
                if (numberEquals(methodID, 17)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeInputView.updateSelectionStart parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).updateSelectionStart(args[1] as Number)
                    return@registerUTSMethod null
                }
                if (numberEquals(methodID, 18)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeInputView.updateSelectionEnd parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).updateSelectionEnd(args[1] as Number)
                    return@registerUTSMethod null
                }
                // beginUpdateBatch and endUpdateBatch take only the receiver. The dispatcher just
                // forwards them and does not track whether a begin is matched by an end.
                if (numberEquals(methodID, 19)) {
                    if (args.size !== 1) {
                        throw UTSError("NativeInputView.beginUpdateBatch parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).beginUpdateBatch()
                    return@registerUTSMethod null
                }
                if (numberEquals(methodID, 20)) {
                    if (args.size !== 1) {
                        throw UTSError("NativeInputView.endUpdateBatch parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).endUpdateBatch()
                    return@registerUTSMethod null
                }
                // updateAdjustPosition and updateHoldKeyboard take any non-null value.
                if (numberEquals(methodID, 21)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeInputView.updateAdjustPosition parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).updateAdjustPosition(args[1]!!)
                    return@registerUTSMethod null
                }
                if (numberEquals(methodID, 22)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeInputView.updateHoldKeyboard parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).updateHoldKeyboard(args[1]!!)
                    return@registerUTSMethod null
                }
                // The style setters from here on accept an optional argument. Size 1 (receiver
                // only) sends null, which lets JavaScript clear the style by leaving the argument
                // out. Size 2 sends the value, which may itself be null because of "as String?".
                // Any other size throws: size 3 reports "got 2 parameters".
                if (numberEquals(methodID, 23)) {
                    if (args.size === 1) {
                        (args[0] as NativeInputView).updateFontSize(null)
                        return@registerUTSMethod null
                    }
                    if (args.size === 2) {
                        (args[0] as NativeInputView).updateFontSize(args[1] as String?)
                        return@registerUTSMethod null
                    }
                    // Reached only when the size is neither 1 nor 2. An empty array therefore
                    // reports "got -1 parameters" here too.
                    throw UTSError("NativeInputView.updateFontSize parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                }
                // Same optional-argument rule for the text colour: a missing or null value becomes
                // null.
                if (numberEquals(methodID, 24)) {
                    if (args.size === 1) {
                        (args[0] as NativeInputView).updateColor(null)
                        return@registerUTSMethod null
                    }
                    if (args.size === 2) {
                        (args[0] as NativeInputView).updateColor(args[1] as String?)
                        return@registerUTSMethod null
                    }
                    throw UTSError("NativeInputView.updateColor parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                }
                // Line height follows the same optional pattern and is passed as a String, so
                // units inside it are left to updateLineHeight.
                if (numberEquals(methodID, 25)) {
                    if (args.size === 1) {
                        (args[0] as NativeInputView).updateLineHeight(null)
                        return@registerUTSMethod null
                    }
                    if (args.size === 2) {
                        (args[0] as NativeInputView).updateLineHeight(args[1] as String?)
                        return@registerUTSMethod null
                    }
                    throw UTSError("NativeInputView.updateLineHeight parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                }
                // Letter spacing, also an optional String.
                if (numberEquals(methodID, 26)) {
                    if (args.size === 1) {
                        (args[0] as NativeInputView).updateLetterSpacing(null)
                        return@registerUTSMethod null
                    }
                    if (args.size === 2) {
                        (args[0] as NativeInputView).updateLetterSpacing(args[1] as String?)
                        return@registerUTSMethod null
                    }
                    throw UTSError("NativeInputView.updateLetterSpacing parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                }
                // Font weight, optional String; no check is made against a set of allowed values.
                if (numberEquals(methodID, 27)) {
                    if (args.size === 1) {
                        (args[0] as NativeInputView).updateFontWeight(null)
                        return@registerUTSMethod null
                    }
                    if (args.size === 2) {
                        (args[0] as NativeInputView).updateFontWeight(args[1] as String?)
                        return@registerUTSMethod null
                    }
                    throw UTSError("NativeInputView.updateFontWeight parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                }
                // Font style, optional String.
                if (numberEquals(methodID, 28)) {
                    if (args.size === 1) {
                        (args[0] as NativeInputView).updateFontStyle(null)
                        return@registerUTSMethod null
                    }
                    if (args.size === 2) {
                        (args[0] as NativeInputView).updateFontStyle(args[1] as String?)
                        return@registerUTSMethod null
                    }
                    throw UTSError("NativeInputView.updateFontStyle parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                }
                // Font family, optional String.
                if (numberEquals(methodID, 29)) {
                    if (args.size === 1) {
                        (args[0] as NativeInputView).updateFontFamily(null)
                        return@registerUTSMethod null
                    }
                    if (args.size === 2) {
                        (args[0] as NativeInputView).updateFontFamily(args[1] as String?)
                        return@registerUTSMethod null
                    }
                    throw UTSError("NativeInputView.updateFontFamily parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                }
                // Text alignment, optional String.
                if (numberEquals(methodID, 30)) {
                    if (args.size === 1) {
                        (args[0] as NativeInputView).updateTextAlign(null)
                        return@registerUTSMethod null
                    }
                    if (args.size === 2) {
                        (args[0] as NativeInputView).updateTextAlign(args[1] as String?)
                        return@registerUTSMethod null
                    }
                    throw UTSError("NativeInputView.updateTextAlign parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                }
                // Direction, optional String; this is the last optional-argument branch for
                // NativeInputView.
                if (numberEquals(methodID, 31)) {
                    if (args.size === 1) {
                        (args[0] as NativeInputView).updateDirection(null)
                        return@registerUTSMethod null
                    }
                    if (args.size === 2) {
                        (args[0] as NativeInputView).updateDirection(args[1] as String?)
                        return@registerUTSMethod null
                    }
                    throw UTSError("NativeInputView.updateDirection parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                }
                // Receiver plus two Number coordinates of a touch end, stored by the view through
                // cacheEditorTouchEnd.
                if (numberEquals(methodID, 32)) {
                    if (args.size !== 3) {
                        throw UTSError("NativeInputView.cacheEditorTouchEnd parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).cacheEditorTouchEnd(args[1] as Number,args[2] as Number)
                    return@registerUTSMethod null
                }
                // Receiver only. handlePageTouchEndFocus takes no parameters here, so whatever it
                // needs must already be in the view, such as values left by cacheEditorTouchEnd.
                if (numberEquals(methodID, 33)) {
                    if (args.size !== 1) {
                        throw UTSError("NativeInputView.handlePageTouchEndFocus parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).handlePageTouchEndFocus()
                    return@registerUTSMethod null
                }
                // destroy is forwarded like any other method. This dispatcher keeps no registry of
                // its own, so it does nothing to stop later ids from being called on the same
                // receiver.
                if (numberEquals(methodID, 34)) {
                    if (args.size !== 1) {
                        throw UTSError("NativeInputView.destroy parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeInputView).destroy()
                    return@registerUTSMethod null
                }
                // Property access on UniInputElement skips the argument-count check. The getter
                // reads args[0] and ignores extra entries.
                if (numberEquals(methodID, 35)) {
                    return@registerUTSMethod (args[0] as UniInputElement).inputView
                }
                // The setter reads args[1] with no size check, so a call without a value throws an
                // index error instead of a UTSError. "as WeakReference<*>?" allows null, which
                // clears the reference.
                if (numberEquals(methodID, 36)) {
                    (args[0] as UniInputElement).inputView = args[1] as WeakReference<*>?
                    return@registerUTSMethod true
                }
                // tagName is read and written directly as a String; the setter below rejects null.
                if (numberEquals(methodID, 37)) {
                    return@registerUTSMethod (args[0] as UniInputElement).tagName
                }
                if (numberEquals(methodID, 38)) {
                    (args[0] as UniInputElement).tagName = args[1] as String
                    return@registerUTSMethod true
                }
                // nodeName uses the same unchecked getter and setter pair as tagName.
                if (numberEquals(methodID, 39)) {
                    return@registerUTSMethod (args[0] as UniInputElement).nodeName
                }
                if (numberEquals(methodID, 40)) {
                    (args[0] as UniInputElement).nodeName = args[1] as String
                    return@registerUTSMethod true
                }
                // value is read straight from the element; whether that reflects the native view
                // is decided by UniInputElement.
                if (numberEquals(methodID, 41)) {
                    return@registerUTSMethod (args[0] as UniInputElement).value
                }
                // Writing value sets only the element property here; whether that also reaches the
                // native view depends on UniInputElement's setter.
                if (numberEquals(methodID, 42)) {
                    (args[0] as UniInputElement).value = args[1] as String
                    return@registerUTSMethod true
                }
                // name, plain String property.
                if (numberEquals(methodID, 43)) {
                    return@registerUTSMethod (args[0] as UniInputElement).name
                }
                if (numberEquals(methodID, 44)) {
                    (args[0] as UniInputElement).name = args[1] as String
                    return@registerUTSMethod true
                }
                // type, plain String property on the element. It is separate from
                // NativeInputView.updateType, which has its own id.
                if (numberEquals(methodID, 45)) {
                    return@registerUTSMethod (args[0] as UniInputElement).type
                }
                if (numberEquals(methodID, 46)) {
                    (args[0] as UniInputElement).type = args[1] as String
                    return@registerUTSMethod true
                }
                // disabled is cast to Boolean on set, unlike the !! values passed to
                // updateDisabled, so a non-Boolean value fails here.
                if (numberEquals(methodID, 47)) {
                    return@registerUTSMethod (args[0] as UniInputElement).disabled
                }
                if (numberEquals(methodID, 48)) {
                    (args[0] as UniInputElement).disabled = args[1] as Boolean
                    return@registerUTSMethod true
                }
                // autofocus, Boolean property with the same strict cast on set.
                if (numberEquals(methodID, 49)) {
                    return@registerUTSMethod (args[0] as UniInputElement).autofocus
                }
                if (numberEquals(methodID, 50)) {
                    (args[0] as UniInputElement).autofocus = args[1] as Boolean
                    return@registerUTSMethod true
                }
                // getAttribute and getAnyAttribute both take the receiver and one non-null String
                // key. Their results go back to JavaScript unchanged.
                if (numberEquals(methodID, 51)) {
                    if (args.size !== 2) {
                        throw UTSError("UniInputElement.getAttribute parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    return@registerUTSMethod (args[0] as UniInputElement).getAttribute(args[1] as String)
                }
                if (numberEquals(methodID, 52)) {
                    if (args.size !== 2) {
                        throw UTSError("UniInputElement.getAnyAttribute parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    return@registerUTSMethod (args[0] as UniInputElement).getAnyAttribute(args[1] as String)
                }
                // setAttribute needs exactly a key and a value, both non-null Strings, so null
                // cannot be sent as an attribute value.
                if (numberEquals(methodID, 53)) {
                    if (args.size !== 3) {
                        throw UTSError("UniInputElement.setAttribute parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as UniInputElement).setAttribute(args[1] as String,args[2] as String)
                    return@registerUTSMethod null
                }
                // focus and blur take only the receiver and return null.
                if (numberEquals(methodID, 54)) {
                    if (args.size !== 1) {
                        throw UTSError("UniInputElement.focus parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as UniInputElement).focus()
                    return@registerUTSMethod null
                }
                if (numberEquals(methodID, 55)) {
                    if (args.size !== 1) {
                        throw UTSError("UniInputElement.blur parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as UniInputElement).blur()
                    return@registerUTSMethod null
                }
                // Unlike the input constructor, the textarea constructor takes a single element
                // and no other options. Its message also reports args.size without subtracting
                // one, since there is no receiver.
                if (numberEquals(methodID, 56)) {
                    if (args.size !== 1) {
                        throw UTSError("NativeTextareaView.constructor parameters length error, got ".plus(args.size).plus(" parameters"))
                    }
                    // Registered the same way as NativeInputView, so later textarea ids expect
                    // this instance as args[0].
                    return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(NativeTextareaView(
                        args[0] as UniNativeViewElement
                    ))
                }
                // The textarea ids from here on mirror the NativeInputView ones in the same order
                // and with the same argument rules. updateType and updatePassword have no textarea
                // counterpart.
                if (numberEquals(methodID, 57)) {
                    if (args.size !== 1) {
                        throw UTSError("NativeTextareaView.getKeyboardLogicalWindowHeight parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    return@registerUTSMethod (args[0] as NativeTextareaView).getKeyboardLogicalWindowHeight()
                }
                // Same two-Number keyboard callback as the input view.
                if (numberEquals(methodID, 58)) {
                    if (args.size !== 3) {
                        throw UTSError("NativeTextareaView.onKeyboardHeightChangedFromManager parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).onKeyboardHeightChangedFromManager(args[1] as Number,args[2] as Number)
                    return@registerUTSMethod null
                }
                if (numberEquals(methodID, 59)) {
                    if (args.size !== 1) {
                        throw UTSError("NativeTextareaView.getValue parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    return@registerUTSMethod (args[0] as NativeTextareaView).getValue()
                }
                if (numberEquals(methodID, 60)) {
                    if (args.size !== 1) {
                        throw UTSError("NativeTextareaView.getEditText parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    return@registerUTSMethod (args[0] as NativeTextareaView).getEditText()
                }
                // updateValue needs a non-null String, as with the input view.
                if (numberEquals(methodID, 61)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeTextareaView.updateValue parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).updateValue(args[1] as String)
                    return@registerUTSMethod null
                }
                // Disabled flag, passed as any non-null value.
                if (numberEquals(methodID, 62)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeTextareaView.updateDisabled parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).updateDisabled(args[1]!!)
                    return@registerUTSMethod null
                }
                // Maximum length and cursor spacing arrive as raw Numbers.
                if (numberEquals(methodID, 63)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeTextareaView.updateMaxLength parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).updateMaxLength(args[1] as Number)
                    return@registerUTSMethod null
                }
                if (numberEquals(methodID, 64)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeTextareaView.updateCursorSpacing parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).updateCursorSpacing(args[1] as Number)
                    return@registerUTSMethod null
                }
                // Cursor colour is a non-null String.
                if (numberEquals(methodID, 65)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeTextareaView.updateCursorColor parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).updateCursorColor(args[1] as String)
                    return@registerUTSMethod null
                }
                // Focus-related flags accept any non-null value.
                if (numberEquals(methodID, 66)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeTextareaView.updateAutoFocus parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).updateAutoFocus(args[1]!!)
                    return@registerUTSMethod null
                }
                if (numberEquals(methodID, 67)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeTextareaView.updateFocus parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).updateFocus(args[1]!!)
                    return@registerUTSMethod null
                }
                // Confirm type String and confirm-hold flag, as for the input view.
                if (numberEquals(methodID, 68)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeTextareaView.updateConfirmType parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).updateConfirmType(args[1] as String)
                    return@registerUTSMethod null
                }
                if (numberEquals(methodID, 69)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeTextareaView.updateConfirmHold parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).updateConfirmHold(args[1]!!)
                    return@registerUTSMethod null
                }
                // The batch begin and end ids take only the receiver, with no pairing enforced
                // here.
                if (numberEquals(methodID, 70)) {
                    if (args.size !== 1) {
                        throw UTSError("NativeTextareaView.beginUpdateBatch parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).beginUpdateBatch()
                    return@registerUTSMethod null
                }
                if (numberEquals(methodID, 71)) {
                    if (args.size !== 1) {
                        throw UTSError("NativeTextareaView.endUpdateBatch parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).endUpdateBatch()
                    return@registerUTSMethod null
                }
                // updateAutoHeight exists only on the textarea side and takes any non-null value.
                if (numberEquals(methodID, 72)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeTextareaView.updateAutoHeight parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).updateAutoHeight(args[1]!!)
                    return@registerUTSMethod null
                }
                // Cursor and selection positions, each a single Number per call.
                if (numberEquals(methodID, 73)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeTextareaView.updateCursor parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).updateCursor(args[1] as Number)
                    return@registerUTSMethod null
                }
                if (numberEquals(methodID, 74)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeTextareaView.updateSelectionStart parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).updateSelectionStart(args[1] as Number)
                    return@registerUTSMethod null
                }
                if (numberEquals(methodID, 75)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeTextareaView.updateSelectionEnd parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).updateSelectionEnd(args[1] as Number)
                    return@registerUTSMethod null
                }
                // updateAdjustPosition and updateHoldKeyboard, same !! rule.
                if (numberEquals(methodID, 76)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeTextareaView.updateAdjustPosition parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).updateAdjustPosition(args[1]!!)
                    return@registerUTSMethod null
                }
                if (numberEquals(methodID, 77)) {
                    if (args.size !== 2) {
                        throw UTSError("NativeTextareaView.updateHoldKeyboard parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).updateHoldKeyboard(args[1]!!)
                    return@registerUTSMethod null
                }
                // The optional style setters start here and follow the input rules: size 1 sends
                // null, size 2 sends the value or null, and any other size throws.
                if (numberEquals(methodID, 78)) {
                    if (args.size === 1) {
                        (args[0] as NativeTextareaView).updateFontSize(null)
                        return@registerUTSMethod null
                    }
                    if (args.size === 2) {
                        (args[0] as NativeTextareaView).updateFontSize(args[1] as String?)
                        return@registerUTSMethod null
                    }
                    throw UTSError("NativeTextareaView.updateFontSize parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                }
                // Text colour, optional String.
                if (numberEquals(methodID, 79)) {
                    if (args.size === 1) {
                        (args[0] as NativeTextareaView).updateColor(null)
                        return@registerUTSMethod null
                    }
                    if (args.size === 2) {
                        (args[0] as NativeTextareaView).updateColor(args[1] as String?)
                        return@registerUTSMethod null
                    }
                    throw UTSError("NativeTextareaView.updateColor parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                }
                // Line height, optional String.
                if (numberEquals(methodID, 80)) {
                    if (args.size === 1) {
                        (args[0] as NativeTextareaView).updateLineHeight(null)
                        return@registerUTSMethod null
                    }
                    if (args.size === 2) {
                        (args[0] as NativeTextareaView).updateLineHeight(args[1] as String?)
                        return@registerUTSMethod null
                    }
                    throw UTSError("NativeTextareaView.updateLineHeight parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                }
                // Letter spacing, optional String.
                if (numberEquals(methodID, 81)) {
                    if (args.size === 1) {
                        (args[0] as NativeTextareaView).updateLetterSpacing(null)
                        return@registerUTSMethod null
                    }
                    if (args.size === 2) {
                        (args[0] as NativeTextareaView).updateLetterSpacing(args[1] as String?)
                        return@registerUTSMethod null
                    }
                    throw UTSError("NativeTextareaView.updateLetterSpacing parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                }
                // Font weight, optional String.
                if (numberEquals(methodID, 82)) {
                    if (args.size === 1) {
                        (args[0] as NativeTextareaView).updateFontWeight(null)
                        return@registerUTSMethod null
                    }
                    if (args.size === 2) {
                        (args[0] as NativeTextareaView).updateFontWeight(args[1] as String?)
                        return@registerUTSMethod null
                    }
                    throw UTSError("NativeTextareaView.updateFontWeight parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                }
                // Font style, optional String.
                if (numberEquals(methodID, 83)) {
                    if (args.size === 1) {
                        (args[0] as NativeTextareaView).updateFontStyle(null)
                        return@registerUTSMethod null
                    }
                    if (args.size === 2) {
                        (args[0] as NativeTextareaView).updateFontStyle(args[1] as String?)
                        return@registerUTSMethod null
                    }
                    throw UTSError("NativeTextareaView.updateFontStyle parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                }
                // Font family, optional String.
                if (numberEquals(methodID, 84)) {
                    if (args.size === 1) {
                        (args[0] as NativeTextareaView).updateFontFamily(null)
                        return@registerUTSMethod null
                    }
                    if (args.size === 2) {
                        (args[0] as NativeTextareaView).updateFontFamily(args[1] as String?)
                        return@registerUTSMethod null
                    }
                    throw UTSError("NativeTextareaView.updateFontFamily parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                }
                // Text alignment, optional String.
                if (numberEquals(methodID, 85)) {
                    if (args.size === 1) {
                        (args[0] as NativeTextareaView).updateTextAlign(null)
                        return@registerUTSMethod null
                    }
                    if (args.size === 2) {
                        (args[0] as NativeTextareaView).updateTextAlign(args[1] as String?)
                        return@registerUTSMethod null
                    }
                    throw UTSError("NativeTextareaView.updateTextAlign parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                }
                // Direction, optional String.
                if (numberEquals(methodID, 86)) {
                    if (args.size === 1) {
                        (args[0] as NativeTextareaView).updateDirection(null)
                        return@registerUTSMethod null
                    }
                    if (args.size === 2) {
                        (args[0] as NativeTextareaView).updateDirection(args[1] as String?)
                        return@registerUTSMethod null
                    }
                    throw UTSError("NativeTextareaView.updateDirection parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                }
                // Touch-end coordinates for the textarea, two Numbers.
                if (numberEquals(methodID, 87)) {
                    if (args.size !== 3) {
                        throw UTSError("NativeTextareaView.cacheEditorTouchEnd parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).cacheEditorTouchEnd(args[1] as Number,args[2] as Number)
                    return@registerUTSMethod null
                }
                // handlePageTouchEndFocus takes only the receiver.
                if (numberEquals(methodID, 88)) {
                    if (args.size !== 1) {
                        throw UTSError("NativeTextareaView.handlePageTouchEndFocus parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).handlePageTouchEndFocus()
                    return@registerUTSMethod null
                }
                // destroy is forwarded with no extra bookkeeping in this dispatcher.
                if (numberEquals(methodID, 89)) {
                    if (args.size !== 1) {
                        throw UTSError("NativeTextareaView.destroy parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as NativeTextareaView).destroy()
                    return@registerUTSMethod null
                }
                // Getters and setters on UniTextareaElement skip the size check, like those on
                // UniInputElement.
                if (numberEquals(methodID, 90)) {
                    return@registerUTSMethod (args[0] as UniTextareaElement).textareaView
                }
                // A nullable WeakReference; null clears it, and a missing args[1] throws an index
                // error.
                if (numberEquals(methodID, 91)) {
                    (args[0] as UniTextareaElement).textareaView = args[1] as WeakReference<*>?
                    return@registerUTSMethod true
                }
                // tagName and nodeName are String properties; the setters reject null through the
                // cast.
                if (numberEquals(methodID, 92)) {
                    return@registerUTSMethod (args[0] as UniTextareaElement).tagName
                }
                if (numberEquals(methodID, 93)) {
                    (args[0] as UniTextareaElement).tagName = args[1] as String
                    return@registerUTSMethod true
                }
                if (numberEquals(methodID, 94)) {
                    return@registerUTSMethod (args[0] as UniTextareaElement).nodeName
                }
                if (numberEquals(methodID, 95)) {
                    (args[0] as UniTextareaElement).nodeName = args[1] as String
                    return@registerUTSMethod true
                }
                // value and name are String properties, read and written directly.
                if (numberEquals(methodID, 96)) {
                    return@registerUTSMethod (args[0] as UniTextareaElement).value
                }
                if (numberEquals(methodID, 97)) {
                    (args[0] as UniTextareaElement).value = args[1] as String
                    return@registerUTSMethod true
                }
                if (numberEquals(methodID, 98)) {
                    return@registerUTSMethod (args[0] as UniTextareaElement).name
                }
                if (numberEquals(methodID, 99)) {
                    (args[0] as UniTextareaElement).name = args[1] as String
                    return@registerUTSMethod true
                }
                // disabled and autofocus are cast strictly to Boolean on set.
                if (numberEquals(methodID, 100)) {
                    return@registerUTSMethod (args[0] as UniTextareaElement).disabled
                }
                if (numberEquals(methodID, 101)) {
                    (args[0] as UniTextareaElement).disabled = args[1] as Boolean
                    return@registerUTSMethod true
                }
                if (numberEquals(methodID, 102)) {
                    return@registerUTSMethod (args[0] as UniTextareaElement).autofocus
                }
                if (numberEquals(methodID, 103)) {
                    (args[0] as UniTextareaElement).autofocus = args[1] as Boolean
                    return@registerUTSMethod true
                }
                // The attribute accessors take a non-null String key, and setAttribute also needs
                // a non-null String value.
                if (numberEquals(methodID, 104)) {
                    if (args.size !== 2) {
                        throw UTSError("UniTextareaElement.getAttribute parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    return@registerUTSMethod (args[0] as UniTextareaElement).getAttribute(args[1] as String)
                }
                if (numberEquals(methodID, 105)) {
                    if (args.size !== 2) {
                        throw UTSError("UniTextareaElement.getAnyAttribute parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    return@registerUTSMethod (args[0] as UniTextareaElement).getAnyAttribute(args[1] as String)
                }
                if (numberEquals(methodID, 106)) {
                    if (args.size !== 3) {
                        throw UTSError("UniTextareaElement.setAttribute parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as UniTextareaElement).setAttribute(args[1] as String,args[2] as String)
                    return@registerUTSMethod null
                }
                // focus and blur take only the receiver.
                if (numberEquals(methodID, 107)) {
                    if (args.size !== 1) {
                        throw UTSError("UniTextareaElement.focus parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as UniTextareaElement).focus()
                    return@registerUTSMethod null
                }
                if (numberEquals(methodID, 108)) {
                    if (args.size !== 1) {
                        throw UTSError("UniTextareaElement.blur parameters length error, got ".plus(args.size.minus(1)).plus(" parameters"))
                    }
                    (args[0] as UniTextareaElement).blur()
                    return@registerUTSMethod null
                }
                // Reached only when no branch claimed the id: a number outside 0 to 108, or a
                // value numberEquals matches with none of them. The id is printed in base 10, so
                // 109 gives "methodId 109 not found in module _uni-form".
                throw UTSError("methodId ".plus(methodID.toString(10)).plus(" not found in module _uni-form"))
            }
        }
    }
}
