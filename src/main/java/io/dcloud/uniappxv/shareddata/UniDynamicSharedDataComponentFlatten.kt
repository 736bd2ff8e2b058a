/*
 * Flatten settings with the Int codes that the options class stores.
 */
package io.dcloud.uniappxv.shareddata

enum class UniDynamicSharedDataComponentFlatten(val value: Int) {
    None(0),
    True(1),
    False(2)
}
