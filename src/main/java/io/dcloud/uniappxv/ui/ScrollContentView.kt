package io.dcloud.uniappxv.ui

import android.content.Context

/** The single content child of a scroll container: it holds the scroll-view's child nodes and is sized to the content. */
class ScrollContentView(context: Context) : OverflowViewGroup(context)
