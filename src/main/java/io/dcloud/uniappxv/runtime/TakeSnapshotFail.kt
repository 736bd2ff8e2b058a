/*
 * Holds the error message handed to the fail callback of TakeSnapshotOptions.
 */
package io.dcloud.uniappxv.runtime

data class TakeSnapshotFail (
    var errMsg: String
)
