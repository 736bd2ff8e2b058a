// Stand-in for DCloud's uni-app runtime (io.dcloud.uniapp), written from its callers in this tree:
// the error handed to `fail` callbacks and thrown by uni APIs (a JS Error), its interface and its cause.
package io.dcloud.uniapp

import io.dcloud.uniapp.extapi.AsyncApiResult
import io.dcloud.uts.UTSError

interface IUniError : AsyncApiResult {
    var errCode: Number
}

open class UniError(
    open var errSubject: String,
    override var errCode: Number,
    override var errMsg: String,
) : UTSError(errMsg), IUniError {
    constructor() : this("", 0, "")

    override var cause: Throwable? = null

    override val message: String get() = errMsg
}

/** The JS error that caused a UniError, known by its message. */
open class SourceError(message: String) : UTSError(message)
