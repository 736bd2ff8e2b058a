/*
 * Tracks a window's insets and turns them into a page's safe-area margins and status bar height.
 * Insets arrive through one apply-insets listener per view; its dispatcher passes each inset pass
 * to a queue of callbacks, drops one-shot entries after they run, and unhooks the view once the
 * queue is empty. Each dispatch path and each computation first calls updateInsetRects, which
 * refreshes the shared cutout and system-bar rectangles and the cutout flag. The navigation mode,
 * read from navigation-bar and gesture insets plus the secure setting, decides which edge counts
 * as the bottom and whether that edge is reserved.
 */
package io.dcloud.uniappxv

import android.content.res.Configuration
import android.graphics.Rect
import android.provider.Settings
import android.view.View
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import io.dcloud.uniappxv.activity.AppLaunchActivity
import io.dcloud.uniappxv.activity.UniPageActivity
import io.dcloud.uniappxv.runtime.UniSafeAreaInsets
import io.dcloud.uniappxv.utils.DeviceInfo
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.Map
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.ceil
import kotlin.math.roundToInt

internal object SafeAreaHelper {

	/**
	 * Updated in place by updateInsetRects, so anyone holding this instance always sees the values
	 * from the latest inset pass.
	 */
	val cutoutRect: Rect by lazy { Rect() }
	val systemBarsRect: Rect by lazy { Rect() }
	/**
	 * Written only by updateInsetRects. It is true when the cutout reports at least one bounding
	 * rect.
	 */
	var hasDisplayCutout: Boolean = false
	/**
	 * Holds one dispatcher per view. Weak keys let a detached view be collected without calling
	 * clearInsetsListener.
	 */
	private val insetListeners: WeakHashMap<View, InsetsDispatcher> by lazy {
		WeakHashMap()
	}

	/**
	 * 移除 View 上登记的全部 insets 监听。
	 */
	fun clearInsetsListener(view: View?): Unit {
		if (view == null) return
		// Clearing the queue first means a handle still held by awaitWindowInsets finds an empty
		// list later. Its detachListener then only repeats the unhooking.
		insetListeners[view]?.listeners?.clear()
		insetListeners.remove(view)
		ViewCompat.setOnApplyWindowInsetsListener(view, null)
	}

	/**
	 * 等待 DecorView 的 insets 就绪后回调；500ms 内未收到 insets 时直接回调。
	 */
	fun awaitWindowInsets(activity: AppLaunchActivity, onReady: () -> Unit) {
		// If insets already exist, there is nothing to wait for, so no listener or timeout is
		// registered.
		ViewCompat.getRootWindowInsets(activity.window.decorView)?.let { insets ->
			updateInsetRects(insets)
			onReady()
			return
		}
		// `done` makes onReady run exactly once, whichever comes first: the insets callback or the
		// 500 ms timeout.
		var done = false
		// Declared before the lambdas so both can detach the entry. It is assigned once
		// addInsetsListener returns.
		var handle: CallbackToken? = null
		val timeout = Runnable {
			if (!done) {
				done = true
				detachListener(handle)
				onReady()
			}
		}
		handle = addInsetsListener(activity.window.decorView, false) { insets ->
			updateInsetRects(insets)
			if (!done) {
				done = true
				// Cancels the pending timeout so it cannot fire after the insets have been
				// handled.
				activity.window.decorView.removeCallbacks(timeout)
				detachListener(handle)
				onReady()
			}
		}
		activity.window.decorView.postDelayed(timeout, 500L)
	}

	/**
	 * 从所属的监听列表中移除该监听；列表为空时解除 View 上的监听。
	 */
	private fun detachListener(handle: CallbackToken?) {
		val dispatcher = handle?.owner ?: return
		dispatcher.listeners.remove(handle.callback)
		if (dispatcher.listeners.isEmpty()) {
			// The identity check keeps a dispatcher that replaced this one after
			// clearInsetsListener from being unhooked by a stale handle.
			if (insetListeners[handle.view] === dispatcher) {
				insetListeners.remove(handle.view)
				ViewCompat.setOnApplyWindowInsetsListener(handle.view, null)
			}
		}
	}

	/**
	 * 持续监听窗口 insets，每次变化时回调当前的导航模式。
	 */
	fun observeWindowInsets(window: Window?, page: UniPageImpl2, onNavModeChange: (Int) -> Unit) {
		if (window == null) return
		val callback: (WindowInsetsCompat) -> Unit = { insets ->
			updateInsetRects(insets)
			onNavModeChange(
				resolveNavigationMode(window, insets, page.hideBottomNavigationIndicator),
			)
		}
		// The persistent entry gets no handle back, so it stays registered until
		// clearInsetsListener is called on the decor view.
		addInsetsListener(window.decorView, true, callback)
		// Reports the current mode right away instead of waiting for the next inset dispatch.
		ViewCompat.getRootWindowInsets(window.decorView)?.let { insets -> callback(insets) }
	}

	/**
	 * 计算页面安全区域 insets 与状态栏高度；DecorView 尚无 insets 时返回 null。
	 */
	fun computeSafeAreaInsets(activity: UniPageActivity, pageInfo: Map<String, Any?>?): LaunchWindowMetrics? {
		val decorView = activity.window.decorView
		val insetsCompat = ViewCompat.getRootWindowInsets(decorView) ?: return null
		updateInsetRects(insetsCompat)
		val orientation = activity.resources.configuration.orientation
		val inMultiWindow = DeviceInfo.isInMultiWindowMode(activity)
		// Only the exact string "custom" counts. A missing or non-string value means the standard
		// navigation bar.
		val isCustomNavigation = (pageInfo?.get("navigationStyle") as? String) == "custom"
		val hideStatusBar = ValueHelper.toBoolean(pageInfo?.get("hideStatusBar"), false) == true
		val hideNavigationIndicator = ValueHelper.toBoolean(pageInfo?.get("hideBottomNavigationIndicator"), false) == true

		val translucentT = ValueHelper.toBoolean(pageInfo?.get("androidThreeButtonNavigationTranslucent"), false) == true

		val navModeWindow = run {
			val systemBars = WindowInsetsCompat.Type.systemBars()
			val insets = insetsCompat.getInsets(systemBars)
			return@run Rect(insets.left, insets.top, insets.right, insets.bottom)
		}
		val navModeDisplayCutout = run {
			val systemBars = WindowInsetsCompat.Type.displayCutout()
			val insets = insetsCompat.getInsets(systemBars)
			return@run Rect(insets.left, insets.top, insets.right, insets.bottom)
		}

		val rectList = insetsCompat.displayCutout?.getBoundingRects()

		// This local value shadows the object field. Both are derived the same way from the
		// bounding rects.
		val hasDisplayCutout = (rectList?.size ?: 0) > 0
		val navigationMode = resolveNavigationMode(activity.window, insetsCompat, hideNavigationIndicator)

		// For a bottom split-screen window, the height comes from DeviceInfo.getStatusHeight
		// instead of the window's own top system-bar inset.
		val statusHeightRaw = if (DeviceInfo.isInMultiWindowMode(activity) && DeviceInfo.getSplitScreenPosition(activity) == "bottom") DeviceInfo.getStatusHeight(activity) else navModeWindow.top
		// 导航栏所在一侧的系统栏边距：导航栏在左/右侧时取对应一侧，否则取底部。
		val computeBottomInset = when (navigationMode) {
			NAV_LANDSCAPE_LEFT -> navModeWindow.left
			NAV_LANDSCAPE_RIGHT -> navModeWindow.right
			else -> navModeWindow.bottom
		}
		val navigationLeft = when {
			// A side navigation bar is reserved only when it is made translucent and not hidden.
			// Otherwise the page is laid out beside it with a margin of 0.
			navigationMode == NAV_LANDSCAPE_LEFT -> if (hideNavigationIndicator || !translucentT) 0 else ValueHelper.value2dip(computeBottomInset).roundToInt()
			// In landscape, a cutout on this side is reserved even with no navigation bar there.
			orientation == Configuration.ORIENTATION_LANDSCAPE && hasDisplayCutout -> ValueHelper.value2dip(navModeDisplayCutout.left).roundToInt()
			else -> 0
		}
		val navigationRight = when {
			navigationMode == NAV_LANDSCAPE_RIGHT -> if (hideNavigationIndicator || !translucentT) 0 else ValueHelper.value2dip(computeBottomInset).roundToInt()
			orientation == Configuration.ORIENTATION_LANDSCAPE && hasDisplayCutout -> ValueHelper.value2dip(navModeDisplayCutout.right).roundToInt()
			else -> 0
		}
		// Only pages with custom navigation reserve a top inset. With a hidden status bar, only
		// the portrait cutout height is kept.
		val navigationTop = if (isCustomNavigation) {
			if (!hideStatusBar) ValueHelper.value2dip(statusHeightRaw).roundToInt()
			else if (orientation != Configuration.ORIENTATION_LANDSCAPE && hasDisplayCutout) ValueHelper.value2dip(navModeDisplayCutout.top).roundToInt()
			else 0
		} else {
			0
		}
		// 多窗口下底部有导航栏、手势导航，或按钮导航开启透明时，才预留底部安全区。
		val translucentBottom = (inMultiWindow && navigationMode != NAV_LANDSCAPE_LEFT && navigationMode != NAV_LANDSCAPE_RIGHT && computeBottomInset > 0) ||
			navigationMode == NAV_GESTURE ||
			(translucentT && navigationMode == NAV_BUTTONS)
		val navigationBottom = if (translucentBottom && computeBottomInset > 0) ValueHelper.value2dip(computeBottomInset).roundToInt() else 0
		// Uses ceil rather than rounding, so a fractional height rounds up. In multi-window, the
		// height is reported even when hideStatusBar is set.
		val statusBarHeight = if (hideStatusBar && !inMultiWindow) 0 else ceil(ValueHelper.value2dip(statusHeightRaw)).toInt()
		return LaunchWindowMetrics(UniSafeAreaInsets(navigationLeft, navigationRight, navigationTop, navigationBottom, ), statusBarHeight)
	}

	/**
	 * hideBottomNavigationIndicator 为 true 时返回 3（视为无导航栏），否则按当前 insets 识别导航模式。
	 */
	fun resolveNavigationMode(window: Window, insets: WindowInsetsCompat, hideBottomNavigationIndicator: Boolean): Int {
		if (hideBottomNavigationIndicator) return NAV_HIDDEN
		return getAndroidNavigationMode(window, insets)
	}

	/**
	 * 返回安卓导航模式：2=手势导航、3=无导航栏、4=按钮导航、5/6=导航栏在左/右侧。
	 */
	private fun getAndroidNavigationMode(window: Window, insetsCompat: WindowInsetsCompat): Int {
		val navigation = insetsCompat.getInsets(WindowInsetsCompat.Type.navigationBars())
		val gesture = insetsCompat.getInsets(WindowInsetsCompat.Type.systemGestures())
		val navigationMode = try {
			// If the setting is missing, the value is 0, so it never forces the gesture result;
			// the decision then rests on the insets alone.
			Settings.Secure.getInt(window.context.contentResolver, "navigation_mode")
		} catch (_: Settings.SettingNotFoundException) {
			0
		}
		return if (navigation.bottom != 0) {
			// Example: navigation.bottom 144 and gesture.bottom 144 with the setting not 2 gives
			// NAV_BUTTONS. The same insets with the setting 2 give NAV_GESTURE.
			if (navigation.bottom == gesture.bottom && navigationMode != 2) NAV_BUTTONS else NAV_GESTURE
		} else if (gesture.bottom == 0) {
			// With no bottom navigation or gesture inset, a side bar needs both a navigation inset
			// and a gesture inset on that edge. Otherwise the result is NAV_HIDDEN.
			if (navigation.left != 0 && gesture.left != 0) NAV_LANDSCAPE_LEFT
			else if (navigation.right != 0 && gesture.right != 0) NAV_LANDSCAPE_RIGHT
			else NAV_HIDDEN
		} else {
			// Here the bottom has a gesture inset but no navigation-bar inset, which is still
			// treated as gesture navigation.
			NAV_GESTURE
		}
	}

	/**
	 * 缓存当前 insets 中的刘海区与系统栏边距，以及是否存在刘海。
	 */
	fun updateInsetRects(insetsCompat: WindowInsetsCompat) {
		val insets= insetsCompat.getInsets(WindowInsetsCompat.Type.displayCutout())
		cutoutRect.set(insets.left, insets.top, insets.right, insets.bottom)
		val bars= insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars())
		systemBarsRect.set(bars.left, bars.top, bars.right, bars.bottom)
		hasDisplayCutout = insetsCompat.displayCutout?.boundingRects?.size?.let { it > 0 } == true
	}

	/**
	 * 登记一个 insets 监听，persistent 为 false 时只回调一次；返回可用于移除该监听的句柄。
	 */
	private fun addInsetsListener(view: View?, persistent: Boolean, callback: (WindowInsetsCompat) -> Unit): CallbackToken? {
		if (view == null) return null
		val listener = InsetsListenerEntry(callback, persistent)
		val dispatcher = insetListeners[view]
		if (dispatcher != null) {
			// `pending` makes the next dispatch run a second pass, which picks up entries not yet
			// handled. No new apply is requested on this branch, so the entry first runs on the
			// next dispatch the view receives.
			dispatcher.pending = true
			dispatcher.listeners.offer(listener)
			val handle = CallbackToken(view, listener)
			handle.owner = dispatcher
			return handle
		}
		val list = ConcurrentLinkedQueue<InsetsListenerEntry>()
		list.offer(listener)
		val newDispatcher = InsetsDispatcher(list)
		insetListeners.put(view, newDispatcher)
		// A single listener per view forwards every pass to dispatchInsets. The dispatcher is
		// captured here so dispatchInsets can tell whether it is still the registered one.
		ViewCompat.setOnApplyWindowInsetsListener(view) { view, insets ->
			return@setOnApplyWindowInsetsListener SafeAreaHelper.dispatchInsets(newDispatcher, view, insets)
		}
		// Requests a fresh inset pass so a newly hooked view gets its first callback without
		// waiting for a layout change.
		ViewCompat.requestApplyInsets(view)
		val handle = CallbackToken(view, listener)
		handle.owner = newDispatcher
		return handle
	}

	/**
	 * 依次通知登记的监听并移除一次性监听；列表为空时解除 View 上的监听。
	 */
	private fun dispatchInsets(dispatcher: InsetsDispatcher, view: View, insetsCompat: WindowInsetsCompat): WindowInsetsCompat {
		// A dispatcher that has been removed or replaced skips all callbacks, but the insets are
		// still passed on below.
		if (insetListeners[view] === dispatcher) {
			val iterator = dispatcher.listeners.iterator()
			while (iterator.hasNext()) {
				val listener = iterator.next()
				// `handled` is never reset, so the pending pass below only reaches entries that
				// have never been called.
				listener.handled = true
				listener.callback(insetsCompat)
				if (!listener.persistent) {
					iterator.remove()
				}
			}
			if (dispatcher.pending) {
				dispatcher.pending = false
				val pendingIterator = dispatcher.listeners.iterator()
				while (pendingIterator.hasNext()) {
					val listener = pendingIterator.next()
					if (!listener.handled) {
						listener.handled = true
						listener.callback(insetsCompat)
						if (!listener.persistent) {
							pendingIterator.remove()
						}
					}
				}
			}
			if (!dispatcher.listeners.any()) {
				if (insetListeners[view] == dispatcher) {
					insetListeners.remove(view)
					ViewCompat.setOnApplyWindowInsetsListener(view, null)
				}
			}
		}
		// Hands the insets back to the view's default handling, so installing this listener does
		// not stop the view from applying them.
		return ViewCompat.onApplyWindowInsets(view, insetsCompat)
	}


}

// 手势导航
private const val NAV_GESTURE = 2
// 无导航栏，或 hideBottomNavigationIndicator 为 true
private const val NAV_HIDDEN = 3
// 底部按钮导航
private const val NAV_BUTTONS = 4
// 导航栏在左侧
private const val NAV_LANDSCAPE_LEFT = 5
// 导航栏在右侧
private const val NAV_LANDSCAPE_RIGHT = 6
