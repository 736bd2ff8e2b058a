/*
 * Holds optional callbacks for an exit-fullscreen request, with failure receiving a
 * FullscreenError.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSObject

open class ExitFullscreenOptions(
    var success: (() -> Unit)? = null,
    var fail: ((res: FullscreenError) -> Unit)? = null,
    var complete: ((res: Any?) -> Unit)? = null,
) : UTSObject()
