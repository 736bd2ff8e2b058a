/*
 * Tracks which event types the native side has subscribed to, per app, page and element, and
 * forwards Kotlin-side events across JNI only when a matching subscription exists. The register
 * and unregister methods fill six concurrent maps, and the has methods read them. Each notify
 * method checks the matching has method and then calls one private external function with
 * flattened arguments. Bubbling element events are counted per app, page and event type under a
 * packed Long key rather than stored per element, so one registration anywhere on a page enables
 * them for the whole page. The clear methods drop every entry under an app, page or element scope.
 */
package io.dcloud.uniappxv.bridge

import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.AppRuntime
import io.dcloud.uniappxv.UniPageImpl2
import io.dcloud.uniappxv.runtime.UniAppErrorEvent
import io.dcloud.uniappxv.runtime.UniAppEvent
import io.dcloud.uniappxv.runtime.UniAppNewIntentEvent
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniKeyEvent
import io.dcloud.uniappxv.runtime.UniNativeViewElementImpl
import io.dcloud.uniappxv.runtime.UniPageEvent
import io.dcloud.uniappxv.runtime.UniPageRestartEvent
import io.dcloud.uniappxv.runtime.UniResizeEvent
import io.dcloud.uniappxv.runtime.UniThemeChangeEvent
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds process-wide state, so registrations from every app share these maps and are told apart
 * only by the appId in each key.
 */
@Suppress("UNUSED")
internal object CEventManager {
    /**
     * Values for the bufferLayout argument of notifyTouchEvent; this file passes that value to
     * onTouchEvent unchanged and reads neither constant itself.
     */
    const val TOUCH_BUFFER_LAYOUT_COMPACT = 0
    const val TOUCH_BUFFER_LAYOUT_SEGMENTED = 1

    /**
     * Maps an app id to the set of app-level event type ids registered for it; sets come from
     * ConcurrentHashMap.newKeySet, so adds and removes from different threads need no lock.
     */
    private val appEventListeners = ConcurrentHashMap<Int, MutableSet<Int>>()
    /**
     * Maps an app id to its registered key event type ids, kept apart from app events so each kind
     * has its own has and clear path.
     */
    private val keyEventListeners = ConcurrentHashMap<Int, MutableSet<Int>>()
    private val pageEventListeners = ConcurrentHashMap<PageScope, MutableSet<Int>>()
    /**
     * Reference count per packed app/page/type key of bubbling registrations; the element id is
     * not in the key, so two elements registering the same type give a count of 2, and the key
     * stays until both unregister.
     */
    private val bubblingElementCounts = ConcurrentHashMap<Long, Int>()
    /**
     * Holds non-bubbling element type ids per element; bubbling types never land here because
     * registerElementEventListener returns before reaching this map.
     */
    private val elementEventListeners = ConcurrentHashMap<ElementScope, MutableSet<Int>>()
    /**
     * Holds custom event names as strings per element, matched by name rather than by a type id.
     */
    private val customElementEventListeners = ConcurrentHashMap<CustomElementScope, MutableSet<String>>()

    /**
     * Posts instead of dispatching inline, so the app, page and element lookup happens later on
     * the native main queue, after the registering call has returned.
     */
    @JvmStatic
    private fun postNativeViewInitDispatch(appId: Int, pageId: Int, elementId: Int) {
        ThreadManager.runOnNativeMainQueue { dispatchPendingNativeViewInit(appId, pageId, elementId) }
    }

    /**
     * Resolves the ids afresh when the queue runs; it returns silently if the app, page or element
     * is gone, the page is destroyed, or the element is not a native view element, so a stale post
     * does nothing.
     */
    private fun dispatchPendingNativeViewInit(appId: Int, pageId: Int, elementId: Int) {
        val app = HostEngine.findAppById(appId) ?: return
        val page = app.pageManager?.pagesById?.get(pageId) ?: return
        if (page.destroyed.get()) {
            return
        }
        val element = page.elementManager.value.findElement(elementId) as? UniNativeViewElementImpl ?: return
        element.dispatchPendingNativeViewInitEventToC()
    }

    /**
     * Answers for the whole page, not for one element: any positive count under the packed key is
     * enough. Non-bubbling ids give false here because they are tracked in elementEventListeners
     * instead.
     */
    @JvmStatic
    fun hasBubblingElementListener(appId: Int, pageId: Int, eventTypeId: Int): Boolean {
        if (!BridgeEventType.isBubblingElementEvent(eventTypeId)) {
            return false
        }
        // Packed key: appId in bits 56-63, pageId in bits 16-47, event type in bits 0-15
        val key = (appId.toLong() and 0xffL shl 56) or
                (pageId.toLong() and 0xffffffffL shl 16) or
                (eventTypeId.toLong() and 0xffffL)
        // Example: appId 2, pageId 7 and type 300 give (2 shl 56) or (7 shl 16) or 300. Only the
        // low 8 bits of appId and the low 16 of the type survive the masks, and a key with no
        // entry reads as count 0.
        return (bubblingElementCounts[key] ?: 0) > 0
    }

    /**
     * Drops all six kinds of state for one app; filter first collects the matching keys into a
     * list, so removal does not run inside an iteration of the same key view.
     */
    @JvmStatic
    fun clearAppScopedListeners(appId: Int) {
        appEventListeners.remove(appId)
        keyEventListeners.remove(appId)
        pageEventListeners.keys
            .filter { it.appId == appId }
            .forEach(pageEventListeners::remove)
        // Recovers appId from the top byte of each packed key, which is the inverse of the shift
        // used when the key was built.
        bubblingElementCounts.keys
            .filter { ((it ushr 56) and 0xffL).toInt() == appId }
            .forEach(bubblingElementCounts::remove)
        elementEventListeners.keys
            .filter { it.appId == appId }
            .forEach(elementEventListeners::remove)
        customElementEventListeners.keys
            .filter { it.appId == appId }
            .forEach(customElementEventListeners::remove)
    }

    /**
     * Removes only this element's id set and custom-name set; bubbling counts are page-wide and
     * stay until they are unregistered or the page or app is cleared.
     */
    @JvmStatic
    fun clearElementScopedListeners(appId: Int, pageId: Int, elementId: Int) {
        elementEventListeners.remove(ElementScope(appId, pageId, elementId))
        customElementEventListeners.remove(CustomElementScope(appId, pageId, elementId))
    }

    /**
     * Clears the page's own set plus every element and bubbling entry under that page, leaving
     * app-level and key listeners alone.
     */
    @JvmStatic
    fun clearPageScopedListeners(appId: Int, pageId: Int) {
        pageEventListeners.remove(PageScope(appId, pageId))
        // Both the top byte and bits 16-47 must match; masking with 0xffffffffL before toInt
        // restores negative page ids too, e.g. -1 packs as 0xffffffff and reads back as -1.
        bubblingElementCounts.keys
            .filter { ((it ushr 56) and 0xffL).toInt() == appId && ((it ushr 16) and 0xffffffffL).toInt() == pageId }
            .forEach(bubblingElementCounts::remove)
        elementEventListeners.keys
            .filter { it.appId == appId && it.pageId == pageId }
            .forEach(elementEventListeners::remove)
        customElementEventListeners.keys
            .filter { it.appId == appId && it.pageId == pageId }
            .forEach(customElementEventListeners::remove)
    }

    /**
     * Type id 0 is ignored, and every has method answers false for it, so 0 never becomes a live
     * subscription; duplicate registrations collapse in the set.
     */
    @JvmStatic
    fun registerAppEventListener(appId: Int, eventTypeId: Int) {
        if (eventTypeId == 0) {
            return
        }
        // Resolves to the ConcurrentMap getOrPut, which uses putIfAbsent, so racing first
        // registrations both add into the one set that ends up stored.
        appEventListeners
            .getOrPut(appId) { ConcurrentHashMap.newKeySet() }
            .add(eventTypeId)
    }

    /**
     * Blank names are dropped, which matches hasCustomElementEventListener answering false for
     * them; the scope is built before the check but used only after it.
     */
    @JvmStatic
    fun registerCustomElementEventListener(appId: Int, pageId: Int, elementId: Int, eventType: String) {
        val scope = CustomElementScope(appId, pageId, elementId)
        if (eventType.isBlank()) {
            return
        }
        customElementEventListeners
            .getOrPut(scope) { ConcurrentHashMap.newKeySet() }
            .add(eventType)
    }

    /**
     * Splits by kind: bubbling types bump a page-wide count and return, and other types go into
     * the element's own id set.
     */
    @JvmStatic
    fun registerElementEventListener(appId: Int, pageId: Int, elementId: Int, eventTypeId: Int) {
        if (BridgeEventType.isBubblingElementEvent(eventTypeId)) {
            if (eventTypeId == 0) {
                return
            }
            val key = (appId.toLong() and 0xffL shl 56) or
                    (pageId.toLong() and 0xffffffffL shl 16) or
                    (eventTypeId.toLong() and 0xffffL)
            // The lock makes read, increment and write one step; otherwise two concurrent
            // registrations could both read 0 and store 1, and a single later unregister would
            // remove the key early.
            synchronized(bubblingElementCounts) {
                bubblingElementCounts[key] = (bubblingElementCounts[key] ?: 0) + 1
            }
            return
        }
        val scope = ElementScope(appId, pageId, elementId)
        if (eventTypeId != 0) {
            elementEventListeners
                .getOrPut(scope) { ConcurrentHashMap.newKeySet() }
                .add(eventTypeId)
        }
        // When id 503 reaches this point, it also schedules the pending native view init dispatch
        // for this element; 503 is also the id that notifyNativeViewInitEvent sends.
        if (eventTypeId == 503) {
            postNativeViewInitDispatch(appId, pageId, elementId)
        }
    }

    /**
     * Same rules as registerAppEventListener, applied to the key event map.
     */
    @JvmStatic
    fun registerKeyEventListener(appId: Int, eventTypeId: Int) {
        if (eventTypeId == 0) {
            return
        }
        keyEventListeners
            .getOrPut(appId) { ConcurrentHashMap.newKeySet() }
            .add(eventTypeId)
    }

    @JvmStatic
    fun registerPageEventListener(appId: Int, pageId: Int, eventTypeId: Int) {
        val scope = PageScope(appId, pageId)
        if (eventTypeId == 0) {
            return
        }
        pageEventListeners
            .getOrPut(scope) { ConcurrentHashMap.newKeySet() }
            .add(eventTypeId)
    }

    /**
     * Removing an id that was never registered does nothing; removeEventListener prunes the app's
     * entry once its set empties.
     */
    @JvmStatic
    fun unregisterAppEventListener(appId: Int, eventTypeId: Int) {
        removeEventListener(appEventListeners, appId, eventTypeId)
    }

    /**
     * Mirrors removeEventListener for string names: the element's entry disappears with its last
     * name, and hasCustomElementEventListener treats a missing entry as no listener.
     */
    @JvmStatic
    fun unregisterCustomElementEventListener(appId: Int, pageId: Int, elementId: Int, eventType: String) {
        val scope = CustomElementScope(appId, pageId, elementId)
        val listeners = customElementEventListeners[scope] ?: return
        listeners.remove(eventType)
        if (listeners.isEmpty()) {
            customElementEventListeners.remove(scope)
        }
    }

    /**
     * Bubbling types decrement the page-wide count instead of touching elementEventListeners, and
     * elementId is ignored on that path.
     */
    @JvmStatic
    fun unregisterElementEventListener(appId: Int, pageId: Int, elementId: Int, eventTypeId: Int) {
        if (BridgeEventType.isBubblingElementEvent(eventTypeId)) {
            val key = (appId.toLong() and 0xffL shl 56) or
                    (pageId.toLong() and 0xffffffffL shl 16) or
                    (eventTypeId.toLong() and 0xffffL)
            // Uses the same lock as registration. A count of 1 or less removes the key, so a
            // missing key and count 0 read the same, and unregistering with no entry returns at
            // once without going negative.
            synchronized(bubblingElementCounts) {
                val count = bubblingElementCounts[key] ?: return
                if (count <= 1) {
                    bubblingElementCounts.remove(key)
                } else {
                    bubblingElementCounts[key] = count - 1
                }
            }
            return
        }
        val scope = ElementScope(appId, pageId, elementId)
        removeEventListener(elementEventListeners, scope, eventTypeId)
    }

    @JvmStatic
    fun unregisterKeyEventListener(appId: Int, eventTypeId: Int) {
        removeEventListener(keyEventListeners, appId, eventTypeId)
    }

    @JvmStatic
    fun unregisterPageEventListener(appId: Int, pageId: Int, eventTypeId: Int) {
        val scope = PageScope(appId, pageId)
        removeEventListener(pageEventListeners, scope, eventTypeId)
    }

    /**
     * The string overloads map the name through BridgeEventType.fromName, and the id overloads
     * treat a result of 0 as no listener.
     */
    fun hasAppEventListener(appId: Int, eventType: String): Boolean =
        hasAppEventListener(appId, BridgeEventType.fromName(eventType))

    /**
     * Blank names always give false; otherwise only exact, case-sensitive membership in the
     * element's set counts.
     */
    fun hasCustomElementEventListener(appId: Int, pageId: Int, elementId: Int, eventType: String): Boolean {
        val scope = CustomElementScope(appId, pageId, elementId)
        return eventType.isNotBlank() && (customElementEventListeners[scope]?.contains(eventType) ?: false)
    }

    /**
     * A name that maps to a type id matches either an id subscription or a custom-name
     * subscription of the same string; a name mapping to 0 can match only custom names.
     */
    fun hasElementEventListener(appId: Int, pageId: Int, elementId: Int, eventType: String): Boolean {
        val eventTypeId = BridgeEventType.fromName(eventType)
        if (eventTypeId != 0) {
            return hasElementEventListener(appId, pageId, elementId, eventTypeId) ||
                hasCustomElementEventListener(appId, pageId, elementId, eventType)
        }
        return hasCustomElementEventListener(appId, pageId, elementId, eventType)
    }

    fun hasKeyEventListener(appId: Int, eventType: String): Boolean =
        hasKeyEventListener(appId, BridgeEventType.fromName(eventType))

    fun hasPageEventListener(appId: Int, pageId: Int, eventType: String): Boolean =
        hasPageEventListener(appId, pageId, BridgeEventType.fromName(eventType))

    /**
     * Returns before building any arguments when the name has no id or nobody listens. The when
     * picks the specific event class and flattens it, and any other UniAppEvent goes through
     * onAppEvent with ids only.
     */
    fun notifyAppEvent(app: AppRuntime, event: UniAppEvent) {
        val eventTypeId = BridgeEventType.fromName(event.type)
        if (eventTypeId == 0 || !hasAppEventListener(app.id, eventTypeId)) {
            return
        }
        when (event) {
            is UniAppNewIntentEvent -> onAppNewIntentEvent(app.id, eventTypeId, event.appScheme, event.appLink)
            is UniThemeChangeEvent -> onThemeChangeEvent(app.id, eventTypeId, event.theme)
            is UniAppErrorEvent -> {
                // The error crosses as its message, which may be null, its simple class name and
                // the stack trace text from UniLog.
                val error = event.error
                onAppErrorEvent(
                    app.id,
                    eventTypeId,
                    error.message,
                    error::class.java.simpleName,
                    UniLog.getStackTraceString(error)
                )
            }
            else -> onAppEvent(app.id, eventTypeId)
        }
    }

    /**
     * Gates on the custom-name set for customType, then sends with type id 504, the same id
     * notifyCustomEvent uses.
     */
    fun notifyCustomElementEvent(page: UniPageImpl2, elementId: Int, customType: String, detailJson: String) {
        if (!hasCustomElementEventListener(page.app.id, page.pageId, elementId, customType)) {
            return
        }
        onCustomJsonEvent(
            page.app.id,
            page.pageId,
            elementId,
            504,
            customType,
            detailJson
        )
    }

    /**
     * Gates on an id subscription for 504 rather than on the custom name, so one 504 listener
     * receives every custom type raised on that element.
     */
    fun notifyCustomEvent(page: UniPageImpl2, elementId: Int, customType: String, detailJson: String) {
        if (!hasElementEventListener(page.app.id, page.pageId, elementId, 504)) {
            return
        }
        onCustomJsonEvent(
            page.app.id,
            page.pageId,
            elementId,
            504,
            customType,
            detailJson
        )
    }

    /**
     * Carries only ids; because the gate goes through hasElementEventListener, a bubbling type id
     * passed here is checked page-wide.
     */
    fun notifyElementEvent(page: UniPageImpl2, elementId: Int, eventTypeId: Int) {
        if (!hasElementEventListener(page.app.id, page.pageId, elementId, eventTypeId)) {
            return
        }
        onElementEvent(page.app.id, page.pageId, elementId, eventTypeId)
    }

    /**
     * Uses fixed type id 501, checked against this element's subscriptions before crossing to
     * native.
     */
    fun notifyImageErrorEvent(page: UniPageImpl2, elementId: Int, errMsg: String) {
        if (!hasElementEventListener(page.app.id, page.pageId, elementId, 501)) {
            return
        }
        onImageErrorEvent(page.app.id, page.pageId, elementId, 501, errMsg)
    }

    /**
     * Uses fixed type id 500; width and height are forwarded unchanged.
     */
    fun notifyImageLoadEvent(page: UniPageImpl2, elementId: Int, width: Float, height: Float) {
        if (!hasElementEventListener(page.app.id, page.pageId, elementId, 500)) {
            return
        }
        onImageLoadEvent(page.app.id, page.pageId, elementId, 500, width, height)
    }

    /**
     * Returns the Boolean from onKeyEvent, or false without a native call when the name has no id
     * or no key listener exists. The key code is narrowed with toInt.
     */
    fun notifyKeyEvent(app: AppRuntime, event: UniKeyEvent): Boolean {
        val eventTypeId = BridgeEventType.fromName(event.type)
        if (eventTypeId == 0 || !hasKeyEventListener(app.id, eventTypeId)) {
            return false
        }
        return onKeyEvent(app.id, eventTypeId, event.keyCode.toInt(), event.keyType)
    }

    /**
     * Gated on the custom name like notifyCustomElementEvent, but sent through onNativeViewEvent
     * with type id 505.
     */
    fun notifyNativeViewEvent(page: UniPageImpl2, elementId: Int, customType: String, detailJson: String) {
        if (!hasCustomElementEventListener(page.app.id, page.pageId, elementId, customType)) {
            return
        }
        onNativeViewEvent(
            page.app.id,
            page.pageId,
            elementId,
            505,
            customType,
            detailJson
        )
    }

    /**
     * Sends unconditionally, with no has check, unlike the other notify methods here.
     */
    fun notifyNativeViewInitEvent(page: UniPageImpl2, elementId: Int, nativeViewElementId: Int) {
        onNativeViewInitEvent(
            page.app.id,
            page.pageId,
            elementId,
            503,
            nativeViewElementId
        )
    }

    /**
     * Makes one native call per event: resize and restart each return after their own call, and
     * any other page event falls through to onPageEvent.
     */
    fun notifyPageEvent(page: UniPageImpl2, event: UniPageEvent) {
        val eventTypeId = BridgeEventType.fromName(event.type)
        if (eventTypeId == 0 || !hasPageEventListener(page.app.id, page.pageId, eventTypeId)) {
            return
        }

        // Window and screen sizes are converted to Float to fit the onResizeEvent signature that
        // notifyResizeEvent also feeds.
        if (event is UniResizeEvent) {
            onResizeEvent(
                page.app.id,
                page.pageId,
                eventTypeId,
                event.deviceOrientation,
                event.size.windowWidth.toFloat(),
                event.size.windowHeight.toFloat(),
                event.size.screenWidth.toFloat(),
                event.size.screenHeight.toFloat()
            )
            return
        }
        if (event is UniPageRestartEvent) {
            // The page URL is read from the page at dispatch time, not from the event.
            onPageRestartEvent(page.app.id, page.pageId, eventTypeId, page.getPageUrl())
            return
        }
        onPageEvent(page.app.id, page.pageId, eventTypeId)
    }

    /**
     * Gated page-wide through the bubbling counts, so targetNodeId is not checked here; returns
     * false when no bubbling listener exists and otherwise the native result.
     */
    fun notifyPointerEvent(
        page: UniPageImpl2,
        targetNodeId: Int,
        eventTypeId: Int,
        x: Float,
        y: Float,
        clientX: Float,
        clientY: Float,
        pageX: Float,
        pageY: Float,
        screenX: Float,
        screenY: Float
    ): Boolean {
        if (!hasBubblingElementListener(page.app.id, page.pageId, eventTypeId)) {
            return false
        }
        return onPointerEvent(
            page.app.id,
            page.pageId,
            targetNodeId,
            eventTypeId,
            x,
            y,
            clientX,
            clientY,
            pageX,
            pageY,
            screenX,
            screenY
        )
    }

    fun notifyRefresherEvent(page: UniPageImpl2, elementId: Int, eventTypeId: Int, dy: Float) {
        if (!hasElementEventListener(page.app.id, page.pageId, elementId, eventTypeId)) {
            return
        }
        onRefresherEvent(page.app.id, page.pageId, elementId, eventTypeId, dy)
    }

    /**
     * Gates on the caller's eventTypeId rather than deriving one from a name, as notifyPageEvent
     * does.
     */
    fun notifyResizeEvent(
        page: UniPageImpl2,
        eventTypeId: Int,
        deviceOrientation: String,
        windowWidth: Float,
        windowHeight: Float,
        screenWidth: Float,
        screenHeight: Float
    ) {
        if (!hasPageEventListener(page.app.id, page.pageId, eventTypeId)) {
            return
        }
        onResizeEvent(
            page.app.id,
            page.pageId,
            eventTypeId,
            deviceOrientation,
            windowWidth,
            windowHeight,
            screenWidth,
            screenHeight
        )
    }

    /**
     * src and href may be null and are passed on as they are.
     */
    fun notifyRichTextNativeViewOnClickEvent(
        page: UniPageImpl2,
        targetNodeId: Int,
        eventTypeId: Int,
        src: String?,
        href: String?
    ) {
        if (!hasElementEventListener(page.app.id, page.pageId, targetNodeId, eventTypeId)) {
            return
        }
        onRichTextNativeViewOnClickEvent(page.app.id, page.pageId, targetNodeId, eventTypeId, src, href)
    }

    fun notifyRichTextNativeViewOnSelectionChangeEvent(
        page: UniPageImpl2,
        targetNodeId: Int,
        eventTypeId: Int,
        isSelected: Boolean
    ) {
        if (!hasElementEventListener(page.app.id, page.pageId, targetNodeId, eventTypeId)) {
            return
        }
        onRichTextNativeViewOnSelectionChangeEvent(
            page.app.id,
            page.pageId,
            targetNodeId,
            eventTypeId,
            isSelected
        )
    }

    fun notifyScrollEdgeEvent(page: UniPageImpl2, elementId: Int, eventTypeId: Int, direction: String) {
        if (!hasElementEventListener(page.app.id, page.pageId, elementId, eventTypeId)) {
            return
        }
        onScrollEdgeEvent(page.app.id, page.pageId, elementId, eventTypeId, direction)
    }

    /**
     * The six metrics are forwarded in the same order as the external signature, so swapping
     * arguments here would swap values on the native side without any error.
     */
    fun notifyScrollEvent(
        page: UniPageImpl2,
        elementId: Int,
        eventTypeId: Int,
        scrollTop: Float,
        scrollLeft: Float,
        scrollHeight: Float,
        scrollWidth: Float,
        deltaY: Float,
        deltaX: Float
    ) {
        if (!hasElementEventListener(page.app.id, page.pageId, elementId, eventTypeId)) {
            return
        }
        onScrollEvent(
            page.app.id,
            page.pageId,
            elementId,
            eventTypeId,
            scrollTop,
            scrollLeft,
            scrollHeight,
            scrollWidth,
            deltaY,
            deltaX
        )
    }

    /**
     * Gated page-wide like notifyPointerEvent. The counts, the float buffer and bufferLayout are
     * forwarded unchanged, and nothing here checks the counts against the array size.
     */
    fun notifyTouchEvent(
        page: UniPageImpl2,
        targetNodeId: Int,
        eventTypeId: Int,
        touchesCount: Int,
        packedTouchesBuffer: FloatArray,
        changedTouchesCount: Int,
        bufferLayout: Int
    ): Boolean {
        if (!hasBubblingElementListener(page.app.id, page.pageId, eventTypeId)) {
            return false
        }
        return onTouchEvent(
            page.app.id,
            page.pageId,
            targetNodeId,
            eventTypeId,
            touchesCount,
            packedTouchesBuffer,
            changedTouchesCount,
            bufferLayout
        )
    }

    /**
     * Uses fixed type id 502, checked per element.
     */
    fun notifyTransitionEvent(page: UniPageImpl2, elementId: Int, propertyName: String) {
        if (!hasElementEventListener(page.app.id, page.pageId, elementId, 502)) {
            return
        }
        onTransitionEvent(
            page.app.id,
            page.pageId,
            elementId,
            502,
            propertyName
        )
    }

    /**
     * Removes one id and prunes the key once its set is empty, so normal unregistration leaves no
     * empty sets for the has methods or clear loops.
     */
    private fun <K> removeEventListener(
        eventMap: ConcurrentHashMap<K, MutableSet<Int>>,
        key: K,
        eventTypeId: Int
    ) {
        val listeners = eventMap[key] ?: return
        listeners.remove(eventTypeId)
        if (listeners.isEmpty()) {
            eventMap.remove(key)
        }
    }

    /**
     * Id 0 always gives false, and a missing app entry reads as no listener.
     */
    fun hasAppEventListener(appId: Int, eventTypeId: Int): Boolean {
        if (eventTypeId == 0) {
            return false
        }
        return appEventListeners[appId]?.contains(eventTypeId) ?: false
    }

    fun hasKeyEventListener(appId: Int, eventTypeId: Int): Boolean {
        if (eventTypeId == 0) {
            return false
        }
        return keyEventListeners[appId]?.contains(eventTypeId) ?: false
    }

    /**
     * Same zero rule as the app and key checks, with PageScope as the key compared by value.
     */
    fun hasPageEventListener(appId: Int, pageId: Int, eventTypeId: Int): Boolean {
        val scope = PageScope(appId, pageId)
        return eventTypeId != 0 && (pageEventListeners[scope]?.contains(eventTypeId) ?: false)
    }

    /**
     * Elements whose uniPage is not a UniPageImpl2 give false, as in the other element-based
     * overloads below.
     */
    fun hasCustomElementEventListener(element: UniElement, eventType: String): Boolean {
        val page = element.uniPage as? UniPageImpl2 ?: return false
        return hasCustomElementEventListener(page.app.id, page.pageId, element.nodeId, eventType)
    }

    /**
     * Bubbling ids ignore elementId and defer to the page-wide count; other ids need an entry in
     * that element's own set.
     */
    fun hasElementEventListener(appId: Int, pageId: Int, elementId: Int, eventTypeId: Int): Boolean {
        if (BridgeEventType.isBubblingElementEvent(eventTypeId)) {
            return hasBubblingElementListener(appId, pageId, eventTypeId)
        }
        val scope = ElementScope(appId, pageId, elementId)
        return eventTypeId != 0 && (elementEventListeners[scope]?.contains(eventTypeId) ?: false)
    }

    fun hasElementEventListener(element: UniElement, eventType: String): Boolean {
        val page = element.uniPage as? UniPageImpl2 ?: return false
        return hasElementEventListener(page.app.id, page.pageId, element.nodeId, eventType)
    }

    fun hasElementEventListener(element: UniElement, eventTypeId: Int): Boolean {
        val page = element.uniPage as? UniPageImpl2 ?: return false
        return hasElementEventListener(page.app.id, page.pageId, element.nodeId, eventTypeId)
    }

    /**
     * These native receivers are reached only through their notify methods, after the listener
     * check where one exists.
     */
    private external fun onAppErrorEvent(appId: Int, eventTypeId: Int, message: String?, name: String, stack: String)

    private external fun onAppEvent(appId: Int, eventTypeId: Int)

    private external fun onAppNewIntentEvent(appId: Int, eventTypeId: Int, appScheme: String?, appLink: String?)

    private external fun onCustomJsonEvent(
        appId: Int,
        pageId: Int,
        elementId: Int,
        eventTypeId: Int,
        customType: String,
        detailJson: String
    )

    private external fun onPageEvent(appId: Int, pageId: Int, eventTypeId: Int)

    private external fun onPageRestartEvent(appId: Int, pageId: Int, eventTypeId: Int, pageUrl: String)

    private external fun onPointerEvent(
        appId: Int,
        pageId: Int,
        targetNodeId: Int,
        eventTypeId: Int,
        x: Float,
        y: Float,
        clientX: Float,
        clientY: Float,
        pageX: Float,
        pageY: Float,
        screenX: Float,
        screenY: Float
    ): Boolean

    private external fun onRefresherEvent(appId: Int, pageId: Int, elementId: Int, eventTypeId: Int, dy: Float)

    private external fun onResizeEvent(
        appId: Int,
        pageId: Int,
        eventTypeId: Int,
        deviceOrientation: String,
        windowWidth: Float,
        windowHeight: Float,
        screenWidth: Float,
        screenHeight: Float
    )

    private external fun onRichTextNativeViewOnClickEvent(
        appId: Int,
        pageId: Int,
        targetNodeId: Int,
        eventTypeId: Int,
        src: String?,
        href: String?
    )

    private external fun onRichTextNativeViewOnSelectionChangeEvent(
        appId: Int,
        pageId: Int,
        targetNodeId: Int,
        eventTypeId: Int,
        isSelected: Boolean
    )

    private external fun onScrollEdgeEvent(
        appId: Int,
        pageId: Int,
        elementId: Int,
        eventTypeId: Int,
        direction: String
    )

    private external fun onScrollEvent(
        appId: Int,
        pageId: Int,
        elementId: Int,
        eventTypeId: Int,
        scrollTop: Float,
        scrollLeft: Float,
        scrollHeight: Float,
        scrollWidth: Float,
        deltaY: Float,
        deltaX: Float
    )

    private external fun onThemeChangeEvent(appId: Int, eventTypeId: Int, theme: String)

    private external fun onTouchEvent(
        appId: Int,
        pageId: Int,
        targetNodeId: Int,
        eventTypeId: Int,
        touchesCount: Int,
        packedTouchesBuffer: FloatArray,
        changedTouchesCount: Int,
        bufferLayout: Int
    ): Boolean

    private external fun onImageErrorEvent(
        appId: Int,
        pageId: Int,
        elementId: Int,
        eventTypeId: Int,
        errMsg: String?
    )

    private external fun onElementEvent(appId: Int, pageId: Int, elementId: Int, eventTypeId: Int)

    private external fun onImageLoadEvent(
        appId: Int,
        pageId: Int,
        elementId: Int,
        eventTypeId: Int,
        width: Float,
        height: Float
    )

    private external fun onKeyEvent(appId: Int, eventTypeId: Int, keyCode: Int, keyType: String?): Boolean

    private external fun onNativeViewInitEvent(
        appId: Int,
        pageId: Int,
        elementId: Int,
        eventTypeId: Int,
        nativeViewElementId: Int
    )

    private external fun onNativeViewEvent(
        appId: Int,
        pageId: Int,
        elementId: Int,
        eventTypeId: Int,
        customType: String,
        detailJson: String
    )

    private external fun onTransitionEvent(
        appId: Int,
        pageId: Int,
        elementId: Int,
        eventTypeId: Int,
        propertyName: String
    )

    /**
     * Data class equality lets a freshly built scope find the set stored at registration time.
     */
    data class ElementScope(
        val appId: Int,
        val pageId: Int,
        val elementId: Int
    )

    data class PageScope(
        val appId: Int,
        val pageId: Int
    )

    /**
     * Has the same fields as ElementScope but is a separate type, used only as the key of
     * customElementEventListeners.
     */
    data class CustomElementScope(
        val appId: Int,
        val pageId: Int,
        val elementId: Int
    )
}
