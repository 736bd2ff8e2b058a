/*
 * Backs a picker-view-column with one reactive Boolean, g, and builds its view tree either as
 * framework elements or as native views. The element tree is a tagged container holding a scroll
 * area, which has one inner view, followed by three sibling views; the default slot is created
 * with the scroll area as insertion target. The native path creates six views, including a scroll
 * view, and creates the default slot. _setData stores g, queues jobs under "g" and raises bit 0x40
 * in flag0; the native render effect tests that bit to decide whether to pass g to
 * scrollWithAnimation.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniNativeScrollView
import io.dcloud.uniappxv.runtime.UniNativeScrollViewOptions
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementSlot
import io.dcloud.uniappxv.vue.createNativeViewSlot
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.get__elementVueReactivity
import io.dcloud.uniappxv.vue.get__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.nextElement
import io.dcloud.uniappxv.vue.renderNativeViewEffect
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.setElementInsertionState

@Suppress("INAPPLICABLE_JVM_NAME")
class UniPickerViewColumnComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions): UniSharedDataComponent(scope, options)
{
	/**
	 * Read by the native render effect through get_g and passed to scrollWithAnimation.
	 */
	var g: Boolean = false
	
	private val _filename = "uni_modules/uni-form/components/picker-view-column/picker-view-column.uvue"
	override fun get_filename(): String? {
		return _filename
	}
	/**
	 * Records a GET on key "g" with r before returning, so an effect that reads through here runs
	 * again when "g" is queued.
	 */
	fun get_g(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "g")
		return g
	}
	override fun _setData(key: String, value: Any?) {
		// Only the key "g" is handled; any other key leaves all state unchanged.
		when (key) {
		    "g" -> {
				// The value must be a non-null Boolean, or the cast throws.
				g = value as Boolean
				_queueJobs("g")
				// ORs in 0x40 and leaves the other flag0 bits untouched.
				set_flag0(get_flag0() or 0x40)
			}
		    
		}
	}
	
	override fun _renderKotlinElement(): Any? {
		val page = get_page()
		get__elementVueReactivity()
		val elementFactory0 = elementFactory(page, { page: UniPage ->
			val elementOf0 = page.createViewElement(get_flatten() != 0 && get_flatten() == 1)
			elementOf0.setCustomTagName("picker-view-column")
			val elementOf1 = page.createScrollViewElement()
			elementOf1.appendChild(page.createViewElement(false))
			elementOf0.appendChild(elementOf1)
			elementOf0.appendChild(page.createViewElement(false))
			elementOf0.appendChild(page.createViewElement(false))
			elementOf0.appendChild(page.createViewElement(false))
			elementOf0
		}, true)
		val elementFactory0Result = elementFactory0()
		val uniViewElement0 = childElement(elementFactory0Result)
		val uniScrollViewElement0 = childElement(uniViewElement0)
		nextElement(nextElement(nextElement(uniViewElement0)))
		// The scroll area becomes the insertion target before the default slot is created, so slot
		// content goes there rather than into the outer container.
		setElementInsertionState(uniScrollViewElement0, null)
		createElementSlot(page, "default", null)
		return elementFactory0Result
	}
	
	override fun _renderNativeView(): Any? {
		val page = get_page()
		val reactivity = get__nativeViewVueReactivity()
		val nativeViewFactory0 = nativeViewFactory(page, { page: UniPage ->
			val viewOf0 = page.createNativeView(get_flatten() != 0 && get_flatten() == 1)
			val scrollViewOf0 = page.createNativeScrollView(UniNativeScrollViewOptions(1, false))
			scrollViewOf0.direction(1)
			arrayOf(viewOf0, scrollViewOf0, page.createNativeView(false), page.createNativeView(false), page.createNativeView(false), page.createNativeView(false))
		}, true)
		val nativeViewFactory0Result = nativeViewFactory0()
		val uniViewOf0 = nativeViewFactory0Result[0]
		val uniScrollViewOf0 = nativeViewFactory0Result[1]
		nativeViewFactory0Result[2]
		nativeViewFactory0Result[3]
		nativeViewFactory0Result[4]
		nativeViewFactory0Result[5]
		renderNativeViewEffect({ init ->
			// Always read to stay tracked; apply only on the first run or when "g" changed
			if (!init && (get_flag0() and 0x40) == 0) {
				get_g(reactivity)
			} else {
				(uniScrollViewOf0 as UniNativeScrollView).scrollWithAnimation(get_g(reactivity))
			}
		})
		createNativeViewSlot(page, "default", null)
		(uniScrollViewOf0 as UniNativeScrollView).showScrollbar(false)
		return uniViewOf0
	}

}
