/*
 * Maps style isolation modes to the ints stored in the options' styleIsolation field.
 */
package io.dcloud.uniappxv.shareddata

enum class UniSharedDataComponentStyleIsolation(val value: Int) {
    Isolated(0),
    App(1),
    AppAndPage(2),
}
