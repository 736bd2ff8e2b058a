/*
 * Public entry that drops all cached bundles, so later states reload them.
 */
@file:JvmName("UniDynamicSharedDataStateKt")

package io.dcloud.uniappxv.vue.dynamic

@Suppress("UNUSED")
fun clearUniDynamicSharedDataStateBundleCache() {
	UniDynamicSharedDataStateBundleCache.clear()
}
