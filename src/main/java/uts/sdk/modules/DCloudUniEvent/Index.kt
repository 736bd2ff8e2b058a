package uts.sdk.modules.DCloudUniEvent

import io.dcloud.uniappxv.js_invoke.Emitter

// uni.$on/$once/$off/$emit: the app-wide event bus is the JS side's, reached through the core's Emitter, so that
// pages and modules hear the same events. $on/$once answer the listener's id, which $off also takes.
val `$on`: (eventName: String, callback: Function<*>) -> Number = Emitter::on
val `$once`: (eventName: String, callback: Function<*>) -> Number = Emitter::once
val `$off`: (eventName: String, callback: Any?) -> Unit = Emitter::off

fun `$emit`(eventName: String, vararg args: Any?) {
    Emitter.emit(eventName, *args)
}
