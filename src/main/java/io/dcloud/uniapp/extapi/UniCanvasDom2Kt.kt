/*
 * Exposes the canvas module's createCanvasContextAsync as a top-level value in this package.
 */
@file:JvmName("UniCanvasDom2Kt")

package io.dcloud.uniapp.extapi

@Suppress("USELESS_CAST", "UNCHECKED_CAST")
val createCanvasContextAsync = uts.sdk.modules.DCloudUniCanvasDom2.createCanvasContextAsync
