/*
 * Runs the flight-log path end to end. The FPV screen finds DJI flight records, the repository
 * stores them and queues WorkManager uploads tagged flight_log_upload, and the worker sends them
 * to the test backend. FlightLogFixtures selects the TEST API environment, starts app services and
 * clears the session before each test. awaitSynced releases the queued work through the
 * WorkManager test driver, then polls the store until the expected number of logs are SYNCED.
 * PickedFolderProvider serves a directory as a documents tree Uri in place of the system folder
 * picker.
 */
package io.welrilix.djicontroller

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.view.View
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.v5.et.create
import dji.v5.manager.KeyManager
import io.welrilix.djicontroller.data.AircraftInfo
import io.welrilix.djicontroller.data.DataStoreManager
import io.welrilix.djicontroller.data.FlightLogRecord
import io.welrilix.djicontroller.data.FlightLogRepository
import io.welrilix.djicontroller.data.FlightLogStore
import io.welrilix.djicontroller.data.text
import io.welrilix.djicontroller.util.ApiEnvironment
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Flight logs as FPVActivity starts them: scanned after each flight and from a picked folder, then uploaded. */
@RunWith(RobolectricTestRunner::class)
class FlightLogJobsTest {
    /**
     * A getter, so each use fetches the application Robolectric built for the current test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = FlightLogFixtures.setUp(app)

    @Test
    fun afterAFlightTheLogIsUploadedForTheSignedInPilotsDrone() {
        // With a session, the upload goes through upload_v2 with the drone id the backend holds
        // for serial SIM0001.
        signIn()
        val upload = FlightLogFixtures.backendUpload(flyAndUpload(serial = "SIM0001"))
        assertEquals("upload_v2", upload.text("route"))
        assertEquals("64b000000000000000000001", upload.text("drone_id"))
    }

    @Test
    fun afterAFlightWithoutASessionTheLogIsUploadedUnassociated() {
        // Without a session or serial, the backend records the plain upload route and the serial
        // as unknown.
        val upload = FlightLogFixtures.backendUpload(flyAndUpload(serial = null))
        assertEquals("upload", upload.text("route"))
        assertEquals("unknown", upload.text("serialNumber"))
    }

    @Test
    fun aLogLeftFromAnEarlierFlightIsUploadedWhenTheScreenOpens() {
        // The nanoTime suffix makes the content, and so its MD5, unique, so backendUpload's single
        // match by hash finds only this log.
        File(app.getExternalFilesDir(null), "DJI/FlightRecord/DJIFlightRecord_earlier.txt")
            .apply { parentFile!!.mkdirs() }.writeText("earlier ${System.nanoTime()}")
        val fpv = Robolectric.buildActivity(FPVActivity::class.java).setup()
        val log = FlightLogFixtures.awaitSynced(app, count = 1).single()
        // Exactly one queued upload: opening the screen did not enqueue the same file twice.
        assertEquals("queued uploads of the one log", 1, FlightLogFixtures.uploadWorks(app).size)
        assertEquals("upload", FlightLogFixtures.backendUpload(log).text("route"))
        // Takes the activity through its teardown so it does not stay running into the next test.
        fpv.pause().stop().destroy()
    }

    @Test
    fun logsInAPickedFolderAndItsSubfoldersAreImportedAndUploaded() {
        // The folder's parent, cacheDir/sdcard, becomes the provider's base, so document ids read
        // like DJI/DJIFlightRecord_top.txt and DJI/2024/DJIFlightRecord_sub.txt.
        val picked = File(app.cacheDir, "sdcard/DJI").apply { mkdirs() }
        File(picked, "DJIFlightRecord_top.txt").writeText("top ${System.nanoTime()}")
        File(picked, "2024/DJIFlightRecord_sub.txt").apply { parentFile!!.mkdirs() }.writeText("sub ${System.nanoTime()}")
        // notes.txt is a .txt file without the DJIFlightRecord name, and the test expects only the
        // two records to be imported.
        File(picked, "notes.txt").writeText("not a flight record")
        val treeUri = PickedFolderProvider.register(picked)

        val fpv = Robolectric.buildActivity(FPVActivity::class.java).setup()
        fpv.get().findViewById<View>(R.id.btn_import_dji_logs)!!.performClick()
        val picker = shadowOf(fpv.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // Hands the picker's result back to the activity as if the person had chosen this tree
        // Uri.
        shadowOf(fpv.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(treeUri))
        // The folder is scanned again (as each catch-up scan does) while the logs wait for upload.
        waitUntil("2 queued uploads") { FlightLogFixtures.uploadWorks(app).size == 2 }
        // A second scan while uploads are queued must add no records, since awaitSynced below
        // waits for exactly two synced logs.
        runBlocking { FlightLogRepository(app).scanAndImport(null) }

        val logs = FlightLogFixtures.awaitSynced(app, count = 2)
        assertEquals(setOf("DJIFlightRecord_top.txt", "DJIFlightRecord_sub.txt"), logs.map { it.fileName }.toSet())
        for (log in logs) {
            // The imported record points at a copy under filesDir/imported_dji_logs, not at the
            // picked file.
            assertEquals(File(app.filesDir, "imported_dji_logs/${log.fileName}").path, log.filePath)
            assertEquals("upload", FlightLogFixtures.backendUpload(log).text("route"))
        }
        fpv.pause().stop().destroy()
    }

    /** Opens the FPV screen, flies the aircraft (landing writes its flight record) and waits 10 s. */
    private fun flyAndUpload(serial: String?): FlightLogRecord {
        val fpv = Robolectric.buildActivity(FPVActivity::class.java).setup()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle() // the SDK stand-in registers and connects the aircraft
        // The serial set here decides the upload: SIM0001 with a session gives upload_v2, and null
        // gives the plain route with serial unknown.
        AircraftInfo.serialNumber = serial
        KeyManager.getInstance().performAction(FlightControllerKey.KeyStartTakeoff.create(), FPVActivityTakeoffCallback())
        looper.idle()
        KeyManager.getInstance().performAction(FlightControllerKey.KeyStartAutoLanding.create(), FPVActivityLandingCallback())
        // Advances the main looper's clock by 10 s instead of sleeping, so delayed tasks posted
        // after landing come due.
        looper.idleFor(Duration.ofSeconds(10))
        val log = FlightLogFixtures.awaitSynced(app, count = 1).single()
        // The record must come from the SDK's own FlightRecord folder, not from an import.
        assertTrue(log.filePath.startsWith(File(app.getExternalFilesDir(null), "DJI/FlightRecord").path))
        fpv.pause().stop().destroy()
        return log
    }
}

/** Shared set-up and backend look-ups of the flight-log tests. */
internal object FlightLogFixtures {
    fun setUp(app: Application) {
        // Selected before the app services start, so they are set up against the TEST environment.
        ApiEnvironment.select(ApiEnvironment.Environment.TEST)
        startAppServices()
        // Removes any session, so a test is unassociated unless it calls signIn.
        runBlocking { DataStoreManager.clearSession(app) }
    }

    fun logs(app: Application): List<FlightLogRecord> = runBlocking { FlightLogStore.getInstance(app).getAllLogs() }

    /**
     * Blocks on the future; works in every state are listed, finished ones included, which is why
     * awaitSynced waits for at least count.
     */
    fun uploadWorks(app: Application): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosByTag("flight_log_upload").get()

    /** Waits for [count] queued uploads, meets their network constraint (the test WorkManager's driver) and waits until they synced. */
    fun awaitSynced(app: Application, count: Int): List<FlightLogRecord> {
        waitUntil("$count queued uploads") { uploadWorks(app).size >= count }
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Marks the constraints met on every upload work, so the uploads run without a real
        // network change.
        uploadWorks(app).forEach { driver.setAllConstraintsMet(it.id) }
        // The wait is for equality, so an extra synced log never satisfies it.
        waitUntil("$count synced logs") { logs(app).count { it.status == "SYNCED" } == count }
        return logs(app)
    }

    /** What the backend stored for [log] (matched by content hash). */
    fun backendUpload(log: FlightLogRecord): JsonObject =
        (backendAdmin("state")["uploads"] as JsonArray).map { it as JsonObject }.single { it.text("md5") == log.md5Hash }
}

/**
 * The folder a person picks in the system picker, served the way DocumentFile reads a tree Uri
 * (tree/<root>/document/<id>[/children]). Document ids are paths relative to the folder's parent.
 * A plain ContentProvider: Robolectric's resolver calls the pre-O query that DocumentsProvider refuses,
 * and the files' contents are handed to the resolver directly (a ParcelFileDescriptor can't be closed
 * here on JDK 17 without --add-opens java.base/java.io).
 */
class PickedFolderProvider : ContentProvider() {
    private lateinit var base: File

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // The document id is a path relative to base, such as DJI/2024 for the subfolder, so this
        // File is the real file or directory.
        val doc = File(base, DocumentsContract.getDocumentId(uri))
        // A Uri ending in children lists the directory's entries; any other Uri describes the
        // document itself. listFiles gives null for a non-directory, and !! then throws.
        val files = if (uri.lastPathSegment == "children") doc.listFiles()!!.toList() else listOf(doc)
        // With no projection, only the document id column is returned.
        return MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID)).apply {
            for (f in files) addRow(columnNames.map { column ->
                when (column) {
                    Document.COLUMN_DOCUMENT_ID -> f.relativeTo(base).path
                    Document.COLUMN_DISPLAY_NAME -> f.name
                    // Every file is reported as text/plain, whatever its extension.
                    Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "text/plain"
                    else -> null
                }
            })
        }
    }

    override fun getType(uri: Uri): String? = null
    /**
     * Read-only: insert returns null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        private const val AUTHORITY = "io.welrilix.djicontroller.test.picked"

        /** Serves [dir] and returns its tree Uri, as the picker's result carries it. */
        fun register(dir: File): Uri {
            // The parent of the picked folder is the base, so the tree's root id is the folder's
            // own name, for example DJI.
            val base = dir.parentFile!!
            // setupContentProvider creates the instance, and base is set on it here before any
            // query can arrive.
            Robolectric.setupContentProvider(PickedFolderProvider::class.java, AUTHORITY).base = base
            val tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.name)
            val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
            // Each file's document Uri gets a stream supplier, so opening it reads the file
            // directly instead of going through the provider.
            dir.walk().filter { it.isFile }.forEach { file ->
                val uri = DocumentsContract.buildDocumentUriUsingTree(tree, file.relativeTo(base).path)
                resolver.registerInputStreamSupplier(uri) { file.inputStream() }
            }
            return tree
        }
    }
}
