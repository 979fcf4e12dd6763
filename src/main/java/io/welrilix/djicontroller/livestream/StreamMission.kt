package io.welrilix.djicontroller.livestream

/**
 * Represents a mission available for streaming selection.
 */
data class StreamMission(
    val id: String,
    val label: String,
    val droneId: String?,
    val droneLabel: String?
)
