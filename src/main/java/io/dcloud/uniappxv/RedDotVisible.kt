package io.dcloud.uniappxv

/** A tab item showing its red dot. */
object RedDotVisible : Marker {
    override fun toString(): String = "Visible"
}
