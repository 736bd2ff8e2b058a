/*
 * Exposes the camera module's createCameraContext as a top-level value in this package.
 */
@file:JvmName("UniCameraKt")

package io.dcloud.uniapp.extapi

@Suppress("USELESS_CAST", "UNCHECKED_CAST")
val createCameraContext = uts.sdk.modules.DCloudUniCamera.createCameraContext
