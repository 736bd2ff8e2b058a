/*
 * Holds one entry of the swiper's list: a single string a. It is written through _setData, which
 * casts it, queues a job and sets bit 1 of _flag0, and read through get_a, which records a GET
 * track first.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

class UniSwiperComponentSharedData_VFor0(scope: UniSharedDataPage): UniSharedData(scope) {
    override fun get_filename(): String = "uni_modules/uni-swiper/components/swiper/swiper.uvue"
    override fun _setData(key: String, value: Any?) {
        when(key){
          "a" -> {
              this.a = value as String
              this._queueJobs("a")
              this._flag0 = this._flag0 or 1
          }
        }
    }
    var a: String = ""
    fun get_a(r: VueReactivity): String {
        r.track(this, TrackOpTypes.GET, "a")
        return this.a
    }
}
