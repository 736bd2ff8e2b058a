/*
 * Reads compilerRuleVersion from a manifest's uni-app-x object and compares a config's active
 * version against 1.0.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.utils.UniLog
import org.json.JSONObject
import java.io.File

object CompilerRuleVersionChecker {
    /**
     * A null version counts as a mismatch, and comparing as Double makes both 1 and 1.0 match.
     */
    fun isMismatch(config: AppConfig): Boolean {
        return config.activeCompilerRuleVersion?.toDouble() != 1.0
    }

    fun readVersion(uniAppX: JSONObject?): Number? {
        // A non-numeric value, such as the string "1", gives null through the safe cast.
        return uniAppX?.opt("compilerRuleVersion") as? Number
    }

    /**
     * A non-file path returns null silently, while unreadable or malformed JSON is logged and
     * returns null.
     */
    fun readVersion(manifestFile: File): Number? {
        if (!manifestFile.isFile) {
            return null
        }
        return try {
            readVersion(JSONObject(manifestFile.readText()).optJSONObject("uni-app-x"))
        } catch (e: Exception) {
            UniLog.w("CompilerRuleVersionChecker", "read compiler rule version failed: ${manifestFile.path}", e)
            null
        }
    }
}
