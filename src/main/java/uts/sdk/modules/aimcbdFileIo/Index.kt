/*
 * Wraps FileIoAndroidHelper image and file operations and the leak-fix hooks as plain functions
 * for the bridge. Each wrapper that takes a path or base64 text trims it and returns its neutral
 * value (null or an empty string) for blank input without calling the helper. Number parameters
 * are floored to Int, and non-positive sizes, qualities and angles are replaced by defaults. A
 * null result or any thrown error also becomes the neutral value, so callers never see an
 * exception. The no-argument hooks call the XtOcr and UniCamera helpers and swallow any error.
 */
package uts.sdk.modules.aimcbdFileIo

import io.dcloud.uts.Math
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo

/**
 * 把 `[宽, 高]` 数组解析为 `{ w, h }`；数组为空、长度不足或宽高非正时返回 null。
 */
fun parseBoundsArray(arr: IntArray?): UTSJSONObject? {
	if (arr == null) {
		return null
	}
	if (arr.size < 2) {
		return null
	}
	// Only the first two entries are read: [640, 480, 3] gives { w: 640, h: 480 }, while [0, 480]
	// gives null.
	val w = arr[0]
	val h = arr[1]
	if (w <= 0 || h <= 0) {
		return null
	}
	return _uO("w" to w, "h" to h)
}

/**
 * 读取本地图片宽高 `{ w, h }`；路径为空或读取失败时返回 `null`。
 */
val readLocalImageBounds: (path: String) -> UTSJSONObject? = { path: String ->
	var p = ("" + path).trim()
	if (p == "") {
		null
	} else {
		try {
			// The blank check runs on the trimmed path, so "   " returns null without calling the
			// helper, and the helper only receives the trimmed text.
			val arr = FileIoAndroidHelper.readLocalImageBounds(p)
			parseBoundsArray(arr)
		} catch (e: Throwable) {
			null
		}
	}
}
val readLocalFileBase64: (path: String) -> String = { path: String ->
	var p = ("" + path).trim()
	if (p == "") {
		""
	} else {
		try {
			val s = FileIoAndroidHelper.readLocalFileBase64(p)
			// 结果为 null 时返回空串
			("" + (s ?: ""))
		} catch (e: Throwable) {
			""
		}
	}
}

/** 读取本地图片并以 JPEG（质量 92）base64 返回；失败时返回空串 */
val readLocalImageJpegBase64: (path: String) -> String = { path: String ->
	var p = ("" + path).trim()
	if (p == "") {
		""
	} else {
		try {
			val s = FileIoAndroidHelper.readLocalImageJpegBase64(p, 92)
			("" + (s ?: ""))
		} catch (e: Throwable) {
			""
		}
	}
}

/**
 * 裁切本地图片的矩形区域，返回 JPEG（质量 85）base64；宽高非正或失败时返回空串。
 */
val cropLocalImageJpegBase64: (path: String, left: Number, top: Number, width: Number, height: Number) -> String = {
	path: String, left: Number, top: Number, w: Number, h: Number ->
	val p = ("" + path).trim()
	if (p == "" || w.compareTo(0) <= 0 || h.compareTo(0) <= 0) {
		""
	} else {
		try {
	// Math.floor rounds down, not toward zero, so left -3.2 becomes -4 and width 99.9 becomes 99.
	val s = FileIoAndroidHelper.cropLocalImageJpegBase64(
		p,
		Math.floor(left).toInt(),
		Math.floor(top).toInt(),
		Math.floor(w).toInt(),
		Math.floor(h).toInt(),
		85
	)
			("" + (s ?: ""))
		} catch (e: Throwable) {
			""
		}
	}
}

/**
 * 按长边上限（非正时为 1600）与质量（非正时为 85）把本地图片物化为 JPEG 文件；失败时返回空串。
 */
val materializeLocalJpegFile: (path: String, maxLongEdge: Number, quality: Number) -> String = {
	path: String, maxLongEdge: Number, quality: Number ->
	val p = ("" + path).trim()
	if (p == "") {
		""
	} else {
		try {
			// Non-positive limits fall back to defaults: maxLongEdge 0 gives 1600, 1200.9 gives
			// 1200, and quality -1 gives 85.
			val me: Int = if (maxLongEdge.compareTo(0) <= 0) 1600 else Math.floor(maxLongEdge).toInt()
			val q: Int = if (quality.compareTo(0) <= 0) 85 else Math.floor(quality).toInt()
			val s = FileIoAndroidHelper.materializeLocalJpegFile(p, me, q)
			("" + (s ?: ""))
		} catch (e: Throwable) {
			""
		}
	}
}

/**
 * 按顺时针角度（非正时为 90）旋转本地图片；失败时返回空串。
 */
val rotateLocalImageJpegFile90: (path: String, degreesClockwise: Number) -> String = {
	path: String, degreesClockwise: Number ->
	val p = ("" + path).trim()
	if (p == "") {
		""
	} else {
		try {
			// Any non-positive angle, including -90, becomes 90, and 180.5 floors to 180.
			val deg = if (degreesClockwise.compareTo(0) <= 0) 90 else Math.floor(degreesClockwise).toInt()
			val s = FileIoAndroidHelper.rotateLocalImageJpegFile90(p, deg)
			("" + (s ?: ""))
		} catch (e: Throwable) {
			""
		}
	}
}

/**
 * 按顺时针角度（非正时为 90）旋转 JPEG base64，返回旋转后的 base64；失败时返回空串。
 */
val rotateJpegBase64Clockwise90: (rawBase64: String, degreesClockwise: Number) -> String = {
	rawBase64: String, degreesClockwise: Number ->
	val b64 = ("" + rawBase64).trim()
	if (b64 == "") {
		""
	} else {
		try {
			// Uses the same angle rule as the file rotation, and only the trimmed, non-blank text
			// is passed on.
			val deg = if (degreesClockwise.compareTo(0) <= 0) 90 else Math.floor(degreesClockwise).toInt()
			val s = FileIoAndroidHelper.rotateJpegBase64Clockwise90(b64, deg)
			("" + (s ?: ""))
		} catch (e: Throwable) {
			""
		}
	}
}

/**
 * 将 JPEG base64 写入临时文件；失败时返回空串。
 */
val writeJpegBase64ToTempFile: (rawBase64: String) -> String = { rawBase64: String ->
	val b64 = ("" + rawBase64).trim()
	if (b64 == "") {
		""
	} else {
			try {
				// Whatever string the helper returns is passed through unchanged, and a null
				// result becomes an empty string.
				val s = FileIoAndroidHelper.writeJpegBase64ToTempFile(b64)
				("" + (s ?: ""))
			} catch (e: Throwable) {
				""
			}
	}
}

/** 安装 uni-xt-ocr 的泄漏修复。 */
val installXtOcrLeakFix: () -> Unit = {
	try {
		XtOcrLeakFixAndroidHelper.install()
	} catch (e: Throwable) {
		// ignore
	}
}

/**
 * Runs the helper's post-scan cleanup, and errors are swallowed so callers always get Unit.
 */
val clearXtOcrScanActivityLeak: () -> Unit = {
	try {
		XtOcrLeakFixAndroidHelper.clearAfterScan()
	} catch (e: Throwable) {
		// ignore
	}
}

/** 安装 uni-camera 的泄漏修复。 */
val installUniCameraLeakFix: () -> Unit = {
	try {
		UniCameraLeakFixAndroidHelper.install()
	} catch (e: Throwable) {
		// ignore
	}
}

/** 拍照页关闭后清理 uni-camera 的泄漏。 */
val clearUniCameraLeak: () -> Unit = {
	try {
		UniCameraLeakFixAndroidHelper.clearAfterCameraPage()
	} catch (e: Throwable) {
		// ignore
	}
}

/** 记录一次 uni-camera 拍照会话。 */
val noteUniCameraSession: () -> Unit = {
	try {
		UniCameraLeakFixAndroidHelper.noteCameraSession()
	} catch (e: Throwable) {
		// ignore
	}
}
