package io.dcloud.uniappxv

// A native view whose state the page keeps under a stable id, to restore it when the view is inserted again.
interface IdentifiedNativeView {
    val viewId: Int
}
