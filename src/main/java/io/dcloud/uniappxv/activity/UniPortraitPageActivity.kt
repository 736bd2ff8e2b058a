package io.dcloud.uniappxv.activity

/** Hosts a page whose orientation is portrait. */
class UniPortraitPageActivity : UniPageActivity()
