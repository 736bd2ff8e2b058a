/*
 * Groups a bundle header with its section list and its program payload blobs.
 */
package io.dcloud.uniappxv.vue.dynamic

internal data class TemplateRenderBinaryBundle(
    val header: TemplateRenderBinaryBundleHeader,
    val sections: List<TemplateRenderBinarySection>,
    val programs: List<TemplateRenderBinaryPayloadBlob>
)
