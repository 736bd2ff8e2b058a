/*
 * Shows a permission-purpose card as an overlay on the activity's content frame and removes it
 * again. show() trims its texts and posts to the main thread. There it drops any earlier tip,
 * measures the width and status-bar height, builds a card with an optional bold title and an
 * optional body, and adds it inside a full-width row near the top. The only shared state is a weak
 * reference to that row, which both show() and hide() clear through detachInternal() on the main
 * thread, so each new tip replaces the one recorded before it.
 */
package uts.sdk.modules.aimcbdHarmonyPermission

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference

/**
 * 通过 android.R.id.content 叠在界面上层显示权限用途提示；不依赖 uni Toast / ActivityThread。
 */
object PermissionTipsAndroidHelper {

	/**
	 * A weak reference to the row added by the last successful show(), so it does not keep the
	 * activity's views alive by itself; it is set back to null whenever the row is removed or
	 * building fails.
	 */
	@Volatile
	private var overlayRef: WeakReference<View>? = null

	/**
	 * Every view change is posted here, so show() and hide() may be called from any thread and run
	 * in the order they were posted.
	 */
	private val mainHandler = Handler(Looper.getMainLooper())

	private const val COLOR_TITLE = "#182431"
	private const val COLOR_BODY = "#99000000"
	private const val COLOR_CARD = "#FFFFFFFF"
	private const val COLOR_STROKE = "#0F000000"

	@JvmStatic
	fun show(activity: Activity, title: String, content: String) {
		val t = title.trim()
		val c = content.trim()
		// When both texts are blank nothing is posted, so an existing tip also stays as it is.
		if (t.isEmpty() && c.isEmpty()) {
			return
		}
		mainHandler.post {
			try {
				// Checked inside the posted block because the activity can finish between posting
				// and running.
				if (activity.isFinishing) {
					return@post
				}
				if (activity.isDestroyed) {
					return@post
				}
				// Removes the previous tip first, so repeated calls replace cards rather than
				// stack them.
				detachInternal()
				val density = activity.resources.displayMetrics.density
				val contentFrame = activity.findViewById<ViewGroup>(android.R.id.content) ?: return@post
				var w = (activity.resources.displayMetrics.widthPixels * 0.90f).toInt()
				// The width is the larger of 90% of the screen and 280dp: on a 1080px screen at
				// density 3, 972px beats 840px; on a 600px screen at density 3 the card gets
				// 840px.
				w = dp(density, 280f).coerceAtLeast(w)
				var statusH = 0
				try {
					val win = activity.window
					if (win != null) {
						val v = win.decorView
						val insets = v?.rootWindowInsets
						if (insets != null) {
							// On API 30 and up the system-bar top inset is read even while the
							// bars are hidden; earlier versions use the stable inset instead.
							statusH = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
								insets.getInsetsIgnoringVisibility(
									WindowInsets.Type.systemBars()
								).top
							} else {
								@Suppress("DEPRECATION")
								insets.stableInsetTop
							}
						}
					}
					// 取不到状态栏高度时回退到系统 dimen；读取 insets 抛异常时不回退
					if (statusH <= 0) {
						try {
							val id = activity.resources.getIdentifier(
								"status_bar_height",
								"dimen",
								"android"
							)
							if (id > 0) {
								statusH = activity.resources.getDimensionPixelSize(id)
							}
						} catch (_: Throwable) {
						}
					}
				} catch (ignored: Throwable) {
				}
				val card = LinearLayout(activity).apply {
					orientation = LinearLayout.VERTICAL
					setPadding(dp(density, 14f), dp(density, 12f), dp(density, 14f), dp(density, 12f))
					val bg = GradientDrawable().apply {
						setColor(Color.parseColor(COLOR_CARD))
						cornerRadius = dp(density, 12f).toFloat()
						setStroke(dp(density, 1f), Color.parseColor(COLOR_STROKE))
					}
					background = bg
					elevation = dp(density, 8f).toFloat()
					// A clickable card takes touches itself instead of passing them to the views
					// beneath it.
					isClickable = true
				}
				if (t.isNotEmpty()) {
					card.addView(
						TextView(activity).apply {
							text = t
							setTextColor(Color.parseColor(COLOR_TITLE))
							setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
							setTypeface(Typeface.DEFAULT_BOLD)
							// The 6dp gap under the title appears only when a body follows it.
							setPadding(0, 0, 0, if (c.isNotEmpty()) dp(density, 6f) else 0)
						},
						LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT
						)
					)
				}
				if (c.isNotEmpty()) {
					val bodyTv = TextView(activity)
					bodyTv.text = c
					bodyTv.setTextColor(Color.parseColor(COLOR_BODY))
					bodyTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
					bodyTv.setLineSpacing(dp(density, 2f).toFloat(), 1f)
					card.addView(
						bodyTv,
						LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT
						)
					)
				}
				val centerRow = FrameLayout(activity)
				centerRow.addView(
					card,
					FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
				)
				val rowLp = FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.TOP
				)
				// Places the card below the status bar plus 8dp, e.g. a 72px bar at density 3
				// gives 72 + 24 = 96px.
				rowLp.topMargin = statusH + dp(density, 8f)
				contentFrame.addView(centerRow, rowLp)
				// Moves the row to the end of the content frame's children so it draws above the
				// page.
				centerRow.bringToFront()
				overlayRef = WeakReference(centerRow)
			} catch (ignored: Throwable) {
				overlayRef = null
			}
		}
	}

	@JvmStatic
	fun hide() {
		mainHandler.post {
			detachInternal()
		}
	}

	/**
	 * Clears the reference before removal, so a row that was already collected or has no parent is
	 * simply forgotten.
	 */
	private fun detachInternal() {
		try {
			val ref = overlayRef ?: return
			val v = ref.get()
			overlayRef = null
			val p = v?.parent
			if (p is ViewGroup) {
				p.removeView(v)
			}
		} catch (ignored: Throwable) {
			overlayRef = null
		}
	}

	/**
	 * Converts dp to pixels, rounded to nearest: 14dp at density 2.625 is 36.75 + 0.5, truncated
	 * to 37.
	 */
	private fun dp(density: Float, dp: Float): Int {
		return (dp * density + 0.5f).toInt()
	}
}
