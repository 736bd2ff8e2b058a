/*
 * A handle returned by retainBy; its release drops that owner's reference.
 */
package io.dcloud.uniappxv.json_bridge.compat

interface NativeCallbackRetain {
    fun release()
}
