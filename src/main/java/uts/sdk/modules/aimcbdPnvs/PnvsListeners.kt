package uts.sdk.modules.aimcbdPnvs

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.mobile.auth.gatewayauth.AuthUIControlClickListener
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import org.json.JSONObject

/** The SDK's code for "the one-tap environment is available". */
private const val CODE_ENV_AVAILABLE = "600024"

/** The helper's standing listener: every token answer goes to the waiting login. */
class HelperTokenListener : TokenResultListener {
    override fun onTokenSuccess(ret: String) = PnvsAndroidHelper.handleTokenCallback(ret, true)
    override fun onTokenFailed(ret: String) = PnvsAndroidHelper.handleTokenCallback(ret, false)
}

/** Hears the environment check once ([onEnv]: available or not), then gives the helper back its standing listener. */
class CheckEnvTokenListener(private val onEnv: (Boolean) -> Unit, private val helper: PhoneNumberAuthHelper) : TokenResultListener {
    override fun onTokenSuccess(ret: String) {
        val code = try { TokenRet.fromJson(ret).code } catch (e: Throwable) { "" }
        finish(code == CODE_ENV_AVAILABLE)
    }

    override fun onTokenFailed(ret: String) = finish(false)

    private fun finish(available: Boolean) {
        helper.setAuthListener(HelperTokenListener())
        onEnv(available)
    }
}

/** Hears the pre-login ([callback]: ready or not) on the main thread. */
class AccelerateLoginListener(private val callback: (Boolean) -> Unit) : PreLoginResultListener {
    override fun onTokenSuccess(vendor: String) {
        PnvsAndroidHelper.mainHandler.post { callback(true) }
    }

    override fun onTokenFailed(vendor: String, ret: String) {
        PnvsAndroidHelper.mainHandler.post { callback(false) }
    }
}

/** Taps on the sign-in page: the login button ("700002") with the agreement unticked asks for the tick. */
class AuthUiClickListener(private val helper: PhoneNumberAuthHelper, private val context: Context?, private val host: Context?) :
    AuthUIControlClickListener {
    override fun onClick(code: String, context: Context?, jsonString: String?) {
        when (code) {
            "700002" -> {
                val checked = try { JSONObject(jsonString ?: "{}").optBoolean("isChecked", false) } catch (e: Throwable) { false }
                if (!checked) PnvsAndroidHelper.toastPrivacyCheckRequired(context ?: this.context ?: host)
            }
        }
    }
}

/** Closes the SDK's own privacy dialog whenever one opens, asking for the tick instead. */
class PrivacyDialogGuardCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = PnvsAndroidHelper.killPrivacyDialogIfNeeded(activity)
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) = PnvsAndroidHelper.killPrivacyDialogIfNeeded(activity)
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
