/*
 * Element for a sticky header. It keeps a four-entry padding array and applies it as the four
 * padding style properties. It also hands its owning StickySection to its Android view, in
 * whichever order the two arrive. The stickySection setter pushes the section to an existing view,
 * and the nativeView setter pushes an already cached section to a newly set view. Only views that
 * implement StickyViewProvider receive it, cast to StickyHeaderView.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.StickyHeaderView
import io.dcloud.uniappxv.StickySection
import io.dcloud.uniappxv.StickyViewProvider
import io.dcloud.uniappxv.UniElementImpl
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf

class UniStickyHeaderElementImpl: UniElementImpl(), UniStickyHeaderElement {
	/**
	 * padding属性
	 * */
	var padding: UTSArray<Number> = utsArrayOf(0.0, 0.0, 0.0, 0.0)
	/**
	 * Entries map in CSS order: top, right, bottom, left. A non-array value is ignored but still
	 * reported as handled, and every other key returns false without consulting the base class.
	 */
	override fun setAttrProp(key: String, value: Any?): Boolean {
		when(key) {
			"padding" -> {
				// 解析 padding 属性，支持number[]类型
				(value as? UTSArray<Number>)?.let { padding ->
					this.padding = padding
					// 应用到布局属性
					applyStyleProperty(UniCSSPropertyID.PaddingTop, padding[0])
					applyStyleProperty(UniCSSPropertyID.PaddingRight, padding[1])
					applyStyleProperty(UniCSSPropertyID.PaddingBottom, padding[2])
					applyStyleProperty(UniCSSPropertyID.PaddingLeft, padding[3])
				}
				return true
			}
		}
		return false
	}

	override fun getAnyAttribute(key: String): Any? {
		when(key) {
			"padding" -> {
				return this.padding
			}
		}
		return super.getAnyAttribute(key)
	}

	/**
	 * Reports exactly two entries, the id and the padding array.
	 */
	override fun queryIdAttribute(block: (key: String, any: Any?) -> Unit) {
		block("id", this.id)
		block("padding", padding)	
	}
	var stickySection: StickySection? = null
		set(value) {
			field = value
			// 将 stickySection 同步到已创建的 UniNativeBaseView
			this.nativeView?.getAndroidView()?.let { view ->
				if (view is StickyViewProvider) {
					(view as StickyHeaderView).setStickySection(value)
				}
			}
		}

	override fun destroy() {
		super.destroy()
		// Runs after the base teardown; through the setter this passes null to the view if one is
		// still attached.
		stickySection = null
	}
	/**
	 * Backs nativeView in place of the base class storage; the getter returns only this field.
	 */
	private var nativeView2: UniNativeBaseView? = null

	override var nativeView: UniNativeBaseView?
		get() = this.nativeView2
		set(value) {
			this.nativeView2 = value
			// 将缓存的 stickySection 传递给已创建的 View
			stickySection?.let { section ->
				value?.getAndroidView()?.let { view ->
					if (view is StickyViewProvider) {
						(view as StickyHeaderView).setStickySection(section)
					}
				}
			}
		}
}
