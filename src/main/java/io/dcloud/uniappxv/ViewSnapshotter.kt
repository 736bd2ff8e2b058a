package io.dcloud.uniappxv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/** Draws a view into a bitmap. */
object ViewSnapshotter {
    /**
     * The view drawn from ([offsetX], [offsetY]) over [backgroundColor] (0: none), at the view's size;
     * null when it has no size. [element] is the element the view shows; [flags] is reserved.
     */
    fun capture(view: View, offsetX: Int, offsetY: Int, backgroundColor: Int, element: UniElementImpl?, flags: Int): Bitmap? {
        val width = view.width - offsetX
        val height = view.height - offsetY
        if (width <= 0 || height <= 0) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        if (backgroundColor != 0) canvas.drawColor(backgroundColor)
        canvas.translate(-offsetX.toFloat() - view.scrollX, -offsetY.toFloat() - view.scrollY)
        view.draw(canvas)
        return bitmap
    }
}
