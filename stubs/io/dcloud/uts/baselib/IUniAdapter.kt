// Stand-in for DCloud's UTS runtime (io.dcloud.uts.baselib), written from its callers in this tree:
// what the host gives the base library (implemented by io.dcloud.uniappxv.UniAdapterImpl).
package io.dcloud.uts.baselib

import android.content.Context
import android.content.SharedPreferences

interface IUniAdapter {
    fun appContext(): Context
    fun getOrCreateBundle(context: Context, name: String): SharedPreferences
    fun appLogD(tag: String, msg: String)
    fun isPdrUtilEmpty(value: Any?): Boolean
    fun isSyncDebug(): Boolean
    fun isUniMPSDK(): Boolean
}
