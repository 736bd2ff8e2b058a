/*
 * Holds a page's state and drives its rendering on the UI thread's frames. Work collects in the
 * four PageTaskQueues, the RenderQueues and the callback lists, and the methods here that add work
 * call requestFrame through the UI thread. requestFrame registers the PageView with
 * FrameScheduler; each frame then calls doFrame, which asks the engine for layout, drains the
 * queues in a fixed order, fires layout and render listeners, marks the page ready after its first
 * applied layout, and unregisters when nothing is left. Elements and native views get ids from
 * per-page counters and live in registries that lookups and selectors read. attachActivity handles
 * window styling and insets, onSizeChanged handles resize reporting, and destroy tears everything
 * down once.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import io.dcloud.uniappxv.activity.UniActivityLifecycle
import io.dcloud.uniappxv.activity.UniPageActivity
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.bridge.JSCBridge
import io.dcloud.uniappxv.bridge.StyleGenerationTracker
import io.dcloud.uniappxv.js_invoke.JSAble
import io.dcloud.uniappxv.runtime.ExitFullscreenOptions
import io.dcloud.uniappxv.runtime.LayoutCallback
import io.dcloud.uniappxv.runtime.NativeLoadFontFaceOptions
import io.dcloud.uniappxv.runtime.TakeSnapshotOptions
import io.dcloud.uniappxv.runtime.UniBodyElement
import io.dcloud.uniappxv.runtime.UniCommentElement
import io.dcloud.uniappxv.runtime.UniDialogPage
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniImageElement
import io.dcloud.uniappxv.runtime.UniImageElementImpl
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeCustomView
import io.dcloud.uniappxv.runtime.UniNativeImageView
import io.dcloud.uniappxv.runtime.UniNativeRichTextNativeView
import io.dcloud.uniappxv.runtime.UniNativeScrollView
import io.dcloud.uniappxv.runtime.UniNativeScrollViewOptions
import io.dcloud.uniappxv.runtime.UniNativeStickyHeaderView
import io.dcloud.uniappxv.runtime.UniNativeTextView
import io.dcloud.uniappxv.runtime.UniNativeView
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uniappxv.runtime.UniNativeViewElementImpl
import io.dcloud.uniappxv.runtime.UniNestedScrollBodyElement
import io.dcloud.uniappxv.runtime.UniNestedScrollBodyElementImpl
import io.dcloud.uniappxv.runtime.UniNestedScrollHeaderElement
import io.dcloud.uniappxv.runtime.UniNestedScrollHeaderElementImpl
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniPageBody
import io.dcloud.uniappxv.runtime.UniPageEvent
import io.dcloud.uniappxv.runtime.UniPagePerformanceRenderTiming
import io.dcloud.uniappxv.runtime.UniPagePerformanceTiming
import io.dcloud.uniappxv.runtime.UniResizeObserver
import io.dcloud.uniappxv.runtime.UniRichTextNativeElement
import io.dcloud.uniappxv.runtime.UniRichTextNativeElementImpl
import io.dcloud.uniappxv.runtime.UniSafeAreaInsets
import io.dcloud.uniappxv.runtime.UniScrollViewElement
import io.dcloud.uniappxv.runtime.UniScrollViewElementImpl
import io.dcloud.uniappxv.runtime.UniStickyHeaderElement
import io.dcloud.uniappxv.runtime.UniStickyHeaderElementImpl
import io.dcloud.uniappxv.runtime.UniStickySectionElement
import io.dcloud.uniappxv.runtime.UniStickySectionElementImpl
import io.dcloud.uniappxv.runtime.UniTextElement
import io.dcloud.uniappxv.runtime.UniTextElementImpl
import io.dcloud.uniappxv.runtime.UniTextLayout
import io.dcloud.uniappxv.runtime.UniTouchEvent
import io.dcloud.uniappxv.runtime.UniViewElement
import io.dcloud.uniappxv.runtime.UniViewElementImpl
import io.dcloud.uniappxv.runtime.ViewToTempFilePathFail
import io.dcloud.uniappxv.runtime.ViewToTempFilePathOptions
import io.dcloud.uniappxv.runtime.TakeSnapshotFail
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.TypefaceManager
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uniappxv.vue.vapor.UniText
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UniCallbackWrapper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/** A queue of page work that the page's next frame runs on the UI thread. */
class PageTaskQueue(private val page: UniPageImpl2) {
    /**
     * Only drain takes tasks out; doFrame also checks whether this queue is empty to decide
     * whether frames stop.
     */
    val tasks = ConcurrentLinkedQueue<Task>()

    fun schedule() {
        // requestFrame runs on the UI thread, where doFrame will later drain this queue.
        ThreadManager.runOnUI { page.requestFrame() }
    }

    /**
     * True when at least one task ran, which doFrame counts as rendered work.
     */
    fun drain(): Boolean = runAll(tasks)
}

/** Runs and removes the queue's tasks, also those added meanwhile; whether any ran. */
private fun runAll(queue: ConcurrentLinkedQueue<Task>): Boolean {
    var ran = false
    // Polls until the queue is empty rather than walking a snapshot, so a task that enqueues
    // another into the same queue has it run in the same pass.
    while (true) {
        val task = queue.poll() ?: return ran
        task.run()
        ran = true
    }
}

/** The work that follows the native layout: text layouts, then view layouts, then what waits for views. */
class RenderQueues {
    /**
     * Created lazily. doFrame drains these three in the order text layouts, layouts, pending
     * tasks.
     */
    val textLayoutQueue = lazy { ConcurrentLinkedQueue<Task>() }
    val layoutQueue = lazy { ConcurrentLinkedQueue<Task>() }
    val pendingTasks = lazy { ConcurrentLinkedQueue<Task>() }
}

/** A dialog opened or closed over its page: it runs once the page is ready and no other route runs. */
class PendingDialogRoute(
    val dialog: PageDialog,
    val open: Boolean,
    val run: (complete: () -> Unit) -> Unit,
    val onFinished: () -> Unit,
)

/** Saved state of an identified native view (its scroll offsets), restored when the view is attached again. */
class ViewStates {
    class State(val scrollX: Int, val scrollY: Int)

    /**
     * Keyed by native view id. restoreViewState removes an entry once it is applied, and
     * canRestore checks by identity that no later save has replaced it.
     */
    val states = ConcurrentHashMap<Int, State>()

    /** Whether [state] is still the one saved for [viewId]. */
    fun canRestore(viewId: Int, state: State): Boolean = states[viewId] === state
}

/**
 * A page: its [PageView] shown by a page activity (or a dialog, or a tab bar shell), its elements and native views
 * by id, the queues its frames drain, and the page's events, styles, insets and lifecycle.
 */
open class UniPageImpl2(
    override val pageId: Int,
    @JvmField val pageUrl: String,
    val app: AppRuntime,
    pageProps: Map<String, Any?>?,
    type: PageType,
) : UniPage, IPage, JSAble {
    val mode: PageType = type
    /**
     * Java sees this as pageType(). It comes from getType, not from mode.
     */
    @get:JvmName("pageType") val type: Int get() = getType()
    /**
     * Never null: missing props become an empty map, which applyPageStyle later writes into.
     */
    val pageProps: Map<String, Any?> = pageProps ?: Map()
    /**
     * Built as appId-pageId, so app 3, page 12 gives 3-12. pageAction ignores any other key, and
     * __nativeValue returns it.
     */
    val pageKey: String = "${app.id}-$pageId"

    /**
     * Set only once, by destroy through compareAndSet. requestFrame, doFrame and the inset
     * observer all stop on it.
     */
    val destroyed = AtomicBoolean(false)
    var activity: UniPageActivity? = null
        private set
    override var parentPage: UniPage? = null
    var detached = false
    var bodyMode: Int = AnimationTypes.DEFAULT
    var layoutDelay: Int = 300
    var animationDuration: Int = 300
    /**
     * Written by doFrame on the UI thread after the first applied layout and readable from other
     * threads. drainDialogRoutes waits on it.
     */
    @Volatile
    override var pageReady = false
    override var nativeHandle: Long = 0L
    /**
     * The bridge is asked only on first read; the value is then kept.
     */
    val instanceId: Long by lazy { Bridge.pageGetInstanceId(app.id, pageId) }

    /**
     * The page's own prop wins; otherwise the app config's orientation is used.
     */
    val pageOrientation: String = this.pageProps["pageOrientation"] as? String ?: app.config.pageOrientation
    /**
     * Both flags are true only when ValueHelper.toBoolean returns true; a missing prop uses the
     * false default, and a null result counts as false.
     */
    val hideBottomNavigationIndicator: Boolean = ValueHelper.toBoolean(this.pageProps["hideBottomNavigationIndicator"], false) == true
    val androidThreeButtonNavigationTranslucent: Boolean = ValueHelper.toBoolean(this.pageProps["androidThreeButtonNavigationTranslucent"], false) == true
    /**
     * A missing or non-string backgroundColor gives white; white is also the fallback passed to
     * parseColor.
     */
    val backgroundColor: Int = (this.pageProps["backgroundColor"] as? String)?.let { ColorGradientUtils.parseColor(it, Color.WHITE) } ?: Color.WHITE
    val secondaryBarBgColor: String? = this.pageProps["androidThreeButtonNavigationBackgroundColor"] as? String
    override var tabBarBackgroundColor: Int = Color.WHITE

    @JvmField val elementRegistry: Lazy<ElementRegistry> = lazy { ElementRegistry() }
    /**
     * Another name for elementRegistry, returning the same Lazy.
     */
    val elementManager: Lazy<ElementRegistry> get() = elementRegistry
    @JvmField val nativeViewManager: Lazy<NativeViewManager> = lazy { NativeViewManager(this) }
    @JvmField val textLayoutManager: Lazy<ElementStyleApplier> = lazy { ElementStyleApplier(this) }
    /**
     * Keeps insertion order, as LinkedHashSet does.
     */
    @JvmField val pendingSet: Lazy<MutableSet<NativeNodeBase>> = lazy { LinkedHashSet() }
    val viewStates = lazy { ViewStates() }
    val styleTracker = StyleGenerationTracker()
    val fontsMap: Lazy<MutableMap<String, Typeface?>> = lazy { mutableMapOf() }
    val eventRegistry: Lazy<EventRegistry> = lazy { EventRegistry() }
    var resizeObservers: UTSArray<UniResizeObserver>? = null
    @JvmField var fullscreenElement: UniElement? = null
    /**
     * A concurrent set that markElementDirty adds to, alongside telling the engine.
     */
    @JvmField val dirtyElementIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    /**
     * doFrame drains these four in the order dom, append, prop, layout, and frames stop only when
     * all four are empty.
     */
    val domTaskQueue = lazy { PageTaskQueue(this) }
    val appendTaskQueue = lazy { PageTaskQueue(this) }
    val propTaskQueue = lazy { PageTaskQueue(this) }
    val layoutTaskQueue = lazy { PageTaskQueue(this) }
    val renderQueues = lazy { RenderQueues() }
    val renderLock = Any()
    /**
     * Incremented once for each frame that rendered, before the engine is told the render is
     * complete.
     */
    val renderCounter = AtomicInteger(0)
    @JvmField val layoutScheduled = AtomicBoolean(false)
    /**
     * Set by updateRender, calculateLayout and waitNativeRender, which can be reached off the UI
     * thread, and cleared in doFrame. While either is set, doFrame keeps frames going.
     */
    private var renderRequested = false
    private var layoutRequested = false

    /**
     * Set by onSizeChanged and cleared by maybeRemoveLayoutListener once both the engine layout
     * and a global layout pass have completed.
     */
    @JvmField var pendingResize: PendingResize? = null
    /**
     * A navigation mode that arrived before the page view had a size, kept for the
     * PendingLayoutListener added in attachActivity.
     */
    @JvmField var pendingLayoutMode: Int? = null
    @JvmField var layoutChangeListener: PendingLayoutListener? = null
    private var globalLayoutListener: LayoutChangeListener? = null
    /**
     * Copy-on-write lists, so callbacks can be added from any thread while doFrame iterates over
     * them.
     */
    private val layoutCallbacks = CopyOnWriteArrayList<LayoutCallback>()
    private val renderWaiters = CopyOnWriteArrayList<() -> Unit>()
    private val destroyListeners = CopyOnWriteArrayList<() -> Unit>()

    /**
     * The last dispatched navigation mode; dispatchInsets compares against it to decide whether
     * the subclass hook runs.
     */
    var navigationMode: Int = 0
    override var statusBarHeight: Number = 0
    @JvmField var safeAreaInsets: UniSafeAreaInsets = UniSafeAreaInsets()
    /**
     * False until the first report, so the first measurement in updateSafeAreaInsets always sends
     * both inset and status bar height.
     */
    var safeAreaReported = false
    var lastInset: Int? = null
    var pendingInset: Int? = null
    @JvmField val pageBody = UniPageBody()

    /**
     * While true, drainDialogRoutes starts nothing. Routes wait in dialogRoutes in arrival order.
     */
    var dialogRouteRunning = false
    private val dialogRoutes = ArrayDeque<PendingDialogRoute>()
    private val dialogPageList = UTSArray<UniDialogPage>()

    /**
     * incrementAndGet hands out ids starting at 1; element id 0 and native view id 0 belong to the
     * body.
     */
    private val elementCounter = AtomicInteger(0)
    private val textLayoutCounter = AtomicInteger(0)
    private val nativeViewCounter = AtomicInteger(0)
    val touchStartListeners = lazy { ConcurrentHashMap<Int, (UniTouchEvent) -> Unit>() }
    val touchEndListeners = lazy { ConcurrentHashMap<Int, (UniTouchEvent) -> Unit>() }
    val layoutChangeListeners = lazy { ConcurrentHashMap<Int, (UniPagePerformanceTiming) -> Unit>() }
    val renderChangeListeners = lazy { ConcurrentHashMap<Int, (UniPagePerformanceRenderTiming) -> Unit>() }
    /**
     * One counter serves all four listener kinds, so an id is unique across touchstart, touchend,
     * layout and render listeners.
     */
    private val listenerIds = AtomicInteger(0)
    private val styleVariables = ConcurrentHashMap<String, String>()

    /**
     * The body takes element id 0 directly, not from elementCounter, so created elements start at
     * 1 and never clash with it.
     */
    private val bodyElement: BodyElement = BodyElement().also {
        it.uniPage = this
        it.tagName = "BODY"
        it.elementId = 0
        elementRegistry.value.register(it)
    }

    /**
     * Built during construction, after the body element is registered; the init block then pairs
     * it with the body native view.
     */
    val pageView: PageView = PageView(HostEngine.application, this, mode)
    /** The body's native view: node 0, the page's body view. */
    val bodyNativeView: NativeViewAttacher by lazy { NativeViewAttacher(this) }
    /** Whether an image view reloads when its source changes, and whether image views recycle their bitmaps. */
    var reloadOnSourceChange = true
    var useBitmapRecycle = false

    override var route: String = pageUrl
    override var _vm: Any? = null
    override val __nativeValue: String get() = pageKey
    override var _options: Any? = null
    override var isRecycling: Boolean = false

    /**
     * Runs after every property above is set. The first read of bodyNativeView creates it here,
     * registers it as native view 0 and attaches it to the body element.
     */
    init {
        pageView.setBackgroundColor(backgroundColor)
        nativeViewManager.value.registerView(0, bodyNativeView)
        bodyElement.nativeView = bodyNativeView
    }

    // ---- lifecycle ----

    override fun show(showActivity: Boolean, options: Map<String, Any?>?, callback: (() -> Unit)?) {
        // UI thread only. Without an activity of its own, the page takes its parent page's
        // activity (which may be null) and calls back at once. Otherwise the page manager pushes
        // the page, and onShow and the callback run in its completion.
        ThreadManager.checkUIThread("UniPage.show")
        if (!showActivity) {
            attachActivity(parentPageActivity())
            callback?.invoke()
            return
        }
        app.pageManager.pushPage(this, options) {
            notifyShow()
            callback?.invoke()
        }
    }

    override fun close(options: Map<String, Any?>, callback: (() -> Unit)?) {
        app.pageManager.removePage(this, options, callback)
    }

    /**
     * Null when the parent is not a UniPageImpl2 or has no activity.
     */
    private fun parentPageActivity(): UniPageActivity? = (parentPage as? UniPageImpl2)?.activity

    /** Binds the page to the activity that shows it (null when it leaves). */
    open fun attachActivity(activity: UniPageActivity?) {
        this.activity = activity
        // A null activity only clears the binding; the styling, insets and observers below are
        // skipped.
        if (activity == null) return
        requestFrame()
        setBodyVisibility(pageView.hideStatusBar)
        hideBottomNavigation(hideBottomNavigationIndicator)
        applyNavigationBarTextStyle(pageProps, activity.window)
        applyBackgroundToWindow(activity.window)
        // Measures the insets once now; the observer below handles the first known navigation mode
        // and later changes.
        updateSafeAreaInsets(activity, null)
        // the window's insets (once known, and each change) reach the page once its view has a size
        SafeAreaHelper.observeWindowInsets(activity.window, this) { mode ->
            if (this.activity !== activity || destroyed.get()) return@observeWindowInsets
            // A page view that already has a size gets the mode at once. Otherwise the mode is
            // parked in pendingLayoutMode, and a later layout change applies it.
            if (pageView.width > 0 && pageView.height > 0) return@observeWindowInsets dispatchInsets(activity, mode)
            pendingLayoutMode = mode
            // Only one layout-change listener is added, however many modes arrive before the size;
            // the newest mode overwrites the parked one.
            if (layoutChangeListener == null) {
                layoutChangeListener = PendingLayoutListener(this, activity).also { pageView.addOnLayoutChangeListener(it) }
            }
        }
        // Subclass hook, run after all window styling and observers are in place.
        onAttachActivity(activity)
    }

    protected open fun onAttachActivity(activity: UniPageActivity) {}

    open fun notifyShow() {
        dispatchPageEvent(UniPageEvent("onShow"))
    }

    open fun notifyClose() {
        dispatchPageEvent(UniPageEvent("onHide"))
    }

    override fun addOnDestroyListener(listener: () -> Unit) {
        destroyListeners.add(listener)
    }

    /** Releases the page: its views, native views, listeners and frame. */
    fun destroy2() {
        // An already destroyed page skips the subclass's onDestroy2; destroy itself also guards
        // with compareAndSet.
        if (destroyed.get()) return
        onDestroy2()
    }

    protected open fun onDestroy2() {
        destroy()
    }

    open fun destroy() {
        // compareAndSet makes the teardown run once, even when destroy is called twice or from two
        // threads.
        if (!destroyed.compareAndSet(false, true)) return
        // Listeners run once and are then dropped.
        destroyListeners.forEach { it() }
        destroyListeners.clear()
        // Unregisters only if registered, keeping the guard flag in step with FrameScheduler.
        if (pageView.lifecycleGuard.attached) {
            pageView.lifecycleGuard.attached = false
            FrameScheduler.frameUnregister(pageView)
        }
        CEventManager.clearPageScopedListeners(app.id, pageId)
        resizeObservers?.forEach { it.onPageDestroy(pageId) }
        bodyElement.destroy()
        (pageView.parent as? ViewGroup)?.removeView(pageView)
        activity = null
    }

    // ---- frames ----

    /** The page view takes frames ([FrameScheduler]) while the page has work; this asks for the next one. */
    fun requestFrame() {
        if (destroyed.get()) return
        // shouldNotifyVisible is set even when the view is detached, but registration waits until
        // the view is in a window; the guard flag keeps it from registering twice.
        pageView.shouldNotifyVisible = true
        if (pageView.isAttachedToWindow && !pageView.lifecycleGuard.attached) {
            pageView.lifecycleGuard.attached = true
            FrameScheduler.frameRegister(pageView)
        }
    }

    /** No work is left: the page view stops taking frames until [requestFrame]. */
    private fun releaseFrames() {
        pageView.shouldNotifyVisible = false
        if (pageView.lifecycleGuard.attached) {
            pageView.lifecycleGuard.attached = false
            FrameScheduler.frameUnregister(pageView)
        }
    }

    /** One frame of the page: native render work, then the queues, then layout and render callbacks. */
    fun doFrame() {
        if (destroyed.get()) return
        // The flag is cleared before the layout request, so a request that arrives during this
        // frame stays set for the next one.
        if (layoutRequested || Bridge.pageIsNeedLayout(app.id, pageId)) {
            layoutRequested = false
            requestPageLayout()
        }
        // Queued engine render work drains before any of this page's queues.
        if (Bridge.pageHasQueuedRenderTasks(app.id, pageId)) {
            Bridge.pageDrainQueuedRenderTasks(app.id, pageId)
        }
        val start = System.nanoTime()
        // Each drain is called on the left of the ||, so every queue drains even after an earlier
        // one already reported work; swapped operands would skip the later drains.
        var rendered = domTaskQueue.value.drain()
        rendered = appendTaskQueue.value.drain() || rendered
        rendered = propTaskQueue.value.drain() || rendered
        rendered = layoutTaskQueue.value.drain() || rendered
        val queues = renderQueues.value
        rendered = runAll(queues.textLayoutQueue.value) || rendered
        // Kept separately because it alone decides onLayoutApplied and the first onReady.
        val laidOut = runAll(queues.layoutQueue.value)
        rendered = runAll(queues.pendingTasks.value) || laidOut || rendered
        if (Bridge.pageHasPendingCSSAnimations(app.id, pageId)) {
            rendered = Bridge.pageConsumePendingCSSAnimations(app.id, pageId) || rendered
        }
        // Layout callbacks fire only in frames where the layout queue ran something. The duration
        // is in ms, so 2,500,000 ns gives 2.5.
        if (laidOut) {
            onLayoutApplied((System.nanoTime() - start) / 1_000_000.0)
        }
        if (rendered || renderRequested) {
            renderRequested = false
            // The counter, the engine notice, the render listeners and the resize observers each
            // run once per rendering frame.
            renderCounter.incrementAndGet()
            Bridge.pageNotifyRenderComplete(app.id, pageId)
            val duration = (System.nanoTime() - start) / 1_000_000.0
            renderChangeListeners.value.values.forEach { it(UniPagePerformanceRenderTiming(duration, duration)) }
            resizeObservers?.forEach { it.onPageRenderAfter(pageId) }
            // The first frame that both renders and applies a layout makes the page ready, fires
            // onReady once and starts any dialog route that was waiting.
            if (!pageReady && laidOut) {
                pageReady = true
                dispatchPageEvent(UniPageEvent("onReady"))
                drainDialogRoutes()
            }
            // Waiters are copied and cleared before running, so a waiter that registers another
            // from its callback waits for a later render.
            renderWaiters.toList().also { renderWaiters.clear() }.forEach { it() }
        }
        // Frames stop only when no flag, waiter, layout callback or queue has work left. The
        // adding methods here call requestFrame again afterwards.
        if (!layoutRequested && !renderRequested && renderWaiters.isEmpty() && layoutCallbacks.isEmpty() &&
            domTaskQueue.value.tasks.isEmpty() && appendTaskQueue.value.tasks.isEmpty() && propTaskQueue.value.tasks.isEmpty() &&
            layoutTaskQueue.value.tasks.isEmpty() && queues.layoutQueue.value.isEmpty() && queues.textLayoutQueue.value.isEmpty() &&
            queues.pendingTasks.value.isEmpty()
        ) {
            releaseFrames()
        }
    }

    /**
     * Layout callbacks are one-shot: they are copied and cleared before being run, so each runs
     * for exactly one applied layout.
     */
    private fun onLayoutApplied(duration: Double) {
        layoutChangeListeners.value.values.forEach { it(UniPagePerformanceTiming(duration)) }
        val callbacks = layoutCallbacks.toList()
        layoutCallbacks.clear()
        callbacks.forEach { it.onComplete() }
    }

    /** Asks the engine to lay the page out in its body's size (the engine answers through [Bridge.onUpdateLayout]). */
    fun requestPageLayout() {
        // Without a body view, or with a zero size, no layout is asked for; sizes go to the engine
        // in dip.
        val body = pageView.bodyViewOrNull ?: return
        if (body.width <= 0 || body.height <= 0) return
        Bridge.pageLayout(app.id, pageId, ValueHelper.value2dip(body.width), ValueHelper.value2dip(body.height))
    }

    fun updateRender(layout: Boolean, text: Boolean, props: Boolean, render: Boolean) {
        // Only sets flags, never clears them. A layout request sets layoutRequested; text, props
        // or render set renderRequested; either way a frame is requested.
        if (layout) layoutRequested = true
        if (text || props || render) renderRequested = true
        requestFrameOnUi()
    }

    private fun requestFrameOnUi() {
        ThreadManager.runOnUI { requestFrame() }
    }

    fun resetRenderFlags() {
        layoutRequested = false
        renderRequested = false
    }

    fun releaseRenderLock() {
        requestFrameOnUi()
    }

    /**
     * The task runs in the pending stage of the next frame, after the four page queues and the
     * text and layout queues.
     */
    fun postRenderTask(task: () -> Unit) {
        renderQueues.value.pendingTasks.value.add(Task { task() })
        requestFrameOnUi()
    }

    fun runInPageThread(task: () -> Unit) {
        // Runs at once when already on the UI thread; otherwise it is posted there.
        if (ThreadManager.isUIThread()) task() else ThreadManager.runOnUI { task() }
    }

    /** The body got its size: lay the page out again, and report a resize once the layout has been applied. */
    fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // pageBody takes the new size in dip even when it is zero; only a positive size starts the
        // resize wait.
        pageBody.width = ValueHelper.value2dip(w).toInt()
        pageBody.height = ValueHelper.value2dip(h).toInt()
        pageBody.right = pageBody.left + pageBody.width
        pageBody.bottom = pageBody.top + pageBody.height
        if (w <= 0 || h <= 0) return
        // Any earlier wait is cancelled first, so only one global-layout listener is ever
        // attached.
        cancelResizeWait(this)
        // shouldDispatch is true only when the old size was positive, so a page's first sizing
        // sends no onResize.
        pendingResize = PendingResize(w, h, oldw > 0 && oldh > 0)
        LayoutChangeListener(this).also {
            globalLayoutListener = it
            pageView.viewTreeObserver.addOnGlobalLayoutListener(it)
        }
        // The resize finishes only when both this engine layout and a global layout pass have
        // completed; see isLayoutReady.
        calculateLayout(LayoutCallbackAdapter(this))
    }

    fun isLayoutReady(): Boolean {
        // Without a pending resize this is false; otherwise it needs the engine layout to be
        // complete and at least one global layout pass.
        val resize = pendingResize ?: return false
        return resize.layoutCompleted && resize.globalLayoutPassCount > 0
    }

    fun maybeRemoveLayoutListener(ready: Boolean, fromGlobalLayout: Boolean) {
        // Does nothing until ready. It then drops the listener and the pending resize, and sends
        // onResize unless this was the first sizing.
        if (!ready) return
        val resize = pendingResize ?: return
        cancelResizeWait(this)
        pendingResize = null
        if (resize.shouldDispatch) {
            dispatchPageEvent(UniPageEvent("onResize"))
        }
    }

    /** The layout mode (the navigation mode of the window) once the page's view has a size. */
    fun applyLayoutMode(activity: Activity, mode: Int?) {
        dispatchInsets(activity as? UniPageActivity, mode)
    }

    fun reportContentHeight(contentHeight: Int) {
        // Only the height in dip changes; width and the right and bottom edges keep their earlier
        // values.
        pageBody.height = ValueHelper.value2dip(contentHeight).toInt()
    }

    override fun calculateLayout(callback: LayoutCallback?) {
        // A callback fires in onLayoutApplied of the first later frame in which the layout queue
        // runs something.
        if (callback != null) layoutCallbacks.add(callback)
        layoutRequested = true
        requestFrameOnUi()
    }

    override fun waitNativeRender(callback: () -> Unit) {
        renderWaiters.add(callback)
        renderRequested = true
        requestFrameOnUi()
    }

    override fun startRender() {
        updateRender(true, true, true, true)
    }

    override fun markElementDirty(elementId: Int) {
        // Kept in the page's own set and also marked in the engine.
        dirtyElementIds.add(elementId)
        Bridge.setElementDirty(app.id, pageId, elementId)
    }

    /** A text layout waits for its next layout: lay the page out again. */
    override fun markLayoutPending(textLayout: UniTextLayout) {
        updateRender(true, true, false, false)
    }

    override fun clearPendingLayout(textLayout: UniTextLayout) {}

    override fun applyPendingBindings() {
        runAll(renderQueues.value.pendingTasks.value)
    }

    // ---- dialogs ----

    fun enqueueDialogRoute(dialog: PageDialog, open: Boolean, run: (complete: () -> Unit) -> Unit, onFinished: () -> Unit) {
        dialogRoutes.addLast(PendingDialogRoute(dialog, open, run, onFinished))
        drainDialogRoutes()
    }

    fun drainDialogRoutes() {
        // Starts at most one route. It waits while another route runs or the page is not ready;
        // doFrame calls it again when the page becomes ready.
        if (dialogRouteRunning || !pageReady) return
        val route = dialogRoutes.removeFirstOrNull() ?: return
        dialogRouteRunning = true
        route.run(FinishRouteAction(Ref.BooleanRef(), this, route))
    }

    override fun setDialogPage(dialogPage: UniDialogPage) {
        // The same dialog page is never listed twice.
        if (!dialogPageList.contains(dialogPage)) dialogPageList.add(dialogPage)
    }

    override fun removeDialogPage(dialogPage: UniDialogPage) {
        dialogPageList.remove(dialogPage)
    }

    override val dialogPages: UTSArray<UniDialogPage> get() = UTSArray(dialogPageList)

    // ---- window styles and insets ----

    open fun applyBackgroundToWindow(window: Window?) {
        window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(backgroundColor))
    }

    open fun applyNavigationBackground(window: Window?, navColor: String?) {
        if (window == null || navColor == null) return
        @Suppress("DEPRECATION")
        window.navigationBarColor = ColorGradientUtils.parseColor(navColor, Color.WHITE)
    }

    open fun applyNavigationBarStyle(window: Window?, navigationFrontColor: String?, navigationBackColor: Int?) {
        if (window == null) return
        if (navigationBackColor != null) {
            @Suppress("DEPRECATION")
            window.navigationBarColor = navigationBackColor
        }
        if (navigationFrontColor != null) {
            // The light navigation bar appearance (dark icons) is set only for black; any other
            // value clears it.
            WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars = navigationFrontColor == "black"
        }
    }

    open fun applyNavigationBarTextStyle(pageProps: Map<String, Any?>, window: Window?) {
        // The page's window is used when none is passed, and the style defaults to black when the
        // prop is missing or not a string.
        StatusBarStyler.setStatusBarStyle(window ?: activity?.window, pageProps["navigationBarTextStyle"] as? String ?: "black")
    }

    /** Hides the system navigation bar when [visible] (the page hides its bottom navigation indicator). */
    open fun hideBottomNavigation(visible: Boolean) {
        setSystemBarHidden(WindowInsetsCompat.Type.navigationBars(), visible)
    }

    /** Hides the status bar when [visible] (the page hides its status bar). */
    open fun setBodyVisibility(visible: Boolean) {
        setSystemBarHidden(WindowInsetsCompat.Type.statusBars(), visible)
    }

    private fun setSystemBarHidden(bar: Int, hidden: Boolean) {
        // Without an activity window nothing changes.
        val window = activity?.window ?: return
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (hidden) {
            controller.hide(bar)
            // Hidden bars reappear for a moment when the user swipes from the edge.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            controller.show(bar)
        }
    }

    /** Measures the safe area of [activity] for this page and reports it to the engine when it changed. */
    fun updateSafeAreaInsets(activity: UniPageActivity, pageInfo: Map<String, Any?>?) {
        // When the helper returns no metrics, nothing changes. Page props are used when no page
        // info is given.
        val metrics = SafeAreaHelper.computeSafeAreaInsets(activity, pageInfo ?: pageProps) ?: return
        // Both checks compare against the last report, so the first call always reports both.
        val changed = !safeAreaReported || metrics.safeAreaInsets != safeAreaInsets
        val heightChanged = !safeAreaReported || metrics.statusBarHeightDp != statusBarHeight.toInt()
        safeAreaInsets = metrics.safeAreaInsets
        statusBarHeight = metrics.statusBarHeightDp
        safeAreaReported = true
        if (changed) {
            JSCBridge.notifyPageSafeAreaInsetsChanged(app.id, pageId, safeAreaInsets.left, safeAreaInsets.right, safeAreaInsets.top, safeAreaInsets.bottom)
        }
        if (heightChanged) {
            JSCBridge.notifyPageStatusBarHeightChanged(app.id, pageId, metrics.statusBarHeightDp)
            onStatusBarHeightChanged(navigationMode)
        }
    }

    /** The window's navigation mode changed (or was first known). */
    fun dispatchInsets(activity: UniPageActivity?, navigationMode: Int?) {
        // A null mode is ignored. Insets are re-measured on every call, but the subclass hook runs
        // only when the mode changed.
        if (navigationMode == null) return
        val changed = this.navigationMode != navigationMode
        this.navigationMode = navigationMode
        if (activity != null) updateSafeAreaInsets(activity, null)
        if (changed) onStatusBarHeightChanged(navigationMode)
        // pendingInset always holds the last mode dispatched.
        pendingInset = navigationMode
    }

    protected open fun onStatusBarHeightChanged(statusBarHeight: Int) {}

    fun syncShellOrientation(fullscreen: Boolean) {
        val activity = activity ?: return
        // The page's orientation is restored only when leaving fullscreen.
        if (!fullscreen) activity.setPageActivityOrientation(pageOrientation)
    }

    override fun getSafeAreaInsets(): UniSafeAreaInsets = safeAreaInsets

    // ---- events ----

    override fun addPageEventListener(type: String, callback: (UniPageEvent) -> Unit): UniCallbackWrapper =
        eventRegistry.value.addEventListener(type, callback)

    override fun removeEventListener(callbackWrapper: UniCallbackWrapper) {
        eventRegistry.value.removeEventListener(callbackWrapper)
    }

    override fun dispatchPageEvent(data: UniPageEvent) {
        // The page's own listeners run first, then the C event manager is told.
        eventRegistry.value.dispatch(data)
        CEventManager.notifyPageEvent(this, data)
    }

    fun pageAction(key: String, target: String, action: String, args: Array<Any?>) {
        // Only calls for this page's key and the back action do anything.
        if (key != pageKey) return
        if (action == "back") {
            @Suppress("DEPRECATION")
            activity?.onBackPressed()
        }
    }

    override fun onTouchStart(callback: (event: UniTouchEvent) -> Unit): Number =
        listenerIds.incrementAndGet().also { touchStartListeners.value[it] = callback }

    override fun onTouchEnd(callback: (event: UniTouchEvent) -> Unit): Number =
        listenerIds.incrementAndGet().also { touchEndListeners.value[it] = callback }

    override fun offTouchStart(id: Number) {
        touchStartListeners.value.remove(id.toInt())
    }

    override fun offTouchEnd(id: Number) {
        touchEndListeners.value.remove(id.toInt())
    }

    /** Page-level touch listeners: touchstart and touchend of any element of the page. */
    fun notifyTouchListeners(event: UniTouchEvent) {
        when (event.type) {
            "touchstart" -> touchStartListeners.value.values.forEach { it(event) }
            "touchend" -> touchEndListeners.value.values.forEach { it(event) }
        }
    }

    override fun onLayoutChange(callback: (timingInfo: UniPagePerformanceTiming) -> Unit): Number =
        listenerIds.incrementAndGet().also { layoutChangeListeners.value[it] = callback }

    override fun onRenderChange(callback: (timingInfo: UniPagePerformanceRenderTiming) -> Unit): Number =
        listenerIds.incrementAndGet().also { renderChangeListeners.value[it] = callback }

    override fun offLayoutChange(id: Number) {
        layoutChangeListeners.value.remove(id.toInt())
    }

    override fun offRenderChange(id: Number) {
        renderChangeListeners.value.remove(id.toInt())
    }

    // ---- elements ----

    private fun <T : UniElementImpl> initElement(element: T, tagName: String): T {
        // Every element created here gets the next counter id and is registered before it is
        // returned, so getNodeById finds it at once.
        element.uniPage = this
        element.tagName = tagName
        element.elementId = getElementCounterId()
        elementRegistry.value.register(element)
        return element
    }

    override fun createViewElement(flatten: Boolean): UniViewElement = initElement(UniViewElementImpl(), "VIEW")

    override fun createImageElement(flatten: Boolean): UniImageElement = initElement(UniImageElementImpl(), "IMAGE")

    override fun createTextElement(flatten: Boolean): UniTextElement = initElement(UniTextElementImpl(), "TEXT")

    override fun createScrollViewElement(): UniScrollViewElement = initElement(UniScrollViewElementImpl(), "SCROLL-VIEW")

    override fun createStickyHeaderElement(): UniStickyHeaderElement = initElement(UniStickyHeaderElementImpl(), "STICKY-HEADER")

    override fun createStickySectionElement(): UniStickySectionElement = initElement(UniStickySectionElementImpl(), "STICKY-SECTION")

    override fun createNestedScrollHeaderElement(): UniNestedScrollHeaderElement = initElement(UniNestedScrollHeaderElementImpl(), "NESTED-SCROLL-HEADER")

    override fun createNestedScrollBodyElement(): UniNestedScrollBodyElement = initElement(UniNestedScrollBodyElementImpl(), "NESTED-SCROLL-BODY")

    override fun createNativeViewElement(): UniNativeViewElement = initElement(UniNativeViewElementImpl(), "NATIVE-VIEW")

    override fun createRichTextNativeElement(): UniRichTextNativeElement = initElement(UniRichTextNativeElementImpl(), "RICH-TEXT")

    /** An element of a tag registered through [io.dcloud.uniappxv.runtime.ExtElementRegister], a view otherwise. */
    override fun createCustomNativeElement(name: String, flatten: Boolean): UniElement {
        val tag = StringUtils.normalizeUpper(name)
        // Unregistered tags fall back to a plain view element, which still keeps the normalised
        // tag name.
        val element = ElementRegistry.elementClasses[tag]?.getDeclaredConstructor()?.newInstance() ?: UniViewElementImpl()
        return initElement(element, tag)
    }

    override fun createComment(data: String): UniCommentElement = initElement(UniCommentElement(data), "#comment")

    override fun createTextNode(text: String): UniText = UniText(text)

    override fun getBodyElement(): UniBodyElement = bodyElement

    override fun getHTMLElement(): Any? = bodyElement

    /**
     * Unknown ids return the body element, not null; findElementByElementId returns null instead.
     */
    override fun getElementById(id: String): UniElement = elementRegistry.value.elementsById.value[id] ?: bodyElement

    override fun getNodeById(id: Number): UniElement = elementRegistry.value.findElement(id.toInt()) ?: bodyElement

    override fun findElementByElementId(elementId: Int): UniElement? = elementRegistry.value.findElement(elementId)

    override fun registerElementId(id: String, element: UniElement) {
        elementRegistry.value.elementsById.value[id] = element
    }

    override fun unregisterElementId(id: String) {
        elementRegistry.value.elementsById.value.remove(id)
    }

    override fun querySelector(selector: String): UniElement? {
        val ptr = bodyElement.getNativePtr()
        // With a zero body pointer the engine is not queried, and -1 is looked up instead.
        val id = if (ptr != 0L) Bridge.querySelectorFromPtr(ptr, selector) else -1
        return elementRegistry.value.findElement(id)
    }

    override fun querySelectorAll(selector: String): UTSArray<UniElement> {
        val ptr = bodyElement.getNativePtr()
        // With a zero body pointer the result is empty. Ids the registry does not know are
        // dropped.
        val ids = if (ptr != 0L) Bridge.querySelectorAllFromPtr(ptr, selector) else IntArray(0)
        return UTSArray(ids.toList().mapNotNull { elementRegistry.value.findElement(it) })
    }

    override fun getFullscreenElement(): UniElement = fullscreenElement ?: bodyElement

    override fun exitFullscreen(options: ExitFullscreenOptions?) {
        // Without a fullscreen element, fail and then complete receive the same FullscreenError.
        val element = fullscreenElement as? UniElementImpl ?: return run {
            val error = io.dcloud.uniappxv.runtime.FullscreenError(106602, "Page does not contain a fullscreen element")
            options?.fail?.invoke(error)
            options?.complete?.invoke(error)
        }
        element.fullscreen?.exitFullscreen(options, element)
    }

    /**
     * Each counter hands out ids from 1 onward.
     */
    override fun getElementCounterId(): Int = elementCounter.incrementAndGet()

    override fun getTextLayoutCounterId(): Int = textLayoutCounter.incrementAndGet()

    override fun getNativeViewCounterId(): Int = nativeViewCounter.incrementAndGet()

    override fun increaseNativeViewCounter(count: Number) {
        // Moves the counter forward so ids handed out elsewhere are skipped: from 3,
        // increaseNativeViewCounter(5) makes the next id 9.
        nativeViewCounter.addAndGet(count.toInt())
    }

    override fun increaseTextLayoutCounter(count: Number) {
        textLayoutCounter.addAndGet(count.toInt())
    }

    override fun getTextLayoutById(id: Int): UniTextLayout? = textLayoutManager.value.getTextLayout(id)

    /**
     * A null id takes the next text layout counter id.
     */
    override fun createTextLayout(id: Int?): UniTextLayout = textLayoutManager.value.createTextLayout(id ?: getTextLayoutCounterId())

    // ---- native views ----

    private fun <T : NativeNodeBase> registerNativeView(view: T): T {
        // The Android view is built before registration, so a view found through findNativeView
        // already has it.
        view.createNativeView(HostEngine.application)
        nativeViewManager.value.registerView(view.nodeId, view)
        return view
    }

    override fun createNativeView(): UniNativeView = createNativeView(false)

    override fun createNativeView(flatten: Boolean): UniNativeView =
        registerNativeView(UniNativeViewAdapter(getNativeViewCounterId(), this).also { it.flatten = flatten })

    override fun createNativeTextView(): UniNativeTextView = createNativeTextView(false)

    override fun createNativeTextView(flatten: Boolean): UniNativeTextView =
        registerNativeView(NativeTextView(getNativeViewCounterId(), this).also { it.flatten = flatten })

    override fun createNativeImageView(): UniNativeImageView = createNativeImageView(false)

    override fun createNativeImageView(flatten: Boolean): UniNativeImageView =
        registerNativeView(ImageHost(getNativeViewCounterId(), this).also { it.flatten = flatten })

    override fun createNativeCustomView(): UniNativeCustomView = registerNativeView(CustomNativeView(getNativeViewCounterId(), this))

    override fun createNativeStickyHeaderView(): UniNativeStickyHeaderView = registerNativeView(NativeStickyHeader(getNativeViewCounterId(), this))

    override fun createNativeRichTextNativeView(): UniNativeRichTextNativeView = registerNativeView(RichTextNativeView(getNativeViewCounterId(), this))

    override fun createNativeScrollView(options: UniNativeScrollViewOptions): UniNativeScrollView =
        registerNativeView(UniNativeScrollViewImpl(getNativeViewCounterId(), this).also {
            // Set inside also, so the direction and the refresher flag are in place before
            // createNativeView builds the Android view.
            it.scrollDirection = options.direction
            it.refresherEnabled = options.refresherEnabled
        })

    override fun findNativeView(viewId: Int): UniNativeBaseView? = nativeViewManager.value.getView(viewId)

    override fun destroyNativeViewForElement(elementId: Int, nativeView: UniNativeBaseView): Boolean =
        nativeViewManager.value.destroyView(elementId, nativeView)

    fun handlesNativeInsertion(child: UniElement): Boolean = false

    fun restoreViewState(viewId: Int, state: ViewStates.State) {
        // Does nothing when the view or its Android view is gone; otherwise it scrolls the view
        // and drops the saved state.
        val view = (nativeViewManager.value.getView(viewId) as? NativeNodeBase)?.getAndroidView() ?: return
        view.scrollTo(state.scrollX, state.scrollY)
        viewStates.value.states.remove(viewId)
    }

    // ---- page style, fonts, snapshots ----

    override fun defineStyleVariable(key: String, value: String) {
        styleVariables[key] = value
    }

    override fun getPageStyle(): UTSJSONObject = UTSJSONObject(pageProps)

    override fun setPageStyle(style: UTSJSONObject) {
        // Window-level styling applies only when this page is the page manager's top page.
        applyPageStyle(style.toMap(), app.pageManager.topPage() === this)
    }

    /** Applies a page style update: navigation bar, background and status bar. */
    fun applyPageStyle(style: kotlin.collections.Map<String, Any?>, isTopPage: Boolean) {
        // Merged into pageProps, so getPageStyle and later styling see the update.
        pageProps.putAll(style)
        // The navigation bar is always restyled, but it gets a window only when this is the top
        // page.
        pageView.navigationBar?.applyNavigationBarStyle(pageProps, if (isTopPage) activity?.window else null)
        (style["backgroundColor"] as? String)?.let { pageView.setBackgroundColor(ColorGradientUtils.parseColor(it, Color.WHITE)) }
        if (isTopPage) applyNavigationBarTextStyle(pageProps, activity?.window)
    }

    override fun getFontsMap(): kotlin.collections.Map<String, Typeface> =
        fontsMap.value.filterValues { it != null }.mapValues { it.value!! }

    override fun loadFontFace(options: NativeLoadFontFaceOptions) {
        TypefaceManager.loadFontFaceImpl(app, options, fontsMap.value)
    }

    /** Saves the page, or the element of `options.id`, as a PNG file. */
    override fun viewToTempFilePath(options: ViewToTempFilePathOptions) {
        val element = options.id?.let { elementRegistry.value.elementsById.value[it] } as? UniElementImpl
        // The whole page view is captured when options.id is absent or unknown, or when its
        // element has no Android view.
        val view = element?.nativeView?.getAndroidView() ?: pageView
        // The default file name is the current time in ms with a .png suffix.
        val path = options.path ?: app.environment.createTempFilePath("${System.currentTimeMillis()}.png")
        val bitmap = ViewSnapshotter.capture(view, 0, 0, 0, element, 0)
        // A null capture result is reported to fail and then complete, and nothing is saved.
        if (bitmap == null) {
            val error = ViewToTempFilePathFail("viewToTempFilePath:fail view has no size")
            options.fail?.invoke(error)
            options.complete?.invoke(error)
            return
        }
        ViewToTempFileSaver(bitmap, path, options).saveAndNotify()
    }

    /** Saves a snapshot of the page as a PNG file. */
    override fun takeSnapshot(options: TakeSnapshotOptions) {
        // Always captures the whole page view into a file named by the current time in ms.
        val bitmap = ViewSnapshotter.capture(pageView, 0, 0, 0, null, 0)
        if (bitmap == null) {
            val error = TakeSnapshotFail("takeSnapshot:fail page has no size")
            options.fail?.invoke(error)
            options.complete?.invoke(error)
            return
        }
        SnapshotTask(bitmap, app.environment.createTempFilePath("${System.currentTimeMillis()}.png"), options).execute()
    }

    // ---- the rest of UniPage ----

    override fun getPageBody(): UniPageBody = pageBody

    override val appId: Int get() = app.id

    override fun getPageUrl(): String = pageUrl

    override fun getType(): Int = UniPage.Type.DEFAULT

    open fun getParent(): UniPage? = parentPage

    /**
     * Throws when neither the page's activity nor a top activity exists.
     */
    override fun getAndroidActivity(): Activity = activity ?: UniActivityLifecycle.getTopActivity() ?: error("page $pageId has no activity")

    override fun getContentView(): ViewGroup = pageView

    @Suppress("UNCHECKED_CAST")
    override fun <T> getAndroidView(): T = pageView as T

    override fun getIOSView(): Any? = null

    override fun getHeight(): Number = pageBody.height

    override fun setHeight(value: Number) {
        pageBody.height = value.toInt()
    }

    override fun getWidth(): Number = pageBody.width

    override fun setWidth(value: Number) {
        pageBody.width = value.toInt()
    }

    companion object {
        /** Stops waiting for the global layout that follows a resize. */
        @JvmStatic
        fun cancelResizeWait(page: UniPageImpl2) {
            // Clears the field before removing, and removes only from a live observer, since a
            // dead ViewTreeObserver throws on removal.
            val listener = page.globalLayoutListener ?: return
            page.globalLayoutListener = null
            val observer = page.pageView.viewTreeObserver
            if (observer.isAlive) observer.removeOnGlobalLayoutListener(listener)
        }
    }
}
