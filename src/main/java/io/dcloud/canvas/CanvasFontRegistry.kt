/*
 * Rewrites canvas font strings so that a family loaded through TypefaceManager is replaced by a
 * per-app alias, which is registered with GCanvas only once. resolveFont caches each result by app
 * and font. resolveFontSlow finds the size token, takes the first family after it and looks up the
 * loaded face. A listener added at object init registers each newly loaded face and clears the
 * cache, so strings that found no face are tried again.
 */
package io.dcloud.canvas

import com.taobao.gcanvas.GCanvasJNI
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.utils.TypefaceManager
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object CanvasFontRegistry {

    private val registeredFonts = ConcurrentHashMap<String, Boolean>()

    /**
     * Maps "appId:font" to the rewritten string, or to the input unchanged when nothing matched.
     */
    private val resolvedFontCache = ConcurrentHashMap<String, String>()

    /**
     * Matches a size such as 12px, 1.5pt or .5PX, and the family list is taken to start after it.
     */
    private val fontSizePattern = Regex("(?i)\\b\\d*\\.?\\d+(?:px|pt)\\b")

    private val fontLoadedListener: (TypefaceManager.LoadedFontFace) -> Unit = { loadedFont ->
        register(loadedFont)
        resolvedFontCache.clear()
    }

    init {
        TypefaceManager.addFontLoadedListener(fontLoadedListener)
    }

    fun registerSnapshot(appId: Int) {
        if (appId < 0) {
            return
        }
        TypefaceManager.getLoadedFontFaces(appId).forEach { loadedFont ->
            register(loadedFont)
        }
    }

    @JvmStatic
    fun resolveFont(appId: Int, font: String?): String {
        if (font == null) {
            return ""
        }
        if (appId < 0 || font.isBlank()) {
            return font
        }
        val cacheKey = "$appId:$font"
        resolvedFontCache[cacheKey]?.let { return it }
        val resolved = resolveFontSlow(appId, font)
        resolvedFontCache[cacheKey] = resolved
        return resolved
    }

    private fun resolveFontSlow(appId: Int, font: String): String {
        val sizeMatch = fontSizePattern.find(font) ?: return font
        // With appId 3, "bold 16px 'My Font', serif" gives familyPart "'My Font', serif" and
        // familyName "My Font", and then, if a face is found, "bold 16px __uni_canvas_font_3_"
        // plus the lowercased family.
        val familyStart = sizeMatch.range.last + 1
        val familyPart = font.substring(familyStart).trim()
        val familyName = firstFamily(familyPart) ?: return font
        val loadedFont = TypefaceManager.findLoadedFontFace(appId, familyName) ?: return font
        val alias = register(loadedFont)
        return buildString {
            append(font.substring(0, familyStart).trimEnd())
            append(' ')
            append(alias)
        }
    }

    private fun register(loadedFont: TypefaceManager.LoadedFontFace): String {
        // Each alias is handed to GCanvas only once.
        val alias = alias(loadedFont.appId, loadedFont.family)
        if (registeredFonts.putIfAbsent(alias, true) == null) {
            GCanvasJNI.load()
            GCanvasJNI.addFontFamily(
                arrayOf(alias),
                arrayOf(loadedFont.path),
                HostEngine.getApplication().getAssets()
            )
        }
        return alias
    }

    /**
     * Families that differ only in case share one alias, so only the path of the first face
     * registered reaches GCanvas.
     */
    private fun alias(appId: Int, family: String): String {
        return "__uni_canvas_font_${appId}_${normalizeFamily(family)}"
    }

    private fun firstFamily(familyPart: String): String? {
        if (familyPart.isBlank()) {
            return null
        }
        // A value of 0 means no quote is open, so commas inside quotes do not end the family.
        var quote = 0.toChar()
        for (index in familyPart.indices) {
            when (val char = familyPart[index]) {
                '\'', '"' -> if (quote == 0.toChar()) {
                    quote = char
                } else if (quote == char) {
                    quote = 0.toChar()
                }
                ',' -> if (quote == 0.toChar()) {
                    return cleanFamily(familyPart.substring(0, index))
                }
            }
        }
        return cleanFamily(familyPart)
    }

    private fun cleanFamily(family: String): String? {
        // A name that is empty after trimming spaces and quotes yields null, which leaves the font
        // unchanged.
        val cleaned = family.trim().trim('"', '\'')
        return cleaned.ifEmpty { null }
    }

    private fun normalizeFamily(family: String): String {
        return family.lowercase(Locale.ROOT)
    }
}
