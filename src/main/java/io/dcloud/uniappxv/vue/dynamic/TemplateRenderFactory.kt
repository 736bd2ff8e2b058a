/*
 * Indexes template factories by templateId into dense slot lists, each wrapped in a
 * TemplateRenderFactoryLookup, built from a map, for one renderer, or for renderers 0 to 2 at
 * once. Executors are built lazily at two levels: each factory caches its own executor under a
 * lock, and each lookup fills an AtomicReferenceArray of executors by compare-and-set. The require
 * functions turn a null lookup or a missing id into IllegalStateException naming the renderer. The
 * map builder drops negative templateIds, while the list builders throw on them.
 */
package io.dcloud.uniappxv.vue.dynamic

import java.util.Collections
import java.util.concurrent.atomic.AtomicReferenceArray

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
  /**
   * The executor is built once with double-checked locking: the volatile read skips the lock once
   * it is set, and the second read inside synchronized stops two threads from both storing one.
   * Because it is declared in the body, this cache is left out of equals and copy, so a copy
   * builds its own executor.
   */
  @Volatile
  private var executorField: TemplateRenderFactoryExecutor? = null

  internal val executor: TemplateRenderFactoryExecutor get() = executorField ?: synchronized(this) {
    executorField ?: createTemplateRenderFactoryExecutor(this).also {
      executorField = it
    }
  }
}

/**
 * Throws for a negative templateId, since lookups use it as an array index.
 */
private fun TemplateRenderFactory.validateNonNegativeTemplateId(scope: String) {
    if (templateId < 0) {
        throw IllegalStateException("Template render runtime $scope does not support negative templateId.")
    }
}

/**
 * Builds a dense slot list sized to the largest non-negative key plus one, dropping negative keys.
 * An empty map or all-negative keys give an empty list. For example, keys 0 and 3 give [f0, null,
 * null, f3].
 */
internal fun Map<Int, TemplateRenderFactory>.createTemplateRenderFactoryLookup(): TemplateRenderFactoryLookup {
    val slots = if (isEmpty()) {
        emptyList()
    } else {
        val maxTemplateId = keys.maxOrNull() ?: -1
        if (maxTemplateId < 0) {
            emptyList()
        } else {
            val slots = arrayOfNulls<TemplateRenderFactory>(maxTemplateId + 1)
            forEach { (templateId, factory) ->
                if (templateId >= 0) {
                    slots[templateId] = factory
                }
            }
            slots.asList()
        }
    }
    return TemplateRenderFactoryLookup(slots)
}

internal fun TemplateRenderFactoryLookup.resolveTemplateRenderFactory(templateId: Int): TemplateRenderFactory? {
    // getOrNull returns null for a negative id, an id past the end, or a gap in the slots.
    return slots.getOrNull(templateId)
}

internal fun TemplateRenderFactoryLookup.resolveTemplateRenderFactoryExecutor(templateId: Int): TemplateRenderFactoryExecutor? {
    return resolveTemplateRenderFactoryExecutor(ensureTemplateRenderFactoryExecutorSlots(), templateId)
}

internal fun TemplateRenderFactoryLookup?.requireTemplateRenderFactory(
    templateId: Int,
    renderer: Int
): TemplateRenderFactory {
    // A null lookup and a missing id both throw. An unknown renderer id makes
    // resolveTemplateRendererName throw its own message first.
    if (this == null) {
        throw IllegalStateException(
            "Template render runtime requires templateFactoryLookup for renderer " +
                "${renderer.resolveTemplateRendererName()}."
        )
    }
    return resolveTemplateRenderFactory(templateId)
        ?: throw IllegalStateException(
            "Template render runtime could not find template factory " +
                "$templateId for renderer ${renderer.resolveTemplateRendererName()}."
        )
}

internal fun TemplateRenderFactoryLookup?.requireTemplateRenderFactoryExecutor(
    templateId: Int,
    renderer: Int
): TemplateRenderFactoryExecutor {
    if (this == null) {
        throw IllegalStateException(
            "Template render runtime requires templateFactoryLookup for renderer " +
                "${renderer.resolveTemplateRendererName()}."
        )
    }
    return resolveTemplateRenderFactoryExecutor(templateId)
        ?: throw IllegalStateException(
            "Template render runtime could not find template factory " +
                "$templateId for renderer ${renderer.resolveTemplateRendererName()}."
        )
}

/**
 * Creates the executor cache lazily, sized to the slot list at that moment. The outer check skips
 * locking once the cache exists, and the inner check under synchronized ensures only one array is
 * stored.
 */
internal fun TemplateRenderFactoryLookup.ensureTemplateRenderFactoryExecutorSlots(): AtomicReferenceArray<TemplateRenderFactoryExecutor> {
    executorSlots?.let { return it }
    return synchronized(this) {
        executorSlots ?: AtomicReferenceArray<TemplateRenderFactoryExecutor>(slots.size).also {
            executorSlots = it
        }
    }
}

internal fun TemplateRenderFactoryLookup.resolveTemplateRenderFactoryExecutor(
    executorSlots: AtomicReferenceArray<TemplateRenderFactoryExecutor>,
    templateId: Int
): TemplateRenderFactoryExecutor? {
    return when {
        templateId < 0 -> null
        templateId >= executorSlots.length() -> null
        else -> {
            executorSlots.get(templateId)?.let { return it }
            // A gap in the slot list has no factory, so the result is null.
            val factory = slots[templateId] ?: return null
            val executor = factory.executor
            // If another thread stored an executor first, the compare-and-set fails and that
            // stored executor is returned, so callers share one instance per slot.
            if (!executorSlots.compareAndSet(templateId, null, executor)) {
                executorSlots.get(templateId)?.let { return it }
            }
            executor
        }
    }
}

/**
 * Maps renderer ids 0, 1 and 2 to the names used in error messages; any other id throws.
 */
internal fun Int.resolveTemplateRendererName(): String {
    return when (this) {
        0 -> "element"
        1 -> "kotlin-element"
        2 -> "native-view"
        else -> throw IllegalStateException(
            "Unknown template render renderer $this for template lookup."
        )
    }
}

internal fun createTemplateRenderFactoryLookup(
    renderer: Int,
    templateFactories: List<TemplateRenderFactory>
): TemplateRenderFactoryLookup {
    // The first pass finds the largest templateId for this renderer and validates each match. If
    // none match, capacity stays -1 and the slots are empty.
    var capacity = -1
    templateFactories.forEach { factory ->
        if (factory.renderer == renderer) {
            factory.validateNonNegativeTemplateId("template factory lookup")
            if (factory.templateId > capacity) {
                capacity = factory.templateId
            }
        }
    }
    val slots = if (capacity < 0) {
        emptyList()
    } else {
        val rawSlots = arrayOfNulls<TemplateRenderFactory>(capacity + 1)
        // The second pass fills the array, and with duplicate templateIds the later factory wins.
        // For example, factories with ids 2 and 0 give [f0, null, f2].
        templateFactories.forEach { factory ->
            if (factory.renderer == renderer) {
                factory.validateNonNegativeTemplateId("template factory lookup")
                rawSlots[factory.templateId] = factory
            }
        }
        rawSlots.asList()
    }
    return TemplateRenderFactoryLookup(slots)
}

internal fun List<TemplateRenderFactory>.createRendererScopedTemplateRenderFactoryLookups(): List<TemplateRenderFactoryLookup?> {
    // The result index equals the renderer id, and the entry is null for a renderer with no
    // factories.
    return createRendererScopedTemplateRenderFactorySlots()
        .createRendererScopedTemplateRenderFactoryLookupsFromSlots()
}

// Renderer ids 0 until 3 each get their own slot list; factories with other renderers are skipped.
internal fun List<TemplateRenderFactory>.createRendererScopedTemplateRenderFactorySlots(): List<List<TemplateRenderFactory?>?> {
    // -1 marks a renderer that has no factories so far.
    val rendererCapacities = IntArray(3) { -1 }
    forEach { factory ->
        val renderer = factory.renderer
        if (renderer !in 0 until 3) {
            return@forEach
        }
        factory.validateNonNegativeTemplateId("renderer-scoped template factory lookup")
        if (factory.templateId > rendererCapacities[renderer]) {
            rendererCapacities[renderer] = factory.templateId
        }
    }
    val rendererSlots = arrayOfNulls<Array<TemplateRenderFactory?>?>(3)
    rendererCapacities.forEachIndexed { renderer, capacity ->
        rendererSlots[renderer] = if (capacity < 0) {
            null
        } else {
            arrayOfNulls(capacity + 1)
        }
    }
    forEach { factory ->
        val renderer = factory.renderer
        if (renderer !in 0 until 3) {
            return@forEach
        }
        factory.validateNonNegativeTemplateId("renderer-scoped template factory lookup")
        // The first pass created an array for every renderer it saw, sized past that renderer's
        // largest id, so this assertion and index hold.
        val slots = rendererSlots[renderer]!!
        slots[factory.templateId] = factory
    }
    // Both the outer list and each inner list are wrapped as unmodifiable.
    return Collections.unmodifiableList(rendererSlots.map { slots ->
        slots?.let { Collections.unmodifiableList(it.asList()) }
    })
}

internal fun List<List<TemplateRenderFactory?>?>.createRendererScopedTemplateRenderFactoryLookupsFromSlots(): List<TemplateRenderFactoryLookup?> {
    // Indexes are kept, so a null slot list leaves a null lookup at that renderer position.
    val lookups = arrayOfNulls<TemplateRenderFactoryLookup>(size)
    forEachIndexed { index, slots ->
        if (slots != null) {
            lookups[index] = TemplateRenderFactoryLookup(slots)
        }
    }
    return Collections.unmodifiableList(lookups.asList())
}

