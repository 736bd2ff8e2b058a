/*
 * Registers one bridge callback under a fixed module name; the JavaScript side calls it with a
 * numeric method id and an argument array, and each id is routed to one NativeLoading operation.
 * For instance operations, slot 0 of the array holds the target NativeLoading and any arguments
 * follow it. Ids 0 and 1 read and write `$element`. From 3 to 18, each odd id reads a property and
 * the next even id writes that same property. Ids 19 to 23 call instance methods, and id 2
 * constructs a new instance.
 */
package uts.sdk.modules.DCloudUniLoading

import android.graphics.drawable.AnimatedVectorDrawable
import android.widget.LinearLayout
import android.widget.ProgressBar
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

class UniUTSMethodRegister {
    companion object {
        // Dispatches NativeLoading constructor, property accessors and methods by method id.
        fun registerUTSMethod() {
            // This name is the key passed to the bridge, and it also appears in the error thrown
            // for an unknown id.
            val moduleName = "_uni-loading";

            // Whatever the lambda returns goes back to the caller. The getters return the field
            // value, and the setters return true as an acknowledgement.
            UTSBridge.registerUTSMethod(moduleName) { methodId: Number, parameters: Array<Any?> ->
                if (numberEquals(methodId, 0)) {
                    // The getter branches do not check the array size. A missing slot throws
                    // ArrayIndexOutOfBoundsException, and a wrong type in slot 0 throws
                    // ClassCastException.
                    val _this = parameters[0] as NativeLoading
                    return@registerUTSMethod _this.`$element`;
                } else if (numberEquals(methodId, 1)) {
                    val _this = parameters[0] as NativeLoading
                    val v = parameters[1] as UniNativeViewElement
                    _this.`$element` = v
                    return@registerUTSMethod true;
                } else if (numberEquals(methodId, 2)) {
                    // The constructor has no receiver slot, so the error message reports the full
                    // size. Every method-call branch instead subtracts one from the size.
                    if (parameters.size !== 1) throw UTSError("NativeLoading.constructor parameters length error, got " + (parameters.size) + " parameters")
                    val args0 = parameters[0] as UniNativeViewElement;
                    val instance = NativeLoading(args0);
                    // The caller receives whatever registerJavaScriptClassInstance returns for the
                    // new instance, not the NativeLoading object itself.
                    return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(instance);
                } else if (numberEquals(methodId, 3)) {
                    val _this = parameters[0] as NativeLoading
                    return@registerUTSMethod _this.currentAnimatedVectorDrawable;
                } else if (numberEquals(methodId, 4)) {
                    val _this = parameters[0] as NativeLoading
                    // This is a nullable cast, so passing null clears the drawable instead of
                    // failing.
                    val v = parameters[1] as AnimatedVectorDrawable?
                    _this.currentAnimatedVectorDrawable = v
                    return@registerUTSMethod true;
                } else if (numberEquals(methodId, 5)) {
                    val _this = parameters[0] as NativeLoading
                    return@registerUTSMethod _this.newColor;
                } else if (numberEquals(methodId, 6)) {
                    val _this = parameters[0] as NativeLoading
                    // Numbers arrive as Double and are truncated toward zero. For example, 3.9
                    // becomes 3 and -2.7 becomes -2. An argument boxed as any other Number type
                    // throws ClassCastException here.
                    val v = (parameters[1] as Double).toInt()
                    _this.newColor = v
                    return@registerUTSMethod true;
                } else if (numberEquals(methodId, 7)) {
                    val _this = parameters[0] as NativeLoading
                    return@registerUTSMethod _this.customBorder;
                } else if (numberEquals(methodId, 8)) {
                    val _this = parameters[0] as NativeLoading
                    // This is a non-null cast, so passing null throws instead of clearing the
                    // value. The container, progress bar and drawable setters behave differently
                    // because they accept null.
                    val v = parameters[1] as String
                    _this.customBorder = v
                    return@registerUTSMethod true;
                } else if (numberEquals(methodId, 9)) {
                    val _this = parameters[0] as NativeLoading
                    return@registerUTSMethod _this.drawableId;
                } else if (numberEquals(methodId, 10)) {
                    val _this = parameters[0] as NativeLoading
                    // This uses the same Double-to-Int truncation as newColor, so a fractional id
                    // is cut down to its whole part.
                    val v = (parameters[1] as Double).toInt()
                    _this.drawableId = v
                    return@registerUTSMethod true;
                } else if (numberEquals(methodId, 11)) {
                    val _this = parameters[0] as NativeLoading
                    return@registerUTSMethod _this.pbContainer;
                } else if (numberEquals(methodId, 12)) {
                    val _this = parameters[0] as NativeLoading
                    val v = parameters[1] as LinearLayout?
                    _this.pbContainer = v
                    return@registerUTSMethod true;
                } else if (numberEquals(methodId, 13)) {
                    val _this = parameters[0] as NativeLoading
                    return@registerUTSMethod _this.progressBarView;
                } else if (numberEquals(methodId, 14)) {
                    val _this = parameters[0] as NativeLoading
                    val v = parameters[1] as ProgressBar?
                    _this.progressBarView = v
                    return@registerUTSMethod true;
                } else if (numberEquals(methodId, 15)) {
                    val _this = parameters[0] as NativeLoading
                    return@registerUTSMethod _this.mPaused;
                } else if (numberEquals(methodId, 16)) {
                    val _this = parameters[0] as NativeLoading
                    // Only a non-null Boolean is accepted. A number such as 0 or 1 fails the cast.
                    val v = parameters[1] as Boolean
                    _this.mPaused = v
                    return@registerUTSMethod true;
                } else if (numberEquals(methodId, 17)) {
                    val _this = parameters[0] as NativeLoading
                    return@registerUTSMethod _this.layoutParams;
                } else if (numberEquals(methodId, 18)) {
                    val _this = parameters[0] as NativeLoading
                    val v = parameters[1] as LinearLayout.LayoutParams
                    _this.layoutParams = v
                    return@registerUTSMethod true;
                } else if (numberEquals(methodId, 19)) {
                    // Slot 0 is the receiver, so the message shows the argument count the caller
                    // actually passed. For example, bindView called with one stray argument gives
                    // size 2 and reports "got 1".
                    if (parameters.size !== 1) throw UTSError("NativeLoading.bindView parameters length error, got " + (parameters.size - 1) + " parameters")
                    val _this = parameters[0] as NativeLoading
                    return@registerUTSMethod _this.bindView();
                } else if (numberEquals(methodId, 20)) {
                    // updatePaused accepts exactly the receiver plus one Boolean. Size 3 is
                    // rejected and reported as "got 2".
                    if (parameters.size !== 2) throw UTSError("NativeLoading.updatePaused parameters length error, got " + (parameters.size - 1) + " parameters")
                    val _this = parameters[0] as NativeLoading
                    val arg0 = parameters[1] as Boolean
                    return@registerUTSMethod _this.updatePaused(arg0);
                } else if (numberEquals(methodId, 21)) {
                    // The array size decides how many of the two optional style strings were
                    // supplied, and any missing one becomes null. For example, size 2 calls
                    // updateStyle(arg0, null), while size 4 falls to the else branch and reports
                    // "got 3".
                    when (parameters.size) {
                        1 -> {
                            val _this = parameters[0] as NativeLoading
                            return@registerUTSMethod _this.updateStyle(null, null);
                        }
                        2 -> {
                            val _this = parameters[0] as NativeLoading
                            val arg0 = parameters[1] as String?
                            return@registerUTSMethod _this.updateStyle(arg0, null);
                        }
                        3 -> {
                            val _this = parameters[0] as NativeLoading
                            val arg0 = parameters[1] as String?
                            val arg1 = parameters[2] as String?
                            return@registerUTSMethod _this.updateStyle(arg0, arg1);
                        }
                        else -> throw UTSError("NativeLoading.updateStyle parameters length error, got " + (parameters.size - 1) + " parameters")
                    }
                } else if (numberEquals(methodId, 22)) {
                    // updateUI, like bindView and destroy, accepts only the receiver.
                    if (parameters.size !== 1) throw UTSError("NativeLoading.updateUI parameters length error, got " + (parameters.size - 1) + " parameters")
                    val _this = parameters[0] as NativeLoading
                    return@registerUTSMethod _this.updateUI();
                } else if (numberEquals(methodId, 23)) {
                    if (parameters.size !== 1) throw UTSError("NativeLoading.destroy parameters length error, got " + (parameters.size - 1) + " parameters")
                    val _this = parameters[0] as NativeLoading
                    return@registerUTSMethod _this.destroy();
                } else {
                    // toString(10) formats the id in base 10. For example, id 24 yields "methodId
                    // 24 not found in module _uni-loading".
                    throw UTSError("methodId " + methodId.toString(10) + " not found in module " + moduleName)
                }
            }

        }
    }
}
