/*
 * Parses CSS-style colors and builds Android LinearGradient shaders, and also saves bitmaps as PNG
 * and reads one manifest metadata value. parseColor runs each ColorParser in turn and keeps
 * successful results in a small LRU cache. Gradient building turns a CSS direction keyword or a
 * numeric direction code into a unit-like vector. computeGradientEndpoints then projects that
 * vector onto the view size. The metaData and appPackageName fields are shared mutable state
 * filled by the first successful getSecureNetAppKey call.
 */
package io.dcloud.uniappxv

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Bundle
import android.text.TextUtils
import androidx.collection.LruCache
import io.dcloud.uniappxv.runtime.UniNativeLinearGradient
import io.dcloud.uniappxv.runtime.UniNativeLinearGradientColorStop
import io.dcloud.uniappxv.utils.UniLog
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs

/**
 * 颜色和渐变处理工具类
 * 负责解析CSS颜色值，支持多种颜色格式
 */
object ColorGradientUtils {

    /**
     * 内置颜色名称映射
     */
    val colorNames = ColorTable.colors

    /**
     * 解析颜色值
     */
    fun parseIntValue(value: Any?, default: Int): Int {
        // Numbers are taken as ready color ints, with fractional values cut off by toInt; any
        // other type yields default.
        return when (value) {
            is Number -> value.toInt()
            is String -> {
                parseColor(value, default)
            }
            else -> default
        }
    }

    /**
     * Holds up to 64 entries keyed by the trimmed color string. Only successful parses are stored,
     * so strings that fail go through every parser again on each call.
     */
    val colorCache = LruCache<String, Int>(64)

    /**
     * 解析 linear-gradient 的参数列表
     */
    fun parseLinearGradientArgs(cssGradient: String?): List<String>? {
        // Only strings that begin with "linear-gradient" after trimming are handled; anything else
        // yields null.
        if (cssGradient.isNullOrEmpty()) return null
        val content = cssGradient.trim()
        if (!content.startsWith("linear-gradient")) return null
        // 提取括号内部内容
        val start = content.indexOf("(")
        val end = content.lastIndexOf(")")
        val inner = content.substring(start + 1, end)
        // Keeps rgb()/rgba() calls whole despite their inner commas. "linear-gradient(to right,
        // rgba(0,0,0,0.5), #fff)" gives ["to right", "rgba(0,0,0,0.5)", "#fff"].
        return Regex("""rgba?\([^)]+\)|[^,]+""")
            .findAll(inner)
            .map { it.value.trim() }
            .toList()

    }

    /**
     * 解析颜色字符串
     */
    fun parseColor(colorStr: String?, default: Int): Int {
        if (colorStr.isNullOrEmpty()) {
            return default
        }

        // Trimming happens before the cache lookup, so " red" and "red" share one entry.
        val where = colorStr.trim()
        val cached = colorCache[where]
        if (cached != null) {
            return cached
        }
        // The first parser whose result pair has true as its first element wins. A parser that
        // throws is logged and the next one is tried.
        ColorParser.parsers.forEach {
            try {
                val result = it.parse(where)
                if (result.first as Boolean) {
                    return (result.second as Number).toInt().apply {
                        colorCache.put(where, this)
                    }
                }
            } catch (e: Exception) {
                UniLog.e("Color_Parser",where+"  "+UniLog.getStackTraceString(e))
            }

        }

        // Reached when every parser failed; default is not cached.
        return default
    }


    /**
     * 创建LinearGradient对象
     */
    fun createLinearGradientFromCss(
        gradientStop: String,
        width: Float,
        height: Float
    ): LinearGradient? {
        val args = parseLinearGradientArgs(gradientStop)
        // Exactly three arguments, a direction and two colors, are required; color stops beyond
        // two, or a gradient with no direction, yield null.
        if (args == null || args.size != 3) return null

        if (width.isNaN() || height.isNaN()) return null

        // Whitespace is removed and the text lowercased, so "to Top Left" matches "totopleft"; an
        // unknown direction falls back to top-to-bottom.
        val a = args[0].replace("\\s*".toRegex(), "").lowercase()
        val points: FloatArray = when (a) {
            "totopleft" -> computeGradientEndpoints(width, height, -1f, -1f)
            "tobottomright", "torightbottom" -> computeGradientEndpoints(
                width,
                height,
                1f,
                1f
            )

            "torighttop", "totopright" -> computeGradientEndpoints(width, height, 1f, -1f)
            "toleftbottom", "tobottomleft" -> computeGradientEndpoints(width, height, -1f, 1f)
            "toleft" -> computeGradientEndpoints(width, height, -1f, 0f)
            "toright" -> computeGradientEndpoints(width, height, 1f, 0f)
            "totop" -> computeGradientEndpoints(width, height, 0f, -1f)
            "tobottom" -> computeGradientEndpoints(width, height, 0f, 1f)
            "tolefttop" -> computeGradientEndpoints(width, height, -1f, -1f)
            else -> computeGradientEndpoints(width, height, 0f, 1f)
        }

        val color1 = parseColor(args[1], Color.WHITE)
        val color2 = parseColor(args[2], Color.WHITE)

        return LinearGradient(
            points[0], points[1], points[2], points[3],
            color1, color2,
            Shader.TileMode.CLAMP
        )
    }

    /**
     * 根据原生渐变描述创建LinearGradient对象
     */
    fun createLinearGradient(
        gradient: UniNativeLinearGradient,
        width: Float,
        height: Float
    ): LinearGradient? {
        // LinearGradient needs at least two colors, so fewer stops return null.
        if (gradient.colorStops.size < 2 || width.isNaN() || height.isNaN()) return null

        // Direction codes: 0 bottom, 1 left, 2 right, 3 top, 4 bottom-left, 5 bottom-right, 6
        // top-left, 7 top-right; other codes go to bottom.
        val points: FloatArray = when (gradient.direction) {
            0 -> computeGradientEndpoints(width, height, 0f, 1f)
            1 -> computeGradientEndpoints(width, height, -1f, 0f)
            2 -> computeGradientEndpoints(width, height, 1f, 0f)
            3 -> computeGradientEndpoints(width, height, 0f, -1f)
            4 -> computeGradientEndpoints(width, height, -1f, 1f)
            5 -> computeGradientEndpoints(width, height, 1f, 1f)
            6 -> computeGradientEndpoints(width, height, -1f, -1f)
            7 -> computeGradientEndpoints(width, height, 1f, -1f)
            else -> computeGradientEndpoints(width, height, 0f, 1f)
        }

        // An unparseable stop color falls back to -1, the same int as Color.WHITE.
        val colors = gradient.colorStops.map { stop: UniNativeLinearGradientColorStop ->
            parseIntValue(stop.color, -1)
        }.toIntArray()

        // Each position is clamped to 0..1, and non-finite or negative lengths become NaN to mark
        // them as unset.
        val size = gradient.colorStops.size
        val positions = FloatArray(size)
        for (i in 0 until size) {
            val length = gradient.colorStops[i].length.toFloat()
            // 无效或负数的位置标记为未指定
            positions[i] = if (length.isFinite() && length >= 0f) length.coerceIn(0f, 1f) else Float.NaN
        }

        // 所有位置都未指定时交由系统均匀分布
        val stops: FloatArray? = if (positions.any { !it.isNaN() }) {
            // Unset ends are pinned to 0 and 1 so the interpolation below always has known
            // endpoints.
            if (positions[0].isNaN()) {
                positions[0] = 0f
            }
            if (positions[positions.lastIndex].isNaN()) {
                positions[positions.lastIndex] = 1f
            }
            // 在已知位置之间线性插值补齐未指定的位置
            var prev = 0
            // For [NaN, 0.2, NaN, NaN, NaN] the ends give [0, 0.2, NaN, NaN, 1]. At i=4, gap 3 and
            // step (1-0.2)/3 fill in about 0.467 and 0.733.
            for (i in 1 until size) {
                if (!positions[i].isNaN()) {
                    val start = positions[prev]
                    // A known position below the previous known one is raised to it, so each
                    // filled-in step is never negative.
                    val end = positions[i].coerceAtLeast(start)
                    positions[i] = end
                    val gap = i - prev
                    if (gap > 1) {
                        val step = (end - start) / gap
                        for (k in 1 until gap) {
                            positions[prev + k] = k * step + start
                        }
                    }
                    prev = i
                }
            }
            // 保证位置单调不减
            for (i in 1 until size) {
                // The final pass keeps positions non-decreasing from left to right.
                positions[i] = positions[i].coerceAtLeast(positions[i - 1])
            }
            positions
        } else {
            // Passing null positions makes LinearGradient spread the colors evenly.
            null
        }

        return LinearGradient(
            points[0], points[1], points[2], points[3],
            colors, stops,
            Shader.TileMode.CLAMP
        )
    }


    /**
     * 将水平/斜向方向向量与宽高组合，计算出渐变起止点
     */
    fun computeGradientEndpoints(
        width: Float,
        height: Float,
        hx: Float,
        hy: Float
    ): FloatArray {
        // A zero vector falls back to a vertical line from (0,0) to (0,height).
        val sqrLen = hx * hx + hy * hy
        if (sqrLen == 0.0f) {
            return floatArrayOf(0f, 0f, 0f, height)
        }

        val cx = width / 2f
        val cy = height / 2f
        // 半跨度取方向向量在宽、高上的投影之和
        val span = (abs(hx) * width + abs(hy) * height) / (2f * sqrLen)
        val dx = hx * span
        val dy = hy * span

        return floatArrayOf(
            cx - dx, cy - dy,
            cx + dx, cy + dy
        )
    }



    /**
     * 解析alpha值
     */
    fun parseAlpha(alphaStr: String?): Int {
        // Missing input counts as fully transparent.
        if (alphaStr == null) {
            return 0
        }
        val where = alphaStr.trim()

        // "50%" gives 50*255/100=127.5, which is cut to 127. A plain number such as "0.5" is read
        // on the 0..255 scale and gives 0. Unparseable text also gives 0.
        val alpha = if (where.endsWith("%")) {
            // 百分比
            ((where.substring(0, where.length - 1).toFloatOrNull() ?: 0f) * 255 / 100).toInt()
        } else {
            // 数值
            (where.toFloatOrNull() ?: 0f).toInt()
        }

        // Results outside the byte range are clamped, so "300" becomes 255.
        return alpha.coerceIn(0, 255)
    }

    /**
     * 将Bitmap保存为PNG文件
     */
    fun saveBitmapAsPng(bitmap: Bitmap, filePath: String): Boolean {
        // Any exception is printed and reported as false.
        try {
            // 确保目录存在
            val file = File(filePath)
            val parentDir = file.parentFile
            if (!parentDir.exists()) {
                parentDir.mkdirs()
            }

            // 如果文件已存在，先删除
            if (file.exists()) {
                // An existing file is deleted and recreated before writing, so the PNG replaces
                // the old content.
                file.delete()
            }

            // 创建文件
            file.createNewFile()
            FileOutputStream(file).use { out ->
                // 将Bitmap压缩为PNG并写入文件
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            // The bitmap is recycled after a successful write, so the caller must not draw or
            // reuse it. If an exception occurs before this line, the bitmap is left as it was.
            bitmap.recycle()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Cached after the first successful lookup; it stays null after a failure, so the next call
     * tries again.
     */
    var metaData: Bundle? = null
    var appPackageName: String? = null

    @JvmStatic
    fun getSecureNetAppKey(): String? {
        if (metaData == null) {
            try {
                if (appPackageName == null) {
                    // The package name is read once from HostEngine.application and reused on
                    // later calls.
                    appPackageName = HostEngine.application.packageName
                }
                val appInfo = HostEngine.application.packageManager
                    .getApplicationInfo(appPackageName!!, PackageManager.GET_META_DATA)
                metaData = appInfo.metaData
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

        // Both a missing key and an empty string come back as null.
        return if (metaData != null &&
            !TextUtils.isEmpty(metaData!!.getString("DCLOUD_SECURENET_APPKEY"))
        ) {
            metaData!!.getString("DCLOUD_SECURENET_APPKEY")
        } else {
            null
        }
    }



}
