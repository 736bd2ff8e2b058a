/*
 * Holds a fixed table that maps setter ids 0 through 30 to the kind of value each setter takes.
 */
package io.dcloud.uniappxv.vue.dynamic

internal object TemplateRenderKotlinElementPropertySetterValueKindIds {
    /** Value kind ([TemplateRenderFactoryPropertySetterValueKind]) by setter id, for the setters the element adapter applies. */
    val IDS: IntArray = IntArray(31).also {
        // Ids not set here keep the IntArray default of 0, and an id above 30 throws.
        it[6] = TemplateRenderFactoryPropertySetterValueKind.NUMBER
        it[7] = TemplateRenderFactoryPropertySetterValueKind.NUMBER
        it[8] = TemplateRenderFactoryPropertySetterValueKind.BOOLEAN
        it[23] = TemplateRenderFactoryPropertySetterValueKind.STRING
        it[24] = TemplateRenderFactoryPropertySetterValueKind.STRING
        it[25] = TemplateRenderFactoryPropertySetterValueKind.NUMBER
        it[30] = TemplateRenderFactoryPropertySetterValueKind.STRING
    }
}
