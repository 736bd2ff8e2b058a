/*
 * Read-only block and inline sizes of a content box in device pixels.
 */
package io.dcloud.uniappxv.runtime

interface UniDevicePixelContentBoxSize {
    val blockSize: Number
    val inlineSize: Number
}
