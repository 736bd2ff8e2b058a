/*
 * Reports the SVG format when the image's first bytes, after leading whitespace, start with an XML
 * declaration or `<svg`.
 */
package io.dcloud.uniappxv

import com.facebook.imageformat.ImageFormat
import com.facebook.imageformat.ImageFormatCheckerUtils

/** Tells SVG documents ([ImageFormats.svgFormat]) by their `<svg` or `<?xml` header, for [SvgImageDecoder]. */
class SvgFormatChecker : ImageFormat.FormatChecker {
    override val headerSize: Int = 64

    override fun determineFormat(headerBytes: ByteArray, headerSize: Int): ImageFormat {
        val headers = ImageFormats.xmlHeaders + ImageFormats.svgHeader
        // A header of whitespace only gives UNKNOWN; with two spaces and a newline before `<svg`,
        // start is 3.
        val start = (0 until headerSize).firstOrNull { !headerBytes[it].toInt().toChar().isWhitespace() } ?: return ImageFormat.UNKNOWN
        // Each header must fit in the bytes after start, so matching never reads past headerSize.
        val isSvg = headers.any { header ->
            headerSize - start >= header.size && header.indices.all { headerBytes[start + it] == header[it] }
        }
        return if (isSvg) ImageFormats.svgFormat else ImageFormat.UNKNOWN
    }
}
