package io.dcloud.uniappxv

/** What a page's root holds: a DOM body, or the tab bar shell that hosts other pages. */
enum class PageType {
    DOM,
    TAB_BAR
}
