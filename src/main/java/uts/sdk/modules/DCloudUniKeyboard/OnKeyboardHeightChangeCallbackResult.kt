/*
 * Holds the keyboard height passed to each onKeyboardHeightChange callback.
 */
package uts.sdk.modules.DCloudUniKeyboard

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OnKeyboardHeightChangeCallbackResult(

    @JsonNotNull
    open var height: Number

) : UTSObject()
