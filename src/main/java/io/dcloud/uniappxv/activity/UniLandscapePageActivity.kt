package io.dcloud.uniappxv.activity

/** Hosts a page whose orientation is landscape. */
class UniLandscapePageActivity : UniPageActivity()
