/*
 * Receives the host activity's resume and pause events and holds the CameraInstance given at
 * construction. Neither override acts on these events.
 */
package uts.sdk.modules.DCloudUniCamera

import io.dcloud.uniappxv.runtime.UniActivityLifeCycleCallback
import io.dcloud.uniappxv.runtime.UniActivityParams

internal open class UTSAcvitiyLifeCycleCallback(
    private var cameraInstance: CameraInstance
): UniActivityLifeCycleCallback() {

    override fun onResume(params : UniActivityParams) {
    }

    override fun onPause(params: UniActivityParams) {
    }

}
