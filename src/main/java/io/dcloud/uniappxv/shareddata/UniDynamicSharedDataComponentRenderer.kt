/*
 * Renderer kinds with the Int codes that the options class stores.
 */
package io.dcloud.uniappxv.shareddata

enum class UniDynamicSharedDataComponentRenderer(val value: Int) {
    Component(0),
    Page(1)
}
