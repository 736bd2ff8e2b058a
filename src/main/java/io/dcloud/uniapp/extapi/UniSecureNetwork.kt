/*
 * Exposes the module's secure network manager getter as a function reference that yields a
 * SecureNetworkManager when called.
 */
package io.dcloud.uniapp.extapi

import kotlin.reflect.KFunction
import uts.sdk.modules.DCloudUniSecureNetwork.SecureNetworkManager
import uts.sdk.modules.DCloudUniSecureNetwork.__getSecureNetworkManager as getModuleSecureNetworkManager

val __getSecureNetworkManager: KFunction<SecureNetworkManager> = ::getModuleSecureNetworkManager
