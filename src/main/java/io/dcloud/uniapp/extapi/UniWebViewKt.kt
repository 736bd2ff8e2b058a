/*
 * Re-exports the web-view module's two context factories, under both spellings, as top-level
 * values of the JVM class UniWebViewKt.
 */
@file:JvmName("UniWebViewKt")

package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniWebView.WebViewContext

val createWebViewContext: Function2<String, ComponentPublicInstance?, WebViewContext?> = uts.sdk.modules.DCloudUniWebView.createWebViewContext
val createWebviewContext: Function2<String, ComponentPublicInstance?, WebViewContext?> = uts.sdk.modules.DCloudUniWebView.createWebviewContext
