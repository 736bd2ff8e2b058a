package io.dcloud.uniappxv

import android.graphics.PointF
import kotlin.math.abs
import kotlin.math.sqrt

object ArcPointHelper {
    /**
     * 求从 (startX, startY) 指向 (endX, endY) 的直线与外接矩形为 (left, top, right, bottom) 的椭圆的第一个交点，写入 out；
     * 椭圆退化或无交点时 out 保持不变
     */
    fun computeArcPoint(
        left: Float, top: Float, right: Float, bottom: Float,
        startX: Float, startY: Float, endX: Float, endY: Float,
        out: PointF
    ) {
        val a = abs(right - left) / 2.0
        val b = abs(bottom - top) / 2.0
        if (a <= 0.0 || b <= 0.0) return
        // 以椭圆中心为原点，直线 P = S + t * D 代入 x²/a² + y²/b² = 1
        val sx = startX - (left + right) / 2.0
        val sy = startY - (top + bottom) / 2.0
        val dx = (endX - startX).toDouble()
        val dy = (endY - startY).toDouble()
        val qa = dx * dx / (a * a) + dy * dy / (b * b)
        val qb = 2.0 * (sx * dx / (a * a) + sy * dy / (b * b))
        val qc = sx * sx / (a * a) + sy * sy / (b * b) - 1.0
        val discriminant = qb * qb - 4.0 * qa * qc
        if (qa == 0.0 || discriminant < 0.0) return
        val t = (-qb - sqrt(discriminant)) / (2.0 * qa)
        out.x = (startX + t * dx).toFloat()
        out.y = (startY + t * dy).toFloat()
    }
}
