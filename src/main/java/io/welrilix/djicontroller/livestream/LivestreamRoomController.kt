package io.welrilix.djicontroller.livestream

import android.util.Log
import io.welrilix.djicontroller.util.ApiClient
import io.welrilix.djicontroller.util.ApiResult
import io.welrilix.djicontroller.util.objectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The controller-side owner of the livestream room. It opens the room on the
 * server, keeps it alive with a periodic heartbeat and ends it again. Every
 * server call is best-effort: failures surface through [ApiResult] or the
 * [Sync] outcome only.
 */
class LivestreamRoomController {

    /** [streamKey] is never printed (see [toString]); it authorizes
     *  pushing into the room. */
    data class Room(
        val id: String,
        val code: String,
        val ingressUrl: String,
        val droneId: String = "",
        val streamKey: String = "",
    ) {
        /**
         * Only the presence of ingressUrl and streamKey is printed, so logging a Room never
         * exposes them, unlike the default data class toString.
         */
        override fun toString(): String =
            "Room(id=$id, droneId=$droneId, ingressUrl=" +
                "${if (ingressUrl.isEmpty()) "absent" else "present"}, " +
                "streamKey=${if (streamKey.isEmpty()) "absent" else "present"})"
    }

    /**
     * SupervisorJob keeps one failing heartbeat or end call from cancelling the other jobs in this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var heartbeatJob: Job? = null
    var room: Room? = null
        private set

    /** Outcome of [sync]. */
    sealed class Sync {
        /** The controller holds one of the caller's active rooms. */
        object Held : Sync()

        /** No own active room could be adopted. */
        object None : Sync()

        /** The room list or the room details could not be read. */
        object Unreachable : Sync()
    }

    /**
     * Creates the room for the given survey and drone. On success [room] is
     * set; a success without `_id` or `ingress_url` is reported as
     * [ApiResult.Fail].
     */
    suspend fun open(
        token: String?,
        droneId: String?,
        surveyId: String?,
        roomName: String?,
        serialNumber: String?,
    ): ApiResult {
        val result = ApiClient.createLivestreamRoom(
            token.orEmpty(), droneId, surveyId, roomName.orEmpty(), serialNumber,
        )
        if (result is ApiResult.Ok) {
            val obj = result.data as? JsonObject
            val id = obj.text("_id")
            val ingressUrl = obj.text("ingress_url")
            // On this path the previously held room, if any, is left unchanged.
            if (id == null || ingressUrl == null) {
                return ApiResult.Fail(UNEXPECTED_RESPONSE, "Unexpected response opening the room")
            }
            // Optional fields fall back to empty values (the drone id to the
            // requested one).
            room = Room(
                id = id,
                code = obj.text("code").orEmpty(),
                ingressUrl = ingressUrl,
                droneId = obj.text("drone_id") ?: droneId.orEmpty(),
                streamKey = obj.text("stream_key").orEmpty(),
            )
        }
        return result
    }

    /** Reads the room [roomId] from the server; null when it cannot be read. */
    private suspend fun detail(token: String?, roomId: String): Room? {
        val result = ApiClient.getLivestreamRoom(token.orEmpty(), roomId)
        if (result !is ApiResult.Ok) return null
        return toRoom(result.data as? JsonObject)
    }

    companion object {
        private const val TAG = "LivestreamRoom"
        private const val HEARTBEAT_INTERVAL_MS = 10_000L

        // Upper bound on the room details read per sync.
        private const val MAX_ROOMS_READ = 5

        private const val STATUS_ACTIVE = "active"
        private const val STATUS_ENDED = "ended"
        private const val UNEXPECTED_RESPONSE = -1
    }

    /**
     * Reconciles [room] with the caller's active rooms on the server. "Own"
     * means the room's `pilot_id` is [callerId]. A held room that is still
     * listed is kept; otherwise the local record is dropped and one of the
     * listed rooms may be adopted.
     */
    suspend fun sync(
        token: String?,
        callerId: String?,
        preferredDroneId: String?,
    ): Sync {
        val result = ApiClient.getPilotLivestreamRooms(token.orEmpty(), STATUS_ACTIVE)
        if (result !is ApiResult.Ok) return Sync.Unreachable
        val items = (result.data as? JsonObject)?.get("items") as? JsonArray
            ?: return Sync.Unreachable

        // With a null callerId, rows lacking pilot_id count as own, since text returns null for
        // them.
        val ownIds = items
            .mapNotNull { it as? JsonObject }
            .filter { it.text("pilot_id") == callerId }
            .mapNotNull { it.objectId("_id") }
        if (room?.id in ownIds) return Sync.Held
        // This also stops the heartbeat, so after an adoption the caller has to start it again.
        // The early Held return above leaves a running heartbeat untouched.
        forget()
        if (ownIds.isEmpty()) return Sync.None

        // Only the first five listed rooms are read; rooms whose details fail to load are dropped,
        // and Unreachable follows only when none of them loaded.
        val candidates = ownIds.take(MAX_ROOMS_READ)
            .mapNotNull { detail(token, it) }
        if (candidates.isEmpty()) return Sync.Unreachable
        // Prefer the room on the preferred drone; otherwise only a single
        // candidate is adopted.
        val pick = candidates.firstOrNull { it.droneId == preferredDroneId }
            ?: candidates.singleOrNull()
            ?: return Sync.None
        adopt(pick)
        return Sync.Held
    }

    /** Takes over a known room as the held one. */
    fun adopt(found: Room) {
        room = found
    }

    /**
     * Pings the heartbeat every 10 s while a room is held, and returns
     * immediately if that cadence is already running.
     *
     * A heartbeat answered with `status: "ended"` clears [room], stops the
     * cadence and calls [onEndedByServer]. Other failures never clear or
     * stop anything.
     */
    fun startHeartbeat(
        token: String,
        onBeat: () -> Unit,
        onEndedByServer: () -> Unit,
    ) {
        // A finished job (no room held, or ended by the server) lets a new cadence start; only a
        // running one blocks it.
        heartbeatJob?.let { if (it.isActive) return }
        heartbeatJob = scope.launch {
            while (isActive) {
                delay(HEARTBEAT_INTERVAL_MS)
                // The first ping goes out one interval after start. Once no room is held the loop
                // ends, and a later adopt does not restart it without another startHeartbeat call.
                val roomId = room?.id ?: return@launch
                val result = ApiClient.livestreamRoomHeartbeat(token, roomId)
                if (endedByServer(result)) {
                    Log.i(TAG, "Server reports room $roomId has ended")
                    room = null
                    onEndedByServer()
                    return@launch
                }
                if (result is ApiResult.Ok) onBeat()
            }
        }
    }

    private fun endedByServer(result: ApiResult): Boolean {
        if (result !is ApiResult.Ok) return false
        // A missing or blank status is not "ended", and a failed call never counts as ended.
        return (result.data as? JsonObject).text("status") == STATUS_ENDED
    }

    /** Stops the heartbeat. */
    fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /** Drops the local ownership without telling the server. */
    fun forget() {
        stopHeartbeat()
        room = null
    }

    /** Ends the current room (if any) and stops the heartbeat. */
    fun end(token: String) {
        room?.let { end(token, it.id) }
    }

    /**
     * Ends the room [roomId] on the server. The local record is dropped only
     * when that room is the held one. Failures are only logged.
     */
    fun end(token: String, roomId: String) {
        // The local record is dropped before the server call, so it stays dropped even if ending
        // fails; nothing is retried.
        if (room?.id == roomId) forget()
        scope.launch {
            val result = ApiClient.endLivestreamRoom(token, roomId)
            if (result !is ApiResult.Ok) {
                Log.d(TAG, "Room $roomId was already ended: $result")
            }
        }
    }

    // Builds a room from a server row; null without a valid `_id`.
    private fun toRoom(row: JsonObject?): Room? {
        row ?: return null
        val id = row.objectId("_id") ?: return null
        return Room(
            id = id,
            code = row.text("code").orEmpty(),
            ingressUrl = row.text("ingress_url").orEmpty(),
            droneId = row.text("drone_id").orEmpty(),
            streamKey = row.text("stream_key").orEmpty(),
        )
    }

    /**
     * Blank values count as absent, so a whitespace-only `_id` fails open like a missing one.
     */
    private fun JsonObject?.text(key: String): String? = this?.get(key)
        ?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
}
