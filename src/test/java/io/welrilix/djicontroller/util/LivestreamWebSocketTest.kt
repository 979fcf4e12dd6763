/*
 * Runs the shared LivestreamWebSocket object against the TEST backend's relay. One test creates a
 * real room, sends start_pipeline requests and checks which listener each reply reaches. The other
 * points the socket at a local port that is expected to refuse connections, and counts the
 * connection states to check the retry limit. Before each test the TEST environment is selected;
 * afterwards the socket is disconnected and its state listener replaced, because the object's
 * state outlives each test.
 */
package io.welrilix.djicontroller.util

import io.welrilix.djicontroller.backendAdmin
import io.welrilix.djicontroller.signIn
import io.welrilix.djicontroller.util.LivestreamWebSocket.ConnectionState
import io.welrilix.djicontroller.util.LivestreamWebSocket.RelayMessage
import io.welrilix.djicontroller.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pipeline relay socket against the backend's relay (wss://test-video.skyops.example/ws/<roomId>). */
@RunWith(RobolectricTestRunner::class)
class LivestreamWebSocketTest {

    /**
     * A loopback RTMP address; the assertions cover only the relay's replies and the return values
     * of startPipeline.
     */
    private val rtmp = "rtmp://127.0.0.1/live/rules"

    @Before
    fun selectTestBackend() = ApiEnvironment.select(ApiEnvironment.Environment.TEST)

    @After
    fun disconnect() {
        LivestreamWebSocket.disconnect()
        // Swapping in a no-op listener keeps a finished test's list from receiving the states of
        // the next test.
        LivestreamWebSocket.setConnectionStateChangeListener {}
    }

    @Test
    fun relayRepliesReachTheStatusOrTheErrorListener() {
        val pilot = signIn()
        // The created room supplies its _id, which names the socket path, and its ingress_url,
        // which a start request needs.
        val room = (runBlocking { ApiClient.createLivestreamRoom(pilot.token, null, null, "Relay", "SIM0001") } as ApiResult.Ok).data!!.jsonObject
        val roomId = room["_id"]!!.jsonPrimitive.content
        val ingress = room["ingress_url"]!!.jsonPrimitive.content
        val statuses = CopyOnWriteArrayList<RelayMessage>()
        val errors = CopyOnWriteArrayList<RelayMessage>()
        val notes = CopyOnWriteArrayList<String>()
        LivestreamWebSocket.connect(
            ApiEnvironment.livestreamHost, roomId,
            onError = { notes += it }, onPipelineStatus = { statuses += it }, onPipelineError = { errors += it },
        )
        waitUntil("the relay connection") { LivestreamWebSocket.isConnected }

        // An empty ingress is refused locally: startPipeline returns false and reports exactly one
        // note through onError.
        assertFalse(LivestreamWebSocket.startPipeline(rtmp, ""))
        assertEquals(1, notes.size)
        assertTrue(LivestreamWebSocket.startPipeline(rtmp, ingress))
        waitUntil("the start reply") { statuses.isNotEmpty() }
        val started = statuses.single()
        assertEquals("started" to "start_pipeline", started.status to started.action)
        assertTrue(errors.isEmpty()) // the refused start sent nothing (its error reply would have come first)

        // Once the room is ended through the admin call, the relay answers the next start with an
        // error carrying the first reply's pipeline id; it must reach onPipelineError and leave
        // the status list at one.
        backendAdmin("rooms/${roomId}/end", "{}")
        assertTrue(LivestreamWebSocket.startPipeline(rtmp, ingress))
        waitUntil("the error reply") { errors.isNotEmpty() }
        assertEquals(RelayMessage("error", "pipeline_error", started.pipelineId), errors.single())
        assertEquals(1, statuses.size)

        LivestreamWebSocket.disconnect()
        // Without a connection, startPipeline must refuse and return false.
        assertFalse(LivestreamWebSocket.startPipeline(rtmp, ingress))
    }

    @Test
    fun anUnreachableRelayIsRetriedThreeTimesThenStaysInError() {
        val states = CopyOnWriteArrayList<ConnectionState>()
        LivestreamWebSocket.setConnectionStateChangeListener { states += it }
        // Port 1 on loopback is expected to refuse, so every attempt fails quickly.
        LivestreamWebSocket.connect("127.0.0.1:1", "no-room")

        // Retries follow after 0, 3 and 6 s of real time.
        waitUntil("the fourth failure", timeoutMs = 20_000) { states.count { it == ConnectionState.ERROR } == 4 }
        Thread.sleep(200) // a fifth attempt would be scheduled right after the fourth ERROR
        // Four ERROR states with three RECONNECTING states mean one first attempt plus three
        // retries, and the final state stays ERROR.
        assertEquals(3, states.count { it == ConnectionState.RECONNECTING })
        assertEquals(ConnectionState.ERROR, LivestreamWebSocket.connectionState)
    }
}
