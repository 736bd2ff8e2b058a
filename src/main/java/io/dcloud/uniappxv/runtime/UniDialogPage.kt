package io.dcloud.uniappxv.runtime

/** A page shown as a dialog over its parent page. */
interface UniDialogPage : UniPage
