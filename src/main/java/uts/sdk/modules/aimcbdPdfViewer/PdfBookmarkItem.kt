package uts.sdk.modules.aimcbdPdfViewer

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/** 目录树扁平化项 */
open class PdfBookmarkItem(
  @JsonNotNull
  var id: String,
  @JsonNotNull
  var title: String,
  @JsonNotNull
  var page: Number,
  @JsonNotNull
  var level: Number,
  @JsonNotNull
  var fitMode: Number,
  @JsonNotNull
  var left: Number,
  @JsonNotNull
  var top: Number,
  @JsonNotNull
  var right: Number,
  @JsonNotNull
  var bottom: Number,
  @JsonNotNull
  var zoom: Number,
  @JsonNotNull
  var pageWidth: Number,
  @JsonNotNull
  var pageHeight: Number
) : UTSObject()
