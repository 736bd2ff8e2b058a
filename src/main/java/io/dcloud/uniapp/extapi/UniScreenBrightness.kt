/*
 * Re-exports the screen brightness module's three functions (set brightness, get brightness, keep
 * screen on) as package-level values, each taking its options object and returning nothing.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniScreenBrightness.GetScreenBrightnessOptions
import uts.sdk.modules.DCloudUniScreenBrightness.SetKeepScreenOnOptions
import uts.sdk.modules.DCloudUniScreenBrightness.SetScreenBrightnessOptions

val setScreenBrightness: (options: SetScreenBrightnessOptions) -> Unit = uts.sdk.modules.DCloudUniScreenBrightness.setScreenBrightness
val getScreenBrightness: (options: GetScreenBrightnessOptions) -> Unit = uts.sdk.modules.DCloudUniScreenBrightness.getScreenBrightness
val setKeepScreenOn: (options: SetKeepScreenOnOptions) -> Unit = uts.sdk.modules.DCloudUniScreenBrightness.setKeepScreenOn
