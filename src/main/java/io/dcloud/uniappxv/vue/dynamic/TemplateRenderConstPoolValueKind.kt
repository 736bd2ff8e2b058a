/*
 * Tag values for const-pool entries, matched against the byte read by readConstPoolValue. Tag 8
 * and any tag above 11 make decoding throw.
 */
package io.dcloud.uniappxv.vue.dynamic

internal object TemplateRenderConstPoolValueKind {
  const val NULL_VALUE = 0
  const val FALSE_VALUE = 1
  const val TRUE_VALUE = 2
  const val INT32_VALUE = 3
  const val FLOAT64_VALUE = 4
  const val STRING_VALUE = 5
  const val INT32_ARRAY_VALUE = 6
  const val ARRAY_VALUE = 7
  const val RESERVED_OBJECT_VALUE = 8
  const val NAN_VALUE = 9
  const val POSITIVE_INFINITY_VALUE = 10
  const val NEGATIVE_INFINITY_VALUE = 11
}
