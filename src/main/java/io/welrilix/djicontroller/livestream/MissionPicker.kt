package io.welrilix.djicontroller.livestream

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import io.welrilix.djicontroller.R
import io.welrilix.djicontroller.data.DataStoreManager
import io.welrilix.djicontroller.util.ApiClient
import io.welrilix.djicontroller.util.ApiResult
import io.welrilix.djicontroller.util.ToastUtils
import io.welrilix.djicontroller.util.objectId
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Fetches the pilot's missions and lets them choose which one a livestream
 * operation is for.
 */
object MissionPicker {

    /**
     * Show a mission picker. [onPicked] receives the chosen mission, or `null`
     * when the pilot taps "No mission". The dialog only appears once the
     * missions request has succeeded.
     */
    fun show(
        activity: AppCompatActivity,
        onPicked: (StreamMission?) -> Unit,
    ) {
        // This runs in the activity's lifecycle scope, so the request, and any dialog not yet
        // shown, is abandoned if the activity is destroyed first.
        activity.lifecycleScope.launch {
            // Without a session no request is made, and the pilot only sees a toast.
            val session = DataStoreManager.getSession(activity) ?: run {
                ToastUtils.showToast(activity.getString(R.string.mission_picker_failed))
                return@launch
            }
            when (val result = ApiClient.getMissions(session.token)) {
                is ApiResult.Ok -> {
                    val missions = parse(result.data)
                    // An empty result still opens the picker after the toast, since "No mission"
                    // remains a valid choice.
                    if (missions.isEmpty()) {
                        ToastUtils.showToast(activity.getString(R.string.mission_picker_empty))
                    }
                    showList(activity, missions, onPicked)
                }
                is ApiResult.Fail -> ToastUtils.showToast(result.message)
                ApiResult.Offline -> ToastUtils.showToast(
                    activity.getString(R.string.mission_picker_offline),
                )
            }
        }
    }

    /**
     * Parse the missions body — an object whose missions are under `items` —
     * into [StreamMission]s. Tolerant of missing fields; entries without an
     * `_id` are skipped.
     */
    private fun parse(data: JsonElement?): List<StreamMission> {
        // A body that is not an object, or has no items array, yields no missions rather than
        // failing.
        val items = (data as? JsonObject)?.get("items") as? JsonArray ?: return emptyList()
        return items.mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            val id = obj.objectId("_id") ?: return@mapNotNull null
            // The title falls back to the reference number, then to the id.
            val title = obj.text("title") ?: obj.text("mission_reference_no") ?: id
            // The drone label is only kept when the row carries a drone_id.
            val droneId = obj.text("drone_id")
            // Even with a drone_id, the label is null when no nickname, rpas or serialno is
            // present.
            StreamMission(id, title, droneId, droneLabel(obj).takeIf { droneId != null })
        }
    }

    /**
     * Best-effort label for a mission's assigned drone, from the fields a
     * mission row may carry (nickname → rpas → serial number).
     */
    private fun droneLabel(obj: JsonObject): String? =
        obj.text("nickname") ?: obj.text("rpas") ?: obj.text("serialno")

    /**
     * JSON null and blank strings both come back as null. Numbers and booleans come back as their
     * text.
     */
    private fun JsonObject.text(key: String): String? =
        (get(key)?.jsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    private val DIALOG_THEME = androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert

    private fun showList(
        activity: AppCompatActivity,
        missions: List<StreamMission>,
        onPicked: (StreamMission?) -> Unit,
    ) {
        // Index 0 is the "No mission" entry, always present.
        val labels = listOf(activity.getString(R.string.mission_picker_none)) +
            missions.map { it.label }
        // setItems closes the dialog on tap, and which - 1 maps back into missions past the "No
        // mission" row. Cancel never calls onPicked, unlike "No mission", which passes null.
        AlertDialog.Builder(activity, DIALOG_THEME)
            .setTitle(R.string.mission_picker_title)
            .setItems(labels.toTypedArray()) { _, which ->
                onPicked(if (which == 0) null else missions[which - 1])
            }
            .setNegativeButton(R.string.mission_picker_cancel, null)
            .show()
    }
}
