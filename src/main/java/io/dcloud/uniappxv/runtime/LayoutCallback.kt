/*
 * Callback pair that reports whether a layout pass completed or was cancelled.
 */
package io.dcloud.uniappxv.runtime

interface LayoutCallback {
    fun onComplete()
    fun onCancel()
}
