/*
 * Wraps a compiled template callback as a block handle that can be called many times. Each invoke
 * overload is routed to one of three TemplateRender entry points: invokeCachedBlock3 for three
 * fixed arguments, invokeCachedBlockFixed for zero to two, and invokeCallbackBody for an argument
 * list. The closure captures the parent registers, the extra registers with their indexes, the
 * instructions and the effects once, and passes them on every call. When cloneOnReentry is set, an
 * inFlight flag detects a call made while an earlier call on the same closure is still running.
 * That nested call runs on a cloned register array with no extra registers. inFlight is a plain
 * field, so this detection assumes all calls come from one thread.
 */
package io.dcloud.uniappxv.vue.dynamic

/**
 * Shared zero-length arrays passed as the extra registers and their indexes on nested calls, so no
 * new empty arrays are allocated each time.
 */
private val EMPTY_REGISTERS = arrayOfNulls<Any>(0)
private val EMPTY_INT_ARRAY = IntArray(0)

internal class TemplateRenderCreateBlockHandleClosure(
    private val callback: TemplateRenderCallback,
    private val cloneOnReentry: Boolean,
    private val render: TemplateRender,
    private val registers: Array<Any?>,
    private val options: TemplateRenderOptions,
    private val sharedData: IUniDynamicSharedData,
    private val context: TemplateRenderExecutionContext,
    private val extraRegisters: Array<Any?>,
    private val registerIndexes: IntArray,
    private val instructions: Array<TemplateRenderInstruction>,
    private val effects: List<Any>
) : TemplateRenderBlockHandle {
    // True only while an outermost run with cloneOnReentry is on the stack. The finally blocks
    // reset it, so an exception does not leave it stuck at true.
    private var inFlight = false
    // Read from the callback once at construction; a null value is passed through unchanged.
    override val sharedDataParamIndex: Int? = callback.sharedDataParamIndex

    // The plain list form passes no shared data override and isRoot = false, so stopAtBreakMarker
    // is false.
    override fun invoke(args: List<Any?>): Any? =
        runWithArgs(args = args, overrideSharedDataInstance = null, isRoot = false)

    // Fixed-arity forms pass argc with the arguments and fill unused slots with null. For example,
    // invoke1(x) becomes runCachedFixed(1, x, null, null).
    override fun invoke0(): Any? = runCachedFixed(0, null, null, null)

    override fun invoke1(arg0: Any?): Any? = runCachedFixed(1, arg0, null, null)

    override fun invoke2(arg0: Any?, arg1: Any?): Any? = runCachedFixed(2, arg0, arg1, null)

    // Three arguments take their own path through runCached3, because runCachedFixed always passes
    // a2 = null to invokeCachedBlockFixed.
    override fun invoke3(arg0: Any?, arg1: Any?, arg2: Any?): Any? = runCached3(arg0, arg1, arg2, null)

    // Override forms forward the given instance as the override; the captured sharedData is still
    // passed alongside it.
    override fun invoke(args: List<Any?>, overrideSharedDataInstance: IUniDynamicSharedData): Any? =
        runWithArgs(args = args, overrideSharedDataInstance = overrideSharedDataInstance, isRoot = false)

    override fun invoke1(arg0: Any?, sharedDataInstance: IUniDynamicSharedData): Any? =
        runCachedFixed(1, arg0, null, sharedDataInstance)

    override fun invoke2(arg0: Any?, arg1: Any?, sharedDataInstance: IUniDynamicSharedData): Any? =
        runCachedFixed(2, arg0, arg1, sharedDataInstance)

    override fun invoke3(arg0: Any?, arg1: Any?, arg2: Any?, sharedDataInstance: IUniDynamicSharedData): Any? =
        runCached3(arg0, arg1, arg2, sharedDataInstance)

    // This is the only overload that can make isRoot true. effectFirst is passed as isRoot, which
    // runWithArgs forwards as stopAtBreakMarker; every other overload passes false.
    override fun invoke(
        args: List<Any?>,
        overrideSharedDataInstance: IUniDynamicSharedData,
        effectFirst: Boolean
    ): Any? =
        runWithArgs(args = args, overrideSharedDataInstance = overrideSharedDataInstance, isRoot = effectFirst)

    // Picks one of three ways to run. Without cloneOnReentry, it always uses the captured
    // registers and extra registers with reuseRegisters = false, even for nested calls. With
    // cloneOnReentry, a call made while inFlight is true gets a cloned register array, empty extra
    // registers and reuseRegisters = false. The outermost call uses the captured registers with
    // reuseRegisters = true and marks itself in flight until it returns or throws.
    private fun runCached3(
        arg0: Any?,
        arg1: Any?,
        arg2: Any?,
        sharedDataOverride: IUniDynamicSharedData?
    ): Any? =
        if (!cloneOnReentry) {
            // There is no reentry guard on this path, so nested calls share the captured register
            // array directly.
            render.invokeCachedBlock3(
                callback = callback,
                parentRegisters = registers,
                options = options,
                sharedData = sharedData,
                context = context,
                a0 = arg0,
                a1 = arg1,
                a2 = arg2,
                sharedDataOverride = sharedDataOverride,
                extraRegisters = extraRegisters,
                extraRegisterIndexes = registerIndexes,
                reuseRegisters = false,
                isRoot = false,
                instructions = instructions,
                effects = effects
            )
        } else {
            // A call made from inside an outer run of this same closure.
            if (inFlight) {
                // The clone gives this nested run its own copy instead of the array the outer run
                // is still using.
                val clonedRegisters = render.cloneRegisters(registers)
                render.invokeCachedBlock3(
                    callback = callback,
                    parentRegisters = clonedRegisters,
                    options = options,
                    sharedData = sharedData,
                    context = context,
                    a0 = arg0,
                    a1 = arg1,
                    a2 = arg2,
                    sharedDataOverride = sharedDataOverride,
                    extraRegisters = EMPTY_REGISTERS,
                    extraRegisterIndexes = EMPTY_INT_ARRAY,
                    reuseRegisters = false,
                    isRoot = false,
                    instructions = instructions,
                    effects = effects
                )
            } else {
                // Set before the call so that any invoke made from inside the block sees it and
                // takes the cloning branch.
                inFlight = true
                try {
                    // reuseRegisters receives cloneOnReentry, which is always true in this branch.
                    render.invokeCachedBlock3(
                        callback = callback,
                        parentRegisters = registers,
                        options = options,
                        sharedData = sharedData,
                        context = context,
                        a0 = arg0,
                        a1 = arg1,
                        a2 = arg2,
                        sharedDataOverride = sharedDataOverride,
                        extraRegisters = extraRegisters,
                        extraRegisterIndexes = registerIndexes,
                        reuseRegisters = cloneOnReentry,
                        isRoot = false,
                        instructions = instructions,
                        effects = effects
                    )
                } finally {
                    // Cleared in finally so that, even after an exception, the next top-level call
                    // runs on the captured registers again.
                    inFlight = false
                }
            }
        }

    // Same three-way branching as runCached3 for zero to two arguments. a2 is always null here,
    // and argc tells the callee how many of a0 and a1 were supplied.
    private fun runCachedFixed(
        argc: Int,
        arg0: Any?,
        arg1: Any?,
        sharedDataOverride: IUniDynamicSharedData?
    ): Any? =
        if (!cloneOnReentry) {
            render.invokeCachedBlockFixed(
                callback = callback,
                parentRegisters = registers,
                options = options,
                sharedData = sharedData,
                context = context,
                argc = argc,
                a0 = arg0,
                a1 = arg1,
                a2 = null,
                sharedDataOverride = sharedDataOverride,
                extraRegisters = extraRegisters,
                extraRegisterIndexes = registerIndexes,
                reuseRegisters = false,
                isRoot = false,
                instructions = instructions,
                effects = effects
            )
        } else {
            // Nested call: clone the registers and drop the extra registers, as in runCached3.
            if (inFlight) {
                val clonedRegisters = render.cloneRegisters(registers)
                render.invokeCachedBlockFixed(
                    callback = callback,
                    parentRegisters = clonedRegisters,
                    options = options,
                    sharedData = sharedData,
                    context = context,
                    argc = argc,
                    a0 = arg0,
                    a1 = arg1,
                    a2 = null,
                    sharedDataOverride = sharedDataOverride,
                    extraRegisters = EMPTY_REGISTERS,
                    extraRegisterIndexes = EMPTY_INT_ARRAY,
                    reuseRegisters = false,
                    isRoot = false,
                    instructions = instructions,
                    effects = effects
                )
            } else {
                // Mark the run before starting it; the finally below clears the mark.
                inFlight = true
                try {
                    render.invokeCachedBlockFixed(
                        callback = callback,
                        parentRegisters = registers,
                        options = options,
                        sharedData = sharedData,
                        context = context,
                        argc = argc,
                        a0 = arg0,
                        a1 = arg1,
                        a2 = null,
                        sharedDataOverride = sharedDataOverride,
                        extraRegisters = extraRegisters,
                        extraRegisterIndexes = registerIndexes,
                        reuseRegisters = cloneOnReentry,
                        isRoot = false,
                        instructions = instructions,
                        effects = effects
                    )
                } finally {
                    inFlight = false
                }
            }
        }

    // List-argument path with the same branching as runCached3. isRoot becomes stopAtBreakMarker
    // on every branch, and the override instance is null for the plain invoke(args) form.
    private fun runWithArgs(
        args: List<Any?>,
        overrideSharedDataInstance: IUniDynamicSharedData?,
        isRoot: Boolean
    ): Any? =
        if (!cloneOnReentry) {
            render.invokeCallbackBody(
                callback = callback,
                parentRegisters = registers,
                options = options,
                sharedData = sharedData,
                context = context,
                callbackArgs = args,
                overrideSharedDataInstance = overrideSharedDataInstance,
                extraRegisters = extraRegisters,
                extraRegisterIndexes = registerIndexes,
                reuseRegisters = false,
                stopAtBreakMarker = isRoot,
                instructions = instructions,
                effects = effects
            )
        } else {
            // Nested call: clone the registers and drop the extra registers, as in the
            // fixed-argument paths.
            if (inFlight) {
                val clonedRegisters = render.cloneRegisters(registers)
                render.invokeCallbackBody(
                    callback = callback,
                    parentRegisters = clonedRegisters,
                    options = options,
                    sharedData = sharedData,
                    context = context,
                    callbackArgs = args,
                    overrideSharedDataInstance = overrideSharedDataInstance,
                    extraRegisters = EMPTY_REGISTERS,
                    extraRegisterIndexes = EMPTY_INT_ARRAY,
                    reuseRegisters = false,
                    stopAtBreakMarker = isRoot,
                    instructions = instructions,
                    effects = effects
                )
            } else {
                // The outermost run marks itself in flight; the mark is cleared in finally.
                inFlight = true
                try {
                    render.invokeCallbackBody(
                        callback = callback,
                        parentRegisters = registers,
                        options = options,
                        sharedData = sharedData,
                        context = context,
                        callbackArgs = args,
                        overrideSharedDataInstance = overrideSharedDataInstance,
                        extraRegisters = extraRegisters,
                        extraRegisterIndexes = registerIndexes,
                        reuseRegisters = cloneOnReentry,
                        stopAtBreakMarker = isRoot,
                        instructions = instructions,
                        effects = effects
                    )
                } finally {
                    inFlight = false
                }
            }
        }
}
