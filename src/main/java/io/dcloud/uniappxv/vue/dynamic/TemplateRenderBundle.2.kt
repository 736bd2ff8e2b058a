package io.dcloud.uniappxv.vue.dynamic

import java.util.Collections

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
  val payloadsByRenderer = arrayOfNulls<RendererPayload>(3)
  val renderers = ArrayList<Int>(payloads.size)
  for (payload in payloads) {
    if (payload.renderer in 0..2) {
      if (payloadsByRenderer[payload.renderer] == null) {
        renderers.add(payload.renderer)
      }
      payloadsByRenderer[payload.renderer] = payload
    }
  }
  return RendererPayloadIndexes(payloadsByRenderer.asList(), Collections.unmodifiableList(renderers))
}

internal fun buildTemplateRenderFactoryIndexes(factories: List<TemplateRenderFactory>): TemplateRenderFactoryIndexes {
  val slots = createRendererScopedTemplateRenderFactorySlots(factories)
  val lookups = createRendererScopedTemplateRenderFactoryLookupsFromSlots(slots)
  val factoriesByRenderer = arrayOfNulls<List<TemplateRenderFactory>>(slots.size)
  val idsByRenderer = arrayOfNulls<List<Int>>(slots.size)
  val renderers = ArrayList<Int>(slots.size)
  for (index in slots.indices) {
    val slot = slots[index]
    if (slot != null) {
      renderers.add(index)
      factoriesByRenderer[index] =
        if (slot.isEmpty()) emptyList() else Collections.unmodifiableList(ArrayList(slot))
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
  if (schema.classes.isEmpty()) {
    return TemplateRenderSharedSchemaIndexes(emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
  }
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
    definitions[definition.sharedDataClassId] = definition
    fieldLists[definition.sharedDataClassId] = ArrayList()
    fieldSlots[definition.sharedDataClassId] = arrayOfNulls(definition.fieldCount.toInt())
  }
  for (field in schema.fields) {
    fieldLists[field.sharedDataClassId]!!.add(field)
    fieldSlots[field.sharedDataClassId]!![field.fieldId] = field
  }
  val fieldsByClass = arrayOfNulls<List<TemplateRenderSharedField>>(slotCount)
  val fieldsById = arrayOfNulls<List<TemplateRenderSharedField?>>(slotCount)
  for (index in 0 until slotCount) {
    if (definitions[index] != null) {
      fieldsByClass[index] = Collections.unmodifiableList(fieldLists[index]!!)
      fieldsById[index] = Collections.unmodifiableList(fieldSlots[index]!!.asList())
    }
  }
  return TemplateRenderSharedSchemaIndexes(
    schema.classes,
    definitions.asList(),
    schema.fields,
    fieldsByClass.asList(),
    fieldsById.asList()
  )
}
