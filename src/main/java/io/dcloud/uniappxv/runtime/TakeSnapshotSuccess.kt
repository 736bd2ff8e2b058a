/*
 * Holds the temporary file path handed to the success callback of TakeSnapshotOptions.
 */
package io.dcloud.uniappxv.runtime

data class TakeSnapshotSuccess(
    var tempFilePath: String
)
