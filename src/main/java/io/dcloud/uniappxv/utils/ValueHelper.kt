/*
 * Converts loosely typed values into numbers, booleans, colours, CSS unit values and device
 * pixels, and resolves relative page paths. Pixel conversion goes through HostEngine's scale and
 * uses a small LRU cache of results. rpx conversion scales by the current screen width over a 750
 * viewport. parseUniCSSUnitValue gives each suffix a numeric unit code, and value2px reads back
 * codes 2 (px) and 3 (rpx). Loading the object also installs a RuntimeUnitAdapter on UTSPlatform.
 */
package io.dcloud.uniappxv.utils

import android.content.Context
import android.graphics.Color
import android.webkit.URLUtil
import androidx.collection.LruCache
import io.dcloud.uniappxv.ColorGradientUtils
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.RuntimeUnitAdapter
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uts.utslib.UTSPlatform
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.Locale
import kotlin.jvm.JvmStatic

object ValueHelper {

	/**
	 * Runs once, when the object is first accessed, before any of its functions run.
	 */
	init {
		UTSPlatform.setRuntimeAdapter(RuntimeUnitAdapter())
	}

	const val PX = "px"
	const val RPX = "rpx"
	const val REM = "rem"
	const val AUTO = "auto"
	const val PCT = "%"
	const val EM = "em"
	const val DEG = "deg"
	const val RAD = "rad"
	/** CSS 时间单位后缀：秒 */
	const val S = "s"
	/** CSS 时间单位后缀：毫秒 */
	const val MS = "ms"

	const val DEFAULT_VIEWPORT = 750f
	/**
	 * Keyed by the input float's bit pattern and holds input × scale. Entries are only correct
	 * while HostEngine.getScale() is unchanged, and resetCache clears them.
	 */
	internal val pxCache = LruCache<Int, Float>(64)

	fun resetCache() {
		pxCache.evictAll();
	}

	/**
	 * 将 "200rpx" / "16px" / "2em" 之类的字符串剥离单位，返回纯数字字符串。
	 * 被 [getFloat] / [getInt] / [getLong] 共享使用。
	 */
	private fun stripUnit(s: String): String {
		val t = s.trim()
		return when {
			// rpx must be checked before px because "rpx" also ends with "px". The match is
			// case-sensitive.
			t.endsWith(RPX) -> t.dropLast(RPX.length)
			t.endsWith(PX) -> t.dropLast(PX.length)
			t.endsWith(EM) -> t.dropLast(EM.length)
			else -> t
		}
	}

	@JvmStatic
	fun isEmpty(pObj: Any?): Boolean {
		if (pObj == null || pObj == "") return true
		// Also treats the literal text "null" in any letter case, such as "NULL", as empty.
		return pObj.toString().length == 4 && pObj.toString().lowercase() == "null"
	}

	fun calculateAnimationTime(distance: Float, minTime: Int = 100, maxTime: Int = 500): Long {
		// Takes 0.3 ms per unit of distance and clamps the result. For example, 1000 gives 300 and
		// 100 gives 30, which is raised to 100.
		return (distance * 0.3f).toLong().coerceIn(minTime.toLong(), maxTime.toLong())
	}

	fun formatCssNumber(value: Number, fractionDigits: Int = 2): String {
		val doubleValue = value.toDouble()
		if (doubleValue.isNaN() || doubleValue.isInfinite()) {
			return doubleValue.toString()
		}
		if (doubleValue == 0.0) {
			return "0"
		}
		var digits = fractionDigits
		var abs = Math.abs(doubleValue)
		// For example, 0.005 with 2 digits takes two multiplications to reach 0.5, so digits
		// becomes 4: "0.0050" is printed and then trimmed to "0.005".
		if (abs < 1.0) {
			// 小于 0.1 的数每多一位前导零，就多保留一位小数（最多 6 位）
			var i = 0
			while (abs > 0.0 && abs < 0.1 && i < 6) {
				abs *= 10.0
				i++
			}
			digits += i
		}
		val formatted = String.format(Locale.US, "%." + digits.coerceAtLeast(0) + "f", doubleValue)
		// Trailing zeros are removed, then a bare dot. For example, "12.50" becomes "12.5" and
		// "3.00" becomes "3".
		val result = if (formatted.contains('.')) formatted.trimEnd('0').trimEnd('.') else formatted
		return if (result.isEmpty()) "0" else result
	}

	fun getFloat(value: Any?, def: Float = 0f): Float {
		return when (value) {
			is Number -> value.toFloat()
			is String -> if (value.isNotEmpty()) {
				try {
					// For example, "200rpx" gives 200f. Text that still fails to parse after the
					// unit is stripped returns def.
					stripUnit(value).toFloat()
				} catch (e: NumberFormatException) {
					def
				}
			} else def
			else -> def
		}
	}

	fun getInt(value: Any?, def: Int = 0): Int {
		return when (value) {
			is Number -> value.toInt()
			is String -> if (value.isNotEmpty()) {
				try {
					// Decimals are not rounded: "1.5px" fails toInt and returns def.
					stripUnit(value).toInt()
				} catch (e: NumberFormatException) {
					def
				}
			} else def
			else -> def
		}
	}

	fun getLong(value: Any?, def: Long = 0L): Long {
		return when (value) {
			is Number -> value.toLong()
			is String -> if (value.isNotEmpty()) {
				try {
					stripUnit(value).toLong()
				} catch (e: NumberFormatException) {
					def
				}
			} else def
			else -> def
		}
	}

	fun getScreenWidth(context: Context? = null): Int {
		// Falls back to the application context and returns 0 when neither context is available.
		return (context ?: HostEngine.getApplication() ?: return 0).let { ctx ->
			val dm = ctx.resources.displayMetrics
			dm.widthPixels
		}
	}

	fun stripQuery(url: String): String {
		val idx1=url.indexOf('?')
		if(idx1 != -1){
			// Cuts at the first '?', so anything after it, including a fragment, is dropped.
			return url.substring(0,idx1)
		}
		return url
	}
	fun stripAnchor(url: String): String {
		return URLUtil.stripAnchor(url)
	}

    /**
	 * 标准化路径，处理相对路径和绝对路径
	 * @param basePath 当前页面地址，不是当前文件所在目录，必须
	 * @param pPath 实际目标路径，必须
	 */
	fun standardizedURL(basePath: String, pPath: String): String {
        var basePath = stripAnchor(basePath)
        basePath = stripQuery(basePath)
        var path = pPath
        // "./" resolves against basePath up to and including its last slash. For example, base
        // "pages/index/index" with "./a" gives "pages/index/a". A "../" inside the rest is not
        // processed.
        if (path.startsWith("./")) {
            path = path.substring(2)
            val i = basePath.lastIndexOf('/')
            if (i >= 0) {
                path = basePath.substring(0, i + 1) + path
            }
            return path
        }
        // basePath is reduced to its directory, and each leading "../" removes one more segment.
        // For example, base "pages/a/b" with "../c/d" gives "pages/c/d". When the segments run
        // out, the remaining path is returned on its own.
        val slash = basePath.lastIndexOf('/')
        basePath = if (slash > -1) basePath.substring(0, slash) else ""
        while (path.startsWith("../")) {
            path = path.substring(3)
            val i = basePath.lastIndexOf('/')
            basePath = if (i > -1) basePath.substring(0, i) else ""
        }
        if (basePath.isNotEmpty()) {
            run {//basePath 为目录，拼接
                basePath = basePath + "/" + path
                return basePath
            }
        }
        return path
    }

	fun getUniAppPackage(appid: String): String {
		// For example, "__UNI__ABC" becomes "uni.UNIABC", while other ids only get the "uni."
		// prefix.
		val appid = if (appid.startsWith("__UNI__")) appid.replace("__UNI__", "UNI") else appid
		return "uni.$appid"
	}

	fun colorToString(color: Int): String {
		val alpha = Color.alpha(color)
		val red = Color.red(color)
		val green = Color.green(color)
		val blue = Color.blue(color)
		if (alpha == 255) {
			return "rgb($red, $green, $blue)"
		} else {
			// Alpha is rounded to 2 significant digits. For example, 128 gives 0.50196, which
			// becomes 0.50 and is printed as "0.5".
			val rounded = if (alpha > 0) {
				BigDecimal.valueOf(alpha / 255.0)
					.round(MathContext(2, RoundingMode.HALF_UP))
					.setScale(3, RoundingMode.HALF_UP)
					.stripTrailingZeros()
					.toPlainString()
			} else {
				"0"
			}
			return "rgba($red, $green, $blue, $rounded)"
		}
	}


	fun value2String(value: Any?, defaultValue: String = ""): String {
		return value?.toString() ?: defaultValue
	}

	fun toBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
		return when (value) {
			is Boolean -> value
			is String -> {
				// Only "true"/"1" and "false"/"0" are recognised, ignoring case. A Number is
				// truncated first, so 0.5 gives false.
				when (value.lowercase(Locale.US)) {
					"true", "1" -> true
					"false", "0" -> false
					else -> defaultValue
				}
			}

			is Number -> value.toInt() != 0
			else -> defaultValue
		}
	}

	/**
	 * 根据不同屏幕转换尺寸为真机上 dip 值
	 * @param value 原始尺寸
	 */
	fun value2dip(value: Number): Float {
		// A scale of zero or below leaves the value unconverted.
		val scale = HostEngine.getScale()
		return if (scale > 0) {
			value.toFloat() / scale
		} else {
			value.toFloat()
		}
	}

	/**
	 * 根据不同屏幕转换尺寸为真机上 px 值
	 * @param value 原始逻辑尺寸
	 */
	fun value2px(value: Number): Float {
		val floatValue = value.toFloat()
		val key = floatValue.toBits()
		pxCache.get(key)?.let {
			return it
		}
		var px = floatValue * HostEngine.getScale()
		// A positive result between 1/200 and 1 becomes exactly 1, while smaller or negative
		// results are kept. For example, 0.1 at scale 3 gives 0.3 and becomes 1.
		if (px > 1f / 200 && px < 1) px = 1f
		pxCache.put(key, px)
		return px
	}

	fun rpx2px(value:Number,viewport:Float):Float{
// 1 rpx 的长度 = 实际设备屏幕宽度 px / viewport，统一都处理为实际设备 px 单位。
		val screenWidth = getScreenWidth()
		// For example, 100rpx on a 1080 px wide screen with a 750 viewport gives 144 px. With no
		// context, the width is 0, so the result is 0.
		var res =  (value.toFloat() * screenWidth) / viewport
		if (res > 1f / 200 && res < 1) res = 1f
		return res
	}
	fun value2px(value: Any?, def: Float = 0f): Float {
		return when (value) {
			null -> def
			is Number -> value2px(value)
			is UniCSSUnitValue -> {
				// Codes match parseUniCSSUnitValue. Any other unit, including % and auto (NaN),
				// returns its raw value without conversion.
				when (value.unit) {
					2 -> value2px(value.value) // px
					3 -> rpx2px(value.value, DEFAULT_VIEWPORT) // rpx
					else -> value.value
				}
			}
			is String -> {
				val trimmed = value.trim()
				if (trimmed.isEmpty()) {
					def
				} else {
					// The suffix is matched on the lower-cased text but the number is sliced from
					// the original. Text without a px or rpx suffix is treated as logical px, and
					// a value such as "10em" fails to parse and returns def.
					val lower = trimmed.lowercase(Locale.US)
					when {
						lower.endsWith(RPX) -> {
							val num = trimmed.dropLast(RPX.length).toFloatOrNull() ?: return def
							rpx2px(num, DEFAULT_VIEWPORT)
						}
						lower.endsWith(PX) -> {
							val num = trimmed.dropLast(PX.length).toFloatOrNull() ?: return def
							value2px(num)
						}
						else -> {
							val num = trimmed.toFloatOrNull() ?: return def
							value2px(num)
						}
					}
				}
			}
			else -> def
		}
	}

	fun valueToColor(value: Any?, defaultValue: Int = 0): Int {
		return ColorGradientUtils.parseIntValue(value, defaultValue)
	}

	/**
	 * 将持续时间归一化为毫秒：≤0、NaN、无穷统一归 0，其余截断到 [Int.MAX_VALUE] 且至少为 1。
	 */
	fun normalizeExplicitScrollAnimationDuration(duration: Number): Long {
		val applied = duration.toDouble()
		// For example, 0.4 gives 1 and 250.9 gives 250.
		return if (applied.isFinite() && applied > 0.0) applied.coerceAtMost(Int.MAX_VALUE.toDouble()).toLong().coerceAtLeast(1L) else 0L
	}

	/**
	 * 解析 CSS 单位字符串为 [UniCSSUnitValue]。
	 * 支持：`"50%"`, `"200rpx"`, `"2em"`, `"25.3"`, `"auto"`, 纯数字，`"1rem"`。
	 */
	fun parseUniCSSUnitValue(value: Any?, defaultValue: Float = 0f): UniCSSUnitValue {
		// 单位编码：0 无、1 auto、2 px、3 rpx、4 %、5 em、6 rem、7 deg、8 rad、9 s、10 ms
		if (value == null) return UniCSSUnitValue(defaultValue, 0)
		if (value is UniCSSUnitValue) return value
		if (value is Number) return UniCSSUnitValue(value.toFloat(), 2)
		if (value !is String) return UniCSSUnitValue(defaultValue, 0)
		val str = value.trim()
		if (str.isEmpty()) return UniCSSUnitValue(defaultValue, 0)
		// auto is marked by unit code 1 with a NaN value, so callers have to check the unit rather
		// than the number.
		if (str.equals(AUTO, ignoreCase = true)) return UniCSSUnitValue(Float.NaN, 1)
		val lower = str.lowercase(Locale.US)
		// Suffix order matters: rpx comes before px, rem before em, and ms before s, because each
		// later suffix ends the earlier one. A number that fails to parse keeps the unit code but
		// takes defaultValue.
		return when {
			lower.endsWith(PCT) -> UniCSSUnitValue(str.dropLast(PCT.length).trim().toFloatOrNull() ?: defaultValue, 4)
			lower.endsWith(RPX) -> UniCSSUnitValue(str.dropLast(RPX.length).trim().toFloatOrNull() ?: defaultValue, 3)
			lower.endsWith(REM) -> UniCSSUnitValue(str.dropLast(REM.length).trim().toFloatOrNull() ?: defaultValue, 6)
			lower.endsWith(PX) -> UniCSSUnitValue(str.dropLast(PX.length).trim().toFloatOrNull() ?: defaultValue, 2)
			lower.endsWith(EM) -> UniCSSUnitValue(str.dropLast(EM.length).trim().toFloatOrNull() ?: defaultValue, 5)
			lower.endsWith(DEG) -> UniCSSUnitValue(str.dropLast(DEG.length).trim().toFloatOrNull() ?: defaultValue, 7)
			lower.endsWith(RAD) -> UniCSSUnitValue(str.dropLast(RAD.length).trim().toFloatOrNull() ?: defaultValue, 8)
			lower.endsWith(MS) -> UniCSSUnitValue(str.dropLast(MS.length).trim().toFloatOrNull() ?: defaultValue, 10)
			lower.endsWith(S) -> UniCSSUnitValue(str.dropLast(S.length).trim().toFloatOrNull() ?: defaultValue, 9)
			else -> UniCSSUnitValue(str.toFloatOrNull() ?: defaultValue, 0)
		}
	}

	/**
	 * 判断 URL 是否为网络路径（http/https/rtmp/rtsp），排除 localhost。
	 */
	fun isNetPath(url: String?): Boolean {
		if (url == null) return false
		val lower = url.lowercase(Locale.US)
		if (lower.contains("://localhost")) return false
		return lower.startsWith("http://")
				|| lower.startsWith("https://")
				|| lower.startsWith("rtmp://")
				|| lower.startsWith("rtsp://")
	}
}
