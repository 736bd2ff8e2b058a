/*
 * An IUniError whose errCode is redeclared as a mutable Number for camera context failures.
 */
package uts.sdk.modules.DCloudUniCamera

import io.dcloud.uniapp.IUniError

interface CameraContextFail : IUniError {
    override var errCode: Number
}
