package io.dcloud.uniappxv.runtime

import android.content.Intent
import io.dcloud.uts.IUniActivityCallback

/** Results, back presses and permission answers of the activity; override the ones wanted. */
open class UniActivityCallback : IUniActivityCallback {
    open fun onActivityResult(params: UniActivityParams, requestCode: Int, resultCode: Int, data: Intent?) {}

    open fun onBackPressed(params: UniActivityParams) {}

    open fun onRequestPermissionsResult(params: UniActivityParams, requestCode: Int, permissions: List<String>, grantResults: IntArray) {}
}
