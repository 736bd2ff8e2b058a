/*
 * Builds a white page entirely in code that shows one web page. The page sits under a status-bar
 * spacer, a 44dp bar with a back arrow and a single-line title, a hairline divider and a thin
 * progress bar. onCreate stacks these rows in a vertical LinearLayout and gives the WebView all
 * the height that is left. It keeps the WebView in a field so that back presses step through its
 * history and onDestroy can stop and release it. The back arrow is a vector path drawn by a small
 * custom Drawable that scales to its bounds.
 */
package uts.sdk.modules.aimcbdPnvs

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.graphics.PathParser
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import kotlin.math.roundToInt

/**
 * 协议 WebView 页面，白底 + 44dp 返回栏 + 标题
 */
class PnvsProtocolWebActivity : Activity() {
  /**
   * Assigned in onCreate and cleared in onDestroy. When it is null, onBackPressed falls through to
   * the default behaviour.
   */
  private var webView: WebView? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Content draws under the status bar, so the spacer row below has to supply the top offset.
    // Dark status-bar icons keep them readable on the white background.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
    // A missing or blank "url" becomes "", and then nothing is loaded at the end of onCreate. A
    // missing or blank "name" falls back to "协议".
    val url = intent?.getStringExtra("url")?.trim() ?: ""
    val title = intent?.getStringExtra("name")?.trim()?.takeIf { it.isNotBlank() } ?: "协议"
    val d = resources.displayMetrics.density
    val navH = (NAV_H_DP * d).roundToInt()
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(Color.WHITE)
      layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
    val statusSpacer = View(this).apply {
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeightPx())
      setBackgroundColor(Color.WHITE)
    }
    root.addView(statusSpacer)
    val nav = FrameLayout(this).apply {
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, navH)
      setBackgroundColor(Color.WHITE)
    }
    val back = ImageView(this).apply {
      val pad = (10f * d).roundToInt()
      // Centers a 32dp box vertically in the bar. For example, at density 2 the bar is 88px, so
      // each side gets (88 - 64) / 2 = 12px. The value is clamped at 0 in case the bar is shorter
      // than 32dp.
      val vPad = (((navH - 32f * d) / 2f).roundToInt().coerceAtLeast(0))
      setPadding(pad, vPad, pad, vPad)
      setImageDrawable(navBackGlyphDrawable(d))
      scaleType = ImageView.ScaleType.CENTER_INSIDE
      contentDescription = "返回"
      layoutParams = FrameLayout.LayoutParams((40f * d).roundToInt(), navH, Gravity.START or Gravity.CENTER_VERTICAL)
      setOnClickListener { finish() }
    }
    nav.addView(back)
    val titleV = TextView(this).apply {
      text = title
      setTextColor(TITLE_COLOR)
      setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * d)
      paint.isFakeBoldText = true
      gravity = Gravity.CENTER
      maxLines = 1
      ellipsize = TextUtils.TruncateAt.END
      // Padding of 64dp on both sides keeps the centered title clear of the 40dp back button and
      // keeps it centered on the screen, not just in the free space.
      val sidePad = (64f * d).roundToInt()
      setPadding(sidePad, 0, sidePad, 0)
      layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
    nav.addView(titleV)
    root.addView(nav)
    val div = View(this).apply {
      // The divider is never thinner than 1px, so it stays visible on low-density screens.
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (1f * d).roundToInt().coerceAtLeast(1))
      setBackgroundColor(DIVIDER_COLOR)
    }
    root.addView(div)
    val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (2f * d).roundToInt().coerceAtLeast(2))
      max = 100
      progress = 0
      visibility = View.GONE
    }
    root.addView(progress)
    val wv = WebView(this).apply {
      // A height of 0 with weight 1 lets the WebView take whatever height remains below the fixed
      // rows.
      layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
      @Suppress("SetJavaScriptEnabled")
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      @Suppress("DEPRECATION")
      settings.cacheMode = WebSettings.LOAD_DEFAULT
      settings.useWideViewPort = true
      settings.loadWithOverviewMode = true
      @Suppress("DEPRECATION")
      settings.setSupportZoom(true)
      @Suppress("DEPRECATION")
      settings.builtInZoomControls = true
      @Suppress("DEPRECATION")
      settings.displayZoomControls = false
      @Suppress("DEPRECATION")
      settings.allowFileAccess = false
      webViewClient = WebViewClient()
      webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
          // The bar shows only while a load is in progress. A value of 0 or 100 hides it, so it
          // disappears once the page finishes.
          if (newProgress in 1..99) {
            progress.visibility = View.VISIBLE
            progress.progress = newProgress
          } else {
            progress.visibility = View.GONE
          }
        }
      }
    }
    webView = wv
    root.addView(wv)
    // 状态栏占位高度随实际 insets 调整
    ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
      val st = insets.getInsets(WindowInsetsCompat.Type.statusBars())
      val lp = statusSpacer.layoutParams
      // The spacer keeps its resource-based height unless the reported top inset is positive and
      // different. The insets are returned unconsumed so other views still receive them.
      if (lp.height != st.top && st.top > 0) {
        lp.height = st.top
        statusSpacer.layoutParams = lp
      }
      insets
    }
    setContentView(root)
    if (url.isNotBlank()) {
      wv.loadUrl(url)
    }
  }

  override fun onDestroy() {
    // Any exception from stopping or destroying the WebView is swallowed, so the field is still
    // cleared and super.onDestroy still runs.
    try {
      webView?.stopLoading()
      webView?.destroy()
    } catch (_: Throwable) {
      // ignore
    }
    webView = null
    super.onDestroy()
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    val w = webView
    // Back first walks the WebView's own history. It only leaves the activity when there is no
    // earlier page.
    if (w != null && w.canGoBack()) {
      w.goBack()
    } else {
      super.onBackPressed()
    }
  }

  /**
   * Gives the spacer its first height from the platform "status_bar_height" dimension, or 24dp if
   * that resource is not found. The insets listener in onCreate may replace this value later.
   */
  private fun statusBarHeightPx(): Int {
    val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resId > 0) {
      resources.getDimensionPixelSize(resId)
    } else {
      (24f * resources.displayMetrics.density).roundToInt()
    }
  }

  /** 返回箭头图标：1024 视口的 path 缩放到 bounds 的 90% 并居中绘制 */
  private fun navBackGlyphDrawable(density: Float): Drawable {
    // The intrinsic size is 20dp, but never below 28px. At density 1 that gives 28px, and at
    // density 3 it gives 60px.
    val sizePx = (20f * density).roundToInt().coerceAtLeast(28)
    // If parsing fails, the result is an empty Path. draw then returns early, so the button shows
    // no arrow but can still be clicked.
    val basePath = try {
      PathParser.createPathFromPathData(
        "M562.8,374.4H188.6l170.9,-162.5c14.3,-13.6 14.3,-35.7 0,-49.4,-14.3,-13.6,-37.6,-13.6,-51.9,0L74.1,384.6c-14.3,13.6,-14.3,35.8,0,49.4l233.5,222.1c14.3,13.6,37.6,13.6,51.9,0,14.3,-13.6,14.3,-35.7,0,-49.4L188.6,444.2h374.2C842,444.2,887,651.5,887,800.6v34.9c0,19.3,16.4,34.9,36.7,34.9s36.7,-15.6,36.7,-34.9v,-34.9c0,-197.3,-73.7,-426.2,-397.6,-426.2z"
      )
    } catch (_: Throwable) {
      Path()
    }
    return object : Drawable() {
      private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = TITLE_COLOR
      }
      override fun draw(canvas: Canvas) {
        val b = bounds
        if (basePath.isEmpty) return
        val m = Matrix()
        // The path is defined in a 1024-unit viewport. It is scaled to 90% of the shorter side of
        // the bounds, then shifted so the viewport center (512, 512) lands on the bounds center.
        // For 60×60 bounds, sc ≈ 0.0527 and the offset is 30 − 27 = 3px.
        val sc = (minOf(b.width(), b.height()) / 1024f) * 0.9f
        m.setScale(sc, sc)
        m.postTranslate(
          b.exactCenterX() - 512f * sc,
          b.exactCenterY() - 512f * sc,
        )
        // The transform is applied to a copy, so basePath stays in viewport units for every later
        // draw.
        val p = Path(basePath)
        p.transform(m)
        canvas.drawPath(p, paint)
      }

      override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
      }

      override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
      }

      @Deprecated("Deprecated in Java")
      override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT

      override fun getIntrinsicWidth(): Int = sizePx
      override fun getIntrinsicHeight(): Int = sizePx
    }
  }

  companion object {
    const val ACTION = "com.aimcbd.app.pnvs.PROTOCOL_WEB"
    private const val NAV_H_DP = 44f
    private const val TITLE_COLOR = 0xFF182431.toInt()
    private const val BACK_COLOR = 0xFF182431.toInt()
    private const val DIVIDER_COLOR = 0xFFE5E6EB.toInt()
  }
}
