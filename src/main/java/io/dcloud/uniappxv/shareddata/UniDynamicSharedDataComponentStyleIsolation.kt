/*
 * Style isolation levels with the Int codes that the options class stores.
 */
package io.dcloud.uniappxv.shareddata

enum class UniDynamicSharedDataComponentStyleIsolation(val value: Int) {
    Isolated(0),
    App(1),
    AppAndPage(2)
}
