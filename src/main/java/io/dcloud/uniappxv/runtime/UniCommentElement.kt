package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.UniElementImpl

// A comment node: it takes a place among its parent's children but never has a native view.
class UniCommentElement(var data: String) : UniElementImpl()
