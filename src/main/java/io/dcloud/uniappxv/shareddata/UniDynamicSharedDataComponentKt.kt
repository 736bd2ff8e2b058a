/*
 * Builds state options from component options and adds the bundle byte loader and style host
 * factory supplied by the adapter. UniDynamicSharedData.configureDynamicState passes the same four
 * values.
 */
@file:JvmName("UniDynamicSharedDataComponentKt")

package io.dcloud.uniappxv.shareddata

import io.dcloud.uniappxv.vue.dynamic.UniDynamicSharedDataStateOptions
import io.dcloud.uniappxv.vue.dynamic_adapter.requireUniDynamicSharedDataLoadBundleBytes
import io.dcloud.uniappxv.vue.dynamic_adapter.requireUniDynamicSharedDataStyleHostFactory

internal fun dynamicStateOptions(
    options: UniDynamicSharedDataComponentOptions
): UniDynamicSharedDataStateOptions = UniDynamicSharedDataStateOptions(
    options.bundleKey,
    options.sharedDataClassId,
    requireUniDynamicSharedDataLoadBundleBytes(),
    requireUniDynamicSharedDataStyleHostFactory()
)
