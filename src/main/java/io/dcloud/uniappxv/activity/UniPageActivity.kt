package io.dcloud.uniappxv.activity

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.ViewGroup
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniPageImpl2
import io.dcloud.uniappxv.requestHighestRefreshRate

/**
 * The activity that hosts one page: the page's [io.dcloud.uniappxv.PageView] is its content.
 * [io.dcloud.uniappxv.UniActivityManager] starts it with the page in the intent extras [IntentConst].
 */
open class UniPageActivity : Activity() {
    var page: UniPageImpl2? = null
    var appId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestHighestRefreshRate()
        appId = intent.getIntExtra(IntentConst.APPID_INT, -1)
        val pageId = intent.getIntExtra(IntentConst.PAGE_ID, -1)
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) as? UniPageImpl2
        if (page != null) {
            loadPage(page, true)
        }
    }

    /** Shows [page] in this activity; with [notifyStarted] the page's pending start is completed. */
    open fun loadPage(page: UniPageImpl2, notifyStarted: Boolean) {
        this.page = page
        this.appId = page.app.id
        setPageActivityOrientation(page.pageOrientation)
        val view = page.pageView
        (view.parent as? ViewGroup)?.removeView(view)
        setContentView(view)
        page.attachActivity(this)
        if (notifyStarted) {
            page.app.routeState.startTimeouts.remove(page.pageId)?.invoke()
        }
    }

    fun setPageActivityOrientation(orientation: String) {
        requestedOrientation = when (orientation) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "auto" -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /** Closes this activity; with [keepDom] the page's views stay alive for reuse. */
    open fun closePageActivity(keepDom: Boolean) {
        val current = page
        if (current != null && keepDom) {
            (current.pageView.parent as? ViewGroup)?.removeView(current.pageView)
        }
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val app = HostEngine.findAppById(appId)
        if (app != null && app.handleBackButton()) {
            return
        }
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        val current = page ?: return
        current.app.routeState.closeTimeouts.remove(current.pageId)?.invoke()
    }
}
