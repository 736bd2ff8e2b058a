package io.dcloud.uniappxv.shareddata
