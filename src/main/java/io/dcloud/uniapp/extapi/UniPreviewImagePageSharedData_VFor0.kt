/*
 * Holds four observable values for the image preview page: a String, a Boolean and two nullable
 * component references. Each get_ method records a GET on its own key with the given reactivity
 * before returning, so effects reading through it rerun on change. _setData stores a value by key,
 * queues jobs for that key and sets one flag0 bit per key: a 0x1, b 0x2, c 0x4, d 0x8.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

@Suppress("INAPPLICABLE_JVM_NAME")
class UniPreviewImagePageSharedData_VFor0(scope: UniSharedDataPage): UniSharedData(scope)
{
	
	private val _filename = "uni_modules/uni-previewImage/pages/previewImage/previewImage.uvue"
	override fun get_filename(): String? {
		return _filename
	}
	var a: String = ""
	var b: UniSharedDataComponent? = null
	var c: Boolean = false
	var d: UniSharedDataComponent? = null
	fun get_a(r: VueReactivity): String {
		r.track(this, TrackOpTypes.GET, "a")
		return a
	}
	fun get_b(r: VueReactivity): UniSharedDataComponent? {
		r.track(this, TrackOpTypes.GET, "b")
		return b
	}
	fun get_c(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "c")
		return c
	}
	fun get_d(r: VueReactivity): UniSharedDataComponent? {
		r.track(this, TrackOpTypes.GET, "d")
		return d
	}
	/**
	 * Keys other than a, b, c and d are ignored. A null for a or c makes the cast throw, while b
	 * and d accept null.
	 */
	override fun _setData(key: String, value: Any?) {
		when (key) {
		    "a" -> {
				a = value as String
				_queueJobs("a")
				set_flag0(get_flag0() or 0x1)
			}
		    "b" -> {
				b = value as UniSharedDataComponent?
				_queueJobs("b")
				set_flag0(get_flag0() or 0x2)
			}
		    "c" -> {
				c = value as Boolean
				_queueJobs("c")
				set_flag0(get_flag0() or 0x4)
			}
		    "d" -> {
				d = value as UniSharedDataComponent?
				_queueJobs("d")
				set_flag0(get_flag0() or 0x8)
			}
		}
	}

}
