package io.dcloud.uniappxv

/** A page the launch splash can wait for. */
interface IPage {
    val pageReady: Boolean
}
