/*
 * Holds the options, worker and transaction number of the install in progress, so worker replies
 * can be matched to it.
 */
package uts.sdk.modules.DCloudUniInstallWgt

import io.dcloud.uts.worker.Worker

open class ActiveInstall {
	lateinit var options: InstallWgtOptions
	lateinit var worker: Worker
	lateinit var transactionId: Number

	constructor(
		options: InstallWgtOptions,
		worker: Worker,
		transactionId: Number
	) {
		this.options = options
		this.worker = worker
		this.transactionId = transactionId
	}
}
