package io.welrilix.djicontroller.util

import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

// Sends pipeline commands to the backend's per-room WebSocket at /ws/<roomId>
// and hands the server's replies to the registered listeners.

object LivestreamWebSocket {

    private const val TAG = "LivestreamWebSocket"

    // Pipeline actions sent over the relay WebSocket.
    enum class PipelineAction(val action: String) {
        START_PIPELINE("start_pipeline"),
        STOP_PIPELINE("stop_pipeline"),
        GET_STATUS("get_status")
    }

    /**
     * Blocks a second attempt while one is in flight. It is set by compareAndSet in
     * createWebSocketConnection and stays true after newWebSocket returns, until onOpen, onClosed,
     * onFailure, a creation error or disconnect clears it.
     */
    private val isConnecting = AtomicBoolean(false)

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Holds the socket whose callbacks are honoured. Each connection attempt replaces it, and
     * disconnect nulls it.
     */
    @Volatile
    private var webSocket: WebSocket? = null
    /**
     * True only between onOpen and the next close, failure or disconnect. The send methods refuse
     * to send unless it is true.
     */
    var isConnected = false
        private set

    /**
     * Compares by reference under the same lock used when the socket is stored. Callbacks from a
     * replaced socket, or from one closed by disconnect (where webSocket is now null), return
     * early.
     */
    private fun isCurrent(socket: WebSocket) = synchronized(this) { socket === webSocket }

    // Connection state tracking
    enum class ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        ERROR
    }

    /**
     * Changed only through updateConnectionState, so the listener sees every change.
     */
    var connectionState: ConnectionState = ConnectionState.DISCONNECTED
        private set

    private var onConnectionStateChangeListener: ((ConnectionState) -> Unit)? = null

    // Up to 3 reconnection attempts, then give up.
    private var reconnectAttempts = 0
    /**
     * Retries are scheduled only while reconnectAttempts is below this. Both disconnect and the
     * cap use this value to stop retries.
     */
    private val maxReconnectAttempts = 3
    private var reconnectJob: Job? = null
    private var serverBaseUrl: String? = null
    var roomId: String? = null
        private set

    private var onConnectListener: (() -> Unit)? = null
    private var onDisconnectListener: (() -> Unit)? = null
    private var onErrorListener: ((String) -> Unit)? = null
    private var onPipelineStatusListener: ((RelayMessage) -> Unit)? = null
    private var onPipelineErrorListener: ((RelayMessage) -> Unit)? = null

    // Server reply parsed from its {"status", "action", "pipeline_id"} fields.
    data class RelayMessage(
        val status: String?,
        val action: String?,
        val pipelineId: String?
    ) {
        // A reply is an error when status is "error" or action is "pipeline_error".
        val isError: Boolean get() = status == STATUS_ERROR || action == ACTION_PIPELINE_ERROR

        companion object {
            const val STATUS_ERROR = "error"
            const val ACTION_PIPELINE_ERROR = "pipeline_error"
        }
    }

    /**
     * The snake_case property names become the JSON keys. The default Json does not encode
     * properties equal to their defaults, so null URL fields are left out. For example, get_status
     * encodes as {"action":"get_status","timestamp":...}.
     */
    @Serializable
    private data class WebSocketMessage(
        val action: String,
        val timestamp: Long,
        val rtmp_url: String? = null,
        val wilco_base: String? = null,
        val whip_url: String? = null
    )

    /**
     * The listener is called from whatever thread changes the state, which can be an OkHttp
     * callback thread or a Dispatchers.IO coroutine.
     */
    fun setConnectionStateChangeListener(listener: (ConnectionState) -> Unit) {
        onConnectionStateChangeListener = listener
    }

    /**
     * Does nothing when the state is unchanged, so repeated DISCONNECTED calls fire the listener
     * only once.
     */
    private fun updateConnectionState(newState: ConnectionState) {
        if (connectionState != newState) {
            val oldState = connectionState
            connectionState = newState
            Log.d(TAG, "Connection state changed: $oldState -> $newState")
            onConnectionStateChangeListener?.invoke(newState)
        }
    }

    /**
     * Switching to another room calls disconnect first, which blocks retries. The reset of
     * reconnectAttempts below re-enables them for the new room. For the same room, the callbacks
     * are replaced and the socket is kept.
     */
    fun connect(
        serverBaseUrl: String,
        roomId: String,
        onConnect: () -> Unit = {},
        onDisconnect: () -> Unit = {},
        onError: (String) -> Unit = {},
        onPipelineStatus: (RelayMessage) -> Unit = {},
        onPipelineError: (RelayMessage) -> Unit = {}
    ) {
        try {
            // Disconnect if already connected to a different room
            if (this.roomId != null && this.roomId != roomId) {
                disconnect()
            }

            // Store configuration and listeners
            this.onConnectListener = onConnect
            this.onDisconnectListener = onDisconnect
            this.onErrorListener = onError
            this.onPipelineStatusListener = onPipelineStatus
            this.onPipelineErrorListener = onPipelineError
            this.serverBaseUrl = serverBaseUrl
            this.roomId = roomId

            // Reset reconnect state
            reconnectAttempts = 0

            updateConnectionState(ConnectionState.DISCONNECTED)
            createWebSocketConnection()
        } catch (e: Exception) {
            Log.e(TAG, "Livestream WebSocket error", e)
            onError("Livestream WebSocket error: ${e.message}")
            updateConnectionState(ConnectionState.ERROR)
        }
    }

    /**
     * Opens a new socket unless an attempt is already running or a socket is open. Any exception
     * from building the request or starting the socket counts as one failed attempt toward the
     * retry limit.
     */
    private fun createWebSocketConnection() {
        // Prevent multiple concurrent connection attempts: checked and set in one step
        if (!isConnecting.compareAndSet(false, true)) {
            Log.d(TAG, "Connection already in progress")
            return
        }

        // Additional safety check - don't create new connection if already connected
        if (isConnected) {
            Log.d(TAG, "Already connected, skipping connection attempt")
            isConnecting.set(false)
            return
        }

        updateConnectionState(ConnectionState.CONNECTING)

        try {
            val request = Request.Builder()
                .url("wss://$serverBaseUrl/ws/$roomId")
                .build()

            Log.d(TAG, "Attempting to connect to livestream WebSocket: ${request.url}")

            // Each callback runs on an OkHttp thread, and each returns at once if its socket is no
            // longer current.
            val listener = object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    if (!isCurrent(webSocket)) {
                        return
                    }
                    Log.d(TAG, "Livestream WebSocket connected")
                    isConnected = true
                    isConnecting.set(false)
                    // Resetting here gives a later drop the full three retries again.
                    reconnectAttempts = 0
                    onConnectListener?.invoke()
                    updateConnectionState(ConnectionState.CONNECTED)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (!isCurrent(webSocket)) {
                        return
                    }
                    Log.d(TAG, "Received server message: $text")

                    // Parse the {status, action, pipeline_id} envelope into typed fields.
                    val obj = try {
                        // Invalid JSON, or JSON that is not an object (for example an array),
                        // becomes null and the message is dropped.
                        Json.parseToJsonElement(text) as? JsonObject
                    } catch (e: Exception) {
                        null
                    }
                    if (obj == null) {
                        Log.w(TAG, "Ignoring unparseable server message: $text")
                        return
                    }
                    // Reads only primitive values: a JSON null, an object or an array yields null.
                    // Numbers come back as text, so "pipeline_id": 42 becomes "42".
                    fun field(key: String) = (obj[key] as? JsonPrimitive)?.contentOrNull
                    val relayMessage = RelayMessage(
                        status = field("status"),
                        action = field("action"),
                        pipelineId = field("pipeline_id")
                    )

                    // Either marker is enough. For example,
                    // {"status":"ok","action":"pipeline_error"} goes to the error listener, not
                    // the status listener.
                    if (relayMessage.isError) {
                        Log.e(TAG, "Server error response: $text")
                        onPipelineErrorListener?.invoke(relayMessage)
                    } else {
                        onPipelineStatusListener?.invoke(relayMessage)
                    }
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (!isCurrent(webSocket)) {
                        return
                    }
                    Log.d(TAG, "Livestream WebSocket closed: $code - $reason")
                    isConnected = false
                    isConnecting.set(false)
                    onDisconnectListener?.invoke()
                    updateConnectionState(ConnectionState.DISCONNECTED)

                    // Schedule a reconnection attempt if enabled
                    if (reconnectAttempts < maxReconnectAttempts) {
                        scheduleReconnect()
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (!isCurrent(webSocket)) {
                        return
                    }
                    Log.e(TAG, "Livestream WebSocket error", t)
                    isConnected = false
                    isConnecting.set(false)
                    onErrorListener?.invoke("WebSocket error: ${t.message}")
                    updateConnectionState(ConnectionState.ERROR)

                    // Schedule a reconnection attempt if enabled
                    if (reconnectAttempts < maxReconnectAttempts) {
                        scheduleReconnect()
                    }
                }
            }

            // Held while OkHttp starts connecting, so a fast callback waits until the socket is stored.
            synchronized(this) { webSocket = client.newWebSocket(request, listener) }
        } catch (e: Exception) {
            // This catches, for example, the IllegalArgumentException that Request.Builder.url
            // throws when the built address is not a valid URL.
            Log.e(TAG, "Failed to create WebSocket connection", e)
            isConnecting.set(false)
            onErrorListener?.invoke("Failed to create WebSocket connection: ${e.message}")
            updateConnectionState(ConnectionState.ERROR)

            // Schedule a reconnection attempt if enabled
            if (reconnectAttempts < maxReconnectAttempts) {
                scheduleReconnect()
            }
        }
    }

    /**
     * Counts the attempt before choosing the delay. Three failures in a row give waits of 0 ms,
     * 3000 ms and 6000 ms. A fourth failure finds the count at 3 and schedules nothing.
     */
    private fun scheduleReconnect() {
        reconnectAttempts++
        // Cancel any existing reconnection job
        reconnectJob?.cancel()

        // First retry immediately, second after 3s, later ones after 6s
        val delayTime = when (reconnectAttempts) {
            1 -> 0L
            2 -> 3000L
            else -> 6000L
        }

        Log.d(TAG, "Scheduling reconnection attempt $reconnectAttempts in ${delayTime}ms (${delayTime / 1000}s)")
        updateConnectionState(ConnectionState.RECONNECTING)

        // A fresh scope is made for each retry. The job is kept so that disconnect or a newer
        // schedule can cancel a pending retry.
        reconnectJob = CoroutineScope(Dispatchers.IO).launch {
            delay(delayTime)
            if (reconnectAttempts <= maxReconnectAttempts) { // Safety check
                createWebSocketConnection()
            }
        }
    }

    /**
     * Sends normal closure code 1000. Because webSocket is nulled right after, the onClosed
     * callback fails isCurrent, so neither the disconnect listener nor a retry runs. A later
     * connect resets the attempt count.
     */
    fun disconnect() {
        // Cancel any pending reconnection attempts
        reconnectJob?.cancel()
        reconnectJob = null
        reconnectAttempts = maxReconnectAttempts // Prevent future reconnection attempts

        webSocket?.close(1000, "Client disconnect")
        webSocket = null
        isConnected = false
        isConnecting.set(false)
        updateConnectionState(ConnectionState.DISCONNECTED)
        Log.d(TAG, "Livestream WebSocket disconnected")
    }

    /**
     * Returns false when not connected, when encoding throws, or when OkHttp's send refuses the
     * message. Only String values under the three known keys are used, so mapOf("rtmp_url" to 5)
     * sends no rtmp_url.
     */
    fun sendAction(action: PipelineAction, additionalData: Map<String, Any> = emptyMap()): Boolean {
        if (!isConnected) {
            Log.w(TAG, "Cannot send action: WebSocket not connected")
            return false
        }

        return try {
            val message = WebSocketMessage(
                action = action.action,
                timestamp = System.currentTimeMillis(),
                rtmp_url = additionalData["rtmp_url"] as? String,
                wilco_base = additionalData["wilco_base"] as? String,
                whip_url = additionalData["whip_url"] as? String
            )

            val msgJson = Json.encodeToString(WebSocketMessage.serializer(), message)
            val sent = webSocket?.send(msgJson) ?: false

            Log.d(TAG, "Sent action: ${action.action} ($sent)")
            sent
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send action", e)
            onErrorListener?.invoke("Failed to send action: ${e.message}")
            false
        }
    }

    /**
     * Builds the same payload, with the action text sent verbatim, but reports no result. A
     * refused send is neither logged as a failure nor passed to the error listener.
     */
    fun sendAction(action: String, additionalData: Map<String, Any> = emptyMap()) {
        if (!isConnected) {
            Log.w(TAG, "Cannot send action: WebSocket not connected")
            return
        }

        try {
            val message = WebSocketMessage(
                action = action,
                timestamp = System.currentTimeMillis(),
                rtmp_url = additionalData["rtmp_url"] as? String,
                wilco_base = additionalData["wilco_base"] as? String,
                whip_url = additionalData["whip_url"] as? String
            )

            val msgJson = Json.encodeToString(WebSocketMessage.serializer(), message)
            webSocket?.send(msgJson)
            Log.d(TAG, "Sent action: $action")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send action", e)
            onErrorListener?.invoke("Failed to send action: ${e.message}")
        }
    }

    /**
     * The ingress address is checked before the connection, so a missing address reaches the error
     * listener even while offline. The base URL comes from ApiEnvironment and is sent as
     * wilco_base, and the ingress address is sent as whip_url.
     */
    fun startPipeline(rtmpUrl: String, ingressUrl: String = ""): Boolean {
        // Without a publish address the pipeline cannot be started for this room.
        if (ingressUrl.isEmpty()) {
            Log.e(TAG, "Refusing start_pipeline for room $roomId: no publish address")
            onErrorListener?.invoke("Livestream could not start: the room has no publish address")
            return false
        }
        val additionalData = mutableMapOf<String, Any>(
            "rtmp_url" to rtmpUrl,
            "whip_url" to ingressUrl,
            "wilco_base" to ApiEnvironment.baseUrl
        )
        // Only the log records this case; the error listener is not called, unlike the
        // missing-address case above.
        if (!isConnected) {
            // Fail fast so the caller can retry once the relay is connected.
            Log.w(TAG, "Not sending start_pipeline for room $roomId: socket not connected")
            return false
        }
        return sendAction(PipelineAction.START_PIPELINE, additionalData)
    }

    /**
     * The send result is discarded, so a caller cannot tell whether the stop command left the
     * client.
     */
    fun stopPipeline() {
        sendAction(PipelineAction.STOP_PIPELINE)
    }

    /**
     * True only means the request was queued. The status itself arrives later through the pipeline
     * status listener.
     */
    fun getStatus(): Boolean {
        return sendAction(PipelineAction.GET_STATUS)
    }
}
