/*
 * Decodes a binary template render payload into a constant pool, top-level render instructions and
 * callback descriptions. Callback metadata is parsed from its own section first. The code section
 * is then read as the render instructions followed by each callback's instructions, using counts
 * from the header and from the metas. Both public overloads lead to one private decoder and differ
 * only in whether the sections arrive as byte arrays or as readers. Each section must be used up
 * exactly, or a check fails.
 */
package io.dcloud.uniappxv.vue.dynamic

import java.nio.charset.CharacterCodingException

/**
 * Maps the one-byte kind code 0 through 7 to its enum; any other value throws
 * IllegalStateException and stops the whole decode.
 */
private fun toCallbackKind(raw: Int): TemplateRenderCallbackKind {
    return when (raw) {
        0 -> TemplateRenderCallbackKind.RENDER_EFFECT
        1 -> TemplateRenderCallbackKind.IF
        2 -> TemplateRenderCallbackKind.FOR
        3 -> TemplateRenderCallbackKind.RECYCLE_FOR
        4 -> TemplateRenderCallbackKind.SLOT
        5 -> TemplateRenderCallbackKind.DYNAMIC_SLOT
        6 -> TemplateRenderCallbackKind.FOR_SLOTS
        7 -> TemplateRenderCallbackKind.KEYED_FRAGMENT
        else -> error("Unsupported template render KT callback kind: $raw")
    }
}

/**
 * Reads exactly callbackCount records and uses the loop index as the id, so ids are 0-based
 * positions. Each record is a u16 parent, a u8 kind, and u16 values for instruction count, param
 * start register, param count and shared-data param index.
 */
private fun readCallbackMetas(reader: TemplateRenderBinaryReader, callbackCount: Int): List<TemplateRenderBinaryCallbackMeta> {
    val callbacks = ArrayList<TemplateRenderBinaryCallbackMeta>(callbackCount)
    repeat(callbackCount) { callbackId ->
        val parentId = reader.readU16()
        val kind = toCallbackKind(reader.readU8())
        val instructionCount = reader.readU16()
        val paramStartReg = reader.readU16()
        val paramCount = reader.readU16()
        val sharedDataParamIndex = reader.readU16()
        // Only RENDER_EFFECT records carry guards: a u16 guard count, then for each guard a u8
        // group count, then for each group a u16 and an i32. Other kinds read nothing more.
        val effectGuards = if (kind == TemplateRenderCallbackKind.RENDER_EFFECT) {
            val guardCount = reader.readU16()
            List(guardCount) {
                val groupCount = reader.readU8()
                TemplateRenderEffectGuard(List(groupCount) {
                    TemplateRenderEffectGuardGroup(
                        reader.readU16(),
                        reader.readI32(),
                    )
                })
            }
        } else {
            emptyList()
        }
        // 0xFFFF marks "no value" for both parentId and sharedDataParamIndex and becomes null; a
        // root callback stored with parent 0xFFFF gets parentId null.
        callbacks += TemplateRenderBinaryCallbackMeta(
            id = callbackId,
            parentId = if (parentId == 0xFFFF) null else parentId,
            kind = kind,
            instructionCount = instructionCount,
            paramStartReg = paramStartReg,
            paramCount = paramCount,
            sharedDataParamIndex = sharedDataParamIndex.takeIf { it != 0xFFFF },
            effectGuards = effectGuards,
        )
    }
    // A meta section longer than the declared callbacks fails here instead of being ignored.
    check(reader.remaining() == 0) { "Template render runtime callback meta payload has trailing bytes." }
    return callbacks
}

private fun decodeTemplateRenderBinaryPayloadCode(
    header: TemplateRenderBinaryPayloadHeader,
    constPool: List<Any?>,
    callbackMetas: List<TemplateRenderBinaryCallbackMeta>,
    reader: TemplateRenderBinaryReader,
): TemplateRenderBinaryPayloadCode {
    // Render instructions come first in the code section, so they must be read before any
    // callback, and map then reads each callback's block in id order.
    val renderInstructions = readInstructions(reader, header.renderInstructionCount)
    val callbacks = callbackMetas.map { callback ->
        TemplateRenderCallback(
            id = callback.id,
            parentId = callback.parentId,
            kind = callback.kind,
            paramStartReg = callback.paramStartReg,
            paramCount = callback.paramCount,
            sharedDataParamIndex = callback.sharedDataParamIndex,
            effectGuards = callback.effectGuards,
            instructions = readInstructions(reader, callback.instructionCount),
        )
    }
    check(reader.remaining() == 0) { "Template render runtime callback payload code has trailing bytes." }
    return TemplateRenderBinaryPayloadCode(
        constPool = constPool,
        render = renderInstructions,
        callbacks = callbacks,
    )
}

/**
 * The byte-array form decodes the const pool and metas from their own arrays and wraps the code
 * bytes in a new reader.
 */
@Throws(CharacterCodingException::class)
internal fun decodeTemplateRenderBinaryPayloadCode(
    payload: TemplateRenderBinaryPayloadBlob,
): TemplateRenderBinaryPayloadCode =
    decodeTemplateRenderBinaryPayloadCode(
        header = payload.header,
        constPool = decodeTemplateRenderConstPool(payload.constPoolBytes),
        callbackMetas = parseTemplateRenderBinaryCallbackMeta(payload.callbackMetaBytes, payload.header.callbackCount),
        reader = TemplateRenderBinaryReader(payload.codeBytes),
    )

/**
 * The reader form passes the view's readers straight through instead of wrapping byte arrays.
 */
@Throws(CharacterCodingException::class)
internal fun decodeTemplateRenderBinaryPayloadCode(
    payload: TemplateRenderBinaryPayloadBlobView,
): TemplateRenderBinaryPayloadCode =
    decodeTemplateRenderBinaryPayloadCode(
        header = payload.header,
        constPool = decodeTemplateRenderConstPool(payload.constPoolReader),
        callbackMetas = readCallbackMetas(payload.callbackMetaReader, payload.header.callbackCount),
        reader = payload.codeReader,
    )

private fun readInstructions(reader: TemplateRenderBinaryReader, instructionCount: Int): List<TemplateRenderInstruction> =
    List(instructionCount) {
        val opcode = reader.readU8()
        val operandFlags = reader.readU8()
        val op0 = reader.readI16()
        // Flag bit 0: the second operand is an unsigned immediate, encoded as a negative offset value.
        val immediateTail = (operandFlags and 0x01) != 0
        // With the flag set and a stored value of 5, op1 = -(5 + 100000) = -100005. Immediates
        // fall in -100000..-165535, so they never collide with signed 16-bit operands.
        val op1 = if (immediateTail) {
            -(reader.readU16() + 100000)
        } else {
            reader.readI16()
        }
        val op2 = reader.readI16()
        TemplateRenderInstruction(
            opcode,
            op0,
            op1,
            op2,
        )
    }

internal fun decodeTemplateRenderInstructionStream(
    bytes: ByteArray,
    expectedCount: Int,
): List<TemplateRenderInstruction> {
    // Each instruction takes 8 bytes (1 + 1 + 2 + 2 + 2), so 3 instructions need exactly 24 bytes.
    check(bytes.size == expectedCount * 8) {
        "Template render runtime instruction stream byte length does not match instruction count."
    }
    return readInstructions(TemplateRenderBinaryReader(bytes), expectedCount)
}

/**
 * Trailing bytes after expectedCount records fail inside readCallbackMetas.
 */
internal fun parseTemplateRenderBinaryCallbackMeta(
    bytes: ByteArray,
    expectedCount: Int,
): List<TemplateRenderBinaryCallbackMeta> =
    readCallbackMetas(TemplateRenderBinaryReader(bytes), expectedCount)
