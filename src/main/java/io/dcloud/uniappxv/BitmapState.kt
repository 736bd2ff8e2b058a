package io.dcloud.uniappxv

/** What a render node draws a bitmap from: the bitmap itself, or nothing when a software copy could not be made. */
sealed interface BitmapState

object EmptyResult : BitmapState
