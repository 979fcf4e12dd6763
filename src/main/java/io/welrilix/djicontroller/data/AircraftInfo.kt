/*
 * Holds one process-wide, mutable serial number, null until something assigns it.
 */
package io.welrilix.djicontroller.data

object AircraftInfo {
    var serialNumber: String? = null
}
