/*
 * Four integer scroll view kinds, with no conversion helpers.
 */
package io.dcloud.uniappxv.runtime

object UniNativeScrollViewType {
    const val Normal = 0
    const val Nested = 1
    const val List = 2
    const val Custom = 3
}
