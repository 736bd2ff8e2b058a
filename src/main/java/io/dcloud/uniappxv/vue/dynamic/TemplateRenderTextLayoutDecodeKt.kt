/*
 * Decodes the binary text layout section into a list of entries, each holding its ops. The section
 * starts with a u16 entry count; each entry then has a u16 fid, an i16 eid and a u16 op count,
 * followed by that many ops. The reader must end exactly at the section's last byte. Each op
 * starts with a u8 kind: setter ops take their value encoding from per-setter metadata, and style
 * ops use the shared style value decoders.
 */
@file:JvmName("TemplateRenderTextLayoutDecodeKt")

package io.dcloud.uniappxv.vue.dynamic

/**
 * Indexes the value kind table by setterId. An id past its end and a kind of 0 both throw, so
 * every setter used in a section needs a nonzero entry.
 */
private fun getPropertySetterValueKind(setterId: Int): Int {
    val kind = TemplateRenderKotlinElementPropertySetterValueKindIds.IDS.getOrNull(setterId)
    if (kind == null || kind == 0) {
        error("Template render runtime textLayout propertySetter setterId $setterId is missing value metadata.")
    }
    return kind
}

internal fun decodeTemplateRenderTextLayoutSection(
    reader: TemplateRenderBinaryReader,
): List<TemplateRenderTextLayoutEntry> {
    val entryCount = reader.readU16()
    val entries = ArrayList<TemplateRenderTextLayoutEntry>(entryCount)
    repeat(entryCount) {
        val fid = reader.readU16()
        val eid = reader.readI16()
        val opCount = reader.readU16()
        val ops = ArrayList<TemplateRenderTextLayoutOp>(opCount)
        repeat(opCount) {
            ops.add(readTextLayoutOp(reader))
        }
        entries.add(
            TemplateRenderTextLayoutEntry(
                fid = fid,
                eid = eid,
                ops = ops,
            ),
        )
    }
    // Leftover bytes mean the counts and the payload disagree, so the whole section is rejected.
    if (reader.remaining() != 0) {
        error("Template render runtime textLayout section has trailing bytes.")
    }
    return entries
}

internal fun decodeTemplateRenderTextLayoutSectionBytes(bytes: ByteArray): List<TemplateRenderTextLayoutEntry> {
    return decodeTemplateRenderTextLayoutSection(TemplateRenderBinaryReader(bytes))
}

private fun readTextLayoutOp(reader: TemplateRenderBinaryReader): TemplateRenderTextLayoutOp {
    return when (val opKind = reader.readU8()) {
        0 -> {
            val setterId = reader.readU16()
            val kind = getPropertySetterValueKind(setterId)
            TemplateRenderTextLayoutOp(
                kind = TemplateRenderTextLayoutOpKind.PROPERTY_SETTER,
                setterId = setterId,
                // Value encoding depends on the setter's value kind metadata.
                value = when (kind) {
                    3 -> reader.readF32()
                    // Any byte other than 1 decodes as false, including 2 or 255.
                    2 -> reader.readU8() == 1
                    4 -> reader.readU16()
                    // A u32 above Int.MAX_VALUE wraps negative, for example 4294967295 becomes -1.
                    5 -> reader.readU32().toInt()
                    // The u32 length prefix is read first, then a string of that length.
                    1 -> reader.readString(reader.readU32().toInt())
                    else -> error("Unsupported template render runtime textLayout property setter value kind.")
                },
            )
        }
        1 -> {
            val propertyId = reader.readU16()
            // The type id is read before the value and kept on the op, where compile uses it to
            // split properties 71 and 72.
            val valueTypeId = readTemplateRenderStyleValueTypeId(reader, "textLayout")
            TemplateRenderTextLayoutOp(
                kind = TemplateRenderTextLayoutOpKind.SET_STYLE_PROPERTY,
                propertyId = propertyId,
                valueTypeId = valueTypeId,
                value = decodeTemplateRenderStyleConstValue(reader),
            )
        }
        else -> error("Unsupported template render runtime textLayout op kind '$opKind'.")
    }
}
