package io.dcloud.uniappxv.runtime
