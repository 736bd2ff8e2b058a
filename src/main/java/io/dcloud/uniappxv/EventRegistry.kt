/*
 * The wrapper that addEventListener returns is the only handle for removing the listener; dispatch
 * calls the listeners of the event's type in the order they were added.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniPageEvent
import io.dcloud.uts.UniCallbackWrapper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A page's event listeners by event type. */
class EventRegistry {
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<UniCallbackWrapper>>()

    fun addEventListener(type: String, callback: (UniPageEvent) -> Unit): UniCallbackWrapper {
        val wrapper = UniCallbackWrapper(callback, type)
        listeners.getOrPut(type) { CopyOnWriteArrayList() }.add(wrapper)
        return wrapper
    }

    fun removeEventListener(wrapper: UniCallbackWrapper) {
        // Every type's list is searched; lists left empty stay in the map.
        listeners.values.forEach { it.remove(wrapper) }
    }

    fun dispatch(event: UniPageEvent) {
        listeners[event.type]?.forEach { it.invoke(event) }
    }
}
