package uts.sdk.modules.aimcbdPnvs

import io.dcloud.uts.UTSObject

/**
 * 界面配置项，均为可选
 */
class PnvsUiOptions(
  var loginBtnText: String? = null,
  var switchText: String? = null,
  var dialogBottom: Boolean? = null,
  var appName: String? = null,
  var appSubtitle: String? = null,
  var pageTitle: String? = null,
  var privacyOneName: String? = null,
  var privacyOneUrl: String? = null,
  var privacyTwoName: String? = null,
  var privacyTwoUrl: String? = null,
  var privacyChecked: Boolean? = null,
  var landscape: Boolean? = null,
) : UTSObject()
