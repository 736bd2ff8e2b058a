/*
 * Exposes the recorder module's getRecorderManager as a top-level function value in this package.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniRecorder.RecorderManager

val getRecorderManager: () -> RecorderManager = uts.sdk.modules.DCloudUniRecorder.getRecorderManager
