package io.dcloud.uniappxv

/** A tab item with neither badge nor red dot. */
object RedDotNone : Marker {
    override fun toString(): String = "None"
}
