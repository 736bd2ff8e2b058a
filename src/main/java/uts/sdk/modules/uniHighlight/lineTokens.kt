/*
 * Wraps a token array in a mutable tokens property, which is assigned during construction.
 */
package uts.sdk.modules.uniHighlight

import io.dcloud.uts.UTSArray
import kotlin.properties.Delegates

open class lineTokens (
    tokens: UTSArray<IToken>,
) {
    open var tokens: UTSArray<IToken> by Delegates.notNull()

    init {
        this.tokens = tokens
    }
}
