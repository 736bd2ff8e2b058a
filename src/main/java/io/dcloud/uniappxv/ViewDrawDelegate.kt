package io.dcloud.uniappxv

import android.graphics.Canvas
import android.graphics.Matrix
import android.view.View

/** Draws a view outside its parent's drawChild, keeping the scale and rotation that drawChild would apply. */
object ViewDrawDelegate {
    private val matrix = Matrix()

    fun canDraw(view: View): Boolean = !view.matrix.isIdentity

    fun draw(view: View, canvas: Canvas, x: Float, y: Float) {
        val save = canvas.save()
        canvas.translate(x, y)
        matrix.set(view.matrix)
        // the caller has already placed the view at view.x/view.y, so leave out the translation
        matrix.postTranslate(-view.translationX, -view.translationY)
        canvas.concat(matrix)
        view.draw(canvas)
        canvas.restoreToCount(save)
    }
}
