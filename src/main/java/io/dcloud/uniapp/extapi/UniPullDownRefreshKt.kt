/*
 * Exposes the pull-down refresh module's start and stop functions as top-level function values in
 * this package.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniPullDownRefresh.StartPullDownRefreshOptions

val startPullDownRefresh: (StartPullDownRefreshOptions) -> Unit = uts.sdk.modules.DCloudUniPullDownRefresh.startPullDownRefresh

val stopPullDownRefresh: () -> Unit = uts.sdk.modules.DCloudUniPullDownRefresh.stopPullDownRefresh
