/*
 * Gives the baselib adapter interface the host application context, private SharedPreferences
 * looked up by name, and fixed debug and SDK flags.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.content.SharedPreferences
import io.dcloud.uts.baselib.IUniAdapter
import java.util.Locale

class UniAdapterImpl : IUniAdapter {
    override fun appContext(): Context {
        return HostEngine.application
    }

    override fun getOrCreateBundle(context: Context, name: String): SharedPreferences {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    override fun appLogD(tag: String, msg: String) {
    }

    /**
     * True for null, for an empty string, or for any value whose toString is "null" in any letter
     * case; for example "NULL" gives true and "nil" gives false.
     */
    override fun isPdrUtilEmpty(value: Any?): Boolean {
        return when (value) {
            null -> true
            "" -> true
            else -> value.toString().length == 4 && value.toString().lowercase(Locale.ROOT) == "null"
        }
    }

    override fun isSyncDebug(): Boolean {
        return APKConfig.DEBUG
    }

    override fun isUniMPSDK(): Boolean {
        return false
    }
}
