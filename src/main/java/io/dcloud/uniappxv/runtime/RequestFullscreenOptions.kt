/*
 * Fullscreen request options; fail receives a FullscreenError, and every field defaults to null.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSObject

data class RequestFullscreenOptions(
    var navigationUI: String? = null,
    var orientation: String? = null,
    var success: (() -> Unit)? = null,
    var fail: ((FullscreenError) -> Unit)? = null,
    var complete: ((res: Any?) -> Unit)? = null
) : UTSObject()
