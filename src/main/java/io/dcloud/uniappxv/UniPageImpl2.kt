package io.dcloud.uniappxv

import io.dcloud.uts.Map

open class UniPageImpl2(val pageId: Int, val url: String, val app: AppRuntime, pageProps: Map<String, Any?>?, val type: PageType) {
}
