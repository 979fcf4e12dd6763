package io.welrilix.djicontroller.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The outcome of a backend call, distinguishing "the backend rejected us" ([Fail])
 * from "the backend never answered" ([Offline]).
 */
sealed class ApiResult {
    /** Backend answered success; `data` is its `data` payload when one was sent. */
    data class Ok(val data: JsonElement?) : ApiResult()

    /** Backend answered and rejected the call. [code] is the body's `code`, or the
     *  HTTP status when the body has no integer `code` or didn't parse. */
    data class Fail(val code: Int, val message: String) : ApiResult() {
        /**
         * Both 401 and 405 count as an expired session.
         */
        val isSessionExpired: Boolean get() = code == 401 || code == 405
    }

    /** Never got a reply from the backend. */
    object Offline : ApiResult()

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** Decode the standard `{"code","data","message"}` envelope. The body's `code`
         *  takes precedence over [httpCode]; [httpCode] is used only when the body has
         *  no integer `code` or is not a JSON object. */
        fun parse(httpCode: Int, body: String): ApiResult {
            val obj = try {
                // A JSON array or primitive body also becomes null here and falls back to the HTTP
                // status.
                json.parseToJsonElement(body) as? JsonObject
            } catch (_: Exception) {
                null
            }
            if (obj == null) {
                return Fail(httpCode, "Unexpected server response (HTTP $httpCode)")
            }
            // The body's code wins, so HTTP 200 with {"code":401} becomes Fail(401) with
            // isSessionExpired true.
            val code = obj["code"]?.jsonPrimitive?.intOrNull ?: httpCode
            return if (code == 200) {
                // An absent data key gives null; an explicit JSON null arrives as JsonNull.
                Ok(obj["data"])
            } else {
                Fail(code, obj["message"]?.jsonPrimitive?.contentOrNull ?: "Request failed ($code)")
            }
        }
    }
}
