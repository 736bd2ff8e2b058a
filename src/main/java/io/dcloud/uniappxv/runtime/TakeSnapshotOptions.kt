/*
 * Snapshot request settings: type defaults to file and format to png, and the success, fail and
 * complete callbacks are optional.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSObject

data class TakeSnapshotOptions(
    var type: String = "file",
    var format: String = "png",
    var success: ((TakeSnapshotSuccess) -> Unit)? = null,
    var fail: ((TakeSnapshotFail) -> Unit)? = null,
    var complete: ((Any) -> Unit)? = null
) : UTSObject()
