package io.welrilix.djicontroller.models

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.AndroidViewModel

import dji.sdk.keyvalue.key.FlightControllerKey
import dji.v5.et.create
import dji.v5.et.listen
import dji.v5.manager.KeyManager
import dji.v5.utils.common.LogUtils

import io.welrilix.djicontroller.data.AircraftInfo
import io.welrilix.djicontroller.data.FlightLogRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * ViewModel that listens for flight-end events and triggers a flight log scan
 * ~10 seconds after a flight ends.
 *
 * Detects flight end by watching [FlightControllerKey.KeyIsFlying]:
 *   true -> true   = still flying
 *   true -> false  = flight just ended -> schedule scan
 *   false -> false = still stationary
 */
class FlightLogVM(application: Application) : AndroidViewModel(application) {

    private val tag: String = LogUtils.getTag(this)
    private val repository = FlightLogRepository(application)

    /**
     * SupervisorJob keeps one failed scan from cancelling other launched scans.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val handler = Handler(Looper.getMainLooper())

    /** Tracks whether the drone was in the air on the previous KeyIsFlying callback. */
    private var wasFlying = false

    /** Guards against double-starting the listener. */
    private var isListening = false

    /**
     * Begin listening to flight-state changes.
     */
    fun startListening() {
        if (isListening) {
            Log.d(tag, "Flight log listener already started")
            return
        }
        isListening = true

        FlightControllerKey.KeyIsFlying.create().listen(this) { isFlying ->
            Log.d(tag, "KeyIsFlying: $isFlying (wasFlying: $wasFlying)")
            // isFlying is nullable: only true marks airborne, and null leaves wasFlying unchanged,
            // so it never counts as a landing.
            if (isFlying == true) {
                // Drone is airborne
                wasFlying = true
            } else if (wasFlying && isFlying == false) {
                // Was airborne, now landed -> flight ended
                wasFlying = false
                // Fires once per true-to-false transition; repeated false callbacks cannot
                // schedule another scan until true is seen again.
                onFlightEnded()
            }
        }
    }

    /**
     * Called when a flight-end transition is detected.
     * Schedules a log scan 10 seconds later.
     */
    private fun onFlightEnded() {
        Log.i(tag, "Flight ended, scheduling log scan in 10 seconds")
        // Posted on the main looper so onCleared can drop scans still waiting; the scan itself
        // runs on IO.
        handler.postDelayed({
            scope.launch {
                try {
                    repository.scanAndEnqueueNewLogs(AircraftInfo.serialNumber)
                } catch (e: Exception) {
                    Log.e(tag, "Error scanning flight logs after flight end", e)
                }
            }
        }, 10_000L)
    }

    /**
     * Catch-up scan: enqueues new logs, imports logs and retries failed uploads.
     */
    fun runCatchUpScan() {
        scope.launch {
            try {
                Log.i(tag, "Running catch-up scan for unsynced flight logs")
                // Steps run in order; an exception in one skips the steps after it.
                repository.scanAndEnqueueNewLogs(AircraftInfo.serialNumber)
                repository.scanAndImport(AircraftInfo.serialNumber)
                repository.retryFailedUploads()
            } catch (e: Exception) {
                Log.e(tag, "Error during catch-up scan", e)
            }
        }
    }

    /**
     * Persists access to the chosen DJI log folder and imports its logs.
     */
    fun persistAndImportDjiFolder(uri: Uri) {
        scope.launch {
            try {
                Log.i(tag, "Persisting DJI log folder and importing: $uri")
                repository.persistTreeUri(uri)
                // Skipped if persisting the folder throws.
                repository.scanAndImport(AircraftInfo.serialNumber)
            } catch (e: Exception) {
                Log.e(tag, "Error importing DJI flight logs", e)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Removes listeners registered with this same holder in startListening.
        KeyManager.getInstance().cancelListen(this)
        // A null token removes every pending callback, so a scan scheduled within 10 seconds of
        // clearing never runs.
        handler.removeCallbacksAndMessages(null)
    }
}
