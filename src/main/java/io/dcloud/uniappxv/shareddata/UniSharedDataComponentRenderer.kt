/*
 * Maps renderer kinds to the ints stored in the options' renderer field.
 */
package io.dcloud.uniappxv.shareddata

enum class UniSharedDataComponentRenderer(val value: Int) {
    Component(0),
    Page(1),
}
