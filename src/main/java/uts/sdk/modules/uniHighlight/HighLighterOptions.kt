/*
 * Carries the languages object passed to createHighLighter, annotated JsonNotNull.
 */
package uts.sdk.modules.uniHighlight

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class HighLighterOptions (
    @JsonNotNull
    open var languages: UTSJSONObject): UTSObject() {
}
