package uts.sdk.modules.DCloudUniPullDownRefresh

import android.os.Handler
import android.os.Looper
import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.UniError
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniNativeScrollViewImpl
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// The current page's pull-down refresh: the refresher of the page's first refresher-enabled scroll view, started
// (as if pulled) and stopped on the main thread.

open class StartPullDownRefreshSuccess(@JsonNotNull open var errMsg: String = "startPullDownRefresh:ok") : UTSObject()

interface StartPullDownRefreshFail : IUniError

open class StartPullDownRefreshFailImpl(errCode: Number, errMsg: String) :
    UniError("uni-startPullDownRefresh", errCode, errMsg), StartPullDownRefreshFail

open class StartPullDownRefreshOptions(
    open var success: ((res: StartPullDownRefreshSuccess) -> Unit)? = null,
    open var fail: ((res: StartPullDownRefreshFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()

/** The page has no scroll view with its refresher enabled. */
const val NO_REFRESHER_CODE = 1

/** The top page's first scroll view whose refresher is enabled. */
private fun pageRefresher(): UniNativeScrollViewImpl? {
    val page = HostEngine.currentApp?.pageManager?.topPage() ?: return null
    return page.nativeViewManager.value.viewsById.values
        .firstOrNull { it is UniNativeScrollViewImpl && it.refresherEnabled } as UniNativeScrollViewImpl?
}

val startPullDownRefresh: (StartPullDownRefreshOptions) -> Unit = { options ->
    Handler(Looper.getMainLooper()).post {
        val refresher = pageRefresher()
        if (refresher == null) {
            val error = StartPullDownRefreshFailImpl(NO_REFRESHER_CODE, "the page has no pull-down refresh")
            options.fail?.invoke(error)
            options.complete?.invoke(error)
        } else {
            refresher.refresherTriggered(true)
            val res = StartPullDownRefreshSuccess()
            options.success?.invoke(res)
            options.complete?.invoke(res)
        }
    }
}

val stopPullDownRefresh: () -> Unit = {
    Handler(Looper.getMainLooper()).post { pageRefresher()?.refresherTriggered(false) }
}
