/*
 * Bundles a resolved list of values with optional string keys and two boolean markers, which
 * default to false; keys stays null unless supplied.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

class ResolvedSource (var values: UTSArray<Any>, var needsWrap: Boolean = false, var isReadonlySource: Boolean = false, var keys: UTSArray<String>? = null) : UTSObject() {}
