package io.dcloud.uniappxv

import java.util.concurrent.Executor

/** Settings of a network fetch: the executor that cancellations requested on the main thread run on. */
class ProducerConfig(val executor: Executor)
