/*
 * Pairs a UniElement with its order, a fixed-subtree flag and a z-index path.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniElement

/**
 * The generated equals and hashCode compare zIndexPath by array reference, not by its contents.
 */
internal data class HitCandidate(
    val element: UniElement,
    val order: Int,
    val inFixedSubtree: Boolean,
    val zIndexPath: IntArray
)
