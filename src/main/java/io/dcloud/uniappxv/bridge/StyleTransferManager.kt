/*
 * Decodes style records that native code writes into a per-thread direct ByteBuffer and sends them
 * to views, text layouts or hover state. initBuffer registers the calling thread's buffer with
 * native code under that thread's id, and it must run on a thread before that thread's flush calls
 * read anything; cleanupBuffer unbinds the buffer and discards it. flushBuffer, flushHoverBuffer
 * and flushStyleApiBuffer each rewind the buffer to 0 and decode records through parseStyleItem.
 * Each record is a propertyId int, a type int, then a payload for that type, read in native byte
 * order. Ordinary styles run later as tasks on page queues, optionally filtered by the page's
 * styleTracker generations. Text styles go straight to a TextLayout, or wait as pending styles
 * until replayPendingTextStyles runs.
 */
package io.dcloud.uniappxv.bridge

import android.util.SparseArray
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.NativeNodeBase
import io.dcloud.uniappxv.Task
import io.dcloud.uniappxv.UniPageImpl2
import io.dcloud.uniappxv.runtime.UniCSSCubicBezier
import io.dcloud.uniappxv.runtime.UniCSSPropertyID
import io.dcloud.uniappxv.runtime.UniCSSTextShadow
import io.dcloud.uniappxv.runtime.UniCSSTransformMatrix
import io.dcloud.uniappxv.runtime.UniCSSTransformMatrix3D
import io.dcloud.uniappxv.runtime.UniCSSTransformOrigin
import io.dcloud.uniappxv.runtime.UniCSSTransformPerspective
import io.dcloud.uniappxv.runtime.UniCSSTransformRotate
import io.dcloud.uniappxv.runtime.UniCSSTransformRotate3D
import io.dcloud.uniappxv.runtime.UniCSSTransformScale
import io.dcloud.uniappxv.runtime.UniCSSTransformSkew
import io.dcloud.uniappxv.runtime.UniCSSTransformTranslate
import io.dcloud.uniappxv.runtime.UniCSSTransition
import io.dcloud.uniappxv.runtime.UniCSSTransitionTimingFunction
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.runtime.UniHoverClassElementImpl
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeBorderStyle
import io.dcloud.uniappxv.runtime.UniNativeBoxShadow
import io.dcloud.uniappxv.runtime.UniNativeLinearGradient
import io.dcloud.uniappxv.runtime.UniNativeLinearGradientColorStop
import io.dcloud.uniappxv.runtime.UniTextLayout
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsMapOf
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 样式传输管理器（Buffer 通道）
 *
 * ## 设计架构
 * - 使用 DirectByteBuffer 批量传输样式属性
 * - Buffer 大小：256KB
 * - 通过 `unbindSharedBufferNative` / `bindSharedBufferNative` 绑定到线程
 *
 * ## 支持的数据类型
 * 1. **基础类型**: FLOAT, STRING, INT
 * 2. **复合类型**: UNIT_VALUE, BORDER_STYLE, STYLE_TRANSITION, CSS_PROPERTY_ID
 * 3. **数组类型**: INT_ARRAY, FLOAT_ARRAY, DOUBLE_ARRAY, CSS_PROPERTY_ID_ARRAY
 * 4. **复杂类型**: TRANSFORM, TRANSFORM_ORIGIN, TEXT_SHADOW, BOX_SHADOW 等
 */
object StyleTransferManager {
    private const val TAG = "StyleTransferManager"
    /**
     * 4096 * 64 = 262144 bytes. hasBufferCapacity rejects any buffer smaller than this before
     * decoding starts.
     */
    private const val BUFFER_SIZE = 4096 * 64  // 256KB

    // 使用 ThreadLocal 存储 DirectByteBuffer
    private val threadLocalBuffer = object : ThreadLocal<ByteBuffer>() {
        // Each thread gets its own buffer on its first get(), so get() never returns null. A
        // thread that never called initBuffer still gets a buffer, but that buffer has not been
        // passed to bindSharedBufferNative.
        override fun initialValue(): ByteBuffer {
            val buffer = ByteBuffer.allocateDirect(BUFFER_SIZE)
            // Every int, float and double read below uses the platform byte order, so whatever
            // fills the buffer must write in that same order or every multi-byte value decodes
            // wrongly.
            buffer.order(ByteOrder.nativeOrder())
            return buffer
        }
    }

    // 使用 ThreadLocal 缓存字符串解析用的 ByteArray（避免每次创建新数组）
    private val threadLocalStringBuffer = object : ThreadLocal<ByteArray>() {
        override fun initialValue(): ByteArray {
            // Strings up to 4096 bytes decode through this reused array. The TYPE_STRING branch
            // allocates a one-off array for anything longer.
            return ByteArray(4096)  // 4KB，更长的字符串另行分配
        }
    }

    // Buffer 中的值类型编号
    const val TYPE_FLOAT = 1
    /**
     * The codes 1 to 18 are read from the second int of every record and choose the branch in
     * parseStyleItem. Whatever writes the buffer must use the same numbers, or every later record
     * in the batch is misread.
     */
    const val TYPE_STRING = 2
    const val TYPE_INT = 3
    const val TYPE_UNIT_VALUE = 4
    const val TYPE_BORDER_STYLE = 5
    const val TYPE_TRANSITION = 6
    const val TYPE_CSS_PROPERTY_ID = 7
    const val TYPE_CSS_PROPERTY_ID_ARRAY = 8
    const val TYPE_INT_ARRAY = 9
    const val TYPE_FLOAT_ARRAY = 10
    const val TYPE_DOUBLE_ARRAY = 11
    const val TYPE_TRANSFORM = 12
    const val TYPE_BACKGROUND_IMAGE = 13
    const val TYPE_TEXT_SHADOW = 14
    const val TYPE_TEXT_DECORATION = 15
    const val TYPE_TIMING_FUNCTION = 16
    const val TYPE_TRANSFORM_ORIGIN = 17
    const val TYPE_BOX_SHADOW = 18

    /**
     * 初始化 Buffer，并绑定到当前线程
     */
    fun initBuffer() {
        // The thread id is the key used for binding, so initBuffer and cleanupBuffer must run on
        // the same thread whose flush calls read this ThreadLocal buffer.
        val threadId = Thread.currentThread().id
        val buffer = threadLocalBuffer.get()
        bindSharedBufferNative(threadId, buffer)
    }

    /**
     * 清理 Buffer，解除与当前线程的绑定
     */
    fun cleanupBuffer() {
        val threadId = Thread.currentThread().id
        // The buffer is unbound on the native side before this thread drops its reference. After
        // remove, the next get() allocates a new buffer that stays unbound until initBuffer runs
        // again.
        unbindSharedBufferNative(threadId)
        threadLocalBuffer.remove()
        threadLocalStringBuffer.remove()
    }

    // ─────────────────────────────────────────────
    // 内部工具方法
    // ─────────────────────────────────────────────

    /**
     * 查找页面对象，找不到时记录警告并返回 null。
     */
    private fun findPage(appId: Int, pageId: Int): UniPageImpl2? {
        // The as? cast also yields null when a page exists but is not a UniPageImpl2, and callers
        // treat that the same as a missing page.
        val page = HostEngine.findAppById(appId)?.findPageById(pageId) as? UniPageImpl2
        if (page == null) {
            UniLog.w(TAG, "Page not found: app=$appId, page=$pageId")
        }
        return page
    }

    /**
     * 检查 Buffer 容量是否足够。
     * @return true 表示容量足够
     */
    private fun hasBufferCapacity(buffer: ByteBuffer): Boolean {
        // Only a capacity below BUFFER_SIZE fails; a larger buffer is accepted.
        if (buffer.capacity() < BUFFER_SIZE) {
            UniLog.e(TAG, "Buffer capacity mismatch! Expected: $BUFFER_SIZE, Actual: ${buffer.capacity()}")
            return false
        }
        return true
    }

    /**
     * 从 Buffer 解析所有样式条目。
     * @return Pair<keys, values>，解析失败返回 null
     */
    private fun parseItems(
        buffer: ByteBuffer, itemCount: Int, stringTmp: ByteArray, elementId: Int
    ): Pair<IntArray, Array<Any?>>? {
        // Decoding restarts at offset 0, so each flush reads its batch from the start of the
        // buffer regardless of where an earlier decode stopped.
        buffer.position(0)
        val keys = IntArray(itemCount)
        val values = arrayOfNulls<Any>(itemCount)
        // Records carry no length of their own, so one record that fails to decode would shift
        // every record after it. For that reason any single failure drops the whole batch and
        // nothing is applied. A failure can be a null return or an exception, such as a
        // BufferUnderflowException when a read passes the limit.
        for (i in 0 until itemCount) {
            try {
                val item = parseStyleItem(buffer, stringTmp, elementId, i) ?: return null
                keys[i] = item.propertyId; values[i] = item.value
            } catch (e: Exception) {
                UniLog.e(TAG, "Parse buffer failed: element=$elementId, error=${e.message}", e)
                return null
            }
        }
        return Pair(keys, values)
    }

    /**
     * 逐条应用普通属性到 View，并统计失败数。
     */
    private fun applyViewStyles(
        view: UniNativeBaseView, keys: IntArray, values: Array<Any?>, itemCount: Int, elementId: Int
    ) {
        // A failing property is counted and skipped, so the rest of the batch still reaches the
        // view.
        var successCount = 0; var failCount = 0
        for (i in 0 until itemCount) {
            if (applyStyleValue(view, keys[i], values[i], elementId)) successCount++ else failCount++
        }
        if (failCount > 0) UniLog.w(TAG, "Style application: success=$successCount, failed=$failCount, element=$elementId")
    }

    /**
     * 逐条应用普通属性到 View，只应用 generation 仍为最新的属性。
     */
    private fun applyViewStylesTracked(
        view: UniNativeBaseView, keys: IntArray, values: Array<Any?>, itemCount: Int, elementId: Int,
        state: StyleGenerationTracker.ElementState, styleGeneration: Long
    ) {
        var successCount = 0; var failCount = 0
        for (i in 0 until itemCount) {
            // A key that the generation state no longer reports as current for styleGeneration is
            // skipped. It counts neither as a success nor as a failure.
            if (state.isCurrent(keys[i], styleGeneration)) {
                if (applyStyleValue(view, keys[i], values[i], elementId)) successCount++ else failCount++
            }
        }
        if (failCount > 0) UniLog.w(TAG, "Style application: success=$successCount, failed=$failCount, element=$elementId")
    }

    /**
     * 按 elementId 查找 View 并应用普通属性（由任务队列调用）。
     */
    private fun applyElementStyles(
        page: UniPageImpl2, elementId: Int, keys: IntArray, values: Array<Any?>, itemCount: Int
    ) {
        // The view is looked up when the queued task runs, not when the task was queued. A view
        // that disappears in between only produces a warning.
        val view = page.nativeViewManager.value.getView(elementId)
        if (view != null) applyViewStyles(view, keys, values, itemCount, elementId)
        else UniLog.w(TAG, "View not found: element=$elementId")
    }

    /**
     * 按 elementId 查找 View 并应用仍为最新 generation 的属性（由任务队列调用）。
     */
    private fun applyElementStylesTracked(
        page: UniPageImpl2, elementId: Int, keys: IntArray, values: Array<Any?>, itemCount: Int,
        state: StyleGenerationTracker.ElementState, styleGeneration: Long
    ) {
        // Same lookup timing as applyElementStyles. The generation check happens per key inside
        // applyViewStylesTracked, at run time rather than dispatch time.
        val view = page.nativeViewManager.value.getView(elementId)
        if (view != null) applyViewStylesTracked(view, keys, values, itemCount, elementId, state, styleGeneration)
        else UniLog.w(TAG, "View not found: element=$elementId")
    }

    // ─────────────────────────────────────────────
    // Buffer 解码方法
    // ─────────────────────────────────────────────

    private data class ParsedStyleItem(val propertyId: Int, val value: Any?)
    /**
     * BackgroundImageReadResult separates a decode failure from a valid absent image, because null
     * is itself the decoded value when no image is present.
     */
    private data class BackgroundImageReadResult(val success: Boolean, val value: UniNativeLinearGradient?)

    /**
     * 解码单个样式条目：propertyId(int) + type(int) + 按类型读取的负载。
     */
    private fun parseStyleItem(
        buffer: ByteBuffer, stringTmp: ByteArray, elementId: Int, itemIndex: Int,
    ): ParsedStyleItem? {
        /**
         * These two ints take 8 bytes. The TRANSITION branch subtracts those 8 bytes to find where
         * this record began.
         */
        val propertyId = buffer.int
        val type = buffer.int
        when (type) {
            // ── 简单类型 ──
            TYPE_FLOAT -> return ParsedStyleItem(propertyId, buffer.float)
            TYPE_STRING -> {
                val len = buffer.int
                // len is checked against remaining() so that a bad length fails here with a log
                // entry instead of throwing inside get.
                if (len < 0 || len > buffer.remaining()) { UniLog.e(TAG, "Invalid string length: $len, element=$elementId, property=$propertyId"); return null }
                val tmp = if (len > stringTmp.size) ByteArray(len) else stringTmp
                buffer.get(tmp, 0, len)
                // 字符串负载按 4 字节对齐
                val pad = (4 - len % 4) % 4
                if (pad > 0) buffer.position(buffer.position() + pad)
                // The String constructor copies the bytes, so reusing stringTmp for the next
                // record does not change this value.
                return ParsedStyleItem(propertyId, String(tmp, 0, len, Charsets.UTF_8))
            }
            TYPE_INT -> return ParsedStyleItem(propertyId, buffer.int)
            TYPE_BORDER_STYLE -> return ParsedStyleItem(propertyId, UniNativeBorderStyle.from(buffer.int))
            TYPE_CSS_PROPERTY_ID -> {
                // One unsigned byte plus three padding bytes fills a 4-byte slot. Masking with
                // 0xFF turns byte 0xC8 into 200 rather than -56.
                val propertyIndex = buffer.get().toInt() and 0xFF
                buffer.position(buffer.position() + 3)
                return ParsedStyleItem(propertyId, propertyIndex)
            }
            // ── 复杂类型 ──
            TYPE_UNIT_VALUE -> { val v = buffer.float; val u = buffer.int; return ParsedStyleItem(propertyId, UniCSSUnitValue(v, u)) }
            TYPE_TRANSITION -> {
                // start points back at the record's propertyId, so consumed below counts the whole
                // record including its 8-byte header.
                val start = buffer.position() - 8
                val itemCount = buffer.int
                if (itemCount < 0) { UniLog.e(TAG, "Invalid transition itemCount: $itemCount, element=$elementId, property=$propertyId"); return null }
                val list = UTSArray<UniCSSTransition>()
                for (i in 0 until itemCount) {
                    // Each transition entry starts with 16 bytes: duration float, delay float,
                    // iteration count int and timing-function type int.
                    if (buffer.remaining() < 16) { UniLog.e(TAG, "Insufficient bytes for transition item, element=$elementId, property=$propertyId"); return null }
                    val duration = buffer.float
                    val delay = buffer.float
                    val iterationCount = buffer.int
                    val timingFunctionType = buffer.int
                    // Types 0 to 4 carry no extra bytes. Type 5 adds four floats for a cubic
                    // Bezier. Any other type falls back to type 0 without reading more.
                    val timingFunction = when (timingFunctionType) {
                        0 -> UniCSSTransitionTimingFunction(0)
                        1 -> UniCSSTransitionTimingFunction(1)
                        2 -> UniCSSTransitionTimingFunction(2)
                        3 -> UniCSSTransitionTimingFunction(3)
                        4 -> UniCSSTransitionTimingFunction(4)
                        5 -> {
                            if (buffer.remaining() < 16) { UniLog.e(TAG, "Insufficient bytes for cubic-bezier payload, element=$elementId, property=$propertyId"); return null }
                            val x1 = buffer.float
                            val y1 = buffer.float
                            val x2 = buffer.float
                            val y2 = buffer.float
                            UniCSSTransitionTimingFunction(5, UniCSSCubicBezier(x1, y1, x2, y2))
                        }
                        else -> UniCSSTransitionTimingFunction(0)
                    }
                    list.add(UniCSSTransition(duration, delay, iterationCount, timingFunction))
                }
                // 整个 transition 条目按 4 字节对齐
                val consumed = buffer.position() - start
                // Example: one entry without a Bezier consumes 8 + 4 + 16 = 28 bytes, so pad is 0.
                // The pad step keeps the next record on a 4-byte boundary.
                val pad = (4 - consumed % 4) % 4
                if (pad > 0) {
                    if (pad > buffer.remaining()) { UniLog.e(TAG, "Invalid transition padding: $pad, element=$elementId, property=$propertyId"); return null }
                    buffer.position(buffer.position() + pad)
                }
                return ParsedStyleItem(propertyId, list)
            }
            TYPE_CSS_PROPERTY_ID_ARRAY -> {
                val itemCount = buffer.int
                val list = UTSArray<Int>()
                // Each id uses the same byte-plus-three-padding slot as TYPE_CSS_PROPERTY_ID, so a
                // count of n takes 4 + 4n bytes.
                for (i in 0 until itemCount) { val id = buffer.get().toInt() and 0xFF; buffer.position(buffer.position() + 3); list.add(id) }
                return ParsedStyleItem(propertyId, list)
            }
            TYPE_TRANSFORM -> {
                val array = readTransform(buffer, elementId, propertyId) ?: return null
                return ParsedStyleItem(propertyId, array)
            }
            TYPE_BACKGROUND_IMAGE -> {
                // Only a failed read drops the batch. An absent image becomes a record whose value
                // is null.
                val result = readBackgroundImage(buffer, elementId, propertyId)
                if (!result.success) return null
                return ParsedStyleItem(propertyId, result.value)
            }
            TYPE_TEXT_SHADOW -> {
                val textShadow = readTextShadow(buffer, elementId, propertyId) ?: return null
                return ParsedStyleItem(propertyId, textShadow)
            }
            TYPE_BOX_SHADOW -> {
                val boxShadow = readBoxShadow(buffer, elementId, propertyId) ?: return null
                return ParsedStyleItem(propertyId, boxShadow)
            }
            TYPE_TEXT_DECORATION -> {
                val textDecoration = readTextDecoration(buffer, elementId, propertyId) ?: return null
                return ParsedStyleItem(propertyId, textDecoration)
            }
            TYPE_TIMING_FUNCTION -> {
                val timingFunction = readTimingFunction(buffer, elementId, propertyId) ?: return null
                return ParsedStyleItem(propertyId, timingFunction)
            }
            TYPE_INT_ARRAY -> {
                // Count-prefixed arrays are read in order: 4 bytes per Int or Float element, 8
                // bytes per Double.
                val count = buffer.int
                val arr = UTSArray<Int>()
                repeat(count) {
                    arr.add(buffer.int)
                }
                return ParsedStyleItem(propertyId, arr)
            }
            TYPE_TRANSFORM_ORIGIN -> {
                val transformOrigin = readTransformOrigin(buffer, elementId, propertyId) ?: return null
                return ParsedStyleItem(propertyId, transformOrigin)
            }
            TYPE_FLOAT_ARRAY -> {
                val count = buffer.int
                val arr = UTSArray<Float>()
                repeat(count) {
                    arr.add(buffer.float)
                }
                return ParsedStyleItem(propertyId, arr)
            }
            TYPE_DOUBLE_ARRAY -> {
                val count = buffer.int
                val arr = UTSArray<Double>()
                repeat(count) {
                    arr.add(buffer.double)
                }
                return ParsedStyleItem(propertyId, arr)
            }
            else -> {
                // An unknown code returns null, which makes parseItems discard the whole batch.
                UniLog.e(TAG, "Unknown type: $type at index $itemIndex, property=$propertyId, element=$elementId")
                return null
            }
        }
    }

    // ─────────────────────────────────────────────
    // 复杂类型读取方法
    // ─────────────────────────────────────────────

    private fun readTransform(buffer: ByteBuffer, elementId: Int, propertyId: Int): UTSArray<Any>? {
        // The payload is an entry count followed by that many entries. Each entry is a type int
        // plus a fixed-size payload, and the payload size is checked against remaining() before
        // any of it is read.
        val itemCount = buffer.int
        if (itemCount < 0) {
            UniLog.e(TAG, "Invalid transform itemCount: $itemCount, element=$elementId, property=$propertyId")
            return null
        }
        val list = mutableListOf<Any>()
        for (i in 0 until itemCount) {
            if (buffer.remaining() < 4) {
                UniLog.e(TAG, "Insufficient bytes for transform type, element=$elementId, property=$propertyId")
                return null
            }
            val transformType = buffer.int
            when (transformType) {
                0 -> {
                    if (buffer.remaining() < 24) {
                        UniLog.e(TAG, "Insufficient bytes for transform matrix payload, element=$elementId, property=$propertyId")
                        return null
                    }
                    // Type 0 is six floats, 24 bytes, passed to the constructor in read order.
                    list.add(UniCSSTransformMatrix(buffer.float, buffer.float, buffer.float, buffer.float, buffer.float, buffer.float))
                }
                1 -> {
                    if (buffer.remaining() < 64) {
                        UniLog.e(TAG, "Insufficient bytes for transform matrix3d payload, element=$elementId, property=$propertyId")
                        return null
                    }
                    val matrix3d = UniCSSTransformMatrix3D()
                    // Type 1 reads sixteen floats, 64 bytes, row by row, and widens each to
                    // Double.
                    for (row in 0 until 4) {
                        for (col in 0 until 4) {
                            matrix3d.matrix[row][col] = buffer.float.toDouble()
                        }
                    }
                    list.add(matrix3d)
                }
                2 -> {
                    // Types 2 to 6 each carry one unit value from readUnitValue, which always
                    // takes 12 bytes, hence the 12-byte checks.
                    if (buffer.remaining() < 12) {
                        UniLog.e(TAG, "Insufficient bytes for transform perspective payload, element=$elementId, property=$propertyId")
                        return null
                    }
                    list.add(UniCSSTransformPerspective().apply {
                        distance = readUnitValue(buffer)
                    })
                }
                3, 4, 5, 6 -> {
                    if (buffer.remaining() < 12) {
                        UniLog.e(TAG, "Insufficient bytes for transform rotate payload, element=$elementId, property=$propertyId")
                        return null
                    }
                    list.add(UniCSSTransformRotate().apply {
                        type = transformType
                        a = readUnitValue(buffer)
                    })
                }
                7 -> {
                    // Type 7 reads four unit values, 4 × 12 = 48 bytes. x, y and z keep only the
                    // float and drop the unit, while the angle keeps both.
                    if (buffer.remaining() < 48) {
                        UniLog.e(TAG, "Insufficient bytes for transform rotate3d payload, element=$elementId, property=$propertyId")
                        return null
                    }
                    list.add(UniCSSTransformRotate3D().apply {
                        type = transformType
                        x = readUnitValue(buffer)?.value
                        y = readUnitValue(buffer)?.value
                        z = readUnitValue(buffer)?.value
                        a = readUnitValue(buffer)
                    })
                }
                8, 9, 10, 11, 12 -> {
                    // Scale and translate read three unit values (36 bytes) and skew reads two (24
                    // bytes). A presence flag of 0 leaves that axis null.
                    if (buffer.remaining() < 36) {
                        UniLog.e(TAG, "Insufficient bytes for transform scale payload, element=$elementId, property=$propertyId")
                        return null
                    }
                    list.add(UniCSSTransformScale().apply {
                        type = transformType
                        x = readUnitValue(buffer)
                        y = readUnitValue(buffer)
                        z = readUnitValue(buffer)
                    })
                }
                13, 14, 15 -> {
                    if (buffer.remaining() < 24) {
                        UniLog.e(TAG, "Insufficient bytes for transform skew payload, element=$elementId, property=$propertyId")
                        return null
                    }
                    list.add(UniCSSTransformSkew().apply {
                        type = transformType
                        x = readUnitValue(buffer)
                        y = readUnitValue(buffer)
                    })
                }
                16, 17, 18, 19, 20 -> {
                    if (buffer.remaining() < 36) {
                        UniLog.e(TAG, "Insufficient bytes for transform translate payload, element=$elementId, property=$propertyId")
                        return null
                    }
                    list.add(UniCSSTransformTranslate().apply {
                        type = transformType
                        x = readUnitValue(buffer)
                        y = readUnitValue(buffer)
                        z = readUnitValue(buffer)
                    })
                }
                else -> {
                    UniLog.e(TAG, "Unknown transform type: $transformType, element=$elementId, property=$propertyId")
                    return null
                }
            }
        }
        // Entries are gathered in a Kotlin list and turned into a UTSArray only after all of them
        // decode, so a failure part-way returns null and never a partial transform.
        return UTSArray.from(list)
    }

    /**
     * Three unit values of 12 bytes each make up the 36 bytes required.
     */
    private fun readTransformOrigin(buffer: ByteBuffer, elementId: Int, propertyId: Int): UniCSSTransformOrigin? {
        if (buffer.remaining() < 36) {
            UniLog.e(TAG, "Insufficient bytes for transform origin, element=$elementId, property=$propertyId")
            return null
        }
        return UniCSSTransformOrigin(readUnitValue(buffer), readUnitValue(buffer), readUnitValue(buffer))
    }

    private fun readTextShadow(buffer: ByteBuffer, elementId: Int, propertyId: Int): UniCSSTextShadow? {
        if (buffer.remaining() < 20) {
            UniLog.e(TAG, "Insufficient bytes for text shadow, element=$elementId, property=$propertyId")
            return null
        }
        // The layout is hasColor int, color int, then offsetX, offsetY and blur floats: 20 bytes.
        // The color int is always read but is passed as null when hasColor is 0.
        val hasColor = buffer.int != 0
        val colorArgb = buffer.int
        val offsetX = buffer.float
        val offsetY = buffer.float
        val blur = buffer.float
        return UniCSSTextShadow(offsetX, offsetY, blur, if (hasColor) colorArgb else null)
    }

    private fun readBoxShadow(buffer: ByteBuffer, elementId: Int, propertyId: Int): UniNativeBoxShadow? {
        if (buffer.remaining() < 24) {
            UniLog.e(TAG, "Insufficient bytes for box shadow, element=$elementId, property=$propertyId")
            return null
        }
        // The layout is 24 bytes: inset flag int, four floats for offsets, blur and spread, then a
        // color int. Unlike text shadow, the color has no presence flag.
        val inset = buffer.int != 0
        val offsetX = buffer.float
        val offsetY = buffer.float
        val blur = buffer.float
        val spread = buffer.float
        val color = buffer.int
        return UniNativeBoxShadow(inset, offsetX, offsetY, blur, spread, color)
    }

    private fun readTextDecoration(buffer: ByteBuffer, elementId: Int, propertyId: Int): Int? {
        if (buffer.remaining() < 16) {
            UniLog.e(TAG, "Insufficient bytes for text decoration, element=$elementId, property=$propertyId")
            return null
        }
        // The record is 16 bytes. Only the first int is kept; the next three are read to move past
        // them.
        val first = buffer.int
        buffer.int
        buffer.int
        buffer.int
        // The result is clamped to 0..3, so 7 becomes 3 and -1 becomes 0.
        return first.coerceIn(0, 3)
    }

    private fun readTimingFunction(buffer: ByteBuffer, elementId: Int, propertyId: Int): UniCSSTransitionTimingFunction? {
        if (buffer.remaining() < 4) {
            UniLog.e(TAG, "Insufficient bytes for timing function type, element=$elementId, property=$propertyId")
            return null
        }
        val timingFunctionType = buffer.int
        val timingFunction = when (timingFunctionType) {
            // These are the same codes as the transition timing function. An unknown type logs a
            // warning and becomes type 0 but does not fail the batch.
            0, 1, 2, 3, 4 -> UniCSSTransitionTimingFunction(timingFunctionType)
            5 -> {
                if (buffer.remaining() < 16) {
                    UniLog.e(TAG, "Insufficient bytes for timing function bezier, element=$elementId, property=$propertyId")
                    return null
                }
                UniCSSTransitionTimingFunction(5, UniCSSCubicBezier(buffer.float, buffer.float, buffer.float, buffer.float))
            }
            else -> {
                UniLog.w(TAG, "Unknown timing function type: $timingFunctionType, element=$elementId, property=$propertyId")
                UniCSSTransitionTimingFunction(0)
            }
        }

        return timingFunction
    }

    /**
     * The layout is a presence flag, then direction int, stop count int and the stops. An absent
     * image ends the payload after 4 bytes.
     */
    private fun readBackgroundImage(buffer: ByteBuffer, elementId: Int, propertyId: Int): BackgroundImageReadResult {
        val hasValue = buffer.int != 0
        if (!hasValue) return BackgroundImageReadResult(true, null)
        if (buffer.remaining() < 8) {
            UniLog.e(TAG, "Insufficient bytes for background image header, element=$elementId, property=$propertyId")
            return BackgroundImageReadResult(false, null)
        }
        val direction = buffer.int
        val stopCount = buffer.int
        if (stopCount < 0) {
            UniLog.e(TAG, "Invalid background image stopCount: $stopCount, element=$elementId, property=$propertyId")
            return BackgroundImageReadResult(false, null)
        }
        // Each stop is 12 bytes: color int, hasLength flag int, length float. For example,
        // stopCount 3 needs 36 bytes remaining after the header.
        if (buffer.remaining() < stopCount * 12) {
            UniLog.e(TAG, "Insufficient bytes for background image stops, element=$elementId, property=$propertyId")
            return BackgroundImageReadResult(false, null)
        }
        val stops = mutableListOf<UniNativeLinearGradientColorStop>()
        for (i in 0 until stopCount) {
            val color = buffer.int
            val hasLength = buffer.int != 0
            val lengthVal = buffer.float
            // A stop without a length gets -1.0f. The float is still read, so every stop stays 12
            // bytes.
            val length = if (hasLength) lengthVal else -1.0f
            stops.add(UniNativeLinearGradientColorStop(color, length))
        }
        return BackgroundImageReadResult(true, UniNativeLinearGradient(direction, UTSArray.from(stops)))
    }

    /**
     * All three fields are read whether or not the flag is set, so a unit value always takes 12
     * bytes and the fixed byte counts used by callers hold.
     */
    private fun readUnitValue(buffer: ByteBuffer): UniCSSUnitValue? {
        val hasValue = buffer.int != 0
        val value = buffer.float
        val unit = buffer.int
        return if (hasValue) {
            UniCSSUnitValue(value, unit)
        } else {
            null
        }
    }

    // ─────────────────────────────────────────────
    // 属性应用方法
    // ─────────────────────────────────────────────

    private fun applyStyleValue(view: UniNativeBaseView, propertyId: Int, value: Any?, elementId: Int): Boolean {
        try {
            // 属性 66 允许传入 null 值
            if (value == null && propertyId != 66) { UniLog.w(TAG, "Null value for style: key=$propertyId, element=$elementId"); return false }
            view.setStyleAny(propertyId, value); return true
        } catch (e: Exception) {
            UniLog.e(TAG, "Failed to set style: key=$propertyId, element=$elementId, error=${e.message}"); return false
        }
    }

    // ─────────────────────────────────────────────
    // Buffer 消息处理（SharedBuffer 通道）
    // ─────────────────────────────────────────────

    /**
     * 从 Buffer 解析样式数据并应用
     */
    fun flushBuffer(
        appId: Int, pageId: Int, elementId: Int,
        isTextElementValue: Int, isAnimationValue: Int, styleGeneration: Long, count: Int
    ) {
        // startTime feeds the finally block, which measures the run even when a step below returns
        // early.
        val startTime = System.nanoTime()
        val isTextElementBool = isTextElementValue == 1
        // Both flags count as true only when the value is exactly 1; 2 is treated like 0.
        val isAnimationBool = isAnimationValue == 1 // 决定普通样式进入哪个任务队列

        try {
            // 1. 查找页面
            val page = findPage(appId, pageId) ?: return

            // 2. 获取 Buffer（ThreadLocal 已初始化，不会为 null）
            val buffer = threadLocalBuffer.get()
            // A too-small buffer or a failed decode returns here before anything is applied or
            // queued.
            if (!hasBufferCapacity(buffer)) return

            // 3. 解析所有属性
            val (keys, values) = parseItems(buffer, count, threadLocalStringBuffer.get(), elementId) ?: return

            // 4. 分拣文本样式和普通样式（仅文本元素）：
            //   - 68-84、113、114 始终走文本布局
            //   - 65 仅当 isSelfContainedText 时走文本布局
            //   - 其余走 View（setStyleAny）
            var pendingCount = 0
            // The first pass only counts text-layout keys so both destination arrays can be sized
            // exactly. Its condition must stay identical to the one in the second loop, or pi or
            // oi runs past its array. Example: for a text element with keys 70, 113 and 10,
            // pendingCount is 2 and one key is ordinary.
            for (i in 0 until count) {
                val k = keys[i]
                if (isTextElementBool && (
                            (k >= 68 && k < 85) ||
                                    k == 113 || k == 114 ||
                                    (k == 65 && page.textLayoutManager.value.isSelfContainedText(elementId))))
                { pendingCount++ }
            }
            val pendingKeys = IntArray(pendingCount)
            val pendingValues = arrayOfNulls<Any>(pendingCount)
            val ordinaryKeys = IntArray(count - pendingCount)
            val ordinaryValues = arrayOfNulls<Any>(count - pendingCount)
            var pi = 0; var oi = 0
            // Within each group, keys keep their buffer order.
            for (i in 0 until count) {
                val k = keys[i]
                val isTextTarget = isTextElementBool && (
                        (k >= 68 && k < 85) ||
                                k == 113 || k == 114 ||
                                (k == 65 && page.textLayoutManager.value.isSelfContainedText(elementId)))
                if (isTextTarget) {
                    pendingKeys[pi] = k; pendingValues[pi] = values[i]; pi++
                } else { ordinaryKeys[oi] = k; ordinaryValues[oi] = values[i]; oi++ }
            }

            // 5. 文本样式：已有 TextLayout 时直接应用，否则暂存待重放
            if (pendingCount > 0) {
                // When the layout exists, text styles are applied on the calling thread right
                // away, before the task for the ordinary styles runs.
                val textLayout = page.getTextLayoutById(elementId)
                if (textLayout != null) {
                    applyTextStyles(textLayout, pendingKeys, pendingValues, pendingCount, elementId)
                } else {
                    // Without a layout, the values are parked in textLayoutManager, and
                    // replayPendingTextStyles applies them later.
                    page.textLayoutManager.value.addPendingStyles(elementId, pendingKeys, pendingValues, pendingCount)
                }
            }

            // 6. 下发普通样式
            dispatchStyles(page, elementId, ordinaryKeys, ordinaryValues, ordinaryValues.size, styleGeneration, isAnimationBool)
        } finally {
            // Integer division truncates: 17,500,000 ns becomes 17 ms and is logged, while
            // 16,900,000 ns becomes 16 and is not.
            val costMs = (System.nanoTime() - startTime) / 1_000_000
            if (costMs > 16) UniLog.w(TAG, "Slow flushBuffer: ${costMs}ms, items=$count, element=$elementId")
        }
    }

    /**
     * 解析悬停样式，并通过任务队列切换元素的悬停状态。
     * supported 为 0 时不携带悬停样式。
     */
    fun flushHoverBuffer(
        appId: Int,
        pageId: Int,
        elementId: Int,
        count: Int,
        supported: Int
    ) {
        val startTime = System.nanoTime()
        try {
            // 1. 查找页面
            val page = findPage(appId, pageId) ?: return
            //保存悬停样式
            var hoverStyles: Map<Int,Any?>? = null
            // When supported is 0, hoverStyles stays null. When supported is non-zero and count is
            // 0, hoverStyles is an empty map; otherwise the buffer is decoded.
            if(supported != 0){
                if (count == 0) {
                    hoverStyles = utsMapOf()
                } else {
                    // 2. 获取 Buffer
                    val buffer = threadLocalBuffer.get()
                    if (!hasBufferCapacity(buffer)) return
                    // 3. 解析所有属性
                    val (keys, values) = parseItems(buffer, count, threadLocalStringBuffer.get(), elementId) ?: return
                    hoverStyles = utsMapOf<Int, Any?>().apply {
                        for (i in 0 until count) {
                            // Null values are left out of the map except for key 66, matching the
                            // null rule in applyStyleValue.
                            if(values[i] != null || keys[i] == 66){
                                put(keys[i], values[i])
                            }
                        }
                    }
                }
            }
            // The hover change runs later on domTaskQueue. The task captures page and hoverStyles
            // as they are now.
            val task = Task {
                applyHoverStyles(page, elementId, supported, hoverStyles)
            }
            val queue = page.domTaskQueue.value
            queue.tasks.add(task)
            queue.schedule()
        } finally {
            val costMs = (System.nanoTime() - startTime) / 1_000_000
            if (costMs > 16) UniLog.w(TAG, "Slow flushHoverBuffer: ${costMs}ms, items=$count, element=$elementId")
        }
    }

    /**
     * 切换元素的悬停状态并设置悬停样式。
     */
    private fun applyHoverStyles(
        page: UniPageImpl2,
        elementId:Int,
        hover :Int,
        hoverStyles: Map<Int, Any?>?
    ) {
        // Anything other than a UniHoverClassElementImpl, including a missing element, is logged
        // and left unchanged.
        val element = page.elementManager.value.findElement(elementId)
        if (element !is UniHoverClassElementImpl) {
            UniLog.w(TAG,"Element not found or not HoverClassElement: element=$elementId, actualType=${element?.javaClass?.simpleName}")
            return
        }
        // supported becomes the hover flag: 1 turns hover on and any other value turns it off. A
        // value such as 2 therefore still delivers decoded styles while setting hover off.
        element.hover(hover == 1)
        element.hoverStyles = hoverStyles
    }

    /**
     * setStyle 直写路径：仅在 UI 线程上将缓冲区第一条样式直接应用到 View。
     *
     * 只允许属性 Transform、TransformOrigin、TransformInternal、Opacity。
     * 返回 1 表示已应用，2 表示已有更新的 generation 而跳过，0 表示未处理或失败。
     */
    fun flushStyleApiBuffer(appId: Int, pageId: Int, elementId: Int, styleGeneration: Long): Int {
        // Called off the UI thread, the method returns 0 without reading the buffer.
        if (!ThreadManager.isUIThread()) {
            return 0
        }

        val page = findPage(appId, pageId) ?: return 0
        // The view must be a NativeNodeBase, and its nodeId must equal elementId, for the direct
        // path to proceed.
        val view = page.nativeViewManager.value.getView(elementId) as? NativeNodeBase ?: return 0
        val node: NativeNodeBase? = view
        if (node == null || node.nodeId != elementId) return 0

        // 读取缓冲区第一条记录
        val buffer = threadLocalBuffer.get()
        if (!hasBufferCapacity(buffer)) return 0
        // Only the first record is decoded; nothing after it is read.
        buffer.position(0)
        val parsedItem = try {
            parseStyleItem(buffer, threadLocalStringBuffer.get(), elementId, 0)
        } catch (e: Exception) { UniLog.e(TAG, "Parse direct style failed: element=$elementId, error=${e.message}", e); return 0 } ?: return 0
        val isAllowed = parsedItem.propertyId == UniCSSPropertyID.Opacity || parsedItem.propertyId == UniCSSPropertyID.Transform || parsedItem.propertyId == UniCSSPropertyID.TransformOrigin || parsedItem.propertyId == UniCSSPropertyID.TransformInternal
        if (!isAllowed) return 0

        // 记录该属性的 generation，若已过期则跳过
        val result = page.styleTracker.record(elementId, parsedItem.propertyId, styleGeneration)
        if (!result) {
            return 2
        }
        val success = applyStyleValue(view, parsedItem.propertyId, parsedItem.value, elementId)
        return if (success) 1 else 0
    }

    /**
     * 分发样式到任务队列。
     *
     * - styleGeneration 非 0 时先经 styleTracker 记录，执行时只应用仍为最新的属性
     * - isAnimation=true  → layoutTaskQueue
     * - isAnimation=false → appendTaskQueue
     */
    private fun dispatchStyles(
        page: UniPageImpl2, elementId: Int, keys: IntArray, values: Array<Any?>,
        itemCount: Int, styleGeneration: Long, isAnimation: Boolean
    ) {
        // An empty batch, such as one where every key went to the text layout, queues nothing.
        if (itemCount > 0) {
            val r: Task
            // Generation 0 bypasses the tracker, and every key is applied. A non-zero generation
            // is recorded now and filtered per key when the task runs.
            if (styleGeneration == 0L) {
                r = Task { applyElementStyles(page, elementId, keys, values, itemCount) }
            } else {
                val state = page.styleTracker.recordStyles(
                    elementId, keys, itemCount, styleGeneration
                ) ?: return
                r = Task {
                    applyElementStylesTracked(
                        page, elementId, keys, values, itemCount, state, styleGeneration
                    )
                }
            }
            // Each call adds one task and calls schedule. keys and values are arrays allocated for
            // this flush, so the shared buffer can be rewritten before the task runs.
            if (isAnimation) {
                val queue = page.layoutTaskQueue.value
                queue.tasks.add(r)
                queue.schedule()
            } else {
                val queue = page.appendTaskQueue.value
                queue.tasks.add(r)
                queue.schedule()
            }
        }
    }

    /**
     * 应用文本样式到 TextLayout
     */
    private fun applyTextStyles(
        textLayout: UniTextLayout,
        keys: IntArray,
        values: Array<Any?>,
        itemCount: Int,
        elementId: Int
    ) {
        var successCount = 0
        var failCount = 0

        for (i in 0 until itemCount) {
            val key = keys[i]
            // A null value counts as a failure and never reaches applyStyle. Unlike the view path,
            // key 66 gets no exception here.
            val value = values[i] ?: run { failCount++; continue }

            try {
                // Both a false return and a thrown exception count as failures, and the loop moves
                // on to the next key.
                if (textLayout.applyStyle(key, value)) {
                    successCount++
                } else {
                    failCount++
                }
            } catch (e: Exception) {
                UniLog.e(
                    TAG,
                    "Failed to set text style: property=$key, element=$elementId, error=${e.message}"
                )
                failCount++
            }
        }

        if (failCount > 0) {
            UniLog.w(
                TAG,
                "Text style application: success=$successCount, failed=$failCount, element=$elementId"
            )
        }
    }

    /**
     * 重放暂存的所有文本样式。
     * @param textLayout 目标文本布局
     * @param pendingMap 暂存的样式（propertyId → value）
     * @param elementId 元素 id
     */
    private fun replayTextStyles(
        textLayout: UniTextLayout,
        pendingMap: SparseArray<Any>,
        elementId: Int
    ) {
        val count = pendingMap.size()
        var successCount = 0
        var failCount = 0

        // SparseArray keeps keys in ascending order, so parked text styles replay sorted by
        // property id, not in arrival order.
        for (i in 0 until count) {
            val property = pendingMap.keyAt(i)
            val value = pendingMap.valueAt(i)
            try {
                if (textLayout.applyStyle(property, value)) {
                    successCount++
                } else {
                    failCount++
                }
            } catch (e: Exception) {
                UniLog.e(
                    TAG,
                    "Failed to replay text style: property=$property, element=$elementId, error=${e.message}"
                )
                failCount++
            }
        }

        if (failCount > 0) {
            UniLog.w(TAG, "Pending text style replay: success=$successCount, failed=$failCount, element=$elementId")
        }
    }

    /**
     * 文本样式重放回调
     */
    private fun replayTextStyleCallback(textLayout: UniTextLayout, elementId: Int, pendingMap: SparseArray<Any>) {
        replayTextStyles(textLayout, pendingMap, elementId)
    }

    /**
     * Applies and clears the styles that flushBuffer parked through addPendingStyles for this
     * layout's element. If nothing is parked, it does nothing.
     */
    internal fun replayPendingTextStyles(page: UniPageImpl2, textLayout: UniTextLayout) {
        val elementId = textLayout.getElementId()
        // 同步取出并重放暂存的样式
        synchronized(page.textLayoutManager.value) {
            val pendingStyles = page.textLayoutManager.value.pendingTextStyles.get(elementId)
            if (pendingStyles != null) {
                page.textLayoutManager.value.pendingTextStyles.remove(elementId)
                @Suppress("UNCHECKED_CAST")
                replayTextStyleCallback(
                    textLayout,
                    elementId,
                    pendingStyles as SparseArray<Any>
                )
            }
        }
    }

    // ─────────────────────────────────────────────
    // JNI 函数声明
    // ─────────────────────────────────────────────

    /**
     * 绑定共享 Buffer
     */
    external fun bindSharedBufferNative(threadId: Long, buffer: ByteBuffer)

    /**
     * 解绑共享 Buffer
     */
    external fun unbindSharedBufferNative(threadId: Long)
}
