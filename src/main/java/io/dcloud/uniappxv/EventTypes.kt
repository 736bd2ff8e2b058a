package io.dcloud.uniappxv

// Key event types that EventListenerRegistry accepts.
object EventTypes {
    val supportedTypes = setOf("onKeyDown", "onKeyUp", "onKeyLongPress", "onBackButton")
}
