/*
 * Gives each CSS property here, plus the entries Invalid, Variable, All and None, a consecutive
 * integer id from 0 to 114, and converts between those ids and kebab-case names. A name-to-id map
 * is built on first use. The reverse id-to-name map is built from it on its own first use, so the
 * two always agree. fromPropertyName accepts kebab-case, capitalised or camelCase spellings, while
 * toPropertyName returns only the kebab-case form. Neither lookup throws: an unknown name or id
 * yields null.
 */
package io.dcloud.uniappxv.runtime

import java.util.Locale

/**
 * Every constant below must keep a distinct value. createPropertyIdMap inverts the name map, and
 * two names sharing an id would leave only one of them reachable through toPropertyName.
 */
object UniCSSPropertyID {
  /**
   * Invalid is also listed in the name map as "invalid", so fromPropertyName("invalid") returns 0
   * rather than null.
   */
  const val Invalid = 0

  const val Variable = 1

  const val Top = 2

  const val Right = 3

  const val Bottom = 4
  const val Left = 5

  const val Width = 6
  const val Height = 7
  const val MinWidth = 8
  const val MinHeight = 9
  const val MaxWidth = 10
  const val MaxHeight = 11
  const val BoxSizing = 12

  /**
   * A shorthand takes the id just before its longhands. Margin is 13, and MarginTop to MarginLeft
   * follow as 14 to 17 in top, right, bottom, left order. Padding (18 to 22) repeats the pattern.
   */
  const val Margin = 13
  const val MarginTop = 14
  const val MarginRight = 15
  const val MarginBottom = 16
  const val MarginLeft = 17
  const val Padding = 18
  const val PaddingTop = 19

  const val PaddingRight = 20
  const val PaddingBottom = 21
  const val PaddingLeft = 22
  const val Border = 23
  const val BorderWidth = 24
  const val BorderStyle = 25
  const val BorderTop = 26
  const val BorderTopWidth = 27
  const val BorderTopStyle = 28

  const val BorderRight = 29
  const val BorderRightWidth = 30
  const val BorderRightStyle = 31
  const val BorderBottom = 32
  const val BorderBottomWidth = 33
  const val BorderBottomStyle = 34
  const val BorderLeft = 35
  const val BorderLeftWidth = 36
  const val BorderLeftStyle = 37

  const val Flex = 38
  const val FlexDirection = 39
  const val FlexWrap = 40
  const val FlexFlow = 41
  const val FlexGrow = 42
  const val FlexShrink = 43
  const val FlexBasis = 44

  const val JustifyContent = 45
  const val AlignItems = 46
  const val AlignSelf = 47
  const val AlignContent = 48

  const val ZIndex = 49
  const val Display = 50
  const val Position = 51
  const val Visibility = 52
  const val Overflow = 53

  /**
   * Radius and colour ids are not grouped by side. BorderTopColor (56) sits between the bottom
   * radii and BorderRadius, so code must not treat a range of ids as one side or one kind of
   * value.
   */
  const val BorderBottomLeftRadius = 54
  const val BorderBottomRightRadius = 55
  const val BorderTopColor = 56
  const val BorderRadius = 57
  const val BorderColor = 58
  const val BorderTopLeftRadius = 59
  const val BorderTopRightRadius = 60
  const val BorderLeftColor = 61
  const val BorderBottomColor = 62
  const val BorderRightColor = 63

  const val Background = 64
  const val BackgroundColor = 65
  const val BackgroundImage = 66
  const val BackgroundClip = 67
  const val FontFamily = 68
  const val FontSize = 69
  const val FontStyle = 70
  const val FontWeight = 71
  const val LineHeight = 72

  const val LetterSpacing = 73
  const val Lines = 74
  const val Color = 75

  const val TextAlign = 76
  const val TextDecoration = 77
  const val TextDecorationColor = 78
  const val TextDecorationLine = 79
  const val TextDecorationStyle = 80
  const val TextDecorationThickness = 81
  const val TextOverflow = 82
  const val TextShadow = 83
  const val WhiteSpace = 84
  const val Transform = 85
  const val TransformOrigin = 86
  /**
   * The map name "transform-internal" is found directly. A camelCase "transformInternal" reaches
   * the same id through the kebab-case conversion in fromPropertyName.
   */
  const val TransformInternal = 87

  const val Transition = 88
  const val TransitionProperty = 89
  const val TransitionDuration = 90
  const val TransitionDelay = 91
  const val TransitionTimingFunction = 92
  const val Opacity = 93
  const val BoxShadow = 94

  const val PointerEvents = 95
  /**
   * All and None share the id space and name map with the properties, so fromPropertyName("all")
   * returns 96 and toPropertyName(97) returns "none".
   */
  const val All = 96
  const val None = 97
  const val Animation = 98
  const val AnimationComposition = 99
  const val AnimationDelay = 100
  const val AnimationDirection = 101
  const val AnimationDuration = 102
  const val AnimationFillMode = 103
  const val AnimationIterationCount = 104
  const val AnimationName = 105
  const val AnimationPlayState = 106
  const val AnimationRange = 107
  const val AnimationRangeEnd = 108
  const val AnimationRangeStart = 109
  const val AnimationTimeline = 110
  const val AnimationTimingFunction = 111

  const val BackdropFilter = 112

  const val Direction = 113
  /**
   * WordBreak (114) is the highest id. A property added after it also needs an entry in
   * createPropertyNameMap, or neither lookup will know its name.
   */
  const val WordBreak = 114

  /**
   * Kotlin's lazy is synchronized by default, so each map is built once even under concurrent
   * first access. The id map's initialiser reads the name map, so the name map is always built
   * first.
   */
  private val propertyNameMapLazy = lazy { createPropertyNameMap() }
  private val propertyIdMapLazy = lazy { createPropertyIdMap() }

  fun getPropertyNameMap(): Map<String, Int> {
    return propertyNameMapLazy.value
  }

  /**
   * Keys are lowercase kebab-case. fromPropertyName relies on that, because its last attempt
   * lowercases the whole name before the lookup.
   */
  private fun createPropertyNameMap(): Map<String, Int> {
    return mapOf(
      "invalid" to Invalid,
      "variable" to Variable,
      "top" to Top,
      "right" to Right,
      "bottom" to Bottom,
      "left" to Left,
      "width" to Width,
      "height" to Height,
      "min-width" to MinWidth,
      "min-height" to MinHeight,
      "max-width" to MaxWidth,
      "max-height" to MaxHeight,
      "box-sizing" to BoxSizing,
      "margin" to Margin,
      "margin-top" to MarginTop,
      "margin-right" to MarginRight,
      "margin-bottom" to MarginBottom,
      "margin-left" to MarginLeft,
      "padding" to Padding,
      "padding-top" to PaddingTop,
      "padding-right" to PaddingRight,
      "padding-bottom" to PaddingBottom,
      "padding-left" to PaddingLeft,
      "border" to Border,
      "border-width" to BorderWidth,
      "border-style" to BorderStyle,
      "border-top" to BorderTop,
      "border-top-width" to BorderTopWidth,
      "border-top-style" to BorderTopStyle,
      "border-right" to BorderRight,
      "border-right-width" to BorderRightWidth,
      "border-right-style" to BorderRightStyle,
      "border-bottom" to BorderBottom,
      "border-bottom-width" to BorderBottomWidth,
      "border-bottom-style" to BorderBottomStyle,
      "border-left" to BorderLeft,
      "border-left-width" to BorderLeftWidth,
      "border-left-style" to BorderLeftStyle,
      "flex" to Flex,
      "flex-direction" to FlexDirection,
      "flex-wrap" to FlexWrap,
      "flex-flow" to FlexFlow,
      "flex-grow" to FlexGrow,
      "flex-shrink" to FlexShrink,
      "flex-basis" to FlexBasis,
      "justify-content" to JustifyContent,
      "align-items" to AlignItems,
      "align-self" to AlignSelf,
      "align-content" to AlignContent,
      "z-index" to ZIndex,
      "display" to Display,
      "position" to Position,
      "visibility" to Visibility,
      "overflow" to Overflow,
      "border-bottom-left-radius" to BorderBottomLeftRadius,
      "border-bottom-right-radius" to BorderBottomRightRadius,
      "border-top-color" to BorderTopColor,
      "border-radius" to BorderRadius,
      "border-color" to BorderColor,
      "border-top-left-radius" to BorderTopLeftRadius,
      "border-top-right-radius" to BorderTopRightRadius,
      "border-left-color" to BorderLeftColor,
      "border-bottom-color" to BorderBottomColor,
      "border-right-color" to BorderRightColor,
      "background" to Background,
      "background-color" to BackgroundColor,
      "background-image" to BackgroundImage,
      "background-clip" to BackgroundClip,
      "font-family" to FontFamily,
      "font-size" to FontSize,
      "font-style" to FontStyle,
      "font-weight" to FontWeight,
      "line-height" to LineHeight,
      "letter-spacing" to LetterSpacing,
      "lines" to Lines,
      "color" to Color,
      "text-align" to TextAlign,
      "text-decoration" to TextDecoration,
      "text-decoration-color" to TextDecorationColor,
      "text-decoration-line" to TextDecorationLine,
      "text-decoration-style" to TextDecorationStyle,
      "text-decoration-thickness" to TextDecorationThickness,
      "text-overflow" to TextOverflow,
      "text-shadow" to TextShadow,
      "white-space" to WhiteSpace,
      "transform" to Transform,
      "transform-origin" to TransformOrigin,
      "transform-internal" to TransformInternal,
      "transition" to Transition,
      "transition-property" to TransitionProperty,
      "transition-duration" to TransitionDuration,
      "transition-delay" to TransitionDelay,
      "transition-timing-function" to TransitionTimingFunction,
      "opacity" to Opacity,
      "box-shadow" to BoxShadow,
      "pointer-events" to PointerEvents,
      "all" to All,
      "none" to None,
      "animation" to Animation,
      "animation-composition" to AnimationComposition,
      "animation-delay" to AnimationDelay,
      "animation-direction" to AnimationDirection,
      "animation-duration" to AnimationDuration,
      "animation-fill-mode" to AnimationFillMode,
      "animation-iteration-count" to AnimationIterationCount,
      "animation-name" to AnimationName,
      "animation-play-state" to AnimationPlayState,
      "animation-range" to AnimationRange,
      "animation-range-end" to AnimationRangeEnd,
      "animation-range-start" to AnimationRangeStart,
      "animation-timeline" to AnimationTimeline,
      "animation-timing-function" to AnimationTimingFunction,
      "backdrop-filter" to BackdropFilter,
      "direction" to Direction,
      "word-break" to WordBreak
    )
  }

  /**
   * Only toPropertyName reads this reverse map, so it is built on the first id-to-name lookup.
   */
  private fun getPropertyIdMap(): Map<Int, String> {
    return propertyIdMapLazy.value
  }

  fun fromPropertyName(name: String): Int? {
    var name = name

    // Tries the name as given, then with a lowercased first letter, then camelCase turned into kebab-case
    return if (getPropertyNameMap().containsKey(name)) {
      getPropertyNameMap()[name]
    } else {
      // The empty check keeps name[0] from throwing. An empty name fails every attempt and ends as
      // null.
      if (!name.isEmpty()) {
        // Only the first character is lowercased. "Color" becomes "color" (75), but
        // "BackgroundColor" becomes "backgroundColor" and still needs the next step.
        name =
          name[0].toString().lowercase(Locale.ROOT) + name.substring(1)
      }
      if (getPropertyNameMap().containsKey(name)) {
        getPropertyNameMap()[name]
      } else {
        // Each uppercase letter after a lowercase letter or digit gets a hyphen, then everything
        // is lowercased. "zIndex" becomes "z-index" (49). A run of capitals gets a single hyphen,
        // so "MARGIN", already "mARGIN", becomes "m-argin" and yields null.
        name = Regex("(?<=[a-z0-9])[A-Z]").replace(name) { result: MatchResult -> "-${result.value}" }.lowercase(Locale.ROOT)
        getPropertyNameMap()[name]
      }
    }
  }

  /**
   * The ids in the name map are all distinct, so this inversion keeps exactly one name per id.
   */
  private fun createPropertyIdMap(): Map<Int, String> {
    val propertyIdMap = mutableMapOf<Int, String>()
    for ((key, value) in getPropertyNameMap()) {
      propertyIdMap[value] = key
    }
    return propertyIdMap
  }

  /**
   * Returns null for an id with no name, such as a negative number or anything above 114.
   */
  fun toPropertyName(id: Int): String? {
    return getPropertyIdMap()[id]
  }
}
