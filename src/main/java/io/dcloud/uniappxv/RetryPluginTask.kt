package io.dcloud.uniappxv

/** A retry posted on [SharedState.mainHandler]; a quitting app removes the current one. */
abstract class RetryPluginTask : Runnable
