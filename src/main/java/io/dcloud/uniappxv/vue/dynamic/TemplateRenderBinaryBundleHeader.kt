/*
 * Binary bundle header with magic number, version, and declared program and section counts.
 */
package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderBinaryBundleHeader(
    val magic: Long,
    val version: Int,
    val programCount: Int,
    val sectionCount: Int
)
