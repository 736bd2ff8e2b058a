/*
 * A base class whose activity lifecycle, result and permission hooks do nothing by default.
 * onActivityBack returns false unless a subclass overrides it.
 */
package io.dcloud.uniappxv.json_bridge.compat

import android.content.Intent

open class UniModule {
    open fun onActivityBack(): Boolean {
        return false
    }

    open fun onActivityDestroy() {
    }

    open fun onActivityPause() {
    }

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    open fun onActivityResume() {
    }

    open fun onActivityStop() {
    }

    open fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
    }
}
