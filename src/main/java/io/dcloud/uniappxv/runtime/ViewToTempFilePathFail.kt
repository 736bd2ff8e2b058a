/*
 * Carries the error message handed to the fail callback of ViewToTempFilePathOptions.
 */
package io.dcloud.uniappxv.runtime

data class ViewToTempFilePathFail(
    var errMsg: String
)
