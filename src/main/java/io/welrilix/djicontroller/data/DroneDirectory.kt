package io.welrilix.djicontroller.data

import android.util.Log
import io.welrilix.djicontroller.util.ApiClient
import io.welrilix.djicontroller.util.ApiResult
import io.welrilix.djicontroller.util.objectId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Which drones this pilot may actually fly.
 *
 *  - An organization pilot (one who HAS an org user record) reads the
 *    org-wide available drones list.
 *  - Anyone without an org user record reads their own drones list.
 */
object DroneDirectory {

    private const val TAG = "DroneDirectory"
    /** Backend response code for a user without an org user record. */
    private const val CODE_USER_DOES_NOT_EXIST = 103

    /**
     * Fetch the drone list that matches this pilot's role.
     *
     * - `Ok(JsonArray)` — rows are in the data; render them.
     * - `Fail` / `Offline` — passed through to the caller.
     */
    suspend fun load(session: DataStoreManager.Session): ApiResult {
        // Is this account tied to an organization at all? An expired
        // session or no network is passed straight back.
        val orgDetail = ApiClient.getOrgUserDetail(session.token, session.userId)
        if (orgDetail is ApiResult.Fail && orgDetail.isSessionExpired) return orgDetail
        if (orgDetail is ApiResult.Offline) return orgDetail

        val isOrgPilot = orgDetail is ApiResult.Ok ||
            (orgDetail is ApiResult.Fail && orgDetail.code != CODE_USER_DOES_NOT_EXIST)

        return if (isOrgPilot) {
            ApiClient.getAvailableDrones(session.token)
        } else {
            ApiClient.getUserDrones(session.token)
        }
    }

    /** The row array inside a load() result, empty when the body is not an array. */
    fun rows(data: JsonElement?): List<JsonObject> =
        (data as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()

    /**
     * The `_id` of the pilot's drone record for this physical aircraft,
     * matched by serial.
     *
     * Returns null when the serial is blank, the pilot has no record for it,
     * or the lookup failed — callers should treat null as "omit droneId",
     * not as an error.
     */
    suspend fun findDroneIdBySerial(
        session: DataStoreManager.Session,
        serial: String
    ): String? {
        if (serial.isBlank()) return null
        val list = load(session)
        if (list !is ApiResult.Ok) {
            Log.w(TAG, "Could not read the pilot's drones: $list")
            return null
        }
        return rows(list.data)
            .firstOrNull { serialMatches(it.text("serialno"), serial) }
            ?.objectId("_id")
    }

    /**
     * Serial match — exact, but trimmed and case-insensitive; an empty
     * serial never matches.
     */
    fun serialMatches(a: String?, b: String?): Boolean {
        val x = a?.trim().orEmpty()
        val y = b?.trim().orEmpty()
        return x.isNotEmpty() && x.equals(y, ignoreCase = true)
    }
}

/** The value at [key] as text, or null when missing or blank. */
fun JsonObject.text(key: String): String? = get(key)?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
