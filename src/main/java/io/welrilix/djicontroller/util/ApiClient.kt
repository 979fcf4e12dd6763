/*
 * Wraps the bridge's server traffic in one singleton: a Socket.IO connection that forwards
 * incoming "command" payloads to a caller callback, two multipart flight-log uploads, and JSON
 * REST calls. Most REST calls go from a public endpoint method through authedGet or authedPost
 * into authed, which adds the bearer header, then into execute, which runs the call on
 * Dispatchers.IO and turns status code and body into an ApiResult; login skips authed and calls
 * execute directly. Every URL is built from ApiEnvironment.baseUrl at call time. The only mutable
 * state is the socket reference, which connectWebSocket replaces and disconnectWebSocket clears,
 * while the two OkHttp clients are created once and shared.
 */
package io.welrilix.djicontroller.util

import android.util.Log
import io.welrilix.djicontroller.auth.SessionManager
import io.socket.client.IO
import io.socket.client.Socket
import java.io.File
import java.io.IOException
import java.net.URISyntaxException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Networking client for the bridge.
 *
 * Covers the Socket.IO command channel, the legacy flight-log upload and the
 * REST endpoints (login / mission list). New authenticated endpoints should go
 * through [authed]/[authedGet]/[authedPost] so the shared session gets
 * invalidated automatically when the server rejects the token.
 *
 * All REST helpers return [ApiResult] — an HTTP error is a value, not a thrown
 * exception. Network failures (no connectivity, DNS, etc.) come back as
 * [ApiResult.Offline].
 */
object ApiClient {
    /**
     * Sent as the per_page query value, so getMissions requests
     * "/api/1/org_surveys/page?per_page=50" and asks for no further pages.
     */
    private const val MISSION_PAGE_SIZE = 50
    private const val TAG = "ApiClient"
    /**
     * Replaced by connectWebSocket and nulled by disconnectWebSocket, so this object tracks at
     * most one socket at a time.
     */
    private var socket: Socket? = null

    /**
     * Used for both flight-log uploads; the 120 s write timeout gives large log files time to
     * stream up, while connect and read stay at 30 s.
     */
    private val uploadClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Default OkHttp timeouts; execute and authed use it unless a caller passes another client.
     */
    private val authClient = OkHttpClient()

    // HTTPS endpoints come from [ApiEnvironment]. Socket.IO derives its URL — and
    // the ws/wss scheme — from the same base URL, so REST and WebSocket can never
    // point at different environments.
    private val BASE_URL: String get() = ApiEnvironment.baseUrl

    fun connectWebSocket(
        serialNumber: String,
        onCommandReceived: (String) -> Unit,
        onConnect: () -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            // Tears down any previous socket first so its handlers and reconnection attempts don't
            // run alongside the new one.
            disconnectWebSocket()

            val options = IO.Options().apply {
                // The serial number travels as a handshake query parameter, so the server can
                // identify this connection by it.
                query = "serialNumber=$serialNumber"
                transports = arrayOf("websocket") // Restrict to WebSocket, skip polling
                // Up to 5 reconnection attempts with a 1000 ms base delay, and 10000 ms allowed
                // for each connection attempt.
                reconnection = true
                reconnectionAttempts = 5
                reconnectionDelay = 1000
                timeout = 10000
            }

            // Throws URISyntaxException for a malformed base URL, which the first catch below
            // reports through onError.
            socket = IO.socket(BASE_URL, options)

            // Handlers are registered before connect() below; they are invoked from the socket
            // library's own thread, so callbacks must not assume the main thread.
            socket?.on(Socket.EVENT_CONNECT) {
                Log.d(TAG, "Socket connected")
                onConnect()
            }

            socket?.on(Socket.EVENT_DISCONNECT) {
                Log.d(TAG, "Socket disconnected")
            }

            // When args[0] is an Exception its stack trace is logged too; onError receives
            // "Connection error: " plus args[0]'s text, or "Unknown error" for an empty array.
            socket?.on(Socket.EVENT_CONNECT_ERROR) { args: Array<Any> ->
                val errorMsg = if (args.isNotEmpty()) args[0].toString() else "Unknown error"
                Log.e(TAG, "Socket connection error: $errorMsg")
                if (args.isNotEmpty() && args[0] is Exception) {
                    Log.e(TAG, "Socket error details", args[0] as Exception)
                }
                onError("Connection error: $errorMsg")
            }

            // Handle the custom 'connection' event from the hub
            socket?.on("connection") { args: Array<Any> ->
                if (args.isNotEmpty()) {
                    try {
                        val data = args[0].toString()
                        Log.d(TAG, "Received connection event: $data")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to process connection event", e)
                    }
                }
            }

            // The first argument is passed to onCommandReceived as text; an exception thrown by
            // the callback is logged and does not propagate into the socket library.
            socket?.on("command") { args: Array<Any> ->
                if (args.isNotEmpty()) {
                    try {
                        val commandJson = args[0].toString()
                        Log.d(TAG, "Received command: $commandJson")
                        onCommandReceived(commandJson)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to process command", e)
                    }
                }
            }

            socket?.connect()
        } catch (e: URISyntaxException) {
            Log.e(TAG, "Failed to create socket", e)
            onError("Failed to create socket: ${e.message}")
        } catch (e: Exception) {
            // Any other failure while building or registering the socket is reported through
            // onError rather than thrown.
            Log.e(TAG, "Socket error", e)
            onError("Socket error: ${e.message}")
        }
    }

    fun disconnectWebSocket() {
        // Disconnected even while still connecting or reconnecting, so an old socket stops
        // retrying, and cleared, so the next connectWebSocket always builds a fresh one.
        socket?.disconnect()
        socket = null
    }

    /**
     * Decoded from the upload endpoint's JSON; blobUrl and message default to null so responses
     * without them still parse.
     */
    @Serializable
    data class FlightLogUploadResponse(
        val success: Boolean,
        val blobUrl: String? = null,
        val message: String? = null
    )

    /**
     * Upload a flight log file via the API (unauthenticated endpoint).
     * Runs on [Dispatchers.IO].
     */
    suspend fun uploadFlightLog(
        file: File,
        serialNumber: String?,
        md5Hash: String
    ): FlightLogUploadResponse = withContext(Dispatchers.IO) {
        val uploadUrl = "$BASE_URL/api/1/flight-logs/upload"

        Log.i(TAG, "Uploading flight log: ${file.name}, SN: $serialNumber")

        /**
         * serialNumber falls back to "unknown" when null, and the file name is sent both as the
         * part's filename and as a separate fileName field.
         */
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                file.name,
                file.asRequestBody("application/octet-stream".toMediaType())
            )
            .addFormDataPart("serialNumber", serialNumber ?: "unknown")
            .addFormDataPart("md5Hash", md5Hash)
            .addFormDataPart("fileName", file.name)
            .build()

        val request = Request.Builder()
            .url(uploadUrl)
            .post(requestBody)
            .build()

        try {
            val response = uploadClient.newCall(request).execute()
            val body = response.body?.string()
            // A missing body counts as failure even with a 2xx code, e.g. a 200 with no body
            // yields the message "HTTP 200: null".
            if (!response.isSuccessful || body == null) {
                Log.e(TAG, "Flight log upload failed: ${response.code} - $body")
                FlightLogUploadResponse(
                    success = false,
                    message = "HTTP ${response.code}: $body"
                )
            } else {
                // ignoreUnknownKeys tolerates extra server fields; a body that still fails to
                // decode, such as one lacking success, throws into the catch below and becomes
                // success = false.
                val json = Json { ignoreUnknownKeys = true }
                val result = json.decodeFromString<FlightLogUploadResponse>(body)
                Log.d(TAG, "Flight log uploaded successfully: ${result.blobUrl}")
                result
            }
        } catch (e: Exception) {
            // Catches every exception, network errors included, so failures come back as success =
            // false rather than being thrown to the caller.
            Log.e(TAG, "Flight log upload error", e)
            FlightLogUploadResponse(
                success = false,
                message = e.message
            )
        }
    }

    /**
     * Upload a flight log to the API (authenticated, JWT).
     * Any non-success result is surfaced as [FlightLogUploadResponse.success] = false.
     */
    suspend fun uploadFlightLogV2(
        token: String,
        file: File,
        droneId: String,
        md5Hash: String
    ): FlightLogUploadResponse {
        // This endpoint takes snake_case field names and identifies the drone by id instead of
        // serial number.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody("application/octet-stream".toMediaType()))
            .addFormDataPart("drone_id", droneId)
            .addFormDataPart("md5_hash", md5Hash)
            .build()
        // The builder is left unbuilt because authed adds the Authorization header before
        // building; it already holds the full URL, so the path passed to authed only labels the
        // session-expired log line.
        val request = Request.Builder().url("$BASE_URL/api/1/flight-logs/upload_v2").post(body)
        // uploadClient is passed for its longer write timeout; only the outcome is kept and no
        // response body is read, so blobUrl stays null on success.
        return when (val result = authed("/api/1/flight-logs/upload_v2", request, token, uploadClient)) {
            is ApiResult.Ok -> FlightLogUploadResponse(success = true)
            is ApiResult.Fail -> FlightLogUploadResponse(
                success = false,
                message = "${result.code}: ${result.message}"
            )
            ApiResult.Offline -> FlightLogUploadResponse(
                success = false,
                message = "Network unavailable"
            )
        }
    }

    // — REST API —————————————————————————————————————

    /** POST /api/1/user_login/login. */
    suspend fun login(email: String, password: String): ApiResult {
        // Built with buildJsonObject so email and password are JSON-escaped; login carries no
        // token, so a failure here never triggers SessionManager.expire().
        val body = buildJsonObject {
            put("email", email)
            put("password", password)
        }.toString().toRequestBody("application/json".toMediaType())
        return execute(
            Request.Builder().url("$BASE_URL/api/1/user_login/login").post(body).build()
        )
    }

    /** GET /api/3/users/getprofile. */
    suspend fun getProfile(token: String): ApiResult =
        authedGet("/api/3/users/getprofile", token)

    /** GET /api/1/org_users/detail/{userId}. */
    suspend fun getOrgUserDetail(token: String, userId: String): ApiResult =
        authedGet("/api/1/org_users/detail/$userId", token)

    suspend fun getAvailableDrones(token: String): ApiResult =
        authedGet("/api/1/org_drone_links/available-drones", token)

    suspend fun getUserDrones(token: String): ApiResult =
        authedGet("/api/1/user_drones/list", token)

    suspend fun getMissions(token: String): ApiResult =
        authedGet("/api/1/org_surveys/page?per_page=$MISSION_PAGE_SIZE", token)

    /** POST /api/1/livestream_rooms. Empty optional fields are left out of the body. */
    suspend fun createLivestreamRoom(
        token: String,
        droneId: String?,
        surveyId: String?,
        roomName: String,
        serialNumber: String?
    ): ApiResult =
        authedPost("/api/1/livestream_rooms", token, buildJsonObject {
            // Null or empty ids and an empty roomName are omitted, and serialNumber is also
            // omitted when blank, e.g. "  "; with every field empty the body is {}.
            if (!droneId.isNullOrEmpty()) put("drone_id", droneId)
            if (!surveyId.isNullOrEmpty()) put("survey_id", surveyId)
            if (roomName.isNotEmpty()) put("room_name", roomName)
            if (!serialNumber.isNullOrBlank()) put("serialno", serialNumber)
        })

    /** GET /api/1/livestream_rooms/pilot. */
    suspend fun getPilotLivestreamRooms(token: String, status: String): ApiResult =
        authedGet("/api/1/livestream_rooms/pilot?status=$status", token)

    /** GET /api/1/livestream_rooms/{roomId}. */
    suspend fun getLivestreamRoom(token: String, roomId: String): ApiResult =
        authedGet("/api/1/livestream_rooms/$roomId", token)

    /** POST /api/1/livestream_rooms/heartbeat. */
    suspend fun livestreamRoomHeartbeat(token: String, roomId: String): ApiResult =
        authedPost("/api/1/livestream_rooms/heartbeat", token, buildJsonObject {
            put("room_id", roomId)
        })

    /** POST /api/1/livestream_rooms/end. */
    suspend fun endLivestreamRoom(token: String, roomId: String): ApiResult =
        authedPost("/api/1/livestream_rooms/end", token, buildJsonObject {
            put("room_id", roomId)
        })

    // — Authenticated transport ——————————————————————
    //
    // Requests carry the bearer token. When the server answers with a
    // session-expired failure, SessionManager.expire() wipes the shared session.

    private suspend fun authedGet(path: String, token: String): ApiResult =
        authed(path, Request.Builder().url("$BASE_URL$path").get(), token)

    /**
     * Like authedGet, path is appended directly to the base URL, so it must start with "/"; the
     * JSON object is sent as its text form.
     */
    private suspend fun authedPost(path: String, token: String, body: JsonObject): ApiResult {
        val json = body.toString().toRequestBody("application/json".toMediaType())
        return authed(path, Request.Builder().url("$BASE_URL$path").post(json), token)
    }

    private suspend fun authed(
        path: String,
        builder: Request.Builder,
        token: String,
        client: OkHttpClient = authClient
    ): ApiResult {
        // header() replaces any Authorization header already set on the builder.
        val request = builder.header("Authorization", "Bearer $token").build()
        val result = execute(request, client)
        // Only Fail results flagged as session-expired clear the shared session; Ok and Offline
        // leave it untouched, so losing connectivity does not end the session.
        if (result is ApiResult.Fail && result.isSessionExpired) {
            Log.w(TAG, "Session expired on $path: ${result.message}")
            SessionManager.expire()
        }
        return result
    }

    /** Executes [request]. HTTP-level outcomes are values; I/O failures yield [ApiResult.Offline]. */
    private suspend fun execute(
        request: Request,
        client: OkHttpClient = authClient
    ): ApiResult = withContext(Dispatchers.IO) {
        // The blocking call runs inside withContext(Dispatchers.IO), so callers may suspend from
        // the main thread; use closes the response after its body is read.
        try {
            // A missing body becomes "", so ApiResult.parse always receives a string.
            client.newCall(request).execute().use { response ->
                ApiResult.parse(response.code, response.body?.string().orEmpty())
            }
        } catch (e: IOException) {
            // Only IOException maps to Offline; any other exception propagates to the caller.
            Log.w(TAG, "Network error on ${request.url.encodedPath}", e)
            ApiResult.Offline
        }
    }
}
