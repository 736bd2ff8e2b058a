/*
 * Wraps a required Android Bitmap in a UTSObject subclass.
 */
package uts.sdk.modules.DCloudUniCamera

import android.graphics.Bitmap
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ScreenShot(
    @JsonNotNull
    open var bitmap: Bitmap
) : UTSObject()
