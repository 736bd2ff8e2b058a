/*
 * Per-row shared data for the list driven by f: it reports the page template path and hands its
 * page scope to UniSharedData.
 */
package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uniappxv.shareddata.UniSharedDataPage

class UniScanCodePageSharedData_VFor0: UniSharedData {

    private val _filename: String = "uni_modules/uni-scanCode/pages/scanCode/scanCode.uvue";
    override fun get_filename():String {
        return _filename;
    }

    public constructor(scope: UniSharedDataPage): super(scope) {
    }
}
