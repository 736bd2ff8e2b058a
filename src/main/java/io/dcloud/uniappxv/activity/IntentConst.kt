package io.dcloud.uniappxv.activity

/** Intent extras that carry a page to the activity hosting it. */
object IntentConst {
    const val APPID = "appid"
    const val APPID_INT = "appid_int"
    const val PAGE_ID = "page_id"
    const val PAGE_ORIENTATION = "page_orientation"
}
