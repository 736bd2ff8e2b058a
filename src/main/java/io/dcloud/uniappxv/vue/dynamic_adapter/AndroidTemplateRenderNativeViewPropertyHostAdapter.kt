/*
 * Forwards template-render property writes to native views. Each override resolves the node with
 * requireNativeNode, safe-casts it to the view class that owns the property (scroll view, image,
 * rich text or text), and passes the value on. A node of another kind makes the write a silent
 * no-op. The class has no fields, so each call stands alone.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.runtime.UniNativeImageView
import io.dcloud.uniappxv.runtime.UniNativeRichTextNativeView
import io.dcloud.uniappxv.runtime.UniNativeScrollView
import io.dcloud.uniappxv.runtime.UniNativeTextView
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderNativeViewPropertyHostAdapter

internal class AndroidTemplateRenderNativeViewPropertyHostAdapter : ITemplateRenderNativeViewPropertyHostAdapter {

    /**
     * The node is resolved before the cast, so the lookup runs for every node. If the node is not
     * a UniNativeScrollView, the call does nothing and raises no error. The same holds for every
     * scroll-view setter below.
     */
    override fun androidOverScroll(node: Any?, value: Boolean) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.androidOverScroll(value) }
    }

    /**
     * The color is nullable, and a null reaches androidRefresherColor unchanged instead of being
     * replaced by a default here.
     */
    override fun androidRefresherColor(node: Any?, value: Int?) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.androidRefresherColor(value) }
    }

    override fun androidScrollbarDraggable(node: Any?, value: Boolean) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.androidScrollbarDraggable(value) }
    }

    override fun associativeContainer(node: Any?, value: Int) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.associativeContainer(value) }
    }

    override fun bounces(node: Any?, value: Boolean) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.bounces(value) }
    }

    override fun direction(node: Any?, value: Int) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.direction(value) }
    }

    /**
     * This setting, html and the two selection colors only take effect on
     * UniNativeRichTextNativeView nodes. Other nodes ignore them.
     */
    override fun disableSplitScreenRender(node: Any?, value: Boolean) {
        requireNativeNode(node).let { (it as? UniNativeRichTextNativeView)?.disableSplitScreenRender(value) }
    }

    /**
     * The image settings fadeShow, lazyLoad, mode and src only apply when the resolved node is a
     * UniNativeImageView.
     */
    override fun fadeShow(node: Any?, value: Boolean) {
        requireNativeNode(node).let { (it as? UniNativeImageView)?.fadeShow(value) }
    }

    override fun html(node: Any?, value: String) {
        requireNativeNode(node).let { (it as? UniNativeRichTextNativeView)?.html(value) }
    }

    override fun lazyLoad(node: Any?, value: Boolean) {
        requireNativeNode(node).let { (it as? UniNativeImageView)?.lazyLoad(value) }
    }

    override fun lowerThreshold(node: Any?, value: Float) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.lowerThreshold(value) }
    }

    override fun mode(node: Any?, value: Int) {
        requireNativeNode(node).let { (it as? UniNativeImageView)?.mode(value) }
    }

    override fun refresherBackground(node: Any?, value: Int) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.refresherBackground(value) }
    }

    override fun refresherDefaultStyle(node: Any?, value: Int) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.refresherDefaultStyle(value) }
    }

    override fun refresherEnabled(node: Any?, value: Boolean) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.refresherEnabled(value) }
    }

    override fun refresherMaxDragDistance(node: Any?, value: Float) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.refresherMaxDragDistance(value) }
    }

    override fun refresherThreshold(node: Any?, value: Float) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.refresherThreshold(value) }
    }

    override fun refresherTriggered(node: Any?, value: Boolean) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.refresherTriggered(value) }
    }

    override fun scrollIntoView(node: Any?, value: String) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.scrollIntoView(value) }
    }

    override fun scrollLeft(node: Any?, value: Float) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.scrollLeft(value) }
    }

    override fun scrollTop(node: Any?, value: Float) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.scrollTop(value) }
    }

    override fun scrollWithAnimation(node: Any?, value: Boolean) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.scrollWithAnimation(value) }
    }

    override fun selectionBackgroundColor(node: Any?, value: Int) {
        requireNativeNode(node).let { (it as? UniNativeRichTextNativeView)?.selectionBackgroundColor(value) }
    }

    override fun selectionHandleColor(node: Any?, value: Int) {
        requireNativeNode(node).let { (it as? UniNativeRichTextNativeView)?.selectionHandleColor(value) }
    }

    override fun showScrollbar(node: Any?, value: Boolean) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.showScrollbar(value) }
    }

    /**
     * Unlike every other setter here, slot is called on the resolved node without a cast. It
     * therefore applies to whatever kind of node requireNativeNode returns.
     */
    override fun slot(node: Any?, value: Int) {
        requireNativeNode(node).slot(value)
    }

    override fun src(node: Any?, value: String) {
        requireNativeNode(node).let { (it as? UniNativeImageView)?.src(value) }
    }

    override fun type(node: Any?, value: Int) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.type(value) }
    }

    override fun upperThreshold(node: Any?, value: Float) {
        requireNativeNode(node).let { (it as? UniNativeScrollView)?.upperThreshold(value) }
    }

    /**
     * userSelect is the one property shared by two view kinds. A UniNativeTextView is checked
     * first, then a UniNativeRichTextNativeView, and any other node drops the value.
     */
    override fun userSelect(node: Any?, value: Boolean) {
        val view = requireNativeNode(node)
        if (view is UniNativeTextView) {
            view.userSelect(value)
        } else if (view is UniNativeRichTextNativeView) {
            view.userSelect(value)
        }
    }
}
