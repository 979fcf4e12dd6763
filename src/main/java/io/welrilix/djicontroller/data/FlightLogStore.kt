package io.welrilix.djicontroller.data

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Local persistence for drone flight logs, kept as a JSON file in
 * [Context.filesDir].
 *
 * All public APIs are `suspend` functions; file I/O is dispatched to [Dispatchers.IO].
 * A [Mutex] serialises read-modify-write cycles.
 */
class FlightLogStore private constructor(context: Context) {

    companion object {
        private const val TAG = "FlightLogStore"
        private const val FILE_NAME = "flight_logs.json"

        @Volatile
        private var INSTANCE: FlightLogStore? = null

        fun getInstance(context: Context): FlightLogStore =
            INSTANCE ?: synchronized(this) {
                // The singleton holds the application context, never an Activity.
                INSTANCE ?: FlightLogStore(context.applicationContext).also { INSTANCE = it }
            }
    }

    private val file = File(context.filesDir, FILE_NAME)
    private val mutex = Mutex()

    private val json = Json {
        // Unknown keys are skipped; otherwise the decode would fail and the store would read as
        // empty.
        ignoreUnknownKeys = true
    }

    // ── Read / Write helpers ─────────────────────────────────────────────────

    private suspend fun readState(): FlightLogStoreState = withContext(Dispatchers.IO) {
        if (!file.exists()) return@withContext FlightLogStoreState()
        try {
            json.decodeFromString<FlightLogStoreState>(file.readText())
        } catch (e: Exception) {
            // A file that fails to parse reads as empty, and the next write replaces it, so its
            // old records are lost.
            Log.e(TAG, "Failed to parse flight log store; resetting", e)
            FlightLogStoreState()
        }
    }

    private suspend fun writeState(state: FlightLogStoreState): Unit = withContext(Dispatchers.IO) {
        try {
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(json.encodeToString(state))
            // The rename replaces the file with fully written JSON; the fallback copies the temp
            // file's contents over it.
            if (!tmp.renameTo(file)) {
                // Rename failed — fall back to a direct write
                file.writeText(tmp.readText())
                tmp.delete()
            }
        } catch (e: Exception) {
            // Write errors are only logged, so insert still returns its id even when nothing was
            // saved.
            Log.e(TAG, "Failed to write flight log store", e)
        }
    }

    // ── Public API ───────────────────────────────────────────────────────────

    /**
     * Inserts a flight log record. Returns the auto-assigned [FlightLogRecord.id].
     */
    suspend fun insert(record: FlightLogRecord): Long = mutex.withLock {
        // readState and writeState take no lock themselves; holding the mutex keeps this
        // read-modify-write whole.
        val current = readState()
        // Ids come from the stored counter, not the list size: with nextId 5 the record gets 5 and
        // the file stores 6.
        val id = current.nextId
        val newRecord = record.copy(id = id)
        val newList = current.records + newRecord
        writeState(FlightLogStoreState(nextId = id + 1, records = newList))
        id
    }

    /**
     * Returns **all** MD5 hashes in the store regardless of status.
     */
    suspend fun getAllHashes(): List<String> = mutex.withLock {
        readState().records.map { it.md5Hash }
    }

    /**
     * Returns logs that need syncing: status is `PENDING` or `FAILED`,
     * ordered oldest-first.
     */
    suspend fun getUnsyncedLogs(): List<FlightLogRecord> = mutex.withLock {
        readState().records
            .filter { it.status == "PENDING" || it.status == "FAILED" }
            .sortedBy { it.createdAt }
    }

    /**
     * Returns **all** logs, newest-first.
     */
    suspend fun getAllLogs(): List<FlightLogRecord> = mutex.withLock {
        readState().records.sortedByDescending { it.createdAt }
    }

    /**
     * Updates the sync status of a record.
     */
    suspend fun updateSyncStatus(
        id: Long,
        status: String,
        syncedAt: Long? = null,
        blobUrl: String? = null,
    ) = mutex.withLock {
        val current = readState()
        val newList = current.records.map { record ->
            if (record.id == id) {
                /**
                 * Null arguments keep the stored values, so syncedAt and azureBlobUrl cannot be
                 * cleared here; an unknown id rewrites the list unchanged.
                 */
                record.copy(
                    status = status,
                    syncedAt = syncedAt ?: record.syncedAt,
                    azureBlobUrl = blobUrl ?: record.azureBlobUrl,
                )
            } else {
                record
            }
        }
        writeState(current.copy(records = newList))
    }
}
