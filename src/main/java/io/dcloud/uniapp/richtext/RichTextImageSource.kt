/*
 * Where a rich text image comes from: a network URL, or a function that opens a local stream.
 */
package io.dcloud.uniapp.richtext

import java.io.InputStream

internal sealed class RichTextImageSource {
    data class Network(val url: String) : RichTextImageSource()

    class Local(val openStream: () -> InputStream) : RichTextImageSource()
}
