package io.dcloud.uniappxv

// App event types that EventBus accepts.
object AppEventTypes {
    val supportedTypes = setOf("onShow", "onHide", "onExit", "onThemeChange", "onError", "onNewIntent")
}
