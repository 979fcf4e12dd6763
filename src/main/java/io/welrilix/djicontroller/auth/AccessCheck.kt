package io.welrilix.djicontroller.auth

import io.welrilix.djicontroller.util.ApiResult
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Access check after a successful auth:
 *
 *  1. The user needs a department — empty `node_ids` means no org assignment.
 *  2. The user needs a pilot account — read from the org user detail response.
 *
 * Anything but a successful detail response (e.g. an expired session or
 * no network) is allowed through and left to the rest of the app.
 */
object AccessCheck {

    enum class Result { ALLOW, NO_DEPARTMENT, NOT_PILOT }

    fun evaluate(detail: ApiResult): Result {
        if (detail !is ApiResult.Ok) return Result.ALLOW  // 401/offline → let the app handle it
        val data = detail.data as? JsonObject ?: return Result.NO_DEPARTMENT
        val nodeIds = data["node_ids"] as? JsonArray
        if (nodeIds.isNullOrEmpty()) return Result.NO_DEPARTMENT
        val isPilot = data["pilot"]?.jsonPrimitive?.booleanOrNull == true
        return if (isPilot) Result.ALLOW else Result.NOT_PILOT
    }
}
