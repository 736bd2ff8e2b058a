/*
 * Loads the native scopeparser library and declares its handle-based calls to add grammars, reset,
 * tokenize lines and destroy.
 */
package com.gardavex.scopeparser

class MainActivity {

  companion object {
    init {
      System.loadLibrary("scopeparser")
    }
  }

  external fun addGrammar(langId: String, jsonText: String): Long

  external fun destroyHandle(handle: Long)

  external fun resetHandle(handle: Long)

  external fun tokenizeLine(handle: Long, langId: String, lineText: String): String
}
