/*
 * Tokenizes text with the uni-highlight module through UTSBridge, after registering its methods
 * and creating a highlighter with method 10 that knows one small grammar under the name demo.
 * tokenizeLines gives method 13 a callback that keeps the result, or the error when there is no
 * result, and reads it straight after the call. The tests therefore expect that callback to run
 * before the call returns.
 */
package uts.sdk.modules.uniHighlight

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HighlightTest {
    private val grammar = _uO(
        "scopeName" to "source.demo",
        "patterns" to _uA(_uO("include" to "#keywords"), _uO("match" to "\\d+", "name" to "constant.numeric")),
        "repository" to _uO("keywords" to _uO("match" to "\\b(let|const)\\b", "name" to "keyword.control")),
    )
    private lateinit var highlighter: Any

    @Before
    fun create() {
        UniUTSMethodRegister.registerUTSMethod()
        val id = UTSBridge.invokeUTSMethod("uni-highlight", 10, arrayOf(_uO("languages" to _uO("demo" to grammar))))
        highlighter = UTSBridge.getJavaScriptClassInstance(id as Int)!!
    }

    private fun tokenizeLines(lang: String, lines: UTSArray<String>): UTSArray<ILineTokens> {
        var answer: Any? = null
        val callback: (Any?, Any?) -> Unit = { result, error -> answer = result ?: error }
        UTSBridge.invokeUTSMethod("uni-highlight", 13, arrayOf(highlighter, callback, "doc", lang, lines, false))
        @Suppress("UNCHECKED_CAST")
        return answer as UTSArray<ILineTokens>
    }

    private fun spans(line: ILineTokens) = line.tokens.map { "${it.startIndex}-${it.endIndex} ${it.scopes.joinToString(" ")}" }

    @Test
    fun tokenSpansAreInCharactersAfterAMultiByteCharacter() {
        // "é" is one UTF-16 character but two bytes in UTF-8, so with character offsets "12" spans
        // 8-10, where byte offsets would give 9-11; the last span, 10-11, runs one past the
        // ten-character line.
        val result = tokenizeLines("demo", _uA("let é = 12", "const x"))
        assertEquals(2, result.size)
        assertEquals(listOf(
            "0-3 source.demo keyword.control",
            "3-8 source.demo",
            "8-10 source.demo constant.numeric",
            "10-11 source.demo",
        ), spans(result[0]))
        assertEquals("0-5 source.demo keyword.control", spans(result[1])[0])
    }

    @Test
    fun unknownLanguageGivesNoLines() {
        // An unknown language gives an empty array as the result, not an error.
        assertTrue(tokenizeLines("nolang", _uA("let x = 1")).isEmpty())
    }
}
