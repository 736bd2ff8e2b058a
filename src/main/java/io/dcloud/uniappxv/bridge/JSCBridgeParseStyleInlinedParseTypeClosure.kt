/*
 * Captures the UTSJSONObject type for a reflective JSON parse.
 */
package io.dcloud.uniappxv.bridge

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.gson.reflect.TypeToken

class JSCBridgeParseStyleInlinedParseTypeClosure : TypeToken<UTSJSONObject>()
