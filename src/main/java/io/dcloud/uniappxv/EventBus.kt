/*
 * Keeps listeners for app-level events and delivers each event to the listeners of its type.
 * addListener accepts only the types in AppEventTypes.supportedTypes and returns the wrapper it
 * stores. dispatch calls valid wrappers in registration order and stops at the first one that
 * returns true.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniAppEvent
import io.dcloud.uts.UniCallbackWrapper

class EventBus(runtime: AppRuntime) {

    /**
     * The map and each per-type list are created only when first used; getOrPut in addListener
     * creates the list for a type.
     */
    val listeners by lazy {
        createListenerMap()
    }

    fun hasListeners(type: String): Boolean {
        val list = listeners[type]
        return !list.isNullOrEmpty()
    }

    fun dispatch(event: UniAppEvent) {
        val list = listeners[event.type]
        if (list.isNullOrEmpty()) {
            return
        }
        // 按注册顺序分发，某个有效监听返回 true 时停止分发
        for (wrapper in list.toList()) {
            // Invalid wrappers are skipped but stay in the list.
            if (wrapper.isValid()) {
                if (wrapper(event) == true) {
                    return
                }
            }
        }
    }

    fun addListener(
        type: String,
        listener: (UniAppEvent) -> Any?
    ): UniCallbackWrapper {
        if (!AppEventTypes.supportedTypes.contains(type)) {
            // Unsupported event types throw IllegalArgumentException, so callers must pass one of
            // the names in supportedTypes.
            throw IllegalArgumentException("Unsupported event type: $type")
        }
        val eventListeners = listeners.getOrPut(type) {
            mutableListOf()
        }
        val wrapper = UniCallbackWrapper(listener,type)
        eventListeners.add(wrapper)
        return wrapper
    }
    companion object {
        fun createListenerMap(): MutableMap<String, MutableList<UniCallbackWrapper>> = mutableMapOf()
    }
}

/** The app events that app listeners can be added for. */
object AppEventTypes {
    /**
     * addListener checks against this set.
     */
    val supportedTypes = setOf("onShow", "onHide", "onExit", "onError", "onThemeChange", "onNewIntent")
}
