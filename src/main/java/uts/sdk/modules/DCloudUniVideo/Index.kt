package uts.sdk.modules.DCloudUniVideo

import io.dcloud.uniapp.extapi.ComponentPublicInstance
import io.dcloud.uniapp.extapi.getCurrentPages
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus

/** The context of the `video` element of that id: in the component's tree, else on the top page or its top dialog. */
val createVideoContext = fun(videoId: String, componentInstance: ComponentPublicInstance?): VideoContext? {
	var el: UniElement? = null
	if (componentInstance != null) {
		el = componentInstance.`$el`?.parentElement?.querySelector("#" + videoId)
	} else {
		val pages = getCurrentPages()
		if (pages.length > 0) {
			val page = pages[pages.length - 1]
			el = page.querySelector("#" + videoId)
			if (el !is UniVideoElement && page.dialogPages.length > 0) {
				el = page.dialogPages[page.dialogPages.length - 1].querySelector("#" + videoId)
			}
		}
	}
	val video = el as? UniVideoElement ?: return null
	return VideoContextImpl(video)
}
