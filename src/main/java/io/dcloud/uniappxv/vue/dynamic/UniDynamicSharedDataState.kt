/*
 * Holds the field values and change flags of one shared-data class instance and renders it through
 * a template bundle. The bundle comes from a process-wide cache keyed by options.bundleKey, and
 * the class layout is read from it at construction. setField stores a value and sets the field's
 * bit in its flag group only when the value changed; getFlag reads those bits and resetFlags
 * clears them. Text layouts use a precompiled plan when the bundle has one, otherwise the raw
 * layout.
 */
package io.dcloud.uniappxv.vue.dynamic

@Suppress("UNUSED")
class UniDynamicSharedDataState(
	private val sharedData: IUniDynamicSharedData,
	private val options: UniDynamicSharedDataStateOptions,
) {
	/**
	 * Bytes are loaded and parsed only when no cached bundle exists for this key, so states with
	 * the same key share one bundle object.
	 */
	private val bundle: TemplateRenderBundle = UniDynamicSharedDataStateBundleCache.require(options.bundleKey, options.loadBundleBytes)
	private val sharedDataClass: DynamicSharedDataClassDefinition = bundle.requireSharedDataClass(options.sharedDataClassId)
	/**
	 * Resolved on the first createTextLayout call and reused afterwards.
	 */
	private val hostBindings: ITemplateRenderTextLayoutHostBindings by lazy {
		sharedData.resolveTextLayoutHostBindings()
	}
	private val sharedDataFields: List<TemplateRenderSharedField> = bundle.requireSharedDataFields(options.sharedDataClassId)
	private val fieldCount: Int = sharedDataClass.fieldCount.toInt()
	/**
	 * Indexed by fieldId, and ids with no field stay null, which setField rejects. A field id at
	 * or above fieldCount throws during construction.
	 */
	private val fieldsById: Array<TemplateRenderSharedField?> = Array<TemplateRenderSharedField?>(fieldCount) { null }.also { fieldsById ->
		sharedDataFields.forEach { field ->
			fieldsById[field.fieldId] = field
		}
	}
	private val fieldValues: Array<Any?> = arrayOfNulls(fieldCount)
	private val flagGroups: IntArray = IntArray(sharedDataClass.flagGroupCount)
	/**
	 * The name joins the bundle key and the requested class id, so key "a" and id 3 give "a#3".
	 */
	val classDefinition: UniDynamicSharedDataClassDefinition = UniDynamicSharedDataClassDefinition(
		options.bundleKey + "#" + options.sharedDataClassId,
		sharedDataClass.sharedDataClassId,
		fieldCount,
		sharedDataClass.flagGroupCount,
		sharedDataFields.map { field ->
			UniSharedDataDynamicFieldDefinition(
				field.fieldId,
				field.flagGroup,
				field.flagBit.toInt()
			)
		}
	)
	private var kotlinElementRuntime: TemplateRenderRuntime? = null
	private var nativeViewRuntime: TemplateRenderRuntime? = null

	fun createTextLayout(fid: Int, eid: Int, nodeId: Int): Any? {
		val fastPlan = bundle.textLayoutPlan(fid, eid)
		if (fastPlan != null) {
			return fastPlan.execute(
				nodeId,
				hostBindings.factoryAdapter,
				hostBindings.propertyAdapter,
				hostBindings.styleAdapter,
				options.styleHostFactory
			)
		}
		// A fid and eid with neither a plan nor a layout yields null.
		return executeTemplateRenderTextLayout(
			bundle.textLayout(fid, eid) ?: return null,
			nodeId,
			hostBindings.factoryAdapter,
			hostBindings.propertyAdapter,
			hostBindings.styleAdapter,
			options.styleHostFactory
		)
	}

	fun getField(fieldId: Int): Any? {
		if (fieldId < 0 || fieldId >= fieldValues.size) {
			throw IllegalStateException("UniDynamicSharedDataState field ${fieldId} is outside of class ${options.sharedDataClassId} range.")
		}
		return fieldValues[fieldId]
	}

	fun getFlag(flagGroupId: Int): Int {
		if (flagGroupId < 0 || flagGroupId >= flagGroups.size) {
			throw IllegalStateException("UniDynamicSharedDataState flagGroup ${flagGroupId} is outside of class ${options.sharedDataClassId} range.")
		}
		return flagGroups[flagGroupId]
	}

	/**
	 * Only drops the cached bundle for this key. This state keeps its own bundle and runtimes, and
	 * states created later reload the bytes.
	 */
	fun invalidate() {
		UniDynamicSharedDataStateBundleCache.invalidate(options.bundleKey)
	}

	fun renderKotlinElement(): Any? {
		// The first call builds this runtime from the bundle, warms it up and caches it. Later
		// calls reuse it and render the current sharedData.
		val runtime = kotlinElementRuntime ?: createTemplateRenderKotlinElementRuntime(
			bundle,
			sharedData.resolveKotlinElementHostBindings(),
			options.styleHostFactory
		).also {
			it.warmup()
			kotlinElementRuntime = it
		}
		return runtime.render(sharedData).returnValue
	}

	fun renderNativeView(): Any? {
		val runtime = nativeViewRuntime ?: createTemplateRenderNativeViewRuntime(
			bundle,
			sharedData.resolveNativeViewHostBindings(),
			options.styleHostFactory
		).also {
			it.warmup()
			nativeViewRuntime = it
		}
		return runtime.render(sharedData).returnValue
	}

	/**
	 * Clears change bits only; field values are kept.
	 */
	fun resetFlags() {
		flagGroups.fill(0)
	}

	fun setField(fieldId: Int, value: Any?): Boolean {
		if (fieldId < 0 || fieldId >= fieldValues.size) {
			throw IllegalStateException("UniDynamicSharedDataState field ${fieldId} is outside of class ${options.sharedDataClassId} range.")
		}
		val field = fieldsById[fieldId]
			?: throw IllegalStateException("UniDynamicSharedDataState field ${fieldId} does not belong to class ${options.sharedDataClassId}.")
		// Comparison uses equals, so an equal but distinct value counts as unchanged, sets no flag
		// and returns false.
		if (fieldValues[fieldId] == value) {
			return false
		}
		fieldValues[fieldId] = value
		// OR keeps the bits of other fields in the same group. For example, a group holding 0b01
		// with flagBit 0b10 becomes 0b11.
		flagGroups[field.flagGroup] = flagGroups[field.flagGroup] or field.flagBit.toInt()
		return true
	}

	internal fun templateRenderBundle(): TemplateRenderBundle {
		return bundle
	}
}
