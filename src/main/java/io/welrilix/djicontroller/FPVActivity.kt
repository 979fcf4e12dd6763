/*
 * The flight screen's controller: it wires the buttons for remote control, the livestream dialog
 * and a flight-log folder import, and runs the livestream as a small state machine. Each
 * livestream action (manual start, manual stop, server end, auto-resume) first claims the single
 * livestreamOp slot and a generation number from beginOp. finishLivestreamOp and failStart ignore
 * any call carrying an older generation. A manual start opens a room, connects the relay and then
 * calls startAircraftStreamBody to push the aircraft stream. A live session that breaks moves to
 * PAUSED and is retried by scheduleResume with doubling waits, and onDestroy stops whatever is
 * still running.
 */
package io.welrilix.djicontroller

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.v5.common.callback.CommonCallbacks
import dji.v5.et.create
import dji.v5.et.get
import dji.v5.manager.KeyManager
import dji.v5.manager.aircraft.virtualstick.VirtualStickManager
import dji.v5.utils.common.LogUtils
import io.welrilix.djicontroller.data.AircraftInfo
import io.welrilix.djicontroller.data.DataStoreManager
import io.welrilix.djicontroller.data.text
import io.welrilix.djicontroller.databinding.ActivityFpvBinding
import io.welrilix.djicontroller.databinding.DialogLivestreamBinding
import io.welrilix.djicontroller.livestream.DronePicker
import io.welrilix.djicontroller.livestream.LivestreamRoomController
import io.welrilix.djicontroller.livestream.MissionPicker
import io.welrilix.djicontroller.livestream.StreamDrone
import io.welrilix.djicontroller.livestream.StreamMission
import io.welrilix.djicontroller.models.FlightLogVM
import io.welrilix.djicontroller.models.LiveStreamVM
import io.welrilix.djicontroller.util.ApiClient
import io.welrilix.djicontroller.util.ApiEnvironment
import io.welrilix.djicontroller.util.ApiResult
import io.welrilix.djicontroller.util.CallbackOutcome
import io.welrilix.djicontroller.util.LivestreamSignalMonitor
import io.welrilix.djicontroller.util.LivestreamWebSocket
import io.welrilix.djicontroller.util.ToastUtils
import io.welrilix.djicontroller.util.awaitCallback
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Limit for readConnectedSerial; when it passes, the serial read yields null instead of holding up
 * the drone-picker task.
 */
private const val SERIAL_READ_TIMEOUT_MS: Long = 5_000

/** How long to wait for the RTMP push to come up or go down. */
private const val PUSH_START_TIMEOUT_MS: Long = 15_000

/**
 * Used by stopAircraftPush; on expiry pushCall returns the "no answer within 15 s" message instead
 * of null, so tearDown logs it and carries on.
 */
private const val PUSH_STOP_TIMEOUT_MS: Long = 15_000

/** How long to wait for the relay connection. */
private const val RELAY_CONNECT_TIMEOUT_MS: Long = 20_000

/**
 * Poll interval while waiting for relayMatchesRoom to turn true; within the 20 s connect limit
 * that is at most 80 checks (20000 / 250).
 */
internal const val RELAY_POLL_MS: Long = 250

/** Overall budget for the relay connection; longer than [RELAY_CONNECT_TIMEOUT_MS]. */
internal const val RELAY_CONNECT_WAIT_MS: Long = 25_000

/** Base auto-resume delay after a failed session, capped by [RESUME_BACKOFF_MAX_MS]. */
private const val RESUME_BACKOFF_MS: Long = 30_000

/** Upper bound on the auto-resume delay. */
private const val RESUME_BACKOFF_MAX_MS: Long = 300_000

/** Uptime after a resume before it counts as stable. */
private const val RESUME_STABLE_MS: Long = 20_000

/** Hub commands: {"action": "takeoff"} and {"action": "land"}. */
private const val COMMAND_TAKEOFF = "takeoff"
private const val COMMAND_LAND = "land"

/**
 * The flight screen: the aircraft's widgets, remote control through the command hub, the
 * livestream into a backend room (resumed by itself after a failure) and the flight-log import.
 */
class FPVActivity : AppCompatActivity() {
    /**
     * Log tag; FPVActivityEventCallback also logs received commands under it.
     */
    val tag: String = LogUtils.getTag(this)
    /**
     * Set in onCreate, so updateLivestreamUi and anything else that touches binding must not run
     * before it.
     */
    private lateinit var binding: ActivityFpvBinding

    /**
     * The remote-control toggle; its label is set here and also by FPVActivityEventCallback once
     * the hub connects.
     */
    internal lateinit var eventsButton: Button
    /**
     * Set true only by FPVActivityEventCallback's connect handler and false only in
     * stopEventListening; the button click and onDestroy branch on it.
     */
    internal var isListeningEvents = false

    /**
     * Owns the aircraft RTMP push; its isStreaming flag is half of the "live" test in
     * finishLivestreamOp and decides whether failStart stops the push.
     */
    internal val liveStreamVM: LiveStreamVM by ViewModelLazy(
        LiveStreamVM::class,
        FPVActivityLiveStreamVMStore(this),
        FPVActivityLiveStreamVMFactory(this),
        FPVActivityLiveStreamVMExtras(null, this),
    )
    /**
     * Started in onCreate; pickLogFolder hands it the chosen document tree.
     */
    private val flightLogVM: FlightLogVM by ViewModelLazy(
        FlightLogVM::class,
        FPVActivityFlightLogVMStore(this),
        FPVActivityFlightLogVMFactory(this),
        FPVActivityFlightLogVMExtras(null, this),
    )

    /**
     * Holds the current backend room; a non-null room is the other half of the "live" test in
     * finishLivestreamOp.
     */
    internal val roomController = LivestreamRoomController()
    /**
     * Read on every access; it serves as the relay host in connectRelay and as the RTMP host in
     * startAircraftStreamBody.
     */
    internal val livestreamBaseUrl: String get() = ApiEnvironment.livestreamHost
    /**
     * Loaded at each manual start; its token is needed to end the room and to run heartbeats, and
     * without it the room is only forgotten.
     */
    private var session: DataStoreManager.Session? = null
    /**
     * STOPPED or PAUSED becomes STARTED only through finishLivestreamOp. STARTED becomes PAUSED
     * through onSessionFailed, and a failed resume keeps it PAUSED.
     */
    private var livestreamState = LivestreamState.STOPPED
    /**
     * Non-null while an operation runs; start, stop, server end, session failure and resume all
     * refuse to begin while it is set, and the dialog's stream button is disabled.
     */
    private var livestreamOp: LivestreamOp? = null

    /** Bumped by each operation, so the callbacks of an older one change nothing. */
    private var opGen = 0L

    @Volatile
    internal var isConnectingToLivestream = false
    /**
     * Wait before the next auto-resume: 30 s at first, doubled per scheduled resume and capped at
     * 300 s (30, 60, 120, 240, 300, 300). clearResumeBackoff resets it.
     */
    private var resumeBackoffMs = RESUME_BACKOFF_MS
    /**
     * The pending delayed resume; cancelled by a manual stop, by a server end and by each new
     * schedule, so at most one waits at a time.
     */
    private var resumeJob: Job? = null
    /**
     * elapsedRealtime of the last successful resume, or 0 when none awaits confirmation;
     * onHeartbeat resets the backoff once 20 s have passed since it.
     */
    internal var resumedAt = 0L

    internal var livestreamDialog: AlertDialog? = null
    /**
     * Non-null only while the dialog is shown; updateLivestreamUi stops after the live indicator
     * when it is null.
     */
    private var dialogBinding: DialogLivestreamBinding? = null
    internal var dialogRoomNameInput: EditText? = null
    internal var dronePickerDialog: AlertDialog? = null
    /**
     * Started when the drone button is pressed, alongside the dialog task, so the serial read
     * overlaps the drone-list load.
     */
    internal var dialogConnectedSerial: Deferred<String?>? = null
    internal var selectedDrone: StreamDrone? = null
    private var selectedMission: StreamMission? = null
    /**
     * Kept across dialog closes (the dismiss listener copies the input back) and cleared only
     * after a successful manual start.
     */
    internal var roomName = ""
    /**
     * Last signal text, kept so that a newly opened dialog shows it at once.
     */
    private var signalText = ""
    private lateinit var signalMonitor: LivestreamSignalMonitor

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity is started; a cancelled pick gives null and nothing is imported.
     */
    private val pickLogFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { flightLogVM.persistAndImportDjiFolder(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFpvBinding.inflate(layoutInflater)
        setContentView(binding.root)

        eventsButton = binding.btnEvents
        eventsButton.setOnClickListener { if (isListeningEvents) stopEventListening() else startEventListening() }
        binding.btnLivestreamDialog.setOnClickListener { showLivestreamDialog() }
        binding.btnImportDjiLogs.setOnClickListener { pickLogFolder.launch(null) }

        // Created with the application context; every callback hops to the UI thread before it
        // touches views or state.
        signalMonitor = LivestreamSignalMonitor(applicationContext, signalCallback)
        signalMonitor.startMonitoring()

        flightLogVM.startListening()
        flightLogVM.runCatchUpScan()

        // The overlay goes once the first layout pass has run.
        binding.root.post { binding.loadingOverlay.visibility = View.GONE }
    }

    override fun onDestroy() {
        signalMonitor.stopMonitoring()
        if (isListeningEvents) stopEventListening()
        // Only a stream that is not STOPPED needs cleanup; nothing can suspend here, so the push
        // is stopped with empty callbacks. The room is ended when a session token exists and only
        // forgotten otherwise.
        if (livestreamState != LivestreamState.STOPPED) {
            liveStreamVM.stopStream(FPVActivityDjiCallback({}, this) {})
            LivestreamWebSocket.stopPipeline()
            LivestreamWebSocket.disconnect()
            session?.let { roomController.end(it.token) } ?: roomController.forget()
        }
        super.onDestroy()
    }

    // — Remote control ——————————————————————————————————

    private fun startEventListening() {
        val serial = AircraftInfo.serialNumber
        // Without a serial the command hub can't be addressed, so virtual stick is never enabled.
        if (serial.isNullOrBlank()) {
            ToastUtils.showToast(getString(R.string.product_not_connected))
            return
        }
        // The callback connects the command hub only after virtual stick is enabled.
        VirtualStickManager.getInstance().enableVirtualStick(FPVActivityEventCallback(serial, this))
    }

    internal fun stopEventListening() {
        // The hub is closed and the button is reset before virtual stick is disabled; a failure to
        // disable only shows a toast.
        ApiClient.disconnectWebSocket()
        isListeningEvents = false
        eventsButton.text = getString(R.string.fpv_enable_rc)
        VirtualStickManager.getInstance().disableVirtualStick(FPVActivityDjiCallback({}, this) { ToastUtils.showToast(it) })
    }

    /**
     * The action is matched exactly, case included; any other value is only logged.
     */
    internal fun handleCommand(command: String) {
        // Malformed JSON or a non-object yields null through runCatching and the as? cast, and
        // ends in the warning branch.
        val action = runCatching { (Json.parseToJsonElement(command) as? JsonObject)?.text("action") }.getOrNull()
        when (action) {
            COMMAND_TAKEOFF -> KeyManager.getInstance()
                .performAction(FlightControllerKey.KeyStartTakeoff.create(), FPVActivityTakeoffCallback())
            COMMAND_LAND -> KeyManager.getInstance()
                .performAction(FlightControllerKey.KeyStartAutoLanding.create(), FPVActivityLandingCallback())
            else -> Log.w(tag, "Ignoring unknown command: $command")
        }
    }

    // — Livestream dialog ————————————————————————————————

    private fun showLivestreamDialog() {
        // A fresh binding on every open; the dismiss listener drops it again.
        val dialog = DialogLivestreamBinding.inflate(layoutInflater)
        dialogBinding = dialog
        dialogRoomNameInput = dialog.dialogEtRoomName.apply { setText(roomName) }
        dialog.dialogTvSignalStrength.text = signalText
        dialog.dialogBtnSelectMission.setOnClickListener { MissionPicker.show(this, ::applyPickedMission) }
        dialog.dialogBtnSelectDrone.setOnClickListener {
            dialogConnectedSerial = lifecycleScope.async { readConnectedSerial() }
            lifecycleScope.launch { FPVActivityLivestreamDialogTask(this@FPVActivity)() }
        }
        dialog.dialogBtnLivestream.setOnClickListener {
            // A PAUSED stream counts as not stopped, so the button stops it and cancels the
            // pending resume.
            if (livestreamState == LivestreamState.STOPPED) startLivestream() else stopLivestream()
        }
        dialog.dialogBtnCancel.setOnClickListener { livestreamDialog?.dismiss() }
        livestreamDialog = AlertDialog.Builder(this)
            .setView(dialog.root)
            .setOnDismissListener {
                // Saves the typed name before the references are cleared, so later UI updates skip
                // the closed dialog.
                dialogRoomNameInput?.let { roomName = it.text.toString() }
                dronePickerDialog?.dismiss()
                livestreamDialog = null
                dialogBinding = null
                dialogRoomNameInput = null
            }
            .show()
        // Fills the new dialog's fields from the current state right away.
        updateLivestreamUi()
    }

    /** The connected aircraft's serial, or null when it can't be read in time. */
    private suspend fun readConnectedSerial(): String? = withTimeoutOrNull(SERIAL_READ_TIMEOUT_MS) {
        suspendCancellableCoroutine { cont ->
            val callback = FPVActivityReadSerialCallback(cont)
            // The failure lambda resumes with null; if neither path answers, withTimeoutOrNull
            // cancels the wait after 5 s and also returns null.
            FlightControllerKey.KeySerialNumber.create().get(callback) { callback(null) }
        }
    }

    internal suspend fun loadDialogDrones(): DronePicker.DroneLoad = DronePicker.load(this)

    internal fun applyPickedDrone(drone: StreamDrone) {
        selectedDrone = drone
        updateLivestreamUi()
    }

    /** A mission tied to a drone also picks that drone. */
    private fun applyPickedMission(mission: StreamMission?) {
        selectedMission = mission
        // The mission's drone replaces any earlier pick; a missing label falls back to the id, so
        // droneId "d7" with no label gives StreamDrone("d7", "d7").
        mission?.droneId?.let { selectedDrone = StreamDrone(it, mission.droneLabel ?: it) }
        updateLivestreamUi()
    }

    private fun updateLivestreamUi() {
        val stopped = livestreamState == LivestreamState.STOPPED
        // The indicator shows only in STARTED; a PAUSED stream hides it.
        binding.tvLiveIndicator.visibility =
            if (livestreamState == LivestreamState.STARTED) View.VISIBLE else View.GONE
        val dialog = dialogBinding ?: return
        dialog.dialogTvMission.text = selectedMission?.label ?: getString(R.string.livestream_no_mission)
        dialog.dialogTvDrone.text = selectedDrone?.label ?: getString(R.string.livestream_no_drone)
        dialog.dialogTvRoomCode.text = roomController.room?.code?.let { getString(R.string.livestream_room_code, it) }
            ?: getString(R.string.livestream_room_code_none)
        dialog.dialogBtnLivestream.setText(if (stopped) R.string.livestream_start else R.string.livestream_stop)
        // Disabled while an operation runs, matching the guards in startLivestream and
        // stopLivestream.
        dialog.dialogBtnLivestream.isEnabled = livestreamOp == null
    }

    private val signalCallback = object : LivestreamSignalMonitor.LivestreamCallback {
        override fun onStreamQualityChanged(
            quality: LivestreamSignalMonitor.StreamQuality,
            networkType: LivestreamSignalMonitor.NetworkType,
        ) = runOnUiThread {
            signalText = getString(R.string.livestream_signal, quality.name, networkType.name)
            dialogBinding?.dialogTvSignalStrength?.text = signalText
        }

        // A lost network is treated as a session failure, which is ignored unless the stream is
        // STARTED with no operation running.
        override fun onNetworkLost() = runOnUiThread { onSessionFailed("network lost") }

        // A restored network only logs; recovery is left to the resume already scheduled.
        override fun onNetworkRestored(networkType: LivestreamSignalMonitor.NetworkType) {
            Log.i(tag, "Network restored: $networkType")
        }
    }

    // — Livestream ———————————————————————————————————————

    private fun beginOp(op: LivestreamOp): Long {
        livestreamOp = op
        updateLivestreamUi()
        // The returned number identifies this operation: with opGen at 4 this returns 5, and a
        // later call carrying 4 is ignored.
        return ++opGen
    }

    /** Ends the operation [gen]; the stream counts as live while a room is held and the aircraft pushes. */
    internal fun finishLivestreamOp(gen: Long) {
        // Stale generations return here, so an older operation can't overwrite a newer one's
        // state.
        if (gen != opGen) return
        livestreamOp = null
        val live = roomController.room != null && liveStreamVM.isStreaming
        livestreamState = if (live) LivestreamState.STARTED else LivestreamState.STOPPED
        // A live stream starts heartbeats; otherwise the relay is dropped and the state is
        // STOPPED.
        if (live) startHeartbeat() else LivestreamWebSocket.disconnect()
        updateLivestreamUi()
    }

    private fun startLivestream() {
        if (livestreamOp != null) return
        // The trimmed name is stored so it also survives the dialog closing.
        roomName = dialogRoomNameInput?.text?.toString()?.trim().orEmpty()
        val gen = beginOp(LivestreamOp.STARTING)
        lifecycleScope.launch {
            session = DataStoreManager.getSession(this@FPVActivity)
            val opened = roomController.open(
                session?.token, selectedDrone?.id, selectedMission?.id, roomName, AircraftInfo.serialNumber,
            )
            val room = roomController.room
            // A Fail passes on its own message; any other non-Ok result, or Ok without a room,
            // gets the offline message. In both cases resume is false, so failStart undoes the
            // start and ends the room.
            when {
                opened is ApiResult.Fail -> failStart(gen, opened.message, resume = false)
                opened !is ApiResult.Ok || room == null -> failStart(gen, getString(R.string.livestream_offline), resume = false)
                else -> startInRoom(room, gen, resume = false)
            }
        }
    }

    /** Connects the relay for [room] unless it already is, then starts the aircraft's stream into it. */
    private suspend fun startInRoom(room: LivestreamRoomController.Room, gen: Long, resume: Boolean) {
        // Refreshes the dialog so it shows the room code before the relay connects.
        updateLivestreamUi()
        // A relay already connected to this room id is reused.
        if (!relayMatchesRoom()) connectRelay(room)
        var connected = false
        // connected turns true only through the first lambda; otherwise it stays false and the
        // start fails with the relay message.
        FPVActivityConnectTask({ connected = true }, { Log.w(tag, "Relay for room ${room.id} did not connect") }, this)()
        if (connected) {
            startAircraftStreamBody(room, gen, resume)
        } else {
            failStart(gen, getString(R.string.msg_livestream_relay_failed), resume)
        }
    }

    private fun connectRelay(room: LivestreamRoomController.Room) {
        isConnectingToLivestream = true
        LivestreamWebSocket.connect(
            livestreamBaseUrl,
            room.id,
            onError = { Log.w(tag, "Relay: $it") },
            onPipelineError = { runOnUiThread { onSessionFailed("pipeline error: $it") } },
        )
        lifecycleScope.launch {
            // Waits at most 20 s; the flag is cleared whether or not the relay matched.
            withTimeoutOrNull(RELAY_CONNECT_TIMEOUT_MS) { while (!relayMatchesRoom()) delay(RELAY_POLL_MS) }
            isConnectingToLivestream = false
        }
    }

    internal fun relayMatchesRoom(): Boolean =
        LivestreamWebSocket.isConnected && LivestreamWebSocket.roomId == roomController.room?.id

    internal suspend fun startAircraftPush(gen: Long): String? =
        pushCall(PUSH_START_TIMEOUT_MS, { liveStreamVM.startStream(it) }) {
            // The push came up after the start was given up: nothing streams into a room now.
            Log.w(tag, "Aircraft push of operation $gen came up late; stopping it")
            lifecycleScope.launch { stopAircraftPush() }
        }

    internal suspend fun stopAircraftPush(): String? = pushCall(PUSH_STOP_TIMEOUT_MS, { liveStreamVM.stopStream(it) })

    /** Runs a push call; null when it succeeded, else the error. */
    private suspend fun pushCall(
        timeoutMs: Long,
        call: (CommonCallbacks.CompletionCallback) -> Unit,
        onLateSuccess: () -> Unit = {},
    ): String? = when (val outcome = awaitCallback(timeoutMs, onLateSuccess) { ok, fail ->
        call(FPVActivityDjiCallback(ok, this, fail))
    }) {
        CallbackOutcome.Ok -> null
        is CallbackOutcome.Failed -> outcome.message
        // Whole seconds, so 15000 ms reads "no answer within 15 s".
        CallbackOutcome.TimedOut -> "no answer within ${timeoutMs / 1000} s"
    }

    /**
     * A start (or resume) [gen] failed: a manual start is undone and its room ended; a failed
     * resume leaves the room held and is tried again later.
     */
    internal suspend fun failStart(gen: Long, message: String, resume: Boolean) {
        // Stale generations return here.
        if (gen != opGen) return
        Log.e(tag, "Livestream start failed: $message")
        ToastUtils.showToast(message)
        if (!resume) {
            // Ends the room, then lets finishLivestreamOp recompute the state from the room and
            // the push.
            tearDown(endRoom = true)
            finishLivestreamOp(gen)
            return
        }
        // A failed resume stops only a running push and keeps the room for the next try.
        if (liveStreamVM.isStreaming) stopAircraftPush()
        // The slot is freed directly rather than through finishLivestreamOp, so the stream stays
        // PAUSED instead of being recomputed.
        livestreamOp = null
        livestreamState = LivestreamState.PAUSED
        updateLivestreamUi()
        FPVActivityResumeFailedCallback(this)()
    }

    private fun stopLivestream() {
        if (livestreamOp != null) return
        // Cancels any waiting resume so it can't restart the stream after the stop.
        resumeJob?.cancel()
        val gen = beginOp(LivestreamOp.STOPPING)
        lifecycleScope.launch {
            tearDown(endRoom = true)
            finishLivestreamOp(gen)
            ToastUtils.showToast(getString(R.string.livestream_stopped))
        }
    }

    private suspend fun tearDown(endRoom: Boolean) {
        // A failed push stop is only logged; the pipeline and room are still shut down.
        stopAircraftPush()?.let { Log.e(tag, "Failed to stop aircraft push: $it") }
        LivestreamWebSocket.stopPipeline()
        val token = session?.token
        // The room is ended on the server only when endRoom is set and a token exists; a server
        // end passes false because that room is already gone.
        if (endRoom && token != null) roomController.end(token) else roomController.forget()
    }

    private fun startHeartbeat() {
        // Without a session token no heartbeat runs.
        val token = session?.token ?: return
        roomController.startHeartbeat(
            token,
            onBeat = { runOnUiThread(::onHeartbeat) },
            onEndedByServer = { runOnUiThread(::onRoomEndedByServer) },
        )
    }

    private fun onHeartbeat() {
        // With resumedAt at 100000 and a beat at 125000, 25 s ≥ 20 s, so the backoff returns to 30
        // s; a resume that breaks sooner keeps the doubled wait.
        if (resumedAt != 0L && SystemClock.elapsedRealtime() - resumedAt >= RESUME_STABLE_MS) {
            resumedAt = 0L
            clearResumeBackoff()
        }
    }

    private fun onRoomEndedByServer() {
        // While another operation runs, the server end is ignored here.
        if (livestreamOp != null) return
        resumeJob?.cancel()
        ToastUtils.showToast(getString(R.string.livestream_ended_by_server))
        val gen = beginOp(LivestreamOp.STOPPING)
        lifecycleScope.launch {
            tearDown(endRoom = false)
            finishLivestreamOp(gen)
        }
    }

    /** A live session broke: the push stops and a resume is scheduled. */
    private fun onSessionFailed(reason: String) {
        // Only a STARTED stream with no operation running fails, so a network loss and a pipeline
        // error arriving together schedule just one resume.
        if (livestreamState != LivestreamState.STARTED || livestreamOp != null) return
        Log.w(tag, "Livestream session failed: $reason")
        // Heartbeats stop now; finishLivestreamOp restarts them once a resume comes up live.
        roomController.stopHeartbeat()
        livestreamState = LivestreamState.PAUSED
        updateLivestreamUi()
        lifecycleScope.launch { stopAircraftPush() }
        scheduleResume()
    }

    /**
     * Each failed resume schedules the next one with the grown wait.
     */
    internal fun onResumeFailed() = scheduleResume()

    internal fun clearResumeBackoff() {
        resumeBackoffMs = RESUME_BACKOFF_MS
    }

    /** Waits the current backoff, then resumes; each wait doubles the next, up to the maximum. */
    private fun scheduleResume() {
        val wait = resumeBackoffMs
        // The wait used now is the current value, and the next one doubles: 30 s now means 60 s
        // next, while 240 s gives min(480, 300) = 300 s.
        resumeBackoffMs = minOf(wait * 2, RESUME_BACKOFF_MAX_MS)
        ToastUtils.showToast(getString(R.string.livestream_resuming, wait / 1000))
        // Replaces any earlier pending resume, so only one is waiting.
        resumeJob?.cancel()
        resumeJob = lifecycleScope.launch {
            delay(wait)
            resumeLivestream()
        }
    }

    private suspend fun resumeLivestream() {
        // The state can change during the wait; only a PAUSED stream with no operation running
        // resumes.
        if (livestreamState != LivestreamState.PAUSED || livestreamOp != null) return
        val gen = beginOp(LivestreamOp.RESUMING)
        val synced = roomController.sync(session?.token, session?.userId, selectedDrone?.id)
        val room = roomController.room
        when {
            // An unreachable backend counts as a failed resume and is rescheduled; a missing room
            // means the server ended it, so the stream is torn down without ending it and becomes
            // STOPPED.
            synced == LivestreamRoomController.Sync.Unreachable ->
                failStart(gen, getString(R.string.livestream_offline), resume = true)
            room == null -> {
                ToastUtils.showToast(getString(R.string.livestream_ended_by_server))
                tearDown(endRoom = false)
                finishLivestreamOp(gen)
            }
            else -> startInRoom(room, gen, resume = true)
        }
    }
}
