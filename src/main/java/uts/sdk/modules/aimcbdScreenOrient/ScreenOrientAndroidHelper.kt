package uts.sdk.modules.aimcbdScreenOrient

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout

import io.dcloud.uts.numberEquals

import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.JvmStatic

/**
 * 屏幕方向 + 系统栏（状态栏 / 底部导航）原生辅助。
 * 从原生侧直接施加全屏 / 方向：
 *   1. 全屏：Window flags 立即生效
 *   2. 方向：requestedOrientation 立即切换，不等页面 onLoad
 */
object ScreenOrientAndroidHelper {
    /**
     * Main-looper handler used for every deferred or cross-thread UI step; the exit-flow, hold and
     * pin-preview runnables are posted here and kept in fields so they can later be removed by
     * reference.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /** 硬 trim 后置位：下次 onResume 触发白屏唤醒 */
    @Volatile
    internal var uiTrimmedHard = false
    /** 最近一次 onStop 的 elapsedRealtime；用于后台/锁屏/返回 App 后白屏判定 */
    @Volatile
    internal var lastStoppedAt: Long = 0L
    /** 冷启启动窗已撤（releaseLaunchSplash 已触发） */
    @Volatile
    internal var launchSplashReleased = false
    /**
     * 关闭文档模态时的全屏底色承接层，横屏→竖屏期间盖住页面内容（见 beginExitDocLandscape）。
     */
    private var exitOverlay: View? = null
    /**
     * 当前是否想要全屏。
     */
    @Volatile
    internal var wantFullscreen = false
    /**
     * Listener currently set on the decor by installFullscreenKeeper, typed Any because it is an
     * OnApplyWindowInsetsListener on API 30+ and an OnSystemUiVisibilityChangeListener below;
     * uninstallFullscreenKeeper clears it.
     */
    private var fullscreenUiListener: Any? = null
    /**
     * Weak so the keeper does not keep a dead activity's decor alive; installFullscreenKeeper
     * compares it by identity to skip reinstalling on the same decor.
     */
    private var fullscreenDecorRef: WeakReference<View>? = null
    /**
     * True between a completed installFullscreenKeeper and the next uninstallFullscreenKeeper.
     */
    @Volatile
    private var fullscreenKeeperInstalled = false
    /**
     * One preferences file holds both the orientation mode and the fullscreen wish; both are
     * written with apply(), so the disk write is asynchronous.
     */
    private const val PREF_NAME = "aimcbd_screen_orient"
    private const val PREF_KEY_FULLSCREEN = "want_fullscreen"
    /**
     * Stores the trimmed mode string as passed in, not the resolved ActivityInfo constant, so
     * resolveRequestedOrient runs again on every replay.
     */
    private const val PREF_KEY_MODE = "lock_mode"
    /** 后台 ≥20s 才刷新整页 */
    private const val BLANK_RESUME_MS = 20_000L

    /** 横持判定阈值：|ax|/|ay| 中位数与 |ax| 中位数 */
    private const val HELD_LAND_RATIO = 1.7f
    /**
     * Used with HELD_LAND_RATIO: a high |ax|/|ay| ratio alone can come from a phone lying nearly
     * flat with both axes small, so the median |ax| must also reach 5.0 m/s².
     */
    private const val HELD_LAND_MIN_AX = 5.0f

    /**
     * In-memory copy of the stored mode; empty means not loaded yet or never set, so
     * readPersistedOrientMode goes back to SharedPreferences while it is empty.
     */
    @Volatile
    private var persistedOrientMode = ""

    /**
     * Activity whose camera listeners the pin-preview ticks freeze; held weakly so a finished
     * activity can be collected while pinning stays on.
     */
    private var pinPreviewActivityRef: WeakReference<Activity>? = null

    /**
     * Application context captured by the first lifecycle guard or launch-intent rewrite;
     * rewriteLaunchIntent prefers it because its own Context argument may be null.
     */
    @Volatile
    private var launchAppContext: Context? = null

    /** 避免每次跳转都走 PackageManager 查类名 */
    private val launchClassIsLandscape = ConcurrentHashMap<String, Boolean>()

    /**
     * False once the activity is finishing or destroyed; an exception from either getter also
     * counts as not alive, so callers can bail out without their own try.
     */
    private fun activityAlive(a: Activity): Boolean {
        return try {
            if (a.isFinishing) return false
            !a.isDestroyed
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Blank modes are ignored, so an empty string never overwrites a stored mode; the memory copy
     * is set before the asynchronous preference write, so reads in this process see the new mode
     * at once.
     */
    private fun persistOrientMode(a: Context, mode: String) {
        try {
            val m = mode.trim()
            if (m.isEmpty()) return
            persistedOrientMode = m
            val app = a.applicationContext
            app.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE).edit()
                .putString(PREF_KEY_MODE, m)
                .apply()
        } catch (e: Throwable) {}
    }

    /**
     * Returns the memory copy when set; otherwise loads the stored value, keeps it (even when
     * empty) and returns it. Any failure yields an empty string, which callers treat as no stored
     * intent.
     */
    private fun readPersistedOrientMode(a: Context): String {
        try {
            if (persistedOrientMode.isNotEmpty()) return persistedOrientMode
            val stored = a.applicationContext.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE)
                .getString(PREF_KEY_MODE, "") ?: ""
            persistedOrientMode = stored
            return stored
        } catch (e: Throwable) {
            return ""
        }
    }

    /** 重放最近一次持久化的方向意图（跳过 OCR 扫描页） */
    internal fun applyPersistedOrient(a: Activity) {
        // Skips dead activities, OCR scan activities and the no-stored-mode case; otherwise
        // re-requests the stored mode, e.g. a stored "landscape" becomes
        // SCREEN_ORIENTATION_LANDSCAPE through resolveRequestedOrient.
        try {
            if (!activityAlive(a)) return
            if (shouldSkipBottomChrome(a)) return
            val mode = readPersistedOrientMode(a)
            if (mode.isEmpty()) return
            applyRequestedOrient(a, resolveRequestedOrient(mode))
        } catch (e: Throwable) {}
    }

    /** 持久化方向含 landscape 时，把页面 Activity 换成同包的横屏页面类 */
    @JvmStatic
    fun rewriteLaunchIntent(who: Context?, intent: Intent?) {
        // The intent is edited in place, so a caller that starts it after this call launches the
        // rewritten component; every failure leaves it as it was.
        if (intent == null) return
        try {
            val comp = intent.component ?: return
            val fromCls = comp.className ?: return
            // Only targets whose class name ends in .UniPageActivity are redirected; any other
            // target, including a landscape page class, passes through unchanged.
            if (!fromCls.endsWith(".UniPageActivity")) return
            // Captures the app context on the first call that supplies one, so later calls with
            // who == null can still read preferences.
            if (who != null && launchAppContext == null) {
                launchAppContext = who.applicationContext
            }
            val ctx = launchAppContext ?: who?.applicationContext ?: return
            // Intents aimed at another package are never rewritten.
            if (comp.packageName != ctx.packageName) return
            val persisted = readPersistedOrientMode(ctx)
            // Any stored mode containing "landscape" qualifies: landscape, landscape-primary,
            // landscape-secondary, reverse-landscape and sensor-landscape all match, while sensor,
            // auto or portrait modes do not.
            if (persisted.indexOf("landscape") < 0) return
            // When no candidate class is declared, the intent keeps its original component.
            val toCls = firstLandscapePageClass(ctx, comp.packageName, fromCls) ?: return
            intent.component = ComponentName(comp.packageName, toCls)
        } catch (e: Throwable) {}
    }

    /**
     * Builds candidates in priority order: the sibling class next to the caller's page class, then
     * two fixed framework class names. For example a.b.UniPageActivity yields
     * a.b.UniLandscapePageActivity first. The first candidate the manifest declares wins, and the
     * origin class itself is skipped.
     */
    private fun firstLandscapePageClass(
        ctx: Context, pkg: String, fromCls: String,
    ): String? {
        val candidates = ArrayList<String>(4)
        if (fromCls.endsWith(".UniPageActivity")) {
            val base = fromCls.removeSuffix(".UniPageActivity")
            candidates.add(base + ".UniLandscapePageActivity")
        }
        candidates.add("io.dcloud.uniapp.appframe.activity.UniLandscapePageActivity")
        candidates.add("io.dcloud.uniappxv.activity.UniLandscapePageActivity")
        for (cls in candidates) {
            if (cls == fromCls) continue
            if (launchClassExists(ctx, pkg, cls)) return cls
        }
        return null
    }

    /**
     * Checks manifest declaration through getActivityInfo and memoizes the answer under "pkg/cls".
     * Only a NameNotFoundException caches false; other errors return false without caching, so a
     * later call asks the PackageManager again.
     */
    private fun launchClassExists(ctx: Context, pkg: String, cls: String): Boolean {
        val key = "$pkg/$cls"
        launchClassIsLandscape[key]?.let { return it }
        return try {
            ctx.packageManager.getActivityInfo(ComponentName(pkg, cls), 0)
            launchClassIsLandscape[key] = true
            true
        } catch (e: PackageManager.NameNotFoundException) {
            launchClassIsLandscape[key] = false
            false
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * 锁定/切换设备方向。mode：portrait / portrait-primary / portrait-secondary /
     * landscape / landscape-primary / landscape-secondary /
     * sensor-landscape / sensor / auto / user
     * @return 是否已处理
     */
    @JvmStatic
    fun lockOrientation(activity: Activity, mode: String): Boolean {
        // Stores the mode before applying it, so a later activity replays it through
        // applyPersistedOrient or rewriteLaunchIntent even if this activity dies first. Returns
        // true once the request is applied or queued; off the main thread the orientation change
        // happens later on the main thread.
        return try {
            if (!activityAlive(activity)) return false
            // Guard setup failures are swallowed so they cannot block the orientation request.
            runCatching { ensureLifecycleGuard(activity) }
            persistOrientMode(activity, mode)
            val orient = resolveRequestedOrient(mode)
            if (Looper.myLooper() == Looper.getMainLooper()) {
                applyRequestedOrient(activity, orient)
            } else {
                mainHandler.post { applyRequestedOrient(activity, orient) }
            }
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Matching ignores case and surrounding spaces; unknown or empty modes fall back to portrait.
     * For example " Landscape-Secondary " maps to reverse landscape, and "user" maps to full
     * sensor.
     */
    private fun resolveRequestedOrient(mode: String): Int {
        return when (mode.trim().lowercase()) {
            "portrait", "portrait-primary" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "portrait-secondary", "reverse-portrait" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            "landscape", "landscape-primary" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "landscape-secondary", "reverse-landscape" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            "sensor-landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "sensor-portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            "sensor", "auto", "full-user", "full-sensor", "default", "user" ->
                ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * When the request already equals orient, the live configuration decides: a target already
     * reached, or one that fixes neither landscape nor portrait, returns early without touching
     * the window.
     */
    private fun applyRequestedOrient(a: Activity, orient: Int) {
        try {
            if (!activityAlive(a)) return
            try {
                val cur = a.requestedOrientation
                if (cur == orient) {
                    val conf = a.resources?.configuration?.orientation ?: 0
                    // The raw values 6 and 7 are grouped with the landscape and portrait constants
                    // respectively.
                    val wantLand = orient == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        || orient == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        || orient == 6
                        || orient == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                    val wantPort = orient == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        || orient == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        || orient == 7
                        || orient == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                    // Example: request and target both PORTRAIT while the configuration is still
                    // LANDSCAPE gives matched false, so the code falls through; the rotation
                    // animation is then updated, but the final check finds requestedOrientation
                    // already equal and does not set it again.
                    val matched = (wantLand && conf == Configuration.ORIENTATION_LANDSCAPE) ||
                        (wantPort && conf == Configuration.ORIENTATION_PORTRAIT)
                    // 已是目标方向，或目标不限定横竖：无需重设
                    if (matched || (!wantLand && !wantPort)) {
                        return
                    }
                }
            } catch (e: Throwable) {}
            // Jump-cut rotation animation is set on the window before the orientation request, so
            // the coming rotation uses it.
            try {
                val w = a.window
                if (w != null) {
                    val attrs = w.attributes
                    if (attrs != null) {
                        attrs.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT
                        w.attributes = attrs
                    }
                }
            } catch (e: Throwable) {}
            // Writes only when different, so an unchanged request is not re-issued.
            if (a.requestedOrientation != orient) {
                a.requestedOrientation = orient
            }
        } catch (e: Throwable) {}
    }

    /**
     * 立即设置/取消全屏（隐藏/显示状态栏 + 底部导航）。
     * @return 是否已切换为目标状态
     */
    @JvmStatic
    fun setFullscreen(activity: Activity, fullscreen: Boolean): Boolean {
        // Off the main thread it reruns itself on the main thread and waits; runOnMainSync gives
        // up after 800 ms, in which case this returns false even if the change lands later.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            var done = false
            runOnMainSync { done = setFullscreen(activity, fullscreen) }
            return done
        }
        return try {
            if (!activityAlive(activity)) return false
            val win = activity.window ?: return false
            try {
                // Sets the decor background to the same colour as the exit overlay on every call,
                // in either direction.
                win.decorView.setBackgroundColor(Color.parseColor("#F7F8FA"))
            } catch (e: Throwable) {}
            if (fullscreen) {
                // wantFullscreen gates the full re-apply; when it is already set only
                // enforceFullscreenFlags runs, which re-hides the bars only if they are showing.
                if (wantFullscreen) {
                    // 已处于目标态：不重放全部 flags，只补一次守护
                    enforceFullscreenFlags(win)
                    return true
                }
                wantFullscreen = true
                persistFullscreenWant(activity, true)
                // Clearing chromeSettled lets prepareChromeBeforeFirstFrame redo the immersive
                // bars, padding and tab collapse once fullscreen ends.
                chromeSettled = false
                applyFullscreenToWindow(win, true)
                installFullscreenKeeper(activity)
            } else {
                // Leaving fullscreen runs when fullscreen was wanted, chrome was never settled, or
                // the window still looks fullscreen; a normal window with settled chrome is left
                // untouched.
                if (wantFullscreen || !chromeSettled || windowLooksFullscreen(win)) {
                    wantFullscreen = false
                    persistFullscreenWant(activity, false)
                    uninstallFullscreenKeeper()
                    applyFullscreenToWindow(win, false)
                    // prepareChromeBeforeFirstFrame only reapplies here when chromeSettled is
                    // false, as it is after setFullscreen(true).
                    ensureImmersiveStatusBar(activity)
                }
            }
            true
        } catch (e: Throwable) {
            false
        }
    }

    /** 持久化「当前想要全屏」，供冷启时重放 */
    private fun persistFullscreenWant(ctx: Context, want: Boolean) {
        // Written each time the fullscreen wish flips; applyPersistedFullscreen reads it back on a
        // later activity or cold start.
        try {
            ctx.applicationContext.getSharedPreferences(
                PREF_NAME, Activity.MODE_PRIVATE,
            ).edit().putBoolean(PREF_KEY_FULLSCREEN, want).apply()
        } catch (e: Throwable) {}
    }

    /**
     * Defaults to false when nothing is stored or the preferences cannot be read.
     */
    internal fun readPersistedFullscreenWant(ctx: Context): Boolean {
        return try {
            ctx.applicationContext.getSharedPreferences(
                PREF_NAME, Activity.MODE_PRIVATE,
            ).getBoolean(PREF_KEY_FULLSCREEN, false)
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * 若上次处于全屏意图，立即重放全屏 flags 并挂守护。
     */
    internal fun applyPersistedFullscreen(a: Activity) {
        // Sets wantFullscreen without writing preferences again, since the stored value already
        // says true; chromeSettled is left as it is.
        try {
            if (!activityAlive(a)) return
            if (!readPersistedFullscreenWant(a)) return
            wantFullscreen = true
            val win = a.window ?: return
            applyFullscreenToWindow(win, true)
            installFullscreenKeeper(a)
        } catch (e: Throwable) {}
    }

    /**
     * On API 30+ hidden status-bar insets count as fullscreen; otherwise, or with no insets yet,
     * FLAG_FULLSCREEN decides. Errors read as not fullscreen.
     */
    private fun windowLooksFullscreen(win: Window): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= 30) {
                val ins = win.decorView.rootWindowInsets
                if (ins != null && !ins.isVisible(WindowInsets.Type.statusBars())) {
                    return true
                }
            }
            (win.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Top-up used while fullscreen is wanted: the insets controller is called only when the status
     * bar is visible or insets are unknown, and systemUiVisibility is rewritten only when
     * SYSTEM_UI_FLAG_FULLSCREEN is missing, so repeated calls from inset callbacks change nothing
     * once the bars are hidden.
     */
    internal fun enforceFullscreenFlags(win: Window) {
        try {
            win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            if (Build.VERSION.SDK_INT >= 30) {
                try {
                    win.setDecorFitsSystemWindows(false)
                } catch (e: Throwable) {}
                val ctrl = win.insetsController
                if (ctrl != null) {
                    val visible = win.decorView.rootWindowInsets
                    if (visible == null || visible.isVisible(WindowInsets.Type.statusBars())) {
                        ctrl.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                        ctrl.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
                }
            }
            // The legacy visibility flags are applied on every API level, including 30+, alongside
            // the controller path.
            val vis = win.decorView.systemUiVisibility
            val want = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            if ((vis and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                win.decorView.systemUiVisibility = want
            }
        } catch (e: Throwable) {}
    }

    /**
     * Unconditional switch, unlike enforceFullscreenFlags. Below API 30 it hides bars through
     * systemUiVisibility with immersive sticky; on 30+ it stops decor fitting and hides both bars
     * through the controller, with a swipe showing them briefly. Leaving fullscreen on 30+
     * restores decor fitting and shows the bars with dark icons; below 30 it only clears
     * FLAG_FULLSCREEN and leaves systemUiVisibility for ensureImmersiveStatusBar.
     */
    private fun applyFullscreenToWindow(win: Window, fullscreen: Boolean) {
        if (fullscreen) {
            win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            if (Build.VERSION.SDK_INT < 30) {
                win.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } else {
                try {
                    win.setDecorFitsSystemWindows(false)
                } catch (e: Throwable) {}
                try {
                    val ctrl = win.insetsController
                    if (ctrl != null) {
                        ctrl.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                        ctrl.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
                } catch (e: Throwable) {}
            }
        } else {
            win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            if (Build.VERSION.SDK_INT >= 30) {
                try {
                    win.setDecorFitsSystemWindows(true)
                } catch (e: Throwable) {}
                try {
                    val ctrl = win.insetsController
                    if (ctrl != null) {
                        ctrl.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                        // Mask and value both carry the light flags, so both bars get dark icons.
                        ctrl.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        )
                    }
                } catch (e: Throwable) {}
            }
        }
    }

    /** 全屏期间挂 DecorView 系统栏可见回调：系统栏重新出现时补 flags */
    internal fun installFullscreenKeeper(activity: Activity) {
        // Reinstalling on the same decor is a no-op; for a new decor the previous listener is
        // removed first, so at most one decor carries a keeper at a time.
        try {
            val decor = activity.window?.decorView ?: return
            if (fullscreenKeeperInstalled && fullscreenDecorRef?.get() === decor) return
            uninstallFullscreenKeeper()
            fullscreenDecorRef = WeakReference(decor)
            if (Build.VERSION.SDK_INT >= 30) {
                // The listener returns the insets unchanged and reads wantFullscreen when called,
                // so after setFullscreen(false) it stops reacting even before it is removed.
                // Setting it replaces any other OnApplyWindowInsetsListener on the decor.
                val l = View.OnApplyWindowInsetsListener { _, insets ->
                    if (wantFullscreen &&
                        (insets.isVisible(WindowInsets.Type.statusBars()) ||
                            insets.isVisible(WindowInsets.Type.navigationBars()))
                    ) {
                        try {
                            activity.window?.let { enforceFullscreenFlags(it) }
                        } catch (e: Throwable) {}
                    }
                    insets
                }
                fullscreenUiListener = l
                decor.setOnApplyWindowInsetsListener(l)
            } else {
                // Pre-30 path: reacts when the system reports SYSTEM_UI_FLAG_FULLSCREEN cleared,
                // such as after a swipe revealed the bars.
                val l = View.OnSystemUiVisibilityChangeListener { vis ->
                    if (wantFullscreen && (vis and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        try {
                            activity.window?.let { enforceFullscreenFlags(it) }
                        } catch (e: Throwable) {}
                    }
                }
                fullscreenUiListener = l
                decor.setOnSystemUiVisibilityChangeListener(l)
            }
            fullscreenKeeperInstalled = true
        } catch (e: Throwable) {}
    }

    /**
     * Removes the listener only if the decor is still reachable; the bookkeeping fields are reset
     * in every case.
     */
    private fun uninstallFullscreenKeeper() {
        try {
            val decor = fullscreenDecorRef?.get()
            if (decor != null) {
                if (Build.VERSION.SDK_INT >= 30) {
                    decor.setOnApplyWindowInsetsListener(null)
                } else {
                    decor.setOnSystemUiVisibilityChangeListener(null)
                }
            }
        } catch (e: Throwable) {}
        fullscreenUiListener = null
        fullscreenDecorRef = null
        fullscreenKeeperInstalled = false
    }

    /**
     * 挂生命周期守护，并在首帧前预置系统栏与底部 Tab 折叠。
     * @return 是否已处理（false=Activity 已结束或出错）
     */
    @JvmStatic
    fun installBottomChromeGuard(activity: Activity): Boolean {
        // Same body as ensureImmersiveStatusBar: register the guards, then prepare chrome; an
        // off-main call blocks up to 800 ms and returns false if the main thread did not finish in
        // time.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            var done = false
            runOnMainSync { done = installBottomChromeGuard(activity) }
            return done
        }
        return try {
            if (!activityAlive(activity)) return false
            ensureLifecycleGuard(activity)
            prepareChromeBeforeFirstFrame(activity)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * 剥除残留的启动窗浮层；首次调用时额外打补丁，并在下一帧与 480ms 后各补剥一次。
     */
    internal fun releaseLaunchSplash(activity: Activity) {
        // Each call strips once; only the first call in the process flips launchSplashReleased,
        // runs OrientLaunchHook.patch and schedules the two retries, which catch splash views
        // added after this frame.
        if (!activityAlive(activity)) return
        val firstRelease = !launchSplashReleased
        // 每次都剥
        stripStuckSplashViews(activity)
        if (!firstRelease) return
        launchSplashReleased = true
        runCatching { OrientLaunchHook.patch(activity) }
        // 下一帧与 480ms 后各补剥一次
        mainHandler.post {
            if (!activityAlive(activity)) return@post
            stripStuckSplashViews(activity)
        }
        mainHandler.postDelayed({
            if (!activityAlive(activity)) return@postDelayed
            stripStuckSplashViews(activity)
        }, 480L)
    }

    /** 扫 decor 子树剔除 splash/StartingWindow 浮层；最多向下 2 层 */
    private fun stripStuckSplashViews(activity: Activity) {
        try {
            // A decor that is not a ViewGroup has nothing to strip.
            val root = activity.window?.decorView as? ViewGroup ?: return
            stripStuckSplashViews(root, 0)
        } catch (e: Throwable) {}
    }

    /**
     * Walks children from last to first so removeViewAt(i) does not shift indices still to be
     * visited. android.R.id.content is never removed or searched; depth 0 is the decor, so views
     * up to three levels below it are examined.
     */
    private fun stripStuckSplashViews(root: ViewGroup, depth: Int) {
        if (depth > 2) return
        val n = root.childCount
        for (i in n - 1 downTo 0) {
            val c = root.getChildAt(i)
            if (c.id == android.R.id.content) continue
            val cn = c.javaClass.name
            if (isStuckSplashName(cn)) {
                // Made non-interactive and GONE before removal, so it stops taking touches even if
                // removeViewAt throws.
                c.isClickable = false
                c.isFocusable = false
                c.visibility = View.GONE
                root.removeViewAt(i)
                continue
            }
            if (c is ViewGroup) stripStuckSplashViews(c, depth + 1)
        }
    }

    /**
     * Case-insensitive substring match on the class name; any name with "splash" or
     * "startingwindow" in it matches.
     */
    private fun isStuckSplashName(name: String): Boolean {
        val n = name.lowercase()
        return n.contains("splash") || n.contains("startingwindow")
    }

    /**
     * 长时间 stop（≥20s）或硬 trim 后：剥 splash → reportFullyDrawn → 递归重绘 → relayout；
     * 长时间 stop 时 280ms 后再补一次重绘。
     */
    internal fun maybeWakeBlankResume(activity: Activity) {
        // A lastStoppedAt of 0 means no stop was recorded, treated as zero idle. Example: stopped
        // at 100000 ms and resumed at 125000 ms gives 25000 ≥ 20000, so a heavy wake runs; resumed
        // at 110000 ms, only a pending hard trim triggers a light wake.
        val stopAt = lastStoppedAt
        val idleMs = if (stopAt <= 0L) 0L
        else SystemClock.elapsedRealtime() - stopAt
        val hardRelay = uiTrimmedHard
        if (idleMs < BLANK_RESUME_MS && !hardRelay) return
        // Cleared before the wake is scheduled, so one hard trim triggers one wake.
        uiTrimmedHard = false
        wakeBlankResume(activity, idleMs >= BLANK_RESUME_MS)
    }

    /**
     * Posts the repaint on the decor when there is one, else on mainHandler. Heavy mode also
     * toggles #content visibility and adds a second pass 280 ms later.
     */
    private fun wakeBlankResume(activity: Activity, heavyRelayout: Boolean) {
        val run = Runnable {
            if (!activityAlive(activity)) return@Runnable
            stripStuckSplashViews(activity)
            // Keeps the exit overlay while a portrait hold runs or an exit is marked ready;
            // otherwise any leftover overlay is removed so it cannot cover the resumed page.
            if (!holdingPortrait && exitReadyToken == 0) detachExitOverlay()
            try {
                activity.reportFullyDrawn()
            } catch (e: Throwable) {}
            val content = activity.findViewById<View>(android.R.id.content) ?: return@Runnable
            if (heavyRelayout) {
                try {
                    // 隐藏再显，促使重建渲染
                    content.visibility = View.INVISIBLE
                    content.visibility = View.VISIBLE
                } catch (e: Throwable) {}
            }
            invalidateTree(content, 0)
            try {
                content.requestLayout()
            } catch (e: Throwable) {}
        }
        val decor = activity.window?.decorView
        if (decor != null) decor.post(run) else mainHandler.post(run)
        if (!heavyRelayout) return
        // The second pass repeats splash stripping, reportFullyDrawn and invalidation, but not the
        // visibility toggle or requestLayout.
        mainHandler.postDelayed({
            if (!activityAlive(activity)) return@postDelayed
            stripStuckSplashViews(activity)
            try {
                activity.reportFullyDrawn()
            } catch (e: Throwable) {}
            activity.findViewById<View>(android.R.id.content)?.let { invalidateTree(it, 0) }
        }, 280)
    }

    /** 递归 invalidate 整树，最多 12 层 */
    private fun invalidateTree(v: View, depth: Int) {
        // Depth counts from the view passed in; nodes more than 12 levels below it are not
        // invalidated. Null children are skipped.
        if (depth > 12) return
        try {
            v.invalidate()
        } catch (e: Throwable) {}
        if (v is ViewGroup) {
            val n = v.childCount
            for (i in 0 until n) {
                v.getChildAt(i)?.let { invalidateTree(it, depth + 1) }
            }
        }
    }

    /** 记录应用上下文、撤启动窗，并只注册一次组件/生命周期回调 */
    private fun ensureLifecycleGuard(activity: Activity) {
        // Runs on every call: records the app context and, once the splash has been released,
        // calls OrientLaunchHook.patch for this activity. Until the first release each call posts
        // a releaseLaunchSplash; posts that run after the first release only strip.
        try {
            if (launchAppContext == null) {
                launchAppContext = activity.applicationContext
            }
            if (launchSplashReleased) {
                OrientLaunchHook.patch(activity)
            }
        } catch (e: Throwable) {}
        if (!launchSplashReleased) {
            mainHandler.post { releaseLaunchSplash(activity) }
        }
        // The flag is set before registering, so each callback object is registered at most once
        // per process.
        if (lifecycleGuardInstalled) return
        val app = activity.application ?: return
        lifecycleGuardInstalled = true
        try {
            app.registerComponentCallbacks(ScreenOrientAndroidHelperEnsureLifecycleGuardClosure3())
        } catch (e: Throwable) {}
        app.registerActivityLifecycleCallbacks(ScreenOrientAndroidHelperEnsureLifecycleGuardClosure5())
    }

    @Volatile
    private var lifecycleGuardInstalled = false

    /**
     * Any class under the com.xt.ocr. prefix is skipped, which includes the named scan activity;
     * the match is on the runtime class name.
     */
    internal fun shouldSkipBottomChrome(activity: Activity): Boolean {
        val cn = activity.javaClass.name
        // OCR 扫描 SDK 的 Activity 不处理系统栏
        if (cn == "com.xt.ocr.sdk.ui.ScanActivity") return true
        if (cn.startsWith("com.xt.ocr.")) return true
        return false
    }

    /** 首帧前预置沉浸栏、底部内容留白并折叠原生 Tab；未挂窗时等 attach 后再做 */
    internal fun prepareChromeBeforeFirstFrame(activity: Activity) {
        // Every guard returns without side effects; chromeSettled makes the work run once until
        // setFullscreen(true) clears it.
        try {
            if (shouldSkipBottomChrome(activity)) return
            if (activity.isDestroyed) return
            // 全屏期间不改系统栏
            if (wantFullscreen) return
            // 已布好则不重放
            if (chromeSettled) return
            val window = activity.window ?: return
            val decor = window.decorView ?: return
            // Before attach, the work is handed to an attach-state listener and this call returns
            // without setting chromeSettled.
            if (!decor.isAttachedToWindow) {
                decor.addOnAttachStateChangeListener(
                    ScreenOrientAndroidHelperPrepareChromeBeforeFirstFrameClosure(decor, activity),
                )
                return
            }
            applyImmersiveStatusBar(window)
            // #content 底部留出可点系统条高度
            runCatching { installNavContentPad(activity) }
            runCatching { forceCollapseNativeTabBar(activity) }
            // Set after both runCatching steps whatever their outcome.
            chromeSettled = true
        } catch (e: Throwable) {}
    }

    /**
     * #content 的 paddingBottom = 可点系统条高度（三键导航）；手势条时为 0。仅 API 30+。
     */
    private fun installNavContentPad(activity: Activity) {
        // 全屏期间不处理
        if (wantFullscreen) return
        // Needs #content and API 30+; below 30 it returns before changing decor fitting.
        val content = activity.findViewById<ViewGroup?>(android.R.id.content) ?: return
        if (Build.VERSION.SDK_INT < 30) return
        try {
            // With decor fitting off, content draws under the bars, so the bottom padding set
            // below is what keeps views clear of a three-button bar.
            activity.window?.setDecorFitsSystemWindows(false)
        } catch (e: Throwable) {}
        // 重挂监听并主动 requestApplyInsets 再拿一次
        content.setOnApplyWindowInsetsListener { v, insets ->
            var pad = 0
            try {
                // Example: a three-button bar with tappable 126 and navigation 126 gives a pad of
                // 126; a gesture bar with tappable 0, or tappable 20 against navigation 63 (20 <
                // 42), gives 0.
                val tap = insets.getInsets(WindowInsets.Type.tappableElement()).bottom
                val nav = insets.getInsets(WindowInsets.Type.navigationBars()).bottom
                // 可点区域不足导航条高度 2/3（手势条）或任一为 0 时不留白
                pad = if (tap <= 0 || nav <= 0 || tap < nav * 2 / 3) 0 else tap
            } catch (e: Throwable) {
                pad = 0
            }
            // 只在变化时写，避免重复 requestLayout
            if (v.paddingBottom != pad) {
                v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, pad)
            }
            insets
        }
        try {
            // Forces an insets dispatch now, so the padding is applied without waiting for the
            // next inset change.
            content.requestApplyInsets()
        } catch (e: Throwable) {}
    }

    /**
     * 挂生命周期守护并预置沉浸栏；非主线程时同步切到主线程执行。
     * @return 是否已处理
     */
    @JvmStatic
    fun ensureImmersiveStatusBar(activity: Activity): Boolean {
        // Also reached from revealAfterExit and setFullscreen(false); off the main thread it
        // blocks up to 800 ms and returns false if the main thread did not finish in time.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            var done = false
            runOnMainSync { done = ensureImmersiveStatusBar(activity) }
            return done
        }
        return try {
            if (!activityAlive(activity)) return false
            ensureLifecycleGuard(activity)
            prepareChromeBeforeFirstFrame(activity)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * 深度扫描并折叠原生 TabBar 及其占位：先扫 #content，未命中再扫 decorView。
     * @return 是否确已折叠
     */
    @JvmStatic
    fun forceCollapseNativeTabBar(activity: Activity, allowRequestLayout: Boolean = true): Boolean {
        // Off the main thread the result is false if the synchronous wait times out.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            var done = false
            runOnMainSync { done = forceCollapseNativeTabBar(activity, allowRequestLayout) }
            return done
        }
        return try {
            if (!activityAlive(activity)) return false
            val root = activity.findViewById<ViewGroup?>(android.R.id.content) ?: return false
            // Search order: named framework tab bars in #content, then a bottom LinearLayout slot
            // in #content, then the same two searches over the whole decor, each only while
            // nothing has been found.
            var collapsed = collapseFrameworkTabBar(root, 0)
            if (!collapsed) {
                collapsed = collapseVerticalBottomSlot(root, 0)
            }
            // 再扫 decor 层
            collapsed = try {
                val decor = activity.window?.decorView
                if (decor is ViewGroup) {
                    var d = collapsed
                    if (!d) d = collapseFrameworkTabBar(decor, 0)
                    if (!d) d = collapseVerticalBottomSlot(decor, 0)
                    d
                } else {
                    collapsed
                }
            } catch (e: Throwable) {
                collapsed
            }
            // With allowRequestLayout false the root is neither relaid out nor invalidated here,
            // though collapseView has already called requestLayout on each collapsed view's
            // parent.
            if (collapsed && allowRequestLayout) {
                root.requestLayout()
                root.invalidate()
            }
            collapsed
        } catch (e: Throwable) {
            false
        }
    }

    /** 类名含 AppTabBar 即视为 App 自建底部导航（components/common/AppTabBar） */
    private fun isAppTabBarView(v: View): Boolean {
        // Names are lower-cased; a name such as GenComponentsCommonAppTabBar matches through the
        // substring "apptabbar". If reading a name throws, it is treated as empty.
        val full = try { v.javaClass.name.lowercase() } catch (e: Throwable) { "" }
        val simple = try { v.javaClass.simpleName.lowercase() } catch (e: Throwable) { "" }
        if (simple.contains("apptabbar")) return true
        if (full.contains("apptabbar")
            || full.contains("components.common.apptabbar")
            || full.contains("app-tabbar")
            || full.contains("gencomponentscommonapptabbar")
        ) return true
        return false
    }

    /** 子树中是否含 AppTabBar；是则绝不可折叠该子树 */
    private fun containsAppTabBar(v: View): Boolean {
        // Full recursive search with no depth limit; returns on the first match.
        if (isAppTabBarView(v)) return true
        if (v is ViewGroup) {
            val n = v.childCount
            for (i in 0 until n) {
                val child = v.getChildAt(i) ?: continue
                if (containsAppTabBar(child)) return true
            }
        }
        return false
    }

    /** 原生底栏壳：40dp ≤ height ≤ 100dp，且近全宽 */
    private fun looksLikeTabBarSlot(v: View): Boolean {
        // Density falls back to 2 when unreadable. Example at density 3: the height band is
        // 120..300 px, so a 168 px tall, 1080 px wide view on a 1080 px screen qualifies (1080 ≥
        // 702), while a 90 px strip does not.
        val density = try {
            v.resources.displayMetrics.density
        } catch (e: Throwable) {
            2f
        }
        val shellLo = (40f * density).toInt()
        val shellHi = (100f * density).toInt()
        // Height source order: laid-out height, then measured height, then a fixed layout-param
        // height; MATCH_PARENT or WRAP_CONTENT give 0, which fails the lower bound.
        val h = when {
            v.height > 0 -> v.height
            v.measuredHeight > 0 -> v.measuredHeight
            else -> {
                val lp = v.layoutParams
                if (lp != null && lp.height > 0) lp.height else 0
            }
        }
        if (h < shellLo || h > shellHi) return false
        // 绝不误杀内有 AppTabBar 的父容器
        if (containsAppTabBar(v)) return false
        // The layout-param width stands in before layout; a negative MATCH_PARENT or WRAP_CONTENT
        // value counts as unknown width and passes the width test.
        val w = if (v.width > 0) v.width else (v.layoutParams?.width ?: 0)
        val metrics = try {
            v.resources.displayMetrics.widthPixels
        } catch (e: Throwable) {
            0
        }
        // 宽度达屏宽 0.65 倍以上；宽度未知时也算
        return w <= 0 || metrics <= 0 || w >= (metrics * 0.65f).toInt()
    }

    /**
     * 识别并折叠竖向 LinearLayout 末尾的原生底栏壳，并让倒数第二个子 View 撑满。
     * 每个待折叠子树前先用 containsAppTabBar 保护。
     */
    private fun collapseVerticalBottomSlot(v: View, depth: Int): Boolean {
        // Depth-first pre-order search that stops at the first vertical LinearLayout with two or
        // more children whose last child looks like a slot; only that one slot is collapsed.
        // Levels past 16 are not searched.
        if (depth > 16) return false

        if (v is LinearLayout && v.orientation == LinearLayout.VERTICAL && v.childCount >= 2) {
            val last = v.childCount - 1
            val tail = v.getChildAt(last)
            // The tail itself must not be an AppTabBar; looksLikeTabBarSlot also rejects tails
            // that contain one.
            if (tail != null && !isAppTabBarView(tail) && looksLikeTabBarSlot(tail)) {
                collapseView(tail)
                // 中间页区撑满剩余空间
                val body = v.getChildAt(last - 1)
                // Height 0 with weight 1 makes the body take the space the collapsed tail gave up;
                // bodies without LinearLayout params are left as they are.
                if (body != null && !containsAppTabBar(body)) {
                    val lp = body.layoutParams
                    if (lp is LinearLayout.LayoutParams) {
                        lp.height = 0
                        lp.weight = 1f
                        body.layoutParams = lp
                    }
                }
                return true
            }
        }

        if (v is ViewGroup) {
            val n = v.childCount
            for (i in 0 until n) {
                val child = v.getChildAt(i) ?: continue
                if (collapseVerticalBottomSlot(child, depth + 1)) return true
            }
        }
        return false
    }

    /**
     * Unlike the slot search, this visits the whole tree down to depth 18 and collapses every
     * match, returning true if any view was collapsed.
     */
    private fun collapseFrameworkTabBar(v: View, depth: Int): Boolean {
        if (depth > 18) return false

        // AppTabBar 本身不可折叠，只继续扫子树
        if (isAppTabBarView(v)) {
            var child = false
            if (v is ViewGroup) {
                val n = v.childCount
                for (i in 0 until n) {
                    val c = v.getChildAt(i) ?: continue
                    if (collapseFrameworkTabBar(c, depth + 1)) child = true
                }
            }
            return child
        }

        val simple = try { v.javaClass.simpleName.lowercase() } catch (e: Throwable) { "" }
        val full = try { v.javaClass.name.lowercase() } catch (e: Throwable) { "" }

        // 系统名：精确/前缀，不用 contains("tabbar") 防误杀自建组件如 AppTabBar
        val isSysTab = simple == "tabbar" || simple == "unitabbar" || simple.startsWith("unitab")
        // A view matches by simple name (tabbar, unitabbar, or anything starting with unitab) or
        // by a full name containing both a framework package marker and tabbar or tab_bar.
        // Example: io.dcloud.x.NativeTabBarView matches by full name, while com.app.MyTabBar
        // matches neither test.
        val looksSys = full.contains("dcloud") || full.contains("uniapp") || full.contains("io.dcloud")
        val looksNonSys = full.contains("tabbar") || full.contains("tab_bar")

        if (isSysTab || (looksSys && looksNonSys)) {
            collapseView(v)
            // Children of a collapsed bar are still walked so nested matches collapse too; their
            // results do not change the true return.
            if (v is ViewGroup) {
                val n = v.childCount
                for (i in 0 until n) {
                    val child = v.getChildAt(i)
                    if (child != null) collapseFrameworkTabBar(child, depth + 1)
                }
            }
            return true
        }

        var changed = false
        if (v is ViewGroup) {
            val n = v.childCount
            for (i in 0 until n) {
                val child = v.getChildAt(i)
                if (child != null && collapseFrameworkTabBar(child, depth + 1)) {
                    changed = true
                }
            }
        }
        return changed
    }

    /**
     * GONE already takes the view out of layout; zero alpha, layout height and minimum height keep
     * it invisible and without size if its visibility is later set back.
     */
    private fun collapseView(v: View) {
        try {
            v.visibility = View.GONE
            v.alpha = 0f

            val lp = v.layoutParams
            if (lp != null) {
                lp.height = 0
                v.layoutParams = lp
            }
            v.minimumHeight = 0
            (v.parent as? ViewGroup)?.requestLayout()
        } catch (e: Throwable) {}
    }

    // ====================================================================
    // 底部安全区探测：从 window insets 取导航/手势条底边高度；取不到时为 0。
    // ====================================================================
    @JvmStatic
    fun readNavigationBarsInsetBottomPx(activity: Activity): Int {
        // Returns 0 without a decor, before attach (null root insets), or on error; below API 30
        // the deprecated system-window bottom inset is used.
        return try {
            val decor = activity.window?.decorView ?: return 0
            if (Build.VERSION.SDK_INT >= 30) {
                val ins = decor.rootWindowInsets ?: return 0
                ins.getInsets(WindowInsets.Type.navigationBars()).bottom
            } else {
                @Suppress("DEPRECATION")
                val ins = decor.rootWindowInsets ?: return 0
                @Suppress("DEPRECATION")
                ins.systemWindowInsetBottom
            }
        } catch (e: Throwable) {
            0
        }
    }

    /** IME 底边高度（虚拟键盘高度），仅 API 30+ */
    @JvmStatic
    fun readImeInsetBottomPx(activity: Activity): Int {
        // Below API 30 this is always 0, the same value as no keyboard.
        return try {
            val decor = activity.window?.decorView ?: return 0
            if (Build.VERSION.SDK_INT >= 30) {
                val ins = decor.rootWindowInsets ?: return 0
                ins.getInsets(WindowInsets.Type.ime()).bottom
            } else {
                0
            }
        } catch (e: Throwable) {
            0
        }
    }

    // ====================================================================
    // 文档横屏模态关闭流程：
    // ① beginExitDocLandscape 盖 overlay、进入全屏并强制竖屏
    // ② 轮询至竖屏或超时
    // ③ finishExitDocLandscape 等竖屏后 reveal
    // ====================================================================
    internal var exitTimeoutRunnable: Runnable? = null
    /**
     * Each exit-flow runnable is kept so cancelExitInternalOnMain can remove it from mainHandler;
     * they are assigned from main-thread blocks.
     */
    internal var exitPollRunnable: Runnable? = null
    internal var exitFinishWaitRunnable: Runnable? = null
    internal var exitHoldRunnable: Runnable? = null

    /**
     * Incremented by each beginExitDocLandscape; posted work whose saved id differs from it is
     * stale and returns early.
     */
    @Volatile
    internal var exitToken = 0

    /** 竖持期间为 true：此时唤醒白屏不摘 overlay */
    @Volatile
    internal var holdingPortrait = false

    /** 已就绪的退出 token（isExitDocLandscapeReady 用） */
    @Volatile
    private var exitReadyToken = 0

    /** 已竖屏（或超时）的退出 token */
    @Volatile
    internal var exitPortraitToken = 0

    /**
     * Set once prepareChromeBeforeFirstFrame has applied bars, padding and tab collapse;
     * setFullscreen(true) clears it and setFullscreen(false) checks it to decide whether bars need
     * restoring.
     */
    @Volatile
    internal var chromeSettled = false

    /** 全屏由退出流程进入（此前不是全屏），reveal 时退出 */
    @Volatile
    internal var exitEnteredFullscreen = false

    /**
     * Returns the new token (> 0), or 0 when the activity is gone or setup failed. The timeout is
     * clamped to 200..2000 ms and the hold to 0..3000 ms, e.g. 5000 becomes 2000 and -1 becomes 0.
     * The first block runs synchronously on main to cancel any earlier flow and bump the token;
     * overlay, fullscreen and portrait work is posted, so the caller gets the token before the
     * overlay appears.
     */
    @JvmStatic
    fun beginExitDocLandscape(activity: Activity, timeoutMs: Int, holdMs: Int): Int {
        return try {
            if (activity.isFinishing) return 0
            if (activity.isDestroyed) return 0
            val t = timeoutMs.coerceIn(200, 2000)
            val hold = holdMs.coerceIn(0, 3000)
            // Carries the token out of the main-thread block; if runOnMainSync times out it is
            // still 0 and the call returns 0.
            val token = AtomicReference<Int?>(0)
            runOnMainSync {
                cancelExitInternalOnMain(removeOverlay = true, stopLoop = true)
                exitToken += 1
                token.set(exitToken)
                exitReadyToken = 0
                exitPortraitToken = 0
                holdingPortrait = true
                exitActivityRef = WeakReference(activity)
            }
            if ((token.get() ?: 0) <= 0) return 0
            mainHandler.post {
                val id = token.get() ?: 0
                // A newer beginExitDocLandscape has changed exitToken, so this posted step is
                // dropped.
                if (id != exitToken) return@post
                try {
                    // A finishing or destroyed activity marks the flow ready and portrait at once,
                    // so callers polling the readiness checks stop waiting.
                    if (activity.isFinishing) {
                        exitReadyToken = id
                        exitPortraitToken = id
                        return@post
                    }
                    if (activity.isDestroyed) {
                        exitReadyToken = id
                        exitPortraitToken = id
                        return@post
                    }
                } catch (e: Throwable) {
                    exitReadyToken = id
                    exitPortraitToken = id
                    return@post
                }
                attachExitOverlay(activity)
                // 关页过渡期间进入全屏
                try {
                    // Records that fullscreen was entered only for this exit, so revealAfterExit
                    // turns it off again; an app that was already fullscreen stays so.
                    if (!wantFullscreen) exitEnteredFullscreen = true
                    setFullscreen(activity, true)
                } catch (e: Throwable) {}
                forcePortrait(activity)
                // Marks the token ready and starts the portrait hold; it forces portrait again,
                // which applyRequestedOrient turns into no new request when it is already set.
                markCloseReady(id, activity, hold)
                if (isPortraitNow(activity)) {
                    exitPortraitToken = id
                    return@post
                }
                // Wall-clock start time; it and the clamped timeout t are handed to the poll
                // closure, first run 32 ms later.
                val startedAt = System.currentTimeMillis()
                // 未转到竖屏：每 32ms 轮询，超时后兜底
                val poll = ScreenOrientAndroidHelperBeginExitDocLandscapePollClosure2x1(token, startedAt, t)
                exitPollRunnable = poll
                mainHandler.postDelayed(poll, 32)
                // Fallback after t ms: marks the portrait stage settled even if the configuration
                // never turned portrait, and stops the poll.
                val timeout = Runnable {
                    if (id != exitToken) return@Runnable
                    exitPortraitToken = id
                    exitPollRunnable?.let { mainHandler.removeCallbacks(it) }
                    exitPollRunnable = null
                }
                exitTimeoutRunnable = timeout
                mainHandler.postDelayed(timeout, t.toLong())
            }
            token.get() ?: 0
        } catch (e: Throwable) {
            0
        }
    }

    @JvmStatic
    fun isExitDocLandscapeReady(token: Int): Boolean {
        // A token of 0 or less (begin failed) counts as ready, and so does a superseded token, so
        // an old caller stops waiting. Example: begin returned 3, then another begin made
        // exitToken 4, so isExitDocLandscapeReady(3) is true.
        if (token <= 0) return true
        return exitReadyToken == token || token != exitToken
    }

    @JvmStatic
    fun isExitDocLandscapePortraitSettled(token: Int): Boolean {
        // Same rules as isExitDocLandscapeReady, keyed on the portrait stage; true after rotation,
        // timeout or a dead activity.
        if (token <= 0) return true
        return exitPortraitToken == token || token != exitToken
    }

    @JvmStatic
    fun finishExitDocLandscape(): Boolean {
        // Reads the token and activity before switching to main; the reveal happens at once when
        // there is no flow, the activity is gone, portrait was already reached or the
        // configuration is portrait now, and otherwise a wait closure with the token and start
        // time is posted. Returns true once the block ran or was queued, not when the reveal
        // happened.
        return try {
            val token = exitToken
            val ref = exitActivityRef
            runOnMainSync {
                exitFinishWaitRunnable?.let { mainHandler.removeCallbacks(it) }
                exitFinishWaitRunnable = null
                val activity = ref?.get()
                if (token <= 0 || activity == null || activity.isFinishing) {
                    revealAfterExit(activity)
                    return@runOnMainSync
                }
                // 已到竖向则直接收尾
                if (exitPortraitToken == token) {
                    revealAfterExit(activity)
                    return@runOnMainSync
                }
                if (isPortraitNow(activity)) {
                    revealAfterExit(activity)
                    return@runOnMainSync
                }
                val startedAt = System.currentTimeMillis()
                val wait = ScreenOrientAndroidHelperFinishExitDocLandscapeWaitClosure1x1(token, startedAt)
                exitFinishWaitRunnable = wait
                mainHandler.post(wait)
            }
            true
        } catch (e: Throwable) {
            false
        }
    }

    @JvmStatic
    fun cancelExitDocLandscape(): Boolean {
        // Stops all exit runnables, ends the hold and removes the overlay; unlike revealAfterExit
        // it leaves exitEnteredFullscreen and the window's bars as they are.
        return try {
            runOnMainSync {
                cancelExitInternalOnMain(removeOverlay = true, stopLoop = true)
            }
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * 非主线程同步探测设备是否被横持（加速度计采样，最多等 140ms）；
     * 主线程直接返回 false，避免阻塞。
     */
    @JvmStatic
    fun isDeviceHeldLandscape(activity: Activity): Boolean {
        // The main thread gets false at once because the wait below blocks the caller for up to
        // 140 ms.
        if (Looper.myLooper() == Looper.getMainLooper()) return false
        return try {
            val sm = activity.getSystemService(Context.SENSOR_SERVICE)
                as? SensorManager ?: return false
            val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return false
            val result = AtomicBoolean(false)
            val latch = CountDownLatch(1)
            // Sensor events arrive on a private HandlerThread, so the sample lists are only
            // touched there while the calling thread waits on the latch.
            val thread = HandlerThread("aimcbd-orient-tilt")
            thread.start()
            val handler = Handler(thread.looper)
            val ratios = ArrayList<Float>(6)
            val axes = ArrayList<Float>(6)
            val listener = object : SensorEventListener {
                override fun onSensorChanged(ev: SensorEvent?) {
                    // Events after the decision are ignored, as are events with fewer than two
                    // axes.
                    if (ev == null || ev.values.size < 2 || latch.count == 0L) return
                    val ax = kotlin.math.abs(ev.values[0])
                    val ay = kotlin.math.abs(ev.values[1])
                    // A y reading below 0.35 would make the ratio blow up, so such a sample is
                    // recorded as 99, which always passes the ratio test.
                    ratios.add(if (ay < 0.35f) 99f else ax / ay)
                    axes.add(ax)
                    if (ratios.size >= 4) {
                        // Median of the first four samples is index 2 of the sorted list. Example:
                        // ratios 2.0, 1.8, 0.5, 3.0 sort to 0.5, 1.8, 2.0, 3.0 giving 2.0 ≥ 1.7;
                        // with an |ax| median of 8.1 ≥ 5.0 the result is true.
                        val ratio = ratios.sorted()[ratios.size / 2]
                        val axMed = axes.sorted()[axes.size / 2]
                        result.set(ratio >= HELD_LAND_RATIO && axMed >= HELD_LAND_MIN_AX)
                        latch.countDown()
                    }
                }

                override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}
            }
            try {
                sm.registerListener(listener, accel, SensorManager.SENSOR_DELAY_GAME, handler)
                // If four samples do not arrive within 140 ms the result stays false; the finally
                // block always unregisters the listener and quits the thread.
                latch.await(140, TimeUnit.MILLISECONDS)
            } catch (e: Throwable) {
            } finally {
                try { sm.unregisterListener(listener) } catch (e: Throwable) {}
                try { thread.quitSafely() } catch (e: Throwable) {}
            }
            result.get()
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Runs once per token: a stale token, or one already marked ready, returns before forcing
     * portrait and starting the hold.
     */
    private fun markCloseReady(token: Int, activity: Activity, holdMs: Int) {
        if (token != exitToken) return
        if (exitReadyToken == token) return
        exitReadyToken = token
        forcePortrait(activity)
        holdPortrait(activity, holdMs)
    }

    /**
     * 取消退出流程、摘 overlay，并重放沉浸栏。
     */
    internal fun revealAfterExit(activity: Activity?) {
        // Clears all exit state and the overlay first; then, for a live activity, leaves
        // fullscreen only if the exit flow entered it and reapplies the immersive bars.
        cancelExitInternalOnMain(removeOverlay = true, stopLoop = true)
        if (activity != null && !activity.isFinishing) {
            try {
                if (exitEnteredFullscreen) {
                    exitEnteredFullscreen = false
                    setFullscreen(activity, false)
                }
                ensureImmersiveStatusBar(activity)
            } catch (e: Throwable) {}
        }
    }

    /**
     * 持久化并强制竖屏。
     */
    internal fun forcePortrait(activity: Activity) {
        // Persists portrait-primary so later activities and launch rewrites no longer go
        // landscape.
        persistOrientMode(activity, "portrait-primary")
        applyRequestedOrient(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    }

    /**
     * A zero hold does nothing; otherwise any earlier hold runnable is removed and a new one,
     * given the activity, start time and length, is posted.
     */
    private fun holdPortrait(activity: Activity, holdMs: Int) {
        if (holdMs <= 0) return
        exitHoldRunnable?.let { mainHandler.removeCallbacks(it) }
        val startedAt = System.currentTimeMillis()
        val r = ScreenOrientAndroidHelperHoldPortraitHoldClosure(activity, startedAt, holdMs)
        exitHoldRunnable = r
        mainHandler.post(r)
    }

    /** 以当前 Configuration 判断是否竖屏 */
    internal fun isPortraitNow(activity: Activity): Boolean {
        // Reads the current resources configuration, which changes only once the rotation has been
        // applied; errors and undefined orientation report not portrait.
        return try {
            (activity.resources?.configuration?.orientation ?: 0) ==
                Configuration.ORIENTATION_PORTRAIT
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Removes any earlier overlay, then adds a full-size clickable, focusable view to #content and
     * brings it to the front, so it takes touches and hides the page while rotating; the params
     * are FrameLayout's, matching the usual #content container.
     */
    private fun attachExitOverlay(activity: Activity) {
        try {
            detachExitOverlay()
            val root = activity.findViewById<ViewGroup?>(android.R.id.content) ?: return
            val v = View(activity)
            v.setBackgroundColor(Color.parseColor("#F7F8FA"))
            v.isClickable = true
            v.isFocusable = true
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            root.addView(v, lp)
            v.bringToFront()
            exitOverlay = v
        } catch (e: Throwable) {
            exitOverlay = null
        }
    }

    /**
     * The field is cleared before removal, so a failed removal does not leave the overlay
     * reference set.
     */
    private fun detachExitOverlay() {
        try {
            val v = exitOverlay ?: return
            exitOverlay = null
            (v.parent as? ViewGroup)?.removeView(v)
        } catch (e: Throwable) {
            exitOverlay = null
        }
    }

    /**
     * Weak reference to the activity of the current exit flow; finishExitDocLandscape reads it to
     * decide whether a reveal can still touch its window.
     */
    internal var exitActivityRef: WeakReference<Activity>? = null

    /**
     * Must run on the main thread, since it removes runnables and views. stopLoop also ends the
     * portrait hold; the ready and portrait tokens are reset to 0 in every case, while exitToken
     * keeps its value.
     */
    private fun cancelExitInternalOnMain(removeOverlay: Boolean, stopLoop: Boolean) {
        exitPollRunnable?.let { mainHandler.removeCallbacks(it) }
        exitPollRunnable = null
        exitTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        exitTimeoutRunnable = null
        exitFinishWaitRunnable?.let { mainHandler.removeCallbacks(it) }
        exitFinishWaitRunnable = null
        if (stopLoop) {
            holdingPortrait = false
            exitHoldRunnable?.let { mainHandler.removeCallbacks(it) }
            exitHoldRunnable = null
        }
        if (removeOverlay) {
            detachExitOverlay()
        }
        exitReadyToken = 0
        exitPortraitToken = 0
    }

    /**
     * Waits at most 800 ms; on timeout the caller carries on while the block stays queued and may
     * still run after the caller has returned.
     */
    private fun runOnMainSync(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
            return
        }
        val latch = CountDownLatch(1)
        mainHandler.post {
            try {
                block()
            } finally {
                latch.countDown()
            }
        }
        try {
            latch.await(800, TimeUnit.MILLISECONDS)
        } catch (e: Throwable) {}
    }

    /**
     * Flag-based setup on every API level, then on 30+ also shows both bars through the controller
     * with dark icons and turns off navigation-bar contrast enforcement.
     */
    private fun applyImmersiveStatusBar(win: Window) {
        applyImmersiveStatusBarFlags(win)
        if (Build.VERSION.SDK_INT >= 30) {
            val ctrl = win.insetsController ?: return
            ctrl.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            ctrl.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
            )
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    win.isNavigationBarContrastEnforced = false
                } catch (e: Throwable) {}
            }
        }
    }

    /** 只设 Window flags 与 systemUiVisibility，不触碰 insetsController */
    private fun applyImmersiveStatusBarFlags(win: Window) {
        // 透明状态栏 + 白色导航栏，状态栏与导航栏均用深色图标
        win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The translucent flags must be off and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS on for
        // statusBarColor and navigationBarColor to take effect.
        win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        win.statusBarColor = Color.TRANSPARENT
        win.navigationBarColor = Color.WHITE
        // LAYOUT_FULLSCREEN lets content run under the transparent status bar and the LIGHT flags
        // ask for dark icons; the assignment replaces any hide flags left from fullscreen.
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        win.decorView.systemUiVisibility = flags
    }

    /**
     * Controller-only counterpart of the API 30+ branch of applyFullscreenToWindow; with no
     * controller it returns without change.
     */
    private fun setFullscreenModern(win: Window, fullscreen: Boolean) {
        val ctrl = win.insetsController ?: return
        if (fullscreen) {
            win.setDecorFitsSystemWindows(false)
            ctrl.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            ctrl.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            try {
                win.setDecorFitsSystemWindows(true)
            } catch (e: Throwable) {}
            ctrl.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            ctrl.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
            )
        }
    }

    /**
     * Flag-based counterpart; leaving fullscreen goes through applyImmersiveStatusBar rather than
     * only clearing the flag.
     */
    private fun setFullscreenLegacy(win: Window, fullscreen: Boolean) {
        if (fullscreen) {
            win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            win.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            applyImmersiveStatusBar(win)
        }
    }

    // ====================================================================
    // 拍照期间维持竖屏预览：在 450/900/1600ms 各冻结一次相机方向监听。
    // ====================================================================
    private var pinPreviewTickRunnable: Runnable? = null
    /**
     * Master switch checked by each tick and by freezeCameraOrientationListeners; stopping clears
     * it so already-posted work exits.
     */
    @Volatile
    private var pinPreviewPortraitOn = false

    /** 开始维持相机预览竖屏：同一 Activity 已在维持时不重排定时 */
    @JvmStatic
    fun startPinCameraPreviewPortrait(activity: Activity): Boolean {
        // A new activity, or a restart after stop, reschedules the three ticks; repeated calls for
        // the same activity while pinning is on only refresh the weak reference.
        return try {
            val first = !pinPreviewPortraitOn || pinPreviewActivityRef?.get() !== activity
            pinPreviewPortraitOn = true
            pinPreviewActivityRef = WeakReference(activity)
            if (first) startPinPreviewTicker()
            true
        } catch (e: Throwable) {
            false
        }
    }

    /** startPinCameraPreviewPortrait 的别名 */
    @JvmStatic
    fun pinCameraPreviewPortrait(activity: Activity): Boolean =
        startPinCameraPreviewPortrait(activity)

    @JvmStatic
    fun stopPinCameraPreviewPortrait(): Boolean {
        // removeCallbacks drops all three pending posts at once, since they share one Runnable
        // instance.
        return try {
            pinPreviewPortraitOn = false
            pinPreviewTickRunnable?.let { mainHandler.removeCallbacks(it) }
            pinPreviewTickRunnable = null
            pinPreviewActivityRef = null
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Posts the same runnable three times, 450, 900 and 1600 ms from now; each run freezes
     * listeners on whichever activity is pinned at that moment.
     */
    private fun startPinPreviewTicker() {
        pinPreviewTickRunnable?.let { mainHandler.removeCallbacks(it) }
        val tick = object : Runnable {
            override fun run() {
                if (!pinPreviewPortraitOn) return
                val ref = pinPreviewActivityRef?.get() ?: return
                freezeCameraOrientationListeners(ref)
            }
        }
        pinPreviewTickRunnable = tick
        mainHandler.postDelayed(tick, 450)
        mainHandler.postDelayed(tick, 900)
        mainHandler.postDelayed(tick, 1600)
    }

    /**
     * 冻结 decor 视图树、CameraX ProcessCameraProvider 与 ProxyModule 静态字段中可达的
     * OrientationEventListener；非主线程时转到主线程执行。
     */
    private fun freezeCameraOrientationListeners(activity: Activity) {
        // A fresh seen set per pass dedups objects across the decor walk, the CameraX provider and
        // the ProxyModule fields.
        try {
            if (!pinPreviewPortraitOn) return
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post { freezeCameraOrientationListeners(activity) }
                return
            }
            if (!activityAlive(activity)) return
            val seen = HashSet<Int>()
            val decor = activity.window?.decorView
            if (decor != null) {
                walkFreezeListeners(decor, 0, seen)
            }
            freezeFromCameraX(activity, seen)
            freezeFromUniCameraProxy(seen)
        } catch (e: Throwable) {}
    }

    /**
     * Reads every static field of the class by reflection; map values are walked one by one, other
     * values as single roots. A missing class makes the whole step a no-op.
     */
    private fun freezeFromUniCameraProxy(seen: HashSet<Int>) {
        try {
            val cls = Class.forName("io.dcloud.uniappxv.json_bridge.uts.ProxyModule")
            for (f in cls.declaredFields) {
                try {
                    if (!Modifier.isStatic(f.modifiers)) continue
                    f.isAccessible = true
                    val v = f.get(null) ?: continue
                    if (v is Map<*, *>) {
                        for (one in v.values) {
                            if (one != null) freezeListenersOn(one, seen)
                        }
                    } else {
                        freezeListenersOn(v, seen)
                    }
                } catch (e: Throwable) {}
            }
        } catch (e: Throwable) {}
    }

    /**
     * Walks views to depth 18 and starts a field-graph walk at each; because seen is shared, a
     * view already reached through another object's fields is not walked again, though its
     * children are still visited.
     */
    private fun walkFreezeListeners(v: View, depth: Int, seen: HashSet<Int>) {
        if (depth > 18) return
        freezeListenersOn(v, seen)
        if (v is ViewGroup) {
            val n = v.childCount
            for (i in 0 until n) {
                val c = v.getChildAt(i) ?: continue
                walkFreezeListeners(c, depth + 1, seen)
            }
        }
    }

    /**
     * Uses the provider only when its future is already done, so get() does not block the main
     * thread; if CameraX is not on the classpath the lookup throws and is swallowed.
     */
    private fun freezeFromCameraX(activity: Activity, seen: HashSet<Int>) {
        try {
            val cls = Class.forName("androidx.camera.lifecycle.ProcessCameraProvider")
            val getInst = cls.getMethod("getInstance", Context::class.java)
            val future = getInst.invoke(null, activity.applicationContext) ?: return
            val isDone = future.javaClass.methods.firstOrNull {
                it.name == "isDone" && it.parameterTypes.isEmpty()
            }?.invoke(future) as? Boolean
            if (isDone != true) return
            val getMethod = future.javaClass.methods.firstOrNull {
                it.name == "get" && it.parameterTypes.isEmpty()
            } ?: return
            val provider = getMethod.invoke(future) ?: return
            freezeListenersOn(provider, seen)
        } catch (e: Throwable) {}
    }

    private fun freezeListenersOn(node: Any, seen: HashSet<Int>) {
        walkFreezeGraph(node, 0, seen)
    }

    /**
     * Depth-limited (6) reflective walk over object fields. Any OrientationEventListener reached
     * is disabled and not descended into. Fields are followed only when their declared type name
     * contains Preview, Camera, UseCase, Controller or Orientation, or the type is a View,
     * scanning the node's own class and up to three superclasses.
     */
    private fun walkFreezeGraph(node: Any?, depth: Int, seen: HashSet<Int>) {
        if (node == null || depth > 6) return
        val id = System.identityHashCode(node)
        // Dedup uses identity hashes rather than equals(), which also stops cycles in the object
        // graph.
        if (!seen.add(id)) return
        try {
            if (node is OrientationEventListener) {
                node.disable()
                return
            }
            var c: Class<*>? = node.javaClass
            var walked = 0
            while (c != null && walked < 4) {
                val fields = try {
                    c.declaredFields
                } catch (e: Throwable) {
                    emptyArray<Field>()
                }
                for (f in fields) {
                    try {
                        val ftStatic = f.type
                        // Primitive and String fields cannot hold listeners, so they are skipped
                        // before the name checks.
                        if (ftStatic.isPrimitive || ftStatic == String::class.java) continue
                        val ftDyn = ftStatic.name
                        // Matching uses the field's declared type, not the runtime class of its
                        // value, so a field declared as Object is not followed whatever it holds.
                        val hit = ftDyn.indexOf("Preview") >= 0 ||
                            ftDyn.indexOf("Camera") >= 0 ||
                            ftDyn.indexOf("UseCase") >= 0 ||
                            ftDyn.indexOf("Controller") >= 0 ||
                            ftDyn.indexOf("Orientation") >= 0 ||
                            View::class.java.isAssignableFrom(ftStatic) ||
                            ftStatic == OrientationEventListener::class.java
                        if (!hit) continue
                        // setAccessible or get can throw on restricted fields; the per-field catch
                        // skips just that field.
                        f.isAccessible = true
                        val sub = f.get(node) ?: continue
                        // Skips a field whose value numberEquals reports equal to the node itself.
                        if (numberEquals(sub, node)) continue
                        walkFreezeGraph(sub, depth + 1, seen)
                    } catch (e: Throwable) {}
                }
                // Counting the node's own class, at most four classes of the hierarchy are
                // scanned.
                c = c.superclass
                walked++
            }
        } catch (e: Throwable) {}
    }
}
