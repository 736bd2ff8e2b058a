/*
 * Re-exports the module's provider lookups and their types. `getProvider` returns nothing, while
 * `getProviderSync` returns a GetProviderSyncSuccess that may be null. Each typealias gives the
 * same module type a name in this package.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniGetProvider.GetProviderOptions
import uts.sdk.modules.DCloudUniGetProvider.GetProviderSyncOptions
import uts.sdk.modules.DCloudUniGetProvider.GetProviderSyncSuccess

val getProvider: (options: GetProviderOptions) -> Unit = uts.sdk.modules.DCloudUniGetProvider.getProvider
typealias GetProviderOptions = uts.sdk.modules.DCloudUniGetProvider.GetProviderOptions
typealias GetProviderSyncSuccess = uts.sdk.modules.DCloudUniGetProvider.GetProviderSyncSuccess
val getProviderSync: (options: GetProviderSyncOptions) -> GetProviderSyncSuccess? = uts.sdk.modules.DCloudUniGetProvider.getProviderSync
typealias GetProviderSyncOptions = uts.sdk.modules.DCloudUniGetProvider.GetProviderSyncOptions
typealias GetProviderSuccess = uts.sdk.modules.DCloudUniGetProvider.GetProviderSuccess
