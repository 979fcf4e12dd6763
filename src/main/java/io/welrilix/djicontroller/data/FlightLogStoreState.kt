/*
 * Serializable state holding flight log records and a nextId defaulting to 1.
 */
package io.welrilix.djicontroller.data

import kotlinx.serialization.Serializable

@Serializable
data class FlightLogStoreState(
    val nextId: Long = 1L,
    val records: List<FlightLogRecord> = emptyList(),
)
