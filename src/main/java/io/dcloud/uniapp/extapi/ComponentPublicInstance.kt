/*
 * Resolves a component's page and element from string ids through the current app's page manager.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.UniPageImpl2
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniPage

open class ComponentPublicInstance @JvmOverloads constructor(
	val nodeId: String = "",
	val pageId: String = "",
	val uid: Int = -1,
) {

    open val `$el`: UniElement?
        get() {
            // nodeId must parse to a positive integer, e.g. "12"; "abc" or "0" give null, as does
            // a missing page.
            val nid = nodeId.toIntOrNull() ?: return null;
            if (nid <= 0) {
                return null;
            }
            val page = `$page` ?: return null;
            return page.getNodeById(nid);
        }

    open val `$page`: UniPage?
        get() {
            // pageId follows the same positive-integer rule before the lookup by id.
            val pid = pageId.toIntOrNull() ?: return null;
            if (pid <= 0) {
                return null;
            }
            val currentApp = HostEngine.currentApp ?: return null;
            return currentApp.pageManager.pagesById[pid] as UniPageImpl2?;
        }
}
