/*
 * Re-exports the loading indicator's show and hide functions. Both accept nullable options, and
 * show may return a UniPage or null.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniPage
import uts.sdk.modules.DCloudUniShowLoading.HideLoadingOptions
import uts.sdk.modules.DCloudUniShowLoading.ShowLoadingOptions

val showLoading: (options: ShowLoadingOptions?) -> UniPage? = uts.sdk.modules.DCloudUniShowLoading.showLoading
val hideLoading: (options: HideLoadingOptions?) -> Unit = uts.sdk.modules.DCloudUniShowLoading.hideLoading
