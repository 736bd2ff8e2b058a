/*
 * Keeps two string values, a and c, for the picker page. Getters report each read to a
 * VueReactivity, and _setData writes by key, queues jobs for it and sets that key's bit in flag0.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

class UniPickerPageSharedData_VFor2 : UniSharedData {
    constructor(scope: UniSharedDataPage) : super(scope){
    }
    public override fun get_filename(): String = "uni_modules/uni-form/pages/picker/picker.uvue"
    var a: String = ""
    /**
     * The key string given to track matches the one _setData queues jobs under.
     */
    fun get_a(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "a")
        return this.a
    };

    var c: String = ""
    fun get_c(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "c")
        return this.c
    };

    /**
     * Bits are 1 for a and 4 for c, so setting c alone from a flag0 of 0 leaves 4. Unknown keys do
     * nothing, and a cast failure happens before the field, jobs or flag0 change.
     */
    override fun _setData(key: String, value: Any?) {
        when(key){
            "a" -> {
                this.a = value as (String);
                this._queueJobs("a");
                this.set_flag0(this.get_flag0() or 1);
            }
            "c" -> {
                this.c = value as (String);
                this._queueJobs("c");
                this.set_flag0(this.get_flag0() or 4);
            }
            else -> {
            }
        }
    }
}
