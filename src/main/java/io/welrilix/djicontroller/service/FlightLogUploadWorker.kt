package io.welrilix.djicontroller.service

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import io.welrilix.djicontroller.data.DataStoreManager
import io.welrilix.djicontroller.data.DroneDirectory
import io.welrilix.djicontroller.data.FlightLogStore
import io.welrilix.djicontroller.util.ApiClient
import java.io.File

/**
 * WorkManager worker that uploads a flight log file to the cloud.
 *
 * Updates the log's sync status in [FlightLogStore] while uploading.
 * If the upload fails, the work is marked for retry.
 */
class FlightLogUploadWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        const val TAG = "FlightLogUploadWorker"
        const val KEY_LOG_ID = "log_id"
        const val KEY_FILE_PATH = "file_path"
        const val KEY_SERIAL_NUMBER = "serial_number"
        const val KEY_MD5_HASH = "md5_hash"
    }

    override suspend fun doWork(): Result {
        // A missing id reads as -1. Every store update below is guarded by logId > 0, so the
        // upload still runs without status tracking.
        val logId = inputData.getLong(KEY_LOG_ID, -1)
        val filePath = inputData.getString(KEY_FILE_PATH)
            ?: return Result.failure()
        val serialNumber = inputData.getString(KEY_SERIAL_NUMBER)
        val md5Hash = inputData.getString(KEY_MD5_HASH)
            ?: return Result.failure()

        val store = FlightLogStore.getInstance(applicationContext)

        val file = File(filePath)
        // A missing file ends the work for good, after recording FAILED when an id exists.
        if (!file.exists()) {
            Log.e(TAG, "Flight log file not found: $filePath")
            if (logId > 0) {
                store.updateSyncStatus(logId, "FAILED")
            }
            return Result.failure()
        }

        // Mark as uploading
        if (logId > 0) {
            // Set before the network call so the log shows as in progress while it runs.
            store.updateSyncStatus(logId, "UPLOADING")
        }

        Log.i(TAG, "Uploading flight log: ${file.name} (${file.length()} bytes)")

        val response = upload(file, serialNumber, md5Hash)

        return if (response.success) {
            Log.i(TAG, "Upload succeeded: ${response.blobUrl}")
            if (logId > 0) {
                store.updateSyncStatus(
                    logId,
                    status = "SYNCED",
                    syncedAt = System.currentTimeMillis(),
                    blobUrl = response.blobUrl
                )
            }

            Result.success()
        } else {
            Log.e(TAG, "Upload failed: ${response.message}")
            if (logId > 0) {
                // FAILED is written even though a retry follows; the next attempt sets UPLOADING
                // again.
                store.updateSyncStatus(logId, "FAILED")
            }

            // Ask WorkManager to retry the upload
            Result.retry()
        }
    }

    /**
     * Route the upload based on whether this log's drone is known to the fleet.
     *
     * Known drone with a login session → [ApiClient.uploadFlightLogV2] with the
     * drone id. Otherwise (no session, blank serial number or no matching drone)
     * → unassociated [ApiClient.uploadFlightLog], so the log is still uploaded.
     */
    private suspend fun upload(
        file: File,
        serialNumber: String?,
        md5Hash: String
    ): ApiClient.FlightLogUploadResponse {
        val session = DataStoreManager.getSession(applicationContext)
        // The lookup needs both a session and a non-blank serial number; otherwise droneId stays
        // null.
        val droneId = if (session != null && !serialNumber.isNullOrBlank()) {
            DroneDirectory.findDroneIdBySerial(session, serialNumber)
        } else null

        // The session is checked again so its token can be used here.
        return if (session != null && droneId != null) {
            Log.i(TAG, "Uploading ${file.name} for drone $droneId (SN $serialNumber)")
            ApiClient.uploadFlightLogV2(session.token, file, droneId, md5Hash)
        } else {
            // Unassigned drone (or not logged in) — never drop the log.
            Log.i(TAG, "Uploading ${file.name} unassociated: SN $serialNumber matched no drone")
            ApiClient.uploadFlightLog(file, serialNumber, md5Hash)
        }
    }
}
