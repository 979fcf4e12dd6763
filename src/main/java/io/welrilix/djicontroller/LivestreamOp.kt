/*
 * Kinds of livestream operation that can hold FPVActivity's single operation slot.
 */
package io.welrilix.djicontroller

internal enum class LivestreamOp { STARTING, RESUMING, STOPPING }
