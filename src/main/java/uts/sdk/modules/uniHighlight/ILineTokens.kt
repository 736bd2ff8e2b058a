/*
 * Holds the token list for one line. init sets the notNull-delegated tokens, so reading it never
 * throws.
 */
package uts.sdk.modules.uniHighlight

import io.dcloud.uts.UTSArray
import kotlin.properties.Delegates

open class ILineTokens(tokens: UTSArray<IToken>) {
    open var tokens: UTSArray<IToken> by Delegates.notNull<UTSArray<IToken>>();
    init {
        this.tokens = tokens;
    }
}
