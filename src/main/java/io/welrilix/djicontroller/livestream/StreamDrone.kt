package io.welrilix.djicontroller.livestream

/**
 * Represents a drone available for streaming selection.
 */
data class StreamDrone(
    val id: String,
    val label: String,
    val serial: String? = null
)
