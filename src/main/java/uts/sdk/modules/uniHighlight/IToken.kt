/*
 * Holds a token's start and end index plus its scopes. init assigns every lateinit field from the
 * constructor arguments.
 */
package uts.sdk.modules.uniHighlight

import io.dcloud.uts.UTSArray

open class IToken(startIndex: Number, endIndex: Number, scopes: UTSArray<String>) {
    open lateinit var startIndex: Number
    open lateinit var endIndex: Number
    open lateinit var scopes: UTSArray<String>
    init {
        this.startIndex = startIndex
        this.endIndex = endIndex
        this.scopes = scopes
    }
}
