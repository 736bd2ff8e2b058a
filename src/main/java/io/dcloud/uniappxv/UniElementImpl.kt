/*
 * Keeps a page's element tree in Kotlin and mirrors it to native views. Each element holds its
 * parent, children, id, classes, dataset and style. Style and attribute changes go to the
 * element's native view through the page's property task queue, and to the native DOM element
 * through Bridge. Child views are attached under the nearest non-virtual ancestor. If the parent
 * or child view is not ready, the child waits in pendingInsertions and is drained later on the
 * page's DOM task queue, with up to three attempts. Events go to native listeners through
 * CEventManager and to Kotlin listeners, which bubble along parentElement. Layout requests made
 * before a native view exists wait until onNativeLayoutEnd.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.bridge.BridgeEventType
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.runtime.CSSStyleDeclaration
import io.dcloud.uniappxv.runtime.DOMRect
import io.dcloud.uniappxv.runtime.DrawableContext
import io.dcloud.uniappxv.runtime.FullscreenError
import io.dcloud.uniappxv.runtime.GetBoundingClientRectAsyncOptions
import io.dcloud.uniappxv.runtime.RequestFullscreenOptions
import io.dcloud.uniappxv.runtime.TakeSnapshotFail
import io.dcloud.uniappxv.runtime.TakeSnapshotOptions
import io.dcloud.uniappxv.runtime.TakeSnapshotSuccess
import io.dcloud.uniappxv.runtime.UniAnimation
import io.dcloud.uniappxv.runtime.UniApp
import io.dcloud.uniappxv.runtime.UniBodyElement
import io.dcloud.uniappxv.runtime.UniCSSDisplayType
import io.dcloud.uniappxv.runtime.UniCSSPositionType
import io.dcloud.uniappxv.runtime.UniCSSPropertyID
import io.dcloud.uniappxv.runtime.UniCSSTransformOrigin
import io.dcloud.uniappxv.runtime.UniCSSTransition
import io.dcloud.uniappxv.runtime.UniCSSTransitionTimingFunction
import io.dcloud.uniappxv.runtime.UniCSSVisibilityType
import io.dcloud.uniappxv.runtime.UniCommentElement
import io.dcloud.uniappxv.runtime.UniCustomEvent
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniImageErrorEvent
import io.dcloud.uniappxv.runtime.UniImageLoadEvent
import io.dcloud.uniappxv.runtime.UniNativeBackgroundClip
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeBorder
import io.dcloud.uniappxv.runtime.UniNativeBorderStyle
import io.dcloud.uniappxv.runtime.UniNativeBoxShadow
import io.dcloud.uniappxv.runtime.UniNativeLinearGradient
import io.dcloud.uniappxv.runtime.UniNativeOverflowType
import io.dcloud.uniappxv.runtime.UniNativePointerEventType
import io.dcloud.uniappxv.runtime.UniNativeRichTextNativeViewOnClickEvent
import io.dcloud.uniappxv.runtime.UniNativeRichTextNativeViewOnSelectionChangeEvent
import io.dcloud.uniappxv.runtime.UniNativeSlotType
import io.dcloud.uniappxv.runtime.UniNativeViewElementImpl
import io.dcloud.uniappxv.runtime.UniNativeViewEvent
import io.dcloud.uniappxv.runtime.UniNativeViewInitEvent
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniPointerEvent
import io.dcloud.uniappxv.runtime.UniRefresherEvent
import io.dcloud.uniappxv.runtime.UniResizeObserver
import io.dcloud.uniappxv.runtime.UniScrollEvent
import io.dcloud.uniappxv.runtime.UniScrollToLowerEvent
import io.dcloud.uniappxv.runtime.UniScrollToUpperEvent
import io.dcloud.uniappxv.runtime.UniScrollViewElement
import io.dcloud.uniappxv.runtime.UniScrollViewElementImpl
import io.dcloud.uniappxv.runtime.UniTouch
import io.dcloud.uniappxv.runtime.UniTouchEvent
import io.dcloud.uniappxv.runtime.UniTransition
import io.dcloud.uniappxv.runtime.UniTransitionEvent
import io.dcloud.uniappxv.runtime.notifyElementNativeViewUnbinding
import io.dcloud.uniappxv.ui.scrollview.UniScrollContainer
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UniCallbackWrapper
import io.dcloud.uts.json.IJsonStringify

import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Abstract base for element implementations. Subclasses can override applyStyleProperty,
 * setAttrProp, queryAttributeAll, queryIdAttribute and getPlatformStyleString to handle more
 * properties. The lazily created collections below use double-checked locking on this.
 */
abstract class UniElementImpl : UniElement {
    /**
     * getNativePage casts this with as?, and it is reached from nearly every method. Reading a
     * lateinit property before it is assigned throws, so the page must be set before any of those
     * methods run.
     */
    override lateinit var uniPage: UniPage

    override lateinit var tagName: String

    /**
     * Stays -1 until assigned. nodeId returns this value, and it keys pending insertions, the
     * native page registries, bridge pointer lookups and CEventManager notifications.
     */
    override var elementId: Int = -1

    /**
     * The setter runs under the element's lock. It unregisters the old id and registers the new
     * one with the page, but only when uniPage is a UniPageImpl2. An empty id is never registered;
     * for example, changing "a" to "" only unregisters "a". Assigning the current value does
     * nothing.
     */
    override var id: String = ""
        set(value) {
            synchronized(this) {
                val idStr = field
                // KcpJS idStr 默认空字符串 而非null
                if (value != idStr) {
                    // With any other page type the field still changes, but no page registry is
                    // updated.
                    val page = this.uniPage as? UniPageImpl2
                    if (page != null) {
                        if (idStr.length > 0) {
                            page.unregisterElementId(idStr)
                        }
                        if (value.length > 0) {
                            page.registerElementId(value, this)
                        }
                    }
                    field = value
                }
            }
        }

    /**
     * Kept in step by setConnectedRecursive when the element is inserted under a connected parent,
     * removed, or destroyed.
     */
    override var isConnected: Boolean = false

    override var isVirtualNode: Boolean = false

    override var parentElement: UniElement? = null

    override var scrollLeft: Number = 0

    override var scrollTop: Number = 0

    override var slot: Int = UniNativeSlotType.none

    /**
     * Layout box used by getBoundingClientRect while there is no native view. Its values go
     * through ValueHelper.value2dip before use. destroy clears it.
     */
    override var uniNativeLayout: UniNativeLayout? = null

    /**
     * Guards nativeView assignment and layoutCallbacks together. A bounding-rect request therefore
     * either sees the view, or is queued before the view is set and is answered later by
     * onNativeLayoutEnd.
     */
    private val layoutLock = Any()

    /**
     * The setter stores the view under layoutLock. When the view is non-null, it replays a
     * backgroundColor call made earlier and then drains pending insertions. The replay runs
     * directly on the calling thread, not through the property queue.
     */
    override var nativeView: UniNativeBaseView? = null
        set(value) {
            synchronized(this.layoutLock) {
                field = value
            }
            if (value != null) {
                if (this.backgroundColorSet) {
                    value.backgroundColor(this.backgroundColorValue)
                }
                // Physical insertion may have been deferred until the native view existed.
                this.drainPendingInsertions()
            }
        }

    /**
     * This field and the three that follow are created on first use by the classList, children,
     * dataset and style getters. destroy clears them and sets them to null.
     */
    @Volatile
    private var classNames: UTSArray<String>? = null

    @Volatile
    private var childList: UTSArray<UniElement>? = null

    @Volatile
    private var datasetMap: io.dcloud.uts.Map<String, Any?>? = null

    @Volatile
    private var styleDeclaration: CSSStyleDeclaration? = null

    //自定义属性
    @Volatile
    private var extMap: io.dcloud.uts.Map<String, Any?>? = null

    /**
     * Children of this element that are waiting for their native views to be attached under this
     * element's view. Entries are keyed by nodeId, with per-child inFlight claims, retry counts
     * and a drainScheduled flag. Created lazily by bindPendingChild.
     */
    @Volatile
    var pendingInsertions: PendingInsertions? = null

    /**
     * A snapshot of this subtree's native views, taken when the element was removed from its
     * parent. destroy uses it to release those views. insertBefore marks it released when the
     * element is inserted again, so the old views are not pulled out later.
     */
    @Volatile
    var pendingBinding: HostViewBinding? = null

    /**
     * Set once, under the element's lock, by destroy; a second destroy then returns at once.
     * releaseBinding checks it to decide whether the owner is still live.
     */
    @Volatile
    var destroyed: Boolean = false

    /**
     * Deduplication marker for collectNativeInsertionDrainTargets. An element already carrying the
     * current nonzero mark is not added to the output again.
     */
    var insertionDrainMark: Int = 0

    /**
     * This flag and backgroundColorValue remember the latest backgroundColor call, so the
     * nativeView setter can apply it once a view arrives. destroy resets both.
     */
    @Volatile
    var backgroundColorSet: Boolean = false

    @Volatile
    var backgroundColorValue: Int? = null

    // Cached native element pointer, resolved lazily through the bridge
    @Volatile
    private var nativePtrCache: Long? = null

    // Last display value set through setStyleDisplay
    var displayType: Int = 0

    /**
     * Created lazily under layoutLock by getBoundingClientRectAsync. It exists only while requests
     * wait for the first layout after the view exists, or until destroy.
     */
    @Volatile
    var layoutCallbacks: PendingLayoutCallbacks? = null

    internal var fullscreen: FullscreenManager? = null

    /**
     * Notified at the end of every onNativeLayoutEnd. Copy-on-write, so observers can unregister
     * while notifications are running.
     */
    var resizeObservers: CopyOnWriteArrayList<UniResizeObserver>? = null

    /**
     * 原生事件监听器映射表，用于存储通过 addEventListener 注册的事件回调。
     * Native event listener mapping table for storing event callbacks registered via addEventListener.
     */
    @Volatile
    var eventListeners: ConcurrentHashMap<String, CopyOnWriteArrayList<UniCallbackWrapper>>? = null

    /**
     * Creates the listener map with double-checked locking, then the per-type list with
     * computeIfAbsent, so concurrent first registrations share one map and one list. Each call
     * adds a new wrapper. Registering the same callback twice makes it fire twice, and each copy
     * must be removed with its own returned wrapper.
     */
    override fun <T : UniEvent, R> addEventListener(type: String, callback: (T) -> R): UniCallbackWrapper {
        var listeners = this.eventListeners
        if (listeners == null) {
            synchronized(this) {
                listeners = this.eventListeners
                if (listeners == null) {
                    listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<UniCallbackWrapper>>()
                    this.eventListeners = listeners
                }
            }
        }
        val listList = listeners!!.computeIfAbsent(type) { CopyOnWriteArrayList() }
        val wrapper = UniCallbackWrapper(callback, type)
        listList.add(wrapper)
        return wrapper
    }

    override fun animate(keyframes: Any, options: Any): UniAnimation {
        TODO("Not yet implemented")
    }

    /**
     * Same as insertBefore with no anchor, which places the child after all existing children.
     */
    override fun appendChild(child: UniElement) {
        this.insertBefore(child, null)
    }

    /**
     * An unknown property name is ignored. Known names are forwarded with syncToDom left at true,
     * so the value also reaches the native element.
     */
    open fun applyStyleProperty(key: String, valueRaw: String?) {
        val propID = UniCSSPropertyID.fromPropertyName(key) ?: return
        applyStyleProperty(propID.toInt(), valueRaw)
    }

    /**
     * The map is created with double-checked locking. Adding the same child again replaces its
     * entry. Its retry count is cleared so a newly queued child gets a fresh set of attempts.
     */
    fun bindPendingChild(child: UniElement) {
        var pending = this.pendingInsertions
        if (pending == null) {
            synchronized(this) {
                pending = this.pendingInsertions
                if (pending == null) {
                    pending = PendingInsertions()
                    this.pendingInsertions = pending
                }
            }
        }
        pending!!.pendingChildren[child.nodeId] = child
        pending!!.retryCounts.remove(child.nodeId)
    }

    /**
     * Like the other style setters, this queues work on the page's property queue. nativeView is
     * read when the task runs, so with no view at that moment the call has no effect.
     */
    override fun backgroundClip(type: Int) {
        setPropTaskToRender {
            nativeView?.backgroundClip(type)
        }
    }

    /**
     * The value is stored before the view check. If no view exists yet, nothing is queued and the
     * nativeView setter applies the stored color once a view is assigned.
     */
    override fun backgroundColor(color: Int?) {
        this.backgroundColorValue = color
        this.backgroundColorSet = true
        if (nativeView != null) {
            setPropTaskToRender {
                nativeView?.backgroundColor(color)
            }
        }
    }

    override fun backgroundImage(backgroundImage: UniNativeLinearGradient?) {
        setPropTaskToRender {
            nativeView?.backgroundImage(backgroundImage)
        }
    }

    /**
     * Runs on the page thread through runInPageThread. Nothing happens when the element has no
     * UniPageImpl2 page.
     */
    override fun blur() {
        getNativePage()?.runInPageThread {
            nativeView?.blur()
        }
    }

    /**
     * Walks up parentElement and returns the first scroll view whose direction equals 1. The
     * search stops with null at the body element, so scroll views outside the body are never
     * returned.
     */
    override fun closestVerticalScrollElement(): UniScrollViewElement? {
        var parent = this.parentElement
        while (parent != null) {
            if (parent is UniScrollViewElementImpl && parent.direction == 1) {
                return parent as UniScrollViewElement
            }
            if (parent is UniBodyElement) {
                // stop at body
                return null
            }
            parent = parent.parentElement
        }
        return null
    }

    /**
     * Collects the elements whose pending insertions should be drained: this element's nearest
     * non-virtual ancestor, then this element, each only if it has pending children. With a
     * nonzero drainMark each element is added at most once per mark; for example, a second call
     * with mark 7 skips any host already marked 7. A drainMark of 0 turns deduplication off.
     * Virtual nodes add nothing.
     */
    internal fun collectNativeInsertionDrainTargets(out: MutableList<UniElementImpl>, drainMark: Int) {
        if (this.isVirtualNode) {
            return
        }

        val host = findRenderableAncestor() as? UniElementImpl
        if (host != null) {
            val hostPending = host.pendingInsertions
            if (hostPending != null && !hostPending.pendingChildren.isEmpty()) {
                if (drainMark != 0) {
                    if (host.insertionDrainMark != drainMark) {
                        host.insertionDrainMark = drainMark
                        out.add(host)
                    }
                } else {
                    out.add(host)
                }
            }
        }

        val pending = this.pendingInsertions
        if (pending != null && !pending.pendingChildren.isEmpty()) {
            if (drainMark != 0) {
                if (this.insertionDrainMark == drainMark) {
                    return
                }
                this.insertionDrainMark = drainMark
            }
            out.add(this)
        }
    }

    /**
     * True when a listener for the name is registered on the Kotlin side or with CEventManager for
     * this element.
     */
    fun containsEvent(name: String): Boolean {
        val listeners = this.eventListeners
        val hasKotlin = listeners != null && listeners.containsKey(name)
        return hasKotlin || CEventManager.hasElementEventListener(this, name)
    }

    fun containsKotlinEvent(name: String): Boolean {
        val listeners = this.eventListeners
        return listeners != null && listeners.containsKey(name)
    }

    /**
     * Tears the element down once. It detaches from its parent and page registries, clears
     * listeners and pending state, destroys the child subtree, and finally hands the native view
     * and any view binding to finishDestroy.
     */
    override fun destroy() {
        // The flag is tested and set under the lock, so repeated or concurrent calls run the
        // teardown only once.
        synchronized(this) {
            if (this.destroyed) {
                return
            }
            this.destroyed = true
        }

        // Captured before the field is cleared further down, because finishDestroy needs the old
        // view after nativeView has been set to null.
        val nativeView = this.nativeView
        val page = this.getNativePage()
        // When the page itself is already destroyed, the native release at the end is skipped.
        val nativeShell = page != null && page.destroyed.get()

        val parent = this.parentElement as? UniElementImpl

        // Uses the binding left by an earlier removeChild if there is one. Otherwise it snapshots
        // the views now, through the parent. This must happen before the element is taken out of
        // its parent below.
        var binding = this.pendingBinding
        if (binding == null && parent != null) {
            binding = parent.findPendingBinding(this)
        }

        this.pendingBinding = null
        // A copy of the children, so the recursive destroy below iterates a stable list while
        // childList is cleared.
        val children = this.childList?.map { it }

        this.nativePtrCache = null
        this.uniNativeLayout = null
        // Removes the element from the parent's pending insertions as well as from its children
        // list, so no queued drain tries to attach this element's view.
        parent?.removePendingChild(this.nodeId)
        if (parent != null) {
            parent.children.remove(this)
        }

        if (this.isConnected) {
            this.setConnectedRecursive(false)
        }

        this.parentElement = null

        // Clears this element's own pending insertions. drainScheduled is reset, and a drain task
        // already queued finds pendingInsertions null and returns.
        this.pendingInsertions?.let {
            it.pendingChildren.clear()
            it.inFlight.clear()
            it.retryCounts.clear()
            it.drainScheduled.set(false)
        }
        this.pendingInsertions = null

        // Under layoutLock, so it cannot race the nativeView setter. Requests still waiting here
        // are dropped without their callbacks being invoked.
        synchronized(this.layoutLock) {
            this.layoutCallbacks?.let {
                it.pendingOptions.clear()
                it.pendingCallbacks.clear()
            }
            this.layoutCallbacks = null
        }

        resizeObservers?.clear()
        resizeObservers = null
        // Tells the page that this element no longer has a native view bound.
        val bindingPage = this.uniPage as? UniPageImpl2
        if (bindingPage != null) {
            this.notifyElementNativeViewUnbinding(bindingPage)
        }

        // Clean up native page registry entry for this element
        val nativePage = this.getNativePage()
        if (nativePage != null) {
            nativePage.elementRegistry.value.removeElement(this.nodeId)
            val registry = nativePage.elementRegistry.value
            val nodeId = this.nodeId
            // Besides removeElement, the element is removed from each registry index by nodeId,
            // and from the id index when it has a non-empty id.
            registry.elementsByNodeId.value.remove(nodeId)
            registry.pendingNodeIds.remove(nodeId)
            registry.trackedNodeIds.remove(nodeId)
            if (this.id.length > 0) {
                registry.elementsById.value.remove(this.id)
            }
        }

        val listenerPage = this.uniPage as? UniPageImpl2
        // Clears CEventManager listeners scoped to this app, page and node, then the Kotlin
        // listener map.
        listenerPage?.let { uniPage -> CEventManager.clearElementScopedListeners(uniPage.app.id, uniPage.pageId, this.nodeId) }
        this.eventListeners?.clear()
        this.eventListeners = null

        this.styleDeclaration = null
        this.extMap?.clear()
        this.extMap = null
        this.datasetMap?.clear()
        this.datasetMap = null

        // Children are detached before they are destroyed. Each child's destroy then sees no
        // parent, so it neither edits this element's children list during the loop nor takes a
        // binding from this parent; it uses only its own pendingBinding.
        children?.let { list -> list.forEach { child -> child.parentElement = null } }
        children?.let { list -> list.forEach { child -> child.destroy() } }

        // Setting null goes through the setter, which only stores the value; nothing is replayed
        // or drained for null.
        this.nativeView = null
        this.childList?.clear()
        this.childList = null

        this.backgroundColorSet = false
        this.backgroundColorValue = null

        // Skipped when the page was already destroyed at the start of this call.
        if (!nativeShell) {
            this.finishDestroy(nativeView, binding)
        }
    }

    /**
     * Both overloads hand off to dispatchEventOnUi, which forwards to native listeners and then to
     * Kotlin listeners on the UI thread. This overload first renames the event to type.
     */
    override fun dispatchEvent(type: String, event: UniEvent) {
        this.dispatchEventOnUi(event, type)
    }

    override fun dispatchEvent(event: UniEvent) {
        this.dispatchEventOnUi(event, null)
    }

    /**
     * A UniEvent detail goes through the normal event path. Any other detail, including null, goes
     * straight to the Kotlin listeners for type, on the calling thread, with no bubbling and no
     * native notification.
     */
    fun dispatchEvent(type: String, detail: Any?) {
        if (detail is UniEvent) {
            this.dispatchEvent(type, detail)
            return
        }
        this.eventListeners?.get(type)?.forEach { wrapper -> wrapper.invoke(detail) }
    }

    fun dispatchEventInternal(event: UniEvent) {
        this.dispatchEventWithBubble(event)
    }

    /**
     * Runs this element's Kotlin listeners, then recurses into the parent unless the event does
     * not bubble or propagation was stopped. Bubbling also ends at the root, or at a parent that
     * is not a UniElementImpl.
     */
    fun dispatchEventWithBubble(event: UniEvent) {
        // Fire Kotlin listeners (from addEventListener)
        this.eventListeners?.get(event.type)?.forEach { wrapper -> wrapper.invoke(event) }

        // The stop check runs after this element's listeners, so a listener that stops propagation
        // still lets its own siblings run but blocks the parents.
        if (!event.bubbles || event.isStopPropagation()) {
            return
        }

        // currentTarget is advanced before the parent's listeners run. At the root it becomes
        // null.
        event.currentTarget = this.parentElement

        val parentElement = this.parentElement
        (parentElement as? UniElementImpl)?.let { parent ->
            parent.dispatchEventWithBubble(event)
        }
    }

    /**
     * Sends the raw coordinates to native listeners first and returns whether CEventManager
     * reports delivery. Then, when a Kotlin event object is given, it fills the targets and
     * dispatches it. Under the JS engine the Kotlin event's bubbling is turned off first.
     */
    fun dispatchPointerEventRaw(
        eventType: Int,
        rawX: Float,
        rawY: Float,
        clientX: Float,
        clientY: Float,
        pageX: Float,
        pageY: Float,
        screenX: Float,
        screenY: Float,
        event: UniPointerEvent?
    ): Boolean {
        var delivered = false
        val page = this.getNativePage()
        if (page != null) {
            delivered = CEventManager.notifyPointerEvent(page,
                this.nodeId,
                eventType,
                rawX,
                rawY,
                clientX,
                clientY,
                pageX,
                pageY,
                screenX,
                screenY)
        }

        // The Kotlin event is dispatched whether or not the native side took the raw event.
        if (event != null) {
            val eventPage = this.getNativePage()
            if (eventPage != null) {
                val app = eventPage.app
                if (app != null && app.isJSEngine) {
                    // Under the JS engine the event does not bubble on the Kotlin side
                    event.bubbles = false
                }
            }
            this.fillEventTargets(event)
            this.dispatchEventInternal(event)
        }
        return delivered
    }

    /**
     * Same two-stage pattern: native notification with the raw values, then optional Kotlin
     * dispatch with bubbling.
     */
    fun dispatchRefresherEventRaw(kind: Int, dy: Float, event: UniRefresherEvent?) {
        val page = this.getNativePage()
        if (page != null) {
            CEventManager.notifyRefresherEvent(page, this.nodeId, kind, dy)
        }

        if (event != null) {
            this.fillEventTargets(event)
            this.dispatchEventInternal(event)
        }
    }

    /**
     * Notifies native listeners of a scroll-edge event with its direction string, then dispatches
     * the optional Kotlin event.
     */
    fun dispatchScrollEdgeEventRaw(kind: Int, direction: String, event: UniEvent?) {
        val page = this.getNativePage()
        if (page != null) {
            CEventManager.notifyScrollEdgeEvent(page, this.nodeId, kind, direction)
        }

        if (event != null) {
            this.fillEventTargets(event)
            this.dispatchEventInternal(event)
        }
    }

    /**
     * Splits into a native notification and a Kotlin dispatch. Callers can also use the two halves
     * separately.
     */
    fun dispatchScrollEventRaw(
        kind: Int,
        scrollTop: Float,
        scrollLeft: Float,
        scrollHeight: Float,
        scrollWidth: Float,
        deltaY: Float,
        deltaX: Float,
        event: UniScrollEvent?
    ) {
        this.dispatchScrollEventToC(kind, scrollTop, scrollLeft, scrollHeight, scrollWidth, deltaY, deltaX)
        this.dispatchScrollEventToKotlin(event)
    }

    fun dispatchScrollEventToC(kind: Int, scrollTop: Float, scrollLeft: Float, scrollHeight: Float, scrollWidth: Float, deltaY: Float, deltaX: Float) {
        val page = this.getNativePage()
        if (page != null) {
            CEventManager.notifyScrollEvent(page, this.nodeId, kind, scrollTop, scrollLeft, scrollHeight, scrollWidth, deltaY, deltaX)
        }
    }

    fun dispatchScrollEventToKotlin(event: UniScrollEvent?) {
        event?.let { scrollEvent ->
            this.fillEventTargets(scrollEvent)
            this.dispatchEventInternal(scrollEvent)
        }
    }

    /**
     * Returns false without a UniPageImpl2 page; otherwise returns CEventManager's result. points
     * carries the packed per-touch floats, and timeStamp defaults to 0.
     */
    fun dispatchTouchEventToC(eventType: Int, touchCount: Int, points: FloatArray, changedTouchCount: Int, timeStamp: Int = 0): Boolean {
        val page = this.getNativePage()
        if (page == null) {
            return false
        }
        return CEventManager.notifyTouchEvent(page, this.nodeId, eventType, touchCount, points, changedTouchCount, timeStamp)
    }

    /**
     * Like the pointer path, bubbling is turned off under the JS engine before dispatch.
     */
    fun dispatchTouchEventToKotlin(event: UniTouchEvent?) {
        if (event == null) {
            return
        }
        val page = this.getNativePage()
        if (page != null) {
            val app = page.app
            if (app != null && app.isJSEngine) {
                event.bubbles = false
            }
        }
        this.fillEventTargets(event)
        this.dispatchEventInternal(event)
    }

    /**
     * Unlike setStyleDisplay, this does not record displayType, so getBoundingClientRect and
     * getViewLocation do not see the change.
     */
    override fun display(display: Int) {
        setPropTaskToRender {
            nativeView?.display(display)
        }
    }

    override fun focus() {
        getNativePage()?.runInPageThread {
            nativeView?.focus()
        }
    }

    /**
     * Iterates only an existing children list and never creates one, so it does nothing on an
     * element whose children were never touched.
     */
    internal fun forEachInitializedChild(action: (UniElement) -> Unit) {
        this.childList?.let { list ->
            for (child in list) {
                action(child)
            }
        }
    }

    /**
     * Builds kebab-case names to values in styleNameMap order, skipping properties whose value is
     * null. A fresh map is returned on each call.
     */
    fun getAllStyles(): kotlin.collections.Map<String, String> {
        val allStyles = LinkedHashMap<String, String>()
        for ((key, propName) in styleNameMap) {
            getStyleString(key)?.let { value -> allStyles[propName] = value }
        }
        return allStyles
    }

    override fun getAndroidActivity(): Activity? {
        return nativeView?.getAndroidActivity()
    }

    /**
     * The cast is unchecked, so asking for the wrong view type fails with ClassCastException only
     * where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : View> getAndroidView(): T? {
        val view: View? = nativeView?.getAndroidView()
        return view as T?
    }

    /**
     * id comes from the field; every other name is answered by the native view, or null when there
     * is none.
     */
    override fun getAnyAttribute(name: String): Any? {
        if (name == "id") {
            return this.id
        }
        val nativeView = this.nativeView
        if (nativeView != null) {
            return nativeView.getAnyAttribute(name)
        }
        return null
    }

    /**
     * Only String, Number and Boolean values come back as text; any other value, including a
     * missing one, gives null.
     */
    override fun getAttribute(name: String): String? {
        return valueAsString(this.getAnyAttribute(name))
    }

    /**
     * Builds a new map from queryAttributeAll on every read, so writing to the returned map does
     * not change the element.
     */
    override val attributes: io.dcloud.uts.Map<String, Any?>
        get() {
            val entries = io.dcloud.uts.Map<String, Any?>()
            this.queryAttributeAll { k, v ->
                entries.put(k, v)
            }
            return entries
        }

    /**
     * Prefers the native view's own rect. Otherwise, unless displayType is 1, it uses
     * uniNativeLayout offset by the nearest non-virtual ancestor's rect. For example, if the
     * ancestor's left is 10 and value2dip turns layout.left into 5, the result's left is 15. With
     * no layout, or when displayType is 1, it returns an empty DOMRect.
     */
    override fun getBoundingClientRect(): DOMRect {
        val nativeView = this.nativeView
        if (nativeView != null) {
            return nativeView.getBoundingClientRect()
        }
        if (displayType != 1) {
            val nativeLayout = this.uniNativeLayout
            if (nativeLayout != null) {
                // The ancestor's rect may itself come from this fallback, so offsets add up
                // through every level that has no view.
                val parent = findRenderableAncestor()
                if (parent != null) {
                    val absoluteRect = parent.getBoundingClientRect()
                    val left = absoluteRect.left.toFloat() + ValueHelper.value2dip(nativeLayout.left)
                    val top = absoluteRect.top.toFloat() + ValueHelper.value2dip(nativeLayout.top)
                    val width = ValueHelper.value2dip(nativeLayout.width)
                    val height = ValueHelper.value2dip(nativeLayout.height)
                    return DOMRect(left, top, width, height)
                }
                val left = ValueHelper.value2dip(nativeLayout.left)
                val top = ValueHelper.value2dip(nativeLayout.top)
                val width = ValueHelper.value2dip(nativeLayout.width)
                val height = ValueHelper.value2dip(nativeLayout.height)
                return DOMRect(left, top, width, height)
            }
        }
        return DOMRect()
    }

    /**
     * With options, the result goes to success and complete and the method returns null. Without
     * options, a promise is returned. Either way the answer is immediate when a view exists.
     * Otherwise the request waits in layoutCallbacks, under layoutLock, until onNativeLayoutEnd.
     */
    override fun getBoundingClientRectAsync(options: GetBoundingClientRectAsyncOptions?): UTSPromise<DOMRect>? {
        if (options != null) {
            val granted: Boolean
            // The check and the enqueue share one lock with the nativeView setter, so a request is
            // never queued after the view has already been seen.
            synchronized(this.layoutLock) {
                if (this.nativeView != null) {
                    granted = true
                } else {
                    var callbacks = this.layoutCallbacks
                    if (callbacks == null) {
                        callbacks = PendingLayoutCallbacks()
                        this.layoutCallbacks = callbacks
                    }
                    callbacks.pendingOptions.add(options)
                    granted = false
                }
            }
            if (granted) {
                val rect = this.getBoundingClientRect()
                options.success?.invoke(rect)
                options.complete?.invoke(rect)
            }
            return null
        } else {
            // The executor runs the same check, and may resolve synchronously when the view
            // already exists.
            return UTSPromise<DOMRect> { resolve, _ ->
                val granted: Boolean
                synchronized(this.layoutLock) {
                    if (this.nativeView != null) {
                        granted = true
                    } else {
                        var callbacks = this.layoutCallbacks
                        if (callbacks == null) {
                            callbacks = PendingLayoutCallbacks()
                            this.layoutCallbacks = callbacks
                        }
                        callbacks.pendingCallbacks.add(resolve)
                        granted = false
                    }
                }
                if (granted) {
                    resolve(this.getBoundingClientRect())
                }
            }
        }
    }

    /**
     * Returns the live list, so callers see later inserts and removals. Creation uses
     * double-checked locking on this, like classList, dataset, ext and style.
     */
    override val children: UTSArray<UniElement>
        get() {
            val current = this.childList
            if (current != null) {
                return current
            }

            synchronized(this) {
                var result = childList
                if (result == null) {
                    result = UTSArray<UniElement>()
                    childList = result
                }
                return result
            }
        }

    /**
     * Live class list. matchesSelector reads it for the selector fallback.
     */
    override val classList: UTSArray<String>
        get() {
            val current = this.classNames
            if (current != null) {
                return current
            }

            synchronized(this) {
                var result = classNames
                if (result == null) {
                    result = UTSArray<String>()
                    classNames = result
                }
                return result
            }
        }

    /**
     * Content area rect reported by the native view, or an empty rect when there is none.
     */
    fun getContentRect(): DOMRect {
        // Returns an empty DOMRect while no native view exists.
        return this.nativeView?.getContentRect() ?: DOMRect()
    }

    override val dataset: io.dcloud.uts.Map<String, Any?>
        get() {
            val current = this.datasetMap
            if (current != null) {
                return current
            }

            synchronized(this) {
                var result = datasetMap
                if (result == null) {
                    result = io.dcloud.uts.Map<String, Any?>()
                    datasetMap = result
                }
                return result
            }
        }

    override fun getDrawableContext(): DrawableContext {
        TODO("Not yet implemented")
    }

    override val ext: io.dcloud.uts.Map<String, Any?>
        get() {
            val current = this.extMap
            if (current != null) {
                return current
            }

            synchronized(this) {
                var result = extMap
                if (result == null) {
                    result = io.dcloud.uts.Map<String, Any?>()
                    extMap = result
                }
                return result
            }
        }

    override val firstChild: UniElement?
        get() = this.childList?.firstOrNull()

    override val firstElementChild: UniElement?
        get() = this.findEdgeElementChild(true)

    /**
     * Leaves rect unchanged when there is no native or Android view.
     */
    fun getGlobalVisibleRect(rect: Rect) {
        val nativeView = this.nativeView
        if (nativeView != null) {
            val view: View? = nativeView.getAndroidView()
            view?.getGlobalVisibleRect(rect)
        }
    }

    override val lastChild: UniElement?
        get() = this.childList?.lastOrNull()

    override val lastElementChild: UniElement?
        get() = this.findEdgeElementChild(false)

    fun getNativeApp(): UniApp? {
        return getNativePage()?.app
    }

    /**
     * Null for any other page type. Most operations then do nothing quietly, including queued
     * style tasks, event notifications and native insertion.
     */
    fun getNativePage(): UniPageImpl2? {
        return this.uniPage as? UniPageImpl2
    }

    /**
     * Resolves the native element pointer with double-checked locking. Both null and 0 count as
     * unresolved, so a zero result is looked up again on the next call. Without a page it returns
     * 0.
     */
    fun getNativePtr(): Long {
        val cached = this.nativePtrCache
        if (cached == null || cached == 0L) {
            synchronized(this) {
                val cachedAgain = this.nativePtrCache
                if (cachedAgain == null || cachedAgain == 0L) {
                    val nativePage = this.getNativePage()
                    this.nativePtrCache = if (nativePage != null) {
                        Bridge.getElementPtr(nativePage.app.id, nativePage.pageId, this.elementId)
                    } else {
                        null
                    }
                }
            }
        }
        return this.nativePtrCache ?: 0L
    }

    override val nextElementSibling: UniElement?
        get() = this.findSiblingElement(1, true)

    override val nextSibling: UniElement?
        get() = this.findSiblingElement(1, false)

    override val nodeId: Int
        get() = this.elementId

    override val nodeName: String
        get() = this.tagName

    /**
     * Uses the border-box layout height when the view reports one, otherwise the Android view's
     * height, converted with value2dip. It is 0 when there is no view.
     */
    override val offsetHeight: Number
        get() {
            val borderBoxLayout = this.nativeView?.getBorderBoxLayout()
            val height: Int
            if (borderBoxLayout == null) {
                val view: View = this.nativeView?.getAndroidView() ?: return 0
                height = view.height
            } else {
                height = borderBoxLayout.height
            }
            return ValueHelper.value2dip(height)
        }

    /**
     * Difference between this element's bounding left and the offset parent's. For example, 40 and
     * 15 give 25. It is 0 without an offset parent.
     */
    override val offsetLeft: Number
        get() {
            val offsetParent = this.offsetParent ?: return 0
            val offsetParentRect = offsetParent.getBoundingClientRect()
            return this.getBoundingClientRect().left.toFloat() - offsetParentRect.left.toFloat()
        }

    /**
     * Null when the view's display reads 1, and the page body when its position reads 4. Otherwise
     * it is the logical parent, which may be a virtual node.
     */
    override val offsetParent: UniElement?
        get() {
            if (this.nativeView?.getDisplay() == 1) {
                return null
            }
            if (this.nativeView?.getPosition() == 4) {
                return getNativePage()?.getBodyElement()
            }
            return this.parentElement
        }

    override val offsetTop: Number
        get() {
            val offsetParent = this.offsetParent ?: return 0
            val offsetParentRect = offsetParent.getBoundingClientRect()
            return this.getBoundingClientRect().top.toFloat() - offsetParentRect.top.toFloat()
        }

    override val offsetWidth: Number
        get() {
            val borderBoxLayout = this.nativeView?.getBorderBoxLayout()
            val width: Int
            if (borderBoxLayout == null) {
                val view: View = this.nativeView?.getAndroidView() ?: return 0
                width = view.width
            } else {
                width = borderBoxLayout.width
            }
            return ValueHelper.value2dip(width)
        }

    open fun getPlatformStyleString(propertyId: Int): String? {
        return this.nativeView?.getStyleString(propertyId)
    }

    override val previousElementSibling: UniElement?
        get() = this.findSiblingElement(-1, true)

    override val previousSibling: UniElement?
        get() = this.findSiblingElement(-1, false)

    /**
     * Computed from the border-box or view height, the same way as offsetHeight, and 0 without a
     * view.
     */
    override val scrollHeight: Number
        get() {
            val borderBoxLayout = this.nativeView?.getBorderBoxLayout()
            val height: Int
            if (borderBoxLayout == null) {
                val view: View = this.nativeView?.getAndroidView() ?: return 0
                height = view.height
            } else {
                height = borderBoxLayout.height
            }
            return ValueHelper.value2dip(height)
        }

    override val scrollWidth: Number
        get() {
            val borderBoxLayout = this.nativeView?.getBorderBoxLayout()
            val width: Int
            if (borderBoxLayout == null) {
                val view: View = this.nativeView?.getAndroidView() ?: return 0
                width = view.width
            } else {
                width = borderBoxLayout.width
            }
            return ValueHelper.value2dip(width)
        }

    /**
     * Created on first read with this element as owner.
     */
    override val style: CSSStyleDeclaration
        get() {
            val current = this.styleDeclaration
            if (current != null) {
                return current
            }

            synchronized(this) {
                var result = styleDeclaration
                if (result == null) {
                    result = CSSStyleDeclaration(this)
                    styleDeclaration = result
                }
                return result
            }
        }

    override fun getStyleString(key: String): String? {
        val propID = UniCSSPropertyID.fromPropertyName(key)
        if (propID != null) {
            return getStyleString(propID.toInt())
        }
        return null
    }

    /**
     * Selects where a property's current value is read from.
     */
    override fun getStyleString(key: Int): String? {
        // These properties are held by the platform view; the rest are read from the native element
        if (key == UniCSSPropertyID.Border || key == UniCSSPropertyID.BackdropFilter || key == UniCSSPropertyID.ZIndex || key == UniCSSPropertyID.Display
            || key in 25..37
            || key in 52..67
            || key in 84..95) {
            return this.nativeView?.getStyleString(key)
        } else {
            // The cached pointer lookup is tried first. When it is 0, the value is read by app,
            // page and element id instead, and it is null without a page.
            val nativePtr = this.getNativePtr()
            if (nativePtr != 0L) {
                return Bridge.getElementStyleStringFromPtr(nativePtr, key)
            }
            val nativePage = this.getNativePage()
            if (nativePage != null) {
                return Bridge.getElementStyleString(nativePage.app.id, nativePage.pageId, this.elementId, key)
            }
            return null
        }
    }

    override fun getStyleTransition(): UTSArray<UniCSSTransition>? {
        val nativeView = this.nativeView
        if (nativeView != null) {
            return nativeView.getTransition()
        }
        return null
    }

    /**
     * The delay, duration and timing-function getters return an empty array rather than null when
     * there is no view or no value.
     */
    override fun getStyleTransitionDelay(): UTSArray<Number> {
        val nativeView = this.nativeView
        if (nativeView != null) {
            val delay = nativeView.getTransitionDelay()
            if (delay != null) return delay
        }
        return UTSArray()
    }

    override fun getStyleTransitionDuration(): UTSArray<Number> {
        val nativeView = this.nativeView
        if (nativeView != null) {
            val duration = nativeView.getTransitionDuration()
            if (duration != null) return duration
        }
        return UTSArray()
    }

    override fun getStyleTransitionProperty(): UTSArray<Int>? {
        val nativeView = this.nativeView
        if (nativeView != null) {
            return nativeView.getTransitionProperty()
        }
        return null
    }

    override fun getStyleTransitionTimingFunction(): UTSArray<UniCSSTransitionTimingFunction> {
        val nativeView = this.nativeView
        if (nativeView != null) {
            val timingFunction = nativeView.getTransitionTimingFunction()
            if (timingFunction != null) return timingFunction
        }
        return UTSArray()
    }

    /**
     * Position of the Android view relative to the page body view, both taken in window
     * coordinates. For example, a view at (120, 300) and a body at (0, 80) give (120, 220). It
     * returns null when displayType is 1 or there is no view.
     */
    fun getViewLocation(): IntArray? {
        if (this.displayType == 1) return null
        val view: View = this.nativeView?.getAndroidView() ?: return null
        val globalLocation = IntArray(2)
        val bodyLocation = IntArray(2)
        // If the page or body view is missing, bodyLocation stays (0, 0) and the result is in
        // plain window coordinates.
        view.getLocationInWindow(globalLocation)
        this.getNativePage()?.pageView?.bodyView?.getLocationInWindow(bodyLocation)
        return intArrayOf(
            (globalLocation[0] - bodyLocation[0]),
            (globalLocation[1] - bodyLocation[1]),
        )
    }

    /**
     * Counts failed native insertions for each child nodeId.
     */
    private fun recordInsertionRetry(child: UniElement) {
        val pending = this.pendingInsertions ?: return
        val childId = child.nodeId
        // The first failure stores 1 and the second stores 2. The third computes 3, removes the
        // child from pending, clearing its inFlight claim too, and logs. Without pendingInsertions
        // nothing is counted.
        val retry = (pending.retryCounts[childId] ?: 0) + 1
        // Give up after three failed attempts.
        if (retry >= 3) {
            this.removePendingChild(childId)
            UniLog.e("UniElementImpl", "pending native insertion give up page=${this.getNativePage()?.pageId} parent=${this.nodeId} child=${childId} retry=${retry}")
            return
        }
        pending.retryCounts[childId] = retry
    }

    /**
     * Quick check for onNativeLayoutEnd. It is true once layoutCallbacks exists, even when empty,
     * or when any resize observer is registered.
     */
    fun hasNativeLayoutEndCallbacks(): Boolean {
        return this.layoutCallbacks != null || !(this.resizeObservers?.isEmpty() ?: true)
    }

    /**
     * Snapshots the child's native views while they still sit under this element's view, stores
     * the snapshot on the child for destroy, and releases the views later on the DOM queue. If the
     * child is inserted again before that runs, the binding is marked released and the queued
     * release does nothing.
     */
    private fun scheduleBindingRelease(child: UniElement) {
        val binding = this.findPendingBinding(child) ?: return
        val childImpl = binding.childElement
        if (childImpl != null) {
            childImpl.pendingBinding = binding
        }
        this.runFunction {
            releaseBinding(binding)
        }
    }

    /**
     * Updates the logical tree at once and connection state right after. Native attachment is
     * deferred to the DOM task queue on the nearest non-virtual host. Comment elements and
     * children the page inserts itself get no native step here.
     */
    override fun insertBefore(child: UniElement, before: UniElement?): UniElement {
        // Inserting a child before itself, when it is already a child here, changes nothing.
        if (child === before && child.parentElement === this) {
            return child
        }

        val childImpl = child as? UniElementImpl
        // Removing from another parent must drop stale bind plans first.
        if (childImpl != null) {
            val pending = childImpl.pendingBinding
            if (pending != null) {
                // A release already queued for this binding then returns early and does not detach
                // views that belong to the new position.
                pending.released.set(true)
            }
            childImpl.pendingBinding = null
        }

        // Remove from previous parent before detaching native view.
        if (childImpl != null) {
            // The child also leaves the old parent's pending list, so that parent cannot attach
            // its view after the move.
            val previousParentImpl = childImpl.parentElement as? UniElementImpl
            previousParentImpl?.removePendingChild(childImpl.nodeId)
            val currentParentImpl = childImpl.parentElement as? UniElementImpl
            if (currentParentImpl != null) {
                currentParentImpl.children.remove(childImpl)
            }
            childImpl.parentElement = null
        }

        // Keep the logical tree authoritative before any native-side attach.
        child.parentElement = this
        // When before is not among this element's children, indexOf gives -1 and the child is
        // appended. For example, with children [a, b] and an unknown anchor, the result is [a, b,
        // child]. Moving within the same parent works because the child was removed above first.
        val index = if (before != null) this.children.indexOf(before) else this.children.size
        if (index != -1) {
            this.children.add(index, child)
        } else {
            this.children.add(child)
        }

        // Connection spreads into the new subtree only when this element is itself connected.
        if (this.isConnected) {
            val childForConnect = if (childImpl != null) (child as UniElementImpl) else null
            childForConnect?.setConnectedRecursive(true)
        }

        // Comment elements stay in the logical tree but never get a native view.
        if (child is UniCommentElement) {
            return child
        }

        // The page takes over native insertion for such children, so nothing is queued here.
        val page = this.getNativePage()
        if (page != null && page.handlesNativeInsertion(child)) {
            return child
        }

        // Native insertion is driven from the nearest renderable parent.
        val parentNode = if (this.isVirtualNode) this.findRenderableAncestor() else this
        // The next sibling may be virtual, so look for the first renderable node from it.
        var nextViewElement: UniElement? = null
        // Checks the anchor and then its later siblings. The first one that is non-virtual, or has
        // a non-virtual descendant, gives the native anchor; if none does, the view is appended.
        var scan = before
        while (scan != null) {
            nextViewElement = findRenderableNode(scan)
            if (nextViewElement != null) {
                break
            }
            scan = scan.nextSibling
        }
        val parentImpl = parentNode as? UniElementImpl
        if (parentImpl == null) {
            return child
        }

        // The host attaches later on the DOM queue, so the Android hierarchy lags the logical tree
        // until that task runs.
        parentImpl.scheduleNativeInsertion(child, nextViewElement)
        return child
    }

    /**
     * Called when native layout finishes. It answers all queued bounding-rect requests with one
     * rect computed once, then notifies every resize observer.
     */
    fun onNativeLayoutEnd() {
        if (!this.hasNativeLayoutEndCallbacks()) {
            return
        }

        var promiseCallbacks: ArrayList<GetBoundingClientRectAsyncOptions>? = null
        var callbackCallbacks: ArrayList<(DOMRect) -> Unit>? = null

        // Pending requests are copied and cleared under the lock and then invoked outside it, so
        // callbacks may start new requests without deadlocking.
        synchronized(this.layoutLock) {
            val callbacks = this.layoutCallbacks
            if (callbacks != null && !(callbacks.pendingOptions.isEmpty() && callbacks.pendingCallbacks.isEmpty())) {
                promiseCallbacks = ArrayList(callbacks.pendingOptions)
                callbackCallbacks = ArrayList(callbacks.pendingCallbacks)
                callbacks.pendingOptions.clear()
                callbacks.pendingCallbacks.clear()
            }
        }

        val optionsList = promiseCallbacks
        val callbackList = callbackCallbacks
        if (optionsList != null && callbackList != null) {
            // Both lists are set together above, so one check covers both.
            val rect = this.getBoundingClientRect()
            optionsList.forEach { options ->
                options.success?.invoke(rect)
                options.complete?.invoke(rect)
            }
            callbackList.forEach { cb -> cb(rect) }
        }

        // Notify UniResizeObserver instances
        resizeObservers?.forEach { observer -> observer.elementResize(this) }
    }

    /**
     * Called when this element's view becomes usable for insertion. If the parent has pending
     * children, or is virtual, the nearest non-virtual ancestor is drained so this view can be
     * placed there. Then this element's own pending children are drained.
     */
    internal fun onNativeViewReadyForInsertion() {
        if (this.isVirtualNode) {
            return
        }
        val parent = this.parentElement as? UniElementImpl
        // A virtual parent keeps no attached views of its own. Its children wait on the nearest
        // non-virtual ancestor, which is why that host is drained rather than the parent.
        val parentHasPending = parent?.pendingInsertions?.pendingChildren?.isEmpty() == false
        // A virtual parent inserts through its nearest renderable ancestor.
        val shouldDrainParent = parentHasPending || parent?.isVirtualNode == true

        if (shouldDrainParent) {
            val host = this.findRenderableAncestor() as? UniElementImpl
            host?.drainPendingInsertions()
        }
        val pending = this.pendingInsertions
        if (pending != null && !pending.pendingChildren.isEmpty()) {
            this.drainPendingInsertions()
        }
    }

    /**
     * Calls requestDisallowInterceptTouchEvent on the Android parent of the owning view, then
     * repeats the call on each logical ancestor up to the root.
     */
    override fun preventParentInterception(intercept: Boolean) {
        // Without a native view, use the nearest renderable ancestor.
        val owner: UniElement? = if (this.nativeView == null) this.findRenderableAncestor() else this
        val ownerImpl = owner as? UniElementImpl
        // Nothing is sent at this level when the owner has no native or Android view, but the
        // upward walk still continues.
        val view: View? = ownerImpl?.nativeView?.getAndroidView()
        val viewParent = view?.parent
        viewParent?.let {
            it.requestDisallowInterceptTouchEvent(intercept)
        }
        // The walk starts from the owner's parent, so ancestors that are virtual have their own
        // nearest non-virtual ancestor handle them in turn.
        owner?.parentElement?.preventParentInterception(intercept)
    }

    /**
     * Reports id first and then whatever the native view reports. In attributes, a later value for
     * the same key replaces the earlier one.
     */
    open fun queryAttributeAll(cb: (key: String, value: Any?) -> Unit) {
        this.queryIdAttribute(cb)
        this.nativeView?.queryAttributeAll(cb)
    }

    open fun queryIdAttribute(cb: (key: String, value: Any?) -> Unit) {
        cb("id", this.id)
    }

    /**
     * Under the JS engine the query runs natively from this element's pointer. An id of 0 or less,
     * or one the registry does not know, gives null. Otherwise only simple #id and .class tokens
     * separated by whitespace are matched here. When the last token carries an id, that element is
     * tried first, and then the rest of the subtree is searched depth first.
     */
    override fun querySelector(selector: String): UniElement? {
        val page = this.getNativePage()
        if (page != null) {
            val app = page.app
            if (app != null && app.isJSEngine) {
                // getNativePtr may do a bridge lookup here when the pointer is not cached yet.
                val bridgeId = Bridge.querySelectorFromPtr(this.getNativePtr(), selector)
                if (bridgeId > 0) {
                    return page.elementRegistry.value.findElement(bridgeId)
                }
                return null
            }
        }

        // Fallback: match tokens against element ids and classes.
        val trimmedSelector = selector.trim()
        // Whitespace separates descendant steps. For example, "#list .row #item" gives three
        // tokens, and the last one names the element to return.
        val selectorTokens = ArrayList<String>()
        whitespacePattern.split(trimmedSelector)
            .filter { token -> token.length > 0 }
            .forEach { token -> selectorTokens.add(token) }
        if (selectorTokens.isEmpty()) {
            return null
        }

        // Only the last token is checked against the candidate itself; earlier tokens must match
        // ancestors.
        val selectorObj = selectorTokens.last()
        var jsSelectedElement: UniElement? = null
        val idMatch = idPattern.find(selectorObj)
        if (idMatch != null) {
            val selectorId = idMatch.groupValues[1]
            val elementById = (this.uniPage as? UniPageImpl2)?.getElementById(selectorId)
            // The element registered for the id counts only if it lies somewhere below this
            // element.
            val isDescendant = elementById != null && run {
                var matched = false
                var current = elementById.parentElement
                while (current != null) {
                    if (current == this) {
                        matched = true
                        break
                    }
                    current = current.parentElement
                }
                matched
            }
            if (isDescendant &&
                matchesSelector(elementById!!, selectorObj)
            ) {
                // Earlier tokens are matched against ancestors from the innermost outward.
                // Ancestors that do not match are skipped, so the tokens need not be on adjacent
                // levels.
                val ancestorSelectors = if (selectorTokens.size > 1) {
                    selectorTokens.dropLast(1)
                } else {
                    emptyList()
                }
                if (ancestorSelectors.isNotEmpty()) {
                    var selectorIndex = ancestorSelectors.size - 1
                    var ancestor = elementById.parentElement
                    // For "#list .row #item", the walk first looks for a ".row" ancestor and then
                    // for a "#list" ancestor above it. Both are needed for selectorIndex to drop
                    // below 0.
                    while (ancestor != null && selectorIndex >= 0) {
                        if (matchesSelector(
                                ancestor,
                                ancestorSelectors[selectorIndex]
                            )
                        ) {
                            selectorIndex--
                        }
                        ancestor = ancestor.parentElement
                    }
                    if (selectorIndex < 0) {
                        jsSelectedElement = elementById
                    }
                } else {
                    jsSelectedElement = elementById
                }
            }
        }
        if (jsSelectedElement != null) {
            return jsSelectedElement
        }
        // Also used when the id path finds no match, for example because the registered element is
        // outside this subtree.
        return findMatchingDescendant(this, selectorTokens, 0)
    }

    /**
     * Under the JS engine, ids are mapped through the page registry and unknown ids are skipped.
     * Otherwise each token narrows the scope set in turn.
     */
    override fun querySelectorAll(selector: String): UTSArray<UniElement> {
        val page = this.getNativePage()
        if (page != null) {
            val app = page.app
            if (app != null && app.isJSEngine) {
                val result = UTSArray<UniElement>()
                // The results keep the order of the ids returned by the bridge.
                val bridgeIds = Bridge.querySelectorAllFromPtr(this.getNativePtr(), selector)
                for (bridgeId in bridgeIds) {
                    val boundElement = page.elementRegistry.value.findElement(bridgeId)
                    if (boundElement != null) {
                        result.push(boundElement)
                    }
                }
                return result
            }
        }

        // Fallback: match tokens against element ids and classes.
        val trimmedSelector = selector.trim()
        val selectorTokens = ArrayList<String>()
        whitespacePattern.split(trimmedSelector)
            .filter { token -> token.length > 0 }
            .forEach { token -> selectorTokens.add(token) }
        if (selectorTokens.isEmpty()) {
            return UTSArray<UniElement>()
        }

        // Each step collects every descendant of the current scopes, at any depth, that matches
        // the token. For example, ".a .b" gives all .a descendants, then all .b below any of them.
        // LinkedHashSet drops duplicates from overlapping scopes and keeps first-found order.
        var scopes: Set<UniElement> = setOf(this)
        selectorTokens.forEach { selectorItem ->
            val nextScopes = LinkedHashSet<UniElement>()
            scopes.forEach { scope ->
                collectMatchingDescendants(scope, selectorItem, nextScopes)
            }
            scopes = nextScopes
        }

        val matchedElements = UTSArray<UniElement>()
        scopes.forEach { scope ->
            matchedElements.push(scope)
        }
        return matchedElements
    }

    /**
     * addIfAbsent ignores an observer that is already registered.
     */
    fun registerResizeObserver(observer: UniResizeObserver) {
        if (this.resizeObservers == null) {
            this.resizeObservers = CopyOnWriteArrayList()
        }
        this.resizeObservers?.addIfAbsent(observer)
    }

    /**
     * Does nothing for an element without a parent.
     */
    override fun remove() {
        this.parentElement?.removeChild(this)
    }

    /**
     * For id, setAttrProp stores "" and nothing is queued. Other names send null to the native
     * view through the property queue.
     */
    override fun removeAttribute(name: String) {
        if (this.setAttrProp(name, null)) {
            return
        }
        this.setPropTaskToRender {
            nativeView?.setAnyAttribute(name, null)
        }
    }

    /**
     * Returns the child unchanged when it belongs to another parent. Otherwise it updates the
     * logical list, pending insertions and connection state, and schedules release of the child's
     * native views.
     */
    override fun removeChild(child: UniElement): UniElement {
        // Only detach nodes owned by this parent.
        if (child.parentElement != this) {
            return child
        }

        // Taking the child out of pending prevents a later drain from attaching a view that is
        // being removed.
        this.children.remove(child)
        this.removePendingChild(child.nodeId)

        val childImpl = child as? UniElementImpl
        if (childImpl != null && childImpl.isConnected) {
            childImpl.setConnectedRecursive(false)
        }
        // Scheduled while parentElement still points here. The release runs later and skips views
        // whose owner has been given a parent again by then.
        this.scheduleBindingRelease(child)
        child.parentElement = null

        return child
    }

    /**
     * The list is found by the wrapper's own eventType; the type argument is not consulted.
     */
    override fun removeEventListener(type: String, callback: UniCallbackWrapper) {
        val listeners = this.eventListeners ?: return
        val listenerType = callback.eventType ?: return
        val listList = listeners.get(listenerType) ?: return
        listList.remove(callback)
        if (listList.isEmpty()) {
            // The two-argument remove drops the mapping only if it still holds this same list.
            listeners.remove(listenerType, listList)
        }
    }

    /**
     * Reports failure through fail and then complete, with no change to any view.
     */
    override fun requestFullscreen(options: RequestFullscreenOptions?) {
        val rejectError = FullscreenError(106601, "Element is not allowed to use the fullscreen feature")
        options?.fail?.invoke(rejectError)
        options?.complete?.invoke(rejectError)
    }

    internal fun schedulePendingNativeInsertionDrainFromBinding() {
        this.drainPendingInsertions()
    }

    override fun scrollTo(x: Number, y: Number) {
        // Empty implementation; subclasses may override.
    }

    override fun scrollTo(x: Number, y: Number, duration: Number) {
    }

    override fun scrollBy(x: Number, y: Number) {
    }

    /**
     * setAttrProp gets the first chance; a true result means the name was handled and nothing is
     * sent to the native view.
     */
    override fun setAnyAttribute(name: String, value: Any?) {
        if (this.setAttrProp(name, value)) {
            return
        }
        this.setPropTaskToRender {
            nativeView?.setAnyAttribute(name, value)
        }
    }

    /**
     * Claims only id. A non-String value becomes an empty id; for example, 5 clears the id.
     * Subclasses can claim more names by returning true.
     */
    open fun setAttrProp(name: String, value: Any?): Boolean {
        if (name == "id") {
            var newId = value as? String
            if (newId == null) {
                newId = ""
            }
            this.id = newId
            return true
        }
        return false
    }

    override fun setAttribute(name: String, value: String) {
        this.setAnyAttribute(name, value)
    }

    override fun setCustomTagName(tagName: String) {
        this.tagName = tagName
    }

    /**
     * Queued work runs later in page queue order and reads nativeView when it runs. Without a
     * UniPageImpl2 page the task is dropped.
     */
    fun setPropTaskToRender(task: Task) {
        val page = this.getNativePage() ?: return
        val queue = page.propTaskQueue.value
        queue.tasks.add(task)
        queue.schedule()
    }

    override fun setStyleDisplay(displayType: Int) {
        // impl saves first
        this.displayType = displayType
        // displayType is saved at once, so getBoundingClientRect and getViewLocation see the new
        // value even before this task runs.
        this.setPropTaskToRender {
            nativeView?.display(displayType)
        }
    }

    override fun setStyleTransition(transition: UniCSSTransition?) {
        setPropTaskToRender {
            nativeView?.transition(transition)
        }
    }

    override fun setStyleTransition(transitions: UTSArray<UniCSSTransition>?) {
        setPropTaskToRender {
            nativeView?.transition(transitions)
        }
    }

    override fun setStyleTransitionDelay(delaySec: Number) {
        setPropTaskToRender {
            nativeView?.transitionDelay(delaySec)
        }
    }

    override fun setStyleTransitionDelay(delays: UTSArray<Number>) {
        setPropTaskToRender {
            nativeView?.transitionDelay(delays)
        }
    }

    override fun setStyleTransitionDuration(durationSec: Number) {
        setPropTaskToRender {
            nativeView?.transitionDuration(durationSec)
        }
    }

    override fun setStyleTransitionDuration(durations: UTSArray<Number>) {
        setPropTaskToRender {
            nativeView?.transitionDuration(durations)
        }
    }

    override fun setStyleTransitionProperty(property: Int) {
        setPropTaskToRender {
            nativeView?.transitionProperty(property)
        }
    }

    override fun setStyleTransitionProperty(properties: UTSArray<Int>?) {
        setPropTaskToRender {
            nativeView?.transitionProperty(properties)
        }
    }

    override fun setStyleTransitionTimingFunction(timingFunction: UniCSSTransitionTimingFunction) {
        setPropTaskToRender {
            nativeView?.transitionTimingFunction(timingFunction)
        }
    }

    override fun setStyleTransitionTimingFunction(timingFunctions: UTSArray<UniCSSTransitionTimingFunction>) {
        setPropTaskToRender {
            nativeView?.transitionTimingFunction(timingFunctions)
        }
    }

    /**
     * Snapshots the Android view into a temporary PNG named after the current time in
     * milliseconds. Capture runs on the calling thread. Compression, the file write and the result
     * callbacks run on Dispatchers.Default. Failures before that point are reported synchronously
     * on the calling thread.
     */
    override fun takeSnapshot(options: TakeSnapshotOptions) {
        val page = this.getNativePage()
        val app = page?.app
        val manager = app?.environment
        // No page, app or environment means there is no path, and that is reported below as "View
        // not found".
        val imagePath = if (page != null && app != null && manager != null) {
            manager.createTempFilePath("${System.currentTimeMillis()}.png")
        } else {
            null
        }
        if (imagePath != null && this.nativeView != null) {
            val nativeView = this.nativeView!!
            val view: View? = nativeView.getAndroidView()
            if (view != null) {
                // Returns null when capture fails; that is reported as "Snapshot failed" without
                // touching the file system.
                val snapshot = ViewSnapshotter.capture(view, 0, 0, 0, this, 54)
                if (snapshot != null) {
                    // Success or failure is reported only after the write, through success then
                    // complete, or fail then complete, on the background thread.
                    CoroutineScope(Dispatchers.Default).launch {
                        try {
                            FileOutputStream(imagePath).use { out ->
                                snapshot.compress(Bitmap.CompressFormat.PNG, 100, out)
                            }
                            val result = TakeSnapshotSuccess(imagePath)
                            options.success?.invoke(result)
                            options.complete?.invoke(result)
                        } catch (e: Exception) {
                            UniLog.e("takeSnapshot", "Error writing image", e)
                            val failError = TakeSnapshotFail(e.message ?: "Snapshot failed")
                            options.fail?.invoke(failError)
                            options.complete?.invoke(failError)
                        }
                    }
                } else {
                    // Each failure path calls fail and then complete with the same error object.
                    val failError = TakeSnapshotFail("Snapshot failed")
                    options.fail?.invoke(failError)
                    options.complete?.invoke(failError)
                }
            } else {
                val failError = TakeSnapshotFail("View not found")
                options.fail?.invoke(failError)
                options.complete?.invoke(failError)
            }
        } else {
            val failError = TakeSnapshotFail("View not found")
            options.fail?.invoke(failError)
            options.complete?.invoke(failError)
        }
    }

    fun unregisterResizeObserver(observer: UniResizeObserver) {
        this.resizeObservers?.remove(observer)
    }

    /**
     * Applies the value with syncToDom false. Only branches that act on the native view do
     * anything; width-only ids and ids in the final branch change nothing.
     */
    override fun updateStyle(propertyId: Int, value: Any?) {
        this.applyStyleProperty(propertyId, value, syncToDom = false)
    }

    /**
     * An unknown property name is ignored.
     */
    override fun updateStyle(key: String, value: Any?) {
        val propID = UniCSSPropertyID.fromPropertyName(key)
        if (propID != null) {
            this.updateStyle(propID.toInt(), value)
        }
    }

    /**
     * Each entry is applied in iteration order, without syncing to the native element.
     */
    override fun updateStyle(styles: io.dcloud.uts.Map<Int, Any?>) {
        for ((key, value) in styles) {
            this.applyStyleProperty(key, value, syncToDom = false)
        }
    }

    /**
     * Converts only String, Number and Boolean; every other type gives null, and callers turn that
     * into "" or skip it.
     */
    fun valueAsString(value: Any?): String? {
        return when (value) {
            is String -> value
            is Number -> value.toString()
            is Boolean -> value.toString()
            else -> null
        }
    }

    /**
     * Queued like the other view setters, so it has no effect when the task finds no view.
     */
    override fun visibility(visibility: Int) {
        setPropTaskToRender {
            nativeView?.visibility(visibility)
        }
    }

    override fun hasAttribute(name: String): Boolean {
        return true
    }

    // Property ids are UniCSSPropertyID values; syncToDom also pushes the value to the native element.
    open fun applyStyleProperty(propertyId: Int, value: Any?, syncToDom: Boolean = true) {
        // Each branch parses the value on the calling thread. Width and layout values go to the
        // native element on the DOM thread, and only when syncToDom is true. Drawing values go to
        // the native view through the property queue.
        when (propertyId) {
            // The full border value is parsed once. Its width goes to the native element, and its
            // style and color go to the view.
            23 -> {
                val border = UniNativeBorder.from(value)
                if (syncToDom) {
                    ThreadManager.runOnDom { Bridge.updateElementBorderWidthFromPtr(getNativePtr(), border.width) }
                }
                setPropTaskToRender {
                    nativeView?.borderStyle(border.style)
                    nativeView?.borderColor(border.color)
                }
            }
            // Width-only branches touch only the native element, so with syncToDom false they do
            // nothing.
            24 -> if (syncToDom) {
                val width = ValueHelper.value2String(value, "")
                ThreadManager.runOnDom { Bridge.updateElementBorderWidthFromPtr(getNativePtr(), ValueHelper.value2String(width, "")) }
            }
            // Style-only branches change only the native view and ignore syncToDom.
            25 -> setPropTaskToRender {
                nativeView?.borderStyle(UniNativeBorderStyle.from(value))
            }
            26 -> {
                val border = UniNativeBorder.from(value)
                if (syncToDom) {
                    ThreadManager.runOnDom { Bridge.updateElementBorderTopWidthFromPtr(getNativePtr(), border.width) }
                }
                setPropTaskToRender {
                    nativeView?.borderStyleTop(border.style)
                    nativeView?.borderColorTop(border.color)
                }
            }
            27 -> if (syncToDom) {
                val width = ValueHelper.value2String(value, "")
                ThreadManager.runOnDom { Bridge.updateElementBorderTopWidthFromPtr(getNativePtr(), width) }
            }
            28 -> {
                val borderStyle = UniNativeBorderStyle.from(value)
                setPropTaskToRender {
                    nativeView?.borderStyleTop(borderStyle)
                }
            }
            29 -> {
                val border = UniNativeBorder.from(value)
                if (syncToDom) {
                    ThreadManager.runOnDom { Bridge.updateElementBorderRightWidthFromPtr(getNativePtr(), border.width) }
                }
                setPropTaskToRender {
                    nativeView?.borderStyleRight(border.style)
                    nativeView?.borderColorRight(border.color)
                }
            }
            30 -> if (syncToDom) {
                val width = ValueHelper.value2String(value, "")
                ThreadManager.runOnDom { Bridge.updateElementBorderRightWidthFromPtr(getNativePtr(), width) }
            }
            31 -> {
                val borderStyle = UniNativeBorderStyle.from(value)
                setPropTaskToRender {
                    nativeView?.borderStyleRight(borderStyle)
                }
            }
            32 -> {
                val border = UniNativeBorder.from(value)
                if (syncToDom) {
                    ThreadManager.runOnDom { Bridge.updateElementBorderBottomWidthFromPtr(getNativePtr(), border.width) }
                }
                setPropTaskToRender {
                    nativeView?.borderStyleBottom(border.style)
                    nativeView?.borderColorBottom(border.color)
                }
            }
            33 -> if (syncToDom) {
                val width = ValueHelper.value2String(value, "")
                ThreadManager.runOnDom { Bridge.updateElementBorderBottomWidthFromPtr(getNativePtr(), width) }
            }
            34 -> {
                val borderStyle = UniNativeBorderStyle.from(value)
                setPropTaskToRender {
                    nativeView?.borderStyleBottom(borderStyle)
                }
            }
            35 -> {
                val border = UniNativeBorder.from(value)
                if (syncToDom) {
                    ThreadManager.runOnDom { Bridge.updateElementBorderLeftWidthFromPtr(getNativePtr(), border.width) }
                }
                setPropTaskToRender {
                    nativeView?.borderStyleLeft(border.style)
                    nativeView?.borderColorLeft(border.color)
                }
            }
            36 -> if (syncToDom) {
                val width = ValueHelper.value2String(value, "")
                ThreadManager.runOnDom { Bridge.updateElementBorderLeftWidthFromPtr(getNativePtr(), width) }
            }
            37 -> setPropTaskToRender {
                nativeView?.borderStyleLeft(UniNativeBorderStyle.from(value))
            }
            // A null value leaves the current z-index unchanged.
            49 -> setPropTaskToRender {
                if (value != null) {
                    nativeView?.zIndex(ValueHelper.getInt(value))
                }
            }
            // Sends the parsed display to the native element when syncing, and always passes it to
            // setStyleDisplay, which records displayType and updates the view.
            50 -> {
                val display = UniCSSDisplayType.from(value)
                if (syncToDom) {
                    ThreadManager.runOnDom { Bridge.updateElementDisplayFromPtr(getNativePtr(), display) }
                }
                setStyleDisplay(display)
            }
            51 -> {
                val position = UniCSSPositionType.from(value)
                if (syncToDom) {
                    ThreadManager.runOnDom { Bridge.updateElementPositionFromPtr(getNativePtr(), position) }
                }
                setPropTaskToRender {
                    nativeView?.position(position)
                }
            }
            52 -> setPropTaskToRender {
                nativeView?.visibility(UniCSSVisibilityType.from(value))
            }
            53 -> setPropTaskToRender {
                nativeView?.overflow(UniNativeOverflowType.from(value))
            }
            // Radius branches parse the value before queueing, falling back to 0 when it cannot be
            // parsed.
            54 -> {
                val radius = ValueHelper.parseUniCSSUnitValue(value, 0.0f)
                setPropTaskToRender {
                    nativeView?.borderRadiusBottomLeft(radius)
                }
            }
            55 -> {
                val radius = ValueHelper.parseUniCSSUnitValue(value, 0.0f)
                setPropTaskToRender {
                    nativeView?.borderRadiusBottomRight(radius)
                }
            }
            56 -> setPropTaskToRender {
                // Color branches use ColorGradientUtils.parseIntValue with the fixed fallback
                // shown when the value cannot be parsed.
                nativeView?.borderColorTop(ColorGradientUtils.parseIntValue(value, -16777216))
            }
            57 -> {
                val radius = ValueHelper.parseUniCSSUnitValue(value, 0.0f)
                setPropTaskToRender {
                    nativeView?.borderRadius(radius)
                }
            }
            58 -> setPropTaskToRender {
                nativeView?.borderColor(ColorGradientUtils.parseIntValue(value, -16777216))
            }
            59 -> {
                val radius = ValueHelper.parseUniCSSUnitValue(value, 0.0f)
                setPropTaskToRender {
                    nativeView?.borderRadiusTopLeft(radius)
                }
            }
            60 -> {
                val radius = ValueHelper.parseUniCSSUnitValue(value, 0.0f)
                setPropTaskToRender {
                    nativeView?.borderRadiusTopRight(radius)
                }
            }
            61 -> setPropTaskToRender {
                nativeView?.borderColorLeft(ColorGradientUtils.parseIntValue(value, -16777216))
            }
            62 -> setPropTaskToRender {
                nativeView?.borderColorBottom(ColorGradientUtils.parseIntValue(value, -16777216))
            }
            63 -> setPropTaskToRender {
                nativeView?.borderColorRight(ColorGradientUtils.parseIntValue(value, -16777216))
            }
            // The whole background value is handed to BackgroundStyles.applyBackground together
            // with this element, inside the queued task.
            64 -> setPropTaskToRender {
                BackgroundStyles.applyBackground(this, value)
            }
            65 -> setPropTaskToRender {
                nativeView?.backgroundColor(ColorGradientUtils.parseIntValue(value, -1))
            }
            66 -> setPropTaskToRender {
                nativeView?.backgroundImage(BackgroundStyles.parseLinearGradient(value))
            }
            67 -> setPropTaskToRender {
                nativeView?.backgroundClip(UniNativeBackgroundClip.from(value))
            }
            85 -> setPropTaskToRender {
                nativeView?.transform(UniCSSTransformHelper.parseTransformString(ValueHelper.value2String(value)))
            }
            // An origin that cannot be parsed is replaced by an origin whose three parts are all
            // null.
            86 -> setPropTaskToRender {
                val view = nativeView
                if (view != null) {
                    val origin = UniCSSTransformHelper.parseTransformOrigin(ValueHelper.value2String(value))
                    view.transformOrigin(origin ?: UniCSSTransformOrigin(null, null, null))
                }
            }
            87 -> setPropTaskToRender {
                nativeView?.transformInternal(UniCSSTransformHelper.parseTransformString(ValueHelper.value2String(value)))
            }
            88 -> setPropTaskToRender {
                nativeView?.transition(UniTransition.parseTransition(ValueHelper.value2String(value)))
            }
            // An empty or unparsed property list leaves the view's transition properties
            // unchanged.
            89 -> setPropTaskToRender {
                val properties = UniTransition.parseTransitionProperties(ValueHelper.value2String(value))
                if (properties != null && !properties.isEmpty()) {
                    nativeView?.transitionProperties(properties)
                }
            }
            90 -> setPropTaskToRender {
                nativeView?.transitionDuration(UniTransition.parseTransitionDurations(ValueHelper.value2String(value)))
            }
            91 -> setPropTaskToRender {
                nativeView?.transitionDelay(UniTransition.parseTransitionDurations(ValueHelper.value2String(value)))
            }
            92 -> setPropTaskToRender {
                nativeView?.transitionTimingFunction(UniTransition.parseTransitionTimingFunction(ValueHelper.value2String(value)))
            }
            // A value that cannot be read as a float gives an opacity of 1.0.
            93 -> setPropTaskToRender {
                nativeView?.opacity(ValueHelper.getFloat(value, 1.0f))
            }
            94 -> setPropTaskToRender {
                nativeView?.boxShadow(UniNativeBoxShadow.from(value))
            }
            95 -> {
                val pointerEvents = UniNativePointerEventType.from(value)
                setPropTaskToRender {
                    nativeView?.pointerEvents(pointerEvents)
                }
            }
            else -> if (syncToDom) {
                // Any other id is stored only on the native element. Values that are not String,
                // Number or Boolean are sent as "". getNativePtr is read inside the task, on the
                // DOM thread.
                ThreadManager.runOnDom { Bridge.updateElementStyleFromPtr(getNativePtr(), propertyId, valueAsString(value) ?: "") }
            }
        }
    }

    /**
     * Nearest ancestor that is not virtual, or null when every ancestor up to the root is virtual.
     */
    fun findRenderableAncestor(): UniElement? {
        var parent = this.parentElement
        while (parent != null) {
            if (!parent.isVirtualNode) {
                return parent
            }
            parent = parent.parentElement
        }
        return null
    }

    /**
     * Snapshots the native views of child's subtree under this element's host view, or under its
     * nearest non-virtual ancestor when this element is virtual. It returns null when the host has
     * no view or the subtree has no views.
     */
    private fun findPendingBinding(child: UniElement): HostViewBinding? {
        val parent = if (this.isVirtualNode) this.findRenderableAncestor() else this
        val parentImpl = parent as? UniElementImpl
        val parentView = parentImpl?.nativeView
        if (parentView == null) {
            return null
        }
        // Pending binding is created from a snapshot of the subtree's native views.
        val pairs = ArrayList<HostViewPair>()
        // Descends only through virtual nodes. Each non-virtual node contributes its own view, and
        // its children stay inside it.
        collectNativeEntries(child, pairs)
        if (pairs.isEmpty()) {
            return null
        }
        return HostViewBinding(parentView, pairs, child as? UniElementImpl)
    }

    /**
     * Queues one drain of pending insertions on the DOM task queue.
     */
    private fun drainPendingInsertions() {
        val pending = this.pendingInsertions ?: return
        if (pending.pendingChildren.isEmpty()) {
            return
        }
        val page = this.getNativePage() ?: return
        // The compare-and-set lets only one drain be queued at a time. Without a page it returns
        // before this, leaving the flag unchanged.
        if (!pending.drainScheduled.compareAndSet(false, true)) {
            return
        }
        val task = Task {
            // The flag is cleared before the work runs, so children added while it runs queue
            // another drain instead of being missed.
            pending.drainScheduled.set(false)
            this.performPendingInsertions()
        }
        val queue = page.domTaskQueue.value
        queue.tasks.add(task)
        queue.schedule()
    }

    // Walks the children from last to first so each inserted child can serve as the anchor of the previous one.
    private fun performPendingInsertions() {
        // Each pending child is attached in front of the nearest attached later sibling. For
        // children [a, b, c] with only b pending and c attached: c becomes the anchor, b is
        // inserted before c and becomes the anchor, and then a is checked.
        val pending = this.pendingInsertions ?: return
        val childList = this.childList
        // Nothing is done without this element's view, pending children or a children list.
        if (this.nativeView == null || pending.pendingChildren.isEmpty() || childList == null || childList.size == 0) {
            return
        }
        // Null anchor means append at the end of the host view.
        var anchor: UniElement? = null
        for (i in childList.size - 1 downTo 0) {
            val child: UniElement = childList[i]
            val childId = child.nodeId
            val attached: UniElement
            // A child that is not pending still serves as anchor if it, or a renderable
            // descendant, is attached; otherwise it is skipped.
            if (!pending.pendingChildren.containsKey(childId)) {
                attached = findAttachedNode(child) ?: continue
            } else {
                val page = this.getNativePage()
                // Children the page inserts itself are dropped from pending and are not attached
                // here.
                if (page != null && page.handlesNativeInsertion(child)) {
                    this.removePendingChild(childId)
                    continue
                }
                val parentView = this.nativeView
                // The child is skipped for this pass if any of these holds: the host view is not
                // ready, the child has no ready view, the current anchor has been detached, or
                // another attempt already holds the child's inFlight claim.
                if (parentView == null || isNativeViewPending(parentView) || !hasReadyNativeView(child)
                    || (anchor != null && !isAttached(anchor))
                    || pending.inFlight.putIfAbsent(childId, true) != null) {
                    continue
                }
                // Success clears the claim and the pending entry. Failure clears the claim and
                // counts a retry, which may give up on the child.
                val onSuccess: () -> Unit = {
                    pending.inFlight.remove(childId)
                    this.removePendingChild(childId)
                }
                val onFailure: () -> Unit = {
                    pending.inFlight.remove(childId)
                    this.recordInsertionRetry(child)
                }
                // On the UI thread the insert runs now; from other threads it is queued on the DOM
                // task queue with the same callbacks.
                val insertPage = this.getNativePage()
                val scheduled = if (insertPage == null) {
                    false
                } else if (ThreadManager.isUIThread()) {
                    this.insertNativeChildNow(insertPage, child, anchor, onSuccess, onFailure)
                } else {
                    this.scheduleInsertWithCallbacks(child, anchor, onSuccess, onFailure)
                }
                // If nothing could be started, the claim is released so a later drain can try
                // again.
                if (!scheduled) {
                    pending.inFlight.remove(childId)
                    continue
                }
                // If the child is not attached yet, for example because the insert was only
                // queued, the previous anchor is kept for the next child.
                attached = findAttachedNode(child) ?: continue
            }
            anchor = attached
        }
    }

    /**
     * Returns true when the insert was handled or queued, and false only when there is no page to
     * queue on.
     */
    private fun scheduleInsertWithCallbacks(child: UniElement, before: UniElement?, onSuccess: (() -> Unit)?, onFailure: (() -> Unit)?): Boolean {
        val page = this.getNativePage()
        if (page != null && page.handlesNativeInsertion(child)) {
            onSuccess?.invoke()
            return true
        }
        val queuePage = this.getNativePage()
        if (queuePage != null) {
            val task = Task {
                this.insertNativeChildNow(queuePage, child, before, onSuccess, onFailure)
            }
            val queue = queuePage.domTaskQueue.value
            queue.tasks.add(task)
            queue.schedule()
            return true
        }
        return false
    }

    /**
     * Attaches child's view, or all the views of a virtual child, to this element's view, in front
     * of an anchor. It returns true and calls onSuccess when the views end up under the host;
     * otherwise it calls onFailure and returns false.
     */
    private fun insertNativeChildNow(page: UniPageImpl2, child: UniElement, before: UniElement?, onSuccess: (() -> Unit)?, onFailure: (() -> Unit)?): Boolean {
        if (page.handlesNativeInsertion(child)) {
            onSuccess?.invoke()
            return true
        }
        // Skips virtual ancestors. The first non-virtual ancestor must be this element; if the
        // child has moved under another host, the attempt fails.
        var ancestor = child.parentElement
        while (ancestor != null) {
            if (ancestor.isVirtualNode) {
                ancestor = ancestor.parentElement
                continue
            }
            // This element's view must exist and not be pending at the moment the task runs.
            if (ancestor === this) {
                val parentView = this.nativeView
                if (parentView != null && !isNativeViewPending(parentView)) {
                    // An anchor that is no longer attached is replaced by the next attached later
                    // sibling of the child, or by null, which means append.
                    val anchor: UniElement? = if (before != null) {
                        (if (isAttached(before)) before else null) ?: findNextAttachedSibling(child)
                    } else {
                        findNextAttachedSibling(child)
                    }
                    val anchorView = anchor?.nativeView
                    val parentAndroidView: View? = parentView.getAndroidView()
                    val group = parentAndroidView as? ViewGroup
                    val anchorAndroidView: View? = anchorView?.getAndroidView()
                    // A non-virtual child brings exactly one view, and that view must exist and be
                    // ready.
                    if (!child.isVirtualNode) {
                        val childView = child.nativeView
                        if (childView == null) {
                            onFailure?.invoke()
                            return false
                        }
                        if (isNativeViewPending(childView)) {
                            onFailure?.invoke()
                            return false
                        }
                        if (group != null) {
                            val childAndroidView: View? = childView.getAndroidView()
                            if (childAndroidView != null && childAndroidView.parent === group) {
                                val indexOfChild = group.indexOfChild(childAndroidView)
                                // Already in place when the child sits right before the anchor, or
                                // is last when there is no anchor. For example, child at index 3
                                // and anchor at index 4 counts as success without moving anything.
                                if (indexOfChild >= 0 && (if (anchorAndroidView != null) group.indexOfChild(anchorAndroidView) == indexOfChild + 1
                                        else indexOfChild + 1 == group.childCount)) {
                                    onSuccess?.invoke()
                                    return true
                                }
                            }
                        }
                        // Detaches the view from any current Android parent first, then adds or
                        // inserts it under the host.
                        attachNativeView(parentView, childView, anchorView)
                        val insertedView: View? = childView.getAndroidView()
                        // Counts as placed unless both views exist and the child's Android parent
                        // is not the host group.
                        val placed = !(insertedView != null && group != null && insertedView.parent !== group)
                        // Saved state for an identified view is restored whenever it exists,
                        // whether or not the placement succeeded.
                        if (childView is IdentifiedNativeView) {
                            val viewId = childView.viewId
                            val state = page.viewStates.value.states[viewId]
                            if (state != null) {
                                page.restoreViewState(viewId, state)
                            }
                        }
                        if (placed) {
                            onSuccess?.invoke()
                            return true
                        }
                        onFailure?.invoke()
                        return false
                    }
                    // A virtual child contributes every non-virtual view found below it, in
                    // document order. Each must exist and be ready before any is moved.
                    val views = ArrayList<UniNativeBaseView>()
                    collectNativeViews(child, views)
                    if (views.isEmpty()) {
                        onFailure?.invoke()
                        return false
                    }
                    for (view in views) {
                        if (isNativeViewPending(view)) {
                            onFailure?.invoke()
                            return false
                        }
                    }
                    if (group != null) {
                        // Already placed when the views form a contiguous run right before the anchor
                        val alreadyPlaced = run placed@{
                            // A virtual child is already in place when its views occupy
                            // consecutive slots right before the anchor, or at the end without
                            // one.
                            val firstView: View? = views[0].getAndroidView()
                            if (firstView == null || firstView.parent !== group) {
                                return@placed false
                            }
                            val start = group.indexOfChild(firstView)
                            if (start < 0) {
                                return@placed false
                            }
                            // For example, views [v1, v2] starting at index 2 need v1 at 2 and v2
                            // at 3, with the anchor at 4.
                            for (i in 0 until views.size) {
                                val runView: View? = views[i].getAndroidView()
                                if (runView == null || runView.parent !== group || group.getChildAt(start + i) !== runView) {
                                    return@placed false
                                }
                            }
                            // The run must end right at the anchor, or at the group's last child
                            // when there is no anchor.
                            if (if (anchorAndroidView != null) group.indexOfChild(anchorAndroidView) != views.size + start
                                    else views.size + start != group.childCount) {
                                return@placed false
                            }
                            true
                        }
                        if (alreadyPlaced) {
                            onSuccess?.invoke()
                            return true
                        }
                    }
                    var placed = true
                    // Each view goes in front of the same anchor, so their order stays the same:
                    // v1 before the anchor, then v2 before the anchor, gives v1, v2, anchor.
                    for (view in views) {
                        attachNativeView(parentView, view, anchorView)
                        val insertedView: View? = view.getAndroidView()
                        if (insertedView != null && group != null && insertedView.parent !== group) {
                            placed = false
                        }
                        if (view is IdentifiedNativeView) {
                            val viewId = view.viewId
                            val state = page.viewStates.value.states[viewId]
                            if (state != null) {
                                page.restoreViewState(viewId, state)
                            }
                        }
                    }
                    if (placed) {
                        onSuccess?.invoke()
                        return true
                    }
                    onFailure?.invoke()
                    return false
                }
                onFailure?.invoke()
                return false
            }
            break
        }
        onFailure?.invoke()
        return false
    }

    /**
     * Drops the child's pending entry, retry count and inFlight claim together, so no stale state
     * remains if it is queued again.
     */
    private fun removePendingChild(nodeId: Int) {
        this.pendingInsertions?.let { pending ->
            pending.pendingChildren.remove(nodeId)
            pending.retryCounts.remove(nodeId)
            pending.inFlight.remove(nodeId)
        }
    }

    /**
     * Releases the stored binding and then asks the page to destroy the native view, both through
     * runFunction. Nothing is queued when both are null.
     */
    fun finishDestroy(nativeView: UniNativeBaseView?, binding: HostViewBinding?) {
        if (nativeView == null && binding == null) {
            return
        }

        val page = this.uniPage
        val nodeId = this.nodeId

        // The page and nodeId are captured before queueing because destroy clears element state
        // before this task runs.
        this.runFunction {
            releaseBinding(binding)
            if (nativeView != null) {
                page.destroyNativeViewForElement(nodeId, nativeView)
            }
        }
    }

    /**
     * Finds this element by identity in the parent's children and then steps by direction, which
     * is +1 or -1. With elementOnly, comment elements are skipped. For example, for siblings [x,
     * comment, y], x's nextSibling is the comment and its nextElementSibling is y.
     */
    private fun findSiblingElement(direction: Int, elementOnly: Boolean): UniElement? {
        val parent = this.parentElement ?: return null
        val siblings = parent.children
        val currentIndex = siblings.indexOfFirst { it === this }
        if (currentIndex < 0) return null

        var i = currentIndex + direction
        while (i >= 0 && i < siblings.size) {
            val candidate = siblings[i]
            if (!elementOnly || candidate !is UniCommentElement) {
                return candidate
            }
            i += direction
        }
        return null
    }

    /**
     * Scans from the first or the last child and returns the first one that is not a comment, or
     * null when there are none.
     */
    private fun findEdgeElementChild(fromFirst: Boolean): UniElement? {
        val children = this.childList ?: return null
        val start = if (fromFirst) 0 else children.size - 1
        val end = if (fromFirst) children.size else -1
        val step = if (fromFirst) 1 else -1

        var i = start
        while (i != end) {
            val child = children[i]
            if (child !is UniCommentElement) {
                return child
            }
            i += step
        }
        return null
    }

    /**
     * Sets the flag on this element and its subtree.
     */
    private fun setConnectedRecursive(connected: Boolean) {
        // An element already in the target state stops the walk, so its descendants are not
        // visited either.
        if (this.isConnected == connected) {
            return
        }
        this.isConnected = connected
        this.childList?.forEach { child ->
            val childImpl = child as? UniElementImpl
            childImpl?.setConnectedRecursive(connected)
        }
    }

    /**
     * Queues runInsertNativeNow on the DOM task queue, with this element as host and before as the
     * renderable anchor. Children the page inserts itself are not queued.
     */
    private fun scheduleNativeInsertion(child: UniElement, before: UniElement?) {
        val page = this.getNativePage()
        if (page != null && page.handlesNativeInsertion(child)) {
            return
        }

        val pageForTask = this.getNativePage() ?: return
        // Native view mutation stays serialized with other DOM-side view work.
        val task = Task {
            runInsertNativeNow(before, child, this, pageForTask)
        }
        val queue = pageForTask.domTaskQueue.value
        queue.tasks.add(task)
        queue.schedule()
    }

    /**
     * Fills only target and currentTarget values that are still null, so values set by an earlier
     * element are kept.
     */
    private fun fillEventTargets(event: UniEvent) {
        if (event.target == null) {
            event.target = this
        }
        if (event.currentTarget == null) {
            event.currentTarget = this
        }
    }

    /**
     * Runs dispatchEventOnUiTarget at once on the UI thread, or posts it there from any other
     * thread.
     */
    private fun dispatchEventOnUi(event: UniEvent, type: String?) {
        val dispatchTask = Runnable {
            dispatchEventOnUiTarget(type, this, event)
        }

        if (ThreadManager.isUIThread()) {
            dispatchTask.run()
        } else {
            ThreadManager.runOnUI(dispatchTask)
        }
    }

    /**
     * With a page, the function is queued on the DOM task queue, or dropped once the page is
     * destroyed. Without a page, it runs on the UI thread, directly when already there.
     */
    private fun runFunction(function: () -> Unit) {
        val page = this.getNativePage()
        if (page != null) {
            if (!page.destroyed.get()) {
                val task = Task {
                    function()
                }
                val queue = page.domTaskQueue.value
                queue.tasks.add(task)
                queue.schedule()
            }
            return
        }

        if (ThreadManager.isUIThread()) {
            function()
            return
        }

        ThreadManager.runOnUI {
            function()
        }
    }

    companion object {
        /**
         * Captures the text after '#' up to the next '#' or '.'. For example, "view#main.a" gives
         * "main".
         */
        val idPattern = Regex("#([^#.]+)")
        /**
         * Captures every '.'-prefixed name. For example, "view#main.a.b" gives "a" and "b".
         */
        val classPattern = Regex("\\.([^#.]+)")
        /**
         * Splits selectors on runs of whitespace, so each part is one descendant step.
         */
        val whitespacePattern = Regex("\\s+")
        /**
         * Zero-width match between a lowercase and an uppercase letter. Inserting '-' there and
         * lowercasing turns "backgroundColor" into "background-color".
         */
        val camelCasePattern = Regex("(?<=[a-z])(?=[A-Z])")

        // Property id -> kebab-case CSS name, without ids 0 and 1
        private val styleNameMap: kotlin.collections.Map<Int, String> = UniCSSPropertyID.getPropertyNameMap()
            .filterNot { (_, propId) -> propId == 0 || propId == 1 }
            .entries.associate { (key, value) -> value to camelCasePattern.replace(key) { match -> "-${match.value}" }.lowercase() }

        // True when the view has no Android view yet and no placeholder host standing in for it.
        private fun isNativeViewPending(view: UniNativeBaseView): Boolean {
            val androidView: View? = view.getAndroidView()
            if (androidView != null) {
                return false
            }
            // With no host view at all, the view is still pending.
            val hostView = view.getHostView()
            return hostView == null || hostView.isRealNativeView()
        }

        /**
         * For a virtual element, one ready descendant is enough, searched depth first.
         */
        private fun hasReadyNativeView(element: UniElement): Boolean {
            if (!element.isVirtualNode) {
                val nativeView = element.nativeView ?: return false
                return !isNativeViewPending(nativeView)
            }
            for (child in element.children) {
                if (hasReadyNativeView(child)) {
                    return true
                }
            }
            return false
        }

        /**
         * Virtual elements never count as attached. Others count only when their Android view has
         * some parent.
         */
        private fun isAttached(element: UniElement): Boolean {
            if (element.isVirtualNode) {
                return false
            }
            val nativeView = element.nativeView ?: return false
            val androidView: View? = nativeView.getAndroidView()
            return androidView?.parent != null
        }

        /**
         * Depth-first search for the first non-virtual node, starting with the element itself.
         */
        private fun findRenderableNode(element: UniElement): UniElement? {
            if (!element.isVirtualNode) {
                return element
            }
            for (child in element.children) {
                val found = findRenderableNode(child)
                if (found != null) {
                    return found
                }
            }
            return null
        }

        /**
         * Like findRenderableNode, but the node found must also be attached.
         */
        private fun findAttachedNode(element: UniElement): UniElement? {
            if (!element.isVirtualNode) {
                return if (isAttached(element)) element else null
            }
            for (child in element.children) {
                val found = findAttachedNode(child)
                if (found != null) {
                    return found
                }
            }
            return null
        }

        /**
         * Searches the element's later siblings in logical order, looking inside virtual siblings,
         * and returns the first attached node. Null when there is none or the element is not among
         * its parent's children.
         */
        private fun findNextAttachedSibling(element: UniElement): UniElement? {
            val parent = element.parentElement ?: return null
            val siblings = parent.children
            var i = siblings.indexOfFirst { it === element }
            if (i < 0) {
                return null
            }
            // The loop starts at the slot right after the element.
            while (++i >= 0 && i < siblings.size) {
                val found = findAttachedNode(siblings[i])
                if (found != null) {
                    return found
                }
            }
            return null
        }

        /**
         * Gathers views in document order. Recursion stops at each non-virtual element, whose
         * children stay inside its own view. A non-virtual element without a view adds nothing.
         */
        private fun collectNativeViews(element: UniElement, out: ArrayList<UniNativeBaseView>) {
            if (!element.isVirtualNode) {
                val nativeView = element.nativeView
                if (nativeView != null) {
                    out.add(nativeView)
                }
            } else {
                for (child in element.children) {
                    collectNativeViews(child, out)
                }
            }
        }

        /**
         * Same walk as collectNativeViews, but keeps each view's element so releaseBinding can
         * check ownership later.
         */
        private fun collectNativeEntries(element: UniElement, out: ArrayList<HostViewPair>) {
            if (!element.isVirtualNode) {
                val nativeView = element.nativeView
                if (nativeView != null) {
                    out.add(HostViewPair(element as? UniElementImpl, nativeView))
                }
            } else {
                for (child in element.children) {
                    collectNativeEntries(child, out)
                }
            }
        }

        /**
         * An Android view can have only one parent, so the child is removed from its current
         * parent first. It is then appended, or inserted before beforeView when one is given.
         */
        private fun attachNativeView(parentView: UniNativeBaseView, childView: UniNativeBaseView, beforeView: UniNativeBaseView?) {
            val androidView: View? = childView.getAndroidView()
            // Only removes the Android view from its parent; the native view object itself is
            // unchanged.
            val currentParent = androidView?.parent as? ViewGroup
            if (currentParent != null) {
                currentParent.removeView(androidView)
            }
            if (beforeView == null) {
                parentView.addChild(childView)
                return
            }
            parentView.insertBefore(childView, beforeView)
        }

        /**
         * Removes the snapshotted views from the host view, but only those still hosted there that
         * have not been claimed by a new position.
         */
        private fun releaseBinding(binding: HostViewBinding?) {
            // The compare-and-set lets a binding be released at most once, and a binding marked
            // released by insertBefore never runs.
            if (binding == null || !binding.released.compareAndSet(false, true)) {
                return
            }
            entries@ for (entry in binding.entries) {
                val parentView = binding.parentView
                val childView = entry.nativeView
                val hostView = parentView.getHostView()
                val childHostView = childView.getHostView()
                val isScrollHost = hostView is UniScrollContainer
                // A scroll container hosts its children in contentView, so attachment is checked
                // there rather than on the container itself.
                val containerHost = if (isScrollHost) (hostView as UniScrollContainer).contentView else hostView
                val hostAttached = containerHost != null && childHostView?.getParentView() === containerHost
                val parentAndroidView: View? = if (isScrollHost) {
                    (hostView as UniScrollContainer).contentView.getAndroidView()
                } else {
                    parentView.getAndroidView()
                }
                val group = parentAndroidView as? ViewGroup
                val childAndroidView: View? = childView.getAndroidView()
                // An entry is handled if it is attached either through the host container or
                // directly in the Android parent; otherwise it is skipped.
                val viewAttached = group != null && childAndroidView?.parent === group
                if (!hostAttached && !viewAttached) {
                    continue
                }
                val owner = binding.childElement
                // A live owner that has a parent again was inserted elsewhere, so its views are
                // kept.
                if (owner != null && !owner.destroyed) {
                    if (owner.parentElement != null) {
                        continue
                    }
                    // Only release views that still belong to the detached subtree.
                    var node: UniElement? = entry.element
                    // The walk must reach the owner. Reaching null means the entry's element has
                    // left the removed subtree, and its view is kept.
                    if (node != null) {
                        while (node !== owner) {
                            if (node == null) {
                                continue@entries
                            }
                            node = node.parentElement
                        }
                    }
                }
                // Entries whose element is null skip the ownership walk and are removed.
                binding.parentView.removeChild(entry.nativeView)
            }
            // Clears the owner's reference only if it still points to this binding.
            val owner = binding.childElement
            if (owner != null && owner.pendingBinding === binding) {
                owner.pendingBinding = null
            }
        }

        /**
         * Restores saved state only when canRestore approves it, unlike insertNativeChildNow,
         * which restores any stored state.
         */
        private fun restoreViewStateIfApplicable(page: UniPageImpl2, view: UniNativeBaseView) {
            if (view is IdentifiedNativeView) {
                val viewId = view.viewId
                val state = page.viewStates.value.states[viewId]
                if (state != null && page.viewStates.value.canRestore(viewId, state)) {
                    page.restoreViewState(viewId, state)
                }
            }
        }

        /**
         * DOM-queue body of scheduleNativeInsertion. It attaches child's view or views under
         * parent's view, or records the child as pending when something is not ready.
         */
        private fun runInsertNativeNow(before: UniElement?, child: UniElement, parent: UniElementImpl, page: UniPageImpl2) {
            // Direct means a non-virtual child appended straight under parent. Every other case
            // first checks that parent is still the child's first non-virtual ancestor, and
            // silently drops the insert if the tree has changed since it was queued.
            val direct = before == null && !child.isVirtualNode && child.parentElement === parent
            if (!direct) {
                var ancestor = child.parentElement
                while (true) {
                    if (ancestor == null) {
                        return
                    }
                    if (!ancestor.isVirtualNode) {
                        if (ancestor === parent) {
                            break
                        }
                        return
                    }
                    ancestor = ancestor.parentElement
                }
            }
            // Without a ready host view, the child waits in pending, and a drain is requested that
            // will act once the host has a view.
            val parentView = parent.nativeView
            if (parentView == null || isNativeViewPending(parentView)) {
                parent.bindPendingChild(child)
                parent.drainPendingInsertions()
                return
            }
            // An anchor that has been detached since queueing is replaced by the child's next
            // attached later sibling.
            var anchor = before
            if (anchor != null && !isAttached(anchor)) {
                anchor = findNextAttachedSibling(child)
            }
            val anchorView = anchor?.nativeView
            if (!child.isVirtualNode) {
                val childView = child.nativeView
                if (childView == null) {
                    parent.bindPendingChild(child)
                    parent.drainPendingInsertions()
                    return
                }
                // A child whose view is still pending is recorded but not drained now;
                // onNativeViewReadyForInsertion drains it once its view is ready.
                if (isNativeViewPending(childView)) {
                    parent.bindPendingChild(child)
                    return
                }
                // For a direct append whose view has only a placeholder host, the placeholder is
                // added to the parent's ViewContainer at the end instead of attaching the native
                // view.
                if (direct) {
                    val hostView = childView.getHostView()
                    if (hostView != null && !hostView.isRealNativeView()) {
                        val container = parentView.getHostView() as? ViewContainer
                        if (container != null) {
                            container.insertChildAt(hostView, null)
                            restoreViewStateIfApplicable(page, childView)
                            return
                        }
                    }
                }
                attachNativeView(parentView, childView, anchorView)
                restoreViewStateIfApplicable(page, childView)
            } else {
                // A virtual child contributes all its descendant views. All must be ready before
                // any is attached.
                val views = ArrayList<UniNativeBaseView>()
                collectNativeViews(child, views)
                if (views.isEmpty()) {
                    parent.bindPendingChild(child)
                    parent.drainPendingInsertions()
                    return
                }
                for (view in views) {
                    if (isNativeViewPending(view)) {
                        parent.bindPendingChild(child)
                        return
                    }
                }
                // Each view goes before the same anchor, which keeps their relative order.
                for (view in views) {
                    attachNativeView(parentView, view, anchorView)
                    restoreViewStateIfApplicable(page, view)
                }
            }
        }

        /**
         * Sends a Kotlin event to native listeners, using the matching CEventManager call for its
         * class, and then runs Kotlin listeners with bubbling. Native delivery happens only when a
         * listener for the mapped id exists for this node; a mapped id of 0 means no native
         * counterpart.
         */
        private fun dispatchEventOnUiTarget(type: String?, element: UniElementImpl, event: UniEvent) {
            // A non-null type renames the event before any mapping, so the new name decides the
            // native event id.
            if (type != null) {
                event.type = type
            }
            element.fillEventTargets(event)
            val page = element.getNativePage()
            if (page != null) {
                val nodeId = element.nodeId
                if (event is UniTouchEvent) {
                    // Touch events pack touches followed by changedTouches, eight floats each.
                    val fromName = BridgeEventType.fromName(event.type)
                    if (fromName != 0 && CEventManager.hasElementEventListener(page.app.id, page.pageId, nodeId, fromName)) {
                        val touchCount = event.touches.size
                        val touches = event.touches
                        val changedTouches = event.changedTouches
                        val points: FloatArray
                        if (touches.isEmpty() && changedTouches.isEmpty()) {
                            points = FloatArray(0)
                        } else {
                            // For example, 2 touches and 1 changed touch give 24 floats, with the
                            // changed touch at offset 16. touchCount counts only touches.
                            points = FloatArray((changedTouches.size + touches.size) * 8)
                            writeTouches(touches, points, 0)
                            writeTouches(changedTouches, points, touches.size * 8)
                        }
                        CEventManager.notifyTouchEvent(page, nodeId, fromName, touchCount, points, event.changedTouches.size, 0)
                    }
                } else if (event is UniPointerEvent) {
                    val fromName = BridgeEventType.fromName(event.type)
                    if (fromName != 0 && CEventManager.hasElementEventListener(page.app.id, page.pageId, nodeId, fromName)) {
                        CEventManager.notifyPointerEvent(page, nodeId, fromName, event.x.toFloat(),
                            event.y.toFloat(), event.clientX.toFloat(),
                            event.clientY.toFloat(), event.pageX.toFloat(),
                            event.pageY.toFloat(), event.screenX.toFloat(),
                            event.screenY.toFloat())
                    }
                } else if (event is UniScrollEvent) {
                    val fromName = BridgeEventType.fromName(event.type)
                    if (fromName != 0 && CEventManager.hasElementEventListener(page.app.id, page.pageId, nodeId, fromName)) {
                        CEventManager.notifyScrollEvent(page, nodeId, fromName,
                            event.detail.scrollTop.toFloat(),
                            event.detail.scrollLeft.toFloat(),
                            event.detail.scrollHeight.toFloat(),
                            event.detail.scrollWidth.toFloat(),
                            event.detail.deltaY.toFloat(),
                            event.detail.deltaX.toFloat())
                    }
                } else if (event is UniScrollToUpperEvent) {
                    if (CEventManager.hasElementEventListener(page.app.id, page.pageId, nodeId, 102)) {
                        CEventManager.notifyScrollEdgeEvent(page, nodeId, 102, event.detail.direction)
                    }
                } else if (event is UniScrollToLowerEvent) {
                    if (CEventManager.hasElementEventListener(page.app.id, page.pageId, nodeId, 103)) {
                        CEventManager.notifyScrollEdgeEvent(page, nodeId, 103, event.detail.direction)
                    }
                } else if (event is UniRefresherEvent) {
                    val fromName = BridgeEventType.fromName(event.type)
                    if (fromName != 0 && CEventManager.hasElementEventListener(page.app.id, page.pageId, nodeId, fromName)) {
                        CEventManager.notifyRefresherEvent(page, nodeId, fromName, event.detail.dy.toFloat())
                    }
                } else if (event is UniImageLoadEvent) {
                    if (CEventManager.hasElementEventListener(page.app.id, page.pageId, nodeId, 500)) {
                        CEventManager.notifyImageLoadEvent(page, nodeId, event.detail.width.toFloat(),
                            event.detail.height.toFloat())
                    }
                } else if (event is UniImageErrorEvent) {
                    if (CEventManager.hasElementEventListener(page.app.id, page.pageId, nodeId, 501)) {
                        CEventManager.notifyImageErrorEvent(page, nodeId, event.detail.errMsg)
                    }
                } else if (event is UniTransitionEvent) {
                    if (CEventManager.hasElementEventListener(page.app.id, page.pageId, nodeId, 502)) {
                        CEventManager.notifyTransitionEvent(page, nodeId, event.propertyName)
                    }
                } else if (event is UniNativeViewInitEvent) {
                    val impl = element as? UniNativeViewElementImpl
                    impl?.dispatchNativeViewInitEventToC()
                } else if (event is UniNativeViewEvent) {
                    if (CEventManager.hasCustomElementEventListener(page.app.id, page.pageId, nodeId, event.type)) {
                        CEventManager.notifyNativeViewEvent(page, nodeId, event.type,
                            event.detail.toJSONString().toString())
                    }
                } else if (event is UniCustomEvent<*>) {
                    // Only non-bubbling custom events reach native listeners.
                    if (!event.bubbles) {
                        if (CEventManager.hasCustomElementEventListener(page.app.id, page.pageId, nodeId, event.type)) {
                            val eventType = event.type
                            val detail = event.detail
                            // Detail becomes JSON text: null gives "null", a String is quoted, a
                            // Number or Boolean uses toString, an IJsonStringify uses toJSON, and
                            // anything else is quoted from toString. For example, 3 gives 3 and hi
                            // gives "hi".
                            val detailJson: String = if (detail == null) {
                                "null"
                            } else if (detail is String) {
                                JSONObject.quote(detail)
                            } else if (detail !is Number && detail !is Boolean) {
                                if (detail is IJsonStringify) {
                                    detail.toJSON().toString()
                                } else {
                                    JSONObject.quote(detail.toString())
                                }
                            } else {
                                detail.toString()
                            }
                            CEventManager.notifyCustomElementEvent(page, nodeId, eventType, detailJson)
                        }
                    }
                } else if (event is UniNativeRichTextNativeViewOnClickEvent) {
                    val fromName = BridgeEventType.fromName(event.type)
                    if (fromName != 0 && CEventManager.hasElementEventListener(page.app.id, page.pageId, nodeId, fromName)) {
                        CEventManager.notifyRichTextNativeViewOnClickEvent(page, nodeId, fromName,
                            event.detail.src, event.detail.href)
                    }
                } else if (event is UniNativeRichTextNativeViewOnSelectionChangeEvent) {
                    if (CEventManager.hasElementEventListener(page.app.id, page.pageId, nodeId, 509)) {
                        CEventManager.notifyRichTextNativeViewOnSelectionChangeEvent(page, nodeId, 509,
                            event.detail.isSelected)
                    }
                } else {
                    val fromName = BridgeEventType.fromName(event.type)
                    // Other event classes are forwarded only for these two mapped ids, without any
                    // listener check.
                    if (fromName == 506 || fromName == 507) {
                        CEventManager.notifyElementEvent(page, nodeId, fromName)
                    }
                }
            }
            // Kotlin dispatch runs whether or not the native side was notified.
            element.dispatchEventInternal(event)
        }

        // Eight floats per touch: identifier, clientX/Y, pageX/Y, screenX/Y, force.
        private fun writeTouches(touches: UTSArray<UniTouch>, out: FloatArray, offset: Int) {
            // Writes each touch at index * 8 + offset, in list order.
            touches.forEachIndexed { index, touch ->
                val base = index * 8 + offset
                out[base] = touch.identifier.toFloat()
                out[base + 1] = touch.clientX.toFloat()
                out[base + 2] = touch.clientY.toFloat()
                out[base + 3] = touch.pageX.toFloat()
                out[base + 4] = touch.pageY.toFloat()
                out[base + 5] = touch.screenX.toFloat()
                out[base + 6] = touch.screenY.toFloat()
                out[base + 7] = touch.force?.toFloat() ?: 0.0f
            }
        }

        /**
         * Preorder walk over every descendant. A matching child is added and its subtree is still
         * searched, so nested matches are all collected.
         */
        private fun collectMatchingDescendants(element: UniElement, selector: String, out: LinkedHashSet<UniElement>) {
            for (child in element.children) {
                if (matchesSelector(child, selector)) {
                    out.add(child)
                }
                collectMatchingDescendants(child, selector, out)
            }
        }

        /**
         * Matches selectorTokens[index] against each child. A match on the last token is returned;
         * a match on an earlier token continues with the next token inside that child. The child's
         * subtree is also searched with the same index, so the matching elements need not be on
         * adjacent levels.
         */
        private fun findMatchingDescendant(element: UniElement, selectorTokens: List<String>, index: Int): UniElement? {
            if (index >= selectorTokens.size) {
                return null
            }
            val token = selectorTokens[index]
            val isLast = index == selectorTokens.size - 1
            for (child in element.children) {
                if (matchesSelector(child, token)) {
                    if (isLast) {
                        return child
                    }
                    val deeper = findMatchingDescendant(child, selectorTokens, index + 1)
                    if (deeper != null) {
                        return deeper
                    }
                }
                // This also finds matches of the current token deeper inside a child that did not
                // match, or whose deeper search failed.
                val nested = findMatchingDescendant(child, selectorTokens, index)
                if (nested != null) {
                    return nested
                }
            }
            return null
        }

        /**
         * A token needs an id or at least one class. Bare names such as tag names never match. The
         * id must be equal, and every listed class must be present; for example, "#a.b.c" needs id
         * a and classes b and c.
         */
        private fun matchesSelector(element: UniElement, selector: String): Boolean {
            val idMatch = idPattern.find(selector)
            val classMatches = classPattern.findAll(selector)
            // A token with neither part gives false before any element data is read.
            if (idMatch == null && !classMatches.any()) {
                return false
            }
            if (idMatch != null && element.id != idMatch.groupValues[1]) {
                return false
            }
            // Each class is looked up with includes in the element's live class list.
            for (classMatch in classMatches) {
                if (!element.classList.includes(classMatch.groupValues[1])) {
                    return false
                }
            }
            return true
        }
    }
}
