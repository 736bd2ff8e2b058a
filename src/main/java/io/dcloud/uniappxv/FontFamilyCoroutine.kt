package io.dcloud.uniappxv

import io.dcloud.uniappxv.utils.TypefaceManager
import kotlinx.coroutines.CoroutineScope

// Lays the text out again each time loadFontFace finishes loading the layout's font family.
internal class FontFamilyCoroutine(private val textLayout: TextLayoutImpl) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        TypefaceManager.fontFamilyEvent.collect { family ->
            if (family == textLayout.fontFamily) {
                textLayout.propagateDirty(true)
                textLayout.requestRelayout()
            }
        }
    }
}
