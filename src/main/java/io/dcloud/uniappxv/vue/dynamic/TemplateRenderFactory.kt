package io.dcloud.uniappxv.vue.dynamic

internal data class TemplateRenderFactory(
  @Suppress("MemberVisibilityCanBePrivate")
  val templateId: Int,
  @Suppress("MemberVisibilityCanBePrivate")
  val renderer: Int,
  @Suppress("MemberVisibilityCanBePrivate")
  val rootNodeIds: List<Int>,
  val ops: List<TemplateRenderFactoryOp>,
  @Suppress("MemberVisibilityCanBePrivate")
  val nodeSlotCount: Int,
) {
  @Volatile
  private var executorField: TemplateRenderFactoryExecutor? = null

  internal fun getExecutor(): TemplateRenderFactoryExecutor = executorField ?: synchronized(this) {
    executorField ?: createTemplateRenderFactoryExecutor(this).also {
      executorField = it
    }
  }
}
