/*
 * Decodes a template render bundle into a shared schema, optional factory and text layout lists,
 * and one renderer payload per program. One entry point takes a bundle that is already split into
 * sections and programs. The other reads raw bytes: a header, then the sections, then the program
 * blobs, with no bytes allowed after them. In both, only the first section of each kind is kept,
 * and duplicates and unknown kinds are ignored. A missing shared schema raises an error, while
 * missing factories or text layouts stay null. Each program's renderer kind goes through
 * validateRendererKind before its RendererPayload is built.
 */
package io.dcloud.uniappxv.vue.dynamic

internal fun decodeTemplateRenderBinaryBundle(
  bundle: TemplateRenderBinaryBundle
): TemplateRenderDecodedBundle {
  var sharedSchemaBytes: ByteArray? = null
  var templateFactorySectionBytes: ByteArray? = null
  var textLayoutSectionBytes: ByteArray? = null
  // The loop stops once all three kinds are found, so later sections are never examined.
  for (section in bundle.sections) {
    // Section kinds: 1 = shared schema, 2 = template factories, 3 = text layouts
    when (section.kind) {
      1 ->
        if (sharedSchemaBytes == null) {
          sharedSchemaBytes = section.bytes
        }
      2 ->
        if (templateFactorySectionBytes == null) {
          templateFactorySectionBytes = section.bytes
        }
      3 ->
        if (textLayoutSectionBytes == null) {
          textLayoutSectionBytes = section.bytes
        }
    }
    if (
      sharedSchemaBytes != null &&
        templateFactorySectionBytes != null &&
        textLayoutSectionBytes != null
    ) {
      break
    }
  }
  val sections = TemplateRenderBundleSections(
    sharedSchemaBytes = sharedSchemaBytes,
    templateFactoryBytes = templateFactorySectionBytes,
    textLayoutBytes = textLayoutSectionBytes
  )
  // The schema is decoded first, so a missing schema fails before any factory, layout or program
  // is decoded.
  val schema = decodeSharedSchema(TemplateRenderBinaryReader(
    sections.sharedSchemaBytes ?: error("Template render bundle is missing shared schema section.")
  ))
  // Absent factory or text layout sections give null here rather than an error.
  val factories = sections.templateFactoryBytes?.let(::decodeTemplateRenderFactorySectionBytes)
  val textLayouts = sections.textLayoutBytes?.let(::decodeTemplateRenderTextLayoutSectionBytes)
  val payloads = bundle.programs.map { program ->
    val decoded = decodeTemplateRenderBinaryPayloadCode(program)
    RendererPayload(
      validateRendererKind(program.header.renderer),
      program.header.regCount,
      decoded.constPool,
      decoded.render,
      decoded.callbacks
    )
  }
  return TemplateRenderDecodedBundle(schema, factories, textLayouts, payloads)
}

internal fun decodeTemplateRenderBinaryBundle(
  bytes: ByteArray
): TemplateRenderDecodedBundle {
  val reader = TemplateRenderBinaryReader(bytes)
  val header = parseTemplateRenderBundleHeader(reader)
  var schema: TemplateRenderSharedSchema? = null
  var factories: List<TemplateRenderFactory>? = null
  var textLayouts: List<TemplateRenderTextLayoutEntry>? = null
  repeat(header.sectionCount) {
    val kind = reader.readU16()
    // Each section is a U16 kind, a U32 length, then that many bytes; ignored sections are still
    // sliced off before the next one is read.
    val sectionReader = reader.readSlice(reader.readU32().toInt())
    // Section kinds: 1 = shared schema, 2 = template factories, 3 = text layouts
    when (kind) {
      1 -> {
        if (schema == null) {
          schema = decodeSharedSchema(sectionReader)
        }
      }
      2 -> {
        if (factories == null) {
          factories = decodeTemplateRenderFactorySection(sectionReader)
        }
      }
      3 -> {
        if (textLayouts == null) {
          textLayouts = decodeTemplateRenderTextLayoutSection(sectionReader)
        }
      }
    }
  }
  // The check runs after all sections are read, so the schema may appear at any position.
  val decodedSchema = schema ?: error("Template render bundle is missing shared schema section.")
  // Program blobs are read from the same reader, directly after the last section.
  val payloads = List(header.programCount) {
    val payload = parseTemplateRenderCallbackPayloadBlobView(reader)
    val decoded = decodeTemplateRenderBinaryPayloadCode(payload)
    RendererPayload(
      validateRendererKind(payload.header.renderer),
      payload.header.regCount,
      decoded.constPool,
      decoded.render,
      decoded.callbacks
    )
  }
  // Any leftover byte, even one, marks the bundle as malformed.
  if (reader.remaining() != 0) {
    error("Template render bundle has trailing bytes after renderer payloads.")
  }
  return TemplateRenderDecodedBundle(decodedSchema, factories, textLayouts, payloads)
}

/**
 * Returns the renderer unchanged for 1 or 2. For example, 2 gives 2, 0 gives the element error,
 * and 7 gives the generic unsupported error.
 */
internal fun validateRendererKind(renderer: Int): Int {
  // Only renderers 1 and 2 are supported; 0 is the element renderer
  return when (renderer) {
    0 ->
      error("Template render runtime Kotlin bundle decoder does not support element renderer payloads.")
    1, 2 ->
      renderer
    else ->
      error("Template render runtime Kotlin bundle decoder does not support renderer $renderer payloads.")
  }
}

private fun decodeSharedSchema(reader: TemplateRenderBinaryReader): TemplateRenderSharedSchema {
  val classCount = reader.readU16()
  val fieldCount = reader.readU16()
  val classes = List(classCount) {
    val sharedDataClassId = reader.readU16()
    val rootKind = reader.readU8()
    val revision = reader.readU8()
    // Bytes are read in the order id U16, rootKind U8, revision U8, then U32, which is not the
    // constructor's argument order, so each class entry takes 8 bytes.
    DynamicSharedDataClassDefinition(sharedDataClassId, rootKind, reader.readU32(), revision)
  }
  // Each field entry is U16, U16, U8, U32, which is 9 bytes. One class and two fields therefore
  // need exactly 4 + 8 + 18 = 30 bytes, or the trailing check below fails.
  val fields = List(fieldCount) {
    TemplateRenderSharedField(
      reader.readU16(),
      reader.readU16(),
      reader.readU8(),
      reader.readU32()
    )
  }
  if (reader.remaining() != 0) {
    error("Template render runtime shared schema section has trailing bytes.")
  }
  return TemplateRenderSharedSchema(
    classCount,
    fieldCount,
    classes,
    fields
  )
}
