/*
 * Finds the bound style payload for a template id and an operation index in nested lists. It
 * returns null when either index is negative or past the end, or when the slot itself is null, so
 * callers cannot tell these cases apart.
 */
package io.dcloud.uniappxv.vue.dynamic

internal class TemplateRenderRuntimeBoundTemplateStylePayloadLookup(
    private val payloadsByTemplateId: List<List<TemplateRenderRuntimeBoundTemplateStylePayload?>>,
) {
    internal fun find(templateId: Int, opIndex: Int): TemplateRenderRuntimeBoundTemplateStylePayload? {
        if (templateId < 0 || templateId >= payloadsByTemplateId.size) {
            return null
        }
        val template = payloadsByTemplateId[templateId]
        return if (opIndex < 0 || opIndex >= template.size) {
            null
        } else {
            template[opIndex]
        }
    }
}
