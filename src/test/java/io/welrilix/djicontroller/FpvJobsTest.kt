/*
 * Tests the FPV screen against the aircraft SDK and the backend: opening it, hub commands, hub
 * errors, and the livestream with its room on the backend. Each test starts app services and signs
 * in. openFpv goes through MainActivity and starts FPVActivity with the exact intent the main
 * screen sent. Backend state is read and driven through backendAdmin, and toasts and dialogs are
 * read through Robolectric's shadows.
 */
package io.welrilix.djicontroller

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.ProductKey
import dji.sdk.keyvalue.value.product.ProductType
import dji.v5.et.create
import dji.v5.manager.KeyManager
import io.welrilix.djicontroller.data.text
import java.net.ServerSocket
import java.time.Duration
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The flight screen's jobs, with the aircraft stand-in and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FpvJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created once and read with getValue to tell whether the aircraft is in the air.
     */
    private val isFlying = FlightControllerKey.KeyIsFlying.create()

    @Before
    fun signedIn() {
        startAppServices()
        signIn()
    }

    /** Opens the flight screen the way a pilot does: main screen, aircraft connected, "Open FPV". */
    private fun openFpv(): FPVActivity {
        grantMainActivityPermissions(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val openFpv = main.findViewById<Button>(R.id.show_fpv)!!
        // The button's enabled state is the sign that the aircraft connected.
        waitUntil("the aircraft to connect") { openFpv.isEnabled }
        openFpv.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(FPVActivity::class.java.name, intent.component?.className)
        // Built from the intent MainActivity sent, so whatever it carries reaches the screen.
        val fpv = Robolectric.buildActivity(FPVActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return fpv
    }

    private fun FPVActivity.liveIndicatorShown() = findViewById<View>(R.id.tv_live_indicator)!!.isShown

    /**
     * The !! makes a missing dialog or button fail the test right here.
     */
    private fun FPVActivity.dialogButton(id: Int) = livestreamDialog!!.findViewById<Button>(id)!!

    /** Picks the list row whose text is [label] in the newest dialog. */
    private fun pickInLatestDialog(label: String) {
        waitUntil("a dialog listing $label") {
            val list = (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView
            // Rows match by prefix, so a row with extra text after the label still counts.
            list != null && (0 until list.adapter.count).any { list.adapter.getItem(it).toString().startsWith(label) }
        }
        val list: ListView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val row = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith(label) }
        // With a null view, performItemClick still calls the list's item-click listener for that
        // row.
        list.performItemClick(null, row, row.toLong())
    }

    /**
     * Null when the room is missing or no longer active.
     */
    private fun activeRoom(id: String): JsonObject? =
        (backendAdmin("state")["rooms"] as JsonArray).map { it as JsonObject }
            .firstOrNull { it.text("id") == id && it.text("status") == "active" }

    private fun FPVActivity.startLivestream() {
        findViewById<Button>(R.id.btn_livestream_dialog)!!.performClick()
        dialogButton(R.id.dialog_btn_livestream).performClick()
        // Going live is judged by the live indicator, with a 30 s limit.
        waitUntil("the livestream to go live", 30_000) { liveIndicatorShown() }
    }

    @Test
    fun openingFpvShowsTheScreenOnceReady() {
        val fpv = openFpv()
        assertFalse(fpv.findViewById<View>(R.id.loading_overlay)!!.isShown)
        assertTrue(fpv.findViewById<View>(R.id.widget_primary_fpv)!!.isShown)
        assertFalse(fpv.liveIndicatorShown())
    }

    @Test
    fun hubCommandsFlyTheAircraftUntilRemoteControlIsDisabled() {
        val fpv = openFpv()
        fpv.eventsButton.performClick()
        // The button reads Disable RC once the hub connection is up.
        waitUntil("the hub to connect") { fpv.eventsButton.text == "Disable RC" }

        // The backend sends a command for serial SIM0001 through the hub to the aircraft.
        backendAdmin("command", """{"serialNumber":"SIM0001","command":{"action":"takeoff"}}""")
        waitUntil("take-off") { KeyManager.getInstance().getValue(isFlying) == true }
        waitUntil("the take-off toast") { ShadowToast.getTextOfLatestToast() == "Takeoff successful" }
        backendAdmin("command", """{"serialNumber":"SIM0001","command":{"action":"land"}}""")
        waitUntil("landing") { KeyManager.getInstance().getValue(isFlying) == false }
        waitUntil("the landing toast") { ShadowToast.getTextOfLatestToast() == "Landing successful" }

        // A second click turns remote control off. The text changes back at once, but the hub
        // drops the aircraft later, so that is polled.
        fpv.eventsButton.performClick()
        assertEquals(fpv.getString(R.string.fpv_enable_rc), fpv.eventsButton.text)
        waitUntil("the hub to drop the aircraft") {
            (backendAdmin("state")["hub"] as JsonArray).none { (it as JsonObject).text("serialNumber") == "SIM0001" }
        }
    }

    @Test
    fun anUnreachableHubIsReportedOnceAndNotRetriedAfterRemoteControlStops() {
        val fpv = openFpv()
        // ServerSocket(0) takes a free port and closes it at once, so the base URL points at a
        // port with nothing listening.
        useCustomBaseUrl("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        fpv.eventsButton.performClick()
        waitUntil("the hub error") { ShadowToast.getTextOfLatestToast()?.startsWith("WebSocket error") == true }
        // The toast count after the first error must not grow.
        val shown = ShadowToast.shownToastCount()
        // A stopped socket that still reconnected would fail again within 1.5 s, and again within 4.5 s.
        val end = System.currentTimeMillis() + 5_000
        // Each pass advances the main looper by 100 ms and sleeps 100 ms of real time, so both
        // posted delays and background work get about 5 s.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        assertEquals("toasts after the first hub error", shown, ShadowToast.shownToastCount())
        // Remote control is switched back off after the error.
        assertEquals(fpv.getString(R.string.fpv_enable_rc), fpv.eventsButton.text)
    }

    @Test
    fun livestreamWithMissionAndDroneStartsIntoARoomAndStops() {
        val fpv = openFpv()
        fpv.findViewById<Button>(R.id.btn_livestream_dialog)!!.performClick()
        fpv.dialogButton(R.id.dialog_btn_select_mission).performClick()
        pickInLatestDialog("Bridge inspection north span")
        fpv.dialogButton(R.id.dialog_btn_select_drone).performClick()
        pickInLatestDialog("Sim Mavic")
        // selectedDrone keeps the picked row's label.
        assertEquals("Sim Mavic", fpv.selectedDrone?.label)

        fpv.dialogButton(R.id.dialog_btn_livestream).performClick()
        waitUntil("the livestream to go live", 30_000) { fpv.liveIndicatorShown() }
        val roomId = fpv.roomController.room!!.id
        val room = activeRoom(roomId)!!
        // The backend room carries the picked drone's id, and its pipeline must be running.
        assertEquals("64b000000000000000000001", room.text("drone_id"))
        assertEquals("running", (room["pipeline"] as JsonObject).text("status"))

        fpv.findViewById<Button>(R.id.btn_livestream_dialog)!!.performClick()
        val stop = fpv.dialogButton(R.id.dialog_btn_livestream)
        // While streaming, the same dialog button offers Stop.
        assertEquals(fpv.getString(R.string.livestream_stop), stop.text)
        stop.performClick()
        // Waits for both: the indicator hidden on screen and the room no longer active on the
        // backend.
        waitUntil("the room to end") { !fpv.liveIndicatorShown() && activeRoom(roomId) == null }
        assertEquals(fpv.getString(R.string.livestream_stopped), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lostSessionResumesWithBackoffAndARoomEndedOnTheServerStopsIt() {
        val fpv = openFpv()
        fpv.startLivestream()
        val roomId = fpv.roomController.room!!.id

        // The network drops, and the aircraft is gone when the first resume comes.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Calls onLost on every registered network callback, as a dropped network would.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        // Product type UNKNOWN means no aircraft is connected.
        KeyManager.getInstance().setValue(ProductKey.KeyProductType.create(), ProductType.UNKNOWN)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(fpv.liveIndicatorShown())

        // 30 s of looper time lets the first resume run and fail; its toast mentions the 60 s wait
        // before the next try.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil("the first resume to fail") { ShadowToast.getTextOfLatestToast()?.contains("60 s") == true }

        KeyManager.getInstance().setValue(ProductKey.KeyProductType.create(), ProductType.DJI_MAVIC_3_ENTERPRISE_SERIES)
        // The aircraft is back, but 30 s into the 60 s wait nothing has resumed yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertFalse("the next try waits 60 s", fpv.liveIndicatorShown())
        // Another 30 s brings the wait to 60 s, when the next resume starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil("the resume", 30_000) { fpv.liveIndicatorShown() }
        // The resume rejoins the same room rather than making a new one.
        assertEquals(roomId, fpv.roomController.room?.id)

        // Ends the room on the server; the screen learns of it through its heartbeat, within 25 s.
        backendAdmin("rooms/$roomId/end", "{}")
        waitUntil("the heartbeat to see the ended room", 25_000) { !fpv.liveIndicatorShown() }
        assertEquals(fpv.getString(R.string.livestream_ended_by_server), ShadowToast.getTextOfLatestToast())
        // The SDK stream is stopped too, not only the indicator.
        assertFalse(fpv.liveStreamVM.isStreaming)
    }
}
