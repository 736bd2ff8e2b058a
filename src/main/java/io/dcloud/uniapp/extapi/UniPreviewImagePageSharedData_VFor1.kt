/*
 * Ties a shared-data scope to the image preview page source path; get_filename is its only
 * override, and it adds no fields or rendering.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataPage

@Suppress("INAPPLICABLE_JVM_NAME")
class UniPreviewImagePageSharedData_VFor1(scope: UniSharedDataPage): UniSharedData(scope)
{
	
	private val _filename = "uni_modules/uni-previewImage/pages/previewImage/previewImage.uvue"
	override fun get_filename(): String? {
		return _filename
	}

}
