package io.dcloud.uniappxv

import android.net.Uri

class UriResolver(val app: AppRuntime) : PlaceholderBase() {
    fun resolveUri(uri: Uri): Uri {
        var resolvedUrl = uri.toString()

        if (uri.isRelative) {
            val path = uri.encodedPath
            // A relative URI with an empty encoded path returns an empty Uri before any resolving.
            // A null path falls through to resolution.
            if (path != null && path.isEmpty()) {
                // 支持空 URL
                return Uri.parse("")
            }

            val environment: AppPathManager? = app.environment
            if (environment != null) {
                resolvedUrl = environment.resolveUrl(resolvedUrl, true)
            }
        } else {
            if (resolvedUrl.startsWith("unifile://")) {
                val environment: AppPathManager? = app.environment
                if (environment != null) {
                    resolvedUrl = environment.resolveUrl(resolvedUrl, true)
                }
            }
        }

        if (resolvedUrl.startsWith(UniResource.ASSET_PATH)) {
            resolvedUrl = resolvedUrl.replace(
                UniResource.ASSET_PATH, "asset:///"
            )
        }

        return Uri.parse(resolvedUrl)
    }
}
