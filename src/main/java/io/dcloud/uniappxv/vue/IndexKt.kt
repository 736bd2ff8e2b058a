/*
 * Exposes the Vue vapor rendering helpers from io.dcloud.uniappxv.vue.vapor under this package, in
 * two parallel families: one builds UniElement trees and the other builds UniNativeBaseView
 * arrays. Most functions forward their arguments unchanged. The local work is adapting
 * parameterless render lambdas to the (UniSharedData?) -> Any? shape through
 * bindSharedDataFactory, which drops the shared argument, and packing Boolean options into numeric
 * flags. Features usually come as overload sets: one taking shared-data lambdas, one taking
 * parameterless lambdas, and separate once and explicit-flags variants. A few helpers add their
 * own logic: root marking, non-null child lookups, reactivity accessors and text conversion.
 */
package io.dcloud.uniappxv.vue

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.vue.reactivity.VueReactivity
import io.dcloud.uniappxv.vue.vapor.BlockVector
import io.dcloud.uniappxv.vue.vapor.DynamicSlot
import io.dcloud.uniappxv.vue.vapor.ElementRecycleContext
import io.dcloud.uniappxv.vue.vapor.ForFragment
import io.dcloud.uniappxv.vue.vapor.NativeViewRecycleContext
import io.dcloud.uniappxv.vue.vapor.RenderEffectSchedulerJobType
import io.dcloud.uniappxv.vue.vapor.TeleportRawProps
import io.dcloud.uniappxv.vue.vapor.UniSharedDataRunThread
import io.dcloud.uniappxv.vue.vapor.VaporDynamicComponentFlags
import io.dcloud.uniappxv.vue.vapor.VaporIfFlags
import io.dcloud.uniappxv.vue.vapor.VueElement
import io.dcloud.uniappxv.vue.vapor.VueElementDynamicFragment
import io.dcloud.uniappxv.vue.vapor.VueElementTeleportFragment
import io.dcloud.uniappxv.vue.vapor.VueElementVaporComponentInstance
import io.dcloud.uniappxv.vue.vapor.VueNativeView
import io.dcloud.uniappxv.vue.vapor.VueNativeViewDynamicFragment
import io.dcloud.uniappxv.vue.vapor.VueNativeViewTeleportFragment
import io.dcloud.uniappxv.vue.vapor.VueNativeViewVaporComponentInstance
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.toString

/**
 * Custom getter with no backing field, so each read asks the vapor package again instead of
 * caching the instance seen at first access.
 */
val currentElementVaporComponentInstance: VueElementVaporComponentInstance?
    get() = io.dcloud.uniappxv.vue.vapor.getCurrentElementVaporComponentInstance()

val currentNativeViewVaporComponentInstance: VueNativeViewVaporComponentInstance?
    get() = io.dcloud.uniappxv.vue.vapor.getCurrentNativeViewVaporComponentInstance()

/**
 * Forwards by name, so the parameter order here may differ from the vapor function's. comp is
 * untyped (Any?), so whatever the fallback decision is, it is left entirely to the vapor side.
 */
fun createElementComponentWithFallback(
    page: UniPage,
    comp: Any?,
    rawProps: Any? = null,
    rawSlots: Map<String, Any?>? = null,
    isSingleRoot: Boolean = false,
    once: Boolean = false
): Any? {
    return io.dcloud.uniappxv.vue.vapor.createElementComponentWithFallback(
        page,
        comp = comp,
        rawProps = rawProps,
        rawSlots = rawSlots,
        isSingleRoot = isSingleRoot,
        once = once
    )
}

// Adapts a parameterless render function to one that receives (and ignores) the shared data
internal fun bindSharedDataFactory(fn: () -> Any?): (UniSharedData?) -> Any? {
    // The returned lambda receives the shared data and drops it. Example: bindSharedDataFactory {
    // 42 } yields a function that returns 42 whether it is called with null or with any
    // UniSharedData.
    return { shared ->
        invokeSharedDataFactory(fn, shared)
    }
}

/**
 * shared is never read. The result is just fn(), so parameterless callbacks cannot observe the
 * shared data they are given.
 */
private fun invokeSharedDataFactory(fn: () -> Any?, shared: UniSharedData?): Any? {
    return fn()
}

/**
 * Packs the two Booleans into one bit mask: isSingleRoot only gives SINGLE_ROOT, once only gives
 * ONCE, both give SINGLE_ROOT or ONCE, and neither gives 0. Each branch is converted with toInt()
 * so that the bitwise or applies to Int operands.
 */
fun createElementDynamicComponent(
    page: UniPage,
    getter: () -> UniSharedDataComponent?,
    rawProps: Any? = null,
    rawSlots: Map<String, Any?>? = null,
    isSingleRoot: Boolean = false,
    once: Boolean = false
): VueElementDynamicFragment {
    return io.dcloud.uniappxv.vue.vapor.createElementDynamicComponent(
        page,
        getter,
        rawProps,
        rawSlots,
        (if (isSingleRoot) VaporDynamicComponentFlags.SINGLE_ROOT else 0).toInt() or
            (if (once) VaporDynamicComponentFlags.ONCE else 0).toInt()
    )
}

/**
 * Variant for callers that already hold a combined flag value; flags is passed through without
 * checks or conversion.
 */
fun createElementDynamicComponent(
    page: UniPage,
    getter: () -> UniSharedDataComponent?,
    rawProps: Any?,
    rawSlots: Map<String, Any?>?,
    flags: Number
): VueElementDynamicFragment {
    return io.dcloud.uniappxv.vue.vapor.createElementDynamicComponent(
        page,
        getter,
        rawProps,
        rawSlots,
        flags
    )
}

/**
 * Ignores shared and returns fn() with its own type T, keeping the generic result instead of
 * widening it to Any?.
 */
internal fun <T> invokeSharedDataFactoryForView(fn: () -> T, shared: UniSharedData?): T {
    return fn()
}

/**
 * Builds the vapor-context wrapper once, when this is called, then returns a parameterless
 * closure. Every call of that closure runs the wrapper with null shared data, which the inner
 * lambda ignores anyway. Lambdas that declare a shared parameter resolve to the overload further
 * down instead.
 */
fun <T> withElementVaporCtx(fn: () -> T): () -> T {
    val wrapped = io.dcloud.uniappxv.vue.vapor.withElementVaporCtx { shared ->
        invokeSharedDataFactoryForView(fn, shared)
    }
    return { invokeWithoutData(wrapped) }
}

/**
 * Same behaviour as invokeSharedDataFactoryForView; it is used by the native-view context wrapper.
 */
internal fun <T> invokeSharedDataFactoryForContext(fn: () -> T, shared: UniSharedData?): T {
    return fn()
}

// The wrapped function is called without any shared data
internal fun <T> invokeWithoutData(fn: (UniSharedData?) -> T): T {
    // The cast is to the parameter's own declared type, so the call is simply fn(null).
    @Suppress("UNCHECKED_CAST")
    return (fn as (UniSharedData?) -> T)(null)
}

/**
 * Mirrors withElementVaporCtx for native views: the vapor wrapper is created once, and the
 * returned closure always calls it with null.
 */
fun <T> withNativeViewVaporCtx(fn: () -> T): () -> T {
    val wrapped = io.dcloud.uniappxv.vue.vapor.withNativeViewVaporCtx { shared ->
        invokeSharedDataFactoryForContext(fn, shared)
    }
    return { invokeWithoutNativeData(wrapped) }
}

internal fun <T> invokeWithoutNativeData(fn: (UniSharedData?) -> T): T {
    @Suppress("UNCHECKED_CAST")
    return (fn as (UniSharedData?) -> T)(null)
}

fun setElementText(target: Any, value: Any) {
    io.dcloud.uniappxv.vue.vapor.setElementText(target, value)
}

fun removeVueElementHandler() {
    io.dcloud.uniappxv.vue.vapor.removeVueElementHandler()
}

fun removeVueNativeViewHandler() {
    io.dcloud.uniappxv.vue.vapor.removeVueNativeViewHandler()
}

/**
 * Identity mapping: the item value is itself the key, and null stays null.
 */
fun toVueForItemKey(value: Any?): Any? {
    return value
}

/**
 * Unchecked generic cast. Because T is erased, no type check happens here, and a wrong type only
 * fails later where the result is used as a concrete type.
 */
fun <T> useSharedDataVFor(value: Any?): T {
    @Suppress("UNCHECKED_CAST")
    return value as T
}

// Marks the created element as a page root when requested
internal fun createRootElement(
    factory: (UniPage) -> UniElement,
    page: UniPage,
    root: Boolean
): UniElement {
    // The factory is called exactly once per invocation, and the same element is returned whether
    // or not it gets marked.
    val element = factory(page)
    if (root) {
        // The dollar sign is escaped so that Kotlin stores the literal key instead of expanding a
        // string template named root. When root is false, ext is not touched.
        element.ext.set("\$root", true)
    }
    return element
}

/**
 * Pass-through overload for lambdas that already accept shared data; unlike the parameterless
 * version, no null-invoking closure is added.
 */
fun <T> withElementVaporCtx(fn: (UniSharedData?) -> T): (UniSharedData?) -> T {
    return io.dcloud.uniappxv.vue.vapor.withElementVaporCtx(fn)
}

fun <T> withNativeViewVaporCtx(fn: (UniSharedData?) -> T): (UniSharedData?) -> T {
    return io.dcloud.uniappxv.vue.vapor.withNativeViewVaporCtx(fn)
}

/**
 * Parameterless-branch variant. A missing b2 stays null instead of being wrapped, so no else
 * branch exists. once maps to VaporIfFlags.ONCE, otherwise 0.
 */
fun createElementIf(
    page: UniPage,
    condition: () -> Any?,
    b1: () -> Any?,
    b2: (() -> Any?)? = null,
    once: Boolean = false
): Any? {
    return io.dcloud.uniappxv.vue.vapor.createElementIf(
        page,
        condition,
        bindSharedDataFactory(b1),
        if (b2 == null) null else bindSharedDataFactory(b2),
        if (once) VaporIfFlags.ONCE else 0
    )
}

/**
 * Shared-data branches are passed as they are; only the once Boolean is turned into a flag.
 */
fun createElementIf(
    page: UniPage,
    condition: () -> Any?,
    b1: (UniSharedData?) -> Any?,
    b2: ((UniSharedData?) -> Any?)? = null,
    once: Boolean = false
): Any? {
    return io.dcloud.uniappxv.vue.vapor.createElementIf(
        page,
        condition,
        b1,
        b2,
        if (once) VaporIfFlags.ONCE else 0
    )
}

/**
 * Explicit-flags form. b2 still needs an argument (null allowed) because it has no default here.
 */
fun createElementIf(
    page: UniPage,
    condition: () -> Any?,
    b1: () -> Any?,
    b2: (() -> Any?)?,
    flags: Number
): Any? {
    return io.dcloud.uniappxv.vue.vapor.createElementIf(
        page,
        condition,
        bindSharedDataFactory(b1),
        if (b2 == null) null else bindSharedDataFactory(b2),
        flags
    )
}

fun createElementIf(
    page: UniPage,
    condition: () -> Any?,
    b1: (UniSharedData?) -> Any?,
    b2: ((UniSharedData?) -> Any?)?,
    flags: Number
): Any? {
    return io.dcloud.uniappxv.vue.vapor.createElementIf(
        page,
        condition,
        b1,
        b2,
        flags
    )
}

/**
 * Native-view counterpart of createElementIf, with the same wrapping of parameterless branches and
 * the same null handling for b2.
 */
fun createNativeViewIf(
    page: UniPage,
    condition: () -> Any?,
    b1: () -> Any?,
    b2: (() -> Any?)? = null,
    once: Boolean = false
): Any? {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewIf(
        page,
        condition,
        bindSharedDataFactory(b1),
        if (b2 == null) null else bindSharedDataFactory(b2),
        if (once) VaporIfFlags.ONCE else 0
    )
}

fun createNativeViewIf(
    page: UniPage,
    condition: () -> Any?,
    b1: (UniSharedData?) -> Any?,
    b2: ((UniSharedData?) -> Any?)? = null,
    once: Boolean = false
): Any? {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewIf(
        page,
        condition,
        b1,
        b2,
        if (once) VaporIfFlags.ONCE else 0
    )
}

/**
 * Both b2 and flags have to be supplied explicitly, since neither has a default in this overload.
 */
fun createNativeViewIf(
    page: UniPage,
    condition: () -> Any?,
    b1: () -> Any?,
    b2: (() -> Any?)?,
    flags: Number
): Any? {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewIf(
        page,
        condition,
        bindSharedDataFactory(b1),
        if (b2 == null) null else bindSharedDataFactory(b2),
        flags
    )
}

fun createNativeViewIf(
    page: UniPage,
    condition: () -> Any?,
    b1: (UniSharedData?) -> Any?,
    b2: ((UniSharedData?) -> Any?)?,
    flags: Number
): Any? {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewIf(
        page,
        condition,
        b1,
        b2,
        flags
    )
}

/**
 * Unlike the dynamic-component wrappers, isSingleRoot and once are forwarded as Booleans rather
 * than packed into flags, and no page is passed.
 */
fun createElementComponent(
    component: UniSharedDataComponent?,
    rawProps: Any? = null,
    rawSlots: Map<String, Any?>? = null,
    isSingleRoot: Boolean = false,
    once: Boolean = false
): VueElementVaporComponentInstance? {
    return io.dcloud.uniappxv.vue.vapor.createElementComponent(
        component,
        rawProps,
        rawSlots,
        isSingleRoot,
        once
    )
}

fun createNativeViewComponentWithFallback(
    page: UniPage,
    comp: Any?,
    rawProps: Any? = null,
    rawSlots: Map<String, Any?>? = null,
    isSingleRoot: Boolean = false,
    once: Boolean = false
): Any? {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewComponentWithFallback(
        page,
        comp = comp,
        rawProps = rawProps,
        rawSlots = rawSlots,
        isSingleRoot = isSingleRoot,
        once = once
    )
}

/**
 * rawSlots defaults to null, which allows a teleport with no slot content; the overload taking a
 * non-null parameterless lambda wraps it instead.
 */
fun createElementTeleport(
    page: UniPage,
    props: TeleportRawProps,
    rawSlots: ((UniSharedData?) -> Any?)? = null
): VueElementTeleportFragment {
    return io.dcloud.uniappxv.vue.vapor.createElementTeleport(
        page,
        props,
        rawSlots
    )
}

fun createElementTeleport(
    page: UniPage,
    props: TeleportRawProps,
    rawSlots: () -> Any?
): VueElementTeleportFragment {
    return io.dcloud.uniappxv.vue.vapor.createElementTeleport(
        page,
        props,
        bindSharedDataFactory(rawSlots)
    )
}

/**
 * The spread operator expands the received vararg array again, so the vapor function receives the
 * blocks as separate arguments rather than as one array.
 */
fun createElementSharedBlockVector(vararg spreadBlocks: Any?): BlockVector<UniElement> {
    return io.dcloud.uniappxv.vue.vapor.createElementSharedBlockVector(*spreadBlocks)
}

/**
 * The fallback must be given explicitly, even if null, to pick this overload; flags default to 0.
 */
fun createElementSlot(
    page: UniPage,
    name: String,
    getSlotProps: (() -> UniSharedData)? = null,
    fallback: ((UniSharedData?) -> Any?)?,
    flags: Number = 0
): Any? {
    return io.dcloud.uniappxv.vue.vapor.createElementSlot(
        page,
        name,
        getSlotProps,
        fallback,
        flags
    )
}

fun createElementSlot(
    page: UniPage,
    name: String,
    getSlotProps: (() -> UniSharedData)? = null,
    fallback: () -> Any?,
    flags: Number = 0
): Any? {
    return io.dcloud.uniappxv.vue.vapor.createElementSlot(
        page,
        name,
        getSlotProps,
        bindSharedDataFactory(fallback),
        flags
    )
}

/**
 * No fallback: passes null and leaves out flags altogether, so no flags value is decided here.
 */
fun createElementSlot(
    page: UniPage,
    name: String,
    getSlotProps: (() -> UniSharedData)? = null
): Any? {
    return io.dcloud.uniappxv.vue.vapor.createElementSlot(page, name, getSlotProps, null)
}

fun createElementDynamicSlot(name: String, fn: (UniSharedData?) -> Any?): DynamicSlot<UniElement> {
    return io.dcloud.uniappxv.vue.vapor.createElementDynamicSlot(name, fn)
}

fun createElementDynamicSlot(name: String, fn: () -> Any?): DynamicSlot<UniElement> {
    return io.dcloud.uniappxv.vue.vapor.createElementDynamicSlot(name, bindSharedDataFactory(fn))
}

/**
 * Identity overload, so callers with an array and callers with a single slot use the same name.
 */
fun createElementDynamicSlotVector(slots: UTSArray<DynamicSlot<UniElement>>): UTSArray<DynamicSlot<UniElement>> {
    return slots
}

fun createElementDynamicSlotVector(slot: DynamicSlot<UniElement>?): UTSArray<DynamicSlot<UniElement>> {
    // Wraps a single slot into a one-element array; null gives an empty array, never an array that
    // contains null.
    return if (slot != null) UTSArray(slot) else UTSArray<DynamicSlot<UniElement>>()
}

fun createElementForSlots(rawSource: Any?, getSlot: (Any?, Any?, Number?) -> DynamicSlot<UniElement>): UTSArray<DynamicSlot<UniElement>> {
    return io.dcloud.uniappxv.vue.vapor.createElementForSlots(rawSource, getSlot)
}

fun createElementKeyedFragment(page: UniPage, key: () -> Any?, render: (UniSharedData?) -> Any?): Any? {
    // Calls createKeyedFragment on the current element handler directly, whereas the native-view
    // version goes through a top-level vapor function.
    return io.dcloud.uniappxv.vue.vapor.getVueElementHandler().createKeyedFragment(page, key, render)
}

fun createElementKeyedFragment(page: UniPage, key: () -> Any?, render: () -> Any?): Any? {
    return io.dcloud.uniappxv.vue.vapor.getVueElementHandler().createKeyedFragment(page, key, bindSharedDataFactory(render))
}

/**
 * source is a plain Int, not a reactive getter like the src of createElementFor.
 */
fun createElementStaticFor(source: Int, renderItem: (Any?, Any?, Number?) -> Any?): BlockVector<UniElement> {
    return io.dcloud.uniappxv.vue.vapor.createElementStaticFor(source, renderItem)
}

/**
 * getKey defaults to null, so keys are not supplied unless given; flags default to 0.
 */
fun createElementFor(
    page: UniPage,
    src: () -> Any?,
    renderItem: (Any?, Any?, Number?) -> Any?,
    getKey: ((Any?, Any?, Number?) -> Any?)? = null,
    flags: Number = 0
): ForFragment<UniElement> {
    return io.dcloud.uniappxv.vue.vapor.createElementFor(
        page,
        src,
        renderItem,
        getKey,
        flags
    )
}

fun createElementRecycleContext(): ElementRecycleContext {
    return io.dcloud.uniappxv.vue.vapor.createElementRecycleContext()
}

/**
 * Unlike createElementFor, both the item key and the type callbacks are mandatory and must return
 * Strings. recycleContext may be null.
 */
fun createElementRecycleFor(
    page: UniPage,
    recycleContext: ElementRecycleContext?,
    src: () -> Any?,
    renderItem: (Any?, Any?, Number?) -> Any?,
    getForKey: (Any?, Any?, Number?) -> String,
    getType: (Any?, Any?, Number?) -> String,
    flags: Number = 0
): ForFragment<UniElement> {
    return io.dcloud.uniappxv.vue.vapor.createElementRecycleFor(
        page,
        recycleContext,
        src,
        renderItem,
        getForKey,
        getType,
        flags
    )
}

fun createNativeViewComponent(
    component: UniSharedDataComponent?,
    rawProps: Any? = null,
    rawSlots: Map<String, Any?>? = null,
    isSingleRoot: Boolean = false,
    once: Boolean = false
): VueNativeViewVaporComponentInstance? {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewComponent(
        component,
        rawProps,
        rawSlots,
        isSingleRoot,
        once
    )
}

/**
 * Uses the same flag packing as createElementDynamicComponent: both true gives SINGLE_ROOT or
 * ONCE, both false gives 0.
 */
fun createNativeViewDynamicComponent(
    page: UniPage,
    getter: () -> UniSharedDataComponent?,
    rawProps: Any? = null,
    rawSlots: Map<String, Any?>? = null,
    isSingleRoot: Boolean = false,
    once: Boolean = false
): VueNativeViewDynamicFragment {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewDynamicComponent(
        page,
        getter,
        rawProps,
        rawSlots,
        (if (isSingleRoot) VaporDynamicComponentFlags.SINGLE_ROOT else 0).toInt() or (if (once) VaporDynamicComponentFlags.ONCE else 0).toInt()
    )
}

fun createNativeViewDynamicComponent(
    page: UniPage,
    getter: () -> UniSharedDataComponent?,
    rawProps: Any?,
    rawSlots: Map<String, Any?>?,
    flags: Number
): VueNativeViewDynamicFragment {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewDynamicComponent(
        page,
        getter,
        rawProps,
        rawSlots,
        flags
    )
}

fun createNativeViewDynamicSlot(name: String, fn: (UniSharedData?) -> Any?): DynamicSlot<UniNativeBaseView> {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewDynamicSlot(name, fn)
}

fun createNativeViewDynamicSlot(name: String, fn: () -> Any?): DynamicSlot<UniNativeBaseView> {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewDynamicSlot(name, bindSharedDataFactory(fn))
}

fun createNativeViewDynamicSlotVector(slots: UTSArray<DynamicSlot<UniNativeBaseView>>): UTSArray<DynamicSlot<UniNativeBaseView>> {
    return slots
}

/**
 * Null gives an empty array rather than an array holding null, the same as the element version.
 */
fun createNativeViewDynamicSlotVector(slot: DynamicSlot<UniNativeBaseView>?): UTSArray<DynamicSlot<UniNativeBaseView>> {
    return if (slot != null) UTSArray(slot) else UTSArray<DynamicSlot<UniNativeBaseView>>()
}

fun createNativeViewForSlots(
    rawSource: Any?,
    getSlot: (Any?, Any?, Number?) -> DynamicSlot<UniNativeBaseView>
): UTSArray<DynamicSlot<UniNativeBaseView>> {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewForSlots(rawSource, getSlot)
}

fun createNativeViewKeyedFragment(
    page: UniPage,
    key: () -> Any?,
    render: (UniSharedData?) -> Any?
): Any? {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewKeyedFragment(
        page,
        key,
        render
    )
}

fun createNativeViewKeyedFragment(
    page: UniPage,
    key: () -> Any?,
    render: () -> Any?
): Any? {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewKeyedFragment(
        page,
        key,
        bindSharedDataFactory(render)
    )
}

fun createNativeViewSharedBlockVector(vararg spreadBlocks: Any?): BlockVector<UniNativeBaseView> {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewSharedBlockVector(*spreadBlocks)
}

fun createNativeViewSlot(
    page: UniPage,
    name: String,
    getSlotProps: (() -> UniSharedData)? = null,
    fallback: ((UniSharedData?) -> Any?)?,
    flags: Number = 0
): Any? {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewSlot(
        page,
        name,
        getSlotProps,
        fallback,
        flags
    )
}

fun createNativeViewSlot(
    page: UniPage,
    name: String,
    getSlotProps: (() -> UniSharedData)? = null,
    fallback: () -> Any?,
    flags: Number = 0
): Any? {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewSlot(
        page,
        name,
        getSlotProps,
        bindSharedDataFactory(fallback),
        flags
    )
}

/**
 * Passes a null fallback and no flags, like the element overload without a fallback.
 */
fun createNativeViewSlot(
    page: UniPage,
    name: String,
    getSlotProps: (() -> UniSharedData)? = null
): Any? {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewSlot(page, name, getSlotProps, null)
}

fun createNativeViewStaticFor(
    source: Int,
    renderItem: (Any?, Any?, Number?) -> Any?
): BlockVector<UniNativeBaseView> {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewStaticFor(
        source,
        renderItem
    )
}

fun createNativeViewTeleport(
    page: UniPage,
    props: TeleportRawProps,
    rawSlots: ((UniSharedData?) -> Any?)? = null
): VueNativeViewTeleportFragment {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewTeleport(
        page,
        props,
        rawSlots
    )
}

fun createNativeViewTeleport(
    page: UniPage,
    props: TeleportRawProps,
    rawSlots: () -> Any?
): VueNativeViewTeleportFragment {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewTeleport(
        page,
        props,
        bindSharedDataFactory(rawSlots)
    )
}

fun createNativeViewFor(
    page: UniPage,
    src: () -> Any?,
    renderItem: (Any?, Any?, Number?) -> Any?,
    getKey: ((Any?, Any?, Number?) -> Any?)? = null,
    flags: Number = 0
): ForFragment<UniNativeBaseView> {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewFor(
        page,
        src,
        renderItem,
        getKey,
        flags
    )
}

fun createNativeViewRecycleContext(): NativeViewRecycleContext {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewRecycleContext()
}

fun createNativeViewRecycleFor(
    page: UniPage,
    recycleContext: NativeViewRecycleContext?,
    src: () -> Any?,
    renderItem: (Any?, Any?, Number?) -> Any?,
    getForKey: (Any?, Any?, Number?) -> String,
    getType: (Any?, Any?, Number?) -> String,
    flags: Number = 0
): ForFragment<UniNativeBaseView> {
    return io.dcloud.uniappxv.vue.vapor.createNativeViewRecycleFor(
        page,
        recycleContext,
        src,
        renderItem,
        getForKey,
        getType,
        flags
    )
}

fun childElement(parent: UniElement): UniElement {
    // The !! turns a null result into a NullPointerException. Callers must only use this on a
    // parent that is known to have a first child.
    return io.dcloud.uniappxv.vue.vapor.childElement(parent)!!
}

fun nthChildElement(node: UniElement, n: Number): UniElement {
    // Throws NullPointerException when the vapor lookup returns null for n, so n has to point at
    // an existing child.
    return io.dcloud.uniappxv.vue.vapor.nthChildElement(node, n)!!
}

/**
 * Evaluated on every read, so it always reflects the handler the vapor package returns at that
 * moment.
 */
val vueElementHandler: VueElement
    get() = io.dcloud.uniappxv.vue.vapor.getVueElementHandler()

val vueNativeViewHandler: VueNativeView
    get() = io.dcloud.uniappxv.vue.vapor.getVueNativeViewHandler()

fun createVueElement(dev: Boolean = false): VueElement {
    return io.dcloud.uniappxv.vue.vapor.createVueElement(dev)
}

fun createVueNativeView(dev: Boolean = false): VueNativeView {
    return io.dcloud.uniappxv.vue.vapor.createVueNativeView(dev)
}

fun nextElement(node: UniElement): UniElement {
    // Throws NullPointerException when there is no next element, so it must not be used on the
    // last sibling.
    return io.dcloud.uniappxv.vue.vapor.nextElement(node)!!
}

val __elementVueReactivity: VueReactivity
    @JvmName("elementVueReactivity") get() = vueElementHandler.reactivity
val _elementVueReactivity: VueReactivity get() = __elementVueReactivity
fun get__elementVueReactivity(): VueReactivity = __elementVueReactivity

val __nativeViewVueReactivity: VueReactivity
    /**
     * Renamed for the same reason as the element getter: get__nativeViewVueReactivity is already
     * taken by the function below.
     */
    @JvmName("nativeViewVueReactivity") get() = vueNativeViewHandler.reactivity
val _nativeViewVueReactivity: VueReactivity get() = __nativeViewVueReactivity
fun get__nativeViewVueReactivity(): VueReactivity = __nativeViewVueReactivity

/**
 * anchor defaults to null, so an insertion state can be set without an anchor.
 */
fun setElementInsertionState(parent: UniElement, anchor: Any? = null) {
    io.dcloud.uniappxv.vue.vapor.setElementInsertionState(parent, anchor)
}

fun onElement(element: UniElement, name: String, callback: (UniEvent) -> Unit, options: Map<String, Boolean>? = null) {
    io.dcloud.uniappxv.vue.vapor.onElement(element, name, callback, options)
}

/**
 * Element effects default to the DOM run thread, while renderNativeViewEffect defaults to main.
 * The effect callback receives a Boolean from the vapor side.
 */
fun renderElementEffect(
    fn: (Boolean) -> Unit,
    jobType: Number = RenderEffectSchedulerJobType.RENDER_EFFECT,
    runThread: Number = UniSharedDataRunThread.DOM,
    noLifecycle: Boolean = false
) {
    io.dcloud.uniappxv.vue.vapor.renderElementEffect(
        fn,
        jobType,
        runThread,
        noLifecycle
    )
}

fun renderNativeViewEffect(
    fn: (Boolean) -> Unit,
    jobType: Number = RenderEffectSchedulerJobType.RENDER_EFFECT,
    runThread: Number = UniSharedDataRunThread.main,
    noLifecycle: Boolean = false
) {
    io.dcloud.uniappxv.vue.vapor.renderNativeViewEffect(
        fn,
        jobType,
        runThread,
        noLifecycle
    )
}

/**
 * Returns a deferred factory: nothing is created until the closure runs, and each run creates and,
 * if root is set, marks a new element.
 */
fun elementFactory(
    page: UniPage,
    factory: (UniPage) -> UniElement,
    root: Boolean = false
): () -> UniElement {
    return { createRootElement(factory, page, root) }
}

/**
 * Deferred like elementFactory, but the root flag has no effect, because createRootNativeViews
 * never reads it.
 */
fun nativeViewFactory(
    page: UniPage,
    factory: (UniPage) -> Array<UniNativeBaseView>,
    root: Boolean = false
): () -> Array<UniNativeBaseView> {
    return { createRootNativeViews(factory, page, root) }
}

internal fun createRootNativeViews(
    factory: (UniPage) -> Array<UniNativeBaseView>,
    page: UniPage,
    @Suppress("UNUSED_PARAMETER") root: Boolean
): Array<UniNativeBaseView> {
    // Returns the factory's array without marking any view as root.
    return factory(page)
}

fun toDisplayString(value: Any?): String {
    // Only three kinds get text: a String is returned as it is, a Boolean becomes "true" or
    // "false", and a Number is formatted with radix 10 through the imported uts toString. Anything
    // else, including null or a collection, becomes an empty string; for example, null gives "".
    return when (value) {
        is String -> value
        is Boolean -> if (value) "true" else "false"
        is Number -> value.toString(10)
        else -> ""
    }
}
