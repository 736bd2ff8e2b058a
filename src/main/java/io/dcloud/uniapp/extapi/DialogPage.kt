/*
 * Re-exports the native open and close dialog page functions from js_invoke as function
 * references.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.js_invoke.nativeCloseDialogPage as jsNativeCloseDialogPage
import io.dcloud.uniappxv.js_invoke.nativeOpenDialogPage as jsNativeOpenDialogPage
import io.dcloud.uniappxv.runtime.UniPage
import kotlin.reflect.KFunction

val nativeOpenDialogPage: KFunction<UniPage?> = ::jsNativeOpenDialogPage

val nativeCloseDialogPage: KFunction<Any?> = ::jsNativeCloseDialogPage
