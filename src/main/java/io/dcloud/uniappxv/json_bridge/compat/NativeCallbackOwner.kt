/*
 * Lets a callback's holder end its invocation, drop terminal retains, or add per-owner retains.
 */
package io.dcloud.uniappxv.json_bridge.compat

interface NativeCallbackOwner {
    fun invokeTerminal(data: Any?)
    fun releaseInvocation()
    fun releaseTerminalRetains()
    fun retainBy(owner: Any, releaseOnTerminal: Boolean = false): NativeCallbackRetain?
}
