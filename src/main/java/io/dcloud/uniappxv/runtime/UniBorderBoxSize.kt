/*
 * Size of an element's border box, given in block and inline dimensions.
 */
package io.dcloud.uniappxv.runtime

interface UniBorderBoxSize {
    val blockSize: Number
    val inlineSize: Number
}
