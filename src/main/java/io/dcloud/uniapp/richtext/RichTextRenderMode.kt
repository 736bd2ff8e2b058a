/*
 * Enumerates the two render modes, DIRECT and TILE_POOL.
 */
package io.dcloud.uniapp.richtext

enum class RichTextRenderMode {
    DIRECT,
    TILE_POOL,
}
