package io.dcloud.uniappxv.vue.dynamic

import java.io.ByteArrayOutputStream

/** Writes a template-render bundle (RBV3) field by field as TemplateRenderBundleDecode and its section decoders read it. */
class BundleWriter {
    /**
     * All integers are little-endian. u16(0x1234) writes 34 12, and u32 writes its low half first,
     * so u32(-1) is FF FF FF FF.
     */
    internal class Out : ByteArrayOutputStream() {
        fun u8(v: Int) = apply { write(v) }
        fun u16(v: Int) = apply { u8(v and 0xFF); u8((v shr 8) and 0xFF) }
        fun u32(v: Int) = apply { u16(v and 0xFFFF); u16((v ushr 16) and 0xFFFF) }
        /**
         * The length counts bytes, not characters: "shown" is 05 00 00 00 followed by five bytes.
         */
        fun str32(s: String) = apply { val b = s.toByteArray(); u32(b.size); write(b) }
        fun blob32(o: Out) = apply { u32(o.size()); write(o.toByteArray()) }
    }

    class Callback(val kind: Int, val paramStartReg: Int, val paramCount: Int, val sharedDataParamIndex: Int?, val code: List<IntArray>)

    private val classes = Out()
    private val fields = Out()
    private var classCount = 0
    private var fieldCount = 0
    private val templates = Out()
    private var templateCount = 0

    /** A shared-data class whose fields 0 until [fields] all sit in flag group 0, field n on bit n. */
    fun sharedDataClass(id: Int, fields: Int) = apply {
        classes.u16(id).u8(0).u8(1).u32(fields)
        // Bit n is 1 shl n, so only fields 0 through 31 get a bit of their own.
        repeat(fields) { this.fields.u16(it).u16(id).u8(0).u32(1 shl it) }
        classCount++
        fieldCount += fields
    }

    /** An element template (renderer 1): [ops] as (op kind id, operand bytes written by [body]). */
    fun template(id: Int, nodes: Int, roots: List<Int>, body: (TemplateOps) -> Unit) = apply {
        val ops = TemplateOps()
        body(ops)
        // The header needs the op count, so the ops are written into their own buffer first.
        templates.u16(id).u8(1).u16(nodes).u16(roots.size)
        roots.forEach { templates.u16(it) }
        templates.u16(ops.count)
        templates.write(ops.out.toByteArray())
        templateCount++
    }

    class TemplateOps {
        internal val out = Out()
        internal var count = 0
        fun view(node: Int) = apply { out.u8(0).u16(node).u8(0); count++ }
        fun text(node: Int) = apply { out.u8(1).u16(node).u8(0); count++ }
        fun append(parent: Int, child: Int) = apply { out.u8(18).u16(parent).u16(child); count++ }
        fun setText(node: Int, value: String) = apply { out.u8(20).u16(node).u16(30).str32(value); count++ }
    }

    /** The bundle with one element-renderer program: [render] instructions (op, a, b, c), [callbacks] by id. */
    fun write(render: List<IntArray>, callbacks: List<Callback>, regCount: Int, strings: List<String> = emptyList(),
              magic: Int = 861291090, version: Int = 6): ByteArray {
        val schema = Out().u16(classCount).u16(fieldCount)
        schema.write(classes.toByteArray()); schema.write(fields.toByteArray())
        val factories = Out().u16(templateCount)
        factories.write(templates.toByteArray())
        val constPool = Out().u32(strings.size)
        strings.forEach { constPool.u8(5).str32(it) }
        val metas = Out()
        val code = Out()
        // Each instruction takes eight bytes: op, a zero byte, then three u16 operands. Missing
        // operands are written as 0, and -1 becomes FF FF.
        fun emit(list: List<IntArray>) = list.forEach { code.u8(it[0]).u8(0).u16(it.getOrElse(1) { 0 }).u16(it.getOrElse(2) { 0 }).u16(it.getOrElse(3) { 0 }) }
        emit(render)
        // Callback code follows the render code in the same blob, in list order, so a callback's
        // id is its index in the list.
        callbacks.forEach { cb ->
            metas.u16(0xFFFF).u8(cb.kind).u16(cb.code.size).u16(cb.paramStartReg).u16(cb.paramCount).u16(cb.sharedDataParamIndex ?: 0xFFFF)
            if (cb.kind == 0) metas.u16(0)
            emit(cb.code)
        }
        val out = Out().u32(magic).u16(version).u16(1).u16(2)
        out.u16(1).blob32(schema).u16(2).blob32(factories)
        out.u8(1).u16(render.size).u16(callbacks.size).u16(regCount).blob32(constPool).blob32(metas).blob32(code)
        return out.toByteArray()
    }
}
