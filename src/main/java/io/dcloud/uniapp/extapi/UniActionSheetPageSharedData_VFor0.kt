/*
 * Holds the state of one action sheet list item: a supplies the item's list key and e its text.
 * Getters record each read for reactivity, and _setData stores a value, queues jobs and marks a
 * bit in flag0.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

class UniActionSheetPageSharedData_VFor0 : UniSharedData {
    constructor(scope: UniSharedDataPage) : super(scope){
    }
    private val _filename = "uni_modules/uni-actionSheet/pages/actionSheet/actionSheet.uvue"
    override fun get_filename(): String {
        return _filename
    }
    var a: String = ""

    fun get_a(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "a")
        return a
    }
    var e: String = ""

    fun get_e(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "e")
        return e
    }
    override fun _setData(key: String, value: Any?) {
        when (key) {
            "a" -> {
                a = value as String
            
                _queueJobs("a")
                // Bit 0x1 marks a and 0x10 marks e; the page's item text effect checks only 0x10.
                // Unknown keys are ignored, and a null or mistyped value throws at the cast.
                set_flag0(get_flag0() or 0x00000001)
            }
            "e" -> {
                e = value as String
            
                _queueJobs("e")
                set_flag0(get_flag0() or 0x00000010)
            }
        }
    }
}
