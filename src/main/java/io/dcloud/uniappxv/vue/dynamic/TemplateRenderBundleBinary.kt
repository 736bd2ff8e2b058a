/*
 * Parses the bundle's binary layout from one reader: a header, then sectionCount sections, then
 * programCount renderer payload blobs, with no bytes allowed after them. Each section is a u16
 * kind followed by a u32 byte length and that many bytes. Each payload blob is a u8 renderer,
 * three u16 counts, then three u32-length-prefixed regions for constant pool, callback metadata
 * and code. The view variant reads the same layout but returns slice readers instead of byte
 * arrays.
 */
package io.dcloud.uniappxv.vue.dynamic

internal fun parseTemplateRenderBinaryBundle(bytes: ByteArray): TemplateRenderBinaryBundle {
    val reader = TemplateRenderBinaryReader(bytes)
    val header = parseTemplateRenderBundleHeader(reader)
    val sections = ArrayList<TemplateRenderBinarySection>(header.sectionCount)
    var sectionIndex = 0
    while (sectionIndex < header.sectionCount) {
        val kind = reader.readU16()
        // The u32 length is read before the bytes it covers and is converted to Int.
        val blob = reader.readBytes(reader.readU32().toInt())
        sections += TemplateRenderBinarySection(kind, blob.size, blob)
        sectionIndex += 1
    }
    val payloads = ArrayList<TemplateRenderBinaryPayloadBlob>(header.programCount)
    var programIndex = 0
    while (programIndex < header.programCount) {
        payloads += parseTemplateRenderCallbackPayloadBlob(reader)
        programIndex += 1
    }
    // Throws IllegalStateException when bytes remain after the last payload.
    check(reader.remaining() == 0) {
        "Template render bundle has trailing bytes after renderer payloads."
    }
    return TemplateRenderBinaryBundle(header, sections, payloads)
}

internal fun parseTemplateRenderBundleHeader(
    reader: TemplateRenderBinaryReader,
): TemplateRenderBinaryBundleHeader {
    // The four values are read in constructor order: a u32, then three u16s.
    val header = TemplateRenderBinaryBundleHeader(
        reader.readU32(),
        reader.readU16(),
        reader.readU16(),
        reader.readU16(),
    )
    // Both the magic and version checks throw IllegalStateException before any section is read.
    check(header.magic == 861291090L) {
        "Invalid template render KT binary magic: ${header.magic}"
    }
    check(header.version == 6) {
        "Unsupported template render KT schema version: ${header.version}"
    }
    return header
}

private fun parseTemplateRenderCallbackPayloadBlob(
    reader: TemplateRenderBinaryReader,
): TemplateRenderBinaryPayloadBlob {
    // Field order must match parseTemplateRenderCallbackPayloadBlobView, since both read the same
    // layout.
    val renderer = reader.readU8()
    val renderInstructionCount = reader.readU16()
    val callbackCount = reader.readU16()
    val regCount = reader.readU16()
    val constPoolByteLength = reader.readU32().toInt()
    val constPool = reader.readBytes(constPoolByteLength)
    val callbackMetaByteLength = reader.readU32().toInt()
    val callbackMeta = reader.readBytes(callbackMetaByteLength)
    val codeByteLength = reader.readU32().toInt()
    val code = reader.readBytes(codeByteLength)
    return TemplateRenderBinaryPayloadBlob(
        TemplateRenderBinaryPayloadHeader(
            renderer,
            renderInstructionCount,
            callbackCount,
            regCount,
            constPoolByteLength,
            callbackMetaByteLength,
            codeByteLength,
        ),
        constPool,
        callbackMeta,
        code,
    )
}

internal fun parseTemplateRenderCallbackPayloadBlobView(
    reader: TemplateRenderBinaryReader,
): TemplateRenderBinaryPayloadBlobView {
    val renderer = reader.readU8()
    val renderInstructionCount = reader.readU16()
    val callbackCount = reader.readU16()
    val regCount = reader.readU16()
    val constPoolByteLength = reader.readU32().toInt()
    // readSlice is used in place of readBytes, so each region comes back as its own reader.
    val constPoolReader = reader.readSlice(constPoolByteLength)
    val callbackMetaByteLength = reader.readU32().toInt()
    val callbackMetaReader = reader.readSlice(callbackMetaByteLength)
    val codeByteLength = reader.readU32().toInt()
    val codeReader = reader.readSlice(codeByteLength)
    val header = TemplateRenderBinaryPayloadHeader(
        renderer,
        renderInstructionCount,
        callbackCount,
        regCount,
        constPoolByteLength,
        callbackMetaByteLength,
        codeByteLength,
    )
    return TemplateRenderBinaryPayloadBlobView(
        header = header,
        constPoolReader = constPoolReader,
        callbackMetaReader = callbackMetaReader,
        codeReader = codeReader,
    )
}
