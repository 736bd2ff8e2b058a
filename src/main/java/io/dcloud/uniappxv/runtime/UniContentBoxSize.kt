/*
 * Read-only block and inline sizes of a content box.
 */
package io.dcloud.uniappxv.runtime

interface UniContentBoxSize {
    val blockSize: Number
    val inlineSize: Number
}
