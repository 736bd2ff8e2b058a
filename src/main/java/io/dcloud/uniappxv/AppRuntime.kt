/*
 * Holds one running app: its config, its pages through PageManager, theme and safe-area state, and
 * the registries for app and key listeners. The lifecycle lives in `state`, which starts at
 * RUNNING. quit and restartRuntime move it to STOPPING with compareAndSet, close all pages, then
 * release Kotlin-side resources and tear down the native app through Bridge. destroy accepts
 * RUNNING or STOPPING and moves to DESTROYED, so its teardown runs at most once. App and key
 * events go both to native listeners in CEventManager and to the Kotlin-side registries.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import io.dcloud.uniappxv.activity.AppLaunchActivity
import io.dcloud.uniappxv.adapter.FrescoImageLoaderAdapter
import io.dcloud.uniappxv.adapter.ImageLoaderAdapter
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.json_bridge.core.NativeChannel
import io.dcloud.uniappxv.runtime.AppConfig
import io.dcloud.uniappxv.runtime.BitmapListener
import io.dcloud.uniappxv.runtime.UniApp
import io.dcloud.uniappxv.runtime.UniAppEvent
import io.dcloud.uniappxv.runtime.UniAppNewIntentEvent
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniKeyEvent
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniSafeAreaInsets
import io.dcloud.uniappxv.runtime.UniThemeChangeEvent
import io.dcloud.uniappxv.utils.AppThemeUtil
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UniCallbackWrapper
import io.dcloud.uts.utsMapOf
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

/**
 * App 运行时
 * 持有 appId、配置、运行状态与页面管理器
 */
class AppRuntime(val appId: String, override val id: Int, val config: AppConfig, val redirectUrl: String?) : UniApp {
    override val context: Context
        get() = HostEngine.getApplication()

    override fun getAppIdStr(): String {
        return this.appId
    }

    override fun getTopPage(): UniPage? {
        return pageManager.topPage()
    }

    override fun getAppConfig(): AppConfig {
        return this.config
    }

    override fun getAllPages(): List<UniPage> {
        return this.pageManager.pagesById.values.toList()
    }

    /**
     * Returns null when the weak reference is cleared or the activity is finishing or destroyed,
     * so callers never act on a dying activity.
     */
    fun getActivity(): AppLaunchActivity? {
        val a = activityRef?.get()
        return if (a == null || a.isFinishing || a.isDestroyed) null else a
    }

    var activityRef: WeakReference<AppLaunchActivity>? = null
    fun isRunning(): Boolean = state.get() == AppState.RUNNING
    var launchUri: Uri? = null
    override val isJSEngine: Boolean
        get() = config.isJSEngine

    /**
     * Order is native onShow listeners, then any pending new intent, then Kotlin onShow listeners.
     */
    fun notifyShow() {
        if (CEventManager.hasAppEventListener(id, "onShow")) {
            CEventManager.notifyAppEvent(this@AppRuntime, UniAppEvent("onShow"))
        }
        // The pending intent is cleared before dispatch, and even when nobody listens, so it is
        // delivered at most once across repeated shows.
        pendingNewIntent?.let {
            pendingNewIntent = null
            if (CEventManager.hasAppEventListener(id, "onNewIntent")) {
                CEventManager.notifyAppEvent(
                    this@AppRuntime,
                    UniAppNewIntentEvent("onNewIntent", it.appScheme, null)
                )
            }
        }
        if (appEventRegistry.hasListeners("onShow")) {
            appEventRegistry.dispatch(UniAppEvent("onShow"))
        }
    }

    /**
     * Unlike notifyShow, onHide is dispatched without first checking for listeners.
     */
    fun notifyHide() {
        CEventManager.notifyAppEvent(this@AppRuntime, UniAppEvent("onHide"))
        appEventRegistry.dispatch(UniAppEvent("onHide"))
    }

    override val appStartDuration: Long
        get() {
            // getOrCreateState creates the per-app entry when it is missing, so this never fails
            // on an unknown appId; the result is that entry's timestamp minus the shared counter.
            return KeyedStateCache.getOrCreateState(this.appId).timestamp - KeyedStateCache.counter
        }

    override val redirectInfo: io.dcloud.uts.Map<String, Any?>
        get() {
            return utsMapOf(
                "debug" to mapOf(
                    "url" to this.redirectUrl
                )
            )
        }

    /**
     * An empty url and a failed rewrite both report through the callback and return null. With a
     * null callback, the elvis `return null` skips loading entirely after the rewrite.
     */
    override fun loadBitmap(url: String, width: Int, height: Int, callback: BitmapListener?): ImageLoaderAdapter.RequestHandle? {
        val dest: String
        try {
            if (url.isEmpty()) {
                callback?.onFail("loadBitmap: src is empty")
                return null
            }
            // Urls go through the app's UriResolver first, so the loader only sees resolved uris.
            dest = uriRewriter.resolveUri(Uri.parse(url)).toString()
        } catch (e: Throwable) {
            callback?.onFail("loadBitmap: failed to rewrite uri: ${e.message}")
            return null
        }
        return bitmapLoader.loadBitmap(dest, width, height, callback ?: return null)
    }

    /**
     * Must run on the UI thread. Any page already registered under pageId is destroyed first, so
     * the map holds one page per id. The path "tabBar" selects the tab bar page; every other path
     * becomes a DOM page.
     */
    override fun createPage(pageId: Int, path: String, options: io.dcloud.uts.Map<String, Any?>): UniPage {
        ThreadManager.checkUIThread("createPage must be called on UI thread")
        val existing = pageManager.pagesById[pageId]
        if (existing != null) {
            pageManager.destroyPage(existing)
        }
        return (if(path == "tabBar") UniTabBarPageImpl(pageId, path, pageManager.host, options) else UniPageImpl2(pageId, path, pageManager.host, options, PageType.DOM)).also {
            pageManager.pagesById[pageId] = it
        }
    }
    override fun createDialogPage(pageId: Int, path: String, options: io.dcloud.uts.Map<String, Any?>, parentPage: UniPage?): UniPage {
        ThreadManager.checkUIThread("createDialogPage must be called on UI thread")
        val existing = pageManager.pagesById[pageId]
        if (existing != null) {
            pageManager.destroyPage(existing)
        }
        // Same replace-by-id rule as createPage; the dialog is also attached to parentPage when
        // one is given.
        val dialog = PageDialog(pageId, path, pageManager.host, options, parentPage)
        pageManager.pagesById[pageId] = dialog
        parentPage?.setDialogPage(dialog)
        return dialog
    }

    override fun findPageById(pageId: Int): UniPage? {
        return pageManager.pagesById.get(pageId)
    }

    /**
     * Stores a copy, so later changes to the caller's object do not leak in; ignored once
     * insetsFrozen is set.
     */
    @Synchronized
    fun setSafeAreaInsets(insets: UniSafeAreaInsets) {
        if (!insetsFrozen) {
            safeAreaInsets = insets.copy()
        }
    }

    @Synchronized
    fun lockTheme(uniTheme: Int) {
        if (!themeFrozen) {
            pendingTheme = uniTheme
            themeFrozen = true
        }
    }

    @Synchronized
    fun setPendingTheme(theme: Int) {
        if (!themeFrozen) {
            pendingTheme = theme
        }
    }

    /**
     * Failures to load native libraries are logged and never thrown; the result is only what
     * Bridge.createApp returns.
     */
    fun initializeApp(): Boolean {
        if (config.isJSEngine) {
            try {
                System.loadLibrary("ext_component")
            } catch (e: UnsatisfiedLinkError) {
                UniLog.e("UniApp", "Failed to load ext_component library: ${e.message}")
                e.printStackTrace()
            } catch (e: SecurityException) {
                UniLog.e("UniApp", "Security exception while loading ext_component library: ${e.message}")
            } catch (e: Exception) {
                UniLog.e("UniApp", "Unexpected error while loading ext_component library: ${e.message}")
            }
            if (!config.dynamicRender) {
                try {
                    // The library name uses the part of appId after the last "__", uppercased. For
                    // example, "x__abc" gives "unixvABC", which in debug is loaded as
                    // "<wwwDir>libunixvABC.so". Without "__", the whole appId is used.
                    val libName = "unixv" + appId.substringAfterLast("__").uppercase()
                    // loadedLibraries lives in the companion object, so a library loaded by an
                    // earlier runtime in this process is not loaded again.
                    if (!loadedLibraries.contains(libName)) {
                        if (APKConfig.DEBUG) {
                            System.load("${environment.wwwDir}lib$libName.so")
                        } else {
                            System.loadLibrary(libName)
                        }
                        loadedLibraries.add(libName)
                    }
                } catch (e: UnsatisfiedLinkError) {
                    UniLog.e("UniApp", "Failed to load native library for app $appId: ${e.message}")
                    e.printStackTrace()
                } catch (e: SecurityException) {
                    UniLog.e("UniApp", "Security exception while loading native library for app $appId: ${e.message}")
                } catch (e: Exception) {
                    UniLog.e("UniApp", "Unexpected error while loading native library for app $appId: ${e.message}")
                }
            }
        }
        // Enable the V8 inspector before the app is created when the inspector module is present.
        if (runCatching { Class.forName("io.dcloud.v8.inspector.V8InspectorManager") }.isSuccess) {
            Bridge.setV8InspectorEnabled(true)
        }
        // An appTheme of -1 means follow the OS. The bridge uses its own encoding: -1→2, 0
        // (dark)→1, anything else→0. For example, appTheme -1 with the OS in dark mode gives
        // themeMode 1.
        val theme = appTheme.takeIf { it != -1 } ?: osTheme
        val created = Bridge.createApp(
            id = id,
            appRootPath = environment.wwwDir,
            isJsEngine = config.isJSEngine,
            isStaticRenderMode = !config.dynamicRender,
            themeMode = when(theme) { -1 -> 2; 0 -> 1; else -> 0 }
        )
        if (created) {
            val name = config.name
            val wwwPath = environment.wwwDir
            // The inspector is started by reflection only when its class is on the classpath and
            // creation succeeded; start failures are only logged.
            if (runCatching { Class.forName("io.dcloud.v8.inspector.V8InspectorManager") }.isFailure) {
                return created
            }
            Bridge.setV8InspectorEnabled(true)
            runCatching {
                val managerClass = Class.forName("io.dcloud.v8.inspector.V8InspectorManager")
                managerClass.getMethod("start", Int::class.javaPrimitiveType, String::class.java, String::class.java)
                    .invoke(null, id, name, wwwPath)
            }.onFailure {
                UniLog.e("V8Inspector", "Failed to start V8 inspector", it)
            }
        }
        return created
    }

    /**
     * 4 is Android's KeyEvent.KEYCODE_BACK value.
     */
    fun handleBackButton(): Boolean = handleKeyEvent("onBackButton", 4)

    /** Hands a key event of [type] to the engine's and the app's key listeners: true when one of them handled it. */
    fun handleKeyEvent(type: String, keyCode: Int): Boolean {
        val hasUniListener = keyEventRegistry.hasListeners(type)
        val hasNativeListener = io.dcloud.uniappxv.bridge.CEventManager.hasKeyEventListener(
            this@AppRuntime.id,
            type
        )
        // Returns early when nobody listens, so no event object is created.
        if (!hasUniListener && !hasNativeListener) return false
        val event = EventListenerRegistry.createKeyEvent(type, keyCode)
        // Both sides receive the same event even when the native side already handled it; the
        // result is true if either side handled it.
        val nativeHandled = if (hasNativeListener) {
            io.dcloud.uniappxv.bridge.CEventManager.notifyKeyEvent(this@AppRuntime, event)
        } else {
            false
        }
        val uniHandled = if (hasUniListener) keyEventRegistry.dispatchKeyEvent(event) else false
        return nativeHandled || uniHandled
    }

    @JvmField @kotlin.jvm.Volatile var safeAreaInsets: UniSafeAreaInsets? = null
    @kotlin.jvm.Volatile var insetsFrozen = false
    @kotlin.jvm.Volatile var statusBarHeight: Int? = null
    var pendingNewIntent: PendingNewIntentOptions? = null
    companion object {
        // Track loaded native libraries
        val loadedLibraries = mutableSetOf<String>()

        private fun createMap(): MutableMap<String, android.graphics.Typeface?> {
            return mutableMapOf()
        }
    }
    val environment = AppPathManager(HostEngine.getApplication(), appId, config)
    /**
     * 0 means dark and 1 means light; an undefined night mode counts as light.
     */
    var osTheme: Int = with(HostEngine.getApplication().getResources().getConfiguration().uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        when(this) {
            Configuration.UI_MODE_NIGHT_YES -> 0
            Configuration.UI_MODE_NIGHT_NO -> 1
            else -> 1
        }
    }
    /**
     * A value of -1 means the app follows osTheme (see initializeApp and applyTheme).
     */
    @kotlin.jvm.Volatile var appTheme: Int = AppThemeUtil.getThemeMode(appId, config.defaultAppTheme)
    @kotlin.jvm.Volatile var pendingTheme: Int? = null
    @kotlin.jvm.Volatile var themeFrozen = false
    val state = AtomicReference(AppState.RUNNING)
    val pageManager = PageManager(this)
    val uriRewriter = UriResolver(this)
    val routeState = UniActivityManager(this)
    val bitmapLoader = FrescoImageLoaderAdapter()
    /**
     * The registries are lazy, so they are only built when first used. releaseResources touches
     * both, so they are created then if they never were.
     */
    val keyEventRegistry by lazy { EventListenerRegistry(this) }
    val appEventRegistry by lazy { EventBus(this) }

    val lazyMap = lazy { createMap() }
    var initialized = true

    // App Event Listeners
    override fun addAppEventListener(eventName: String, callback: (UniEvent) -> Unit): UniCallbackWrapper {

        ThreadManager.checkUIThread("addAppEventListener")
        return appEventRegistry.addListener(eventName, callback)
    }

    override fun removeAppEventListener(id: UniCallbackWrapper) {
        ThreadManager.checkUIThread("removeAppEventListener")

        val eventName = id.getEventType()
        // The listener is removed from the list for the wrapper's own event type; a wrapper from
        // another registry is simply not found.
        val list = appEventRegistry.listeners[eventName]
        list?.remove(id)
    }

    // Key Event Listeners
    override fun addKeyEventListener(eventType: String, callback: (UniKeyEvent) -> Unit): UniCallbackWrapper {
        ThreadManager.checkUIThread("addKeyEventListener")
        return keyEventRegistry.addListener(eventType) { callback(it as UniKeyEvent) }
    }

    override fun removeKeyEventListener(id: UniCallbackWrapper) {
        ThreadManager.checkUIThread("removeKeyEventListener")

        val eventType = id.getEventType()
        val list = keyEventRegistry.listenersByType.value[eventType]
        list?.remove(id)
    }

    fun destroy() {
        // Only the caller whose compareAndSet succeeds proceeds, so concurrent or repeated calls
        // tear down once.
        if (state.compareAndSet(AppState.STOPPING, AppState.DESTROYED) ||
            state.compareAndSet(AppState.RUNNING, AppState.DESTROYED)
        ) {
            try {
            releaseResources()
        } finally {
            // Native teardown sits in finally, so it runs even if releaseResources throws.
            Bridge.destroyApp(this.id)
        }
        }
    }
    // App Control Methods
    override fun pauseRoute() {
        pageManager.paused = true
    }
    /**
     * Unpausing drains pending navigations before pending dialogs.
     */
    override fun resumeRoute() {
        pageManager.paused = false
        pageManager.drainNavQueue()
        pageManager.drainDialogQueue()
    }

    /**
     * 退出运行时：关闭所有页面后销毁应用。
     */
    override fun quit() {
        // Only a RUNNING app can quit; a second call, or a call during restart, returns at once.
        if (!state.compareAndSet(AppState.RUNNING, AppState.STOPPING)) {
            return
        }
        // Under the shared lock, readiness is reset, currentId is bumped, the queued main-thread
        // callback is removed and the in-flight request flag is cleared.
        synchronized(SharedState.lock) {
            SharedState.ready = false
            ++SharedState.currentId
            SharedState.current?.also { SharedState.mainHandler.removeCallbacks(it);SharedState.current = null }
            PayloadEncoder.requestInFlight.set(false)
        }
        // After all pages close, the page activity is closed and destroy moves the state from
        // STOPPING to DESTROYED.
        pageManager.closeAll(false) {
            getActivity()?.closePageActivity(true)
            destroy()
        }
    }

    /**
     * Returns false unless the app was RUNNING. The state stays STOPPING here: destroy is not
     * called, and Bridge.destroyAppForRestart does the native teardown.
     */
    fun restartRuntime(teardownToken: Long): Boolean {
        if (!state.compareAndSet(AppState.RUNNING, AppState.STOPPING)) {
            return false
        }
        pageManager.closeAll(true) {
            // A cleanup exception is logged rather than propagated, and the host is told that
            // teardown started before the native call, whatever the outcome.
            try {
                releaseResources()
            } catch (exception: Exception) {
                UniLog.e("RuntimeRestart", "cleanup Kotlin runtime failed appId=$id", exception)
            } finally {
                HostEngine.onRuntimeRestartNativeTeardownStarted(teardownToken)
                Bridge.destroyAppForRestart(id, teardownToken)
            }
        }
        return true
    }

    fun applyTheme(themeType: Int) {
        // Only OS values 0 or 1 that differ from the current osTheme are acted on. For example, a
        // light-to-dark switch gives themeType 0 and "dark", and, if the app follows the OS,
        // Bridge.setAppTheme(id, 1).
        if ((themeType == 1 || themeType == 0) && osTheme != themeType) {
            val themeStr = when (themeType) { -1 -> "auto"; 0 -> "dark"; else -> "light" }
            osTheme = themeType
            val uniEvent = UniThemeChangeEvent("onThemeChange", themeStr)
            CEventManager.notifyAppEvent(this@AppRuntime, uniEvent);
            (CallbackRegistry.callbacksByName[appId] as? java.util.concurrent.ConcurrentHashMap<*, *>)?.forEach { _, value ->
                (value as (UTSJSONObject) -> Unit).invoke(UTSJSONObject(mapOf("osTheme" to themeStr)))
            }
            // The bridge and theme callbacks are only updated when the app follows the OS; within
            // this branch themeValue is always the new osTheme.
            if (this.appTheme == -1) {
                val themeValue = appTheme.takeIf { it != -1 } ?: osTheme
                Bridge.setAppTheme(id, when(themeValue) { -1 -> 2; 0 -> 1; else -> 0 })

                CallbackRegistry.notifyThemeChanged(appId, themeType)
            }
        }
    }

    /**
     * onExit is dispatched before any listener is cleared, so both native and Kotlin listeners
     * still receive it. Page objects are destroyed before the page maps are emptied, and the
     * navigation flags are reset so a later runtime starts idle.
     */
    private fun releaseResources() {
        // Clean up JS method invoke registrations for this app
        io.dcloud.uniappxv.js_invoke.JSMethodInvoke.clearApp(id)

        if (APKConfig.DEBUG) {
            runCatching {
                val managerClass = Class.forName("io.dcloud.v8.inspector.V8InspectorManager")
                runCatching {
                    managerClass.getMethod("stop", Int::class.javaPrimitiveType)
                        .invoke(null, id)
                }.onFailure {
                    UniLog.e("V8Inspector", "Failed to stop V8 inspector", it)
                }
            }
        }
        // 通知应用退出事件
        if (CEventManager.hasAppEventListener(id, "onExit")) {
            CEventManager.notifyAppEvent(this@AppRuntime, UniAppEvent("onExit"))
        }
        if (appEventRegistry.hasListeners("onExit")) {
            appEventRegistry.dispatch(UniAppEvent("onExit"))
        }
        // 清理C层事件管理器中的应用相关监听器
        io.dcloud.uniappxv.bridge.CEventManager.clearAppScopedListeners(id)
        // 清理通道层缓存的回调
        NativeChannel.cleanupCallbacksForRuntimeDestroy()

        keyEventRegistry.listenersByType.value.clear()
        appEventRegistry.listeners.clear()
        pageManager.navQueue.clear()
        pageManager.dialogQueue.clear()
        pageManager.destroyAllPages()
        pageManager.pagesById.clear()
        pageManager.activePages.clear()
        pageManager.dialogPages.clear()
        pageManager.navigating.set(false)
        pageManager.dialogBusy.set(false)
        routeState.startTimeouts.clear()
        routeState.closeTimeouts.clear()
        KeyedStateCache.clear(appId)
    }
}
