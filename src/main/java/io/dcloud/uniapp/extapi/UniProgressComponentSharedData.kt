/*
 * Backs a progress bar: a fixed container holding one nested view, plus a text label that exists
 * only while a is true and whose text follows c. _setData updates either value, queues jobs under
 * its key and raises a flag0 bit, 0x1 for a or 0x4 for c. The element effect tests bit 0x4 so it
 * skips rewriting unchanged text. Both render paths build the container right away, while the
 * label factory runs only inside the conditional branch.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.childElement
import io.dcloud.uniappxv.vue.createElementIf
import io.dcloud.uniappxv.vue.createNativeViewIf
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.get__elementVueReactivity
import io.dcloud.uniappxv.vue.get__nativeViewVueReactivity
import io.dcloud.uniappxv.vue.nativeViewFactory
import io.dcloud.uniappxv.vue.renderElementEffect
import io.dcloud.uniappxv.vue.setElementInsertionState
import io.dcloud.uniappxv.vue.setElementText
import io.dcloud.uniappxv.vue.reactivity.TrackOpTypes
import io.dcloud.uniappxv.vue.reactivity.VueReactivity

@Suppress("INAPPLICABLE_JVM_NAME")
class UniProgressComponentSharedData(scope: UniSharedDataPage, options: UniSharedDataComponentOptions): UniSharedDataComponent(scope, options)
{
	var a: Boolean = false
	
	private val _filename = "uni_modules/uni-progress/components/progress/progress.uvue"
	override fun get_filename(): String? {
		return _filename
	}
	var c: String = ""
	fun get_a(r: VueReactivity): Boolean {
		r.track(this, TrackOpTypes.GET, "a")
		return a
	}
	fun get_c(r: VueReactivity): String {
		r.track(this, TrackOpTypes.GET, "c")
		return c
	}
	/**
	 * Only keys a and c are handled; writes under any other key are dropped.
	 */
	override fun _setData(key: String, value: Any?) {
		when (key) {
		    "a" -> {
				a = value as Boolean
				_queueJobs("a")
				set_flag0(get_flag0() or 0x1)
			}
		    "c" -> {
				// The value must be a non-null String, or the cast throws.
				c = value as String
				_queueJobs("c")
				set_flag0(get_flag0() or 0x4)
			}
		}
	}
	
	override fun _renderKotlinElement(): Any? {
		val page = get_page()
		val reactivity = get__elementVueReactivity()
		val elementFactory0 = elementFactory(page, { page: UniPage ->
			page.createTextElement(false)
		})
		val elementFactory1 = elementFactory(page, { page: UniPage ->
			val elementOf0 = page.createViewElement(get_flatten() != 0 && get_flatten() == 1)
			elementOf0.setCustomTagName("progress")
			val elementOf1 = page.createViewElement(false)
			elementOf1.appendChild(page.createViewElement(false))
			elementOf0.appendChild(elementOf1)
			elementOf0
		}, true)
		val elementFactory1Result = elementFactory1()
		val uniViewElement1First = childElement(elementFactory1Result)
		val uniViewElement1FirstChild = childElement(uniViewElement1First)
		// The outer container becomes the insertion target, so the conditional label is placed in
		// it beside the inner view rather than inside that view.
		setElementInsertionState(elementFactory1Result, null)
		// The condition reads a through get_a so the branch is checked again when a changes; the
		// builder runs only while the condition is true.
		createElementIf(page, {
			get_a(reactivity)
		}, { ->
			val uniTextElement0 = elementFactory0()
			// setElementText writes to this first child, not to the text element itself.
			val uniTextElement0Child = childElement(uniTextElement0)
			renderElementEffect({ init ->
				// Always read to stay tracked; apply only on the first run or when "c" changed
				if (!init && (get_flag0() and 0x4) == 0) {
					get_c(reactivity)
				} else {
					setElementText(uniTextElement0Child, get_c(reactivity))
				}
			})
			uniTextElement0
		})
		return elementFactory1Result
	}
	
	override fun _renderNativeView(): Any? {
		val page = get_page()
		val reactivity = get__nativeViewVueReactivity()
		val nativeViewFactory0 = nativeViewFactory(page, { page: UniPage ->
			arrayOf(page.createNativeTextView(false))
		})
		val nativeViewFactory1 = nativeViewFactory(page, { page: UniPage ->
			arrayOf(page.createNativeView(get_flatten() != 0 && get_flatten() == 1), page.createNativeView(false), page.createNativeView(false))
		}, true)
		val nativeViewFactory1Result = nativeViewFactory1()
		val uniViewOf1 = nativeViewFactory1Result[0]
		nativeViewFactory1Result[1]
		nativeViewFactory1Result[2]
		// Same condition as the element path; when a is true the branch returns the single text
		// view from a fresh factory call, and c is not applied to it here.
		createNativeViewIf(page, {
			get_a(reactivity)
		}, { ->
			nativeViewFactory0()[0]
		})
		return uniViewOf1
	}

}
