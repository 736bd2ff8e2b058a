/*
 * Chooses the app id that the launch activity runs. In debug builds, the intent extra and the
 * saved preference can override the manifest default.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.activity.AppLaunchActivity
import io.dcloud.uniappxv.activity.IntentConst
import io.dcloud.uniappxv.utils.SPUtil

class UniAppActivity : AppLaunchActivity() {
    /**
     * 调试模式下依次取 intent 中的 appId、本地保存的 appid，都没有时使用默认 appId
     * @return appId
     */
    override fun getAppIdStr(): String {
        if (APKConfig.DEBUG) {

            var appId =intent.getStringExtra(IntentConst.APPID)
            // Only a null value, not an empty one, moves on to the next fallback, so an empty
            // extra is returned as it is.
            if (appId == null) {
                appId = SPUtil.get("appid")
                if (appId == null) {
                    appId = APKConfig.DEFAULT_APPID
                }
            }
            return appId
        } else {
            return APKConfig.DEFAULT_APPID
        }

    }
}
