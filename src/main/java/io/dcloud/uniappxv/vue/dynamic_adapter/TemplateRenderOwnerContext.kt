package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent

/** The page, instance id and shared-data component that host adapters create nodes for. */
class TemplateRenderOwnerContext(
    val page: UniPage,
    val rawInstanceId: Int,
    val component: UniSharedDataComponent?
)
