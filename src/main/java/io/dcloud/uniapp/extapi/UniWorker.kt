package io.dcloud.uniapp.extapi

import io.dcloud.uts.worker.Worker
import io.dcloud.uts.worker.WorkerTaskImpl

/** Starts the task that [create] makes in a worker of its own. */
fun createWorker(create: () -> WorkerTaskImpl): Worker = Worker(create())
