/*
 * App-level shared data with no scope, so _queueJobs returns at once.
 */
package io.dcloud.uniappxv.shareddata

class UniSharedDataApp : UniSharedData() {

}
