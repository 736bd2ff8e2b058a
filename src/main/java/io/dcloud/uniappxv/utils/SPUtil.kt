/*
 * Static SharedPreferences helpers keyed by file name, defaulting to "dcloud_sp". initialize must
 * run first; until then reads return null and writes or removes return false. Each named file is
 * opened once in private mode and cached in spMap.
 */
package io.dcloud.uniappxv.utils

import android.content.Context
import android.content.SharedPreferences

class SPUtil {
    companion object {
        private var context: Context? = null
        private val spMap: MutableMap<String, SharedPreferences> = mutableMapOf()
        const val defaultName = "dcloud_sp"
        @JvmStatic
        fun initialize(context: Context) {
            this.context = context
        }

        private fun getSP(name: String): SharedPreferences? {
            val sp: SharedPreferences?
            if (spMap[name] == null) {
                if (this.context != null) {
                    sp = this.context!!.getSharedPreferences(name, Context.MODE_PRIVATE)
                    spMap[name] = sp
                } else {
                    return null
                }
            } else {
                sp = spMap[name]
            }
            return sp
        }

        @JvmStatic
        fun put(key: String, value: String, name: String = defaultName): Boolean {
            val sp = getSP(name)
            if (sp != null) {
                // commit writes synchronously and its success flag is returned to the caller.
                return sp.edit().putString(key, value).commit()
            }
            return false

        }

        @JvmStatic
        fun put(key: String, value: Int, name: String = defaultName): Boolean {
            val sp = getSP(name)
            if (sp != null) {
                return sp.edit().putInt(key, value).commit()
            }
            return false
        }

        /**
         * Null for a missing key, for no context, or when the key holds a non-String value, which
         * getString signals with ClassCastException.
         */
        @JvmStatic
        fun get(key: String, name: String = defaultName): String? {
            try {
                val sp = getSP(name)
                if (sp != null) {
                    return sp.getString(key, null)
                }
                return null
            } catch (e: ClassCastException) {
                return null
            }
        }

        /**
         * contains is checked first because getInt needs a default, so an absent key gives null
         * rather than 0; a non-Int value also gives null.
         */
        @JvmStatic
        fun getInt(key: String, name: String = defaultName): Int? {
            val sp = getSP(name) ?: return null
            return if (sp.contains(key)){
                try {
                    sp.getInt(key, 0)
                } catch (e: ClassCastException) {
                    null
                }
            }else{
                null
            }
        }

        @JvmStatic
        fun remove(key: String, name: String = defaultName): Boolean {
            val sp = getSP(name)
            if (sp != null) {
                return sp.edit().remove(key).commit()
            }
            return false
        }
    }
}
