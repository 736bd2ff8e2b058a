/*
 * Records whether a dialog's success or fail callback has run, using volatile flags so the change
 * is seen across threads.
 */
package io.dcloud.uniappxv.js_invoke

internal class DialogCallbackState {
    @Volatile
    var successCalled = false

    @Volatile
    var failCalled = false

    fun hasTerminalCallback(): Boolean = successCalled || failCalled
}
