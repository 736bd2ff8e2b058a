/*
 * Shows one tab bar entry with an icon, a label, and a red dot or a text badge. bindItem applies
 * item and style state and shows the icon as either an icon-font glyph or a loaded image. revision
 * and lastImageUrl keep image loads from repeating or going stale. Dot and badge are placed with
 * translations that depend on measured sizes, so onLayout places them again after each layout
 * pass.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.GenericDraweeView
import io.dcloud.uniappxv.utils.ValueHelper
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

class TabBarItemView(
  context: Context,
  val host: AppRuntime
) : RelativeLayout(context) {
  /**
   * Every change to the image state increments this, so tokens handed to earlier loads stop
   * matching it.
   */
  var revision: Long = 0
  /**
   * Holds the last URL that was requested. A bind with the same URL skips reloading, and resetting
   * it to null makes the next shown image load again.
   */
  var lastImageUrl: String? = null

  val contentWrapper: LinearLayout
  val iconFontView: TextView
  val tabImageView: GenericDraweeView
  val tabTextView: TextView
  val itemDotView: ImageView
  val itemBadgeView: TextView

  /**
   * While true, bindItem and onLayout return before touching anything.
   */
  var hidden: Boolean = false
    set(value) {
      field = value
    }

  init {
    // The layout is inflated without attaching and then added at full size, and each
    // findViewById!! throws if an id is missing.
    val view = LayoutInflater.from(context).inflate(R.layout.uni_app_x_tabbar_item, this, false)
    addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    contentWrapper = findViewById(R.id.contentWrapper)!!
    iconFontView = findViewById(R.id.iconfontTV)!!
    tabImageView = findViewById(R.id.tabIV)!!
    tabTextView = findViewById(R.id.tabTV)!!
    itemDotView = findViewById(R.id.itemDot)!!
    itemBadgeView = findViewById(R.id.itemBadge)!!
    // With clipping off, the dot and badge can draw past their parents' bounds after being
    // translated.
    clipChildren = false
    clipToPadding = false
    isClickable = true
    isFocusable = true
    tabImageView.hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
    // With a fade of zero, a new image replaces the old one at once.
    tabImageView.hierarchy.setFadeDuration(0)
  }

  internal fun bindItem(item: TabBarItemState, style: TabBarStyleState, selected: Boolean, iconFontTypeface: Typeface?) {
    if (hidden) {
      return
    }
    isSelected = selected
    contentDescription = item.text
    tabTextView.text = item.text
    // An empty label is removed from layout, so it takes no space.
    tabTextView.visibility = if (item.text.isEmpty()) View.GONE else View.VISIBLE
    tabTextView.setTextColor(ColorGradientUtils.parseColor(if (selected) { style.selectedColor } else { style.color }, Color.BLACK))
    tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValueHelper.value2px(style.fontSizeSp))

    // A negative size is clamped to 0, and a size of 0 hides both kinds of icon.
    val imageSizePx = ValueHelper.value2px(style.iconWidthDp).roundToInt().coerceAtLeast(0)
    val selectedIconFont = item.iconFont
    // The icon font is used only when the item has one, a typeface was passed in and the size is
    // positive. In every other case the image path is used.
    val hasIconFont = selectedIconFont != null && iconFontTypeface != null && imageSizePx > 0
    if (hasIconFont) {
      // Incrementing revision and clearing the controller drops any image left from an earlier
      // bind.
      revision++
      lastImageUrl = null
      tabImageView.controller = null
      tabImageView.visibility = View.GONE
      iconFontView.typeface = iconFontTypeface
      // When selected, selectedText is used if it is non-null, and otherwise text.
      iconFontView.text = ((if (selected) { selectedIconFont.selectedText } else { null }) ?: selectedIconFont.text)
      // The color comes from the icon font's own color for the current state, and falls back to
      // the style's color for that state.
      val iconColor = (if (selected) { selectedIconFont.selectedColor } else { selectedIconFont.color }) ?: (if (selected) { style.selectedColor } else { style.color })
      iconFontView.setTextColor(ColorGradientUtils.parseColor(iconColor, Color.BLACK))
      iconFontView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValueHelper.value2px(selectedIconFont.fontSizeDp ?: style.iconWidthDp))
      iconFontView.layoutParams = LinearLayout.LayoutParams(imageSizePx, imageSizePx)
      iconFontView.visibility = View.VISIBLE
    } else {
      iconFontView.visibility = View.GONE
      iconFontView.visibility = View.GONE
      // The selected icon only replaces a non-empty normal icon.
      val imageUrl = if (selected && !item.iconPath.isNullOrEmpty()) { item.selectedIconPath?.takeIf { it.isNotEmpty() } ?: item.iconPath } else { item.iconPath }
      if (imageUrl.isNullOrEmpty() || imageSizePx <= 0) {
        revision++
        lastImageUrl = null
        tabImageView.controller = null
        tabImageView.visibility = View.GONE
      } else {
        tabImageView.layoutParams = LinearLayout.LayoutParams(imageSizePx, imageSizePx)
        tabImageView.visibility = View.VISIBLE
        // The load starts only when the URL changes, so rebinding the same item leaves the current
        // load alone.
        if (lastImageUrl != imageUrl) {
          lastImageUrl = imageUrl
          // Each load gets a fresh token equal to the new revision.
          val token = ++revision
          host.bitmapLoader.setImage(
            host.uriRewriter.resolveUri(Uri.parse(imageUrl)).toString(),
            tabImageView,
            imageSizePx,
            imageSizePx,
            ControllerResetListener(this, token, imageUrl),
            false
          )
        }
      }
    }

    // The gap above the label appears only when some icon is showing.
    val spacingPx = if (hasIconFont || tabImageView.visibility == View.VISIBLE) {
      ValueHelper.value2px(style.spacingDp).roundToInt().coerceAtLeast(0)
    } else {
      0
    }
    // The label's params must be LinearLayout params, and the cast throws otherwise.
    val textLayoutParams = tabTextView.layoutParams as LinearLayout.LayoutParams
    textLayoutParams.topMargin = spacingPx
    tabTextView.layoutParams = textLayoutParams

    updateRedDot(item.badge, style.redDotColor)
  }

  private fun updateRedDot(badge: Marker, redDotColor: String) {
    val dotColor = ColorGradientUtils.parseColor(redDotColor, Color.RED)
    (itemDotView.drawable?.mutate() as? GradientDrawable)?.setColor(dotColor)
    when (badge) {
      RedDotNone -> {
        itemDotView.visibility = View.INVISIBLE
        itemBadgeView.visibility = View.INVISIBLE
      }
      RedDotVisible -> {
        itemBadgeView.visibility = View.INVISIBLE
        // The dot is placed before being shown. If sizes are not known yet, layoutIndicator
        // returns and onLayout places it later.
        layoutIndicator(itemDotView)
        itemDotView.visibility = View.VISIBLE
      }
      is RedDotText -> {
        itemDotView.visibility = View.INVISIBLE
        itemBadgeView.text = badge.value
        layoutIndicator(itemBadgeView)
        itemBadgeView.visibility = View.VISIBLE
      }
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    // Placement reads measured sizes, so it runs again after each layout.
    super.onLayout(changed, left, top, right, bottom)
    if (hidden) {
      return
    }
    if (itemDotView.visibility == View.VISIBLE) {
      layoutIndicator(itemDotView)
    }
    if (itemBadgeView.visibility == View.VISIBLE) {
      layoutIndicator(itemBadgeView)
    }
  }

  private fun layoutIndicator(indicator: View) {
    // Nothing moves until the view, the wrapper and the indicator all have sizes.
    if (width <= 0 || contentWrapper.width <= 0 || indicator.height <= 0) {
      return
    }
    val iconView: View = if (iconFontView.visibility == View.VISIBLE) { iconFontView } else { tabImageView }
    val iconVisible = iconView.visibility == View.VISIBLE
    // E.g. height 100 and wrapper height 60 give a topMargin of 20. An indicator 16 high beside a
    // visible icon gives a targetTop of 8, and with a leading of 4, 20 - 8 > 4 keeps 8.
    val topMargin = (height - contentWrapper.height).toFloat() / 2.0f
    val leading = ValueHelper.value2px(2.0f).roundToInt().toFloat()
    var targetTop = if (iconVisible) { indicator.height.toFloat() / 2.0f } else { indicator.height.toFloat() }
    if (!(topMargin - targetTop > leading)) {
      // E.g. topMargin 10, targetTop 8 and leading 4 give 2 < 4, so targetTop becomes 6. When
      // neither test holds, it becomes 0.
      targetTop = if ((topMargin > targetTop && topMargin - targetTop < leading) || (topMargin < targetTop && topMargin > leading)) {
        topMargin - leading
      } else {
        0.0f
      }
    }
    val offsetX = -ValueHelper.value2px(if (indicator === itemDotView) { 5.0f } else { 9.0f }).roundToInt()
    // With the icon visible this is the icon's right edge if the icon sits centered. E.g. a
    // wrapper right of 100, wrapper width 100 and icon width 40 give 70.
    val anchorX = if (iconVisible) { contentWrapper.right - (contentWrapper.width - iconView.width) / 2 } else { contentWrapper.right }
    // Translation measures from the current left, so repeated calls land at the same spot.
    val translationX = (offsetX + anchorX - indicator.left).toFloat()
    val translationY = contentWrapper.top.toFloat() - targetTop - indicator.top
    if (indicator.translationX != translationX) {
      indicator.translationX = translationX
    }
    if (indicator.translationY != translationY) {
      indicator.translationY = translationY
    }
  }
}
