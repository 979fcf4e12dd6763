/*
 * Tests DronePicker and MissionPicker, with LoginActivity serving as a host for their dialogs and
 * no session stored before each test. Lists are driven through their adapters: labels reads each
 * item's text, and click performs an item click with the row's view and id, then idles the main
 * looper so the dialog work the listener posts runs. Drone loading gets canned replies from
 * MockWebServer, while the mission test signs in against TEST.
 */
package io.welrilix.djicontroller.livestream

import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.welrilix.djicontroller.LoginActivity
import io.welrilix.djicontroller.R
import io.welrilix.djicontroller.signIn
import io.welrilix.djicontroller.data.DataStoreManager
import io.welrilix.djicontroller.useCustomBaseUrl
import io.welrilix.djicontroller.util.ApiEnvironment
import io.welrilix.djicontroller.waitUntil
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

/** The drone and mission pickers of the livestream dialog, hosted by the login screen. */
@RunWith(RobolectricTestRunner::class)
class PickersTest {

    private lateinit var host: LoginActivity

    @Before
    fun openHost() {
        ApiEnvironment.select(ApiEnvironment.Environment.TEST)
        runBlocking { DataStoreManager.clearSession(RuntimeEnvironment.getApplication()) }
        host = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Waiting for the form means the launch check is over before any picker dialog opens.
        waitUntil("the login form") { host.findViewById<View>(R.id.form_container)!!.isShown }
    }

    @After
    fun clearSession() = runBlocking { DataStoreManager.clearSession(host) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun labels(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    private fun click(list: ListView, row: Int) {
        // Passing the adapter's own row view and item id matches what a touch would deliver, for
        // listeners that read them.
        list.performItemClick(list.adapter.getView(row, null, list), row, list.adapter.getItemId(row))
        idle()
    }

    @Test
    fun droneLoadSkipsRowsWithoutIdAndFallsBackForLabels() {
        // A raw string cannot escape a dollar sign, so the literal key "$oid" is put into the JSON
        // through this variable.
        val oid = "\$oid"
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"code":200,"data":{"node_ids":["dept1"],"pilot":true}}"""))
            server.enqueue(MockResponse().setBody("""{"code":200,"data":[{"_id":{"$oid":"a"},"nickname":"Nick","model":"M","serialno":"S1"},
                {"_id":{"$oid":"b"},"nickname":" ","model":"Model B","serialno":" S2 "}, {"_id":{"$oid":"c"},"serialno":"S3"},
                {"_id":{"$oid":"d"}}, {"_id":"e","nickname":"plain id"}, {"_id":{"$oid":" "},"nickname":"blank id"}]}"""))
            useCustomBaseUrl(server.url("/").toString())
            runBlocking { DataStoreManager.saveSession(host, DataStoreManager.Session("token", "pilot@example.com", "u1")) }

            // b's blank nickname falls back to the model and its serial is trimmed. c has only a
            // serial, which becomes the label. d has only an id, which becomes the label with no
            // serial. e, with a plain string id, and the row whose id is blank are skipped.
            val expected = listOf(StreamDrone("a", "Nick", "S1"), StreamDrone("b", "Model B", "S2"), StreamDrone("c", "S3", "S3"), StreamDrone("d", "d", null))
            assertEquals(DronePicker.DroneLoad.Ok(expected), runBlocking { DronePicker.load(host) })
        }
    }

    @Test
    fun dronePickMarksTheConnectedDroneAndConfirmsAnotherAirframe() {
        val sim = StreamDrone("a", "Sim Mavic", "SIM0001")
        val other = StreamDrone("b", "Other Matrice", "SN-OTHER-2")
        val shown = mutableListOf<AlertDialog>()
        val picked = mutableListOf<StreamDrone>()
        // The current drone is other under a different label, and the connected serial is padded
        // and lower case. Marking and preselection therefore go by id and by trimmed,
        // case-insensitive serial rather than by object equality.
        fun show(drones: List<StreamDrone>) =
            DronePicker.show(host, drones, other.copy(label = "reloaded"), " sim0001 ", { shown += it }, { picked += it })

        // An empty list shows a toast instead of opening a dialog.
        show(emptyList())
        idle()
        assertEquals(host.getString(R.string.drone_picker_empty), ShadowToast.getTextOfLatestToast())
        assertTrue(shown.isEmpty())

        show(listOf(sim, other))
        val list = shown.single().listView
        assertEquals(listOf("Sim Mavic (connected)", "Other Matrice"), labels(list))
        assertEquals(1, list.checkedItemPosition)
        // Picking a drone whose serial differs from the connected one asks for confirmation, and
        // the message names both serials.
        click(list, 1)
        val confirm = shown.last()
        val message = confirm.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.contains("SN-OTHER-2") && message.contains("sim0001"))
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // Cancelling the confirmation picks nothing.
        assertTrue(picked.isEmpty())

        show(listOf(sim, other))
        click(shown.last().listView, 1)
        shown.last().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(other), picked)

        show(listOf(sim, other))
        // The connected drone is picked at once, with no confirmation.
        click(shown.last().listView, 0)
        assertEquals(listOf(other, sim), picked)
        assertEquals(5, shown.size) // two lists with a confirm each, then a list whose pick needs none
    }

    @Test
    fun missionPickerOffersNoMissionFirstAndReturnsThePick() {
        // signIn stores the TEST session that the mission list is loaded with.
        signIn()
        var shownLabels = emptyList<String>()
        fun pick(row: Int): StreamMission? {
            val before = ShadowDialog.getLatestDialog()
            // The sentinel tells a callback that never ran apart from a pick that returned null.
            var result: Any? = "nothing picked"
            MissionPicker.show(host) { result = it }
            // The wait compares by identity with the dialog that was latest before, which may be
            // one from an earlier pick.
            waitUntil("the mission list") { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            shownLabels = labels(list)
            click(list, row)
            return result as StreamMission?
        }

        val bridge = StreamMission("64d000000000000000000001", "Bridge inspection north span", "64b000000000000000000001", "Sim Mavic")
        assertEquals(bridge, pick(1))
        assertEquals(listOf("No mission", "Bridge inspection north span", "Roof survey warehouse B", "MSN-2024-003"), shownLabels)
        // A mission with no drone returns null for both drone fields.
        assertEquals(StreamMission("64d000000000000000000002", "Roof survey warehouse B", null, null), pick(2))
        // Row 0, "No mission", passes null to the callback.
        assertNull(pick(0))
    }
}
