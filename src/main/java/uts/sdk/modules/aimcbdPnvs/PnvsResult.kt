package uts.sdk.modules.aimcbdPnvs

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 结果对象：ok、code、token、msg 及可选的取消 / 其他方式登录标记
 */
class PnvsResult(
  @JsonNotNull
  var ok: Boolean = false,
  @JsonNotNull
  var code: String,
  @JsonNotNull
  var token: String,
  @JsonNotNull
  var msg: String,
  var cancelled: Boolean? = null,
  var otherLogin: Boolean? = null,
) : UTSObject()
