package io.dcloud.uniappxv.vue.dynamic

/** Callback kinds in the order of their ids in the payload section. */
enum class TemplateRenderCallbackKind {
    RENDER_EFFECT,
    IF,
    FOR,
    RECYCLE_FOR,
    SLOT,
    DYNAMIC_SLOT,
    FOR_SLOTS,
    KEYED_FRAGMENT
}
