/*
 * Tests the rules under the flight-log jobs: FlightLogStore's ids, ordering and file handling, the
 * repository's scan filter and duplicate check, retries of failed uploads, and the upload worker's
 * outcomes. The worker is built with TestListenableWorkerBuilder and doWork is called directly.
 * Each case then checks the returned Result and the status left in the store.
 */
package io.welrilix.djicontroller

import android.app.Application
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import io.welrilix.djicontroller.data.FlightLogRecord
import io.welrilix.djicontroller.data.FlightLogRepository
import io.welrilix.djicontroller.data.FlightLogStore
import io.welrilix.djicontroller.data.text
import io.welrilix.djicontroller.service.FlightLogUploadWorker
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules and error paths under the flight-log jobs: the store, the repository's scans and the upload worker. */
@RunWith(RobolectricTestRunner::class)
class FlightLogRulesTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use returns the store for the current test's application.
     */
    private val store get() = FlightLogStore.getInstance(app)

    @Before
    fun setUp() = FlightLogFixtures.setUp(app)

    @Test
    fun storeCountsIdsListsUnsyncedOldestFirstKeepsSyncDataAndReadsACorruptFileAsEmpty() = runBlocking {
        // Records go in out of time order and in each of the four statuses.
        val ids = listOf(
            record("new", createdAt = 300), record("old", "FAILED", createdAt = 100),
            record("done", "SYNCED", createdAt = 50), record("busy", "UPLOADING", createdAt = 10),
        ).map { store.insert(it) }
        // On a fresh store, ids count up from 1, one per insert.
        assertEquals(listOf(1L, 2L, 3L, 4L), ids)
        // Only PENDING and FAILED count as unsynced, ordered by createdAt: old at 100 comes before
        // new at 300, while done (SYNCED) and busy (UPLOADING) are left out.
        assertEquals(listOf("old", "new"), store.getUnsyncedLogs().map { it.fileName })

        store.updateSyncStatus(3, "SYNCED", syncedAt = 42, blobUrl = "https://blob/done")
        // A later status change without syncedAt or blobUrl keeps the earlier values, as the next
        // assert shows.
        store.updateSyncStatus(3, "FAILED")
        val done = store.getAllLogs().single { it.id == 3L }
        assertEquals(listOf("FAILED", 42L, "https://blob/done"), listOf(done.status, done.syncedAt, done.azureBlobUrl))

        val file = File(app.filesDir, "flight_logs.json")
        // nextId is read from the file, so the next insert gets 9 even though records is empty.
        file.writeText("""{"nextId":9,"records":[]}""")
        assertEquals(9L, store.insert(record("next")))
        // An unparsable file reads as an empty store rather than throwing.
        file.writeText("{ not json")
        assertTrue(store.getAllLogs().isEmpty())
    }

    @Test
    fun scanStoresEachContentOnceAndOnlyTxtFiles() = runBlocking {
        val dir = File(app.getExternalFilesDir(null), "DJI/FlightRecord").apply { mkdirs() }
        File(dir, "DJIFlightRecord_a.txt").writeText("flight a")
        // The .log file is not taken; only .txt records are stored.
        File(dir, "DJIFlightRecord_b.log").writeText("not a flight record")
        val repository = FlightLogRepository(app)
        repository.scanAndEnqueueNewLogs("SIM0001")
        // Same content under a new name: the second scan finds the same MD5 and stores nothing
        // more.
        File(dir, "DJIFlightRecord_a_copy.txt").writeText("flight a")
        repository.scanAndEnqueueNewLogs("SIM0001")

        assertEquals(listOf("DJIFlightRecord_a.txt"), store.getAllLogs().map { it.fileName })
        // One upload work for the one stored log.
        assertEquals(1, FlightLogFixtures.uploadWorks(app).size)
    }

    @Test
    fun retryMarksALogWhoseFileVanishedFailedAndUploadsOneWhoseFileExists() = runBlocking {
        val kept = logFile("kept")
        // PENDING, with a path under /nowhere that does not exist; after the retry it is FAILED.
        val goneId = store.insert(record("gone.txt"))
        val keptId = store.insert(record(kept.name, "FAILED", path = kept.path, md5 = md5(kept)))
        FlightLogRepository(app).retryFailedUploads()

        assertEquals("FAILED", status(goneId))
        val synced = FlightLogFixtures.awaitSynced(app, count = 1)
        assertEquals(listOf(keptId), synced.filter { it.status == "SYNCED" }.map { it.id })
        // Both records remain, and only the kept one is SYNCED.
        assertEquals(2, synced.size)
    }

    @Test
    fun workerFailsForGoodWithoutPathOrHashOrWhenTheFileIsMissing() = runBlocking {
        val file = logFile("present")
        // Without file_path, and on the next line without md5_hash, the worker gives a final
        // failure, not a retry.
        assertEquals(Result.failure(), work("md5_hash" to md5(file)))
        assertEquals(Result.failure(), work("file_path" to file.path))
        val id = store.insert(record("lost.txt"))
        // With log_id given, a missing file also marks that record FAILED in the store.
        assertEquals(Result.failure(), work("log_id" to id, "file_path" to "/nowhere/lost.txt", "md5_hash" to "0"))
        assertEquals("FAILED", status(id))
    }

    @Test
    fun workerRetriesARejectedUploadAndMarksItFailed() = runBlocking {
        val file = logFile("rejected")
        val id = store.insert(record(file.name, path = file.path))
        // Thirty-two zeros have the form of an MD5 but do not match the file, so the backend
        // rejects the upload.
        val wrongMd5 = "0".repeat(32)
        // A rejected upload returns retry to WorkManager, yet the record is still set to FAILED.
        assertEquals(Result.retry(), work("log_id" to id, "file_path" to file.path, "serial_number" to "SIM0001", "md5_hash" to wrongMd5))
        assertEquals("FAILED", status(id))
    }

    @Test
    fun workerUploadsALogOfADroneOutsideThePilotsFleetUnassociated() = runBlocking {
        signIn()
        val file = logFile("foreign")
        val id = store.insert(record(file.name, path = file.path, md5 = md5(file)))
        // SN-NOT-IN-FLEET is not among the signed-in pilot's drones, so the worker uses the plain
        // upload route with that serial.
        assertEquals(Result.success(), work("log_id" to id, "file_path" to file.path, "serial_number" to "SN-NOT-IN-FLEET", "md5_hash" to md5(file)))

        val log = store.getAllLogs().single()
        val upload = FlightLogFixtures.backendUpload(log)
        assertEquals(listOf("upload", "SN-NOT-IN-FLEET"), listOf(upload.text("route"), upload.text("serialNumber")))
        assertEquals("SYNCED", log.status)
        // The blob URL the backend returns is saved on the record.
        assertEquals(upload.text("blobUrl"), log.azureBlobUrl)
    }

    private fun record(name: String, status: String = "PENDING", createdAt: Long = 0, path: String = "/nowhere/$name", md5: String = name) =
        FlightLogRecord(filePath = path, fileName = name, md5Hash = md5, source = "MSDK", status = status, createdAt = createdAt)

    private fun logFile(name: String) = File(app.filesDir, "DJIFlightRecord_$name.txt").apply { writeText("$name ${System.nanoTime()}") }

    /**
     * Lower-case hex with two digits per byte, the form compared with the records' md5Hash.
     */
    private fun md5(file: File) = MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    private suspend fun status(id: Long) = store.getAllLogs().single { it.id == id }.status

    /**
     * Builds a fresh worker with the given input and runs doWork at once, with no scheduling or
     * constraints involved.
     */
    private suspend fun work(vararg input: Pair<String, Any?>): Result =
        TestListenableWorkerBuilder.from(app, FlightLogUploadWorker::class.java).setInputData(workDataOf(*input)).build().doWork()
}
