package io.welrilix.djicontroller.util

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The dollar sign is escaped so the key is the literal text $oid, not a string template.
 */
private const val OID_KEY = "\$oid"

/**
 * Returns the Mongo ObjectId string from JSON shapes like:
 * { "_id": { "$oid": "..." } }
 */
fun JsonObject.objectId(key: String): String? {
    val nested = this[key] as? JsonObject ?: return null
    val prim = nested[OID_KEY] as? JsonPrimitive ?: return null
    // Null is returned when the key is missing, the $oid field is missing, its value is JSON null,
    // or its value is blank.
    return prim.contentOrNull?.takeIf { it.isNotBlank() }
}
