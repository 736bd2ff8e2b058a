/*
 * Caches parsed template bundles by key for the whole process. Each method synchronizes on this
 * object, so a bundle loads once per key until it is invalidated or cleared.
 */
package io.dcloud.uniappxv.vue.dynamic

internal object UniDynamicSharedDataStateBundleCache {
	private val bundles = LinkedHashMap<String, TemplateRenderBundle>()

	@Synchronized
	fun require(bundleKey: String, loadBundleBytes: (String) -> ByteArray): TemplateRenderBundle {
		return bundles.getOrPut(bundleKey) {
			createTemplateRenderBundle(loadBundleBytes(bundleKey))
		}
	}

	@Synchronized
	fun invalidate(bundleKey: String) {
		bundles.remove(bundleKey)
	}

	@Synchronized
	fun clear() {
		bundles.clear()
	}
}
