// Stand-in for the GCanvas renderer's logger (com.taobao.gcanvas.util, not served here): debug lines to android.util.Log.
package com.taobao.gcanvas.util

import android.util.Log

object GLog {
    @JvmStatic
    fun d(msg: String) {
        Log.d("GCanvas", msg)
    }
}
