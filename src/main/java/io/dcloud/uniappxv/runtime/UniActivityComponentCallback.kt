package io.dcloud.uniappxv.runtime

import io.dcloud.uts.IUniActivityCallback

/** Component callbacks of the activity (memory trims); override the ones wanted. */
open class UniActivityComponentCallback : IUniActivityCallback {
    open fun onTrimMemory(params: UniActivityParams, level: Int) {}
}
