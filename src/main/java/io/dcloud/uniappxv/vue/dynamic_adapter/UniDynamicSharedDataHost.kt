package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniResource
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderStyleHostFactory
import java.io.FileNotFoundException

/** Loads a template-render bundle by its key: a path under the running app's `www` folder (assets or files). */
fun requireUniDynamicSharedDataLoadBundleBytes(): (String) -> ByteArray = { bundleKey ->
    val app = HostEngine.currentApp ?: throw IllegalStateException("No running app to load bundle '$bundleKey' from.")
    val path = app.environment.wwwDir + bundleKey
    (UniResource.openStream(path) ?: throw FileNotFoundException(path)).use { it.readBytes() }
}

fun requireUniDynamicSharedDataStyleHostFactory(): ITemplateRenderStyleHostFactory = AndroidTemplateRenderStyleHostFactory
