/*
 * Dialog window hosting a PageView for a PageDialog page. setContentView only stores the view;
 * onCreate installs it into a full-screen, transparent, undimmed window and starts listening for
 * insets. showWithAnimation shows the dialog, then waits for the page's onReady event to run the
 * entry animation. dismissWithAnimation removes that listener and runs the exit animation before
 * dismissing. dismiss clears the callbacks, the event listener and the insets listener.
 */
package io.dcloud.uniappxv

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import io.dcloud.uniappxv.SafeAreaHelper.clearInsetsListener
import io.dcloud.uniappxv.SafeAreaHelper.observeWindowInsets
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.utils.DeviceInfo
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.Map
import io.dcloud.uts.UniCallbackWrapper

class UniPageDialog(
    context: Context,
    val pageConfig: PageDialog,
) : Dialog(context) {
    var pageView: PageView? = null
    var eventListener: UniCallbackWrapper? = null
    var backPressedCallback: (() -> Boolean)? = null

    /**
     * Only stores the view, and anything that is not a PageView becomes null. The window content
     * is set in onCreate, so this must be called before show.
     */
    override fun setContentView(view: View) {
        this.pageView = view as? PageView
    }

    fun setSystemBarsVisible(bar: Int, hide: Boolean) {
        val target = pageConfig.activity
        // Bars are left alone in multi-window mode; hidden bars can be revealed briefly by a
        // swipe.
        if (target == null || !DeviceInfo.isInMultiWindowMode(target)) {
            window?.let { window ->
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                if (hide) {
                    controller.hide(bar)
                    controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                } else {
                    controller.show(bar)
                }
            }
        }
    }

    fun dismissWithAnimation(
        animation: Map<String, Any?>?,
        target: PageDialog,
        callback: (() -> Unit)?,
        finish: Boolean,
        animationType: Int,
    ) {
        // Removing the listener first stops a pending onReady from starting the entry animation
        // after dismissal.
        eventListener?.let {
            target.removeEventListener(it)
            this.eventListener = null
        }

        // 17 表示不执行动画
        if (animation == null || animationType == 17 || !finish) {
            callback?.invoke()
            dismiss()
            return
        }

        val currentView = pageView
        if (currentView == null) {
            callback?.invoke()
            dismiss()
            return
        }

        try {
            // 18 表示使用页面默认的动画类型
            val animationType = if (animationType == 18) {
                target.bodyMode
            } else {
                animationType
            }
            // The duration comes from animationDuration in the map, falling back to
            // target.animationDuration. The dialog is dismissed only when the animation ends.
            PageAnimator.animate(
                2,
                currentView,
                animationType,
                if (animation.containsKey("animationDuration")) ValueHelper.getLong(
                    animation["animationDuration"],
                    target.animationDuration.toLong()
                ) else target.animationDuration.toLong(),
                object : AnimateCallback {
                    override fun onStart(state: AnimateType?) {
                    }

                    override fun onAnimating(state: AnimateType?, progress: Float, targetProgress: Float) {
                    }

                    override fun onEnd(state: AnimateType?, target: View?) {
                        callback?.invoke()
                        this@UniPageDialog.dismiss()
                    }
                }
            )
        } catch (e: Exception) {
            // Any failure falls back to invoking the callback and dismissing at once.
            e.printStackTrace()
            callback?.invoke()
            dismiss()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.let {
            observeWindowInsets(it, pageConfig) { inset ->
                // 仅当本页面位于栈顶时响应
                val pageManager = HostEngine.currentApp?.pageManager
                // Insets are handled only when this page is the top page, or else the last entry
                // of pagesById.
                if (pageManager?.topPage() != pageConfig) {
                    val lastPage = pageManager?.pagesById?.values?.toList()?.lastOrNull() as UniPage?
                    if (lastPage != pageConfig) {
                        return@observeWindowInsets
                    }
                }
                // The current inset is always dispatched; when it differs from the recorded one,
                // it is stored and pendingInset is dispatched too.
                pageConfig.dispatchInsets(pageConfig.activity, inset)
                if (inset == pageConfig.lastInset) {
                    return@observeWindowInsets
                }
                pageConfig.lastInset = inset
                pageConfig.dispatchInsets(pageConfig.activity, pageConfig.pendingInset)
            }
            // pageView was stored by setContentView and is installed only here.
            it.setContentView(pageView)
            it.setBackgroundDrawableResource(android.R.color.transparent)
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            it.setDimAmount(0f)
            it.setWindowAnimations(0)// 动画自己实现
            it.setTransparentStatusBar() // 状态栏要透明
            // The window does not resize or pan for the soft keyboard.
            it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }
    }

    override fun onBackPressed() {
        val callback = backPressedCallback
        // A callback returning true consumes the back press.
        if (callback != null && callback.invoke()) {
            return
        }

        super.onBackPressed()
    }

    fun showWithAnimation(
        animation: Map<String, Any?>?,
        callback: (() -> Unit)?,
        isPageAnimation: Boolean,
        target: PageDialog,
        animationType: Int,
    ) {
        try {
            show()
        } catch (e: Exception) {
            // Even when show fails, the callback runs so the caller is not left waiting.
            e.printStackTrace()
            callback?.invoke()
            return
        }
        if (animation == null || animationType == 17 || !isPageAnimation) {
            callback?.invoke()
            return
        }

        val targetView = pageView
        if (targetView == null) {
            callback?.invoke()
            return
        }

        // The view stays invisible until onReady fires; if the animation throws, it is made
        // visible directly.
        targetView.visibility = View.INVISIBLE
        eventListener = (target.eventRegistry.value as EventRegistry).addEventListener("onReady") { _ ->
            try {
                val duration = if (animation.containsKey("animationDuration")) ValueHelper.getLong(
                    animation["animationDuration"],
                    250L
                ) else 250L
                // The default is 250; the value is clamped into Int range and stored, and
                // dismissWithAnimation later uses it as its default. Example: 5_000_000_000
                // becomes Int.MAX_VALUE.
                target.animationDuration = duration.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                PageAnimator.animate(
                    1,
                    targetView,
                    animationType,
                    duration,
                    object : AnimateCallback {
                        override fun onStart(state: AnimateType?) {
                        }

                        override fun onAnimating(state: AnimateType?, progress: Float, targetProgress: Float) {
                        }

                        override fun onEnd(state: AnimateType?, target: View?) {
                            callback?.invoke()
                        }
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
                targetView.visibility = View.VISIBLE
                callback?.invoke()
            }
        }
    }

    override fun dismiss() {
        // Clearing pageView sends a later dismissWithAnimation down its immediate path; clearing
        // the listeners stops late callbacks reaching this dialog.
        backPressedCallback = null
        setOnCancelListener(null)
        pageView = null
        eventListener?.let {
            pageConfig.removeEventListener(it)
            eventListener = null
        }
        clearInsetsListener(window?.decorView)
        super.dismiss()
    }
}
