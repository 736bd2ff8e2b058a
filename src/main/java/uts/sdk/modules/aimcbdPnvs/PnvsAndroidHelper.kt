/*
 * Wraps the SDK's PhoneNumberAuthHelper in one object that creates the helper lazily from the
 * current Application, applies the key string, probes the environment, preloads, and opens the
 * native authorization page. Shared state (the helper, whether the key was accepted, whether a
 * login is pending and its callback) is read by every entry point. Until init succeeds, checkEnv,
 * accelerateLogin and getLoginToken only report failure. handleTokenCallback turns a raw SDK
 * result string into at most one JSON result per pending login and clears the pending state.
 * Callbacks and toasts go out on the main thread through mainHandler, while checkEnv and
 * accelerateLogin make their SDK calls on a single worker thread. Before each login, the UI part
 * computes a layout from the screen size, builds custom drawables and views, and hands them to
 * AuthUIConfig.
 */
package uts.sdk.modules.aimcbdPnvs

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.graphics.PathParser

import com.mobile.auth.gatewayauth.AuthRegisterViewConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.model.TokenRet

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import org.json.JSONObject

/**
 * 阿里云号码认证（本机号码一键登录）辅助：SDK 初始化、环境检测、预取号、拉起授权页与授权页 UI 配置。
 */
object PnvsAndroidHelper {
  /**
   * Single helper instance, created by ensureHelper and reused afterwards; volatile so a value
   * written on one thread is seen by the worker and main threads.
   */
  @Volatile
  private var helper: PhoneNumberAuthHelper? = null

  /**
   * True only when the most recent setAuthSDKInfo call returned without throwing; checkEnv,
   * accelerateLogin and getLoginToken fail early while it is false.
   */
  @Volatile
  private var sdkInfoSet = false

  /**
   * Set from getLoginToken until a final result; while set, a second getLoginToken gets code
   * 600026, and while clear, handleTokenCallback drops every result.
   */
  @Volatile
  internal var awaitingToken = false
  /**
   * Main-thread handler that delivers every callback and toast and runs the checkEnv timeout.
   */
  internal val mainHandler = Handler(Looper.getMainLooper())
  /**
   * One worker thread, so SDK calls from checkEnv and accelerateLogin run one after another, off
   * the caller's thread.
   */
  private val worker: ExecutorService = Executors.newSingleThreadExecutor()

  /** 通过反射取当前 Application。 */
  private fun appContext(): Context? {
    // Reads the process Application through ActivityThread.currentApplication by reflection, so
    // callers need not pass a Context; any exception, or a result that is not a Context, yields
    // null.
    return try {
      val cls = Class.forName("android.app.ActivityThread")
      val app = cls.getMethod("currentApplication").invoke(null)
      app as? Context
    } catch (e: Throwable) {
      null
    }
  }

  // ============== SDK 生命周期 ==============

  private fun ensureHelper(): PhoneNumberAuthHelper? {
    // Returns null only when no Application is found; the privacy guard is attempted before the
    // cache check, so a registration that failed earlier is retried on later calls.
    val ctx: Context? = appContext()
    if (ctx == null) {
      return null
    }
    try {
      installPrivacyDialogGuard(ctx)
    } catch (e: Throwable) {
    }
    val h = helper
    if (h != null) {
      return h
    }
    // Created once and cached; later calls return this instance.
    val created = PhoneNumberAuthHelper.getInstance(ctx, HelperTokenListener())
    helper = created
    return created
  }

  /** SDK 版本号。 */
  @JvmStatic
  fun getVersion(): String {
    // A null version or any exception becomes an empty string.
    return try {
      PhoneNumberAuthHelper.getVersion() ?: ""
    } catch (e: Throwable) {
      ""
    }
  }

  /** 设置 setAuthSDKInfo 密钥串，并缓存状态。 */
  @JvmStatic
  fun init(sdkInfo: String) {
    // A blank key is ignored and leaves sdkInfoSet unchanged, so an earlier successful init stays
    // in effect.
    val trimmed = sdkInfo.trim()
    if (trimmed.isEmpty()) {
      return
    }
    val h = ensureHelper()
    if (h == null) {
      return
    }
    var ok = false
    try {
      h.setAuthSDKInfo(trimmed)
      ok = true
    } catch (e: Throwable) {
      ok = false
    }
    // Stored even on failure, so a failed later init makes isSdkReady return false.
    sdkInfoSet = ok
  }

  /** 运行时是否已具备拉起授权能力（init 成功 + helper 有效）。 */
  @JvmStatic
  fun isSdkReady(): Boolean {
    return helper != null && sdkInfoSet
  }

  /** 检测一键登录环境是否可用（checkEnvAvailable(2)），超时按不可用处理。 */
  @JvmStatic
  fun checkEnv(timeoutMs: Int, callback: (Boolean) -> Unit) {
    // Without a helper or an accepted key, false is posted to the main thread at once.
    val h = ensureHelper()
    if (h == null) {
      mainHandler.post { callback(false) }
      return
    }
    if (!sdkInfoSet) {
      mainHandler.post { callback(false) }
      return
    }
    // 保证 callback 只调用一次，用 var fired 拦截
    var fired = false
    // Whichever of the SDK listener or the delayed guard calls first wins; the later call is
    // ignored, and the result is always posted to the main thread.
    val once: (Boolean) -> Unit = { b ->
      if (!fired) {
        fired = true
        mainHandler.post { callback(b) }
      }
    }
    worker.execute {
      try {
        // 先装监听器，再调 checkEnv
        h.setAuthListener(CheckEnvTokenListener(onEnv = once, helper = h))
        h.checkEnvAvailable(2)
        // Timeout is floored at 1000 ms (500 becomes 1000, 3000 stays 3000) and counted from when
        // checkEnvAvailable returns, because it is posted only after that call.
        val guard = timeoutMs.toLong().coerceAtLeast(1000L)
        mainHandler.postDelayed({ once(false) }, guard)
      } catch (e: Throwable) {
        // A throw from setAuthListener or checkEnvAvailable reports unavailable through the same
        // single-shot gate.
        once(false)
      }
    }
  }

  /** getLoginToken 前置预加载。 */
  @JvmStatic
  fun accelerateLogin(timeoutMs: Int, callback: (Boolean) -> Unit) {
    // Same early failures as checkEnv, also posted to the main thread.
    val h0 = ensureHelper()
    if (h0 == null) {
      mainHandler.post {
        callback(false)
      }
      return
    }
    if (!sdkInfoSet) {
      mainHandler.post {
        callback(false)
      }
      return
    }
    worker.execute {
      try {
        // Timeout floored at 1000 ms; the callback goes to AccelerateLoginListener, and this
        // method itself reports only a thrown exception.
        val safe = timeoutMs.coerceAtLeast(1000)
        h0.accelerateLoginPage(safe, AccelerateLoginListener(callback))
      } catch (e: Throwable) {
        mainHandler.post {
          callback(false)
        }
      }
    }
  }

  /** 关闭原生授权页并清除等待状态。 */
  @JvmStatic
  fun quitLoginPage() {
    // The SDK UI is hidden first, then pending state is cleared; the pending callback is dropped
    // without being invoked, and any later SDK result is ignored by handleTokenCallback because
    // awaitingToken is false.
    dismissNativeAuthUi()
    awaitingToken = false
    loginCallback = null
  }

  internal fun dismissNativeAuthUi() {
    // Exceptions are swallowed, so this can be called when no page is showing; a null helper makes
    // both calls no-ops.
    try {
      helper?.hideLoginLoading()
      helper?.quitLoginPage()
    } catch (e: Throwable) {
    }
  }

  // ============== 授权页 UI 配置（动态注册 View） ==============

  /** 返回图标矢量路径（1024 视口）。 */
  private const val APP_BACK_ICON_PATH =
    "M562.8,374.4H188.6l170.9,-162.5c14.3,-13.6 14.3,-35.7 0,-49.4,-14.3,-13.6,-37.6,-13.6,-51.9,0L74.1,384.6c-14.3,13.6,-14.3,35.8,0,49.4l233.5,222.1c14.3,13.6,37.6,13.6,51.9,0,14.3,-13.6,14.3,-35.7,0,-49.4L188.6,444.2h374.2C842,444.2,887,651.5,887,800.6v34.9c0,19.3,16.4,34.9,36.7,34.9s36.7,-15.6,36.7,-34.9v,-34.9c0,-197.3,-73.7,-426.2,-397.6,-426.2z"

  /** × 关闭图标。 */
  private fun closeGlyphDrawable(density: Float, strokeColor: Int = Color.parseColor("#737373")): Drawable {
    // 24 dp rounded to pixels, at least 36 px (density 3 gives 72, density 1 gives 36); stroke is
    // 2 dp but never under 2 px.
    val size = (24f * density).roundToInt().coerceAtLeast(36)
    val stroke = (density * 2f).coerceAtLeast(2f)
    return object : Drawable() {
      private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        strokeCap = Paint.Cap.ROUND
        color = strokeColor
      }

      override fun draw(canvas: Canvas) {
        val b = bounds
        // The cross is inset by 30% of the shorter side, so on 72×72 bounds each line runs between
        // 21.6 and 50.4 on both axes.
        val inset = min(b.width(), b.height()) * 0.3f
        canvas.drawLine(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset, paint)
        canvas.drawLine(b.right - inset, b.top + inset, b.left + inset, b.bottom - inset, paint)
      }

      override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
      }

      override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
      }

      override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

      override fun getIntrinsicWidth(): Int = size

      override fun getIntrinsicHeight(): Int = size
    }
  }

  /** 返回图标（按 APP_BACK_ICON_PATH 填充绘制）。 */
  private fun appBackIconDrawable(density: Float, fillColor: Int = Color.parseColor("#0B1220")): Drawable {
    // 20 dp, at least 28 px; density 3 gives 60 px.
    val size = (density * 20f).roundToInt().coerceAtLeast(28)
    // If the path data fails to parse, an empty Path is used, so the icon draws nothing instead of
    // throwing.
    val path = try {
      PathParser.createPathFromPathData(APP_BACK_ICON_PATH)
    } catch (e: Throwable) {
      Path()
    }
    return object : Drawable() {
      private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = fillColor
      }

      override fun draw(canvas: Canvas) {
        val b = bounds
        // Path coordinates live in a 1024-unit square scaled uniformly to the shorter side (60×60
        // bounds give about 0.0586). Translating before scaling keeps the offset in pixels, and
        // save/restore leaves the canvas as it was.
        val scale = min(b.width(), b.height()) / 1024f
        canvas.save()
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        canvas.scale(scale, scale)
        canvas.drawPath(path, paint)
        canvas.restore()
      }

      override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
      }

      override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
      }

      override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

      override fun getIntrinsicWidth(): Int = size

      override fun getIntrinsicHeight(): Int = size
    }
  }

  private fun navBackGlyphDrawable(density: Float, strokeColor: Int = Color.parseColor("#0B1220")): Drawable {
    // Delegates to appBackIconDrawable, so this glyph is the filled back path, not a stroke.
    return appBackIconDrawable(density, strokeColor)
  }

  /** 协议勾选框图标。 */
  private fun checkBoxDrawable(checked: Boolean, density: Float): Drawable {
    // 18 dp, at least 24 px; density 3 gives 54 px.
    val size = (18f * density).roundToInt().coerceAtLeast(24)
    val primary = Color.parseColor("#0089FF")
    val border = Color.parseColor("#949AA9")
    return object : Drawable() {
      private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

      override fun draw(canvas: Canvas) {
        val b = bounds
        val cx = b.exactCenterX()
        val cy = b.exactCenterY()
        val stroke = density * 1.5f
        // Radius leaves 1.5 dp inside the bounds so the ring stroke is not clipped: 54 px bounds
        // at density 3 give r = 27 − 4.5 = 22.5.
        val r = min(b.width(), b.height()) / 2f - stroke
        if (checked) {
          paint.style = Paint.Style.FILL
          paint.color = primary
          canvas.drawCircle(cx, cy, r, paint)
          paint.style = Paint.Style.STROKE
          paint.strokeWidth = density * 2f
          paint.strokeCap = Paint.Cap.ROUND
          paint.color = Color.WHITE
          val mark = Path()
          // Tick points are fractions of r, so the mark scales with the bounds.
          mark.moveTo(cx - r * 0.45f, cy)
          mark.lineTo(cx - r * 0.1f, cy + r * 0.35f)
          mark.lineTo(cx + r * 0.45f, cy - r * 0.3f)
          canvas.drawPath(mark, paint)
        } else {
          paint.style = Paint.Style.STROKE
          paint.strokeWidth = stroke
          paint.color = border
          canvas.drawCircle(cx, cy, r, paint)
        }
      }

      override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
      }

      override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
      }

      override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

      override fun getIntrinsicWidth(): Int = size

      override fun getIntrinsicHeight(): Int = size
    }
  }

  // ============== 主页面背景渐变 ==============

  private fun pageGradientDrawable(): GradientDrawable {
    // The top colour equals bgColor in applyUi, which colours the status and nav bars, so the page
    // runs on from them.
    return GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.parseColor("#D0DEEC"), Color.parseColor("#F7F8FA")))
  }

  /** 去掉协议名两端的书名号。 */
  private fun plainPrivacyName(raw: String): String {
    // Strips any number of leading 《 and trailing 》, then trims again: " 《《隐私政策》 " becomes "隐私政策".
    var s = raw.trim()
    while (s.startsWith("《")) {
      s = s.removePrefix("《")
    }
    while (s.endsWith("》")) {
      s = s.removeSuffix("》")
    }
    return s.trim()
  }

  /** 协议名统一加书名号；空名返回空串。 */
  private fun privacyLinkName(raw: String): String {
    // "隐私政策" and "《隐私政策》" both become "《隐私政策》"; "《》" or a blank name yields an empty string, which
    // applyUi treats as no link.
    val s = plainPrivacyName(raw)
    if (s.isBlank()) {
      return ""
    }
    return "《" + s + "》"
  }

  private fun solidRoundedDrawable(color: Int, radiusDp: Float, density: Float): GradientDrawable {
    val drawable = GradientDrawable()
    drawable.shape = GradientDrawable.RECTANGLE
    drawable.setColor(color)
    // Radius is given in dp and converted to pixels here.
    drawable.cornerRadius = radiusDp * density
    return drawable
  }

  private fun loginBtnSolidDrawable(density: Float): GradientDrawable {
    // 26 dp is half the 52 dp button height set in applyUi, which gives a pill shape.
    return solidRoundedDrawable(Color.parseColor("#0089FF"), 26f, density)
  }

  private fun pnvsFormWidth(containerW: Float): Int {
    // Width in dp: window width minus 56, capped at 320, at least 1. So 360 gives 304, 800 gives
    // 320, and 40 gives 1.
    return max(1f, min(containerW - 56f, 320f)).roundToInt()
  }

  /** 隐私未勾选时拦截 SDK 的 PrivacyDialogActivity，改为 Toast 提示。 */
  internal var loginCallback: ((String) -> Unit)? = null

  /**
   * Keeps the lifecycle callbacks from being registered more than once.
   */
  @Volatile
  private var privacyDialogGuardInstalled = false

  private fun installPrivacyDialogGuard(ctx: Context) {
    if (privacyDialogGuardInstalled) {
      return
    }
    // If the application context is not an Application, this returns without setting the flag, so
    // a later call tries again.
    val app = ctx.applicationContext as? Application ?: return
    // The flag is set before registering and reset if registration throws, so a failed attempt is
    // retried on the next ensureHelper.
    privacyDialogGuardInstalled = true
    try {
      app.registerActivityLifecycleCallbacks(PrivacyDialogGuardCallbacks())
    } catch (e: Throwable) {
      privacyDialogGuardInstalled = false
    }
  }

  /**
   * Matching is a substring test on the class name. Any such activity gets the toast, is finished,
   * and has its loading hidden; any other activity is left untouched.
   */
  internal fun killPrivacyDialogIfNeeded(activity: Activity) {
    try {
      val name = activity.javaClass.name
      if (!name.contains("PrivacyDialogActivity")) {
        return
      }
      // If the name lookup or the toast step throws, the method returns before finishing the
      // activity.
      toastPrivacyCheckRequired(activity)
    } catch (e: Throwable) {
      return
    }
    try {
      activity.finish()
    } catch (e: Throwable) {
    }
    try {
      helper?.hideLoginLoading()
    } catch (e: Throwable) {
    }
  }

  internal fun toastPrivacyCheckRequired(ctx: Context?) {
    if (ctx == null) {
      return
    }
    try {
      // Prefers the application context, because the caller finishes the activity right after;
      // posting to the main handler lets this run from any thread.
      val context = ctx.applicationContext ?: ctx
      mainHandler.post {
        try {
          Toast.makeText(context, "请先勾选同意协议", Toast.LENGTH_SHORT).show()
        } catch (e: Throwable) {
        }
      }
    } catch (e: Throwable) {
    }
  }

  /** 统一事件出口（含 main 切换），回调异常均静默以免影响 UI。 */
  internal fun emit(json: JSONObject, cb: ((String) -> Unit)?) {
    // Serialized on the calling thread before posting; a null cb still posts, but the posted
    // runnable does nothing.
    val text = json.toString()
    mainHandler.post {
      try {
        cb?.invoke(text)
      } catch (e: Throwable) {
      }
    }
  }

  // ============== Token 解析 ==============

  private fun resultJson(ok: Boolean, code: String, token: String, msg: String, cancelled: Boolean = false, otherLogin: Boolean = false): JSONObject {
    // Every result carries the same six keys; cancelled and otherLogin default to false.
    return JSONObject(mapOf("ok" to ok, "code" to code, "token" to token, "msg" to msg, "cancelled" to cancelled, "otherLogin" to otherLogin))
  }

  /** 解析 SDK 回调串（TokenRet，失败时按普通 JSON 解析），并向等待中的登录回调发出结果。 */
  internal fun handleTokenCallback(raw: String?, successPath: Boolean) {
    // Parsing tries TokenRet first, then plain JSON that accepts code or resultCode and msg or
    // message. If both fail, code stays empty and msg is the raw text; if TokenRet parses but has
    // a null msg, msg becomes empty.
    val text = raw ?: ""
    var code = ""
    var token = ""
    var msg = text
    try {
      val ret = TokenRet.fromJson(text)
      code = ret?.code ?: ""
      token = ret?.token ?: ""
      msg = ret?.msg ?: ""
    } catch (e: Throwable) {
      try {
        val o = JSONObject(text)
        code = o.optString("code", o.optString("resultCode", ""))
        token = o.optString("token", "")
        msg = o.optString("msg", o.optString("message", ""))
      } catch (e2: Throwable) {
      }
    }
    // 600001：授权页已唤起，继续等待
    if (!awaitingToken || code == "600001") {
      return
    }
    // Captured before the state is cleared so emit still receives the callback.
    val cb = loginCallback
    // Only code 600000 counts as success, and an empty message is replaced by "ok".
    if (code == "600000") {
      awaitingToken = false
      loginCallback = null
      dismissNativeAuthUi()
      emit(resultJson(true, code, token, msg.ifEmpty { "ok" }), cb)
      return
    }
    // A failure is final for a user-cancel code, for 700001 (flagged otherLogin), or when
    // successPath is false; any other code on the success path leaves the login pending.
    val cancelled = isUserCancelCode(code)
    val otherLogin = code == "700001"
    if (cancelled || otherLogin || !successPath) {
      awaitingToken = false
      loginCallback = null
      dismissNativeAuthUi()
      // A cancel with no message keeps msg empty; another failure with no message gets 一键登录失败, and
      // an empty code becomes 600011.
      val outMsg = if (msg.isEmpty()) (if (cancelled) "" else "一键登录失败") else msg
      emit(resultJson(false, code.ifEmpty { "600011" }, "", outMsg, cancelled, otherLogin), cb)
    }
  }

  // ============== 一键登录（授权页拉起） ==============

  internal fun isUserCancelCode(code: String): Boolean {
    // Exactly four codes count as user cancellation and set cancelled in the failure result.
    return when (code) {
      "700000", "700010", "700011", "700020" -> true
      else -> false
    }
  }

  /** 拉起授权页获取登录 token，结果以 JSON 字符串回调。 */
  @JvmStatic
  fun getLoginToken(activity: Activity?, uiJson: String?, timeoutMs: Int, callback: (String) -> Unit) {
    // A missing helper, a missing key, or an Activity that is null, finishing or destroyed all
    // fail with code 600002.
    val h = ensureHelper()
    if (h == null || !sdkInfoSet || activity == null || activity.isFinishing || activity.isDestroyed) {
      emit(resultJson(false, "600002", "", "SDK 未初始化或无 Activity"), callback)
      return
    }
    // Only one login at a time; the pending one keeps its callback.
    if (awaitingToken) {
      emit(resultJson(false, "600026", "", "登录进行中", false), callback)
      return
    }
    // Pending state is set before any SDK call, so a result delivered while getLoginToken runs is
    // accepted.
    loginCallback = callback
    awaitingToken = true
    try {
      applyUi(h, uiJson, activity)
      h.expandAuthPageCheckedScope(true)
      h.setAuthPageUseDayLight(true)
      // Timeout floored at 3000 ms.
      h.getLoginToken(activity, timeoutMs.coerceAtLeast(3000))
    } catch (e: Throwable) {
      // If any step throws, pending state is rolled back and the exception message, or a default
      // text, is reported.
      awaitingToken = false
      loginCallback = null
      emit(resultJson(false, "600002", "", e.message ?: "唤起授权页失败"), callback)
    }
  }

  /**
   * Offsets and sizes are in dp or sp and go straight to AuthUIConfig setters and the custom view
   * builders.
   */
  private data class ChromeLayout(val landscape: Boolean, val compact: Boolean, val winW: Float, val winH: Float, val formW: Int, val sideMargin: Int, val heroTop: Int, val heroPadRight: Int, val numberTop: Int, val sloganTop: Int, val loginTop: Int, val switchY: Int, val privacyBottom: Int, val siteBottom: Int, val aiTop: Int, val aiSizeSp: Float, val showAi: Boolean, val numberSizeDp: Int, val brandSizeSp: Float, val titleSizeSp: Float)

  private fun resolveChrome(appLandscape: Boolean, screenWDp: Float, screenHDp: Float): ChromeLayout {
    /**
     * The short side is at least 320 dp and the long side at least 480 dp, which bounds every
     * offset derived below.
     */
    val minSide = min(screenWDp, screenHDp).coerceAtLeast(320f)
    val maxSide = max(screenWDp, screenHDp).coerceAtLeast(480f)
    // 强制横屏或屏宽大于屏高时按横屏排版
    val landscape = appLandscape || screenWDp > screenHDp
    /**
     * In landscape the window width is the long side, in portrait the short side.
     */
    val winW = if (landscape) maxSide else minSide
    val winH = if (landscape) minSide else maxSide
    /**
     * Compact means landscape, or portrait shorter than 700 dp.
     */
    val compact = landscape || winH < 700f
    val formW = pnvsFormWidth(winW)
    val sideMargin = max(0, ((winW - formW) / 2f).roundToInt())
    /**
     * Example: 1080×2400 px at density 3 is 360×800 dp, which is portrait and not compact, with
     * winW 360, formW 304, sideMargin 28 and the fixed offsets below.
     */
    if (!compact) {
      return ChromeLayout(landscape = false, compact = false, winW = winW, winH = winH, formW = formW, sideMargin = sideMargin, heroTop = 0, heroPadRight = 120, numberTop = 220, sloganTop = 260, loginTop = 300, switchY = 380, privacyBottom = 54, siteBottom = 28, aiTop = 0, aiSizeSp = 132f, showAi = true, numberSizeDp = 26, brandSizeSp = 30f, titleSizeSp = 22f)
    }
    val winHClamped = winH
    /**
     * Compact offsets are chained: portrait number 140, login 192, switch 248; landscape 88, 124,
     * 180. In landscape the privacy block sits 38 dp above the 8 dp site label.
     */
    var numberTop = if (landscape) 88 else 140
    var loginTop = numberTop + (if (landscape) 36 else 52)
    var switchY = loginTop + 56
    val siteBottom = if (landscape) 8 else 16
    val privacyBottom = if (landscape) siteBottom + 38 else 16
    val numSp = if (landscape) 22 else 26
    /**
     * Content bottom is estimated as loginTop + 96, and usable height as window height minus
     * privacyBottom minus 48; portrait 360×640 gives 288 against 576, so nothing moves.
     */
    val maxContentBottomGuess = loginTop + 96
    val availBottomGuess = winHClamped - privacyBottom - 40f - 8
    if (maxContentBottomGuess.toFloat() > availBottomGuess) {
      // 内容底部超出可用高度时上移主内容
      val over = (maxContentBottomGuess.toFloat() - availBottomGuess).roundToInt()
      // Content moves up by the overflow, but the number row stays at least 96 dp (portrait) or 56
      // dp (landscape) from the top, and the gaps that follow are tighter.
      numberTop = max(if (landscape) 56 else 96, numberTop - over)
      loginTop = numberTop + (if (landscape) 32 else 48)
      switchY = loginTop + (if (landscape) 50 else 48)
    }
    return ChromeLayout(landscape = landscape, compact = true, winW = winW, winH = winH, formW = formW, sideMargin = sideMargin, heroTop = 0, heroPadRight = if (landscape) 28 else 120, numberTop = numberTop, sloganTop = numberTop + (if (landscape) 22 else 36), loginTop = loginTop, switchY = switchY, privacyBottom = privacyBottom, siteBottom = siteBottom, aiTop = 0, aiSizeSp = if (landscape) 88f else 80f, showAi = true, numberSizeDp = numSp, brandSizeSp = if (landscape) 26f else 30f, titleSizeSp = if (landscape) 20f else 22f)
  }

  /** 品牌区：品牌名 + 副标题 + 渐变短条 + 页面标题。 */
  private fun buildBrandHero(ctx: Context, layout: ChromeLayout, density: Float, brandName: String, subtitle: String, pageTitle: String, textDark: Int, subtitleColor: Int, primary: Int): View {
    val root = LinearLayout(ctx)
    root.orientation = LinearLayout.VERTICAL
    root.gravity = Gravity.START
    // Decorative views take no touches or focus, so they do not block the SDK controls beneath.
    root.isClickable = false
    root.isFocusable = false
    // Left padding is 28 dp; the right padding (120 portrait, 28 compact landscape) keeps the text
    // out of the right side, where the watermark sits.
    root.setPadding(dp(density, 28), 0, dp(density, layout.heroPadRight), 0)

    val brand = TextView(ctx)
    brand.text = brandName
    brand.setTextColor(textDark)
    brand.setTextSize(TypedValue.COMPLEX_UNIT_SP, layout.brandSizeSp)
    brand.typeface = Typeface.DEFAULT_BOLD
    brand.maxLines = 2
    brand.isClickable = false
    root.addView(brand)

    val sub = TextView(ctx)
    sub.text = subtitle
    sub.setTextColor(subtitleColor)
    sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    sub.maxLines = 2
    sub.isClickable = false
    val subLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    subLp.topMargin = dp(density, 8)
    sub.layoutParams = subLp
    root.addView(sub)

    val bar = View(ctx)
    // A 36×3 dp bar with a gradient from the primary colour to a lighter blue.
    val barBg = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(primary, Color.parseColor("#7EC4FF")))
    barBg.cornerRadius = 2f * density
    bar.background = barBg
    val barLp = LinearLayout.LayoutParams(dp(density, 36), dp(density, 3))
    barLp.topMargin = dp(density, if (layout.landscape) 10 else 14)
    bar.layoutParams = barLp
    bar.isClickable = false
    root.addView(bar)

    val title = TextView(ctx)
    title.text = pageTitle
    title.setTextColor(textDark)
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, layout.titleSizeSp)
    title.typeface = Typeface.DEFAULT_BOLD
    title.isClickable = false
    val titleLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    titleLp.topMargin = dp(density, if (layout.landscape) 12 else 18)
    title.layoutParams = titleLp
    root.addView(title)

    val rootLp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    rootLp.topMargin = dp(density, layout.heroTop)
    root.layoutParams = rootLp
    return root
  }

  /** AI 水印：右上半透明圆 + 半透明 "AI"。 */
  private fun buildAiWatermark(ctx: Context, layout: ChromeLayout, density: Float): View {
    val circle = View(ctx)
    val circleBg = GradientDrawable()
    circleBg.shape = GradientDrawable.OVAL
    // Alpha 71 of 255, about 28% white.
    circleBg.setColor(Color.argb(71, 255, 255, 255))
    circle.background = circleBg
    circle.isClickable = false
    val circleLp = FrameLayout.LayoutParams(dp(density, 220), dp(density, 220))
    circleLp.gravity = Gravity.TOP or Gravity.END
    // Negative margins push the 220 dp circle past the top and right edges, so only part of it
    // shows.
    circleLp.topMargin = dp(density, -30)
    circleLp.marginEnd = dp(density, -70)

    val ai = TextView(ctx)
    ai.text = "AI"
    ai.setTextColor(Color.argb(87, 255, 255, 255))
    ai.setTextSize(TypedValue.COMPLEX_UNIT_SP, layout.aiSizeSp)
    ai.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    ai.includeFontPadding = false
    ai.isClickable = false
    val aiLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    aiLp.gravity = Gravity.TOP or Gravity.END
    aiLp.topMargin = dp(density, layout.aiTop)
    aiLp.marginEnd = dp(density, -6)

    val root = FrameLayout(ctx)
    root.isClickable = false
    root.isFocusable = false
    root.addView(circle, circleLp)
    root.addView(ai, aiLp)
    // At least 220 dp high to hold the circle; in the non-compact layout 0 + 132 + 24 = 156, so
    // 220 is used.
    root.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(density, max(220, layout.aiTop + layout.aiSizeSp.roundToInt() + 24)))
    return root
  }

  /** 底部站点文字。 */
  private fun buildSiteLabel(ctx: Context, layout: ChromeLayout, density: Float): View {
    val label = TextView(ctx)
    label.text = "www.example-site.example"
    label.setTextColor(Color.parseColor("#64748B"))
    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    label.gravity = Gravity.CENTER
    label.isClickable = false
    val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    // Pinned to the parent bottom with a siteBottom margin of 28, 16 or 8 dp.
    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
    lp.bottomMargin = dp(density, layout.siteBottom)
    label.layoutParams = lp
    return label
  }

  /** 关闭 SDK 自带的隐私二次确认弹窗。 */
  private fun applyPrivacyAlertStyle(builder: AuthUIConfig.Builder, layout: ChromeLayout, density: Float, primary: Int) {
    // Turns off the SDK's secondary privacy confirmation, its auto-login, and its mask.
    builder.setPrivacyAlertIsNeedShow(false).setPrivacyAlertIsNeedAutoLogin(false).setPrivacyAlertMaskIsNeedShow(false)
  }

  /** 将授权页 JSON 配置应用到 AuthUIConfig */
  private fun applyUi(h: PhoneNumberAuthHelper, uiJson: String?, host: Context?) {
    // Prefers the host Activity; a null, blank or unparsable uiJson becomes an empty object, so
    // every default applies.
    val ctx = host ?: appContext()
    val json = try {
      if (uiJson == null || uiJson.isBlank()) JSONObject() else JSONObject(uiJson)
    } catch (e: Throwable) {
      JSONObject()
    }
    // The button text falls back to the default when blank, but switchText may be blank, which
    // hides the switch below.
    val loginBtnText = json.optString("loginBtnText", "本机号码一键登录").ifBlank { "本机号码一键登录" }
    val switchText = json.optString("switchText", "短信验证码登录")
    val privacyChecked = json.optBoolean("privacyChecked", false)
    val landscape = json.optBoolean("landscape", false)
    // --- 展示文案（取自 uiJson，缺省用默认值） ---
    val appName = json.optString("appName", "示例应用").ifBlank { "示例应用" }
    val appSubtitle = json.optString("appSubtitle", "高质量汽修资料库").ifBlank { "高质量汽修资料库" }
    val pageTitle = json.optString("pageTitle", "登录").ifBlank { "登录" }
    val privacyOneRaw = json.optString("privacyOneName", "用户服务协议")
    val privacyOneLink = privacyLinkName(privacyOneRaw)
    val privacyOneUrl = json.optString("privacyOneUrl", "")
    val privacyTwoRaw = json.optString("privacyTwoName", "隐私政策")
    val privacyTwoLink = privacyLinkName(privacyTwoRaw)
    val privacyTwoUrl = json.optString("privacyTwoUrl", "")
    val primary = Color.parseColor("#0089FF")
    val textDark = Color.parseColor("#0B1220")
    val sloganColor = Color.parseColor("#99000000")
    val subtitleColor = Color.parseColor("#3F4E63")
    val bgColor = Color.parseColor("#D0DEEC")
    val d: DisplayMetrics? = ctx?.getResources()?.getDisplayMetrics()
    // Without a context, density 3 and 1080×1920 px are assumed, that is 360×640 dp.
    val density = d?.density ?: 3f
    var pkg = ctx?.getPackageName() ?: ""
    val widthDp = (d?.widthPixels ?: 1080) / density
    val heightDp = (d?.heightPixels ?: 1920) / density
    val c = resolveChrome(landscape, widthDp, heightDp)
    // 6 in landscape and 7 otherwise, passed to setScreenOrientation below.
    val screenOrientation = if (c.landscape) 6 else 7
    try {
      h.keepAuthPageLandscapeFullSreen(c.landscape)
    } catch (e: Throwable) {
    }
    val loginBtnDrawable = loginBtnSolidDrawable(density)
    // Horizontal margin for the button and privacy text, never below 28 dp.
    val side = max(28, c.sideMargin)
    // Vertical offsets come from ChromeLayout, checkbox images from checkBoxDrawable, and the
    // operator agreement is placed at index 2 among the privacy texts, joined by the connector
    // strings.
    val auth = AuthUIConfig.Builder().setLightColor(true).setStatusBarColor(bgColor).setStatusBarHidden(true).setNavHidden(false).setNavReturnHidden(false).setNavColor(bgColor).setNavText("").setNavTextColor(textDark).setNavReturnImgDrawable(appBackIconDrawable(density, textDark)).setNavReturnImgWidth(20).setNavReturnImgHeight(20).setWebViewStatusBarColor(Color.WHITE).setWebNavColor(Color.WHITE).setWebNavTextColor(textDark).setWebNavTextSizeDp(17).setWebNavReturnImgDrawable(appBackIconDrawable(density, textDark)).setPageBackgroundDrawable(pageGradientDrawable()).setLogoHidden(true).setHiddenLoading(true).setSloganText("认证服务由运营商提供").setSloganTextColor(sloganColor).setSloganTextSizeDp(12).setNumberColor(textDark).setNumberSizeDp(c.numberSizeDp).setLogBtnText(loginBtnText).setLogBtnTextColor(Color.WHITE).setLogBtnTextSizeDp(16).setLogBtnWidth(c.formW).setLogBtnHeight(52).setLogBtnMarginLeftAndRight(side).setLogBtnLayoutGravity(Gravity.CENTER_HORIZONTAL).setLogBtnBackgroundDrawable(loginBtnDrawable).setLogBtnTypeface(Typeface.DEFAULT_BOLD).setLogBtnToastHidden(true).setPrivacyState(privacyChecked).setCheckboxHidden(false).setUncheckedImgDrawable(checkBoxDrawable(false, density)).setCheckedImgDrawable(checkBoxDrawable(true, density)).setPrivacyBefore("已阅读并同意").setPrivacyEnd("并使用本机号码登录").setAppPrivacyColor(sloganColor, primary).setVendorPrivacyPrefix("《").setVendorPrivacySuffix("》").setPrivacyOperatorIndex(2).setPrivacyConectTexts(arrayOf("、", "和")).setPrivacyOffsetY_B(c.privacyBottom).setPrivacyMargin(side).setCheckBoxWidth(18).setCheckBoxHeight(18).setPrivacyTextSizeDp(12).setProtocolGravity(Gravity.START).setProtocolLayoutGravity(Gravity.START).setScreenOrientation(screenOrientation).setNumFieldOffsetY(c.numberTop).setSloganOffsetY(c.sloganTop).setLogBtnOffsetY(c.loginTop).setSwitchOffsetY(c.switchY)
    applyPrivacyAlertStyle(auth, c, density, primary)
    auth.setPrivacyAlertIsNeedShow(false).setPrivacyAlertIsNeedAutoLogin(false).setPrivacyAlertMaskIsNeedShow(false)
    // The protocol action and package are set only when a package name was found.
    if (!(pkg.isBlank())) {
      auth.setProtocolAction("com.aimcbd.app.pnvs.PROTOCOL_WEB").setPackageName(pkg)
    }
    if (!(switchText.isBlank())) {
      auth.setSwitchAccHidden(false).setSwitchAccText(switchText).setSwitchAccTextColor(primary).setSwitchAccTextSizeDp(15).setSwitchTypeface(Typeface.DEFAULT)
    } else {
      auth.setSwitchAccHidden(true)
    }
    // Each agreement link is added only when both its name and URL are non-blank; the default
    // names have no default URL, so links appear only when uiJson supplies URLs.
    if (!(privacyOneLink.isBlank()) && !(privacyOneUrl.isBlank())) {
      auth.setAppPrivacyOne(privacyOneLink, privacyOneUrl)
    }
    if (!(privacyTwoLink.isBlank()) && !(privacyTwoUrl.isBlank())) {
      auth.setAppPrivacyTwo(privacyTwoLink, privacyTwoUrl)
    }
    try {
      // Views registered by an earlier call are removed first, so repeated logins do not stack
      // duplicates.
      h.removeAuthRegisterViewConfig()
    } catch (e: Throwable) {
    }
    try {
      h.removeAuthRegisterXmlConfig()
    } catch (e: Throwable) {
    }
    try {
      h.removePrivacyAuthRegisterViewConfig()
    } catch (e: Throwable) {
    }
    if (ctx != null) {
      try {
        if (c.showAi) {
          // All three views use root view id 0 and are added in the order watermark, brand, then
          // site label.
          h.addAuthRegistViewConfig("pnvs_ai", AuthRegisterViewConfig.Builder().setView(buildAiWatermark(ctx, c, density)).setRootViewId(0).build())
        }
        h.addAuthRegistViewConfig("pnvs_brand", AuthRegisterViewConfig.Builder().setView(buildBrandHero(ctx, c, density, appName, appSubtitle, pageTitle, textDark, subtitleColor, primary)).setRootViewId(0).build())
        h.addAuthRegistViewConfig("pnvs_site", AuthRegisterViewConfig.Builder().setView(buildSiteLabel(ctx, c, density)).setRootViewId(0).build())
      } catch (e: Throwable) {
      }
    }
    try {
      // The listener receives the resolved context and the original host, which may be null.
      h.setUIClickListener(AuthUiClickListener(h, ctx, host))
    } catch (e: Throwable) {
    }
    // The privacy alert is switched off once more, just before create, so the built config carries
    // these values.
    auth.setPrivacyAlertIsNeedShow(false).setPrivacyAlertIsNeedAutoLogin(false).setPrivacyAlertMaskIsNeedShow(false)
    // The config is applied last, after the custom views and click listener are registered.
    h.setAuthUIConfig(auth.create())
  }

  private fun dp(density: Float, v: Int): Int {
    // Rounds to the nearest pixel: 28 dp at density 2.75 gives 77.
    return (v * density).roundToInt()
  }
}
