/*
 * Re-exports the module's wgt installer and its options type; the installer returns nothing.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniInstallWgt.InstallWgtOptions

val installWgt: (options: InstallWgtOptions) -> Unit = uts.sdk.modules.DCloudUniInstallWgt.installWgt
typealias InstallWgtOptions = uts.sdk.modules.DCloudUniInstallWgt.InstallWgtOptions
