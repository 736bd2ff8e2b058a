package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniElement
import java.util.concurrent.ConcurrentHashMap

/** A page's elements by node id and by id attribute; its companion holds the element classes of custom tags. */
class ElementRegistry {
    val elementsByNodeId: Lazy<MutableMap<Int, UniElement>> = lazy { ConcurrentHashMap() }
    val elementsById: Lazy<MutableMap<String, UniElement>> = lazy { ConcurrentHashMap() }
    val pendingNodeIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    val trackedNodeIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    fun register(element: UniElement) {
        elementsByNodeId.value[element.nodeId] = element
    }

    fun findElement(nodeId: Int): UniElement? = elementsByNodeId.value[nodeId]

    fun removeElement(nodeId: Int) {
        elementsByNodeId.value.remove(nodeId)
    }

    companion object {
        /** Element classes of custom tags, by upper-case tag name. */
        val elementClasses = ConcurrentHashMap<String, Class<out UniElementImpl>>()
    }
}
