/*
 * Per-item data for one danmaku entry: "a" serves as the item's v-for key and "c" as its element
 * text, and both start as empty strings. Each getter records a GET on its key before returning.
 * _setData stores the string, queues jobs for that key and ORs in the key's change bit.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

class UniDanmakuComponentSharedData_VFor0 : UniSharedData {
    constructor(scope: UniSharedDataPage) : super(scope) {
    }
    override fun get_filename(): String = "uni_modules/uni-video/components/video/danmaku.uvue"
    var a: String = ""
    var c: String = ""
    fun get_a(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "a")
        return this.a
    }
    fun get_c(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "c")
        return this.c
    }
    /**
     * Keys other than "a" and "c" are ignored. Null or non-String values throw ClassCastException.
     */
    override fun `_setData`(key: String, value: Any?) {
            // each key sets its own change bit: "a" -> 1, "c" -> 4
            if (key == "a") {
                this.a = value as String
                this.`_queueJobs`("a")
                this.set_flag0(this.get_flag0().or(1))
                return
            } else if (key == "c") {
                this.c = value as String
                this.`_queueJobs`("c")
                this.set_flag0(this.get_flag0().or(4))
            }
    }
}
