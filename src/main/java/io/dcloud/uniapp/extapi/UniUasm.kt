/*
 * Provides loadUasm and loadUasmSync as top-level functions that forward the module name and
 * optional loader unchanged to DCloudUniUasm.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uts.UTSPromise

fun <T> loadUasm(module: String, loader: (() -> T)? = null): UTSPromise<T> {
	return uts.sdk.modules.DCloudUniUasm.loadUasm(module, loader);
}

fun <T> loadUasmSync(module: String, loader: (() -> T)? = null): T {
	return uts.sdk.modules.DCloudUniUasm.loadUasmSync(module, loader);
}
