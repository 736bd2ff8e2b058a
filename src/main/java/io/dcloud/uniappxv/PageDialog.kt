/*
 * A page shown as a dialog window on top of an optional parent page. show2 and hide both post
 * their work to the UI thread. The show path dismisses any earlier dialog, attaches an activity
 * (the parent's, else the top activity), builds a UniPageDialog around pageView and animates it
 * in. If no activity can be found, it only fires the show notification and callbacks. The `dialog`
 * field is the shared state: it is set by the show path, used by the window-styling overrides in
 * place of the window argument, and nulled by the hide path.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.view.Window

import androidx.core.view.WindowInsetsCompat

import io.dcloud.uniappxv.activity.UniActivityLifecycle
import io.dcloud.uniappxv.activity.UniPageActivity
import io.dcloud.uniappxv.runtime.UniDialogPage
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uts.Map

class PageDialog(id: Int, route: String, app: AppRuntime, rawProps: Map<String, Any?>, val page: UniPage?) : UniPageImpl2(id, route, app, rawProps, type = PageType.DOM), UniDialogPage {
	/**
	 * getType reports this constant, 2.
	 */
	val dialogType: Int = 2
	var dialog: UniPageDialog? = null

	init {
		parentPage = page
	}

	override fun hideBottomNavigation(visible: Boolean) {
		// visible is passed straight through for the navigation bars; setBodyVisibility does the
		// same for the status bars.
		dialog?.setSystemBarsVisible(WindowInsetsCompat.Type.navigationBars(), visible)
	}

	override fun setBodyVisibility(visible: Boolean) {
		dialog?.setSystemBarsVisible(WindowInsetsCompat.Type.statusBars(), visible)
	}

	override fun getType(): Int {
		return dialogType
	}

	fun show2(animationType: Map<String, Any?>?, duration: Int, onStart: (() -> Unit)?, onComplete: (() -> Unit)?) {
		ThreadManager.runOnUI {
			showOnUiThread(this, onStart, animationType, duration, onComplete)
		}
	}

	override fun destroy() {
		super.destroy()
		// The dialog window is dismissed after the base teardown, but the field is left as it is.
		dialog?.let {
			it.dismiss()
		}
	}

	fun hide(animationType: Map<String, Any?>?, duration: Int, onStart: (() -> Unit)?, onComplete: (() -> Unit)?) {
		page?.removeDialogPage(this)
		notifyClose()

		// With no parent page, the dialog is treated as belonging to the current activity.
		var pageIsCurrentActivity = true
		if (page != null) {
			val coreActivity = app.pageManager.topPage()
			// Computed on the calling thread before posting; it compares the top page's activity
			// with the parent page's activity.
			pageIsCurrentActivity = coreActivity?.activity == page.getAndroidActivity()
		}
		ThreadManager.runOnUI {
			hideOnUiThread(this, animationType, onStart, pageIsCurrentActivity, duration, onComplete)
		}
	}

	override fun applyBackgroundToWindow(window: Window?) {
		// The window argument is ignored in favour of the dialog's own window, which is null until
		// a dialog exists.
		super.applyBackgroundToWindow(dialog?.getWindow())
	}

	override fun applyNavigationBackground(window: Window?, backgroundColor: String?) {
		super.applyNavigationBackground(dialog?.getWindow(), backgroundColor)
	}

	override fun applyNavigationBarStyle(window: Window?, textStyle: String?, lightBarColor: Int?) {
		super.applyNavigationBarStyle(dialog?.getWindow(), textStyle, lightBarColor)
	}

	override fun applyNavigationBarTextStyle(pageProps: Map<String, Any?>, window: Window?) {
		super.applyNavigationBarTextStyle(pageProps, dialog?.getWindow())
	}

	companion object {
		private fun showOnUiThread(
			pageDialog: PageDialog,
			onStart: (() -> Unit)?,
			animationType: Map<String, Any?>?,
			duration: Int,
			onComplete: (() -> Unit)?,
		) {
			// The early return and the catch both call finishOnce, and finally calls it again. The
			// later calls are no-ops, so onComplete still runs once.
			var isFinished = false

			// onComplete runs exactly once, whichever path ends the call
			fun finishOnce() {
				if (isFinished) {
					return
				}
				isFinished = true
				onComplete?.invoke()
			}

			try {
				// Dismissing any earlier dialog keeps a repeated show from leaving two windows.
				pageDialog.dialog?.dismiss()

				// Starts from the application context and is replaced by an activity whenever one
				// is found.
				var context: Context = HostEngine.getApplication()
				var pageIsCurrentActivity = true
				val parentPage = pageDialog.page
				if (parentPage is UniPageImpl2) {
					pageDialog.attachActivity(parentPage.activity)
					pageIsCurrentActivity = pageDialog.app.pageManager.topPage()?.activity == (pageDialog.page as UniPageImpl2).activity
				}
				val dialogActivity = pageDialog.activity
				if (dialogActivity == null) {
					val topActivity = UniActivityLifecycle.getTopActivity()
					if (topActivity != null) {
						// If the top activity is not a UniPageActivity, the cast yields null.
						// context changes, but activity stays null, so the no-activity branch
						// below is taken.
						pageDialog.attachActivity(topActivity as? UniPageActivity)
						context = topActivity
					}
				} else {
					context = dialogActivity
				}
				// Without an activity no dialog is built. Callers still receive notifyShow,
				// onStart and onComplete so they are not left waiting.
				if (pageDialog.activity == null) {
					pageDialog.notifyShow()
					onStart?.invoke()
					finishOnce()
					return
				}

				val dialog = UniPageDialog(context, pageDialog)
				pageDialog.dialog = dialog
				dialog.setContentView(pageDialog.pageView)
				// Both cancel and the back callback go to the app's back handling instead of
				// closing the dialog directly.
				dialog.setOnCancelListener {
					pageDialog.app.handleBackButton()
				}
				dialog.backPressedCallback = {
					pageDialog.app.handleBackButton()
				}
				if (pageDialog.pageView.hideStatusBar) {
					dialog.setSystemBarsVisible(WindowInsetsCompat.Type.statusBars(), true)
				}
				if (pageDialog.hideBottomNavigationIndicator) {
					dialog.setSystemBarsVisible(WindowInsetsCompat.Type.navigationBars(), true)
				}
				// Passing null is enough because the override substitutes the dialog window, which
				// is set at this point.
				pageDialog.applyNavigationBarTextStyle(pageDialog.pageProps, null)
				dialog.showWithAnimation(animationType, onStart, pageIsCurrentActivity, pageDialog, duration)
				pageDialog.bodyMode = AnimationTypes.resolve(animationType?.get("animationType"))
				pageDialog.notifyShow()
			} catch (e: Exception) {
				// The exception is printed, and the show notification and both callbacks still
				// fire.
				e.printStackTrace()
				pageDialog.notifyShow()
				onStart?.invoke()
				finishOnce()
				return
			} finally {
				finishOnce()
			}
		}

		private fun hideOnUiThread(
			pageDialog: PageDialog,
			animationType: Map<String, Any?>?,
			onStart: (() -> Unit)?,
			pageIsCurrentActivity: Boolean,
			duration: Int,
			onComplete: (() -> Unit)?,
		) {
			try {
				// The animated dismiss runs only for a showing dialog; otherwise only onStart
				// runs.
				if (pageDialog.dialog?.isShowing() == true) {
					pageDialog.dialog?.dismissWithAnimation(animationType, pageDialog, onStart, pageIsCurrentActivity, duration)
				} else {
					onStart?.invoke()
				}
			} catch (e: Exception) {
				e.printStackTrace()
				onStart?.invoke()
			} finally {
				// The finally block always drops the dialog and runs onComplete, even when
				// dismissing throws.
				pageDialog.dialog = null
				onComplete?.invoke()
			}
		}
	}
}
