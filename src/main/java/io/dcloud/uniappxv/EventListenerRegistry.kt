/*
 * Keeps an ordered list of wrapped callbacks for each event type name and hands key events to
 * them. addListener rejects any type outside EventTypes.supportedTypes, then appends a new
 * wrapper. dispatchKeyEvent walks that type's list and stops at the first valid wrapper that
 * returns true. The map is built on first access through the lazy property. createKeyEvent builds
 * the event that is dispatched.
 */
package io.dcloud.uniappxv

import android.view.KeyEvent
import io.dcloud.uniappxv.runtime.UniKeyEvent
import io.dcloud.uts.UniCallbackWrapper

class EventListenerRegistry(runtime: AppRuntime) {

    val listenersByType: Lazy<MutableMap<String, MutableList<UniCallbackWrapper>>> =
        lazy { createListenerMap() }

    fun hasListeners(eventType: String): Boolean {
        return !listenersByType.value[eventType].isNullOrEmpty()
    }

    fun dispatchKeyEvent(event: UniKeyEvent): Boolean {
        val listeners = listenersByType.value[event.type]
        if (listeners.isNullOrEmpty()) return false
        // Iterating a copy means a callback that adds a listener of the same type during dispatch
        // cannot break the loop.
        for (wrapper in ArrayList(listeners)) {
            // Only a result equal to true consumes the event; null or any other value lets later
            // listeners run.
            if (wrapper.isValid && wrapper.invoke<Any>(event) == true) {
                return true
            }
        }
        return false
    }

    fun addListener(type: String, callback: (Any?) -> Any?): UniCallbackWrapper {
        if (!EventTypes.supportedTypes.contains(type)) {
            throw IllegalArgumentException("Unsupported event type: $type")
        }
        // Adding the same callback twice stores two wrappers, so it can be called twice.
        val listeners = listenersByType.value.getOrPut(type) { mutableListOf() }
        val wrapper = UniCallbackWrapper(callback, type)
        listeners.add(wrapper)
        return wrapper
    }

    companion object {

        private fun createListenerMap(): MutableMap<String, MutableList<UniCallbackWrapper>> {
            return mutableMapOf()
        }

        fun createKeyEvent(type: String, keyCode: Int): UniKeyEvent {
            // Keys outside these five fall back to the type string, so KEYCODE_ENTER with
            // "onKeyDown" is named "onKeyDown".
            return UniKeyEvent(type, keyCode, when (keyCode) {
                KeyEvent.KEYCODE_BACK -> "back"
                KeyEvent.KEYCODE_MENU -> "menu"
                KeyEvent.KEYCODE_SEARCH -> "search"
                KeyEvent.KEYCODE_VOLUME_UP -> "volumeup"
                KeyEvent.KEYCODE_VOLUME_DOWN -> "volumedown"
                else -> type
            })
        }
    }
}

/** The key events that key listeners can be added for. */
object EventTypes {
    val supportedTypes = setOf("onKeyDown", "onKeyUp", "onKeyLongPress", "onBackButton")
}
