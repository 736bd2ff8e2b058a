package io.dcloud.uniappxv.shareddata

internal class UniSharedDataApp : UniSharedData() {

}
