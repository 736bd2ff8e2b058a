/*
 * Keeps one process-wide record of the last touched native element, its timestamp and, optionally,
 * its client coordinates, so a later check can tell whether that element was just touched. Each
 * new touch overwrites the record. The record is cleared when it is older than cacheDuration on
 * the Date.now() clock, when the element has been collected, or when a check hits.
 */
package uts.sdk.modules.DCloudUniForm

import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.Date
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import java.lang.ref.WeakReference

/**
 * 原生编辑器点击坐标缓存。
 */
open class UniAndroidEditorTouchCache {
	companion object {
		private var touchElement: WeakReference<UniNativeViewElement>? = null
		private var touchClientX: Number = -1
		private var touchClientY: Number = -1
		private var touchAt: Number = 0
		private var cacheDuration: Number = 300

		fun recordTouchEnd(element: UniNativeViewElement, clientX: Number, clientY: Number) {
			touchElement = WeakReference<UniNativeViewElement>(element)
			touchClientX = clientX
			touchClientY = clientY
			touchAt = Date.now()
		}

		fun recordNativeTouch(element: UniNativeViewElement) {
			touchElement = WeakReference<UniNativeViewElement>(element)
			touchClientX = -1
			touchClientY = -1
			touchAt = Date.now()
		}

		/**
		 * Returns true only for the same element instance touched within cacheDuration. A
		 * different element returns false without clearing, so the record stays available for its
		 * own element.
		 */
		fun isRecentTouchInsideElement(element: UniNativeViewElement): Boolean {
			if (touchAt <= 0) {
				return false
			}
			if (Date.now() - touchAt > cacheDuration) {
				clear()
				return false
			}
			val cachedElement = touchElement?.get()
			if (cachedElement == null) {
				clear()
				return false
			}
			if (cachedElement !== element) {
				return false
			}
			// 没有记录点击坐标时，只要元素一致就视为命中。
			if (touchClientX < 0 || touchClientY < 0) {
				clear()
				return true
			}

			// Edges count as inside: a touch at (10, 20) on a rect with x=10, y=0, width=50 and
			// height=20 hits. A miss keeps the record for another check.
			val rect = element.getBoundingClientRect()
			val isInside = touchClientX >= rect.x &&
				touchClientX <= rect.x + rect.width &&
				touchClientY >= rect.y &&
				touchClientY <= rect.y + rect.height
			if (isInside) {
				clear()
			}
			return isInside
		}

		private fun clear() {
			touchElement = null
			touchClientX = -1
			touchClientY = -1
			touchAt = 0
		}
	}
}
