package io.dcloud.uniappxv.vue.dynamic

/**
 * A compiled template block the host calls back into: with positional arguments, optionally against another
 * shared-data instance (`thisValue`). The fixed-arity forms default to the list forms.
 */
interface TemplateRenderBlockHandle {
    /** Index of the positional argument that carries a scoped shared-data instance, if the block takes one. */
    val sharedDataParamIndex: Int?
        get() = null

    fun invoke(positionalArgs: List<Any?>): Any?

    fun invoke(positionalArgs: List<Any?>, thisValue: IUniDynamicSharedData): Any?

    fun invoke(positionalArgs: List<Any?>, thisValue: IUniDynamicSharedData, effectFirst: Boolean): Any? =
        invoke(positionalArgs, thisValue)

    fun invoke0(): Any? = invoke(emptyList())

    fun invoke1(arg0: Any?): Any? = invoke(listOf(arg0))

    fun invoke2(arg0: Any?, arg1: Any?): Any? = invoke(listOf(arg0, arg1))

    fun invoke3(item: Any?, key: Any?, index: Any?): Any? = invoke(listOf(item, key, index))

    fun invoke1(arg0: Any?, thisValue: IUniDynamicSharedData): Any? = invoke(listOf(arg0), thisValue)

    fun invoke2(arg0: Any?, arg1: Any?, thisValue: IUniDynamicSharedData): Any? = invoke(listOf(arg0, arg1), thisValue)

    fun invoke3(item: Any?, key: Any?, index: Any?, thisValue: IUniDynamicSharedData): Any? =
        invoke(listOf(item, key, index), thisValue)
}

/** Whether the block renders against a scoped shared-data instance handed in as an argument. */
internal fun TemplateRenderBlockHandle.usesScopedSharedData(): Boolean = sharedDataParamIndex != null
