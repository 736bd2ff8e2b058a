/*
 * Translates the dialog's fixed Simplified Chinese strings into English, Russian or Traditional
 * Chinese. normalize reduces a free-form locale tag to one of four codes. t uses that code to
 * choose a table and looks up the trimmed key. tf also substitutes a number for the {n}
 * placeholder.
 */
package uts.sdk.modules.aimcbdNativeInput

import java.util.Locale

internal object NativeInputI18n {
	fun normalize(locale: String?): String {
		val u = (locale ?: "").trim()
		// A blank or null locale means Simplified Chinese.
		if (u.length == 0) {
			return "zh-Hans"
		}
		val lower = u.lowercase(Locale.ROOT)
		// Matching is case-insensitive. "EN-us" becomes "en-us" and maps to "en" by prefix, while
		// "fr" or "zh-sg" fall through to "zh-Hans".
		return when (lower) {
			"zh-hant", "zh-tw", "zh-hk", "zh-mo" -> "zh-Hant"
			"zh-hans", "zh-cn", "zh" -> "zh-Hans"
			else -> if (lower == "en" || lower.startsWith("en-")) "en" else (if (lower == "ru" || lower.startsWith("ru-")) "ru" else "zh-Hans")
		}
	}

	fun t(locale: String?, key: String): String {
		val k = key.trim()
		if (k.length == 0) {
			// A blank key is returned as given, without trimming.
			return key
		}
		val loc = normalize(locale)
		// Simplified Chinese strings are themselves the keys, so no table is needed.
		if (loc == "zh-Hans") return k
		val map = when (loc) {
			"en" -> EN
			"ru" -> RU
			"zh-Hant" -> ZH_HANT
			else -> return k
		}
		// A key missing from the table falls back to the trimmed key itself.
		return map[k] ?: k
	}

	fun tf(locale: String?, key: String, n: Int): String {
		// Substitution runs after translation, so each table must keep {n}. For example, tf("en",
		// "请输入{n}位", 17) gives "Enter 17 characters".
		return t(locale, key).replace("{n}", n.toString())
	}

	private val EN: Map<String, String> = mapOf(
		"确认" to "Confirm",
		"取消" to "Cancel",
		"清除" to "Clear",
		"粘贴" to "Paste",
		"剪贴板无有效内容" to "Clipboard has no valid content",
		"请输入17位VIN" to "Enter a 17-character VIN",
		"请输入{n}位" to "Enter {n} characters",
		"VIN输入" to "Enter VIN",
		"请输入车架号" to "Enter VIN",
		"权益兑换" to "Redeem Benefits",
		"请输入兑换码" to "Enter redemption code",
		"立即激活" to "Activate now",
		"无效激活码请核对" to "Invalid activation code, please check",
		"请输入激活码" to "Enter activation code",
	)
	private val RU: Map<String, String> = mapOf(
		"确认" to "Подтвердить",
		"取消" to "Отмена",
		"清除" to "Очистить",
		"粘贴" to "Вставить",
		"剪贴板无有效内容" to "В буфере нет подходящего содержимого",
		"请输入17位VIN" to "Введите 17-значный VIN",
		"请输入{n}位" to "Введите {n} символов",
		"VIN输入" to "Ввод VIN",
		"请输入车架号" to "Введите VIN",
		"权益兑换" to "Обмен привилегий",
		"请输入兑换码" to "Введите код активации",
		"立即激活" to "Активировать",
		"无效激活码请核对" to "Неверный код активации, проверьте",
		"请输入激活码" to "Введите код активации",
	)
	private val ZH_HANT: Map<String, String> = mapOf(
		"确认" to "確認",
		"取消" to "取消",
		"清除" to "清除",
		"粘贴" to "貼上",
		"剪贴板无有效内容" to "剪貼簿無有效內容",
		"请输入17位VIN" to "請輸入17位VIN",
		"请输入{n}位" to "請輸入{n}位",
		"VIN输入" to "VIN輸入",
		"请输入车架号" to "請輸入車架號",
		"权益兑换" to "權益兌換",
		"请输入兑换码" to "請輸入兌換碼",
		"立即激活" to "立即激活",
		"无效激活码请核对" to "無效激活碼請核對",
		"请输入激活码" to "請輸入激活碼",
	)
}
