/*
 * initEngine must run first: it sets application, a lateinit that throws if read earlier, and
 * scale, then brings up the bridge, Fresco, crash handling and modules. createApp stores each
 * runtime under a numeric id and makes it current. A restart is a handshake: requestRuntimeRestart
 * files a request and asks the app to tear down, and onRuntimeRestartTeardownComplete later takes
 * the request back, removes the app and, on success, relaunches it from the saved activity.
 */
package io.dcloud.uniappxv

import android.app.Application
import com.facebook.drawee.backends.pipeline.DraweeConfig
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.ImageTranscoderType
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.imagepipeline.decoder.ImageDecoderConfig
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.runtime.UTSAndroidImpl
import io.dcloud.uniappxv.utils.UniLog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The host of the running apps: set up once from [UniApplication], it holds the apps by id,
 * knows the current one and carries runtime restarts through the native teardown.
 */
object HostEngine {
    private const val TAG = "HostEngine"

    /**
     * JvmName gives Java callers getters named application(), scale() and so on; the getX
     * functions below return the same values under bean-style names.
     */
    @get:JvmName("application")
    lateinit var application: Application
        private set

    /**
     * This stays 1 until initEngine reads the display density, so DEFAULT_FONT_SIZE is 16 before
     * then and 48 at density 3.
     */
    @get:JvmName("scale")
    var scale: Float = 1f
        private set

    /** The default font size, 16 CSS px, in device px. */
    val DEFAULT_FONT_SIZE: Float
        get() = 16f * scale

    @get:JvmName("currentApp")
    @Volatile
    var currentApp: AppRuntime? = null
        private set

    @get:JvmName("defaultUerAgent")
    val defaultUerAgent: String by lazy { System.getProperty("http.agent") ?: "" }

    private val apps = ConcurrentHashMap<Int, AppRuntime>()
    /**
     * Ids start at 1 because incrementAndGet runs before use, so the -1 returned for a failed
     * restart request is never a real id.
     */
    private val nextAppId = AtomicInteger(0)
    private val nextRestartId = AtomicLong(0)
    private val restartRequests = ConcurrentHashMap<Long, RuntimeRestartRequest>()

    fun getApplication(): Application = application

    fun getScale(): Float = scale

    fun getCurrentApp(): AppRuntime? = currentApp

    fun getDefaultUerAgent(): String = defaultUerAgent

    fun initEngine(app: Application) {
        application = app
        scale = app.resources.displayMetrics.density
        Bridge.initBridge(scale, app.assets, app.cacheDir.path, APKConfig.DEBUG, true)
        initFresco(app)
        CrashHandler.init(app)
        UTSAndroidImpl.init()
        // Generated registration runs only when its method is found; legacy modules are registered
        // either way.
        ModuleRegister.resolveGeneratedRegisterMethod()?.let { ModuleRegister.invokeGeneratedRegisterMethod(it) }
        ModuleRegister.registerLegacyModules(app)
    }

    /**
     * The image pipeline of the image views: SVG and AVIF decoded by the runtime's decoders, animated images drawn by
     * [AnimatedDrawableFactory], SVGs by [SvgDrawableFactory]. Java decoders and heap buffers (no Fresco natives).
     */
    private fun initFresco(app: Application) {
        // If Fresco is already initialised, by an earlier call or by the host, its existing
        // configuration is kept.
        if (Fresco.hasBeenInitialized()) return
        val decoders = ImageDecoderConfig.newBuilder()
            .addDecodingCapability(ImageFormats.svgFormat, SvgFormatChecker(), SvgImageDecoder())
            .addDecodingCapability(AvifSizeReader.avifFormat, ImageFormatChecker2(), HardwareAwareImageDecoder())
            .build()
        val pipeline = ImagePipelineConfig.newBuilder(app)
            .setImageDecoderConfig(decoders)
            .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
            .also { it.experiment().setNativeCodeDisabled(true) }
            .build()
        val drawee = DraweeConfig.newBuilder()
            .addCustomDrawableFactory(AnimatedDrawableFactory())
            .addCustomDrawableFactory(SvgDrawableFactory())
            .build()
        // false keeps Fresco from loading its native libraries, in line with the native code
        // disabled above.
        Fresco.initialize(app, pipeline, drawee, false)
    }

    /** Creates the runtime of [appId]; it becomes the current app. */
    fun createApp(appId: String, config: io.dcloud.uniappxv.runtime.AppConfig, redirectUrl: String?, id: Int = nextAppId.incrementAndGet()): AppRuntime {
        KeyedStateCache.getOrCreateState(appId).timestamp = System.currentTimeMillis()
        val app = AppRuntime(appId, id, config, redirectUrl)
        apps[id] = app
        activateApp(app)
        return app
    }

    fun findAppById(id: Int): AppRuntime? = apps[id]

    fun findAppByAppId(appId: String): AppRuntime? = apps.values.firstOrNull { it.appId == appId }

    /**
     * Returns the current app if it is running, else any running app in map order, else null.
     */
    fun findTopRunningApp(): AppRuntime? = currentApp?.takeIf { it.isRunning() } ?: apps.values.firstOrNull { it.isRunning() }

    fun activateApp(app: AppRuntime) {
        currentApp = app
    }

    fun removeApp(app: AppRuntime) {
        // Removes the entry only if the id still maps to this runtime, so a newer app under that
        // id stays.
        apps.remove(app.id, app)
        if (currentApp === app) {
            currentApp = apps.values.firstOrNull()
        }
    }

    fun getDevToolsInfo(): String? = null

    /** Closes the app's pages and tears its runtime down; the app starts again once the native side reports back. */
    fun requestRuntimeRestart(appId: Int, url: String): Long {
        val app = findAppById(appId) ?: return -1
        val launchActivity = app.getActivity() ?: return -1
        val request = RuntimeRestartRequest(nextRestartId.incrementAndGet(), app, url, launchActivity, System.currentTimeMillis())
        // The request is filed before restartRuntime, so a teardown report that arrives during
        // that call still finds it.
        restartRequests[request.requestId] = request
        if (!app.restartRuntime(request.requestId)) {
            restartRequests.remove(request.requestId)
            return -1
        }
        return request.requestId
    }

    fun onRuntimeRestartNativeTeardownStarted(requestId: Long) {
        UniLog.i(TAG, "runtime restart $requestId: native teardown started")
    }

    fun onRuntimeRestartTeardownComplete(requestId: Long, success: Boolean) {
        // Unknown or already handled ids are ignored, so a repeated report does nothing; the app
        // is marked destroyed and removed whether or not the teardown succeeded.
        val request = restartRequests.remove(requestId) ?: return
        request.app.state.set(AppState.DESTROYED)
        removeApp(request.app)
        if (!success) {
            UniLog.e(TAG, "runtime restart $requestId: native teardown failed")
            return
        }
        // Relaunches on the saved activity with the requested url and the old numeric id.
        request.launchActivity.startApp(request.url, request.app.id)
    }
}
