// Stand-in for the native libscopeparser (a TextMate-grammar tokenizer behind com.gardavex.scopeparser.MainActivity),
// as a Robolectric shadow. It keeps grammars by handle and tokenizes a line with the grammar's own `match` rules
// (top-level `patterns`, following `include`s of the `repository`) through java.util.regex. Tokens cover the whole
// line: each is {start, end, token} with UTF-8 byte offsets and the space-separated scopes (the grammar's scopeName,
// then the rule's name).
package shadows

import com.gardavex.scopeparser.MainActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern

@Implements(MainActivity::class)
class ShadowScopeParser {
    private class Rule(val pattern: Pattern, val name: String?)
    private class Grammar(val scopeName: String, val rules: List<Rule>)

    companion object {
        private val grammars = ConcurrentHashMap<Long, Grammar>()
        private val nextHandle = AtomicLong(0)

        private fun collect(node: JsonObject, repository: JsonObject?, into: MutableList<Rule>, seen: MutableSet<String>) {
            node.getAsJsonArray("patterns")?.forEach { collectRule(it.asJsonObject, repository, into, seen) }
        }

        private fun collectRule(rule: JsonObject, repository: JsonObject?, into: MutableList<Rule>, seen: MutableSet<String>) {
            val include = rule.get("include")?.asString
            if (include != null) {
                val key = include.removePrefix("#")
                val target = repository?.getAsJsonObject(key)
                // Only `#name` includes are followed here. `$self`, `$base` and other grammars'
                // scope names, which TextMate grammars may include, are dropped.
                if (include.startsWith("#") && target != null && seen.add(key)) collectRule(target, repository, into, seen)
                return
            }
            // Unlike TextMate, this stub gives `begin`/`end` rules no token of their own. Only
            // their inner patterns are kept.
            rule.get("match")?.asString?.let { into.add(Rule(Pattern.compile(it), rule.get("name")?.asString)) }
            collect(rule, repository, into, seen)
        }

        private fun bytes(text: String, from: Int, to: Int) = text.substring(from, to).toByteArray(Charsets.UTF_8).size
    }

    @Implementation
    fun addGrammar(langId: String, jsonText: String): Long {
        val json = JsonParser.parseString(jsonText).asJsonObject
        val rules = ArrayList<Rule>()
        collect(json, json.getAsJsonObject("repository"), rules, HashSet())
        val handle = nextHandle.incrementAndGet()
        grammars[handle] = Grammar(json.get("scopeName")?.asString ?: "source.$langId", rules)
        return handle
    }

    @Implementation
    fun destroyHandle(handle: Long) {
        grammars.remove(handle)
    }

    @Implementation
    fun resetHandle(handle: Long) {
        // match rules keep no state between lines
    }

    @Implementation
    fun tokenizeLine(handle: Long, langId: String, lineText: String): String {
        val grammar = grammars[handle] ?: return "[]"
        val tokens = com.google.gson.JsonArray()
        fun emit(from: Int, to: Int, name: String?) {
            if (from >= to) return
            tokens.add(JsonObject().apply {
                addProperty("start", bytes(lineText, 0, from))
                addProperty("end", bytes(lineText, 0, to))
                addProperty("token", if (name == null) grammar.scopeName else "${grammar.scopeName} $name")
            })
        }
        var pos = 0
        while (pos < lineText.length) {
            // the rule matching earliest wins; on a tie, the first in the grammar
            var best: java.util.regex.Matcher? = null
            var bestRule: Rule? = null
            for (rule in grammar.rules) {
                val m = rule.pattern.matcher(lineText)
                if (m.find(pos) && m.end() > m.start() && (best == null || m.start() < best.start())) {
                    best = m
                    bestRule = rule
                }
            }
            if (best == null) break
            emit(pos, best.start(), null)
            emit(best.start(), best.end(), bestRule!!.name)
            pos = best.end()
        }
        emit(pos, lineText.length, null)
        return tokens.toString()
    }
}
