/*
 * Hosts one page per activity: at creation it looks the page up by the app and page ids in the
 * intent and, when found, makes the page's view its content. Activity events go to the UTS
 * callbacks registered in UTSAndroidImpl.doActivityCallbackMap, filtered by callback interface.
 * Back and key events are offered to the app first and reach the platform only when the app leaves
 * them. The app's route state holds start and close callbacks keyed by page id, which loadPage and
 * onDestroy run and remove.
 */
package io.dcloud.uniappxv.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniPageImpl2
import io.dcloud.uniappxv.requestHighestRefreshRate
import io.dcloud.uniappxv.runtime.UTSAndroidImpl
import io.dcloud.uniappxv.runtime.UniActivityCallback
import io.dcloud.uniappxv.runtime.UniActivityComponentCallback
import io.dcloud.uniappxv.runtime.UniActivityLifeCycleCallback
import io.dcloud.uniappxv.runtime.UniActivityParams

/**
 * The activity that hosts one page: the page's [io.dcloud.uniappxv.PageView] is its content.
 * [io.dcloud.uniappxv.UniActivityManager] starts it with the page in the intent extras [IntentConst].
 */
open class UniPageActivity : Activity() {
    /**
     * Set by loadPage; null while no page is found.
     */
    var page: UniPageImpl2? = null
    /**
     * -1 until the intent or loadPage sets it; an id with no app makes the app-level handling
     * below a no-op.
     */
    var appId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appId = intent.getIntExtra(IntentConst.APPID_INT, -1)
        val pageId = intent.getIntExtra(IntentConst.PAGE_ID, -1)
        // An app or page that no longer exists leaves the activity without content.
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) as? UniPageImpl2
        if (page != null) {
            loadPage(page, true)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        requestHighestRefreshRate()
    }

    /** Shows [page] in this activity; with [notifyStarted] the page's pending start is completed. */
    open fun loadPage(page: UniPageImpl2, notifyStarted: Boolean) {
        this.page = page
        this.appId = page.app.id
        setPageActivityOrientation(page.pageOrientation)
        // The view is taken from any previous parent first, since a view can have only one.
        val view = page.pageView
        (view.parent as? ViewGroup)?.removeView(view)
        setContentView(view)
        page.attachActivity(this)
        if (notifyStarted) {
            // Runs and drops the page's pending start callback, so one registration runs at most
            // once.
            page.app.routeState.startTimeouts.remove(page.pageId)?.invoke()
        }
    }

    fun setPageActivityOrientation(orientation: String) {
        // Any value but landscape or auto, an empty one included, locks portrait.
        requestedOrientation = when (orientation) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "auto" -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /** Closes this activity; with [keepDom] the page's views stay alive for reuse. */
    open fun closePageActivity(keepDom: Boolean) {
        val current = page
        // Detaching lets another activity's loadPage take the view; without keepDom it stays in
        // this window.
        if (current != null && keepDom) {
            (current.pageView.parent as? ViewGroup)?.removeView(current.pageView)
        }
        finish()
    }

    /** Hands an activity event to the callbacks that UTS modules registered through UTSAndroid. */
    private inline fun <reified T> dispatch(block: (T, UniActivityParams) -> Unit) {
        val params = UniActivityParams(this)
        // The keys are copied under the map's lock, so callbacks can register or unregister while
        // the loop runs.
        val callbacks = synchronized(UTSAndroidImpl.doActivityCallbackMap) { UTSAndroidImpl.doActivityCallbackMap.keys.toList() }
        // Every callback implementing T gets the same params for this activity.
        callbacks.filterIsInstance<T>().forEach { block(it, params) }
    }

    override fun onResume() {
        super.onResume()
        // Callbacks run after the platform's own onResume.
        dispatch<UniActivityLifeCycleCallback> { c, p -> c.onResume(p) }
    }

    override fun onPause() {
        super.onPause()
        dispatch<UniActivityLifeCycleCallback> { c, p -> c.onPause(p) }
    }

    override fun onStop() {
        super.onStop()
        dispatch<UniActivityLifeCycleCallback> { c, p -> c.onStop(p) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        dispatch<UniActivityCallback> { c, p -> c.onActivityResult(p, requestCode, resultCode, data) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permissions are handed over as a list.
        dispatch<UniActivityCallback> { c, p -> c.onRequestPermissionsResult(p, requestCode, permissions.toList(), grantResults) }
    }

    /** A light/dark switch of the OS (the manifest keeps `uiMode` changes in the activity) becomes the app's OS theme. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val night = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Night mode passes 0 to applyTheme, any other mode 1.
        HostEngine.findAppById(appId)?.applyTheme(if (night == Configuration.UI_MODE_NIGHT_YES) 0 else 1)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        dispatch<UniActivityComponentCallback> { c, p -> c.onTrimMemory(p, level) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // UTS callbacks see every back press, even one the app then consumes.
        dispatch<UniActivityCallback> { c, p -> c.onBackPressed(p) }
        val app = HostEngine.findAppById(appId)
        // A back press the app handles stops here; otherwise the default handling runs.
        if (app != null && app.handleBackButton()) {
            return
        }
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    /** A key reaches the app's key listeners as the back key does; a key they leave goes on to Android. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        event.startTracking() // a key held after a handled down reaches onKeyLongPress
        // When no app is found or it does not handle the key, the platform's handling runs.
        return HostEngine.findAppById(appId)?.handleKeyEvent("onKeyDown", keyCode) == true || super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        HostEngine.findAppById(appId)?.handleKeyEvent("onKeyUp", keyCode) == true || super.onKeyUp(keyCode, event)

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean =
        HostEngine.findAppById(appId)?.handleKeyEvent("onKeyLongPress", keyCode) == true || super.onKeyLongPress(keyCode, event)

    override fun onDestroy() {
        super.onDestroy()
        dispatch<UniActivityLifeCycleCallback> { c, p -> c.onDestroy(p) }
        // Without a page only the callbacks run.
        val current = page ?: return
        // Runs and removes the page's pending close callback, if one is set.
        current.app.routeState.closeTimeouts.remove(current.pageId)?.invoke()
    }
}
