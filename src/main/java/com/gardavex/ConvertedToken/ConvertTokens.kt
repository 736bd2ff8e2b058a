/*
 * Converts token ranges given as UTF-8 byte offsets in text into UTF-16 char offsets. It maps
 * every byte of each code point to the code point's char index, then remaps each token's start and
 * end; unmapped starts become 0 and unmapped ends become text.length.
 */
package com.gardavex.ConvertedToken

fun mapByteOffsetsToCharOffsets(
    text: String,
    tokens: Array<ktToken>
): Array<ktToken> {
    val byteToCharMap = mutableMapOf<Int, Int>()
    var byteOffset = 0
    var charIndex = 0

    while (charIndex < text.length) {
        val codePoint = text.codePointAt(charIndex)

        val bytes = codePointToUtf8Bytes(codePoint)
        val charLength = if (codePoint > 0xFFFF) 2 else 1

        for (i in 0 until bytes) {
            byteToCharMap[byteOffset + i] = charIndex
        }

        byteOffset += bytes
        charIndex += charLength

        // Maps the offset just past each code point, so a token end on a boundary resolves; "é"
        // maps bytes 0 and 1 to 0, and byte 2 to 1.
        byteToCharMap[byteOffset] = charIndex
    }

    return tokens.map { token ->
        ktToken(
            start = byteToCharMap[token.start] ?: 0,
            end = byteToCharMap[token.end] ?: text.length,
            token = token.token
        )
    }.toTypedArray()
}

fun codePointToUtf8Bytes(cp: Int): Int {
    return when {
        cp <= 0x7F -> 1
        cp <= 0x7FF -> 2
        cp <= 0xFFFF -> 3
        else -> 4
    }
}
