/*
 * Result handed to the success callback, holding the temporary file's path.
 */
package io.dcloud.uniappxv.runtime

data class ViewToTempFilePathSuccess(
    var tempFilePath: String
)
