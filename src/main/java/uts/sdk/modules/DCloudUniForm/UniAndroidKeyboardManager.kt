/*
 * Watches global layout passes on one root view to work out a keyboard height from the visible
 * display frame. It hands that height to the focused client or, after a blur, to the client still
 * waiting for the keyboard to close. acquire reuses one shared instance while the same root view
 * is passed. The layout callback only stages a pending height and posts a show or hide runnable,
 * so dispatch happens on a later UI loop. Removing the last client tears everything down.
 */
package uts.sdk.modules.DCloudUniForm

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.dec
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals

/**
 * 监听根视图布局计算键盘高度，并把键盘高度分发给当前焦点元素。
 */
open class UniAndroidKeyboardManager private constructor(
	private val rootView: View
) {
	companion object {
		private var sharedManager: UniAndroidKeyboardManager? = null

		// 底层键盘监听共用一份。
		fun acquire(rootView: View, client: UniAndroidKeyboardClient): UniAndroidKeyboardManager {
			// Reuses the shared manager only for this exact root view instance. Otherwise the old
			// manager is destroyed first, so its listener and posted runnables stop before the
			// replacement registers.
			val manager = sharedManager
			if (manager != null && manager.rootView === rootView) {
				manager.registerClient(client)
				return manager
			}
			manager?.destroy()

			val nextManager = UniAndroidKeyboardManager(rootView)
			sharedManager = nextManager
			nextManager.registerClient(client)
			return nextManager
		}
	}

	private val clients: UTSArray<UniAndroidKeyboardClient> = UTSArray<UniAndroidKeyboardClient>()
	private var activeClient: UniAndroidKeyboardClient? = null
	/**
	 * Holds a client that blurred while the keyboard was up. It gets one final height-0 callback
	 * when the keyboard hides.
	 */
	private var pendingBlurClient: UniAndroidKeyboardClient? = null
	private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
	private var keyboardHeight: Number = 0
	/**
	 * Starts at -1 so that the first layout pass is never treated as a repeat, even when its raw
	 * height is 0.
	 */
	private var lastRawKeyboardHeight: Number = -1
	private var lastDispatchedKeyboardHeight: Number = 0
	private var pendingKeyboardHeight: Number = 0
	private var keyboardShowRunnable: Runnable? = null
	private var keyboardHideRunnable: Runnable? = null
	private var destroyed: Boolean = false

	init {
		observeKeyboardLayout()
	}

	open fun getKeyboardHeight(): Number {
		return this.keyboardHeight
	}

	open fun isObservingRootView(rootView: View): Boolean {
		return !this.destroyed && this.rootView === rootView
	}

	/**
	 * Clearing pendingBlurClient means a client that blurred earlier does not get the delayed 0
	 * callback once another focus happens.
	 */
	open fun setFocusedClient(client: UniAndroidKeyboardClient) {
		this.registerClient(client)
		this.activeClient = client
		// 重新聚焦时要把旧的 pending 解除掉。
		this.pendingBlurClient = null
	}

	open fun notifyBlur(client: UniAndroidKeyboardClient) {
		if (this.activeClient === client) {
			// While keyboardHeight is positive, the blurred client becomes pending, so the hide
			// dispatch can still send it 0. Otherwise it is released at once.
			if (this.keyboardHeight > 0) {
				// 键盘仍在展示时先记下失焦的元素，等键盘收起后再通知它。
				this.activeClient = null
				this.pendingBlurClient = client
				return
			}
			this.activeClient = null
			this.pendingBlurClient = null
			return
		}
		if (this.pendingBlurClient === client && this.keyboardHeight <= 0) {
			this.pendingBlurClient = null
		}
	}

	/**
	 * Scans backwards so that splice does not shift indices still to be visited, and every copy is
	 * removed. An empty list then destroys the manager.
	 */
	open fun unregisterClient(client: UniAndroidKeyboardClient) {
		var index: Number = this.clients.length - 1
		while (index >= 0) {
			if (this.clients[index] === client) {
				this.clients.splice(index, 1)
			}
			index--
		}
		if (this.activeClient === client) {
			this.activeClient = null
		}
		if (this.pendingBlurClient === client) {
			this.pendingBlurClient = null
		}
		if (numberEquals(this.clients.length, 0)) {
			this.destroy()
		}
	}

	private fun registerClient(client: UniAndroidKeyboardClient) {
		var index: Number = 0
		while (index < this.clients.length) {
			if (this.clients[index] === client) {
				return
			}
			index++
		}
		this.clients.push(client)
	}

	private fun observeKeyboardLayout() {
		// Commits the pending height and dispatches it with duration 0 only if the height is
		// positive and differs from the last dispatched height.
		this.keyboardShowRunnable = object : Runnable {
			override fun run() {
				this@UniAndroidKeyboardManager.keyboardHeight = this@UniAndroidKeyboardManager.pendingKeyboardHeight
				if (this@UniAndroidKeyboardManager.keyboardHeight <= 0) {
					return
				}
				if (numberEquals(this@UniAndroidKeyboardManager.lastDispatchedKeyboardHeight, this@UniAndroidKeyboardManager.keyboardHeight)) {
					return
				}
				this@UniAndroidKeyboardManager.lastDispatchedKeyboardHeight = this@UniAndroidKeyboardManager.keyboardHeight
				this@UniAndroidKeyboardManager.dispatchKeyboardHeightChanged(this@UniAndroidKeyboardManager.keyboardHeight, 0)
			}
		}
		// Zeroes both heights, but dispatches 0 only when a positive height was dispatched before,
		// so a hide without a prior show stays silent.
		this.keyboardHideRunnable = object : Runnable {
			override fun run() {
				this@UniAndroidKeyboardManager.pendingKeyboardHeight = 0
				this@UniAndroidKeyboardManager.keyboardHeight = 0
				if (this@UniAndroidKeyboardManager.lastDispatchedKeyboardHeight <= 0) {
					return
				}
				this@UniAndroidKeyboardManager.lastDispatchedKeyboardHeight = 0
				this@UniAndroidKeyboardManager.dispatchKeyboardHeightChanged(0, 0)
			}
		}
		this.globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
			override fun onGlobalLayout() {
				val rect = Rect()
				this@UniAndroidKeyboardManager.rootView.getWindowVisibleDisplayFrame(rect)
				val rootHeight = this@UniAndroidKeyboardManager.rootView.height
				val rawKeyboardHeight = resolveAndroidRawKeyboardHeight(this@UniAndroidKeyboardManager.rootView, rect)
				// A pass with the same raw height as the previous pass exits early, so the pending
				// height and the posted runnables change only when the raw height moves.
				if (numberEquals(rawKeyboardHeight, this@UniAndroidKeyboardManager.lastRawKeyboardHeight)) {
					return
				}
				this@UniAndroidKeyboardManager.lastRawKeyboardHeight = rawKeyboardHeight
				this@UniAndroidKeyboardManager.pendingKeyboardHeight = resolveAndroidKeyboardHeightInPage(
					rawKeyboardHeight,
					rootHeight,
					this@UniAndroidKeyboardManager.resolveLogicalWindowHeight()
				)
				// The keyboard counts as shown when the raw height exceeds one fifth of the root
				// height. With rootHeight 2000 the threshold is 400, so raw 800 posts show and raw
				// 100 posts hide. A rootHeight of 0 always goes to hide.
				if (rootHeight > 0 && rawKeyboardHeight > rootHeight / 5) {
					// 先取消旧的隐藏回调，再把显示回调放到下一个 UI 循环。
					if (this@UniAndroidKeyboardManager.keyboardHideRunnable != null) {
						this@UniAndroidKeyboardManager.rootView.removeCallbacks(this@UniAndroidKeyboardManager.keyboardHideRunnable!!)
					}
					// Removing before posting keeps at most one copy queued, so a burst of layout
					// passes collapses into one run that reads the latest pending height.
					if (this@UniAndroidKeyboardManager.keyboardShowRunnable != null) {
						this@UniAndroidKeyboardManager.rootView.removeCallbacks(this@UniAndroidKeyboardManager.keyboardShowRunnable!!)
						this@UniAndroidKeyboardManager.rootView.post(this@UniAndroidKeyboardManager.keyboardShowRunnable!!)
					}
				} else {
					// 键盘收起时取消旧的显示回调，再把隐藏回调放到下一个 UI 循环。
					if (this@UniAndroidKeyboardManager.keyboardShowRunnable != null) {
						this@UniAndroidKeyboardManager.rootView.removeCallbacks(this@UniAndroidKeyboardManager.keyboardShowRunnable!!)
					}
					if (this@UniAndroidKeyboardManager.keyboardHideRunnable != null) {
						this@UniAndroidKeyboardManager.rootView.removeCallbacks(this@UniAndroidKeyboardManager.keyboardHideRunnable!!)
						this@UniAndroidKeyboardManager.rootView.post(this@UniAndroidKeyboardManager.keyboardHideRunnable!!)
					}
				}
			}
		}
		this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(this.globalLayoutListener!!)
	}

	/**
	 * The active client takes precedence. With no active client, only a height of 0 reaches the
	 * pending client, which is cleared before the call so it is notified once.
	 */
	private fun dispatchKeyboardHeightChanged(height: Number, duration: Number) {
		val nextClient = this.activeClient
		if (nextClient != null) {
			nextClient.onKeyboardHeightChangedFromManager(height, duration)
			return
		}
		if (height <= 0 && this.pendingBlurClient != null) {
			val blurClient = this.pendingBlurClient!!
			this.pendingBlurClient = null
			blurClient.onKeyboardHeightChangedFromManager(0, duration)
		}
	}

	private fun resolveLogicalWindowHeight(): Number {
		if (numberEquals(this.clients.length, 0)) {
			return 0
		}
		return this.clients[0].getKeyboardLogicalWindowHeight()
	}

	/**
	 * Resets state to its initial values and clears sharedManager only if it still points here, so
	 * destroying a replaced manager never drops the newer one.
	 */
	private fun destroy() {
		this.destroyed = true
		if (this.globalLayoutListener != null) {
			this.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this.globalLayoutListener!!)
		}
		if (this.keyboardShowRunnable != null) {
			this.rootView.removeCallbacks(this.keyboardShowRunnable!!)
		}
		if (this.keyboardHideRunnable != null) {
			this.rootView.removeCallbacks(this.keyboardHideRunnable!!)
		}
		this.clients.length = 0
		this.activeClient = null
		this.pendingBlurClient = null
		this.keyboardHeight = 0
		this.lastRawKeyboardHeight = -1
		this.lastDispatchedKeyboardHeight = 0
		this.pendingKeyboardHeight = 0
		this.globalLayoutListener = null
		this.keyboardShowRunnable = null
		this.keyboardHideRunnable = null
		if (sharedManager === this) {
			sharedManager = null
		}
	}
}
