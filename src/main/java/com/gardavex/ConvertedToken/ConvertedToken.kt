/*
 * Holds a token string with its start and end offsets.
 */
package com.gardavex.ConvertedToken

data class ConvertedToken(
        val start: Int,
        val end: Int,
        val token: String
)
