package io.dcloud.uniappxv.vue.dynamic

data class TemplateRenderBinaryBundle(
    val header: TemplateRenderBinaryBundleHeader,
    val sections: List<TemplateRenderBinarySection>,
    val programs: List<TemplateRenderBinaryPayloadBlob>
)
