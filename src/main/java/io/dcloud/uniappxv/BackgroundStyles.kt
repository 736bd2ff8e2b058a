/*
 * Turns CSS-style background values into settings on a native view. findLinearGradient finds a
 * linear-gradient(...) call and its span. parseLinearGradient splits that call's arguments into a
 * direction and color stops, using splitFirstToken to separate each stop's color from its
 * position. applyBackground combines these and writes the result to the element's native view.
 * Each scanner skips text inside single or double quotes (honoring backslash escapes) and tracks
 * parenthesis depth, so spaces and commas inside rgba(...) never split a value.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeLinearGradient
import io.dcloud.uniappxv.runtime.UniNativeLinearGradientColorStop
import io.dcloud.uniappxv.runtime.UniNativeLinearGradientDirectionType
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uts.UTSArray

private const val TAG = "UniElementImpl"

/**
 * Splits off the first token, ending at whitespace outside quotes and parentheses, and returns it
 * with the trimmed remainder. With no such whitespace, the whole trimmed value and "" come back.
 * Example: "rgba(0, 0, 0, 0.5) 20%" gives "rgba(0, 0, 0, 0.5)" and "20%". A leading space gives an
 * empty first part.
 */
fun splitFirstToken(value: String): Pair<String, String> {
    var depth = 0
    var quote: Char? = null
    var escaped = false
    for (i in value.indices) {
        val ch = value[i]
        if (quote != null) {
            if (escaped) {
                escaped = false
            } else if (ch == '\\') {
                escaped = true
            } else if (ch == quote) {
                quote = null
            }
            continue
        }
        when (ch) {
            '"', '\'' -> quote = ch
            '(' -> depth++
            ')' -> if (depth > 0) depth--
            else -> if (ch.isWhitespace() && depth == 0) {
                return value.substring(0, i).trim() to value.substring(i).trim()
            }
        }
    }
    return value.trim() to ""
}

/**
 * Finds the first case-insensitive linear-gradient( after a word boundary, then walks to the
 * parenthesis that closes it. Because depth starts at 0, depth falling back to 0 marks the
 * matching ')'. For "red linear-gradient(to right, a, b)" the result is value "to right, a, b",
 * start 4 and end 35 (one past the ')'). Returns null when there is no call or it never closes.
 */
fun findLinearGradient(value: String): GradientMatch? {
    val nameRegex = Regex("\\b${Regex.escape("linear-gradient")}\\s*\\(", RegexOption.IGNORE_CASE)
    val nameMatch = nameRegex.find(value) ?: return null
    val openIndex = value.indexOf('(', nameMatch.range.first)
    if (openIndex < 0) {
        return null
    }
    var depth = 0
    var quote: Char? = null
    var escaped = false
    var closeIndex = -1
    for (i in openIndex until value.length) {
        val ch = value[i]
        if (quote != null) {
            if (escaped) {
                escaped = false
            } else if (ch == '\\') {
                escaped = true
            } else if (ch == quote) {
                quote = null
            }
            continue
        }
        when (ch) {
            '"', '\'' -> quote = ch
            '(' -> depth++
            ')' -> {
                depth--
                if (depth == 0) {
                    closeIndex = i
                    break
                }
            }
        }
    }
    if (closeIndex < 0) {
        return null
    }
    return GradientMatch(
        value = value.substring(openIndex + 1, closeIndex),
        start = nameMatch.range.first,
        end = closeIndex + 1
    )
}

object BackgroundStyles {
/**
 * Accepts a full linear-gradient(...) call or only its argument list, which is what
 * applyBackground passes. The call is unwrapped only when it spans the whole trimmed string.
 * Returns null for non-strings, blank input, fewer than two top-level comma-separated parts, or
 * fewer than two stops that parse.
 */
fun parseLinearGradient(value: Any?): UniNativeLinearGradient? {
    var raw = (value as? String)?.trim().orEmpty()
    if (raw.isEmpty()) return null

    val gradientMatch = findLinearGradient(raw)
    if (gradientMatch != null) {
        if (gradientMatch.start == 0 && gradientMatch.end == raw.length) {
            raw = gradientMatch.value
        }
    }

    val tokens = ArrayList<String>()
    val current = StringBuilder()
    var depth = 0
    var quote: Char? = null
    var escaped = false
    for (ch in raw) {
        if (quote != null) {
            current.append(ch)
            if (escaped) {
                escaped = false
            } else if (ch == '\\') {
                escaped = true
            } else if (ch == quote) {
                quote = null
            }
            continue
        }
        when (ch) {
            '"', '\'' -> {
                quote = ch
                current.append(ch)
            }
            '(' -> {
                depth++
                current.append(ch)
            }
            ')' -> {
                if (depth > 0) depth--
                current.append(ch)
            }
            ',' -> {
                if (depth == 0) {
                    tokens.add(current.toString())
                    current.setLength(0)
                } else {
                    current.append(ch)
                }
            }
            else -> current.append(ch)
        }
    }
    if (current.isNotEmpty()) {
        tokens.add(current.toString())
    }

    val parts = tokens.map { it.trim() }.filter { it.isNotEmpty() }
    if (parts.size < 2) {
        return null
    }

    var index = 0
    val directionToken = parts[0].lowercase()
    // A first part starting with "to " or ending in "deg" is the direction and is not read as a
    // stop. Otherwise direction is 0 and every part is a stop.
    val hasDirection = directionToken.startsWith("to ") || directionToken.endsWith("deg")
    val direction: Int = if (hasDirection) {
        index = 1
        UniNativeLinearGradientDirectionType.from(directionToken)
    } else 0

    val stops = UTSArray<UniNativeLinearGradientColorStop>()
    for (i in index until parts.size) {
        val part = parts[i]
        try {
            val (colorPart, offsetPart) = splitFirstToken(part)
            if (colorPart.isEmpty()) continue
            val color: Int = colorPart.parseColor(-1)
            // Offset stays -1 when no position is given. Only the position's first word is used,
            // with a trailing % dropped, then divided by 100, so "50%" gives 0.5. Something like
            // "10px" makes toFloat throw, and that stop is logged and skipped.
            var offset: Float = -1f
            if (offsetPart.isNotBlank()) {
                val token = offsetPart.takeWhile { !it.isWhitespace() }
                val numeric = token.removeSuffix("%")
                offset = (numeric.toFloat() / 100f)
            }
            stops.add(UniNativeLinearGradientColorStop(color, offset))
        } catch (e: Exception) {
            UniLog.e(TAG, "Failed to parse color stop: $part", e)
        }
    }
    if (stops.size < 2) return null

    return UniNativeLinearGradient(direction, stops)
}

    fun applyBackground(element: UniElement, value: Any?) {
        val nativeView = element.nativeView ?: return
        val backgroundString = value as? String
        // A null, non-string, blank or "none" value clears both the color (to 0) and the image.
        if (backgroundString == null || backgroundString.isBlank() || backgroundString == "none") {
            nativeView.backgroundColor(0)
            nativeView.backgroundImage(null)
            return
        }

        var backgroundImage: Any? = null
        var backgroundColor: Int? = null

        val gradientMatch = findLinearGradient(backgroundString)
        if (gradientMatch != null) {
            // The gradient can be null here if its arguments don't parse. The text before and
            // after it is joined and read as a color; if that fails, the color stays unset.
            backgroundImage = parseLinearGradient(gradientMatch.value)
            val colorPart = (backgroundString.substring(0, gradientMatch.start) + backgroundString.substring(gradientMatch.end)).trim()
            if (colorPart.isNotEmpty()) {
                try {
                    backgroundColor = colorPart.parseColor(-1)
                } catch (e: Exception) {
                    // ignore invalid color
                }
            }
        } else {
            // Splits on whitespace unless a ')' comes before any '(', so spaces inside parentheses
            // stay in one token. "url(a b) #fff" gives "url(a b)" and "#fff". The first url(...)
            // becomes the image string with its quotes trimmed, and the first other token that
            // parses becomes the color.
            val tokens = backgroundString.trim().split(Regex("\\s+(?![^\\(]*\\))"))
            for (token in tokens) {
                if (backgroundImage == null && token.startsWith("url(") && token.endsWith(")")) {
                    backgroundImage = token.substring(4, token.length - 1).trim('"', '\'')
                    continue
                }

                if (backgroundColor == null) {
                    try {
                        backgroundColor = token.parseColor(-1)
                    } catch (e: Exception) {
                        // Not a color
                    }
                }
            }
        }

        nativeView.backgroundColor(backgroundColor ?: 0)
        // A URL string is only logged, so the view keeps its current background image. The color
        // is always written, defaulting to 0.
        if (backgroundImage is UniNativeLinearGradient) {
            nativeView.backgroundImage(backgroundImage)
        } else if (backgroundImage is String) {
            UniLog.w(TAG, "Background image URL is not yet supported: $backgroundImage")
        } else {
            nativeView.backgroundImage(null)
        }
    }
}
