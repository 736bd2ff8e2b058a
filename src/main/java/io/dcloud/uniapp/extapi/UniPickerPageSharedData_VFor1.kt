/*
 * Keeps a string a, a nullable component b and a UniSharedDataVFor c of VFor2 items for the picker
 * page. Each getter reports its read to a VueReactivity. _setData stores a value by key, queues
 * jobs for that key and ORs bit 1, 2 or 4 into flag0.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.shareddata.UniSharedDataVFor
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

class UniPickerPageSharedData_VFor1 : UniSharedData {
    constructor(scope: UniSharedDataPage) : super(scope){
    }
    public override fun get_filename(): String = "uni_modules/uni-form/pages/picker/picker.uvue"
    var a: String = ""
    fun get_a(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "a")
        return this.a
    };

    /**
     * b may stay null, since the cast in _setData lets null through.
     */
    var b: UniSharedDataComponent? = null
    fun get_b(r: VueReactivity): UniSharedDataComponent? {
        r.track(this, TrackOpTypes.GET, "b")
        return this.b
    };

    /**
     * Reading c, whether directly or through get_c, before it is first assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var c: UniSharedDataVFor<UniPickerPageSharedData_VFor2>
    fun get_c(r: VueReactivity): UniSharedDataVFor<UniPickerPageSharedData_VFor2> {
        r.track(this, TrackOpTypes.GET, "c")
        return this.c
    };

    /**
     * Setting a, b and c from a flag0 of 0 leaves 7, and other keys change nothing.
     */
    override fun _setData(key: String, value: Any?) {
        when(key){
            "a" -> {
                this.a = value as (String);
                this._queueJobs("a");
                this.set_flag0(this.get_flag0() or 1);
            }
            "b" -> {
                this.b = value as (UniSharedDataComponent?);
                this._queueJobs("b");
                this.set_flag0(this.get_flag0() or 2);
            }
            "c" -> {
                // Only UniSharedDataVFor is checked at run time, because the item type is erased,
                // so a list of the wrong item type passes here.
                this.c = value as (UniSharedDataVFor<UniPickerPageSharedData_VFor2>);
                this._queueJobs("c");
                this.set_flag0(this.get_flag0() or 4);
            }
            else -> {
            }
        }
    }
}
