package io.welrilix.djicontroller.livestream

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import io.welrilix.djicontroller.R
import io.welrilix.djicontroller.data.DataStoreManager
import io.welrilix.djicontroller.data.DroneDirectory
import io.welrilix.djicontroller.data.text
import io.welrilix.djicontroller.util.ApiResult
import io.welrilix.djicontroller.util.ToastUtils
import io.welrilix.djicontroller.util.objectId
import kotlinx.serialization.json.JsonElement

/**
 * Fetches the pilot's drone fleet and lets them choose one of its drones.
 */
object DronePicker {

    /** Outcome of a fleet load. */
    sealed class DroneLoad {
        data class Ok(val drones: List<StreamDrone>) : DroneLoad()
        data class Failed(val message: String) : DroneLoad()
    }

    /**
     * Loads the fleet through [DroneDirectory.load]. Returns the pilot's drones —
     * possibly empty — as [DroneLoad.Ok]; no session, a failed request or being
     * offline returns [DroneLoad.Failed].
     */
    suspend fun load(activity: AppCompatActivity): DroneLoad {
        val session = DataStoreManager.getSession(activity)
            ?: return DroneLoad.Failed(
                activity.getString(R.string.drone_picker_failed),
            )
        return when (val result = DroneDirectory.load(session)) {
            is ApiResult.Ok -> DroneLoad.Ok(parse(result.data))
            is ApiResult.Fail -> DroneLoad.Failed(result.message)
            ApiResult.Offline -> DroneLoad.Failed(
                activity.getString(R.string.drone_picker_offline),
            )
        }
    }

    /**
     * Shows [drones] as a single-choice list and hands the chosen drone to
     * [onPicked]; an empty list only shows a toast.
     *
     * - [drones] keeps fleet order; [showList] marks the drone whose serial
     *   matches [connectedSerial] as connected.
     * - When [current] is one of [drones] (by id) it is pre-selected.
     * - [connectedSerial] being null or blank is not an error: every pick goes
     *   through unconditionally.
     * - If the chosen drone's serial does not match [connectedSerial], a confirm
     *   dialog fires; OK passes the drone to [onPicked].
     * - Every dialog shown is passed to [onShown].
     */
    fun show(
        activity: AppCompatActivity,
        drones: List<StreamDrone>,
        current: StreamDrone?,
        connectedSerial: String?,
        onShown: (AlertDialog) -> Unit,
        onPicked: (StreamDrone) -> Unit,
    ) {
        // An empty fleet opens no dialog, so neither onShown nor onPicked is called.
        if (drones.isEmpty()) {
            ToastUtils.showToast(activity.getString(R.string.drone_picker_empty))
            return
        }
        showList(activity, drones, current, connectedSerial, onShown, onPicked)
    }

    /**
     * The fleet drone whose serial matches [connectedSerial]; null when none or
     * more than one matches.
     */
    fun findConnected(drones: List<StreamDrone>, connectedSerial: String?): StreamDrone? =
        drones.singleOrNull { DroneDirectory.serialMatches(it.serial, connectedSerial) }

    /** Parse the fleet rows, skipping rows without a readable id. */
    private fun parse(data: JsonElement?): List<StreamDrone> =
        DroneDirectory.rows(data).mapNotNull { row ->
            val id = row.objectId("_id") ?: return@mapNotNull null
            // The label falls back from nickname to model to serial number and finally to the id,
            // so it is never null. The serial is trimmed here, so later matches use the trimmed
            // value.
            StreamDrone(
                id = id,
                label = row.text("nickname") ?: row.text("model") ?: row.text("serialno") ?: id,
                serial = row.text("serialno")?.trim(),
            )
        }

    private val DIALOG_THEME = androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert

    private fun showList(
        activity: AppCompatActivity,
        drones: List<StreamDrone>,
        current: StreamDrone?,
        connectedSerial: String?,
        onShown: (AlertDialog) -> Unit,
        onPicked: (StreamDrone) -> Unit,
    ) {
        // Labels stay index-aligned with drones, so the click's which picks drones[which]
        // directly. Every matching drone is marked, even when findConnected would return null
        // because several match.
        val labels = drones.map { drone ->
            if (DroneDirectory.serialMatches(drone.serial, connectedSerial)) {
                activity.getString(R.string.drone_picker_connected, drone.label)
            } else {
                drone.label
            }
        }.toTypedArray()
        // This yields -1 when current is null or not in the fleet, which leaves no row checked.
        // Ids are compared rather than whole objects, so a reloaded copy of the same drone still
        // matches.
        val selected = drones.indexOfFirst { it.id == current?.id }
        val dialog = AlertDialog.Builder(activity, DIALOG_THEME)
            .setTitle(R.string.drone_picker_title)
            .setSingleChoiceItems(labels, selected) { dialog, which ->
                dialog.dismiss()
                // The list closes before any confirm dialog opens, and that second dialog is also
                // passed to onShown.
                confirmPick(activity, drones[which], connectedSerial, onShown, onPicked)
            }
            .setNegativeButton(R.string.drone_picker_cancel, null)
            .show()
        onShown(dialog)
    }

    /**
     * If unlinked, or the fleet serial matches the connected airframe, hand the
     * pick straight to the caller; otherwise confirm first.
     */
    private fun confirmPick(
        activity: AppCompatActivity,
        drone: StreamDrone,
        connectedSerial: String?,
        onShown: (AlertDialog) -> Unit,
        onPicked: (StreamDrone) -> Unit,
    ) {
        // A missing or blank connected serial skips the confirm step entirely.
        if (connectedSerial.isNullOrBlank() ||
            DroneDirectory.serialMatches(drone.serial, connectedSerial)
        ) {
            onPicked(drone)
            return
        }
        // A fleet drone without a serial appears in the mismatch message as a placeholder.
        val droneSerial = drone.serial ?: activity.getString(R.string.drone_serial_none)
        // connectedSerial is non-null here because the blank check above returned. It is trimmed
        // only for display.
        val dialog = AlertDialog.Builder(activity, DIALOG_THEME)
            .setTitle(R.string.drone_serial_mismatch_title)
            .setMessage(
                activity.getString(R.string.drone_serial_mismatch_message, droneSerial, connectedSerial.trim()),
            )
            .setPositiveButton(R.string.drone_serial_mismatch_use) { _, _ -> onPicked(drone) }
            .setNegativeButton(R.string.drone_serial_mismatch_cancel, null)
            .show()
        // Cancel on the confirm dialog drops the pick, and onPicked is not called.
        onShown(dialog)
    }
}
