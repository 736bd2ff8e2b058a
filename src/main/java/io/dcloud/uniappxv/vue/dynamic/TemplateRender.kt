/*
 * Interprets template render payloads as register-machine bytecode for two renderers, one building
 * Kotlin elements and one building native views. A payload is prepared once and cached by
 * identity: its instructions and callbacks are validated, effect-guard bit operands become masks,
 * and for each callback the registers it or any callback it calls may write are computed.
 * Rendering builds a renderer-specific execution context, seeds a register array from the options
 * and runs the top-level instructions. Structural opcodes there consume the CALL_BLOCK
 * instructions that follow them and wrap those callbacks as block handles for the host adapters.
 * Block handles later call back through the internal invoke entry points, which bind arguments to
 * parameter registers, run the callback body and restore the registers it touched, while
 * effect-guard opcodes skip instruction ranges based on shared-data flags read at most once per
 * group in each pass.
 */
package io.dcloud.uniappxv.vue.dynamic

import java.util.IdentityHashMap

/**
 * Holds no state besides the prepared-payload cache, so one instance can render the same payload
 * repeatedly and reuse its preparation; all execution state lives in the per-render contexts and
 * register arrays.
 */
class TemplateRender {
    /**
     * Keyed by reference identity rather than equals, so two equal but distinct payload objects
     * are each prepared separately; entries are added by prepareExecutionData and never removed
     * here.
     */
    private val executionDataCache = IdentityHashMap<RendererPayload, RendererPayloadExecutionData>()

    /**
     * Warms the cache by running the same validation and preparation a first render would and
     * discarding the result, so preparation errors surface here rather than in the middle of a
     * render.
     */
    internal fun preparePayload(payload: RendererPayload) {
        prepareExecutionData(payload)
    }

    /**
     * Builds the per-payload execution data once and returns the cached instance afterwards. Steps
     * in order: validate EFFECT_GUARD_BIT operands, place callbacks by id, rewrite bit indexes to
     * masks, then compute the per-callback reset register sets. Any error thrown leaves nothing
     * cached, so a failing payload is validated again and fails again on each call.
     */
    private fun prepareExecutionData(payload: RendererPayload): RendererPayloadExecutionData {
        executionDataCache[payload]?.let {
            return it
        }
        // Top-level render instructions are checked before callbacks; a bad operand here aborts
        // before any callback is examined.
        validateEffectGuardOperands(payload.render)
        // Fails on an id outside 0 until size or on a repeated id, so from here on callbacks[id]
        // is the callback with that id.
        val callbacks = toCallbackArray(payload.callbacks)
        for (callback in callbacks) {
            // Each callback's instructions get the same EFFECT_GUARD_BIT check as the render list,
            // with the callback id and instruction position in the error message.
            val safeCallback = callback ?: error("Template render runtime callback ids must be continuous.")
            safeCallback.instructions.forEachIndexed { index, instruction ->
                validateCallbackInstruction(instruction, safeCallback.id, index)
            }
        }
        // EFFECT_GUARD_BIT stores the bit index; the executed form stores the bit mask.
        val renderInstructions = Array(payload.render.size) { index ->
            val instruction = payload.render[index]
            // Worked example: EFFECT_GUARD_BIT with b = 3 becomes b = 8, the mask 0b1000; b = 31
            // gives 1 shl 31, the sign bit, which still tests a single flag bit. The range check
            // above keeps the shift inside 0..31. The copy leaves payload.render unchanged, so
            // preparing the same list again still sees the bit index.
            if (instruction.op == 32) {
                instruction.copy(b = 1 shl instruction.b)
            } else {
                instruction
            }
        }
        // Indexed by callback id like callbacks. The same bit-to-mask rewrite is applied so
        // callback bodies and the render list present op 32 in the same form at run time.
        val callbackInstructionsById = Array<Array<TemplateRenderInstruction>?>(callbacks.size) { index ->
            callbacks[index]?.let { callback ->
                Array(callback.instructions.size) { instructionIndex ->
                    val instruction = callback.instructions[instructionIndex]
                    if (instruction.op == 32) {
                        instruction.copy(b = 1 shl instruction.b)
                    } else {
                        instruction
                    }
                }
            }
        }
        // For each callback id, the registers that must be put back after a non-shared invocation;
        // createBlockHandle and createCallbackFunction read it as their reset indexes.
        val callbackResetRegisterIndexesById: Array<IntArray?>
        if (callbacks.isEmpty()) {
            callbackResetRegisterIndexesById = emptyArray()
        } else {
            // Callback ids referenced by CALL_BLOCK instructions inside each callback.
            val directRegisters = Array<IntArray?>(callbacks.size) { index ->
                callbacks[index]?.let { callback ->
                    callback.instructions.mapIndexedNotNull { instructionIndex, instruction ->
                        validateCallbackInstruction(instruction, callback.id, instructionIndex)
                        // A negative a on a CALL_BLOCK is not treated as a callee.
                        if (instruction.op == 26 && instruction.a >= 0) {
                            instruction.a
                        } else {
                            null
                        }
                    }.toIntArray()
                }
            }
            // visiting marks callbacks whose collection has started, including finished ones, so
            // each callback is collected at most once; resolved holds the finished result per id.
            val visiting = BooleanArray(callbacks.size)
            val resolved = arrayOfNulls<IntArray>(callbacks.size)
            // registerOwners stamps each register with the token of the visit that last claimed
            // it, so nothing needs clearing between visits: a register belongs to the current
            // visit exactly when its stamp equals that visit's token.
            val registerOwners = IntArray(payload.regCount)
            var visitToken = 0

            // Collects every register a callback (and the callbacks it calls) may write to.
            fun collect(callbackId: Int): IntArray {
                // CALL_BLOCK ids outside the callback table contribute no registers.
                if (callbackId !in callbacks.indices) {
                    return emptyIntArray
                }
                // Finished callbacks return their result; a callback still on the recursion stack,
                // reached through a call cycle, returns its still-null resolved slot, i.e.
                // nothing. Example: if 0 calls 1 and 1 calls 0, collect(0) visits 1, whose inner
                // collect(0) yields empty, so callback 1's set omits callback 0's registers while
                // callback 0's set includes callback 1's.
                if (visiting[callbackId]) {
                    return resolved[callbackId] ?: emptyIntArray
                }
                visiting[callbackId] = true
                val callback = callbacks[callbackId] ?: return emptyIntArray
                // Fresh token per callback; a nested collect takes a higher token and may
                // overwrite stamps, which is why child results are stamped again below.
                val token = ++visitToken
                // Parameter registers are always included when in range, so invocations that write
                // arguments into them can restore the previous values.
                for (paramIndex in 0 until callback.paramCount) {
                    val reg = callback.paramStartReg + paramIndex
                    if (reg in 0 until payload.regCount) {
                        registerOwners[reg] = token
                    }
                }
                // Every instruction's a operand inside 0 until regCount is counted as a written
                // register whatever the opcode, so the set errs toward including registers that
                // are only read or operands that are not registers at all.
                callback.instructions.forEach { instruction ->
                    val outputReg = instruction.a
                    if (outputReg in 0 until payload.regCount) {
                        registerOwners[outputReg] = token
                    }
                }
                // A child's collect stamps registers with its own token; writing the child's
                // result back under this token restores ownership of shared registers. Worked
                // example: callback 0 with params at registers 4 and 5 writes 6 and calls callback
                // 1, which writes 7; resolved[1] is [7] and resolved[0] becomes [1, 4, 5, 6, 7],
                // register 1 coming from the CALL_BLOCK's own a operand.
                directRegisters[callbackId]?.forEach { childCallbackId ->
                    collect(childCallbackId).forEach { reg ->
                        registerOwners[reg] = token
                    }
                }
                // Scans all registers, so each visit costs time proportional to regCount; the
                // result comes out in ascending order.
                val values = registerOwners.indices.filter { index -> registerOwners[index] == token }.toIntArray()
                resolved[callbackId] = values
                return values
            }

            // Collects every present callback, including those no other callback calls; ids
            // already visited through recursion return immediately.
            for (callback in callbacks) {
                if (callback != null) {
                    collect(callback.id)
                }
            }
            // Slots for absent callbacks stay null; readers fall back to an empty array.
            callbackResetRegisterIndexesById = resolved
        }
        // The last argument is a new empty HashMap for each prepared payload.
        val executionData =
            RendererPayloadExecutionData(
                payload,
                renderInstructions,
                callbackInstructionsById,
                callbacks,
                callbackResetRegisterIndexesById,
                HashMap(),
            )
        // Stored only after every step above has succeeded.
        executionDataCache[payload] = executionData
        return executionData
    }

    /**
     * Places each callback at the slot named by its id. With n callbacks every id must lie in 0
     * until n and be distinct: ids [1, 0] reorder into [0, 1], while [0, 2] fails as out of range
     * and [0, 0] as duplicated.
     */
    private fun toCallbackArray(callbacks: List<TemplateRenderCallback>): Array<TemplateRenderCallback?> {
        if (callbacks.isEmpty()) {
            return emptyArray()
        }
        val result = arrayOfNulls<TemplateRenderCallback>(callbacks.size)
        callbacks.forEach { callback ->
            if (callback.id !in callbacks.indices) {
                error("Template render runtime callback ${callback.id} is out of range.")
            }
            if (result[callback.id] != null) {
                error("Template render runtime callback ${callback.id} is duplicated.")
            }
            result[callback.id] = callback
        }
        return result
    }

    /**
     * Renders a payload with the element renderer, whose template factories are looked up with
     * renderer id 1. The execution context wraps the cached execution data, the host adapters and
     * the field tracker; the top-level pass receives no effect guards and does not skip guard
     * opcodes.
     */
    internal fun renderKotlinElementPayload(
        payload: RendererPayload,
        sharedDataInstance: IUniDynamicSharedData,
        options: TemplateRenderOptions,
        hostBindings: ITemplateRenderKotlinElementHostBindings,
    ): TemplateRenderResult {
        val executionData = prepareExecutionData(payload)
        // Render context combining the host adapters, style support from the options and the
        // shared data's flattened form, handed on to the execution context.
        val renderContext =
            TemplateRenderKotlinElementTemplateRenderContext(
                hostBindings.helperAdapter,
                hostBindings.factoryAdapter,
                hostBindings.propertyAdapter,
                hostBindings.styleAdapter,
                sharedDataInstance,
                options.styleHostFactory,
                options.runtimeBoundTemplateStylePayloadLookup,
                sharedDataInstance.getFlatten(),
            )
        val executionContext: TemplateRenderExecutionContext =
            TemplateRenderKotlinElementExecutionContext(
                executionData,
                hostBindings.helperAdapter,
                hostBindings.propertyAdapter,
                hostBindings.sharedDataFieldTracker,
                renderContext,
                createTemplateFactoryLookup(options.templateFactoryLookup, 1),
            )
        val contextExecutionData = executionContext.executionData
        val regCount = contextExecutionData.payload.regCount
        val initialRegisters = options.initialRegisters
        // Registers start null and initial values fill the prefix that fits. Example: regCount 4
        // with 6 initial values copies the first 4 and drops the rest; with 2 initial values
        // registers 2 and 3 stay null.
        val finalRegisters = arrayOfNulls<Any>(regCount)
        for (index in 0 until minOf(regCount, initialRegisters.size)) {
            finalRegisters[index] = initialRegisters[index]
        }
        val renderInstructions = contextExecutionData.renderInstructions
        // The result wraps whatever executeInstructions returns: the register named by opcode 27,
        // or null for opcode 28 or when the pass runs off the end.
        return TemplateRenderResult(
            executeInstructions(
                instructions = renderInstructions,
                count = renderInstructions.size,
                registers = finalRegisters,
                options = options,
                sharedDataInstance = executionContext.sharedDataInstance,
                context = executionContext,
                effectGuards = emptyList(),
                skipEffectGuards = false,
            ),
        )
    }

    /**
     * Asks the shared data to accept the renderer first, then dispatches on it: 1 selects the
     * element path, 2 the native-view path, and any other value fails. Each path resolves its host
     * bindings from the shared data instance.
     */
    internal fun renderPayload(payload: RendererPayload, sharedDataInstance: IUniDynamicSharedData, options: TemplateRenderOptions): TemplateRenderResult {
        sharedDataInstance.requireSupportedRenderer(payload.renderer)
        return when (payload.renderer) {
            1 -> renderKotlinElementPayload(payload, sharedDataInstance = sharedDataInstance, options = options, hostBindings = sharedDataInstance.resolveKotlinElementHostBindings())
            2 -> renderNativeViewPayload(payload, sharedDataInstance = sharedDataInstance, options = options, hostBindings = sharedDataInstance.resolveNativeViewHostBindings())
            else -> error("Template render runtime does not support renderer ${payload.renderer}.")
        }
    }

    /**
     * Native-view twin of renderKotlinElementPayload, differing in the context classes and in
     * renderer id 2 for factory lookups; register seeding and result wrapping are the same.
     */
    internal fun renderNativeViewPayload(
        payload: RendererPayload,
        sharedDataInstance: IUniDynamicSharedData,
        options: TemplateRenderOptions,
        hostBindings: ITemplateRenderNativeViewHostBindings,
    ): TemplateRenderResult {
        val executionData = prepareExecutionData(payload)
        val renderContext =
            TemplateRenderNativeViewTemplateRenderContext(
                hostBindings.helperAdapter,
                hostBindings.factoryAdapter,
                hostBindings.propertyAdapter,
                hostBindings.styleAdapter,
                sharedDataInstance,
                options.styleHostFactory,
                options.runtimeBoundTemplateStylePayloadLookup,
                sharedDataInstance.getFlatten(),
            )
        val executionContext: TemplateRenderExecutionContext =
            TemplateRenderNativeViewExecutionContext(
                executionData,
                hostBindings.helperAdapter,
                hostBindings.propertyAdapter,
                hostBindings.sharedDataFieldTracker,
                renderContext,
                createTemplateFactoryLookup(options.templateFactoryLookup, 2),
            )
        val contextExecutionData = executionContext.executionData
        val regCount = contextExecutionData.payload.regCount
        val initialRegisters = options.initialRegisters
        val finalRegisters = arrayOfNulls<Any>(regCount)
        for (index in 0 until minOf(regCount, initialRegisters.size)) {
            finalRegisters[index] = initialRegisters[index]
        }
        val renderInstructions = contextExecutionData.renderInstructions
        return TemplateRenderResult(
            executeInstructions(
                instructions = renderInstructions,
                count = renderInstructions.size,
                registers = finalRegisters,
                options = options,
                sharedDataInstance = executionContext.sharedDataInstance,
                context = executionContext,
                effectGuards = emptyList(),
                skipEffectGuards = false,
            ),
        )
    }

    /**
     * Runs instructions 0 until count over the given register array, mutating it in place, and
     * returns at the first opcode 27 or 28, or null on falling off the end. The same loop serves
     * the top-level render and every callback body; callers pass the callback's effect guards and
     * whether guard opcodes are ignored.
     */
    private fun executeInstructions(
        instructions: Array<TemplateRenderInstruction>,
        count: Int,
        registers: Array<Any?>,
        options: TemplateRenderOptions,
        sharedDataInstance: IUniDynamicSharedData,
        context: TemplateRenderExecutionContext,
        effectGuards: List<TemplateRenderEffectGuard>,
        skipEffectGuards: Boolean,
    ): Any? {
        val executionData = context.executionData
        val constPool = executionData.payload.constPool
        // Callbacks indexed by id, used to resolve CALL_BLOCK operands.
        val callbacks = context.callbacks
        val sharedDataFieldTracker = context.sharedDataFieldTracker
        // At most one of these two adapters is assigned, chosen by the context's class; an opcode
        // of the other renderer reads an unassigned lateinit and throws
        // UninitializedPropertyAccessException, as does any adapter opcode when the context is
        // neither class.
        lateinit var elementHelperHostAdapter: TemplateRenderKotlinElementPayloadHelperHostAdapter
        lateinit var nativeViewHelperHostAdapter: ITemplateRenderNativeViewHelperHostAdapter
        when (context) {
            is TemplateRenderKotlinElementExecutionContext -> elementHelperHostAdapter = context as TemplateRenderKotlinElementPayloadHelperHostAdapter
            is TemplateRenderNativeViewExecutionContext -> nativeViewHelperHostAdapter = context.helperAdapter
        }
        // Zero means no epoch taken yet in this pass; the first guard opcode draws one and all
        // later guards in the same pass share it, so each flag group is read from shared data at
        // most once per pass.
        var effectGuardEpoch = 0
        var pc = 0
        // Every case ends by falling through to the pc += 1 at the bottom, except returns and the
        // jump opcodes, which continue at the computed pc. Opcodes that own trailing CALL_BLOCK or
        // WITH_*_VAPOR_CTX instructions advance pc past them inside their case, so the loop never
        // executes those as standalone instructions.
        templateRenderInstructionLoop@ while (pc < count) {
            val instr = instructions[pc]
            when (instr.op) {
                // Element template factory.
                1 -> {
                    // b is the template id, and the lookup fails for unknown ids. Bit 0 of c is
                    // the factory flag forwarded to the adapter.
                    val executor = context.requireTemplateFactoryExecutor(instr.b)
                    val factoryFlag = (instr.c and 1) != 0
                    registers[instr.a] =
                        if (elementHelperHostAdapter.supportsElementFactoryResultFinalize()) {
                            elementHelperHostAdapter.finalizeElementFactoryResult(context.renderTemplateFactory(executor, sharedDataInstance), factoryFlag)
                        } else {
                            elementHelperHostAdapter.elementFactory(TemplateRenderCreateTemplateFactoryBlockHandleClosure(context, executor, sharedDataInstance), factoryFlag)
                        }
                }
                // Native view template factory.
                2 -> {
                    val executor = context.requireTemplateFactoryExecutor(instr.b)
                    val factoryFlag = (instr.c and 1) != 0
                    // Optional capability: a native-view helper adapter that also implements the
                    // factory-result interface renders eagerly, others receive a closure.
                    val factoryResultAdapter = nativeViewHelperHostAdapter as? ITemplateRenderNativeViewFactoryResultHostAdapter
                    registers[instr.a] =
                        if (factoryResultAdapter != null) {
                            factoryResultAdapter.finalizeNativeViewFactoryResult(context.renderTemplateFactory(executor, sharedDataInstance), factoryFlag)
                        } else {
                            nativeViewHelperHostAdapter.nativeViewFactory(TemplateRenderCreateTemplateFactoryBlockHandleClosure(context, executor, sharedDataInstance), factoryFlag)
                        }
                }
                // Reads element c of the list or array in register b; any other value fails, and
                // an index past the end yields null.
                3 -> registers[instr.a] = readTemplateRenderIndexedValue(registers[instr.b], instr.c)
                // CHILD_ELEMENT
                4 -> registers[instr.a] = elementHelperHostAdapter.childElement(registers[instr.b])
                // The native-view navigation and insertion opcodes 5, 7, 9 and 11 are rejected
                // unconditionally.
                5 -> error("Template render runtime Android renderNativeView does not support CHILD_NATIVE_VIEW.")
                // NEXT_ELEMENT
                6 -> registers[instr.a] = elementHelperHostAdapter.nextElement(registers[instr.b])
                7 -> error("Template render runtime Android renderNativeView does not support NEXT_NATIVE_VIEW.")
                // NTH_CHILD_ELEMENT
                8 -> registers[instr.a] = elementHelperHostAdapter.nthChildElement(registers[instr.b], instr.c)
                9 -> error("Template render runtime Android renderNativeView does not support NTH_CHILD_NATIVE_VIEW.")
                // SET_ELEMENT_INSERTION_STATE
                10 -> elementHelperHostAdapter.setElementInsertionState(registers[instr.a], resolveInsertionAnchorValue(registers, instr.b))
                11 -> error("Template render runtime Android renderNativeView does not support SET_NATIVE_VIEW_INSERTION_STATE.")
                // CREATE_ELEMENT_IF
                20 -> {
                    // Layout: condition CALL_BLOCK at pc+1, positive at pc+2, negative at pc+3
                    // only when bit 2 of c is set. The blocks become handles sharing this register
                    // array (last argument true); none is invoked here.
                    val condition = createBlockHandle(resolveCallbackOperand(instructions, count, pc + 1, callbacks, "Template render runtime expected condition CALL_BLOCK immediately after CREATE_ELEMENT_IF."), registers, options, sharedDataInstance, context, true)
                    val positiveCallback = createBlockHandle(resolveCallbackOperand(instructions, count, pc + 2, callbacks, "Template render runtime expected positive CALL_BLOCK immediately after CREATE_ELEMENT_IF condition block."), registers, options, sharedDataInstance, context, true)
                    val negativeCallback =
                        if ((instr.c and 2) != 0) {
                            createBlockHandle(resolveCallbackOperand(instructions, count, pc + 3, callbacks, "Template render runtime expected negative CALL_BLOCK immediately after CREATE_ELEMENT_IF positive block."), registers, options, sharedDataInstance, context, true)
                        } else {
                            null
                        }
                    registers[instr.a] =
                        elementHelperHostAdapter.createElementIf(
                            condition,
                            positiveCallback,
                            negativeCallback,
                        )
                    // Skips the consumed blocks; with the loop's own +1, pc 5 with c = 2 resumes
                    // at 9 after blocks at 6, 7 and 8, and with c = 0 resumes at 8.
                    pc += 2 + if ((instr.c and 2) != 0) 1 else 0
                }
                // CREATE_NATIVE_VIEW_IF
                21 -> {
                    // Same block layout and pc arithmetic as CREATE_ELEMENT_IF.
                    val condition = createBlockHandle(resolveCallbackOperand(instructions, count, pc + 1, callbacks, "Template render runtime expected condition CALL_BLOCK immediately after CREATE_NATIVE_VIEW_IF."), registers, options, sharedDataInstance, context, true)
                    val positiveCallback = createBlockHandle(resolveCallbackOperand(instructions, count, pc + 2, callbacks, "Template render runtime expected positive CALL_BLOCK immediately after CREATE_NATIVE_VIEW_IF condition block."), registers, options, sharedDataInstance, context, true)
                    val negativeCallback =
                        if ((instr.c and 2) != 0) {
                            createBlockHandle(resolveCallbackOperand(instructions, count, pc + 3, callbacks, "Template render runtime expected negative CALL_BLOCK immediately after CREATE_NATIVE_VIEW_IF positive block."), registers, options, sharedDataInstance, context, true)
                        } else {
                            null
                        }
                    registers[instr.a] =
                        nativeViewHelperHostAdapter.createNativeViewIf(
                            condition,
                            positiveCallback,
                            negativeCallback,
                        )
                    pc += 2 + if ((instr.c and 2) != 0) 1 else 0
                }
                // CREATE_ELEMENT_FOR
                22 -> {
                    // Register b holds the source being iterated; the render block is at pc+1 and,
                    // when bit 1 of c is set, the key block at pc+2.
                    val children = createBlockHandle(resolveCallbackOperand(instructions, count, pc + 1, callbacks, "Template render runtime expected render CALL_BLOCK immediately after CREATE_ELEMENT_FOR."), registers, options, sharedDataInstance, context, true)
                    val renderKeyCallback =
                        if ((instr.c and 1) != 0) {
                            createBlockHandle(resolveCallbackOperand(instructions, count, pc + 2, callbacks, "Template render runtime expected key CALL_BLOCK after CREATE_ELEMENT_FOR render block."), registers, options, sharedDataInstance, context, true)
                        } else {
                            null
                        }
                    registers[instr.a] =
                        elementHelperHostAdapter.createElementFor(
                            registers[instr.b],
                            children,
                            renderKeyCallback,
                        )
                    // Example: c = 1 at pc 10 consumes instructions 11 and 12 and the loop resumes
                    // at 13.
                    pc += 1 + if ((instr.c and 1) != 0) 1 else 0
                }
                // CREATE_NATIVE_VIEW_FOR
                23 -> {
                    val children = createBlockHandle(resolveCallbackOperand(instructions, count, pc + 1, callbacks, "Template render runtime expected render CALL_BLOCK immediately after CREATE_NATIVE_VIEW_FOR."), registers, options, sharedDataInstance, context, true)
                    val renderKeyCallback =
                        if ((instr.c and 1) != 0) {
                            createBlockHandle(resolveCallbackOperand(instructions, count, pc + 2, callbacks, "Template render runtime expected key CALL_BLOCK after CREATE_NATIVE_VIEW_FOR render block."), registers, options, sharedDataInstance, context, true)
                        } else {
                            null
                        }
                    registers[instr.a] =
                        nativeViewHelperHostAdapter.createNativeViewFor(
                            registers[instr.b],
                            children,
                            renderKeyCallback,
                        )
                    pc += 1 + if ((instr.c and 1) != 0) 1 else 0
                }
                // CREATE_ELEMENT_RECYCLE_FOR
                24 -> {
                    // Worked decode: c = 229 is 7 shl 5 plus 1 shl 2 plus 1, giving callback flags
                    // 1 (key block present, no type block), v-for flags 1 and recycle context
                    // register 7.
                    val recycleFlags = decodeRecycleForCallbackFlags(instr.c)
                    val children = createBlockHandle(resolveCallbackOperand(instructions, count, pc + 1, callbacks, "Template render runtime expected render CALL_BLOCK immediately after CREATE_ELEMENT_RECYCLE_FOR."), registers, options, sharedDataInstance, context, true)
                    // callbackPc is where the type block would sit: pc+2 without a key, pc+3 after
                    // a key block. consumedBlocks starts at 2 assuming a key and drops to 1
                    // without one; a type block adds 1. With both blocks present pc+1 through pc+3
                    // are consumed and the loop resumes at pc+4.
                    var callbackPc = pc + 2
                    var consumedBlocks = 2
                    val key =
                        if ((recycleFlags and 1) != 0) {
                            createBlockHandle(resolveCallbackOperand(instructions, count, callbackPc, callbacks, "Template render runtime expected key CALL_BLOCK after CREATE_ELEMENT_RECYCLE_FOR render block."), registers, options, sharedDataInstance, context, true).also { callbackPc = pc + 3 }
                        } else {
                            consumedBlocks = 1
                            null
                        }
                    val type =
                        if ((recycleFlags and 2) != 0) {
                            val typeCallback = resolveCallbackOperand(instructions, count, callbackPc, callbacks, "Template render runtime expected type CALL_BLOCK after CREATE_ELEMENT_RECYCLE_FOR callbacks.")
                            consumedBlocks += 1
                            createBlockHandle(typeCallback, registers, options, sharedDataInstance, context, true)
                        } else {
                            null
                        }
                    // The recycle context comes from the register packed into bits 5-14 of c,
                    // range-checked against the register array size, and the list source from
                    // register b.
                    registers[instr.a] =
                        elementHelperHostAdapter.createElementRecycleFor(
                            registers[resolveRecycleForIndex(instr.c, registers.size, "CREATE_ELEMENT_RECYCLE_FOR")],
                            registers[instr.b],
                            children,
                            key,
                            type,
                            decodeRecycleForVForFlags(instr.c),
                        )
                    pc += consumedBlocks
                }
                // CREATE_NATIVE_VIEW_RECYCLE_FOR
                25 -> {
                    // Same decoding, block layout and pc arithmetic as CREATE_ELEMENT_RECYCLE_FOR.
                    val recycleFlags = decodeRecycleForCallbackFlags(instr.c)
                    val children = createBlockHandle(resolveCallbackOperand(instructions, count, pc + 1, callbacks, "Template render runtime expected render CALL_BLOCK immediately after CREATE_NATIVE_VIEW_RECYCLE_FOR."), registers, options, sharedDataInstance, context, true)
                    var callbackPc = pc + 2
                    var consumedBlocks = 2
                    val key =
                        if ((recycleFlags and 1) != 0) {
                            createBlockHandle(resolveCallbackOperand(instructions, count, callbackPc, callbacks, "Template render runtime expected key CALL_BLOCK after CREATE_NATIVE_VIEW_RECYCLE_FOR render block."), registers, options, sharedDataInstance, context, true).also { callbackPc = pc + 3 }
                        } else {
                            consumedBlocks = 1
                            null
                        }
                    val type =
                        if ((recycleFlags and 2) != 0) {
                            val typeCallback = resolveCallbackOperand(instructions, count, callbackPc, callbacks, "Template render runtime expected type CALL_BLOCK after CREATE_NATIVE_VIEW_RECYCLE_FOR callbacks.")
                            consumedBlocks += 1
                            createBlockHandle(typeCallback, registers, options, sharedDataInstance, context, true)
                        } else {
                            null
                        }
                    registers[instr.a] =
                        nativeViewHelperHostAdapter.createNativeViewRecycleFor(
                            registers[resolveRecycleForIndex(instr.c, registers.size, "CREATE_NATIVE_VIEW_RECYCLE_FOR")],
                            registers[instr.b],
                            children,
                            key,
                            type,
                            decodeRecycleForVForFlags(instr.c),
                        )
                    pc += consumedBlocks
                }
                // CALL_BLOCK: render effects are registered, other callbacks run inline.
                26 -> {
                    // Reached only for CALL_BLOCKs that no preceding opcode consumed; a is the
                    // callback id, and !! fails on an id with no callback.
                    val callback = callbacks[instr.a]!!
                    if (callback.kind == TemplateRenderCallbackKind.RENDER_EFFECT) {
                        // A render effect gets its own register copy taken now; the context
                        // decides when to run it and supplies the skipEffectGuards flag to the
                        // returned function. The second argument here is false.
                        context.renderEffect(
                            createCallbackFunction(callback, registers, options, sharedDataInstance, context),
                            false,
                        )
                    } else {
                        // Other callbacks run at once on this same register array, so their writes
                        // are visible to the following instructions; the return value is
                        // discarded.
                        invokeCallbackInline(callback, registers, options, sharedDataInstance, context)
                    }
                }
                // 27 returns register a and 28 returns null; both end the current pass at once,
                // which inside a callback ends only that callback's body.
                27 -> return registers[instr.a]
                28 -> return null
                // Skips c instructions when none of the guarded flag bits are set.
                29 -> {
                    // With skipEffectGuards set the guard is ignored and execution falls through
                    // into the guarded range.
                    if (!skipEffectGuards) {
                        if (effectGuardEpoch == 0) {
                            effectGuardEpoch = nextEffectGuardEpoch(context)
                        }
                        // b is used as a mask unchanged. Example: flag group a holds 0b0101 and b
                        // = 0b0010, so the AND is 0 and pc 20 with c = 4 resumes at 24; with b =
                        // 0b0100 execution continues at 21.
                        if ((readEffectGuardFlag(sharedDataInstance, context, instr.a, effectGuardEpoch) and instr.b) == 0) {
                            pc += instr.c
                            continue@templateRenderInstructionLoop
                        }
                    }
                }
                // Relative jump.
                30 -> {
                    // The offset a is relative to this instruction: pc 10 with a = 3 continues at
                    // 13, with a = -4 at 6, and a = 0 runs this instruction again.
                    pc += instr.a
                    continue@templateRenderInstructionLoop
                }
                // Skips b instructions when the effect guard does not match.
                31 -> {
                    if (!skipEffectGuards) {
                        if (effectGuardEpoch == 0) {
                            effectGuardEpoch = nextEffectGuardEpoch(context)
                        }
                        // a indexes the effect guard list passed to this pass. The top-level
                        // render passes an empty list with guards enabled, so there this opcode
                        // fails with guard not found; inside callbacks the list is the callback's
                        // own guards.
                        if (!evaluateEffectGuard(sharedDataInstance, context, effectGuardEpoch, effectGuards, instr.a)) {
                            pc += instr.b
                            continue@templateRenderInstructionLoop
                        }
                    }
                }
                // EFFECT_GUARD_BIT
                32 -> {
                    // Operands were validated and b turned from a bit index into a mask during
                    // preparation, so this branch runs exactly like opcode 29: b = 3 in the
                    // payload arrives here as mask 8.
                    if (!skipEffectGuards) {
                        if (effectGuardEpoch == 0) {
                            effectGuardEpoch = nextEffectGuardEpoch(context)
                        }
                        if ((readEffectGuardFlag(sharedDataInstance, context, instr.a, effectGuardEpoch) and instr.b) == 0) {
                            pc += instr.c
                            continue@templateRenderInstructionLoop
                        }
                    }
                }
                // CREATE_ELEMENT_COMPONENT
                40 -> {
                    // Register b must hold a component source from opcode 101 or 102, with any
                    // slots appended since; anything else fails with the opcode name.
                    val source = requireComponentSource(registers[instr.b], "CREATE_ELEMENT_COMPONENT")
                    registers[instr.a] = elementHelperHostAdapter.createElementComponent(source)
                }
                // CREATE_NATIVE_VIEW_COMPONENT
                41 -> {
                    val source = requireComponentSource(registers[instr.b], "CREATE_NATIVE_VIEW_COMPONENT")
                    registers[instr.a] = nativeViewHelperHostAdapter.createNativeViewComponent(source)
                }
                // CREATE_ELEMENT_COMPONENT_WITH_FALLBACK
                42 -> {
                    val source = requireComponentSource(registers[instr.b], "CREATE_ELEMENT_COMPONENT_WITH_FALLBACK")
                    registers[instr.a] = elementHelperHostAdapter.createElementComponentWithFallback(source)
                }
                // CREATE_NATIVE_VIEW_COMPONENT_WITH_FALLBACK
                43 -> {
                    val source = requireComponentSource(registers[instr.b], "CREATE_NATIVE_VIEW_COMPONENT_WITH_FALLBACK")
                    registers[instr.a] = nativeViewHelperHostAdapter.createNativeViewComponentWithFallback(source)
                }
                // CREATE_ELEMENT_DYNAMIC_COMPONENT
                44 -> {
                    // Dynamic variants require a source from opcode 103 or 104, whose getter is a
                    // block handle.
                    val source = requireDynamicComponentSource(registers[instr.b], "CREATE_ELEMENT_DYNAMIC_COMPONENT")
                    registers[instr.a] = elementHelperHostAdapter.createElementDynamicComponent(source)
                }
                // CREATE_NATIVE_VIEW_DYNAMIC_COMPONENT
                45 -> {
                    val source = requireDynamicComponentSource(registers[instr.b], "CREATE_NATIVE_VIEW_DYNAMIC_COMPONENT")
                    registers[instr.a] = nativeViewHelperHostAdapter.createNativeViewDynamicComponent(source)
                }
                // CREATE_ELEMENT_SLOT
                46 -> {
                    // Bits of c: 1 getSlotProps block, 2 fallback block, 4 fallback wrapped in a
                    // vapor context. The getSlotProps block, when present, sits at pc+1.
                    val hasGetPropsBlock = hasSlotOutletGetSlotPropsBlock(instr.c)
                    val getPropsCallback =
                        if (hasGetPropsBlock) {
                            createBlockHandle(resolveCallbackOperand(instructions, count, pc + 1, callbacks, "Template render runtime expected getSlotProps CALL_BLOCK after CREATE_ELEMENT_SLOT."), registers, options, sharedDataInstance, context, true)
                        } else {
                            null
                        }
                    var slotOutletBlockCount = if (hasGetPropsBlock) 1 else 0
                    val fallbackCallback =
                        if (hasSlotOutletFallbackBlock(instr.c)) {
                            // The fallback follows any getSlotProps block; with the vapor bit the
                            // instruction there must be op 60 and the CALL_BLOCK comes one later.
                            // The vapor bit has no effect when bit 2 is clear.
                            var callbackPc = pc + 1 + slotOutletBlockCount
                            val fallbackNeedsVaporCtx = slotOutletFallbackNeedsVaporCtx(instr.c)
                            if (fallbackNeedsVaporCtx) {
                                val next = getOpAt(instructions, callbackPc, count)
                                if (next != 60) {
                                    error("Template render runtime expected WITH_ELEMENT_VAPOR_CTX before CREATE_ELEMENT_SLOT fallback block.")
                                }
                                callbackPc += 1
                            }
                            var callback: TemplateRenderBlockHandle = createBlockHandle(resolveCallbackOperand(instructions, count, callbackPc, callbacks, "Template render runtime expected fallback CALL_BLOCK after CREATE_ELEMENT_SLOT."), registers, options, sharedDataInstance, context, true)
                            // Worked example: c = 7 at pc 30 reads getSlotProps at 31, requires op
                            // 60 at 32 and the fallback at 33; slotOutletBlockCount reaches 3 and
                            // the loop resumes at 34.
                            slotOutletBlockCount += if (fallbackNeedsVaporCtx) 2 else 1
                            if (fallbackNeedsVaporCtx) {
                                callback = elementHelperHostAdapter.withElementVaporCtx(callback)
                            }
                            callback
                        } else {
                            null
                        }
                    // The slot name comes from register b when b >= 0, otherwise from the constant
                    // operand encoding, and must be a String.
                    val slotNameRegister =
                        if (instr.b >= 0) {
                            registers[instr.b]
                        } else {
                            resolveConstOperand(instr.b, constPool)
                        }
                    val slotName =
                        requireStringOperand(
                            slotNameRegister,
                            "Template render runtime expected string slot name for CREATE_ELEMENT_SLOT.",
                        )
                    // Register a is both input and output: its current value goes to the adapter
                    // and is replaced by the result.
                    registers[instr.a] =
                        elementHelperHostAdapter
                            .createElementSlot(
                                registers[instr.a],
                                slotName,
                                getPropsCallback,
                                fallbackCallback,
                            )
                    // With no trailing blocks pc is left alone and only the loop's +1 applies.
                    if (slotOutletBlockCount != 0) {
                        pc += slotOutletBlockCount
                    }
                }
                // CREATE_NATIVE_VIEW_SLOT
                47 -> {
                    // Same flags, layout and pc arithmetic as CREATE_ELEMENT_SLOT, with op 61
                    // required before a vapor-wrapped fallback.
                    val hasGetPropsBlock = hasSlotOutletGetSlotPropsBlock(instr.c)
                    val getPropsCallback =
                        if (hasGetPropsBlock) {
                            createBlockHandle(resolveCallbackOperand(instructions, count, pc + 1, callbacks, "Template render runtime expected getSlotProps CALL_BLOCK after CREATE_NATIVE_VIEW_SLOT."), registers, options, sharedDataInstance, context, true)
                        } else {
                            null
                        }
                    var slotOutletBlockCount = if (hasGetPropsBlock) 1 else 0
                    val fallbackCallback =
                        if (hasSlotOutletFallbackBlock(instr.c)) {
                            var callbackPc = pc + 1 + slotOutletBlockCount
                            val fallbackNeedsVaporCtx = slotOutletFallbackNeedsVaporCtx(instr.c)
                            if (fallbackNeedsVaporCtx) {
                                val next = getOpAt(instructions, callbackPc, count)
                                if (next != 61) {
                                    error("Template render runtime expected WITH_NATIVE_VIEW_VAPOR_CTX before CREATE_NATIVE_VIEW_SLOT fallback block.")
                                }
                                callbackPc += 1
                            }
                            var callback: TemplateRenderBlockHandle = createBlockHandle(resolveCallbackOperand(instructions, count, callbackPc, callbacks, "Template render runtime expected fallback CALL_BLOCK after CREATE_NATIVE_VIEW_SLOT."), registers, options, sharedDataInstance, context, true)
                            slotOutletBlockCount += if (fallbackNeedsVaporCtx) 2 else 1
                            if (fallbackNeedsVaporCtx) {
                                callback = nativeViewHelperHostAdapter.withNativeViewVaporCtx(callback)
                            }
                            callback
                        } else {
                            null
                        }
                    val slotNameRegister =
                        if (instr.b >= 0) {
                            registers[instr.b]
                        } else {
                            resolveConstOperand(instr.b, constPool)
                        }
                    val slotName =
                        requireStringOperand(
                            slotNameRegister,
                            "Template render runtime expected string slot name for CREATE_NATIVE_VIEW_SLOT.",
                        )
                    registers[instr.a] =
                        nativeViewHelperHostAdapter
                            .createNativeViewSlot(
                                registers[instr.a],
                                slotName,
                                getPropsCallback,
                                fallbackCallback,
                            )
                    if (slotOutletBlockCount != 0) {
                        pc += slotOutletBlockCount
                    }
                }
                // CREATE_ELEMENT_DYNAMIC_SLOT
                48 -> {
                    // Unlike the static slot opcodes, the vapor wrapper is detected by peeking at
                    // the next opcode rather than from flags, and the fallback CALL_BLOCK is
                    // mandatory.
                    val fallbackNeedsVaporCtx = getOpAt(instructions, pc + 1, count) == 60
                    val fallbackCallbackPc = pc + 1 + if (fallbackNeedsVaporCtx) 1 else 0
                    var fallbackCallback: TemplateRenderBlockHandle = createBlockHandle(resolveCallbackOperand(instructions, count, fallbackCallbackPc, callbacks, "Template render runtime expected CALL_BLOCK immediately after CREATE_ELEMENT_DYNAMIC_SLOT."), registers, options, sharedDataInstance, context, true)
                    if (fallbackNeedsVaporCtx) {
                        fallbackCallback = elementHelperHostAdapter.withElementVaporCtx(fallbackCallback)
                    }
                    registers[instr.a] =
                        elementHelperHostAdapter
                            .createElementDynamicSlot(
                                requireStringOperand(
                                    registers[instr.b],
                                    "Template render runtime expected string slot name for CREATE_ELEMENT_DYNAMIC_SLOT.",
                                ),
                                fallbackCallback,
                            )
                    // pc lands on the fallback CALL_BLOCK and the loop's +1 steps past it: pc 12
                    // with a wrapper at 13 and the block at 14 resumes at 15.
                    pc = fallbackCallbackPc
                }
                // CREATE_NATIVE_VIEW_DYNAMIC_SLOT
                49 -> {
                    // Same as opcode 48, with op 61 as the wrapper.
                    val fallbackNeedsVaporCtx = getOpAt(instructions, pc + 1, count) == 61
                    val fallbackCallbackPc = pc + 1 + if (fallbackNeedsVaporCtx) 1 else 0
                    var fallbackCallback: TemplateRenderBlockHandle = createBlockHandle(resolveCallbackOperand(instructions, count, fallbackCallbackPc, callbacks, "Template render runtime expected CALL_BLOCK immediately after CREATE_NATIVE_VIEW_DYNAMIC_SLOT."), registers, options, sharedDataInstance, context, true)
                    if (fallbackNeedsVaporCtx) {
                        fallbackCallback = nativeViewHelperHostAdapter.withNativeViewVaporCtx(fallbackCallback)
                    }
                    registers[instr.a] =
                        nativeViewHelperHostAdapter
                            .createNativeViewDynamicSlot(
                                requireStringOperand(
                                    registers[instr.b],
                                    "Template render runtime expected string slot name for CREATE_NATIVE_VIEW_DYNAMIC_SLOT.",
                                ),
                                fallbackCallback,
                            )
                    pc = fallbackCallbackPc
                }
                // CREATE_ELEMENT_FOR_SLOTS
                50 -> {
                    // Register b is the iterated source; the children block at pc+1 is the only
                    // trailing block consumed.
                    val children = createBlockHandle(resolveCallbackOperand(instructions, count, pc + 1, callbacks, "Template render runtime expected CALL_BLOCK immediately after CREATE_ELEMENT_FOR_SLOTS."), registers, options, sharedDataInstance, context, true)
                    registers[instr.a] =
                        elementHelperHostAdapter.createElementForSlots(
                            registers[instr.b],
                            children,
                        )
                    pc += 1
                }
                // CREATE_NATIVE_VIEW_FOR_SLOTS
                51 -> {
                    val children = createBlockHandle(resolveCallbackOperand(instructions, count, pc + 1, callbacks, "Template render runtime expected CALL_BLOCK immediately after CREATE_NATIVE_VIEW_FOR_SLOTS."), registers, options, sharedDataInstance, context, true)
                    registers[instr.a] =
                        nativeViewHelperHostAdapter.createNativeViewForSlots(
                            registers[instr.b],
                            children,
                        )
                    pc += 1
                }
                // Element dynamic slot vector; a negative b means no source register.
                52 -> registers[instr.a] = elementHelperHostAdapter.createElementDynamicSlotVector(if (instr.b >= 0) registers[instr.b] else null)
                // Native view dynamic slot vector; a negative b means no source register.
                53 -> registers[instr.a] = nativeViewHelperHostAdapter.createNativeViewDynamicSlotVector(if (instr.b >= 0) registers[instr.b] else null)
                // CREATE_ELEMENT_KEYED_FRAGMENT
                54 -> {
                    // Key block at pc+1 and render block at pc+2, both required; two blocks are
                    // consumed and the loop resumes at pc+3.
                    val key = createBlockHandle(resolveCallbackOperand(instructions, count, pc + 1, callbacks, "Template render runtime expected key CALL_BLOCK immediately after CREATE_ELEMENT_KEYED_FRAGMENT."), registers, options, sharedDataInstance, context, true)
                    val children = createBlockHandle(resolveCallbackOperand(instructions, count, pc + 2, callbacks, "Template render runtime expected render CALL_BLOCK immediately after CREATE_ELEMENT_KEYED_FRAGMENT."), registers, options, sharedDataInstance, context, true)
                    registers[instr.a] = elementHelperHostAdapter.createElementKeyedFragment(key, children)
                    pc += 2
                }
                // CREATE_NATIVE_VIEW_KEYED_FRAGMENT
                55 -> {
                    val key = createBlockHandle(resolveCallbackOperand(instructions, count, pc + 1, callbacks, "Template render runtime expected key CALL_BLOCK immediately after CREATE_NATIVE_VIEW_KEYED_FRAGMENT."), registers, options, sharedDataInstance, context, true)
                    val children = createBlockHandle(resolveCallbackOperand(instructions, count, pc + 2, callbacks, "Template render runtime expected render CALL_BLOCK immediately after CREATE_NATIVE_VIEW_KEYED_FRAGMENT."), registers, options, sharedDataInstance, context, true)
                    registers[instr.a] = nativeViewHelperHostAdapter.createNativeViewKeyedFragment(key, children)
                    pc += 2
                }
                // Collects the registers listed in the const pool into a list.
                56 -> {
                    // The register list comes from const pool operand b and is cached per payload
                    // after first resolution; register a receives a new list of those registers'
                    // values in listed order.
                    registers[instr.a] = collectRegisterValues(registers, resolveRegisterIndexList(executionData, instr.b, constPool))
                }
                // Same register-list collection as opcode 56.
                57 -> {
                    registers[instr.a] = collectRegisterValues(registers, resolveRegisterIndexList(executionData, instr.b, constPool))
                }
                58 -> registers[instr.a] = elementHelperHostAdapter.createElementRecycleContext()
                59 -> registers[instr.a] = nativeViewHelperHostAdapter.createNativeViewRecycleContext()
                // The element-specific property, event, ref, v-show, class and style opcodes 62,
                // 65-68 and 70-72 are rejected outright; native-view dynamic props (63) and
                // element text (64) are handled.
                62 -> error("Template render runtime does not support SET_ELEMENT_DYNAMIC_PROPS in kotlin-element renderer payloads.")
                63 -> nativeViewHelperHostAdapter.setNativeViewDynamicProps(registers[instr.a], registers[instr.b])
                64 -> elementHelperHostAdapter.setElementText(registers[instr.a], registers[instr.b])
                65 -> error("Template render runtime does not support ON_ELEMENT in kotlin-element renderer payloads.")
                66 -> error("Template render runtime does not support SET_ELEMENT_DYNAMIC_EVENTS in kotlin-element renderer payloads.")
                67 -> error("Template render runtime does not support ON_ELEMENT_REF in kotlin-element renderer payloads.")
                68 -> error("Template render runtime does not support APPLY_ELEMENT_V_SHOW in kotlin-element renderer payloads.")
                69 -> {
                    // b is passed as an integer property id, not a register, while a and c are
                    // registers holding the target and the value.
                    context.applyPropertySetter(registers[instr.a], instr.b, registers[instr.c])
                }
                70 -> error("Template render runtime does not support SET_ELEMENT_CLASS in kotlin-element renderer payloads.")
                71 -> error("Template render runtime does not support SET_ELEMENT_STYLE in kotlin-element renderer payloads.")
                72 -> error("Template render runtime does not support SET_ELEMENT_HOVER_CLASS in kotlin-element renderer payloads.")
                // Loads the current shared data instance.
                77 -> registers[instr.a] = sharedDataInstance
                // Stores a block handle for callback b.
                78 -> {
                    // Unlike block operands of structural opcodes, this handle is built with
                    // cloneRegisters = false, so it captures a copy of the registers now plus
                    // saved values for the callback's reset registers; later writes in this pass
                    // are not seen by it.
                    val callback = callbacks[instr.b]!!
                    registers[instr.a] =
                        createBlockHandle(
                            callback = callback,
                            registers = registers,
                            options = options,
                            sharedDataInstance = sharedDataInstance,
                            context = context,
                            cloneRegisters = false,
                        )
                }
                // See resolveConstOperand for the encoding: b = 5 loads the Int 5, b = -2 loads
                // true, b = -100001 loads const pool entry 1.
                80 -> registers[instr.a] = resolveConstOperand(instr.b, constPool)
                // b is a field id; the read is reported to the field tracker before the value is
                // fetched.
                81 -> registers[instr.a] = readSharedDataField(sharedDataInstance, sharedDataFieldTracker, instr.b)
                82 -> registers[instr.a] = context.toDisplayString(registers[instr.b])
                // ADD: string concatenation when either side is a string.
                83 -> {
                    val left = registers[instr.b]
                    val right = registers[instr.c]
                    registers[instr.a] =
                        if (left is String || right is String) {
                            // Null sides contribute nothing: null + "a" gives "a" and "1" + 2
                            // gives "12", while 1 + 2 gives 3.0 because numeric results are always
                            // Double.
                            left?.toString().orEmpty() + right?.toString().orEmpty()
                        } else {
                            requireNumericOperand(left, "ADD", "left") + requireNumericOperand(right, "ADD", "right")
                        }
                }
                // Arithmetic converts both sides to Double: 7 / 2 gives 3.5, -7 % 3 gives -1.0
                // with the sign of the dividend, and division by zero gives Infinity or NaN rather
                // than throwing. Non-numeric operands, numeric strings included, fail.
                84 -> registers[instr.a] = requireNumericOperand(registers[instr.b], "SUB", "left") - requireNumericOperand(registers[instr.c], "SUB", "right")
                85 -> registers[instr.a] = requireNumericOperand(registers[instr.b], "MUL", "left") * requireNumericOperand(registers[instr.c], "MUL", "right")
                86 -> registers[instr.a] = requireNumericOperand(registers[instr.b], "DIV", "left") / requireNumericOperand(registers[instr.c], "DIV", "right")
                87 -> registers[instr.a] = requireNumericOperand(registers[instr.b], "MOD", "left") % requireNumericOperand(registers[instr.c], "MOD", "right")
                // Numbers compare by value across types, so 1 and 1.0 are equal, NaN is unequal
                // even to itself, and null equals only null.
                88 -> registers[instr.a] = valuesEqual(registers[instr.b], registers[instr.c])
                89 -> registers[instr.a] = !valuesEqual(registers[instr.b], registers[instr.c])
                // Two numbers compare numerically; any other pair compares string forms, so "10" <
                // "9" holds and 2 against "10" compares "2" with "10".
                90 -> registers[instr.a] = compareValues(registers[instr.b], registers[instr.c]) > 0
                91 -> registers[instr.a] = compareValues(registers[instr.b], registers[instr.c]) >= 0
                92 -> registers[instr.a] = compareValues(registers[instr.b], registers[instr.c]) < 0
                93 -> registers[instr.a] = compareValues(registers[instr.b], registers[instr.c]) <= 0
                // AND in value form: c if b is truthy, else b itself, so 0 && x yields 0. Both
                // registers were already evaluated, so nothing is actually skipped.
                94 -> registers[instr.a] = if (isTruthy(registers[instr.b])) registers[instr.c] else registers[instr.b]
                // OR in value form: b when truthy, otherwise c, so "" || "x" yields "x".
                95 -> registers[instr.a] = if (isTruthy(registers[instr.b])) registers[instr.b] else registers[instr.c]
                96 -> {
                    registers[instr.a] = !isTruthy(registers[instr.b])
                }
                // Conditional select in place: register a is the condition and receives b when
                // truthy, c otherwise.
                97 -> registers[instr.a] = if (isTruthy(registers[instr.a])) registers[instr.b] else registers[instr.c]
                // Concatenates c consecutive registers starting at b, skipping nulls.
                98 -> {
                    // Example: b = 4 and c = 3 append registers 4, 5 and 6, and values "a", null,
                    // 1 yield "a1"; c = 0 yields the empty string.
                    val buffer = StringBuilder()
                    for (parts in 0 until instr.c) {
                        val part = registers[instr.b + parts]
                        part?.let { buffer.append(it) }
                    }
                    registers[instr.a] = buffer.toString()
                }
                99 -> registers[instr.a] = registers[instr.b]
                // SELECT_BLOCK
                100 -> {
                    // Both block operands are resolved before the condition is read, so a
                    // malformed layout fails even on the branch not taken; c != 0 declares the
                    // negative block at pc+2.
                    val trueCallback = resolveCallbackOperand(instructions, count, pc + 1, callbacks, "Template render runtime expected positive CALL_BLOCK immediately after SELECT_BLOCK.")
                    val falseCallback =
                        if (instr.c != 0) {
                            resolveCallbackOperand(instructions, count, pc + 2, callbacks, "Template render runtime expected negative CALL_BLOCK after SELECT_BLOCK positive block.")
                        } else {
                            null
                        }
                    // Only a real Boolean is accepted; truthy values such as 1 or "yes" fail.
                    val condition = registers[instr.b] as? Boolean ?: error("Template render runtime expected bool condition register for SELECT_BLOCK.")
                    val selectedCallback = if (condition) trueCallback else falseCallback
                    // The chosen callback runs inline on this register array and its return value
                    // lands in register a; a false condition with no negative block stores null.
                    registers[instr.a] =
                        selectedCallback?.let {
                            invokeCallbackInline(it, registers, options, sharedDataInstance, context)
                        }
                    pc += 1 + if (falseCallback != null) 1 else 0
                }
                101, 102 -> {
                    // Opcodes 101 and 102 share this branch, c == 1 marking a single-root source.
                    // Each source gets its own empty raw slots for the append opcodes to fill.
                    registers[instr.a] = createComponentSource(registers[instr.b], instr.c == 1)
                }
                103, 104 -> {
                    // Register b must hold a block handle, used as the component getter.
                    registers[instr.a] = createDynamicComponentSource(requireBlockHandle(registers[instr.b]), instr.c == 1)
                }
                // RAW_SLOTS_APPEND_COMPONENT_NAMED_SLOT
                105, 106 -> {
                    // Either wrapper opcode is accepted here whichever of 105 and 106 is running:
                    // op 60 wraps with the element adapter, op 61 with the native-view adapter.
                    val next = getOpAt(instructions, pc + 1, count)
                    val callbackPc = if (next != 60 && next != 61) pc + 1 else pc + 2
                    var callback: TemplateRenderBlockHandle = createBlockHandle(resolveCallbackOperand(instructions, count, callbackPc, callbacks, "Template render runtime expected CALL_BLOCK after component named slot append opcode."), registers, options, sharedDataInstance, context, true)
                    if (next == 60) {
                        callback = elementHelperHostAdapter.withElementVaporCtx(callback)
                    } else if (next == 61) {
                        callback = nativeViewHelperHostAdapter.withNativeViewVaporCtx(callback)
                    }
                    val slotNameRegister =
                        if (instr.b >= 0) {
                            registers[instr.b]
                        } else {
                            resolveConstOperand(instr.b, constPool)
                        }
                    val slotName = requireStringOperand(slotNameRegister, "Template render runtime expected string slot name while appending component named slot.")
                    // Register a may hold a component source or bare raw slots; the named slot is
                    // appended, so repeated names produce repeated entries.
                    appendNamedSlotSource(
                        requireRawSlots(registers[instr.a], "RAW_SLOTS_APPEND_COMPONENT_NAMED_SLOT"),
                        slotName,
                        callback,
                    )
                    // Same pc convention as the dynamic slot opcodes: land on the CALL_BLOCK, then
                    // the loop's +1 moves past it.
                    pc = callbackPc
                }
                // RAW_SLOTS_APPEND_COMPONENT_DYNAMIC_SLOT_SOURCE
                107, 108 -> {
                    // Here the accepted wrapper is fixed by the opcode: 107 expects op 60 and 108
                    // op 61; a wrapper of the other kind is not consumed, and the next instruction
                    // must then be the CALL_BLOCK itself.
                    val vaporCtxOp = if (instr.op == 107) 60 else 61
                    val hasVaporCtx = getOpAt(instructions, pc + 1, count) == vaporCtxOp
                    val callbackPc = pc + 1 + if (hasVaporCtx) 1 else 0
                    var callback: TemplateRenderBlockHandle = createBlockHandle(resolveCallbackOperand(instructions, count, callbackPc, callbacks, "Template render runtime expected CALL_BLOCK after component dynamic slot source append opcode."), registers, options, sharedDataInstance, context, true)
                    if (hasVaporCtx) {
                        callback =
                            if (vaporCtxOp == 60) {
                                elementHelperHostAdapter.withElementVaporCtx(callback)
                            } else {
                                nativeViewHelperHostAdapter.withNativeViewVaporCtx(callback)
                            }
                    }
                    appendDynamicSlotSource(
                        requireRawSlots(registers[instr.a], "RAW_SLOTS_APPEND_COMPONENT_DYNAMIC_SLOT_SOURCE"),
                        callback,
                    )
                    pc = callbackPc
                }
                // CREATE_ELEMENT_STATIC_FOR
                109 -> {
                    // c must be 0; the only trailing block is the render block at pc+1.
                    if (instr.c != 0) {
                        error("Template render runtime expected CREATE_ELEMENT_STATIC_FOR instruction.c to be 0.")
                    }
                    val children = createBlockHandle(resolveCallbackOperand(instructions, count, pc + 1, callbacks, "Template render runtime expected render CALL_BLOCK immediately after CREATE_ELEMENT_STATIC_FOR."), registers, options, sharedDataInstance, context, true)
                    registers[instr.a] =
                        elementHelperHostAdapter.createElementStaticFor(
                            registers[instr.b],
                            children,
                        )
                    pc += 1
                }
                // CREATE_NATIVE_VIEW_STATIC_FOR
                110 -> {
                    if (instr.c != 0) {
                        error("Template render runtime expected CREATE_NATIVE_VIEW_STATIC_FOR instruction.c to be 0.")
                    }
                    val children = createBlockHandle(resolveCallbackOperand(instructions, count, pc + 1, callbacks, "Template render runtime expected render CALL_BLOCK immediately after CREATE_NATIVE_VIEW_STATIC_FOR."), registers, options, sharedDataInstance, context, true)
                    registers[instr.a] =
                        nativeViewHelperHostAdapter.createNativeViewStaticFor(
                            registers[instr.b],
                            children,
                        )
                    pc += 1
                }
                // CREATE_ELEMENT_TELEPORT: b selects the to/disabled/defer blocks, c the children block and its vapor ctx.
                111 -> {
                    // Allowed flags: b bits 0-2 for the to, disabled and defer blocks, c bits 0-1
                    // for the children block and its vapor wrapper, and the vapor bit only
                    // together with the children bit. b = 8 or c = 2 fail here.
                    if ((instr.b and 7.inv()) != 0 || (instr.c and 3.inv()) != 0 || (instr.c and 2) != 0 && (instr.c and 1) == 0) {
                        error("Template render runtime CREATE_ELEMENT_TELEPORT has invalid flags.")
                    }

                    // consumed counts trailing instructions taken so far; nextTeleportBlock reads
                    // the CALL_BLOCK right after them, so blocks must appear in the order to,
                    // disabled, defer, then children.
                    var consumed = 0

                    fun nextTeleportBlock(message: String): TemplateRenderCreateBlockHandleClosure {
                        val callback = resolveCallbackOperand(instructions, count, pc + consumed + 1, callbacks, message)
                        consumed += 1
                        return createBlockHandle(callback, registers, options, sharedDataInstance, context, true)
                    }

                    // Constructor arguments evaluate left to right, which fixes the block order.
                    val props =
                        TemplateRenderTeleportProps(
                            if ((instr.b and 1) != 0) nextTeleportBlock("Template render runtime expected to CALL_BLOCK after CREATE_ELEMENT_TELEPORT.") else null,
                            if ((instr.b and 2) != 0) nextTeleportBlock("Template render runtime expected disabled CALL_BLOCK after CREATE_ELEMENT_TELEPORT.") else null,
                            if ((instr.b and 4) != 0) nextTeleportBlock("Template render runtime expected defer CALL_BLOCK after CREATE_ELEMENT_TELEPORT.") else null,
                        )
                    // Worked example: b = 5 and c = 3 at pc 40 read to at 41 and defer at 42,
                    // require op 60 at 43 and read children at 44; consumed becomes 4 and the loop
                    // resumes at 45.
                    val children: TemplateRenderBlockHandle? =
                        if ((instr.c and 1) != 0) {
                            val hasVaporCtx = (instr.c and 2) != 0
                            if (hasVaporCtx) {
                                val next = getOpAt(instructions, pc + consumed + 1, count)
                                if (next != 60) {
                                    error("Template render runtime expected WITH_ELEMENT_VAPOR_CTX before CREATE_ELEMENT_TELEPORT children block.")
                                }
                                consumed += 1
                            }
                            val callback = nextTeleportBlock("Template render runtime expected children CALL_BLOCK after CREATE_ELEMENT_TELEPORT.")
                            if (hasVaporCtx) {
                                elementHelperHostAdapter.withElementVaporCtx(callback)
                            } else {
                                callback
                            }
                        } else {
                            null
                        }

                    registers[instr.a] = elementHelperHostAdapter.createElementTeleport(props, children)
                    pc += consumed
                }
                // CREATE_NATIVE_VIEW_TELEPORT: b selects the to/disabled/defer blocks, c the children block and its vapor ctx.
                112 -> {
                    // Same flag rules, block order and pc arithmetic as the element teleport, with
                    // op 61 as the children wrapper.
                    if ((instr.b and 7.inv()) != 0 || (instr.c and 3.inv()) != 0 || (instr.c and 2) != 0 && (instr.c and 1) == 0) {
                        error("Template render runtime CREATE_NATIVE_VIEW_TELEPORT has invalid flags.")
                    }

                    var consumed = 0

                    fun nextTeleportBlock(message: String): TemplateRenderCreateBlockHandleClosure {
                        val callback = resolveCallbackOperand(instructions, count, pc + consumed + 1, callbacks, message)
                        consumed += 1
                        return createBlockHandle(callback, registers, options, sharedDataInstance, context, true)
                    }

                    val props =
                        TemplateRenderTeleportProps(
                            if ((instr.b and 1) != 0) nextTeleportBlock("Template render runtime expected to CALL_BLOCK after CREATE_NATIVE_VIEW_TELEPORT.") else null,
                            if ((instr.b and 2) != 0) nextTeleportBlock("Template render runtime expected disabled CALL_BLOCK after CREATE_NATIVE_VIEW_TELEPORT.") else null,
                            if ((instr.b and 4) != 0) nextTeleportBlock("Template render runtime expected defer CALL_BLOCK after CREATE_NATIVE_VIEW_TELEPORT.") else null,
                        )
                    val children: TemplateRenderBlockHandle? =
                        if ((instr.c and 1) != 0) {
                            val hasVaporCtx = (instr.c and 2) != 0
                            if (hasVaporCtx) {
                                val next = getOpAt(instructions, pc + consumed + 1, count)
                                if (next != 61) {
                                    error("Template render runtime expected WITH_NATIVE_VIEW_VAPOR_CTX before CREATE_NATIVE_VIEW_TELEPORT children block.")
                                }
                                consumed += 1
                            }
                            val callback = nextTeleportBlock("Template render runtime expected children CALL_BLOCK after CREATE_NATIVE_VIEW_TELEPORT.")
                            if (hasVaporCtx) {
                                nativeViewHelperHostAdapter.withNativeViewVaporCtx(callback)
                            } else {
                                callback
                            }
                        } else {
                            null
                        }

                    registers[instr.a] = nativeViewHelperHostAdapter.createNativeViewTeleport(props, children)
                    pc += consumed
                }
                else -> throw UnsupportedOperationException("Unhandled template render opcode ${instr.op}")
            }
            // Single step for ordinary opcodes; block-consuming opcodes rely on it to step past
            // their last trailing instruction. Opcodes 60 and 61 have no case of their own and
            // throw if reached outside an opcode that consumes them.
            pc += 1
        }
        // Running off the end returns null, the same as opcode 28.
        return null
    }

    /**
     * Wraps a callback as a block handle invoked later. With cloneRegisters true the handle shares
     * the caller's live register array and restores nothing; with false it captures a copy taken
     * now, plus the copy's values at the callback's reset registers so each later invocation can
     * put them back. The callback's prepared instructions and effect guards are bundled in.
     */
    private fun createBlockHandle(
        callback: TemplateRenderCallback,
        registers: Array<Any?>,
        options: TemplateRenderOptions,
        sharedDataInstance: IUniDynamicSharedData,
        context: TemplateRenderExecutionContext,
        cloneRegisters: Boolean,
    ): TemplateRenderCreateBlockHandleClosure {
        val sourceRegisters =
            if (!cloneRegisters) {
                registers.copyOf()
            } else {
                registers
            }
        // Reset indexes are the registers the callback or its callees may write, computed in
        // prepareExecutionData; an absent entry means none.
        val resetIndexes = if (cloneRegisters) emptyIntArray else context.executionData.callbackResetRegisterIndexesById[callback.id] ?: emptyIntArray
        val savedValues =
            if (cloneRegisters) {
                emptyObjectArray
            } else if (resetIndexes.isEmpty()) {
                emptyObjectArray
            } else {
                Array(resetIndexes.size) { index ->
                    sourceRegisters[resetIndexes[index]]
                }
            }
        // Prepared instructions with bit masks already applied; the !! fails for a callback id
        // that has no prepared entry.
        val callbackInstructions = context.executionData.callbackInstructionsById[callback.id]!!
        val effectGuards = callback.effectGuards
        return TemplateRenderCreateBlockHandleClosure(
            callback,
            cloneRegisters,
            this,
            sourceRegisters,
            options,
            sharedDataInstance,
            context,
            savedValues,
            resetIndexes,
            callbackInstructions,
            effectGuards,
        )
    }

    /**
     * Builds the runnable registered for a render effect. The register copy and saved reset values
     * are taken once, so every run starts with the reset registers at their captured values, while
     * other registers keep whatever earlier runs left in the copy.
     */
    private fun createCallbackFunction(
        callback: TemplateRenderCallback,
        registers: Array<Any?>,
        options: TemplateRenderOptions,
        sharedDataInstance: IUniDynamicSharedData,
        context: TemplateRenderExecutionContext,
    ): (Boolean) -> Any? {
        // Copy taken at registration, independent of later writes in the pass that registered the
        // effect.
        val callbackRegisters = registers.copyOf()
        val resetIndexes = context.executionData.callbackResetRegisterIndexesById[callback.id] ?: emptyIntArray
        val savedValues =
            if (resetIndexes.isEmpty()) {
                emptyObjectArray
            } else {
                Array(resetIndexes.size) { index ->
                    callbackRegisters[resetIndexes[index]]
                }
            }
        val callbackInstructions = context.executionData.callbackInstructionsById[callback.id]!!
        val effectGuards = callback.effectGuards
        // Each run binds no arguments and fixes the shared data to the instance captured here, so
        // a sharedDataParamIndex on the callback is never consulted; with cloneRegistersOnSlowPath
        // false the reset registers are restored after the run.
        return { skipEffectGuards: Boolean ->
            invokeCallbackBody(
                callback = callback,
                registers = callbackRegisters,
                options = options,
                sharedDataInstance = sharedDataInstance,
                context = context,
                registerValues = emptyList(),
                callbackSharedDataInstance = sharedDataInstance,
                savedRegisterValues = savedValues,
                resetRegisterIndexes = resetIndexes,
                cloneRegistersOnSlowPath = false,
                skipEffectGuards = skipEffectGuards,
                callbackInstructions = callbackInstructions,
                effectGuards = effectGuards,
            )
        }
    }

    /**
     * Runs a callback at once on the caller's own registers with no arguments and no restore, so
     * parameter registers are set to null and all writes stay visible to the caller. Because no
     * arguments are passed, a callback declaring a sharedDataParamIndex fails the range check.
     */
    private fun invokeCallbackInline(
        callback: TemplateRenderCallback,
        registers: Array<Any?>,
        options: TemplateRenderOptions,
        sharedDataInstance: IUniDynamicSharedData,
        context: TemplateRenderExecutionContext,
    ): Any? =
        invokeCallbackBody(
            callback = callback,
            registers = registers,
            options = options,
            sharedDataInstance = sharedDataInstance,
            context = context,
            registerValues = emptyList(),
            callbackSharedDataInstance = null,
            savedRegisterValues = emptyObjectArray,
            resetRegisterIndexes = emptyIntArray,
            cloneRegistersOnSlowPath = false,
            skipEffectGuards = false,
            callbackInstructions = context.executionData.callbackInstructionsById[callback.id]!!,
            effectGuards = callback.effectGuards,
        )

    /**
     * Shallow copy: the array is new, the values in it are the same objects.
     */
    internal fun cloneRegisters(registers: Array<Any?>): Array<Any?> = registers.copyOf()

    /**
     * Invocation with up to three positional arguments; parameters past the third receive null.
     */
    private fun invokeCachedBlock3(
        callback: TemplateRenderCallback,
        registers: Array<Any?>,
        options: TemplateRenderOptions,
        sharedDataInstance: IUniDynamicSharedData,
        context: TemplateRenderExecutionContext,
        arg0: Any?,
        arg1: Any?,
        arg2: Any?,
        callbackSharedDataInstance: IUniDynamicSharedData?,
        savedRegisterValues: Array<Any?>,
        resetRegisterIndexes: IntArray,
        cloneRegistersOnSlowPath: Boolean,
        skipEffectGuards: Boolean,
        callbackInstructions: Array<TemplateRenderInstruction>,
        effectGuards: List<TemplateRenderEffectGuard>,
    ): Any? {
        val paramCount = callback.paramCount
        val paramStartReg = callback.paramStartReg
        // Shared data is the explicit override, else the argument at sharedDataParamIndex (0-2),
        // else the caller's instance; an index above 2 or an argument that is not
        // IUniDynamicSharedData fails rather than falling back.
        val callbackSharedData =
            callbackSharedDataInstance
                ?: callback.sharedDataParamIndex?.let { index ->
                    val argValue =
                        when (index) {
                            0 -> arg0
                            1 -> arg1
                            2 -> arg2
                            else -> error("Template render runtime callback sharedData arg is out of range.")
                        }
                    argValue as? IUniDynamicSharedData ?: error("Template render runtime callback sharedData arg must implement IUniDynamicSharedData.")
                } ?: sharedDataInstance
        // Shared-register path: parameter registers are swapped in, the body runs, and only those
        // parameter registers are swapped back in finally; other writes stay in the shared array.
        if (cloneRegistersOnSlowPath) {
            if (paramCount == 0) {
                return executeInstructions(
                    instructions = callbackInstructions,
                    count = callbackInstructions.size,
                    registers = registers,
                    options = options,
                    sharedDataInstance = callbackSharedData,
                    context = context,
                    effectGuards = effectGuards,
                    skipEffectGuards = skipEffectGuards,
                )
            }
            // Saves the parameter registers in a reusable scratch array unless it is already in use.
            val paramScratch =
                if (context.callbackParamScratchInUse) {
                    // A nested invocation while the context's scratch is held gets a private
                    // array, so the outer call's saved values are not overwritten.
                    arrayOfNulls<Any>(paramCount)
                } else {
                    // Claims the shared scratch and grows it only when too small; it never
                    // shrinks.
                    context.callbackParamScratchInUse = true
                    if (context.callbackParamScratch.size < paramCount) {
                        context.callbackParamScratch = arrayOfNulls(paramCount)
                    }
                    context.callbackParamScratch
                }
            // Example: paramStartReg 6, paramCount 2, args x and y: registers 6 and 7 are saved to
            // scratch and set to x and y, and restored after the run even when it throws.
            for (i in 0 until paramCount) {
                val reg = paramStartReg + i
                paramScratch[i] = registers[reg]
                registers[reg] =
                    when (i) {
                        0 -> arg0
                        1 -> arg1
                        2 -> arg2
                        else -> null
                    }
            }
            try {
                return executeInstructions(
                    instructions = callbackInstructions,
                    count = callbackInstructions.size,
                    registers = registers,
                    options = options,
                    sharedDataInstance = callbackSharedData,
                    context = context,
                    effectGuards = effectGuards,
                    skipEffectGuards = skipEffectGuards,
                )
            } finally {
                for (i in 0 until paramCount) {
                    registers[paramStartReg + i] = paramScratch[i]
                    // Clearing the slots drops the reusable array's references to old register
                    // values.
                    paramScratch[i] = null
                }
                // Only the holder of the shared scratch releases it; a private array is simply
                // dropped.
                if (paramScratch === context.callbackParamScratch) {
                    context.callbackParamScratchInUse = false
                }
            }
        }
        // Nothing to bind and nothing to restore: run directly.
        if (paramCount == 0 && resetRegisterIndexes.isEmpty()) {
            return executeInstructions(
                instructions = callbackInstructions,
                count = callbackInstructions.size,
                registers = registers,
                options = options,
                sharedDataInstance = callbackSharedData,
                context = context,
                effectGuards = effectGuards,
                skipEffectGuards = skipEffectGuards,
            )
        }
        // Arguments are written without saving the old values. When the reset indexes are the
        // prepared set for this callback, they include its in-range parameter registers, so the
        // finally block puts those back along with everything the body and its callees may write.
        for (i in 0 until paramCount) {
            registers[paramStartReg + i] =
                when (i) {
                    0 -> arg0
                    1 -> arg1
                    2 -> arg2
                    else -> null
                }
        }
        try {
            return executeInstructions(
                instructions = callbackInstructions,
                count = callbackInstructions.size,
                registers = registers,
                options = options,
                sharedDataInstance = callbackSharedData,
                context = context,
                effectGuards = effectGuards,
                skipEffectGuards = skipEffectGuards,
            )
        } finally {
            // Restores by position: savedRegisterValues[i] belongs to register
            // resetRegisterIndexes[i], so both arrays must have equal length and order.
            for (i in resetRegisterIndexes.indices) {
                registers[resetRegisterIndexes[i]] = savedRegisterValues[i]
            }
        }
    }

    /**
     * Same as invokeCachedBlock3 except that only the first argCount arguments count: parameters
     * at or beyond argCount get null even if a value was passed, and sharedDataParamIndex must be
     * below argCount.
     */
    private fun invokeCachedBlockFixed(
        callback: TemplateRenderCallback,
        registers: Array<Any?>,
        options: TemplateRenderOptions,
        sharedDataInstance: IUniDynamicSharedData,
        context: TemplateRenderExecutionContext,
        argCount: Int,
        arg0: Any?,
        arg1: Any?,
        arg2: Any?,
        callbackSharedDataInstance: IUniDynamicSharedData?,
        savedRegisterValues: Array<Any?>,
        resetRegisterIndexes: IntArray,
        cloneRegistersOnSlowPath: Boolean,
        skipEffectGuards: Boolean,
        callbackInstructions: Array<TemplateRenderInstruction>,
        effectGuards: List<TemplateRenderEffectGuard>,
    ): Any? {
        val paramCount = callback.paramCount
        val paramStartReg = callback.paramStartReg
        val callbackSharedData =
            callbackSharedDataInstance
                ?: callback.sharedDataParamIndex?.let { index ->
                    if (index < 0 || index >= argCount) {
                        error("Template render runtime callback sharedData arg is out of range.")
                    }
                    val argValue =
                        when (index) {
                            0 -> arg0
                            1 -> arg1
                            2 -> arg2
                            else -> error("Template render runtime callback sharedData arg is out of range.")
                        }
                    argValue as? IUniDynamicSharedData ?: error("Template render runtime callback sharedData arg must implement IUniDynamicSharedData.")
                } ?: sharedDataInstance
        if (cloneRegistersOnSlowPath) {
            if (paramCount == 0) {
                return executeInstructions(
                    instructions = callbackInstructions,
                    count = callbackInstructions.size,
                    registers = registers,
                    options = options,
                    sharedDataInstance = callbackSharedData,
                    context = context,
                    effectGuards = effectGuards,
                    skipEffectGuards = skipEffectGuards,
                )
            }
            // Saves the parameter registers in a reusable scratch array unless it is already in use.
            val paramScratch =
                if (context.callbackParamScratchInUse) {
                    arrayOfNulls<Any>(paramCount)
                } else {
                    context.callbackParamScratchInUse = true
                    if (context.callbackParamScratch.size < paramCount) {
                        context.callbackParamScratch = arrayOfNulls(paramCount)
                    }
                    context.callbackParamScratch
                }
            for (i in 0 until paramCount) {
                val reg = paramStartReg + i
                paramScratch[i] = registers[reg]
                registers[reg] =
                    if (i < argCount) {
                        when (i) {
                            0 -> arg0
                            1 -> arg1
                            2 -> arg2
                            else -> null
                        }
                    } else {
                        null
                    }
            }
            try {
                return executeInstructions(
                    instructions = callbackInstructions,
                    count = callbackInstructions.size,
                    registers = registers,
                    options = options,
                    sharedDataInstance = callbackSharedData,
                    context = context,
                    effectGuards = effectGuards,
                    skipEffectGuards = skipEffectGuards,
                )
            } finally {
                for (i in 0 until paramCount) {
                    registers[paramStartReg + i] = paramScratch[i]
                    paramScratch[i] = null
                }
                if (paramScratch === context.callbackParamScratch) {
                    context.callbackParamScratchInUse = false
                }
            }
        }
        if (paramCount == 0 && resetRegisterIndexes.isEmpty()) {
            return executeInstructions(
                instructions = callbackInstructions,
                count = callbackInstructions.size,
                registers = registers,
                options = options,
                sharedDataInstance = callbackSharedData,
                context = context,
                effectGuards = effectGuards,
                skipEffectGuards = skipEffectGuards,
            )
        }
        for (i in 0 until paramCount) {
            registers[paramStartReg + i] =
                if (i < argCount) {
                    when (i) {
                        0 -> arg0
                        1 -> arg1
                        2 -> arg2
                        else -> null
                    }
                } else {
                    null
                }
        }
        try {
            return executeInstructions(
                instructions = callbackInstructions,
                count = callbackInstructions.size,
                registers = registers,
                options = options,
                sharedDataInstance = callbackSharedData,
                context = context,
                effectGuards = effectGuards,
                skipEffectGuards = skipEffectGuards,
            )
        } finally {
            for (i in resetRegisterIndexes.indices) {
                registers[resetRegisterIndexes[i]] = savedRegisterValues[i]
            }
        }
    }

    /**
     * List-based variant for any number of arguments: parameter i takes registerValues[i], or null
     * when the list is shorter, and sharedDataParamIndex must index into the list. The
     * shared-register and restore paths otherwise match the fixed-arity versions.
     */
    private fun invokeCallbackBody(
        callback: TemplateRenderCallback,
        registers: Array<Any?>,
        options: TemplateRenderOptions,
        sharedDataInstance: IUniDynamicSharedData,
        context: TemplateRenderExecutionContext,
        registerValues: List<Any?>,
        callbackSharedDataInstance: IUniDynamicSharedData?,
        savedRegisterValues: Array<Any?>,
        resetRegisterIndexes: IntArray,
        cloneRegistersOnSlowPath: Boolean,
        skipEffectGuards: Boolean,
        callbackInstructions: Array<TemplateRenderInstruction>,
        effectGuards: List<TemplateRenderEffectGuard>,
    ): Any? {
        val paramCount = callback.paramCount
        val paramStartReg = callback.paramStartReg
        // The override wins; otherwise the list element at sharedDataParamIndex must implement
        // IUniDynamicSharedData, and without an index the caller's instance is used.
        val callbackSharedData =
            callbackSharedDataInstance
                ?: callback.sharedDataParamIndex?.let { index ->
                    if (index < 0 || index >= registerValues.size) {
                        error("Template render runtime callback sharedData arg is out of range.")
                    }
                    registerValues[index] as? IUniDynamicSharedData ?: error("Template render runtime callback sharedData arg must implement IUniDynamicSharedData.")
                } ?: sharedDataInstance
        if (cloneRegistersOnSlowPath) {
            if (paramCount == 0) {
                return executeInstructions(
                    instructions = callbackInstructions,
                    count = callbackInstructions.size,
                    registers = registers,
                    options = options,
                    sharedDataInstance = callbackSharedData,
                    context = context,
                    effectGuards = effectGuards,
                    skipEffectGuards = skipEffectGuards,
                )
            }
            // Saves the parameter registers in a reusable scratch array unless it is already in use.
            val paramScratch =
                if (context.callbackParamScratchInUse) {
                    arrayOfNulls<Any>(paramCount)
                } else {
                    context.callbackParamScratchInUse = true
                    if (context.callbackParamScratch.size < paramCount) {
                        context.callbackParamScratch = arrayOfNulls(paramCount)
                    }
                    context.callbackParamScratch
                }
            for (i in 0 until paramCount) {
                val reg = paramStartReg + i
                paramScratch[i] = registers[reg]
                registers[reg] = if (i < registerValues.size) registerValues[i] else null
            }
            try {
                return executeInstructions(
                    instructions = callbackInstructions,
                    count = callbackInstructions.size,
                    registers = registers,
                    options = options,
                    sharedDataInstance = callbackSharedData,
                    context = context,
                    effectGuards = effectGuards,
                    skipEffectGuards = skipEffectGuards,
                )
            } finally {
                for (i in 0 until paramCount) {
                    registers[paramStartReg + i] = paramScratch[i]
                    paramScratch[i] = null
                }
                if (paramScratch === context.callbackParamScratch) {
                    context.callbackParamScratchInUse = false
                }
            }
        }
        if (paramCount == 0 && resetRegisterIndexes.isEmpty()) {
            return executeInstructions(
                instructions = callbackInstructions,
                count = callbackInstructions.size,
                registers = registers,
                options = options,
                sharedDataInstance = callbackSharedData,
                context = context,
                effectGuards = effectGuards,
                skipEffectGuards = skipEffectGuards,
            )
        }
        // Example: three parameters and a two-element list bind both values and set the third
        // parameter register to null.
        for (i in 0 until paramCount) {
            registers[paramStartReg + i] = if (i < registerValues.size) registerValues[i] else null
        }
        try {
            return executeInstructions(
                instructions = callbackInstructions,
                count = callbackInstructions.size,
                registers = registers,
                options = options,
                sharedDataInstance = callbackSharedData,
                context = context,
                effectGuards = effectGuards,
                skipEffectGuards = skipEffectGuards,
            )
        } finally {
            for (i in resetRegisterIndexes.indices) {
                registers[resetRegisterIndexes[i]] = savedRegisterValues[i]
            }
        }
    }

    // The block handle's shapes of the three entry points: the captured registers, the arguments, the register values
    // restored after the call, whether the registers are shared with the caller, whether effect guards are skipped.
    internal fun invokeCachedBlock3(
        callback: TemplateRenderCallback,
        parentRegisters: Array<Any?>,
        options: TemplateRenderOptions,
        sharedData: IUniDynamicSharedData,
        context: TemplateRenderExecutionContext,
        a0: Any?,
        a1: Any?,
        a2: Any?,
        sharedDataOverride: IUniDynamicSharedData?,
        extraRegisters: Array<Any?>,
        extraRegisterIndexes: IntArray,
        reuseRegisters: Boolean,
        isRoot: Boolean,
        instructions: Array<TemplateRenderInstruction>,
        effects: List<Any>,
    ): Any? = invokeCachedBlock3(callback, parentRegisters, options, sharedData, context, a0, a1, a2, sharedDataOverride, extraRegisters, extraRegisterIndexes, reuseRegisters, isRoot, instructions, effects.asEffectGuards())

    /**
     * Forwards positionally to the private overload, so reuseRegisters feeds
     * cloneRegistersOnSlowPath and isRoot feeds skipEffectGuards, after an unchecked cast of the
     * effects list.
     */
    internal fun invokeCachedBlockFixed(
        callback: TemplateRenderCallback,
        parentRegisters: Array<Any?>,
        options: TemplateRenderOptions,
        sharedData: IUniDynamicSharedData,
        context: TemplateRenderExecutionContext,
        argc: Int,
        a0: Any?,
        a1: Any?,
        a2: Any?,
        sharedDataOverride: IUniDynamicSharedData?,
        extraRegisters: Array<Any?>,
        extraRegisterIndexes: IntArray,
        reuseRegisters: Boolean,
        isRoot: Boolean,
        instructions: Array<TemplateRenderInstruction>,
        effects: List<Any>,
    ): Any? = invokeCachedBlockFixed(callback, parentRegisters, options, sharedData, context, argc, a0, a1, a2, sharedDataOverride, extraRegisters, extraRegisterIndexes, reuseRegisters, isRoot, instructions, effects.asEffectGuards())

    /**
     * Positional forwarding maps callbackArgs to the parameter values, reuseRegisters to
     * cloneRegistersOnSlowPath and stopAtBreakMarker to skipEffectGuards.
     */
    internal fun invokeCallbackBody(
        callback: TemplateRenderCallback,
        parentRegisters: Array<Any?>,
        options: TemplateRenderOptions,
        sharedData: IUniDynamicSharedData,
        context: TemplateRenderExecutionContext,
        callbackArgs: List<Any?>,
        overrideSharedDataInstance: IUniDynamicSharedData?,
        extraRegisters: Array<Any?>,
        extraRegisterIndexes: IntArray,
        reuseRegisters: Boolean,
        stopAtBreakMarker: Boolean,
        instructions: Array<TemplateRenderInstruction>,
        effects: List<Any>,
    ): Any? = invokeCallbackBody(callback, parentRegisters, options, sharedData, context, callbackArgs, overrideSharedDataInstance, extraRegisters, extraRegisterIndexes, reuseRegisters, stopAtBreakMarker, instructions, effects.asEffectGuards())

    /**
     * No element is checked by the cast, so a list holding other types passes here and fails only
     * when a guard is read from it.
     */
    @Suppress("UNCHECKED_CAST")
    private fun List<Any>.asEffectGuards(): List<TemplateRenderEffectGuard> = this as List<TemplateRenderEffectGuard>

    /**
     * Returns a fresh list of the values at the given registers in index order, so indexes [2, 5]
     * give [r2, r5]; an empty index array gives an empty list.
     */
    private fun collectRegisterValues(
        registers: Array<Any?>,
        indexes: IntArray,
    ): List<Any?> {
        val count = indexes.size
        if (count <= 0) {
            return emptyList()
        }
        return ArrayList<Any?>(count).also { values ->
            for (index in 0 until count) {
                values += registers[indexes[index]]
            }
        }
    }

    /**
     * Checks that the instruction at index exists and is a CALL_BLOCK, failing with the
     * opcode-specific message otherwise, and returns the callback it names; every structural
     * opcode's trailing-block layout depends on this check.
     */
    private fun resolveCallbackOperand(
        instructions: Array<TemplateRenderInstruction>,
        count: Int,
        index: Int,
        callbacks: Array<TemplateRenderCallback?>,
        message: String,
    ): TemplateRenderCallback {
        if (index !in 0 until count) {
            error(message)
        }
        val instruction = instructions[index]
        if (instruction.op != 26) {
            error(message)
        }
        // !! fails on a CALL_BLOCK whose id has no callback; an id past the table throws an index
        // error instead.
        return callbacks[instruction.a]!!
    }

    private fun requireBlockHandle(value: Any?): TemplateRenderBlockHandle = value as? TemplateRenderBlockHandle ?: error("Template render runtime expected block register for dynamic component source getter.")

    private fun requireStringOperand(
        value: Any?,
        message: String,
    ): String = value as? String ?: error(message)

    /**
     * Turns a const pool entry into register indexes. Example: b = -100003 with const pool entry 3
     * equal to [2, 5] yields [2, 5], stored in the payload's execution data so later resolutions
     * of the same operand skip the checks.
     */
    private fun resolveRegisterIndexList(
        executionData: RendererPayloadExecutionData,
        operand: Int,
        constPool: List<Any?>,
    ): IntArray {
        executionData.registerIndexListByOperand[operand]?.let {
            return it
        }
        val values = resolveConstOperand(operand, constPool) as? List<*> ?: error("Template render runtime expected const pool register index list.")
        for (index in values.indices) {
            // Every element must be an Int: a Long or Double index fails, as does a const entry
            // that is not a list.
            if (values[index] !is Int) {
                error("Template render runtime expected const pool register index list.")
            }
        }
        val indexes = IntArray(values.size) { index -> values[index] as Int }
        executionData.registerIndexListByOperand[operand] = indexes
        return indexes
    }

    // Non-negative operands are literal ints, -1..-3 are null/true/false and values <= -100000 index the const pool.
    private fun resolveConstOperand(
        operand: Int,
        constPool: List<Any?>,
    ): Any? =
        when {
            // Worked encoding: 7 yields 7, -1 null, -2 true, -3 false, -100000 const pool entry 0
            // and -100004 entry 4; values from -4 to -99999 come back as the negative Int itself.
            operand >= 0 -> operand
            operand == -1 -> null
            operand == -2 -> true
            operand == -3 -> false
            // Only values at or below -100000 index the pool; an index past the pool's end fails.
            operand <= -100000 -> {
                val index = -operand - 100000
                if (index !in constPool.indices) {
                    error("Template render runtime const pool operand is out of range.")
                }
                constPool[index]
            }
            else -> operand
        }

    /**
     * Tracks the field before reading it, so even a failing read leaves the field recorded by the
     * tracker.
     */
    private fun readSharedDataField(
        sharedDataInstance: IUniDynamicSharedData,
        tracker: IDynamicSharedDataFieldTracker,
        fieldId: Int,
    ): Any? {
        tracker.track(sharedDataInstance, fieldId)
        return sharedDataInstance.getField(fieldId)
    }

    /**
     * A guard passes when any of its groups shares a set bit with its mask: groups (0, 0b10) and
     * (3, 0b1) pass if group 0 has bit 1 or group 3 has bit 0. A guard with no groups never
     * passes, so its range is always skipped.
     */
    private fun evaluateEffectGuard(
        sharedDataInstance: IUniDynamicSharedData,
        context: TemplateRenderExecutionContext,
        effectGuardEpoch: Int,
        effectGuards: List<TemplateRenderEffectGuard>,
        guardIndex: Int,
    ): Boolean {
        // Guard indexes outside the list fail rather than counting as passing or failing.
        if (guardIndex !in effectGuards.indices) {
            error("Template render runtime effect guard $guardIndex was not found.")
        }
        return effectGuards[guardIndex].groups.any { group ->
            val flags = readEffectGuardFlag(sharedDataInstance, context, group.flagGroup, effectGuardEpoch)
            (flags and group.mask) != 0
        }
    }

    // Stamps are reset when the epoch counter would reach Int.MAX_VALUE.
    private fun nextEffectGuardEpoch(context: TemplateRenderExecutionContext): Int {
        // Epoch 0 is never issued, so a zero stamp always reads as stale; on wrap-around all
        // stamps are cleared, so values cached under an earlier use of the same epoch number are
        // not taken as fresh.
        var nextEpoch = context.effectGuardFlagEpoch + 1
        if (nextEpoch == Int.MAX_VALUE) {
            context.effectGuardFlagStamps.fill(0)
            nextEpoch = 1
        }
        context.effectGuardFlagEpoch = nextEpoch
        return nextEpoch
    }

    /**
     * Returns the group's flags as of this epoch: the first read in an epoch calls
     * sharedDataInstance.getFlag and stamps the group, and later reads in the same epoch return
     * the cached value even if the shared data has changed.
     */
    private fun readEffectGuardFlag(
        sharedDataInstance: IUniDynamicSharedData,
        context: TemplateRenderExecutionContext,
        flagGroup: Int,
        effectGuardEpoch: Int,
    ): Int {
        if (flagGroup < 0) {
            error("Template render runtime effect guard flag group is invalid.")
        }
        // The arrays grow to exactly flagGroup + 1; new slots carry a stamp that matches no issued
        // epoch, so they load on first use.
        if (flagGroup >= context.effectGuardFlagValues.size) {
            val nextSize = flagGroup + 1
            context.effectGuardFlagValues = context.effectGuardFlagValues.copyOf(nextSize)
            context.effectGuardFlagStamps = context.effectGuardFlagStamps.copyOf(nextSize)
        }
        if (context.effectGuardFlagStamps[flagGroup] != effectGuardEpoch) {
            context.effectGuardFlagValues[flagGroup] = sharedDataInstance.getFlag(flagGroup)
            context.effectGuardFlagStamps[flagGroup] = effectGuardEpoch
        }
        return context.effectGuardFlagValues[flagGroup]
    }

    /**
     * Any Number is accepted and widened to Double, so Long values beyond 2^53 lose precision;
     * strings, booleans and null fail with the opcode and side in the message.
     */
    private fun requireNumericOperand(
        value: Any?,
        opName: String,
        side: String,
    ): Double = (value as? Number)?.toDouble() ?: error("Template render runtime $opName requires numeric $side operand.")

    /**
     * Falsy values are null, false, any number equal to zero or NaN, and the empty string;
     * everything else, including empty lists and "0", is truthy.
     */
    private fun isTruthy(value: Any?): Boolean =
        when (value) {
            null -> false
            is Boolean -> value
            is Number -> value.toDouble().let { number -> !number.isNaN() && number != 0.0 }
            is String -> value.isNotEmpty()
            else -> true
        }

    /**
     * Returns a negative, zero or positive value. A number against a string compares string forms,
     * and null becomes the empty string, so null sorts before "a" and compares equal to "".
     */
    private fun compareValues(
        left: Any?,
        right: Any?,
    ): Int {
        val leftNumber = left as? Number
        val rightNumber = right as? Number
        if (leftNumber != null && rightNumber != null) {
            return leftNumber.toDouble().compareTo(rightNumber.toDouble())
        }
        return left?.toString().orEmpty().compareTo(right?.toString().orEmpty())
    }

    /**
     * Returns null rather than throwing when out of range, so a peek past the end compares unequal
     * to any wrapper opcode.
     */
    private fun getOpAt(
        instructions: Array<TemplateRenderInstruction>,
        index: Int,
        count: Int,
    ): Int? =
        if (index in 0 until count) {
            instructions[index].op
        } else {
            null
        }

    /**
     * The two empty arrays are shared for the no-arguments and no-restore cases; having no
     * elements, they are never written.
     */
    private companion object {
        private val emptyIntArray = IntArray(0)
        private val emptyObjectArray = arrayOfNulls<Any>(0)

        // Resolves template factory executors of one renderer; without a lookup every template id fails.
        private fun createTemplateFactoryLookup(
            lookup: TemplateRenderFactoryLookup?,
            renderer: Int,
        ): (Int) -> TemplateRenderFactoryExecutor = { templateId -> lookup.requireTemplateRenderFactoryExecutor(templateId, renderer) }

        // GET_ARRAY_ITEM: an index past the end reads null, as a missing array item does in the template language.
        private fun readTemplateRenderIndexedValue(
            value: Any?,
            index: Int,
        ): Any? =
            when (value) {
                is List<*> -> value.getOrNull(index)
                is Array<*> -> value.getOrNull(index)
                else -> error("Template render runtime GET_ARRAY_ITEM expected a list value.")
            }

        // The anchor operand names a register (b >= 0), no anchor (-1: append) or the first child (-2: the 0 sentinel).
        private fun resolveInsertionAnchorValue(
            registers: Array<Any?>,
            operand: Int,
        ): Any? =
            when {
                // -2 yields the Int 0 rather than a register value; negative operands other than
                // -1 and -2 fail.
                operand >= 0 -> registers[operand]
                operand == -1 -> null
                operand == -2 -> 0
                else -> error("Template render runtime insertion anchor operand $operand is invalid.")
            }

        // RECYCLE_FOR instruction.c: bits 0-1 callback flags (1 key block, 2 type block), bits 2-4 v-for flags,
        // bits 5-14 the register holding the recycle context.
        private fun decodeRecycleForCallbackFlags(operand: Int): Int = operand and 3

        /**
         * Example: c = 28 gives (28 shr 2) and 7 = 7, all three v-for flags set; c = 4 gives 1.
         */
        private fun decodeRecycleForVForFlags(operand: Int): Int = (operand shr 2) and 7

        private fun resolveRecycleForIndex(
            operand: Int,
            regCount: Int,
            opName: String,
        ): Int {
            // Example: c = 7 shl 5 = 224 selects register 7. Ten bits allow registers 0-1023; a
            // negative c fails, as does an index at or beyond the register count.
            val index = (operand shr 5) and 0x3FF
            if (operand < 0 || index >= regCount) {
                error("Template render runtime $opName recycle context register is out of range.")
            }
            return index
        }

        // SLOT instruction.c: 1 getSlotProps block, 2 fallback block, 4 fallback wrapped in WITH_*_VAPOR_CTX.
        private fun hasSlotOutletGetSlotPropsBlock(flags: Int): Boolean = (flags and 1) != 0

        private fun hasSlotOutletFallbackBlock(flags: Int): Boolean = (flags and 2) != 0

        private fun slotOutletFallbackNeedsVaporCtx(flags: Int): Boolean = (flags and 4) != 0

        /**
         * Starts with empty raw slots, which the named and dynamic slot append opcodes fill before
         * a component is created from the source.
         */
        private fun createComponentSource(
            component: Any?,
            isSingleRoot: Boolean,
        ): TemplateRenderComponentSource = TemplateRenderComponentSource(component, TemplateRenderRawSlots(), isSingleRoot)

        private fun createDynamicComponentSource(
            getter: TemplateRenderBlockHandle,
            isSingleRoot: Boolean,
        ): TemplateRenderDynamicComponentSource = TemplateRenderDynamicComponentSource(getter, TemplateRenderRawSlots(), isSingleRoot)

        private fun requireComponentSource(
            value: Any?,
            opName: String,
        ): TemplateRenderComponentSource = value as? TemplateRenderComponentSource ?: error("Template render runtime $opName expected a component source register.")

        private fun requireDynamicComponentSource(
            value: Any?,
            opName: String,
        ): TemplateRenderDynamicComponentSource = value as? TemplateRenderDynamicComponentSource ?: error("Template render runtime $opName expected a dynamic component source register.")

        /**
         * Accepts either a source exposing rawSlots or bare raw slots, so slots can be appended to
         * component sources and to standalone slot collections alike; the error message names a
         * component source in both cases.
         */
        private fun requireRawSlots(
            value: Any?,
            opName: String,
        ): TemplateRenderRawSlots =
            (value as? TemplateRenderRawSlotsSource)?.rawSlots ?: value as? TemplateRenderRawSlots ?: error("Template render runtime $opName expected a component source register.")

        private fun appendNamedSlotSource(
            rawSlots: TemplateRenderRawSlots,
            slotName: String,
            renderBlock: TemplateRenderBlockHandle,
        ) {
            // Appends without checking for an existing entry of the same name.
            rawSlots.namedSlots += TemplateRenderNamedSlotSource(slotName, renderBlock)
        }

        private fun appendDynamicSlotSource(
            rawSlots: TemplateRenderRawSlots,
            renderBlock: TemplateRenderBlockHandle,
        ) {
            rawSlots.dynamicSources += renderBlock
        }

        /**
         * Null equals only null; numbers compare as Doubles, so Int 2 equals Long 2 and 2.0; other
         * values use equals, so "2" and 2 differ.
         */
        private fun valuesEqual(
            left: Any?,
            right: Any?,
        ): Boolean =
            if (left == null || right == null) {
                left == null && right == null
            } else if (left is Number && right is Number) {
                val leftNumber = left.toDouble()
                val rightNumber = right.toDouble()
                !leftNumber.isNaN() && !rightNumber.isNaN() && leftNumber == rightNumber
            } else {
                left == right
            }

        /**
         * Preparation-time check that EFFECT_GUARD_BIT has a non-negative flag group and a bit
         * index in 0-31, the range 1 shl b can express as a distinct bit. Example: b = 32 fails
         * here, since 1 shl 32 would wrap around to 1.
         */
        private fun validateEffectGuardOperands(render: List<TemplateRenderInstruction>) {
            render.forEachIndexed { index, instruction ->
                if (instruction.op == 32) {
                    if (instruction.a < 0 || instruction.b < 0 || instruction.b >= 32) {
                        error("Template render runtime render[$index] has invalid EFFECT_GUARD_BIT operands.")
                    }
                }
            }
        }

        /**
         * Callback counterpart of the check above, naming the callback id and instruction index in
         * the error.
         */
        private fun validateCallbackInstruction(
            instruction: TemplateRenderInstruction,
            callbackId: Int,
            index: Int,
        ) {
            if (instruction.op == 32) {
                if (instruction.a < 0 || instruction.b < 0 || instruction.b >= 32) {
                    error("Template render runtime callback $callbackId[$index] has invalid EFFECT_GUARD_BIT operands.")
                }
            }
        }
    }
}
