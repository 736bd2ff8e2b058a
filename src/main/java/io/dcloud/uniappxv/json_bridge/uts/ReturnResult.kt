/*
 * Holds a response of type "return" that carries either params or an error message.
 */
package io.dcloud.uniappxv.json_bridge.uts

import android.text.TextUtils
import com.alibaba.fastjson.JSONObject

// 响应结果
class ReturnResult {
  val type: String = "return"
  var params: Any? = ""
  var errMsg: String = ""

  fun toJSON(): JSONObject {
    val data = JSONObject()
    data["type"] = type
    // A non-empty errMsg takes priority, so params are left out of the JSON once an error is set.
    if (TextUtils.isEmpty(errMsg)) {
      data["params"] = params
    } else {
      data["errMsg"] = errMsg
    }
    return data
  }

  fun updateError(newErrMsg: String) {
    // Each update resets the other field, so only the latest outcome remains.
    params = ""
    errMsg = newErrMsg
  }

  fun updateJSON(newParam: Any?) {
    params = newParam
    errMsg = ""
  }
}
