/*
 * Handles a tab item's image-load result: results for a hidden item, or from a request whose id or
 * URL no longer match the item's revision and last image URL, are ignored; otherwise a load not
 * served from cache clears the image view's controller.
 */
package io.dcloud.uniappxv

import java.util.HashMap

class ControllerResetListener(
    private val owner: TabBarItemView,
    private val requestId: Long,
    private val requestUrl: String?
) : ImageLoadCallback {

    override fun onImageLoaded(value: String?, fromCache: Boolean, meta: HashMap<String, Any?>?) {
        val owner = owner
        val requestId = requestId
        val requestUrl = requestUrl
        if (owner.hidden) {
            return
        }
        if (requestId != owner.revision || requestUrl != owner.lastImageUrl) {
            return
        }
        if (!fromCache) {
            owner.tabImageView.controller = null
        }
    }
}
