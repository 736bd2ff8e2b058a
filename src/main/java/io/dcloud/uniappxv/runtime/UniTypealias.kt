package io.dcloud.uniappxv.runtime

/* ktlint-disable no-empty-file */
