/*
 * Keeps each text element's text layout, and holds text, max-lines and style values that arrive
 * before that layout exists until createTextLayout applies them. Layouts, the child-to-parent map
 * and pending styles are guarded by this object's monitor, while pending texts and max-lines each
 * have their own lock. syncTextChildren links nested text layouts to the layout that contains
 * them, and clearPending drops all of an element's state.
 */
package io.dcloud.uniappxv

import android.util.SparseArray
import android.util.SparseIntArray
import io.dcloud.uniappxv.bridge.StyleTransferManager
import io.dcloud.uniappxv.runtime.UniTextLayout
import java.util.concurrent.ConcurrentHashMap

/**
 * The page's text layout manager: holds the text layouts by element id, and the text, max-lines and
 * text styles that arrive for an element before its text layout exists.
 */
class ElementStyleApplier(private val page: UniPageImpl2) {
    /**
     * Element id to its layout; read and written only under this object's monitor.
     */
    private val textLayouts = SparseArray<TextLayoutImpl>()

    // child text element id -> id of the text element that contains it
    private val textChildParents = SparseIntArray()

    /**
     * Each pending map has its own lock, and a later value for the same id replaces the earlier
     * one.
     */
    val pendingTextsLock = Any()
    val pendingTexts = SparseArray<PendingTextValue>()
    val pendingMaxLinesLock = Any()
    val pendingMaxLines = SparseArray<PendingTextMaxLines>()

    // element id -> (style property id -> value), guarded by this manager
    val pendingTextStyles = SparseArray<SparseArray<Any>>()

    // text layouts holding rpx values, applied again when the page lays out
    @JvmField
    val pendingTextLayouts: Lazy<MutableSet<TextLayoutImpl>> = lazy { ConcurrentHashMap.newKeySet() }

    fun getTextLayout(elementId: Int): TextLayoutImpl? {
        synchronized(this) {
            return textLayouts.get(elementId)
        }
    }

    fun createTextLayout(elementId: Int): TextLayoutImpl {
        val textLayout = TextLayoutImpl(elementId, page)
        synchronized(this) {
            textLayouts.put(elementId, textLayout)
        }
        // The layout is registered before the pending text is read, so a text that arrives after
        // this point reaches the layout through applyText instead of the pending map.
        val text = synchronized(pendingTextsLock) {
            pendingTexts.get(elementId).also { pendingTexts.remove(elementId) }
        }
        if (text != null) {
            textLayout.setText(text.value, text.needSync)
        }
        val maxLines = synchronized(pendingMaxLinesLock) {
            pendingMaxLines.get(elementId).also { pendingMaxLines.remove(elementId) }
        }
        if (maxLines != null) {
            textLayout.setMaxLines(maxLines.value, maxLines.needSync)
        }
        StyleTransferManager.replayPendingTextStyles(page, textLayout)
        return textLayout
    }

    fun applyText(elementId: Int, text: String, needSync: Boolean) {
        val textLayout = synchronized(this) {
            // The lookup and the pending store share the monitor that createTextLayout registers
            // under, so a text is never stored as pending after createTextLayout has already read
            // the pending texts.
            getTextLayout(elementId) ?: return setPendingText(elementId, text, needSync)
        }
        textLayout.setText(text, needSync)
    }

    fun applyMaxLines(elementId: Int, maxLines: Int, needSync: Boolean) {
        val textLayout = getTextLayout(elementId)
        if (textLayout != null) {
            textLayout.setMaxLines(maxLines, needSync)
        } else {
            setPendingMaxLines(elementId, maxLines, needSync)
        }
    }

    fun setPendingText(elementId: Int, text: String, needSync: Boolean) {
        synchronized(pendingTextsLock) {
            pendingTexts.put(elementId, PendingTextValue(text, needSync))
        }
    }

    fun setPendingMaxLines(elementId: Int, maxLines: Int, needSync: Boolean) {
        synchronized(pendingMaxLinesLock) {
            pendingMaxLines.put(elementId, PendingTextMaxLines(maxLines, needSync))
        }
    }

    fun addPendingStyles(elementId: Int, keys: IntArray, values: Array<Any?>, count: Int) {
        synchronized(this) {
            var styles = pendingTextStyles.get(elementId)
            if (styles == null) {
                styles = SparseArray()
                pendingTextStyles.put(elementId, styles)
            }
            for (i in 0 until count) {
                // Only the first count entries are read; a null value is skipped and leaves any
                // earlier pending value of that property in place.
                val value = values[i] ?: continue
                styles.put(keys[i], value)
            }
        }
    }

    // A text element inside another text element is drawn by the containing text layout.
    fun isSelfContainedText(elementId: Int): Boolean {
        synchronized(this) {
            return textChildParents.indexOfKey(elementId) >= 0
        }
    }

    fun syncTextChildren(textNodeId: Int, childIds: IntArray) {
        synchronized(this) {
            // Walk backwards because removeAt shifts later entries. Every child formerly mapped to
            // this node is dropped before the new list is mapped, e.g. children [5, 7] then [7, 9]
            // leave 7 and 9 mapped and 5 unmapped.
            for (i in textChildParents.size() - 1 downTo 0) {
                if (textChildParents.valueAt(i) == textNodeId) {
                    textChildParents.removeAt(i)
                }
            }
            for (childId in childIds) {
                textChildParents.put(childId, textNodeId)
            }
            // With no parent layout only the map changes; child ids that have no layout are left
            // out of children.
            val parent = textLayouts.get(textNodeId) ?: return
            // Old children lose their parent first, so a child that stays in the new list gets it
            // back below.
            parent.children?.forEach { child -> (child as? TextLayoutImpl)?.parent = null }
            val children = ArrayList<UniTextLayout>(childIds.size)
            for (childId in childIds) {
                val child = textLayouts.get(childId) ?: continue
                child.parent = parent
                children.add(child)
            }
            parent.children = children
            parent.propagateDirty(true)
            parent.requestRelayout()
        }
    }

    // Drops everything held for the element, its text layout included.
    fun clearPending(elementId: Int) {
        synchronized(pendingTextsLock) {
            pendingTexts.remove(elementId)
        }
        synchronized(pendingMaxLinesLock) {
            pendingMaxLines.remove(elementId)
        }
        val textLayout = synchronized(this) {
            pendingTextStyles.remove(elementId)
            textChildParents.delete(elementId)
            textLayouts.get(elementId).also { textLayouts.remove(elementId) }
        }
        // Released outside the monitor, once the layout can no longer be found by id.
        textLayout?.release()
    }
}
