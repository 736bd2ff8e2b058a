/*
 * Answers which providers the app has for a service, either synchronously or through callbacks.
 * getProviderSync first checks the service name against SERVICES and returns null for unknown
 * names. For known names it builds parallel arrays of ids and objects from providersOf, which
 * always returns an empty list. getProvider wraps the sync call and turns null into a fail with
 * SERVICE_NOT_SUPPORTED_CODE. On both paths complete then receives the same object that went to
 * success or fail.
 */
package uts.sdk.modules.DCloudUniGetProvider

import io.dcloud.uniapp.IUniError
import io.dcloud.uniapp.UniError
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

// The providers this app has, by service ("payment", "oauth", "share", "push", "location").

val SERVICES = setOf("payment", "oauth", "share", "push", "location")

const val SERVICE_NOT_SUPPORTED_CODE = 110600

open class GetProviderSuccess(
    @JsonNotNull open var service: String,
    @JsonNotNull open var provider: UTSArray<String>,
    @JsonNotNull open var providers: UTSArray<Any>,
    @JsonNotNull open var errMsg: String = "getProvider:ok",
) : UTSObject()

interface GetProviderFail : IUniError

open class GetProviderFailImpl(errCode: Number, errMsg: String) : UniError("uni-getProvider", errCode, errMsg), GetProviderFail

open class GetProviderOptions(
    @JsonNotNull open var service: String,
    open var success: ((result: GetProviderSuccess) -> Unit)? = null,
    open var fail: ((result: GetProviderFail) -> Unit)? = null,
    open var complete: ((result: Any) -> Unit)? = null,
) : UTSObject()

open class GetProviderSyncOptions(@JsonNotNull open var service: String) : UTSObject()

open class GetProviderSyncSuccess(
    @JsonNotNull open var service: String,
    @JsonNotNull open var providerIds: UTSArray<String>,
    @JsonNotNull open var providerObjects: UTSArray<Any>,
) : UTSObject()

/** The provider objects of [service] with their ids: no provider module is in this app, so there are none. */
private fun providersOf(service: String): List<Pair<String, Any>> = emptyList()

/**
 * For a known service the result is never null but holds empty arrays: "share" gives ids [] and
 * objects [].
 */
val getProviderSync: (options: GetProviderSyncOptions) -> GetProviderSyncSuccess? = { options ->
    if (!SERVICES.contains(options.service)) {
        // Null is the only signal of an unknown service; getProvider turns it into the fail path.
        null
    } else {
        val found = providersOf(options.service)
        // Ids and objects come from the same pairs, so index i of both arrays refers to one
        // provider.
        GetProviderSyncSuccess(options.service, UTSArray(found.map { it.first }), UTSArray(found.map { it.second }))
    }
}

val getProvider: (options: GetProviderOptions) -> Unit = { options ->
    val found = getProviderSync(GetProviderSyncOptions(options.service))
    if (found == null) {
        // The message carries the asked name, e.g. "getProvider:fail service not supported: map".
        val error = GetProviderFailImpl(SERVICE_NOT_SUPPORTED_CODE, "getProvider:fail service not supported: " + options.service)
        options.fail?.invoke(error)
        options.complete?.invoke(error)
    } else {
        val result = GetProviderSuccess(options.service, found.providerIds, found.providerObjects)
        options.success?.invoke(result)
        options.complete?.invoke(result)
    }
}
