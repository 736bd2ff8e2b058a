/*
 * Bundles the wrapped success, fail and complete closures with their shared call state, so they
 * can be released together.
 */
package io.dcloud.uniappxv.js_invoke

internal data class DialogCallbackBindings(
    val success: JSMethodInvoke.Closure? = null,
    val fail: JSMethodInvoke.Closure? = null,
    val complete: JSMethodInvoke.Closure? = null,
    val state: DialogCallbackState = DialogCallbackState()
)
