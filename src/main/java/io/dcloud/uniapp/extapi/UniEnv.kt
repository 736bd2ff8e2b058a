package io.dcloud.uniapp.extapi

import io.dcloud.uniappxv.UniResource

/** The app's well-known paths, as uni.env gives them. */
open class UniEnv(open val CACHE_PATH: String)

fun getEnv(): UniEnv = UniEnv(UniResource.CACHE_PATH)
