/*
 * Re-exports the video module's createVideoContext, which takes a video id and an optional
 * component instance.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniVideo.VideoContext

val createVideoContext: (videoId: String, componentInstance: ComponentPublicInstance?) -> VideoContext? =
    uts.sdk.modules.DCloudUniVideo.createVideoContext
