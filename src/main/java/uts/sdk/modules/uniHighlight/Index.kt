/*
 * Builds a syntax highlighter from per-language grammars, which it stores as JSON text, and
 * returns four functions that tokenize through a native grammar engine. Handles come from
 * addGrammar and are released with destroyHandle. The first function keeps one handle per document
 * id until the second function releases it. The third makes and frees a handle on each call, and
 * the fourth keeps one per language and resets it before each use.
 */
package uts.sdk.modules.uniHighlight

import com.gardavex.ConvertedToken.ktToken
import com.gardavex.ConvertedToken.mapByteOffsetsToCharOffsets
import com.gardavex.scopeparser.MainActivity

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.compareTo
import io.dcloud.uts.resolveUTSKeyIterator
import io.dcloud.uts.split

fun createHighLighter(options : HighLighterOptions) : UTSPromise<CreateHighLighterRes> {
  val languages = options.languages;
  // Grammar JSON keyed by language; a missing key makes a call resolve to an empty array or to
  // null.
  val grammars : Map<String, String> = Map<String, String>();
  val activity = MainActivity();
  // Grammar handles used by single-line tokenizing, keyed by language
  val tokenHandles : Map<String, Long> = Map<String, Long>();
  // Grammar handles kept per document id
  val handles : Map<String, Long> = Map<String, Long>();
  for (lang in resolveUTSKeyIterator(languages)) {
   try {
    val g = languages.get(lang);
    // A language whose value throws while being read or stringified is skipped, so it behaves as
    // unknown.
    grammars.set(lang!!, JSON.stringify(g));
   } catch (error: Throwable) {}
  }
	return UTSPromise.resolve(CreateHighLighterRes(
		{ id : String, language : String, lines : UTSArray<String>, force : Boolean ->

			val grammar : String? = grammars.get(language);

			if (grammar == null) {
				return@CreateHighLighterRes UTSPromise.resolve(UTSArray<ILineTokens>())
			}

			var handling : Number? = handles.get(id)

			// When force is set, the document's handle is dropped so a fresh one is built from the
			// grammar below.
			if (force && handling != null) {
				activity.destroyHandle(handling.toLong())
				handles.delete(id)
				handling = null
			}

			if (handling == null) {
				handling = activity.addGrammar(language, grammar)
				handles.set(id, handling)
			}

			var i = 0

			val result = UTSArray<ILineTokens>()
			while (i < lines.length) {
				// Each line gets a trailing newline before it is tokenized.
				val line = "${lines[i]}\n".toString()
				val lineTokens = UTSArray<IToken>()
				// The tokenizer reports byte offsets; convert them to character offsets of the line
				val tokens = mapByteOffsetsToCharOffsets(line, (JSON.parse<UTSArray<ktToken>>(activity.tokenizeLine(handling.toLong(), language, line))
						?: UTSArray<ktToken>()).toTypedArray())
				for (token in tokens) {
					// The scope string is split on spaces, so "source.js keyword" gives
					// ["source.js", "keyword"].
					lineTokens.push(IToken(startIndex = token.start, endIndex = token.end, scopes = token.token.split(" ")))
				}
				// A null parse becomes an empty token list, so the result keeps one entry per
				// input line.
				result.push(ILineTokens(tokens = lineTokens))
				i++
			}
			UTSPromise.resolve(result)
		},
		{ id : String ->
			val h = handles.get(id)

			if (h != null) {
				activity.destroyHandle(h)
			}

			// The delete runs even when no handle was stored, so an unknown id changes nothing.
			handles.delete(id)
		},
		{ id, text ->
			val grammar : String? = grammars.get(id);

			if (grammar == null) {
				return@CreateHighLighterRes UTSPromise.resolve(UTSArray<ILineTokens>())
			}

			// Here id is the language key, and the handle lives only for this call.
			val handling = activity.addGrammar(id, grammar)

			// For example, "a\r\nb" gives ["a", "b"], which are tokenized as "a\n" and "b\n".
			val texts = text.split(UTSRegExp("\\r\\n|\\r|\\n", ""))

			val result = UTSArray<ILineTokens>()
			
			var i = 0
			while (i < texts.length) {
				val line = "${texts[i]}\n".toString()
				val lineTokens = UTSArray<IToken>()
				val tokens = JSON.parse<UTSArray<ktToken>>(activity.tokenizeLine(handling.toLong(), id, line))
				// A line whose tokenizer output parses to null is dropped, so the result can be
				// shorter than texts.
				if (tokens != null) {
					for (token in mapByteOffsetsToCharOffsets(line, tokens.toTypedArray())) {
						lineTokens.push(IToken(startIndex = token.start, endIndex = token.end, scopes = token.token.split(" ")))
					}
					result.push(ILineTokens(tokens = lineTokens))
				}
				i++
			}

			activity.destroyHandle(handling)
			
			UTSPromise.resolve(result)
		},
		{ id, text, extra ->
			val grammar : String? = grammars.get(id)

			if (grammar == null) {
				return@CreateHighLighterRes UTSPromise.resolve(null)
			}

			var handling : Long? = tokenHandles.get(id)

			if (handling == null) {
				handling = activity.addGrammar(id, grammar)
				tokenHandles.set(id, handling)
			}

			// The handle is cached per language and reset on every call rather than rebuilt.
			activity.resetHandle(handling)

			val lineTokens = UTSArray<IToken>()
			// Unlike the multi-line paths, text gets no trailing newline here.
			val tokens = JSON.parse<UTSArray<ktToken>>(activity.tokenizeLine(handling.toLong(), id, text));

			if (tokens != null) {
				for (token in mapByteOffsetsToCharOffsets(text, tokens.toTypedArray())) {
					lineTokens.push(IToken(startIndex = token.start, endIndex = token.end, scopes = token.token.split(" ")))
				}

				return@CreateHighLighterRes UTSPromise.resolve(ILineTokens(tokens = lineTokens))
			}

			UTSPromise.resolve(null)
		}
	))
}
