/*
 * Token string with start and end offsets, remapped by mapByteOffsetsToCharOffsets.
 */
package com.gardavex.ConvertedToken

data class ktToken(
    val start: Int,
    val end: Int,
    val token: String
)
