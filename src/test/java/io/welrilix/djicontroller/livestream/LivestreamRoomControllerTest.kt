/*
 * Exercises LivestreamRoomController against the TEST backend, with the admin endpoint ending
 * rooms from outside the controller. Every test starts and finishes with no active rooms for the
 * pilot, because sync decides from the list of active rooms and would otherwise adopt leftovers.
 * open and sync run blocking through small wrappers, while the heartbeat runs in real time and the
 * test waits on latches.
 */
package io.welrilix.djicontroller.livestream

import io.welrilix.djicontroller.backendAdmin
import io.welrilix.djicontroller.signIn
import io.welrilix.djicontroller.data.DataStoreManager
import io.welrilix.djicontroller.livestream.LivestreamRoomController.Sync
import io.welrilix.djicontroller.useCustomBaseUrl
import io.welrilix.djicontroller.util.ApiClient
import io.welrilix.djicontroller.util.ApiEnvironment
import io.welrilix.djicontroller.util.ApiResult
import io.welrilix.djicontroller.util.objectId
import io.welrilix.djicontroller.waitUntil
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opening, keeping, adopting and ending livestream rooms against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LivestreamRoomControllerTest {

    /**
     * The drone with serial SIM0001 in the pilot's list, and a second drone from the same list.
     */
    private val sim = "64b000000000000000000001"
    private val other = "64b000000000000000000002"
    private lateinit var pilot: DataStoreManager.Session

    @Before
    fun signInWithoutActiveRooms() {
        ApiEnvironment.select(ApiEnvironment.Environment.TEST)
        pilot = signIn()
        // Ending through the admin path works whichever controller opened the room.
        activeRoomIds().forEach { backendAdmin("rooms/$it/end", "{}") }
    }

    @After
    fun endRooms() {
        // A test may have pointed the app at a MockWebServer, so TEST is selected again before
        // listing rooms.
        ApiEnvironment.select(ApiEnvironment.Environment.TEST)
        activeRoomIds().forEach { backendAdmin("rooms/$it/end", "{}") }
    }

    private fun activeRoomIds() = runBlocking {
        val list = ApiClient.getPilotLivestreamRooms(pilot.token, "active") as ApiResult.Ok
        list.data!!.jsonObject["items"]!!.jsonArray.map { it.jsonObject.objectId("_id")!! }
    }

    /**
     * Every room is opened with the same texts and serial SIM0001; only the drone id varies.
     */
    private fun open(c: LivestreamRoomController, droneId: String?) =
        runBlocking { c.open(pilot.token, droneId, null, "Rules", "SIM0001") }

    /**
     * A token can be passed in so that a test can sync with a rejected one.
     */
    private fun sync(c: LivestreamRoomController, preferredDroneId: String?, token: String = pilot.token) =
        runBlocking { c.sync(token, pilot.userId, preferredDroneId) }

    @Test
    fun openHoldsTheRoomAndRejectsAReplyWithoutId() {
        val c = LivestreamRoomController()
        assertTrue(open(c, sim) is ApiResult.Ok)
        val room = c.room!!
        assertEquals(listOf(room.id), activeRoomIds())
        assertEquals("https://test-video.skyops.example/whip/${room.id}", room.ingressUrl)
        // A 6-character code, a 32-character stream key and the requested drone are what the TEST
        // backend hands out.
        assertTrue(room.code.length == 6 && room.streamKey.length == 32 && room.droneId == sim)
        // toString leaves the stream key out, so printing the room does not reveal it.
        assertFalse(room.toString().contains(room.streamKey))

        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"code":200,"data":{"code":"ABCDEF","ingress_url":"https://x/whip/1"}}"""))
            useCustomBaseUrl(server.url("/").toString())
            // The reply has code 200 but no room id, so open returns Fail with code -1 and keeps
            // the room it already held.
            assertEquals(-1, (open(c, sim) as ApiResult.Fail).code)
        }
        assertSame(room, c.room)
    }

    @Test
    fun syncKeepsAdoptsOrDropsByTheListedRooms() {
        val c = LivestreamRoomController()
        assertEquals(Sync.None, sync(c, null))
        open(c, sim)
        val first = c.room!!
        // A held room that is still active is kept even when the preferred drone differs.
        assertEquals(Sync.Held, sync(c, other))
        assertSame(first, c.room)

        val restarted = LivestreamRoomController()
        // A fresh controller with exactly one active room of the pilot adopts it, with details
        // equal to the original.
        assertEquals(Sync.Held, sync(restarted, null)) // the single own room is adopted with its details
        assertEquals(first, restarted.room)

        open(c, other)
        val second = c.room!!
        LivestreamRoomController().let {
            assertEquals(Sync.Held, sync(it, other))
            assertEquals(second, it.room)
        }
        LivestreamRoomController().let {
            // With two rooms and neither on the preferred drone, sync cannot choose and holds
            // nothing.
            assertEquals(Sync.None, sync(it, null)) // two rooms and none on the preferred drone
            assertNull(it.room)
        }

        backendAdmin("rooms/${first.id}/end", "{}")
        assertEquals(Sync.Held, sync(restarted, null)) // the ended room is dropped, the remaining one adopted
        assertEquals(second, restarted.room)
        // A rejected token gives Unreachable, not None, and the held room stays.
        assertEquals(Sync.Unreachable, sync(restarted, null, token = "expired-token"))
        assertEquals(second, restarted.room)
    }

    @Test
    fun heartbeatClearsARoomEndedByTheServerAndEndDropsTheRoom() {
        val live = LivestreamRoomController()
        val gone = LivestreamRoomController()
        open(live, sim)
        open(gone, other)
        val liveBeat = CountDownLatch(1)
        val goneEnded = CountDownLatch(1)
        var liveEnded = false
        var goneBeat = false
        live.startHeartbeat(pilot.token, onBeat = { liveBeat.countDown() }, onEndedByServer = { liveEnded = true })
        gone.startHeartbeat(pilot.token, onBeat = { goneBeat = true }, onEndedByServer = { goneEnded.countDown() })
        // gone's room ends on the server before its first beat, so that beat reports it ended and
        // onBeat never runs for it.
        backendAdmin("rooms/${gone.room!!.id}/end", "{}")

        // The first beat goes out 10 s after the start, in real time (delay on Dispatchers.IO).
        assertTrue(goneEnded.await(20, SECONDS))
        // live's first beat follows right after gone's, since both started together.
        assertTrue(liveBeat.await(5, SECONDS))
        assertNull(gone.room)
        assertFalse(goneBeat)
        assertNotNull(live.room)
        assertFalse(liveEnded)

        val liveId = live.room!!.id
        // end clears the room locally at once, while the server's list may lag, so the check
        // polls.
        live.end(pilot.token)
        assertNull(live.room)
        waitUntil("the room ended on the server") { liveId !in activeRoomIds() }
    }
}
