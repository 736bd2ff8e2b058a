package io.dcloud.uniappxv.shareddata

internal enum class UniSharedDataComponentRenderer(val value: Int) {
    Component(0),
    Page(1),
}
