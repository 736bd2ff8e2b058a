package io.dcloud.uniappxv

/**
 * 在样式文本中找到的 linear-gradient(...)：value 为括号内的参数，[start, end) 为整段在原文中的位置
 */
data class GradientMatch(
    val value: String,
    val start: Int,
    val end: Int
)
