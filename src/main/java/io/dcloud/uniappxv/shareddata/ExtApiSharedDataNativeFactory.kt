/*
 * Turns a class name given as a string into a new shared-data object, for callers that know the
 * wanted type only by its simple name. The single lookup maps each known name to one constructor
 * call and hands back the result as UniSharedData, or null when the name is not listed. Each call
 * builds a fresh instance and no state is kept between calls, so the order of calls does not
 * matter. To support another class, both its import and a matching branch in the lookup must be
 * added, because nothing here finds classes by reflection.
 */
package io.dcloud.uniappxv.shareddata

import io.dcloud.uniapp.extapi.UniActionSheetPageSharedData
import io.dcloud.uniapp.extapi.UniActionSheetPageSharedData_VFor0
import io.dcloud.uniapp.extapi.UniAdComponentSharedData
import io.dcloud.uniapp.extapi.UniButtonComponentSharedData
import io.dcloud.uniapp.extapi.UniCameraComponentSharedData
import io.dcloud.uniapp.extapi.UniCanvasComponentSharedData
import io.dcloud.uniapp.extapi.UniCheckboxComponentSharedData
import io.dcloud.uniapp.extapi.UniCheckboxGroupComponentSharedData
import io.dcloud.uniapp.extapi.UniChooseLocationPageSharedData
import io.dcloud.uniapp.extapi.UniChooseLocationPageSharedData_VFor0
import io.dcloud.uniapp.extapi.UniDanmakuComponentSharedData
import io.dcloud.uniapp.extapi.UniDanmakuComponentSharedData_VFor0
import io.dcloud.uniapp.extapi.UniEditorComponentSharedData
import io.dcloud.uniapp.extapi.UniFlowItemComponentSharedData
import io.dcloud.uniapp.extapi.UniFormComponentSharedData
import io.dcloud.uniapp.extapi.UniInputComponentSharedData
import io.dcloud.uniapp.extapi.UniLabelComponentSharedData
import io.dcloud.uniapp.extapi.UniListItemComponentSharedData
import io.dcloud.uniapp.extapi.UniListViewComponentSharedData
import io.dcloud.uniapp.extapi.UniLivePlayerComponentSharedData
import io.dcloud.uniapp.extapi.UniLivePusherComponentSharedData
import io.dcloud.uniapp.extapi.UniLoadingComponentSharedData
import io.dcloud.uniapp.extapi.UniMapComponentSharedData
import io.dcloud.uniapp.extapi.UniMatchMediaComponentSharedData
import io.dcloud.uniapp.extapi.UniNavigatorComponentSharedData
import io.dcloud.uniapp.extapi.UniOpenLocationPageSharedData
import io.dcloud.uniapp.extapi.UniPageContainerComponentSharedData
import io.dcloud.uniapp.extapi.UniPickerComponentSharedData
import io.dcloud.uniapp.extapi.UniPickerPageSharedData
import io.dcloud.uniapp.extapi.UniPickerPageSharedData_VFor0
import io.dcloud.uniapp.extapi.UniPickerPageSharedData_VFor1
import io.dcloud.uniapp.extapi.UniPickerPageSharedData_VFor2
import io.dcloud.uniapp.extapi.UniPickerPageSharedData_VFor3
import io.dcloud.uniapp.extapi.UniPickerPageSharedData_VFor4
import io.dcloud.uniapp.extapi.UniPickerPageSharedData_VFor5
import io.dcloud.uniapp.extapi.UniPickerPageSharedData_VFor6
import io.dcloud.uniapp.extapi.UniPickerPageSharedData_VFor7
import io.dcloud.uniapp.extapi.UniPickerViewColumnComponentSharedData
import io.dcloud.uniapp.extapi.UniPickerViewComponentSharedData
import io.dcloud.uniapp.extapi.UniPreviewImagePageSharedData
import io.dcloud.uniapp.extapi.UniPreviewImagePageSharedData_VFor0
import io.dcloud.uniapp.extapi.UniPreviewImagePageSharedData_VFor1
import io.dcloud.uniapp.extapi.UniProgressComponentSharedData
import io.dcloud.uniapp.extapi.UniRadioComponentSharedData
import io.dcloud.uniapp.extapi.UniRadioGroupComponentSharedData
import io.dcloud.uniapp.extapi.UniRichTextComponentSharedData
import io.dcloud.uniapp.extapi.UniScanCodePageSharedData
import io.dcloud.uniapp.extapi.UniScanCodePageSharedData_VFor0
import io.dcloud.uniapp.extapi.UniShowLoadingPageSharedData
import io.dcloud.uniapp.extapi.UniSliderComponentSharedData
import io.dcloud.uniapp.extapi.UniStickyHeaderComponentSharedData
import io.dcloud.uniapp.extapi.UniStickySectionComponentSharedData
import io.dcloud.uniapp.extapi.UniSwiperComponentSharedData
import io.dcloud.uniapp.extapi.UniSwiperComponentSharedData_VFor0
import io.dcloud.uniapp.extapi.UniSwiperItemComponentSharedData
import io.dcloud.uniapp.extapi.UniSwitchComponentSharedData
import io.dcloud.uniapp.extapi.UniTextareaComponentSharedData
import io.dcloud.uniapp.extapi.UniUniModalPageSharedData
import io.dcloud.uniapp.extapi.UniUniPreviewImageItemComponentSharedData
import io.dcloud.uniapp.extapi.UniVerifyTemplatePagePageSharedData
import io.dcloud.uniapp.extapi.UniVerifyWebPagePageSharedData
import io.dcloud.uniapp.extapi.UniVideoComponentSharedData
import io.dcloud.uniapp.extapi.UniWaterflowComponentSharedData
import io.dcloud.uniapp.extapi.UniWebViewComponentSharedData

/**
 * extApiShared data factory
 * Create a data-sharing class by specifying the class name
 */
class ExtApiSharedDataNativeFactory {

    /**
     * The factory is reached through this companion object, so no instance of the outer class is
     * ever needed.
     */
    companion object {
        /**
         * With JvmStatic, Java code can call ExtApiSharedDataNativeFactory.createFromNative
         * directly, without going through the Companion field. The caller must pass the simple
         * class name exactly as written in a branch below, with no package prefix. The options
         * argument is declared non-null even for the types that ignore it, so those callers still
         * have to supply one.
         */
        @JvmStatic
        fun createFromNative(className: String, pageIdOrScope: Any, options: UniSharedDataComponentOptions): UniSharedData? {
            // Names are matched by exact, case-sensitive string equality, and every branch string
            // is distinct, so the branch order never changes the result. The branches build three
            // kinds of object. Names ending in PageSharedData without a VFor suffix receive
            // pageIdOrScope unchanged, plus options. Names containing ComponentSharedData cast
            // pageIdOrScope to UniSharedDataPage and also receive options. Names with a _VForN
            // suffix cast pageIdOrScope the same way but receive no options. For example,
            // "UniPickerPageSharedData" with any pageIdOrScope value builds a picker page object.
            // "UniSliderComponentSharedData" works only if pageIdOrScope is a UniSharedDataPage,
            // since otherwise the cast throws ClassCastException and nothing is returned.
            // "UniPickerPageSharedData_VFor3" drops options. An unlisted or misspelled name such
            // as "UniSliderSharedData" reaches else and yields null, so callers must handle a null
            // result.
            return when (className) {
                "UniVerifyTemplatePagePageSharedData" -> UniVerifyTemplatePagePageSharedData(pageIdOrScope, options)
                "UniUniModalPageSharedData" -> UniUniModalPageSharedData(pageIdOrScope, options)
                "UniPageContainerComponentSharedData" -> UniPageContainerComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniPreviewImagePageSharedData" -> UniPreviewImagePageSharedData(pageIdOrScope, options)
                "UniVerifyWebPagePageSharedData" -> UniVerifyWebPagePageSharedData(pageIdOrScope, options)
                "UniStickyHeaderComponentSharedData" -> UniStickyHeaderComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniSliderComponentSharedData" -> UniSliderComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniFormComponentSharedData" -> UniFormComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniRichTextComponentSharedData" -> UniRichTextComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniStickySectionComponentSharedData" -> UniStickySectionComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniCheckboxComponentSharedData" -> UniCheckboxComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniChooseLocationPageSharedData_VFor0" -> UniChooseLocationPageSharedData_VFor0(pageIdOrScope as UniSharedDataPage)
                "UniWebViewComponentSharedData" -> UniWebViewComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniOpenLocationPageSharedData" -> UniOpenLocationPageSharedData(pageIdOrScope, options)
                "UniSwitchComponentSharedData" -> UniSwitchComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniSwiperComponentSharedData" -> UniSwiperComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniRadioGroupComponentSharedData" -> UniRadioGroupComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniListItemComponentSharedData" -> UniListItemComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniLoadingComponentSharedData" -> UniLoadingComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniListViewComponentSharedData" -> UniListViewComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniActionSheetPageSharedData_VFor0" -> UniActionSheetPageSharedData_VFor0(pageIdOrScope as UniSharedDataPage)
                "UniPickerPageSharedData" -> UniPickerPageSharedData(pageIdOrScope, options)
                "UniUniPreviewImageItemComponentSharedData" -> UniUniPreviewImageItemComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniDanmakuComponentSharedData_VFor0" -> UniDanmakuComponentSharedData_VFor0(pageIdOrScope as UniSharedDataPage)
                "UniSwiperComponentSharedData_VFor0" -> UniSwiperComponentSharedData_VFor0(pageIdOrScope as UniSharedDataPage)
                "UniProgressComponentSharedData" -> UniProgressComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniRadioComponentSharedData" -> UniRadioComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniScanCodePageSharedData" -> UniScanCodePageSharedData(pageIdOrScope, options)
                "UniActionSheetPageSharedData" -> UniActionSheetPageSharedData(pageIdOrScope, options)
                "UniPickerComponentSharedData" -> UniPickerComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniVideoComponentSharedData" -> UniVideoComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniMatchMediaComponentSharedData" -> UniMatchMediaComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniLivePlayerComponentSharedData" -> UniLivePlayerComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniCheckboxGroupComponentSharedData" -> UniCheckboxGroupComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniCanvasComponentSharedData" -> UniCanvasComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniShowLoadingPageSharedData" -> UniShowLoadingPageSharedData(pageIdOrScope, options)
                "UniLabelComponentSharedData" -> UniLabelComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniButtonComponentSharedData" -> UniButtonComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniMapComponentSharedData" -> UniMapComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniTextareaComponentSharedData" -> UniTextareaComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniSwiperItemComponentSharedData" -> UniSwiperItemComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniPickerViewComponentSharedData" -> UniPickerViewComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniScanCodePageSharedData_VFor0" -> UniScanCodePageSharedData_VFor0(pageIdOrScope as UniSharedDataPage)
                "UniLivePusherComponentSharedData" -> UniLivePusherComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniDanmakuComponentSharedData" -> UniDanmakuComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniInputComponentSharedData" -> UniInputComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniFlowItemComponentSharedData" -> UniFlowItemComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniChooseLocationPageSharedData" -> UniChooseLocationPageSharedData(pageIdOrScope, options)
                "UniWaterflowComponentSharedData" -> UniWaterflowComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniAdComponentSharedData" -> UniAdComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniNavigatorComponentSharedData" -> UniNavigatorComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniEditorComponentSharedData" -> UniEditorComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniPickerViewColumnComponentSharedData" -> UniPickerViewColumnComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniCameraComponentSharedData" -> UniCameraComponentSharedData(pageIdOrScope as UniSharedDataPage, options)
                "UniPickerPageSharedData_VFor0" -> UniPickerPageSharedData_VFor0(pageIdOrScope as UniSharedDataPage)
                "UniPickerPageSharedData_VFor1" -> UniPickerPageSharedData_VFor1(pageIdOrScope as UniSharedDataPage)
                "UniPickerPageSharedData_VFor2" -> UniPickerPageSharedData_VFor2(pageIdOrScope as UniSharedDataPage)
                "UniPickerPageSharedData_VFor3" -> UniPickerPageSharedData_VFor3(pageIdOrScope as UniSharedDataPage)
                "UniPickerPageSharedData_VFor4" -> UniPickerPageSharedData_VFor4(pageIdOrScope as UniSharedDataPage)
                "UniPickerPageSharedData_VFor5" -> UniPickerPageSharedData_VFor5(pageIdOrScope as UniSharedDataPage)
                "UniPickerPageSharedData_VFor6" -> UniPickerPageSharedData_VFor6(pageIdOrScope as UniSharedDataPage)
                "UniPickerPageSharedData_VFor7" -> UniPickerPageSharedData_VFor7(pageIdOrScope as UniSharedDataPage)
                "UniPreviewImagePageSharedData_VFor0" -> UniPreviewImagePageSharedData_VFor0(pageIdOrScope as UniSharedDataPage)
                "UniPreviewImagePageSharedData_VFor1" -> UniPreviewImagePageSharedData_VFor1(pageIdOrScope as UniSharedDataPage)
                else -> { null }
            }
        }
    }
}
