/*
 * A callback contract with two entry points, each taking any nullable payload.
 */
package io.dcloud.uniappxv.json_bridge.compat

interface JSCallback {
    fun invoke(data: Any?)
    fun invokeAndKeepAlive(data: Any?)
}
