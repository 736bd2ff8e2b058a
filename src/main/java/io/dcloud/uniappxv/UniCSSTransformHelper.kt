/*
 * Converts CSS transform text into transform function objects, then turns those objects into
 * numbers for a view or back into CSS text, and can merge neighbouring functions of the same kind.
 * parseTransformString and parseTransformOrigin split the text into tokens and pass each argument
 * through parseUnitValue, which pairs a number with an integer unit code. unitValueToCss maps
 * those codes back to suffixes. computeTransformValues uses resolveUnitValue to turn parsed values
 * into floats, and uses container sizes only for percentages. appendTransformFunction relies on
 * addUnitValues and multiplyUnitValues, which both delegate to combineUnitValues. The object holds
 * no state, so its methods can be called in any order.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniCSSTransformFunction
import io.dcloud.uniappxv.runtime.UniCSSTransformMatrix
import io.dcloud.uniappxv.runtime.UniCSSTransformMatrix3D
import io.dcloud.uniappxv.runtime.UniCSSTransformOrigin
import io.dcloud.uniappxv.runtime.UniCSSTransformPerspective
import io.dcloud.uniappxv.runtime.UniCSSTransformRotate
import io.dcloud.uniappxv.runtime.UniCSSTransformRotate3D
import io.dcloud.uniappxv.runtime.UniCSSTransformScale
import io.dcloud.uniappxv.runtime.UniCSSTransformSkew
import io.dcloud.uniappxv.runtime.UniCSSTransformTranslate
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.UTSArray
import kotlin.math.abs

object UniCSSTransformHelper {
	/**
	 * Scans the string once with a single index: skip whitespace, read a name up to '(' or
	 * whitespace, then read comma-separated arguments up to ')'. Any character at or below the
	 * space character counts as whitespace. For example, "translate(10px, 20%) rotate(45deg)"
	 * yields a translate with 10 (unit 2) and 20 (unit 4), then a rotate with 45 (unit 7). Names
	 * match case-sensitively. An unknown name or an empty argument list is consumed but adds
	 * nothing. Null or empty input gives an empty array.
	 */
	fun parseTransformString(value: String?): UTSArray<UniCSSTransformFunction> {
		if (value == null || value.isEmpty()) {
			return UTSArray()
		}
		val functions = ArrayList<UniCSSTransformFunction>()
		var index = 0
		val length = value.length

		while (index < length) {
			while (index < length && value[index] <= ' ') {
				index += 1
			}
			if (index >= length) {
				break
			}

			val nameStart = index
			while (index < length && value[index] != '(' && value[index] > ' ') {
				index += 1
			}
			val name = value.substring(nameStart, index)

			while (index < length && value[index] <= ' ') {
				index += 1
			}

			// A name without an argument list ends parsing
			if (index >= length || value[index] != '(') {
				break
			}

			// Steps past '(' so the argument loop starts on the first argument.
			index += 1
			val args = ArrayList<String>()

			// Each pass reads one argument. The loop stops at ')' or at the end of the string, so
			// an unclosed list still keeps the arguments read so far.
			while (index < length && value[index] != ')') {
				while (index < length && value[index] <= ' ') {
					index += 1
				}
				val argStart = index
				while (index < length && value[index] != ',' && value[index] != ')') {
					index += 1
				}
				// Empty pieces, as in "f(a,,b)" or "f( )", are dropped rather than parsed as zero.
				val arg = value.substring(argStart, index).trim()
				if (arg.isNotEmpty()) {
					args.add(arg)
				}
				if (index < length && value[index] == ',') {
					index += 1
					continue
				}
			}

			// ')' is consumed only if present, so a truncated string does not move the index past
			// its end.
			if (index < length && value[index] == ')') {
				index += 1
			}

			var transformFunction: UniCSSTransformFunction? = null
			if (args.isNotEmpty()) {
				when (name) {
					"rotate" -> {
						transformFunction = UniCSSTransformRotate.Rotate(parseUnitValue(args[0]))
					}

					"rotateX" -> {
						transformFunction = UniCSSTransformRotate.Rotatex(parseUnitValue(args[0]))
					}

					"rotateY" -> {
						transformFunction = UniCSSTransformRotate.Rotatey(parseUnitValue(args[0]))
					}

					"rotateZ" -> {
						transformFunction = UniCSSTransformRotate.Rotatez(parseUnitValue(args[0]))
					}

					"scale" -> {
						val x = parseUnitValue(args[0])
						// With one argument, scale uses it for both axes: "scale(2)" gives x = y =
						// 2.
						val y = if (args.size > 1) parseUnitValue(args[1]) else x
						transformFunction = UniCSSTransformScale.Scale(x, y)
					}

					"scaleX" -> {
						transformFunction = UniCSSTransformScale.Scalex(parseUnitValue(args[0]))
					}

					"scaleY" -> {
						transformFunction = UniCSSTransformScale.Scaley(parseUnitValue(args[0]))
					}

					"skew" -> {
						// skew and translate pass only x when a single argument is given. The y
						// value is then whatever the one-argument constructor sets.
						val x = parseUnitValue(args[0])
						transformFunction = if (args.size > 1) {
							UniCSSTransformSkew.Skew(x, parseUnitValue(args[1]))
						} else {
							UniCSSTransformSkew.Skew(x)
						}
					}

					"skewX" -> {
						transformFunction = UniCSSTransformSkew.Skewx(parseUnitValue(args[0]))
					}

					"skewY" -> {
						transformFunction = UniCSSTransformSkew.Skewy(parseUnitValue(args[0]))
					}

					"translate" -> {
						val x = parseUnitValue(args[0])
						transformFunction = if (args.size > 1) {
							UniCSSTransformTranslate.Translate(x, parseUnitValue(args[1]))
						} else {
							UniCSSTransformTranslate.Translate(x)
						}
					}

					"translateX" -> {
						transformFunction = UniCSSTransformTranslate.Translatex(parseUnitValue(args[0]))
					}

					"translateY" -> {
						transformFunction = UniCSSTransformTranslate.Translatey(parseUnitValue(args[0]))
					}

					"translateZ" -> {
						transformFunction = UniCSSTransformTranslate.Translatez(parseUnitValue(args[0]))
					}
				}
			}

			if (transformFunction != null) {
				functions.add(transformFunction)
			}
		}

		return UTSArray.from(functions)
	}

	/**
	 * Maps a suffix to a unit code: "%" to 4, "rpx" to 3, "px" to 2, "deg" to 7, and anything else
	 * to 0, with the whole text read as the number. "rpx" must be tested before "px", because
	 * every "rpx" string also ends with "px". For example, "20rpx" gives 20 with unit 3, and "1.5"
	 * gives 1.5 with unit 0. Suffix matching is case-sensitive. Null or empty text gives 0 with
	 * unit 0.
	 */
	fun parseUnitValue(text: String?): UniCSSUnitValue {
		if (text == null || text.length == 0) {
			return UniCSSUnitValue(0.0.toFloat(), 0)
		}
		if (text.endsWith("%")) {
			val value = ValueHelper.getFloat(text.dropLast(1))
			return UniCSSUnitValue(value, 4)
		}
		if (text.endsWith("rpx")) {
			val value = ValueHelper.getFloat(text.dropLast(3))
			return UniCSSUnitValue(value, 3)
		}
		if (text.endsWith("px")) {
			val value = ValueHelper.getFloat(text.dropLast(2))
			return UniCSSUnitValue(value, 2)
		}
		if (text.endsWith("deg")) {
			val value = ValueHelper.getFloat(text.dropLast(3))
			return UniCSSUnitValue(value, 7)
		}
		return UniCSSUnitValue(ValueHelper.getFloat(text), 0)
	}

	/**
	 * Splits on runs of whitespace and assigns up to three tokens. The keywords left, right, top,
	 * bottom and center become percentages, and a missing x or y defaults to center. "right top"
	 * gives x 100% and y 0%. "top left" gives the same, because top is taken as y before x is
	 * filled. "10px 20px 5px" fills all three. Tokens after the third are ignored. Null or empty
	 * input gives null.
	 */
	fun parseTransformOrigin(value: String?): UniCSSTransformOrigin? {
		if (value == null || value.length == 0) {
			return null
		}
		// Trimming first stops the split from producing empty tokens at the ends. A string of only
		// blanks still yields one empty token, which becomes x = 0 with unit 0.
		val trimmed = value.trim()
		val tokens = Regex("\\s+").split(trimmed)
		if (tokens.isEmpty()) {
			return null
		}

		var xToken: String? = null
		var yToken: String? = null
		var zToken: String? = null

		// Vertical keywords go to y, the first other token to x, then y, then z
		for (token in tokens) {
			val normalized = token.trim()
			if (yToken == null && (normalized.equals("top", ignoreCase = true) || normalized.equals("bottom", ignoreCase = true))) {
				yToken = normalized
				continue
			}
			// The last part of this condition is xToken == null, so the first token that is not
			// top or bottom becomes x whatever it is, not only left or right.
			if (xToken == null && (normalized.equals("left", ignoreCase = true) || normalized.equals("right", ignoreCase = true) || xToken == null)) {
				xToken = normalized
				continue
			}
			if (yToken == null) {
				yToken = normalized
				continue
			}
			if (zToken == null) {
				zToken = normalized
			}
		}

		// Defaults are filled before normalization, so "center" reaches 50% through the same
		// keyword path.
		if (xToken == null) {
			xToken = "center"
		}
		if (yToken == null) {
			yToken = "center"
		}

		val x = parseUnitValue(normalizeOriginKeyword(xToken))
		val y = parseUnitValue(normalizeOriginKeyword(yToken))
		// z skips keyword mapping and defaults to 0 with unit 0, which formatTransformOrigin later
		// leaves out.
		val z = if (zToken != null) {
			parseUnitValue(zToken)
		} else {
			UniCSSUnitValue(0.0.toFloat(), 0)
		}

		return UniCSSTransformOrigin(x, y, z)
	}

	/**
	 * Returns the percentage a keyword stands for, ignoring case, or returns the input unchanged,
	 * so a length such as "10px" passes through to parseUnitValue.
	 */
	fun normalizeOriginKeyword(keyword: String): String {
		if (keyword.equals("left", ignoreCase = true) || keyword.equals("top", ignoreCase = true)) {
			return "0%"
		}
		if (keyword.equals("right", ignoreCase = true) || keyword.equals("bottom", ignoreCase = true)) {
			return "100%"
		}
		if (keyword.equals("center", ignoreCase = true)) {
			return "50%"
		}
		return keyword
	}

	/**
	 * Folds the list into one UniTransformSpec. Each function overwrites its fields rather than
	 * composing with earlier ones, so "translateX(10px) translateX(5px)" ends with the 5px value,
	 * not 15. Type codes not handled here, such as matrix, perspective and the Z or 3D forms of
	 * scale and translate, are skipped. containerWidth feeds only horizontal translation
	 * percentages, and containerHeight only vertical ones.
	 */
	fun computeTransformValues(
		functions: UTSArray<UniCSSTransformFunction>,
		containerWidth: Int,
		containerHeight: Int
	): UniTransformSpec {
		val spec = UniTransformSpec()
		for (item in functions) {
			val function = item as UniCSSTransformFunction
			when (function.type) {
				// rotate and rotateZ both set the plain and the z rotation
				3, 6 -> {
					// Angles pass through resolveUnitValue with size 0, so a deg value returns its
					// stored number and a percentage resolves to 0.
					val angle = resolveUnitValue((function as UniCSSTransformRotate).a, 0, 0.0.toFloat())
					spec.rotation = angle
					spec.rotationZ = angle
				}

				4 -> {
					spec.rotationX = resolveUnitValue((function as UniCSSTransformRotate).a, 0, 0.0.toFloat())
				}

				5 -> {
					spec.rotationY = resolveUnitValue((function as UniCSSTransformRotate).a, 0, 0.0.toFloat())
				}

				8 -> {
					val unitValue = function as UniCSSTransformScale
					var x = resolveUnitValue(unitValue.x, 0, 1.0.toFloat())
					// A value within 0.001 of zero snaps to exactly 0: scale(0.0005) gives scaleX
					// 0.
					if (abs(x) <= 0.001f) {
						x = 0.0.toFloat()
					}
					spec.scaleX = x
					// A missing y falls back to 1, the identity scale.
					var y = resolveUnitValue(unitValue.y, 0, 1.0.toFloat())
					if (abs(y) <= 0.001f) {
						y = 0.0.toFloat()
					}
					spec.scaleY = y
				}

				9 -> {
					var x = resolveUnitValue((function as UniCSSTransformScale).x, 0, 1.0.toFloat())
					if (abs(x) <= 0.001f) {
						x = 0.0.toFloat()
					}
					spec.scaleX = x
				}

				10 -> {
					var y = resolveUnitValue((function as UniCSSTransformScale).y, 0, 1.0.toFloat())
					if (abs(y) <= 0.001f) {
						y = 0.0.toFloat()
					}
					spec.scaleY = y
				}

				13 -> {
					val unitValue = function as UniCSSTransformSkew
					spec.skewX = resolveUnitValue(unitValue.x, 0, 0.0.toFloat())
					spec.skewY = resolveUnitValue(unitValue.y, 0, 0.0.toFloat())
				}

				14 -> {
					spec.skewX = resolveUnitValue((function as UniCSSTransformSkew).x, 0, 0.0.toFloat())
				}

				15 -> {
					spec.skewY = resolveUnitValue((function as UniCSSTransformSkew).y, 0, 0.0.toFloat())
				}

				// Percentages resolve against the container: translate(50%, 10px) with width 200
				// gives translateX 100.
				16 -> {
					val unitValue = function as UniCSSTransformTranslate
					spec.translateX = resolveUnitValue(unitValue.x, containerWidth, 0.0.toFloat())
					spec.translateY = resolveUnitValue(unitValue.y, containerHeight, 0.0.toFloat())
				}

				17 -> {
					spec.translateX = resolveUnitValue((function as UniCSSTransformTranslate).x, containerWidth, 0.0.toFloat())
				}

				18 -> {
					spec.translateY = resolveUnitValue((function as UniCSSTransformTranslate).y, containerHeight, 0.0.toFloat())
				}
			}
		}

		return spec
	}

	/**
	 * Turns a parsed value into a float. px and rpx go through ValueHelper.value2px, a percentage
	 * is scaled by containerSize, and every other unit, deg included, returns its stored number
	 * unchanged. Null returns fallback, which callers set to 1 for scale and 0 elsewhere.
	 */
	fun resolveUnitValue(unitValue: UniCSSUnitValue?, containerSize: Int, fallback: Float): Float {
		if (unitValue == null) {
			return fallback
		}
		if (unitValue.unit == 2) {
			return ValueHelper.value2px(unitValue.value)
		}
		if (unitValue.unit == 3) {
			// The rpx value is rebuilt as text such as "20.0rpx", so value2px applies its own rpx
			// conversion.
			return ValueHelper.value2px(unitValue.value.toString() + "rpx")
		}
		// Percentages are relative to the given container size
		if (unitValue.unit == 4) {
			// For example, 25% with containerSize 400 gives 100.
			return unitValue.value / 100.0f * containerSize
		}
		return unitValue.value
	}

	/**
	 * Accepts any Iterable. It returns null if the value is not one, or if any element is not a
	 * transform function, so a partly valid list yields nothing. An empty list gives "none".
	 * Otherwise each function's text is joined by single spaces.
	 */
	fun formatTransformList(value: Any?): String? {
		val functions = value as? Iterable<*> ?: return null
		val chars = ArrayList<UniCSSTransformFunction>()
		for (function in functions) {
			val transformFunction = function as? UniCSSTransformFunction ?: return null
			chars.add(transformFunction)
		}
		if (chars.isEmpty()) {
			return "none"
		}
		return buildString {
			chars.forEachIndexed { index, function ->
				if (index > 0) {
					append(" ")
				}
				append(functionToChars(function))
			}
		}
	}

	/**
	 * Writes x, y and z as CSS values separated by spaces and skips null parts. An origin of 50%,
	 * 0% and a unitless zero z gives "50% 0%". Null comes back only for a null origin.
	 */
	fun formatTransformOrigin(origin: UniCSSTransformOrigin?): String? {
		if (origin == null) {
			return null
		}
		val values = ArrayList<UniCSSUnitValue>()
		val x = origin.x
		if (x != null) {
			values.add(x)
		}
		val y = origin.y
		if (y != null) {
			values.add(y)
		}
		// A zero z offset without unit is left out
		val z = origin.z
		if (z != null && (z.value != 0.0f || z.unit != 0)) {
			values.add(z)
		}
		return values.joinToString(" ") { value -> unitValueToChars(value) }
	}

	/**
	 * Turns one function back into CSS text by its type code. It covers more types than
	 * parseTransformString reads, including matrix, perspective, rotate3d and the 3D scale and
	 * translate forms. Plain numbers go through ValueHelper.formatCssNumber with 6, the same call
	 * unitValueToCss makes. An unknown type code gives an empty string.
	 */
	fun functionToChars(function: UniCSSTransformFunction): CharSequence {
		return when (function.type) {
			0 -> {
				val matrix = function as UniCSSTransformMatrix
				"matrix(" + ValueHelper.formatCssNumber(matrix.a, 6) + ", " + ValueHelper.formatCssNumber(matrix.b, 6) + ", " + ValueHelper.formatCssNumber(matrix.c, 6) + ", " + ValueHelper.formatCssNumber(
					matrix.d,
					6
				) + ", " + ValueHelper.formatCssNumber(matrix.tx, 6) + ", " + ValueHelper.formatCssNumber(matrix.ty, 6) + ")"
			}

			1 -> {
				val matrix3d = function as UniCSSTransformMatrix3D
				// matrix3d rows are flattened in row order into one comma-separated list.
				val parts = ArrayList<Double>()
				for (row in matrix3d.matrix) {
					parts.addAll(row.asIterable())
				}
				"matrix3d(" + parts.joinToString(", ") { value -> ValueHelper.formatCssNumber(value, 6) } + ")"
			}

			2 -> "perspective(" + unitValueToCss((function as UniCSSTransformPerspective).distance) + ")"

			3 -> "rotate(" + unitValueToCss((function as UniCSSTransformRotate).a) + ")"

			4 -> "rotateX(" + unitValueToCss((function as UniCSSTransformRotate).a) + ")"

			5 -> "rotateY(" + unitValueToCss((function as UniCSSTransformRotate).a) + ")"

			6 -> "rotateZ(" + unitValueToCss((function as UniCSSTransformRotate).a) + ")"

			7 -> {
				val rotate3d = function as UniCSSTransformRotate3D
				// A missing axis component prints as 0.
				val x = ValueHelper.formatCssNumber(rotate3d.x ?: 0, 6)
				val y = ValueHelper.formatCssNumber(rotate3d.y ?: 0, 6)
				val z = ValueHelper.formatCssNumber(rotate3d.z ?: 0, 6)
				"rotate3d(" + x + ", " + y + ", " + z + ", " + unitValueToCss(rotate3d.a) + ")"
			}

			// scale always prints both axes, so a null y shows as "0".
			8 -> {
				val scale = function as UniCSSTransformScale
				"scale(" + unitValueToCss(scale.x) + ", " + unitValueToCss(scale.y) + ")"
			}

			9 -> "scaleX(" + unitValueToCss((function as UniCSSTransformScale).x) + ")"

			10 -> "scaleY(" + unitValueToCss((function as UniCSSTransformScale).y) + ")"

			11 -> "scaleZ(" + unitValueToCss((function as UniCSSTransformScale).z) + ")"

			12 -> {
				val scale = function as UniCSSTransformScale
				"scale3d(" + unitValueToCss(scale.x) + ", " + unitValueToCss(scale.y) + ", " + unitValueToCss(
					scale.z
				) + ")"
			}

			13 -> {
				val skew = function as UniCSSTransformSkew
				"skew(" + unitValueToCss(skew.x) + ", " + unitValueToCss(skew.y) + ")"
			}

			14 -> "skewX(" + unitValueToCss((function as UniCSSTransformSkew).x) + ")"

			15 -> "skewY(" + unitValueToCss((function as UniCSSTransformSkew).y) + ")"

			16 -> {
				val translate = function as UniCSSTransformTranslate
				"translate(" + unitValueToCss(translate.x) + ", " + unitValueToCss(translate.y) + ")"
			}

			17 -> "translateX(" + unitValueToCss((function as UniCSSTransformTranslate).x) + ")"

			18 -> "translateY(" + unitValueToCss((function as UniCSSTransformTranslate).y) + ")"

			19 -> "translateZ(" + unitValueToCss((function as UniCSSTransformTranslate).z) + ")"

			20 -> {
				val translate = function as UniCSSTransformTranslate
				"translate3d(" + unitValueToCss(translate.x) + ", " + unitValueToCss(translate.y) + ", " + unitValueToCss(
					translate.z
				) + ")"
			}

			else -> ""
		}
	}

	fun unitValueToChars(value: UniCSSUnitValue): CharSequence {
		return unitValueToCss(value)
	}

	/**
	 * Null prints "0". Unit 1 prints "auto" with no number. Unit 0 and unknown codes print the
	 * bare number. For example, 45 with unit 7 prints the formatted 45 followed by "deg".
	 */
	fun unitValueToCss(value: UniCSSUnitValue?): String {
		if (value == null) {
			return "0"
		}
		val suffix: String = when (value.unit) {
			1 -> return "auto"
			2 -> "px"
			3 -> "rpx"
			4 -> "%"
			5 -> "em"
			6 -> "rem"
			7 -> "deg"
			8 -> "rad"
			9 -> "s"
			10 -> "ms"
			else -> ""
		}
		return ValueHelper.formatCssNumber(value.value, 6) + suffix
	}

	/**
	 * Appends next, or replaces the last element with a combined one when both share a type code
	 * and units match. Rotations and translations add, and scales multiply. translateX(10px) then
	 * translateX(5px) becomes translateX(15px), and scale(2, 2) then scale(0.5, 3) becomes
	 * scale(1, 6). Skew and 3D types are never merged. A unit mismatch, such as 10px then 5%,
	 * appends instead. Only the last element is examined, so repeats that are not adjacent stay
	 * separate.
	 */
	fun appendTransformFunction(functions: ArrayList<UniCSSTransformFunction>, next: UniCSSTransformFunction) {
		val previous = functions.lastOrNull()
		var merged: UniCSSTransformFunction? = null
		// Only a function of the same type as the last one is merged into it
		if (previous != null && previous.type == next.type) {
			when (next.type) {
				3, 6 -> {
					val previousRotate = previous as? UniCSSTransformRotate
					val nextRotate = next as? UniCSSTransformRotate
					if (previousRotate != null && nextRotate != null) {
						val angle = addUnitValues(previousRotate.a, nextRotate.a)
						if (angle != null) {
							// Both types share this branch, but the equal-type check means 3
							// merges only with 3 and 6 only with 6, so this keeps that type.
							merged = if (nextRotate.type == 6) {
								UniCSSTransformRotate.Rotatez(angle)
							} else {
								UniCSSTransformRotate.Rotate(angle)
							}
						}
					}
				}

				4 -> {
					val previousRotate = previous as? UniCSSTransformRotate
					val nextRotate = next as? UniCSSTransformRotate
					if (previousRotate != null && nextRotate != null) {
						val angle = addUnitValues(previousRotate.a, nextRotate.a)
						if (angle != null) {
							merged = UniCSSTransformRotate.Rotatex(angle)
						}
					}
				}

				5 -> {
					val previousRotate = previous as? UniCSSTransformRotate
					val nextRotate = next as? UniCSSTransformRotate
					if (previousRotate != null && nextRotate != null) {
						val angle = addUnitValues(previousRotate.a, nextRotate.a)
						if (angle != null) {
							merged = UniCSSTransformRotate.Rotatey(angle)
						}
					}
				}

				8 -> {
					val previousScale = previous as? UniCSSTransformScale
					val nextScale = next as? UniCSSTransformScale
					if (previousScale != null && nextScale != null) {
						val x = multiplyUnitValues(previousScale.x, nextScale.x)
						if (x != null) {
							// y is combined only after x succeeds, so a unit mismatch on either
							// axis cancels the merge.
							val y = multiplyUnitValues(previousScale.y, nextScale.y)
							if (y != null) {
								merged = UniCSSTransformScale.Scale(x, y)
							}
						}
					}
				}

				9 -> {
					val previousScale = previous as? UniCSSTransformScale
					val nextScale = next as? UniCSSTransformScale
					if (previousScale != null && nextScale != null) {
						val x = multiplyUnitValues(previousScale.x, nextScale.x)
						if (x != null) {
							merged = UniCSSTransformScale.Scalex(x)
						}
					}
				}

				10 -> {
					val previousScale = previous as? UniCSSTransformScale
					val nextScale = next as? UniCSSTransformScale
					if (previousScale != null && nextScale != null) {
						val y = multiplyUnitValues(previousScale.y, nextScale.y)
						if (y != null) {
							merged = UniCSSTransformScale.Scaley(y)
						}
					}
				}

				16 -> {
					val previousTranslate = previous as? UniCSSTransformTranslate
					val nextTranslate = next as? UniCSSTransformTranslate
					if (previousTranslate != null && nextTranslate != null) {
						val x = addUnitValues(previousTranslate.x, nextTranslate.x)
						if (x != null) {
							val y = addUnitValues(previousTranslate.y, nextTranslate.y)
							if (y != null) {
								merged = UniCSSTransformTranslate.Translate(x, y)
							}
						}
					}
				}

				17 -> {
					val previousTranslate = previous as? UniCSSTransformTranslate
					val nextTranslate = next as? UniCSSTransformTranslate
					if (previousTranslate != null && nextTranslate != null) {
						val x = addUnitValues(previousTranslate.x, nextTranslate.x)
						if (x != null) {
							merged = UniCSSTransformTranslate.Translatex(x)
						}
					}
				}

				18 -> {
					val previousTranslate = previous as? UniCSSTransformTranslate
					val nextTranslate = next as? UniCSSTransformTranslate
					if (previousTranslate != null && nextTranslate != null) {
						val y = addUnitValues(previousTranslate.y, nextTranslate.y)
						if (y != null) {
							merged = UniCSSTransformTranslate.Translatey(y)
						}
					}
				}
			}
		}

		if (merged == null) {
			functions.add(next)
		} else {
			// Replacing in place keeps the list length the same, which is how repeated appends
			// collapse a run into one function.
			functions[functions.lastIndex] = merged
		}
	}

	/**
	 * A missing side counts as 0: adding null to 5px gives 5px.
	 */
	fun addUnitValues(first: UniCSSUnitValue?, second: UniCSSUnitValue?): UniCSSUnitValue? {
		return combineUnitValues(first, second, 0.0f) { current, value -> current + value }
	}

	/**
	 * A missing side counts as 1: null times a scale of 2 gives 2.
	 */
	fun multiplyUnitValues(first: UniCSSUnitValue?, second: UniCSSUnitValue?): UniCSSUnitValue? {
		return combineUnitValues(first, second, 1.0f) { current, value -> current * value }
	}

	// Values of different units cannot be combined and give null
	fun combineUnitValues(
		first: UniCSSUnitValue?,
		second: UniCSSUnitValue?,
		fallback: Float,
		operation: (Float, Float) -> Float
	): UniCSSUnitValue? {
		// The result takes first's unit, else second's, else 0. Two nulls give fallback combined
		// with itself: 0 for add and 1 for multiply, both unitless.
		val unit = first?.unit ?: second?.unit ?: 0
		// A null second takes first's unit, so only two non-null values with different units fail:
		// 10px (unit 2) with 5% (unit 4) gives null.
		if (unit != (second?.unit ?: unit)) {
			return null
		}
		val firstValue = first?.value ?: fallback
		val secondValue = second?.value ?: fallback
		return UniCSSUnitValue(operation(firstValue, secondValue), unit)
	}
}
