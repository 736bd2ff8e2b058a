package io.dcloud.uniappxv.runtime

import io.dcloud.uts.IUniActivityCallback

/** Lifecycle steps of the activity; override the ones wanted. */
open class UniActivityLifeCycleCallback : IUniActivityCallback {
    open fun onResume(params: UniActivityParams) {}

    open fun onPause(params: UniActivityParams) {}

    open fun onStop(params: UniActivityParams) {}

    open fun onDestroy(params: UniActivityParams) {}
}
