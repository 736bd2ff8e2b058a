/*
 * Tracks the newest generation number applied to each element and style property, so a caller can
 * drop updates that a newer one has overtaken. record and recordStyles store a generation only if
 * it is not older than the one already stored. isCurrent checks whether a generation is still the
 * latest. Generation 0 bypasses tracking: record and isCurrent both return true for it. After
 * clear() the tracker creates no new state and reports every other generation as stale, and
 * removeElement does the same for one element.
 */
package io.dcloud.uniappxv.bridge

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class StyleGenerationTracker {
    private val elementStates = ConcurrentHashMap<Int, ElementState>()
    private val cleared = AtomicBoolean(false)

    class ElementState {
        private val propertyGenerations = ConcurrentHashMap<Int, AtomicLong>()
        // Once this is false it never becomes true again. An invalidated state refuses every
        // record and reports no generation as current, even to a thread that still holds it.
        private val valid = AtomicBoolean(true)

        fun isCurrent(propertyId: Int, generation: Long): Boolean {
            if (!valid.get()) return false
            val current = propertyGenerations[propertyId] ?: return false
            return current.get() == generation
        }

        fun invalidate() {
            valid.set(false)
            propertyGenerations.clear()
        }

        // Records the generation unless a newer one is already stored.
        fun record(propertyId: Int, generation: Long): Boolean {
            if (!valid.get()) return false

            // putIfAbsent settles a race between two first records. The thread that loses gets the
            // winner's AtomicLong and goes on to the compare loop.
            var existing = propertyGenerations[propertyId]
            if (existing == null) {
                val initial = AtomicLong(generation)
                existing = propertyGenerations.putIfAbsent(propertyId, initial)
                if (existing == null) return valid.get()
            }

            // This loop only moves a generation forward. If 5 is stored, recording 3 fails,
            // recording 5 succeeds with no change, and recording 7 replaces 5 or retries if
            // another thread changed the value first. valid is checked again after the store, so
            // an invalidate that runs at the same time makes the record report failure.
            while (true) {
                if (!valid.get()) return false

                val current = existing.get()
                if (generation < current) return false
                if (generation == current) return true
                if (existing.compareAndSet(current, generation)) {
                    return valid.get()
                }
            }
        }
    }

    private fun getOrCreateState(elementId: Int): ElementState? {
        if (cleared.get()) return null

        val state = elementStates[elementId] ?: ElementState().let { created ->
            elementStates.putIfAbsent(elementId, created) ?: created
        }

        // A concurrent clear() may have run after the state was inserted.
        if (cleared.get()) {
            // Only the thread whose remove succeeds invalidates the state.
            if (elementStates.remove(elementId, state)) {
                state.invalidate()
            }
            return null
        }
        return state
    }

    fun clear() {
        // Only the first call does any work, and later calls return at once. Nothing resets the
        // tracker.
        if (!cleared.compareAndSet(false, true)) return
        elementStates.values.forEach { it.invalidate() }
        elementStates.clear()
    }

    fun isCurrent(elementId: Int, propertyId: Int, generation: Long): Boolean {
        return generation == 0L || elementStates[elementId]?.isCurrent(propertyId, generation) == true
    }

    fun record(elementId: Int, propertyId: Int, generation: Long): Boolean {
        if (generation == 0L) return true
        return getOrCreateState(elementId)?.record(propertyId, generation) == true
    }

    fun recordStyles(
        elementId: Int,
        propertyIds: IntArray,
        count: Int,
        generation: Long
    ): ElementState? {
        // The first count ids are read from propertyIds. The state is returned only if at least
        // one of them was recorded, and null means nothing was stored.
        if (generation == 0L || count <= 0) return null

        val state = getOrCreateState(elementId) ?: return null
        var recorded = false
        repeat(count) { index ->
            if (state.record(propertyIds[index], generation)) {
                recorded = true
            }
        }
        return if (recorded) state else null
    }

    fun removeElement(elementId: Int) {
        // Invalidating the state as well as removing it makes any holder of the old state see it
        // as stale. A later record creates a fresh state.
        elementStates.remove(elementId)?.invalidate()
    }
}
