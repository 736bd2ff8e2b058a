package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderStyleHostFactory
import java.io.File

private const val ANDROID_ASSET_PREFIX = "/android_asset/"

/** Loads a template-render bundle by its key: a path under the running app's `www` folder (assets or files). */
fun requireUniDynamicSharedDataLoadBundleBytes(): (String) -> ByteArray = { bundleKey ->
    val app = HostEngine.currentApp ?: throw IllegalStateException("No running app to load bundle '$bundleKey' from.")
    val path = app.environment.wwwDir + bundleKey
    if (path.startsWith(ANDROID_ASSET_PREFIX)) {
        HostEngine.getApplication().assets.open(path.substring(ANDROID_ASSET_PREFIX.length)).use { it.readBytes() }
    } else {
        File(path).readBytes()
    }
}

fun requireUniDynamicSharedDataStyleHostFactory(): ITemplateRenderStyleHostFactory = AndroidTemplateRenderStyleHostFactory
