/*
 * Holds the highlighter's operations as replaceable function properties. CreateHighLighter awaits
 * an instance and calls these functions, and all of them except releaseSession return promises of
 * line tokens.
 */
package uts.sdk.modules.uniHighlight

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject
import io.dcloud.uts.UTSPromise

open class CreateHighLighterRes (
    open var tokenizeLines: (langId: String, sessionId: String, lines: UTSArray<String>, append: Boolean) -> UTSPromise<UTSArray<ILineTokens>>,
    open var releaseSession: (sessionId: String) -> Unit,
    open var tokenizeFullText: (langId: String, fullCodeText: String) -> UTSPromise<UTSArray<ILineTokens>>,
    open var tokenizeLine: (langId: String, lineText: String, state: Any) -> UTSPromise<ILineTokens>
    ): UTSObject() {
}
