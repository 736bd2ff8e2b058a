/*
 * Paints a tab bar background as a solid colour fill, topped by a CSS linear-gradient, a
 * nine-patch bitmap, or a bitmap tiled or stretched according to a repeat mode. bind() applies a
 * style, cancels any earlier image load and starts a new one tagged with a freshly incremented
 * requestId. rebuildShader() turns the current gradient string or bitmap into one cached draw
 * target and runs again whenever the bounds change. draw() reads only those cached targets, so
 * rebuildShader must run after bitmap is replaced. Released bitmap references are closed on the UI
 * thread after a delay.
 */
package io.dcloud.uniappxv

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.NinePatch
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.NinePatchDrawable

import com.facebook.common.references.CloseableReference

import io.dcloud.uniappxv.adapter.ImageLoaderAdapter
import io.dcloud.uniappxv.utils.ThreadManager

import kotlin.math.max

internal class BackgroundDrawable(private val owner: AppRuntime) : Drawable() {
  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val shaderPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
  private val shaderMatrix = Matrix()

  private var alpha = 255
  private var colorAlpha = 255
  var backgroundImage: String? = null
  var repeatMode = "no-repeat"
  var bitmap: Bitmap? = null
  var bitmapRef: CloseableReference<*>? = null
  private var repeatShader: BitmapShader? = null
  private var gradientShader: Shader? = null
  private var ninePatchDrawable: NinePatchDrawable? = null
  var requestId = 0L
  var requestHandle: ImageLoaderAdapter.RequestHandle? = null
  var cancelled = false

  // Clears the pending request handle on the UI thread if the request is still the current one.
  fun onImageRequestFinished(requestId: Long, image: String?) {
    ThreadManager.runOnUI {
      // The id and image checks drop callbacks from loads that a later bind has superseded, and
      // cancelled blocks callbacks altogether.
      if (!cancelled && requestId == this.requestId && image == backgroundImage) {
        requestHandle = null
        invalidateSelf()
      }
    }
  }

  // Applies the tab bar style: background color, then the background image (loaded through the app) and its repeat mode.
  fun bind(style: TabBarStyleState) {
    fillPaint.color = ColorGradientUtils.parseColor(style.backgroundColor, Color.WHITE)
    colorAlpha = fillPaint.alpha
    // Unknown values fall back to no-repeat, which stretches the bitmap once across the bounds.
    repeatMode = style.backgroundRepeat.takeIf { it in REPEAT_MODES } ?: "no-repeat"
    val image = style.backgroundImage?.takeIf { it.isNotBlank() }
    if (image != backgroundImage) {
      requestHandle?.cancel()
      requestHandle = null
      // The old reference is closed 100 ms later on the UI thread, not immediately.
      releaseLater(bitmapRef)
      bitmapRef = null
      bitmap = null
      backgroundImage = image
      // Gradient strings need no load, because rebuildShader builds them straight from the text.
      if (image != null && !image.trimStart().startsWith("linear-gradient(")) {
        // Pre-incrementing gives each load a new id, for example 0 becoming 1, so a listener still
        // holding 0 no longer matches.
        val id = ++requestId
        requestHandle = owner.loadBitmap(image, 0, 0, BitmapLoadListener(this, id, image))
      }
    }
    rebuildShader()
    invalidateSelf()
  }

  override fun draw(canvas: Canvas) {
    // Combines the colour's own alpha with the drawable alpha, for example 128 * 128 / 255 = 64.
    fillPaint.alpha = colorAlpha * alpha / 255
    canvas.drawRect(bounds, fillPaint)

    ninePatchDrawable?.let {
      it.alpha = alpha
      it.bounds = bounds
      it.draw(canvas)
      // This return exits draw itself, so a nine-patch replaces any shader drawing.
      return
    }

    val shader = gradientShader ?: repeatShader ?: return
    shaderPaint.alpha = alpha
    shaderPaint.shader = shader
    canvas.drawRect(bounds, shaderPaint)
    shaderPaint.shader = null
  }

  override fun onBoundsChange(bounds: Rect) {
    super.onBoundsChange(bounds)
    rebuildShader()
  }

  override fun setAlpha(alpha: Int) {
    this.alpha = alpha.coerceIn(0, 255)
    invalidateSelf()
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    fillPaint.colorFilter = colorFilter
    shaderPaint.colorFilter = colorFilter
    ninePatchDrawable?.colorFilter = colorFilter
    invalidateSelf()
  }

  @Suppress("DEPRECATION")
  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

  fun rebuildShader() {
    repeatShader = null
    gradientShader = null
    ninePatchDrawable = null
    // With empty bounds all three targets stay null, and draw paints only the colour.
    if (bounds.isEmpty) return

    val image = backgroundImage ?: return
    if (image.trimStart().startsWith("linear-gradient(")) {
      // A gradient that fails to parse yields null instead of throwing, which leaves only the
      // colour fill.
      gradientShader = runCatching {
        ColorGradientUtils.createLinearGradientFromCss(
          image,
          bounds.width().toFloat(),
          bounds.height().toFloat()
        )
      }.getOrNull()
      return
    }

    // A missing or recycled bitmap draws no image.
    val realBitmap = bitmap?.takeIf { !it.isRecycled } ?: return
    val chunk = realBitmap.ninePatchChunk
    if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
      ninePatchDrawable = NinePatchDrawable(
        HostEngine.application.resources,
        realBitmap,
        chunk,
        Rect(),
        null
      )
      return
    }

    val scaleX: Float
    val scaleY: Float
    when (repeatMode) {
      "repeat-x" -> {
        scaleX = 1f
        // repeat-x keeps the bitmap's native width and stretches its height to the bar, so a 40px
        // bitmap in an 80px bar gives scaleY 2. max(…, 1) guards against division by zero.
        scaleY = bounds.height().toFloat() / max(realBitmap.height, 1)
      }

      "repeat-y" -> {
        scaleX = bounds.width().toFloat() / max(realBitmap.width, 1)
        scaleY = 1f
      }

      "repeat" -> {
        scaleX = 1f
        scaleY = 1f
      }

      else -> {
        // no-repeat scales the bitmap to exactly the bounds, so the REPEAT tiling shows one full
        // copy.
        scaleX = bounds.width().toFloat() / max(realBitmap.width, 1)
        scaleY = bounds.height().toFloat() / max(realBitmap.height, 1)
      }
    }

    shaderMatrix.reset()
    shaderMatrix.setScale(scaleX, scaleY)
    repeatShader = BitmapShader(
      realBitmap,
      Shader.TileMode.REPEAT,
      Shader.TileMode.REPEAT
    ).also { it.setLocalMatrix(shaderMatrix) }
  }

  companion object {
    val REPEAT_MODES = setOf("repeat", "repeat-x", "repeat-y", "no-repeat")

    fun releaseReference(reference: CloseableReference<*>?) {
      CloseableReference.closeSafely(reference)
    }

    fun releaseLater(reference: CloseableReference<*>?) {
      if (reference == null) return
      ThreadManager.runOnUIDelayed({ releaseReference(reference) }, 100L)
    }
  }
}
