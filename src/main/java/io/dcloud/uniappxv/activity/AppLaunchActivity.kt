package io.dcloud.uniappxv.activity

import android.os.Bundle
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast
import io.dcloud.uniappxv.AppRuntime
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.IPage
import io.dcloud.uniappxv.R
import io.dcloud.uniappxv.SafeAreaHelper
import io.dcloud.uniappxv.SplashPreDrawListener
import io.dcloud.uniappxv.UniPageImpl2
import io.dcloud.uniappxv.runtime.AppConfigFactory
import java.lang.ref.WeakReference

/**
 * The launcher: reads the app's manifest, creates its runtime and asks the engine to create the app;
 * the engine's entry page is then loaded into this activity. The splash stays until that page is ready.
 */
abstract class AppLaunchActivity : UniPageActivity() {
    /** The appid (e.g. `__UNI__XXXXXXX`) of the app to start. */
    abstract fun getAppIdStr(): String

    var shouldKeepOnScreen = true
    var shouldAutoClose = true
    var splashCloseMode = "onShow"
    var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startApp(null, null)
    }

    /** Creates the app's runtime (with [id], when it restarts) and starts it once the window insets are known. */
    fun startApp(redirectUrl: String?, id: Int?) {
        val appIdStr = getAppIdStr()
        val config = AppConfigFactory.create(this, appIdStr)
        if (config == null) {
            Toast.makeText(this, R.string.uniappx_app_load_error_tips, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        val app = if (id == null) HostEngine.createApp(appIdStr, config, redirectUrl) else HostEngine.createApp(appIdStr, config, redirectUrl, id)
        app.activityRef = WeakReference(this)
        app.launchUri = intent?.data
        appId = app.id
        shouldKeepOnScreen = true
        val decorView = window.decorView
        val observer = decorView.viewTreeObserver
        SplashPreDrawListener(this, app, observer, decorView).also {
            preDrawListener = it
            observer.addOnPreDrawListener(it)
        }
        SafeAreaHelper.awaitWindowInsets(this) {
            app.initializeApp()
            shouldKeepOnScreen = false
        }
    }

    /** The page the splash waits for: the one shown here. */
    fun resolveSplashGatePage(app: AppRuntime): IPage? = page?.takeIf { it.app === app }

    /** Takes [page] out of this activity while the activity stays for the next page. */
    fun detachPagePreservingLaunchActivity(page: UniPageImpl2) {
        if (this.page !== page) return
        (page.pageView.parent as? ViewGroup)?.removeView(page.pageView)
        page.attachActivity(null)
        this.page = null
    }

    companion object {
        @JvmField
        val featureNameBytes: ByteArray = "AppLaunchActivity".toByteArray()
    }
}
