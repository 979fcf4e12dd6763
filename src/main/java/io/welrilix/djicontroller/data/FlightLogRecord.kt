package io.welrilix.djicontroller.data

import kotlinx.serialization.Serializable

/**
 * One flight log known to [FlightLogStore]. [id] is assigned by the store on insert; [status] is
 * PENDING, UPLOADING, SYNCED or FAILED.
 */
@Serializable
data class FlightLogRecord(
    val id: Long = 0L,
    val filePath: String,
    val fileName: String,
    val serialNumber: String? = null,
    val md5Hash: String,
    val source: String,
    val status: String = "PENDING",
    val createdAt: Long = System.currentTimeMillis(),
    val syncedAt: Long? = null,
    val azureBlobUrl: String? = null,
)
