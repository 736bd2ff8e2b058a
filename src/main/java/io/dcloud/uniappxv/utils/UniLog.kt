/*
 * Static wrappers over android.util.Log; @JvmStatic lets Java call UniLog.i directly, and
 * @JvmOverloads gives Java the w and e forms without a throwable.
 */
package io.dcloud.uniappxv.utils

import android.util.Log

object UniLog {
    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, msg: String, tr: Throwable? = null) {
        Log.w(tag, msg, tr)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }

    @JvmStatic
    fun getStackTraceString(tr: Throwable?): String = Log.getStackTraceString(tr)
}
