/*
 * Keeps a node's transition as four parallel lists: property ids, durations, delays and timing
 * functions. updateTransition fills all four from a full list, while each setter replaces one
 * list. getTransition rebuilds the list from the properties, cycling the shorter lists. The
 * companion parses shorthand and longhand strings into these lists, splitting on commas outside
 * parentheses.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.NativeNodeBase
import io.dcloud.uniappxv.splitFirstToken
import io.dcloud.uts.UTSArray
import java.util.Locale

/**
 * 元素的 transition 设置：transition 整体写法与 transition-property / duration / delay / timing-function 各分项保持同步。
 * 时长与延迟以秒为单位。
 */
class UniTransition(val node: NativeNodeBase) {
    /**
     * Null means no properties, so getTransition returns an empty list whatever the other lists
     * hold.
     */
    private var properties: UTSArray<Int>? = null
    private var durations: UTSArray<Number> = UTSArray()
    private var delays: UTSArray<Number> = UTSArray()
    private var timingFunctions: UTSArray<UniCSSTransitionTimingFunction> = UTSArray()

    /**
     * A null value yields four empty lists; properties becomes empty rather than null.
     */
    fun updateTransition(value: UTSArray<UniCSSTransition>?) {
        val list = value ?: UTSArray()
        properties = UTSArray(list.map { it.property })
        durations = UTSArray(list.map { it.duration })
        delays = UTSArray(list.map { it.delay })
        timingFunctions = UTSArray(list.map { it.timingFunction })
    }

    /**
     * Setters replace a single list and leave the others untouched, so lists of different lengths
     * are expected.
     */
    fun updateTransitionProperty(value: UTSArray<Int>?) {
        properties = value
    }

    fun updateTransitionDuration(value: UTSArray<Number>) {
        durations = value
    }

    fun updateTransitionDelay(value: UTSArray<Number>) {
        delays = value
    }

    fun updateTransitionTimingFunction(value: UTSArray<UniCSSTransitionTimingFunction>) {
        timingFunctions = value
    }

    // 分项列表比属性列表短时循环取值（与 CSS 一致）
    fun getTransition(): UTSArray<UniCSSTransition> {
        // Example: properties [A, B, C] with durations [1, 2] give durations 1, 2, 1; empty
        // durations give 0 and empty timing functions give Ease.
        val props = properties ?: return UTSArray()
        return UTSArray(props.mapIndexed { i, property ->
            UniCSSTransition(
                durations.cycle(i, 0),
                delays.cycle(i, 0),
                property,
                timingFunctions.cycle(i, UniCSSTransitionTimingFunction.Ease())
            )
        })
    }

    fun getTransitionProperty(): UTSArray<Int>? = properties

    fun getTransitionDuration(): UTSArray<Number> = durations

    fun getTransitionDelay(): UTSArray<Number> = delays

    fun getTransitionTimingFunction(): UTSArray<UniCSSTransitionTimingFunction> = timingFunctions

    /**
     * Returns every list to its initial state, so a later getTransition is empty.
     */
    fun cancel() {
        properties = null
        durations = UTSArray()
        delays = UTSArray()
        timingFunctions = UTSArray()
    }

    /**
     * Wraps the index with modulo; example: size 2 and index 3 give element 1.
     */
    private fun <T> UTSArray<T>.cycle(index: Int, default: T): T = if (isEmpty()) default else this[index % size]

    companion object {
        fun create(node: NativeNodeBase): UniTransition {
            return UniTransition(node)
        }

        /**
         * 解析 transition 整体写法，如 "opacity 0.3s ease-in 100ms, transform 1s"；未写属性时为 all
         */
        fun parseTransition(value: String): UTSArray<UniCSSTransition> {
            val result = UTSArray<UniCSSTransition>()
            for (item in splitList(value)) {
                // A "none" item is skipped, so "none" alone gives an empty list.
                if (item.equals("none", ignoreCase = true)) continue
                var property = UniCSSPropertyID.All
                var duration: Number? = null
                var delay: Number = 0
                var timingFunction = UniCSSTransitionTimingFunction.Ease()
                var rest = item
                while (rest.isNotEmpty()) {
                    val (token, remainder) = splitFirstToken(rest)
                    rest = remainder
                    val time = parseTime(token)
                    val function = parseTimingFunctionItem(token)
                    when {
                        // The first time token is the duration and any later one the delay, the
                        // last of them winning; example: "opacity 0.3s ease-in 100ms" gives
                        // duration 0.3, delay 0.1 and ease-in.
                        time != null -> if (duration == null) duration = time else delay = time
                        // Tokens that are neither times nor timing functions are looked up as
                        // property names; unknown names keep the previous property, All by
                        // default.
                        function != null -> timingFunction = function
                        else -> property = UniCSSPropertyID.fromPropertyName(token) ?: property
                    }
                }
                // A missing duration becomes 0.
                result.add(UniCSSTransition(duration ?: 0, delay, property, timingFunction))
            }
            return result
        }

        /**
         * Unknown names are dropped; when none is left the result is null, which getTransition
         * treats as no transition.
         */
        fun parseTransitionProperties(value: String): UTSArray<Int>? {
            val result = UTSArray<Int>()
            for (item in splitList(value)) {
                UniCSSPropertyID.fromPropertyName(item)?.let { result.add(it) }
            }
            return if (result.isEmpty()) null else result
        }

        /**
         * Unparseable entries become 0 seconds rather than being removed, so positions stay
         * aligned.
         */
        fun parseTransitionDurations(value: String): UTSArray<Number> {
            return UTSArray(splitList(value).map { parseTime(it) ?: 0 })
        }

        fun parseTransitionTimingFunction(value: String): UTSArray<UniCSSTransitionTimingFunction> {
            // Unparseable entries become Ease, keeping positions aligned.
            return UTSArray(splitList(value).map { parseTimingFunctionItem(it) ?: UniCSSTransitionTimingFunction.Ease() })
        }

        // 按不在括号内的逗号拆分
        private fun splitList(value: String): List<String> {
            // Empty items are filtered out, e.g. "a,,b" gives [a, b] and an empty string gives an
            // empty list.
            val items = ArrayList<String>()
            var depth = 0
            var start = 0
            for (i in value.indices) {
                when (value[i]) {
                    '(' -> depth++
                    ')' -> if (depth > 0) depth--
                    ',' -> if (depth == 0) {
                        items.add(value.substring(start, i).trim())
                        start = i + 1
                    }
                }
            }
            items.add(value.substring(start).trim())
            return items.filter { it.isNotEmpty() }
        }

        // 时间值换算为秒
        private fun parseTime(token: String): Number? {
            // Examples: "100ms" gives 0.1, "2S" gives 2, a bare "0.5" is read as seconds, and
            // anything else gives null.
            val lower = token.lowercase(Locale.ROOT)
            return when {
                lower.endsWith("ms") -> lower.dropLast(2).toFloatOrNull()?.let { it / 1000f }
                lower.endsWith("s") -> lower.dropLast(1).toFloatOrNull()
                else -> lower.toFloatOrNull()
            }
        }

        private fun parseTimingFunctionItem(token: String): UniCSSTransitionTimingFunction? {
            val lower = token.trim().lowercase(Locale.ROOT)
            return when (lower) {
                "ease" -> UniCSSTransitionTimingFunction.Ease()
                "ease-in" -> UniCSSTransitionTimingFunction.EaseIn()
                "ease-out" -> UniCSSTransitionTimingFunction.EaseOut()
                "ease-in-out" -> UniCSSTransitionTimingFunction.EaseInOut()
                "linear" -> UniCSSTransitionTimingFunction.Linear()
                else -> {
                    if (!lower.startsWith("cubic-bezier(") || !lower.endsWith(")")) return null
                    // Index 13 skips the 13 characters of "cubic-bezier(", leaving the text
                    // between the parentheses.
                    val args = lower.substring(13, lower.length - 1).split(',').map { it.trim().toFloatOrNull() }
                    // Exactly four numeric arguments are required; anything else gives null.
                    if (args.size != 4 || args.any { it == null }) return null
                    UniCSSTransitionTimingFunction.CubicBezier(args[0]!!, args[1]!!, args[2]!!, args[3]!!)
                }
            }
        }
    }
}
