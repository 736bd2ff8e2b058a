/*
 * Resolves an app's theme mode from preferences in this order: a stored mode of -1, 0 or 1, then a
 * legacy value migrated into the new key, then the manifest value, then 1. setThemeMode stores
 * only -1, 0 or 1, and it drops the legacy key only after the write succeeds.
 */
package io.dcloud.uniappxv.utils

import io.dcloud.uniappxv.ThemeModeParser

object AppThemeUtil {
	fun getThemeMode(appId: String, manifestAppTheme: String): Int {
		val key = "${appId}__appThemeMode"

		// 1. 优先读现代持久化字段（数字）
		SPUtil.getInt(key)?.let {
			if (it == -1 || it == 0 || it == 1) return it
			SPUtil.remove(key) // 自动清理错误数据
		}

		// 2. 尝试读 legacy 字段
		val legacyKey = "${appId}__appTheme"
		val legacyRaw = SPUtil.get(legacyKey)
		val legacyParsed = ThemeModeParser.parseThemeMode(legacyRaw)
		if (legacyParsed != null) {
			val saved = SPUtil.put(key, legacyParsed)
			// The legacy key is kept when the write fails, so the next call tries the migration
			// again.
			if (saved) SPUtil.remove(legacyKey)
			return legacyParsed
		}

		// 3. 如果没有用户缓存则使用 manifest 的默认值
		val manifestParsed = ThemeModeParser.parseThemeMode(manifestAppTheme)
		if (manifestParsed != null) return manifestParsed

		// 4. 最终回退
		return 1
	}

	fun setThemeMode(appId: String, mode: Int) {
		if (mode == -1 || mode == 0 || mode == 1) {
			val key = "${appId}__appThemeMode"
			val saved = SPUtil.put(key, mode)
			if (saved) {
				// 成功写入后清理老字段
				val legacyKey = "${appId}__appTheme"
				SPUtil.remove(legacyKey)
			}
		}
	}
}
