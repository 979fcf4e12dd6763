package io.welrilix.djicontroller

/**
 * Kinds of livestream operation that can be in progress.
 */
private enum class LivestreamOp { STARTING, RESUMING, STOPPING }
