/*
 * Three selection menu modes: SYSTEM, UTS and NONE.
 */
package io.dcloud.uniapp.richtext

enum class RichTextSelectionMenuMode {
  SYSTEM,
  UTS,
  NONE,
}
