/*
 * Names the two markup formats rich text content can be given in.
 */
package io.dcloud.uniapp.richtext

enum class RichTextContentType {
    HTML,
    MARKDOWN,
}
