package io.dcloud.uniapp.richtext

/** Viewport rectangle given by its position and size. */
public data class RichTextViewportRect(
  public val x: Float,
  public val y: Float,
  public val width: Float,
  public val height: Float,
)
