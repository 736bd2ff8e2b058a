/*
 * Wraps PnvsAndroidHelper for phone-number login: init, SDK readiness polling, environment check,
 * login acceleration, token fetch and closing the login page. Every pnvs function catches
 * exceptions and reports failure as false, an empty string or an emptyResult, and no promise is
 * ever rejected. pnvsGetLoginToken sends the UI options serialized by uiToJson and turns the
 * helper's raw reply into a PnvsResult through parseResult.
 */
package uts.sdk.modules.aimcbdPnvs

import io.dcloud.uts.JSON
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.toString

fun emptyResult(msg: String, code: String): PnvsResult {
  return PnvsResult(ok = false, code = code, token = "", msg = msg, cancelled = false, otherLogin = false)
}

/**
 * ok, cancelled and otherLogin each accept a boolean true or the string "true". Missing fields
 * become false or empty strings, and input that cannot be parsed yields code 600010.
 */
fun parseResult(raw: String): PnvsResult {
  return try {
   val o = JSON.parseObject(raw)
   if (o == null) {
    return emptyResult("解析失败", "600010")
   }
   val okRaw = o.get("ok")
   // For example, {"ok":"true"} gives true, while {"ok":1} gives false because "1" is not "true".
   val ok = okRaw == true || "${(okRaw ?: "").toString(10)}" == "true"
   val cancelRaw = o.get("cancelled")
   val cancelled = cancelRaw == true || "${(cancelRaw ?: "").toString(10)}" == "true"
   val otherRaw = o.get("otherLogin")
   val otherLogin = otherRaw == true || "${(otherRaw ?: "").toString(10)}" == "true"
   PnvsResult(
    ok = ok,
    code = "${(o.get("code") ?: "").toString(10)}",
    token = "${(o.get("token") ?: "").toString(10)}",
    msg = "${(o.get("msg") ?: "").toString(10)}",
    cancelled = cancelled,
    otherLogin = otherLogin
   )
  } catch (e: Throwable) {
   emptyResult("解析失败", "600010")
  }
}

/**
 * Null options give a fixed default JSON without privacyChecked or landscape. Otherwise the button
 * texts fall back to those same defaults, and each flag is true only when set to true.
 */
fun uiToJson(ui: PnvsUiOptions?): String {
 if (ui == null) {
  return "{\"dialogBottom\":false,\"loginBtnText\":\"本机号码一键登录\",\"switchText\":\"短信验证码登录\"}"
 }
 val o = _uO()
 o.set("loginBtnText", "${ui.loginBtnText ?: "本机号码一键登录"}")
 o.set("switchText", "${ui.switchText ?: "短信验证码登录"}")
 o.set("dialogBottom", ui.dialogBottom == true)
 o.set("privacyChecked", ui.privacyChecked == true)
 o.set("landscape", ui.landscape == true)
 val appName = ui.appName
 // Empty optional texts are left out rather than written as blank keys.
 if (appName != null && "${appName}".length > 0) {
  o.set("appName", "${appName}")
 }
 val appSub = ui.appSubtitle
 if (appSub != null && "${appSub}".length > 0) {
  o.set("appSubtitle", "${appSub}")
 }
 val pageTitle = ui.pageTitle
 if (pageTitle != null && "${pageTitle}".length > 0) {
  o.set("pageTitle", "${pageTitle}")
 }
 val p1n = ui.privacyOneName
 val p1u = ui.privacyOneUrl
 // A privacy entry is written only when both its name and its URL are non-null.
 if (p1n != null && p1u != null) {
  o.set("privacyOneName", "${p1n}")
  o.set("privacyOneUrl", "${p1u}")
 }
 val p2n = ui.privacyTwoName
 val p2u = ui.privacyTwoUrl
 if (p2n != null && p2u != null) {
  o.set("privacyTwoName", "${p2n}")
  o.set("privacyTwoUrl", "${p2u}")
 }
 return JSON.stringify(o)
}

val pnvsInit: (secret: String) -> Unit = fun(secret: String): Unit {
 val s = "${secret}".trim()
 // Blank secrets return without calling the helper.
 if (s == "") return
 try {
  PnvsAndroidHelper.init(s)
 } catch (e: Throwable) {
 }
}

val pnvsWaitSdkReady: (timeoutMs: Number) -> UTSPromise<Boolean> = fun(timeoutMs: Number): UTSPromise<Boolean> {
 return UTSPromise<Boolean> { resolve, reject ->
  try {
   // A timeout of zero or less means one check with no waiting. For example, 120.7 floors to 120
   // ms, which allows three 50 ms sleeps after the first check.
   val t = if (timeoutMs > 0) Math.floor(timeoutMs).toLong() else 0L
   // Polling runs on its own thread, and the result is posted to the main handler before the
   // promise resolves.
   Thread {
    var ready = false
    try {
     val deadline = System.currentTimeMillis() + t
     ready = PnvsAndroidHelper.isSdkReady()
     while (!ready && System.currentTimeMillis() < deadline) {
      Thread.sleep(50)
      ready = PnvsAndroidHelper.isSdkReady()
     }
    } catch (e: Throwable) {
    }
    PnvsAndroidHelper.mainHandler.post { resolve(ready) }
   }.start()
  } catch (e: Throwable) {
   resolve(false)
  }
 }
}

val pnvsGetVersion: () -> String = fun(): String {
 return try {
  "${PnvsAndroidHelper.getVersion() ?: ""}"
 } catch (e: Throwable) {
  ""
 }
}

val pnvsCheckEnv: (timeoutMs: Number) -> UTSPromise<Boolean> = fun(timeoutMs: Number): UTSPromise<Boolean> =
 UTSPromise<Boolean> { resolve, reject ->
  try {
   // A timeout of zero or less defaults here to 5000 ms, whereas pnvsWaitSdkReady treats it as no
   // wait.
   val t = if (timeoutMs > 0) Math.floor(timeoutMs).toInt() else 5000
   PnvsAndroidHelper.checkEnv(t) { ok -> resolve(ok) }
  } catch (e: Throwable) {
   resolve(false)
  }
 }

val pnvsAccelerateLogin: (timeoutMs: Number) -> UTSPromise<Boolean> = fun(timeoutMs: Number): UTSPromise<Boolean> =
 UTSPromise<Boolean> { resolve, reject ->
  try {
   val t = if (timeoutMs > 0) Math.floor(timeoutMs).toInt() else 5000
   PnvsAndroidHelper.accelerateLogin(t) { ok -> resolve(ok) }
  } catch (e: Throwable) {
   resolve(false)
  }
 }

val pnvsGetLoginToken: (ui: PnvsUiOptions?, extendMs: Number) -> UTSPromise<PnvsResult> = fun(ui: PnvsUiOptions?, extendMs: Number): UTSPromise<PnvsResult> =
 UTSPromise<PnvsResult> { resolve, reject ->
  try {
   val activity = UTSAndroid.getUniActivity()
   if (activity == null) {
    resolve(emptyResult("无可用 Activity", "600002"))
    return@UTSPromise
   }
   // extendMs defaults to 8000, and a malformed raw reply surfaces as code 600010.
   val t = if (extendMs > 0) Math.floor(extendMs).toInt() else 8000
   PnvsAndroidHelper.getLoginToken(activity, uiToJson(ui), t) { raw -> resolve(parseResult("${raw}")) }
  } catch (e: Throwable) {
   resolve(emptyResult("唤起授权页失败", "600002"))
  }
 }

val pnvsQuitLoginPage: () -> Unit = fun(): Unit {
 try {
  PnvsAndroidHelper.quitLoginPage()
 } catch (e: Throwable) {
 }
}
