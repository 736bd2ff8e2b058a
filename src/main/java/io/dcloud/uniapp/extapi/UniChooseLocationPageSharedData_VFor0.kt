/*
 * Holds six values for chooseLocation.uvue, the file that get_filename reports. Each value can be
 * read through a get_ method that registers a reactive GET and set through _setData. There are no
 * render methods, so this class only stores values, tracks reads and queues keys.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

class UniChooseLocationPageSharedData_VFor0(scope: UniSharedDataPage): UniSharedData(scope) {
    override fun get_filename(): String = "uni_modules/uni-chooseLocation/pages/chooseLocation/chooseLocation.uvue"
    var a: String = ""
    /**
     * Tracks the read under key "a" before returning, so reactive readers depend on this key.
     */
    fun get_a(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "a")
        return a
    }
    var b: Boolean = false
    fun get_b(r: VueReactivity): Boolean {
        r.track(this, TrackOpTypes.GET, "b")
        return b
    }
    var c: String = ""
    fun get_c(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "c")
        return c
    }
    var g: String = ""
    fun get_g(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "g")
        return g
    }
    var i: String = ""
    fun get_i(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "i")
        return i
    }
    var j: String = ""
    fun get_j(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "j")
        return j
    }
    /**
     * Assigns the field, then queues the key, then marks its bit in _flag0. Unmatched keys change
     * nothing. A null or mistyped value makes the cast throw before the field or the flags change.
     */
    override fun _setData(key: String, value: Any?) {
        when (key) {
            "a" -> {
                this.a = value as String
                this._queueJobs("a")
                this._flag0 = this._flag0 or 0x1
            }
            "b" -> {
                this.b = value as Boolean
                this._queueJobs("b")
                this._flag0 = this._flag0 or 0x2
            }
            "c" -> {
                this.c = value as String
                this._queueJobs("c")
                this._flag0 = this._flag0 or 0x4
            }
            "g" -> {
                this.g = value as String
                this._queueJobs("g")
                // Bits follow the key's letter position from a, so g gives 1 shl 6 = 0x40, i gives
                // 1 shl 8 = 0x100 and j gives 1 shl 9 = 0x200.
                this._flag0 = this._flag0 or 0x40
            }
            "i" -> {
                this.i = value as String
                this._queueJobs("i")
                this._flag0 = this._flag0 or 0x100
            }
            "j" -> {
                this.j = value as String
                this._queueJobs("j")
                this._flag0 = this._flag0 or 0x200
            }
        }
    }
}
