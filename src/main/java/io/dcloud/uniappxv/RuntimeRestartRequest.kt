/*
 * Bundles one runtime restart request; of its fields only url can be reassigned.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.activity.AppLaunchActivity

internal data class RuntimeRestartRequest(
    val requestId: Long,
    val app: AppRuntime,
    var url: String?,
    val launchActivity: AppLaunchActivity,
    val requestedAtMillis: Long
)
