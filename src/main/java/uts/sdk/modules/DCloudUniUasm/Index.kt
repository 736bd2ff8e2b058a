package uts.sdk.modules.DCloudUniUasm

import io.dcloud.uts.UTSPromise

/** The uasm libraries loaded so far, by library name. */
private val loadedLibraries = HashSet<String>()

/** "libUasmX.so" (or "UasmX") to the name System.loadLibrary takes: "UasmX". */
private fun libraryName(module: String): String =
    module.substringAfterLast('/').removePrefix("lib").removeSuffix(".so")

/**
 * Loads the native library of the uasm module [module] once, then hands back what [loader] makes of it
 * (the module's entry object). An unloadable library throws UnsatisfiedLinkError.
 */
fun <T> loadUasmSync(module: String, loader: (() -> T)? = null): T {
    val name = libraryName(module)
    synchronized(loadedLibraries) {
        if (!loadedLibraries.contains(name)) {
            System.loadLibrary(name)
            loadedLibraries.add(name)
        }
    }
    @Suppress("UNCHECKED_CAST")
    return loader?.invoke() as T
}

/** [loadUasmSync] as a promise: rejected with the load error. */
fun <T> loadUasm(module: String, loader: (() -> T)? = null): UTSPromise<T> {
    return UTSPromise { resolve, reject ->
        try {
            resolve(loadUasmSync(module, loader))
        } catch (e: Throwable) {
            reject(e)
        }
    }
}
