// Stand-in for DCloud's UTS runtime (io.dcloud.uts), written from its callers in this tree: the JS console over android.util.Log.
package io.dcloud.uts

import android.util.Log

object console {
    private fun text(args: Array<out Any?>) = args.joinToString(" ") { if (it is String) it else JSON.stringify(it) }

    fun log(vararg args: Any?) { Log.i("console", text(args)) }
    fun warn(vararg args: Any?) { Log.w("console", text(args)) }
    fun error(vararg args: Any?) { Log.e("console", text(args)) }
    fun errorV1(vararg args: Any?) { Log.e("console", args.joinToString(" ") { if (it is Throwable) Log.getStackTraceString(it) else if (it is String) it else JSON.stringify(it) }) }
}
