/*
 * Custom middle button of a tab bar. bindItem applies text and style, then shows either an
 * icon-font glyph or an image icon, and finally the background image. Images load through
 * appContext.bitmapLoader. For each image the view keeps the last URL and a request counter: an
 * unchanged URL is not reloaded, and a callback from a superseded load or after disposal is
 * ignored.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.GenericDraweeView
import io.dcloud.uniappxv.utils.ValueHelper.value2px
import kotlin.math.roundToInt

internal class TabBarMidView(
    context: Context,
    val appContext: AppRuntime,
    onClick: () -> Unit,
) : RelativeLayout(context) {
    val bgImageView: GenericDraweeView
    val iconView: GenericDraweeView
    val iconTextView: TextView
    val titleView: TextView
    var bgImageUrl: String? = null
    var iconUrl: String? = null
    /**
     * textRequestId is the counter used for background image loads.
     */
    var textRequestId: Long = 0
    var iconRequestId: Long = 0
    /**
     * Checked by bindItem and by both load callbacks; nothing in this class sets it.
     */
    var disposed: Boolean = false

    init {
        LayoutInflater.from(context).inflate(R.layout.uni_app_x_tabbar_mid, this, true)

        // These throw if the inflated layout lacks any of these ids.
        bgImageView = findViewById(R.id.bgImg)!!
        iconView = findViewById(R.id.tabIV)!!
        iconTextView = findViewById(R.id.tabIconTV)!!
        titleView = findViewById(R.id.tabTV)!!

        // Clipping is off so the icon and background may draw beyond the view bounds.
        clipChildren = false
        clipToPadding = false

        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }

        iconView.hierarchy.actualImageScaleType = ScalingUtils.ScaleType.FIT_CENTER
        bgImageView.hierarchy.actualImageScaleType = ScalingUtils.ScaleType.FIT_XY

        // A fade duration of 0 makes images appear without a crossfade.
        iconView.hierarchy.fadeDuration = 0
        bgImageView.hierarchy.fadeDuration = 0
    }

    fun bindItem(
        item: TabBarMidButtonState,
        style: TabBarStyleState,
        iconFont: Typeface?,
    ) {
        if (disposed) return

        contentDescription = item.text
        titleView.text = item.text
        titleView.visibility = if (item.text.isEmpty()) View.GONE else View.VISIBLE
        titleView.setTextColor(ColorGradientUtils.parseColor(style.color, Color.BLACK))
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, value2px(style.fontSizeSp))
        (titleView.layoutParams as LayoutParams).let { layoutParams ->
            layoutParams.bottomMargin = ((value2px(style.heightDp) - value2px(style.iconWidthDp) -
                    value2px(style.spacingDp) - value2px(style.fontSizeSp)) / 2).roundToInt()
            // The bottom margin set above centres title and icon vertically: (height - iconWidth -
            // spacing - fontSize) / 2 in pixels. Example: 56, 24, 4 and 12 give 8.
            titleView.layoutParams = layoutParams
        }

        // A negative width clamps to 0, which disables both icon kinds.
        val size = value2px(item.iconWidthDp).roundToInt().coerceAtLeast(0)
        if (item.iconFont != null && iconFont != null && size > 0) {
            // Bumping the counter and clearing iconUrl invalidate any pending image load and force
            // a reload if the item later switches back to an image.
            iconRequestId++
            iconUrl = null
            iconView.controller = null
            iconView.visibility = View.GONE

            iconTextView.typeface = iconFont
            iconTextView.text = item.iconFont.text
            iconTextView.setTextColor(ColorGradientUtils.parseColor(item.iconFont.color ?: style.color, Color.BLACK))
            iconTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                value2px(item.iconFont.fontSizeDp ?: item.iconWidthDp)
            )
            iconTextView.layoutParams = (iconTextView.layoutParams as LayoutParams).also {
                it.width = size
                it.height = size
            }
            iconTextView.visibility = View.VISIBLE
        } else {
            iconTextView.visibility = View.GONE
            loadIcon(value = item.iconPath, size = size)
        }

        loadBgImage(item.backgroundImage, item.widthDp, item.heightDp)
    }

    fun loadIcon(value: String?, size: Int) {
        iconTextView.visibility = View.GONE
        // An empty path or a zero size hides the icon and invalidates any pending load.
        if (value.isNullOrEmpty() || size <= 0) {
            iconRequestId++
            iconUrl = null
            iconView.controller = null
            iconView.visibility = View.GONE
            return
        }

        iconView.layoutParams = (iconView.layoutParams as LayoutParams).also {
            it.width = size
            it.height = size
        }
        iconView.visibility = View.VISIBLE
        // Same URL: the size and visibility above are still applied, but no new request is made.
        if (iconUrl == value) return

        iconUrl = value
        // The callback compares this captured id with the current counter, so only the latest
        // request may clear the image.
        val requestId = ++iconRequestId
        appContext.bitmapLoader.setImage(
            appContext.uriRewriter.resolveUri(Uri.parse(value)).toString(),
            iconView,
            size,
            size,
            { _, success, _ ->
                if (disposed || requestId != iconRequestId || value != iconUrl) return@setImage
                // A failed load clears the controller so no stale image stays visible.
                if (!success) {
                    iconView.controller = null
                }
            },
            false,
        )
    }

    fun loadBgImage(value: String?, widthDp: Float, heightDp: Float) {
        // Without a background URL the image is hidden and pending loads are invalidated.
        if (value.isNullOrEmpty()) {
            textRequestId++
            bgImageUrl = null
            bgImageView.controller = null
            bgImageView.visibility = View.GONE
            return
        }

        bgImageView.visibility = View.VISIBLE
        if (bgImageUrl == value) return

        bgImageUrl = value
        val requestId = ++textRequestId
        appContext.bitmapLoader.setImage(
            appContext.uriRewriter.resolveUri(Uri.parse(value)).toString(),
            bgImageView,
            value2px(widthDp).roundToInt().coerceAtLeast(1),
            value2px(heightDp).roundToInt().coerceAtLeast(1),
            { _, success, _ ->
                if (disposed || requestId != textRequestId || value != bgImageUrl) return@setImage
                if (!success) {
                    bgImageView.controller = null
                }
            },
            false,
        )
    }
}
