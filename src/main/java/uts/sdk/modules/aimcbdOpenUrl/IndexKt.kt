/*
 * Defines the module's exposed functions: opening a URL in an external app, opening a WeChat
 * customer-service chat, and checking whether a payment app is installed. Each reads the current
 * activity or app context from UTSAndroid and turns errors into false or a rejected promise
 * instead of throwing.
 */
package uts.sdk.modules.aimcbdOpenUrl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc

val openExternalUrl = fun(url: String): Boolean {
	val u = ("" + url).trim()
	if (u == "") return false
	try {
		val act: Activity = UTSAndroid.getUniActivity() ?: return false
		val intent = Intent(Intent.ACTION_VIEW, Uri.parse(u))
		intent.addCategory(Intent.CATEGORY_BROWSABLE)
		// If starting the chooser with the browsable category throws, a plain VIEW intent is tried
		// instead.
		act.startActivity(Intent.createChooser(intent, "打开"))
		return true
	} catch (_: Throwable) {
		try {
			val act: Activity = UTSAndroid.getUniActivity() ?: return false
			act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
			return true
		} catch (_: Throwable) {
			return false
		}
	}
}

val openWeixinCustomerService = fun(corpId: String, url: String): UTSPromise<Boolean> {
	return UTSPromise<Boolean>(fun(resolve, reject) {
		val c = ("" + (corpId ?: "")).trim()
		val u = ("" + (url ?: "")).trim()
		if (c == "" || u == "") {
			reject("missing corpId or url")
			return
		}
		try {
			val act: Activity? = UTSAndroid.getUniActivity()
			if (act == null) {
				reject("no activity")
				return
			}
			// A false result from the helper and a thrown exception both reject with the same
			// message.
			if (AimcbdWxKfAndroidHelper.open(act, c, u)) {
				resolve(true)
			} else {
				reject("open wechat customer service failed")
			}
		} catch (_: Throwable) {
			reject("open wechat customer service failed")
		}
	})
}

/**
 * Unknown payment types and failures to reach the package manager return true, so false comes only
 * when every listed package is confirmed missing.
 */
val isPayAppInstalled = fun(payType: String): Boolean {
	val t = ("" + (payType ?: "")).trim()
	val pkgLists = UTSArray<Any>()
	when (t) {
		"alipay" -> {
			pkgLists.push("com.eg.android.AlipayGphone")
			pkgLists.push("com.eg.android.AlipayGphoneRC")
		}
		"wxpay", "wechat", "weixin" -> {
			pkgLists.push("com.tencent.mm")
		}
		else -> return true
	}
	return try {
		val ctx: Context = UTSAndroid.getAppContext() ?: return true
		val pm = ctx.getPackageManager()
		var i: Number = 0
		while (i < pkgLists.length) {
			val pkg = pkgLists[i] as String
			try {
				// getPackageInfo throws for a missing package, so returning here proves
				// installation; for alipay, either listed package is enough.
				pm.getPackageInfo(pkg, 0)
				return true
			} catch (_: Throwable) {
			}
			i++
		}
		false
	} catch (_: Throwable) {
		true
	}
}
