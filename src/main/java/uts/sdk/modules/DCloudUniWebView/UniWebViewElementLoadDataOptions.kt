/*
 * Options for loadData: the content, plus an optional base URL, MIME type and encoding.
 */
package uts.sdk.modules.DCloudUniWebView

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UniWebViewElementLoadDataOptions(
	@JsonNotNull
	open var data: String,
	open var baseURL: String? = null,
	open var mimeType: String? = null,
	open var encoding: String? = null
) : UTSObject()
