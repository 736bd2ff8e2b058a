/*
 * Top-level entry points for a Vapor-style renderer that drives two backends: trees of UniElement
 * and trees of UniNativeBaseView. Most functions fetch a module-wide handler (VueElement or
 * VueNativeView) and pass their arguments to it unchanged. Some do the work here instead:
 * resolving a block to a concrete anchor node, wiring event listeners with stop/once/effect
 * options, binding text nodes through an element's ext map, and relinking for-blocks in their
 * doubly linked list. The two handlers are shared mutable state. create* replaces the handler,
 * remove* clears it, and get* creates one with dev false when none exists, so a dev handler must
 * be created before the first get call.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.runtime.UniTextElement
import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UniCallbackWrapper
import io.dcloud.uts.charAt
import io.dcloud.uts.compareTo
import io.dcloud.uts.resolveUTSValueIterator

/**
 * Shared by every element-side helper below; null until a handler is created, and null again after
 * removeVueElementHandler.
 */
@JvmField
var vueElementHandler: VueElement? = null
@JvmField
var vueNativeViewHandler: VueNativeView? = null
/**
 * Always builds a new handler and drops the previous one together with any state it held.
 */
fun createVueElement(dev: Boolean = false): VueElement {
    vueElementHandler = VueElement(dev)
    return vueElementHandler!!
}
fun removeVueElementHandler() {
    vueElementHandler = null
}
/**
 * Creates a handler with dev false on first use. A later createVueElement(true) swaps in a new
 * instance rather than changing the flag on this one.
 */
fun getVueElementHandler(): VueElement {
    if (vueElementHandler == null) {
        return createVueElement()
    }
    return vueElementHandler!!
}
fun createVueNativeView(dev: Boolean = false): VueNativeView {
    vueNativeViewHandler = VueNativeView(dev)
    return vueNativeViewHandler!!
}
fun removeVueNativeViewHandler() {
    vueNativeViewHandler = null
}
/**
 * Same lazy pattern as getVueElementHandler, applied to the native-view handler.
 */
fun getVueNativeViewHandler(): VueNativeView {
    if (vueNativeViewHandler == null) {
        return createVueNativeView()
    }
    return vueNativeViewHandler!!
}
/**
 * The default flag is SINGLE_ROOT; everything else is forwarded to the element handler's createIf.
 */
fun createElementIf(
    page: UniPage,
    condition: () -> Any?,
    b1: (ctx: UniSharedData?) -> Any?,
    b2: ((ctx: UniSharedData?) -> Any?)? = null,
    flags: Number = VaporBlockShape.SINGLE_ROOT
): Any? {
    return getVueElementHandler().createIf(page, condition, b1, b2, flags)
}
/**
 * Resolves any block shape to the first concrete UniElement usable as an insertion anchor. Null
 * and strings give null, an element returns itself, a vector returns the first child that
 * resolves, and a component recurses into its block.
 */
fun normalizeAnchor(node: Any?): UniElement? {
    if (node == null || UTSAndroid.`typeof`(node) == "string") {
        return null
    } else if (node is UniElement) {
        return node as UniElement
    } else if (node is BlockVector<*>) {
        // first child block that resolves to an element
        for (n in resolveUTSValueIterator((node as BlockVector<*>).children)) {
            val anchor = normalizeAnchor(n)
            if (anchor != null) {
                return anchor
            }
        }
        return null
    } else if (isVaporComponent(node)) {
        return normalizeAnchor((node as VueElementVaporComponentInstance).block)
    } else if (getVueElementHandler().isValidBlock((node as VaporFragment<*>).nodes)) {
        return normalizeAnchor((node as VaporFragment<*>).nodes)
    }
    // When nodes is not a valid block, the fragment's own anchor is used. If that anchor is null,
    // the code still recurses into nodes, so a fragment with no anchor resolves through its
    // content.
    return ((node as VaporFragment<*>).anchor ?: return normalizeAnchor((node as VaporFragment<*>).nodes)) as UniElement
}
fun createElementDynamicComponent(
    page: UniPage,
    getter: () -> UniSharedDataComponent?,
    rawProps: Any? = null,
    rawSlots: Map<String, Any?>? = null,
    flags: Number = 0
): VueElementDynamicFragment {
    return getVueElementHandler().createDynamicComponent(page, getter, rawProps, rawSlots, flags)
}
fun createElementSlot(
    page: UniPage,
    name: String,
    getSlotProps: (() -> UniSharedData)? = null,
    fallback: ((ctx: UniSharedData?) -> Any?)? = null,
    flags: Number = 0
): Any? {
    return getVueElementHandler().createSlot(page, name, getSlotProps, fallback, flags)
}
fun <T> withElementVaporCtx(fn: (ctx: UniSharedData?) -> T): (ctx: UniSharedData?) -> T {
    return getVueElementHandler().withVaporCtx(fn)
}
fun createElementComponent(
    component: UniSharedDataComponent?,
    rawProps: Any? = null,
    rawSlots: Map<String, Any?>? = null,
    isSingleRoot: Boolean = false,
    once: Boolean = false
): VueElementVaporComponentInstance {
    return getVueElementHandler().createComponent(component, rawProps, rawSlots, isSingleRoot, once)
}
fun createNativeViewComponentWithFallback(
    page: UniPage,
    comp: Any?,
    rawProps: Any? = null,
    rawSlots: Map<String, Any?>? = null,
    isSingleRoot: Boolean = false,
    once: Boolean = false
): Any? {
    return getVueNativeViewHandler().createComponentWithFallback(page, comp, rawProps, rawSlots, isSingleRoot, once)
}
fun createElementFor(
    page: UniPage,
    src: () -> Any?,
    renderItem: (value: Any?, key: Any?, index: Number?) -> Any?,
    getKey: ((value: Any?, key: Any?, index: Number?) -> Any?)? = null,
    flags: Number = 0
): ForFragment<UniElement> {
    return getVueElementHandler().createFor(page, src, renderItem, getKey, flags)
}
fun createElementComponentWithFallback(
    page: UniPage,
    comp: Any?,
    rawProps: Any? = null,
    rawSlots: Map<String, Any?>? = null,
    isSingleRoot: Boolean = false,
    once: Boolean = false
): Any? {
    return getVueElementHandler().createComponentWithFallback(page, comp, rawProps, rawSlots, isSingleRoot, once)
}
/**
 * Modifiers come from options, and only entries whose value equals true count. A missing "once"
 * key or "once" mapped to false both leave the listener persistent.
 */
fun onElement(
    element: UniElement,
    name: String,
    callback: (event: UniEvent) -> Unit,
    options: Map<String, Boolean>? = null
) {
    val handler = getVueElementHandler()
    val hasOption = fun(key: String): Boolean {
        return options != null && options.get(key) == true
    }
    val stop = hasOption("stop")
    val once = hasOption("once")
    // Declared before addEventListener so the closures can remove the exact wrapper it returns. It
    // is set to null after removal so that once and effect cleanup never remove it twice.
    var listener: UniCallbackWrapper? = null
    listener = element.addEventListener(name, fun(event: UniEvent) {
        // The listener is detached before the callback runs, so it stays removed even if the
        // callback throws.
        if (once) {
            val current = listener
            if (current != null) {
                element.removeEventListener(name, current)
                listener = null
            }
        }
        if (stop) {
            event.stopPropagation()
        }
        callback(event)
    })
    // With "effect", removal is registered as a cleanup on the handler, so the listener is
    // detached when that cleanup runs.
    if (hasOption("effect")) {
        handler.onEffectCleanup(fun() {
            val current = listener
            if (current != null) {
                element.removeEventListener(name, current)
                listener = null
            }
        })
    }
}
fun setElementInsertionState(parent: UniElement, anchor: Any? = null) {
    getVueElementHandler().setInsertionState(parent, anchor)
}
/**
 * Returns a thunk that builds a fresh node from the captured page on each call. Root nodes are
 * flagged with "$root" in their ext map.
 */
fun elementFactory(page: UniPage, factory: (page: UniPage) -> UniElement, root: Boolean = false): () -> UniElement {
    return fun(): UniElement {
        val node = factory(page)
        if (root) {
            node.ext.set("\$root", true)
        }
        return node
    }
}
fun createElementStaticFor(source: Int, renderItem: (value: Any?, key: Any?, index: Number?) -> Any?): BlockVector<UniElement> {
    return getVueElementHandler().createStaticFor(source, renderItem)
}
fun createElementSharedBlockVector(vararg spreadBlocks: Any?): BlockVector<UniElement> {
    return BlockVector(UTSArray(*spreadBlocks))
}
fun createElementDynamicSlot(name: String, fn: (ctx: UniSharedData?) -> Any?): DynamicSlot<UniElement> {
    return DynamicSlot(name, fn)
}
fun createElementForSlots(rawSource: Any?, getSlot: (value: Any?, key: Any?, index: Number?) -> DynamicSlot<UniElement>): UTSArray<DynamicSlot<UniElement>> {
    return getVueElementHandler().createForSlots(rawSource, getSlot)
}
/**
 * Dispatches on runtime types. A UniText target receives a string, an element target given a
 * UniText binds that node, and any other pair sets a string. In the first and last cases value
 * must be a String, or the cast throws.
 */
fun setElementText(target: Any, value: Any) {
    if (target is UniText == true) {
        setElementTextTextNodeString(target as UniText, value as String)
    } else if (value is UniText == true) {
        setElementTextElementTextNode(target as UniElement, value as UniText)
    } else {
        setElementTextElementString(target as UniElement, value as String)
    }
}
val TEXT_NODE_KEY: String
    get() = "\$textNode"
/**
 * A text element holds at most one bound text node under TEXT_NODE_KEY. The previous node is
 * detached by setting its element to null, the new one is stored and pointed at the parent, then
 * update() pushes its content.
 */
fun insertTextNode(parent: UniTextElement, node: UniText) {
    if (parent.ext.has(TEXT_NODE_KEY) == true) {
        (parent.ext[TEXT_NODE_KEY] as UniText?)?.element = null
    }
    parent.ext.set(TEXT_NODE_KEY, node)
    node.element = parent
    node.update()
}
/**
 * Acts only when the given node is, by identity, the one currently bound. It then clears the key
 * and sets the text to empty. Removing a node that has already been replaced does nothing.
 */
fun removeTextNode(parent: UniTextElement, node: UniText) {
    if (parent.ext.has(TEXT_NODE_KEY) == true && parent.ext[TEXT_NODE_KEY] as UniText? === node) {
        parent.ext.delete(TEXT_NODE_KEY)
        parent.setText("")
        node.element = null
    }
}
fun nextElement(node: UniElement): UniElement? {
    return node.nextSibling
}
fun childElement(parent: UniElement): UniElement? {
    // When the parent has no first child but is itself a UniTextElement, the parent is returned in
    // its place.
    val node = parent.firstChild ?: (parent as? UniTextElement) ?: return null
    return node
}
fun nthChildElement(node: UniElement, n: Number): UniElement? {
    val children = node.children
    // A negative or out-of-range n, or a child that is not a UniElement, yields null instead of
    // throwing.
    return (if (n >= 0 && n < children.length) children[n] as? UniElement else null)
}
fun setElementTextElementString(element: UniElement, text: String) {
    (element as? UniTextElement)?.setText(text)
}
fun setElementTextElementTextNode(element: UniElement, textNode: UniText) {
    val textElement = element as? UniTextElement
    if (textElement != null) {
        insertTextNode(textElement, textNode)
    }
}
fun setElementTextTextNodeString(textNode: UniText, text: String) {
    textNode.setText(text)
}
/**
 * Native-view counterpart of createElementDynamicComponent; forwards to the native handler.
 */
fun createNativeViewDynamicComponent(
    page: UniPage,
    getter: () -> UniSharedDataComponent?,
    rawProps: Any? = null,
    rawSlots: Map<String, Any?>? = null,
    flags: Number = 0
): VueNativeViewDynamicFragment {
    return getVueNativeViewHandler().createDynamicComponent(page, getter, rawProps, rawSlots, flags)
}
fun <T> withNativeViewVaporCtx(fn: (ctx: UniSharedData?) -> T): (ctx: UniSharedData?) -> T {
    return getVueNativeViewHandler().withVaporCtx(fn)
}
fun createNativeViewSlot(
    page: UniPage,
    name: String,
    getSlotProps: (() -> UniSharedData)? = null,
    fallback: ((ctx: UniSharedData?) -> Any?)? = null,
    flags: Number = 0
): Any? {
    return getVueNativeViewHandler().createSlot(page, name, getSlotProps, fallback, flags)
}
fun createNativeViewComponent(
    component: UniSharedDataComponent?,
    rawProps: Any? = null,
    rawSlots: Map<String, Any?>? = null,
    isSingleRoot: Boolean = false,
    once: Boolean = false
): VueNativeViewVaporComponentInstance {
    return getVueNativeViewHandler().createComponent(component, rawProps, rawSlots, isSingleRoot, once)
}
fun createNativeViewFor(
    page: UniPage,
    src: () -> Any?,
    renderItem: (value: Any?, key: Any?, index: Number?) -> Any?,
    getKey: ((value: Any?, key: Any?, index: Number?) -> Any?)?,
    flags: Number
): ForFragment<UniNativeBaseView> {
    return getVueNativeViewHandler().createFor(page, src, renderItem, getKey, flags)
}
fun createNativeViewIf(
    page: UniPage,
    condition: () -> Any?,
    b1: (ctx: UniSharedData?) -> Any?,
    b2: ((ctx: UniSharedData?) -> Any?)? = null,
    flags: Number = VaporBlockShape.SINGLE_ROOT
): Any? {
    return getVueNativeViewHandler().createIf(page, condition, b1, b2, flags)
}
fun createNativeViewDynamicSlot(name: String, fn: (ctx: UniSharedData?) -> Any?): DynamicSlot<UniNativeBaseView> {
    return DynamicSlot(name, fn)
}
/**
 * Native-view counterpart of normalizeAnchor with the same branch order and the same precondition
 * that the last branches receive a VaporFragment.
 */
fun normalizeNativeAnchor(node: Any?): UniNativeBaseView? {
    if (node == null || UTSAndroid.`typeof`(node) == "string") {
        return null
    } else if (node is UniNativeBaseView) {
        return node as UniNativeBaseView
    } else if (node is BlockVector<*>) {
        // first child block that resolves to a native view
        for (n in resolveUTSValueIterator((node as BlockVector<*>).children)) {
            val anchor = normalizeNativeAnchor(n)
            if (anchor != null) {
                return anchor
            }
        }
        return null
    } else if (isVaporComponent(node)) {
        return normalizeNativeAnchor((node as VueNativeViewVaporComponentInstance).block)
    } else if (getVueNativeViewHandler().isValidBlock((node as VaporFragment<*>).nodes)) {
        return normalizeNativeAnchor((node as VaporFragment<*>).nodes)
    }
    // As in normalizeAnchor, a null fragment anchor falls back to resolving the fragment's nodes.
    return ((node as VaporFragment<*>).anchor ?: return normalizeNativeAnchor((node as VaporFragment<*>).nodes)) as UniNativeBaseView
}
fun createElementRecycleFor(
    page: UniPage,
    recycleContext: ElementRecycleContext?,
    src: () -> Any?,
    renderItem: (value: Any?, key: Any?, index: Number?) -> Any?,
    getKey: (value: Any?, key: Any?, index: Number?) -> String,
    getType: (value: Any?, key: Any?, index: Number?) -> String,
    flags: Number = 0
): ForFragment<UniElement> {
    // getKey and getType are wrapped so that their String results fit the handler's Any?-returning
    // signature; the values pass through unchanged.
    return getVueElementHandler().createRecycleFor(page, recycleContext, src, renderItem, fun(value: Any?, key: Any?, index: Number?): Any? {
        return getKey(value, key, index)
    }
, fun(value: Any?, key: Any?, index: Number?): Any? {
        return getType(value, key, index)
    }
, flags)
}
fun createElementRecycleContext(): ElementRecycleContext {
    return ElementRecycleContext()
}
/**
 * Defaults to a render-effect job on the DOM thread, with lifecycle handling enabled unless
 * noLifecycle is true.
 */
fun renderElementEffect(fn: (hydrating: Boolean) -> Unit, jobType: Number = RenderEffectSchedulerJobType.RENDER_EFFECT, runThread: Number = UniSharedDataRunThread.DOM, noLifecycle: Boolean = false) {
    getVueElementHandler().renderEffect(fn, jobType, runThread, noLifecycle)
}
/**
 * Unlike the element variant, jobType and runThread have no defaults here and must be passed.
 */
fun renderNativeViewEffect(fn: (hydrating: Boolean) -> Unit, jobType: Number, runThread: Number, noLifecycle: Boolean = false) {
    getVueNativeViewHandler().renderEffect(fn, jobType, runThread, noLifecycle)
}
fun createNativeViewKeyedFragment(
    page: UniPage,
    key: (() -> Any?)?,
    render: (ctx: UniSharedData?) -> Any?
): Any? {
    return getVueNativeViewHandler().createKeyedFragment(page, key, render)
}
fun createElementTeleport(
    page: UniPage,
    props: TeleportRawProps,
    rawSlots: ((ctx: UniSharedData?) -> Any?)?
): VueElementTeleportFragment {
    return getVueElementHandler().createTeleport(page, props, rawSlots)
}
fun createNativeViewTeleport(
    page: UniPage,
    props: TeleportRawProps,
    rawSlots: ((ctx: UniSharedData?) -> Any?)?
): VueNativeViewTeleportFragment {
    return getVueNativeViewHandler().createTeleport(page, props, rawSlots)
}
fun getCurrentElementVaporComponentInstance(): VueElementVaporComponentInstance? {
    return getVueElementHandler().getCurrentInstance()
}
fun createNativeViewRecycleFor(
    page: UniPage,
    recycleContext: NativeViewRecycleContext?,
    src: () -> Any?,
    renderItem: (value: Any?, key: Any?, index: Number?) -> Any?,
    getKey: (value: Any?, key: Any?, index: Number?) -> String,
    getType: (value: Any?, key: Any?, index: Number?) -> String,
    flags: Number
): ForFragment<UniNativeBaseView> {
    // Same wrapping of String-returning key and type callbacks as createElementRecycleFor, routed
    // to the native handler.
    return getVueNativeViewHandler().createRecycleFor(page, recycleContext, src, renderItem, fun(value: Any?, key: Any?, index: Number?): Any? {
        return getKey(value, key, index)
    }
, fun(value: Any?, key: Any?, index: Number?): Any? {
        return getType(value, key, index)
    }
, flags)
}
fun createNativeViewRecycleContext(): NativeViewRecycleContext {
    return NativeViewRecycleContext()
}
// (value, key, index); without keys the index takes the key slot and the index is null
fun getItem(ref: ResolvedSource, idx: Number): Tuple3<Any?, Any?, Number?> {
    // idx must index into values. Example: keys ["a","b"] and idx 1 give (values[1], "b", 1); with
    // no keys the result is (values[1], 1, null).
    val keys = ref.keys
    val value = ref.values[idx]
    if (keys != null) {
        return Tuple3(value, keys[idx], idx)
    }
    return Tuple3(value, idx, null)
}
fun getCurrentNativeViewVaporComponentInstance(): VueNativeViewVaporComponentInstance? {
    return getVueNativeViewHandler().getCurrentInstance()
}
fun createNativeViewSharedBlockVector(vararg spreadBlocks: Any?): BlockVector<UniNativeBaseView> {
    return BlockVector(UTSArray(*spreadBlocks))
}
fun nativeViewFactory(page: UniPage, factory: (page: UniPage) -> UniNativeBaseView, root: Boolean = false): () -> UniNativeBaseView {
    return fun(): UniNativeBaseView {
        val node = factory(page)
        if (root) {
            node.ext().set("\$root", true)
        }
        return node
    }
}
fun createNativeViewStaticFor(source: Int, renderItem: (value: Any?, key: Any?, index: Number?) -> Any?): BlockVector<UniNativeBaseView> {
    return getVueNativeViewHandler().createStaticFor(source, renderItem)
}
fun createNativeViewForSlots(rawSource: Any?, getSlot: (value: Any?, key: Any?, index: Number?) -> DynamicSlot<UniNativeBaseView>): UTSArray<DynamicSlot<UniNativeBaseView>> {
    return getVueNativeViewHandler().createForSlots(rawSource, getSlot)
}
fun isTruthy(v: Any?): Boolean {
    // Only false, null, Int 0 and the empty string are falsy. The checks use equality, so a Double
    // 0.0 does not equal Int 0 and counts as truthy.
    return v != false && v != null && v != 0 && v != ""
}
// event props look like "onXxx": "on" followed by a character outside a..z
fun isOn(key: String): Boolean {
    // "onClick" passes because 'C' sorts below 'a'. "one" fails because 'e' lies in a..z, and "on"
    // fails the length check.
    return key.length >= 3 && key.charAt(0) == "o" && key.charAt(1) == "n" && (key.charAt(2) < "a" || key.charAt(2) > "z")
}
fun isVaporComponent(block: Any?): Boolean {
    // Covers every component instance type, because element and native-view instances are both
    // checked against VueTemplateVaporComponentInstance.
    return block is VueTemplateVaporComponentInstance<*>
}
/**
 * First unlinks block by joining its old neighbours, then splices it between newPrev and newNext
 * and resets its prevAnchor to itself. If block had inherited an anchor, its old successor takes
 * that anchor over. Example: with A(prevAnchor=A), B(prevAnchor=A), C, moving B sets C.prevAnchor
 * to A.
 */
fun moveLink(block: BaseForBlock, newPrev: BaseForBlock?, newNext: BaseForBlock?) {
    val prev = block.prev
    val next = block.next
    if (prev != null) {
        prev.next = next
    }
    if (next != null) {
        next.prev = prev
        // When block is its own anchor, the successor keeps whatever prevAnchor it already had.
        if (block.prevAnchor !== block) {
            next.prevAnchor = block.prevAnchor
        }
    }
    if (newPrev != null) {
        newPrev.next = block
    }
    if (newNext != null) {
        newNext.prev = block
    }
    block.prev = newPrev
    block.next = newNext
    block.prevAnchor = block
}
/**
 * Same relinking as the BaseForBlock overload, applied to BaseForBlock__1; the two bodies match
 * and must change together.
 */
fun moveLink(block: BaseForBlock__1, newPrev: BaseForBlock__1?, newNext: BaseForBlock__1?) {
    val prev = block.prev
    val next = block.next
    if (prev != null) {
        prev.next = next
    }
    if (next != null) {
        next.prev = prev
        if (block.prevAnchor !== block) {
            next.prevAnchor = block.prevAnchor
        }
    }
    if (newPrev != null) {
        newPrev.next = block
    }
    if (newNext != null) {
        newNext.prev = block
    }
    block.prev = newPrev
    block.next = newNext
    block.prevAnchor = block
}
