/*
 * Exposes the dialog page open and close functions as package-level values.
 */
package io.dcloud.uniapp.extapi

val openDialogPage = uts.sdk.modules.DCloudUniDialogPage.openDialogPage
val closeDialogPage = uts.sdk.modules.DCloudUniDialogPage.closeDialogPage
