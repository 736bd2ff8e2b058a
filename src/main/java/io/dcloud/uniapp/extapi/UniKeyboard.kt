/*
 * Re-exports the keyboard functions and types: hiding the keyboard, and subscribing to height
 * changes. `offKeyboardHeightChange` takes a Number named `callbackId`, the same type that
 * `onKeyboardHeightChange` returns.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniKeyboard.HideKeyboardOptions
import uts.sdk.modules.DCloudUniKeyboard.OnKeyboardHeightChangeCallbackResult

val hideKeyboard: (options: HideKeyboardOptions) -> Unit = uts.sdk.modules.DCloudUniKeyboard.hideKeyboard
typealias HideKeyboardSuccess = uts.sdk.modules.DCloudUniKeyboard.HideKeyboardSuccess
typealias HideKeyboardOptions = uts.sdk.modules.DCloudUniKeyboard.HideKeyboardOptions
val onKeyboardHeightChange: (callback: (result: OnKeyboardHeightChangeCallbackResult) -> Unit) -> Number = uts.sdk.modules.DCloudUniKeyboard.onKeyboardHeightChange
val offKeyboardHeightChange: (callbackId: Number) -> Unit = uts.sdk.modules.DCloudUniKeyboard.offKeyboardHeightChange
typealias OnKeyboardHeightChangeCallbackResult = uts.sdk.modules.DCloudUniKeyboard.OnKeyboardHeightChangeCallbackResult
