package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniElement
import java.util.concurrent.ConcurrentHashMap

/**
 * The elements of one page by node id and by id attribute; [elementClasses] holds the element classes
 * registered for extension tags (ExtElementRegister), by upper-case tag name.
 */
class ElementRegistry {
    val elementsByNodeId: Lazy<MutableMap<Int, UniElement>> = lazy { ConcurrentHashMap() }
    val elementsById: Lazy<MutableMap<String, UniElement>> = lazy { ConcurrentHashMap() }
    val pendingNodeIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    val trackedNodeIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()

    fun findElement(nodeId: Int): UniElement? = elementsByNodeId.value[nodeId]

    companion object {
        val elementClasses: MutableMap<String, Class<out UniElementImpl>> = ConcurrentHashMap()
    }
}
