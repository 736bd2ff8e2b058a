/*
 * Keeps the scroll listeners of one scroll container and sends the upper and lower edge events to
 * the elements behind them. Each fire method keeps only listeners that are NativeNodeBase with a
 * layout-listener element registered for the event. It hands that element the bridge event type,
 * the direction and, only when the element has Kotlin listeners for the event, a typed event
 * object; otherwise the object is null.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.bridge.BridgeEventType
import io.dcloud.uniappxv.runtime.UniScrollToLowerEvent
import io.dcloud.uniappxv.runtime.UniScrollToLowerEventDetail
import io.dcloud.uniappxv.runtime.UniScrollToUpperEvent
import io.dcloud.uniappxv.runtime.UniScrollToUpperEventDetail

/** The scroll listeners of one scroll container, and the upper/lower edge events sent to their elements. */
class ScrollListenerRegistry(scrollView: ScrollableView2) {
    val listeners = ArrayList<ScrollListener>()

    fun fireScroolToUpper(direction: String) {
        // A copy is walked, so listeners added or removed while an event is being dispatched don't
        // break the loop.
        for (listener in listeners.toList()) {
            val element = (listener as? NativeNodeBase)?.nativeLayoutListener ?: continue
            if (!element.containsEvent("scrolltoupper")) continue
            val event = if (element.containsKotlinEvent("scrolltoupper")) {
                UniScrollToUpperEvent("scrolltoupper", UniScrollToUpperEventDetail(direction))
            } else {
                null
            }
            element.dispatchScrollEdgeEventRaw(BridgeEventType.SCROLL_TO_UPPER, direction, event)
        }
    }

    fun fireScroolToLower(direction: String) {
        for (listener in listeners.toList()) {
            val element = (listener as? NativeNodeBase)?.nativeLayoutListener ?: continue
            if (!element.containsEvent("scrolltolower")) continue
            val event = if (element.containsKotlinEvent("scrolltolower")) {
                UniScrollToLowerEvent("scrolltolower", UniScrollToLowerEventDetail(direction))
            } else {
                null
            }
            element.dispatchScrollEdgeEventRaw(BridgeEventType.SCROLL_TO_LOWER, direction, event)
        }
    }
}
