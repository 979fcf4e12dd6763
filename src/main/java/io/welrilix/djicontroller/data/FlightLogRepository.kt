/*
 * Finds DJI flight log text files in two places, a FlightRecord folder under the app's external
 * files dir and a user-granted document tree, and schedules an upload for each one that is new. A
 * file counts as new when its MD5 is not among the hashes held in FlightLogStore. Files from the
 * tree are first copied into app-private storage, so that hashing and the upload worker both work
 * on a plain File path. Both scans go through registerAndEnqueue, which schedules a WorkManager
 * job only after the store insert returns a positive id. persistTreeUri must run before
 * scanAndImport, which does nothing until a tree URI has been saved.
 */
package io.welrilix.djicontroller.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import io.welrilix.djicontroller.service.FlightLogUploadWorker
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Repository supporting three ingestion paths for DJI flight logs:
 *
 *  - [scanAndEnqueueNewLogs] — the DJI/FlightRecord directory under the app's external files dir.
 *  - [scanAndImport] — a user-authorized Storage Access Framework tree (see
 *    [persistTreeUri]); matching logs are copied into app-private storage first.
 *  - [retryFailedUploads] — re-enqueues logs that are not yet synced.
 */
class FlightLogRepository(private val context: Context) {

    /**
     * Shared store that holds the log records and their hashes, and that the dedup checks and
     * status updates in every path use.
     */
    private val store = FlightLogStore.getInstance(context)
    private val workManager = WorkManager.getInstance(context)

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Scan the local log directory for new DJI FlightRecord files.
     */
    suspend fun scanAndEnqueueNewLogs(serialNumber: String?) {
        val files = findLogFiles()
        if (files.isEmpty()) {
            Log.d(TAG, "No flight log files found")
            return
        }

        // The known hashes are read once, before the loop starts.
        val knownHashes = store.getAllHashes().toSet()
        var enqueued = 0

        for (file in files) {
            // A file that cannot be read is skipped without a record, so the next scan tries it
            // again.
            val md5 = computeMd5(file) ?: continue
            if (md5 in knownHashes) continue

            // Only a file whose insert succeeded counts toward the enqueued total.
            if (registerAndEnqueue(
                    filePath = file.absolutePath,
                    fileName = file.name,
                    serialNumber = serialNumber,
                    md5Hash = md5,
                    source = "MSDK"
                )
            ) {
                enqueued++
                Log.i(TAG, "Enqueued new flight log: ${file.name}")
            }
        }
        Log.i(TAG, "Scan complete: $enqueued new logs enqueued out of ${files.size} total files")
    }

    /**
     * Persist access to a user-chosen SAF tree URI (DJI log authorized folder).
     */
    suspend fun persistTreeUri(uri: Uri) {
        // The URI is saved even when taking the grant throws; the failure is only logged.
        try {
            context.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to take persistable permission for $uri", e)
        }
        DataStoreManager.saveDjiLogTreeUri(context, uri.toString())
    }

    /**
     * Scan the SAF tree for DJI flight log files, copy any new ones into
     * app-private storage, and enqueue uploads.
     */
    suspend fun scanAndImport(serialNumber: String?) {
        val treeUriString = DataStoreManager.getDjiLogTreeUri(context) ?: return
        // scanAndImport stops with a warning when the saved URI no longer resolves to a readable
        // directory.
        val tree = DocumentFile.fromTreeUri(context, Uri.parse(treeUriString))
        if (tree == null || !tree.isDirectory) {
            Log.w(TAG, "DJI log tree not accessible: $treeUriString")
            return
        }

        val candidates = mutableListOf<DocumentFile>()
        collectLogDocs(tree, candidates)
        if (candidates.isEmpty()) {
            Log.d(TAG, "No DJI flight logs found under authorized folder")
            return
        }

        val importDir = File(context.filesDir, IMPORT_SUBDIR).apply { mkdirs() }
        // The set is mutable so that hashes registered during this run are added, which means a
        // second document with identical bytes in the same tree is deleted as already known.
        val knownHashes = store.getAllHashes().toMutableSet()
        var enqueued = 0

        for (doc in candidates) {
            val name = doc.name ?: continue
            // The copy is named after the document; a name an earlier copy holds gets a number, so
            // a registered copy is never overwritten (or deleted below as already known).
            var dest = File(importDir, name)
            var copyNumber = 1
            // Candidates always end in .txt, so when DJIFlightRecord_a.txt is already taken the
            // next tried names are DJIFlightRecord_a_1.txt, then DJIFlightRecord_a_2.txt.
            while (dest.exists()) {
                dest = File(importDir, "${name.substringBeforeLast('.')}_${copyNumber++}.${name.substringAfterLast('.')}")
            }
            // A document that fails to copy is skipped, and copyDocToFile has already removed any
            // partial file.
            val copied = copyDocToFile(doc, dest) ?: continue
            val md5 = computeMd5(copied)
            // A copy that is unhashable or a duplicate is deleted, so the import folder keeps only
            // copies that have a record.
            if (md5 == null || md5 in knownHashes) {
                copied.delete()
                continue
            }
            // The record keeps the document's own name as fileName, while filePath points at the
            // possibly numbered copy.
            if (registerAndEnqueue(
                    filePath = copied.absolutePath,
                    fileName = name,
                    serialNumber = serialNumber,
                    md5Hash = md5,
                    source = "DJI_IMPORT"
                )
            ) {
                knownHashes.add(md5)
                enqueued++
                Log.i(TAG, "Imported DJI flight log: $name")
            } else {
                // Row was not inserted — drop the copy
                copied.delete()
            }
        }
        Log.i(TAG, "Import complete: $enqueued new logs imported out of ${candidates.size} candidates")
    }

    /** Re-enqueue any logs that are not yet synced; mark them FAILED if their file is gone. */
    suspend fun retryFailedUploads() {
        // Every unsynced log is queued again, and because each log's work has a unique name a job
        // that is still queued or running is not duplicated.
        val pending = store.getUnsyncedLogs()
        for (log in pending) {
            if (File(log.filePath).exists()) {
                enqueueUpload(log.id, log.filePath, log.serialNumber, log.md5Hash)
                Log.i(TAG, "Re-enqueued failed log: ${log.fileName}")
            } else {
                // A record whose file is missing is marked FAILED rather than queued for an upload
                // that could not read it.
                store.updateSyncStatus(log.id, "FAILED")
                Log.w(TAG, "Log file no longer exists: ${log.filePath}")
            }
        }
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    private suspend fun registerAndEnqueue(
        filePath: String,
        fileName: String,
        serialNumber: String?,
        md5Hash: String,
        source: String
    ): Boolean {
        val log = FlightLogRecord(
            filePath = filePath,
            fileName = fileName,
            serialNumber = serialNumber,
            md5Hash = md5Hash,
            source = source
        )
        // A non-positive id is treated as "not inserted", so no upload is scheduled and the caller
        // gets false.
        val logId = store.insert(log)
        if (logId <= 0L) return false
        enqueueUpload(logId, filePath, serialNumber, md5Hash)
        return true
    }

    /**
     * Walks the tree depth-first and collects files whose names start with DJIFlightRecord and end
     * in .txt, both ignoring case; for example, djiflightrecord_x.TXT matches.
     */
    private fun collectLogDocs(dir: DocumentFile, out: MutableList<DocumentFile>) {
        for (child in dir.listFiles()) {
            if (child.isDirectory) {
                collectLogDocs(child, out)
            } else {
                val name = child.name ?: continue
                if (name.startsWith(DJI_LOG_PREFIX, ignoreCase = true) &&
                    name.endsWith(".$LOG_EXTENSION", ignoreCase = true)
                ) {
                    out.add(child)
                }
            }
        }
    }

    /**
     * Returns dest on success. It returns null when the resolver gives no stream, in which case no
     * file was created, or when the copy throws, in which case any partial file is deleted.
     */
    private fun copyDocToFile(doc: DocumentFile, dest: File): File? {
        return try {
            val input = context.contentResolver.openInputStream(doc.uri) ?: return null
            input.use {
                FileOutputStream(dest).use { output -> it.copyTo(output) }
            }
            dest
        } catch (e: Exception) {
            Log.e(TAG, "Failed to copy DJI log ${doc.name}", e)
            if (dest.exists()) dest.delete()
            null
        }
    }

    /**
     * Builds the input for FlightLogUploadWorker, where a null serial is sent as "unknown". The
     * job waits for a connected network and retries with exponential backoff that starts at 30
     * seconds.
     */
    private fun enqueueUpload(logId: Long, filePath: String, serialNumber: String?, md5Hash: String?) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val input = Data.Builder()
            .putLong(FlightLogUploadWorker.KEY_LOG_ID, logId)
            .putString(FlightLogUploadWorker.KEY_FILE_PATH, filePath)
            .putString(FlightLogUploadWorker.KEY_SERIAL_NUMBER, serialNumber ?: "unknown")
            .putString(FlightLogUploadWorker.KEY_MD5_HASH, md5Hash)
            .build()

        val request = OneTimeWorkRequest.Builder(FlightLogUploadWorker::class.java)
            .setConstraints(constraints)
            .setInputData(input)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag("flight_log_upload")
            .build()

        // One upload per log: the catch-up scan re-enqueues logs that a scan has just enqueued.
        workManager.enqueueUniqueWork("flight_log_upload_$logId", ExistingWorkPolicy.KEEP, request)
    }

    /**
     * Only files directly inside DJI/FlightRecord with a .txt extension, ignoring case, are
     * returned; subfolders and name prefixes are not checked here, unlike in the tree scan.
     */
    private fun findLogFiles(): List<File> {
        val externalDir = context.getExternalFilesDir(null)
        if (externalDir == null) {
            Log.w(TAG, "External files directory is unavailable")
            return emptyList()
        }
        val logDir = File(externalDir, LOG_SUBDIR)
        if (!logDir.isDirectory) {
            Log.d(TAG, "Flight log directory not present: ${logDir.absolutePath}")
            return emptyList()
        }
        // listFiles returns null when the directory cannot be read, and orEmpty turns that into an
        // empty list.
        val files = logDir.listFiles { f ->
            f.isFile && f.extension.equals(LOG_EXTENSION, ignoreCase = true)
        }?.toList().orEmpty()
        Log.d(TAG, "Found ${files.size} flight log files under ${logDir.absolutePath}")
        // Newest files first
        return files.sortedByDescending { it.lastModified() }
    }

    private fun computeMd5(file: File): String? {
        return try {
            // The file is read in 8 KB chunks, so large logs are hashed without being loaded whole
            // into memory.
            val digest = MessageDigest.getInstance("MD5")
            file.inputStream().use { stream ->
                val buf = ByteArray(8192)
                while (true) {
                    val n = stream.read(buf)
                    if (n == -1) break
                    digest.update(buf, 0, n)
                }
            }
            // Each of the 16 digest bytes becomes two lowercase hex digits, giving a 32-character
            // string; %x prints negative bytes as unsigned, so -1 becomes "ff".
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to compute MD5 for ${file.name}", e)
            null
        }
    }

    /**
     * LOG_SUBDIR is resolved under the external files dir, IMPORT_SUBDIR under the internal
     * filesDir; DJI_LOG_PREFIX only filters the tree scan.
     */
    companion object {
        private const val TAG = "FlightLogRepository"
        private const val LOG_SUBDIR = "DJI/FlightRecord"
        private const val LOG_EXTENSION = "txt"
        private const val IMPORT_SUBDIR = "imported_dji_logs"
        private const val DJI_LOG_PREFIX = "DJIFlightRecord"
    }
}
