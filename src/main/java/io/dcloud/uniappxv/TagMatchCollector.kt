/*
 * Collects string values from a flow and asks the owner to relayout only when a value equals the
 * owner's fontFamily.
 */
package io.dcloud.uniappxv

import kotlinx.coroutines.flow.FlowCollector

class TagMatchCollector(
    private val owner: TextLayoutImpl
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        if (owner.fontFamily != value) {
            return
        }
        owner.requestRelayout()
    }
}
