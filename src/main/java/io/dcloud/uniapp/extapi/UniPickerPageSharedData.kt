package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.elementFactory
import io.dcloud.uniappxv.vue.nativeViewFactory

// Page shared data of uni-form's picker page, created by ExtApiSharedDataNativeFactory.
// The picker template (its v-for blocks UniPickerPageSharedData_VFor0..7) is not in this tree:
// only the page root is rendered here, no data fields are declared.
class UniPickerPageSharedData: UniSharedDataPage {
    constructor(scope: Any, options: UniSharedDataComponentOptions): super(scope, options)
    override fun get_filename(): String = "uni_modules/uni-form/pages/picker/picker.uvue"
    override fun _renderKotlinElement(): Any? {
        return elementFactory(_page, { p: UniPage -> p.createViewElement(_flatten != 0 && _flatten == 1) }, true)()
    }
    override fun _renderNativeView(): Any? {
        return nativeViewFactory(_page, { p: UniPage -> arrayOf<UniNativeBaseView>(p.createNativeView(_flatten != 0 && _flatten == 1)) }, true)()[0]
    }
}
