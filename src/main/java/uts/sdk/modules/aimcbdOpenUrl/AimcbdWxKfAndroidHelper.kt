/*
 * Opens a WeChat customer-service chat by reaching the WeChat OpenSDK classes only through
 * reflection, so nothing here links to them at compile time. open creates the API object,
 * registers the app id, checks that the app is installed and new enough, then builds a request
 * that findReqClass locates and setStringProp fills, and sends it with the method findSendReq
 * finds. Any missing class or member, or any failed step, yields false rather than an exception.
 */
package uts.sdk.modules.aimcbdOpenUrl

import android.app.Activity
import android.content.Context
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/** 反射打开微信客服 */
object AimcbdWxKfAndroidHelper {
	/**
	 * App id passed to both createWXAPI and registerApp.
	 */
	private const val WX_APP_ID = "YOUR_WX_APP_ID"

	@JvmStatic
	fun open(activity: Activity, corpId: String, url: String): Boolean {
		val c = corpId.trim()
		val u = url.trim()
		if (c.isEmpty() || u.isEmpty()) return false
		return try {
			val apiCls = Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory")
			val createApi = apiCls.getMethod("createWXAPI", Context::class.java, String::class.java)
			// createWXAPI is static, so invoke gets a null receiver; a null API counts as failure.
			val api = createApi.invoke(null, activity, WX_APP_ID) ?: return false
			val apiCls2 = api.javaClass
			try {
				apiCls2.getMethod("registerApp", String::class.java).invoke(api, WX_APP_ID)
			} catch (_: Throwable) {
			}
			val installedAny = apiCls2.getMethod("isWXAppInstalled").invoke(api)
			// Anything but a Boolean true, including null, counts as not installed.
			val installed = installedAny as? Boolean
			if (installed != true) return false
			// If reading the supported level or the SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT constant
			// throws, this check is skipped and opening goes on; a non-Int level counts as 0.
			try {
				val supAny = apiCls2.getMethod("getWXAppSupportAPI").invoke(api)
				val sup = (supAny as? Int) ?: 0
				val supportCst =
					Class.forName("com.tencent.mm.opensdk.constants.Build").getField("SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT").getInt(null)
				if (sup < supportCst) return false
			} catch (_: Throwable) {
			}
			val reqCls = findReqClass() ?: return false
			val reqCtor = reqCls.getDeclaredConstructor()
			reqCtor.isAccessible = true
			val req = reqCtor.newInstance()!!
			// Tries the field spelled corpId, then corpid; either one succeeding is enough.
			if (!setStringProp(req, "corpId", c) && !setStringProp(req, "corpid", c)) return false
			if (!setStringProp(req, "url", u)) return false
			val sendReq = findSendReq(apiCls2) ?: return false
			val sent = sendReq.invoke(api, req)
			return (sent as? Boolean) ?: false
		} catch (_: Throwable) {
			false
		}
	}

	/**
	 * Looks the nested Req class up by its binary name first, then scans the outer class's nested
	 * classes by simple name.
	 */
	private fun findReqClass(): Class<*>? {
		try {
			return Class.forName("com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat\$Req")
		} catch (_: Throwable) {
		}
		try {
			val parent = Class.forName("com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat")
			for (k in parent.declaredClasses) {
				if (k.simpleName == "Req") return k
			}
		} catch (_: Throwable) {
		}
		return null
	}

	private fun findSendReq(apiClass: Class<*>): Method? {
		for (m in apiClass.methods) {
			// Takes the first public instance sendReq with one parameter, without checking that
			// parameter's type.
			if (m.name == "sendReq" && m.parameterTypes.size == 1 && !Modifier.isStatic(m.modifiers)) {
				return m
			}
		}
		return null
	}

	/**
	 * Tries a public field, then a declared field made accessible, then a public setter, and
	 * returns false only when all three fail.
	 */
	private fun setStringProp(target: Any, name: String, value: String): Boolean {
		val cls = target.javaClass
		try {
			cls.getField(name).set(target, value)
			return true
		} catch (_: Throwable) {
		}
		try {
			val f = cls.getDeclaredField(name)
			f.isAccessible = true
			f.set(target, value)
			return true
		} catch (_: Throwable) {
		}
		// Capitalises the first letter, so corpId gives setCorpId.
		val setName = if (name.isNotEmpty()) "set" + name.substring(0, 1).uppercase() + name.substring(1) else "set"
		return try {
			cls.getMethod(setName, String::class.java).invoke(target, value)
			true
		} catch (_: Throwable) {
			false
		}
	}
}
