/*
 * Wraps one decoded template render bundle and builds lookup indexes over its renderer payloads,
 * shared data schema, template factories and text layouts the first time each is asked for. Each
 * lazy index is guarded by the single lock and a flag that is set before building, so building is
 * attempted once, and a bundle without that data keeps a null index instead of rebuilding on every
 * call. render looks up the renderer's payload and binds the options to that renderer's factory
 * lookup and style payload lookup before passing both to the engine. warmup and warmupRenderer
 * trigger the same builds ahead of rendering. The top-level builders turn flat lists into slot
 * lists indexed by renderer or by shared data class id.
 */
package io.dcloud.uniappxv.vue.dynamic

import java.util.Collections
import java.util.IdentityHashMap

internal class TemplateRenderBundle(
    private val decodedBundle: TemplateRenderDecodedBundle,
) {
    /**
     * The one monitor behind every lazy field below; nested acquisition works because Kotlin
     * synchronized is reentrant, e.g. ensureFactoryIndexes calling templateFactories.
     */
    private val lock = Any()

    /**
     * Set even when the build yields nothing, so a missing or empty index is not rebuilt on each
     * query.
     */
    private var payloadIndexed = false
    private var payloadIndexes: RendererPayloadIndexes? = null

    private var sharedSchemaIndexed = false
    private var sharedDataClassList: List<DynamicSharedDataClassDefinition>? = null
    /**
     * Indexed by sharedDataClassId, with null at ids that no class definition uses.
     */
    private var sharedDataClassSlots: List<DynamicSharedDataClassDefinition?>? = null
    private var sharedDataFieldList: List<TemplateRenderSharedField>? = null
    private var sharedDataClassFieldLists: List<List<TemplateRenderSharedField>?>? = null
    /**
     * One list per class id, with each field at the position of its fieldId and null where no
     * field has that id.
     */
    private var sharedDataFieldSlots: List<List<TemplateRenderSharedField?>?>? = null

    private var templateFactoriesLoaded = false
    private var templateFactoryList: List<TemplateRenderFactory>? = null
    private var factoryIndexed = false
    private var factoryIndexes: TemplateRenderFactoryIndexes? = null
    /**
     * Three entries, one per renderer 0..2, each an identity map from style host factory to
     * lookup; a null value is cached for renderers without style properties.
     */
    private var runtimeStylePayloadLookups: ArrayList<IdentityHashMap<ITemplateRenderStyleHostFactory?, TemplateRenderRuntimeBoundTemplateStylePayloadLookup?>?>? = null

    private var textLayoutsLoaded = false
    private var textLayoutList: List<TemplateRenderTextLayoutEntry>? = null
    private var textLayoutMapBuilt = false
    private var textLayoutMap: Map<Any, TemplateRenderTextLayoutEntry>? = null
    private var textLayoutPlanBuilt = false
    private var textLayoutPlanLookup: TemplateRenderTextLayoutPlanLookup? = null

    fun bundle(): TemplateRenderDecodedBundle = decodedBundle

    fun render(
        renderer: Int,
        templateRenderEngine: TemplateRender,
        sharedDataInstance: IUniDynamicSharedData,
        options: TemplateRenderOptions,
    ): TemplateRenderResult {
        // The payload and options are resolved first, so a missing payload throws before the
        // engine is called.
        return templateRenderEngine.renderPayload(
            requirePayload(renderer),
            sharedDataInstance,
            bindRenderOptions(renderer, options),
        )
    }

    /**
     * Both checks read the raw decoded data and trigger no indexing.
     */
    fun hasTemplateFactories(): Boolean = decodedBundle.templateFactories != null
    fun hasTextLayouts(): Boolean = decodedBundle.textLayouts != null

    fun payloadRenderers(): List<Int> {
        ensurePayloadIndexes()
        // Renderers appear in the order they were first seen in the bundle's programs.
        return payloadIndexes?.renderers ?: emptyList()
    }

    fun findPayload(renderer: Int): RendererPayload? {
        ensurePayloadIndexes()
        // getOrNull returns null for any renderer outside the three slots, negative values
        // included.
        return payloadIndexes?.slots?.getOrNull(renderer)
    }

    fun hasRenderer(renderer: Int): Boolean = findPayload(renderer) != null

    fun requirePayload(renderer: Int): RendererPayload {
        // Throws IllegalStateException when the renderer has no payload.
        return checkNotNull(findPayload(renderer)) {
            "Template render loader could not find payload for requested renderer."
        }
    }

    fun requireSharedSchema(): TemplateRenderSharedSchema = sharedSchema()

    fun sharedSchema(): TemplateRenderSharedSchema = decodedBundle.sharedSchema

    fun sharedDataClasses(): List<DynamicSharedDataClassDefinition> {
        ensureSharedSchemaIndexes()
        return sharedDataClassList ?: emptyList()
    }

    fun requireSharedDataClasses(): List<DynamicSharedDataClassDefinition> = sharedDataClasses()

    /**
     * Returns null for negative ids, ids beyond the highest defined class and gaps between defined
     * ids.
     */
    fun sharedDataClass(sharedDataClassId: Int): DynamicSharedDataClassDefinition? {
        ensureSharedSchemaIndexes()
        if (sharedDataClassId < 0) return null
        return sharedDataClassSlots?.getOrNull(sharedDataClassId)
    }

    fun requireSharedDataClass(sharedDataClassId: Int): DynamicSharedDataClassDefinition {
        return checkNotNull(sharedDataClass(sharedDataClassId)) {
            "Template render runtime template render bundle could not find sharedData class $sharedDataClassId in schema."
        }
    }

    fun sharedDataFields(): List<TemplateRenderSharedField> {
        ensureSharedSchemaIndexes()
        return sharedDataFieldList ?: emptyList()
    }

    fun requireSharedDataFields(): List<TemplateRenderSharedField> = sharedDataFields()

    fun sharedDataFields(sharedDataClassId: Int): List<TemplateRenderSharedField>? {
        ensureSharedSchemaIndexes()
        if (sharedDataClassId < 0) return null
        return sharedDataClassFieldLists?.getOrNull(sharedDataClassId)
    }

    fun requireSharedDataFields(sharedDataClassId: Int): List<TemplateRenderSharedField> {
        return checkNotNull(sharedDataFields(sharedDataClassId)) {
            "Template render runtime template render bundle could not find sharedData fields for class $sharedDataClassId in schema."
        }
    }

    fun sharedDataField(
        sharedDataClassId: Int,
        fieldId: Int,
    ): TemplateRenderSharedField? {
        // A negative sharedDataClassId needs no separate check here, because getOrNull already
        // returns null for it.
        if (fieldId < 0) return null
        ensureSharedSchemaIndexes()
        // Null when the class id has no definition; a fieldId at or beyond the class's fieldCount
        // also yields null.
        val fields = sharedDataFieldSlots?.getOrNull(sharedDataClassId) ?: return null
        return fields.getOrNull(fieldId)
    }

    fun requireSharedDataField(
        sharedDataClassId: Int,
        fieldId: Int,
    ): TemplateRenderSharedField {
        return checkNotNull(sharedDataField(sharedDataClassId, fieldId)) {
            "Template render runtime template render bundle could not find sharedData field $sharedDataClassId:$fieldId in schema."
        }
    }

    /**
     * Exposes the decoded list through a read-only view created on the first call; stays null when
     * the bundle has no factories.
     */
    fun templateFactories(): List<TemplateRenderFactory>? = synchronized(lock) {
        if (!templateFactoriesLoaded) {
            templateFactoriesLoaded = true
            decodedBundle.templateFactories?.let {
                templateFactoryList = Collections.unmodifiableList(it)
            }
        }
        templateFactoryList
    }

    fun requireTemplateFactories(): List<TemplateRenderFactory> {
        return checkNotNull(templateFactories()) {
            "Template render runtime template render bundle is missing template factory metadata."
        }
    }

    /**
     * Empty when the bundle has no factories or the renderer has no slot; otherwise the slot's
     * factories, whose entries the type allows to be null.
     */
    fun templateFactoriesForRenderer(renderer: Int): List<TemplateRenderFactory?> {
        ensureFactoryIndexes()
        return factoryIndexes?.factoriesByRenderer?.getOrNull(renderer) ?: emptyList()
    }

    fun templateIds(renderer: Int): List<Int> {
        ensureFactoryIndexes()
        return factoryIndexes?.templateIdsByRenderer?.getOrNull(renderer) ?: emptyList()
    }

    /**
     * A renderer present in the factory slots with an empty slot still counts as having no
     * templates.
     */
    fun hasTemplates(renderer: Int): Boolean = templateIds(renderer).isNotEmpty()

    fun templateRenderers(): List<Int> {
        ensureFactoryIndexes()
        return factoryIndexes?.renderers ?: emptyList()
    }

    fun templateFactory(
        templateId: Int,
        renderer: Int,
    ): TemplateRenderFactory? {
        // Null when the renderer has no factory lookup, which is also the case when the bundle
        // lacks factory metadata.
        return factoryLookupForRenderer(renderer)?.resolveTemplateRenderFactory(templateId)
    }

    fun nativeViewCounterHint(
        templateId: Int,
        renderer: Int,
    ): Int {
        // Falls back to 0 when no factory matches the template and renderer.
        return templateFactory(templateId, renderer)?.nativeViewCounterHint() ?: 0
    }

    fun requireTemplateFactory(
        templateId: Int,
        renderer: Int,
    ): TemplateRenderFactory {
        return checkNotNull(templateFactory(templateId, renderer)) {
            "Template render runtime template render bundle could not find template factory $templateId for renderer ${renderer.resolveTemplateRendererName()}."
        }
    }

    fun textLayouts(): List<TemplateRenderTextLayoutEntry>? = synchronized(lock) {
        if (!textLayoutsLoaded) {
            textLayoutsLoaded = true
            decodedBundle.textLayouts?.let {
                textLayoutList = Collections.unmodifiableList(it)
            }
        }
        textLayoutList
    }

    fun requireTextLayouts(): List<TemplateRenderTextLayoutEntry> {
        return checkNotNull(textLayouts()) {
            "Template render runtime template render bundle is missing textLayout metadata."
        }
    }

    /**
     * Builds a map keyed by templateRenderTextLayoutEntryKey(fid, eid) on first use; an entry
     * whose fid and eid repeat an earlier one replaces it in the map.
     */
    fun textLayout(fid: Int, eid: Int): TemplateRenderTextLayoutEntry? {
        synchronized(lock) {
            if (!textLayoutMapBuilt) {
                textLayoutMapBuilt = true
                textLayouts()?.let { layouts ->
                    val indexedLayouts = LinkedHashMap<Any, TemplateRenderTextLayoutEntry>()
                    var index = 0
                    while (index < layouts.size) {
                        val entry = layouts[index]
                        indexedLayouts[templateRenderTextLayoutEntryKey(entry.fid, entry.eid)] = entry
                        index += 1
                    }
                    textLayoutMap = Collections.unmodifiableMap(indexedLayouts)
                }
            }
        }
        // The map is read after the lock is released; it stays null when the bundle has no text
        // layouts, so every lookup then returns null.
        return textLayoutMap?.get(templateRenderTextLayoutEntryKey(fid, eid))
    }

    fun textLayoutPlan(fid: Int, eid: Int): TemplateRenderTextLayoutPlan? {
        ensureTextLayoutPlanLookup()
        return textLayoutPlanLookup?.find(fid, eid)
    }

    /**
     * Returns baseOptions itself when it already holds the same lookup instance, so repeated calls
     * for one renderer do not allocate copies.
     */
    fun createRenderOptions(
        renderer: Int,
        baseOptions: TemplateRenderBaseRenderOptions = TEMPLATE_RENDER_EMPTY_BASE_RENDER_OPTIONS,
    ): TemplateRenderBaseRenderOptions {
        val factoryLookup = factoryLookupForRenderer(renderer)
        if (baseOptions.templateFactoryLookup === factoryLookup) {
            return baseOptions
        }
        return baseOptions.copy(templateFactoryLookup = factoryLookup)
    }

    /**
     * First binds the renderer's factory lookup, then attaches a cached style payload lookup for
     * the options' styleHostFactory, copying the options only when an identity check shows a
     * change.
     */
    internal fun bindRenderOptions(
        renderer: Int,
        options: TemplateRenderOptions,
    ): TemplateRenderOptions {
        val factoryLookup = factoryLookupForRenderer(renderer)
        val factoryBoundOptions = if (options.templateFactoryLookup === factoryLookup) {
            options
        } else {
            options.copy(templateFactoryLookup = factoryLookup)
        }
        // Style binding is skipped when the caller already supplied a style payload lookup or the
        // renderer has no factory lookup.
        if (
            factoryBoundOptions.runtimeBoundTemplateStylePayloadLookup != null ||
            factoryBoundOptions.templateFactoryLookup !== factoryLookup ||
            factoryLookup == null
        ) {
            return factoryBoundOptions
        }
        val runtimeStylePayloadLookup = getRuntimeStylePayloadLookup(
            renderer,
            factoryBoundOptions.styleHostFactory,
        )
        if (factoryBoundOptions.runtimeBoundTemplateStylePayloadLookup === runtimeStylePayloadLookup) {
            return factoryBoundOptions
        }
        return factoryBoundOptions.copy(
            runtimeBoundTemplateStylePayloadLookup = runtimeStylePayloadLookup,
        )
    }

    /**
     * Builds the payload, shared schema, factory and text layout indexes ahead of time;
     * sharedDataClass(0) is called even when class 0 does not exist.
     */
    fun warmup() {
        payloadRenderers()
        requireSharedDataClasses()
        requireSharedDataFields()
        sharedDataClass(0)
        requireSharedSchema()
        if (hasTemplateFactories()) {
            requireTemplateFactories()
            templateRenderers()
        }
        if (hasTextLayouts()) {
            ensureTextLayoutPlanLookup()
        }
    }

    /**
     * Unlike warmup, this throws when the renderer has no payload, and it builds the text layout
     * plan only when renderer is 1.
     */
    fun warmupRenderer(renderer: Int) {
        requirePayload(renderer)
        requireSharedDataClasses()
        requireSharedDataFields()
        sharedDataClass(0)
        requireSharedSchema()
        if (hasTemplateFactories()) {
            templateIds(renderer)
        }
        if (renderer == 1 && hasTextLayouts()) {
            ensureTextLayoutPlanLookup()
        }
    }

    private fun ensurePayloadIndexes() {
        synchronized(lock) {
            if (!payloadIndexed) {
                payloadIndexed = true
                // Reads decodedBundle.programs, so payload lookups rely on whichever programs the
                // decoded bundle holds.
                payloadIndexes = buildRendererPayloadIndexes(decodedBundle.programs)
            }
        }
    }

    private fun ensureSharedSchemaIndexes() {
        synchronized(lock) {
            if (sharedSchemaIndexed) return
            sharedSchemaIndexed = true
            // All five shared schema fields are filled from one index build, so they always
            // describe the same schema.
            val indexes = buildTemplateRenderSharedSchemaIndexes(sharedSchema())
            sharedDataClassList = indexes.classes
            sharedDataClassSlots = indexes.classSlots
            sharedDataFieldList = indexes.fields
            sharedDataClassFieldLists = indexes.classFields
            sharedDataFieldSlots = indexes.fieldSlots
        }
    }

    private fun ensureFactoryIndexes() {
        synchronized(lock) {
            if (factoryIndexed) return
            factoryIndexed = true
            // When the bundle has no factories, factoryIndexes stays null and every factory query
            // returns an empty list or null.
            val factories = templateFactories() ?: return
            factoryIndexes = buildTemplateRenderFactoryIndexes(factories)
        }
    }

    private fun factoryLookupForRenderer(renderer: Int): TemplateRenderFactoryLookup? {
        ensureFactoryIndexes()
        return factoryIndexes?.lookupByRenderer?.getOrNull(renderer)
    }

    private fun ensureTextLayoutPlanLookup() {
        synchronized(lock) {
            if (!textLayoutPlanBuilt) {
                textLayoutPlanBuilt = true
                // Passes the possibly null text layout list straight to
                // createTemplateRenderTextLayoutPlanLookup.
                textLayoutPlanLookup = createTemplateRenderTextLayoutPlanLookup(textLayouts())
            }
        }
    }

    // Lookups are cached per renderer and per style host factory instance (compared by identity).
    private fun getRuntimeStylePayloadLookup(
        renderer: Int,
        styleHostFactory: ITemplateRenderStyleHostFactory,
    ): TemplateRenderRuntimeBoundTemplateStylePayloadLookup? {
        // Only renderers 0..2 have cache slots; any other renderer gets no style payload lookup.
        if (renderer < 0 || renderer > 2) {
            return null
        }
        // Fast path: a cached entry, even a cached null, is returned without rebuilding.
        synchronized(lock) {
            val rendererCache = runtimeStylePayloadLookups?.getOrNull(renderer)
            if (rendererCache?.containsKey(styleHostFactory) == true) {
                return rendererCache[styleHostFactory]
            }
        }
        // The build runs outside the lock, so two threads can build at once; the second
        // synchronized block keeps whichever result was stored first. Throws when the bundle lacks
        // factory metadata.
        val factories = requireTemplateFactories()
        // Ends as the highest templateId for this renderer, or -1 when there is none; for example
        // ids 0 and 3 give 3, and an array of 4 entries below.
        var templateCount = -1
        var hasStyleProperties = false
        for (factory in factories) {
            if (factory.renderer != renderer) continue
            if (factory.templateId < 0) {
                throw IllegalStateException(
                    "Template render runtime template render bundle does not support negative templateId in runtime-bound template style payload sidecar.",
                )
            }
            if (factory.templateId > templateCount) {
                templateCount = factory.templateId
            }
            if (factory.ops.any { it.kind == TemplateRenderFactoryOpKind.SET_STYLE_PROPERTY }) {
                hasStyleProperties = true
            }
        }
        // A null lookup is still cached, so renderers without SET_STYLE_PROPERTY ops skip this
        // scan on later calls.
        val lookup = if (!hasStyleProperties) {
            null
        } else {
            // Template ids without a factory keep an empty payload list.
            val payloadsByTemplateId = Array(templateCount + 1) { emptyList<TemplateRenderRuntimeBoundTemplateStylePayload?>() }
            for (factory in factories) {
                if (factory.renderer != renderer) continue
                // One entry per op at the same index as the op, with null for ops that do not set
                // a style property; e.g. ops [other, SET_STYLE_PROPERTY] give [null, payload].
                val opPayloads = Array<TemplateRenderRuntimeBoundTemplateStylePayload?>(factory.ops.size) { null }
                for (i in factory.ops.indices) {
                    val op = factory.ops[i]
                    if (op.kind != TemplateRenderFactoryOpKind.SET_STYLE_PROPERTY) continue
                    opPayloads[i] = TemplateRenderRuntimeBoundTemplateStylePayload(
                        materializeTemplateRenderStyleConstValue(op.value, styleHostFactory),
                    )
                }
                // A later factory with the same templateId replaces the earlier factory's
                // payloads.
                payloadsByTemplateId[factory.templateId] = opPayloads.asList()
            }
            TemplateRenderRuntimeBoundTemplateStylePayloadLookup(payloadsByTemplateId.asList())
        }
        synchronized(lock) {
            // Creates the three renderer slots on first use, all starting as null.
            val rendererCaches = runtimeStylePayloadLookups ?: ArrayList<IdentityHashMap<ITemplateRenderStyleHostFactory?, TemplateRenderRuntimeBoundTemplateStylePayloadLookup?>?>(3).also { caches ->
                repeat(3) { caches.add(null) }
                runtimeStylePayloadLookups = caches
            }
            val rendererCache = rendererCaches[renderer] ?: IdentityHashMap<ITemplateRenderStyleHostFactory?, TemplateRenderRuntimeBoundTemplateStylePayloadLookup?>().also {
                rendererCaches[renderer] = it
            }
            // Another thread may have stored a lookup while this one was building; returning the
            // stored one keeps all callers on a single instance.
            if (rendererCache.containsKey(styleHostFactory)) {
                return rendererCache[styleHostFactory]
            }
            rendererCache[styleHostFactory] = lookup
            return lookup
        }
    }

}

/**
 * All three overloads end in the same wrapper; the byte and binary-bundle forms decode first, so
 * decoding errors surface here and not on first use.
 */
internal fun createTemplateRenderBundle(bytes: ByteArray): TemplateRenderBundle {
  return TemplateRenderBundle(decodeTemplateRenderBinaryBundle(bytes))
}

internal fun createTemplateRenderBundle(
  bundle: TemplateRenderBinaryBundle
): TemplateRenderBundle {
  return TemplateRenderBundle(decodeTemplateRenderBinaryBundle(bundle))
}

internal fun createTemplateRenderBundle(
  bundle: TemplateRenderDecodedBundle
): TemplateRenderBundle {
  return TemplateRenderBundle(bundle)
}

// Keeps the last payload per renderer (0..2) and the renderers in first-seen order
internal fun buildRendererPayloadIndexes(payloads: List<RendererPayload>): RendererPayloadIndexes {
  // Payloads whose renderer lies outside 0..2 are dropped; for renderers [1, 0, 1] the list
  // becomes [1, 0] and slot 1 holds the third payload.
  val payloadsByRenderer = arrayOfNulls<RendererPayload>(3)
  val renderers = ArrayList<Int>(payloads.size)
  for (payload in payloads) {
    if (payload.renderer in 0..2) {
      // Only an empty slot adds the renderer, so duplicates are listed once while the slot still
      // takes the latest payload.
      if (payloadsByRenderer[payload.renderer] == null) {
        renderers.add(payload.renderer)
      }
      payloadsByRenderer[payload.renderer] = payload
    }
  }
  // asList gives a fixed-size view over the array, with null slots for renderers that have no
  // payload.
  return RendererPayloadIndexes(payloadsByRenderer.asList(), Collections.unmodifiableList(renderers))
}

internal fun buildTemplateRenderFactoryIndexes(factories: List<TemplateRenderFactory>): TemplateRenderFactoryIndexes {
  // Slots are indexed by renderer; a null slot means the renderer has no factories at all.
  val slots = factories.createRendererScopedTemplateRenderFactorySlots()
  val lookups = slots.createRendererScopedTemplateRenderFactoryLookupsFromSlots()
  val factoriesByRenderer = arrayOfNulls<List<TemplateRenderFactory?>>(slots.size)
  val idsByRenderer = arrayOfNulls<List<Int>>(slots.size)
  val renderers = ArrayList<Int>(slots.size)
  for (index in slots.indices) {
    val slot = slots[index]
    // A non-null but empty slot still lists the renderer, yet maps it to empty factory and id
    // lists.
    if (slot != null) {
      renderers.add(index)
      factoriesByRenderer[index] =
        if (slot.isEmpty()) emptyList() else Collections.unmodifiableList(ArrayList(slot))
      // The id list is built from the slot size alone.
      idsByRenderer[index] = if (slot.isEmpty()) emptyList() else TemplateRenderFactoryIdList(slot.size)
    }
  }
  return TemplateRenderFactoryIndexes(
    lookups,
    factoriesByRenderer.asList(),
    idsByRenderer.asList(),
    Collections.unmodifiableList(renderers)
  )
}

// Indexes classes and fields by shared data class id; fields are also slotted by field id
internal fun buildTemplateRenderSharedSchemaIndexes(schema: TemplateRenderSharedSchema): TemplateRenderSharedSchemaIndexes {
  // With no classes every slot list is empty, so each class or field lookup by id returns null
  // through getOrNull.
  if (schema.classes.isEmpty()) {
    return TemplateRenderSharedSchemaIndexes(emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
  }
  // Slot count is the highest class id plus one; ids 0 and 2 give three slots, with slot 1 left
  // null.
  var maxClassId = -1
  for (definition in schema.classes) {
    if (definition.sharedDataClassId > maxClassId) {
      maxClassId = definition.sharedDataClassId
    }
  }
  val slotCount = maxClassId + 1
  val definitions = arrayOfNulls<DynamicSharedDataClassDefinition>(slotCount)
  val fieldLists = arrayOfNulls<MutableList<TemplateRenderSharedField>>(slotCount)
  val fieldSlots = arrayOfNulls<Array<TemplateRenderSharedField?>>(slotCount)
  for (definition in schema.classes) {
    // A repeated class id overwrites the earlier definition and resets its field containers.
    definitions[definition.sharedDataClassId] = definition
    fieldLists[definition.sharedDataClassId] = ArrayList()
    // The field slot array is sized by the class's fieldCount converted to Int.
    fieldSlots[definition.sharedDataClassId] = arrayOfNulls(definition.fieldCount.toInt())
  }
  for (field in schema.fields) {
    // Throws when a field names a class id without a definition (NullPointerException) or one
    // beyond the slots, or when its fieldId falls outside the class's fieldCount
    // (ArrayIndexOutOfBoundsException).
    fieldLists[field.sharedDataClassId]!!.add(field)
    // A repeated fieldId replaces the earlier field in its slot, while both fields remain in the
    // class's field list.
    fieldSlots[field.sharedDataClassId]!![field.fieldId] = field
  }
  val fieldsByClass = arrayOfNulls<List<TemplateRenderSharedField>>(slotCount)
  val fieldsById = arrayOfNulls<List<TemplateRenderSharedField?>>(slotCount)
  // Only ids with a definition get field lists; gaps stay null in both results.
  for (index in 0 until slotCount) {
    if (definitions[index] != null) {
      fieldsByClass[index] = Collections.unmodifiableList(fieldLists[index]!!)
      fieldsById[index] = Collections.unmodifiableList(fieldSlots[index]!!.asList())
    }
  }
  // The class and field lists are passed on as the schema holds them; only the per-id structures
  // are newly built.
  return TemplateRenderSharedSchemaIndexes(
    schema.classes,
    definitions.asList(),
    schema.fields,
    fieldsByClass.asList(),
    fieldsById.asList()
  )
}
